/*
 * Edit form for a cash-out document. It lays out the fields, binds a national-currency amount
 * label and shows a rate label, and wires formulas linking amount, currency, date and those
 * labels. initControls installs an RKO as the form's actions, passing a callback that notifies an
 * open supplier invoice form when the document is cancelled. initAfterBinding sets up the
 * calculations and attaches the AmountManager, whose equivalent-rate label and field also appear
 * in the layout. formCreated sets focus after a delay and refreshes the amount manager.
 */
package financial.payment;

import beans.combobox.DBComboBox;
import beans.field.CurrencyField;
import beans.field.DateField;
import beans.label.CurrencyLabel;

import bl.Configuration;

import common.swing.Resources;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;

import core.financial.CalcController;

import document.DocumentFormAdapter;

import financial.AmountManager;
import financial.FinancialCalculations;
import financial.NumFinancialDocumentForm;
import financial.SupplierInvoiceForm;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import util.Curr;

public class RkoForm extends NumFinancialDocumentForm {

    /**
     * Tied to this form. It supplies equivRateLabel and equivRate, which are used both in the
     * layout and in FinancialCalculations.
     */
    private AmountManager amountManager = new AmountManager(this);

    JLabel amountNCLabel;
    CurrencyLabel amountNC;
    CurrencyLabel rateNC;
    JLabel ncRateLabel;

    public RkoForm() {
        super();
        // Created in the constructor so they exist before build and initControls use them.
        // amountNC is bound to amount_nc in initControls; rateNC is not bound and is filled only
        // by the rate formula.
        amountNCLabel = Swing.createLabelWithName("amountInNationalCurrencyLabel");
        amountNC = CurrencyLabel.create("amount_nc").enableUndefSupport();
        rateNC = new CurrencyLabel().enableUndefSupport();
        ncRateLabel = createLabel("label.rate");
    }

    @Override
    protected JPanel build() {
        // Two label/field column pairs; each field column is at least 50dlu wide and grows.
        FormBuilder builder = new FormBuilder("$label, $lcgap, fill:50dlu:grow, $fgap, $label, $lcgap, fill:50dlu:grow");
        builder.setFieldComponentProvider(this);

        builder.fullSpanField(Swing.bold(Swing.changeFontSize(createLabel("label.rko"), +1)));
        builder.separator();
        builder.field(createLabel("label.number"), num.documentNumber);
        builder.field("date");
        builder.nextFieldColumn();
        // The legal entity field is shown only when there is more than one choice. Otherwise its
        // cell is skipped by moving to the next row, so author lands on the same row either way.
        if (getCombobox("legal_entity").getItemCount() > 1)
            builder.field("legal_entity");
        else
            builder.nextRow();
        builder.field("author");
        // With no row gap, stepping back one column places the number-generation error panel,
        // three columns wide, directly under the number row.
        builder.setRowGap("0px");
        builder.prevColumn();
        builder.field(num.numberGenErrorPanel, 3);
        builder.separator();
        builder.firstColumn();

        builder.fullSpanField("recipient");
        builder.fullSpanField("analytics");
        builder.separator();
        builder.complexField("amount", getComponent("amount"), getComponent("curr"));
        builder.complexField("equiv_amount", getComponent("equiv_amount"), getComponent("equiv_curr"));
        builder.complexField(amountNCLabel, amountNC);
        // Moves to the right-hand column for the check box. A blank JPanel fills that cell when
        // the schema has no check field, so the grid stays aligned.
        builder.skipColumns(3);
        builder.field(getObjectSchema().containsField("check") ? getCheckbox("check") : new JPanel()); // галочка Чек
        builder.prevColumn();
        builder.nextRow();
        builder.complexField(amountManager.equivRateLabel, amountManager.equivRate);
        builder.complexField(ncRateLabel, rateNC);
        builder.separator();

        builder.fullSpanField("description");
        builder.fullSpanField("person");
        builder.fullSpanField("comment");

        builder.separator();
        builder.compositePanel(actionsWithPrinting().printMenu.button(), actions.cancelButton, FormBuilder.GLUE, actionsWithPrinting().transactAndPrintMenu.button(), FormBuilder.UNRELATED_GAP,
                actions.transactButton, actions.changeButton, actions.closeButton);

        return builder.getPanel();
    }

    @Override
    public void formCreated() {
        // A one-shot 500 ms Swing timer that stops itself on its first tick. Focus goes to person
        // when a recipient is set but person is empty; otherwise it goes to the form's component.
        new Timer(500, evt -> {
            ((Timer) evt.getSource()).stop();
            if (document.getInt("recipient") != 0 && "".equals(document.getString("person")))
                getField("person").requestFocus();
            else
                getComponent().requestFocus();
        }).start();
        amountManager.update();
    }

    @Override
    public int getMinWidth() {
        return 520;
    }

    @Override
    protected void initControls() {
        super.initControls();
        // Applies this form's resources to the label that was created with a component name in the
        // constructor.
        Resources.injectComponents(RkoForm.class, amountNCLabel);
        bind(amountNC, "amount_nc");
        amountNC.setAccountingFormatting();
        // Gives amount and amount_nc the same width so their columns line up.
        Swing.setTheSameWidths(getComponent("amount"), amountNC);

        Curr.setCurrencyComboboxWidth(getCombobox("curr"));
        Curr.setCurrencyComboboxWidth(getCombobox("equiv_curr"));
        // Replaces the inherited actions. transactionCancelled is handed to the adapter as its
        // callback.
        actions = new RKO(new DocumentFormAdapter(this, this::transactionCancelled));
    }

    @Override
    protected void initAfterBinding() {
        super.initAfterBinding();
        // initCalc looks up fields through getField and getCombobox; amountManager.attach runs
        // after it.
        initCalc();
        amountManager.attach();
    }

    protected void initCalc() {
        new FinancialCalculations(amountManager.equivRate, this, conn()).create();

        CurrencyField amount = (CurrencyField) getField("amount");
        DBComboBox curr = getCombobox("curr");
        DateField transactionDate = (DateField) getField("date");
        String nationalCurrencyName = Configuration.self().getString("national_currency.name");
        // amount_nc equals amount when curr is the national currency name; otherwise amount is
        // exchanged at get_rate for curr and the document date. For example, a national-currency
        // amount of 500 gives amount_nc 500. The national currency name is inserted into the
        // formula as a quoted literal.
        new CalcController(new String[]{"amount_nc = curr == \"" + nationalCurrencyName + "\" ? amount : exchange( amount, curr, \"" + nationalCurrencyName + "\", " +
                "get_rate( curr, \"" + nationalCurrencyName + "\", date ) )"},
                new Component[]{amount, curr, amountNC, transactionDate}, conn()).calculateUndefinedControls();

        // The name nc_rate is the target that the second formula writes to; the result is shown
        // with four decimal places.
        rateNC.setName("nc_rate");
        rateNC.setPrecision(4);
        // nc_rate is derived from amount, curr and amount_nc against the national currency, so it
        // follows the first formula's result.
        new CalcController(new String[]{"nc_rate = get_rate( amount, curr, amount_nc, \"" + nationalCurrencyName + "\" )"},
                new Component[]{amount, curr, amountNC, rateNC}, conn()).calculateUndefinedControls();
    }

    private void transactionCancelled() {
        // Does nothing when no supplier invoice form is found.
        findSupplierInvoiceForm().ifPresent(SupplierInvoiceForm::paymentDocumentCancelled);
    }
}
