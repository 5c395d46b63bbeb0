package report.engine;

import java.io.IOException;

import report.model.Cell;
import report.model.Template;

/**
 * Output target for report layout; each implementation turns the same calls into its own format.
 */
public interface ReportEngine {


	public void createSheet() throws IOException;

	public void renameSheet(String name);

	public void createRow(int rowNumber);

	/**
	 * Output cell, supposed to be from top left to right down order
	 *
	 * @param row
	 * @param column
	 * @param object
	 * @param cell
	 */
	public void outputCell(int row, int column, Object object, Cell cell, int heightFrom, int widthFrom);

	public void setRowHeight(int row, int height);

	public void setCellHeight(int row, int height);

	public int getCellWidth(int row, int column);

	/**
	 * Marker object that requests a page break where a cell value would go.
	 */
	public static final Object PAGE_BREAK = new Object();

	/**
	 * HTMLEngine reads these positions in the order first column, last column, first row, last
	 * row, not the names given here.
	 */
	public void merge(int rowFrom, int rowTill, int columnFrom, int columnTill, int totalColumns);

	public void finishSheet();

	/**
	 * @return Report content in engine specific form
	 */
	public <T> T getResult();

	/**
	 * Compose and open report, return relative path
	 * @param typeName
	 * @throws IOException
	 */
	public String open(String typeName) throws IOException;


	public void outputPageNumber();
	public void setColumnWidth(int column, int width, boolean firstTime);

	public void setupSheet(Template template);
	public void setDecimalFormat(int decimalCount, boolean useGrouping);

	public void startTable(String tableStyle);
	public void finishTable();
	public void startTableHeader();
	public void finishTableHeader();
	public void startTableFooter();
	public void finishTableFooter();

	public boolean supportsFeedback();
	public void setParam(String param, Object value);

	public void setNoPageBreakEnd();
	public void setNoPageBreakBegin();

	public void setCellClass(int row, int column, String cellClass);
	public void setFooter(HeaderFooter footer);
	public void setHeader(HeaderFooter header);
}
