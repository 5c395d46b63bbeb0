/*
 * Shows one month as a grid of days driven by a shared DateModel. A released click on a day cell
 * sets the model's date, and the model notifies the calendar's own listener, which switches to
 * that date's month and selects the day. The field month is the one piece of state read by the
 * title, by dateAt and by selectModelDate, so showMonth sets it first and then refreshes the table
 * and the selection.
 */
package common.swing.component.field.date;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.Date;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * One month as a grid of days (weeks from Monday) with arrows to step the month. Clicking a day
 * sets it as the model's date; setting the model's date shows its month.
 */
public class MonthCalendar extends JPanel {
  private final DateModel model;
  /**
   * Declared before daySelection, so it already holds a month while the table is being built.
   */
  private YearMonth month = YearMonth.now();
  private final DaySelection daySelection = new DaySelection();
  private final JLabel title = new JLabel("", SwingConstants.CENTER);

  public MonthCalendar(DateModel model) {
    super(new BorderLayout());
    this.model = model;

    CalendarArrowButton prev = new CalendarArrowButton('<');
    CalendarArrowButton next = new CalendarArrowButton('>');
    prev.setFocusable(false);
    next.setFocusable(false);
    prev.addActionListener(e -> showMonth(month.minusMonths(1)));
    next.addActionListener(e -> showMonth(month.plusMonths(1)));

    JPanel header = new JPanel(new BorderLayout());
    header.add(prev, BorderLayout.WEST);
    header.add(title, BorderLayout.CENTER);
    header.add(next, BorderLayout.EAST);

    JPanel days = new JPanel(new BorderLayout());
    days.add(daySelection.getTableHeader(), BorderLayout.NORTH);
    days.add(daySelection, BorderLayout.CENTER);

    add(header, BorderLayout.NORTH);
    add(days, BorderLayout.CENTER);

    // The model notifies on every setDate, so a click re-runs showMonth and moves the selection. A
    // null date keeps the month that is shown.
    model.addDateChangeListener(m -> {
      if (m.getDate() != null)
        showMonth(YearMonth.from(toLocalDate(m.getDate())));
    });
    showMonth(model.getDate() == null ? YearMonth.now() : YearMonth.from(toLocalDate(model.getDate())));
  }

  public DaySelection getDaySelection() {
    return daySelection;
  }

  private void showMonth(YearMonth month) {
    this.month = month;
    Locale locale = Locale.getDefault();
    title.setText(month.getMonth().getDisplayName(TextStyle.FULL_STANDALONE, locale) + " " + month.getYear());
    // The table is refreshed before selecting, because a full data change in a JTable resets its
    // selection.
    daySelection.model.fireTableDataChanged();
    daySelection.selectModelDate();
  }

  private static LocalDate toLocalDate(Date date) {
    return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
  }

  /**
   * The grid of days: six weeks of seven days, cells outside the shown month are empty.
   */
  public class DaySelection extends JTable {
    private final AbstractTableModel model = new AbstractTableModel() {
      @Override
      public int getRowCount() {
        return 6;
      }

      @Override
      public int getColumnCount() {
        return 7;
      }

      @Override
      public String getColumnName(int column) {
        // Column 0 is Monday, since DayOfWeek.of(1) is MONDAY, which matches the offset that
        // dateAt uses.
        return java.time.DayOfWeek.of(column + 1).getDisplayName(TextStyle.SHORT_STANDALONE, Locale.getDefault());
      }

      @Override
      public Object getValueAt(int row, int column) {
        return dateAt(row, column);
      }
    };

    DaySelection() {
      setModel(model);
      setDefaultRenderer(Object.class, new WeekendHighlightRenderer());
      setCellSelectionEnabled(true);
      setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      setShowGrid(false);
      getTableHeader().setReorderingAllowed(false);
      getTableHeader().setResizingAllowed(false);
      addMouseListener(new MouseAdapter() {
        @Override
        public void mouseReleased(MouseEvent e) {
          int row = rowAtPoint(e.getPoint());
          int column = columnAtPoint(e.getPoint());
          // Outside the cells, row and column are -1. Empty cells give null and are ignored, so
          // only real days reach the model.
          LocalDate date = row < 0 || column < 0 ? null : dateAt(row, column);
          if (date != null)
            MonthCalendar.this.model.setDate(Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()));
        }
      });
    }

    public void setDateRenderer(TableCellRenderer renderer) {
      setDefaultRenderer(Object.class, renderer);
      repaint();
    }

    @Override
    public boolean isCellEditable(int row, int column) {
      return false;
    }

    private LocalDate dateAt(int row, int column) {
      // The offset is the number of empty cells before day 1. For a month starting on a Wednesday
      // (value 3), the offset is 2, so cell (0,2) is day 1 and cells (0,0) and (0,1) are empty.
      // The six rows hold 42 cells, enough for 31 days plus 6 leading blanks.
      int offset = month.atDay(1).getDayOfWeek().getValue() - 1;
      int day = row * 7 + column - offset + 1;
      return day < 1 || day > month.lengthOfMonth() ? null : month.atDay(day);
    }

    private void selectModelDate() {
      clearSelection();
      Date d = MonthCalendar.this.model.getDate();
      if (d == null)
        return;
      LocalDate date = toLocalDate(d);
      if (!YearMonth.from(date).equals(month))
        return;
      // The inverse of dateAt, giving day - 1 + offset. Day 10 with offset 2 gives index 11, which
      // is row 1, column 4.
      int index = date.getDayOfMonth() - 1 + month.atDay(1).getDayOfWeek().getValue() - 1;
      changeSelection(index / 7, index % 7, false, false);
    }
  }
}
