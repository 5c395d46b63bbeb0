/*
 * Horizontal alignment choices mapped to Swing alignment constants.
 */
package common.swing.component.table.model;

import javax.swing.SwingConstants;

public enum HorizontalAlignment {
    Left(SwingConstants.LEFT),
    Center(SwingConstants.CENTER),
    Right(SwingConstants.RIGHT),
    /**
     * -1 is not a SwingConstants alignment; it marks alignment left to be chosen elsewhere.
     */
    Auto(-1);

    public final int value;

    HorizontalAlignment(int value) {
        this.value = value;
    }
}
