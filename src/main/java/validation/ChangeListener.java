package validation;

import java.util.EventListener;

/**
 * Notified when the value of an input control changes.
 */
public interface ChangeListener extends EventListener {
  void controlValueChanged(ChangeEvent event);
}
