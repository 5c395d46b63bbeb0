/*
 * Span-capable read-only table backed by XTableModel. Its helpers for merging, splitting, fonts,
 * alignment, colours and borders each cast the model's cell attribute object to the matching
 * interface. One AttributiveCellRenderer serves every cell. The table adds incremental search by
 * column value and tooltips that appear only when a cell's rendered content is larger than its
 * cell. The grid is turned off, so MultiSpanCellTableUI draws the per-cell borders set here.
 */
package beans.table2;

import beans.FindAction;
import beans.table2.renderer.MyRenderer;

import common.swing.component.ScrollableComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.text.Position;

public class XTable extends MultiSpanCellTable implements ScrollableComponent
{
	/**
	 * The single renderer that getCellRenderer returns for every cell; empty replaces it.
	 */
	AttributiveCellRenderer renderer;
	public XTable()
	{
		this(new XTableModel());
		createRenderer();
	}
	private void createRenderer()
	{
		renderer = new AttributiveCellRenderer();
	}
	public XTable(TableModel model) 
	{
		super(model);
		// With the grid off, MultiSpanCellTableUI.paintCell draws this table's per-cell borders
		// instead of grid lines.
		setShowGrid(false);
		installIncrementalSearch();
	}
	
	public void addRow()
	{
		// Vector(int) gives an empty vector with that capacity, so the row is added with no
		// values.
		getModel().addRow(new Vector(getColumnCount()));
	}
	
	public void setValue(int row, int col, Object value)
	{
		getModel().setValueAt(value, row, col);
	}

	@Override
	public XTableModel getModel()
	{
		// Narrowed return type; any model set on this table must be an XTableModel, or the cast
		// fails.
		return (XTableModel) super.getModel();
	}

	public void reset()
	{
		// Cell attributes belong to the model, so swapping it also drops all spans, fonts, colours
		// and borders.
		setModel(new XTableModel());
	}

	@Override
	public boolean isCellEditable(int row, int col)
	{
		return false;
	}

	/**
	 * Hilfsmethode zur Installation einer inkrementellen Suche auf der Tabelle
	 */
	protected void installIncrementalSearch()
	{
		/*
		 * Incremental Search
		 * -------------------------------------------------------------------------------
		 */
		new FindAction()
		{
			@Override
			protected boolean changed(JComponent found, String text, Position.Bias direction)
			{
				// isFound is never set, so false is returned when nothing matches.
				boolean isFound = false;
				int rowCount = getRowCount();
				/*
				 * nur wenn Tabellen-Zeilen vorhanden sind
				 * --------------------------------------------------------------------
				 */
				if (rowCount > 0)
				{
					int col = getSelectedColumn();
					int row = getSelectedRow();

					/*
					 * Die Startzeile wird je nach Suchrichtung um eins verschoben
					 */
					if (direction == Position.Bias.Forward)
					{
						row++;
						if (row >= rowCount)
							row = 0;
					}
					else
					{
						if (direction == Position.Bias.Backward)
						{
							row--;
							if (row < 0)
								row = rowCount - 1;
						}
					}

					/*
					 * Wenn noch keine Selktion vorhanden ist so wird immer Zeile und Spalte '0' gesetzt,
					 * damit kein Fehler entsteht
					 * ------------------------------------------------------------------
					 */
					if (col == -1)
						col = 0;
					if (row == -1)
						row = 0;

					/*
					 * Alle Zeilen der Tabelle werden in Suchrichtung durchsucht, um die Selektion
					 * auf das nächste Vorkommen des Suchbegriffs zu legen
					 * ---------------------------------------------------------------------------
					 */
					for (int y = 0; y < rowCount; y++)
					{
						// row lies in [0, rowCount) and y is below rowCount, so one add or
						// subtract of rowCount is enough to wrap.
						int pos = row + (direction == Position.Bias.Backward ? -1 : +1) * y;
						if (pos >= rowCount)
							pos -= rowCount;
						else if (pos < 0)
							pos += rowCount;
						Object value = getValueAt(pos, col);

						/*
						 * Der Tabelleninhalt wird immer als Zeichenkette behandelt
						 * --------------------------------------------------
						 */
						if (value == null)
							value = "";
						// Case-insensitive substring match on toString, in the selected column
						// only; null cells count as empty text.
						if (value.toString().toLowerCase().contains(text.toLowerCase()))
						{
							// Only the row selection changes; the column stays where it was.
							setRowSelectionInterval(pos, pos);
							scrollRectToVisible(getCellRect(pos, col, true));
							return true;
						}
					}
					/*
					 * Keine Selektion wirksam
					 * -------------------------------------------------------------
					 */

				}
				return isFound;
			}

		}.install(this);
	}

	@Override
	public String getToolTipText(MouseEvent event)
	{
		String tipText = null;
		Point p = event.getPoint();

		/*
		 * Mausposition in der Tabelle
		 * -----------------------------------------------------------------------------
		 */
		int hitColumnIndex = columnAtPoint(p);
		int hitRowIndex = rowAtPoint(p);

		/*
		 * Nur wenn die Mauszeigerposition innerhalb der Tabelle liegt
		 * -----------------------------------------------------------------------------
		 */
		if (hitColumnIndex != -1 && hitRowIndex != -1)
		{
			/*
			 * Renderer ermitteln... Nur wenn der Renderer eine Komponente ist benötigen wir ihn
			 * -----------------------------------------------------------------------------
			 */
			TableCellRenderer cellRenderer = getCellRenderer(hitRowIndex, hitColumnIndex);
			Component component = prepareRenderer(cellRenderer, hitRowIndex, hitColumnIndex);
			if (component instanceof JComponent)
			{
				Rectangle cellRect = getCellRect(hitRowIndex, hitColumnIndex, false);

				/*
				 * Wenn der Inhalt vollständig in die Tabellenzelle passt, brauchen wir keinen ToolTip
				 * -------------------------------------------------------------------------------
				 */
				if (cellRect.width < component.getPreferredSize().width
						|| cellRect.height < component.getPreferredSize().height - 1)
				{
					// The point is moved into cell-local coordinates because the renderer
					// component works out its own tooltip.
					p.translate(-cellRect.x, -cellRect.y);
					MouseEvent cellEvent = new MouseEvent(component, event.getID(), event.getWhen(), event.getModifiers(),
							p.x, p.y, event.getClickCount(), event.isPopupTrigger());
					tipText = ((JComponent) component).getToolTipText(cellEvent);
				}
				else
					return null;
			}
		}

		/*
		 * falls keine Komponentenbasierenden ToolTip ermittelt werden konnte so wird der globale
		 * Tooltip verwendet
		 * ---------------------------------------------------------------------------------------------------------
		 */
		if (tipText == null)
		{
			tipText = getToolTipText();
		}

		/*
		 * Als letzes wandeln wir den Inhalt der (aktuellen) Tabellen-Zelle in einen Text um
		 * ---------------------------------------------------------------------------------------------------------
		 */
		if (tipText == null)
		{
			Object cellValue;
			// getValueAt can fail when the point is outside the table (indices -1); that is
			// treated as an empty value.
			try
			{
				cellValue = getValueAt(hitRowIndex, hitColumnIndex);
			}
			catch (Exception ex)
			{
				cellValue = null;
			}
			tipText = convertValueToText(cellValue, hitRowIndex, hitColumnIndex);
			// Empty text becomes null so no empty tooltip appears.
			if (tipText.length() == 0)
				tipText = null;
		}
		return tipText;
	}
	
	public String convertValueToText(Object value, int row, int col) 
	{
		if(value != null) 
		{
			String text = value.toString();
			if(text != null) return text;
		}
		return "";
	}

	@Override
	public Point getToolTipLocation(MouseEvent event)
	{
		if (rowAtPoint(event.getPoint()) == -1)
		{
			return null;
		}

		int hitColumnIndex = columnAtPoint(event.getPoint());

		if (hitColumnIndex == -1)
		{
			return null;
		}
		else if (getToolTipText() == null && getToolTipText(event) == null)
		{
			return null;
		}

		// The tooltip is anchored at the top-left of the span-grown, spacing-inset cell rectangle.
		return getCellRect(rowAtPoint(event.getPoint()), hitColumnIndex, false).getLocation();
	}

	public void merge(int col1, int col2, int row1, int row2)
	{
		// Corners may be given in either order; merge(3, 1, 0, 2) becomes columns [1, 2, 3] and
		// rows [0, 1, 2] before combining.
		if (row2 - row1 < 0)
		{
			int temp = row1;
			row1 = row2;
			row2 = temp;
		}
		if (col2 - col1 < 0)
		{
			int temp = col1;
			col1 = col2;
			col2 = temp;
		}
		int[] rows = new int[Math.abs(row2 - row1) + 1];
		int[] cols = new int[Math.abs(col2 - col1) + 1];
		for (int i = 0; i < rows.length; i++)
			rows[i] = row1 + i;
		for (int i = 0; i < cols.length; i++)
			cols[i] = col1 + i;
		getCellSpan().combine(rows, cols);
	}

	public void split(int row, int col)
	{
		getCellSpan().split(col, row);
	}
	
	public CellSpan getCellSpan()
	{
		return (CellSpan) getModel().getCellAttribute();
		
	}	
	
	/**
	 * Each attribute setter and getter casts the model's cell attribute to the interface it needs,
	 * so that object must implement CellFont, CellAlignment, ColoredCell and CellBorder.
	 */
	public void setFont(Font font, int row, int col)
	{
		((CellFont) getModel().getCellAttribute()).setFont(font, 
				row, col);
	}
	
	public void setHorizontalAlignment(int row, int col, int horizontumlOrientation)
	{
		((CellAlignment) getModel().getCellAttribute()).setHorizontalAlignment(row, col, horizontumlOrientation);
	}
	
	public void setVerticalAlignment(int row, int col, int verticalOrientation)
	{
		((CellAlignment) getModel().getCellAttribute()).setVerticalAlignment(row, col, verticalOrientation);
	}
	
	@Override
	public TableCellRenderer getCellRenderer(int row, int column)
	{
		return renderer;
	}

	public Color getBackground(int row, int col)
	{
		return ((ColoredCell) getModel().getCellAttribute()).getBackground(row, col);
	}
	
	public void setBackground(Color c, int row, int col)
	{
		((ColoredCell) getModel().getCellAttribute()).setBackground(c, row, col);
	}
	
	public void setCellBorder(Border cellBorder, int row, int col)
	{
		((CellBorder) getModel().getCellAttribute()).setBorder(cellBorder, 
				row, col);
	}
	
	public void updateView()
	{
		 // Makes the table reload every row and column by calling tableChanged directly; the event
		 // is not fired through the model.
		 TableModelEvent e = new TableModelEvent(getModel(), 0, getRowCount() - 1, TableModelEvent.ALL_COLUMNS);
		 tableChanged(e);
	}
	
	public Border getCellBorder(int row, int col)
	{
		return ((CellBorder) getModel().getCellAttribute()).getBorder(row, col);
	}
	
	public int getRowSpan(int row, int col)
	{
		return getCellSpan().getSpan(row, col)[0];
	}
	
	public void empty()
	{
		setModel(new XTableModel());
		// The MyRenderer delegate carries over to the new renderer, so a custom look survives
		// clearing.
		MyRenderer oldRenderer = renderer.getMyRenderer();
		createRenderer();
		if(oldRenderer != null)
			renderer.setMyRenderer(oldRenderer);
	}
	public void setMyRenderer(MyRenderer myRenderer)
	{
		renderer.setMyRenderer(myRenderer);
	}
	
	@Override
	public JScrollPane getScrollPane()
	{
		// Each call wraps the table in a new JScrollPane.
		return new JScrollPane(this);
	}
}
