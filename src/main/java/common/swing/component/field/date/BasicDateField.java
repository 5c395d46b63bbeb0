package common.swing.component.field.date;

import common.swing.util.Colors;
import common.swing.util.Swing;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellRenderer;

/**
 * Text field holding a date, typed as day.month.year ("." "," "/" "-" or space between the parts,
 * or 6/8 digits; the year may be left out or given with two digits), with an optional calendar
 * popup. The typed text becomes the date on Enter or when the field loses focus.
 */
public class BasicDateField extends JTextField {
  /**
   * The date before the change being fired; subclasses compare it in fireValueChanged().
   */
  protected Date lastDate;
  private Date date;
  private String yearFormat = "yy";
  private boolean emptyValueEnabled;
  private boolean canBeCleared;
  private boolean weekdaysVisible = true;
  private BasicDateField dependent;
  private TableCellRenderer dateRenderer;
  private DateModel dateModel;
  private MonthCalendar calendar;
  private JPopupMenu calendarPopup;
  private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<>();

  /**
   * Right click shows a menu with "today" and, when the field can be cleared, "clear".
   */
  protected final MouseListener mouseRightClickListener = new MouseAdapter() {
    @Override
    public void mousePressed(MouseEvent e) {
      showMenu(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      showMenu(e);
    }

    private void showMenu(MouseEvent e) {
      if (!e.isPopupTrigger() || !isEnabled() || !isEditable())
        return;
      JPopupMenu menu = new JPopupMenu();
      menu.add(Swing.menuItem("Сегодня", () -> setJavaDate(new Date())));
      if (canBeCleared)
        menu.add(Swing.menuItem("Очистить", BasicDateField.this::clear));
      Swing.showMenu(menu, e);
    }
  };

  public BasicDateField() {
    Swing.setWidth(this, 80);
    addActionListener(e -> commitText());
    addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        commitText();
      }
    });
  }

  public BasicDateField width(int width) {
    Swing.setWidth(this, width);
    return this;
  }

  public Date getDate() {
    return date;
  }

  public common.date.Date getDate2() {
    return date == null ? null : common.date.Date.of(date);
  }

  public boolean isClear() {
    return date == null;
  }

  public void clear() {
    setJavaDate(null);
  }

  public void setJavaDate(Date date) {
    lastDate = this.date;
    this.date = date;
    setForeground(UIManager.getColor("TextField.foreground"));
    setText(date == null ? "" : new SimpleDateFormat("dd.MM." + yearFormat).format(date));
    fireValueChanged();
    if (dependent != null && date != null && (dependent.isClear() || dependent.getDate().before(date)))
      dependent.setJavaDate(date);
  }

  /**
   * The date the text stands for, also when it lies outside the accepted years 1900..2200; null for
   * empty or unreadable text.
   */
  public Date getDateAcceptingInvalid() {
    LocalDate d = parse(getText());
    return d == null ? null : Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
  }

  /**
   * Blank text clears the date when empty values are enabled and otherwise restores the current
   * date's text. Unreadable text or a date outside 1900..2200 is left as typed, in red, and the
   * date is kept.
   */
  private void commitText() {
    if (getText().trim().isEmpty()) {
      if (emptyValueEnabled) {
        if (date != null)
          setJavaDate(null);
      } else
        setJavaDate(date);
      return;
    }
    Date typed = getDateAcceptingInvalid();
    if (typed != null && common.date.Date.checkRange(typed))
      setJavaDate(typed);
    else
      setForeground(Colors.RED);
  }

  private static LocalDate parse(String text) {
    String s = text.trim().replaceAll("[,/\\- ]+", ".");
    String[] parts;
    if (s.matches("\\d{6}|\\d{8}"))
      parts = new String[]{s.substring(0, 2), s.substring(2, 4), s.substring(4)};
    else if (s.matches("\\d{1,2}\\.\\d{1,2}(\\.(\\d{2}|\\d{4})?)?"))
      parts = s.split("\\.");
    else
      return null;
    try {
      int year = LocalDate.now().getYear();
      if (parts.length == 3) {
        year = Integer.parseInt(parts[2]);
        // Two digits mean the century that puts the year at most 20 years ahead of now.
        if (parts[2].length() == 2) {
          int now = LocalDate.now().getYear();
          year += now - now % 100;
          if (year > now + 20)
            year -= 100;
        }
      }
      return LocalDate.of(year, Integer.parseInt(parts[1]), Integer.parseInt(parts[0]));
    } catch (DateTimeException e) {
      return null;
    }
  }

  /**
   * Called after every setJavaDate, while lastDate still holds the previous date.
   */
  protected void fireValueChanged() {
    firePropertyChange("value", lastDate, date);
    for (ChangeListener listener : changeListeners)
      listener.stateChanged(new ChangeEvent(this));
  }

  public void addChangeListener(ChangeListener listener) {
    changeListeners.add(listener);
  }

  public void removeChangeListener(ChangeListener listener) {
    changeListeners.remove(listener);
  }

  /**
   * Lets blank text clear the date instead of being reverted.
   */
  public void enableEmptyValue() {
    emptyValueEnabled = true;
  }

  public void setCanBeCleared(boolean canBeCleared) {
    this.canBeCleared = canBeCleared;
  }

  /**
   * The year part of the shown text, "yy" or "yyyy".
   */
  public void setYearFormat(String yearFormat) {
    this.yearFormat = yearFormat;
    if (date != null)
      setText(new SimpleDateFormat("dd.MM." + yearFormat).format(date));
  }

  public void setTwoDigitYear() {
    setYearFormat("yy");
  }

  /**
   * The dependent field is moved to this field's date whenever it is empty or earlier.
   */
  public void setDependent(BasicDateField dependent) {
    this.dependent = dependent;
  }

  public void setWeekdaysVisible(boolean weekdaysVisible) {
    this.weekdaysVisible = weekdaysVisible;
    repaint();
  }

  public void setDateRenderer(TableCellRenderer renderer) {
    dateRenderer = renderer;
    if (calendar != null)
      calendar.getDaySelection().setDateRenderer(renderer);
  }

  /**
   * Builds the calendar popup; a day picked in it becomes the field's date.
   */
  protected void initCalendar() {
    dateModel = new DateModel();
    calendar = new MonthCalendar(dateModel);
    calendar.setFocusable(false);
    if (dateRenderer != null)
      calendar.getDaySelection().setDateRenderer(dateRenderer);
    calendarPopup = new JPopupMenu();
    calendarPopup.add(calendar);
    dateModel.addDateChangeListener(m -> {
      // Setting the model before showing also notifies; only a pick in the open popup counts.
      if (calendarPopup.isVisible()) {
        calendarPopup.setVisible(false);
        setJavaDate(m.getDate());
        requestFocusInWindow();
      }
    });
  }

  /**
   * Puts a button at the right end of the field, shown on hover, that opens the calendar.
   */
  protected void initCalendarButton() {
    JButton button = Swing.installInlineButton(Swing.inlineLookupButton(), this, false);
    button.addActionListener(e -> showCalendar());
  }

  private void showCalendar() {
    if (!isEnabled() || !isEditable())
      return;
    if (calendarPopup == null)
      initCalendar();
    dateModel.setDate(date);
    calendarPopup.show(this, 0, getHeight());
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (!weekdaysVisible || date == null)
      return;
    String weekday = date.toInstant().atZone(ZoneId.systemDefault()).getDayOfWeek()
        .getDisplayName(TextStyle.SHORT, Locale.getDefault());
    Graphics g2 = g.create();
    try {
      g2.setFont(getFont());
      g2.setColor(Colors.GRAY);
      FontMetrics fm = g2.getFontMetrics();
      Insets in = getInsets();
      int y = in.top + (getHeight() - in.top - in.bottom - fm.getHeight()) / 2 + fm.getAscent();
      g2.drawString(weekday, getWidth() - in.right - fm.stringWidth(weekday), y);
    } finally {
      g2.dispose();
    }
  }
}
