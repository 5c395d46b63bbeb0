/*
 * Immutable pair of horizontal and vertical JGoodies cell alignments, exposed as public final
 * fields.
 */
package common.swing.form;

import com.jgoodies.forms.layout.CellConstraints;

public class Align {

	public final CellConstraints.Alignment h;
	public final CellConstraints.Alignment v;

	public Align(CellConstraints.Alignment h, CellConstraints.Alignment v) {
		this.h = h;
		this.v = v;
	}

}
