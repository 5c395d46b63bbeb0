/*
 * Lays out a Swing form as two label/control pairs on the inherited layout builder: first-column
 * labels at grid column 1 and controls at 3, second-column labels at 5 and controls at 7. Each
 * column keeps its own row counter, advanced by twice the vertical span, and moveToNextPosition
 * realigns them so the first column never lags the second and full-width entries restart both
 * columns below them. Placement reads currentColumn, which getLabelCC may switch to the second
 * column once the first runs past the layout's row count. Controls are queued per column and
 * merged into one focus order, first column before second.
 */
package view.builder;

import com.jgoodies.forms.layout.CellConstraints;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SortingFocusTraversalPolicy;
import javax.swing.border.Border;

public class TwoColumnsFormBuilder extends AbstractFormBuilder {
	
	private static final JSeparator separator = new JSeparator();
	
	private int firstColumnRowCounter = 1;
	private int secondColumnRowCounter = 1;
	
	private OldFormBuilder.Column currentColumn = OldFormBuilder.Column.FIRST;


	private List<Component> controlSequence = new ArrayList<Component>();
	private List<Component> firstColumnControls = new ArrayList<Component>();
	private List<Component> secondColumnControls = new ArrayList<Component>();

	/**
	 * Width in grid columns of a FULL_SIZE panel or separator, which starts at column 1.
	 */
	private int nColumns;

	
	public TwoColumnsFormBuilder(String id, String description, JPanel panel, Border title, int nColumns) {
		super(id, description, panel, title);
		this.nColumns = nColumns;
	}
	
	public void reset() {
		super.reset();
		firstColumnRowCounter = -1;
		secondColumnRowCounter = -1;
	}
	
	public void groupLabelColumns() {
		// Puts the control columns 3 and 7 in one FormLayout column group so they get equal
		// widths.
		builder.getLayout().setColumnGroups(new int[][] { { 3, 7 } });
	}
	
	public void addSeparator(String separatorText, OldFormBuilder.HorizontalSpan span) {
		builder.addSeparator(separatorText, getSeparatorCC(span));
		moveToNextPosition(span, 1, false);
	}
		
	/**
	 * The label is placed before the control because getLabelCC may switch to the second column,
	 * and getComponentCC must see that switch.
	 */
	public void add(Component field, Component component, OldFormBuilder.HorizontalSpan span, int verticalSpan, boolean addToGroup) {
		boolean scrollPane = component instanceof JScrollPane;
		if (field != null) {
			builder.add(field, getLabelCC(scrollPane));
		}
		if (component != null) {
			builder.add(component, getComponentCC(span, verticalSpan));
		}
		moveToNextPosition(span, verticalSpan, addToGroup);
		addComponentToFocusGroup(component);
	}
	
	public void addPanel(Component component, OldFormBuilder.HorizontalSpan span, int verticalSpan) {
		builder.add(component, getPanelCC(span, verticalSpan));
		moveToNextPosition(span, verticalSpan, false);
		addComponentToFocusGroup(component);
	}
	
	
	public CellConstraints getSeparatorCC(OldFormBuilder.HorizontalSpan span) {
		return getPanelCC(span, 1);
	}
	
	CellConstraints getComponentCC(OldFormBuilder.HorizontalSpan span, int verticalSpan) {
		CellConstraints cellConstraints = null;
		// Converts entry rows to grid rows including the rows in between: a span of 1 stays 1 and
		// a span of 3 becomes 5.
		int _verticalSpan = 1 + 2 * (verticalSpan - 1);
		if (this.currentColumn == OldFormBuilder.Column.FIRST) {
			if (span == OldFormBuilder.HorizontalSpan.ONE_COLUMN) {
				cellConstraints = cc.xywh(3, firstColumnRowCounter, 1, _verticalSpan);
			} else if (span == OldFormBuilder.HorizontalSpan.FULL_SIZE) {
				// Width 5 covers columns 3 to 7, taking the second pair's label and control cells
				// as well.
				cellConstraints = cc.xywh(3, firstColumnRowCounter, 5, _verticalSpan) ;
			}
		} else if (this.currentColumn == OldFormBuilder.Column.SECOND) {
			// In the second column the span argument is not consulted.
			cellConstraints = cc.xywh(7, secondColumnRowCounter, 1, _verticalSpan) ;
		}
		return cellConstraints;
	}
	
	CellConstraints getLabelCC(boolean verticalTopAlign) {
		CellConstraints currentCC = null;
		if (this.currentColumn == OldFormBuilder.Column.FIRST) {
			// Once the first column has passed the last layout row, placement flows into the
			// second column; currentColumn stays changed for this entry and the ones after it.
			if (firstColumnRowCounter > builder.getLayout().getRowCount()) {
				this.currentColumn = OldFormBuilder.Column.SECOND;
			} else {
				if (verticalTopAlign) {
					currentCC = cc.xy(1, firstColumnRowCounter, builder.getLayout().getColumnSpec(1).getDefaultAlignment().toString() + ", top");
				} else {
					currentCC = cc.xy(1, firstColumnRowCounter);
				}
			} 
		}
		if (this.currentColumn == OldFormBuilder.Column.SECOND) {
			// Second-column labels are never top-aligned, even for scroll panes.
			currentCC = cc.xy(5, secondColumnRowCounter);
		}
		return currentCC;
	}

	CellConstraints getPanelCC(OldFormBuilder.HorizontalSpan span, int verticalSpan) {
		CellConstraints cellConstraints = null;
		int _verticalSpan = 1 + 2 * (verticalSpan - 1);
		if (span == OldFormBuilder.HorizontalSpan.FULL_SIZE) {
			// Full-width panels use the first column's counter, which moveToNextPosition leaves at
			// or beyond the second's.
			cellConstraints = cc.xywh(1, firstColumnRowCounter, nColumns, _verticalSpan);
		} else {
			if (this.currentColumn == OldFormBuilder.Column.FIRST) {
				if (span == OldFormBuilder.HorizontalSpan.ONE_COLUMN) {
					int column = 1;
					cellConstraints = cc.xywh(column, firstColumnRowCounter, 3, _verticalSpan); 
				}
			} else if (this.currentColumn == OldFormBuilder.Column.SECOND) {
				cellConstraints = cc.xywh(5, secondColumnRowCounter, 3, _verticalSpan);
			}
		}
		return cellConstraints;
	}
	
	/**
	 * Runs after increaseRowCounter, so it starts at the current column's already advanced row,
	 * and the rows it adds are consecutive: counter 9 and span 3 adds rows 9 and 10.
	 */
	protected void addGroupRows(boolean group, int verticalSpan) {
		if (group) {
			if (verticalSpan % 2 == 0) {
				log.warn("verticalSpan = " + verticalSpan + " : must be an odd integer.");
			} else {
				int counter;
				if (currentColumn == OldFormBuilder.Column.FIRST) {
					counter = firstColumnRowCounter; 	
				} else {
					counter = secondColumnRowCounter;
				}
				for (int i = 0; i < verticalSpan; i = i + 2) {
					if (!rowGroup.contains(counter)) {
						rowGroup.add(counter);
					}
					counter++;
				}
			}
		}
	}
	
	/**
	 * Example: with both counters at 5 and a two-row entry in the second column, the second
	 * counter moves to 9 and the first is then raised to 9 as well.
	 */
	void moveToNextPosition(OldFormBuilder.HorizontalSpan span, int verticalSpan, boolean addToGroup) {
		if (span == OldFormBuilder.HorizontalSpan.FULL_SIZE) {
			currentColumn = OldFormBuilder.Column.FIRST;
		}
		increaseRowCounter(verticalSpan);
		// sincronizza colonne
		if (currentColumn == OldFormBuilder.Column.FIRST && span == OldFormBuilder.HorizontalSpan.FULL_SIZE) {
			// A full-width entry occupies both columns, so the second column resumes directly
			// below it.
			secondColumnRowCounter = firstColumnRowCounter;
		}
		// Keeps the first column from starting beside a taller second-column entry.
		if (secondColumnRowCounter > firstColumnRowCounter) {
			firstColumnRowCounter = secondColumnRowCounter;
		}
		addGroupRows(addToGroup, verticalSpan);
	}
	
	private void increaseRowCounter(int verticalSpan) {
		// Two grid rows per entry row; previousRow passes -1 to move back by two.
		int _verticalSpan = 2*verticalSpan;
		if (currentColumn == OldFormBuilder.Column.FIRST) {
			firstColumnRowCounter = firstColumnRowCounter + _verticalSpan;
		} else {
			secondColumnRowCounter = secondColumnRowCounter + _verticalSpan;
		}
	}

	public void firstColumn() {
		currentColumn = OldFormBuilder.Column.FIRST;
	}

	public void nextColumn() {
		// There is no wrap from the second column back to the first; firstColumn does that.
		if (currentColumn == OldFormBuilder.Column.FIRST) {
			currentColumn = OldFormBuilder.Column.SECOND;
		} 
	}
	
	public void nextRow() {
		increaseRowCounter(1);
	}

	public void previousRow() {
		increaseRowCounter(-1);
	}

	public void firstRow() {
		if (currentColumn == OldFormBuilder.Column.FIRST) {
			firstColumnRowCounter = 1;
		} else {
			secondColumnRowCounter = 1;
		}
	}
	
	public void setColumn(OldFormBuilder.Column column) {
		this.currentColumn = column;
	}
	
	/**
	 * Controls are queued per column; when the shared separator instance is passed, the
	 * first-column queue and then the second-column queue are appended to the focus order and
	 * emptied, so focus runs down each column of a section in turn.
	 */
	public void addComponentToFocusGroup(Component component) {
		if (component == separator) {
			controlSequence.addAll(firstColumnControls);
			controlSequence.addAll(secondColumnControls);
			firstColumnControls.clear();
			secondColumnControls.clear();
		} else {
			if (currentColumn == OldFormBuilder.Column.FIRST) {
				firstColumnControls.addAll(getComponentChain(component));
			} else if (currentColumn == OldFormBuilder.Column.SECOND) {
				secondColumnControls.addAll(getComponentChain(component));
			}
		}
	}
	
	public FocusTraversalPolicy getFocusTraversalPolicy() {
		return new SortingFocusTraversalPolicy(new Comparator<Component>() {
			{
				// This instance initializer runs once, when the policy is built, appending the
				// still-queued controls first column before second; the queues are not cleared
				// here.
				controlSequence.addAll(firstColumnControls);
				controlSequence.addAll(secondColumnControls);
			}
			public int compare(Component o1, Component o2) {
				return controlSequence.indexOf(o1) - controlSequence.indexOf(o2);
			}
		}) {
			public Component getFirstComponent(Container focusCycleRoot) {
				// controlSequence must hold at least one component when the first or last
				// component is requested.
				return controlSequence.get(0);
			}
			public Component getLastComponent(Container focusCycleRoot) {
				return controlSequence.get(controlSequence.size() - 1);
			}
		};
		
	}
	
}
