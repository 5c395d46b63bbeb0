/*
 * Holds one buffered table cell: its value, its prebuilt style attribute text and its spans. The
 * spans default to 1 and are raised by merge before the table is written.
 */
package report.engine;

public class HTMLCell {
	private Object value;
	private String style;
	private int colspan = 1;
	private int rowspan = 1;

	public HTMLCell(Object value, String style) {
		super();
		this.value = value;
		this.style = style;
	}

	public int getColspan() {
		return colspan;
	}

	public int getRowspan() {
		return rowspan;
	}

	public String getStyle() {
		return style;
	}

	public Object getValue() {
		return value;
	}

	public void setColspan(int colspan) {
		this.colspan = colspan;
	}

	public void setRowspan(int rowspan) {
		this.rowspan = rowspan;
	}

}
