/*
 * Keeps the amount fields of a document form in line with the chosen currencies. attach sizes the
 * fields and subscribes to both currency comboboxes. A change of curr runs currencyChanged, which
 * switches the national-currency controls and then the rate display; a change of equiv_curr only
 * refreshes the rate display. update runs the same path without a combobox event.
 */
package financial;

import beans.label.CurrencyLabel;

import common.swing.util.Swing;

import document.DocumentForm;

import javax.swing.JLabel;

import tourism.TourfxApplication;

import util.Curr;

import validation.ChangeEvent;
import validation.ChangeListener;

/**
  Управление полями "сумма равноценно" и "сумма в нацвалюте"
 */
public class AmountManager {
	/**
	 * Compared with the curr combobox ID to decide whether the document is in national currency.
	 */
	private final int nationalCurrency = TourfxApplication.configuration().getInt("national_currency");
	private final DocumentForm form;
	public final CurrencyLabel equivRate = new CurrencyLabel();
	public final JLabel equivRateLabel = Swing.createLabel("label.rate", AmountManager.class);

	public AmountManager(DocumentForm form) {
		this.form = form;
	}

	public void attach() {
		Swing.setTheSameWidths(form.getField("amount"), form.getField("equiv_amount"));
		Curr.setCurrencyComboboxWidth(form.getCombobox("equiv_curr"));
		form.getCombobox("curr").addChangeListener(new ChangeListener() {
			@Override
            public void controlValueChanged(ChangeEvent e) {
				currencyChanged();
			}
		});
		form.getCombobox("equiv_curr").addChangeListener(new ChangeListener() {
			@Override
            public void controlValueChanged(ChangeEvent e) {
				updateEquivRate();
			}
		});
	}


	/**
	 * Изменение валюты
	 */
	private void currencyChanged() {
		// The check box is shown only for national currency and is cleared otherwise, so a hidden
		// box is never left selected. Both steps are skipped when the form schema has no check
		// field.
		boolean isNational = form.getCombobox("curr").getID() == nationalCurrency;
        if (form.getObjectSchema().containsField("check")) {
            form.getCheckbox("check").setVisible(isNational);

            if(!isNational) {
                form.getCheckbox("check").setSelected(false);
            }
        }
		if (form.getField("amount_nc") != null) {
			form.setRowVisibleWithComponent(form.getField("amount_nc"), !isNational);
		}
		updateEquivRate();
		form.resize();
	}


	/**
	 * Отображение курса сумм, если отличается их валюта
	 */
	private void updateEquivRate() {
		// The rate label and value are shown only while the two comboboxes hold different currency
		// IDs.
		boolean visible = form.getCombobox("curr").getID() != form.getCombobox("equiv_curr").getID();
		equivRateLabel.setVisible(visible);
		equivRate.setVisible(visible);
	}


	public void update() {
		currencyChanged();
	}

}
