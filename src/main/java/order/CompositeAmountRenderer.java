/*
 * Shows CompositeAmount values as text in table cells, using toString(minAmount) when a minimum is
 * set and toString() otherwise; any other value shows blank.
 */
package order;

import common.swing.component.table.model.HorizontalAlignment;
import common.swing.component.table.renderer.CustomizableTableCellRenderer;

import java.math.BigDecimal;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class CompositeAmountRenderer extends DefaultTableCellRenderer implements CustomizableTableCellRenderer {

  /**
   * Null means every non-zero part is printed.
   */
  private BigDecimal minAmountToPrint;

  public CompositeAmountRenderer() {
    setHorizontalAlignment(SwingConstants.RIGHT);
  }

  public CompositeAmountRenderer(final BigDecimal minAmountToPrint) {
    this.minAmountToPrint = minAmountToPrint;
  }

  /**
   * Passes on the Swing constant that the alignment value carries.
   */
  @Override public void setHorizontalAlignment(HorizontalAlignment alignment) {
    setHorizontalAlignment(alignment.value);
  }

  @Override
  protected void setValue(Object value) {
    String valueToDisplay = "";
    if (value instanceof CompositeAmount) {
      CompositeAmount compositeAmount = (CompositeAmount) value;
      if (minAmountToPrint != null) {
        valueToDisplay = compositeAmount.toString(minAmountToPrint);
      } else {
        valueToDisplay = compositeAmount.toString();
      }
    }
    super.setValue(valueToDisplay);
  }
}
