/*
 * Turns an Excel template into a report by walking template rows and writing output rows through a
 * format-specific logic and engine (Excel, Swing or HTML). build treats each record of
 * mainDatasource as one sheet. buildSheet outputs an optional header segment, then the main
 * template, then an optional footer segment. outputSegment dispatches each row by type, and HEADER
 * rows start a table that outputTable walks level by level, recursing into nested sources. Before
 * a main table is output, the template is scanned for aggregate functions, and their totals and
 * subtotals are kept in shared maps. The processor calls back into calculate to read those values,
 * because this builder is its FunctionCalculator. The template cursor (in h), the output cursor
 * (in logic) and gm are shared state, and gm is non-null only while a main table is being output.
 */
package report.output;

import beans.table2.XTable;

import bl.calc.FunctionCalculator;
import bl.calc.Processor;
import bl.calc.tokens.FunctionToken;
import bl.calc.tokens.Token;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.base.AppParams;
import common.db.Conn;
import common.db.schema.util.PathUtils;
import common.util.StringPair;

import filter.model.ObjectFilter;

import foxtrot.Job;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import report.OutputFormat;
import report.ReportProcessor;
import report.ReportUtils;
import report.calc.OldAggregateFunction;
import report.calc.OldTotal;
import report.calc.Total;
import report.engine.ExcelEngine;
import report.engine.HTMLEngine;
import report.engine.Parameters;
import report.engine.ReportEngine;
import report.engine.SwingEngine;
import report.engine.TemplateHandler;
import report.logic.ExcelLogic;
import report.logic.HTMLLogic;
import report.logic.ReportLogic;
import report.logic.SwingLogic;
import report.model.BasicDatasource;
import report.model.CompositeDatasource;
import report.model.Datasource;
import report.model.OldSQLDatasource;
import report.model.SQLDatasourceBuilder;
import report.model.TableDatasource;
import report.output.util.FilterParser;
import report.output.util.Merger;

import util.DS;
import util.FxProgressMonitor;
import util.Log;
import util.Parser;
import util.datetime.DateUtil;
import util.excel.ExcelUtils;

public class ReportBuilder implements FunctionCalculator {
	protected static Logger log = Logger.getLogger(ReportBuilder.class);
	/**
	 * Starts as a ReportProcessor with this builder as its calculator; resetProcessor swaps in a
	 * fresh Processor at the start of every main table.
	 */
	protected Processor proc = new ReportProcessor();
	/**
	 * Handler of the template currently being walked; always set through setCurrentTemplateHandler
	 * so logic reads the same rows.
	 */
	public TemplateHandler h;
	private TemplateHandler header;
	private TemplateHandler footer;
	protected ReportLogic logic;
	protected ReportEngine engine;
	/**
	 * Recreated for every segment in outputSegment and shared with logic.
	 */
	protected Merger merger;
	protected Conn conn;
	/**
	 * Each record it yields is rendered as a separate sheet by build.
	 */
	protected Datasource mainDatasource;
	/*
	 * этот параметр хранит текущий источник данных (текущую запись mainDatasource)
	 */
	private Datasource datasource;
	/**
	 * Current record of each source path at the level being output; the main level is stored under
	 * a null key, and MAIN_TABLE_KEY holds the whole main table datasource. getTableDatasource
	 * reads it to resolve dotted paths.
	 */
	private Map<String, Datasource> passedDatasources = Maps.newHashMap();
	/**
	 * Non-null only between initMainTableOutput and finishTableOutput; beforeMainTableOutput uses
	 * this as the table marker.
	 */
	GroupManager gm;
	SplitManager sm;
	FxProgressMonitor pm;
	/* Для всего шаблона */
	private Map<TotalKey, Total> totalMap;
	/* Для источника */
	private Map<TotalKey, Total> subtotalMap;
	/**
	 * Totals and subtotals are parallel lists: each total function gets one Total here that is
	 * never reset and a twin in subtotals that is reset at every new segment.
	 */
	private List<Total> totals;
	private List<Total> subtotals;
	private List<OldTotal> oldTotals;
	private List<OldAggregateFunction> oldAggregates;
	protected String templateName;
	protected String templatePath;
	private static final String MAIN_TABLE_KEY = "MAIN_TABLE_DATASOURCE";
	/**
	 * Set when the user cancels through the progress monitor; it stops the row loops, build, and
	 * makes output return an empty string.
	 */
	protected boolean interrupted; // флаг прерывания
	// номер строки вывода, с которой начинается источник данных
	public Map<String, Integer> startRows;
	public static final String HEADER_TEMPLATE = "header-template";
	public static final String FOOTER_TEMPLATE = "footer-template";
	public static final String TEMPLATE_CORRESPONDENCE = "template_correspondence";
	public static final String SHEET_NAMES = "sheet_names";
	/**
	 * Maps a mainDatasource record index to the template sheet index to use; when null the record
	 * index itself is used.
	 */
	Map<Integer, Integer> templateCorrespondence;
	Map<Integer, String> sheetNames;
	/**
	 * When true, merge calls are ignored.
	 */
	private boolean noMerge;
	/*
	 * Ключ итога: имя функции и ее первый аргумент
	 */
	private static class TotalKey extends StringPair {
		/**
		 * Repeated occurrences of the same function and first argument produce equal keys, so the
		 * map keeps only the last Total while the lists keep all of them.
		 */
		public TotalKey(String a, String b) {
			super(a, b);
		}
	}
	/**
	 * Every public constructor chains here: it makes this builder the processor's calculator, sets
	 * two-digit compact decimals and derives templateName.
	 */
	private ReportBuilder(String templatePath) {
		proc.setCalc(this);
		proc.setDecimalFormat(2, true);
		extractTemplateName(templatePath);
	}
	public ReportBuilder(String templatePath, Datasource source, Conn db) {
		this(templatePath, OutputFormat.EXCEL, source, db);
	}
	public ReportBuilder(String templatePath, OutputFormat format, Datasource mainDatasource, Conn db) {
		this(templatePath, format, mainDatasource, db, null);
	}
	/**
	 * Order matters: the engine must exist before createTemplateHandler, which passes the row
	 * height to an ExcelEngine, and the handler must exist before createReportLogic, which hands h
	 * to logic.init. prefs may also carry the template correspondence and sheet names, read with
	 * unchecked casts.
	 */
	public ReportBuilder(String templatePath, OutputFormat format, Datasource mainDatasource, Conn db,
			Map<String, Object> prefs) {
		this(templatePath);
		HSSFWorkbook wb = loadTemplate(templatePath, ReportUtils.shouldUseDraft());
		engine = createEngine(format, wb, prefs);
		conn = db;
		this.mainDatasource = mainDatasource;
		proc.setDB(db);
		this.templatePath = templatePath;
		// startRows is allocated only for engines with feedback; markDatasourceStart checks the
		// same condition before writing.
		if (engine.supportsFeedback())
			startRows = new HashMap<String, Integer>();
		createTemplateHandler(wb, 0);
		logic = createReportLogic(format);
		logic.setProcessor(proc);
		if (prefs != null) {
			templateCorrespondence = (Map<Integer, Integer>) prefs.get(TEMPLATE_CORRESPONDENCE);
			sheetNames = (Map<Integer, String>) prefs.get(SHEET_NAMES);
		}
	}
	/**
	 * Builds an Excel-only report whose single datasource is an SQL query built from the workbook
	 * and the filter's value.
	 */
	public ReportBuilder(final String templatePath, final Conn db, ObjectFilter filter, boolean needInitDrafts) {
		this(templatePath);
		init(templatePath, db, filter, needInitDrafts);
	}
	private void init(String templatePath, Conn db, ObjectFilter filter, boolean needInitDrafts) {
		HSSFWorkbook wb = loadTemplate(templatePath, needInitDrafts);
		proc.setDB(db);
		final Datasource datasourceFinal = new SQLDatasourceBuilder(wb, db, filter.get(), null).build();
		h = new ExcelTemplateHandler(wb, 0);
		engine = createEngine(OutputFormat.EXCEL, wb, null);
		if (engine.supportsFeedback())
			startRows = new HashMap<String, Integer>();
		this.mainDatasource = new BasicDatasource() {
			@Override
			public Datasource getDatasource(String source) {
				// Returns the SQL datasource only for a source equal to its schema name; any other
				// name or null yields null.
				return (source != null && source.equals(datasourceFinal.getObjectSchema().getName())) ? datasourceFinal : null;
			}
		};
	}
	public int getTemplateRowNumber() {
		return h.getCurrentRowNumber();
	}
	/**
	 * Use this method very carefully.
	 */
	public void setTemplateRowNumber(int row) {
		h.setCurrentRowNumber(row);
	}
	/**
	 * True for the four aggregate names handled here (English and Russian); any other function is
	 * left to logic.
	 */
	public boolean calculates(String funcName) {
		return aggregateFunctions.contains(funcName) || logic.calculates(funcName);
	}
	private static Set<String> aggregateFunctions = ImmutableSet
			.of("sum", "count", "сумма", "количество");
	/*
	 * Ищет значение агрегатной функции: в строках итогов таблицы - среди итогов и
	 * подитогов, иначе - среди старых агрегатов и итогов
	 */
	public Object calculate(FunctionToken ft, List<Object> args, Datasource ds, Conn db) {
		// The token value is compared as text, so a null value becomes "null" and is never treated
		// as an aggregate.
		if (aggregateFunctions.contains(String.valueOf(ft.getValue()))) {
			Object value = null;
			// In table footers, totals are looked up by function name and first argument. A total
			// footer row reads only totalMap, while other footer rows prefer subtotalMap and fall
			// back to totalMap only when subtotalMap is null. When nothing matches, null is
			// returned.
			if ((totals != null || subtotals != null) && h.isTableFooter()) {
				TotalKey tk = new TotalKey(ft.getName(), ft.getFirstArgAsString());
				if (h.isTableTotalFooter()) {
					if (totalMap != null) {
						Total total = totalMap.get(tk);
						if (total != null)
							value = total.getValue();
					}
				} else {
					if (subtotalMap != null) {
						Total subTotal = subtotalMap.get(tk);
						if (subTotal != null)
							value = subTotal.getValue();
					} else if (totalMap != null) {
						Total total = totalMap.get(tk);
						if (total != null)
							value = total.getValue();
					}
				}
			} else if (oldAggregates != null && h.getRowType(h.getCurrentRowNumber()) == RowType.CONTENT) {
				for (OldAggregateFunction ag : oldAggregates) {
					if (ag.getFunctionToken() == ft || ag.getFunctionToken().equals(ft))
						value = ag.getValue(DS.getInt(ds, "id"));
				}
			} else if (oldTotals != null && h.isTableFooter()) {
				for (OldTotal ot : oldTotals) {
					if (ot.getFunctionToken() == ft || ot.getFunctionToken().equals(ft))
						return h.isTableTotalFooter(h.getCurrentRowNumber()) ? ot.getTotal() : ot.getValue();
				}
			}
			return value;
		}
		return logic.calculate(ft, args, ds, db);
	}
	public ReportLogic getLogic() {
		return logic;
	}
	/**
	 * Builds a handler over the workbook with the given second argument, which build passes as the
	 * template index, and copies its standard row height into an Excel engine so output rows match
	 * the template.
	 */
	private void createTemplateHandler(HSSFWorkbook wb, int tableRow) {
		ExcelTemplateHandler h = new ExcelTemplateHandler(wb, tableRow);
		setCurrentTemplateHandler(h);
		if (engine instanceof ExcelEngine) {
			((ExcelEngine) engine).setStandardRowHeight(h.getStandardRowHeight());
		}
	}
	/**
	 * logic is still null during construction, because createTemplateHandler runs before
	 * createReportLogic; that method then passes h to the new logic through init.
	 */
	private void setCurrentTemplateHandler(TemplateHandler h) {
		this.h = h;
		if (logic != null)
			logic.setTemplateHandler(this.h);
	}
	/**
	 * True only when the preference is a String path ending in ".xls" (any case) and that file
	 * exists.
	 */
	private boolean existsSegmentTemplate(Map<String, Object> prefs, String name) {
		boolean exists = false;
		if (prefs != null) {
			Object str = prefs.get(name);
			if (str instanceof String) {
				String path = (String) str;
				if (path.toLowerCase().endsWith(".xls"))
					exists = new File(path).exists();
			}
		}
		return exists;
	}
	/**
	 * An unsupported format yields null logic and skips init.
	 */
	private ReportLogic createReportLogic(OutputFormat format) {
		ReportLogic logic = null;
		switch (format) {
		case EXCEL:
			logic = new ExcelLogic();
			break;
		case SWING:
			logic = new SwingLogic();
			break;
		case HTML:
			logic = new HTMLLogic();
			break;
		default:
			break;
		}
		if (logic != null)
			logic.init(h, engine);
		return logic;
	}
	private ReportEngine createEngine(OutputFormat format, HSSFWorkbook wb, Map<String, Object> prefs) {
		// A null prefs map becomes empty so the lookups below cannot fail. Swing reads the "view"
		// table and "db" connection from prefs, and HTML checks only whether "not-format-table" is
		// present, ignoring its value.
		prefs = prefs == null ? Collections.emptyMap() : prefs;
		ReportEngine engine = null;
		switch (format) {
		case EXCEL:
			engine = new ExcelEngine(wb);
			break;
		case SWING:
			engine = new SwingEngine((XTable) prefs.get("view"), (Conn) prefs.get("db"));
			break;
		case HTML:
			HTMLEngine htmlEngine = new HTMLEngine();
			htmlEngine.setNotFormatTable(prefs.containsKey("not-format-table"));
			engine = htmlEngine;
			break;
		default:
			break;
		}
		return engine;
	}
	/*****************************************************************************************************************************************************************************************************************************************************/
	public static HSSFWorkbook loadTemplate(String path, boolean needInitDrafts) {
		HSSFWorkbook wb = null;
		try (InputStream is = ReportUtils.getTemplateInputStream(path, needInitDrafts)) {
			if (is != null)
				wb = new HSSFWorkbook(is);
		} catch (IOException e) {
			Log.handleException(log, e);
		}
		return wb;
	}
	protected Object getCellValue(String pattern, Datasource ds) {
		return logic.getCellValue(pattern, ds);
	}
	protected boolean containsTags(String pattern) {
		return logic.containsTags(pattern);
	}
	/* Вывод */
	protected void outputRow(Datasource ds) {
		logic.outputRow(ds);
	}
	protected int outputRowNumber() {
		return logic.getOutputRowNumber();
	}
	/**
	 * Arguments are passed to the engine in the same order they arrive.
	 */
	public void merge(int firstRow, int lastCol, int lastRow, int firstCol, int offset) {
		if(!noMerge)
		engine.merge(firstRow, lastCol, lastRow, firstCol, offset);
	}
	public void outputCell(int templateRow, int templateColumn, int h, int w, Datasource datasource) {
		logic.outputCell(templateRow, templateColumn, h, w, datasource);
	}
	public void outputCell(int templateRow, int templateColumn, int h, int w, Object value, String tag) {
		logic.outputCell(templateRow, templateColumn, h, w, value, tag);
	}
	// переходит на следующую строку по шаблону и увеличивает текущую строку в
	// движке
	public void nextRow() {
		nextTemplateRow();
		nextOutputRow();
	}
	/**
	 * After moving the template cursor, logic's pending row-height cells are cleared so they do
	 * not carry over to the next template row.
	 */
	public void nextTemplateRow() {
		setTemplateRowNumber(getTemplateRowNumber() + 1);
		logic.clearCellsToSetHeight();
	}
	public void nextOutputRow() {
		logic.nextOutputRow();
	}
	/**
	 * True while the current row has the given type and the same source (both null or equal). It
	 * is also true when a null-source HEADER check sits on the table's first row, whatever that
	 * row's type, so the main header loop can start on the "table" keyword row.
	 */
	private boolean notChangedRowTypeOrSource(RowType type, String source) {
		return (getRowType() == type && ((source == null && getSource() == null) || (source != null && source
				.equals(getSource())))) || (source == null && type == RowType.HEADER && isTableFirstRow());
	}
	private boolean isTableFirstRow() {
		// The English keyword is matched case-sensitively and the Russian one case-insensitively.
		String keyword = h.getKeyword(getTemplateRowNumber());
		return "table".equals(keyword) || "Таблица".equalsIgnoreCase(keyword);
	}
	/*
	 * Процедура вывода заголовка. Логика: повторяем цикл, прерываемый сменой секции.
	 */
	private void outputHeader(String source, Datasource datasource) {
		boolean firstRow = true;
		while (notChangedRowTypeOrSource(RowType.HEADER, source)) {
			toggleNoPageBreak();
			// The condition is evaluated against the sheet record, while the row itself is output
			// with the composite. An empty first row of the main header (the keyword row) is
			// skipped rather than output, whereas nested headers and later rows are always output
			// when their condition holds.
			if (conditionChecked(this.datasource) && (source != null || !firstRow || h.notEmptyRow())) {
				engine.startTableHeader();
				outputRow(datasource);
				engine.finishTableHeader();
				nextRow();
			} else
				nextTemplateRow();
			firstRow = false;
		}
		// Skips one SIMPLE separator row lying directly before the content rows.
		skipEmptySeparatingRow(RowType.CONTENT);
	}
	private void outputContent(Datasource dsRoot, String source) {
		while (notChangedRowTypeOrSource(RowType.CONTENT, source)) {
			toggleNoPageBreak();
			// Rows the group manager has already output for this record are passed over.
			if (allowedByGroupManager() && conditionChecked(dsRoot)) {
				outputRow(dsRoot);
				nextRow();
			} else
				nextTemplateRow();
		}
	}
	private void outputFooter(String source, Datasource dsRoot, boolean withTotal) {
		skipEmptySeparatingRow(RowType.FOOTER);
		// Footer expressions see both the table datasource and the sheet record.
		Datasource ds = new CompositeDatasource(dsRoot, this.datasource);
		while (notChangedRowTypeOrSource(RowType.FOOTER, source)) {
			toggleNoPageBreak();
			// withTotal is false for the footer between segments, so rows marked as total footers
			// are skipped there and only subtotal rows appear.
			if (conditionChecked(ds) && (withTotal || !h.isTableTotalFooter(getTemplateRowNumber()))) {
				engine.startTableFooter();
				outputRow(ds);
				engine.finishTableFooter();
				nextRow();
			} else
				nextTemplateRow();
		}
	}
	/**
	 * Returns how many template rows were consumed; stops at the end of the template or at the
	 * first row of another type.
	 */
	private int outputRowGroup(RowType rowType, Datasource datasource) {
		int shift = 0;
		while (rowBelongsToGroup(rowType) && h.notEnd()) {
			toggleNoPageBreak();
			if (conditionChecked(datasource)) {
				outputRow(datasource);
				nextRow();
			} else
				nextTemplateRow();
			shift++;
		}
		return shift;
	}
	private boolean allowedByGroupManager() {
		return gm == null || !gm.isRowAlreadyOutput(getTemplateRowNumber());
	}
	protected boolean conditionChecked(Datasource dsRoot) {
		boolean res = true;
		// A row's condition comes from either the "condition" or the "Условие" attribute.
		// Non-Boolean results are converted by Processor.castBoolean, and rows without a condition
		// always pass.
		if (h.hasAttrs(getTemplateRowNumber(), "condition", "Условие")) {
			final String condition = h.getAttrValue(getTemplateRowNumber(), "condition", "Условие");
			Object value = proc.process(condition, dsRoot);
			if (value instanceof Boolean)
				res = (Boolean) value;
			else
				res = Processor.castBoolean(value);
		}
		return res;
	}
	private boolean rowBelongsToGroup(RowType type) {
		return h.getRowType(getTemplateRowNumber()) == type;
	}
	/**
	 * Filters are applied before aggregates are scanned and the record count is taken for the
	 * progress monitor; only OldSQLDatasource gets a monitor. The datasource is registered under
	 * MAIN_TABLE_KEY until outputTable removes it.
	 */
	private void initMainTableOutput(Datasource datasource) {
		Parameters params = h.getParameters(getTemplateRowNumber());
		applyDatasourceFilters(params, datasource);
		gm = new GroupManager(this, params);
		sm = new SplitManager(params);
		logic.setGroupManager(gm);
		logic.setFoldManager(new FoldManager(params));
		if (datasource instanceof TableDatasource)
			initAggregates((TableDatasource) datasource);
		else if (datasource instanceof OldSQLDatasource) {
			initProgressMonitor(datasource.getCount());
			initOldAggregates((OldSQLDatasource) datasource);
		}
		passedDatasources.put(MAIN_TABLE_KEY, datasource);
	}
	private void applyDatasourceFilters(Parameters params, Datasource datasource) {
		// The English "filter" parameter takes precedence; the Russian one is read only when it is
		// absent.
		if (params.contains("filter")) {
			datasource.addFilters(FilterParser.parseFilters(params.getValues("filter")));
		} else if (params.contains("Фильтр"))
			datasource.addFilters(FilterParser.parseFilters(params.getValues("Фильтр")));
	}
	protected void initProgressMonitor(int maxValue) {
		pm = new FxProgressMonitor("Подготовка запроса", true);
		pm.setMaxValue(maxValue);
		pm.setCountProgress(true);
	}
	/**
	 * Scans from the first content row through every following content and footer row, plus a
	 * SIMPLE row that sits directly before a footer, collecting total functions from their cells.
	 */
	private void initAggregates(TableDatasource datasource) {
		totals = null;
		subtotals = null;
		// findOutRow gives -1 when no content row is found before a SIMPLE or END_TAG row, and
		// then nothing is scanned.
		int contentRow = findOutRow(RowType.CONTENT);
		if (contentRow != -1) {
			int row = contentRow;
			while (h.getRowType(row) == RowType.CONTENT || h.getRowType(row) == RowType.FOOTER
					|| h.getRowType(row) == RowType.SIMPLE && h.getRowType(row + 1) == RowType.FOOTER)
				analyzeRow(row++, datasource);
		}
	}
	private void analyzeRow(int row, TableDatasource datasource) {
		for (int col = 0; col < h.getColumnCount(); col++) {
			Object value = h.getCellValue(row, col);
			if (value instanceof String && Parser.hasTags((String) value))
				for (String match : Parser.extractTagContents((String) value)) {
					searchFunctions(match);
				}
		}
	}
	@SuppressWarnings("static-access")
	private void searchFunctions(String tag) {
		for (Token t : Processor.invert(tag)) {
			if (t instanceof FunctionToken) {
				final FunctionToken ft = (FunctionToken) t;
				if (Total.isTotalFunction(ft)) {
					if (totals == null) {
						totals = Lists.newArrayList();
						totalMap = Maps.newHashMap();
					}
					if (subtotals == null) {
						subtotals = Lists.newArrayList();
						subtotalMap = Maps.newHashMap();
					}
					Total total = Total.create(ft);
					if (total != null) {
						Total subTotal = Total.create(ft);
						// Для итогов
						totals.add(total);
						totalMap.put(new TotalKey(ft.getName(), ft
										.getFirstArgAsString()), total);
						// Для подитогов
						subtotals.add(subTotal);
						subtotalMap.put(new TotalKey(ft.getName(), ft
										.getFirstArgAsString()), subTotal);
					}
				}
			}
		}
	}
	/**
	 * Same row range as initAggregates, but for the older SQL datasource model.
	 */
	private void initOldAggregates(OldSQLDatasource datasource) {
		oldTotals = null;
		int contentRow = findOutRow(RowType.CONTENT);
		if (contentRow != -1) {
			int row = contentRow;
			while (h.getRowType(row) == RowType.CONTENT || h.getRowType(row) == RowType.FOOTER
					|| h.getRowType(row) == RowType.SIMPLE && h.getRowType(row + 1) == RowType.FOOTER)
				oldAnalyzeRow(row++, datasource);
		}
	}
	private void oldAnalyzeRow(int row, OldSQLDatasource datasource) {
		for (int col = 0; col < h.getColumnCount(); col++) {
			Object value = h.getCellValue(row, col);
			if (value instanceof String && Parser.hasTags((String) value))
				for (String match : Parser.extractTagContents((String) value)) {
					oldSearchFunctions(row, match, datasource);
				}
		}

	}
	/**
	 * Every function token in a content row, not only aggregate ones, becomes a per-record
	 * aggregate queried with the table name, filters and ordering. Function tokens in footer rows
	 * become OldTotal objects bound to the current processor.
	 */
	private void oldSearchFunctions(int row, String tag, OldSQLDatasource datasource) {
		String tableName = datasource.getObjectSchema().getName();
		Collection filters = datasource.getBuilder().getFilters();
		Collection orderBy = datasource.getBuilder().getOrderBy();
		for (Token t : Processor.invert(tag)) {
			if (t instanceof FunctionToken) {
				if (h.getRowType(row) == RowType.CONTENT) {
					if (oldAggregates == null)
						oldAggregates = Lists.newArrayList();
					oldAggregates.add(new OldAggregateFunction((FunctionToken) t, conn, tableName, filters, orderBy));
				} else if (h.getRowType(row) == RowType.FOOTER) {
					if (oldTotals == null) {
						oldTotals = Lists.newArrayList();
					}
					oldTotals.add(OldTotal.create((FunctionToken) t, proc, datasource));
				}
			}
		}
	}
	/**
	 * At the main level, a new Processor inherits the connection, calculator, decimal format and
	 * variables, and old totals and logic are rebound to it. Nested levels keep the processor and
	 * only reset the embedded counter for their schema.
	 */
	private void resetProcessor(boolean isFirstLevel, Datasource datasource) {
		if (isFirstLevel) {
			Processor oldProc = proc;
			proc = new Processor();
			proc.setDB(oldProc.getDB());
			proc.setCalc(oldProc.getCalc());
			proc.setDecimalFormat(oldProc.getDecimalPrecision(), oldProc.getDecimalCompact());
			if (oldProc != null)
				proc.copyVars(oldProc);
			if (oldTotals != null)
				for (OldTotal t : oldTotals)
					t.setProc(proc);
			logic.setProcessor(proc);

		} else {
			proc.getEmbeddedFunctionCalculator().resetCounter(datasource.getObjectSchema());
		}
	}
	/**
	 * The first present of the "source", "name" or "источник" attributes.
	 */
	private String getSource() {
		return h.getAttrValue(getTemplateRowNumber(), new String[] { "source",
				"name", "источник" });
	}
	/**
	 * Before the main table, or for a null source, the name is resolved against the sheet record.
	 * A single node is looked up in the parent record, and a path equal to the parent's is the
	 * parent itself. Example: "a.b.c" under parent "a.b" takes the current record stored for "a.b"
	 * and asks it for "c"; if none is stored, the parent is asked for the full path.
	 */
	private Datasource getTableDatasource(String source, Datasource parentOne, String parentSource) {
		Datasource datasource;
		if (beforeMainTableOutput() || source == null)
			datasource = getDatasource().getDatasource(source);
		else if (PathUtils.isSingleNode(source))
			datasource = parentOne.getDatasource(source);
		else if (source.equals(parentSource))
			datasource = parentOne;
		else {
			Datasource ds = passedDatasources.get(PathUtils.subpathWithoutLast(source));
			if (ds != null)
				datasource = ds.getDatasource(PathUtils.lastNode(source));
			else
				datasource = parentOne.getDatasource(source);
		}
		return datasource;
	}
	/**
	 * A footer of another named source does not end this level.
	 */
	private boolean isFooterOrBottomAchieved(String source) {
		return getRowType() == RowType.SIMPLE || getRowType() == RowType.END_TAG
				|| (getRowType() == RowType.FOOTER && (getSource() == null || getSource().equals(source)));
	}
	protected void outputTable() {
		outputTable(null, null);
		engine.finishTable();
	}
	/*
	 * Выводит таблицу или вложенный источник. Если источник пуст, строки таблицы
	 * в шаблоне пропускаются.
	 */
	protected void outputTable(Datasource parentOne, String parentSource) {
		// Must be read before initMainTableOutput, which makes gm non-null.
		boolean allTable = beforeMainTableOutput();
		Datasource datasource;
		String source = getSource();
		String originalSource = source;
		datasource = getTableDatasource(source, parentOne, parentSource);
		if (allTable) {
			engine.startTable(originalSource);
			// The main level is then tracked with a null source; originalSource stays available
			// for the engine and for skipping an empty table.
			source = null;
			initMainTableOutput(datasource);
		}
		int count = datasource != null ? datasource.getCount() : 0;
		if (count > 0) {
			resetProcessor(allTable, datasource);
			if (pm != null) {
				final String mySource = source;
				// With a progress monitor, the level runs inside a monitor Job, and mySource is
				// the final copy the anonymous class needs.
				pm.run(new Job() {
					public Object run() {
						outputOneTableLevel(datasource, mySource);
						return true;
					}
				});
			} else
				outputOneTableLevel(datasource, source);
		} else if (allTable) {
			deleteUnderlyingMainTable(datasource, originalSource);
			engine.finishTable();
		} else {
			deleteUnderlyingTable(datasource, source);
		}
		// Удаляем из passedDatasources, если понадобится добавим снова при следующем вызове
		if (allTable)
			passedDatasources.remove(MAIN_TABLE_KEY);
		// Filters are dropped after output so the next use of this datasource starts unfiltered.
		if(datasource!=null)
		datasource.removeAllFilters();
	}
	/**
	 * For each record, it first closes the previous segment: the footer is output with subtotals
	 * only, old totals advance and subtotals reset. It then re-outputs the header when needed,
	 * outputs this level's content, recursing into deeper sources, and rewinds the template.
	 * Aggregates are updated only after a record's rows. Example with segments A1, A2, B1: at B1
	 * the footer shows the subtotal of A1+A2, then B1 is added after its own content.
	 */
	private void outputOneTableLevel(Datasource datasource, String source) {
		boolean firstHeader = true;
		int headerBinding = getTemplateRowNumber();
		int contentStart = getTemplateRowNumber();
		int lastRowTemplate = getTemplateRowNumber();
		for (Datasource ds : datasource) {
			// Проверяем начало нового сегмента
			if (!firstHeader && source == null && sm.isNewSegmentStarted(ds)) {
				gm.group(ds);
				int footerRow = findOutRow(RowType.FOOTER);
				if (footerRow != -1) {
					// The footer is output out of sequence, so the template cursor is saved and
					// restored around it.
					int lastRowTemplateForSavedDS = getTemplateRowNumber();
					setTemplateRowNumber(footerRow);
					outputFooter(source, datasource, false);
					setTemplateRowNumber(lastRowTemplateForSavedDS);
					if (oldTotals != null) {
						for (OldTotal t : oldTotals)
							t.nextSegment();
					}
					if (subtotals != null)
						for (Total t : subtotals)
							t.reset();
				}
			}
			if (firstHeader || (source == null && sm.isNewSegmentStarted(ds))) {
				int currentRowTemplate = getTemplateRowNumber();
				// Для повторного заголовка возвращаемся к его строке в шаблоне
				if (firstHeader) {
					headerBinding = getTemplateRowNumber();
				} else {
					// Repeated headers are re-read from the row where the first header began, and
					// grouping state is reset for the new segment.
					setTemplateRowNumber(headerBinding);
					gm.reset();
				}
				outputHeader(source, new CompositeDatasource(ds, this.datasource));
				if (firstHeader) {
					contentStart = getTemplateRowNumber();
					lastRowTemplate = getTemplateRowNumber();
				} else
					setTemplateRowNumber(currentRowTemplate);
				if (pm != null)
					pm.setMessage("Формирование отчета");
				firstHeader = false;
			}
			passedDatasources.put(source, ds);
			if (source == null) {
				merger.sync(getTemplateRowNumber(), outputRowNumber());
				gm.group(ds);
				gm.storeGroupByPathValues(ds);
				sm.storeValues(ds);
			}
			// Stays while rows belong to this level. A content row of this source is output and
			// may be followed by a deeper source; a deeper-source row without content descends
			// directly.
			while (notLowerThanCurrentLevel(source)) {
				if (notChangedRowTypeOrSource(RowType.CONTENT, source)) {
					outputContent(ds, source);
					if (isSourceAscending(source))
						outputTable(ds, source);
					lastRowTemplate = getTemplateRowNumber();
				} else if (isSourceAscending(source)) {
					outputTable(ds, source);
					lastRowTemplate = getTemplateRowNumber();
				}
			}
			// Merges only when this record consumed at least one template row.
			if (source == null && getTemplateRowNumber() > contentStart) {
				merger.merge(getTemplateRowNumber() - 1, outputRowNumber() - 1);
			}
			// Rewinds to the first content row so the next record repeats the same template rows.
			setTemplateRowNumber(contentStart);
			// Прерывание построения пользователем
			if (pm != null) {
				if (pm.isTaskInterrupted()) {
					pm.close();
					interrupted = true;
					// On interruption the loop ends before this record's aggregates are updated.
					break;
				}
				pm.add();
			}
			calcAggregates(ds);
		}
		if (source == null)
			gm.group();
		// Continues from the row after the last content or nested table, where the level's footer
		// begins.
		setTemplateRowNumber(lastRowTemplate);
		passedDatasources.remove(source);
		skipEmptySeparatingRow(RowType.FOOTER);
		outputFooter(source, datasource, true);
	}
	private void calcAggregates(Datasource ds) {
		if (totals != null)
			for (Total t : totals)
				t.update(ds);
		if (subtotals != null)
			for (Total t : subtotals)
				t.update(ds);
		if (oldTotals != null)
			for (OldTotal t : oldTotals)
				if (t.notTheSameBasisValue(ds))
					t.update(ds);
	}
	/**
	 * Scans forward until a row of the wanted type with no source, or a SIMPLE or END_TAG row. A
	 * SIMPLE row directly followed by the wanted type counts as a separator. Example seeking
	 * FOOTER from content row 10: row 11 is SIMPLE and row 12 is FOOTER, so 12 is returned.
	 */
	private int findOutRow(RowType rowType) {
		int contentRow = -1;
		int tempRow = getTemplateRowNumber();
		RowType type = h.getRowType(tempRow);
		while ((type != rowType || h.getSource(tempRow) != null) && type != RowType.SIMPLE
				&& type != RowType.END_TAG) {
			type = h.getRowType(++tempRow);
		}
		if (type == rowType)
			contentRow = tempRow;
		else if (type == RowType.SIMPLE && h.getRowType(tempRow + 1) == rowType)
			contentRow = tempRow + 1;
		return contentRow;
	}
	private boolean notLowerThanCurrentLevel(String source) {
		String src = getSource();
		// At the main level any row qualifies until the bottom; nested levels accept rows whose
		// source text starts with theirs.
		return !isFooterOrBottomAchieved(source) && (source == null || (src != null && src.startsWith(source)));
	}
	private boolean isSourceAscending(String source) {
		String src = getSource();
		// True for a strictly deeper path such as "a.b" under "a"; at the main level any named
		// source is deeper.
		return ((src != null && (source == null || src.startsWith(source + "."))));
	}
	private void skipEmptySeparatingRow(RowType skippedRowType) {
		// Skips at most one SIMPLE row, and only when the next row has the given type.
		if (h.getRowType(getTemplateRowNumber()) == RowType.SIMPLE && h.getRowType(getTemplateRowNumber() + 1) == skippedRowType) {
			nextTemplateRow();
		}
	}
	/**
	 * For an empty nested source, the header, content and footer runs of that source are skipped,
	 * evaluating their expressions without output.
	 */
	protected void deleteUnderlyingTable(Datasource datasource, String source) {
		deleteConsecutiveRows(datasource, source, RowType.HEADER);
		deleteConsecutiveRows(datasource, source, RowType.CONTENT);
		deleteConsecutiveRows(datasource, source, RowType.FOOTER);
	}
	protected void deleteUnderlyingMainTable(Datasource datasource, String source) {
		int firstRow = getTemplateRowNumber();
		while (
		// строки таблицы, кроме начала другой таблицы
		(isTableRow() && (!isTableFirstRow() || source.equals(getSource()) && getTemplateRowNumber() == firstRow))
		// или разделительная строка перед содержимым или итогами
				|| ((getRowType() == RowType.SIMPLE) && (getType(getTemplateRowNumber() + 1) == RowType.CONTENT || getType(getTemplateRowNumber() + 1) == RowType.FOOTER))) {
			calculate(datasource);
			nextTemplateRow();
		}
	}
	private boolean isTableRow() {
		RowType type = getType(getTemplateRowNumber());
		return type == RowType.HEADER || type == RowType.CONTENT || type == RowType.FOOTER;
	}
	private void deleteConsecutiveRows(Datasource datasource, String source, RowType type) {
		RowType currentType = getRowType();
		String currentSource = getSource();
		// With a null source, every consecutive row of the type is consumed whatever its source.
		for (; type == currentType
				&& (source == null || source.equals(currentSource)); currentType = getRowType(), currentSource = getSource()) {
			calculate(datasource);
			nextTemplateRow();
		}
	}
	private RowType getRowType() {
		return getType(getTemplateRowNumber());
	}
	private RowType getType(int rowIndex) {
		return h.getRowType(rowIndex);
	}
	public String output() {
		build();
		// Returns whatever engine.open gives, or an empty string when interrupted or when opening
		// fails.
		return interrupted ? "" : finishEngine();
	}
	private String finishEngine() {
		try {
			return engine.open(templateName);
		} catch (IOException e) {
			Log.handleException(log, e, "Ошибка при открытии файла.");
		}
		return "";
	}
	// Каждая запись источника mainDatasource --- отдельный лист
	protected void build() {
		int datasourceCounter = 0;
		for (Iterator<Datasource> it = mainDatasource.iterator(); it.hasNext();) {
			this.datasource = it.next();
			int templateIndex = templateCorrespondence == null ? datasourceCounter : templateCorrespondence
					.get(datasourceCounter);
			// Index 0 keeps the handler built by the constructor; a positive index builds a
			// handler for that template.
			if (templateIndex > 0) {
				createTemplateHandler(((ExcelEngine) getEngine()).getWorkbook(), templateIndex);
			}
			buildSheet();
			// The sheet is renamed only after it has been built.
			if (sheetNames != null)
				setSheetName(sheetNames.get(datasourceCounter));
			if (interrupted)
				break;
			datasourceCounter++;
		}
		finishOutput();
	}
	private void setSheetName(String name) {
		this.engine.renameSheet(name);
	}
	protected void finishOutput() {
		removeRedudantSheets();
	}
	public void removeRedudantSheets() {
		if (engine instanceof ExcelEngine)
			((ExcelEngine) engine).finishOutput();
	}
	/**
	 * Header and footer segments are output with style cloning on and the main template with it
	 * off; the main handler is restored before its segment.
	 */
	protected void buildSheet() {
		createOutputSheet();
		resetCounters();
		TemplateHandler currentHandler = h;
		if (header != null) {
			setCurrentTemplateHandler(header);
			engine.setParam("clone-style", true);
			outputSegment();
		}
		setCurrentTemplateHandler(currentHandler);
		engine.setParam("clone-style", false);
		outputSegment();
		if (footer != null) {
			setCurrentTemplateHandler(footer);
			engine.setParam("clone-style", true);
			outputSegment();
		}
		engine.finishSheet();
	}
	private void outputSegment() {
		// Each segment starts with a fresh merger. Template rows missing from the sheet produce an
		// output row, which is created only when logic is not updating an existing row.
		if (h.begin()) {
			merger = new Merger(this);
			logic.setMerger(merger);
			while (true) {
				if (!h.notEnd())
					break;
				if (h.existsRow()) {
					RowType type = h.getCurrentRowType();
					toggleNoPageBreak();
					if (type == RowType.SIMPLE) {
						outputRowGroup(RowType.SIMPLE, getDatasource());
					} else if (type == RowType.HEADER) {
						outputTable();
						// Clearing gm lets the next HEADER row start a new main table.
						finishTableOutput();
					} else if (type == RowType.MATRIX) {
						new MatrixBuilder(this).output();
					} else if (type == RowType.SERVICE) {
						calculate(getDatasource());
						nextTemplateRow();
					} else if (type == RowType.BEGIN_TAG) {
						if (h.notEmptyRow())
							outputRowGroup(type, getDatasource());
						else
							nextTemplateRow();
					} else
						nextTemplateRow();
				} else {
					nextRow();
					if (logic.getRowToUpdate() == -1)
						engine.createRow(outputRowNumber());
				}
				if (interrupted)
					break;
			}
		}
	}
	private void finishTableOutput() {
		gm = null;
	}
	private boolean beforeMainTableOutput() {
		return gm == null;
	}
	private void resetCounters() {
		// Both cursors restart at 0 for every sheet.
		setTemplateRowNumber(0);
		setOutputRowNumber(0);
	}
	private void setOutputRowNumber(int i) {
		logic.setOutputRowNumber(i);
	}
	protected void createOutputSheet() {
		logic.createOutputSheet(mainDatasource);
	}
	private void extractTemplateName(String str) {
		File path = new File(str);
		// Every ".xls" occurrence in the file name is removed; the result is passed to
		// engine.open.
		templateName = path.getName().replace(".xls", "");
	}
	/**
	 * Writes the workbook under "report/excel/<timestamp>/" with the timestamp also in the file
	 * name, and returns it resolved against AppParams.dataDir(). Returns empty on interruption or
	 * a write error, and expects the engine result to be an HSSFWorkbook.
	 */
	public Optional<File> save(String fileName) {
		String now = DateUtil.getCurrentTimestampString();
		String fullFileName = fileName + "_" + now + ".xls";
		build();
		if (!interrupted) {
			String path = "report/excel/" + now + "/" + fullFileName;
			try {
				ExcelUtils.saveToFile(path, (HSSFWorkbook) engine.getResult());
				return Optional.of(new File(AppParams.dataDir(), path));
			} catch (IOException e) {
				Log.write(e);
			}
		}
		return Optional.empty();
	}
	public Datasource getDatasource() {
		return datasource;
	}
	/**
	 * resetProcessor copies the calculator into each new processor, so a calculator set here
	 * survives table starts.
	 */
	public void setCalc(FunctionCalculator c) {
		proc.setCalc(c);
	}
	/*****************************************************************************************************************************************************************************************************************************************************/
	// вычисляет выражения ячеек текущей строки шаблона без вывода
	private void calculate(Datasource datasource) {
		// With a null datasource nothing is evaluated.
		for (short col = 0; col < h.getColumnCount(); col++) {
			Object value = h.getCellValue(getTemplateRowNumber(), col);
			if (value instanceof String && containsTags((String) value) && datasource != null)
				getCellValue((String) value, datasource);
		}
	}
	/**
	 * Keeps the processor's and the engine's number formatting in step.
	 */
	public void setDecimalFormat(int precision, boolean compact) {
		proc.setDecimalFormat(precision, compact);
		engine.setDecimalFormat(precision, compact);
	}
	public TemplateHandler getTemplateHandler() {
		return h;
	}
	/**
	 * Records the output row where a source begins; startRows exists only for engines with
	 * feedback, matching the check here.
	 */
	public void markDatasourceStart(String source) {
		if (getEngine().supportsFeedback())
			startRows.put(source, outputRowNumber());
	}
	public ReportEngine getEngine() {
		return engine;
	}
	public int templateRowNumber() {
		return getTemplateRowNumber();
	}
	protected void setTemplateRow(int rowNumber) {
		setTemplateRowNumber(rowNumber);
	}
	public void keepCellSizes() {
		logic.keepCellSize();
	}
	private boolean isNoPageBreakEnd() {
		int row = getTemplateRowNumber();
		String keyword = h.getKeyword(row);
		// The marker may be a row keyword or an attribute, in English or Russian.
		return ("no_page_break_end".equals(keyword) || "БезРазрываКонец".equals(keyword))
				|| h.hasAttr(row, "no_page_break_end")
				|| h.hasAttr(row, "БезРазрываКонец");
	}
	private boolean isNoPageBreakBegin() {
		int row = getTemplateRowNumber();
		String keyword = h.getKeyword(row);
		return ("no_page_break_begin".equals(keyword) || "БезРазрываНачало".equals(keyword))
				|| h.hasAttr(row, "no_page_break_begin")
				|| h.hasAttr(row, "БезРазрываНачало");
	}
	private void toggleNoPageBreak() {
		// Begin is checked first, so a row marked both ways only begins a no-break block.
		if (isNoPageBreakBegin())
			engine.setNoPageBreakBegin();
		else if (isNoPageBreakEnd())
			engine.setNoPageBreakEnd();
	}
	/**
	 * Index i of the arguments names sheet i, replacing any names given in prefs.
	 */
	public void setSheetNames(String... strings) {
		sheetNames = Maps.newHashMap();
		for (int i = 0; i < strings.length; i++)
			sheetNames.put(i, strings[i]);
	}
}
