/*
 * Form for a single transaction document. New documents get today's date and the configured main
 * legal entity in empty fields. initControls links amount, currency and date to the amount_cu
 * label through a formula, sets the focus order and creates the Transaction actions. build places
 * those actions' labels and buttons, so it depends on actions having been created first. After any
 * field change the actions are refreshed.
 */
package financial;

import beans.label.CurrencyLabel;

import bl.Configuration;

import common.base.date.DateUtils;
import common.db.schema.ObjectSchema;
import common.swing.Resources;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;

import core.financial.CalcController;

import document.DocumentFormAdapter;
import document.OldDocumentForm;

import forms.FormContext;

import java.awt.Component;
import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import util.FormUtil;

import validation.InputValidating;

public class TransactionForm extends OldDocumentForm {

    /**
     * amountCU is bound to the amount_cu field in initControls. rateCU is placed in the layout but
     * is not tied to a field here.
     */
    private CurrencyLabel amountCU = CurrencyLabel.create("amount_cu");
    private CurrencyLabel rateCU = new CurrencyLabel();
    private FinancialDocumentActions actions;


    @Override
    public void createForm(ObjectSchema schema, int mode, FormContext context) throws SQLException {
        super.createForm(schema, mode, context);
        // Defaults apply only to new documents and only to empty fields. A copied document keeps
        // the date it was copied with.
        if (document.isNew()) {
            document.setValueAndFireIfEmpty("date", DateUtils.javaToday());
            document.setValueAndFireIfEmpty("legal_entity", Configuration.self().getInt("main_legal_entity"));
        }
    }

    @Override
    protected void formOpened() {
        getComponent("contractor").requestFocus();
    }

    @Override
    protected JPanel build() {
        FormBuilder builder = new FormBuilder("right:pref, 3dlu, fill:100dlu:grow, 10dlu, right:pref, 3dlu, fill:100dlu:grow");
        builder.setFieldComponentProvider(this);
        builder.field(actions.documentNumberLabel, 2);
        // The legal entity selector appears only when there is a choice. With a single entity, the
        // default set in createForm is used without being shown.
        if (getCombobox("legal_entity").getItemCount() > 1) {
            builder.nextFieldColumn();
            builder.field("legal_entity");
        }
        builder.separator();
        builder.field("date");
        builder.nextFieldColumn();
        builder.field("author");
        builder.firstColumn();
        builder.fullSpanField("contractor");
        builder.complexField("amount", getComponent("amount"), getComponent("curr"));
        builder.complexField("amount_cu", amountCU);
        builder.nextFieldColumn();
        builder.nextRow();
        builder.complexField(createRateLabel(), rateCU);
        builder.fullSpanField("comment");
        builder.separator();

        // The cast relies on initControls having assigned a Transaction to actions.
        builder.panel(actions.cancelButton, FormBuilder.GLUE, new ComponentBar(((Transaction) actions).copyButton, FormBuilder.UNRELATED_GAP,
                actions.transactButton, actions.changeButton, actions.restoreButton, actions.closeButton));

        // Gives amount and amountCU the same width so the two values line up.
        Swing.setTheSameWidths(getComponent("amount"), amountCU);

        return builder.getPanel();
    }

    private Component createRateLabel() {
        return new JLabel(Resources.getText("label.rate", TransactionForm.class));
    }

    @Override
    protected void removeListeners() {
    }

    @Override
    protected void initControls() {
        Swing.setWidth(getComponent("curr"), 50);
        initFieldControl("amount_cu", amountCU);
        amountCU.setUndefSupport(true);

        // Ties the date, amount, currency and amountCU controls to the formula. amount_cu is
        // computed by exchanging amount from curr into CU() on the document date.
        new CalcController(new String[]{
                "amount_cu = exchange( amount, curr, CU(), date )"
        }, new Component[]{getFieldControl("date"), getFieldControl("amount"), getFieldControl("curr"), amountCU}, conn());

        // Sets amount as the control that follows contractor. The control sequence then runs
        // contractor, amount, curr, comment.
        FormUtil.setNextControl(this, (InputValidating) getComponent("contractor"),
                (JTextComponent) getComponent("amount"));
        setControlSequence(getComponent("contractor"), getComponent("amount"),
                getComponent("curr"), getComponent("comment"));
        // Created last, once all field controls exist, because build and
        // initControlsAfterFieldsChanged both read actions.
        actions = new Transaction(new DocumentFormAdapter(this));
    }

    @Override
    protected void initControlsAfterFieldsChanged() {
        // Forwards every field change to actions.update.
        actions.update();
    }

    @Override
    public int getMinWidth() {
        return 480;
    }
}
