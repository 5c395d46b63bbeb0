/*
 * Lays out Swing forms with JGoodies FormLayout by placing components on a logical grid, where
 * logical columns and rows sit between gap columns and gap rows. Callers add fields, separators,
 * panels and button bars at a cursor (currentColumn, currentRow) that each placement advances,
 * while grid, span and lastRows record what is placed where and rowTypes records each row's kind.
 * build(), called directly or through getPanel, turns the row kinds into a row spec string with
 * gaps chosen from neighbouring kinds and maps each logical cell (x, y) to FormLayout cell (1 +
 * 2x, 1 + 2y). It then adds the components and publishes focus order and row maps as panel client
 * properties. After build, the real-row methods insert, remove, hide and fill rows of the live
 * layout, and ComponentLayout keeps its component-to-row map in step.
 */
package common.swing.form;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.jgoodies.forms.builder.ButtonStackBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.debug.FormDebugPanel;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.LayoutMap;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.TitledSeparator;

import common.base.util.ArrayUtils;
import common.base.util.Pair;
import common.base.util.StringUtils;
import common.swing.component.ScrollableComponent;
import common.swing.component.SolidLineSeparator;
import common.swing.component.field.LeftAlignedField;
import common.swing.util.MyFocusTraversalPolicy;
import common.swing.util.Swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;

/**
 * <p>
 * Form Builder object
 * </p>
 */
public class FormBuilder {

	public static final String TOOL_BUTTON_INTERSPACE = "3px";
	/**
	 * Foreground colour given to titled separator labels.
	 */
	public static final Color SEPARATOR_LABEL_COLOR = new Color(128, 125, 109);
	
	/**
	 * Gap used between two rows whose pair of kinds has no RowGaps entry; it is read in
	 * createRows, so it must be set before build.
	 */
	private String defaultRowGap = DEFAULT_ROW_GAP;

	static {
		// Registers column aliases in the JGoodies root layout map, so column specs can write
		// "$label, $lcgap, $field" as oneFieldColumn does; the root map is shared, so these
		// aliases reach every spec resolved through it.
		LayoutMap.getRoot().columnPut("lcgap", "6px");
		LayoutMap.getRoot().columnPut("label", "right:pref");
		LayoutMap.getRoot().columnPut("field", "fill:50dlu:grow");
		LayoutMap.getRoot().columnPut("glue", "0px:grow");
		LayoutMap.getRoot().columnPut("fgap", "12dlu");
		LayoutMap.getRoot().columnPut("pgap", "10px");
	}

	/**
	 * Marker type whose instances are compared by identity in internalComposite and createStack,
	 * so only the constants below carry meaning.
	 */
	public static final class Strut {
	}

	/**
	 * Use as <em>glue</em> strut between components that should expand
	 */
	public final static Strut GLUE = new Strut();
	/**
	 * Use as <em>related gap</em> strut between components horizontally
	 */
	public final static Strut RELATED_GAP = new Strut();
	/**
	 * In composite argument lists UNRELATED_GAP adds the bar's unrelated gap and GAP its plain
	 * gap; each also stops the automatic related gap before the next component.
	 */
	public final static Strut UNRELATED_GAP = new Strut();
	public final static Strut GAP = new Strut();
	/**
	 * Placeholder for row(): any argument that is neither a Component nor a Colspan, this one
	 * included, becomes a zero-width empty panel, so that column is left blank.
	 */
	public final static Object __ = new Object();

	public static JPanel centered(JComponent f) {
		JPanel panel = new JPanel();
		panel.add(f);
		panel.setLayout(new GridBagLayout());
		return panel;
	}

	/**
	 * Pairs a component with a span for row(); the span counts logical columns, not FormLayout
	 * columns.
	 */
	public static final class Colspan {
		public final Component comp;
		public final int colspan;

		public Colspan(Component comp, int colspan) {
			this.comp = comp;
			this.colspan = colspan;
		}
	}

	public static Colspan colspan(int colspan, Component c) {
		return new Colspan(c, colspan);
	}

	/**
	 * Components keyed by logical cell; the linked multimap keeps insertion order, which is the
	 * order build adds them, and allows several entries in one cell.
	 */
	private Multimap<Coord, Component> grid = LinkedHashMultimap.create();
	/**
	 * Logical span (columns, rows) for cells covering more than one cell; a cell with no entry is
	 * 1 x 1.
	 */
	private Map<Coord, Coord> span = Maps.newHashMap();
	/**
	 * Last logical row occupied in each logical column; skipColumns and goDown use it to find the
	 * first free row, and nextRow only ever raises it.
	 */
	private Map<Integer, Integer> lastRows = Maps.newHashMap();

	/**
	 * Number of logical columns, derived in the constructor from the column spec; full-width
	 * placements span this many.
	 */
	private int ncolumns = 1;
	/**
	 * Cursor in logical coordinates; each placement reads it through coord() and then moves it
	 * with nextRow.
	 */
	private int currentColumn;
	private int currentRow;
	private PanelBuilder panelBuilder;

	private FieldComponentProvider fieldComponentProvider;
	private Border border;
	private String columns;
	private String rows;
	/**
	 * Kind of each logical row, indexed by row; createRows reads it to pick row specs and gaps,
	 * and build reads it to align labels.
	 */
	private List<RowType> rowTypes = Lists.newArrayList();
	/**
	 * Row kinds forced per logical row; setRowType uses them in place of the kind a placement asks
	 * for.
	 */
	private Map<Integer, RowType> customRowTypes = Maps.newHashMap();
	/**
	 * Explicit gap above a logical row, set by setRowGap; it replaces the RowGaps choice for that
	 * row.
	 */
	private Map<Integer, String> rowgaps = Maps.newHashMap();
	/**
	 * Height per logical row, either a spec from setRowHeight or "fixed" from setFixedRowHeight,
	 * which getRowSpec turns into the tallest preferred height in pixels.
	 */
	private Map<Integer, String> rowHeights = Maps.newHashMap();
	/**
	 * Complete row spec per logical row, created lazily by setRowSpec; createRows uses it before
	 * any kind or height rule.
	 */
	private Map<Integer, String> customRowSpecs;

	/**
	 * When present, build publishes this list instead of componentSequence as the
	 * COMPONENT_SEQUENCE client property.
	 */
	private Optional<List<Component>> customComponentSequence = Optional.empty();
	/**
	 * Horizontal and vertical alignment per logical cell, created lazily by setCellAlignment and
	 * read in getCellConstraints.
	 */
	private Map<Coord, Pair<CellConstraints.Alignment, CellConstraints.Alignment>> cellAlignments;

	public static final String DEFAULT_ROW_GAP = "5px";
	public static final String MIDDLE_GAP = "8px";
	public static final String BIG_GAP = "10px";
	public static final String BIGGER_GAP = "12px";

	/**
	 * Shared CellConstraints from which the constraints for every cell are produced.
	 */
	private static final CellConstraints cc = new CellConstraints();

	private boolean showDebugGrid;
	/**
	 * When set, build leaves LeftAlignedField components unwrapped instead of putting them in a
	 * left-aligned composite.
	 */
	private boolean preciseLayout;
	/**
	 * Column numbers passed one by one to the layout's addGroupedColumn during build.
	 */
	private int[] groupedColums;

	/**
	 * Focus order: components in the order they were first added, with duplicates dropped by the
	 * linked set.
	 */
	private Collection<Component> componentSequence = Sets.newLinkedHashSet();
	/**
	 * Tracks the real FormLayout row and column of each component so that row edits after build
	 * can find, shift and remove components.
	 */
	private ComponentLayout layout = new ComponentLayout();
	private JPanel panel;

	/**
	 * Ordinals run FIELD < SEPARATOR < PANE < SCROLL_PANE; setRowType lets the higher ordinal win
	 * when kinds merge, and createRows gives a growing default height only to SCROLL_PANE rows.
	 */
	public enum RowType {
		FIELD, SEPARATOR, PANE, SCROLL_PANE
	}

	/**
	 * Set at the end of build; getPanel builds only while this is false.
	 */
	private boolean built;
	/**
	 * Original specs of rows hidden by setRowVisible, keyed by real row, so that showing a row
	 * restores its height.
	 */
	private Map<Integer, RowSpec> rowSpecs;

	/**
	 * Gap table keyed by previous row kind, then current row kind; for example, FIELD followed by
	 * SEPARATOR gets BIGGER_GAP "12px", while FIELD followed by FIELD has no entry and falls back
	 * to the builder's default row gap.
	 */
	private static class RowGaps {
		private static Map<RowType, Map<RowType, String>> gaps = Maps.newHashMap();
		static {
			gaps.put(RowType.SEPARATOR,
					ImmutableMap.of(RowType.FIELD, BIG_GAP, RowType.PANE, MIDDLE_GAP, RowType.SCROLL_PANE, MIDDLE_GAP));
			gaps.put(RowType.SCROLL_PANE,
					ImmutableMap.of(RowType.FIELD, BIG_GAP, RowType.SEPARATOR, BIG_GAP, RowType.PANE, BIG_GAP,
							RowType.SCROLL_PANE, BIG_GAP));
			gaps.put(RowType.FIELD,
					ImmutableMap.of(RowType.SEPARATOR, BIGGER_GAP, RowType.PANE, DEFAULT_ROW_GAP, RowType.SCROLL_PANE, BIG_GAP));
			gaps.put(RowType.PANE,
					ImmutableMap.of(RowType.SEPARATOR, BIG_GAP, RowType.PANE, BIG_GAP, RowType.SCROLL_PANE, MIDDLE_GAP));
		}

		public static String getGap(RowType previousRowType, RowType currentRowType, String defaultRowGap) {
			String res = defaultRowGap;
			// Both lookups are needed because each inner map covers only some kinds; PANE followed
			// by FIELD, for instance, finds no entry and keeps the default.
			if (gaps.containsKey(previousRowType) && gaps.get(previousRowType).containsKey(currentRowType)) {
				res = gaps.get(previousRowType).get(currentRowType);
			}
			return res;
		}
	}

	/**
	 * composite adds this wrapped component as growing and counts it as glue, so no trailing glue
	 * is appended.
	 */
	public static GrowingComponent grow(JComponent component) {
		return new GrowingComponent(component);
	}

	/**
	 * composite adds this wrapped component as a gridded element of the bar.
	 */
	public static GriddedComponent grid(JComponent component) {
		return new GriddedComponent(component);
	}

	/**
	 * build adds every child of a CombinedComponents to the same cell, so the children overlap.
	 */
	public static CombinedComponents combine(JComponent... components) {
		return new CombinedComponents(components);
	}

	/**
	 * Only the first child stays visible; the hidden ones share the cell, so showing a different
	 * child means toggling visibility.
	 */
	public static CombinedComponents combineShowingFirst(JComponent... components) {
		for (int i = 1; i < components.length; i++) {
			components[i].setVisible(false);
		}
		return new CombinedComponents(components);
	}

	/**
	 * Reads the built layout, so it needs build to have run; the count is of real FormLayout rows,
	 * gap rows included.
	 */
	public int getRowCount() {
		return panelBuilder.getLayout().getRowCount();
	}

	public int getColumnCount() {
		return panelBuilder.getLayout().getColumnCount();
	}

	/**
	 * Vertical split spanning all logical columns, placed at the next row free in all of them.
	 */
	public JideSplitPane splitIntoRows(JComponent... components) {
		return split(false, ncolumns, 1, new double[0], components);
	}

	public JideSplitPane splitIntoRows(double[] proportions, JComponent... components) {
		return split(false, ncolumns, 1, proportions, components);
	}

	/**
	 * A CombinedComponents pane is first put into a nested one-cell FormBuilder whose column and
	 * row grow from 200px, so its overlapping children fill the pane; other panes pass through
	 * wrapScrollable. The split goes in through panel, whose row-kind check makes it a growing
	 * SCROLL_PANE row. Fewer than two components throw.
	 */
	private JideSplitPane split(boolean horizontal, int colspan, int rowspan, double[] proportions, JComponent... components) {
		if (components.length < 2) {
			throw new IllegalArgumentException("Split must contain at least two components.");
		}

		JideSplitPane splitPane = new JideSplitPane(horizontal ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT);
		splitPane.setDividerSize(7);
		splitPane.setContinuousLayout(true);
		for (JComponent component : components) {
			if (component instanceof CombinedComponents) {
				FormBuilder fb = new FormBuilder("fill:200px:grow");
				fb.setRowSpec("fill:200px:grow");
				fb.panel(component);
				splitPane.addPane(fb.getPanel());
			} else {
				splitPane.addPane(wrapScrollable(component));
			}
		}
		// With an empty proportions array the split is left without proportional layout.
		if (proportions.length > 0) {
			splitPane.setProportionalLayout(true);
			splitPane.setProportions(proportions);
		}
		panel(splitPane, colspan, rowspan);
		return splitPane;
	}

	/**
	 * A ScrollableComponent is replaced by its own scroll pane so the layout holds the scroller;
	 * anything else is returned unchanged.
	 */
	private Component wrapScrollable(Component f) {
		if (f instanceof ScrollableComponent) {
			f = ((ScrollableComponent) f).getScrollPane();
		}
		return f;
	}

	/**
	 * Keeps its components only when the condition was true, so composite and separator argument
	 * lists can include optional parts inline; a false condition keeps an empty array and adds
	 * nothing.
	 */
	public static class Conditional {

		public final Object[] components;

		public static Conditional empty() {
			return new Conditional(false);
		}

		public Conditional(boolean condition, Object... components) {
			if (condition) {
				this.components = components;
			} else {
				this.components = new Object[] {};
			}
		}

		public List<Object> getComponents() {
			return components.length == 0 ? Collections.emptyList() : Arrays.asList(components);
		}
	}

	/**
	 * One logical column using the "field" alias, for stacked full-width content.
	 */
	public static FormBuilder oneColumn() {
		return new FormBuilder("$field");
	}

	/**
	 * Two logical columns: a right-aligned label, a 6px gap and a growing field.
	 */
	public static FormBuilder oneFieldColumn() {
		return new FormBuilder("$label, $lcgap, $field");
	}

	/**
	 * Counts the comma-separated entries, which must be odd because content columns alternate with
	 * gap columns. For example, "$label, $lcgap, $field" has two commas, so three entries, and
	 * ncolumns = 1 + (3 - 1) / 2 = 2 logical columns; an even count throws.
	 */
	public FormBuilder(String columns) {
		this.columns = columns;
		for (int i = 0; columns.indexOf(",", i) != -1; i = columns.indexOf(",", i) + 1) {
			ncolumns++;
		}
		if (ncolumns % 2 != 1) {
			throw new RuntimeException("Layout must have odd number of columns.");
		}
		ncolumns = 1 + (ncolumns - 1) / 2;
	}

	/**
	 * With explicit rows, build uses this spec as given, and the row kinds, gaps and heights
	 * recorded during placement are not used.
	 */
	public FormBuilder(String columns, String rows) {
		this(columns);
		this.rows = rows;
	}

	/**
	 * build sets this border instead of the default dialog border.
	 */
	public FormBuilder emptyBorder() {
		this.border = BorderFactory.createEmptyBorder();
		return this;
	}

	/**
	 * build then uses a FormDebugPanel, unless setPanel supplied a panel.
	 */
	public FormBuilder debug() {
		this.showDebugGrid = true;
		return this;
	}

	/**
	 * The first call builds; later calls return the same panel, so placements made after that are
	 * not laid out.
	 */
	public JPanel getPanel() {
		if (!built) {
			build();
		}
		return panelBuilder.getPanel();
	}

	/**
	 * Label + field
	 */
	public void field(Component name, Component comp) {
		field(name, comp, 1);
	}

	/**
	 * Label + field
	 */
	public void field(Component name, Component comp, int colspan) {
		field(name, comp, colspan, 1);
	}

	/**
	 * Label + field
	 */
	public void field(Component name, Component comp, int colspan, int rowspan) {
		// The label goes in the current column and the field in the next one, with any span
		// recorded on the field's cell only. nextRow(1 + colspan, rowspan) marks the label column
		// and every spanned field column as used; at column 0 with colspan 2, columns 0, 1 and 2
		// are marked.
		Coord gridCoord = new Coord(currentColumn + 1, currentRow);
		grid.put(coord(), name);
		grid.put(gridCoord, comp);
		addComponentToFocusSequence(name);
		addComponentToFocusSequence(comp);
		if (colspan > 1 || rowspan > 1) {
			this.span.put(gridCoord, new Coord(colspan, rowspan));
		}
		// A scrollable or text-area field makes the row a SCROLL_PANE so it can grow, and build
		// then top-aligns the label beside it.
		setRowType(comp instanceof JScrollPane || comp instanceof ScrollableComponent || comp instanceof JTextArea ? RowType.SCROLL_PANE
				: RowType.FIELD);
		nextRow(1 + colspan, rowspan);
	}

	public void vertField(Component name, Component comp) {
		// The label takes its own row; setRowGap then keys "1px" to the row the cursor has moved
		// to, so the component sits right under its label.
		field(name);
		setRowGap("1px");
		field(comp);
	}

	/**
	 * One Component
	 */
	public FormBuilder field(Component f) {
		field(f, 1);
		return this;
	}

	public void field(LabelAndComponent f) {
		field(f.getLabel(), f.getComponent());
	}

	/**
	 * One Component
	 */
	public void field(Component f, int colspan) {
		field(f, colspan, 1);
	}

	/**
	 * One Component
	 */
	public void field(Component f, int colspan, int rowspan) {
		// The stored component is the scroll pane of a ScrollableComponent, but the focus sequence
		// gets the component itself.
		grid.put(coord(), wrapScrollable(f));
		if (colspan > 1 || rowspan > 1) {
			this.span.put(coord(), new Coord(colspan, rowspan));
		}

		addComponentToFocusSequence(f);
		// For CombinedComponents only the first child decides whether the row grows.
		boolean needExpand = f instanceof ScrollableComponent;
		if (f instanceof CombinedComponents) {
			needExpand = ((CombinedComponents) f).components[0] instanceof ScrollableComponent;
		}
		setRowType(needExpand ? RowType.SCROLL_PANE : RowType.FIELD);
		nextRow(colspan, rowspan);
	}

	public void field(String fieldId) {
		field(fieldId, 1);
	}

	public void field(String fieldId, int colspan) {
		// A check box shows the provider's label text itself and goes in with a null label, which
		// build skips, leaving the label cell empty.
		JLabel label = fieldComponentProvider.getLabel(fieldId);
		JComponent comp = fieldComponentProvider.getComponent(fieldId);
		if (comp instanceof JCheckBox) {
			JCheckBox cb = (JCheckBox) comp;
			Swing.fixCheckboxLeftGap(cb);
			cb.setText(label.getText());
			field(null, comp, colspan);
		} else {
			field(label, comp, colspan);
		}
	}

	/**
	 * Resets only the row; the column stays where it is.
	 */
	public void firstRow() {
		currentRow = 0;
	}

	public void nextRow() {
		nextRow(1);
	}

	public void nextRow(int colspan) {
		nextRow(colspan, 1);
	}

	/**
	 * For each spanned column whose recorded last row is above the cursor, or that has none,
	 * records the last row this placement covers, then moves the cursor below it. For example, at
	 * row 3 with rowspan 2, lastRows becomes 4 and currentRow becomes 5.
	 */
	public void nextRow(int colspan, int rowspan) {
		for (int i = currentColumn; i < currentColumn + colspan; i++) {
			if (currentRowIsMaxForColumn(i)) {
				lastRows.put(i, currentRow + rowspan - 1);
			}
		}
		currentRow += rowspan;
	}

	public void skipRows(int rows) {
		nextRow(1, rows);
	}

	public void nextFieldColumn() {
		skipColumns(2);
	}

	public void nextColumn() {
		skipColumns(1);
	}

	/**
	 * Zero is a no-op that keeps the row; any other value, negative ones included as row() uses
	 * them, moves the row to the first free row of the new column.
	 */
	public void skipColumns(int numColumns) {
		if (numColumns == 0) {
			return;
		}
		currentColumn += numColumns;
		setCurrentRow();
	}

	public void prevColumn() {
		currentColumn -= 1;
		setCurrentRow();
	}

	public void firstColumn() {
		currentColumn = 0;
	}

	/**
	 * Unlike skipColumns, this does not recompute the row.
	 */
	public void column(int col) {
		this.currentColumn = col;
	}

	/**
	 * Row after the column's last occupied row, or 0 for an unused column, so stepping into a
	 * fresh column goes back to the top.
	 */
	private void setCurrentRow() {
		if (lastRows.containsKey(currentColumn)) {
			currentRow = lastRows.get(currentColumn) + 1;
		} else {
			currentRow = 0;
		}
	}

	public void gapField() {
		// A blank panel of height 1 in one column, used as filler.
		JPanel gap = new JPanel();
		Swing.setHeight(gap, 1);
		panel(gap, 1);
	}

	public JPanel gapRow() {
		// Full-width blank panel of height 1; as a plain panel it makes a PANE row, and it is
		// returned to the caller.
		JPanel gap = new JPanel();
		Swing.setHeight(gap, 1);
		panel(gap);
		return gap;
	}

	public void glueField() {
		// The glue panel's name makes getPanelRowType return SCROLL_PANE, so the row gets
		// "fill:default:grow" and absorbs spare height.
		panel(createGluePanel(), 1);
	}

	public void glueRow() {
		panel(createGluePanel());
	}

	private JPanel createGluePanel() {
		JPanel glue = new JPanel();
		glue.setOpaque(false);
		// getPanelRowType checks this name; without it the glue row would not grow.
		glue.setName("glue");
		Swing.setHeight(glue, 1);
		return glue;
	}

	public FormBuilder separator() {
		// An empty title yields a null label, which separatorInternal turns into a plain
		// JSeparator.
		separator(createBoldLabel(""));
		return this;
	}

	public FormBuilder flatSeparator() {
		separator(SolidLineSeparator.gray());
		return this;
	}

	public void separator(int colspan) {
		separator(createBoldLabel(""), colspan, false);
	}

	public JLabel flatSeparator(String title) {
		return flatSeparator(title, ncolumns);
	}

	public FormBuilder flatSeparator(int colspan) {
		separator(SolidLineSeparator.gray(), colspan, true);
		return this;
	}

	public JLabel flatSeparator(String title, int colspan) {
		JLabel label = Swing.setForeground(createBoldLabel(title), SEPARATOR_LABEL_COLOR);
		separatorInternal(label, colspan, true);
		return label;
	}

	public void separator(String title) {
		separator(Swing.setForeground(createBoldLabel(title), SEPARATOR_LABEL_COLOR), ncolumns, false);
	}

	public void separator(JSeparator sep) {
		separator(sep, ncolumns, false);
	}

	public void separator(JComponent sep) {
		separator(sep, ncolumns, false);
	}

	public void separator(String title, Object... components) {
		separator(createBoldLabel(title), ncolumns, false, components);
	}

	private JLabel createBoldLabel(String title) {
		JLabel label = null;
		// Returns null for a null or empty title; separatorInternal relies on this to draw a bare
		// line.
		if (title != null && !"".equals(title)) {
			label = new JLabel(title);
			Swing.bold(label);
		}
		return label;
	}

	public void separatorSpan(String title, int colspan, Object... components) {
		separator(createBoldLabel(title), colspan, false, components);
	}

	public void separator(JComponent sep, int colspan, Object... components) {
		separatorInternal(sep, colspan, false, components);
	}

	/**
	 * A full-width separator first moves below everything in every column and returns to column 0.
	 * A JSeparator or TitledSeparator is used as is. Any other component becomes a bar holding
	 * that component, a related gap, a growing line and then the extra components, with a gap of 3
	 * between extras; Conditional entries add the components they kept. The cell spans colspan
	 * columns and marks the row SEPARATOR.
	 */
	private void separatorInternal(JComponent sep, int colspan, boolean flat, Object... components) {
		if (colspan == ncolumns) {
			goDown();
		}
		JComponent separator = null;
		if (sep == null) {
			separator = new JSeparator();
		} else if (sep instanceof JSeparator || sep instanceof TitledSeparator) {
			separator = sep;
		} else {
			ComponentBar c = new ComponentBar();
			c.addFixed(sep);
			c.addRelatedGap();
			c.addGrowing(flat ? SolidLineSeparator.gray() : new JSeparator());

			List<JComponent> comps = Lists.newArrayList();
			for (Object component : components) {
				if (component instanceof JComponent) {
					comps.add((JComponent) component);
				} else if (component instanceof Conditional) {
					for (JComponent conc : (List<JComponent>) (List<?>) ((Conditional) component).getComponents()) {
						comps.add(conc);
					}
				}
			}
			if (comps.size() > 0) {
				c.addRelatedGap();
				for (JComponent comp : comps) {
					if (comp != comps.get(0)) {
						c.addGap(3);
					}
					c.addFixed(comp);
				}
			}
			separator = c;
		}
		grid.put(coord(), separator);
		span.put(coord(), new Coord(colspan, 1));
		setRowType(RowType.SEPARATOR);
		nextRow(colspan);
	}

	/**
	 * True when the column has no recorded row or its last row is above the cursor, so nextRow
	 * never lowers a column's mark.
	 */
	private boolean currentRowIsMaxForColumn(int column) {
		return !lastRows.containsKey(column) || lastRows.get(column) < currentRow;
	}

	private void goDown() {
		goDown(ncolumns);
	}

	/**
	 * Full width: moves to the row after the lowest row used by any column (or stays if nothing is
	 * placed yet) and to column 0. Partial: keeps the column and takes the lowest free row over
	 * the spanned columns, never moving up; at row 2 with columns 0 and 1 last used at rows 4 and
	 * 6 and colspan 2, the result is row 7.
	 */
	private void goDown(int colspan) {
		if (colspan == ncolumns) {
			currentRow = lastRows.isEmpty() ? currentRow : Collections.max(lastRows.values()) + 1;
			currentColumn = 0;
		} else {
			int downRow = currentRow;
			for (int i = currentColumn; i < currentColumn + colspan; i++) {
				int realRow;
				if (lastRows.containsKey(i)) {
					realRow = lastRows.get(i) + 1;
				} else {
					realRow = currentRow;
				}
				if (realRow > downRow) {
					downRow = realRow;
				}
			}
			currentRow = downRow;
		}
	}

	private Coord coord() {
		return new Coord(currentColumn, currentRow);
	}

	/**
	 * Button bar across all columns below everything placed so far; the leading glue pushes the
	 * buttons to the right, with related gaps between them.
	 */
	public void buttons(JComponent... components) {
		goDown();
		ComponentBar c = new ComponentBar();
		c.addGlue();
		for (JComponent comp : components) {
			if (comp != components[0]) {
				c.addRelatedGap();
			}
			c.addFixed(comp);
		}
		grid.put(coord(), c);
		span.put(coord(), allColumnsSpan());
		setRowType(RowType.PANE);
		nextRow(ncolumns);
	}

	public void panel(Component c, int colspan) {
		panel(c, colspan, 1);
	}

	@Deprecated
	public void panel(int colspan, int rowspan, Object... c) {
		panel(composite(c), colspan, rowspan);
	}

	@Deprecated
	public void panel(int colspan, Object... c) {
		panel(composite(c), colspan);
	}

	public void panel(Component component0, Component component1, Object... components) {
		compositePanel(ArrayUtils.addAll(new Object[] { component0, component1 }, components));
	}

	public void panel(Strut strut, Component component, Object... components) {
		compositePanel(ArrayUtils.addAll(new Object[] { strut, component }, components));
	}

	public void panel(Component component, Strut strut, Object... components) {
		compositePanel(ArrayUtils.addAll(new Object[] { component, strut }, components));
	}

	public void compositePanel(Object... components) {
		compositePanelColspan(ncolumns, components);
	}

	/**
	 * goDown(colspan) puts the composite below the content of the spanned columns; the row kind
	 * comes from the raw arguments, so only a single Component argument can make a growing row.
	 */
	public void compositePanelColspan(int colspan, Object... components) {
		goDown(colspan);

		JComponent comp = composite(components);
		grid.put(coord(), wrapScrollable(comp));
		span.put(coord(), new Coord(colspan, 1));
		setRowType(getPanelRowType(components));
		nextRow(colspan);
	}

	public void panel(Component c, int colspan, int rowspan) {
		internalPanel(c, colspan, rowspan, getPanelRowType(c));
	}

	public void panel(Component c) {
		internalPanel(c, ncolumns, 1, getPanelRowType(c));
	}

	/**
	 * Panel placement: move below the occupied rows of the spanned columns, store the cell and its
	 * span, merge the row kind and advance.
	 */
	private void internalPanel(Component c, int colspan, int rowspan, RowType type) {
		goDown(colspan);
		grid.put(coord(), wrapScrollable(c));
		span.put(coord(), new Coord(colspan, rowspan));
		setRowType(type);
		nextRow(colspan, rowspan);
	}

	/**
	 * With one Component argument, scrollers, splits, tab panes, ScrollableComponents and the
	 * named glue panel give SCROLL_PANE, as does a container with a direct scroll-pane or tab-pane
	 * child (deeper children are not checked); anything else, or several arguments, gives PANE.
	 */
	private RowType getPanelRowType(Object... components) {
		RowType type = RowType.PANE;
		if (components.length == 1 && components[0] instanceof Component) {
			if (components[0] instanceof JScrollPane || components[0] instanceof JSplitPane
					|| components[0] instanceof JideSplitPane || components[0] instanceof JTabbedPane
					|| components[0] instanceof ScrollableComponent) {
				type = RowType.SCROLL_PANE;
			} else if (components[0] instanceof JPanel && "glue".equals(((JPanel) components[0]).getName())) {
				type = RowType.SCROLL_PANE;
			} else if (components[0] instanceof Container) {
				for (Component comp : ((Container) components[0]).getComponents()) {
					if (comp instanceof JScrollPane || comp instanceof JTabbedPane) {
						type = RowType.SCROLL_PANE;
					}
				}
			}
		}
		return type;
	}

	private Coord allColumnsSpan() {
		return new Coord(ncolumns, 1);
	}

	/**
	 * Must be set before build, which then lays out into this panel instead of creating one; the
	 * debug grid is then not used.
	 */
	public void setPanel(JPanel panel) {
		this.panel = panel;
	}

	public void build() {
		// The row spec string comes from the recorded row kinds only when none was passed to the
		// constructor.
		if (rows == null) {
			createRows();
		}

		FormLayout l = new FormLayout(this.columns, this.rows);
		if (this.panel != null) {
			panelBuilder = new PanelBuilder(l, this.panel);
		} else {
			if (this.showDebugGrid) {
				panelBuilder = new PanelBuilder(l, new FormDebugPanel());
			} else {
				panelBuilder = new PanelBuilder(l);
			}
			this.panel = panelBuilder.getPanel();
		}

		if (border == null) {
			panelBuilder.setDefaultDialogBorder();
		} else {
			panelBuilder.setBorder(border);
		}

		if (this.groupedColums != null) {
			for (int colNo : groupedColums) {
				l.addGroupedColumn(colNo);
			}
		}
		
		for (Map.Entry<Coord, Component> coordComponentEntry : grid.entries()) {
			final Coord cd = coordComponentEntry.getKey();
			Component c = coordComponentEntry.getValue();
			// Null entries come from fields without a label, such as check boxes, and are skipped.
			if (c == null) {
				continue;
			}
			Component isLayoutComponent = c;

			// A LeftAlignedField is wrapped in a composite with trailing glue so it keeps its
			// preferred width at the left of its cell; the location is still recorded for the
			// unwrapped component.
			if (!preciseLayout && c instanceof LeftAlignedField) {
				c = alignLeft(c);
			}

			CellConstraints cellConstraints = getCellConstraints(cd);
			// In a growing row, a label whose next cell holds a scroll pane, scrollable component
			// or text area is top-aligned so it lines up with the start of that field instead of
			// its middle.
			if (rowTypes.get(cd.y()) == RowType.SCROLL_PANE && c instanceof JLabel) {
				Coord next = new Coord(cd.x() + 1, cd.y());
				if (this.grid.containsKey(next)) {
					Component nextGridComp = this.grid.get(next).iterator().next();
					if (nextGridComp instanceof JScrollPane || nextGridComp instanceof ScrollableComponent
							|| nextGridComp instanceof JTextArea) {
						cellConstraints.vAlign = CellConstraints.TOP;
					}
				}
			}

			// Stores the real row and column, which row edits and row hiding use after build.
			layout.storeComponentLocation(isLayoutComponent, cellConstraints.gridY, cellConstraints.gridX);
			// Every child of a CombinedComponents gets the same constraints so they overlap, each
			// replaced by its scroll pane when scrollable.
			if (c instanceof CombinedComponents) {
				for (JComponent cc : ((CombinedComponents) c).components) {
					Component ccc = wrapScrollable(cc);
					this.panelBuilder.add(ccc, cellConstraints);
				}
			} else {
				Component c1 = wrapScrollable(c);
				this.panelBuilder.add(c1, cellConstraints);
			}
		}

		JPanel panel = panelBuilder.getPanel();
		// The custom sequence, when set, replaces the recorded focus order in this property.
		panel.putClientProperty(COMPONENT_SEQUENCE, customComponentSequence.isPresent() ? customComponentSequence.get()
				: componentSequence);
		panel.putClientProperty(COMPONENT_TO_ROW, layout.getComponentToRow());
		panel.putClientProperty(ROW_TO_COMPONENTS, layout.getRowToComponents());
		built = true;

	}

	public void setCustomComponentSequence(List<Component> customComponentSequence) {
		this.customComponentSequence = Optional.of(customComponentSequence);
	}

	/**
	 * The policy is built from the recorded sequence; a custom sequence is not used here.
	 */
	public FocusTraversalPolicy getFocusTraversalPolicy() {
		FocusTraversalPolicy ftp = new MyFocusTraversalPolicy(componentSequence);
		return ftp;
	}

	public Collection<Component> getComponentSequence() {
		// Returns a snapshot, so later placements do not change it.
		return ImmutableList.copyOf(componentSequence);
	}

	public FormBuilder setDefaultRowGap(String defaultRowGap) {
		this.defaultRowGap = defaultRowGap;
		return this;
	}

	/**
	 * Before each logical row except the first, appends a gap spec chosen by RowGaps from the
	 * previous and current kind, or the setRowGap override, then the row's own spec, so N logical
	 * rows give 2N - 1 FormLayout rows, matching the 1 + 2y mapping. For example, kinds FIELD,
	 * SEPARATOR, FIELD with no overrides give the specs pref, 12px, pref, 10px, pref.
	 */
	private void createRows() {
		StringBuilder rowSb = new StringBuilder();
		for (int rowNum = 0; rowNum < rowTypes.size(); rowNum++) {
			RowType rowType = rowTypes.get(rowNum);
			if (rowNum > 0) {
				RowType previousRowType = rowTypes.get(rowNum - 1);
				String gap = RowGaps.getGap(previousRowType, rowType, defaultRowGap);
				if (rowgaps.containsKey(rowNum)) {
					gap = rowgaps.get(rowNum);
				}

				StringUtils.comma(rowSb);
				rowSb.append(gap);
				StringUtils.comma(rowSb);
			}

			if (customRowSpecs != null && customRowSpecs.containsKey(rowNum)) {
				rowSb.append(customRowSpecs.get(rowNum));
			} else {
				// SCROLL_PANE rows grow by default unless setRowHeight gave them a height.
				if (rowType == RowType.SCROLL_PANE) {
					if (rowHeights.containsKey(rowNum)) {
						rowSb.append(rowHeights.get(rowNum));
					} else {
						rowSb.append("fill:default:grow");
					}
				} else {
					String rowSpec = getRowSpec(rowNum);
					rowSb.append(rowSpec);
				}

			}
		}
		rows = rowSb.toString();
	}

	/**
	 * Starts from "pref"; a "fixed" height becomes the tallest preferred height of the row's
	 * components across all columns, so heights 21 and 24 give "24px", and an empty row stays
	 * "pref"; any other stored height is used as given. A row whose column 0 holds exactly one
	 * CombinedComponents with a JScrollPane child grows regardless of these settings.
	 */
	private String getRowSpec(int row) {
		String spec = "pref";
		if (rowHeights.containsKey(row)) {
			if ("fixed".equals(rowHeights.get(row))) {
				int max = 0;
				for (int col = 0; col < ncolumns; col++) {
					Collection<Component> components = grid.get(new Coord(col, row));
					if (components != null) {
						for (Component component : components) {
							if (component instanceof CombinedComponents) {
								JComponent[] comps = ((CombinedComponents) component).components;
								for (JComponent jComponent : comps) {
									int h = (int) jComponent.getPreferredSize().getHeight();
									if (h > max) {
										max = h;
									}
								}
							} else {
								int h = (int) component.getPreferredSize().getHeight();
								if (h > max) {
									max = h;
								}
							}
						}
					}
				}
				if (max == 0) {
					spec = "pref";
				} else {
					spec = max + "px";
				}
			} else {
				spec = rowHeights.get(row);
			}
		}

		final Collection<Component> components = grid.get(new Coord(0, row));
		if (components != null && components.size() == 1 && components.iterator().next() instanceof CombinedComponents) {
			JComponent[] comps = ((CombinedComponents) components.iterator().next()).components;
			for (JComponent jComponent : comps) {
				if (jComponent instanceof JScrollPane) {
					return "fill:default:grow";
				}
			}
			return spec;
		} else {
			return spec;
		}
	}

	/**
	 * Logical cell (x, y) maps to FormLayout column 1 + 2x and row 1 + 2y, and a span of s cells
	 * covers 1 + 2(s - 1) real cells, gaps included; logical column 1 spanning 2 becomes column 3
	 * with width 3, covering columns 3 to 5.
	 */
	private CellConstraints getCellConstraints(Coord coord) {
		int colspan = 1;
		int rowspan = 1;
		if (span.containsKey(coord)) {
			Coord spanCoord = span.get(coord);
			colspan = spanCoord.x();
			rowspan = spanCoord.y();
			if (colspan > 1) {
				colspan = 1 + (colspan - 1) * 2;
			}
			if (rowspan > 1) {
				rowspan = 1 + (rowspan - 1) * 2;
			}
		}

		CellConstraints.Alignment horizontal = CellConstraints.DEFAULT;
		CellConstraints.Alignment vertical = CellConstraints.DEFAULT;
		if (cellAlignments != null && cellAlignments.containsKey(coord)) {
			Pair<CellConstraints.Alignment, CellConstraints.Alignment> cellAlignment = cellAlignments.get(coord);
			horizontal = cellAlignment.value1;
			vertical = cellAlignment.value2;
		}

		CellConstraints cellConstraints = cc.xywh(1 + coord.x() * 2, 1 + coord.y() * 2, colspan, rowspan, horizontal, vertical);
		return cellConstraints;

	}

	public void compositeField(Object... components) {
		// Composite placed as one field in the current cell, without a label.
		field(composite(components));
	}

	public void compositeFieldSpan(int colspan, Object... components) {
		field(composite(components), colspan);
	}

	@Deprecated
	public void bar(Object... components) {
		field(composite(components));
	}

	/**
	 * Vertical button stack: related gaps go between consecutive components, GLUE adds an
	 * unrelated gap then glue, and an Integer adds a pixel strut; without GLUE, glue is added at
	 * the end so the buttons stay at the top.
	 */
	public static JComponent createStack(Object... components) {
		ButtonStackBuilder b = new ButtonStackBuilder();
		boolean lastComp = false;
		boolean glue = false;
		for (Object comp : ArrayUtils.linearize(components)) {
			if (comp instanceof JComponent) {
				if (lastComp) {
					b.addRelatedGap();
				}
				b.addFixed((JComponent) comp);
				lastComp = true;
			} else {
				if (comp == GLUE) {
					b.addUnrelatedGap();
					b.addGlue();
					glue = true;
				} else if (comp instanceof Integer) {
					b.addStrut(Sizes.pixel((Integer) comp));
				}
				lastComp = false;
			}
		}
		if (!glue) {
			b.addGlue();
		}
		return b.getPanel();
	}

	/**
	 * No arguments give a transparent empty panel; a single panel, scroll pane, split pane or tab
	 * pane is returned as is, without entering the focus sequence; anything else is built into a
	 * ComponentBar.
	 */
	public JComponent composite(Object... components) {
		if (components.length == 0) {
			JPanel p = new JPanel();
			p.setOpaque(false);
			return p;
		} else if (components.length == 1
				&& (components[0] instanceof JPanel || components[0] instanceof JScrollPane || components[0] instanceof JSplitPane
						|| components[0] instanceof JTabbedPane)) {
			return (JComponent) components[0];
		} else {
			ComponentBar c = new ComponentBar();
			return internalComposite(Arrays.asList(components), c, false, false);
		}
	}

	/**
	 * couldBeRelatedGap puts a related gap before a component only when the previous item was a
	 * component, so explicit gaps and glue are not doubled; nested calls skip the trailing glue.
	 */
	private JComponent internalComposite(Iterable<Object> components, ComponentBar c, boolean couldBeRelatedGap, boolean nested) {
		boolean glue = false;
		int i = 0;
		for (Object object : components) {
			JComponent jc = null;
			if (object instanceof JComponent) {
				jc = (JComponent) object;
			} else if (object instanceof GrowingComponent) {
				jc = ((GrowingComponent) object).component;
			} else if (object instanceof GriddedComponent) {
				jc = ((GriddedComponent) object).component;
			} else if (object instanceof String && fieldComponentProvider != null) {
				jc = fieldComponentProvider.getComponent((String) object);
			}
			if (jc != null) {
				if (couldBeRelatedGap) {
					c.addRelatedGap();
				}
				if (object instanceof GrowingComponent) {
					c.addGrowing(jc);
					glue = true;
				} else if (object instanceof GriddedComponent) {
					c.addGridded(jc);
				} else {
					c.addFixed(jc);
				}
				addComponentToFocusSequence(jc);
				couldBeRelatedGap = true;
			} else if (object instanceof Conditional) {
				List<Object> is = ((Conditional) object).getComponents();
				if (!is.isEmpty()) {
					internalComposite(is, c, couldBeRelatedGap, true);
					if (is.get(is.size() - 1) instanceof JComponent) {
						couldBeRelatedGap = true;
					}
				}

			} else {
				if (object == GLUE) {
					// The related gap before GLUE is skipped only when GLUE is the first item.
					if (i > 0) {
						c.addRelatedGap();
					}
					c.addGlue();
					glue = true;
				} else if (object == UNRELATED_GAP) {
					c.addUnrelatedGap();
				} else if (object == GAP) {
					c.addGap();
				} else if (object instanceof Integer) {
					c.addGap((Integer) object);
				} else if (object instanceof String && ((String) object).matches("^\\d+.*")) {
					c.addGap((String) object);
				}
				couldBeRelatedGap = false;
			}
			i++;
		}
		// A top-level bar with no glue and no growing part gets an unrelated gap and glue at the
		// end, which keeps its components packed at the left.
		if (!glue && !nested) {
			c.addUnrelatedGap();
			c.addGlue();
		}
		c.update();
		return c;
	}

	/**
	 * Buttons, labels, panels, separators and CombinedComponents stay out of the focus order, and
	 * null is ignored; a JScrollPane contributes its viewport's view, so focus reaches the
	 * scrolled content.
	 */
	private void addComponentToFocusSequence(Component c) {
		if (c == null) {
			return;
		}
		if (c instanceof JButton) {
			return;
		}
		if (c instanceof JLabel) {
			return;
		}
		if (c instanceof JPanel) {
			return;
		}
		if (c instanceof JSeparator) {
			return;
		}
		if (c instanceof CombinedComponents) {
			return;
		}
		Component c1 = c;
		if (c instanceof JScrollPane) {
			c1 = ((JScrollPane) c).getViewport().getView();
		}
		this.componentSequence.add(c1);
	}

	public void right(Component left, Object... components) {
		// Full-width composite whose leading glue pushes the given components to the right edge.
		compositePanel(ArrayUtils.addAll(new Object[] { GLUE, left }, components));
	}

	public JComponent alignLeft(Object... components) {
		// The trailing GLUE keeps the components at the left, and because glue is present
		// composite appends nothing more.
		return composite(ArrayUtils.add(components, GLUE));
	}

	public FormBuilder setFieldComponentProvider(FieldComponentProvider fieldComponentProvider) {
		this.fieldComponentProvider = fieldComponentProvider;
		return this;
	}

	public FormBuilder using(FieldComponentProvider fieldComponentProvider) {
		setFieldComponentProvider(fieldComponentProvider);
		return this;
	}

	/**
	 * Debug dump to standard output: logical cell, its FormLayout constraints and a display name
	 * taken from the label text, the component name or toString.
	 */
	public void print() {
		for (Map.Entry<Coord, Component> coordComponentEntry : grid.entries()) {
			Coord coord = coordComponentEntry.getKey();
			Component comp = coordComponentEntry.getValue();
			if (comp == null) {
				continue;
			}
			String name = comp.getName() == null || "".equals(comp.getName()) ? comp.toString() : comp.getName();
			if (comp instanceof JLabel) {
				name = ((JLabel) comp).getText();
				if ("".equals(name)) {
					name = comp.getName();
				}
			}
			System.out.println(coord.x() + " x " + coord.y() + " => " + getCellConstraints(coord).toShortString() + "     = " + name);
		}
	}

	/**
	 * Pads rowTypes with FIELD for skipped rows so indices match logical rows. A new row takes the
	 * given or custom kind; an existing row shared by several columns merges, where SCROLL_PANE
	 * meeting FIELD or SEPARATOR resets to FIELD and otherwise the higher ordinal wins. For
	 * example, PANE then FIELD stays PANE, and FIELD then SCROLL_PANE becomes FIELD.
	 */
	private void setRowType(RowType rowType) {
		for (int i = rowTypes.size(); i < currentRow; i++) {
			rowTypes.add(RowType.FIELD);
		}
		if (currentRow > rowTypes.size() - 1) {
			if (customRowTypes.containsKey(currentRow)) {
				rowTypes.add(currentRow, customRowTypes.get(currentRow));
			} else {
				rowTypes.add(currentRow, rowType);
			}
		} else {
			if (customRowTypes.containsKey(currentRow)) {
				rowTypes.set(currentRow, customRowTypes.get(currentRow));
			} else {

				RowType ctype = rowTypes.get(currentRow);
				if (ctype == RowType.SCROLL_PANE && rowType == RowType.FIELD || ctype == RowType.FIELD && rowType == RowType.SCROLL_PANE
						|| ctype == RowType.SEPARATOR && rowType == RowType.SCROLL_PANE
						|| ctype == RowType.SCROLL_PANE && rowType == RowType.SEPARATOR) {
					rowTypes.set(currentRow, RowType.FIELD);
				} else if (rowType.ordinal() > ctype.ordinal()) {
					rowTypes.set(currentRow, rowType);
				}
			}
		}
	}

	public void setBorder(Border border) {
		this.border = border;
	}

	public FormBuilder useEmptyBorder() {
		return emptyBorder();
	}

	public void fullSpanField(JComponent field) {
		// Field below every column, starting at column 0 and spanning all logical columns.
		goDown();
		field(field, ncolumns);
	}

	public void fullSpanField(String fieldId) {
		goDown();
		// The label takes column 0, so the field spans the remaining ncolumns - 1 columns; with
		// three logical columns the field covers columns 1 and 2.
		field(fieldId, ncolumns - 1);
	}

	public void fullSpanField(Component label, Component field) {
		goDown();
		field(label, field, ncolumns - 1);
	}

	public void complexFieldSpan(String fieldId, int colspan, Object... components) {
		// An empty id gives no label; with no components, the provider's component for that id
		// becomes the field.
		if (fieldComponentProvider == null) {
			throw new IllegalStateException("Set fieldComponentProvider for FormBuilder to use this method");
		}
		JLabel label = StringUtils.isEmpty(fieldId) ? null : fieldComponentProvider.getLabel(fieldId);
		if (components.length == 0) {
			components = new Component[] { fieldComponentProvider.getComponent(fieldId) };
		}
		complexFieldSpan(label, colspan, components);
	}

	public void complexField(String fieldId, Object... components) {
		complexFieldSpan(fieldId, 1, components);
	}

	public void complexFieldSpan(Component label, int colspan, Object... components) {
		field(label, composite(components), colspan);
	}

	public void complexField(Component label, Object... components) {
		field(label, composite(components), 1);
	}

	public void fields(Component label, Object... components) {
		complexField(label, components);
	}

	public FormBuilder usePreciseLayout() {
		preciseLayout = true;
		return this;
	}

	public static Conditional conditional(boolean condition, Object... components) {
		return new Conditional(condition, components);
	}

	/**
	 * Keyed by the current logical row, so it sets the gap above the next row placed; vertField
	 * relies on this.
	 */
	public void setRowGap(String rowGap) {
		rowgaps.put(currentRow, rowGap);
	}

	public void setGroupedColumns(int... groupedColums) {
		this.groupedColums = groupedColums;
	}

	/**
	 * Keyed by the current logical row and resolved in createRows during build.
	 */
	public void setFixedRowHeight() {
		rowHeights.put(currentRow, "fixed");
	}

	public void setRowHeight(String rowHeight) {
		rowHeights.put(currentRow, rowHeight);
	}

	public void removeRow(int rowNumber) {
		removeRows(rowNumber, rowNumber);
	}

	/**
	 * Works on real FormLayout rows after build. Rows are removed from the last one upwards so the
	 * indices still to visit stay valid, and the tracked components of each row are removed first.
	 * Tracked components below the block then move up by its size: removing rows 5 to 7 shifts
	 * rows from 8 by -3.
	 */
	public void removeRows(int startRowNumber, int endRowNumber) {
		int rowCount = panelBuilder.getLayout().getRowCount();
		for (int rown = endRowNumber; rown >= startRowNumber; rown--) {
			Collection<Component> components = getComponentsAtRow(rown);
			components.forEach(this::removeComponent);
			panelBuilder.getLayout().removeRow(rown);
		}
		layout.shiftComponentRows(endRowNumber + 1, startRowNumber - endRowNumber - 1, rowCount);
	}

	public void removeComponent(Component component) {
		// Takes the component out of the layout's constraints, the panel and the row tracker.
		panelBuilder.getLayout().removeLayoutComponent(component);
		panel.remove(component);
		layout.removeComponent(component);
	}

	public void removeComponents(int startRowNumber, int endRowNumber) {
		Collection<Component> components = layout.getComponents(startRowNumber, endRowNumber);
		components.forEach(this::removeComponent);
	}

	public void appendRow(String rowSpec) {
		panelBuilder.getLayout().appendRow(RowSpec.decode(rowSpec));
	}

	/**
	 * A row number just past the end is handled by appending; otherwise the row is inserted and
	 * tracked components from that row down shift by one.
	 */
	public void insertRow(int rowNumber, String rowSpec) {
		int rowCount = panelBuilder.getLayout().getRowCount();
		if (rowNumber == rowCount + 1) {
			appendRow(rowSpec);
		} else {
			panelBuilder.getLayout().insertRow(rowNumber, RowSpec.decode(rowSpec));
			layout.shiftComponentRows(rowNumber, 1, rowCount);
		}
	}

	public void adjustRowSpec(int rowNumber, String rowSpec) {
		panelBuilder.getLayout().setRowSpec(rowNumber, RowSpec.decode(rowSpec));
	}

	/**
	 * Row and column here are real FormLayout indices, not logical ones; the tracker records the
	 * component for later row edits.
	 */
	public void addComponent(int rowNumber, int columnNumber, Component component) {
		addComponent(rowNumber, columnNumber, 1, component, CellConstraints.DEFAULT);
	}

	public void addComponent(int rowNumber, int columnNumber, int columnSpan, Component component) {
		addComponent(rowNumber, columnNumber, columnSpan, component, CellConstraints.DEFAULT);
	}

	public void addComponent(int rowNumber, int columnNumber, int rowSpan, int columnSpan, Component component) {
		addComponent(rowNumber, columnNumber, rowSpan, columnSpan, component, CellConstraints.DEFAULT, CellConstraints.DEFAULT);
	}

	public void addComponent(int rowNumber, int columnNumber, int columnSpan, Component component, CellConstraints.Alignment alignment) {

		panel.add(component, cc.xyw(columnNumber, rowNumber, columnSpan, alignment, CellConstraints.DEFAULT));
		panelBuilder.getLayout().addLayoutComponent(component,
				cc.xyw(columnNumber, rowNumber, columnSpan, alignment, CellConstraints.DEFAULT));
		layout.addComponent(component, rowNumber, columnNumber);
	}

	public void addComponent(int rowNumber, int columnNumber, int rowSpan, int columnSpan, Component component,
			CellConstraints.Alignment hAlignment, CellConstraints.Alignment vAlignment) {

		panel.add(component, cc.xywh(columnNumber, rowNumber, columnSpan, rowSpan, hAlignment, vAlignment));
		panelBuilder.getLayout().addLayoutComponent(component,
				cc.xywh(columnNumber, rowNumber, columnSpan, rowSpan, hAlignment, vAlignment));
		layout.addComponent(component, rowNumber, columnNumber);
	}

	/**
	 * Fills real columns 1, 3, 5 and so on, skipping gap columns; each argument takes the next
	 * content column, children of a CombinedComponents share one cell, and other objects leave
	 * their column empty.
	 */
	public void addComponents(int rowNumber, Object... components) {
		int columnNumber = 1;
		for (Object component : components) {
			if (component instanceof CombinedComponents) {
				JComponent[] combined = ((CombinedComponents) component).components;
				for (JComponent comp : combined) {
					addComponent(rowNumber, columnNumber, comp);
				}
			} else if (component instanceof Component) {
				addComponent(rowNumber, columnNumber, (Component) component);
			}
			columnNumber += 2;
		}
	}

	public Collection<Component> getComponentsAtRow(int rowNumber) {
		return layout.getComponentsAtRow(rowNumber);
	}

	public Collection<Component> getComponents(int startRowNumber, int endRowNumber) {
		return layout.getComponents(startRowNumber, endRowNumber);
	}

	public void repaint() {
		Swing.repaint(panel);
	}

	public void setRowVisibleWithComponent(Component component, boolean visible) {
		// Defaults to also hiding the gap row above.
		setRowVisibleWithComponent(component, visible, RowGap.TOP);
	}

	/**
	 * Also shows or hides the adjacent gap row above or below as rowGap says; does nothing when
	 * the component is not tracked.
	 */
	public void setRowVisibleWithComponent(Component component, boolean visible, RowGap rowGap) {
		int row = layout.getComponentRow(component);
		if (row != -1) {
			setRowVisible(row, visible);
			if (rowGap == RowGap.TOP) {
				setRowVisible(row - 1, visible);
			} else if (rowGap == RowGap.BOTTOM) {
				setRowVisible(row + 1, visible);
			}
		}
	}

	/**
	 * Real row index; values outside 1 to the row count are ignored. Hiding saves the original
	 * spec once and sets the height to zero; showing restores the saved spec, which is kept, so a
	 * row hidden twice still gets its first height back. The visibility of the row's tracked
	 * components is switched as well.
	 */
	public void setRowVisible(int rowNumber, boolean visible) {
		if (rowNumber < 1 || rowNumber > getRowCount()) {
			return;
		}
		if (rowSpecs == null) {
			rowSpecs = Maps.newHashMap();
		}
		if (visible) {
			if (rowSpecs.containsKey(rowNumber)) {
				panelBuilder.getLayout().setRowSpec(rowNumber, rowSpecs.get(rowNumber));
			}
		} else {
			if (!rowSpecs.containsKey(rowNumber)) {
				rowSpecs.put(rowNumber, panelBuilder.getLayout().getRowSpec(rowNumber));
			}
			panelBuilder.getLayout().setRowSpec(rowNumber, new RowSpec(Sizes.ZERO));
		}
		Collection<Component> components = layout.getComponentsAtRow(rowNumber);
		for (Component component : components) {
			component.setVisible(visible);
		}
	}

	/**
	 * Takes effect only after build; before that the call is ignored.
	 */
	public void setColumnSpec(int index, String columnSpec) {
		if (panelBuilder != null) {
			panelBuilder.getLayout().setColumnSpec(index, ColumnSpec.decode(columnSpec));
		}
	}

	/**
	 * Applies to the current logical row; it is read in createRows, so it matters only before
	 * build and only when no explicit row spec was given.
	 */
	public void setRowSpec(String rowSpec) {
		setRowSpec(currentRow, rowSpec);
	}

	public void setRowSpec(int index, String rowSpec) {
		if (customRowSpecs == null) {
			customRowSpecs = Maps.newHashMap();
		}
		customRowSpecs.put(index, rowSpec);
	}

	/**
	 * Logical to real row: row 0 is 1, row 3 is 7.
	 */
	public int getCurrentRealRow() {
		return currentRow * 2 + 1;
	}

	/**
	 * Places the arguments left to right, each in the column after the previous one's span and at
	 * that column's first free row, then returns the cursor to the starting column. A Colspan's
	 * span moves the cursor on except when it is the last argument. At column 0, row(a, colspan(2,
	 * b), c) puts a in 0, b in 1 to 2 and c in 3; prevColspan is 1 + 2 + 1 = 4, and
	 * skipColumns(-3) returns to column 0.
	 */
	public void row(Object... components) {
		int i = 0;
		int prevColspan = 0;
		int colspan = 1;
		for (Object component : components) {
			if (i > 0) {
				skipColumns(colspan);
			}
			colspan = 1;
			if (component instanceof Component) {
				field((Component) component);
			} else if (component instanceof Colspan) {
				Colspan spannedComponent = (Colspan) component;
				if (i < components.length - 1) {
					colspan = spannedComponent.colspan;
				}
				field(spannedComponent.comp, spannedComponent.colspan);
			} else {
				field(emptyField());
			}
			prevColspan += colspan;
			i++;

		}

		skipColumns(-1 * (prevColspan - 1));
	}

	public static JPanel emptyField() {
		// Zero-width panel for an empty cell.
		return Swing.setWidth(new JPanel(), 0);
	}

	/**
	 * Applies to the cell at the cursor, so it must be called before placing that cell's
	 * component; for a label and field pair that cell is the label's.
	 */
	public void setCellAlignment(CellConstraints.Alignment hAlignment, CellConstraints.Alignment vAlignment) {
		if (cellAlignments == null) {
			cellAlignments = Maps.newHashMap();
		}
		cellAlignments.put(new Coord(currentColumn, currentRow), Pair.of(hAlignment, vAlignment));
	}

	@Deprecated
	public static JPanel putInTheCenter(JComponent el, Container container) {
		// Centres the component in a 3 x 3 grid whose outer rows and columns grow, and adds that
		// panel to the container.
		PanelBuilder pb = new PanelBuilder(new FormLayout("0px:grow, pref, 0px:grow", "0px:grow, pref, 0px:grow"));
		pb.add(el, "2, 2");
		container.add(pb.getPanel());
		return pb.getPanel();
	}

	public int getComponentRow(Component component) {
		if (component == null) {
			throw new IllegalArgumentException("Component must be not null.");
		}
		// Real row from the tracker.
		return layout.getComponentRow(component);
	}

	public void insertBelow(int targetRow, String... rowSpecs) {
		// Inserting each spec at targetRow + 1 in reverse order leaves them below targetRow in
		// argument order.
		for (int i = rowSpecs.length - 1; i >= 0; i--) {
			insertRow(targetRow + 1, rowSpecs[i]);
		}
	}

	/**
	 * Client property keys under which build stores the focus order and the component and row
	 * maps.
	 */
	public static final String COMPONENT_SEQUENCE = "component-sequence", COMPONENT_TO_ROW = "component-to-row",
			ROW_TO_COMPONENTS = "row-to-components";
}
