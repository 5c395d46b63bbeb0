/*
 * Builds JGoodies FormLayout panels by placing labels, fields, separators, button bars and nested
 * panels on a logical grid, then turning that grid into a real layout. Before build, a cursor
 * (currentColumn, currentRow) walks logical cells. Meanwhile grid, span, lastRows and rowTypes
 * record what sits where and what kind each row is. build derives row specs with gap rows between
 * logical rows, maps logical cell x,y to real cell 1+2x,1+2y, adds the components and runs actions
 * queued earlier. After build the same cursor holds real FormLayout indices, and the add, insert,
 * remove and show/hide methods edit the live panel while NewComponentLayout tracks which
 * components sit in which row.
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
import common.base.util.StringUtils;
import common.swing.component.MyLabel;
import common.swing.component.ScrollableComponent;
import common.swing.component.SolidLineSeparator;
import common.swing.component.field.LeftAlignedField;
import common.swing.util.Colors;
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
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
 * Builds {@link FormLayout} panels from a logical grid of label and field cells.
 */
public class NewFormBuilder {

  public static final String TOOL_BUTTON_INTERSPACE = "3px";

  /**
   * Text color of the bold label that separator(String) puts in front of the line.
   */
  public static final Color SEPARATOR_LABEL_COLOR = new Color(128, 125, 109);

  /**
   * Gap used between two logical rows whose pair of row types has no entry in RowGaps; only read
   * by createRows, so it must be changed before build.
   */
  private String defaultRowGap = DEFAULT_ROW_GAP;
  /**
   * Runnables queued by setRowVisible calls made before build; starts as an immutable empty list
   * that addOnFormBuiltAction swaps for a mutable one, and build runs them once and then resets
   * it.
   */
  private List<Runnable> onFormBuiltActions = Collections.emptyList();

  /**
   * Places the label in the current cell without moving the row, then moves one column right;
   * before build that also puts the cursor on the first free row of the new column.
   */
  public NewFormBuilder label(final MyLabel label) {
    this.cell(Comp.wrap(label)).nextColumn();
    return this;
  }

  /**
   * Marker type compared by identity in composite bars and button stacks.
   */
  public static final class Strut {}

  /**
   * In a composite bar it adds glue, with a related gap before it unless it comes first; in
   * createStack it adds an unrelated gap plus glue.
   */
  public static final Strut GLUE = new Strut();

  public static final Strut RELATED_GAP = new Strut();

  /**
   * Adds an unrelated gap when listed in a composite bar.
   */
  public static final Strut UNRELATED_GAP = new Strut();
  /**
   * Adds the bar's plain gap (addGap with no argument) when listed in a composite bar.
   */
  public static final Strut GAP = new Strut();

  public static final Object __ = new Object();

  static {
    // Registers column aliases in the JGoodies root LayoutMap when the class loads, so column
    // specs such as "$label, $lcgap, $field" resolve to these sizes for any FormLayout that looks
    // them up there.
    LayoutMap.getRoot().columnPut("lcgap", "6px");
    LayoutMap.getRoot().columnPut("label", "right:pref");
    LayoutMap.getRoot().columnPut("field", "fill:50dlu:grow");
    LayoutMap.getRoot().columnPut("glue", "0px:grow");
    LayoutMap.getRoot().columnPut("fgap", "12dlu");
    LayoutMap.getRoot().columnPut("pgap", "10px");
  }

  /**
   * Starts a cell that spans all ncolumns logical columns.
   */
  public BarBuilder<NewFormBuilder> cellFullspan() {
    return cellColspan(ncolumns);
  }

  public BarBuilder<NewFormBuilder> cellColspan(int colspan) {
    // Callbacks through which BarBuilder hands its finished component to cell and moves this
    // builder's cursor.
    return new BarBuilder<>(new BarBuilder.Peer<NewFormBuilder>() {
      @Override
      public NewFormBuilder complete(Comp compRep, int colspan, int rowspan) {
        return NewFormBuilder.this.cell(compRep, colspan, 1, rowspan);
      }
      @Override
      public NewFormBuilder moveRight() {
        return NewFormBuilder.this.moveRight();
      }
      @Override
      public NewFormBuilder newline() {
        return NewFormBuilder.this.newline();
      }
      @Override
      public NewFormBuilder nextRow() {
        return NewFormBuilder.this.nextRow();
      }
    }, colspan);
  }

  public BarBuilder<NewFormBuilder> cell() {
    return cellColspan(1);
  }

  public RowBuilder row() {
    return new RowBuilder(this);
  }


  /**
   * Works on real FormLayout row indices, so it belongs to a built form. A negative row counts
   * from the end: with 9 rows, -1 becomes 9 and -2 becomes 8. The cursor moves to that row and
   * real column 1.
   */
  public RowInserter insertRows(int row) {
    if (row < 0) row = this.panelBuilder.getLayout().getRowCount() + row + 1;
    this.currentRow = row;
    this.currentColumn = 1;
    return new RowInserter(this, row);
  }

  /**
   * GridBagLayout with one child that has no stored constraints shows it at its preferred size in
   * the middle of the panel.
   */
  public static JPanel centered(final JComponent comp) {
    final JPanel panel = new JPanel();
    panel.add(comp);
    panel.setLayout(new GridBagLayout());
    return panel;
  }

  public void setBorder(final Border border) {
    this.border = border;
  }

  public NewFormBuilder fullSpanField(Field field) {
    // Puts the field label in one cell and passes ncolumns - 1 as the span of the viewer/editor,
    // so the pair covers the full width, then ends the line.
    row().cell(field.label()).cellSpan(ncolumns - 1, field.viewerAndEditor()).newline();
    return this;
  }

  /**
   * Inserts rows into a built layout at consecutive positions from startIndex; offset counts the
   * rows already inserted, so the specs end up in call order.
   */
  public static final class RowInserter {
    private final NewFormBuilder form;
    private final int startIndex;
    private int offset;

    public RowInserter(NewFormBuilder form, int startIndex) {
      this.form = form;
      this.startIndex = startIndex;
    }

    public RowInserter row(String spec) {
      form.insertRow(startIndex + offset, spec);
      offset++;
      return this;
    }

    public RowInserter rows(RowSpecs specs) {
      specs.forEach(this::row);
      return this;
    }
  }

  /**
   * These wrappers tell addCompToBar how to add the component to a bar: a GrowingComp through
   * addGrowing, a GriddedComp through addGridded, any other Comp through addFixedComp.
   */
  public static FixedComp fixed(final JComponent comp) {
    return new FixedComp(comp);
  }

  public static GrowingComp grow(final JComponent comp) {
    return new GrowingComp(Comp.wrap(comp));
  }

  public static GrowingComp grow(final NewCombinedComponents comp) {
    return new GrowingComp(comp);
  }

  public static GriddedComp grid(final JComponent comp) {
    return new GriddedComp(comp);
  }

  /**
   * Wraps each component as a Comp and groups them; at build placeComponent adds every member with
   * the same cell constraints.
   */
  public static NewCombinedComponents combine(final JComponent... comp) {
    return new NewCombinedComponents(wrap(comp));
  }

  public static NewCombinedComponents combine(Comp comp1, Comp comp2) {
    return new NewCombinedComponents(ImmutableList.of(comp1, comp2));
  }

  private static List<Comp> wrap(Component[] comp) {
    return Stream.of(comp).map (Comp::wrap).collect(Collectors.toList());
  }

  /**
   * Maps composite items through compMapper: non-size strings become provider components,
   * JComponents become Comps, and markers, numbers and Conditionals pass through unchanged.
   */
  private List<Object> wrap(List<Object> conditionalComponents2) {
    return conditionalComponents2.stream().map(compMapper).collect  (Collectors.toList());
  }

  /**
   * Hides every component but the first before grouping them, so the cell first shows only
   * comp[0].
   */
  public static NewCombinedComponents combineShowingFirst(final JComponent... comp) {
    for (int i = 1; i < comp.length; i++) {
      comp[i].setVisible(false);
    }
    return new NewCombinedComponents(wrap(comp));
  }

  /**
   * Counts real rows, gap rows included; panelBuilder only exists once build has run.
   */
  public int getRowCount() {
    return this.panelBuilder.getLayout().getRowCount();
  }

  public int getColumnCount() {
    return this.panelBuilder.getLayout().getColumnCount();
  }

  /**
   * Stacks the components vertically in a split pane that spans all columns; with no proportions,
   * divider placement is left to JideSplitPane.
   */
  public JideSplitPane splitIntoRows(final Component... comp) {
    return split(false, ncolumns, 1, new double[] {}, wrap(comp));
  }

  public JideSplitPane splitIntoRows(final double[] proportions, final Component... comp) {
    return split(false, ncolumns, 1, proportions, wrap(comp));
  }

  /**
   * Needs at least two panes. A NewCombinedComponents is first laid out in its own one-cell form
   * with a fill:200px:grow column and row; other components are added directly, or through the
   * scroll pane of a ScrollableComponent. Proportions, when given, switch on proportional layout.
   * The split is then placed as a colspan x rowspan panel, which marks its row SCROLL_PANE.
   */
  private JideSplitPane split(boolean horizontal, int colspan, int rowspan, double[] proportions,
      final List<Comp> comp) {
    if (comp.size() < 2) {
      throw new IllegalArgumentException("Split must contain at least two components.");
    }
    final JideSplitPane split = new JideSplitPane(horizontal ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT);
    split.setDividerSize(7);
    split.setContinuousLayout(true);
    for (final Comp component : comp) {
      if (component instanceof NewCombinedComponents) {
        final NewFormBuilder formBuilder = new NewFormBuilder("fill:200px:grow");
        formBuilder.setRowSpec("fill:200px:grow");
        formBuilder.panel(((NewCombinedComponents) component).component());
        split.addPane(formBuilder.getPanel());
      } else {
        split.addPane(wrapScrollable(component.component()));
      }
    }
    if (proportions.length > 0) {
      split.setProportionalLayout(true);
      split.setProportions(proportions);
    }
    panel(split, colspan, rowspan);
    return split;
  }

  /**
   * A ScrollableComponent is replaced by its scroll pane, so the pane rather than the bare view
   * goes into the layout; anything else must be a JComponent or the cast fails.
   */
  private JComponent wrapScrollable(final Component comp) {
    return comp instanceof ScrollableComponent
        ? ((ScrollableComponent) comp).getScrollPane()
        : (JComponent) comp;
  }

  /**
   * Kind of a logical row. It chooses the gap above the row (RowGaps) and its height spec in
   * createRows, and setRowType relies on this declaration order when two kinds meet in one row.
   */
  public static enum RowType {
    FIELD, SEPARATOR, PANE, SCROLL_PANE;
  }

  /**
   * Gap between two consecutive logical rows, looked up by the upper row's type and then the lower
   * row's type. For example, FIELD followed by SEPARATOR gets BIGGER_GAP (12px), while FIELD
   * followed by FIELD has no entry and gets the default gap.
   */
  private static class RowGaps {
    private static Map<RowType, Map<RowType, String>> gaps = Maps.newHashMap();
    static {
      gaps.put(RowType.SEPARATOR, ImmutableMap.of(
          RowType.FIELD, BIG_GAP,
          RowType.PANE, MIDDLE_GAP,
          RowType.SCROLL_PANE, MIDDLE_GAP));
      gaps.put(RowType.SCROLL_PANE, ImmutableMap.of(
          RowType.FIELD, BIG_GAP,
          RowType.SEPARATOR, BIG_GAP,
          RowType.PANE, BIG_GAP,
          RowType.SCROLL_PANE, BIG_GAP));
      gaps.put(RowType.FIELD, ImmutableMap.of(
          RowType.SEPARATOR, BIGGER_GAP,
          RowType.PANE, DEFAULT_ROW_GAP,
          RowType.SCROLL_PANE, BIG_GAP));
      gaps.put(RowType.PANE, ImmutableMap.of(
          RowType.SEPARATOR, BIG_GAP,
          RowType.PANE, BIG_GAP,
          RowType.SCROLL_PANE, MIDDLE_GAP));
    }

    /**
     * Falls back to defaultGap when the upper type or the pair is missing from the table.
     */
    public static String getGap(RowType type1, RowType type2, String defaultGap) {
      String gap = defaultGap;
      if (gaps.containsKey(type1)) {
        if (gaps.get(type1).containsKey(type2)) {
          gap = gaps.get(type1).get(type2);
        }
      }
      return gap;
    }

  }

  /**
   * Holds its components only when the condition is true, so composites and separator bars can
   * list optional parts inline; when false the array is empty and nothing is added.
   */
  public static class Conditional {
    public static Conditional empty() {
      return new Conditional(false);
    }

    public final Object[] components;

    public Conditional(boolean condition, Object... components) {
      if (condition) {
        this.components = components;
      } else {
        this.components = new Object[0];
      }
    }

    public List<Object> getComponents() {
      return components.length == 0 ? Collections.emptyList() : Arrays.asList(components);
    }
  }

  /**
   * A single column spec gives one logical column.
   */
  public static NewFormBuilder oneColumn() {
    return new NewFormBuilder("$field");
  }

  /**
   * Three specs give two logical columns, label and field, with the $lcgap column between them.
   */
  public static NewFormBuilder oneFieldColumn() {
    return new NewFormBuilder("$label, $lcgap, $field");
  }

  /**
   * Counts the comma-separated column specs: ncolumns starts at 1 and grows once per comma.
   * Content and gap columns must alternate, so the count must be odd. The logical count is the
   * number of content columns; for example, seven specs give 1 + 6/2 = 4.
   */
  public NewFormBuilder(final String columns) {
    this.columns = columns;
    for (int idx = 0; columns.indexOf(",", idx) != -1; ++ncolumns) {
      idx = columns.indexOf(",", idx) + 1;
    }
    if (ncolumns % 2 != 1) {
      throw new RuntimeException("Layout must have odd number of columns.");
    }
    ncolumns = 1 + (ncolumns - 1) / 2;
  }

  /**
   * With an explicit row spec, build uses it as is and skips createRows, so row types, gaps and
   * heights recorded while placing are not applied.
   */
  public NewFormBuilder(final String column_spec, final String row_spec) {
    this(column_spec);
    this.rows = row_spec;
  }

  public NewFormBuilder emptyBorder() {
    this.border = BorderFactory.createEmptyBorder();
    return this;
  }

  public NewFormBuilder debug() {
    this.showDebugGrid = true;
    return this;
  }

  /**
   * Builds on first use; later calls return the same panel without rebuilding.
   */
  public JPanel getPanel() {
    if (!this.built) {
      this.build();
    }
    return this.panelBuilder.getPanel();
  }

  public void field(final NewCombinedComponents crep, final JComponent comp) {
    fieldSpan(1, 1, crep, Comp.wrap(comp));
  }
  public void field(final JComponent comp1, final Field field) {
    field(comp1, field.viewerAndEditor());
  }

  /**
   * Puts the field's label and its viewer/editor as a label-field pair and moves to the next row.
   */
  public void row(Field field) {
    field(field.label(), field.viewerAndEditor());
  }

  public void field(final JComponent comp, final NewCombinedComponents crep) {
    fieldSpan(1, 1, Comp.wrap(comp), crep);
  }

  public void row(final JComponent comp1, final JComponent comp2) {
    field(comp1, comp2, 1);
  }

  public void field(final Comp comp1, final Comp comp2) {
    fieldSpan(1, 1, comp1, comp2);
  }

  public void field(final JComponent comp1, final Comp comp2) {
    fieldSpan(1, 1, Comp.wrap(comp1), comp2);
  }

  public void field(final JComponent comp1, final JComponent comp2, final int colspan) {
    field(comp1, comp2, colspan, 1);
  }

  public void field(final JComponent comp1, final JComponent comp2, final int colspan, int rowspan) {
    fieldSpan(colspan, rowspan, Comp.wrap(comp1), Comp.wrap(comp2));
  }

  /**
   * Places a label in the current logical column and its field in the next one, on the same row.
   * Only the field gets a span, so colspan counts field columns only, while the taken-cells mark
   * covers 1 + colspan columns. For example, colspan 3 at column 0 marks columns 0 to 3 and moves
   * the cursor rowspan rows down in column 0. The row type follows the field.
   */
  private void fieldSpan(final int colspan, final int rowspan, final Comp crep, final Comp crep2) {
    final Coord c = new Coord(currentColumn + 1, currentRow);
    grid.put(coord(), crep);
    grid.put(c, crep2);
    addComponentToFocusSequence(crep);
    addComponentToFocusSequence(crep2);
    if (colspan > 1 || rowspan > 1) {
      span.put(crep2, new Span(colspan, rowspan));
    }
    setRowType(getRowType(crep2));
    nextRow(1 + colspan, rowspan);
  }

  /**
   * Scroll panes, ScrollableComponents and text areas make the row SCROLL_PANE, which createRows
   * gives a growing height; a LazyComp is not inspected and counts as FIELD.
   */
  private RowType getRowType(Comp crep) {
    RowType rowType = RowType.FIELD;
    if (!(crep instanceof LazyComp)) {
      final JComponent comp = (JComponent) crep.component();
      if (comp instanceof JScrollPane
          || comp instanceof ScrollableComponent
          || comp instanceof JTextArea
          ) {
        rowType = RowType.SCROLL_PANE;
      }
    }
    return rowType;
  }

  /**
   * Places two single components in consecutive rows and records a 1px gap above the second.
   */
  public void vertField(JComponent comp1, JComponent comp2) {
    field(comp1);
    setRowGap("1px");
    field(comp2);
  }

  public NewFormBuilder field(final JComponent comp) {
    field(comp, 1);
    return this;
  }

  public NewFormBuilder field(final NewCombinedComponents c) {
    return fieldSpan(1, 1,c);
  }

  public void field(final JComponent comp, final int colspan) {
    field(comp, colspan, 1);
  }

  /**
   * A single component without a label, placed at the cursor with the given span; a
   * ScrollableComponent goes in through its scroll pane.
   */
  public void field(final JComponent comp, final int colspan, final int rowspan) {
    fieldSpan(colspan, rowspan, Comp.wrap(wrapScrollable(comp)));
  }



  public NewFormBuilder cell(final Component comp) {
    return cell(Comp.wrap(comp));
  }



  /**
   * Field builder in grid cell using default grid options
   *
   * @param compRep
   *          field's component
   * @return itself
   */
  public NewFormBuilder cell(final Comp compRep) {
    return this.cell(compRep, 1, 1, 1);
  }

  public NewFormBuilder cell(Field field) {
    return this.cell(field.viewerAndEditor());
  }

  private NewFormBuilder fieldSpan(int colspan, int rowspan, Comp crep) {
    this.putComp(crep, colspan, rowspan);
    this.nextRow(colspan, rowspan);
    return this;
  }

  /**
   * Before build, records the component at the cursor and marks columnCount columns taken for
   * rowspan rows, but does not move the cursor; nextColumn, moveRight or newline do that. After
   * build, adds the component at once at the real cursor, turning logical spans into real ones;
   * for example, colspan 2 covers 3 real columns including the gap.
   */
  public NewFormBuilder cell(Comp compRep, int colspan, int rowspan, int columnCount) {
    if (this.built) {
      this.addComponent(this.currentRow, this.currentColumn, rowspan * 2 - 1, colspan * 2 - 1, compRep);
    } else {
      this.putComp(compRep, colspan, rowspan);
      this.markTakenCells(columnCount, rowspan);
    }
    return this;
  }

  /**
   * Records crep at the cursor. The span is stored only when larger than 1x1, since
   * getCellConstraints defaults to one cell. Also registers crep for focus order and merges FIELD
   * or SCROLL_PANE into the current row's type.
   */
  public void putComp(final Comp crep, final int colspan, final int rowspan) {
    final Coord c = this.coord();
    this.grid.put(c, crep);
    if (colspan > 1 || rowspan > 1) {
      this.span.put(crep, new Span(colspan, rowspan));
    }
    this.addComponentToFocusSequence(crep);
    this.setRowType(this.isScrollable(crep) ? RowType.SCROLL_PANE : RowType.FIELD);
  }

  /**
   * Only a non-lazy Comp whose component is itself a ScrollableComponent counts.
   */
  private boolean isScrollable(Comp crep) {
    if (crep instanceof LazyComp) {
      return false;
    } else {
      boolean scrollableComponent = crep.component() instanceof ScrollableComponent;
      if (crep instanceof NewCombinedComponents) {
        scrollableComponent = crep.component() instanceof ScrollableComponent;
      }
      return scrollableComponent;
    }
  }

  public void field(final String labelKey) {
    field(labelKey, 1);
  }

  /**
   * Looks up the label and component in fieldComponentProvider, which must be set. A checkbox
   * takes the label's text as its own, gets its left gap adjusted by a Swing helper and is placed
   * after an empty label, so it still sits in the field column.
   */
  public void field(final String labelKey, final int colspan) {
    final JLabel label = this.fieldComponentProvider.getLabel(labelKey);
    final JComponent component = this.fieldComponentProvider.getComponent(labelKey);
    if (component instanceof JCheckBox) {
      final JCheckBox cb = (JCheckBox) component;
      Swing.fixCheckboxLeftGap(cb);
      cb.setText(label.getText());
      field(new JLabel(), component, colspan);
    } else {
      field(label, component, colspan);
    }
  }

  /**
   * Moves to logical row 0 without changing the column or the taken-cell marks.
   */
  public void firstRow() {
    this.currentRow = 0;
  }

  public NewFormBuilder nextRow() {
    nextRow(1);
    return this;
  }

  /**
   * Moves one row down and back to the first column: logical column 0 before build, real column 1
   * after.
   */
  public NewFormBuilder newline() {
    this.nextRow();
    return this.firstColumn();
  }

  public void nextRow(final int colspan) {
    nextRow(colspan, 1);
  }

  /**
   * Before build, marks colspan columns from the cursor as taken for rowspan rows and steps
   * rowspan logical rows down. After build the cursor is a real row index, so it steps rowspan * 2
   * rows to pass the gap rows too; for example, real row 3 becomes 5.
   */
  public void nextRow(final int colspan, final int rowspan) {
    if (this.built) {
      this.currentRow += rowspan * 2;
    } else {
      this.markTakenCells(colspan, rowspan);
      this.currentRow += rowspan;
    }
  }

  /**
   * Raises lastRows for each covered column to the last row this placement occupies. A column
   * whose recorded row is already at or below the cursor keeps it. For example, at row 2 with
   * rowspan 3, each column gets 4 unless it already holds 2 or more.
   */
  private void markTakenCells(final int colspan, final int rowspan) {
    for (int i = this.currentColumn; i < this.currentColumn + colspan; i++) {
      if (this.currentRowIsMaxForColumn(i)) {
        this.lastRows.put(i, this.currentRow + rowspan - 1);
      }
    }
  }

  /**
   * Leaves rows empty in the current column by marking them taken and moving below them.
   */
  public void skipRows(final int rows) {
    this.nextRow(1, rows);
  }

  /**
   * Skips a label column and a field column, so the cursor lands on the next label-field pair, at
   * the first free row of that column.
   */
  public NewFormBuilder nextFieldColumn() {
    return skipColumns(2);
  }

  /**
   * Before build, moves one logical column and drops to the first free row of that column; after
   * build, moves two real columns, passing the gap column, and keeps the row.
   */
  public NewFormBuilder nextColumn() {
    if (this.built) {
      this.currentColumn += 2;
      return this;
    } else {
      return this.skipColumns(1);
    }
  }

  /**
   * Same column steps as nextColumn, but the row is kept before build as well.
   */
  public NewFormBuilder moveRight() {
    if (this.built) {
      this.currentColumn += 2;
    } else {
      this.currentColumn += 1;
    }
    return this;
  }

  /**
   * Zero returns at once without touching the row. Any other count, negative ones included, moves
   * the column and then sets the row from lastRows for the new column.
   */
  public NewFormBuilder skipColumns(final int cols) {
    if (cols == 0) {
      return this;
    }
    this.currentColumn += cols;
    this.setCurrentRow();
    return this;
  }

  public void prevColumn() {
    this.currentColumn--;
    this.setCurrentRow();
  }

  public NewFormBuilder firstColumn() {
    this.currentColumn = this.firstColumnIndex();
    return this;
  }

  public void column(final int col) {
    this.currentColumn = col;
  }

  /**
   * If column 2 was last filled at row 4, the cursor goes to row 5; a column never filled starts
   * at row 0.
   */
  private void setCurrentRow() {
    if (this.lastRows.containsKey(this.currentColumn)) {
      this.currentRow = this.lastRows.get(this.currentColumn) + 1;
    } else {
      this.currentRow = 0;
    }
  }

  /**
   * A 1px-high empty panel taking one column, placed through panel like any other panel.
   */
  public void gapField() {
    final JPanel panel = new JPanel();
    Swing.setHeight(panel, 1);
    this.panel(panel, 1);
  }

  public JPanel gapRow() {
    return gapRow(1);
  }

  /**
   * Full-width empty panel px high; panelSpan puts it below every filled column, and a plain
   * childless panel makes the row PANE.
   */
  public JPanel gapRow(int px) {
    final JPanel panel = new JPanel();
    Swing.setHeight(panel, px);
    this.panel(panel);
    return panel;
  }

  /**
   * The glue panel is named "glue", which getPanelRowType maps to SCROLL_PANE, so its row gets a
   * growing height and takes spare vertical space.
   */
  public void glueField() {
    this.panel(createGluePanel(), 1);
  }

  private JPanel createGluePanel() {
    final JPanel panel = new JPanel();
    panel.setOpaque(false);
    panel.setName("glue");
    Swing.setHeight(panel, 1);
    return panel;
  }

  /**
   * An empty text makes createBoldLabel return null, so buildSeparator draws a plain JSeparator
   * across all columns.
   */
  public NewFormBuilder separator() {
    separator(createBoldLabel(""));
    return this;
  }

  public NewFormBuilder flatSeparator() {
    this.separator(SolidLineSeparator.gray());
    return this;
  }

  public NewFormBuilder flatSeparator(final int colspan) {
    this.separator(SolidLineSeparator.gray(), colspan);
    return this;
  }

  /**
   * Same plain line as separator(), but only over colspan columns at the cursor.
   */
  public void separator(int colspan) {
    separator(createBoldLabel(""), colspan, false);
  }

  public JLabel flatSeparator(String text) {
    return flatSeparator(text, ncolumns);
  }

  /**
   * Uses a soft-black plain label and a SolidLineSeparator.gray line instead of a bold label and a
   * JSeparator. Returns the label so callers can change its text later.
   */
  public JLabel flatSeparator(String text, int colspan) {
    final MyLabel label = MyLabel.create(text).foreground(Colors.SOFT_BLACK);
    separatorInternal(label, colspan, true);
    return label;
  }

  public void separator(final String text) {
    // A bold label in SEPARATOR_LABEL_COLOR followed by a line across all columns.
    separator(Swing.setForeground(createBoldLabel(text), SEPARATOR_LABEL_COLOR), ncolumns, false);
  }

  public void separator(final JSeparator line) {
    separator(line, ncolumns, false);
  }



  public void separator(final JComponent line) {
    this.separator(line, ncolumns, false);
  }

  public void separator(final String text, final Object... rightSide) {
    separator(createBoldLabel(text), ncolumns, rightSide);
  }

  /**
   * Null or empty text yields null, which buildSeparator turns into a bare JSeparator.
   */
  private JLabel createBoldLabel(final String text) {
    if (text == null || "".equals(text)) {
      return null;
    } else {
      final JLabel label = new JLabel(text);
      Swing.bold(label);
      return label;
    }
  }

  public void separatorSpan(final String text, final int colspan, final Object... rightSide) {
    separator(createBoldLabel(text), colspan, rightSide);
  }

  public void separator(final JComponent label, final int colspan, final Object... rightSide) {
    separatorInternal(label, colspan, false, rightSide);
  }

  /**
   * A full-width separator first moves below the lowest filled row of any column and back to the
   * first column; a narrower one stays at the cursor. Before build it is recorded with its span
   * and sets the row type to SEPARATOR. After build it is added at once, colspan logical columns
   * becoming colspan * 2 - 1 real ones. In both cases the cursor then moves down.
   */
  private void separatorInternal(final JComponent label, final int colspan, final boolean flat, final Object... rightSide) {
    if (colspan == ncolumns) {
      this.goDown();
    }
    Comp component = Comp.wrap(buildSeparator(label, flat, rightSide));
    if (this.built) {
      addComponent(this.currentRow, this.currentColumn, 1, colspan * 2 - 1, component);
    } else {
      this.grid.put(this.coord(), component);
      this.span.put(component, new Span(colspan, 1));
      setRowType(RowType.SEPARATOR);
    }
    this.nextRow(colspan);
  }

  /**
   * Without a label, or with a label that is already a separator, no bar is built. Otherwise the
   * bar holds the label, addGap(3), a growing line and then any right-side items, separated from
   * the line by a related gap and from each other by addGap(3). Only JComponents and the contents
   * of Conditionals are taken; other objects are ignored.
   */
  private JComponent buildSeparator(final JComponent label, boolean flat, final Object[] rightSide) {
    final JComponent component;
    if (label == null) {
      component = new JSeparator();
    } else if (label instanceof JSeparator || label instanceof TitledSeparator) {
      component = label;
    } else {
      final ComponentBar bar = new ComponentBar();
      bar.addFixed(label);
      bar.addGap(3);
      bar.addGrowing(flat ? SolidLineSeparator.gray() : new JSeparator());
      List<JComponent> right = Lists.newArrayList();
      for (final Object obj : rightSide) {
        if (obj instanceof JComponent) {
          right.add((JComponent) obj);
        } else if (obj instanceof Conditional) {
          //noinspection unchecked
          for (JComponent x : (List<JComponent>) (List) ((Conditional) obj).getComponents()) {
            right.add(x);
          }
        }
      }
      if (right.size() > 0) {
        bar.addRelatedGap();
        for (final JComponent child : right) {
          // Identity check against the first entry, so the small gap goes only between entries,
          // not before the first.
          if (child != right.get(0)) {
            bar.addGap(3);
          }
          bar.addFixed(child);
        }
      }
      component = bar;
    }
    return component;
  }

  /**
   * True when the column has no placement yet or its last taken row lies above the cursor.
   */
  private boolean currentRowIsMaxForColumn(final int column) {
    return !this.lastRows.containsKey(column) || this.lastRows.get(column) < this.currentRow;
  }

  private void goDown() {
    goDown(ncolumns);
  }

  /**
   * For a full-width span, jumps to the row after the lowest taken row of any column (or stays put
   * if nothing is placed yet) and returns to the first column. Otherwise keeps the column and
   * moves to the first row free in every covered column. For example, at row 1 covering columns 0
   * and 1 with lastRows 3 and 5, the cursor goes to row 6.
   */
  private void goDown(int colspan) {
    if (colspan == ncolumns) {
      this.currentRow = this.lastRows.isEmpty() ? this.currentRow
                                                : Collections.max(this.lastRows.values()) + 1;
      this.currentColumn = this.firstColumnIndex();
    } else {
      int nextRow = this.currentRow;
      for (int i = this.currentColumn; i < this.currentColumn + colspan; i++) {
        int rowForColumn = this.currentRow;
        if (this.lastRows.containsKey(i)) {
          rowForColumn = this.lastRows.get(i) + 1;
        }
        if (rowForColumn > nextRow) {
          nextRow = rowForColumn;
        }
      }
      this.currentRow = nextRow;
    }
  }

  /**
   * Logical columns start at 0; real FormLayout columns start at 1.
   */
  private int firstColumnIndex() {
    return this.built ? 1 : 0;
  }

  private Coord coord() {
    return new Coord(this.currentColumn, this.currentRow);
  }

  /**
   * Right-aligns the buttons: leading glue takes the spare width, and related gaps go between
   * buttons, the first one found by identity. The bar goes below everything, spans all columns and
   * makes the row PANE.
   */
  public void buttons(final JComponent... buttons) {
    this.goDown();
    final NewComponentBar bar = new NewComponentBar();
    bar.addGlue();
    for (final JComponent button : buttons) {
      if (button != buttons[0]) {
        bar.addRelatedGap();
      }
      bar.addFixed(button);
    }
    this.grid.put(this.coord(), bar.comp());
    this.span.put(bar.comp(), this.allColumnsSpan());
    this.setRowType(RowType.PANE);
    this.nextRow(ncolumns);
  }

  public void panel(final Component comp, final int colspan) {
    this.panel(comp, colspan, 1);
  }

  @Deprecated
  public void panel(final int colspan, final int rowspan, final Object... components) {
    this.panel(composite(components), colspan, rowspan);
  }

  @Deprecated
  public void panel(final int colspan, final Object... components) {
    this.panel(composite(components), colspan);
  }

  /**
   * Two or more items become one composite bar spanning all columns; the Strut overloads let GLUE
   * stand in the first or second place.
   */
  public void panel(final Component comp, final Component comp2, final Object... components) {
    this.compositePanel(ArrayUtils.addAll(new Object[] { comp, comp2 }, components));
  }

  public void panel(final Strut comp, final Component comp2, final Object... components) {
    this.compositePanel(ArrayUtils.addAll(new Object[] { comp, comp2 }, components));
  }

  public void panel(final Component comp, final Strut comp2, final Object... components) {
    this.compositePanel(ArrayUtils.addAll(new Object[] { comp, comp2 }, components));
  }

  public void compositePanel(final Object... components) {
    this.compositePanelColspan(ncolumns, components);
  }

  /**
   * The row type comes from the component itself, so a scrolling or split component makes the row
   * grow.
   */
  public void panel(final Component component, final int colspan, final int rowspan) {
    this.panelSpan(component, colspan, rowspan, getPanelRowTypeGeneric(component));
  }

  public void panel(final Component component) {
    this.panelSpan(component, ncolumns, 1, getPanelRowTypeGeneric(component));
  }

  /**
   * Always a PANE row, whatever the Comp holds.
   */
  public void panelComp(final Comp crep) {
    this.panelSpan(ncolumns, 1, crep, RowType.PANE);
  }

  public void panelSpan(final int colspan, final int rowspan, final Comp crep) {
    this.panelSpan(colspan, rowspan, crep, this.getPanelRowType(crep.component()));
  }

  private void panelSpan(
      final Component component,
      final int colspan,
      final int rowspan,
      RowType rowType) {
    panelSpan(colspan, rowspan, Comp.wrap(wrapScrollable(component)), rowType);
  }

  /**
   * Unlike field placement, a panel first moves down to a row free in all covered columns, so it
   * does not overlap cells already placed there. The span is always recorded, and the cursor ends
   * below the panel.
   */
  private void panelSpan(final int colspan, final int rowspan, final Comp crep, RowType rowType) {
    this.goDown(colspan);
    final Coord c = this.coord();
    this.grid.put(c, crep);
    this.span.put(crep, new Span(colspan, rowspan));
    setRowType(rowType);
    this.nextRow(colspan, rowspan);
  }

  /**
   * Only a single Component is inspected; several items, or one item that is not a Component,
   * count as PANE.
   */
  private RowType getPanelRowTypeGeneric(Object... components) {
    RowType rowType = RowType.PANE;
    if (components.length == 1) {
      Object component = components[0];
      if (component instanceof Component) {
        rowType = getPanelRowType((Component) component);
      }
    }
    return rowType;
  }

  /**
   * Scrolling, split and tabbed components, and the panel named "glue", make a SCROLL_PANE row,
   * which createRows gives a growing height. A container that directly holds a scroll pane or
   * tabbed pane counts too; deeper nesting is not checked.
   */
  private RowType getPanelRowType(final Component component) {
    RowType rowType = RowType.PANE;
    if (component instanceof JScrollPane
        || component instanceof JSplitPane
        || component instanceof JideSplitPane
        || component instanceof JTabbedPane
        || component instanceof ScrollableComponent) {
      rowType = RowType.SCROLL_PANE;
    } else if (component instanceof JPanel && "glue".equals(component.getName())) {
      rowType = RowType.SCROLL_PANE;
    } else {
      if (component instanceof Container) {
        for (Component subComp : ((Container) component).getComponents()) {
          if (subComp instanceof JScrollPane || subComp instanceof JTabbedPane) {
            rowType = RowType.SCROLL_PANE;
          }
        }
      }
    }
    return rowType;
  }

  private Span allColumnsSpan() {
    return new Span(ncolumns, 1);
  }

  /**
   * Adds a gap row that takes up the remaining vertical space.
   */
  public void addGlueRow() {
    // Records a growing spec (resize weight 0.99) for the row at the cursor, then adds a 1px
    // full-width panel through gapRow.
    setRowSpec("0px:grow(0.99)");
    this.gapRow();
  }

  /**
   * A panel set here becomes the target of createPanelBuilder instead of a new one, so it has to
   * be set before build.
   */
  public void setPanel(final JPanel panel) {
    this.panel = panel;
  }

  /**
   * getPanel calls this only while built is false; once it has run, the cursor and all placement
   * methods switch to real indices.
   */
  public void build() {
    if (this.rows == null) {
      this.rows = this.createRows();
    }
    // Row specs come from the constructor or from createRows; columns always come from the
    // constructor.
    final FormLayout layout = new FormLayout(this.columns, this.rows);
    this.panelBuilder = this.createPanelBuilder(layout);
    if (this.groupedColums != null) {
      for (final int col : this.groupedColums) {
        layout.addGroupedColumn(col);
      }
    }
    // grid is a LinkedHashMultimap, so entries come out in insertion order and components sharing
    // a cell are added in the order they were placed.
    for (final Map.Entry<Coord, Comp> entry : this.grid.entries()) {
      final Coord c = entry.getKey();
      final Comp comp = entry.getValue();
      if (comp != null) {
        this.placeComponent(c, comp);
      }
    }
    // Publishes focus order, component-to-row and row-to-components maps as client properties,
    // under the same strings as the COMPONENT_SEQUENCE, COMPONENT_TO_ROW and ROW_TO_COMPONENTS
    // constants, so they can be read back from the panel.
    JPanel panel = this.panelBuilder.getPanel();
    panel.putClientProperty("component-sequence", this.customComponentSequence.isPresent()
        ? this.customComponentSequence.get()
        : this.componentSequence);
    panel.putClientProperty("component-to-row", this.layout.getComponentToRow());
    panel.putClientProperty("row-to-components", this.layout.getRowToComponents());
    // built must be true before the queued actions run: setRowVisible re-queues itself while built
    // is false, so running them earlier would only queue them again.
    this.built = true;
    if (this.onFormBuiltActions.size() > 0) {
      this.onFormBuiltActions.forEach (Runnable::run);
      this.onFormBuiltActions = Collections.emptyList();
    }
  }

  /**
   * Converts the logical cell to real constraints, top-aligns labels beside scrolling fields and
   * records the real row and column in NewComponentLayout. It then adds the component, or each
   * member of a NewCombinedComponents, with those constraints.
   */
  public void placeComponent(final Coord c, final Comp comp) {
    CellConstraints cellConstraints = this.getCellConstraints(comp, c);
    if (!(comp instanceof LazyComp)) {
      Component component = comp.component();
      if (!preciseLayout) {
        if (component instanceof LeftAlignedField) {
          component = composite(component, GLUE);
        }
      }
      alignScrolledComponentLabelToTop(component, c, cellConstraints);
    }
    layout.storeComponentLocation(comp.unwrap(), cellConstraints.gridY, cellConstraints.gridX);
    if (comp instanceof NewCombinedComponents) {
      for (Comp sub : ((NewCombinedComponents) comp).components()) {
        putComponent(sub, cellConstraints);
      }
    } else {
      putComponent(comp, cellConstraints);
    }
  }

  /**
   * Only in SCROLL_PANE rows: a label whose right-hand cell (x + 1) starts with a scroll pane,
   * ScrollableComponent or text area is aligned to the top of its tall cell. The constraints are
   * changed in place, so the following add in placeComponent uses them.
   */
  public void alignScrolledComponentLabelToTop(
      Component component,
      final Coord coord,
      CellConstraints cellConstraints) {
    if (this.rowTypes.get(coord.y()) == RowType.SCROLL_PANE && component instanceof JLabel) {
      Coord cc = new Coord(coord.x() + 1, coord.y());
      if (this.grid.containsKey(cc)) {
        Component c = this.grid.get(cc).iterator().next().component();
        if (c instanceof JScrollPane
            || c instanceof ScrollableComponent
            || c instanceof JTextArea) {
          cellConstraints.vAlign = CellConstraints.TOP;
        }
      }
    }
  }

  /**
   * Reuses a panel given by setPanel. Otherwise it creates one, a FormDebugPanel after debug(),
   * and keeps it in panel for later add and remove calls. Without an explicit border, the JGoodies
   * default dialog border is applied.
   */
  public PanelBuilder createPanelBuilder(final FormLayout layout) {
    final PanelBuilder panelBuilder;
    if (this.panel != null) {
      panelBuilder = new PanelBuilder(layout, this.panel);
    } else {
      if (this.showDebugGrid) {
        panelBuilder = new PanelBuilder(layout, new FormDebugPanel());
      } else {
        panelBuilder = new PanelBuilder(layout);
      }
      this.panel = panelBuilder.getPanel();
    }
    if (this.border == null) {
      panelBuilder.setDefaultDialogBorder();
    } else {
      panelBuilder.setBorder(this.border);
    }
    return panelBuilder;
  }

  /**
   * A LazyComp is not added now: a materializer is set that adds lc.get() later. The constraints
   * are copied first, because getCellConstraints returns the shared static cc, which the next xywh
   * call overwrites.
   */
  private void putComponent(final Comp comp, final CellConstraints cellConstraints) {
    if (comp instanceof LazyComp) {
      final LazyComp lc = (LazyComp) comp;
      CellConstraints cc2 = new CellConstraints(
          cellConstraints.gridX,
          cellConstraints.gridY,
          cellConstraints.gridWidth,
          cellConstraints.gridHeight,
          cellConstraints.hAlign,
          cellConstraints.vAlign
          );
      lc.setMaterializer(() -> this.panelBuilder.add(lc.get(), cc2));
    } else {
      this.panelBuilder.add(wrapScrollable(comp.component()), cellConstraints);
    }
  }

  /**
   * Focus follows componentSequence, the order in which focusable parts were placed.
   */
  public FocusTraversalPolicy getFocusTraversalPolicy() {
    return new MyFocusTraversalPolicy(this.componentSequence);
  }

  /**
   * Immutable copy, so later placements do not show up in it.
   */
  public Collection<Component> getComponentSequence() {
    return ImmutableList.copyOf(this.componentSequence);
  }

  public NewFormBuilder setDefaultRowGap(String gap) {
    this.defaultRowGap = gap;
    return this;
  }

  /**
   * Emits one spec per logical row and a gap spec between consecutive rows, so logical row y lands
   * on real row 1 + 2y. The gap comes from RowGaps for the pair of row types, unless setRowGap
   * stored one for the lower row. The row's own spec is a custom spec from setRowSpec if present;
   * for SCROLL_PANE rows, a setRowHeight value or fill:default:grow; otherwise getRowSpec. For
   * example, FIELD then SEPARATOR give pref, 12px and pref.
   */
  private String createRows() {
    final StringBuilder rows = new StringBuilder();
    for (int row = 0; row < this.rowTypes.size(); row++) {
      final RowType rowType = this.rowTypes.get(row);
      if (row > 0) {
        String gap = RowGaps.getGap(this.rowTypes.get(row - 1), rowType, this.defaultRowGap);
        if (rowgaps.containsKey(row)) {
          gap = rowgaps.get(row);
        }
        StringUtils.comma(rows);
        rows.append(gap);
        StringUtils.comma(rows);
      }
      if (customRowSpecs != null && customRowSpecs.containsKey(row)) {
        rows.append(customRowSpecs.get(row));
      } else if (rowType == RowType.SCROLL_PANE) {
        if (rowHeights.containsKey(row)) {
          rows.append(rowHeights.get(row));
        } else {
          rows.append("fill:default:grow");
        }
      } else {
        rows.append(getRowSpec(row));
      }
    }
    return rows.toString();
  }

  /**
   * Defaults to pref. A setRowHeight value is used as is, except "fixed". That becomes the largest
   * preferred height in pixels among the row's components in logical columns 0 to ncolumns - 1,
   * group members included, or pref if that is 0. A NewCombinedComponents alone in column 0 that
   * holds a JScrollPane overrides all of this with fill:default:grow.
   */
  private String getRowSpec(int row) {
    String rowSpec = "pref";
    if (rowHeights.containsKey(row)) {
      if ("fixed".equals(rowHeights.get(row))) {
        int maxHeight = 0;
        for (int col = 0; col < this.ncolumns; col++) {
          final Collection<Comp> col1 = grid.get(new Coord(col, row));
          if (col1 != null) {
            for (final Comp crep : col1) {
              if (crep instanceof NewCombinedComponents) {
                for (final Comp elem : ((NewCombinedComponents) crep).components()) {
                  final int height = (int) elem.component().getPreferredSize().getHeight();
                  if (height > maxHeight) {
                    maxHeight = height;
                  }
                }
              } else {
                final int height = (int) crep.component().getPreferredSize().getHeight();
                if (height > maxHeight) {
                  maxHeight = height;
                }
              }
            }
          }
        }
        if (maxHeight == 0) {
          rowSpec = "pref";
        } else {
          rowSpec = maxHeight + "px";
        }
      } else {
        rowSpec = rowHeights.get(row);
      }
    }
    final Collection<Comp> collection = grid.get(new Coord(0, row));
    if (collection != null && collection.size() == 1) {
      final Comp comp = collection.iterator().next();
      if (comp instanceof NewCombinedComponents) {
        for (final Comp elem : ((NewCombinedComponents) comp).components()) {
          if (!(elem instanceof LazyComp) && elem.component() instanceof JScrollPane) {
            rowSpec = "fill:default:grow";
            break;
          }
        }
      }
    }
    return rowSpec;
  }

  /**
   * Turns a logical cell and span into real FormLayout constraints; a span of n logical cells
   * covers n content columns plus the n - 1 gap columns between them. For example, cell (1, 2)
   * with colspan 3 becomes column 3, row 5, width 5. Alignment comes from setCellAlignment for
   * that cell, else DEFAULT. The returned object is the shared static cc.
   */
  private CellConstraints getCellConstraints(final Comp crep, final Coord c) {
    int colspan = 1;
    int rowspan = 1;
    if (this.span.containsKey(crep)) {
      final Span s = this.span.get(crep);
      colspan = s.colspan();
      rowspan = s.rowspan();
      if (colspan > 1) {
        colspan = 1 + (colspan - 1) * 2;
      }
      if (rowspan > 1) {
        rowspan = 1 + (rowspan - 1) * 2;
      }
    }
    CellConstraints.Alignment ha = CellConstraints.DEFAULT;
    CellConstraints.Alignment va = CellConstraints.DEFAULT;
    if (this.cellAlignments != null && this.cellAlignments.containsKey(c)) {
      Align align = this.cellAlignments.get(c);
      ha = align.h;
      va = align.v;
    }
    return NewFormBuilder.cc.xywh(1 + c.x() * 2, 1 + c.y() * 2, colspan, rowspan, ha, va);
  }

  public void compositeField(final Object... components) {
    this.field(composite(components));
  }

  public void compositeFieldSpan(int colspan, final Object... components) {
    this.field(composite(components), colspan);
  }

  /**
   * Builds one composite bar from the items and, like panelSpan, places it below the rows already
   * used in the covered columns. The row type comes from the raw items, so only a single Component
   * can make it SCROLL_PANE.
   */
  public void compositePanelColspan(int colspan, final Object... components) {
    this.goDown(colspan);
    final Comp comp = Comp.wrap(wrapScrollable(composite(components)));
    this.grid.put(this.coord(), comp);
    this.span.put(comp, new Span(colspan, 1));
    this.setRowType(getPanelRowTypeGeneric(components));
    this.nextRow(colspan);
  }

  @Deprecated
  public void bar(final Object... components) {
    this.field(composite(components));
  }

  /**
   * Builds a vertical button stack from the items after ArrayUtils.linearize. Consecutive
   * components get a related gap, GLUE adds an unrelated gap and glue, an Integer adds a pixel
   * strut, and other objects only break the run of components. If no GLUE was given, glue is
   * appended at the bottom to take the spare height.
   */
  public static JComponent createStack(Object... components) {
    ButtonStackBuilder stackBuilder = new ButtonStackBuilder();
    boolean lastIsComponent = false;
    boolean glueAdded = false;
    for (Object component : ArrayUtils.linearize(components)) {
      if (component instanceof JComponent) {
        if (lastIsComponent) {
          stackBuilder.addRelatedGap();
        }
        stackBuilder.addFixed((JComponent) component);
        lastIsComponent = true;
      } else {
        if (component == GLUE) {
          stackBuilder.addUnrelatedGap();
          stackBuilder.addGlue();
          glueAdded = true;
        } else if (component instanceof Integer) {
          stackBuilder.addStrut(Sizes.pixel(((Integer) component)));
        }
        lastIsComponent = false;
      }
    }
    if (!glueAdded) {
      stackBuilder.addGlue();
    }
    return stackBuilder.getPanel();
  }

  /**
   * No items yields an empty transparent panel. A single JPanel, scroll pane, split pane or tabbed
   * pane is returned unchanged rather than wrapped in a bar; anything else becomes a
   * NewComponentBar.
   */
  public JComponent composite(final Object... components) {
    if (components.length == 0) {
      JPanel panel = new JPanel();
      panel.setOpaque(false);
      return panel;
    } else {
      if (components.length == 1
          && (components[0] instanceof JPanel
          || components[0] instanceof JScrollPane
          || components[0] instanceof JSplitPane
          || components[0] instanceof JTabbedPane)) {
        return (JComponent) components[0];
      } else {
        return this
            .makeComponentBar(ImmutableList.copyOf(components), new NewComponentBar(), false, false);
      }
    }
  }

  /**
   * skipGap is true when the previous item was a component, and then a related gap goes in before
   * the next one; gap items and markers reset it. Conditional contents are added in place by a
   * recursive call with skipUnrelatedGap set, so only the outermost call appends the trailing
   * unrelated gap and glue, and only when nothing growing was added. For example, (label, field)
   * gives label, related gap, field, unrelated gap, glue.
   */
  private JComponent makeComponentBar(final List<Object> components, final NewComponentBar bar, boolean skipGap, final boolean skipUnrelatedGap) {
    boolean gluePresent = false;
    int pos = 0;
    for (final Object obj : wrap(components)) {
      if (obj instanceof Comp) {
        final Comp cc = (Comp) obj;
        if (skipGap) {
          bar.addRelatedGap();
        }
        this.addCompToBar(cc, bar);
        if (obj instanceof GrowingComp) {
          gluePresent = true;
        }
        skipGap = true;
      } else if (obj instanceof Conditional) {
        List<Object> conditionalComponents = ((Conditional) obj).getComponents();
        if (!conditionalComponents.isEmpty()) {
          makeComponentBar(conditionalComponents, bar, skipGap, true);
          // The nested call's skipGap does not come back here, so only a JComponent at the end of
          // the Conditional's list makes the next item get a related gap.
          if (conditionalComponents.get(conditionalComponents.size()-1) instanceof JComponent) {
            skipGap = true;
          }
        }
      } else {
        if (obj == GLUE) {
          // pos counts every item, so a GLUE in first position gets no leading gap.
          if (pos > 0) {
            bar.addRelatedGap();
          }
          bar.addGlue();
          gluePresent = true;
        } else if (obj == UNRELATED_GAP) {
          bar.addUnrelatedGap();
        } else if (obj == GAP) {
          bar.addGap();
        } else if (obj instanceof Integer) {
          bar.addGap(((Integer) obj).intValue());
        } else if (obj instanceof String) {
          // Size strings such as "4dlu" or "10px" become gaps of that size.
          if (isSizeDef((String) obj)) {
            bar.addGap((String) obj);
          }
        }
        skipGap = false;
      }
      ++pos;
    }
    if (!gluePresent && !skipUnrelatedGap) {
      bar.addUnrelatedGap();
      bar.addGlue();
    }
    bar.update();
    return bar;
  }

  /**
   * Digits optionally followed by lowercase letters, such as "10", "4dlu" or "12px"; "px12" or
   * "1.5dlu" do not match, so compMapper treats them as provider keys.
   */
  private boolean isSizeDef(String gap) {
    return gap.matches("^\\d+[a-z]*$");
  }

  /**
   * Picks the bar method by wrapper type and registers the part for focus order, so bar members
   * are reachable by keyboard in placement order.
   */
  private void addCompToBar(final Comp cc, final NewComponentBar bar) {
    if (cc instanceof GrowingComp) {
      bar.addGrowing(cc.unwrap());
    } else if (cc instanceof GriddedComp) {
      bar.addGridded(cc.jcomp());
    } else {
      bar.addFixedComp(cc);
    }
    this.addComponentToFocusSequence(cc);
  }

  /**
   * Lazy components and the excluded kinds (buttons, labels, panels, separators, combined groups)
   * are skipped, and a scroll pane contributes its viewport view. componentSequence is a
   * LinkedHashSet, so a component placed twice keeps its first position.
   */
  private void addComponentToFocusSequence(final Comp crep) {
    if (crep == null || crep instanceof LazyComp) {
      return;
    } else {
      JComponent component = (JComponent) crep.component();
      if (!(component instanceof JButton
          || component instanceof JLabel
          || component instanceof JPanel
          || component instanceof JSeparator
          || crep instanceof NewCombinedComponents)) {
        if (component instanceof JScrollPane) {
          component = (JComponent) ((JScrollPane) component).getViewport().getView();
        }
        this.componentSequence.add(component);
      }
    }
  }

  public NewFormBuilder setFieldComponentProvider(FieldComponentProvider fcp) {
    this.fieldComponentProvider = fcp;
    return this;
  }

  /**
   * Debug dump: one line per grid entry with the logical cell, the real constraints and a name
   * taken from the label text, the component name or toString.
   */
  public void print() {
    for (final Map.Entry<Coord, Comp> entry : this.grid.entries()) {
      final Coord c = entry.getKey();
      final Comp comp = entry.getValue();
      final JComponent component = (JComponent) comp.component();
      if (component == null) {
        continue;
      }
      String name = component.getName() != null && !"".equals(component.getName())
          ? component.getName()
          : component.toString();
      if (component instanceof JLabel) {
        name = ((JLabel) component).getText();
        if ("".equals(name)) {
          name = component.getName();
        }
      }
      System.out.println(
          c.x() + " x " + c.y() + " => " + this.getCellConstraints(comp, c).toShortString() + "     = "
              + name);
    }
  }

  /**
   * rowTypes is indexed by logical row, and rows skipped so far are padded with FIELD. A row seen
   * for the first time takes the given type; a later placement in the same row merges with it.
   * SCROLL_PANE mixed with FIELD or SEPARATOR falls back to FIELD; otherwise the kind later in
   * RowType wins. So FIELD then PANE gives PANE, and PANE then SCROLL_PANE gives SCROLL_PANE. An
   * entry in customRowTypes for the row overrides both cases.
   */
  private void setRowType(RowType rowType) {
    for (int i = this.rowTypes.size(); i < this.currentRow; i++) {
      this.rowTypes.add(RowType.FIELD);
    }
    if (this.currentRow > this.rowTypes.size() - 1) {
      if (customRowTypes.containsKey(currentRow)) {
        this.rowTypes.add(currentRow, customRowTypes.get(currentRow));
      } else {
        this.rowTypes.add(currentRow, rowType);
      }
    } else {
      if (customRowTypes.containsKey(currentRow)) {
        this.rowTypes.set(currentRow, customRowTypes.get(currentRow));
      } else {
        RowType old = this.rowTypes.get(this.currentRow);
        if ((old == RowType.SCROLL_PANE && rowType == RowType.FIELD)
            || (old == RowType.FIELD && rowType == RowType.SCROLL_PANE)
            || (old == RowType.SEPARATOR && rowType == RowType.SCROLL_PANE)
            || (old == RowType.SCROLL_PANE && rowType == RowType.SEPARATOR)) {
          this.rowTypes.set(this.currentRow, RowType.FIELD);
        } else if (rowType.ordinal() > old.ordinal()) {
          this.rowTypes.set(this.currentRow, rowType);
        }
      }
    }
  }

  public NewFormBuilder border(final Border border) {
    this.border = border;
    return this;
  }

  public NewFormBuilder useEmptyBorder() {
    return emptyBorder();
  }

  public void fullSpanField(
      final JComponent comp) {
    this.goDown();
    this.field(comp, this.ncolumns);
  }

  public void fullSpanField(
      final String labelKey) {
    this.goDown();
    this.field(labelKey, this.ncolumns - 1);
  }

  public void fullSpanField(
      final JComponent label,
      final JComponent comp) {
    this.goDown();
    this.field(label, comp, this.ncolumns - 1);
  }

  public void fullSpanField(
      final NewCombinedComponents crep,
      final JComponent comp) {
    this.goDown();
    this.fieldSpan(this.ncolumns - 1, 1, crep, Comp.wrap(comp));
  }

  /**
   * Needs a fieldComponentProvider. An empty key gives no label, and with no extra items the
   * provider's component for the key is the only content. The items then go through composite,
   * where non-size strings are also resolved by the provider.
   */
  public void complexFieldSpan(final String key, final int colspan, final Object... typeProvider) {
    if (this.fieldComponentProvider == null) {
      throw new IllegalStateException("Set fieldComponentProvider for NewFormBuilder to use this method");
    }
    JLabel label = StringUtils.isEmpty(key) ? null : fieldComponentProvider.getLabel(key);
    Object[] providers = typeProvider;
    if (providers.length == 0) {
      providers = new Component[]{this.fieldComponentProvider.getComponent(key)};
    }
    complexFieldSpan(label, colspan, providers);
  }

  public void complexField(final String key, final Object... typeProvider) {
    complexFieldSpan(key, 1, typeProvider);
  }

  public void complexFieldSpan(final JComponent label, final int colspan, final Object... typeProvider) {
    this.field(label, this.composite(typeProvider), colspan);
  }

  public void complexField(final JComponent label, final Object... typeProvider) {
    this.field(label, this.composite(typeProvider), 1);
  }

  public void fields(final JComponent comp, final Object... fields) {
    this.complexField(comp, fields);
  }

  /**
   * Turns off the step in placeComponent that combines a LeftAlignedField with trailing glue.
   */
  public NewFormBuilder usePreciseLayout() {
    this.preciseLayout = true;
    return this;
  }

  public static Conditional conditional(boolean condition, Object... elems) {
    return new Conditional(condition, elems);
  }

  /**
   * Before build, stores the gap that createRows puts above the cursor's logical row, overriding
   * RowGaps. After build, rewrites the spec of the real row just above the cursor, which is the
   * gap row when the cursor is on a content row.
   */
  public void setRowGap(String gap) {
    if (this.built) {
      this.adjustRowSpec(this.currentRow - 1, gap);
    } else {
      this.rowgaps.put(currentRow, gap);
    }
  }

  /**
   * The indices go unchanged to the FormLayout at build, so they are real column indices and must
   * be set before build.
   */
  public void setGroupedColumns(final int... columns) {
    this.groupedColums = columns;
  }



  /**
   * Marks the cursor's logical row "fixed", which getRowSpec turns into the tallest preferred
   * height of its components, measured at build.
   */
  public void setFixedRowHeight() {
    this.rowHeights.put(currentRow, "fixed");
  }

  /**
   * Stores a FormLayout row size for the cursor's logical row; only createRows reads it.
   */
  public void setRowHeight(String height) {
    this.rowHeights.put(currentRow, height);
  }

  public void removeRow(int rowIndex) {
    removeRows(rowIndex, rowIndex);
  }

  /**
   * Works on real rows of a built form, from end down to start, so indices still to be removed
   * stay valid. Components in each row go first, then the row itself. Rows below are then shifted
   * by the negative count; removing 3 to 5 shifts from row 6 by -3.
   */
  public void removeRows(int start, int end) {
    int cnt = this.panelBuilder.getLayout().getRowCount();
    for (int row = end; row >= start; row--) {
      getComponentsAtRow(row).forEach (this::removeComponent);
      this.panelBuilder.getLayout().removeRow(row);
    }
    layout.shiftComponentRows(end+1, start-end-1, cnt);
  }

  /**
   * Detaches each Swing component that crep.apply hands over from both the FormLayout and the
   * panel, then drops crep from the row bookkeeping.
   */
  public void removeComponent(Comp crep) {
    crep.apply(c -> {
      this.panelBuilder.getLayout().removeLayoutComponent(c);
      this.panel.remove(c);
    });
    layout.removeComponent(crep);
  }

  public void removeComponents (int fromRow, int toRow) {
    for (Comp crep : this.layout.getComponents(fromRow, toRow)) {
      removeComponent(crep);
    }
  }

  public void appendRow(String spec) {
    this.panelBuilder.getLayout().appendRow(RowSpec.decode(spec));
  }

  /**
   * FormLayout.insertRow only accepts existing indices, so index rowCount + 1 appends instead.
   * Otherwise NewComponentLayout shifts the recorded rows from index on by 1, so later row lookups
   * stay correct.
   */
  public void insertRow(int index, String spec) {
    int cnt = this.panelBuilder.getLayout().getRowCount();
    if (index == cnt + 1) {
      appendRow(spec);
    } else {
      this.panelBuilder.getLayout().insertRow(index, RowSpec.decode(spec));
      layout.shiftComponentRows(index, 1, cnt);
    }
  }

  /**
   * index is a real FormLayout row.
   */
  public void adjustRowSpec(int index, String spec) {
    this.panelBuilder.getLayout().setRowSpec(index, RowSpec.decode(spec));
  }

  public void addComponent(int row, int col, Component component) {
    addComponent(row, col, 1, component, CellConstraints.DEFAULT);
  }

  public void addComponent(int row, int col, int colspan, Component component) {
    addComponent(row, col, colspan, component, CellConstraints.DEFAULT);
  }

  public void addComponent(int row, int col, int rowspan, int colspan, Component component) {
    addComponent(row, col, rowspan, colspan, component, CellConstraints.DEFAULT, CellConstraints.DEFAULT);
  }

  public void addComponent(int row, int col, int rowspan, int colspan, Comp component) {
    addComponent(row, col, rowspan, colspan, component, CellConstraints.DEFAULT, CellConstraints.DEFAULT);
  }

  public void addComponent(int row, int col, int colspan, Component component, CellConstraints.Alignment ha) {
    addComponent(row, col, 1, colspan, component, ha, CellConstraints.DEFAULT);
  }

  public void addComponent(int row, int col, int rowspan, int colspan, Component component,
      CellConstraints.Alignment hAlign, CellConstraints.Alignment vAlign) {
    addComponent(row, col, rowspan, colspan, Comp.wrap(component), hAlign, vAlign);
  }

  /**
   * Adds each member of the Comp at a real row and column. A LazyComp is registered in the row
   * bookkeeping now but only added to the panel when materialized, with its own constraints
   * object; other members use the shared cc.
   */
  private void addComponent(int row, int col, int rowspan, int colspan, Comp component,
      CellConstraints.Alignment hAlign, CellConstraints.Alignment vAlign) {
    for (Comp c : component.comps()) {
      if (c instanceof LazyComp) {
        LazyComp lc = (LazyComp)c;
        final CellConstraints cc2 = new CellConstraints(col, row, colspan, rowspan, hAlign, vAlign);
        lc.setMaterializer(() -> addComponent(lc.get(), c, cc2));
        layout.addComponent(component, row, col);
      } else {
        final CellConstraints cc2 = cc.xywh(col, row, colspan, rowspan, hAlign, vAlign);
        addComponent(c.component(), c, cc2);
      }
    }
  }

  /**
   * Adds to the panel and the FormLayout, and records the real row and column in
   * NewComponentLayout so row hiding and removal find the component.
   */
  private void addComponent(Component component1, Comp component, CellConstraints constraints) {
    this.panel.add(component1, constraints);
    this.panelBuilder.getLayout().addLayoutComponent(component1, constraints);
    layout.addComponent(component, constraints.gridY, constraints.gridX);
  }

  /**
   * Fills one real row from the left: element n goes to real column 1 + 2n, so gap columns are
   * skipped. All members of a NewCombinedComponents share a column, and elements of other types
   * leave their column empty.
   */
  public void addComponents(final int row, final Object... components) {
    int col = 1;
    for (final Object elem : components) {
      if (elem instanceof NewCombinedComponents) {
        for (Comp crep : ((NewCombinedComponents)elem).components()) {
          this.addComponent(row, col, crep.component());
        }
      } else if (elem instanceof Component) {
        this.addComponent(row, col, (Component)elem);
      }
      col += 2;
    }
  }


  public Collection<Comp> getComponentsAtRow(final int row) {
    return this.layout.getComponentsAtRow(row);
  }

  public void repaint() {
    Swing.repaint(this.panel);
  }

  public void showRow(Comp crep, RowGap rowGap) {
    setRowVisible(crep, true, rowGap);
  }

  public void hideRow(Comp crep, RowGap rowGap) {
    setRowVisible(crep, false, rowGap);
  }

  public void setRowVisibleWithComponent(Component component, boolean visible) {
    setRowVisibleWithComponent(component, visible, RowGap.TOP);
  }

  /**
   * Does nothing when the layout does not know the component (row -1).
   */
  public void setRowVisibleWithComponent(Component component, boolean visible, RowGap rowGap) {
    final int compRow = this.layout.getComponentRow(component);
    if (compRow != -1) {
      setRowVisibleWithGap(compRow, visible, rowGap);
    }
  }

  /**
   * Also toggles the gap row above or below, so the hidden row does not leave its gap behind; a
   * neighbour outside 1..rowCount is ignored by setRowVisible.
   */
  private void setRowVisibleWithGap(int row, boolean visible, RowGap rowGap) {
    setRowVisible(row, visible);
    if (rowGap == RowGap.TOP) {
      setRowVisible(row - 1, visible);
    } else if (rowGap == RowGap.BOTTOM) {
      setRowVisible(row + 1, visible);
    }
  }

  /**
   * Until the component layout reports itself built, the call is queued and replayed by build.
   */
  public void setRowVisible(Comp crep, boolean visible, RowGap rowGap) {
    if (this.layout.isBuilt()) {
      int row = this.layout.getCompRow(crep);
      if (row != -1) {
        setRowVisibleWithGap(row, visible, rowGap);
      }
    } else {
      this.addOnFormBuiltAction(()->this.setRowVisible(crep, visible, rowGap));
    }
  }

  /**
   * Replaces the immutable empty list with a mutable one before the first add.
   */
  private void addOnFormBuiltAction(final Runnable runnable) {
    if (this.onFormBuiltActions.isEmpty()) this.onFormBuiltActions = Lists.newArrayList();
    this.onFormBuiltActions.add(runnable);
  }

  /**
   * row is a real index. Hiding saves the row's spec the first time and sets the row to zero
   * height; showing restores the saved spec. Since the spec is saved only once, hiding row 5 twice
   * and then showing it brings back its first spec. Components in the row are hidden or shown as
   * well.
   */
  public void setRowVisible(final int row, final boolean visible) {
    if (!this.built) {
      this.addOnFormBuiltAction(() -> this.setRowVisible(row, visible));
      return;
    }
    if (row < 1 || row > this.getRowCount()) {
      return;
    }
    if (this.rowSpecs == null) {
      this.rowSpecs = Maps.newHashMap();
    }
    if (visible) {
      if (this.rowSpecs.containsKey(row)) {
        this.panelBuilder.getLayout().setRowSpec(row, this.rowSpecs.get(row));
      }
    } else {
      if (!this.rowSpecs.containsKey(row)) {
        this.rowSpecs.put(row, this.panelBuilder.getLayout().getRowSpec(row));
      }
      final RowSpec emptySpec = new RowSpec(Sizes.ZERO);
      this.panelBuilder.getLayout().setRowSpec(row, emptySpec);
    }
    for (final Comp crep : this.layout.getComponentsAtRow(row)) {
      crep.apply((c) -> c.setVisible(visible));
    }
  }

  /**
   * Only affects a built form; before build panelBuilder is null and nothing happens.
   */
  public void setColumnSpec(int columnIndex, String spec) {
    if (panelBuilder != null) {
      this.panelBuilder.getLayout().setColumnSpec(columnIndex, ColumnSpec.decode(spec));
    }
  }

  public void setRowSpec(String rowSpec) {
    setRowSpec(this.currentRow, rowSpec);
  }

  /**
   * Before build, row is a logical row, stored for createRows; after build it is a real row and is
   * changed directly.
   */
  public void setRowSpec(int row, String rowSpec) {
    if (this.built) {
      adjustRowSpec(row, rowSpec);
    } else {
      if (this.customRowSpecs == null) {
        this.customRowSpecs = Maps.newHashMap();
      }
      this.customRowSpecs.put(row, rowSpec);
    }
  }

  /**
   * Maps the logical cursor to FormLayout indices, for example logical row 3 to real row 7; this
   * matches the real layout only while the cursor is still logical, before build.
   */
  public int getCurrentRealRow() {
    return this.currentRow * 2 + 1;
  }

  public int getCurrentRealColumn() {
    return this.currentColumn * 2 + 1;
  }

  /**
   * Pairs a component with a logical column span for rowOld.
   */
  private static final class Colspan {
    public final JComponent comp;
    public final int colspan;

    public Colspan(final JComponent comp, final int colspan) {
      this.comp = comp;
      this.colspan = colspan;
    }
  }

  public static Colspan colspan(final int colspan, final JComponent comp) {
    return new Colspan(comp, colspan);
  }

  /**
   * Places the items side by side, each as a single component. Every item after the first moves
   * right by the previous item's span, which is 1, or a Colspan's span unless it is last, and then
   * to that column's next free row. Items other than JComponents and Colspans become zero-width
   * panels. At the end the cursor moves back advance - 1 columns. For example, a and b from column
   * 0 put a in column 0 and b in column 1, then return to column 0 on the row below a.
   */
  public void rowOld(final Object comp, final Object... comps) {
    int i = 0;
    int advance = 0;
    int skip = 1;
    Object[] objs = new Object[1 + comps.length];
    objs[0] = comp;
    for (int j = 0; j < comps.length; j++) {
      objs[j+1] = comps[j];
    }
    for (final Object obj : objs) {
      if (i > 0) {
        this.skipColumns(skip);
      }
      skip = 1;
      if (obj instanceof JComponent) {
        this.field((JComponent) obj);
      } else if (obj instanceof Colspan) {
        final Colspan cs = (Colspan) obj;
        if (i < objs.length - 1) {
          skip = cs.colspan;
        }
        this.field(cs.comp, cs.colspan);
      } else {
        this.field(NewFormBuilder.emptyField());
      }
      advance += skip;
      ++i;
    }
    this.skipColumns(-(advance - 1));
  }

  /**
   * Shared constraints object: xywh overwrites and returns it, so its values only hold until the
   * next call.
   */
  private static final CellConstraints cc = new CellConstraints();

  public static JPanel emptyField() {
    final JPanel comp1 = new JPanel();
    return Swing.setWidth(comp1, 0);
  }

  /**
   * Keyed by the cursor's logical cell, so it is called while the cursor is on the cell, before
   * placing moves it; getCellConstraints applies it at build.
   */
  public void setCellAlignment(CellConstraints.Alignment hAlign, CellConstraints.Alignment vAlign) {
    if (this.cellAlignments == null) {
      this.cellAlignments = Maps.newHashMap();
    }
    this.cellAlignments.put(new Coord(this.currentColumn, this.currentRow), new Align(hAlign, vAlign));
  }

  @Deprecated
  public static JPanel putInTheCenter(final JComponent comp, final Container container) {
    // Growing empty rows and columns around the middle cell keep comp centered at its preferred
    // size; the panel is also added to container.
    final PanelBuilder builder = new PanelBuilder(new FormLayout("0px:grow, pref, 0px:grow", "0px:grow, pref, 0px:grow"));
    builder.add(comp, "2, 2");
    container.add(builder.getPanel());
    return builder.getPanel();
  }

  /**
   * Rejects null; otherwise asks NewComponentLayout for the component's real row.
   */
  public int getComponentRow(final Component component) {
    if (component == null) {
      throw new IllegalArgumentException("Component must be not null.");
    }
    return this.layout.getComponentRow(component);
  }

  /**
   * Inserts the specs in reverse at row + 1, so they end up below row in the given order; for
   * example, a and b below row 4 become rows 5 and 6.
   */
  public void insertBelow(int row, String... specs) {
    for (int i = specs.length - 1; i >= 0; i--) {
      insertRow(row + 1, specs[i]);
    }
  }

  /**
   * Logical cell to the Comps placed there, in insertion order; a cell can hold more than one.
   */
  private Multimap<Coord, Comp> grid = LinkedHashMultimap.create();
  /**
   * Spans in logical cells for Comps placed larger than 1x1; an absent entry means one cell.
   */
  private Map<Comp, Span> span = Maps.newHashMap();
  /**
   * Created on the first setCellAlignment call.
   */
  private Map<Coord, Align> cellAlignments;
  /**
   * For each logical column, the last row taken; it decides where the cursor lands after a column
   * change and where full-width items go.
   */
  private Map<Integer, Integer> lastRows = Maps.newHashMap();
  /**
   * Starts at 1 for the comma count in the constructor, then holds the number of logical content
   * columns.
   */
  private int ncolumns = 1;
  /**
   * Cursor column and row: logical indices from 0 before build, real FormLayout indices from 1
   * after.
   */
  private int currentColumn;
  private int currentRow;
  private FieldComponentProvider fieldComponentProvider;
  private Border border;
  private String columns;
  private String rows;
  /**
   * One RowType per logical row, filled while placing and read by createRows and the label
   * alignment at build.
   */
  private List<RowType> rowTypes = Lists.newArrayList();
  private Map<Integer,RowType> customRowTypes = Maps.newHashMap();
  /**
   * Gap to put above a logical row, set by setRowGap before build.
   */
  private Map<Integer, String> rowgaps = Maps.newHashMap();
  /**
   * Height spec or "fixed" per logical row, from setRowHeight and setFixedRowHeight.
   */
  private Map<Integer, String> rowHeights = Maps.newHashMap();
  /**
   * Full row specs per logical row from setRowSpec before build; created on first use.
   */
  private Map<Integer, String> customRowSpecs;
  /**
   * When present, build publishes it instead of componentSequence.
   */
  private Optional<List<Component>> customComponentSequence = Optional.empty();
  /**
   * Resolves non-size strings through fieldComponentProvider, which must be set when such strings
   * are used.
   */
  private Function<Object, Object> compMapper = o -> {
    if (o instanceof String && !isSizeDef((String) o)) {
      return Comp.wrap(this.fieldComponentProvider.getComponent((String) o));
    } else if (o instanceof JComponent) {
      return Comp.wrap((JComponent) o);
    } else {
      return o;
    }
  };
  public static final String DEFAULT_ROW_GAP = "5px";
  public static final String MIDDLE_GAP = "8px";
  public static final String BIG_GAP = "10px";
  public static final String BIGGER_GAP = "12px";
  private boolean showDebugGrid;
  private boolean preciseLayout;

  private int[] groupedColums;
  /**
   * Focusable parts in placement order, without duplicates.
   */
  private Collection<Component> componentSequence = Sets.newLinkedHashSet();

  /**
   * Tracks which Comps sit in which real row and column; row lookup, hiding, showing and removal
   * all go through it.
   */
  private NewComponentLayout layout = new NewComponentLayout();

  /**
   * Target panel, from setPanel or created by createPanelBuilder; later adds and removes use it
   * directly.
   */
  private JPanel panel;

  public static final String COMPONENT_SEQUENCE = "component-sequence";
  public static final String COMPONENT_TO_ROW = "component-to-row";
  public static final String ROW_TO_COMPONENTS = "row-to-components";


  /**
   * Switches cursor arithmetic and placement from recording in grid to adding to the live panel.
   */
  private boolean built;

  private PanelBuilder panelBuilder;

  /**
   * Original specs of rows hidden by setRowVisible, keyed by real row, kept for restoring them.
   */
  private Map<Integer, RowSpec> rowSpecs;
}
