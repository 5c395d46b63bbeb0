/*
 * Lays out a Swing form as a single label/control pair on the inherited layout builder: labels go
 * in grid column 1, controls in column 3, and panels and separators span columns 1 to 3. One row
 * counter places each entry and advances in even steps, so entries sit on odd rows. Each add also
 * appends the control's component chain to a list that later drives the focus traversal policy.
 * The column and span overloads accept the two-column interface but ignore those arguments.
 */
package view.builder;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SortingFocusTraversalPolicy;
import javax.swing.border.Border;

public class OneColumnFormBuilder extends AbstractFormBuilder {

	/**
	 * Grid row of the next entry; it stays odd from its initial 1 because every step adds an even
	 * amount.
	 */
	int rowCounter = 1;
	
	private List<Component> controlSequence = new ArrayList<Component>();
	
	public OneColumnFormBuilder(String id, String description, JPanel panel, Border title) {
		super(id, description, panel, title);
	}
	
	public void reset() {
		super.reset();
		rowCounter = -1;
	}
	
	/**
	 * Odd spans advance by span + 1, so a one-row entry moves 1 → 3 and a three-row entry moves 1
	 * → 5; even spans only log a warning and advance by the span itself, which still keeps the
	 * counter odd.
	 */
	protected void increaseRowCounter(int verticalSpan) {
		if (verticalSpan % 2 == 0) {
			rowCounter = rowCounter + verticalSpan;
			log.warn("verticalSpan = " + verticalSpan + " : must be an odd integer.");
		} else {
			rowCounter = rowCounter + verticalSpan + 1;
		}
	}
	
	
	/**
	 * Marks every other row of the entry, starting at the current row, as a row group member; e.g.
	 * rowCounter 5 and span 3 adds rows 5 and 7. It must run before increaseRowCounter so it sees
	 * the entry's start row.
	 */
	protected void addGroupRows(boolean group, int verticalSpan) {
		if (group) {
			if (verticalSpan % 2 == 0) {
				log.warn("verticalSpan = " + verticalSpan + " : must be an odd integer.");
			} else {
				for (int i = 0; i < verticalSpan; i = i + 2) {
					int row = rowCounter + i;
					if (!rowGroup.contains(row)) {
						rowGroup.add(row);
					}
				}
			}
		}
	}
	
	/**
	 * Adds a separator spanning the whole row and moves to the next row.
	 */
	public void addSeparator(String separatorText) {
		builder.addSeparator(separatorText, cc.xywh(1, rowCounter, 3, 1));
		nextRow();
	}

	/**
	 * Either argument may be null; the counter still advances by the span.
	 */
	public void add(Component field, Component component, int verticalSpan, boolean addToGroup) {
		boolean scrollPane = component instanceof JScrollPane;
		if (field != null) {
			// A scroll pane is taller than one line, so its label keeps the column's default
			// horizontal alignment but is pinned to the top of the cell.
			if (scrollPane) {
				builder.add(field, cc.xy(1, rowCounter, builder.getLayout().getColumnSpec(1).getDefaultAlignment().toString() + ", top"));
			} else {
				builder.add(field, cc.xy(1, rowCounter));
			}
		}
		if (component != null) {
			builder.add(component, cc.xywh(3, rowCounter, 1, verticalSpan));
		}
		addGroupRows(addToGroup, verticalSpan);
		increaseRowCounter(verticalSpan);
		controlSequence.addAll(getComponentChain(component));
	}
	
	public void addPanel(Component component, int verticalSpan) {
		builder.add(component, cc.xywh(1, rowCounter, 3, verticalSpan));
		increaseRowCounter(verticalSpan);
		controlSequence.addAll(getComponentChain(component));
	}

	public void groupLabelColumns() {}
	
	public void firstColumn() {}

	public void nextColumn() {}
	
	public void addSeparator(String description, OldFormBuilder.Column column, OldFormBuilder.HorizontalSpan span) {
		addSeparator(description);
	}

	public void addSeparator(String description, OldFormBuilder.HorizontalSpan span) {
		addSeparator(description);
	}
	
	public void add(Component field, Component component, OldFormBuilder.Column column, OldFormBuilder.HorizontalSpan span, int verticalSpan, boolean addToGroup) {
		add(field, component, verticalSpan, addToGroup);
	}

	public void add(Component field, Component component, OldFormBuilder.HorizontalSpan span, int verticalSpan, boolean addToGroup) {
		add(field, component, verticalSpan, addToGroup);
	}

	public void addPanel(Component component, OldFormBuilder.Column column, OldFormBuilder.HorizontalSpan span, int verticalSpan) {
		addPanel(component, verticalSpan);
	}

	public void addPanel(Component component, OldFormBuilder.HorizontalSpan span, int verticalSpan) {
		addPanel(component, verticalSpan);
	}

	public void addSeparator(Component component, OldFormBuilder.HorizontalSpan span) {
	}

	/**
	 * A step of two matches increaseRowCounter for a span of 1.
	 */
	public void nextRow() {
		rowCounter = rowCounter + 2;
	}

	public void previousRow() {
		rowCounter = rowCounter - 2;
	}

	public void firstRow() {
		rowCounter = 1;
	}
	
	/**
	 * The comparator reads the live controlSequence, so controls added after this call still
	 * affect the order; components not in the list get index -1 and sort before listed ones. The
	 * list must not be empty when the first or last component is requested.
	 */
	public FocusTraversalPolicy getFocusTraversalPolicy() {
		return new SortingFocusTraversalPolicy(new Comparator<Component>() {
			public int compare(Component o1, Component o2) {
				return controlSequence.indexOf(o1) - controlSequence.indexOf(o2);
			}
		}) {
			public Component getFirstComponent(Container focusCycleRoot) {
				return controlSequence.get(0);
			}
			public Component getLastComponent(Container focusCycleRoot) {
				return controlSequence.get(controlSequence.size() - 1);
			}
		};
		
	}

}
