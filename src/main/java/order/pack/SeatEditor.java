/*
 * Shows a small popup table of tourists and their seats next to a component, lets the user type
 * seat labels, and passes the edited list to a callback when the popup closes. Each Seat is
 * wrapped in a SeatRow that holds the edited text. Only rows whose text changed produce new Seat
 * objects.
 */
package order.pack;

import common.base.StreamUtils;
import common.swing.component.table.MyTable;
import common.swing.component.table.WritableColumnValueAdapter;
import common.swing.form.FormBuilder;
import common.swing.quickedit.QuickEdit;

import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import order.Dict;

/**
 * Редактирование мест туристов во всплывающей панели рядом с указанным компонентом.
 */
public class SeatEditor {
	final private MyTable<SeatRow> seatTable = MyTable.create();
	private final FormBuilder b;	

	private static class SeatRow {
		final private int num;
		final private Seat edited;
		private String value;
		
		
		public SeatRow(int num, Seat edited) {
			this.num = num;
			this.edited = edited;
			value = edited.seat();
		}


		public Seat seat() {
			// Returns the original Seat when the text is unchanged, so callers can detect
			// unchanged rows by identity.
			if (value.equals(edited.seat())) return edited;
			return edited.withSeat(value);
		}


		public int num() {
			return num;
		}


		public String name() {
			return edited.name();
		}


		public String value() {
			return value;
		}


		public void setSeat(String value) {
			this.value = value;
		}
		
	}
	
	public SeatEditor(List<Seat> list) {
		seatTable.column("num", "#", Integer.class).width(30).center();
		seatTable.column("tourist", Dict.$("tourist"));
		seatTable.column("seat", Dict.$("seat")).width(70);
		seatTable.enableEditing("seat");
		
		seatTable.setColumnValueAdapter(new WritableColumnValueAdapter<SeatRow>() {
			@Override
			public void setValue(SeatRow row, String column, Object value) {
				if ("seat".equals(column)) row.setSeat(String.valueOf(value));
			}
			
			@Override
			public Object getValue(SeatRow row, String column) {
				switch (column) {
					case "num": return row.num;
					case "tourist": return row.name();
					case "seat": return row.value();
					default: return null;
				}
			}
		});
		
		// Rows are numbered from 1 in list order, e.g. the third seat gets number 3.
		seatTable.addRows(StreamUtils.zipWithIndex(list, (seat, i) -> new SeatRow((int) i + 1, seat)));
		// After each committed edit, editing moves down to the seat cell of the next row.
		// invokeLater defers this until the current edit has finished. On the last row no further
		// cell is opened.
		seatTable.setCellEditingInterceptor((r, c, v) -> {
			SwingUtilities.invokeLater(() -> {
				if (seatTable.getSelectedRow() < seatTable.getRowCount() - 1) {
					seatTable.editCell(seatTable.getSelectedRow() + 1, "seat");
				}
			});
			return true;
		});
		b = FormBuilder.oneColumn();
		b.panel(seatTable);
	}


	public void show(JComponent component, Consumer<List<Seat>> consumer) {
		QuickEdit.builder(b, component, () -> consumer.accept(getSeats()))
			.width(300)
			.firstField(seatTable)
			.position(QuickEdit.Position.Up)
			.show();
		// Once the popup is shown, editing starts on the first row whose seat is empty; if every
		// seat is filled, no cell is opened.
		SwingUtilities.invokeLater(() -> {
			List<SeatRow> rows2 = seatTable.getRows();
			int row = -1;
			for (int i = 0; i < rows2.size(); i++) {
				SeatRow sr = rows2.get(i);
				if (sr.value().isEmpty()) {
					row = i;
					break;
				}
			}
			if (row != -1) seatTable.editCell(row, "seat");
		});
	}


	private List<Seat> getSeats() {
		// Editing is stopped first so a value still being typed is committed into its row before
		// the seats are collected.
		seatTable.stopEditing();
		return StreamUtils.map(seatTable.getRows(), SeatRow::seat);
	}
}
