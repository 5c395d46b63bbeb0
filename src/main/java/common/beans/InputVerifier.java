package common.beans;

import beans.FormUtils;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import common.swing.Resources;
import common.swing.component.field.TextInputDelegate;
import common.swing.util.Colors;
import common.swing.util.Swing;

import java.awt.Window;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

/**
 * Base verifier that shows an error label in an extra row of the enclosing FormLayout, just below
 * the field.
 */
public class InputVerifier extends TextInputDelegate {
    protected final String errorMessage;
    private static final RowSpec STRUT_ROW_SPEC = new RowSpec(Sizes.DLUY1),
            ERROR_ROW_SPEC = new RowSpec(Sizes.PREFERRED);
    
    public InputVerifier(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Gets the error label for the specified invalid component.
     * @param invalidComponent the component that needs to be validated
     * @return the label that will contain the error message
     */
    protected JLabel getErrorLabel(JTextComponent invalidComponent) {
        // The label is stored on the field under a client property, so each field keeps a single
        // label that is reused between shows.
        JLabel errorLabel = (JLabel) invalidComponent.getClientProperty("verifier_label");
        if (errorLabel == null) {
            errorLabel = new JLabel(errorMessage);
            errorLabel.setForeground(Colors.RED);
            errorLabel.setVisible(false);
            invalidComponent.putClientProperty("verifier_label", errorLabel);
        }
        return errorLabel;
    }
    
    private void resizeAndRepaint(JComponent invalidComponent) {
        // repaint whole form
        if (invalidComponent.getParent() instanceof JComponent) {
            JComponent rootComponent = Swing.getRootComponent(invalidComponent);
            SwingUtilities.invokeLater(() -> Swing.repaint(rootComponent));
        }
        
        // adjust height of window and dialog depending on its content
        JRootPane rootPane = SwingUtilities.getRootPane(invalidComponent);
        Window rootWindow = SwingUtilities.getWindowAncestor(invalidComponent);
        // Frames keep their size. Other windows, such as dialogs, take the form height so the
        // extra row fits or its space is given back.
        if (rootPane != null && !(rootWindow instanceof JFrame)) {
            int height = FormUtils.getFormHeight(rootPane.getContentPane());
            // This is only reached when a root pane exists, and then a window ancestor is expected
            // too.
            if (rootWindow.getHeight() != height)
                rootWindow.setSize(rootWindow.getWidth(), height);
        }
    }
    
    /**
     * Removes the labels and rows used for error messages.
     * @param errorLabel the label to be removed
     */
    protected void removeErrorLabel(JLabel errorLabel) {
        JPanel panel = getPanelHavingFormLayout(errorLabel);
        if (panel != null) {
            FormLayout formLayout = (FormLayout) panel.getLayout();

            // The label sits in the error row and the strut row is just above it, so the error row
            // is removed first and then row-1.
            int row = formLayout.getConstraints(errorLabel).gridY;
            panel.remove(errorLabel);
            formLayout.removeRow(row);

            // removes the blind row
            formLayout.removeRow(row - 1);
        }
    }

    /**
     * Adds labels and adds rows as needed so that no layout symmetry is violated.
     * @param invalidComponent the component that needs to be validated
     * @param errorLabel the label with the error message
     */
    protected void addErrorLabel(JTextComponent invalidComponent, JLabel errorLabel) {
        JPanel panel = getPanelHavingFormLayout(invalidComponent);
        if (panel != null) {
            FormLayout formLayout = (FormLayout) panel.getLayout();
            CellConstraints cc = formLayout.getConstraints(invalidComponent);
            int gridY = cc.gridY;

            addRowsForLabel(formLayout, gridY);
            // The label goes two rows below the field, after the strut, and spans from the field's
            // column to the last column.
            panel.add(errorLabel, cc.xyw(cc.gridX, gridY+2, formLayout.getColumnCount()-cc.gridX+1));
        }
    }
    
    private void addRowsForLabel(FormLayout formLayout, int gridY) {
        // When rows already follow, the strut is inserted second at gridY+1, so it ends up above
        // the error row. The order of the two inserts matters.
        if (gridY < formLayout.getRowCount()) {
            // There're already rows after the current row.
            // -> The label has to be inserted into the layout.
            formLayout.insertRow(gridY+1, ERROR_ROW_SPEC);
            formLayout.insertRow(gridY+1, STRUT_ROW_SPEC);
        }
        else {
            // There're no rows after the current row.
            // -> We can simply append two new rows.
            formLayout.appendRow(STRUT_ROW_SPEC);
            formLayout.appendRow(ERROR_ROW_SPEC);
        }
    }

    /**
     * Searches for a panel, which uses {@link FormLayout} as layout and returns
     * it. If no such panel was found, it will return <code>null</code>.
     * @param component to start searching
     * @return the found <code>JPanel</code> or <code>null</code>
     */
    private JPanel getPanelHavingFormLayout(JComponent component) {
        // Walks up the parent chain. It returns null if no ancestor JPanel uses FormLayout, and
        // then no label is added or removed.
        if (component instanceof JPanel
                && (component.getLayout() instanceof FormLayout))
            return (JPanel) component;
        else if (component.getParent() instanceof JComponent)
            return getPanelHavingFormLayout((JComponent) component.getParent());
        return null;
    }
    
    /**
     * Gets the text of the specified resource, that is associated with the specified key
     * and is associated with the text verifier.
     * @param key the key to search for
     * @return the corresponding value
     */
    protected static String getText(String key) {
        // Texts are looked up by TextInputVerifier's class, even for other subclasses.
        return Resources.getText(key, TextInputVerifier.class);
    }
    
    /**
     * Displays the error message.
     */
    public void showError(JTextComponent invalidComponent) {
        JLabel errorLabel = getErrorLabel(invalidComponent);
        // The visible flag guards against adding the rows twice. showError and hideError each act
        // only when the state actually changes.
        if (errorLabel != null && !errorLabel.isVisible()) {
            errorLabel.setVisible(true);
            addErrorLabel(invalidComponent, errorLabel);
            resizeAndRepaint(invalidComponent);
        }
    }
    
    /**
     * Displays the error message for 5 seconds.
     */
    public void showErrorForFiveSeconds(JTextComponent invalidComponent) {
        showError(invalidComponent);
        // The one-shot timer stops itself after 5000 ms and hides the error, even if the field
        // became valid again in the meantime.
        new Timer(5000, e -> {
            ((Timer)e.getSource()).stop();
            hideError(invalidComponent);
        }).start();
    }
    
    /**
     * Hides the error message.
     */
    public void hideError(JTextComponent invalidComponent) {
        JLabel errorLabel = getErrorLabel(invalidComponent);
        if (errorLabel != null && errorLabel.isVisible()) {
            errorLabel.setVisible(false);
            removeErrorLabel(errorLabel);
            resizeAndRepaint(invalidComponent);
        }
    }

    /**
     * Verifies the entered information of the verified field.
     * @return the invalid field with its error message or an empty
     * <code>Optional</code> when the verification has passed
     */
    public Optional<VerifiedField> verify() {
        return Optional.empty();
    }
    
    protected Optional<VerifiedField> verificationError(JComponent invalidComponent) {
        return Optional.of(new VerifiedField(invalidComponent, errorMessage));
    }
}
