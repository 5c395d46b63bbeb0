/*
 * Writes a report template into a ReportEngine one template row at a time, and also acts as the
 * function calculator for the template expression language. init must supply the template handler
 * and engine before any output, and setProcessor and setMerger are needed before rows with content
 * are written. outputRow walks the current template row's columns, evaluates bracketed tags
 * through the Processor, hands each cell to the engine, merges cells and then enlarges rows whose
 * wrapped text needs more lines, on Excel engines only. The counters outputRowNumber and
 * currentOutputColumn are shared state: outputCell sets the column before evaluating tags so
 * functions like column, class and fill act on the cell being written, while callers advance rows
 * with nextOutputRow.
 */
package report.logic;

import bl.calc.FunctionCalculator;
import bl.calc.Processor;
import bl.calc.Variable;
import bl.calc.tokens.FunctionToken;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import common.base.date.Datetime;
import common.db.Conn;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFPictureData;
import org.apache.poi.ss.util.CellRangeAddress;

import report.engine.EmbeddedImage;
import report.engine.ExcelEngine;
import report.engine.ReportEngine;
import report.engine.SwingEngine;
import report.engine.TemplateHandler;
import report.model.Cell;
import report.model.Datasource;
import report.model.Formula;
import report.model.ProxyDatasource;
import report.output.FoldManager;
import report.output.GroupManager;
import report.output.OutputCell;
import report.output.util.Merger;

import util.Log;
import util.RichString;
import util.datetime.DateFormat;

public class ReportLogic {

	/**
	 * Once outputRowNumber exceeds this, outputRow resets it to 0 and starts a new sheet, so one
	 * sheet holds rows 0 through MAX_ROWS.
	 */
	private static final int MAX_ROWS = 65535;

	/**
	 * Names that calculates reports as handled, besides any the custom calculator claims;
	 * calculate returns null for a name it has no branch for.
	 */
	private static final Set<String> supportedFunctions = ImmutableSet.of(
		"sum", "count", "column", "current_column", "current_row",
		"b", "i",
		"fill",
		"image", "изображение",
		"page_break",
		"class"
	);

	protected ReportEngine engine;

	/**
	 * Supplies the current template row, cell values, sizes and attributes; set by init or
	 * setTemplateHandler.
	 */
	protected TemplateHandler h;

	/**
	 * Used without a null check by outputRow whenever the template row exists.
	 */
	protected Merger merger;

	/**
	 * Both managers are optional: gm is checked for null before use, fm for null and isActive.
	 */
	protected GroupManager gm;
	protected FoldManager fm;

	/**
	 * Returned by getFactor for columns up to 14; nothing in this class changes it.
	 */
	private int factor = 65;

	protected boolean outputPageNumber;

	/**
	 * Template column indexes outputRow skips; null means none are skipped.
	 */
	protected Set<Integer> excludedColumns;

	/**
	 * Выведенные ячейки, для которых нужно поставить высоту с учётом переноса строк.
	 */
	protected List<OutputCell> cellsToSetHeight = Lists.newArrayList();

	/**
	 * Created lazily by eval and reused, rebound to the current datasource on each call while
	 * folds are active.
	 */
	protected ProxyDatasource proxyDatasource;

	protected Processor proc;

	/**
	 * Optional; when it claims a function name, calculate hands that name to it before any
	 * built-in branch.
	 */
	private FunctionCalculator customFunctionCalculator;

	/**
	 * Номер текущего вновь выводимой строки.
	 */
	protected int outputRowNumber;

	/**
	 * Какой столбец выводим в данный момент (0 - первый).
	 */
	protected int currentOutputColumn;

	/**
	 * Последнее выведенное значение.
	 */
	protected Object lastOutputValue;

	/**
	 * Номер строки, в которую нужно выводить по уже выведенным значениям.
	 */
	protected int rowToUpdate = -1;

	/**
	 * Set by keepCellSize and never cleared; once true, setCellHeight does nothing.
	 */
	private boolean keepCellSize;

	public ReportLogic() {

	}

	/**
	 * Создание нового листа для вывода.
	 */
	public void createOutputSheet(Datasource datasource) {
		// The sheet must exist before column widths, the template sheet setup and the page number
		// are applied to it; an IOException is logged and not rethrown, so the caller carries on.
		try {
			engine.createSheet();

			int columnCount = h.getColumnCount();
			for (int i = 0; i < columnCount; i++) {
				engine.setColumnWidth(i, h.getColumnWidth(i), true);
			}
			engine.setupSheet(h.getTemplate());

			if (outputPageNumber) {
				engine.outputPageNumber();
			}
		} catch (IOException e) {
			Log.write(e);
		}
	}

	public void init(TemplateHandler templateHandler, ReportEngine engine) {
		// Must run before any output method, since h and engine are used without null checks.
		this.h = templateHandler;
		this.engine = engine;
	}

	public void setMerger(Merger merger) {
		this.merger = merger;
	}

	public void setGroupManager(GroupManager groupManager) {
		this.gm = groupManager;
	}

	public void setOutputPageNumber(boolean outputPageNumber) {
		this.outputPageNumber = outputPageNumber;
	}

	/**
	 * Установка номеров столбцов, которые не нужно выводить.
	 */
	public void setExcludedColumns(Integer... columns) {
		// Each call replaces the previous set rather than adding to it.
		excludedColumns = ImmutableSet.copyOf(columns);
	}

	/**
	 * Вывод текущей строки (currentRowNumber) из входного шаблона.
	 * Индекс текущей строки берётся из обработчика шаблона.
	 */
	public void outputRow(Datasource datasource) {
		int currentRowNumber = h.getCurrentRowNumber();

		// The check runs before createRow, so a row that would be numbered above MAX_ROWS is
		// written instead as row 0 of a fresh sheet.
		if (outputRowNumber > MAX_ROWS) {
			outputRowNumber = 0;
			createOutputSheet(datasource);
		}

		engine.createRow(outputRowNumber);

		// Only the Swing engine keeps the datasource per output row.
		if (engine instanceof SwingEngine) {
			((SwingEngine) engine).setRowDatasource(outputRowNumber, datasource);
		}

		// Row creation and height happen before the existence check, so a missing template row
		// still yields a created output row, just with no cells.
		engine.setRowHeight(outputRowNumber, h.getRowHeight(currentRowNumber));

		if (h.existsRow(currentRowNumber)) {
			int outputColumn = 0;

			// outputColumn is advanced for every template column, excluded or grouped ones
			// included, so it equals column throughout this loop.
			for (int column = 0; column < h.getColumnCount(); column++) {
				// Исключённые столбцы не выводим
				if (excludedColumns == null ||
						!excludedColumns.contains(column)) {
					// Если текущий столбец ещё не выведен группировкой
					if (gm == null ||
							!gm.isColumnAlreadyOutput(column)) {
						outputCell(currentRowNumber, outputRowNumber, column, outputColumn, datasource);
					}
				}
				outputColumn++;
			}

			// Объединение ячеек
			merger.merge(currentRowNumber, outputRowNumber);

			// Runs over every entry in cellsToSetHeight, not just this row's, because only
			// clearCellsToSetHeight empties the list.
			setRowHeight();
		}
	}

	/**
	 * Вывод одной ячейки со всей черновой логикой.
	 * Вызов уже полностью подготовленного <code>engine.outputCell</code>.
	 */
	public void outputCell(int templateRow, int row, int column, int currentOutputColumn, Datasource datasource) {
		// Set before tags are evaluated so the column, class and fill functions called from
		// getCellValue act on this cell.
		this.currentOutputColumn = currentOutputColumn;
		if (h.notEmptyCell(templateRow, column)) {
			Object value = null;
			Object templateValue = h.getCellValue(templateRow, column);

			boolean isMergedVar = false;
			// Для того, чтобы выполнить функцию
			if (templateValue instanceof String) {
				String stringValue = (String) templateValue;
				// Only strings containing both '[' and ']' are evaluated; other strings are
				// written verbatim, Formula and Double values pass through, and any other template
				// type leaves value null.
				isMergedVar = containsTags(stringValue);
				if (isMergedVar) {
					value = getCellValue(stringValue, datasource);
				} else {
					value = stringValue;
				}
			} else
			if (templateValue instanceof Formula) {
				value = templateValue;
			} else
			if (templateValue instanceof Double) {
				value = templateValue;
			}

			// The first background expression that holds selects the template cell style the
			// engine receives; null is passed when none holds.
			String trueExpression = getTrueExpression(datasource);
			outputCell(templateRow, row, column, currentOutputColumn, value, trueExpression);

			// Only evaluated cells that produced non-empty text are queued for height adjustment;
			// literal template text and non-text results such as numbers are not.
			if (isMergedVar &&
					((value instanceof String && ((String) value).length() > 0) ||
					(value instanceof RichString && ((RichString) value).length() > 0))) {
				String outputValue;
				if (value instanceof String) {
					outputValue = (String) value;
				} else {
					outputValue = ((RichString) value).toString();
				}
				cellsToSetHeight.add(new OutputCell(templateRow, row, currentOutputColumn, outputValue));
			}
		}
	}

	/**
	 * Очень стандартная логика рассчета и вывода ячейки.
	 */
	public void outputCell(int templateRow, int row, int column, int outputColumn, Object value, String trueExpression) {
		// lastOutputValue is recorded after the engine writes the cell; the datasource overload
		// also ends here, so getLastOutputValue reflects the latest cell from either overload.
		engine.outputCell(row, outputColumn, value,
				h.getCell(templateRow, column, trueExpression),
				templateRow, column);

		lastOutputValue = value;
	}

	private void setRowHeight() {
		for (OutputCell outputCell : cellsToSetHeight) {
			// Queued cells are rechecked with rowSpan, spanStartRow and width all 0, i.e. as
			// unmerged cells whose width comes from the template.
			setCellHeight(outputCell.templateRow, outputCell.row, outputCell.column, outputCell.value, 0, 0, 0);
		}
	}

	/**
	 * Установка размера ячейки. Логика рассчета следующая:
	 * <ul>
	 *     <li>на основании ширины текста и ширины ячейки вычисляем, на сколько строк
	 *         разобьется текст при переносе слов</li>
	 *     <li>сравниваем с количеством "эталонных" строк, помещающихся в высоту ячейки</li>
	 *     <li>если строк не хватает, увеличиваем высоту выведенной строки</li>
	 * </ul>
	 * @param rowSpan количество объединяемых строк (0 - ячейка не объединена)
	 * @param spanStartRow строка шаблона, по высоте которой считается высота объединения
	 * @param width шаблонная ширина ячейки (0 - взять из шаблона)
	 */
	public void setCellHeight(int templateRow, int row, int column, String value, int rowSpan, int spanStartRow,
							  int width) {
		// Height adjustment needs ExcelEngine.getTextWidth, so other engines are left untouched.
		if (!(engine instanceof ExcelEngine)) {
			return;
		}

		// Если задано фиксированное форматирование, то ничего не делаем
		if (keepCellSize) {
			return;
		}

		// Template rows carrying this attribute keep their height.
		if (h.hasAttr(templateRow, "ФиксированнаяВысота")) {
			return;
		}

		// Если ячейка сгруппирована, высоту не меняем
		if (rowSpan == 0 && gm != null && gm.isGroupped(templateRow, column) ||
				"".equals(value)) {
			// && binds tighter than ||, so this returns for a grouped unmerged cell, and for an
			// empty value whether grouped or not.
			return;
		}

		Cell templateCell = h.getCell(templateRow, column, null);
		// Only wrapping cells can need more lines; a missing template cell is treated the same as
		// a non-wrapping one.
		if (templateCell == null || !templateCell.wrapText()) {
			return;
		}

		int standardRowHeight = h.getStandardRowHeight();
		double[] testWidth = getRequiredWidth(row, column);

		if (width == 0) {
			width = h.getCellWidth(templateRow, column);
		}
		if (width == 0) {
			// Keeps the division below from dividing by zero.
			width = 1;
		}
		// высота ячейки, для объединенной - по количеству объединенных строк
		if (rowSpan != 0) {
			// From here on rowSpan holds the cell height: for a merged cell, the spanned row count
			// times the height of spanStartRow, e.g. 3 rows of 15 give 45.
			rowSpan *= h.getRowHeight(spanStartRow);
		} else {
			rowSpan = h.getCellHeight(templateRow, column);
		}

		// Ширина текста / ширина ячейки = количество строк
		// Если после запятой цифра не ноль или даже близкая к нему, то надо увеличивать высоту ячейки
		int requiredLineCount = 0;
		// Each measured width is rounded up to whole lines unless the excess is within 0.01 of a
		// line. With width 100 and widths {250, 90, 100.005}, these give 3, 1 and 1, for 5 lines.
		for (double px: testWidth) {
			double requiredRowDouble = px / width;
			int requiredRowCount = (int) requiredRowDouble;
			if (requiredRowDouble - requiredRowCount > 0.01) {
				requiredRowCount += 1;
			}
			requiredLineCount += requiredRowCount;
		}
		// With no measured widths the text still counts as one line.
		if (requiredLineCount == 0) {
			requiredLineCount = 1;
		}

		// на сколько шаблонных строк при данном размере ячейки
		// влезет предполагаемый текст
		int templateRowCount = (int)Math.round((double)rowSpan / standardRowHeight);

		// если требуется больше строк, увеличиваем высоту
		if (requiredLineCount > templateRowCount && requiredLineCount - templateRowCount < 100) {
			// увеличим высоту вручную
			int newRowHeight = h.getRowHeight(templateRow)
					+ (short)(standardRowHeight * (requiredLineCount - templateRowCount));
			// Adds one standard height per missing line to the template row height, but only when
			// fewer than 100 lines are missing. E.g. cell height 45 and standard height 15 give
			// templateRowCount 3; with 5 lines needed, the row becomes the template row height
			// plus 30.
			engine.setCellHeight(row, newRowHeight);
			return;
		}
	}

	private double[] getRequiredWidth(int row, int column) {
		// Only reached after setCellHeight has checked for an ExcelEngine, so the cast holds.
		ExcelEngine excelEngine = (ExcelEngine) this.engine;
		return excelEngine.getTextWidth(row, column);
	}

	private int countNewlines(String s) {
		// Counts '\n' characters; null gives 0 and "a\nb\n" gives 2.
		if (s == null) {
			return 0;
		}

		int result = 0;

		int index = 0;
		while (index < s.length() && (index = s.indexOf('\n', index)) != -1) {
			index++;
			result++;
		}

		return result;
	}

	protected int getFactor(int column) {
		// Columns up to 14 get factor, every later column gets 48.
		return column <= 14 ? factor : 48;
	}

	public String getTrueExpression(Datasource datasource) {
		String result = null;
		// Возвращает первое выражение фона, которое выполняется для текущей строки
		Collection<String> backgroundExpressions =
				h.getBackgroundExpressions(
						h.getCurrentRowNumber());
		// Uses the handler's current template row. Expressions are tried in collection order, and
		// the first yielding Boolean true or the string "true" wins; the result is null if none
		// holds or the row has none.
		if (backgroundExpressions != null) {
			for (String expression : backgroundExpressions) {
				Object result0 = proc.process(expression, datasource);
				if ((result0 instanceof Boolean && ((Boolean) result0).booleanValue()) || "true".equals(result0)) {
					result = expression;
					break;
				}
			}
		}
		return result;
	}

	public void clearCellsToSetHeight() {
		// The only place the list is emptied; until it is called, each outputRow re-adjusts
		// heights for earlier cells as well.
		cellsToSetHeight.clear();
	}

	public Object getLastOutputValue() {
		return lastOutputValue;
	}

	public boolean containsTags(String s) {
		// в ячейке есть переменные
		return s != null && s.contains("[") && s.contains("]");
	}

	public void setProcessor(Processor processor) {
		this.proc = processor;
	}

	/**
	 * Вычисление значения ячейки.
	 * Входные параметры: По строке с тегами заполняет ячейку
	 * Возвращаемое значение: одно значение или составная строка
	 */
	public Object getCellValue(String value, Datasource datasource) {
		// Stays true only while no literal character appears outside brackets; together with
		// mergedV it decides whether a single evaluated object is returned unconverted.
		boolean valueWithTags = true;
		// Holds the first non-empty result; a second non-empty result clears it and marks the cell
		// as mixed, so only a cell with exactly one non-empty tag can return a raw object.
		Object mergedV = null;
		StringBuilder sb = new StringBuilder();
		RichString textBuilder = null;
		StringBuilder fut = new StringBuilder();
		int syntaxLevel = 0;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Only a '[' at level 0 opens a tag. An unmatched ']' at level 0 is kept as literal
			// text, and a tag still open when the string ends is dropped unevaluated.
			if (c == '[' && syntaxLevel == 0) {
				syntaxLevel++;
				continue;
			}

			if (c == ']' && syntaxLevel == 1) {
				// Evaluation happens when the bracket closing the outer tag arrives; nested
				// brackets stay in fut, so "[a[1]]" evaluates "a[1]".
				Object mergedV0 = eval(fut.toString(), datasource);

				// null becomes "" and a Variable is unwrapped to its value; empty results count
				// neither toward mergedV nor against it.
				if (mergedV0 == null) {
					mergedV0 = "";
				} else if (mergedV0 instanceof Variable) {
					mergedV0 = ((Variable) mergedV0).getValue();
				}

				if (!"".equals(mergedV0)) {
					if (mergedV != null) {
						mergedV = null;
						valueWithTags = false;
					} else {
						mergedV = mergedV0;
						// если больше одного тега в ячейке, то не имеет смысла switch-ить value
						// поэтому переключаем только при первом теге.
						if (mergedV instanceof String) {
							mergedV = replaceNewlines((String) mergedV);
						}
					}
				}

				// Once a RichString result appears, the text gathered so far is prepended to it,
				// and all later text is appended to the RichString instead of sb.
				if (mergedV0 instanceof RichString) {
					if (textBuilder != null) {
						textBuilder = textBuilder.append((RichString) mergedV0);
					} else {
						textBuilder = ((RichString) mergedV0).prepend(replaceNewlines(sb.toString()));
					}
				} else {
					// Other results are stringified through Processor.toString before the newline
					// replacement.
					String result = replaceNewlines(Processor.toString(mergedV0));
					if (textBuilder != null) {
						textBuilder = textBuilder.append(result);
					} else {
						sb.append(result);
					}
				}
				fut = new StringBuilder();
				syntaxLevel = 0;
			} else if (syntaxLevel > 0) {
				fut.append(c);
				if (c == '[') {
					syntaxLevel++;
				} else if (c == ']') {
					syntaxLevel--;
				}
			} else {
				// Literal text goes to whichever builder is active and makes the cell mixed, so
				// the result comes back as text.
				if (textBuilder != null) {
					textBuilder = textBuilder.append(String.valueOf(c));
				} else {
					sb.append(c);
				}
				valueWithTags = false;
			}
		}

		// E.g. "[price]" returns price's object as is, while "Price: [price]" and "[a][b]" with
		// two non-empty results return text. Literal text in sb, unlike tag results, only passes
		// through replaceNewlines when it becomes a RichString prefix.
		if (valueWithTags && mergedV != null) {
			return mergedV;
		}

		if (textBuilder != null) {
			return textBuilder;
		}

		return sb.toString();
	}

	private String replaceNewlines(String s) {
		// Заменяем "\n" на newline
		return s.replace("\\n", "\n");
	}

	private Object eval(String fut, Datasource datasource) {
		// With an active fold manager, the expression sees the datasource through the shared proxy
		// with fm as mediator; otherwise it sees datasource directly.
		boolean hasFolds = fm != null && fm.isActive();
		if (hasFolds) {
			if (proxyDatasource == null) {
				proxyDatasource = new ProxyDatasource();
			}
			proxyDatasource.setDatasource(datasource);
			proxyDatasource.setMediator(fm);
			datasource = proxyDatasource;
		}
		return proc.process(fut, datasource);
	}

	public void setFoldManager(FoldManager foldManager) {
		this.fm = foldManager;
	}

	public int getCurrentOutputColumn() {
		return currentOutputColumn;
	}

	public void setRowToUpdate(int rowToUpdate) {
		this.rowToUpdate = rowToUpdate;
	}

	public int getRowToUpdate() {
		return rowToUpdate;
	}

	public int getOutputRowNumber() {
		return outputRowNumber;
	}

	public void setOutputRowNumber(int outputRowNumber) {
		this.outputRowNumber = outputRowNumber;
	}

	public void setCustomFunctionCalculator(FunctionCalculator customFunctionCalculator) {
		this.customFunctionCalculator = customFunctionCalculator;
	}

	public boolean calculates(String operation) {
		// True for names the custom calculator claims or that appear in supportedFunctions.
		return (customFunctionCalculator != null && customFunctionCalculator.calculates(operation)) ||
				supportedFunctions.contains(operation);
	}

	public Object calculate(FunctionToken token, List<Object> args, Datasource datasource, Conn db) {
		// The custom calculator wins for any name it claims, taking precedence over the built-ins
		// below.
		if (customFunctionCalculator != null && customFunctionCalculator.calculates((String) token.getValue())) {
			return customFunctionCalculator.calculate(token, args, datasource, db);
		}

		Object result = null;
		if ("column".equals(token.getValue()) || "current_column".equals(token.getValue())) {
			// Gives the column set by the latest outputCell; any name without a branch below
			// returns null.
			result = currentOutputColumn;
		} else
		if ("current_row".equals(token.getValue())) {
			result = getOutputRowNumber();
		} else
		if ("b".equals(token.getValue())) {
			// b and i read only the first argument; a RichString argument is styled in place and
			// returned as the same object, while anything else is formatted into a new RichString.
			result = bold(args.get(0));
		} else
		if ("i".equals(token.getValue())) {
			result = italic(args.get(0));
		} else
		if ("image".equals(token.getName())) {
			Object value = args.get(0);
			// An InputStream passes through, a String becomes a File for that path, and any other
			// value gives null.
			if (value instanceof InputStream) {
				result = value;
			} else
			if (value instanceof String) {
				String filename = (String) value;
				result = new File(filename);
			}
		} else
		if ("изображение".equals(token.getName())) {
			// Returns the first picture stored in the Excel workbook, or null when the workbook
			// has none or the engine is not an ExcelEngine.
			if (engine instanceof ExcelEngine && ((ExcelEngine) engine).getWorkbook().getAllPictures().size() > 0) {
				HSSFPictureData picture = (HSSFPictureData) ((ExcelEngine) engine).getWorkbook().getAllPictures().get(0);
				result = new EmbeddedImage(picture.getData(), picture.getFormat());
			}
		} else
		if ("page_break".equals(token.getName())) {
			result = ReportEngine.PAGE_BREAK;
		} else
		if ("fill".equals(token.getName())) {
			result = fill(args);
		} else
		if ("class".equals(token.getName())) {
			// Acts only on the current cell; the function itself returns null.
			assignClassToCell((String) args.get(0));
		}
		return result;
	}

	private RichString bold(Object value) {
		RichString result;
		if (value instanceof RichString) {
			result = (RichString) value;
		} else {
			result = new RichString(formatToString(value));
		}
		result.bold();
		return result;
	}

	private RichString italic(Object value) {
		RichString result;
		if (value instanceof RichString) {
			result = (RichString) value;
			result.italic();
		} else {
			result = new RichString(formatToString(value));
			result.italic();
		}
		return result;
	}

	private String formatToString(Object arg) {
		String s = "";
		// Datetime is tested before Date so that it gets formatDatetime; null gives "" and other
		// types give toString.
		if (arg instanceof String) {
			s = (String) arg;
		} else
		if (arg instanceof Datetime) {
			s = DateFormat.formatDatetime((Date) arg);
		} else
		if (arg instanceof Date) {
			s = DateFormat.formatDate((Date) arg);
		} else
		if (arg != null) {
			s = arg.toString();
		}
		return s;
	}

	private int getCurrentCellWidth() {
		int cellW = 0;
		// For a merged region at the current position, sums the engine widths of its columns
		// starting at the current output column, e.g. a region over columns 2 to 4 adds three
		// widths.
		CellRangeAddress region = h.getMergedRegion(getCurrentOutputColumn(), h.getCurrentRowNumber());
		if (region != null) {
			for (int i = 0; i <= region.getLastColumn() - region.getFirstColumn(); i++) {
				cellW += engine.getCellWidth(outputRowNumber, getCurrentOutputColumn() + i);
			}
		} else {
			cellW = engine.getCellWidth(outputRowNumber, getCurrentOutputColumn());
		}
		return cellW;
	}

	private Object fill(List<Object> args) {
		StringBuilder sb = new StringBuilder();
		// Shares the current cell's width among the Variable arguments in order. Each takes the
		// words that fit in the width left and is rewritten to its unused remainder, and filling
		// stops at the first one that did not fit fully. Non-Variable arguments, or a width of
		// zero or less, contribute nothing.
		int cellW = getCurrentCellWidth();
		for (int i = 0; i < args.size(); i++) {
			if (cellW <= 0 || !(args.get(i) instanceof Variable)) {
				continue;
			}

			Variable v = (Variable) args.get(i);
			// The value is cast to String; null counts as empty.
			String value = (String) v.getValue();
			if (value == null) {
				value = "";
			}
			TextFill textFill = fill(
					value,
					h.getCell(h.getCurrentRowNumber(), currentOutputColumn, null).getFont(),
					cellW);
			// The remainder keeps its separator, so a later fill continues from there; e.g. "aa bb
			// cc" fitting only "aa bb" leaves " cc".
			v.setValue(value.substring(textFill.text.length()));

			sb.append(textFill.text);
			cellW -= textFill.width;

			if (textFill.text.length() < value.length()) {
				break;
			}
		}
		return sb.toString().trim();
	}

	/**
	 * Text chosen by fill and its measured width, which the caller subtracts from the width still
	 * free.
	 */
	private static class TextFill {
		String text = "";
		int width;
	}

	private TextFill fill(String s, Font font, int cellW) {
		TextFill textFill = new TextFill();
		if (s == null || "".equals(s)) {
			return textFill;
		}

		// Width is measured without a graphics device and scaled by 1.25 before comparing it with
		// the cell.
		Rectangle2D rect = font.getStringBounds(s, new FontRenderContext(null, false, false));
		int textW = (int) (rect.getWidth() * 1.25);

		if (textW <= cellW) {
			textFill.text = s;
			textFill.width = textW;
		} else if (s.contains(" ") || s.contains("-")) {
			// строка не вмещается
			int index = s.lastIndexOf(" ");
			// Cuts at the last space, or at the last hyphen when there is no space, drops the
			// separator and recurses on the shorter text; a too-wide "ab-cd" is retried as "ab".
			if (index == -1) {
				index = s.lastIndexOf("-");
			}

			// выкусываем последнее слово или вообще выбрасываем строку
			textFill = fill(s.substring(0, index), font, cellW);
		} else {
			// строку без разделителей берём целиком
			textFill.text = s;
			// The reported width can exceed cellW here, making the caller's remaining width
			// negative so that later Variables are skipped.
			textFill.width = textW;
		}

		return textFill;
	}

	private void assignClassToCell(String className) {
		// Targets the row and column of the cell currently being output.
		engine.setCellClass(outputRowNumber, currentOutputColumn, className);
	}

	public Collection<OutputCell> getCellsToSetHeight() {
		// Returns the live list, not a copy, so changes made through it affect later height
		// adjustment.
		return cellsToSetHeight;
	}

	public void nextOutputRow() {
		// outputRow never increments the row itself; callers advance it here.
		outputRowNumber++;
	}

	public void setTemplateHandler(TemplateHandler templateHandler) {
		this.h = templateHandler;
	}

	public void keepCellSize() {
		keepCellSize = true;
	}

}
