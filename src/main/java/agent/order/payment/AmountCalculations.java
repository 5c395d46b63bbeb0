/*
 * Links the Swing fields of a payment amount entered in one currency with its equivalent in
 * another. After init, two CalcController formulas keep the calculated labels in step, both using
 * the rate field: amount_calculated is exchanged from equiv, and equiv_calculated from amount. The
 * rate is reset from the internal rates map whenever either currency changes. insertPayment
 * prefills the fields from an amount and currency and selects the radio button for the matching
 * side.
 */
package agent.order.payment;

import beans.combobox.DBComboBox;
import beans.field.CurrencyField;
import beans.label.CurrencyLabel;

import bl.Configuration;

import common.base.Currency;
import common.db.Conn;

import core.financial.CalcController;

import java.awt.Component;
import java.math.BigDecimal;
import java.util.Map;

import javax.swing.JRadioButton;

import validation.ChangeListener;

public class AmountCalculations {
  CalcController amountCalc;
  CurrencyLabel amountCalculated;
  CurrencyField amount;
  DBComboBox curr;
  DBComboBox equivCurr;
  CurrencyField equiv;
  CurrencyField rate;
  CurrencyLabel equivCalculated;
  JRadioButton equivRadio;
  JRadioButton amountRadio;
  private Map<Integer, BigDecimal> internalExchangeRates;

  public AmountCalculations(CurrencyField amount, CurrencyLabel amountCalculated, DBComboBox curr, CurrencyField equiv, CurrencyLabel equivCalculated,
                            DBComboBox equivCurr, CurrencyField rate, JRadioButton amountRadio, JRadioButton equivRadio) {
    this.amount = amount;
    this.amountCalculated = amountCalculated;
    this.curr = curr;
    this.equiv = equiv;
    this.equivCalculated = equivCalculated;
    this.equivCurr = equivCurr;
    this.rate = rate;
    this.amountRadio = amountRadio;
    this.equivRadio = equivRadio;
    // These names match the identifiers used in the formulas that init builds.
    this.curr.setName("curr");
    this.rate.setName("rate");
    this.equivCurr.setName("equiv_curr");
    // The rate is kept to four decimal places.
    this.rate.setPrecision(4);
  }

  /**
   * Must run before insertPayment, because amountCalc and the rates map are set only here.
   */
  public void init(Conn conn, Map<Integer, BigDecimal> internalExchangeRates) {
    this.internalExchangeRates = internalExchangeRates;
    final ChangeListener ercl = event -> resetRate();
    curr.addChangeListener(ercl);
    equivCurr.addChangeListener(ercl);
    resetRate();

    // Only this controller is kept in a field, because insertPayment recalculates
    // amount_calculated through it. The second controller is not stored.
    amountCalc = new CalcController(new String[] {"amount_calculated = exchange( equiv, equiv_curr, curr, rate )"},
      new Component[] {amountCalculated, curr, rate, equiv, equivCurr}, conn).focusChecking().calculateUndefinedControls();
    new CalcController(new String[] {"equiv_calculated = exchange( amount, curr, equiv_curr, rate )"},
      new Component[] {amount, curr, rate, equivCalculated, equivCurr}, conn).focusChecking().calculateUndefinedControls();

  }

  /**
   * Rates are known only between the national currency and a foreign one. For example, if curr is
   * national and equivCurr has id 5, the rate is taken from the map entry for 5. If neither
   * currency is national, foreignCurrId stays 0 and the rate is cleared.
   */
  private void resetRate() {
    if (curr.getID() == 0 || equivCurr.getID() == 0) {
      rate.clear();
    } else if (curr.getID() == equivCurr.getID()) {
      rate.setValue(BigDecimal.ONE);
    } else {
      int foreignCurrId = 0;
      if (curr.getID() == Configuration.getNationalCurrency().getId()) {
        foreignCurrId = equivCurr.getID();
      } else if (equivCurr.getID() == Configuration.getNationalCurrency().getId()) {
        foreignCurrId = curr.getID();
      }
      // The rate is also cleared when the map has no entry for that foreign currency.
      if (foreignCurrId == 0 || !internalExchangeRates.containsKey(foreignCurrId)) {
        rate.clear();
      } else {
        rate.setValue(internalExchangeRates.get(foreignCurrId));
      }
    }
  }

  /**
   * Only the absolute value of amount1 is used, so the sign of the incoming amount is dropped.
   */
  public void insertPayment(BigDecimal amount1, Currency currency1) {
    // With a national amount, both sides are set to the same value and currency at a rate of 1, so
    // no recalculation is needed.
    if (currency1.equals(Configuration.getNationalCurrency())) {
      amountRadio.setSelected(true);
      amount.setValue(amount1.abs());
      curr.setID(currency1.getId());
      equivCalculated.setValue(amount1.abs());
      equivCurr.setID(currency1.getId());
      rate.setValue(BigDecimal.ONE);
    } else {
      equivRadio.setSelected(true);
      equiv.setValue(amount1.abs());
      equivCurr.setID(currency1.getId());
      // The curr combo is left unchanged. If it already matches the payment currency, the rate is
      // 1. Otherwise the rate is reset and focused so it can be checked or typed.
      if (equivCurr.getID() == curr.getID()) {
        rate.setValue(BigDecimal.ONE);
      } else {
        resetRate();
        rate.requestFocus();
      }
      // Recalculates amount_calculated from the equivalent just set.
      amountCalc.calc("amount_calculated");
    }
  }
}
