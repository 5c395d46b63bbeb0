package view.builder;

import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Label/control form on a jgoodies layout: layouts with more than one label/control column pair
 * (7 columns) are filled column by column, the others row by row. Items added after nextColumn()
 * go to the second column; separators and panels span the whole width.
 */
public class OldFormBuilder {

  public enum Column {
    FIRST, SECOND
  }

  public enum HorizontalSpan {
    ONE_COLUMN, FULL_SIZE
  }

  private final AbstractFormBuilder builder;
  private boolean groupColumns = true;

  public OldFormBuilder(String columns, String rows) {
    this(columns, rows, null);
  }

  /**
   * @param border the panel border; null gives the default dialog border
   */
  public OldFormBuilder(String columns, String rows, Border border) {
    int columnCount = new FormLayout(columns, rows).getColumnCount();
    if (columnCount > 3)
      builder = new TwoColumnsFormBuilder(columns, rows, new JPanel(), border, columnCount);
    else
      builder = new OneColumnFormBuilder(columns, rows, new JPanel(), border);
  }

  public void add(String label, Component component) {
    builder.add(label == null ? null : new JLabel(label), component, HorizontalSpan.ONE_COLUMN, 1, false);
  }

  public void addPanel(Component component) {
    builder.addPanel(component, HorizontalSpan.FULL_SIZE, 1);
  }

  public void addSeparator() {
    addSeparator("");
  }

  public void addSeparator(String text) {
    builder.addSeparator(text, HorizontalSpan.FULL_SIZE);
  }

  public void nextColumn() {
    builder.nextColumn();
  }

  /**
   * Keeps the control columns at their own widths instead of making them equal.
   */
  public void noGroupColumns() {
    groupColumns = false;
  }

  public JPanel getPanel() {
    if (groupColumns)
      builder.groupLabelColumns();
    return builder.getPanel();
  }

  /**
   * Wraps the component so it keeps its preferred width at the left of a stretched cell.
   */
  public static JComponent alignLeft(JComponent component) {
    return aligned(component, BorderLayout.WEST);
  }

  public static JComponent alignRight(JComponent component) {
    return aligned(component, BorderLayout.EAST);
  }

  private static JComponent aligned(JComponent component, String side) {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setOpaque(false);
    panel.add(component, side);
    return panel;
  }
}
