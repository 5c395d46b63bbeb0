/*
 * Gives callers one interface over either a DocumentForm or an OldDocumentForm. Each call checks
 * the wrapped form's type and forwards to the matching method. The names differ in places: save
 * maps to saveChanges, and both field lookups map to getFieldControl. The adapter also holds two
 * optional callbacks, which the constructors set and which default to doing nothing, and runs them
 * when told a transaction was made or cancelled.
 */
package document;

import common.db.Conn;

import core.forms.Form;

import document.model.Document;

import java.awt.Component;
import java.sql.SQLException;

import javax.swing.JButton;

import view.schema.FieldView;

public class DocumentFormAdapter {
    Form f;

    public DocumentFormAdapter(OldDocumentForm form) {
        this.f = form;
    }

    /**
     * Without handlers, both transaction notifications do nothing.
     */
    public DocumentFormAdapter(DocumentForm form) {
        this.f = form;
    }

    public DocumentFormAdapter(DocumentForm form, Runnable onTransactionCancelled) {
        this.f = form;
        this.transactionCancelledHandler = onTransactionCancelled;
    }

    public DocumentFormAdapter(DocumentForm form, Runnable onTransactionCancelled, Runnable onTransactionMade) {
        this.f = form;
        this.transactionCancelledHandler = onTransactionCancelled;
        this.transactionMadeHandler = onTransactionMade;
    }

    private OldDocumentForm getOldDocumentForm() {
        return (OldDocumentForm) f;
    }

    private DocumentForm getDocumentForm() {
        return (DocumentForm) f;
    }

    public Document getDocument() {
        // Any form that is not a DocumentForm is cast to OldDocumentForm, so only those two form
        // kinds may be wrapped.
        return f instanceof DocumentForm ? getDocumentForm().getDocument() : getOldDocumentForm().getDocument();
    }

    public Conn conn() {
        return f instanceof DocumentForm ? getDocumentForm().conn() : getOldDocumentForm().conn();
    }

    public JButton createCancelButton() {
        return f instanceof DocumentForm ? getDocumentForm().createCancelButton() : getOldDocumentForm().createCancelButton();
    }

    public Component getComponent() {
        return f.getComponent();
    }

    public void close() {
        // A DocumentForm is closed through closeForm, which does not save first; an old form uses
        // its own close.
        if (f instanceof DocumentForm) getDocumentForm().closeForm();
        else getOldDocumentForm().close();
    }

    public boolean save() throws SQLException {
        return f instanceof DocumentForm ? getDocumentForm().save() : getOldDocumentForm().saveChanges();
    }

    public Component getExistentField(String path) {
        // The old form has no separate "existing field" lookup, so this and getField behave the
        // same for it.
        return f instanceof DocumentForm ? getDocumentForm().getExistentField(path) : getOldDocumentForm().getFieldControl(path);
    }

    public Component getField(String path) {
        return f instanceof DocumentForm ? getDocumentForm().getField(path) : getOldDocumentForm().getFieldControl(path);
    }

    public void applyRestrictions() {
        if (f instanceof DocumentForm) getDocumentForm().applyRestrictions();
        else getOldDocumentForm().applyRestrictions();
    }

    public Iterable<? extends FieldView> getFields() {
        return f instanceof DocumentForm ? getDocumentForm().getViewManager().getFields() :
                getOldDocumentForm().getViewManager().getFields();
    }

    public Class getFormClass() {
        return f instanceof DocumentForm ? getDocumentForm().getClass() : getOldDocumentForm().getClass();
    }

    private Runnable transactionCancelledHandler = () -> {};

    private Runnable transactionMadeHandler = () -> {};

    /**
     * Runs whatever handler the constructor supplied; the adapter itself never calls these two
     * methods.
     */
    public void transactionMade() {
        transactionMadeHandler.run();
    }

    public void transactionCancelled() {
        transactionCancelledHandler.run();
    }

    public void showWaitCursor() {
        // The null check guards the cursor calls only; the other methods assume a form is present.
        if (f != null) f.showWaitCursor();
    }

    public void showDefaultCursor() {
        if (f != null) f.showDefaultCursor();
    }
}
