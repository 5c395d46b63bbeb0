package beans.table2;

/**
 * Alignments are SwingConstants values, given before the cell as in the other attribute setters;
 * null means the renderer's own alignment.
 */
public interface CellAlignment {

	Integer getHorizontalAlignment(int row, int column);

	void setHorizontalAlignment(int alignment, int row, int column);

	Integer getVerticalAlignment(int row, int column);

	void setVerticalAlignment(int alignment, int row, int column);
}
