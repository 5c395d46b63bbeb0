package beans.table2;

import java.awt.Font;

public interface CellFont {

	/**
	 * Null when the cell uses the table font.
	 */
	Font getFont(int row, int column);

	void setFont(Font font, int row, int column);
}
