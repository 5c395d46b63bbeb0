/*
 * Drives a financial document's form through its lifecycle: it sets up a title label and four
 * action buttons whose actions are looked up through BL by name. It derives a DocumentState from
 * whether the document is new, being edited or cancelled, and uses it to enable buttons and
 * fields. Transacting and cancelling each run inside one connection transaction with a
 * ChangelogSession attached to the document. Subclasses supply makeTransaction, which writes new
 * postings after the old ones are cancelled through RegAccountsTransactions. Each state
 * recomputation is reported to an optional DocumentStateListener.
 */
package financial;

import agent.Agent;
import agent.conf.SupportedCountry;

import beans.button.ActionButton;

import bl.BL;

import changelog.ChangelogSession;

import common.base.date.Datetime;
import common.db.Conn;
import common.swing.Resources;
import common.swing.util.Colors;
import common.swing.util.Swing;

import core.forms.Form;

import document.DocumentFormAdapter;
import document.model.Document;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.sql.SQLException;
import java.util.Date;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.UIManager;

import util.Log;
import util.Messenger;
import util.datetime.DateFormat;

import view.schema.FieldView;

public abstract class FinancialDocumentActions {

    /**
     * Taken from the form in the constructor and shared by every action method; conn carries the
     * begin/commit/rollback calls.
     */
    protected DocumentFormAdapter form;
    protected Document document;
    protected Conn conn;

    public final JLabel documentNumberLabel = Swing.bold(new JLabel());
    public final ActionButton transactButton = ActionButton.create();
    public final ActionButton restoreButton = ActionButton.create();
    public final ActionButton changeButton = ActionButton.create();
    public final ActionButton cancelButton = ActionButton.create();
    /**
     * Created by the form itself; its text switches between the cancel and close labels depending
     * on whether the document is still editable.
     */
    public final JButton closeButton;

    /**
     * May be null when the one-argument constructor is used; fireDocumentStateChanged checks for
     * that.
     */
    private DocumentStateListener documentStateListener;

    public FinancialDocumentActions(DocumentFormAdapter form) {
        this(form,null);
    }

    public FinancialDocumentActions(DocumentFormAdapter form, DocumentStateListener listener) {
        this.form=form;
        this.document=form.getDocument();
        this.conn=form.conn();
        this.documentStateListener=listener;
		this.closeButton=form.createCancelButton();
        // Runs last because getAction and updateTitle read document and form, which must already
        // be assigned.
        init();
    }



    /**
     * Builds a quoted day, then month and year separated by spaces, then a country-dependent
     * suffix and a dot; the suffix is "р" only for Ukraine and "г" for every other country.
     */
    protected String formatDate(Date d) {
        String s2=Agent.country()==SupportedCountry.Ukraine?"р":"г";
        return "\""+ DateFormat.day(d) +"\"   "+DateFormat.month(d)+"   "+DateFormat.year(d)+" "+s2+".";
    }

    private void init() {
        documentNumberLabel.setFont(new Font("Arial",Font.BOLD,14));
        updateTitle();
        transactButton.setAction(getAction("transact"));
        changeButton.setAction(getAction("change"));
        cancelButton.setAction(getAction("cancel"));
        restoreButton.setAction(getAction("restore"));
    }

    /**
     * The action is resolved from the property name and the document's name, with this object and
     * its runtime subclass passed along.
     */
    private Action getAction(String propName) {
        return BL.getAction(propName,document.getName(),this,getClass());
    }

    /**
     * New documents get the plain title, saved ones the title with their id; a cancelled state
     * adds the cancelled suffix and turns the label red.
     */
    private void updateTitle() {

        Color cr = UIManager.getColor("label.foreground");
        String s = document.isNew() ?
                Resources.getText("form.title", form.getFormClass()) :
                Resources.getText("form.titleWithNumber", form.getFormClass(), document.getId());
        if (document.getInt("state")== MinFinancialState.CANCELLED.id) {
            cr=Colors.RED;
            s+=" " + Resources.getText("text.cancelled", FinancialDocumentActions.class);
        }
        documentNumberLabel.setText(s);
        documentNumberLabel.setForeground(cr);
        Datetime ddt=document.getDatetime("input_datetime");
        // The tooltip showing the creation time is set only when input_datetime has a value;
        // otherwise any earlier tooltip is left as it was.
        if (ddt!=null) documentNumberLabel.setToolTipText("Документ создан: "+ddt.formatNoSec());
    }



    protected void enableButtons() {
        updateButtons(true);
    }

    /**
     * Resulting enablement: New allows transact only; Editing allows transact and cancel;
     * Transacted allows change only; Cancelled allows restore only. The close button reads as
     * cancel exactly when the document is editable.
     */
    protected void updateButtons(boolean editing) {
        DocumentState ds = getState(editing);
        boolean editable=ds!=DocumentState.Transacted && ds!=DocumentState.Cancelled;
        transactButton.setActionEnabled(editable);
        cancelButton.setActionEnabled(editable && ds!=DocumentState.New);
        changeButton.setActionEnabled(ds==DocumentState.Transacted);
        restoreButton.setActionEnabled(ds==DocumentState.Cancelled);
        closeButton.setText(Resources.getText(editable ? "label.cancel" : "label.close",Form.class));
        fireDocumentStateChanged(ds);
    }

    /**
     * Checks run in priority order: new beats editing, and editing beats cancelled. For example, a
     * saved cancelled document with editing=true yields Editing, not Cancelled.
     */
    protected DocumentState getState(boolean editing) {
        boolean isNew=document.isNew();
        boolean isCancelled=document.getInt("state")== MinFinancialState.CANCELLED.id;
        DocumentState ds;
        if (isNew) {
            ds=DocumentState.New;
        }
        else if (editing) {
            ds=DocumentState.Editing;
        }
        else if (isCancelled) {
            ds=DocumentState.Cancelled;
        }
        else {
            ds=DocumentState.Transacted;
        }
        return ds;
    }

    private void fireDocumentStateChanged(DocumentState ds) {
        if (documentStateListener !=null) {
            documentStateListener.documentStateChanged(ds);
        }
    }

    /**
     * Fields are enabled only for new documents, and buttons are computed as not editing, so a
     * saved document opens read-only.
     */
    public void update() {
        if (document==null) return;
        setControlAccess(document.isNew());
        updateButtons(false);
    }

    /**
     * Skips fields not visible in the document and fields the form never created;
     * applyRestrictions runs afterwards so its rules override this blanket setting.
     */
    protected void setControlAccess(boolean enable) {
        for (FieldView fv : form.getFields()) {
            if (!fv.isVisibleInDocument()) continue;
            Component field=form.getExistentField(fv.getName());
            if (field!=null) field.setEnabled(enable);
        }
        form.applyRestrictions();
    }

    @org.jdesktop.application.Action
    public boolean transact() {
        boolean flag=false;
        try {
            ChangelogSession ses=new ChangelogSession();
            document.setChangelogSession(ses);
            conn.begin();
            if (form.save()) {
                cancelTransaction();
                makeTransaction();
                ses.save();
                conn.commit();
                flag=true;
                form.transactionMade();
                form.close();
            }
            else conn.rollback();
        }
        catch (SQLException ex) {
            conn.rollback();
            Log.write(ex);
            Messenger.error(Resources.getText("error.transact", FinancialDocumentActions.class),form.getComponent());
        }
        finally {
            conn.restoreAutoCommit();
        }
        return flag;
    }

    /**
     * Called inside the open transaction after previous postings are removed; throwing
     * SQLException makes transact roll back and report an error.
     */
    protected abstract void makeTransaction() throws SQLException;

    @org.jdesktop.application.Action
    public void print() {

    }

    @org.jdesktop.application.Action
    public void change() {
        if (document.getInt("state")==1) document.setValueAndFire("state", MinFinancialState.TRANSACTED.id);
        enableButtons();
        setControlAccess(true);
    }

    @org.jdesktop.application.Action
    public void restore() {
        document.setValueAndFire("state",MinFinancialState.TRANSACTED.id);
        updateTitle();
        change();
    }

    @org.jdesktop.application.Action
    public void cancel() {
        try {
            conn.begin();
            ChangelogSession ses=new ChangelogSession();
            document.setChangelogSession(ses);
            cancelTransaction();
            document.setValueAndFire("state", MinFinancialState.CANCELLED);
            document.save(conn);
            conn.commit();
            ses.save();
            form.transactionCancelled();
            form.close();
        }
        catch (SQLException ex) {
            conn.rollback();
            document.setValueAndFire("state",MinFinancialState.TRANSACTED.id);
            Log.write(ex);
            Messenger.error(Resources.getText("error.cancelTransaction", FinancialDocumentActions.class),form.getComponent());
        }
        finally {
            conn.restoreAutoCommit();
        }
    }

    /**
     * New documents have no postings yet, so nothing is cancelled. Otherwise postings are
     * cancelled by document id and name, using the document's changelog session, which callers
     * must attach first.
     */
    protected void cancelTransaction() throws SQLException {
        if (document.isNew()) return;
        RegAccountsTransactions.SELF.cancel(conn, document.getChangelogSession(),
                document.getId(),document.getName());
    }

}
