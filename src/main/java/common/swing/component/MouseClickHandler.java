/*
 * Callback that receives the MouseEvent of a click, usable as a lambda.
 */
package common.swing.component;

import java.awt.event.MouseEvent;

@FunctionalInterface
public interface MouseClickHandler {
  void clicked(MouseEvent e);
}
