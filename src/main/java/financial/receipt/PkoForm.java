/*
 * Edit form for a cash receipt document. build lays out a title, number with its generation-error
 * panel, date, legal entity, author, payer and analytics, the amount and equivalent amount, the
 * national-currency amount and rate, an optional check box, text fields, and the print and
 * transact buttons. initControls binds the national-currency amount label and creates the PKO
 * actions, with this form acting as the document state listener. After binding, initCalc installs
 * the formulas that derive amount_nc and the national-currency rate, and then the AmountManager is
 * attached. On creation the form schedules its initial focus and refreshes the amount manager.
 */
package financial.receipt;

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

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import util.Curr;

public class PkoForm extends NumFinancialDocumentForm {

	private AmountManager amountManager = new AmountManager( this );
	/**
	 * Named so resources can supply its text in initControls.
	 */
	JLabel amountNCLabel = Swing.createLabelWithName( "amountInNationalCurrencyLabel" );
	CurrencyLabel amountNC = CurrencyLabel.create( "amount_nc" ).enableUndefSupport();
	CurrencyLabel rateNC = new CurrencyLabel().enableUndefSupport();
	JLabel ncRateLabel = createLabel( "label.rate" );

	@Override
	protected JPanel build() {
		FormBuilder b = new FormBuilder( "$label, $lcgap, fill:50dlu:grow, $fgap, $label, $lcgap, fill:50dlu:grow" );
		b.setFieldComponentProvider( this );

		b.fullSpanField( Swing.bold( Swing.changeFontSize( createLabel( "label.pko" ), 1 ) ) );
		b.separator();
		b.field( createLabel( "label.number" ), num.documentNumber );
		b.field( "date" );
		b.nextFieldColumn();
		// With a single legal entity, the row is advanced instead, so the author field lands on
		// the same row in both cases.
		if ( getCombobox( "legal_entity" ).getItemCount() > 1 ) {
			b.field( "legal_entity" );
		} else {
			b.nextRow();
		}
		b.field( "author" );
		b.setRowGap( "0px" );
		b.prevColumn();
		// The number generation error panel goes into the column before author on a row with no
		// gap.
		b.field( num.numberGenErrorPanel, 3 );
		b.separator();
		b.firstColumn();
		b.fullSpanField( "payer" );
		b.fullSpanField( "analytics" );
		b.separator();
		b.complexField( "amount", getComponent( "amount" ), getComponent( "curr" ) );
		b.complexField( "equiv_amount", getComponent( "equiv_amount" ), getComponent( "equiv_curr" ) );
		b.complexField( amountNCLabel, amountNC );
		b.skipColumns( 3 );
		// A blank panel keeps the grid position when the schema has no check field.
		b.field( getObjectSchema().containsField( "check" ) ? getCheckbox( "check" ) : new JPanel() );
		b.prevColumn();
		b.nextRow();
		b.complexField( amountManager.equivRateLabel, amountManager.equivRate );
		b.complexField( ncRateLabel, rateNC );
		b.separator();
		b.fullSpanField( "description" );
		b.fullSpanField( "person" );
		b.fullSpanField( "comment" );
		b.separator();
		b.compositePanel(
				actionsWithPrinting().printMenu.button(), actions.cancelButton, FormBuilder.GLUE,
				actionsWithPrinting().transactAndPrintMenu.button(), FormBuilder.UNRELATED_GAP, actions.transactButton, actions.changeButton, actions.closeButton );
		return b.getPanel();
	}

	@Override
	public void formCreated() {
		// The timer stops itself on its first tick, so focus moves once, about 500 ms after
		// creation. Focus goes to person when a payer is set but person is still empty; otherwise
		// it goes to the form component.
		new Timer( 500, event -> {
			((Timer) event.getSource()).stop();
			if ( document.getInt("payer") != 0 && "".equals( document.getString( "person" ) ) ) {
				getField( "person" ).requestFocus();
			} else {
				getComponent().requestFocus();
			}
		} ).start();
		// Runs right after the timer starts, without waiting for it.
		amountManager.update();
	}

	@Override
	public int getMinWidth() {
		return 490;
	}

	@Override
	protected void initControls() {
		super.initControls();
		Resources.injectComponents( PkoForm.class, amountNCLabel );
		bind( amountNC, "amount_nc" );
		amountNC.setAccountingFormatting();
		Swing.setTheSameWidths( getComponent( "amount" ), amountNC );
		Curr.setCurrencyComboboxWidth( getCombobox( "curr" ) );
		Curr.setCurrencyComboboxWidth( getCombobox( "equiv_curr" ) );
		actions = new PKO( new DocumentFormAdapter( this ), this );
	}

	@Override
	protected void initAfterBinding() {
		super.initAfterBinding();
		initCalc();
		amountManager.attach();
	}

	protected void initCalc() {
		// The formula text embeds the configured national currency name in quotes. The first
		// formula sets amount_nc to amount when the currency is national; otherwise it converts
		// amount at the rate for the document date. For example, with national currency and amount
		// 100, amount_nc is 100.
		new FinancialCalculations( amountManager.equivRate, this, conn() ).create();
		CurrencyField amount = (CurrencyField) getField( "amount" );
		DBComboBox curr = getCombobox( "curr" );
		DateField date = (DateField) getField( "date" );
		String ncName = Configuration.self().getString( "national_currency.name" );
		new CalcController(
				new String[]{ "amount_nc = curr == \"" + ncName + "\" ? amount"
						+ " : exchange( amount, curr, \"" + ncName + "\", get_rate( curr, \"" + ncName + "\", date ) )" },
				new Component[]{ amount, curr, amountNC, date }, conn()
		).calculateUndefinedControls();
		// The name matches the nc_rate target in the formula below, and precision 4 shows the rate
		// to four decimal places.
		rateNC.setName( "nc_rate" );
		rateNC.setPrecision( 4 );
		new CalcController(
				new String[]{ "nc_rate = get_rate( amount, curr, amount_nc, \"" + ncName + "\" )" },
				new Component[]{ amount, curr, amountNC, rateNC }, conn()
		).calculateUndefinedControls();
	}

}
