/*
 * Turns an ExcelTable of rows of type R into a one-sheet HSSF workbook, then either saves it to a
 * given path or saves and opens it from a temp folder. createWorkBook sets up the A4 page and
 * margins, sizes the columns (optionally stretching extendable columns to fill the page), writes
 * the table's extra header rows, then the column-label header and the data rows. Column alignment
 * comes from the table, or else from a map keyed by the column class; number and date formats come
 * from each value's runtime type. The printable flag adds a page-number footer, repeats the label
 * header every page's worth of rows and inserts page breaks; without it a freeze pane keeps the
 * label row in view.
 */
package report.output;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import common.base.AppParams;
import common.base.Money;
import common.base.date.Datetime;
import common.base.util.Option;
import common.date.OptDate;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFooter;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.PrintSetup;

import util.excel.ExcelUtils;
import util.excel.PoiUtils;
import util.excel.style.Align;
import util.excel.style.CellStyles;
import util.excel.style.Style;

public class ExcelTableExporter<R> {

  /**
   * Shared base for both label-header styles; the wrap variant differs only by wrapping text.
   */
  public static final Style.Builder HEADER_BASE_STYLE =
      Style.builder().font("Arial").size(8).bold().allBorders().alignCenter();

  private static final Style HEADER_STYLE = HEADER_BASE_STYLE.build();

  private static final Style HEADER_WRAP_STYLE = HEADER_BASE_STYLE.wrap().build();

  private static final Style ROW_STYLE = Style.builder().font("Arial").size(8).allBorders().build();

  private static final Style DEFAULT_STYLE = Style.getDefault();

  /**
   * In centimetres; cm2In converts it because POI sheet margins are in inches.
   */
  private static final double MARGIN = 1d;

  /**
   * Excel footer codes for the current page number and the page count.
   */
  private static final String FOOTER = "&P : &N";

  private static double CM_IN_INCH = 2.54;

  /**
   * Used with CM_IN_INCH to turn the sheet margins back into the same pixel units as A4_WIDTH and
   * A4_HEIGHT.
   */
  private static double PX_IN_CM = 42;

  /**
   * Data rows per printed page; used only when printable, to repeat the header and place row
   * breaks.
   */
  private static final int ROWS_ON_PAGE_LANDSCAPE = 41;

  private static final int ROWS_ON_PAGE_PORTRAIT = 57;

  private ExcelTable<R> table;

  /**
   * Fallback alignment by exact column class; a class that is not a key gives an empty Optional,
   * so the base style's alignment is kept.
   */
  private static Map<Class, Align> classAligns = Maps.newHashMap();

  /**
   * A4 size in pixel units; landscape pages use the height as the usable width.
   */
  public static final int A4_HEIGHT = 1077;

  public static final int A4_WIDTH = 787;

  private boolean printable;

  static {
    classAligns.put(String.class, Align.LEFT);
    classAligns.put(Boolean.class, Align.CENTER);
    classAligns.put(Integer.class, Align.RIGHT);
    classAligns.put(Date.class, Align.CENTER);
    classAligns.put(OptDate.class, Align.CENTER);
    classAligns.put(common.date.Date.class, Align.CENTER);
    classAligns.put(Datetime.class, Align.CENTER);
    classAligns.put(BigDecimal.class, Align.RIGHT);
    classAligns.put(Money.class, Align.RIGHT);
  }

  public ExcelTableExporter(ExcelTable<R> table) {
    this.table = table;
  }

  public static <R> ExcelTableExporter<R> create(ExcelTable<R> table) {
    return new ExcelTableExporter<>(table);
  }

  /**
   * An explicit table alignment wins over the class map, e.g. a BigDecimal column with no own
   * alignment gets RIGHT.
   */
  private Map<Integer, Optional<Align>> getColumnAligns() {
    Map map = Maps.newHashMap();
    for (int i = 0; i < table.getColumnCount(); i++) {
      Optional<Align> optional = table.align(i);
      if (!optional.isPresent()) {
        optional = Optional.ofNullable(classAligns.get(table.getColumnClass(i)));
      }
      map.put(i, optional);
    }

    return map;
  }

  /**
   * Saves under the fixed name "Table" in the temp folder and opens it in Excel.
   */
  public void export() {
    ExcelUtils.saveAndOpenWithExcel(createWorkBook(), "Table", getTempDir().getPath(), null);
  }

  public void export(String path, String fileName) throws IOException {
    HSSFWorkbook wb = createWorkBook();
    ExcelUtils.saveToFile(path + "/" + fileName, wb);
  }

  /**
   * Sheet properties must come before column widths, because getAvailableWidth reads the margins
   * set here.
   */
  private HSSFWorkbook createWorkBook() {
    HSSFWorkbook workbook = new HSSFWorkbook();
    HSSFSheet sheet = workbook.createSheet();
    CellStyles styles = new CellStyles(workbook);
    workbook.setSheetName(0, "Table");

    setSheetProperties(sheet);
    setColumnsWidths(sheet);

    outputTable(sheet, styles);

    return workbook;
  }

  private void outputTable(HSSFSheet sheet, CellStyles styles) {

    int rowsOnPage = table.isLandscape() ? ROWS_ON_PAGE_LANDSCAPE : ROWS_ON_PAGE_PORTRAIT;
    Map<Integer, Optional<Align>> columnAligns = getColumnAligns();

    int columnCount = table.getColumnCount();

    int tableRow = 0;
    int sheetRow = 0;

    outputHeaderRows(sheet, styles);
    // Data and label rows start right below the table's extra header rows.
    sheetRow = table.getHeaderRows().size();

    for (R row : table) {
      if (table.hasHeader()) {
        // With a header, the first data row is always preceded by the label row; when printable,
        // so is every rowsOnPage-th row, e.g. table rows 0, 57 and 114 in portrait.
        if (isHeaderRow(tableRow, rowsOnPage)) {
          outputHeader(sheet.createRow(sheetRow), columnCount, styles);
          if (!printable) {
            // Reached only for table row 0 when not printable, so the pane freezes everything down
            // to and including the label row.
            sheet.createFreezePane(0, sheetRow + 1);
          }
          sheetRow++;
        }
      }

      HSSFRow rowAtSheet = sheet.createRow(sheetRow);

      for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
        Optional<Align> align = columnAligns.get(columnIndex);
        Object val = table.getColumnValue(row, columnIndex);

        PoiUtils.outputCell(rowAtSheet, columnIndex, val, getCellStyle(styles, align, false, val));
      }

      // Breaks the page after the last row before a repeated header. In portrait, table row 56
      // tests 57 and gets a break. When not printable the test is never true, so no breaks are
      // set.
      if (isHeaderRow(tableRow + 1, rowsOnPage)) {
        sheet.setRowBreak(sheetRow);
      }

      sheetRow++;
      tableRow++;
    }
  }

  /**
   * Each header row starts at column 0 from sheet row 0 and may have its own cell count; cells use
   * the default style plus their own alignment, bold and format.
   */
  private void outputHeaderRows(HSSFSheet sheet, CellStyles styles) {
    int sheetRow = 0;

    for (List<Cell> row : table.getHeaderRows()) {
      HSSFRow rowAtSheet = sheet.createRow(sheetRow);

      for (int i = 0; i < row.size(); i++) {
        Cell cell = row.get(i);
        PoiUtils.outputCell(rowAtSheet, i, cell.value, getHeaderStyle(styles, cell.align, cell.bold, cell.value));
      }

      sheetRow++;
    }
  }

  private boolean isHeaderRow(int tableRow, int rowsOnPage) {
    // && binds tighter than ||, so row 0 is a header row whether or not the sheet is printable.
    return tableRow == 0 || printable && tableRow % rowsOnPage == 0;
  }

  /**
   * Label cells ignore column alignment and always use the centred bold header styles.
   */
  private void outputHeader(HSSFRow rowAtSheet, int columnCount, CellStyles styles) {
    for (int i = 0; i < columnCount; i++) {
      PoiUtils.outputCell(rowAtSheet, i, table.getColumnLabel(i), styles.get(
          table.shouldWrapHeaderCells() ? HEADER_WRAP_STYLE : HEADER_STYLE));
    }
  }

  private void setSheetProperties(HSSFSheet sheet) {
    // One centimetre is about 0.394 inches on every side.
    sheet.setMargin(HSSFSheet.LeftMargin, cm2In(MARGIN));
    sheet.setMargin(HSSFSheet.RightMargin, cm2In(MARGIN));
    sheet.setMargin(HSSFSheet.TopMargin, cm2In(MARGIN));
    sheet.setMargin(HSSFSheet.BottomMargin, cm2In(MARGIN));
    sheet.getPrintSetup().setHeaderMargin(0);
    sheet.getPrintSetup().setFooterMargin(0);
    sheet.getPrintSetup().setPaperSize(PrintSetup.A4_PAPERSIZE);

    if (printable) {
      sheet.getFooter().setCenter(HSSFFooter.fontSize((short) 10)
      + HSSFFooter.font("Arial", "normal") + FOOTER);
    }

    if (table.getLeftHeader().defined())
      sheet.getHeader().setLeft(HSSFFooter.startBold() + table.getLeftHeader().value());
    if (table.getRightHeader().defined()) sheet.getHeader().setRight(table.getRightHeader().value());
    if (table.getCenterHeader().defined())
      sheet.getHeader().setCenter(table.getCenterHeader().value());

    sheet.getPrintSetup().setLandscape(table.isLandscape());
  }

  private double cm2In(double m) {
    return m / CM_IN_INCH;
  }

  private HSSFCellStyle getCellStyle(CellStyles styles, Optional<Align> align, boolean bold,
                                     Object val) {
    return getStyle(ROW_STYLE, align, bold, val, styles);
  }

  private HSSFCellStyle getHeaderStyle(CellStyles styles, Optional<Align> align, boolean bold,
             Object val) {
    return getStyle(DEFAULT_STYLE, align, bold, val, styles);
  }

  private HSSFCellStyle getStyle(Style baseStyle, Optional<Align> align, boolean bold,
                                 Object val, CellStyles styles) {

    // The base style is reused as is when there is nothing to override; otherwise a copy gets the
    // bold flag, alignment and number format.
    Style style = baseStyle;

    Optional<String> dataFormat = getDataFormat(val);
    if (bold || align.isPresent() || dataFormat.isPresent())
      style = baseStyle.getBuilder().bold(bold).align(align).format(dataFormat).build();

    return styles.get(style);
  }

  private Optional<String> getDataFormat(Object val) {
    // Other types, such as String or Boolean, get no format and keep the base style's format.
    if (val instanceof Date || val instanceof BigDecimal || val instanceof Integer
        || val instanceof Money) {
      String format = getFormat(val);
      if (!Strings.isNullOrEmpty(format))
        return Optional.of(format);
    }

    return Optional.empty();
  }

  private String getFormat(Object val) {
    String dataFormat = null;
    if (val instanceof BigDecimal || (val instanceof Money)) {
      int precision = table.getDecimalPrecision();
      if (precision > 0) {
        // Precision 2 gives String.format("%02d", 0) = "00", so the pattern is "#,##0.00"; zero or
        // less gives a grouped whole number.
        dataFormat = "#,##0." + String.format("%0" + precision + "d", 0);
      }
      else {
        dataFormat = "#,##0";
      }
    }
    else if (val instanceof Integer)
      dataFormat = "#0";
    else if (val instanceof Datetime) dataFormat = "dd\\.mm\\.yy hh:MM";
    else if (val instanceof Date)
      dataFormat = "dd\\.mm\\.yyyy";
    else if (val instanceof common.date.Date)
      dataFormat = "dd\\.mm\\.yyyy";

    return dataFormat;
  }

  private void setColumnsWidths(HSSFSheet sheet) {
    double availableWidth =
        table.isLandscape() ? getAvailableWidth(A4_HEIGHT, sheet)
                            : getAvailableWidth(A4_WIDTH, sheet);

    setWidth(sheet, table.requiredFitToWidth(), availableWidth);
  }

  private double getAvailableWidth(double a4Width, HSSFSheet sheet) {
    // Portrait with 1 cm margins: 0.394 in × 2.54 × 42 ≈ 42 per side, so the result is 787 − table
    // width − 84.
    return a4Width - table.getWidth() - sheet.getMargin(HSSFSheet.LeftMargin) * CM_IN_INCH * PX_IN_CM
                   - sheet.getMargin(HSSFSheet.RightMargin) * CM_IN_INCH * PX_IN_CM;
  }

  private void setWidth(HSSFSheet sheet, boolean fitToWidth, double availableWidth) {
    // Columns whose width is undefined are left at the sheet default and are not stretched.
    for (int i = 0; i < table.getColumnCount(); i++) {
      Option<Integer> width = table.getWidth(i);
      int extension = fitToWidth ? getExtension(i, availableWidth) : 0;
      if (width.defined()) {
        sheet.setColumnWidth((short) i, PoiUtils.px(width.value() + extension));
      }
    }
  }

  /**
   * A column's extension is its share of the total extendable width times the available width,
   * e.g. available 100, column 60, total 200 gives round(30) = 30; a total of zero returns 0
   * before any division.
   */
  private int getExtension(int column, double availableWidth) {
    double extendableColumnWidth = table.getExtendableColumnWidth();

    if (extendableColumnWidth == 0d) {
      return 0;
    }

    if (table.isExtendableColumn(table.getName(column)))
      return (int) Math.round((availableWidth * table.getWidth(column).value()) / extendableColumnWidth);
    else
      return 0;
  }

  public static File getTempDir() {
    // The temp folder lies under the application's data directory.
    return new File(AppParams.dataDir(), "temp");
  }

  public static <R> void export(ExcelTable<R> table) {
    new ExcelTableExporter<>(table).export();
  }

  public static <R> void exportPrintable(ExcelTable<R> table) {
    // The flag is set before export so that createWorkBook builds the printable layout.
    new ExcelTableExporter<>(table).printable().export();
  }

  private ExcelTableExporter<R> printable() {
    printable = true;
    return this;
  }

}
