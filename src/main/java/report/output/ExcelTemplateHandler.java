package report.output;

import com.google.common.collect.Maps;

import common.base.util.StringUtils;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFFooter;
import org.apache.poi.hssf.usermodel.HSSFHeader;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.CellRangeAddress;

import report.engine.HeaderFooter;
import report.engine.Parameters;
import report.engine.TemplateHandler;
import report.model.ExcelCell;
import report.model.ExcelTemplate;
import report.model.Formula;
import report.output.util.ParameterParser;

import util.excel.PoiUtils;

/**
 * Reads a report template from one sheet of an HSSF workbook. The column holding the "[begin" tag
 * separates the template columns to its left from the row keywords and parameters stored in that
 * column. The cells to its right hold the color patterns.
 */
public class ExcelTemplateHandler extends TemplateHandler {

	/**
	 * Marks the row and column where template content starts, matched in either the English or the
	 * Russian spelling. The match is a substring search, so text may follow the tag.
	 */
	public static Pattern BEGIN_PATTERN = Pattern.compile("\\[begin|\\[НачалоОтчета");

	public static Pattern TABLE_PATTERN = Pattern.compile("\\[?table|\\[[Тт]аблица");
	
	public static Pattern MATRIX_PATTERN = Pattern.compile("\\[?matrix");

	private HSSFWorkbook workbook;
    
    protected HSSFSheet sheet;
    
    private ExcelCell sharedCell = new ExcelCell();
    
    protected int columnCount; // количество колонок в отчете
    
    protected int rowCount = 0; // количество строк временного назначения в отчете
    
    private int rowNumber;
    
    private Map<Integer, Color> colorCache;
    
    private Map<Integer, Font> fontCache = Maps.newHashMap();
    
    private Map<Integer, Parameters> paramCache = Maps.newHashMap();
    
	public ExcelTemplateHandler(HSSFWorkbook workbook) {
        this(workbook, 0);
    }
    
    /**
     * The order matters here. The bounds must be known before merged cells are indexed and before
     * any keyword lookups, because every row lookup reads the cell at columnCount.
     */
    public ExcelTemplateHandler(HSSFWorkbook workbook, int sheetIndex) {
    	this.workbook = workbook;
    	this.sheet = workbook.getSheetAt(sheetIndex);
		this.template = new ExcelTemplate(sheet);
		determineTemplateContentBounds(); 
		indexMergedCells();
    }

	/**
	 * Возвращает количество колонок в шаблоне.
	 * 
	 * @return количество колонок в шаблоне
	 */
	@Override
	public int getColumnCount() {
		return columnCount;
	}
	
	/**
	 * Получает количество строк в шаблоне.
	 * 
	 * @return количество строк в шаблоне
	 */
	@Override
	public int getRowCount() {
		return rowCount;
	}
	
	// основные методы шаблонных функций
	protected void determineTemplateContentBounds() {
		determineColumnCount();
		determineRowCount();
	}
	
	/**
	 * Находит тег "[begin ...]" и устанавливает высоту строки этого тега как стандартную 
	 * высоту строк шаблона. Столбец где находится этот тег определяет количество колонок 
	 * шаблона и устанавливается поле {@link #columnCount}.
	 */
	private void determineColumnCount() {
		HSSFRow row = null;
		// Only the first ten rows are searched for a row that exists. If none of them exists, row
		// stays null and cellIterator throws.
		for (int i = 0; i < 10; ++i) {
			row = sheet.getRow(i);
			if (null != row)
				break;
		}
		
		Iterator<?> cellIt = row.cellIterator();
		
		while(cellIt.hasNext()) {
			HSSFCell cell = (HSSFCell) cellIt.next();
			if(cell.getCellType() != CellType.STRING)
				continue;
			String value = cell.getRichStringCellValue().getString();
			if(BEGIN_PATTERN.matcher(value).find()) { 
				// The tag's column index also serves as the number of template columns. For
				// example, a tag in column E (index 4) gives four template columns, A through D.
				// It stays 0 when no tag is found.
				columnCount = cell.getColumnIndex();				
				
				// установка стандартной высоты рядов шаблона
				this.standardRowHeight = row.getHeight(); 
				break;
			}
		}
	}
	
	/**
	 * Находит тег "[end...]" и устанавливает значение поля {@link #rowCount} в зависимости 
	 * от позиции этого тега. Тег должен находиться в том же столбце, что и тег "[begin...]".
	 */
	private void determineRowCount() {
		// Without a begin tag there is no marker column, so rowCount stays 0 and begin() reports
		// an empty template.
		if (0 == columnCount)
			return;
		
		// The loop has no limit apart from Integer.MAX_VALUE, so a sheet without an end tag is
		// scanned over the whole int range.
		for(int i = 0; i < Integer.MAX_VALUE; i++)
		{
			HSSFRow row = sheet.getRow(i);
			if(null == row)
				continue;			
			String value = getParamString(i);
			if(isEndTagRow(value)) {
				
				// The end row's index becomes the number of rows to process. The end-tag row
				// itself is excluded, because notEnd stops just before it.
				rowCount = row.getRowNum();				
				break;
			}
		}
	}

	/**
	 * Получает строку содержащая возможные параметры и тип строки.
	 * 
	 * @param rowIndex индекс строки. Если строка пустая, то возращается пустая строка
	 * @return строка с параметрами
	 */
	@Override
	protected String getParamString(int rowIndex) {
		HSSFRow row = sheet.getRow(rowIndex);
		String value = ""; // строки с параметрами нет
		if (null != row) {
			HSSFCell cell = row.getCell(columnCount);
			if (null != cell) {
				// This assumes the marker cell holds text. A numeric or formula cell here makes
				// POI throw instead of returning a value.
				value = cell.getRichStringCellValue().getString();
			}
		}
		return null != value ? value.trim() : "";
	}

	/**
	 * Возвращает является ли строка заголовочной.
	 *
	 * @param rowIndex индекс строки шаблона
	 * @return true - строка заголовочная
	 */
	@Override
	public boolean isTableHeader(int rowIndex) {
		String keyword = getKeyword(rowIndex);
		return "h".equals(keyword) || "table".equals(keyword) ||
			   "заголовок".equalsIgnoreCase(keyword) || "таблица".equalsIgnoreCase(keyword);
	}
	
	/**
	 * Возвращает является ли строка содержимым.
	 *
	 * @param rowIndex индекс строки шаблона
	 * @return true - строка сождержит данные таблицы
	 */
	@Override
	public boolean isTableContent(int rowIndex) {
		String keyword = getKeyword(rowIndex);
		return "c".equals(keyword) || "строка".equalsIgnoreCase(keyword);
	}
	
	/**
	 * Возвращает является ли строка нижней границей для группы строк или всей таблицы.
	 *
	 * @param rowIndex индекс строки шаблона
	 * @return true - строка подвал таблицы
	 */
	@Override
	public boolean isTableFooter(int rowIndex) {
		String keyword = getKeyword(rowIndex);
		return "f".equals(keyword) || "tf".equals(keyword) ||
			   "Итоги".equalsIgnoreCase(keyword) || "ОбщиеИтоги".equalsIgnoreCase(keyword);
	}
	
	/**
	 * Возвращает является ли строка нижней границей всей таблицы
	 *
	 * @param rowIndex индекс строки шаблона
	 * @return true - строка нижняя граница всей таблицы
	 */
	@Override
	public boolean isTableTotalFooter(int rowIndex) {
		String keyword = getKeyword(rowIndex);
		return "tf".equals(keyword) || "ОбщиеИтоги".equalsIgnoreCase(keyword);
	}
	
	/**
	 * Возвращает является ли строка матричной.
	 *
	 * @param rowIndex индекс строки шаблона
	 * @return true - строка матричная
	 */
	@Override
	public boolean isMatrixRow(int rowIndex) {
		// Unlike the header and footer checks, this comparison is case-sensitive and has no
		// Russian alternative.
		return "m".equals(getKeyword(rowIndex)) || "matrix".equals(getKeyword(rowIndex));
	}

	private boolean isBeginTagRow(String param) {
		return BEGIN_PATTERN.matcher(param).find();
	}
	
	private boolean isEndTagRow(String param) {
		return "[end]".equals(param) || "[КонецОтчета]".equals(param);
	}
	
	/**
	 * Определяет тип строки шаблона.
	 *
	 * @param rowIndex номер рабочей строки шаблона
	 * @return тип строки шаблона {@link RowType}
	 */
	@Override
	public RowType getRowType(int rowIndex) { 
		
		RowType result = RowType.SIMPLE;
		String param = getParamString(rowIndex);
		
		// The checks run in a fixed order. A keyword is only the text before the first space, so
		// CONTENT and MATRIX are tested before the empty and "#" cases. Any text that none of the
		// checks recognises falls back to SIMPLE.
		if (this.isTableContent(rowIndex))
			result = RowType.CONTENT;
		else if (this.isMatrixRow(rowIndex)) {
			result = RowType.MATRIX;
		} else if ("".equals(param)) {
			result = RowType.SIMPLE;
		} else if ("#".equals(param)) {
			result = RowType.SERVICE;
		} else if (this.isTableHeader(rowIndex)) {
			result = RowType.HEADER;
		} else if (this.isTableFooter(rowIndex)) {
			result = RowType.FOOTER;
		} else if (this.isBeginTagRow(param)) {
			result = RowType.BEGIN_TAG;
		} else if (this.isEndTagRow(param)) {
			result = RowType.END_TAG;
		}
		
		// This is a side effect. Each call fills the backgrounds map for the row so that
		// getBackground can look colors up later.
		analyzeColorPatterns(rowIndex); // для раскраски строк

		return result;
	}
	
	@Override
	public Color getBackground(int rowIndex, String column) {
		// This throws a NullPointerException when the row has no entry for the given color name.
		return getColor(getBackgroundIndex(rowIndex, column).shortValue());
	}
		
	private Color getColor(int colorIndex) {
		if (colorCache != null && colorCache.containsKey(colorIndex))
			return colorCache.get(colorIndex);
		
		// The palette's RGB triplet is converted into an AWT color. The result is cached by index,
		// and the cache map is created lazily on the first lookup.
		short[] triplet = workbook.getCustomPalette().getColor((short)colorIndex).getTriplet();
		Color color = new Color(triplet[0], triplet[1], triplet[2]);
		if (colorCache == null)
			colorCache = new HashMap<Integer, Color>();
		colorCache.put(colorIndex, color);
		return color;
	}
	
	/**
	 * Проверяет многоцветность строк
	 * 
	 * @param rowIndex строка
	 */
	private void analyzeColorPatterns(int rowIndex) {
		// A row that already has a map, whether built earlier or shared from a merged region, is
		// not analyzed again.
		if (backgrounds != null && backgrounds.containsKey(rowIndex))
			return;

		HSSFRow row = sheet.getRow(rowIndex);
		if (row == null)
			return;

		// цвета хранятся в ячейках этой строки, начиная с колонки columnCount + 1
		HSSFCell cell = row.getCell(columnCount + 1);
		// At most 64 cells to the right of the marker column are read. The scan also stops at the
		// first missing cell.
		int sentry = 64; // сколько цветов поддерживаем
		int followup = columnCount + 2;

		while (null != cell && 0 < sentry--) {
			if (CellType.STRING == cell.getCellType()
					&& null != cell.getRichStringCellValue().getString()
					&& !"".equals(cell.getRichStringCellValue().getString())) {

				// первоначальная инициализация отложится до первой необходимости
				if (null == backgrounds)
					backgrounds = new HashMap<Integer, Map<String, Short>>();

				Map<String, Short> coloring = backgrounds.get(rowIndex);

				if (null == coloring) {
					// карта для строки не нашлась в кеше придется строить
					coloring = new LinkedHashMap<String, Short>();
					backgrounds.put(rowIndex, coloring);
					
					// ищем вертикальное объединение, начинающееся в этой строке в колонке followup
					for (int i = 0; i < sheet.getNumMergedRegions(); ++i) {
						CellRangeAddress mergedCell = sheet.getMergedRegion(i);
						// A merge of one column and several rows that starts in the first color
						// column makes the color map apply to every row the merge covers. For
						// example, a merge over rows 5 to 7 registers rows 6 and 7 with row 5's
						// map.
						if (mergedCell.getFirstRow() == rowIndex
							&& mergedCell.getFirstColumn() == followup
							&& mergedCell.getFirstColumn() == mergedCell.getLastColumn()	
							&& mergedCell.getFirstRow() < mergedCell.getLastRow()) {
							for (int counter = 1; counter <= mergedCell.getLastRow() - mergedCell.getFirstRow(); ++counter)
								// строки, охваченные объединением, используют ту же карту цветов
								backgrounds.put(rowIndex + counter, coloring);
						}
					}
				}

				// Each entry maps the color name written in the cell to that cell's fill color
				// index. A later cell with the same name replaces the earlier entry.
				coloring.put(cell.getRichStringCellValue().getString(), cell
						.getCellStyle().getFillForegroundColor());
			}
			cell = row.getCell(followup++);
		}
	}
	
	/**
	 * Получение параметров для указанной строки      
	 *             
	 * @param rowIndex индекс строки 
	 * @return список параметров или пустой список, если строка не токеночная
	 */
	@Override
	public Parameters getParameters(int rowIndex) {
		// Parsed parameters are cached for each row index, and rows without parameters share
		// Parameters.noParams. The cache is never cleared, so later edits to the marker cell are
		// not seen.
		Parameters result = paramCache.get(rowIndex);
		if (result == null) {
			String param = getParamString(rowIndex);
			if (StringUtils.notEmpty(param)) {
				result = ParameterParser.parse(param); 
			} else
				result = Parameters.noParams;
			paramCache.put(rowIndex, result);
		}
		return result;
	}
	
	@Override
	public String getKeyword(int rowIndex) {
		String keyword = "";
		if (!isNullCell(sheet.getRow(rowIndex), columnCount))
				keyword = sheet.getRow(rowIndex).getCell(columnCount).getRichStringCellValue().getString();
		// The keyword is the text before the first space. A leading space gives index 0, so the
		// text is kept whole, although getParamString would have trimmed it.
		if(keyword.indexOf(' ') > 0)
			keyword = keyword.substring(0,  keyword.indexOf(' '));
		return keyword;
	}
	
	/**
	 * Строит индекс объединенных ячеек листа. Ключом является индекс колонки,
	 * умноженный на 32767, плюс индекс строки.
	 */
	private void indexMergedCells() {
		for(int i = 0; i < sheet.getNumMergedRegions(); ++i) {
			CellRangeAddress region = sheet.getMergedRegion(i);
			// The key is column * 32767 + row, so two distinct regions get the same key only if a
			// row index reaches 32767 or more.
			mergedRegions.put(region.getFirstColumn() * 32767 + region.getFirstRow(), region);
		}
		
	}
	
	/**
	 * Возвращает ширину ячейки с координатами (rowIndex, column) с учетом объединяемых ячеек.
	 * @param rowIndex номер строки 
	 * @param column номер колонки
	 * @return ширина ячейки
	 */
	@Override
	public int getCellWidth(int rowIndex, int column) {
		int result = 0;
		
		CellRangeAddress merged = getMergedRegion(column, rowIndex);
		if(merged != null) {
			// The widths are summed from the requested column across the merge's column span, so
			// the column passed in is expected to be the merge's first column.
			for(int counter = 0; counter <= merged.getLastColumn() - merged.getFirstColumn(); ++counter)
				result += getColumnWidth(column + counter);
		}
		else
			result = getColumnWidth(column);
		
		return result;
	}
	
	/**
	 * Возвращает ширину колонки в единицах POI.
	 * 
	 * @param column - порядковый номер колонки, считается от 0
	 * @return ширина в единицах POI
	 */
	@Override
	public int getColumnWidth(int column) {
		return sheet.getColumnWidth(column);
	}
	
	/**
	 * Подготовка ширины. Добавляет к шаблонному Excel листу лишнюю строку 
	 * с заполненными ячейками и ставит ширину колонок по умолчанию в 64 пикселя.
	 */
	public void prepareWidths() {
		// The filler row goes after the last existing row, so it lies beyond the end tag and is
		// never processed as template content.
		HSSFRow row = sheet.createRow(sheet.getLastRowNum() + 1);
		for (int counter = 0; counter < getColumnCount(); ++counter)
			row.createCell(counter).setCellValue(new HSSFRichTextString("tmp"));
		
		sheet.setDefaultColumnWidth(PoiUtils.px(64));		
	}
	
	/**
	 * Возвращает высоту ячейки
	 * 
	 * @param rowIndex  номер строки
	 * @param column номер колонки
	 * @return высота ячейки
	 */
	@Override
	public int getCellHeight(int rowIndex, int column) {
		int result = 0;
		
		CellRangeAddress merged = getMergedRegion(column, rowIndex);
		if(merged != null)
			for(int counter = 0; counter <= merged.getLastRow() - merged.getFirstRow(); ++counter)
				result += sheet.getRow(rowIndex + counter).getHeight();
		else
			result = (int)getRowHeight(rowIndex);
		
		return result;
	}
	
	/**
	 * Возвращает высоту строки
	 * @param rowIndex - номер строки
	 * @return высота строки
	 */
	@Override
	public int getRowHeight(final int rowIndex) {
		int result;
		HSSFRow row = sheet.getRow(rowIndex);
		// A row that does not exist gets the standard height, which is taken from the begin-tag
		// row.
		result = null != row ? (int)row.getHeight() : getStandardRowHeight();
		return result;
	}
	
	@Override
	public String getSource(int rowIndex) {
		return getAttrValue(rowIndex, "source", "источник");		
	}

	/**
	 * Проверяет, существует ли строка в листе.
	 * 
	 * @param rowIndex
	 * @return true, если строка существует, и false в противном случае
	 */
	@Override
	public boolean existsRow(int rowIndex) {
		return sheet.getRow(rowIndex) != null;
	}

	@Override
	public boolean notEmptyCell(int rowIndex, int columnIndex) {
		HSSFRow row = sheet.getRow(rowIndex);
		if (null == row)
			return false;
		
		HSSFCell cell = sheet.getRow(rowIndex).getCell(columnIndex);
		if(cell == null)
			return false;
		
		boolean stringBlank = CellType.STRING == cell.getCellType() || CellType.BLANK == cell.getCellType();
		if(stringBlank)
			return !"".equals(cell.getRichStringCellValue().getString()) || !isEmptyCellStyle(cell);
		else if (CellType.FORMULA == cell.getCellType())
			return StringUtils.notEmpty(cell.getCellFormula());
		else if (CellType.NUMERIC == cell.getCellType())
			return true;
		return false;
	}

	@Override
	public Object getCellValue(int rowIndex, int columnIndex) {
		HSSFRow row = sheet.getRow(rowIndex);
		if(row != null) {
			HSSFCell cell = row.getCell(columnIndex);
			if(cell != null) {
				if (CellType.FORMULA == cell.getCellType()) {
					return new Formula(cell.getCellFormula());
				} else if (CellType.NUMERIC == cell.getCellType()) {
					return cell.getNumericCellValue();
				} else
					return cell.getRichStringCellValue().getString();
			}
		}
		return null;
	}
	
	@Override
	public Font getFont(int rowIndex, int columnIndex) {
		// This assumes the row exists. Callers such as getCell check for the row first.
		HSSFCell cell = sheet.getRow(rowIndex).getCell(columnIndex);		
		if (cell != null) {
			int fontIndex = cell.getCellStyle().getFontIndex();
			
			HSSFFont font = workbook.getFontAt(fontIndex);
			Font result;
			
			if (fontCache.containsKey(fontIndex))
				result = fontCache.get(fontIndex);
			else {
				// Only the name, bold, italic and point size are carried over. Underline and color
				// are dropped. Fonts are cached by workbook font index.
				result = new Font(font.getFontName(), 
						  (font.getBold() ? Font.BOLD : Font.PLAIN) | (font.getItalic() ? Font.ITALIC : Font.PLAIN),
						  font.getFontHeightInPoints());
				fontCache.put(fontIndex, result);
			}

			return result;
		}
		
		return null;
	}

	@Override
	public Collection<CellRangeAddress> getMergedRegions() {
		List<CellRangeAddress> regions = new ArrayList<CellRangeAddress>();
		
		for (int i = 0; i < sheet.getNumMergedRegions(); ++i)
			regions.add(sheet.getMergedRegion(i));
		
		return regions;
	}
	
	/**
	 * Возвращает объект представления ячейки шаблона по координатам.
	 * 
	 * @param rowIndex индекс строки ячейки
	 * @param column индекс колонки ячейки
	 * @param color цвет фона заданный пользователем
	 * @return объект ячейки заполненный данными из шаблона, null если 
	 * нельзя получить такую ячейку
	 */
	@Override
	public report.model.Cell getCell(int rowIndex, int column, String color) {

		if (null == sheet.getRow(rowIndex) || null == sheet.getRow(rowIndex).getCell(column))
			return null;
		
		// проверяем объединение ячеек
		CellRangeAddress merged = getMergedRegion(column, rowIndex);

		HSSFCell merge = null;
		int rowSpan = 1;
		int colSpan = 1;
		
		if (null != merged) {
			// The spans include both ends. For example, a merge of rows 2 to 4 gives rowSpan 3.
			rowSpan = Math.abs(merged.getLastRow() - merged.getFirstRow()) + 1;
			colSpan = Math.abs(merged.getLastColumn() - merged.getFirstColumn()) + 1;
			if ( null != sheet.getRow(merged.getLastRow()))
				merge = sheet.getRow(merged.getLastRow()).getCell(merged.getLastColumn());
		}

		// The same ExcelCell instance is reused and overwritten on every call. Callers must finish
		// with the returned cell before they call getCell again.
		sharedCell.setConcreteCell(
					   sheet.getRow(rowIndex)
						    .getCell(column), 
					   merge, rowSpan, colSpan, column == 0 && colSpan == columnCount); // установка данных из шаблона
		
		sharedCell.setFont(getFont(rowIndex, column));
		
		if (color != null) {
			sharedCell.setBackground(getBackground(rowIndex, color));
			sharedCell.setBackgroundIndex(getBackgroundIndex(rowIndex, color));
		} else {
			// цвет фона берется из заливки самой ячейки [row;column]
			short fillForegroundColor = sheet.getRow(rowIndex).getCell((short)column)
											 .getCellStyle().getFillForegroundColor();
			if (fillForegroundColor != 64) { // 64 - автоматический цвет
				sharedCell.setBackgroundIndex(fillForegroundColor);
				sharedCell.setBackground(getColor(fillForegroundColor));
			}
			else {
				sharedCell.setBackground(null);
				sharedCell.setBackgroundIndex(null);
			}
		}
		
		return sharedCell;
	}

	public HSSFSheet getSheet() {
		return sheet;
	}
	
	public static boolean isEmptyCellStyle(HSSFCell cell) {
		HSSFCellStyle cellStyle = cell.getCellStyle();
		// A style counts as empty only when none of its four borders is set. Fill and font are
		// ignored.
		return cellStyle == null 
			|| (cellStyle.getBorderBottom() == BorderStyle.NONE &&
				cellStyle.getBorderTop() == BorderStyle.NONE &&
				cellStyle.getBorderLeft() == BorderStyle.NONE &&
				cellStyle.getBorderRight() == BorderStyle.NONE);
	}
	
	@Override
	public boolean begin() {
		rowNumber = 0;
		// Template processing starts only when both a begin tag and an end tag were found.
		// Otherwise the counts stay 0.
		return getColumnCount() != 0 && getRowCount() != 0;
	}
	
	@Override
	public boolean notEnd() {
		return rowNumber < rowCount;
	}
	
	@Override
	public void nextRow() {
		rowNumber++;
	}
	
	@Override
	public int getCurrentRowNumber() {
		return rowNumber;
	}

	@Override
	public void setCurrentRowNumber(int rowNumber) {
		this.rowNumber = rowNumber;
	}
	
	@Override
	public RowType getCurrentRowType() {
		return getRowType(rowNumber);
	}
	
	@Override
	public boolean existsRow() {
		return existsRow(rowNumber);
	}
	
	@Override
	public HeaderFooter getFooter() {
		HSSFFooter footer = sheet.getFooter();
		return new HeaderFooter(footer.getLeft(), footer.getCenter(), footer.getRight());
	}

	@Override
	public HeaderFooter getHeader() {
		HSSFHeader header = sheet.getHeader();
		return new HeaderFooter(header.getLeft(), header.getCenter(), header.getRight());
	}
	
	private static boolean isNullCell(HSSFRow row, int column) {
		return row == null || row.getCell(column) == null;
	}
}
