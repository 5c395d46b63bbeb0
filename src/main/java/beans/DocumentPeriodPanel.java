/*
 * Binds the inherited period value text field and unit selector to a document's period_value and
 * period_unit fields. The constructor checks that both fields exist and loads their values into
 * the controls. From then on every text edit and unit selection is written back into the document.
 */
package beans;

import common.db.schema.util.PathUtils;
import common.swing.util.Swing;

import document.model.Document;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

public class DocumentPeriodPanel extends NamedPeriodPanel {

    public DocumentPeriodPanel(final Document doc) {
        // A document lacking either field fails construction with a RuntimeException.
        if (!(doc.getObjectSchema().hasField("period_value") && doc.getObjectSchema().hasField("period_unit"))) {
            throw new RuntimeException("Document format is wrong");
        }

        periodValue.setName("period_value");
        initFieldControl(doc, periodValue, periodValue.getDocument());
        // A stored value of 0 is shown as an empty field.
        periodValue.setText(doc.getInt("period_value") == 0 ? "" : String.valueOf(doc.getInt("period_value")));
        // Units are stored one-based while selector indexes are zero-based, so a stored 2 selects
        // index 1; the unit listener adds the 1 back.
        periodUnit.setSelectedIndex(doc.getInt("period_unit") - 1);
        Swing.setWidth(periodValue, 30);
        periodUnit.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                doc.setValueAndMark("period_unit", periodUnit.getSelectedIndex() + 1);
            }
        });
    }

    private void initFieldControl(final Document doc, Component parentControl, javax.swing.text.Document textDoc) {
        // The control is stored on the text document so the listener can recover its name, and
        // from the name the target field.
        textDoc.putProperty("parent_control", parentControl);
        textDoc.addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateField(e);
            }
            @Override
            public void removeUpdate(DocumentEvent e) {
                updateField(e);
            }
            @Override
            public void changedUpdate(DocumentEvent e) {
                updateField(e);
            }
            private void updateField(DocumentEvent e) {
                try {
                    String controlName = ((Component) e.getDocument().getProperty("parent_control")).getName();
                    String fieldName = getFieldName(controlName);
                    // Runs on every insert and removal, so partial and empty text also reaches the
                    // document as a raw string, with no connection passed.
                    doc.updateValue(fieldName, e.getDocument().getText(0, e.getDocument().getLength()), null);
                } catch (BadLocationException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    private String getFieldName(String controlName) {
        // A multi-node control name is reduced to a pointer built from its last node; a plain name
        // such as period_value is used as is.
        if (PathUtils.isMultiNode(controlName)) {
            controlName = PathUtils.pointer(PathUtils.lastNode(controlName));
        }
        return controlName;
    }
}
