/*
 * A month-and-year picker panel. Arrow buttons and Page Up/Page Down step a MonthYearModel, and
 * the panel, registered as the model's listener, redraws the month name and year labels after each
 * change. Month names come from the default locale at construction, and the month label is sized
 * to the widest name so the layout does not shift. Listeners added through addListener hear the
 * same model changes. Menu-element style methods handle Enter and Escape by clearing a
 * MenuSelectionManager path.
 */
package beans;

import com.google.common.collect.Lists;
import com.jgoodies.forms.builder.ButtonBarBuilder;

import common.swing.component.field.date.CalendarArrowButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class MonthYearChooser extends JPanel implements MonthYearModelListener {
		
	final static Color BACKGROUND_COLOR = Color.white;
	final static Color TODAY_BACKGROUND = new Color(255, 246, 199);
	/**
	 * No top margin and one pixel on each other side.
	 */
	static Border EMPTYBORDER = new EmptyBorder(0, 1, 1, 1);
	static Border TOP_BORDER = BorderFactory.createEmptyBorder(2, 2, 2, 2);

	BorderLayout topLayout = new BorderLayout();
	JPanel topSelection = new JPanel();

	Border etchedBorder = BorderFactory.createEtchedBorder();

	BorderLayout mainLayout = new BorderLayout();  // Главный бокс 

	JPanel monthSelection = new JPanel();
	CalendarArrowButton jPrevMonth = new CalendarArrowButton('<');
	JLabel labelMonth = new JLabel();
	CalendarArrowButton jNextMonth = new CalendarArrowButton('>');

	JPanel yearSelection = new JPanel();
	CalendarArrowButton jPrevYear = new CalendarArrowButton('<');
	JLabel labelYear = new JLabel();
	CalendarArrowButton jNextYear = new CalendarArrowButton('>');

	// Текущие месяц и год
	MonthYearModel model = new MonthYearModel();

	/**
	 * Indexed by month minus one.
	 */
	String[] monthNames;
	/**
	 * Kept here rather than in the superclass, and returned by isFocusable.
	 */
	boolean focusable = true;

	public MonthYearChooser() {
		// Must run before initGUI and calculateSizes, which measure these names.
		monthNames = createMonthNames(Locale.getDefault());

		initGUI();

		// Вешаеш мы слушателя к кнопкам стрелочкам
		MonthYearChooser.Listener listener = new MonthYearChooser.Listener();
		jPrevMonth.addActionListener(listener);
		jPrevMonth.setFocusable(false);
		jPrevMonth.setBorder(null);
		jNextMonth.addActionListener(listener);
		jNextMonth.setFocusable(false);
		jNextMonth.setBorder(null);
		jPrevYear.addActionListener(listener);
		jPrevYear.setFocusable(false);
		jPrevYear.setBorder(null);
		jNextYear.addActionListener(listener);
		jNextYear.setFocusable(false);
		jNextYear.setBorder(null);

		// Общий слушатель мыши для всех кнопок и самого MonthYearChooser'а  
		addMouseListener(listener);           
		jPrevMonth.addMouseListener(listener);
		jNextMonth.addMouseListener(listener);
		jPrevYear.addMouseListener(listener);
		jNextYear.addMouseListener(listener);   
		
		// Кнопки-стрелки не получают фокус
		jPrevMonth.setFocusable(false);
		jNextMonth.setFocusable(false);
		jPrevYear.setFocusable(false);
		jNextYear.setFocusable(false);

		// calculateSizes needs the month names and the label font; updateFields then shows the
		// model's starting month, which is the current month.
		calculateSizes();
		updateFields();
		
		// Registered last, so the labels are updated only once they are set up.
		model.addListener(this);
	}

	/**
	 * Добавить слушателя, который будет срабатывать при переключении месяца, года.
	 */
	public void addListener(MonthYearModelListener listener) {
		model.addListener(listener);		
	}
	
	@Override
	public void valueChanged() {
		updateFields();
	}
	
	/**
	 * Слушатель нажатия на кнопки (месяца, года).
	 */
	class Listener implements ActionListener, MouseListener, KeyListener
	{ 
		@Override
		public void actionPerformed(ActionEvent ev)
		{
			// Example: the next month after December is January of the following year, through
			// MonthYearModel.addMonth.
			if(ev.getSource()==jNextMonth)
				model.addMonth(1);
			if(ev.getSource()==jPrevMonth)
				model.addMonth(-1);
			if(ev.getSource()==jNextYear)
				model.addYear(1);
			if(ev.getSource()==jPrevYear)
				model.addYear(-1);            
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
		}

		@Override
		public void mouseClicked(MouseEvent e)
		{
		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{
		}

		@Override
		public void mouseExited(MouseEvent e)
		{
		}

		@Override
		public void keyPressed(KeyEvent e)
		{
			processCalendarKey(e);
		}

		@Override
		public void keyReleased(KeyEvent e)
		{
		}

		@Override
		public void keyTyped(KeyEvent e)
		{
		}

	}

	/**
	 * Обновить поля
	 */
	private void updateFields() {
		// The model keeps months from 1 to 12, while the array starts at 0.
		labelMonth.setText(  monthNames[ model.getMonth() -1]  );
		labelYear.setText ( String.valueOf( model.getYear() )  );
	}

	/**
	 * @return the focusable
	 */
	@Override
	public boolean isFocusable() {
		return focusable;
	}

	/**
	 * @param focusable the focusable to set
	 */
	@Override
	public void setFocusable(boolean focusable) {
		this.focusable = focusable;
	}

	@Override
	public void setFont(Font font)
	{      
		super.setFont(font);

		// labelMonth is still null when the JPanel constructor sets the font, because this class's
		// field initializers have not run yet.
		if(labelMonth==null || font == null)
			return;

		labelMonth.setFont(font);
		labelYear.setFont(font);

		// Measures the names and arrow sizes again for the new font, then invalidates so the
		// layout is redone.
		calculateSizes();       
		invalidate();
	}

	/**
	 * Установить размеры кнопок управления
	 */
	private void calculateSizes()
	{
		// Месяц максимальная ширина
		int maxwidth = 0;
		FontMetrics fm = getFontMetrics(labelMonth.getFont());
		// Using the widest month name keeps the label width fixed whichever month is shown.
		for (int i = 0; i < monthNames.length; i++) {
			int tmp = fm.stringWidth(monthNames[i]);
			if ( tmp > maxwidth )
				maxwidth = tmp; 
		}
		labelMonth.setPreferredSize(new Dimension(
				maxwidth, fm.getHeight()));   

		int height = fm.getHeight();
		// Each arrow button is a square whose side equals the font height.
		jPrevMonth.setSize(height, height);
		jNextMonth.setSize(height, height);
		jPrevYear.setSize(height, height);
		jNextYear.setSize(height, height);
	}

	
	/**
	 * Инициализация индроментов
	 */
	private void initGUI()
	{      
		setBorder(EMPTYBORDER);
		setLayout(mainLayout);    
		this.labelMonth.setHorizontalAlignment(SwingConstants.CENTER);
		this.monthSelection.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));         

		// Создаем правильный компоновщик кнопок над списком месяцев
		ButtonBarBuilder builder = new ButtonBarBuilder(monthSelection); 
		builder.addFixed (jPrevMonth);   
		builder.addFixed (labelMonth);   
		builder.addFixed( jNextMonth);

		FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT, 0, 0);
		this.yearSelection.setLayout(flowLayout);
		this.yearSelection.add(jPrevYear);
		this.yearSelection.add(labelYear);
		this.yearSelection.add(jNextYear);
		add(monthSelection, BorderLayout.WEST);
		add(yearSelection, BorderLayout.EAST);

	}
	
	private String[] createMonthNames(Locale locale)
	{
		Calendar cal = Calendar.getInstance(locale);
		// Lenient mode lets a month index past the last month roll into the next year instead of
		// failing.
		cal.setLenient(true);
		Collection<String> months = Lists.newArrayList();
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM", locale);

		int currentMonth = 0;
		for (int i = 0; true; ++i) {
			// Setting the day to 1 first stops a day such as the 31st from overflowing a shorter
			// month and shifting the month.
			cal.set(Calendar.DATE, 1);
			cal.set(Calendar.MONTH, i);

			// The loop stops when the month index wraps back to the first month, so the array
			// holds one name per month of the locale's calendar, such as 12 for Gregorian.
			if (i == 0) {
				currentMonth = cal.get(Calendar.MONTH);
			} else if (cal.get(Calendar.MONTH) == currentMonth) {
				break;
			}

			months.add(sdf.format(cal.getTime()));
		}

		return months.toArray(new String[0]);
	}

	/**
	 * Обработка клавиш.
	 */
	private void processCalendarKey(KeyEvent keyEvent)
	{

		switch(keyEvent.getKeyCode())       
		{
		// Page Up goes back one month; Page Down goes forward one.
		case KeyEvent.VK_PAGE_UP:
			model.addMonth(-1);
			break;
		case KeyEvent.VK_PAGE_DOWN:
			model.addMonth(1);
			break;
		}

	}

	public Component getComponent() {
		return this;
	}

	public MenuElement[] getSubElements() {
		return new MenuElement[0];
	}

	public void menuSelectionChanged(boolean isIncluded) {
		
	}

	public void processKeyEvent(KeyEvent e, MenuElement[] path,
			MenuSelectionManager manager) {
		// Months page only on key press, while Enter and Escape clear the menu path for any event
		// type, and the event is always consumed.
		if(e.getID() == KeyEvent.KEY_PRESSED)
		{
			processCalendarKey(e);
		}
		switch(e.getKeyCode())
		{

		case KeyEvent.VK_ENTER:
			manager.clearSelectedPath();
			break;

		case KeyEvent.VK_ESCAPE:
			manager.clearSelectedPath();        
			break;
		}          
		e.consume();
	}

	public void processMouseEvent(MouseEvent e, MenuElement[] path,
			MenuSelectionManager manager) {
		
	}

	public int getMonth() {
		return model.getMonth();
	}

	public int getYear() {
		return model.getYear();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The arrows are disabled along with the panel, so the month and year cannot be stepped.
		super.setEnabled(enabled);
        jPrevMonth.setEnabled(enabled);
        jNextMonth.setEnabled(enabled);
        jPrevYear.setEnabled(enabled);
        jNextYear.setEnabled(enabled);
	}
}
