/*
 * Tracks template columns whose cells reference group-by paths and merges runs of equal values
 * vertically in the output. The constructor reads the paths and calls analyzeTemplate, which scans
 * the table content rows of the template and records, per path, the columns and rows that carry
 * it. During output, storeGroupByPathValues marks where a run of a value starts, and group
 * compares the next record's value with it. When the value changes, group merges the finished run
 * and sets its cell height. All per-run state lives in maps that reset allocates, and only when
 * analysis found grouped cells.
 */
package report.output;

import bl.calc.Tokenizer;
import bl.calc.tokens.PathToken;
import bl.calc.tokens.Token;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.util.CellRangeAddress;

import report.engine.Parameters;
import report.model.Datasource;

import util.Log;
import util.Parser;
import util.Util;

public class GroupManager
{

	/**
	 * Path to the template columns whose cells reference that path; it stays null when no cell
	 * matched, which turns group, storeGroupByPathValues and reset into no-ops.
	 */
	private Map<String, Collection<Integer>> pathToColumnsMap;
	/**
	 * Path to the template rows of its matching cells; a row is left out when an earlier cell in
	 * the same row failed to match that path.
	 */
	private Map<String, Collection<Integer>> pathToRowsMap;
	/**
	 * Keyed by column index, not row: the tallest merged-region height found at a grouped cell in
	 * that column, at least 1.
	 */
	private Map<Integer, Integer> rowHeights;
	/**
	 * Template row to the set of grouped columns in it, answered by isGroupped.
	 */
	private Map<Integer, Set<Integer>> groupMatrix; 

	/**
	 * Per path: the value of the current run, the output row where it began, and the template row
	 * at that moment.
	 */
	private Map<String, Object> pathValues; 
	private Map<String, Integer> startRows; 
	private Map<String, Integer> startTemplateRows; 
	private Set<Integer> alreadyOutputColumns; 
	private Set<Integer> alreadyOutputRows; 
	
	private ReportBuilder builder;
	
	public GroupManager(ReportBuilder builder, Parameters parameters)
	{
		this.builder = builder;
		List<String> list = parameters.getValues("group-by");
		if (list.isEmpty())
		{
			list = parameters.getValues("группироватьПо");
		}
		pathToColumnsMap = null;
		pathValues = null;
		groupMatrix = null;
		
		if (list != null && list.size() > 0)
		{
			rowHeights = new HashMap<Integer, Integer>();
			analyzeTemplate(list);
		}
		
		// Must follow analyzeTemplate, because reset allocates the run state only once
		// pathToColumnsMap exists.
		reset();
	}

	public void reset()
	{
		if (pathToColumnsMap != null)
	    {
			pathValues = Maps.newHashMap();
			startRows = Maps.newHashMap();
			startTemplateRows = Maps.newHashMap();
			alreadyOutputColumns = Sets.newHashSet();
			alreadyOutputRows = Sets.newHashSet();
		}
	    
	}
	
	/**
	 * Группировка сделана для случаев, когда в группировке 
	 * только объединение столбцов таблицы.
	 * Объединение столбцов отмечается в шаблонном отчете.
	 */
	public void group()
	{
		group(null);
	}
	
	/**
	 * Группировка сделана для случаев, когда в группировке 
	 * только объединение столбцов таблицы.
	 * Объединение столбцов отмечается в шаблонном отчете.
	 */
	public void group(Datasource dts)
	{
		if (pathToColumnsMap == null)
			return;
		
		if (alreadyOutputColumns.size() > 0)
			alreadyOutputColumns.clear();
		
		// A null dts compares every stored value with null, so each open run is checked for
		// closing. Example: startRow 5 and outputRowNumber 8 give lastRow 7, so rows 5 to 7 are
		// merged and a span of 3 is passed for the height.
		for (String path : pathToColumnsMap.keySet())
		{
			Object val = dts != null ? dts.getValue(path) : null; 
			Object pVal = pathValues.get(path);
			if (pVal != null)
			{
				if (Util.notEqual(pVal, val))
				{
					int startRow = startRows.get(path);
					int lastRow = builder.outputRowNumber() - 1;
					
					if (lastRow - startRow >= 0)
					{
						for (int column : pathToColumnsMap.get(path))
						{
							// A one-row run needs no merge, but a String value still gets its
							// height set with a span of 1.
							if (lastRow - startRow > 0)
							{
								int tRow = builder.templateRowNumber() - 1;
								builder.merge(column, column, startRow, lastRow, tRow); 
							}
							if (pVal instanceof String)
							{
								builder.getLogic().setCellHeight(
										builder.templateRowNumber(), 
										startRow, (short) column, (String)pVal, lastRow - startRow + 1, startTemplateRows.get(path), 0);
							}
						}
					}
					
					// On a change, the path's template rows are no longer reported as already
					// output; while the value repeats they are added so isRowAlreadyOutput returns
					// true for them.
					removeOutputRows(path);
				}
				else
					addOutputRows(path);
			}
		}
	}

	private void addOutputRows(String path)
	{
		if (pathToRowsMap != null && pathToRowsMap.containsKey(path))
		{
			for (int row : pathToRowsMap.get(path))
			{
				alreadyOutputRows.add(row);
			}
		}
	}

	private void removeOutputRows(String path)
	{
		if (pathToRowsMap != null && pathToRowsMap.containsKey(path))
		{
			for (int row : pathToRowsMap.get(path))
			{
				alreadyOutputRows.remove(row);
			}
		}
	}

	/**
	 * Сохранение значений, по которым осуществляется 
	 * группировка данных в отчете. Значения поступают из
	 * текущей записи датасорса.
	 * @param source - текущая запись датасорса.
	 */
	public void storeGroupByPathValues(Datasource source)
	{
		if (pathToColumnsMap == null)
			return;
		
		for (String path : pathToColumnsMap.keySet())
		{
			// Only a non-null value that differs from the stored one starts a new run; a null
			// value keeps the current run open.
			Object val = source.getValue(path); 
			if (val != null && Util.notEqual(val, pathValues.get(path)))
			{
				pathValues.put(path, val);
				startRows.put(path, builder.outputRowNumber());
				startTemplateRows.put(path, builder.templateRowNumber());
			}
		}
	}

	/**
	 * Анализ шаблона и инициализация сопоставления путей и ячеек
	 * для случаев группировки ячеек и взятия ячейки с 
	 * максимальным вложением если происходит вложение путей.
	 */
	private void analyzeTemplate(List<String> list)
	{
		// Skips forward to the first table content row, trying at most about 21 rows; the content
		// scan runs only while limit is still positive.
		int r = builder.templateRowNumber();
		int limit = 21;
		while (!builder.h.isTableContent(r))
		{
			r++;
			if (limit-- == 0)
				break;
		}
		
		if (limit > 0)
		while (builder.h.getRowType(r) == RowType.CONTENT)
		{
			boolean isNoGroup = false;
			for (int c = 0; c < builder.h.getColumnCount(); c++)
			{
				Object value = builder.h.getCellValue(r, c);
				if (value instanceof String)
				{
					Collection<Token> tokens = null;
					if (Parser.hasTags((String) value))
					{
						try
						{
							List<String> tc = Parser.extractTagContents((String) value);
							for (String tag : tc)
							{
								// Tags containing no_group() are left out, so a cell whose tags
								// all carry it has no tokens and is never grouped.
								if (tag != null && !tag.contains("no_group()"))
								{
									if (tokens == null)
										tokens = new ArrayList<Token>();
									tokens.addAll(Tokenizer.tokenize(tag));
								}
							}
						}
						catch (Exception e)
						{
							Log.handleException(ReportBuilder.log, e);
						}
					}
					
					if (tokens != null)
					for (String path : list)
					{
						boolean found = false;
						// A cell matches a path once some PathToken starts with it, but a later
						// non-matching PathToken clears the match. Path "a" matches tokens b.y,
						// a.x and does not match a.x, b.y.
						for (Token t : tokens)
						{
							if (t instanceof PathToken)
							{
								if (((String)t.getValue()).startsWith(path))
									found = true;
								else if (found)
								{
									found = false;
									break;
								}
							}
						}
						
						if (found)
						{
							if (pathToColumnsMap == null)
								pathToColumnsMap = new HashMap<String, Collection<Integer>>();
							if (pathToRowsMap == null)
								pathToRowsMap = new HashMap<String, Collection<Integer>>();
							if (groupMatrix == null)
								groupMatrix = new HashMap<Integer, Set<Integer>>();
							
							addCellToMap(pathToColumnsMap, path, c);
							addCellToGroupMatrix(r, c);
							
							// After a non-matching cell in this row, later matching cells still
							// register their column but no longer register the row.
							if (!isNoGroup)
								addCellToMap(pathToRowsMap, path, r);
							setupRowHeight(r, c);
						}
						else
						{
							// Undoes the column and row entries, which earlier cells may have
							// added for this path.
							removeCellFromMap(pathToColumnsMap, path, c);
							removeCellFromMap(pathToRowsMap, path, r);
							isNoGroup = true;
						}
					}
				}
			}
			r++;
		}
	}

	private void addCellToGroupMatrix(int row, int column)
	{
		Set<Integer> rs = groupMatrix.get(row);
		if (rs == null)
		{
			rs = new HashSet<Integer>();
			groupMatrix.put(row, rs);
		}
		if (!rs.contains(column))
			rs.add(column);
	}

	private void addCellToMap(Map<String, Collection<Integer>> map, String path, int cell)
	{
		Collection<Integer> list = map.get(path);
		if (list == null)
		{
			list = new ArrayList<Integer>();
			map.put(path, list);
		}
		if (!list.contains(cell))
			list.add(cell);
	}

	private void removeCellFromMap(Map<String, Collection<Integer>> map, String path, int cell)
	{
		if (map != null && map.containsKey(path) && map.get(path).contains(cell))
			map.get(path).remove((Object)cell);
	}

	private void setupRowHeight(int r, int c)
	{
		int h = 1;
		if (rowHeights.containsKey(c))
		{
			h = rowHeights.get(c);
		}
		
		// Only the first merged region starting exactly at (r, c) is considered; its row count
		// replaces h when larger.
		for(CellRangeAddress range : builder.h.getMergedRegions())
		{
			if (range.getFirstRow() == r && range.getFirstColumn() == c)
			{
				int hr = range.getLastRow() - range.getFirstRow() + 1;
			    h = hr > h ? hr : h;
			    break;
			}
		}

		rowHeights.put(c, h);
	}

	public boolean isColumnAlreadyOutput(int column)
	{
		return alreadyOutputColumns != null && alreadyOutputColumns.contains(column);
	}

	public boolean isRowAlreadyOutput(int row)
	{
		return alreadyOutputRows != null && alreadyOutputRows.contains(row);
	}
	
	public boolean isGroupped(int row, int column)
	{
		return groupMatrix != null && groupMatrix.containsKey(row) &&
							groupMatrix.get(row).contains(column);
	}
}
