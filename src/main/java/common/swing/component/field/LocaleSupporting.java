/*
 * Contract for components that can be given their own input locale or left on a manually chosen
 * keyboard layout.
 */
package common.swing.component.field;

import java.util.Locale;

import javax.swing.JComponent;

public interface LocaleSupporting {
  JComponent setMyLocale(Locale locale);
  void setManualKeyboardLayout(boolean value);
  boolean isMyLocaleSet();
}
