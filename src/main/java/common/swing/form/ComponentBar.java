package common.swing.form;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import common.swing.util.Swing;

import java.awt.Color;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.Border;

@SuppressWarnings("serial")
public class ComponentBar extends JPanel {

	private List<JComponent> components = Lists.newArrayList();

	private int currentColumn = 1;

	private Map<JComponent, Integer> componentPositions = Maps.newHashMap();
	private Map<Integer, ColumnSpec> gaps = Maps.newHashMap();

	private FormLayout layout;

	private CellConstraints cc = new CellConstraints();

	/**
	 * Zero width collapses a gap column without removing it, keeping column indices stable.
	 */
	private static final ColumnSpec ZERO_COLSPEC = new ColumnSpec(Sizes.ZERO);

	/**
	 * Grows with weight 1, so growing components share spare width equally.
	 */
	private static final ColumnSpec GROWING_COLSPEC = new ColumnSpec(ColumnSpec.FILL, Sizes.ZERO, 1D);

	/**
	 * Marker object, compared by identity, that suppresses the default gap before the next
	 * component.
	 */
	public static final Object NO_GAP = new Object();

	/* gaps */

	private static final String RELATED_GAP_COLSPEC = "5px";
	private static final String UNRELATED_GAP_COLSPEC = "15px";
	private static final String GAP_COLSPEC = "25px";

	private boolean gapUpdateEnabled = true;

	/* utilities */

	public static GrowingComponent grow(JComponent component) {
		return new GrowingComponent(component);
	}

	/* construction */

	public static ComponentBar of(Object... components) {
		return new ComponentBar(components);
	}

	public static ComponentBar bar(Object... components) {
		return of(components);
	}

	public ComponentBar() {
		this.setOpaque(false);
		this.createNewLayout();
	}

	public ComponentBar(Object... components) {
		this((String) null, components);
	}

	/**
	 * Components, conditionals, gap markers and the object NO_GAP are handled in
	 * the given order.</br>
	 * Conditionals are flattened, so they can be put at any point in relation to
	 * the components.
	 */
	public ComponentBar(String defaultGap, Object... objects) {
		this();
		this.addComponents(false, defaultGap, objects);
		this.updateGaps();
	}

	/* custom components */

	public static JComponent unrelatedGap() {
		return Swing.setWidth(new JLabel(), 15);
	}

	/**
	 * Recursive method for adding components, "flattens" all incoming
	 * conditionals.</br>
	 * Rules:
	 * <ol>
	 * <li>A conditional container adds its components in place. An empty
	 * conditional as the first element sets ignoreGaps.
	 * <li>NO_GAP and every gap marker except glue suppress the default gap before
	 * the next component.
	 * </ol>
	 *
	 * @param ignoreGaps toggle to ignore adding the next element's gap
	 * @param defaultGap gap to put between components; a related gap is used if
	 *                   null
	 */
	private boolean addComponents(boolean ignoreGaps, String defaultGap, Object... objects) {
		for (Object object : objects) {
			// A conditional falls through to the checks below, none of which match it, so it only
			// adds its contents.
			if (object instanceof FormBuilder.Conditional) {
				FormBuilder.Conditional container = (FormBuilder.Conditional) object;
				if (container.components.length > 0) {
					// The returned flag carries over, so a trailing gap marker inside a
					// conditional still suppresses the next default gap.
					ignoreGaps = addComponents(ignoreGaps, defaultGap, container.components);
				} else if (objects.length > 0 && objects[0] == object) {
					// empty conditional in beginning
					ignoreGaps = true;
				}
			}
			if ((object instanceof JComponent) || (object instanceof GrowingComponent) || (object instanceof GriddedComponent)) {
				addRegular(ignoreGaps, defaultGap, objects, object);
				ignoreGaps = false;
			} else if (object == NO_GAP) {
				ignoreGaps = true;
			} else if (object == FormBuilder.UNRELATED_GAP) {
				addUnrelatedGap();
				ignoreGaps = true;
			} else if (object == FormBuilder.RELATED_GAP) {
				addRelatedGap();
				ignoreGaps = true;
			} else if (object == FormBuilder.GLUE) {
				// Glue leaves ignoreGaps as is, so a default gap still precedes the next
				// component.
				addGlue();
			} else if (object == FormBuilder.GAP) {
				addGap();
				ignoreGaps = true;
			} else if (object instanceof Integer) {
				addGap(((Integer) object).intValue());
				ignoreGaps = true;
			} else if (object instanceof String) {
				addGap((String) object);
				ignoreGaps = true;
			}
		}
		return ignoreGaps;
	}

	private void addRegular(boolean ignoreGaps, String defaultGap, Object[] objects, Object object) {
		// Compared by identity within the current array only, so the first element of a nested
		// conditional also gets no leading gap.
		boolean isFirst = objects[0] == object;
		if (!isFirst && !ignoreGaps) {
			if (defaultGap == null) {
				addRelatedGap();
			} else {
				addGap(defaultGap);
			}
		}
		addComponent(object);
	}

	public ComponentBar addGlue() {
		layout.appendColumn(FormFactory.GLUE_COLSPEC);
		nextColumn();
		return this;
	}

	/**
	 * Add <tt>JComponent</tt> to right of current. The current component will stay
	 * at same position.
	 */
	public ComponentBar addFixed(JComponent component) {
		addComponent(component);
		return this;
	}

	public void addGrowing(JComponent component) {
		addComponent(new GrowingComponent(component));
	}

	public void addGridded(JComponent component) {
		addComponent(new GriddedComponent(component));
	}

	public void addGap(int gap) {
		addGap(new ColumnSpec(Sizes.pixel(gap)));
	}

	public void addGap(String pixels) {
		addGap(ColumnSpec.decode(pixels));
	}

	public ComponentBar addRelatedGap() {
		addGap(RELATED_GAP_COLSPEC);
		return this;
	}

	public ComponentBar addUnrelatedGap() {
		addGap(UNRELATED_GAP_COLSPEC);
		return this;
	}

	public void addGap() {
		addGap(GAP_COLSPEC);
	}

	private void addGap(ColumnSpec gap) {
		layout.appendColumn(gap);
		// remembered for the gap update method
		gaps.put(currentColumn, gap);
		nextColumn();
	}

	/**
	 * GrowingComponent and GriddedComponent are unwrapped first; any other object must be a
	 * JComponent or the cast fails.
	 */
	private void addComponent(Object object) {
		// prepare component, depending on growing or regular has custom default col
		// spec, check order here is important
		JComponent component = object instanceof GrowingComponent ? ((GrowingComponent) object).component
				: (object instanceof GriddedComponent ? ((GriddedComponent) object).component : (JComponent) object);

		if (object instanceof GrowingComponent) {
			layout.appendColumn(GROWING_COLSPEC);
		} else if (object instanceof GriddedComponent) {
			// Button colspec gives gridded components the standard button width.
			layout.appendColumn(FormFactory.BUTTON_COLSPEC);
		} else {
			layout.appendColumn(FormFactory.DEFAULT_COLSPEC);
		}
		// add component and increment column counters
		putComponent(component);
		nextColumn();
		// Listeners are attached only while updating is enabled; components added before enabling
		// never trigger an update.
		if (gapUpdateEnabled) {
			attachComponentListener(component);
		}
	}

	private void nextColumn() {
		currentColumn++;
	}

	/**
	 * Link the component to current column position.
	 */
	private void putComponent(JComponent component) {
		components.add(component);
		// Maps stay keyed by component, so adding the same component twice keeps only the last
		// position.
		componentPositions.put(component, currentColumn);
		if (component instanceof CombinedComponents) {
			CombinedComponents combined = (CombinedComponents) component;
			for (JComponent combinedComponent : combined.components) {
				// every wrapped component shares the same cell
				this.add(combinedComponent, cc.xy(currentColumn, 1));
			}
		} else {
			this.add(component, cc.xy(currentColumn, 1));
		}
	}

	public Collection<JComponent> getInnerComponents() {
		return ImmutableList.copyOf(this.components);
	}

	private void attachComponentListener(JComponent component) {
		component.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent e) {
				updateGaps();
			}

			@Override
			public void componentShown(ComponentEvent e) {
				updateGaps();
			}
		});
	}

	/**
	 * Update gaps; a gap succeeding a hidden container should also hide.
	 */
	public void update() {
		updateGaps();
	}

	/**
	 * Restores the gap following every visible component and collapses the gap
	 * following every hidden one. If the last components are all hidden, the gaps
	 * in front of them are collapsed as well.
	 */
	private void updateGaps() {
		boolean componentBefore = false;
		for (JComponent component : components) {
			// Each component's gap is taken as the column right after it, e.g. a component in
			// column 3 owns the gap in column 4.
			int position = componentPositions.get(component) + 1;
			// The last column has nothing after it, so it is skipped.
			if (position < layout.getColumnCount()) {
				ColumnSpec gap = gaps.get(position);
				if (gap != null) {
					// a separator following a hidden component is hidden too
					if (component instanceof JSeparator) {
						// Hides a separator whenever the component before it is hidden, so no
						// divider is left dangling.
						component.setVisible(!componentBefore);
					}
					// A hidden component's following gap collapses; a visible one's gap gets its
					// stored width back.
					if (!component.isVisible()) {
						gap = ZERO_COLSPEC;
					}
					replaceGapColumnSpec(position, gap);
				}
			}
			componentBefore = !component.isVisible() ? true : false;
		}
		// Walks back from the last component while it is hidden, collapsing the gap before each,
		// e.g. hidden columns 5 and 7 clear gaps 4 and 6. It stops at index 0, so a hidden first
		// component keeps its gap check only.
		int visibleIndex = components.size() - 1;
		if (components.size() > 1) {
			JComponent visibleComponent = components.get(visibleIndex);
			while (visibleIndex > 0 && !visibleComponent.isVisible()) {
				int position = componentPositions.get(visibleComponent) - 1;
				if (position < layout.getColumnCount()) {
					ColumnSpec gap = gaps.get(position);
					if (gap != null) {
						replaceGapColumnSpec(position, ZERO_COLSPEC);
					}
				}
				visibleComponent = components.get(--visibleIndex);
			}
		}
		this.revalidate();
		this.repaint();
	}

	private void replaceGapColumnSpec(int index, ColumnSpec columnSpec) {
		// Skips setColumnSpec when the spec is already in place, avoiding a needless layout
		// change.
		if (columnSpec != layout.getColumnSpec(index)) {
			layout.setColumnSpec(index, columnSpec);
		}
	}

	/* utilities */

	public JComponent debug() {
		return this;
	}

	public ComponentBar setRowSpec(RowSpec rowSpec) {
		layout.setRowSpec(1, rowSpec);
		return this;
	}

	private void createNewLayout() {
		layout = new FormLayout();
		layout.appendRow(FormFactory.PREF_ROWSPEC);
		this.setLayout(layout);
	}

	/* post-construction alterations */

	public void clear() {
		// Starts a new layout so old columns do not remain; column numbering restarts at 1.
		this.removeAll();
		this.createNewLayout();
		components.clear();
		componentPositions.clear();
		gaps.clear();
		currentColumn = 1;
	}

	public ComponentBar background(Color color) {
		this.setBackground(color);
		return this;
	}

	public ComponentBar disableGapUpdate() {
		this.gapUpdateEnabled = false;
		return this;
	}

	public ComponentBar border(Border border) {
		this.setBorder(border);
		return this;
	}

}
