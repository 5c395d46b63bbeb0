/*
 * Renders a report template into a Swing table. createOutputSheet sets up the columns, their
 * titles and their widths. outputRow then sends each template row through the engine, and
 * calculate places references, links, hyperlinks, checkboxes and statuses at the current output
 * cell. In table mode, rows other than content, footer and matrix rows are only counted in
 * skippedRows, and getOutputRowNumber subtracts that count so the table rows stay contiguous.
 * createOutputSheet has to run before the rows, because it resets the output row number and the
 * skip counter.
 */
package report.logic;

import beans.Hyperlink;
import beans.table2.XTable;

import bl.calc.tokens.FunctionToken;
import bl.calc.tokens.PathToken;
import bl.calc.tokens.StringToken;
import bl.calc.tokens.Token;

import com.google.common.collect.ImmutableSet;

import common.db.Conn;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import report.engine.SwingEngine;
import report.model.Datasource;
import report.output.RowType;

import util.Parser;

public class SwingLogic extends ReportLogic {

	/**
	 * When set, a header or matrix row of the template decides the columns, and outputRow emits
	 * only content, footer and matrix rows.
	 */
	private boolean tableMode;
	/**
	 * Counts template rows not emitted since the sheet was created; for example, outputRowNumber 5
	 * with 2 skipped rows gives output row 3.
	 */
	private int skippedRows;

	public void createOutputSheet(Datasource ds) {
		XTable view = getEngine().view;
		view.getModel().setDeferredUpdating(true);
		// A value of -1 means a whole new sheet; otherwise the existing view is kept and only the
		// matching row is refreshed.
		if (rowToUpdate == -1) // create a sheet
			view.reset();
		int headersRow = -1;
		boolean merge = false;
		if (tableMode) {
			// Looks for the first header or matrix row among template rows 1 to 49; a matrix row
			// sets merge, which skips titles and widths here.
			for (int r = 1; r < 50; r++) {
				RowType type = h.getRowType(r);
				if (type == RowType.HEADER || type == RowType.MATRIX) {
					headersRow = r;
					merge = type == RowType.MATRIX;
					break;
				}
			}
			if (headersRow != -1 && !merge)
				for (int i = 0, j = 0; i < h.getColumnCount(); i++, j++) {
					if (excludedColumns != null && excludedColumns.contains(i))
						continue;
					String title = String.valueOf(j + 1);
					Object obj   = h.getCellValue(headersRow, i);
					// A non-empty string becomes the title; tagged text is evaluated against ds
					// and used only if the result is a String.
					if (obj instanceof String && !"".equals(obj)) {
						String content = (String) obj;
						if (containsTags(content)) {
							Object value = getCellValue(content, ds);
							if (value instanceof String)
								title = (String) value;
						} else title = content;
					}
					getEngine().createColumn(title);
				}
		}
		// Without a header row, or outside table mode, columns are titled by template column
		// number.
		if (headersRow == -1)
			for (int i = 0, j = 0; i < h.getColumnCount(); i++) {
				if (excludedColumns == null || !excludedColumns.contains(i))
					view.getModel().addColumn(String.valueOf(j + 1));
				j++;
			}

		if (!merge) {
			for (int i = 0, j = 0; i < h.getColumnCount(); i++) {
				if (excludedColumns == null || !excludedColumns.contains(i)) {
					// Converts the width of the template's first row by dividing by 36.56, so 3656
					// gives 100.
					int width = (int)(h.getCellWidth(0, (short) i) / 36.56);
					view.getColumnModel().getColumn(j).setPreferredWidth(width);
				}
				j++;
			}
		}
		// Ends the deferred batch, so the column changes above reach the model together.
		view.getModel().setDeferredUpdating(false);
		try {
			engine.createSheet();
		} catch (IOException e) {}
		setOutputRowNumber(0);
		skippedRows = 0;

		if (merge && tableMode) // the first row contains merges & borders
			skippedRows++;
	}

	public void outputRow(Datasource ds) {
		if (tableMode) {
			RowType type = h.getCurrentRowType();
			// Other row types only raise skippedRows, so the next emitted row reuses this output
			// row number.
			if (type == RowType.CONTENT || type == RowType.FOOTER || type == RowType.MATRIX)
				; // it's OK
			else {
				skippedRows++;
				return;
			}
		}
		// New rows are created only for a fresh sheet; a single-row update rewrites the existing
		// row.
		if (rowToUpdate == -1) {
			engine.createRow(getOutputRowNumber());
			if (engine instanceof SwingEngine)
				((SwingEngine) engine).setRowDatasource(getOutputRowNumber(), ds);
			// A "ref" attribute makes a reference over the whole row (column -1); otherwise an
			// "ссылка" attribute names a ds field whose int value is passed.
			String id = h.getAttrValue(h.getCurrentRowNumber(), "ref");
			if (id != null)
				((SwingEngine) engine).createReference(ds, id, null, getOutputRowNumber(),
						-1, h.getColumnCount());
			else if ((id = h.getAttrValue(h.getCurrentRowNumber(), "ссылка")) != null)
				((SwingEngine) engine).createReference(getOutputRowNumber(), ds.getInt(id));
		}
		// Cells are written for every row of a new sheet, or only for the row matching
		// rowToUpdate.
		if (rowToUpdate == -1 || rowToUpdate == getOutputRowNumber()) {
			for (int inj = 0, outj = 0; inj < h.getColumnCount(); inj++) {
				if (excludedColumns == null || !excludedColumns.contains(inj)) {
					// Functions evaluated inside outputCell read this index to place their output
					// in the current column.
					currentOutputColumn = inj;

					outputCell(h.getCurrentRowNumber(), getOutputRowNumber(), inj, outj, ds);

				}
				outj++;
			}
			// Merges are applied only after all cells of the row are written.
			merger.merge(h.getCurrentRowNumber(), getOutputRowNumber());
		}
	}

	public int getOutputRowNumber() {
		return outputRowNumber - skippedRows;
	}

	public SwingEngine getEngine() {
		return (SwingEngine) engine;
	}

	public void setTableMode(boolean table) {
		tableMode = table;
	}

	/**
	 * calculates reports these names, plus the superclass's, so that calculate is asked for them.
	 */
	private final static Set<String> functions = ImmutableSet.of("ref",
			"ссылка", "checkbox", "status", "link", "hyperlink", "swing");

	public boolean calculates(String name) {
		return functions.contains(name) || super.calculates(name);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object calculate(FunctionToken t, List<Object> evaluatedArgs, Datasource ds, Conn conn) {
		String name = t.getName();
		if ("ref".equals(name)) {
			// The first argument's token value is the attribute; an optional second gives the
			// message key literally or via a path into ds.
			String attr = (String) ((Token)t.getArg(0).get(0)).getValue();
			String messageKey = null;
			if (t.argc() > 1) {
				if (t.getArg(1).get(0) instanceof StringToken)
					messageKey = (String) ((Token)t.getArg(1).get(0)).getValue();
				else if (t.getArg(1).get(0) instanceof PathToken)
					messageKey = ds.getString((String) ((Token)t.getArg(1).get(0)).getValue());
			}
			getEngine().createReference(ds, attr, messageKey, getOutputRowNumber(),
					currentOutputColumn, h.getColumnCount());
			return null;
		} else if ("link".equals(name)) {
			getEngine().createLink(getOutputRowNumber(), currentOutputColumn, evaluatedArgs);
			return null;
		} else if ("hyperlink".equals(name)) {
			// The first evaluated argument is the text and the rest are its arguments; the link is
			// returned as the cell value.
			Hyperlink link = new Hyperlink(String.valueOf(evaluatedArgs.get(0)),
					evaluatedArgs.subList(1, evaluatedArgs.size()));
			getEngine().createHyperlink(getOutputRowNumber(), currentOutputColumn, link);
			return link;
		} else if ("checkbox".equals(name)) {
			String attr = (String) ((Token)t.getArg(0).get(0)).getValue();
			return getEngine().createCheckbox(ds, attr, getOutputRowNumber(), currentOutputColumn);
		} else if ("status".equals(name)) {
			getEngine().setStatus(getOutputRowNumber(), currentOutputColumn, evaluatedArgs.get(0));
			return ""; // mark that result is not null
		} else if ("swing".equals(name))
			return Boolean.TRUE;
		else
			return super.calculate(t, evaluatedArgs, ds, conn);
	}

	public boolean isTableMode() {
		return tableMode;
	}

	@Override
	public void outputCell(int curRow, final int outRow, int inj, int outj,
			Datasource ds) {
		// Only a tagged string containing "checkbox" takes this route: its first tag is processed
		// and written directly; other cells go to the superclass.
		if (h.notEmptyCell(curRow, inj)) {
			boolean tagged = false;
			Object value = h.getCellValue(curRow, inj);
			if (value instanceof String && containsTags((String) value)
					&& value.toString().contains("checkbox")) {
				String tag = (String) Parser.extractTagContents((String) value).iterator().next();
				tagged = true;
				value = proc.process(tag, ds);
				outputCell(curRow, outRow, inj, outj, value, getTrueExpression(ds));
			}
			if (!tagged)
				super.outputCell(curRow, outRow, inj, outj, ds);
		} else {
			// Empty template cells are still written, with a null value.
			outputCell(curRow, outRow, inj, outj, null, getTrueExpression(ds));
		}
	}
}
