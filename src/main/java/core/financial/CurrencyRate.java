/*
 * Form hook: on NEW_DOCUMENT_CREATING it sets the document's "date" field to today. On
 * DOCUMENT_CONTROLS_CREATED it gives the "rate" field the exchange-rate precision; other pointcuts
 * do nothing.
 */
package core.financial;

import beans.field.CurrencyField;

import bl.Pointcut;
import bl.Processor;

import common.base.date.DateUtils;

import document.OldDocumentForm;

import forms.FormContext;

import java.awt.Component;

public class CurrencyRate implements Processor {
    @Override
    public void process(Pointcut pointcut, FormContext context) {
        if (Pointcut.NEW_DOCUMENT_CREATING.equals(pointcut)) {
            setDate(context);
        } else if (Pointcut.DOCUMENT_CONTROLS_CREATED.equals(pointcut)) {
            setRatePrecision(context);
        }
    }

    private void setRatePrecision(FormContext context) {
        // Assumes the caller is an OldDocumentForm; an absent or non-CurrencyField "rate" control
        // is left as is.
        OldDocumentForm form = (OldDocumentForm) context.getCaller();
        Component control = form.getFieldControl("rate");
        if (control instanceof CurrencyField) {
            ((CurrencyField) control).setPrecision(CurrencyRateProvider.EXCHANGE_RATE_PRECISION);
        }
    }

    private void setDate(FormContext context) {
        context.getDocument().setValueAndMark("date", DateUtils.javaToday());
    }
}
