/*
 * Text field that picks its input context in order: first from its LanguageCorrector once an
 * Alt+Backspace switch has happened, then from a LocaleManager if one is set, and otherwise from
 * the default.
 */
package common.swing.component.field;

import com.jidesoft.swing.OverlayTextField;

import java.awt.im.InputContext;

import javax.swing.text.Document;

public class LocaleTextField extends OverlayTextField {
  protected LocaleManager localeManager;
  private LanguageCorrector corrector = new LanguageCorrector(this);

  public LocaleTextField() {
    super();
  }

  public LocaleTextField(Document doc, String text, int columns) {
    super(doc, text, columns);
  }

  public InputContext getInputContext() {
    // The corrector's context is never cleared, so after the first switch it takes precedence over
    // the locale manager for the rest of the field's life.
    if (corrector != null && corrector.getInputContext() != null) {
      return corrector.getInputContext();
    } else if (localeManager != null) {
      return localeManager.getInputContext();
    } else {
      return super.getInputContext();
    }
  }

  public boolean isMyLocaleSet() {
    return localeManager != null;
  }
}
