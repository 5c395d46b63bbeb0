/*
 * Helpers for building HSSF worksheets: wrapping text into rows of limited width, formatting dates
 * as day-month-year strings, creating string-typed cells and merged ranges, sizing rows from text
 * length, and writing typed values into styled cells. Row indexes are passed as ii and column
 * indexes as i. The counter helpers return the next free row index so that calls can be chained.
 * Merge helpers create the cells, register the region and return its top-left cell for the caller
 * to fill.
 */
package util.excel;

import common.base.Money;
import common.base.date.DateUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Optional;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFooter;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellRangeAddress;

import util.datetime.DateFormat;

public class PoiUtils {
	public static short DISTRIBUTED_INDENT = 7;
	
	/**
	 * The first row gets its own width and every later row gets otherRowsLength.
	 */
	public static String[] splitText(String text, int firstRowLength, int otherRowsLength) {
		int[] firstNRowsLength = {firstRowLength};
		return splitText(text, firstNRowsLength, otherRowsLength);
	}
	
	/**
	 * One width applies to all rows, with no leading widths.
	 */
	public static String[] splitText(String text, int numberOfCharactersPerRow) {
		int[] firstNRowsLength = {};
		return splitText(text, firstNRowsLength, numberOfCharactersPerRow);
	}
	
	/**
	 * Word-wraps text into rows. A space, tab or newline ends a word. A word joins the current row
	 * with one space if it fits maxLength; otherwise it starts a new row. A newline closes the row
	 * after its word. The widths in firstNRowsLength apply while the character position i is below
	 * their sum, and otherRowsLength applies after that. A word longer than the width is kept
	 * whole. Example: splitText("aa bb cc", 5) stores "aa bb" under key 0 (2+1+2=5 fits) and "cc"
	 * under key 1 (5+1+2=8), giving ["aa bb", "cc"].
	 */
	public static String[] splitText(String text, int[] firstNRowsLength, int otherRowsLength) {
		int firstCharactersNumber = 0;
		for (int i=0; i<firstNRowsLength.length; ++i)
			firstCharactersNumber += firstNRowsLength[i];
		
		// key is the current row number; rows maps it to that row's text, which is overwritten as
		// the row grows.
		int key = 0;
	    LinkedHashMap rows = new LinkedHashMap();
	    String rowValue = "";
		String word = "";
		int maxLength = 0;
		boolean firstNRows = firstNRowsLength.length > 0;
		
		// Empty text yields an empty array.
		if (!text.equals("")) {
			for (int i=0; i<text.length(); ++i) {
				
	    		String character = String.valueOf(text.charAt(i));
		    	if (character.equals(" ") || character.equals("\t") || character.equals("\n")) {
		    					
		    		// Picks the width for the row this word goes into. The first whitespace at or
		    		// past the leading total switches to otherRowsLength once. If key has not yet
		    		// passed the leading rows, a fresh row is begun under the next key.
		    		if (i >= firstCharactersNumber && !firstNRows) {
		    			maxLength = otherRowsLength;
		    		} else if (i >= firstCharactersNumber) {
		    			maxLength = otherRowsLength;
		    			firstNRows = false;
		    			if (firstNRowsLength.length <= key) {
		    				rowValue = rowValue + " " + word;
		    				word = "";
		    			} else {
		    				rowValue = "";
		    				key++;		    					
		    			}
		    		} else
		    			maxLength = firstNRowsLength[key];
		    		
		    		// The +1 counts the joining space. On overflow the word opens the row of the
		    		// next key.
		    		if (rowValue.length() + 1 + word.length() > maxLength) {
		    			key++;
		    			rowValue = word; 
		    			rows.put(key, rowValue);
					} else {
						if ("".equals(rowValue))
							rowValue = word;
						else 	
							rowValue = rowValue + " " + word;
						rows.put(key, rowValue);
						if (character.equals("\n")) {
							rowValue = "";
							key++;
						}
					}
					word = "";						
				} else
		    		word = word + text.charAt(i);	
			}
			// The word still pending after the loop is placed using the last width chosen. If text
			// has no whitespace, maxLength is still 0, so the whole text becomes the only row,
			// under key 1.
			if (rowValue.length() + 1 + word.length() > maxLength) {
				key++;
				rows.put(key, word);
			} else {
				rowValue = rowValue + " " + word;
				rows.put(key, rowValue);
			}
		}
		return mapToStringArray(rows);    				
	}
	
    /**
     * Values are copied in key insertion order; keys only grow, so the rows keep their text order.
     */
    private static String[] mapToStringArray(LinkedHashMap rows) {
		String[] op = new String[rows.keySet().size()];
		int ii = 0;
		Iterator it = rows.keySet().iterator();
		while (it.hasNext()) {
			op[ii] = (String) rows.get(it.next());
			ii++;
		}
    	return op;
    }
    
    /**
     * Maps 1 to 12 to the month names stored here; any other number comes back as its digits, e.g.
     * 13 gives "13".
     */
    private static String getRusMonthName(int month) {
      String retStr;
      switch (month)
      {
        case 1:
          retStr = "января";
          break;
        case 2:
          retStr = "февраля";
          break;
        case 3:
          retStr = "марта";
          break;
        case 4:
          retStr = "апреля";
          break;
        case 5:
          retStr = "мая";
          break;
        case 6:
          retStr = "июня";
          break;
        case 7:
          retStr = "июля";
          break;
        case 8:
          retStr = "августа";
          break;
        case 9:
          retStr = "сентября";
          break;
        case 10:
          retStr = "октября";
          break;
        case 11:
          retStr = "ноября";
          break;
        case 12:
          retStr = "декабря";
          break;
        default:
          retStr = Integer.toString(month);
      }
      return retStr;
    }

    /**
     * Returns null for a null date.
     */
    public static String getRusDate(Date date) {
      String result = null;
      SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
      if (date != null) {
	      // format(date) sets the formatter's calendar to date in the default time zone. The
	      // returned string is unused; only that calendar is read below.
	      sdf.format(date);
	      Calendar calendar = sdf.getCalendar();
	      int dayOfMonth = calendar.get(Calendar.DATE);
	      // The day is padded to two digits, and +1 is added because Calendar.MONTH is zero-based.
	      // Day 5 of month index 2 gives "05 марта " followed by the year.
	      result = (dayOfMonth < 10 ? "0" : "") + dayOfMonth + " ";
	      result += getRusMonthName(calendar.get(Calendar.MONTH) + 1) + " ";
	      result += calendar.get(Calendar.YEAR);
      }
      return result;
    }
    
    /**
     * A null date gives null; otherwise the result has the dd.MM.yyyy form.
     */
    public static String getDDMMYYYYDate(Date date) {
        String result = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        if (date != null) {
          result = sdf.format(date);
        }
        return result;
      }
    
    /**
     * Writes a single space into column 1 of row ii and returns ii + 1, the next row to write.
     */
    public static int insertBlankCellAndMoveCounter(int ii, HSSFSheet sheet) {
    	nextCell(sheet, ii).setCellValue( new HSSFRichTextString(" "));
    	ii++;
    	return ii;
    }
    
    /**
     * Creates row ii and returns its column-1 cell, typed as string.
     */
    public static HSSFCell nextCell(HSSFSheet sheet, int ii) {
    	HSSFRow row = sheet.createRow((short) ii);
    	HSSFCell cell = row.createCell(1);
    	cell.setCellType(CellType.STRING);
    	return cell;
    }
    
    public static HSSFCell createCell(HSSFSheet sheet, int ii) {
    	HSSFRow row = sheet.createRow((ii));
    	HSSFCell cell = row.createCell(1);
    	cell.setCellType(CellType.STRING);
    	return cell;
    }
    
    /**
     * Leaves row ii untouched, puts the blank cell in row ii + 1 and returns ii + 2. For example,
     * 4 gives a blank in row 5 and returns 6.
     */
    public static int insertBlankLineAndSkipOverIt(int ii, HSSFSheet sheet) {
    	ii++;
    	return insertBlankCellAndMoveCounter(ii, sheet);
    }
    
    public static HSSFCell createCell(HSSFRow row, short i) {
    	HSSFCell cell = row.createCell(i);
    	cell.setCellType(CellType.STRING);
    	return cell;
    }
    
    public static HSSFCell createCell(HSSFSheet sheet, HSSFRow row, short i) {
    	HSSFCell cell = row.createCell(i);
    	cell.setCellType(CellType.STRING);
    	return cell;
    }
    
    public static HSSFCell createCell(HSSFSheet sheet, int ii, short i) {
    	HSSFRow row = sheet.createRow(ii);
    	HSSFCell cell = row.createCell(i);
    	cell.setCellType(CellType.STRING);
    	return cell;
    }
    
    public static HSSFCell createCell(HSSFSheet sheet, int ii, int i, HSSFCellStyle style) {
    	HSSFRow row = sheet.createRow(ii);
    	HSSFCell cell = row.createCell(i);
    	cell.setCellType(CellType.STRING);
    	cell.setCellStyle(style);
    	return cell;
    }
    
    public static HSSFCell createCell(HSSFSheet sheet, HSSFRow row, int i, HSSFCellStyle style) {
    	HSSFCell cell = row.createCell(i);
    	cell.setCellType(CellType.STRING);
    	cell.setCellStyle(style);
    	return cell;
    }
    
    /**
     * Returns the cell at startI, which holds the visible value of the merged region from startI
     * to endI in this row.
     */
    public static HSSFCell createCell(HSSFSheet sheet, HSSFRow row, short startI, short endI) {
    	for (short i=startI; i<endI; ++i) {
    		HSSFCell cell = row.createCell(i);
    		cell.setCellType(CellType.STRING);
    	}
    	
    	HSSFCell cell = row.getCell(startI);    
        
		CellRangeAddress cellRangeAddress = 
			new CellRangeAddress(row.getRowNum(), row.getRowNum(), startI, endI);
		sheet.addMergedRegion(cellRangeAddress); 	
    	
    	return cell;
    }

    /**
     * Creates every row from startRowNumber to endRowNumber and every cell from startColumn to
     * endColumn, both inclusive, then merges that rectangle and returns its top-left cell.
     */
    public static HSSFCell createCell(HSSFSheet sheet, int startRowNumber, short startColumn, int endRowNumber, short endColumn) {
    	for (int t=startRowNumber; t<= endRowNumber; ++t) {
	    	HSSFRow row = sheet.createRow(t);
	    	for (int i=startColumn; i<=endColumn; ++i) {
	    		HSSFCell cell = row.createCell(i);
	    		cell.setCellType(CellType.STRING);
	    	}
    	}
    	
    	HSSFCell cell = sheet.getRow(startRowNumber).getCell(startColumn);    
        
		CellRangeAddress cellRangeAddress = 
			new CellRangeAddress(startRowNumber, endRowNumber, startColumn, endColumn);
		sheet.addMergedRegion(cellRangeAddress); 	
    	
    	return cell;
    }
    
    /**
     * Creates a one-row merge over columns startI to endI, with every cell styled and the row
     * height derived from the length of txt and numberOfCharactersPerRow.
     */
    public static HSSFCell createCell(HSSFSheet sheet, int ii, String txt, short startI, short endI, int numberOfCharactersPerRow, HSSFCellStyle cellStyle, short rowAddHeight) {
    	HSSFRow row = sheet.createRow(ii);
    	row.setHeight(getRowHeight(txt, rowAddHeight, numberOfCharactersPerRow));

    	for (short i=startI; i<=endI; ++i) {
    		HSSFCell cell = row.createCell(i);
    		cell.setCellType(CellType.STRING);
    		cell.setCellStyle(cellStyle);
    	}
    	
		CellRangeAddress cellRangeAddress = 
			new CellRangeAddress(ii, ii, startI, endI);
		sheet.addMergedRegion(cellRangeAddress); 
		
		// need to return cell - will set style and value later 
		HSSFCell cell = row.getCell(startI);

		return cell;
    }    
    
    /**
     * Builds the same styled one-row merge, but leaves the row height unchanged.
     */
    public static HSSFCell createCell(HSSFSheet sheet, int ii, short startI, short endI, HSSFCellStyle cellStyle) {
    	HSSFRow row = sheet.createRow(ii);

    	for (short i=startI; i<=endI; ++i) {
    		HSSFCell cell = row.createCell(i);
    		cell.setCellType(CellType.STRING);
    		cell.setCellStyle(cellStyle);
    	}
    	
		CellRangeAddress cellRangeAddress = 
			new CellRangeAddress(ii, ii, startI, endI);
		sheet.addMergedRegion(cellRangeAddress); 
		
		// need to return cell - will set style and value later 
		HSSFCell cell = row.getCell(startI);

		return cell;
    }  
    
    /**
     * Puts the current page number in the right part of the footer.
     */
    public static void setPageNumbersOnFooter(HSSFSheet sheet) {
        HSSFFooter footer = sheet.getFooter();
        footer.setRight( HSSFFooter.page() );      
    }
    
    public static short getRowHeight(String txt, int numberOfCharactersPerLine) {
    	return getRowHeight(txt, numberOfCharactersPerLine, (short) 0);
    }
    
    /**
     * The line count is txt.length() / numberOfCharactersPerLine + 1 using integer division. That
     * count is multiplied by STANDARD_ROW_HEIGHT and additionalRowHeight is added, in POI
     * row-height units of 1/20 point. For example, 100 characters at 40 per line give 3 lines, or
     * 765 + additionalRowHeight. Null text gives one line with no extra height.
     * numberOfCharactersPerLine must not be zero.
     */
    public static short getRowHeight(String txt, int numberOfCharactersPerLine, short additionalRowHeight) {
    	short rowHeight;
    	
    	if (txt != null)
    		rowHeight = (short) ((short) (
    				Short.parseShort(
    					String.valueOf(txt.length() / numberOfCharactersPerLine+1))*STANDARD_ROW_HEIGHT
    					) + additionalRowHeight);
    	else
    		rowHeight = STANDARD_ROW_HEIGHT;
    	return rowHeight;
    }
    
    public static short getRowHeight(String txt, short lineHeight, int numberOfCharactersPerLine) {
    	return getRowHeight(txt, lineHeight, numberOfCharactersPerLine, (short) 0);
    }
    
    /**
     * Works the same way but with a caller-given height per line; null text gives lineHeight
     * alone.
     */
    public static short getRowHeight(String txt, short lineHeight, int numberOfCharactersPerLine, short additionalRowHeight) {
    	short rowHeight;
    	
    	if (txt != null)
    		rowHeight = (short) ((short) (
    				Short.parseShort(
    					String.valueOf(txt.length() / numberOfCharactersPerLine+1))* lineHeight
    					) + additionalRowHeight);
    	else
    		rowHeight = lineHeight;
    	return rowHeight;
    }
    
    /**
     * Creates cells 1 to additionalStandardExcelCells - 1, merges that span in row ii and sets the
     * row height. A value of 5 gives a merge over columns 1 to 4.
     */
    public static HSSFCell createCell(HSSFSheet sheet, int ii, short rowHeight, short additionalStandardExcelCells) {
    	HSSFRow row = sheet.createRow(ii);

    	for (short i=1; i<additionalStandardExcelCells; ++i) {
    		HSSFCell cell = row.createCell(i);
    		cell.setCellType(CellType.STRING);
    	}
    	
    	// need to return cell - will set style and value later 
		HSSFCell cell = row.getCell(1);    
        
		CellRangeAddress cellRangeAddress = 
			new CellRangeAddress(ii, ii, 1, Short.parseShort(Integer.toString(additionalStandardExcelCells - 1)));
		sheet.addMergedRegion(cellRangeAddress); 	

		row.setHeight((short) rowHeight);
		return cell;
    }

    public static HSSFCell createCell(HSSFSheet sheet, int ii, String txt,  int numberOfCharactersPerLine, short additionalStandardExcelCells) {
    	return createCell(sheet, ii, getRowHeight(txt, numberOfCharactersPerLine), additionalStandardExcelCells);
    }
    
    /**
     * Passes an int and then a short, so the call resolves to the getRowHeight overload that adds
     * extra height.
     */
    public static HSSFCell createCell(HSSFSheet sheet, int ii, String txt, short additionalRowHeight, int numberOfCharactersPerLine, short additionalStandardExcelCells) {
    	return createCell(sheet, ii, getRowHeight(txt, numberOfCharactersPerLine, additionalRowHeight), additionalStandardExcelCells);
    }

	protected static HSSFCell createStyledCell(HSSFRow row, short i, HSSFCellStyle leftColumnStyle) {
    	HSSFCell cell = row.createCell(i);

    	cell.setCellType(CellType.STRING);
    	cell.setCellStyle(leftColumnStyle);
		return cell;
	}

    /**
     * Creates a single unmerged cell at column i in a row sized for txt.
     */
    public static HSSFCell createCell(HSSFSheet sheet, int ii, String txt, int i, int numberOfCharactersPerLine) {
    	short rowHeight = getRowHeight(txt, numberOfCharactersPerLine);
    	HSSFRow row = sheet.createRow(ii);
    	HSSFCell cell = row.createCell(i);
    	cell.setCellType(CellType.STRING);
    	row.setHeight((short) rowHeight);
    	return cell;
    }

    public static HSSFCell createCell(HSSFSheet sheet, int ii, String txt, int i, short lineHeight, int numberOfCharactersPerLine) {
    	short rowHeight = getRowHeight(txt, lineHeight, numberOfCharactersPerLine);
    	HSSFRow row = sheet.createRow(ii);
    	HSSFCell cell = row.createCell(i);
    	cell.setCellType(CellType.STRING);
    	row.setHeight((short) rowHeight);
    	return cell;
    }

	/**
	 * Creates, styles and merges columns startI to endI inclusive in the given row, then returns
	 * the top-left cell.
	 */
	public static HSSFCell createStyledCell(HSSFSheet sheet, HSSFRow row, short startI, short endI, HSSFCellStyle cellStyle) {
    	for (int i=startI; i<=endI; ++i) {
    		HSSFCell cell = row.createCell(i);
    		cell.setCellType(CellType.STRING);
    		cell.setCellStyle(cellStyle);
    	}
    	
    	// need to return cell - will set style and value later 
		HSSFCell cell = row.getCell(startI);    
        
		CellRangeAddress cellRangeAddress = 
			new CellRangeAddress(row.getRowNum(), row.getRowNum(), startI, endI);
		sheet.addMergedRegion(cellRangeAddress); 

		return cell;
	}

	/**
	 * Height of one text line for getRowHeight. The field is public and not final, so reassigning
	 * it changes every height computed afterwards.
	 */
	public static short STANDARD_ROW_HEIGHT = 255;
	public static short STANDARD_TIMES_NEW_ROMAN_14_ROW_HEIGHT = 375;    
	public static short STANDARD_TIMES_NEW_ROMAN_12_ROW_HEIGHT = 325;
    
    public static int MAX_SYMBOLS_IN_EXCEL_CELL = 1040;
    
	/**
	 * Numbers are written as numeric values and most other types as text. Timestamp is tested
	 * before Date because it is a Date subclass, so timestamps become formatted text. Plain Dates
	 * become Excel serial numbers, which need a date format in style to display as dates.
	 */
	public static void outputCell(HSSFRow row, int i, Object obj, HSSFCellStyle style) {
    	HSSFCell cell = row.createCell(i);
    	cell.setCellStyle(style);
    	if (obj instanceof Integer)
    		cell.setCellValue(((Integer) obj).intValue());
    	else if (obj instanceof String)
    		cell.setCellValue(new HSSFRichTextString((String) obj));
    	else if (obj instanceof Timestamp)
    		cell.setCellValue(new HSSFRichTextString(DateFormat.formatDatetime((Timestamp) obj)));
    	else if (obj instanceof Date)
    		cell.setCellValue(DateUtil.getExcelDate((Date) obj));
		else if (obj instanceof common.date.Date)
			cell.setCellValue(new HSSFRichTextString(((common.date.Date)obj).formatYYYY()));
		else if (obj instanceof LocalDate)
			cell.setCellValue(new HSSFRichTextString(DateUtils.formatYYYY((LocalDate) obj)));
    	else if (obj instanceof Boolean)
    		cell.setCellValue(new HSSFRichTextString(booleanValueToStringYN(obj)));
    	else if (obj instanceof BigDecimal)
    		cell.setCellValue(((BigDecimal) obj).doubleValue());
		else if (obj instanceof Money)
			cell.setCellValue(((Money) obj).toBigDecimal().doubleValue());
		else if (obj instanceof Optional<?>) {
			// A present value is written by a recursive call at the same row and column; an empty
			// Optional leaves the styled cell blank.
			if (((Optional<?>)obj).isPresent()) {
				outputCell(row, i, ((Optional<?>) obj).get(), style);
			}
		} else
    		cell.setCellValue(new HSSFRichTextString(obj == null ?  "" : String.valueOf(obj)));
	}	
	
	/**
	 * true gives "X" and false an empty string; obj must be a non-null Boolean.
	 */
	public static String booleanValueToStringYN(Object obj) {
		return ((Boolean) obj) ? "X" : "";
	}
	
	// converts pixels to Excel column width units (1/256 of a character width)
	public static int px(int x){
		// Integer arithmetic truncates: 70 px gives 2560 (ten characters), and 10 px gives 365.
		return x*256/7;
	}
}
