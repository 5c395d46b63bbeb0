/*
 * Sets up equiv_rate calculation on a form: the constructor names the label "equiv_rate" with
 * precision 4, so the formula can address it. create() fetches amount, equiv_amount, curr and
 * equiv_curr from the form, and builds a CalcController whose single formula derives equiv_rate
 * from them. It then fills the undefined controls.
 */
package financial;

import beans.combobox.DBComboBox;
import beans.field.CurrencyField;
import beans.label.CurrencyLabel;

import common.db.Conn;
import common.swing.form.FieldComponentProvider;

import core.financial.CalcController;

import java.awt.Component;

public class FinancialCalculations {
	private Conn conn;
	private CurrencyLabel equivRate;
	private FieldComponentProvider form;

	public FinancialCalculations( CurrencyLabel eRate, FieldComponentProvider form, Conn c ) {
		this.equivRate = eRate;
		this.form = form;
		this.conn = c;
		initControls();
	}

	private void initControls( ) {
		equivRate.setName( "equiv_rate" );
		equivRate.setPrecision( 4 );
	}

	public void create() {
		// The casts assume these form components are CurrencyField and DBComboBox instances; any
		// other type fails here with a ClassCastException.
		CurrencyField amount = (CurrencyField) form.getComponent( "amount" );
		CurrencyField equivAmount = (CurrencyField) form.getComponent( "equiv_amount" );
		DBComboBox currCB = (DBComboBox) form.getComponent( "curr" );
		DBComboBox equivCurrCB = (DBComboBox) form.getComponent( "equiv_curr" );
		CalcController controller = new CalcController( new String[] { "equiv_rate = get_rate( amount, curr, equiv_amount, equiv_curr )" },
				new Component[] { amount, currCB, equivCurrCB, equivAmount, equivRate }, conn );
		controller.calculateUndefinedControls();
	}

}
