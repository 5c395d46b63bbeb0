/*
 * Pair of labels showing a report row's name and its bold value.
 */
package tourism.dashboard;

import common.swing.util.Swing;

import javax.swing.JLabel;

public class ReportRowControls {
	public final JLabel name = new JLabel();
	public final JLabel value = Swing.bold(new JLabel());
}
