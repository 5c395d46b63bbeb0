/*
 * Renders date cells centred: Date values as day.month.two-digit-year, Datetime values with hours,
 * minutes and seconds added, and any other value as blank. It also reports a fixed column width
 * for each date class and accepts an alignment override.
 */
package common.swing2.table.renderer;

import common.base.date.Datetime;
import common.swing.component.table.model.HorizontalAlignment;
import common.swing.component.table.renderer.CustomizableTableCellRenderer;
import common.swing.component.table.renderer.FixedWidthColumn;

import java.util.Date;

import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.lang.time.FastDateFormat;

public class JavaDateRenderer extends DefaultTableCellRenderer implements CustomizableTableCellRenderer, FixedWidthColumn {
  private static FastDateFormat dateformatter = FastDateFormat.getInstance("dd.MM.yy");
  private static FastDateFormat datetimeformatter = FastDateFormat.getInstance("dd.MM.yy HH:mm:ss");

  public JavaDateRenderer() {
    super();
    setHorizontalAlignment(CENTER);
  }

  public void setValue(Object value) {
    try {
      // Datetime is tested first so that it gets the format that includes the time.
      if (value instanceof Datetime)
        setText(datetimeformatter.format(value));
      else if (value instanceof Date)
        setText(dateformatter.format(value));
      else
        setText("");
    } catch (IllegalArgumentException e) {
      // On a formatting error setText is never reached, so the label keeps whatever text it had
      // before.
      System.err.println("Can't format: " + value);
      e.printStackTrace();
    }
  }

  @Override
  public void setHorizontalAlignment(HorizontalAlignment hr) {
    setHorizontalAlignment(hr.value);
  }

  @Override
  public int getFixedWidth(Class columnClass) {
    // Date columns get 70, while Datetime and every other class get 110.
    if (columnClass == Datetime.class)
      return 110;
    else if (columnClass == Date.class)
      return 70;
    return 110;
  }
}
