package beans.table2;

import java.awt.Color;

public interface ColoredCell {

	/**
	 * Null when the cell has no own background.
	 */
	Color getBackground(int row, int column);

	void setBackground(Color color, int row, int column);
}
