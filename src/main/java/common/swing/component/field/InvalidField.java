/*
 * Pairs a component with a label naming it. toString returns the label, so lists can display the
 * entry directly.
 */
package common.swing.component.field;

import javax.swing.JComponent;

public class InvalidField {
  public final JComponent field;
  public final String label;

  public InvalidField(JComponent field, String label) {
    this.field = field;
    this.label = label;
  }

  public String toString() {
    return label;
  }
}
