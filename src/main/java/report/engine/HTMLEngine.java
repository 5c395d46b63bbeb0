/*
 * Renders a report into one StringBuilder as HTML, then writes it to a timestamped file under the
 * data directory and opens it with the desktop handler. createSheet must run first, because it
 * creates the buffer. Cells output outside a table are appended at once as text or divs. Cells
 * output between startTable and finishTable are held in a map keyed by row and column. merge turns
 * groups of them into spans, and finishTable writes them row by row. Rows output between
 * startTableHeader and finishTableHeader become the thead, and many layout and paging calls do
 * nothing here.
 */
package report.engine;

import common.base.AppParams;
import common.base.util.FileUtils;

import java.awt.Color;
import java.awt.Desktop;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import report.Alignment;
import report.model.Cell;
import report.model.Template;

import util.Log;
import util.Messenger;
import common.base.util.StringUtils;
import util.collections.Vector;
import util.datetime.DateUtil;

public class HTMLEngine implements ReportEngine {
	/**
	 * Joined with "/" and a file name in open, then resolved against the data directory.
	 */
	public static final String OUTPUT_DIR = "report\\html";
	private StringBuilder content;
	/**
	 * Ячейки, ключ - вектор {row, column}
	 * При закрытии таблицы выводятся все строки от tableStartRow до tableEndRow.
	 * Таким образом, расчитываем на монотонное возрастание номер строки!
	 */
	private Map<Vector, HTMLCell> cells;
	/**
	 * The last row passed to outputCell, used to insert line breaks for skipped rows outside
	 * tables; it is -1 until the first cell.
	 */
	private int lastRow = -1;
	/**
	 * The first and last rows output in the current table; flushTable writes a tr for every row
	 * between them, even rows that have no cells.
	 */
	private int tableStartRow = -1;
	private int tableEndRow = -1;
	/**
	 * The highest column seen; flushTable scans columns 0 through this value on each row.
	 */
	private int maxColumn = -1;
	/**
	 * The number of rows, counted from tableStartRow, that form the thead; 0 means the table has
	 * no thead.
	 */
	private int headerHeight;
	private boolean insideTable;
	private boolean insideHeader;
	private static final String BORDER_STYLE = "1px solid black";
	/**
	 * When true, tables get no border attributes and no border, padding or background styles; only
	 * alignment can remain.
	 */
	private boolean notFormatTable;
	/**
	 * Holds one position and class from setCellClass; only the most recent call is remembered.
	 */
	private int classForRow=-1;
	private int classForColumn=-1;
	private String className;

	@Override
	public void createSheet() {
		content = new StringBuilder();
	}

	@Override
	public void renameSheet(String name) {
	}

	@Override
	public void createRow(int rowNumber) {
	}

	@Override
	public void outputCell(int row, int column, Object value, Cell cell, int colspan, int rowspan) {
		// The style is computed now, so setCellClass must come before the target cell is output.
		if (insideTable) {
			if (tableStartRow==-1) tableStartRow=row;
			tableEndRow = row;
			if (column > maxColumn) {
				maxColumn = column;
			}
			// The header height runs from the table's first row to the current header row: with
			// the table starting at row 5, a header cell on row 6 gives 2. A header only on the
			// first row gives 1.
			if (insideHeader) {
				if (row != tableStartRow) {
					headerHeight = row - tableStartRow + 1;
				} else if (headerHeight == 0) headerHeight = 1;
			}
			HTMLCell c = new HTMLCell(value, getTableCellStyle(row,column,cell));
			cells.put(new Vector(row, column), c);
		} else {
			// Gaps in row numbers become line breaks: lastRow 3 followed by row 6 appends two
			// <br>.
			if (lastRow != -1 && lastRow < row) {
				for (int i = 0; i < row - lastRow - 1; i++) {
					content.append("<br>\n");
				}
			}
			// Full-width merged cells get a div so that bold and the class can apply; other cells
			// become plain escaped text.
			if (cell.isFullWidthMerged()) {
				content.append("<div").append(getStyle(row,column,cell)).append(">").append(escapeHtml(value)).append("</div>\n");
			} else {
				content.append(escapeHtml(value));
				content.append("\n");
			}
		}
		lastRow = row;
	}

	/**
	 * Replaces the five HTML-special characters with entities; a null value prints as the text
	 * null via String.valueOf.
	 */
	private static String escapeHtml(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Only bold is mapped to inline CSS here, and the class attribute follows the style attribute.
	 */
	private String getStyle(int row, int column, Cell cell) {
		StringBuilder ret = new StringBuilder();
		if (cell.getFont()!=null && cell.getFont().isBold()) ret.append("font-weight: bold");
		if (ret.length() > 0) ret.insert(0, " style=\"").append("\"");
		appendClass(row, column, ret);
		return ret.toString();
	}

	/**
	 * In formatted mode, one style attribute carries the border, padding, an optional background
	 * and the alignment, and the class attribute is appended after it.
	 */
	private String getTableCellStyle(int row,int column,Cell cell) {
		StringBuilder colors = new StringBuilder();
		Alignment alignment = cell.getAlignment();
		switch(alignment) {
			case LEFT:
			case GENERAL:
				colors.append("text-align: left");
				break;
			case CENTER:
				colors.append("text-align: center");
				break;
			case RIGHT:
				colors.append("text-align: right");
				break;
			default:
				break;
		}
		StringBuilder ret=new StringBuilder();
		if (!notFormatTable) {
			ret.append("border: ");
			ret.append(BORDER_STYLE);
			addSeparator(ret);
			ret.append("padding: 2px; padding-left: 4px; padding-right: 4px");
			if (cell.getBackground() != null) {
				addSeparator(ret);
				ret.append("background-color: #").append(getHexColor(cell.getBackground()));
			}
			if (colors.length() > 0) {
				if (ret.length() > 0) addSeparator(ret);
				ret.append(colors);
			}
			if (ret.length() > 0) ret.insert(0, " style=\"").append("\"");
		}

		appendClass(row, column, ret);


		// Without formatting, alignment becomes the style only when nothing else, such as a class,
		// was appended.
		if (ret.length()==0 && notFormatTable && colors.length()>0) ret.append(" style=\"").append(colors).append("\"");
		return ret.toString();
	}

	private void appendClass(int row, int column, StringBuilder ret) {
		if (row==classForRow && column==classForColumn) ret.append(" class=\"").append(className).append("\"");
	}

	private void addSeparator(StringBuilder ret) {
		if (ret.length()>0) {
			ret.append("; ");
		}
	}

	/**
	 * Writes red, green and blue each as the lowercase hex of its integer value, so (255,160,16)
	 * gives ffa010.
	 */
	public static String getHexColor(Color color) {
		if (color==null) return null;
		return String.format("%h%h%h",color.getRed(),color.getGreen(),color.getBlue());
	}

	@Override
	public void setRowHeight(int row, int height) {

	}

	@Override
	public void setCellHeight(int row, int height) {
	}

	@Override
	public int getCellWidth(int row, int column) {
		return 0;
	}

	@Override
	public void merge(int firstColumn, int lastColumn, int firstRow, int lastRow, int totalColumns) {
		// Acts only while a table's cell map exists and the range covers more than one cell. The
		// top-left cell takes the spans, and every other cell in the range is dropped so
		// flushTable skips it. For example, columns 1..3 on row 4 give colspan 3 and remove (4,2)
		// and (4,3). The cells must already be output: a later outputCell would replace the
		// top-left cell with spans of 1, or would re-add a removed cell.
		if (cells != null && (lastColumn > firstColumn || lastRow > firstRow)) {
			HTMLCell cell = cells.get(Vector.getSharedInstance(firstRow, firstColumn));
			if (cell != null) {
				cell.setRowspan(lastRow - firstRow + 1);
				cell.setColspan(lastColumn - firstColumn + 1);
			}
			for (int r = firstRow; r <= lastRow; r++) {
				for (int c = firstColumn; c <= lastColumn; c++) {
					// Типа обнуляем
					if (!(r == firstRow && c == firstColumn))
						cells.remove(Vector.getSharedInstance(r,c));
				}
			}
		}
	}

	@Override
	public void finishSheet() {
	}

	@Override
	public String open(String typeName) {
		String relativePath = OUTPUT_DIR+"/" + typeName + "_"+ DateUtil.getCurrentTimestampStringForFilename()+".html";
		// The relative path is returned even when saving failed; an error while opening is shown
		// to the user and does not change the result.
		if (saveAs(relativePath)) {
			try {
				java.awt.Desktop.getDesktop().open(new File(AppParams.dataDir(),relativePath));			} catch (IOException e) {
				Messenger.warnAndLogError(e, "Ошибка при открытии файла",null);
			}
		}
		return relativePath;
	}

	/**
	 * The path is relative to the data directory, and missing parent folders are created. On a
	 * write failure the method logs and returns false, and the writer is closed in every case.
	 */
	public boolean saveAs(String path)  {
		File file=new File(AppParams.dataDir(),path);
		File dir=file.getParentFile();
		FileWriter writer=null;
		if (dir!=null) dir.mkdirs();
		try {
			writer=new FileWriter(file);
			writer.write(content.toString());
			return true;
		} catch (IOException e) {
			Log.handleException(Logger.getLogger(HTMLEngine.class),e,"Ошибка записи в файл.");
			return false;
		} finally {
			FileUtils.closeQuietly(writer);
		}
	}

	@Override
	public String getResult() {
		return content.toString();
	}

	public String save() {
		return "";
	}

	@Override
	public void outputPageNumber() {
	}

	@Override
	public void setColumnWidth(int column, int width, boolean firstTime) {
	}

	@Override
	public void setupSheet(Template template) {
	}

	@Override
	public void setDecimalFormat(int decimalCount, boolean useGrouping) {
	}

	@Override
	public void startTable(String tableStyle) {
		// Each table starts a fresh cell map. The border-collapse attributes are added only in
		// formatted mode, and tableStyle becomes the CSS class.
		insideTable=true;
		cells = new HashMap<Vector, HTMLCell>();
		tableStartRow=-1;
		content.append("<table");
		if (!notFormatTable) content.append(" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"border-collapse: collapse\"");
		if (StringUtils.notEmpty(tableStyle)) content.append(" class=\"").append(tableStyle).append("\"");
		content.append(">\n");
	}

	@Override
	public void finishTable() {
		flushTable();
		content.append("</table>\n");
		insideTable=false;
		// Clearing the map makes merge a no-op until the next table starts.
		cells=null;
	}

	@Override
	public void startTableHeader() {
		insideHeader=true;
	}

	@Override
	public void finishTableHeader() {
		insideHeader=false;
	}

	@Override
	public void startTableFooter() {
	}

	@Override
	public void finishTableFooter() {
	}

	@Override
	public boolean supportsFeedback() {
		return false;
	}

	@Override
	public void setParam(String param, Object value) {
	}

	/**
	 * Example: rows 5..9 with headerHeight 2 write rows 5 and 6 as th inside thead, then close
	 * thead and open tbody at row 7. Without a header, tbody opens at the first row, and </tbody>
	 * is always appended at the end.
	 */
	public void flushTable() {
		for (int r=tableStartRow; r<=tableEndRow; r++) {
			if (headerHeight>0) {
				if (r==tableStartRow) content.append("<thead>\n");
				else if (r==tableStartRow+headerHeight) content.append("</thead>\n");
			}
			if (r==tableStartRow+headerHeight) content.append("<tbody>\n");
			boolean tableHead = r < tableStartRow+ headerHeight;
			content.append("\t<tr>\n");
			// Missing positions are skipped, not padded, so the spans of earlier cells keep the
			// grid aligned.
			for (int c=0; c<=maxColumn;c++) {
				HTMLCell cell = cells.get(Vector.getSharedInstance(r,c));
				if (cell!=null) { // Ячейка могла быть удалена при объединении
					content.append("\t\t");
					if (tableHead) content.append("<th");
					else content.append("<td");
					if (cell.getColspan()>1) content.append(" colspan=").append("\"").append(cell.getColspan()).append("\"");
					if (cell.getRowspan()>1) content.append(" rowspan=").append("\"").append(cell.getRowspan()).append("\"");
					content.append(cell.getStyle());
					content.append(">");
					content.append(escapeHtml(cell.getValue()));
					if (tableHead) content.append("</th>"); else content.append("</td>");
					content.append("\n");
				}
			}
			content.append("\t</tr>\n");
		}
		content.append("</tbody>\n");
	}

	public void setNotFormatTable(boolean notFormatTable) {
		this.notFormatTable = notFormatTable;
	}

	@Override
	public void setNoPageBreakEnd() {
	}

	@Override
	public void setNoPageBreakBegin() {
	}

	@Override
	public void setCellClass(int row, int column, String className) {
		classForRow=row;
		classForColumn=column;
		this.className=className;
	}

	@Override
	public void setFooter(HeaderFooter footer) {

	}

	@Override
	public void setHeader(HeaderFooter footer) {

	}
}
