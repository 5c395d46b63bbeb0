/*
 * Keeps display attributes for each cell in a sparse CellAttributes store next to the
 * DefaultTableModel data. Inserting or removing a row shifts the stored attributes first and then
 * changes the data. Replacing the data vector starts a fresh store.
 */
package beans.table2;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * Table model whose cells also carry a span, background, font, alignment and border (see
 * {@link #getCellAttribute()}). The attributes follow inserted and removed rows.
 */
public class AttributiveCellTableModel extends DefaultTableModel {

	/**
	 * There is no initializer because DefaultTableModel's constructors already call setDataVector,
	 * which sets this field, and an initializer would run after that and replace the store.
	 */
	private CellAttributes cellAtt;

	public AttributiveCellTableModel() {
	}

	public AttributiveCellTableModel(int rows, int columns) {
		super(rows, columns);
	}

	public CellAttributes getCellAttribute() {
		return cellAtt;
	}

	@Override
	public void setDataVector(Vector dataVector, Vector columnIdentifiers) {
		// new data: the attributes of the old cells no longer apply
		cellAtt = new CellAttributes();
		super.setDataVector(dataVector, columnIdentifiers);
	}

	@Override
	public void insertRow(int row, Vector rowData) {
		// Attributes shift before super fires its insert event, so listeners already see them
		// moved; DefaultTableModel.addRow also arrives here, with row at the end.
		cellAtt.insertRow(row);
		super.insertRow(row, rowData);
	}

	@Override
	public void removeRow(int row) {
		cellAtt.removeRow(row);
		super.removeRow(row);
	}

	private static class Cell {
		int[] span = {1, 1};
		Color background;
		Font font;
		Integer horizontalAlignment;
		Integer verticalAlignment;
		Border border;
	}

	/**
	 * Attributes of the cells; a cell that was never set has span 1x1 and no attributes.
	 */
	public static class CellAttributes implements CellSpan, ColoredCell, CellFont, CellAlignment, CellBorder {

		/**
		 * Holds one column-to-cell map per row; the list may end before the table does, and rows
		 * past its end have no attributes.
		 */
		private final List<Map<Integer, Cell>> rows = new ArrayList<>();

		private Cell find(int row, int column) {
			return row >= 0 && row < rows.size() ? rows.get(row).get(column) : null;
		}

		/**
		 * Grows the list with empty maps up to row (cell(3, 2) on an empty list adds four maps),
		 * then creates the cell; setters use this, while getters use find, which never grows
		 * anything.
		 */
		private Cell cell(int row, int column) {
			while (rows.size() <= row)
				rows.add(new HashMap<>());
			return rows.get(row).computeIfAbsent(column, c -> new Cell());
		}

		void insertRow(int row) {
			if (row < rows.size())
				rows.add(row, new HashMap<>());
		}

		void removeRow(int row) {
			if (row < rows.size())
				rows.remove(row);
		}

		@Override
		public int[] getSpan(int row, int column) {
			Cell cell = find(row, column);
			return cell == null ? new int[] {1, 1} : cell.span;
		}

		@Override
		public boolean isVisible(int row, int column) {
			int[] span = getSpan(row, column);
			return span[0] > 0 && span[1] > 0;
		}

		@Override
		public void combine(int[] rows, int[] columns) {
			if (rows.length == 0 || columns.length == 0)
				return;
			for (int row : rows)
				for (int column : columns) {
					int[] span = getSpan(row, column);
					if (span[0] != 1 || span[1] != 1)
						return;
				}
			// The parameter rows hides the list field here, but cell() still uses the field. Each
			// cell gets its offset to rows[0], columns[0]: rows {2, 3} with columns {1, 2} give
			// (3, 2) {-1, -1} and (2, 2) {0, -1}, and the anchor's {0, 0} is then replaced by the
			// counts {2, 2}.
			for (int row : rows)
				for (int column : columns)
					cell(row, column).span = new int[] {rows[0] - row, columns[0] - column};
			cell(rows[0], columns[0]).span = new int[] {rows.length, columns.length};
		}

		@Override
		public void split(int row, int column) {
			int[] span = getSpan(row, column);
			if (!isVisible(row, column)) {
				// A hidden cell's offsets lead to its anchor: (3, 2) with {-1, -1} moves to (2,
				// 1), whose span {2, 2} then resets that 2x2 block to {1, 1}.
				row += span[0];
				column += span[1];
				span = getSpan(row, column);
			}
			for (int i = 0; i < span[0]; i++)
				for (int j = 0; j < span[1]; j++)
					cell(row + i, column + j).span = new int[] {1, 1};
		}

		@Override
		public Color getBackground(int row, int column) {
			Cell cell = find(row, column);
			return cell == null ? null : cell.background;
		}

		@Override
		public void setBackground(Color color, int row, int column) {
			cell(row, column).background = color;
		}

		@Override
		public Font getFont(int row, int column) {
			Cell cell = find(row, column);
			return cell == null ? null : cell.font;
		}

		@Override
		public void setFont(Font font, int row, int column) {
			cell(row, column).font = font;
		}

		@Override
		public Integer getHorizontalAlignment(int row, int column) {
			Cell cell = find(row, column);
			return cell == null ? null : cell.horizontalAlignment;
		}

		@Override
		public void setHorizontalAlignment(int alignment, int row, int column) {
			cell(row, column).horizontalAlignment = alignment;
		}

		@Override
		public Integer getVerticalAlignment(int row, int column) {
			Cell cell = find(row, column);
			return cell == null ? null : cell.verticalAlignment;
		}

		@Override
		public void setVerticalAlignment(int alignment, int row, int column) {
			cell(row, column).verticalAlignment = alignment;
		}

		@Override
		public Border getBorder(int row, int column) {
			Cell cell = find(row, column);
			return cell == null ? null : cell.border;
		}

		@Override
		public void setBorder(Border border, int row, int column) {
			cell(row, column).border = border;
		}
	}
}
