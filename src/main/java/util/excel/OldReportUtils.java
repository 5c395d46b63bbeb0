/*
 * Writes one report value into a new styled cell of an HSSF row, choosing the content by the
 * value's runtime type. Dates become text in a date or date-time format chosen from the field
 * view's destination field schema.
 */
package util.excel;

import common.db.schema.FieldSchema;
import common.db.schema.FieldType;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;

import util.Curr;
import util.datetime.DateFormat;

import view.schema.FieldView;

public class OldReportUtils {
	/**
	 * The cell is created and styled before any value is written, so null or a value of an
	 * unhandled type leaves an empty styled cell.
	 */
	public static void outputCell(HSSFRow row, int i, Object obj, HSSFCellStyle style, FieldView fieldView) {
    	HSSFCell cell = row.createCell(i);
    	cell.setCellStyle(style);
    	if (obj instanceof Integer)
    		cell.setCellValue(((Integer) obj).intValue());
    	else if (obj instanceof String)
    		cell.setCellValue(new HSSFRichTextString((String) obj));
    	else if (obj instanceof Date){
    		FieldSchema fs = fieldView.getDestinationFieldSchema();
    		// With no destination schema the date-only format is used; a schema whose type is
    		// neither DATETIME nor DATE leaves the cell without a value.
    		if (fs == null) {
    			cell.setCellValue(new HSSFRichTextString(DateFormat.formatDate((Date) obj)));
    		} else if ((fs.getType() == FieldType.DATETIME)) {
    			cell.setCellValue(new HSSFRichTextString(DateFormat.formatDatetime((Date) obj)));
    		} else if ((fs.getType() == FieldType.DATE)) {
    			cell.setCellValue(new HSSFRichTextString(DateFormat.formatDate((Date) obj)));
    		}
    	}	
    	else if (obj instanceof Timestamp)
    		cell.setCellValue(new HSSFRichTextString(DateFormat.formatDatetime((Timestamp) obj)));
    	else if (obj instanceof Boolean)
    		cell.setCellValue(new HSSFRichTextString(booleanValueToStringYN(obj)));
    	else if (obj instanceof BigDecimal)
    		cell.setCellValue(new HSSFRichTextString(Curr.compactFormat((BigDecimal) obj)));
	}	
	
	/**
	 * true gives "X" and false an empty string; it is only reached after an instanceof Boolean
	 * check.
	 */
	private static String booleanValueToStringYN(Object obj) {
		return ((Boolean) obj) ? "X" : "";
	}
}
