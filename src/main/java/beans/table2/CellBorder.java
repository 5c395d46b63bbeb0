package beans.table2;

public interface CellBorder {

	/**
	 * Null when the cell has no border lines.
	 */
	Border getBorder(int row, int column);

	void setBorder(Border border, int row, int column);
}
