package beans.dateintervalselector;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Представляет собой кнопку для выбора периода, а также окно с формой для выбора периода.
 * 
 *
 */
public class DateIntervalSelector extends JPanel implements ActionListener,
		AncestorListener, ChangeListener, SwingConstants {
	/** Ширина границы вокруг окна. */
	private static final int BORDER_WIDTH = 10;

	/** Расположение окна. */
	private int popupLocation = 0;
	
	/* Main components */

	/** Кнопка. */
	private JToggleButton button;
	
	/** Окно. */
	private Popup window;

	/** Содержание окна. */
	private Component contents;
	
	/** Список слушателей, которые должны получать событие изменения. */
	private ArrayList<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
	
	/* Date Section and the elements of the last section. */
	
	/** Секция данных - выбор данных за период времени. */
	private PeriodSection periodSection;

	/** Секция данных - выбор данных за последние несколько каких-то периодов времени. */
	private LastPeriodSection lastPeriodSection;

	/** Кнопка Ок. */
	JButton OKButton = new JButton("OK");

	/** Кнопка, сбрасывающая выбранный интервал. */
	JButton clearButton = new JButton("Сбросить");
	
	/** Информация о том, присылается ли сейчас событие изменения. */
	private boolean firingChangeEvent = false;
	
	/** Модель, содержащая выбранный интервал. */
	private DateIntervalSelectorModel model;
	
	/**
	 * Конструктор.
	 * 
	 * @param a_button кнопка, для открытия окна. 
	 * 		Можно не задавать параметр - будет создана кнопка по умолчанию.
	 */
	public DateIntervalSelector(JToggleButton a_button){
		createGUI(a_button);
	}

	/**
	 * Конструктор.
	 */
	public DateIntervalSelector(){
		this(null);
	}
	
	/**
	 * Инициализация. Создание и конфигурирование панелей с параметрами выбора периода.
	 */
	protected void init(){
		// Runs only once, on the first button press. Later calls keep the same model and sections,
		// so the chosen interval survives hiding the window.
		if (model != null) return;
		model = new DateIntervalSelectorModel();
		lastPeriodSection = new LastPeriodSection(model);
		periodSection = new PeriodSection(model, lastPeriodSection.getPanel());
		// Секции изменяются таким образом, чтобы невозможно было ввести одновременно и период, и последние периоды. 
		periodSection.addChangeListener(new ChangeListener(){
			@Override
			public void stateChanged(ChangeEvent a_ChangeEvent) {
				lastPeriodSection.refresh();
			}
		});
		lastPeriodSection.addChangeListener(new ChangeListener(){
			@Override
			public void stateChanged(ChangeEvent a_ChangeEvent) {
				periodSection.refresh();
			}
		});
		
		// Настройка поведения кнопок. 
		OKButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent a_ActionEvent) {
				// Listeners are told before the window closes, so they read the dates while the
				// sections still hold them.
				DateIntervalSelector.this.fireChangeEvent();
				hideWindow();
			}
		});
		clearButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent a_ActionEvent) {
				periodSection.refresh();
				lastPeriodSection.refresh();
			}
		});
				
		// Both buttons get the same width, that of the clear button.
		OKButton.setPreferredSize(clearButton.getPreferredSize());
	}
	
	/**
	 * Компоновка компонентов внутри окна.
	 * 
	 * @return возвращает компоновку.
	 */
	protected Component build(){
		// Rows 1, 3 and 5 hold the content and rows 2 and 4 are 7dlu gaps. The last-period panel
		// is passed into the period section and is not added here.
		FormLayout t_Layout = new FormLayout("pref",
				"pref, 7dlu, pref, 7dlu, pref ");
		CellConstraints t_CellConstraints = new CellConstraints();
		PanelBuilder t_PanelBuilder = new PanelBuilder(t_Layout);
		t_PanelBuilder.add(periodSection.getPanel(), t_CellConstraints.xy(1, 1));
		t_PanelBuilder.addSeparator("", t_CellConstraints.xy(1, 3));
		t_PanelBuilder.add(getButtonPanel(), t_CellConstraints.xy(1, 5));
		t_PanelBuilder.setBorder(
				BorderFactory.createCompoundBorder(
						BorderFactory.createLineBorder(Color.BLACK),
						BorderFactory.createEmptyBorder(BORDER_WIDTH,
								BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH)));

		return t_PanelBuilder.getPanel();
	}

	/**
	 * Создание и конфигурирование панели, содержащей кнопки.
	 * 
	 * @return возвращает панель с кнопками.
	 */
	private JPanel getButtonPanel() {
		ButtonBarBuilder bb = new ButtonBarBuilder();
		bb.addFixed(clearButton);
		bb.addGlue();
		bb.addFixed(OKButton);
		return bb.getPanel();
	}

	/**
	 * Создание интерфейса, конфигурирование кнопки.
	 * 
	 * @param a_button кнопка, которая открывает окно настройки параметров периода.
	 */
	private void createGUI(JToggleButton a_button) {
		this.setLayout(new BorderLayout());
		// A null button means a default toggle button labelled "Период" is created.
		if (a_button != null) button = a_button;
		else button = new JToggleButton("Период");
		button.addActionListener(this);
		button.setEnabled(true);
		add(button, BorderLayout.CENTER);
	}

	/**
	 * Задание расположения окна.
	 * 
	 * @param a_popupLocation новое расположение.
	 */
	public void setPopUpLocation(int a_popupLocation){
		popupLocation = a_popupLocation;
	}
	
	/**
	 * Получение расположения окна.
	 * 
	 * @return текущее расположение.
	 */
	public int getPopUpLocation(){
		return popupLocation;
	}
	
	/**
	 * Задание вертикального выравнивания кнопки.
	 * 
	 * @param a_verticalAlignment новое вертикальное выравнивание.
	 */
	public void setVerticalAlignment(int a_verticalAlignment){
		button.setVerticalAlignment(a_verticalAlignment);
	}
	
	/**
	 * Задание горизонтального выравнивания кнопки.
	 * 
	 * @param a_horizontalAlignment новое горизонтальное выравнивание.
	 */
	public void setHorizontalAlignment(int a_horizontalAlignment){
		button.setHorizontalAlignment(a_horizontalAlignment);
	}
	
	@Override
	public void actionPerformed(ActionEvent a_ActionEvent) {
		init();
		// The toggle state, already switched by the click, decides whether to show or hide the
		// window.
		if (!button.isSelected()) hideWindow();
		else showWindow();
	}

	// Получение границ экрана.
	private Rectangle getDesktopBounds() {
		GraphicsDevice[] gs = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getScreenDevices();
		Rectangle[] desktopRectangles = new Rectangle[gs.length];
		Rectangle desktopRectangle = new Rectangle();
		// The bounds are the union of all screens, so with two 1920-wide monitors side by side the
		// width is 3840.
		for (int i = 0; i < gs.length; i++) {
			desktopRectangles[i] = gs[i].getDefaultConfiguration().getBounds();
			desktopRectangle = desktopRectangle.union(desktopRectangles[i]);
		}
		return desktopRectangle;
	}

	/** Скрытие окна. */
	public void hideWindow() {
		// Calling this again is harmless, since it does nothing once the window is null.
		if (window != null) {
			button.setSelected(false);
			window.hide();
			window = null;
		}
	}

	/** Показ окна. */
	public void showWindow() {
		button.setSelected(true);
		// The contents are rebuilt on each show, so the sizes below match the current panels.
		contents = build();
		Point buttonLocation = button.getLocationOnScreen();

		int startPositionX;
		int width = contents.getPreferredSize().width;
		int height = contents.getPreferredSize().height;
		// RIGHT aligns the window's right edge with the button's right edge, CENTER centres it
		// under the button, and any other value aligns the left edges. Example for CENTER: a
		// button at x=100 with width 80 and a window 200 wide gives 100 + (80-200)/2 = 40.
		if (popupLocation == RIGHT)
			startPositionX = (int) buttonLocation.getX() + button.getSize().width
					- width;
		else if (popupLocation == CENTER)
			startPositionX = (int) buttonLocation.getX() + (button.getSize().width - width)
					/ 2;
		else startPositionX = (int) buttonLocation.getX();
		int startPositionY = (int) buttonLocation.getY() + button.getHeight();

		Rectangle bounds = getDesktopBounds();
		if (startPositionX < 0)
			startPositionX = 0;
		if (startPositionY < 0)
			startPositionY = 0;
		// Only the union's width is compared, not its x origin. A window 300 wide starting at 3700
		// on a 3840 wide desktop is moved to 3540.
		if (startPositionX + width > bounds.width)
			startPositionX = bounds.width - width;
		// The extra 30 pixels keep some room at the bottom of the screen. If the window does not
		// fit there, it opens above the button instead.
		if (startPositionY + 30 + height > bounds.height)
			startPositionY = (int) buttonLocation.getY() - height;
		window = PopupFactory.getSharedInstance().getPopup(this, contents,
				startPositionX, startPositionY);
		window.show();
	}

	/**
	 * Any change to an ancestor closes the popup, because a Popup does not follow the component
	 * when it moves.
	 */
	@Override
	public void ancestorAdded(AncestorEvent a_AncestorEvent) {
		hideWindow();
	}

	@Override
	public void ancestorMoved(AncestorEvent a_AncestorEvent) {
		hideWindow();
	}

	@Override
	public void ancestorRemoved(AncestorEvent a_AncestorEvent) {
		hideWindow();
	}

	@Override
	public void stateChanged(ChangeEvent a_ChangeEvent) {
		hideWindow();
	}
	
	/**
	 * Добавление слушателя.
	 * 
	 * @param a_ChangeListener добавляемый слушатель.
	 */
	public void addChangeListener(ChangeListener a_ChangeListener){
		changeListeners.add(a_ChangeListener);
	}
	
	/**
	 * Удаление слушателя.
	 * 
	 * @param a_ChangeListener удаляемый слушатель.
	 */
	public void removeChangeListener(ChangeListener a_ChangeListener){
		changeListeners.remove(a_ChangeListener);
	}

	/**
	 * Задание доступности кнопки.
	 * 
	 * @param a_enabled указывает на то, нужно ли включить кнопку.
	 */
	@Override
	public void setEnabled(boolean a_enabled) {
		button.setEnabled(a_enabled);
	}
	
	/**
	 * Получение информации о том, доступна ли кнопка.
	 */
	@Override
	public boolean isEnabled() {
		return button.isEnabled();
	}
	
	public int getPopupLocation() {
		return popupLocation;
	}

	public void setPopupLocation(int popupLocation) {
		this.popupLocation = popupLocation;
	}

	/** Рассылка события изменения. */
	protected void fireChangeEvent(){
		// Same guard against nested firing as in ChangeEventSource.
		if (!firingChangeEvent) {
			firingChangeEvent = true;
			ChangeEvent t_ChangeEvent = new ChangeEvent(this);
			for (ChangeListener t_ChangeListener : changeListeners)
				t_ChangeListener.stateChanged(t_ChangeEvent);
			firingChangeEvent = false;
		}
	}
	
	public void clear(){
		// Before the first button press the model is still null, so this call, getFirstDate and
		// getLastDate all fail then.
		model.clearDates();
	}

	/**
	 * Получение начальной даты периода.
	 * 
	 * @return начальная дата периода.
	 */
	public Date getFirstDate() {
		return model.getFirstDate();
	}

	/**
	 * Получение конечной даты периода.
	 * 
	 * @return конечная дата периода.
	 */
	public Date getLastDate() {
		return model.getLastDate();
	}
	
	public JToggleButton getButton(){
		return button;
	}
}
