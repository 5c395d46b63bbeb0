package common.swing.component.field.date;

import java.util.EventListener;

/**
 * Told when the date of a DateModel is set; the model itself carries the new date.
 */
@FunctionalInterface
public interface DateChangeListener extends EventListener {
  void dateChanged(DateModel model);
}
