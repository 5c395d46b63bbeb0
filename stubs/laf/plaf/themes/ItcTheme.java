/*
 * Stand-in (stubs/): the theme core.forms.AbstractMainForm installs. Its own colours are not
 * known; it takes the colours of the served PGS look and feel's default theme.
 */
package laf.plaf.themes;

import com.pagosoft.plaf.PgsTheme;
import com.pagosoft.plaf.ThemeFactory;

public class ItcTheme extends PgsTheme {

	private static final PgsTheme BASE = ThemeFactory.getDefaultTheme();

	public ItcTheme() {
		super("ItcTheme", BASE.getPrimary1(), BASE.getPrimary2(), BASE.getPrimary3(), BASE.getSecondary1(),
				BASE.getSecondary2(), BASE.getSecondary3(), BASE.getBlack(), BASE.getWhite());
	}
}
