/*
 * A JTable that can carry its own input locale. Once setMyLocale creates a LocaleManager, the
 * table's input context and manual keyboard layout come from that manager; until then the table
 * behaves as a standard JTable.
 */
package beans;

import common.swing.component.field.LocaleManager;
import common.swing.component.field.LocaleSupporting;

import java.awt.im.InputContext;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JTable;

public class LocaleTable extends JTable implements LocaleSupporting {

	private LocaleManager localeManager;

	@Override
	public InputContext getInputContext() {
		if (localeManager != null)
			return localeManager.getInputContext();
		else
			return super.getInputContext();
	}

	@Override
	public JComponent setMyLocale(Locale locale) {
		localeManager = new LocaleManager(locale);
		return this;
	}

	@Override
	public void setManualKeyboardLayout(boolean value) {
		// The call is ignored before a locale is set.
		if (localeManager != null)
			localeManager.setManualKeyboardLayout(value);
	}

	@Override
	public boolean isMyLocaleSet() {
		return localeManager != null;
	}
}
