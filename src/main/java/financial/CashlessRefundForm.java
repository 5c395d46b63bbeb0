/*
 * Edit form for one cashless refund. putData fills the widgets from a loaded record and keeps that
 * record. getData builds a new record from the widgets plus the fields the form never edits, and
 * CashlessRefundDao stores or removes it. Currency choices come from loadLists and are added to
 * both currency boxes. When the amount and equivalent currencies match, the equivalent widgets are
 * hidden and getData copies the amount into the equivalent. The static open loads a refund by id
 * and opens it through FormManager, and a linked bank transaction can be opened from the refund
 * row.
 */
package financial;

import beans.field.CurrencyField;
import beans.field.DateField;
import beans.field.TextField;

import com.google.common.collect.ImmutableList;

import common.base.Currency;
import common.base.date.DateUtils;
import common.beans.RequiredField;
import common.db.Conn;
import common.swing.component.MyButton;
import common.swing.component.MyLabel;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.MyTextField;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import core.forms.FastForm;
import core.forms.Form;

import dao.Dao;

import financial.dao.CashlessRefundDao;
import financial.dao.CurrencyDao;
import financial.model.CashlessRefund;

import forms.FastFormContext;
import forms.FormManager;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class CashlessRefundForm extends FastForm<CashlessRefund,List<Currency>> {
    DateField date = DateField.create();
    MyLabel order = MyLabel.create().bold();
    MyLabel corporateCustomer = MyLabel.create().bold();
    CurrencyField amount = CurrencyField.create();
    CurrencyField equiv = CurrencyField.create();
    MyCombobox<Currency> curr = MyCombobox.create();
    MyCombobox<Currency> equivCurr = MyCombobox.create();
    MyLabel equalSignLabel = MyLabel.create("=").grayed();
    MyTextField rationale = MyTextField.create().ru();
    MyTextField paymentPurpose = MyTextField.create().ru();
    MyTextField comment = TextField.create().ru();
    MyLabel refundDateLabel = MyLabel.create().bold().hidden();
    JButton refundRefButton = Swing.linkButton("?", this::openAccountTransaction).hidden();
    MyButton removeButton = buttonDict("remove", this::remove);

    /**
     * Defaults to Active and is replaced by the loaded record's state in putData. build adds the
     * refunded row only when the state is Refunded. No widget edits this value, so getData writes
     * it back unchanged.
     */
    private CashlessRefund.State state = CashlessRefund.State.Active;
    /**
     * The loaded record. getData takes the id, author, legal entity, customer, order and bank
     * transaction from it, so putData must run before getData.
     */
    private CashlessRefund data;

    @Override
    public int getMinWidth() {
        return 440;
    }

    @Override
    protected JComponent build() {
        FormBuilder b = FormBuilder.oneFieldColumn();
        b.field(label("customer"), corporateCustomer);
        b.field(label("travelerOrder"), order);
        b.flatSeparator();
        b.field(label("date"), date);
        b.field(label("rationale"), rationale);
        b.field(label("paymentPurpose"), paymentPurpose);
        b.gapRow();
        b.complexField(label("amount"), amount, Swing.setWidth(curr, 50), 20,
                equalSignLabel, equiv, Swing.setWidth(equivCurr, 50));
        if (state == CashlessRefund.State.Refunded) {
            b.complexField(label("refunded"), refundDateLabel, refundRefButton);
        }

        b.separator();
        b.field(label("comment"), comment);

        b.separator();

        b.panel(removeButton, FormBuilder.GLUE, saveButton(), cancelButton());
        return b.getPanel();
    }

    @Override
    protected List<RequiredField> required() {
        return ImmutableList.of(
                req(date, Dict.$("date")),
                req(rationale, Dict.$("rationale")),
                req(paymentPurpose, Dict.$("paymentPurpose")),
                req(amount, Dict.$("amount")),
                req(equiv, Dict.$("equiv")),
                req(equivCurr, Dict.$("equivCurr"))
        );
    }

    @Override
    protected void init() {
        equiv.setForeground(Colors.GRAY_DARKER);
    }

    @Override
    protected void formOpened() {
        SwingUtilities.invokeLater(() -> paymentPurpose.requestFocus());
    }

    @Override
    protected List<Currency> loadLists(Conn conn) throws SQLException {
        return new CurrencyDao().load(conn);
    }

    @Override
    protected void loadedLists(List<Currency> currencies) {
        curr.addAll(currencies);
        equivCurr.addAll(currencies);
    }

    @Override
    protected CashlessRefund getData() {
        // Only putData hides the equivalent field, and only when both currencies share an id, so
        // its visibility marks a single-currency refund. In that case the equivalent amount and
        // currency repeat the main ones. An empty date falls back to today.
        boolean singleCurrency = !equiv.isVisible();

        return new CashlessRefund(data.id, date.getLocalDate().orElseGet(LocalDate::now), state, data.author, data.legalEntity,
                data.corporateCustomer, data.order, rationale.text(), paymentPurpose.text(),
                amount.getMoney(), curr.getSelected(),
                singleCurrency ? amount.getMoney() : equiv.getMoney(),
                singleCurrency ? curr.getSelected() : equivCurr.getSelected(),
                data.bankAccountTransaction,
                comment.text());
    }

    @Override
    protected void putData(CashlessRefund d) {
        data = d;
        state = d.state;
        date.setLocalDate(d.date);
        corporateCustomer.setText(d.corporateCustomer.name);
        order.setText(d.order.toString());
        rationale.setText(d.rationale);
        paymentPurpose.setText(d.paymentPurpose);
        amount.setValue(d.amount);
        curr.setSelected(d.curr);
        equiv.setValue(d.equivAmount);
        equivCurr.setSelected(d.equivCurr);
        comment.setText(d.comment);

        // Currencies are compared by id. Hiding the equals sign, the equivalent amount and its
        // currency leaves only the main amount on screen.
        if (d.equivCurr.getId() == d.curr.getId()) {
            equalSignLabel.setVisible(false);
            equiv.setVisible(false);
            equivCurr.setVisible(false);
        }

        // The refund date and transaction link become visible only when the record has a bank
        // transaction. The button text is the transaction's string form.
        data.bankAccountTransaction.ifPresent(ri -> {
            refundRefButton.setText(ri.toString());
            refundDateLabel.setText(DateUtils.format(ri.date));
            refundRefButton.setVisible(true);
            refundDateLabel.setVisible(true);
        });
    }

    @Override
    protected Dao<CashlessRefund> dao() {
        return new CashlessRefundDao();
    }

    private void remove() {
        // The connection is obtained on the calling thread before the form is hidden. The removal
        // itself then runs in a background worker.
        Conn wconn = conn();

        setVisible(false);

        MySwingWorker.exec(() ->
                CashlessRefundDao.remove(data.id, wconn)
        ).onSuccess(v -> {
            doClose();
            fireFormClosed(data.id);
        }).onFailure(e ->
                handleStoreAsyncFailure(e, data)
        );
    }

    public static void open(int id, Form source, Conn conn) {
        // Nothing opens when no refund has this id. The loaded record is passed to the new form
        // through its context.
        tryExec(() ->
                new CashlessRefundDao().load(id, conn)
                        .ifPresent(data ->
                                FormManager.open("cashless_refund", id, FastFormContext.context(source, data))));
    }

    private void openAccountTransaction() {
        data.bankAccountTransaction.ifPresent(ri -> {
            FormManager.open("bank_account_transaction", ri.id, this);
        });
    }

}
