/*
 * Writes report output into an Apache POI HSSF workbook, one sheet at a time, through the
 * ReportEngine callbacks. A caller creates a sheet, sets it up from a Template, creates each row
 * before writing cells into it, and calls finishSheet before the next createSheet. That order
 * matters because createSheet clears the formula links and row ranges that finishSheet uses to
 * rewrite formula row references. While cells are written, outputCell adds up row heights to
 * decide where page breaks go, and style lookups reuse cached HSSF styles and fonts so identical
 * formatting shares one workbook style. finishOutput then drops leading sheets the engine did not
 * name and selects the first tab.
 */
package report.engine;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import common.base.Money;
import common.base.date.Datetime;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.AttributedString;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.util.CellRangeAddress;

import report.engine.util.Range;
import report.model.Cell;
import report.model.ExcelCell;
import report.model.FormattedCellStyle;
import report.model.Formula;
import report.model.Template;

import util.Log;
import util.RichString;
import util.excel.ExcelUtils;
import util.excel.PoiUtils;

public class ExcelEngine
implements ReportEngine {
    /**
     * Literal copies of these two values appear in the availableHeight formula in setupSheet.
     */
    private static final int A4_PAPER_HEIGHT = 16875;
    private static final double CM_IN_INCH = 2.54;
    /**
     * Page height left for rows after margins, computed by setupSheet; it stays zero until then,
     * which makes every row start a new page in the height count.
     */
    private int availableHeight;
    /**
     * First row of a block that must not be split across pages, or -1 when no such block is open.
     */
    private int noPageBreakBeginRow = -1;
    /**
     * Last row for which the page-height count ran, so several cells in one row trigger it only
     * once.
     */
    private int row = 0;
    /**
     * First row of the page currently being filled, as tracked by outputCell.
     */
    int firstPageRow = 0;
    private final HSSFWorkbook workbook;
    private HSSFSheet sheet;
    private HSSFPatriarch patriarch;
    private int sheetNumber;
    private final HSSFFont bold;
    private boolean cloneStyle;
    private String decimalFormat = "#,##0.00";
    /**
     * Keyed by base style index, then by background colour index, so each pair of base style and
     * background gets one cloned style.
     */
    private Map<Short, Map<Short, HSSFCellStyle>> backgroundCellStyleCache;
    private Map<String, HSSFDataFormat> cellFormatCache;
    private Map<FormattedCellStyle, HSSFCellStyle> formattedCellStyleCache;
    private int standardRowHeight;
    private static final String SHEET_PREFIX = "Sheet ";
    /**
     * Each formula mapped to every cell written with it; null until the first formula on a sheet,
     * and reset for each sheet.
     */
    private Multimap<Formula, HSSFCell> formulae;
    /**
     * Template range id mapped to the span of output rows produced for it, read by
     * updateFormulaCoords.
     */
    private Map<Integer, Range> rowMap = Maps.newHashMap();
    /**
     * Names given through renameSheet, which finishOutput keeps just like default-named sheets.
     */
    private List<String> renamedSheets = Lists.newArrayList();
    /**
     * Regions already merged, so a repeated merge call with the same bounds adds nothing.
     */
    private final Set<CellRangeAddress> merged = Sets.newHashSet();

    /**
     * The engine writes into the given workbook and hands back that same object from getResult and
     * getWorkbook.
     */
    public ExcelEngine(HSSFWorkbook wb) {
        this.workbook = wb;
        this.bold = this.workbook.createFont();
        this.bold.setBold(true);
    }

    @Override
    public void createSheet() {
        this.sheet = this.workbook.createSheet();
        // Sheets are numbered from 1 in creation order, giving "Sheet 1", "Sheet 2" and so on; the
        // name is set on the newly added last sheet.
        this.workbook.setSheetName(this.workbook.getNumberOfSheets() - 1, "Sheet " + ++this.sheetNumber);
        this.reset();
    }

    @Override
    public void renameSheet(String name) {
        // Acts on the last sheet in the workbook, the one most recently created.
        this.workbook.setSheetName(this.workbook.getNumberOfSheets() - 1, name);
        this.renamedSheets.add(name);
    }

    /**
     * Drops the per-sheet formula links and row ranges, so finishSheet must have used them
     * already.
     */
    private void reset() {
        this.formulae = null;
        this.rowMap.clear();
    }

    @Override
    public void createRow(int rowNum) {
        this.sheet.createRow(rowNum);
    }

    @Override
    public void outputCell(int row, int column, Object value, Cell cell, int rangeId, int hint) {
        // The row must already exist through createRow; for a missing row getRow returns null
        // here.
        HSSFCell hssfCell = this.sheet.getRow(row).createCell(column);
        String format = null;
        // Records that this output row belongs to the given template range, for later formula
        // remapping.
        this.updateRowMap(rangeId, row);
        if (value instanceof Integer) {
            hssfCell.setCellValue(((Integer)value).intValue());
        } else if (value instanceof BigDecimal) {
            hssfCell.setCellValue(((BigDecimal)value).doubleValue());
            // Decimal values use the engine's decimal format unless the cell carries its own
            // format other than empty or "General".
            format = this.decimalFormat;
            String cellFormat = cell.getDataFormat();
            if (cellFormat != null && !"".equals(cellFormat) && !"General".equals(cellFormat)) {
                format = cellFormat;
            }
        } else if (value instanceof Money) {
            hssfCell.setCellValue(((Money)value).toDouble());
            format = this.decimalFormat;
            String cellFormat = cell.getDataFormat();
            if (cellFormat != null && !"".equals(cellFormat) && !"General".equals(cellFormat)) {
                format = cellFormat;
            }
        } else if (value instanceof Date) {
            hssfCell.setCellValue((Date)value);
            // Datetime values get a time part in the format; plain dates get day, month and
            // two-digit year only.
            format = value instanceof Datetime ? "dd\\.mm\\.yy hh:MM" : "dd\\.mm\\.yy";
        } else if (value instanceof common.date.Date) {
            hssfCell.setCellValue(((common.date.Date)value).getDate());
            format = "dd\\.mm\\.yy";
        } else if (value instanceof RichString) {
            hssfCell.setCellValue(this.createHSSFRichString((RichString)value, cell));
        } else if (value == PAGE_BREAK) {
            // The break goes after the previous row, so this row opens the new page; no value is
            // written to the cell.
            this.sheet.setRowBreak(row - 1);
        } else if (value instanceof File) {
            this.createPatriarch();
            // The anchor spans from this cell across the cell's colspan and rowspan, so the image
            // is stretched over that area.
            HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, 0, 0, (short)column, row, (short)(column + cell.getColspan()), row + cell.getRowspan());
            anchor.setAnchorType(ClientAnchor.AnchorType.DONT_MOVE_AND_RESIZE);
            try {
                int pix = ExcelEngine.loadPicture((File)value, this.workbook);
                this.patriarch.createPicture(anchor, pix);
            }
            catch (IOException e) {
                // A file that can't be read is logged and the cell is left empty; output
                // continues.
                Log.handleException(Logger.getLogger(ExcelEngine.class), e);
            }
        } else if (value instanceof EmbeddedImage) {
            this.createPatriarch();
            HSSFClientAnchor anchor = new HSSFClientAnchor();
            anchor.setCol1((short)column);
            anchor.setRow1(row);
            anchor.setAnchorType(ClientAnchor.AnchorType.DONT_MOVE_AND_RESIZE);
            EmbeddedImage img = (EmbeddedImage)value;
            int pix = this.workbook.addPicture(img.getData(), img.getFormat());
            // Only the top-left corner is anchored; resize sizes the picture from its own image
            // dimensions.
            this.patriarch.createPicture(anchor, pix).resize();
        } else if (value instanceof Formula) {
            hssfCell.setCellFormula(value.toString());
            // The formula text still uses template row numbers; the stored link lets finishSheet
            // rewrite it once all rows of the sheet are known.
            this.storeFormulaLink((Formula)value, hssfCell);
            String cellFormat = cell.getDataFormat();
            if (cellFormat != null && !"".equals(cellFormat) && !"General".equals(cellFormat)) {
                format = cellFormat;
            }
        } else if (value instanceof Double) {
            hssfCell.setCellValue(((Double)value).doubleValue());
        } else {
            // Any other value, including null, which becomes the text "null", is written as plain
            // text.
            hssfCell.setCellValue(new HSSFRichTextString(String.valueOf(value)));
        }
        if (row != this.row) {
            // Sum row heights since the page start and insert a page break when the page is full,
            // moving a block marked as unbreakable to the next page as a whole
            this.row = row;
            // Example: with availableHeight 1000 and rows of 300 from firstPageRow 0, rows 0 to 2
            // add up to 900 and row 3 would reach 1200. If a protected block began at row 2, a
            // break is set at row 2, the count restarts with rows 2 up to the current row, and the
            // page starts at row 2. Otherwise the count restarts at 300 and the page starts at row
            // 3, with no break written here.
            int currentSize = 0;
            for (int i = this.firstPageRow; i <= row; ++i) {
                int rowHeight = this.getRowHeight(i);
                if (currentSize + rowHeight > this.availableHeight) {
                    // Requiring the block start to lie after firstPageRow stops the same block
                    // from being broken again once its row has become the page start; a block that
                    // starts after row i is not involved yet.
                    if (this.noPageBreakBeginRow != -1 && this.noPageBreakBeginRow > this.firstPageRow && this.noPageBreakBeginRow <= i) {
                        this.sheet.setRowBreak(this.noPageBreakBeginRow);
                        currentSize = 0;
                        int j = this.noPageBreakBeginRow;
                        while (j <= row) {
                            currentSize += this.getRowHeight(j);
                            ++j;
                        }
                        this.firstPageRow = this.noPageBreakBeginRow;
                        continue;
                    }
                    currentSize = rowHeight;
                    this.firstPageRow = i;
                    continue;
                }
                currentSize += rowHeight;
            }
        }
        // format is non-null only for decimal, money and date values and for formulas whose cell
        // has its own format, and it selects a style carrying that data format.
        HSSFCellStyle style = this.getCellStyle(row, column, cell, format);
        if (style != null) {
            hssfCell.setCellStyle(style);
        }
    }

    /**
     * One drawing patriarch holds all pictures; it is created on the first picture and reused
     * after that.
     */
    private void createPatriarch() {
        if (this.patriarch == null) {
            this.patriarch = this.sheet.createDrawingPatriarch();
        }
    }

    /**
     * Rows never created count with standardRowHeight, which is zero unless setStandardRowHeight
     * was called.
     */
    private int getRowHeight(int i) {
        return this.sheet.getRow(i) == null ? this.standardRowHeight : this.sheet.getRow(i).getHeight();
    }

    /**
     * Widens the range of a known id to include this row, or starts a one-row range for a new id.
     */
    private void updateRowMap(int rangeId, int row) {
        Range range = this.rowMap.get(rangeId);
        if (range == null) {
            Range newRange = new Range(row);
            this.rowMap.put(rangeId, newRange);
        } else {
            range.include(row);
        }
    }

    private void storeFormulaLink(Formula value, HSSFCell hssfCell) {
        if (this.formulae == null) {
            this.formulae = ArrayListMultimap.create();
        }
        this.formulae.put(value, hssfCell);
    }

    /**
     * Returns plain text when the cell has no font. Otherwise the base font covers the whole
     * string only when bold or italic segments exist, then bold segments and then italic segments
     * are applied in that order, so a character in both ends up with the italic font rather than a
     * bold one.
     */
    private HSSFRichTextString createHSSFRichString(RichString richString, Cell cell) {
        HSSFRichTextString str = new HSSFRichTextString(richString.toString());
        Font font = cell.getFont();
        if (font != null) {
            if (!(richString.getBoldSegments().isEmpty() && richString.getItalicSegments().isEmpty())) {
                str.applyFont(this.getHSSFFont(font));
            }
            if (!richString.getBoldSegments().isEmpty()) {
                HSSFFont hssfFont = this.getHSSFFont(Swing.getBoldFont(font));
                for (RichString.Segment segment : richString.getBoldSegments()) {
                    str.applyFont(segment.start, segment.end, hssfFont);
                }
            }
            if (!richString.getItalicSegments().isEmpty()) {
                HSSFFont hssfFont = this.getHSSFFont(Swing.getItalicFont(font));
                for (RichString.Segment segment : richString.getItalicSegments()) {
                    str.applyFont(segment.start, segment.end, hssfFont);
                }
            }
        }
        return str;
    }

    /**
     * Picks the formatted style when a format is given, else the cell's own style. A background
     * that differs from that style's fill yields a cached clone per base style and background.
     * Otherwise, with clone-style set, each call creates a fresh clone, and without it the base
     * style is shared. The cell must be an ExcelCell, and a null cell yields no style.
     */
    public HSSFCellStyle getCellStyle(int row, int column, Cell cell, String format) {
        if (cell == null) {
            return null;
        }
        HSSFCellStyle style = null;
        ExcelCell ec = (ExcelCell)cell;
        Short backgroundIndex = ec.getBackgroundIndex();
        if (format != null) {
            style = this.getFormattedCellStyle(ec, format);
        }
        if (style == null) {
            style = ec.getStyle();
        }
        HSSFCellStyle result;
        if (backgroundIndex != null && backgroundIndex.shortValue() != style.getFillForegroundColor()) {
            if (this.backgroundCellStyleCache == null) {
                this.backgroundCellStyleCache = new HashMap<>();
            }
            Map<Short, HSSFCellStyle> backgroundCellStyleMap = this.backgroundCellStyleCache.get(style.getIndex());
            if (backgroundCellStyleMap == null) {
                backgroundCellStyleMap = new HashMap<>();
                this.backgroundCellStyleCache.put(style.getIndex(), backgroundCellStyleMap);
            }
            result = backgroundCellStyleMap.get(backgroundIndex);
            if (result == null) {
                result = this.cloneCellStyle(ec, style);
                result.setFillForegroundColor(backgroundIndex.shortValue());
                result.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                backgroundCellStyleMap.put(backgroundIndex, result);
            }
        } else if (this.cloneStyle) {
            result = this.cloneCellStyle(ec, style);
        } else {
            result = style;
        }
        return result;
    }

    /**
     * Caches one style per base style and format string. A format POI knows as built-in is set by
     * its index; any other format goes through a data format object cached per format string,
     * whose getFormat returns the index for that string.
     */
    private HSSFCellStyle getFormattedCellStyle(ExcelCell cell, String format) {
        HSSFCellStyle baseStyle = cell.getStyle();
        FormattedCellStyle key = new FormattedCellStyle(baseStyle, format);
        if (this.formattedCellStyleCache == null || !this.formattedCellStyleCache.containsKey(key)) {
            HSSFDataFormat dataFormat;
            HSSFCellStyle result = this.createCellStyle(cell);
            if (this.formattedCellStyleCache == null) {
                this.formattedCellStyleCache = Maps.newHashMap();
            }
            this.formattedCellStyleCache.put(key, result);
            short builtinFormat = HSSFDataFormat.getBuiltinFormat(format);
            if (builtinFormat != -1) {
                result.setDataFormat(builtinFormat);
            } else {
                if (this.cellFormatCache == null || !this.cellFormatCache.containsKey(format)) {
                    if (this.cellFormatCache == null) {
                        this.cellFormatCache = Maps.newHashMap();
                    }
                    dataFormat = this.workbook.createDataFormat();
                    this.cellFormatCache.put(format, dataFormat);
                } else {
                    dataFormat = this.cellFormatCache.get(format);
                }
                result.setDataFormat(dataFormat.getFormat(format));
            }
            return result;
        }
        return this.formattedCellStyleCache.get(key);
    }

    /**
     * Builds a new style from the cell's own alignment, borders, wrap and background, taking the
     * font from the cell's current style.
     */
    private HSSFCellStyle createCellStyle(ExcelCell cell) {
        HSSFCellStyle result = this.workbook.createCellStyle();
        result.setAlignment(cell.getExcelAlignment());
        result.setBorderBottom(cell.getBottomBorder());
        result.setBorderLeft(cell.getLeftBorder());
        result.setBorderRight(cell.getRightBorder());
        result.setBorderTop(cell.getTopBorder());
        result.setFont(this.workbook.getFontAt(cell.getStyle().getFontIndex()));
        result.setVerticalAlignment(cell.getExcelVerticalAlignment());
        result.setWrapText(cell.wrapText());
        if (cell.getBackgroundIndex() != null) {
            result.setFillForegroundColor(cell.getBackgroundIndex().shortValue());
            result.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        return result;
    }

    /**
     * Copies layout and data format from the base style. The font comes from the base style
     * normally, but from the cell's AWT font when clone-style is on, so the cell's own font
     * settings take precedence over the style's.
     */
    private HSSFCellStyle cloneCellStyle(ExcelCell cell, HSSFCellStyle baseCellStyle) {
        HSSFCellStyle result = this.workbook.createCellStyle();
        result.setAlignment(baseCellStyle.getAlignment());
        result.setBorderBottom(baseCellStyle.getBorderBottom());
        result.setBorderLeft(baseCellStyle.getBorderLeft());
        result.setBorderRight(baseCellStyle.getBorderRight());
        result.setBorderTop(baseCellStyle.getBorderTop());
        result.setVerticalAlignment(baseCellStyle.getVerticalAlignment());
        result.setWrapText(baseCellStyle.getWrapText());
        result.setDataFormat(baseCellStyle.getDataFormat());
        if (!this.cloneStyle) {
            result.setFont(this.workbook.getFontAt(baseCellStyle.getFontIndex()));
        } else {
            result.setFont(this.getHSSFFont(cell.getFont()));
        }
        if (cell.getBackgroundIndex() != null) {
            result.setFillForegroundColor(cell.getBackgroundIndex().shortValue());
            result.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        return result;
    }

    /**
     * Searches all workbook fonts in turn for one matching name, point size, bold and italic; a
     * font created here is added to the workbook, so the next search finds it.
     */
    private HSSFFont getHSSFFont(Font font) {
        HSSFFont result = null;
        for (int i = 0; i < this.workbook.getNumberOfFonts(); ++i) {
            HSSFFont hssfFont = this.workbook.getFontAt((short)i);
            if (!this.equalFonts(font, hssfFont)) continue;
            result = hssfFont;
            break;
        }
        if (result == null) {
            result = this.workbook.createFont();
            result.setFontName(font.getName());
            result.setFontHeightInPoints((short)font.getSize());
            result.setBold(font.isBold());
            result.setItalic(font.isItalic());
        }
        return result;
    }

    /**
     * Bold and italic must agree as flags; size is compared in whole points.
     */
    private boolean equalFonts(Font font, HSSFFont hssfFont) {
        if (font == null || hssfFont == null) {
            return false;
        }
        return font.getName().equals(hssfFont.getFontName()) && font.getSize() == hssfFont.getFontHeightInPoints() && (font.isBold() && hssfFont.getBold() || !font.isBold() && !hssfFont.getBold()) && (font.isItalic() && hssfFont.getItalic() || !font.isItalic() && !hssfFont.getItalic());
    }

    /**
     * Reads the file byte by byte into memory and registers it with the workbook, returning the
     * picture index that createPicture needs.
     */
    private static int loadPicture(File imgFile, HSSFWorkbook wb) throws IOException {
        try (FileInputStream fis = new FileInputStream(imgFile);){
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream();){
                int c;
                while ((c = fis.read()) != -1) {
                    bos.write(c);
                }
                int pictureType = 5;
                // The picture type depends only on the file name; a name ending in .png, ignoring
                // case, selects the other type.
                if (imgFile.getName().toLowerCase().endsWith(".png")) {
                    pictureType = 6;
                }
                int n = wb.addPicture(bos.toByteArray(), pictureType);
                return n;
            }
        }
    }

    @Override
    public void merge(int startCol, int endCol, int startRow, int endRow, int hint) {
        CellRangeAddress cellRangeAddress = new CellRangeAddress(startRow, endRow, startCol, endCol);
        if (!this.merged.contains(cellRangeAddress)) {
            this.sheet.addMergedRegion(cellRangeAddress);
            this.merged.add(cellRangeAddress);
        }
    }

    /**
     * Gridlines are hidden on each finished sheet. Formula remapping runs here, so it must come
     * before the next createSheet resets the links.
     */
    @Override
    public void finishSheet() {
        if (this.sheet != null) {
            this.sheet.setDisplayGridlines(false);
        }
        this.updateFormulaCoords();
    }

    /**
     * For each distinct formula, each reference's rows are read as one-based template rows and
     * looked up as range ids one lower. Example: for A3:A5, where range 2 produced rows 10 to 12
     * and range 4 produced row 20, the reference becomes A11:A21. References to ranges with no
     * output are left as they are, and formulas containing "!" are skipped. Every cell that got
     * the formula receives the new text, and only when the text changed.
     */
    private void updateFormulaCoords() {
        if (this.formulae == null || this.formulae.isEmpty()) {
            return;
        }
        for (Formula formula : this.formulae.keySet()) {
            ParsedFormula pf = new ParsedFormula(formula);
            if (pf.toString().contains("!")) continue;
            // Map template row references to the rows actually produced for them
            for (CellRef ref : pf.getCellRefs()) {
                int min = ref.getMin();
                int max = ref.getMax();
                Range rowRangeMin = this.rowMap.get(min - 1);
                Range rowRangeMax = min == max ? rowRangeMin : this.rowMap.get(max - 1);
                if (rowRangeMin == null || rowRangeMax == null) continue;
                ref.setMin(rowRangeMin.getMin() + 1);
                ref.setMax(rowRangeMax.getMax() + 1);
            }
            String newFormula = pf.toString();
            if (formula.toString().equals(newFormula)) continue;
            Collection<HSSFCell> cells = this.formulae.get(formula);
            for (HSSFCell cell : cells) {
                cell.setCellFormula(newFormula);
            }
        }
    }

    @Override
    public HSSFWorkbook getResult() {
        return this.workbook;
    }

    @Override
    public String open(String title) {
        // The file goes under report/excel with a name built from the title, and the path string
        // is returned to the caller.
        String filename = "report/excel/" + ExcelUtils.constructFilenameForExcel(title);
        ExcelUtils.saveAndOpenWithExcel(this.workbook, filename, null);
        return filename;
    }

    public void save(File file) {
        try {
            ExcelUtils.saveToFile(this.workbook, file);
        }
        catch (IOException e) {
            // A failed save shows an error dialog with the exception message appended instead of
            // throwing.
            Dialogs.error("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0438 Excel-\u0444\u0430\u0439\u043b\u0430: " + e.getMessage());
        }
    }

    @Override
    public void outputPageNumber() {
        PoiUtils.setPageNumbersOnFooter(this.sheet);
    }

    @Override
    public void setColumnWidth(int column, int width, boolean force) {
        // Without force, widths only grow, so the widest request across calls is kept.
        if (force || this.sheet.getColumnWidth(column) < width) {
            this.sheet.setColumnWidth(column, (short)width);
        }
    }

    @Override
    public void setRowHeight(int row, int height) {
        // The row must exist; the height is cut to a short.
        this.sheet.getRow(row).setHeight((short)height);
    }

    @Override
    public void setCellHeight(int row, int height) {
        // Only grows the row; setRowHeight sets the height unconditionally.
        if (height > this.sheet.getRow(row).getHeight()) {
            this.sheet.getRow(row).setHeight((short)height);
        }
    }

    @Override
    public int getCellWidth(int row, int column) {
        int colwk = this.sheet.getColumnWidth(column);
        // The column width in 1/256 character units is scaled by 7/256; for example, 2560 gives
        // 70.
        return colwk * 7 / 256;
    }

    /**
     * The loop runs one time fewer than there are sheets and always looks at the first sheet.
     * Leading sheets whose name neither starts with "Sheet " nor came through renameSheet are
     * removed; once the first sheet has such a name, the remaining passes leave it alone. With
     * sheets T, Sheet 1 and Sheet 2, only T is removed.
     */
    public void finishOutput() {
        int sheets = this.workbook.getNumberOfSheets();
        for (int i = 0; i < sheets - 1; ++i) {
            String sheetName = this.workbook.getSheetName(0);
            if (sheetName != null && (sheetName.startsWith("Sheet ") || this.renamedSheets.contains(sheetName))) continue;
            this.workbook.removeSheetAt(0);
        }
        if (this.workbook.getNumberOfSheets() > 0) {
            this.workbook.setSelectedTab(0);
        }
        if (this.workbook.getSheetAt(0) != null) {
            this.workbook.getSheetAt(0).setSelected(true);
        }
    }

    /**
     * Table structure has no effect on the sheet, so these callbacks do nothing.
     */
    @Override
    public void startTable(String name) {
    }

    @Override
    public void finishTable() {
    }

    @Override
    public void startTableHeader() {
    }

    @Override
    public void finishTableHeader() {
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
    public void setParam(String name, Object value) {
        if ("clone-style".equals(name)) {
            // clone-style becomes true for any value other than Boolean false, including null and
            // the string "false".
            this.cloneStyle = value == null || !value.equals(false);
        }
    }

    /**
     * Margins are set by POI index, paired with the template's left, top, right and bottom values.
     * availableHeight starts from 16875 and, for the top and bottom margins each, subtracts an
     * amount only when that margin in centimetres exceeds 0.4. Example: a 1-inch top margin is
     * 2.54 cm, giving (3.0 + 2.04 × 39.4) × 15 = 1250 after truncation, while a 0.1-inch bottom
     * margin subtracts nothing.
     */
    @Override
    public void setupSheet(Template template) {
        this.sheet.setMargin((short)0, template.getLeftMargin());
        this.sheet.setMargin((short)2, template.getTopMargin());
        this.sheet.setMargin((short)1, template.getRightMargin());
        this.sheet.setMargin((short)3, template.getBottomMargin());
        this.sheet.getPrintSetup().setLandscape(template.getLandscape());
        this.sheet.getPrintSetup().setPaperSize((short)template.getPaperSize());
        this.sheet.getPrintSetup().setHeaderMargin(template.getHeaderMargin());
        this.sheet.getPrintSetup().setFooterMargin(template.getFooterMargin());
        this.sheet.getHeader().setLeft(template.getLeftHeader());
        this.sheet.getHeader().setCenter(template.getCenterHeader());
        this.sheet.getHeader().setRight(template.getRightHeader());
        this.sheet.getFooter().setLeft(template.getLeftFooter());
        this.sheet.getFooter().setCenter(template.getCenterFooter());
        this.sheet.getFooter().setRight(template.getRightFooter());
        this.sheet.getPrintSetup().setScale((short)template.getScale());
        this.sheet.getPrintSetup().setLeftToRight(template.getLeftToRight());
        // Printable page height minus the space taken by the top and bottom margins
        this.availableHeight = 16875 - (template.getTopMargin() * 2.54 > 0.4 ? (int)((3.0 + (template.getTopMargin() * 2.54 - 0.5) * 39.4) * 15.0) : 0) - (template.getBottomMargin() * 2.54 > 0.4 ? (int)((3.0 + (template.getBottomMargin() * 2.54 - 0.5) * 39.4) * 15.0) : 0);
    }

    @Override
    public void setDecimalFormat(int decimalPlaces, boolean useGrouping) {
        // Builds "#,##0" plus a point and one zero per decimal place: 2 gives "#,##0.00", and 0 or
        // less gives "#,##0".
        this.decimalFormat = "#,##0";
        if (decimalPlaces > 0) {
            this.decimalFormat = this.decimalFormat + ".";
            for (int i = 0; i < decimalPlaces; ++i) {
                this.decimalFormat = this.decimalFormat + "0";
            }
        }
    }

    @Override
    public void setNoPageBreakEnd() {
        this.noPageBreakBeginRow = -1;
    }

    @Override
    public void setNoPageBreakBegin() {
        // The block starts at the last row created so far, so the first row of the block should
        // already exist when this is called.
        this.noPageBreakBeginRow = this.sheet.getLastRowNum();
    }

    /**
     * Cell classes and header or footer objects have no effect here; headers and footers come from
     * the Template in setupSheet.
     */
    @Override
    public void setCellClass(int row, int column, String clazz) {
    }

    @Override
    public void setFooter(HeaderFooter footer) {
    }

    @Override
    public void setHeader(HeaderFooter header) {
    }

    public void setStandardRowHeight(int standardRowHeight) {
        this.standardRowHeight = standardRowHeight;
    }

    /**
     * Returns widths in 1/256 of the '0' width of the cell's font, the unit of column widths.
     * Strings give one entry per line and other cells one entry; a missing, blank or formula cell
     * gives 0. Example: text 35 pixels wide, with a '0' 7 pixels wide and no indent, gives 5 × 256
     * = 1280.
     */
    public double[] getTextWidth(int row, int col) {
        String cv;
        HSSFCell cell = this.sheet.getRow(row).getCell(col);
        if (cell == null) {
            return new double[]{0.0};
        }
        // Widths are measured in units of the '0' character width, as Excel column widths are
        char space = '0';
        FontRenderContext frc = new FontRenderContext(null, true, true);
        HSSFCellStyle cellStyle = cell.getCellStyle();
        HSSFFont font = this.workbook.getFontAt(cellStyle.getFontIndex());
        String text = "" + space;
        AttributedString spaceStr = new AttributedString(text);
        this.copyAttributes(font, spaceStr, 0, 1);
        int spaceWidth = (int)new TextLayout(spaceStr.getIterator(), frc).getAdvance();
        double result = 0.0;
        if (cell.getCellType() == CellType.STRING) {
            HSSFRichTextString richStr = cell.getRichStringCellValue();
            String string = richStr.getString();
            String[] lines = string.split("\\n");
            double[] widths = new double[lines.length];
            for (int i = 0; i < lines.length; ++i) {
                // One '0' is appended, so each measured width includes one character of padding.
                String str = lines[i] + space;
                AttributedString attributedStr = new AttributedString(str);
                this.copyAttributes(font, attributedStr, 0, str.length());
                if (richStr.numFormattingRuns() > 0) {
                    for (int j = 0; j < lines[i].length(); ++j) {
                        short fontAtIndex = richStr.getFontAtIndex(j);
                        // Characters reporting font index 0 keep the cell font set just above.
                        if (fontAtIndex == 0) continue;
                        this.copyAttributes(this.workbook.getFontAt(fontAtIndex), attributedStr, j, j + 1);
                    }
                }
                TextLayout layout = new TextLayout(attributedStr.getIterator(), frc);
                Rectangle2D bounds = layout.getBounds();
                double textWidth = bounds.getWidth() / spaceWidth;
                widths[i] = (textWidth + cell.getCellStyle().getIndention()) * 256.0;
            }
            return widths;
        }
        if (cell.getCellType() == CellType.NUMERIC) {
            // Quotes are removed before the pattern goes to DecimalFormat; a pattern it rejects,
            // like "General", falls back to the number's plain text.
            String format = cellStyle.getDataFormatString().replaceAll("\"", "");
            double value = cell.getNumericCellValue();
            try {
                if ("General".equals(format)) {
                    cv = "" + value;
                } else {
                    DecimalFormat formatter = new DecimalFormat(format);
                    cv = formatter.format(value);
                }
            }
            catch (Exception e) {
                cv = "" + value;
            }
        } else {
            cv = cell.getCellType() == CellType.BOOLEAN ? String.valueOf(cell.getBooleanCellValue()) : null;
        }
        if (cv != null) {
            String str = cv + space;
            AttributedString attributedStr = new AttributedString(str);
            this.copyAttributes(font, attributedStr, 0, str.length());
            TextLayout layout = new TextLayout(attributedStr.getIterator(), frc);
            Rectangle2D bounds = layout.getBounds();
            double textWidth = bounds.getWidth() / spaceWidth;
            result = textWidth + cell.getCellStyle().getIndention();
        }
        return new double[]{result * 256.0};
    }

    /**
     * Family, bold, italic and underline apply from start to end, but the size is added to the
     * whole string.
     */
    private void copyAttributes(HSSFFont font, AttributedString str, int start, int end) {
        str.addAttribute(TextAttribute.FAMILY, font.getFontName(), start, end);
        str.addAttribute(TextAttribute.SIZE, Float.valueOf(font.getFontHeightInPoints()));
        if (font.getBold()) {
            str.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, start, end);
        }
        if (font.getItalic()) {
            str.addAttribute(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE, start, end);
        }
        // Only an underline value of 1 is carried over; other underline values add no attribute.
        if (font.getUnderline() == 1) {
            str.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, start, end);
        }
    }

    public HSSFWorkbook getWorkbook() {
        return this.workbook;
    }
}
