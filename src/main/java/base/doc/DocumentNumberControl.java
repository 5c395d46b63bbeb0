/*
 * Manages a document number field with an inline generate button. init picks a Numerator: ID in
 * lanbevio mode or when the lookup fails. It then fills the field from the document id or the
 * stored number, and shows the button only while the field is empty. generateNumber clears the
 * field, saves the document through the provider, then asks the numerator for a number for the
 * saved id. A failed generation lists its errors in numberGenErrorPanel, with links to the objects
 * that lack codes. init must run before setEnabled, generateDocumentNumber and the numerator
 * queries, since they read numerator.
 */
package base.doc;

import beans.field.TextField;

import changelog.ObjectId;

import com.google.common.collect.Sets;
import com.jidesoft.swing.JideButton;

import common.swing.Resources;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;

import core.AppCore;
import core.forms.Form;

import forms.FormManager;

import java.awt.Color;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

import org.jdesktop.application.Action;

import tourism.conf.numerator.DocNumberGenError;
import tourism.conf.numerator.Numerator;

import util.Log;

public class DocumentNumberControl {

    public final TextField documentNumber = TextField.create();
    private final JButton generateNumberButton = new JButton(" ");
    public final JPanel numberGenErrorPanel = new JPanel();
    private DocumentDataProvider provider;
    private Numerator numerator;
    /**
     * True only while generateNumber runs, including during saveDocument, so
     * allowGenerateDefaultNumber refuses a default number during that time.
     */
    private boolean generating;

    public DocumentNumberControl(DocumentDataProvider provider) {
        this.provider = provider;
        numberGenErrorPanel.setVisible(false);
        Swing.setWidth(documentNumber, 170);
        generateNumberButton.setAction(Resources.getAction("generateNumber", this));
        // The action supplies the behaviour; clearing its text leaves only the icon in the inline
        // button.
        generateNumberButton.setText("");
        ImageIcon flashIcon = Swing.iconProvider(DocumentNumberControl.class, "resources/icons/").icon("flash.png");
        Swing.installInlineButton(generateNumberButton, documentNumber, true, flashIcon);
    }

    public void init() {
        numerator = getNumerator();
        // A new document with id 0 and an empty stored number keeps the field unchanged; an
        // ID-numbered document with id 42 shows "42".
        if (provider.getId() != 0 || !provider.getPersistedNumber().isEmpty()) documentNumber.setText(
                numerator == Numerator.ID
                ? String.valueOf(provider.getId())
                : provider.getPersistedNumber()
        );
        Swing.bold(documentNumber);
        updateGenNumberButton(documentNumber.getText());
        // Keeps the button's visibility in step with every edit of the field.
        Swing.installChangeListener(documentNumber, this::updateGenNumberButton);
        // ID-numbered documents get a read-only field; other documents also get the generate
        // action at the top of the context menu, followed by a separator.
        if (numerator.isId()) setEnabled(false);
        else {
            documentNumber.getContextMenu().insert(Resources.getAction("generateNumber", this), 0);
            documentNumber.getContextMenu().insert(new JPopupMenu.Separator(), 1);
        }
        documentNumber.setBackground(UIManager.getColor("control"));
    }

    public void setEnabled(boolean value) {
        // Enabling is ignored under ID numbering, while disabling always applies.
        if (value && numerator.isId()) return;
        documentNumber.setEnabled(value);
        generateNumberButton.setEnabled(value);
    }

    private Numerator getNumerator() {
        // Lanbevio mode always numbers documents by id.
        if (AppCore.lanbevio()) return Numerator.ID;
        else try {
            return Numerator.getOrId(provider.getObjectName(), provider.conn());
        } catch (SQLException e) {
            Log.write(e);
            return Numerator.ID;
        }
    }

    private void updateGenNumberButton(String text) {
        generateNumberButton.setVisible("".equals(text));
    }

    @Action
    public void generateNumber() {
        generating = true;
        try {
            if (!isEmpty()) documentNumber.setText("");
            // Saving comes first so the numerator works with the document's persisted id; if
            // saving fails, no number is generated.
            if (provider.saveDocument()) generateDocumentNumber();
        } finally {
            generating = false;
        }
    }

    public boolean isEmpty() {
        return documentNumber.getText().isEmpty();
    }

    public String getNumber() {
        return documentNumber.getText().trim();
    }

    public boolean generateDocumentNumber() {
        // ID numbering needs no generated text and counts as success.
        if (numerator == Numerator.ID) return true;
        boolean generated = false;
        try {
            // Hides errors from any earlier attempt before trying again.
            numberGenErrorPanel.setVisible(false);
            Numerator.DocumentNumber number = numerator.generate(provider.getId(), provider.conn());
            if (number.isGenerated()) {
                documentNumber.setText(number.number);
                generated = true;
            } else showNumberGenError(number.errors);
        } catch (SQLException e) {
            // An SQL error is only logged; the method returns false and the error panel stays
            // hidden.
            Log.write(e);
        }
        return generated;
    }

    private void showNumberGenError(Collection<DocNumberGenError> errors) {
        showNumberGenErrors(errors, numberGenErrorPanel, provider.getForm());
        // Resizes the form so it makes room for the newly shown error panel.
        provider.getForm().resize();
    }

    /**
     * Static so other screens can show the same error list in their own panel and form.
     */
    public static void  showNumberGenErrors(Collection<DocNumberGenError> errors, JPanel errorPanel, Form form) {
        errorPanel.removeAll();
        Set<String> ruledErrors = Sets.newHashSet(); // If we'll print each error with n objects, user will see only repetitive errors
        FormBuilder builder = new FormBuilder("left:pref").useEmptyBorder();
        builder.setPanel(errorPanel);
        for (DocNumberGenError error : errors) {
            if (ruledErrors.contains(error.error)) continue;
            JLabel errorLabel = new JLabel(error.error);
            Color color = Colors.MILD_BLUE;
            Swing.setForeground(errorLabel, color);
            ruledErrors.add(error.error);
            // Only for the first error with a given text, the object lacking a code becomes a
            // hyperlink that opens its form over the current one.
            if (error.objectWithMissingCode.defined()) {
                JideButton button = new JideButton(error.objectLabel);
                button.setAlwaysShowHyperlink(true);
                button.setButtonStyle(JideButton.HYPERLINK_STYLE);
                button.setForeground(color);
                button.addActionListener(e -> openObject(error.objectWithMissingCode.value(), form));
                builder.compositeField(errorLabel, "1px", button);
            } else {
                builder.field(errorLabel);
            }
            // Zero row gap keeps repeated error lines packed together.
            builder.setRowGap("0px");
        }
        builder.build();
        errorPanel.setVisible(true);
    }

    private static void openObject(ObjectId object, Form currentForm) {
        FormManager.open(object.name, object.id, currentForm);
    }

    public boolean isIdNumerator() {
        return numerator == Numerator.ID;
    }

    public boolean isPatternNumerator() {
        return !isIdNumerator();
    }

    public boolean allowGenerateDefaultNumber() {
        // A default number is allowed only outside generateNumber, only for an empty field and
        // only when the numerator is not manual.
        return !generating && isEmpty() && !numerator.isManual();
    }

    public void setEditable(boolean value) {
        documentNumber.setEditable(value);
    }
}
