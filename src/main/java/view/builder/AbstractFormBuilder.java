package view.builder;

import com.google.common.collect.Lists;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.FocusTraversalPolicy;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

import org.apache.log4j.Logger;

/**
 * Common part of the label/control form builders: a jgoodies PanelBuilder over the given panel,
 * laid out with the given column and row specs.
 */
public abstract class AbstractFormBuilder {

  protected final Logger log = Logger.getLogger(getClass());
  protected final CellConstraints cc = new CellConstraints();
  /**
   * Layout rows that must get the same height.
   */
  protected final List<Integer> rowGroup = Lists.newArrayList();
  protected PanelBuilder builder;

  private final String columns;
  private final String rows;
  private final JPanel panel;
  private final Border border;

  /**
   * @param border the panel border; null gives the default dialog border
   */
  public AbstractFormBuilder(String columns, String rows, JPanel panel, Border border) {
    this.columns = columns;
    this.rows = rows;
    this.panel = panel;
    this.border = border;
    createBuilder();
  }

  /**
   * Empties the panel and starts again with a fresh layout.
   */
  public void reset() {
    panel.removeAll();
    createBuilder();
    rowGroup.clear();
  }

  private void createBuilder() {
    builder = new PanelBuilder(new FormLayout(columns, rows), panel);
    if (border == null)
      builder.setDefaultDialogBorder();
    else
      builder.setBorder(border);
  }

  public abstract void add(Component label, Component component, OldFormBuilder.HorizontalSpan span, int verticalSpan, boolean addToGroup);

  public abstract void addPanel(Component component, OldFormBuilder.HorizontalSpan span, int verticalSpan);

  public abstract void addSeparator(String text, OldFormBuilder.HorizontalSpan span);

  public abstract void nextColumn();

  public abstract void groupLabelColumns();

  public abstract FocusTraversalPolicy getFocusTraversalPolicy();

  /**
   * The panel, with the grouped rows made equally high.
   */
  public JPanel getPanel() {
    if (!rowGroup.isEmpty())
      builder.getLayout().setRowGroups(new int[][] {rowGroup.stream().mapToInt(Integer::intValue).toArray()});
    return builder.getPanel();
  }

  /**
   * The components that take the focus for a control: the view of a scroll pane, the control
   * itself otherwise; none for null.
   */
  protected List<Component> getComponentChain(Component component) {
    if (component == null)
      return Collections.emptyList();
    if (component instanceof JScrollPane)
      return Lists.newArrayList(((JScrollPane) component).getViewport().getView());
    return Lists.newArrayList(component);
  }
}
