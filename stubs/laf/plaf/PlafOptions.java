/*
 * Stand-in (stubs/): the options of laf.plaf.PgsLookAndFeel as core.forms.AbstractMainForm sets
 * them; hands on to com.pagosoft.plaf.PlafOptions of the served PGS look and feel.
 */
package laf.plaf;

import javax.swing.plaf.metal.MetalTheme;

public final class PlafOptions {

	private PlafOptions() {
	}

	public static void setAntialiasingEnabled(boolean enabled) {
		com.pagosoft.plaf.PlafOptions.setAntialiasingEnabled(enabled);
	}

	public static void useBoldMenuFonts(boolean bold) {
		com.pagosoft.plaf.PlafOptions.useBoldMenuFonts(bold);
	}

	public static void setCurrentTheme(MetalTheme theme) {
		com.pagosoft.plaf.PlafOptions.setCurrentTheme(theme);
	}
}
