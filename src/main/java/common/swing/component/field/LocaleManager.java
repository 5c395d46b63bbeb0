/*
 * Supplies the input context for a field. Normally this is a new context switched to the field's
 * fixed locale. With manual layout on, it is instead one context shared through a static field by
 * every instance, and no locale is selected on it, so it stays on the user's own choice.
 */
package common.swing.component.field;

import java.awt.im.InputContext;
import java.util.Locale;

public class LocaleManager {

  private final Locale locale;
  private static InputContext globalInputContext = null;
  private boolean manualKeyboardLayout;

  public LocaleManager(Locale locale) {
    this.locale = locale;
  }

  public void setManualKeyboardLayout(boolean manualKeyboardLayout) {
    this.manualKeyboardLayout = manualKeyboardLayout;
  }

  public InputContext getInputContext() {
    InputContext inputContext;
    if (manualKeyboardLayout) {
      inputContext = getGlobalInputContext();
    } else {
      inputContext = InputContext.getInstance();
      inputContext.selectInputMethod(locale);
    }
    return inputContext;
  }

  private InputContext getGlobalInputContext() {
    if (globalInputContext == null) {
      globalInputContext = InputContext.getInstance();
    }
    return globalInputContext;
  }
}
