/*
 * Drop listener that lets a MyTable's rows be reordered by dragging one row onto another. While a
 * drag carries the very object of one of this table's rows, updateLine records the hovered row,
 * whether the drop falls before or after it, and the insertion line's ends; a temporary glass pane
 * draws that line. On drop, updateOrder turns rowIndex and before into a destination index and
 * calls the OrderingUpdater. Drags of other data go to the optional otherTargetListener, which
 * also always receives dropActionChanged, dragExit and drop.
 */
package common.swing.component.table;

import common.swing.component.list.OrderingUpdater;
import common.swing.util.Colors;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.plaf.UIResource;

public class OrderingTableDropListener implements DropTargetListener {

	private final DropTargetListener otherTargetListener;
	private Component oldGlassPane;
	private Point from;
	private Point to;
	private OrderingUpdater orderingUpdater;

	public OrderingTableDropListener(OrderingUpdater orderingUpdater, DropTargetListener otherTargetListener) {
		this.orderingUpdater = orderingUpdater;
		this.otherTargetListener = otherTargetListener;
	}

	/**
	 * Transparent overlay that draws a two-pixel horizontal line between from and to, with short
	 * vertical ticks at both ends; nothing is drawn while either point is null.
	 */
	JPanel glassPane = new JPanel() {

		public void paint(Graphics g) {
			g.setColor(Colors.MILD_BLUE);
			if (from == null || to == null) return;
			int x1 = from.x;
			int x2 = to.x - 1;
			int y_ = from.y;
			g.drawLine(x1 + 2, y_, x2 - 2, y_);
			g.drawLine(x1 + 2, y_ + 1, x2 - 2, y_ + 1);
			g.drawLine(x1, y_ - 2, x1, y_ + 3);
			g.drawLine(x1 + 1, y_ - 1, x1 + 1, y_ + 2);
			g.drawLine(x2, y_ - 2, x2, y_ + 3);
			g.drawLine(x2 - 1, y_ - 1, x2 - 1, y_ + 2);
		}
	};

	/**
	 * Distance in pixels from a row's top or bottom edge within which a pointer counts as before
	 * or after that row.
	 */
	private int hotspot = 5;

	/**
	 * Clears the line and the selection when the pointer is over no row. For a row at y=100 with
	 * height 20, a pointer at y=103 puts the line on y=100 with before true, y=117 puts it on
	 * y=120 with before false, and y=110 shows no line. The line runs from the row's left edge to
	 * the visible width and is converted into glass-pane coordinates before painting.
	 */
	private void updateLine(MyTable table, Point location) {
		rowIndex = location != null ? table.rowAtPoint(location) : -1;
		if (rowIndex == -1) {
			from = to = null;
			table.getSelectionModel().clearSelection();
		} else {
			Rectangle r = table.getCellRect(rowIndex, 0, true);
			Rectangle lastCell = table.getCellRect(rowIndex, table.getColumnCount() - 1, true);
			r = new Rectangle(r.x, r.y, lastCell.x - r.x + lastCell.width, r.height);
			if (location.y <= r.y + hotspot) {
				from = r.getLocation();
				to = new Point((int) table.getVisibleRect().getWidth(), from.y);
				before = true;
			} else if (location.y >= r.y + r.height - hotspot) {
				from = new Point(r.x, r.y + r.height);
				to = new Point((int) table.getVisibleRect().getWidth(), from.y);
				before = false;
			} else from = to = null;
			if (from != null && to != null) {
				from = SwingUtilities.convertPoint(table, from, glassPane);
				to = SwingUtilities.convertPoint(table, to, glassPane);
				table.getSelectionModel().clearSelection();
			}
		}
		glassPane.repaint();
	}

	/**
	 * True only when the transferred object is identical to one of this table's rows; a missing
	 * flavor or an IO error is printed and counts as false.
	 */
	private boolean isItemFromThisTable(DropTargetDragEvent dtde) {
		MyTable table = (MyTable) dtde.getDropTargetContext().getComponent();
		try {
			Transferable transferable = dtde.getTransferable();
			Object data = transferable.getTransferData(TableRowTransferable.dataFlavor);
			return getDataIndex(table, data) != -1;
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void dragEnter(DropTargetDragEvent dtde) {
		if (!isItemFromThisTable(dtde)) {
			if (otherTargetListener != null) {
				otherTargetListener.dragEnter(dtde);
			}
			return;
		}
		MyTable table = (MyTable) dtde.getDropTargetContext().getComponent();
		Point location = dtde.getLocation();
		JRootPane rootPane = table.getRootPane();
		// The previous glass pane is saved so resetGlassPane can put it back on exit or drop.
		oldGlassPane = rootPane.getGlassPane();
		rootPane.setGlassPane(glassPane);
		glassPane.setOpaque(false);
		glassPane.setVisible(true);
		glassPane.setCursor(DragSource.DefaultMoveDrop);
		updateLine(table, location);
	}

	public void dragOver(DropTargetDragEvent dtde) {
		if (!isItemFromThisTable(dtde)) {
			if (otherTargetListener != null) {
				otherTargetListener.dragOver(dtde);
			}
			return;
		}
		MyTable table = (MyTable) dtde.getDropTargetContext().getComponent();
		Point p = dtde.getLocation();
		updateLine(table, p);
	}

	public void dropActionChanged(DropTargetDragEvent dtde) {
		if (otherTargetListener != null) {
			otherTargetListener.dropActionChanged(dtde);
		}
	}

	public void dragExit(DropTargetEvent dte) {
		resetGlassPane(dte);
		if (otherTargetListener != null) {
			otherTargetListener.dragExit(dte);
		}
	}

	/**
	 * Only data in the row flavor is handled here. A row from another table still reaches
	 * updateOrder, where its index of -1 fails the range check.
	 */
	public void drop(DropTargetDropEvent dtde) {
		if (dtde.isDataFlavorSupported(TableRowTransferable.dataFlavor)) {
			resetGlassPane(dtde);
			updateOrder(dtde);
		}
		if (otherTargetListener != null) {
			otherTargetListener.drop(dtde);
		}
	}

	private void resetGlassPane(DropTargetEvent dtde) {
		if (oldGlassPane == null) return;
		JRootPane rootPane = ((MyTable) dtde.getDropTargetContext().getComponent()).getRootPane();
		rootPane.setGlassPane(oldGlassPane);
		oldGlassPane.setVisible(false);
		rootPane.repaint();
	}

	protected int rowIndex = -1;
	protected boolean before;

	/**
	 * index2 is the row's position after it is lifted out of its old slot. Moving row 1 before row
	 * 4 gives 3, because the rows above shift up; row 5 before row 2 gives 2; row 1 after row 4
	 * gives 4; row 5 after row 2 gives 3. When the row moves up, the result is clamped to the last
	 * row. Nothing happens if the row would not move or if either index is out of range; otherwise
	 * the moved row is selected.
	 */
	private void updateOrder(DropTargetDropEvent dtde) {
		try {
			MyTable table = (MyTable) dtde.getDropTargetContext().getComponent();
			Transferable transferable = dtde.getTransferable();
			Object data = transferable.getTransferData(TableRowTransferable.dataFlavor);
			int index1 = getDataIndex(table, data);
			int index2 = -1;
			if (before) {
				if (index1 < rowIndex) {
					index2 = rowIndex - 1;
				} else {
					index2 = Math.min(rowIndex, table.getRowCount() - 1);
				}
			} else {
				if (index1 < rowIndex) {
					index2 = rowIndex;
				} else {
					index2 = Math.min(rowIndex + 1, table.getRowCount() - 1);
				}
			}
			if (index1 != index2 && index1 >= 0 && index1 < table.getRowCount()
					&& index2 >= 0 && index2 < table.getRowCount()) {
				orderingUpdater.reorder(index1, index2);
				table.getSelectionModel().setSelectionInterval(index2, index2);
			}
		} catch (UnsupportedFlavorException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds a row by identity, not equals, and returns the first match or -1.
	 */
	private int getDataIndex(MyTable table, Object data) {
		int index1 = -1;
		for (int i = 0; i < table.getRowCount(); i++) {
			if (data == table.getRow(i)) {
				index1 = i;
				break;
			}
		}
		return index1;
	}

	public static void installDndReordering(final MyTable table, OrderingUpdater orderingUpdater) {
		install(table, orderingUpdater);
	}

	public static void install(final MyTable table, OrderingUpdater orderingUpdater) {
		install(table, null, orderingUpdater);
	}

	/**
	 * Forces single row and column selection, so the dragged row is the table's one selected item;
	 * the DropTarget constructor registers the listener on the table.
	 */
	public static void install(final MyTable table, DropTargetListener dropTargetListener, OrderingUpdater orderingUpdater) {
		table.setDragSelectedDisabled(true);
		table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		new DropTarget(table, new OrderingTableDropListener(orderingUpdater, dropTargetListener));
		table.setTransferHandler(new TableTransferHandler());
		table.setDragEnabled(true);
		table.setDropMode(DropMode.INSERT);
	}

	public static void uninstall(MyTable table) {
		table.setDragSelectedDisabled(false);
		table.setTransferHandler(null);
		table.setDragEnabled(false);
		table.setDropTarget(null);
	}

	private static class TableRowTransferable implements Transferable {

		public static final DataFlavor dataFlavor = createItemDataFlavor();
		private Object row;

		public TableRowTransferable(Object row) {
			this.row = row;
		}

		/**
		 * A JVM-local object reference flavor lets the row object itself travel through the drag,
		 * which the identity checks rely on.
		 */
		private static DataFlavor createItemDataFlavor() {
			try {
				return new DataFlavor("application/x-java-jvm-local-objectref;class=" + Object.class.getName());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return null;
			}
		}

		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] {dataFlavor};
		}

		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return flavor.match(dataFlavor);
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			return row;
		}

	}

	private static class TableTransferHandler extends TransferHandler implements UIResource {
		@Override
		protected Transferable createTransferable(JComponent c) {
			if (c instanceof MyTable) {
				MyTable t = (MyTable) c;
				Object row = t.getSelectedItem();
				return row == null ? null : new TableRowTransferable(row);
			}
			return null;
		}

		@Override
		public int getSourceActions(JComponent c) {
			return COPY_OR_MOVE;
		}
	}

}
