/*
 * Template handler for plain segment sheets: it finds the used area by scanning string cells, and
 * it reports every row as SIMPLE with no attributes, so no grouping or matrix logic applies.
 */
package report.output;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;

public class SegmentTemplateHandler extends ExcelTemplateHandler {
	private static final int MAX_ROW = 1000;
	private static final int MAX_COLUMN = 255;
	private static final int COLUMN_SEEK_AREA = 20;
	private static final int ROW_SEEK_AREA = 100;

	public SegmentTemplateHandler(HSSFWorkbook template) {
		super(template);
	}

	@Override
	protected void determineTemplateContentBounds() {
		HSSFRow row = null;
		// The standard row height comes from the first existing row among the first 50, so one of
		// them must exist.
		for (int i = 0; i < 50; i++) {
			row = sheet.getRow(i);
			if (row != null) {
				break;
			}
		}
		standardRowHeight = row.getHeight();
		boolean state;

		for (int i = 0; i < MAX_ROW; i++) {
			row = sheet.getRow(i);
			state = false;
			if (row != null) {
				for (int j = 0; j < MAX_COLUMN; j++) {
					HSSFCell cell = row.getCell((short) j);
					if (cell != null && cell.getCellType() == CellType.STRING) {
						String value = cell.getRichStringCellValue().getString();
						if (!"".equals(value)) {
							if (columnCount < j) {
								columnCount = j;
							}
							state = true;
						}
					}
					// Scanning stops 20 columns past the widest content found so far, and rows
					// stop 100 past the last content row.
					if (j > columnCount + COLUMN_SEEK_AREA)
						break;
				}
				if (state) {
					rowCount = i;
				}
				// Content only in column 0 leaves columnCount at 0, so it is raised to 1.
				if (state && columnCount == 0) {
					columnCount = 1;
				}
			}
			if (i > rowCount + ROW_SEEK_AREA)
				break;
		}
		// Indices become counts: last content at row 7, column 3 gives 8 rows and 4 columns.
		if (rowCount > 0)
			rowCount++;
		if (columnCount > 0)
			columnCount++;
	}

	@Override
	public boolean hasAttr(int templateRow, String attr) {
		return false;
	}

	@Override
	public boolean hasAttrs(int templateRow, String name, String layoutName) {
		return false;
	}

	@Override
	public RowType getRowType(int templateRow) {
		return RowType.SIMPLE;
	}
}
