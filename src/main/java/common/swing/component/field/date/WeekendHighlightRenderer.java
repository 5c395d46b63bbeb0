package common.swing.component.field.date;

import common.swing.util.Colors;

import java.awt.Component;
import java.time.DayOfWeek;
import java.time.LocalDate;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Day cell renderer for a MonthCalendar: shows the day of month, Saturdays and Sundays in red.
 * Cells without a date stay empty.
 */
public class WeekendHighlightRenderer extends DefaultTableCellRenderer {
  public WeekendHighlightRenderer() {
    setHorizontalAlignment(SwingConstants.CENTER);
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {
    LocalDate date = (LocalDate) value;
    super.getTableCellRendererComponent(table, date == null ? "" : date.getDayOfMonth(), isSelected,
        false, row, column);
    if (date != null && !isSelected) {
      DayOfWeek d = date.getDayOfWeek();
      setForeground(d == DayOfWeek.SATURDAY || d == DayOfWeek.SUNDAY ? Colors.RED : table.getForeground());
    }
    return this;
  }
}
