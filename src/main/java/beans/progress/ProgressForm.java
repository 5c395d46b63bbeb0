/*
 * Modeless dialog, owned by a frame, that shows a progress panel centred at a fixed 450 by 100
 * size.
 */
package beans.progress;

import common.swing.Resources;
import common.swing.form.FormBuilder;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JPanel;

public class ProgressForm extends JDialog {
    public ProgressForm(Frame owner, String title) {
        // An empty title falls back to the resource text for form.title; any other title, null
        // included, is passed through.
        super(owner, "".equals(title) ? Resources.getText("form.title", ProgressForm.class) : title, false);
    }

    public void createLayout(JPanel progressPanel) {
        getContentPane().add(FormBuilder.centered(progressPanel));
        Dimension preferredSize = new Dimension(450, 100);
        setPreferredSize(preferredSize);
        setSize(preferredSize);
        pack();
    }
}
