/*
 * Plain mutable record tying a template row to an output row, column and its text value.
 */
package report.output;

public class OutputCell {
	public int templateRow;
	public int row;
	public int column;
	public String value;
	
	public OutputCell(int templateRow, int row, int column,	String value) {
	    this.templateRow = templateRow;
	    this.row = row;
	    this.column = column;
	    this.value = value;
    }
}
