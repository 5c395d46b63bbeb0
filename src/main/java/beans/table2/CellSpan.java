package beans.table2;

/**
 * Merged cells. A visible cell has the span {rows, columns} (1, 1 when not merged); a cell
 * hidden under a merge has {row offset, column offset} (both &lt;= 0) to the cell that covers it.
 */
public interface CellSpan {

	int[] getSpan(int row, int column);

	boolean isVisible(int row, int column);

	/**
	 * Merges the block of the given rows and columns; does nothing when a cell of it is already
	 * merged.
	 */
	void combine(int[] rows, int[] columns);

	/**
	 * Undoes the merge the cell belongs to.
	 */
	void split(int row, int column);
}
