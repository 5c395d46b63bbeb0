package beans.table2;

/**
 * Alignments are SwingConstants values; null means the renderer's own alignment.
 */
public interface CellAlignment {

	Integer getHorizontalAlignment(int row, int column);

	void setHorizontalAlignment(int row, int column, int alignment);

	Integer getVerticalAlignment(int row, int column);

	void setVerticalAlignment(int row, int column, int alignment);
}
