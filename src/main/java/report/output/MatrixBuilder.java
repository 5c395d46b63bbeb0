/*
 * Writes a matrix datasource section of a report: fixed template cells plus one horizontal block
 * whose columns come from the datasource. output takes the source named in the template row
 * parameters, with main as the default. It then replays the consecutive MATRIX template rows once
 * per datasource group, classifying each row as GROUP, HEADER, ROW or FOOTER. The header expands
 * the single column-referencing cell into one output column per datasource column and stores the
 * start and extra count in dynamicColumns. Content and footer rows then use these, through
 * translateColumn, to shift every later fixed column right. The builder's processor variables
 * $row, $column and $value carry the current datasource position into cell expressions.
 */
package report.output;

import bl.calc.Processor;
import bl.calc.tokens.FunctionToken;
import bl.calc.tokens.Token;
import bl.calc.tokens.VarToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.util.CellRangeAddress;

import report.calc.MatrixFunctionProvider;
import report.engine.Parameters;
import report.engine.TemplateHandler;
import report.model.Datasource;
import report.model.MatrixDatasource;
import report.output.builder.SwingBuilder;
import report.output.util.Merger;

import util.Parser;
import util.Util;

public class MatrixBuilder 
{
	/**
	 * Kinds of matrix template rows, each routed to its own output method.
	 */
	public enum MatrixRowType { GROUP, HEADER, ROW, FOOTER; }
	
	static class DynamicColumns
	{
		int startColumn;
		int count;
		
		public DynamicColumns(int startColumn, int count)
		{
			this.startColumn = startColumn;
			this.count = count;
		}
	}
	
	private String tableClass = "";
	private boolean insideHeader, insideFooter;
	private boolean rowPassed;
	
	private Map<Integer, MatrixRowType> typeCache = new HashMap<Integer, MatrixRowType>();
	
	/**
	 * startColumn starts at Integer.MAX_VALUE, so translateColumn shifts nothing until a header
	 * defines the dynamic block; count is the number of columns beyond the first.
	 */
	DynamicColumns dynamicColumns = new DynamicColumns(Integer.MAX_VALUE, 0);
	
	ReportBuilder builder;
	TemplateHandler handler;
	Merger merger;
	MatrixGroupManager groupManager;
	Datasource datasource;
	MatrixDatasource matrixDatasource;

    public MatrixBuilder(ReportBuilder builder)
	{
		this.builder = builder;
		this.handler = builder.h;
		this.groupManager = new MatrixGroupManager(builder);
		this.merger = builder.merger;
		this.datasource = builder.getDatasource();
		
		// Registers $row and $column as datasource variables so cell expressions can read them
		// before output sets their values.
		builder.proc.addDatasourceVar("$row");
		builder.proc.addDatasourceVar("$column");
	}
	
    
    /**
     * Формирует вставку для матричного набора данных.
     */
	public void output()
	{
		Parameters params = handler.getParameters(builder.templateRowNumber());
		String dsName = "main";
		if (params.contains("source"))
			dsName = params.getValue("source");
		if (handler.hasAttr("class"))
			tableClass = handler.getAttrValue("class");
		
		matrixDatasource = (MatrixDatasource) datasource.getDatasource(dsName);
		matrixDatasource.reset();
		
		groupManager.analyzeTemplate(builder.templateRowNumber());

		builder.markDatasourceStart(dsName);
		builder.proc.setCalc(new MatrixFunctionProvider(matrixDatasource));
		builder.proc.addCalc(builder);
		
		int start = builder.templateRowNumber();
		// Every group restarts at the same template row. Rows whose condition fails are skipped
		// with nextTemplateRow and produce no output.
		while (matrixDatasource.nextGroup())
		{
			builder.setTemplateRow(start);
			
			MatrixRowType lastMatrixType = null;
			rowPassed = false;
			while (handler.getRowType(builder.templateRowNumber()) == RowType.MATRIX)
			{
				if (builder.conditionChecked(matrixDatasource))
				{
					MatrixRowType mrt = getMatrixRowType();
					// A row with no type falls back to FOOTER after a ROW, and to GROUP otherwise.
					if (mrt == null)
					{
						if (lastMatrixType == MatrixRowType.ROW)
							mrt = MatrixRowType.FOOTER;
						else
							mrt = MatrixRowType.GROUP;
					}
					
					lastMatrixType = mrt;
					
					output(mrt);
					builder.nextRow();
				}
				else
					builder.nextTemplateRow();
			}
			
			if (insideFooter)
				builder.engine.finishTableFooter();
			builder.engine.finishTable();
		}
	}
	
	private void output(MatrixRowType type)
	{
		if (type == MatrixRowType.GROUP)
		{
			outputGroup();
		}
		else if (type == MatrixRowType.HEADER)
		{
			outputHeader();
		}
		else if (type == MatrixRowType.ROW)
		{
			outputContent();
		} 
		else if (type == MatrixRowType.FOOTER)
		{
			outputFooter();
		}
	}
	
	private MatrixRowType getMatrixRowType()
	{
		// Cached per template row, so later groups reuse the first classification without running
		// getCellType again.
		if (typeCache.containsKey(builder.templateRowNumber()))
			return typeCache.get(builder.templateRowNumber());
		
		MatrixRowType type = null;
		for (int i = 0; i < handler.getColumnCount(); i++)
		{
			type = getCellType(builder.templateRowNumber(), i);
			if (type != null)
				break;
		}
		typeCache.put(builder.templateRowNumber(), type);
		return type;
	}
	
	private MatrixRowType getCellType(int row, int column)
	{
		MatrixRowType type = null;
		
		boolean passColumn = false;
		boolean passRow = false;
		
		Object value = handler.getCellValue(row, column);
		if (value instanceof String)
		{
			if (builder.containsTags((String)value))
			{
				List<String> tags = Parser.extractTagContents((String)value);
				for (String tag : tags)
				{
					// The regex accepts column or row followed by at most one character and then a
					// parenthesis, such as column( or column1(.
					passColumn |= tag.contains("$column") || tag.matches(".*column.?\\(.*\\).*");
					passRow |= tag.contains("$row") || tag.matches(".*row.?\\(.*\\).*");
				}
			}	
			
			// A column-only reference makes a HEADER. The first row reference in a group makes the
			// ROW, and any text cell after that makes a FOOTER. A text cell before any ROW yields
			// null, so the next column is tried.
			if (passColumn && !passRow)
				type = MatrixRowType.HEADER;
			else if (passRow && !rowPassed)
			{
				type = MatrixRowType.ROW;
				rowPassed = true;
			} 
			else if (rowPassed)
				type = MatrixRowType.FOOTER;
		}
		
		return type;
	}
	
	private Token getColumnRef(int column)
	{
		Token columnRef = null;
		
		Object value = handler.getCellValue(builder.templateRowNumber(), column);
		if (value instanceof String)
		{
			List<String> tags = Parser.extractTagContents((String)value);
			// The break leaves only the token loop; a later tag with a column reference overrides
			// an earlier one.
			for (String tag : tags)
			{
				Collection<Token> tokens = Processor.invert(tag);
				for (Token token : tokens)
				{
					if (token instanceof VarToken && "column".equals( ((VarToken)token).getName() ))
					{
						columnRef = token;
						break;
					}
					
					if (token instanceof FunctionToken && "column".equals( ((FunctionToken)token).getName() ))
					{
						columnRef = token;
						break;
					}
				}
			}
		}
		
		return columnRef;
	}
	
	/**
	 * Процедура вывода заголовка
	 * группировки матричной выборки.
	 */
	private void outputGroup()
	{
		insideHeader = false;
		createRow();
		for (int i = 0; i < handler.getColumnCount(); i++)
		{
			builder.outputCell(builder.templateRowNumber(), builder.outputRowNumber(), i, i, matrixDatasource);
		}
		mergeAndSetHeight();
	}
	
	
	/**
	 * Вывод заголовка  
	 * В строке заголовка ожидается наличие
	 * только одной ячейки помеченной тегом набора данных
	 * по колонкам (функция column).
	 */
	public void outputHeader()
	{
		List<Integer> widthList = new ArrayList<Integer>();
		// In Swing table mode, cells become table columns through createColumn instead of written
		// output cells.
		boolean tableMode = builder instanceof SwingBuilder && ((SwingBuilder)builder).isTableMode();
		
		// The table and its header start only with the first header row of a group.
		if (!insideHeader)
		{
			builder.engine.startTable(tableClass);
			builder.engine.startTableHeader();
			insideHeader = true;
		}
		if (!tableMode)
		    createRow();
		matrixDatasource.beforeFirstColumn();
		for (int i = 0; i < handler.getColumnCount(); i++)
		{
			Token ref = getColumnRef(i);
			if (ref != null)
			{
				dynamicColumns.startColumn = i; 
				dynamicColumns.count = 0;
				
				int height = 1;
				// A dynamic header cell merged downward is replayed for each of its template rows
				// below, per generated column.
				CellRangeAddress mr = merger.getMaxRegion(builder.templateRowNumber(), dynamicColumns.startColumn);
				if (mr != null)
					height = mr.getLastRow() - mr.getFirstRow() + 1;

				int j =0;
				Object lastValue = null;
				int firstColumn = i;
				// Output stops at column index 255 even if the datasource has more columns.
				while (matrixDatasource.nextColumn() && i + j < 256)
				{
					builder.proc.setVar("$column", matrixDatasource.getValue("$column"));
					if (tableMode)
					{
						String colName = "";
						if (handler.notEmptyCell(builder.templateRowNumber(), i))
						{
							Object value = handler.getCellValue(builder.templateRowNumber(), i);
							Object rsl = null;
							if (value instanceof String)
							{
								rsl = builder.containsTags((String)value) ?
										builder.getCellValue((String)value, matrixDatasource) :
											 value;
							}
							colName = Processor.toString(rsl);
						}
						((SwingBuilder)builder).getEngine().createColumn(colName);
					}
					else
					{
						builder.outputCell(builder.templateRowNumber(), builder.outputRowNumber(), i, i + j, matrixDatasource);
						// Consecutive equal header values are merged horizontally. With i = 2 and
						// values A, B, B, the second value closes the run at column 2. The loop
						// then ends with firstColumn 3 below i + j - 1 = 4, so columns 3 to 4 are
						// merged after the loop.
						if (!Util.equal(lastValue, builder.getLogic().getLastOutputValue()))
						{
							if (j > 0)
								builder.merge(firstColumn, i + j - 1, builder.outputRowNumber(), builder.outputRowNumber(), builder.templateRowNumber());
							lastValue = builder.getLogic().getLastOutputValue();
							firstColumn = i + j;
						}
					    for (int k = 1; k < height; k++)
					    {
					    	builder.engine.createRow(builder.outputRowNumber() + k);
					    	builder.outputCell(builder.templateRowNumber() + k, builder.outputRowNumber() + k, i, i+j, matrixDatasource);
					    }
					}
						
					// Widths are collected in output order, so list index i is the output column
					// that setColumnWidth receives.
					widthList.add(handler.getColumnWidth(i));
					// Each column after the first copies the template merged regions and adds one
					// to count; three datasource columns leave count at 2.
					if (j != 0)
					{	
						merger.copyAndInsertRegions(builder.templateRowNumber(), dynamicColumns.startColumn);
						dynamicColumns.count++;
					}
					
					j++;
				}
				if (firstColumn < i + j - 1)
				{
				    builder.merge(firstColumn, i + j - 1, builder.outputRowNumber(), builder.outputRowNumber(), builder.templateRowNumber());
				}
			}
			else
			{
				if (tableMode)
				{
					Object rsl = handler.getCellValue(builder.templateRowNumber(), i);
					((SwingBuilder)builder).getEngine().createColumn(rsl.toString());
				}
				else
				{
				    builder.outputCell(builder.templateRowNumber(), builder.outputRowNumber(), i, translateColumn(i), matrixDatasource);
				}
				widthList.add(handler.getColumnWidth(i));
			}
		}
		if (!tableMode)
		    merger.merge(builder.templateRowNumber(), builder.outputRowNumber(), dynamicColumns.startColumn, dynamicColumns.count);
		for (int i = 0; i < widthList.size(); i++)
		{
			builder.engine.setColumnWidth(i, widthList.get(i), true);
		}
	}

	private void createRow()
	{
		builder.getEngine().createRow(builder.outputRowNumber());
	}
	
	private void outputContent()
	{
		boolean first = true;
		// The first content row closes the open header section.
		if (insideHeader)
		{
			builder.engine.finishTableHeader();
			insideHeader = false;
		}
		while (matrixDatasource.nextRow())
		{
			builder.proc.setVar("$row", matrixDatasource.getValue("$row"));
			// The first row uses the output row already positioned by the caller; each later one
			// advances first, since output's nextRow advances only once after this method returns.
			if (!first)
			{
				builder.nextOutputRow();
			}
			createRow();
			outputRow();
			if (first)
				first = false;
		}
		// After at least one row, each fixed column outside the dynamic block is passed to
		// groupManager with the row just past the last output row.
		if (!first)
		{
			for (int i = 0; i < handler.getColumnCount(); i++)
			{
				if (i < dynamicColumns.startColumn || i > dynamicColumns.startColumn + dynamicColumns.count)
				{
					groupManager.group(builder.outputRowNumber() + 1, builder.templateRowNumber(), i);
				}
			}
		}
	}

	private void outputFooter()
	{
		if (!insideFooter)
		{
			builder.engine.startTableFooter();
			insideFooter = true;
		}
		createRow();
		outputRow();
	}
	
	private void outputRow()
	{
		matrixDatasource.beforeFirstColumn();
		
		for (int i = 0; i < handler.getColumnCount(); i++)
		{
			if (i == dynamicColumns.startColumn)
			{
				int j = 0;
				while (matrixDatasource.nextColumn() && i + j < 256)
				{
					// $value takes the value at index 0 of the current row and column cell before
					// that column's template cell is evaluated.
					builder.proc.setVar("$value", matrixDatasource.getCellValue(0));
					builder.outputCell(builder.templateRowNumber(), builder.outputRowNumber(), i, i + j, matrixDatasource);
					j++;
				}
			}
			else
			{
				builder.outputCell(builder.templateRowNumber(), builder.outputRowNumber(), i, translateColumn(i), matrixDatasource);
				// Feeds each fixed cell's last output value to groupManager for vertical grouping.
				groupManager.group(builder.outputRowNumber(), builder.templateRowNumber(), i, builder.getLogic().getLastOutputValue());
			}
		}

		mergeAndSetHeight();
	}
	
	private void mergeAndSetHeight()
	{
		merger.merge(builder.templateRowNumber(), builder.outputRowNumber(), dynamicColumns.startColumn, dynamicColumns.count);
		setRowHeight();
	}

	private void setRowHeight()
	{
		Collection<CellRangeAddress> spans = merger.getSpans(builder.templateRowNumber());
		if (!spans.isEmpty())
		{
			for (CellRangeAddress range : spans)
			{
				// Only spans whose last template column is the dynamic start column are widened.
				// Their width is the first cell plus the dynamic cell times count: 100 + 40 × 2 =
				// 180.
				if (range.getLastColumn() == dynamicColumns.startColumn)
				{
					OutputCell oCell = null;
					for (OutputCell cell : builder.getLogic().getCellsToSetHeight())
					{
						if (cell.column == range.getFirstColumn())
						{
							oCell = cell;
							break;
						}
					}
					if (oCell != null)
					{
						int w1 = handler.getCellWidth(builder.templateRowNumber(), range.getFirstColumn()); 
						int w2 = handler.getCellWidth(builder.templateRowNumber(), dynamicColumns.startColumn);
						builder.getLogic().setCellHeight(builder.templateRowNumber(), builder.outputRowNumber(), 
								range.getFirstColumn(), oCell.value, 0, 0, w1 + w2 * dynamicColumns.count);
					}
				}
			}	
		}
	}

	private int translateColumn(int column)
	{
		// With startColumn 2 and count 2, template column 5 is written to output column 7; columns
		// up to the start stay in place.
		return column > dynamicColumns.startColumn ? column + dynamicColumns.count : column;
	}
	
}
