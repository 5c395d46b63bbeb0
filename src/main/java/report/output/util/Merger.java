/*
 * Replays a template's merged regions onto the output. Regions are indexed by their last and first
 * template rows, and sync records the latest output row for each template row. When merge reaches
 * a region's last row after its first row was written, the builder merges the matching output
 * rows. The indexes also answer full-width, paragraph and region-origin queries, and
 * copyAndInsertRegions shifts regions when a column is inserted.
 */
package report.output.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.util.CellRangeAddress;

import report.output.ReportBuilder;

public class Merger {
	private Map<Integer, List<CellRangeAddress>> upperBoundaries = new HashMap<Integer, List<CellRangeAddress>>();
	private Map<Integer, List<CellRangeAddress>> lowerBoundaries = new HashMap<Integer, List<CellRangeAddress>>();
	/**
	 * Overwritten on each call, so a repeated template row maps to its most recent output row.
	 */
	private Map<Integer, Integer> templateToOutput = new HashMap<Integer, Integer>();
	private ReportBuilder builder;
	/**
	 * Caches only positive full-width answers; misses are recomputed each time.
	 */
	private Set<Integer> fullWidthMerged = new HashSet<Integer>();

	public Merger(ReportBuilder builder) {
		this.builder = builder;
		initRegions();
	}

	private void initRegions() {
		for (CellRangeAddress range : builder.h.getMergedRegions()) {
			addRegion(range);
		}
	}

	private void addRegion(CellRangeAddress range) {
		List<CellRangeAddress> list = lowerBoundaries.get(range.getLastRow());
		if (list == null) {
			list = new ArrayList<CellRangeAddress>();
			lowerBoundaries.put(range.getLastRow(), list);
		}
		list.add(range);
		List<CellRangeAddress> list2 = upperBoundaries.get(range.getFirstRow());
		if (list2 == null) {
			list2 = new ArrayList<CellRangeAddress>();
			upperBoundaries.put(range.getFirstRow(), list2);
		}
		list2.add(range);
	}

	public void sync(int templateRowIndex, int outputRowIndex) {
		templateToOutput.put(templateRowIndex, outputRowIndex);
	}

	public void merge(int templateRowIndex, int outputRowIndex) {
		merge(templateRowIndex, outputRowIndex, -1, 0);
	}

	public void merge(int templateRow, int outputRow, int column, int shift) {
		sync(templateRow, outputRow);
		if (lowerBoundaries.containsKey(templateRow)) {
			for (CellRangeAddress range : lowerBoundaries.get(templateRow)) {
				if (templateToOutput.containsKey(range.getFirstRow())) {
					int firstColumn = range.getFirstColumn();
					int lastColumn = range.getLastColumn();
					// Example: for a region spanning rows 3-5 and columns 1-2, with row 3 written
					// at output 10 and row 5 at 14, the call is merge(1, 2, 10, 14, 3); with
					// column 2 and shift 3 the last column becomes 5.
					if (column != -1 && column == lastColumn) {
						lastColumn += shift;
					}
					int firstOutputRow = templateToOutput.get(range.getFirstRow());
					builder.merge(firstColumn, lastColumn, firstOutputRow, outputRow, range.getFirstRow());
				}
			}
		}
	}

	public Collection<CellRangeAddress> getSpans(int row) {
		Collection<CellRangeAddress> result = Collections.emptyList();
		if (lowerBoundaries.containsKey(row)) {
			// The stored list itself is returned, not a copy.
			result = lowerBoundaries.get(row);
		}
		return result;
	}

	public void copyAndInsertRegions(int insertedRow, int insertedColumn) {
		List<CellRangeAddress> newRanges = new ArrayList<CellRangeAddress>();
		Iterator<CellRangeAddress> iterator = builder.h.getMergedRegions().iterator();
		while (iterator.hasNext()) {
			CellRangeAddress cr = iterator.next();
			// For regions starting at or below insertedRow, a single-column region exactly at
			// insertedColumn gets a copy that stays in place and is indexed here. Every such
			// region at or right of that column moves one column right.
			if (cr.getFirstRow() >= insertedRow) {
				if (cr.getFirstColumn() == insertedColumn && cr.getLastColumn() == insertedColumn) {
					newRanges.add(new CellRangeAddress(cr.getFirstRow(), cr.getLastRow(), cr.getFirstColumn(), cr.getLastColumn()));
				}
				if (cr.getFirstColumn() >= insertedColumn) {
					cr.setFirstColumn(cr.getFirstColumn() + 1);
					cr.setLastColumn(cr.getLastColumn() + 1);
				}
			}
		}
		for (CellRangeAddress cr : newRanges) {
			addRegion(cr);
		}
	}

	public CellRangeAddress getMaxRegion(int row, int column) {
		CellRangeAddress result = null;
		for (CellRangeAddress r : builder.h.getMergedRegions()) {
			if (r.getFirstColumn() == column && r.getFirstRow() == row) {
				if (result != null) {
					// Both regions share the first row, so this picks the tallest; ties keep the
					// first one found, and null means no region starts there.
					if (r.getLastRow() - r.getFirstRow() > result.getLastRow() - r.getFirstRow()) {
						result = r;
					}
				}
				else {
					result = r;
				}
			}
		}
		return result;
	}

	public boolean isFullWidthMerged(int row) {
		return isMerged(row, 0);
	}

	public boolean isParagraphRow(int row) {
		return isMerged(row, 1);
	}

	private boolean isMerged(int row, int begin) {
		if (begin == 0 && fullWidthMerged.contains(row)) {
			return true;
		}
		boolean isMerged = false;
		if (lowerBoundaries.containsKey(row)) {
			for (CellRangeAddress cr : lowerBoundaries.get(row)) {
				// Only regions ending at this row count, and they must span from begin to the
				// template's last column; begin 0 means full width, begin 1 a paragraph.
				if (cr.getFirstColumn() == begin && cr.getLastColumn() == builder.getTemplateHandler().getColumnCount() - 1) {
					isMerged = true;
					break;
				}
			}
		}
		if (begin == 0 && isMerged) {
			fullWidthMerged.add(row);
		}
		return isMerged;
	}

	public boolean isRegionSource(int row, int column) {
		// True when some region has its top-left corner at this row and column.
		if (upperBoundaries.containsKey(row)) {
			boolean result = false;
			for (CellRangeAddress cr : upperBoundaries.get(row)) {
				if (cr.getFirstColumn() == column) {
					result = true;
					break;
				}
			}
			return result;
		}
		return false;
	}
}
