/*
 * Base for field validators. On failure, the field is tinted pale red and a red message label
 * appears in a new row directly beneath it, inside the nearest FormLayout panel. Subclasses bind a
 * control with install and decide validity in verify, calling showError when the check fails. The
 * label is cached on the component, and its visibility tells the show and hide paths whether its
 * rows are currently in the layout. After layout changes, the root component is repainted and a
 * window that is not a JFrame is resized to the form height.
 */
package common.swing.component.field;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import common.swing.form.FormUtils;
import common.swing.util.Colors;
import common.swing.util.Swing;

import java.awt.Color;
import java.awt.Window;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public abstract class InputVerifier <C extends JTextComponent> extends TextInputDelegate {
    protected final String errorMessage;
    /**
     * A one-pixel gap row placed between the field and its error row.
     */
    private static final RowSpec STRUT_ROW_SPEC = new RowSpec(Sizes.pixel(1));
    private static final RowSpec ERROR_ROW_SPEC = new RowSpec(Sizes.PREFERRED);

    public InputVerifier(String errorMessage) {
      this.errorMessage = errorMessage;
    }

    public abstract InputVerifier<C> install(C c);

    public abstract Optional<VerificationFailedField> verify();

    public abstract C control();

    protected JLabel getErrorLabel(JTextComponent component) {
      // The label is cached per component under a client property, so every verifier on the same
      // component shares it, along with the message from whichever verifier created it first.
      JLabel errorLabel = (JLabel)component.getClientProperty("verifier_label");
      if (errorLabel == null) {
        errorLabel = new JLabel(this.errorMessage);
        errorLabel.setForeground(Colors.RED);
        errorLabel.setVisible(false);
        component.putClientProperty("verifier_label", errorLabel);
      }
      return errorLabel;
    }

    private void resizeAndRepaint(JComponent component) {
      if (component.getParent() instanceof JComponent) {
        JComponent parent = Swing.getRootComponent(component);
        SwingUtilities.invokeLater(() -> Swing.repaint(parent));
      }

      JRootPane rootPane = SwingUtilities.getRootPane(component);
      Window window = SwingUtilities.getWindowAncestor(component);
      // Only windows that are not a JFrame, such as dialogs, are resized to the new form height;
      // frames keep their size.
      if (rootPane != null && !(window instanceof JFrame)) {
        int height = FormUtils.getFormHeight(rootPane.getContentPane());
        if (window.getHeight() != height)
          window.setSize(window.getWidth(), height);
      }
    }

    protected void removeErrorLabel(JLabel errorLabel) {
      JPanel panel = getPanelHavingFormLayout(errorLabel);
      if (panel != null) {
        FormLayout formLayout = (FormLayout)panel.getLayout();
        // The label sits two rows below its field. Removing its own row first and then the strut
        // above it undoes addRowsForLabel, and removing the lower row first keeps gridY - 1
        // pointing at the strut.
        int gridY = formLayout.getConstraints(errorLabel).gridY;
        panel.remove(errorLabel);
        formLayout.removeRow(gridY);
        formLayout.removeRow(gridY - 1);
      }
    }

    protected void addErrorLabel(JTextComponent component, JLabel errorLabel) {
      JPanel panel = getPanelHavingFormLayout(component);
      if (panel != null) {
        FormLayout formLayout = (FormLayout)panel.getLayout();
        CellConstraints componentConstraints = formLayout.getConstraints(component);
        int gridY = componentConstraints.gridY;
        addRowsForLabel(formLayout, gridY);
        // Places the label two rows down, spanning from the field's column to the last column. For
        // example, a field in column 3 of 5 gets a label 3 columns wide.
        panel.add(errorLabel, componentConstraints.xyw(componentConstraints.gridX, gridY + 2, formLayout.getColumnCount() - componentConstraints.gridX + 1));
      }
    }

    private void addRowsForLabel(FormLayout f, int rowIndex) {
      // FormLayout rows are 1-based. Below an inner row, inserting twice at rowIndex + 1 puts the
      // strut first and the error row after it, because the second insert pushes the first one
      // down. Below the last row, the two rows are appended instead.
      if (rowIndex < f.getRowCount()) {
        f.insertRow(rowIndex + 1, ERROR_ROW_SPEC);
        f.insertRow(rowIndex + 1, STRUT_ROW_SPEC);
      } else {
        f.appendRow(STRUT_ROW_SPEC);
        f.appendRow(ERROR_ROW_SPEC);
      }
    }

    private JPanel getPanelHavingFormLayout(JComponent component) {
      // Walks up the parents until it finds a JPanel with a FormLayout. If none is found it
      // returns null, and no rows are added or removed.
      if (component instanceof JPanel && component.getLayout() instanceof FormLayout) {
        return (JPanel)component;
      } else {
        return component.getParent() instanceof JComponent ? getPanelHavingFormLayout((JComponent)component.getParent()) : null;
      }
    }

    public void showError() {
      JTextComponent c = control();
      c.setBackground(Colors.PALE_RED);
      JLabel errorLabel = getErrorLabel(c);
      if (errorLabel != null && !errorLabel.isVisible()) {
        errorLabel.setVisible(true);
        addErrorLabel(c, errorLabel);
        resizeAndRepaint(c);
      }

      // On the next text change, the tint and the label are cleared before the passed runnable
      // carries on.
      Swing.onTextChange(c, (s, runnable) -> {
        c.setBackground(Color.WHITE);
        hideError();
        runnable.run();
      });
    }

    public void hideError() {
      JTextComponent c = control();
      JLabel errorLabel = getErrorLabel(c);
      // Only a visible label has its rows in the layout, so this check keeps unrelated rows from
      // being removed.
      if (errorLabel != null && errorLabel.isVisible()) {
        errorLabel.setVisible(false);
        removeErrorLabel(errorLabel);
        resizeAndRepaint(control());
      }
    }
}
