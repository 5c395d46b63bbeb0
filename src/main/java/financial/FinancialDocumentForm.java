/*
 * Base form for financial documents: it refreshes its actions object once binding finishes,
 * rejects saves whose document date is before 1 January 2000, and can locate an open supplier
 * invoice form that lists this document as a payment.
 */
package financial;

import common.date.Date;

import core.forms.AbstractForm;

import document.DocumentForm;

import forms.FormManager;

import java.sql.SQLException;
import java.util.Optional;

import util.Messenger;

public abstract class FinancialDocumentForm extends DocumentForm {

	protected FinancialDocumentActions actions;

	@Override
	protected void initAfterBinding() {
		// The actions field is dereferenced without a check, so subclasses must assign it before
		// binding completes.
		actions.update();
	}

	@Override
	public boolean save() throws SQLException {
		// A missing date passes through to the normal save; an earlier date shows a message and
		// returns false, which makes transact roll back.
		Date d=getDateField("date").getDate2();
		if (d!=null && d.soonerThan(Date.of(1,1,2000))) {
			Messenger.message("Неправильная дата документа",this);
			return false;
		}
		return super.save();
	}

	/**
	 * Returns the first open SupplierInvoiceForm whose payments include this document's id, or
	 * empty if none matches.
	 */
	protected Optional<SupplierInvoiceForm> findSupplierInvoiceForm() {
		Optional<SupplierInvoiceForm> invoiceForm = Optional.empty();
        for (AbstractForm form : FormManager.self().getOpenedForms()) {
            if (!(form instanceof SupplierInvoiceForm)) {
                continue;
            }
            SupplierInvoiceForm supplierInvoiceForm = (SupplierInvoiceForm) form;
            if (!supplierInvoiceForm.hasPaymentDocument(document.getId())) {
                continue;
            }
            invoiceForm = Optional.of(supplierInvoiceForm);
            break;
        }
        return invoiceForm;
	}
}
