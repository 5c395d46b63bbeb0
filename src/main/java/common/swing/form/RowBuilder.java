package common.swing.form;

import java.awt.Component;
import java.util.function.Consumer;

/**
 * Fills one row of a NewFormBuilder cell by cell, from left to right.
 * <p>
 * join(n) lays a bar over n cells starting at the last placed cell without moving on, so the
 * cells that follow share those columns. This suits fields whose viewer and editor are visible in
 * different modes: the joined bar holds the viewers and the following cells the editors.
 */
public final class RowBuilder {
	private final NewFormBuilder form;
	/**
	 * FormLayout row of this row, used to show and hide it.
	 */
	private final int realRow;
	private int lastCellColumn;

	public RowBuilder(NewFormBuilder form) {
		this.form = form;
		this.realRow = form.getCurrentRealRow();
		this.lastCellColumn = currentColumn();
	}

	public RowBuilder cell(Comp comp) {
		return cellSpan(1, comp);
	}

	public RowBuilder cell(Component comp) {
		return cell(Comp.wrap(comp));
	}

	public RowBuilder cellSpan(int colspan, Comp comp) {
		lastCellColumn = currentColumn();
		form.cell(comp, colspan, 1, colspan);
		advance(colspan);
		return this;
	}

	/**
	 * A bar in the next cell.
	 */
	public BarBuilder<RowBuilder> cell() {
		return cellSpan(1);
	}

	/**
	 * A bar over colspan cells; the row continues after the cells the bar takes.
	 */
	public BarBuilder<RowBuilder> cellSpan(int colspan) {
		return new BarBuilder<>(new Peer() {
			@Override
			public RowBuilder complete(Comp comp, int span, int cells) {
				lastCellColumn = currentColumn();
				form.cell(comp, span, 1, cells);
				advance(cells);
				return RowBuilder.this;
			}
		}, colspan);
	}

	/**
	 * A bar over colspan cells starting at the last placed cell; the next cell still goes right
	 * after that last cell.
	 */
	public BarBuilder<RowBuilder> join(int colspan) {
		return new BarBuilder<>(new Peer() {
			@Override
			public RowBuilder complete(Comp comp, int span, int cells) {
				int column = currentColumn();
				form.column(lastCellColumn);
				form.cell(comp, span, 1, cells);
				form.column(column);
				return RowBuilder.this;
			}
		}, colspan);
	}

	/**
	 * Label and field cells for each field.
	 */
	public RowBuilder cells(Field... fields) {
		for (Field field : fields) {
			cell(field.label());
			cell(field.viewerAndEditor());
		}
		return this;
	}

	public RowBuilder skip() {
		advance(1);
		return this;
	}

	/**
	 * Hands the binder a setter that shows or hides this row together with the gap above it.
	 */
	public RowBuilder visible(Consumer<Consumer<Boolean>> binder) {
		binder.accept(visible -> {
			form.setRowVisible(realRow, visible);
			form.setRowVisible(realRow - 1, visible);
		});
		return this;
	}

	public NewFormBuilder newline() {
		return form.newline();
	}

	private int currentColumn() {
		return (form.getCurrentRealColumn() - 1) / 2;
	}

	private void advance(int cells) {
		for (int i = 0; i < cells; i++) {
			form.moveRight();
		}
	}

	/**
	 * Bars of this row end in the row; moving on goes through the row builder.
	 */
	private abstract class Peer implements BarBuilder.Peer<RowBuilder> {
		@Override
		public RowBuilder moveRight() {
			advance(1);
			return RowBuilder.this;
		}

		@Override
		public RowBuilder newline() {
			RowBuilder.this.newline();
			return RowBuilder.this;
		}

		@Override
		public RowBuilder nextRow() {
			form.nextRow();
			return RowBuilder.this;
		}
	}
}
