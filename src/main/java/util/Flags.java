/*
 * Three-state filter choice whose constants carry localized labels, which toString returns for
 * display.
 */
package util;

import common.swing.Resources;

public enum Flags {
	ALL(getText("label.all")), YES(getText("label.yes")), NO(getText("label.no"));

	public final String label;

	private Flags(String label) {
		this.label = label;
	}

	private static String getText(String name) {
		return Resources.getText(name, Flags.class);
	}

	@Override
	public String toString() {
		return label;
	}
}
