/*
 * Exports the rows shown in a catalog table to a new workbook and opens it in Excel. makeReport
 * writes a header row of the table model's column titles, then one row per table record. Rows are
 * limited to the selected records when the table supports multiple selection. Cells go through
 * OldReportUtils.outputCell with a bordered style aligned by each field's type. Column widths
 * follow the on-screen JTable widths, and the file is saved under report/excel with a timestamped
 * name.
 */
package util.excel;

import beans.tf.Table;

import catalog.model.CatalogTableFramework;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import common.db.schema.FieldSchema;
import common.db.schema.FieldType;
import common.db.schema.ObjectSchema;

import config.Schema;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import util.excel.style.Align;
import util.excel.style.CellStyles;
import util.excel.style.Style;

import view.schema.FieldView;
import view.schema.ObjectView;

public class ExcelViewReport {
	private CatalogTableFramework tf;
	private ObjectSchema objSchema;
	/**
	 * Alignment per field type class; getAligns turns it into one string per table field.
	 */
	private static final Map<FieldSchema.TypeClass, String> typeClassesAligns = ImmutableMap.of(
	        FieldSchema.TypeClass.STRING, "left",
	        FieldSchema.TypeClass.INTEGER, "right",
	        FieldSchema.TypeClass.REFERENCE, "left",
	        FieldSchema.TypeClass.DATE, "center",
	        FieldSchema.TypeClass.CURRENCY, "right"
	);

	public ExcelViewReport(CatalogTableFramework tf, ObjectSchema objSchema) {
		this.tf = tf;
		this.objSchema = objSchema;
	}

	public boolean makeReport() {
		final HSSFWorkbook workbook = new HSSFWorkbook();
		final HSSFSheet sheet = workbook.createSheet();
		final CellStyles cellStyles = new CellStyles(workbook);
		workbook.setSheetName(0, "ExcelView");
		Table data = tf.getTable();
		int rowCount = data.size();
		Collection selectedIds = null;
		final boolean addCheckboxes = tf.supportsMultiSelect();
		if (addCheckboxes) {
			// With multi-select, only records whose ids are in this collection are exported; the
			// header row is never skipped.
			selectedIds = tf.getSelectedOrAll(); // все или отмеченные
		}
		final List<String> aligns = getAligns(Schema.view.get(objSchema));

		HSSFRow row = sheet.createRow((short) 0);
		int columnCount = 0;
		setColumnsWidths(sheet);
		int rowNumber = 1;
		// Iteration 0 writes the header and iteration i writes table row i - 1, so the loop runs
		// rowCount + 1 times. Output starts at sheet row 1, and rowNumber grows only for written
		// rows, so skipped records leave no gaps.
		for (int rowIndex = 0; rowIndex <= rowCount; rowIndex++) {
			if (selectedIds != null) {
				if (rowIndex > 0) {
					int objectId = data.getID(rowIndex - 1);
					if (!selectedIds.contains(objectId)) {
						continue;
					}
				}
			}
			row = sheet.createRow(rowNumber++);
			// Cells start at sheet column 1; setColumnsWidths gives column 0 a narrow width first.
			final int devider = 1;
			columnCount = 0;
			int systemColumns = tf.getSelectColumnCount();
			for (final FieldView fieldView : tf.getViewManager().getFields()) {
				// The table model puts its selection columns first, so header titles are read at
				// the field index shifted by getSelectColumnCount.
				int columnN = columnCount + systemColumns;
				if (rowIndex == 0) {
					final String shortTitle = tf.getTableModel().getColumnName(columnN);
					OldReportUtils.outputCell(row, devider + columnCount, shortTitle, cellStyles.get(HEADER_STYLE), fieldView);
				} else {
					Align align = Align.LEFT;
					// Any alignment string other than "center" or "right" falls back to left.
					final Object o = aligns.get(columnCount);
					if ("center".equals(o)) align = Align.CENTER;
					else if ("right".equals(o)) align = Align.RIGHT;
					final Style style = ROW_STYLE.align(align);
					OldReportUtils.outputCell(row, devider + columnCount, data.getValueAt(rowIndex - 1, columnCount), cellStyles.get(style), fieldView);
				}
				columnCount++;
			}
		}
		ExcelUtils.saveAndOpenWithExcel(workbook, "ExcelView", "report/excel", tf.getJTable());
		return true;
	}

	private void setColumnsWidths(HSSFSheet sheet) {
		JTable jTable = tf.getJTable();
		// Column 0 gets a fixed 10 px before the loop copies each JTable column width, by index,
		// through PoiUtils.px.
		sheet.setColumnWidth(0, PoiUtils.px(10));
		int maxColumns = jTable.getColumnCount();
		for (int i = 0; i < maxColumns; i++) {
			String colName = jTable.getColumnName(i);
			TableColumn tc = jTable.getColumn(colName);
			int w = tc.getWidth();
			sheet.setColumnWidth(i, PoiUtils.px(w));
		}
	}

	/**
	 * Maps each table field to an alignment: left when there is no destination field schema,
	 * center for booleans, otherwise the value typeClassesAligns gives for its type class.
	 */
	private List<String> getAligns(ObjectView objectView) {
		final List<String> aligns = Lists.newArrayList();
		for (FieldView fieldView : objectView.getFieldsInTable()) {
			FieldSchema field = fieldView.getDestinationFieldSchema();
			if (field == null) {
				aligns.add("left");
			} else if (field.getType() == FieldType.BOOLEAN) {
				aligns.add("center");
			} else {
				FieldSchema.TypeClass typeClass = field.getTypeClass();
				if (typeClassesAligns.containsKey(typeClass)) {
					aligns.add(typeClassesAligns.get(typeClass));
				}
			}
		}
		return aligns;
	}

	/**
	 * Header cells are bold, centred and fully bordered; data cells are bordered, with alignment
	 * added per column in makeReport.
	 */
	private static final Style HEADER_STYLE = Style.builder().bold().allBorders().alignCenter().build();
	private static final Style ROW_STYLE = Style.builder().allBorders().build();
}
