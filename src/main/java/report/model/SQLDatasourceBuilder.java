/*
 * Scans the first sheet of an Excel report template row by row and gathers what one database query
 * needs: the schema object to read, the field paths to fetch, variable definitions, and the
 * ordering, grouping and folding paths. build() resets the source and path list and runs parse(),
 * then adds "id" as the last order key. It returns a plain SQL datasource, or a matrix datasource
 * when the template defines a "$row" or "$column" variable. The template handler's row type picks
 * which parsers run for each row.
 */
package report.model;

import bl.calc.FunctionCalculator;
import bl.calc.Postfixer;
import bl.calc.Processor;
import bl.calc.Tokenizer;
import bl.calc.Variable;
import bl.calc.tokens.DelimiterToken;
import bl.calc.tokens.FunctionToken;
import bl.calc.tokens.PathToken;
import bl.calc.tokens.Token;

import common.db.Conn;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;
import common.db.schema.util.PathUtils;

import filter.model.OldFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;

import report.engine.Parameters;
import report.engine.TemplateHandler;
import report.output.ExcelTemplateHandler;
import report.output.ReportBuilder;
import report.output.RowType;

import util.Log;
import util.Parser;

public class SQLDatasourceBuilder {

    /**
     * Sheet 0 of the workbook; the row numbers that templateHandler reports index into it.
     */
    private HSSFSheet sheet;
    
    //  walks through the rows of the template
    private TemplateHandler templateHandler;
    
    //  conditions
    private Collection<OldFilter> filters;
    
    //  object schema of our data source
    private ObjectSchema source;
    private Conn conn;
    
    //  paths of field that we should extract from database
    private List<String> paths = new ArrayList<>();
    /**
     * Variables whose definitions were found in template formulas, in the order found; "$row" and
     * "$column" are stored here as well as in their own fields.
     */
    private List<Variable> vars = new ArrayList<>();
    
    //  paths of field that we should order result set by them
    private List<String> orderByPaths = new ArrayList<String>();
    
    //  paths of field that we should group result set by them
    private List<String> groupByPaths = new ArrayList<String>();
    
    //  define SQL select should be distinct
    private boolean selectDistinct;
    
    //  "$row" variable, used to draw matrix
    private Variable row;

    //  "$column" variable, used to draw matrix
    private Variable column;

    //  paths of field that we should fold rows by them
    private List<String> foldByPaths = new ArrayList<String>();
    
    //  calculator to calculate formulas
    private FunctionCalculator calc;
    
    /**
     * Turns token lists into postfix order before Processor.searchVar looks for a variable
     * definition in them.
     */
    private Postfixer posfixer = new Postfixer();
	private Logger log = Logger.getLogger(SQLDatasourceBuilder.class);
		
    /**
     * Uses an already loaded workbook and keeps the calculator, which only the matrix datasource
     * receives; selectDistinct stays false.
     */
    public SQLDatasourceBuilder(HSSFWorkbook workbook, Conn conn,
			 Collection<OldFilter> filters, FunctionCalculator calc) {
    	sheet = workbook.getSheetAt(0);
    	this.conn = conn;

    	this.filters = filters;
    	this.calc = calc;
    	
    	templateHandler = new ExcelTemplateHandler(workbook);
    }

	public SQLDatasourceBuilder(String templatePath, Conn conn, Collection<OldFilter> filters) {
		this(templatePath, conn, filters, false);
	}
	
	/**
	 * Loads the workbook from the template path through ReportBuilder.loadTemplate; this
	 * constructor sets no calculator.
	 */
	public SQLDatasourceBuilder(String templatePath, Conn conn, Collection<OldFilter> filters, boolean selectDistinct) {
		HSSFWorkbook workbook = ReportBuilder.loadTemplate(templatePath, false);
		sheet = workbook.getSheetAt(0);
		this.conn = conn;

		this.filters = filters;
		this.selectDistinct = selectDistinct;
		
		templateHandler = new ExcelTemplateHandler(workbook);
	}

	public Datasource build() {
		// The source and path list are cleared so that parse() fills them afresh from the
		// template.
		source = null;
		paths = new ArrayList<String>();
		parse();
		
		// Added after parse, so "id" comes after every split-by, order-by and group-by path and
		// acts as the final tie-break.
		orderByPaths.add("id");

		// The matrix branch is taken when either variable was defined; the collected paths, vars
		// and order lists are not passed to it.
		if (row == null && column == null) {
			return new OldSQLDatasource(conn, source, paths, vars, filters, groupByPaths, foldByPaths, orderByPaths, selectDistinct);
		}
		else {
			return buildMatrixDatasource();
		}
	}

	/**
	 * If begin() returns false, nothing is parsed. Missing sheet rows are skipped, but the handler
	 * still advances past them. Header rows get both parameter parsing and formula scanning.
	 */
	private void parse() {
		if (templateHandler.begin()) {
			while(templateHandler.notEnd()) {
				HSSFRow row = sheet.getRow(templateHandler.getCurrentRowNumber());
				RowType currentRowType = templateHandler.getCurrentRowType();
				if (row != null) {
					if (currentRowType == RowType.HEADER) {
						parseTableHeader(row);
						parseTableHeaderAndContent(row);					
					}
					
					else if (currentRowType == RowType.CONTENT) {
						parseTableHeaderAndContent(row);
						parseCondition(row);
						parseBackgroundPatterns(row);
					}
					
					else if (currentRowType == RowType.MATRIX) {
						parseMatrix(row);
					}
					
					else {
						parseVars(row);
					}
				}
	
				templateHandler.nextRow();
			}
            
			// Fold-by paths are removed from the fetched paths only once all rows are read;
			// removeAll drops every occurrence.
			paths.removeAll(foldByPaths);
		}
	}
	
	/**
	 * Checks up to nine cells to the right of the template columns and stops at the first empty or
	 * non-string cell. For example, a column count of 5 checks cells 6 to 14. Every path in these
	 * formulas is fetched.
	 */
	private void parseBackgroundPatterns(HSSFRow row) {
        boolean stop = false;
        int i = 1;
        while (!stop && i < 10) {
            HSSFCell cell = row.getCell((short)(templateHandler.getColumnCount() + i++));
            if (cell != null && cell.getCellType() == CellType.STRING && !"".equals(cell.getRichStringCellValue().getString())) {
                Collection tokens = Tokenizer.parse(cell.getRichStringCellValue().getString());
                if (tokens != null) {
                	for(Token token : (Collection<Token>)tokens) {
                		if (token instanceof PathToken)
                			addPathToQuery((PathToken)token);
                	}
                }
            }
            else {
                stop = true;
            }
        }
    }

    /**
     * Paths used in the row's "condition" parameter must be fetched so the condition can be
     * evaluated on each record.
     */
    private void parseCondition(HSSFRow row) {
        Parameters params = templateHandler.getParameters(row.getRowNum());
        if (params != null && params.contains("condition") && !params.getValues("condition").isEmpty()) {
        	Collection tokens = Tokenizer.parse(params.getValue("condition"));
            if (tokens != null) {
            	for(Token token : (Collection<Token>)tokens) {
            		if (token instanceof PathToken)
            			addPathToQuery((PathToken)token);
            	}
            }
        }
    }

	/**
	 * Rows of any other type contribute only variable definitions; their paths are not added to
	 * the query.
	 */
	private void parseVars(HSSFRow row) {
		for (int i = 0; i < templateHandler.getColumnCount(); ++i) {
			HSSFCell cell = row.getCell((short)i);
			if (cell != null && Parser.hasTags(cell.getRichStringCellValue().getString())) {
				for (String s : Parser.extractTagContents(cell.getRichStringCellValue().getString())) {
					searchVarDefs(s);
				}
			}
		}
	}
    
	private void searchVarDefs(String formula) {
		searchVarDefs(Tokenizer.parse(formula));
	}

	/**
	 * Only a variable that has a definition is kept. A "$row" or "$column" variable is also
	 * remembered for the matrix branch.
	 */
	private void searchVarDefs(Collection<Token> tokens) {
		Variable var = Processor.searchVar(posfixer.postfix(tokens));
		if (var != null && var.getDefinition()!= null) {
			if ("$row".equals(var.getName())) {
				this.row = var;			
			}
			else if ("$column".equals(var.getName())) {
				this.column = var;
			}
			vars.add(var);
		}
	}
	
	/**
	 * Reads the source from the "source" or "name" attribute. The order keys become split-by paths
	 * first, then order-by paths, then group-by paths not already present. Group-by paths are also
	 * fetched, and fold-by adds "id" to the fetched paths.
	 */
	private void parseTableHeader(HSSFRow row) {
		Parameters params = templateHandler.getParameters(row.getRowNum());
		if (params.contains("name") || params.contains("source")) {
			String source = templateHandler.getAttrValue(row.getRowNum(), new String[] {"source", "name"});				
			this.source = DataSchema.self().getObject(source);
			
			//  result set is also ordered by the split-by fields
			if (params.contains("split-by")) {
				orderByPaths.addAll(params.getValues("split-by"));
			}
			
			// order data source by some fields
			if (params.contains("order-by")) {
				orderByPaths.addAll(params.getValues("order-by"));
			}
			
			//  group result set by some field
			if (params.contains("group-by")) {
				paths.addAll(params.getValues("group-by"));
				groupByPaths.addAll(params.getValues("group-by"));
				for (String path : params.getValues("group-by")) {
					if (!orderByPaths.contains(path)) {
						orderByPaths.add(path);
					}
				}
			}
			
			if (params.contains("fold-by")) {
				paths.add("id");
				foldByPaths.addAll(params.getValues("fold-by"));
			}
		}
	}

	/**
	 * Paths inside the arguments of sum or count are skipped, and parentheses are counted to find
	 * where the call ends. For "sum(a.b) + c", sum sets inside, "(" makes the count 1, a.b is
	 * skipped, ")" brings the count back to 0 and ends the call, and c is added. Any exception is
	 * logged for that cell, and parsing goes on with the next one.
	 */
	private void parseTableHeaderAndContent(HSSFRow row) {
		for (int i = 0; i < templateHandler.getColumnCount(); ++i) {
			HSSFCell cell = row.getCell((short)i);
			
			if (cell != null && Parser.hasTags(cell.getRichStringCellValue().getString())) {
				try {
				    String string = cell.getRichStringCellValue().getString();
					for (String s : Parser.extractTagContents(string)) {
						Collection tokens = Tokenizer.tokenize(s);
						
						if (tokens != null) {
							boolean inside = false;
							int count = 0;
							for (Token token : (Collection<Token>)tokens) {
								
								//  aggregate function, paths in its arguments are skipped
								if (token instanceof FunctionToken && isAggregate((String)token.getValue())) {
									inside = true;
								}
								
								//  inside of function
								else if (inside && token instanceof DelimiterToken
                                        && "(".equals(token.getValue())) {
									++count;
								}
								
								//  inside of function
								else if (inside && token instanceof DelimiterToken
                                        && ")".equals(token.getValue())) {
									--count;
									if (count == 0) {
										inside = false;
									}
								}
								
								//  outside functions
								else if (!inside && token instanceof PathToken) {
									addPathToQuery((PathToken)token);
								}
							}
						
							//  look for variable definitions
							searchVarDefs(tokens);
						}
					}
				
				} catch (Exception e) {
					Log.handleException(log, e);
				}
			}
		}
	}

	/**
	 * A path is added only once; when it contains a selector, the selector paths of its nodes are
	 * added first.
	 */
	private void addPathToQuery(PathToken token) {
		String path = (String)token.getValue();
		if (PathUtils.containsSelector(path)) {
			extractSelectorAndAddToQuery(path);
		}
				
		if (!paths.contains(path)) {
			paths.add(path);
		}
	}
	
	/**
	 * Only "sum" and "count" are treated as aggregates.
	 */
	private boolean isAggregate(String value) {
		return "sum".equals(value) || "count".equals(value);
	}
	
	//  adds the selector paths of the nodes along the path, so they are fetched in the same query
	private void extractSelectorAndAddToQuery(String path) {
		//  we should extract all selectors for path
		String curPath = null, nextPath = path;
		// Grows curPath one node at a time until it equals the whole path. For "a.b.c", curPath
		// becomes "a", then "a.b", then "a.b.c", while nextPath becomes "b.c", then "c". It relies
		// on source having been set by an earlier header or matrix row.
		while (!path.equals(curPath)) {
	    	if (curPath == null) {
		        curPath = PathUtils.firstNode(path);
	    	}
			else{
		        curPath = curPath + "." + PathUtils.firstNode(nextPath);
			}
	    	
	    	if (!path.equals(curPath)) {
	    		// Skipped for the full path, because there is no remainder after it.
	    		nextPath = path.substring(curPath.length() + 1);
	    	}
	    	
	    	//  current node contains a selector, so its field's selector path is added too
	        if (PathUtils.containsSelector(PathUtils.lastNode(curPath))) {
				FieldSchema field = source.getFieldByPath(curPath);
				if (field != null && field.getSelector() != null) {
					// The selector is placed next to the field's own node. With curPath "a.b" and
					// selector "s" this gives "a.s"; a top-level node gives just "s".
					String subpath = PathUtils.isMultiNode(curPath)? PathUtils.subpathWithoutLast(curPath) + "." : "";
					subpath += field.getSelector();
					if (!paths.contains(subpath)) {
						paths.add(subpath);
					}
				}
			}
        }
	}
	
	/**
	 * Matrix rows may change the source through DataSchema.get. Every path in their tags is
	 * fetched, with no skipping of aggregate arguments and no selector expansion.
	 */
	private void parseMatrix(HSSFRow row) {
		Parameters params = templateHandler.getParameters(row.getRowNum());
		if (params.contains("source")) {
			source = DataSchema.get(params.getValue("source"));
		}
		for (int i = 0; i < templateHandler.getColumnCount(); ++i) {
			HSSFCell cell = row.getCell((short)i);
			if (cell != null && Parser.hasTags(cell.getRichStringCellValue().getString())) {
				for (String s : Parser.extractTagContents(cell.getRichStringCellValue().getString())) {
					searchVarDefs(s);
					for (Token token : Tokenizer.parse(s)) {
						if (token instanceof PathToken && !paths.contains((String)token.getValue())) {
							paths.add((String)token.getValue());
						}
					}
				}
			}
		}
	}
	
    /**
     * The matrix datasource is built from the two variables, the source and the calculator, then
     * loaded by MatrixDatasourceBuilder with the filters and connection.
     */
    private Datasource buildMatrixDatasource() {
        OldMatrixDatasource dataSource = new OldMatrixDatasource(row, column, source, calc);
        MatrixDatasourceBuilder matrixDataSourceBuilder = new MatrixDatasourceBuilder(dataSource, filters, conn);
        matrixDataSourceBuilder.load();
        return dataSource;
    }
}
