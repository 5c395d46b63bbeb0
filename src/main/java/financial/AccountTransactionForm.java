/*
 * Displays one bank account transaction read-only and manages the invoices or refunds linked to
 * it, including reconciling the payment against them and cancelling that reconciliation. putData
 * stores the transaction and fills the labels. loadLists then fetches the linked primary
 * documents, and loadedLists builds the bottom bar from them. Each action (attach through a
 * catalog selection, detach, transact, cancel) runs off the UI thread, and on success calls the
 * no-argument updatePrimaryDocBar, which reloads the documents and rebuilds the bar. The
 * transaction field is the state the actions share: after a transact or cancel it is replaced by a
 * reconciled or unreconciled copy, so the rebuilt bar offers the matching button.
 */
package financial;

import common.base.Money;
import common.beans.RequiredField;
import common.db.Conn;
import common.swing.component.MyFlatButton;
import common.swing.component.MyLabel;
import common.swing.component.MyLinkButton;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.MySwingWorker;

import core.forms.FastForm;
import core.forms.Form;

import dao.Dao;

import financial.dao.AccountTransactionDao;
import financial.invoice.InvoiceForm;
import financial.model.AccountTransaction;
import financial.model.PrimaryDoc;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;

import java.sql.SQLException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

import static common.base.date.DateUtils.format;
import static common.base.util.StringUtils.capitalize;
import static common.swing.component.MyLinkButton.linkButton;
import static common.swing.form.FormBuilder.oneFieldColumn;
import static common.swing.util.Colors.DARK_GREEN;
import static common.swing.util.Colors.RED;
import static common.swing.util.Colors.SOFT_BLACK;
import static common.swing.util.Swing.attachDropDownMenuToRightButton;
import static common.swing.util.Swing.flatButton;
import static common.swing.util.Swing.menuItem;
import static common.swing.util.Swing.popupMenu;
import static common.swing.util.Swing.runIn;
import static financial.model.TransactionType.In;
import static financial.model.TransactionType.Out;
import static java.util.Collections.emptyList;
import static util.Log.write;
import static util.Messenger.error;

public class AccountTransactionForm
		extends FastForm<AccountTransaction, List<PrimaryDoc>> {
	/**
	 * Value labels, filled only in putData; the form has no editable inputs.
	 */
	MyLabel date = MyLabel.create();
	MyLabel document = MyLabel.create();
	MyLabel paymentPurpose = MyLabel.create();

	MyLabel name = MyLabel.create();
	MyLabel inn = MyLabel.create();
	MyLabel kpp = MyLabel.create();
	MyLabel bankAccount = MyLabel.create();
	MyLabel bank = MyLabel.create();
	MyLabel bik = MyLabel.create();
	MyLabel correspondentAccount = MyLabel.create();
	MyLabel amount = MyLabel.create();

	/**
	 * Its text is switched between payer and payee in putData, depending on the transaction
	 * direction.
	 */
	MyLabel nameLabel = subtleLabelDict("title");

	/**
	 * Rebuilt from scratch after each change; the no-argument updatePrimaryDocBar clears it before
	 * refilling.
	 */
	ComponentBar invoiceBar = new ComponentBar();

	MyLinkButton addInvoiceButton =
			linkButton(Dict.$("addInvoice"), this::addInvoice);
	MyLinkButton addRefundButton =
			linkButton(Dict.$("selectRefund"), this::selectRefund);
	MyLinkButton cancelInvoiceTransactionButton =
			linkButton(Dict.$("cancelTransaction"), this::cancelInvoiceTransaction);
	MyLinkButton transactButton =
			linkButton(Dict.$("transact"), this::transact).foreground(DARK_GREEN);

	MyLabel invoiceLabel = subtleLabelDict("invoice");
	/**
	 * Transact and cancel share this status label, and each sets its text before showing it.
	 */
	MyLabel actionStatusLabel = MyLabel.create(Dict.$("cancellingTransaction")).hidden();

	/**
	 * Set in putData; the bar-building methods and the actions read it, and transact and cancel
	 * replace it with a new reconciled state.
	 */
	private AccountTransaction transaction;

	/**
	 * Opens the editor that matches the document type; a type not listed in the switch opens
	 * nothing.
	 */
	public static void openInvoiceOrRefund(PrimaryDoc primaryDoc, Form parentForm, Conn conn) {
		switch (primaryDoc.type) {
			case SuppliersInvoice:
				SupplierInvoiceForm.open(primaryDoc.id, parentForm, conn);
				break;
			case Invoice:
				InvoiceForm.open(primaryDoc.id, parentForm, conn);
				break;
			case Refund:
				CashlessRefundForm.open(primaryDoc.id, parentForm, conn);
		}
	}

	@Override
	public int getMinWidth() {
		return 500;
	}

	@Override
	protected JComponent build() {
		// The layout has four blocks separated by flat separators: transaction data, the
		// correspondent's details, the linked-document bar and the close button.
		FormBuilder builder = oneFieldColumn();
		builder.field(subtleLabelDict("date"), date);
		builder.field(subtleLabelDict("document"), document);
		builder.field(subtleLabelDict("amount"), amount);
		builder.field(subtleLabelDict("paymentPurpose"), paymentPurpose);

		builder.flatSeparator();
		builder.field(nameLabel, name);
		builder.field(subtleLabelDict("inn"), inn);
		builder.field(subtleLabelDict("kpp"), kpp);
		builder.field(subtleLabelDict("bankAccount"), bankAccount);
		builder.field(subtleLabelDict("bank"), bank);
		builder.field(subtleLabelDict("bik"), bik);
		builder.field(subtleLabelDict("correspondentAccount"), correspondentAccount);

		builder.flatSeparator();
		// Gap and height are set around the document bar row so its buttons fit in a compact 20px
		// row.
		builder.setRowGap("5px");
		builder.setRowHeight("20px");
		builder.field(invoiceLabel, invoiceBar);
		builder.setRowGap("5px");

		builder.flatSeparator();
		builder.buttons(closeButton());

		return builder.getPanel();
	}

	@Override
	public void saveAndClose() {
		// Nothing here is edited, so closing just closes and fires the close event.
		closeAndFire();
	}

	@Override
	protected List<PrimaryDoc> loadLists(Conn conn)
			throws SQLException {
		// With no loaded record there is no transaction to query, so the bar is built from an
		// empty list.
		return loadedData.isPresent() ? AccountTransactionDao.loadPrimaryDocs(transaction, conn) :
				emptyList();
	}

	@Override
	protected void loadedLists(List<PrimaryDoc> invoices) {
		updatePrimaryDocBar(invoices);
	}

	private void updatePrimaryDocBar(List<PrimaryDoc> primaryDocs) {
		// Caption choice: two or more docs give "invoices", exactly one refund gives "refund", and
		// zero docs or one invoice give "invoice".
		if (primaryDocs.size() > 1)
			invoiceLabel.setText(Dict.$("invoices"));
		else if (primaryDocs.size() == 1 && primaryDocs.get(0).isRefund())
			invoiceLabel.setText(Dict.$("refund"));
		else
			invoiceLabel.setText(Dict.$("invoice"));

		// Each linked doc becomes a clickable button followed by a 4-unit gap.
		for (PrimaryDoc primaryDoc : primaryDocs) {
			invoiceBar.addFixed(primaryDocButton(primaryDoc));
			invoiceBar.addGap(4);
		}

		invoiceBar.addRelatedGap();
		invoiceBar.addFixed(actionStatusLabel);

		// A reconciled transaction offers only cancellation. The cancel button starts hidden and
		// is handed to runIn with 2000 ms, which shows it again.
		if (transaction.reconciled) {
			invoiceBar.addFixed(cancelInvoiceTransactionButton);
			cancelInvoiceTransactionButton.setVisible(false);
			runIn(2000, () -> cancelInvoiceTransactionButton.setVisible(true));
		} else {
			// Attaching more invoices is offered only while the linked totals differ from the
			// transaction amount.
			if (!transaction.amountsMatch(primaryDocs))
				invoiceBar.addFixed(addInvoiceButton);

			// A refund can be picked only for an outgoing transaction with nothing attached yet.
			if (primaryDocs.isEmpty() && transaction.type == Out) {
				invoiceBar.addRelatedGap();
				invoiceBar.addFixed(addRefundButton);
			}

			invoiceBar.addUnrelatedGap();

			// Matching totals show the transact button, worded for a refund when the single linked
			// doc is one. A mismatch with at least one doc shows both totals, formatted with
			// format(0), joined by "≠" in red. With no docs and no match, nothing is added here.
			if (transaction.amountsMatch(primaryDocs)) {
				boolean singleRefund = primaryDocs.size() == 1 && primaryDocs.get(0).isRefund();
				transactButton.setText(singleRefund ? Dict.$("transactRefund") : Dict.$("transact"));
				invoiceBar.addFixed(transactButton);
			} else if (primaryDocs.size() > 0) {
				Money total = InvoiceMatcher.total(primaryDocs);
				String differenceMsg = total.format(0) + " ≠ " + transaction.amount.format(0);
				invoiceBar.addFixed(MyLabel.create(Dict.$("msg.amountsNotMatch", differenceMsg))
						.foreground(RED));
			}
		}

		invoiceBar.update();
	}

	/**
	 * Reloads the linked docs in the background and rebuilds the bar only after the load succeeds.
	 */
	private void updatePrimaryDocBar() {
		exec(() -> loadLists(conn())).onSuccess(primaryDocs -> {
			invoiceBar.clear();
			updatePrimaryDocBar(primaryDocs);
		});
	}

	/**
	 * A refund is labelled with its date and any other doc with its number; clicking opens it.
	 * Only unreconciled transactions get a "remove" item on the right-click menu, so reconciled
	 * links cannot be detached here.
	 */
	private MyFlatButton primaryDocButton(PrimaryDoc primaryDoc) {
		MyFlatButton button = flatButton(primaryDoc.isRefund() ?
						capitalize(Dict.$("dated")) + " " + format(primaryDoc.date) :
						primaryDoc.number,
				() -> openInvoiceOrRefund(primaryDoc, this, conn())).bold();

		if (!transaction.reconciled) {
			JMenuItem item = menuItem(Dict.$("remove"), () -> detachInvoice(primaryDoc));
			attachDropDownMenuToRightButton(popupMenu(item), button);
		}

		button.setForeground(transaction.reconciled ? DARK_GREEN : SOFT_BLACK);
		return button;
	}

	/**
	 * Detaches the doc from this record's id, then reloads the bar.
	 */
	private void detachInvoice(PrimaryDoc doc) {
		execute(() -> AccountTransactionDao.detachInvoice(doc, id(), conn()))
				.onSuccess(v -> updatePrimaryDocBar());
	}

    /**
     * No editable data exists, so nothing is collected for saving.
     */
    @Override
	protected AccountTransaction getData() {
		return null;
	}

	/**
	 * Keeps the transaction for the bar logic and fills every label. Incoming amounts are green;
	 * outgoing ones are darker red.
	 */
	@Override
	protected void putData(AccountTransaction transaction) {
		this.transaction = transaction;

		date.setText(format(transaction.date));
		document.setText(transaction.document.full());
		paymentPurpose.setText(transaction.paymentPurpose);
		amount.setText(transaction.amount.format());
		amount.setForeground(transaction.type == In ? DARK_GREEN : RED.darker());

		nameLabel.setText(transaction.type == In ? Dict.$("payer") : Dict.$("payee"));
		name.setText(transaction.correspondent.name);
		inn.setText(transaction.correspondent.inn);
		kpp.setText(transaction.correspondent.kpp);
		bankAccount.setText(transaction.correspondent.accountNumber);
		bank.setText(transaction.correspondent.bank);
		bik.setText(transaction.correspondent.bik);
		correspondentAccount.setText(transaction.correspondent.corresponentAccount);
	}

	@Override
	protected Dao<AccountTransaction> dao() {
		return new AccountTransactionDao();
	}

	/**
	 * No required fields, since the form edits nothing.
	 */
	@Override
	protected List<RequiredField> required() {
		return emptyList();
	}

	/**
	 * Opens the catalog of the transaction's primary document type in multi-select mode. The
	 * chosen ids come back through openedFormClosed.
	 */
	private void addInvoice() {
		FormContext context = new FormContext(this);
		context.setMultiSelectMode();
		context.setSelectedObject(transaction.primaryDocument());
		context.setSelectedField("id");
		FormManager.openCatalog(transaction.primaryDocument(), context);
	}

	/**
	 * Opens the cashless refund catalog with the "bank-transaction" parameter and without
	 * multi-select. openedFormClosed recognises the result by the object name "cashless_refund".
	 */
	private void selectRefund() {
		FormContext context = new FormContext(this);
		context.setSelectedObject("cashless_refund");
		context.setSelectedField("id");
		context.addParam("bank-transaction");
		FormManager.openCatalog("cashless_refund", context);
	}

	/**
	 * Hides the button and shows the status while the payment is transacted in the background. On
	 * success the transaction becomes its reconciled copy and the bar is reloaded, so it now
	 * offers cancellation. On failure the error is logged and shown, and the button comes back for
	 * another try.
	 */
	private void transact() {
		transactButton.setVisible(false);
		actionStatusLabel.setText(Dict.$("transacting"));
		actionStatusLabel.setVisible(true);

		MySwingWorker.exec(() -> AccountTransactionDao.transactAccountPayment(transaction, conn()))
				.onSuccess(v -> {
					actionStatusLabel.setVisible(false);
					transaction = transaction.reconciled();
					updatePrimaryDocBar();
				})
				.onFailure(e -> {
					write(e);
					error(Dict.$("error.transacting", e.getMessage()), this);
					actionStatusLabel.setVisible(false);
					transactButton.setVisible(true);
				});
	}

	/**
	 * Mirror of transact: it undoes the reconciliation, replaces the transaction with its
	 * unreconciled copy on success, and restores the cancel button on failure.
	 */
	private void cancelInvoiceTransaction() {
		cancelInvoiceTransactionButton.setVisible(false);
		actionStatusLabel.setText(Dict.$("cancellingTransaction"));
		actionStatusLabel.setVisible(true);

		MySwingWorker.exec(() -> AccountTransactionDao.cancelAccountPayment(transaction, conn()))
				.onSuccess(v -> {
					actionStatusLabel.setVisible(false);
					transaction = transaction.unreconciled();
					updatePrimaryDocBar();
				})
				.onFailure(e -> {
					write(e);
					error(Dict.$("error.cancellingTransaction", e.getMessage()), this);
					actionStatusLabel.setVisible(false);
					cancelInvoiceTransactionButton.setVisible(true);
				});
	}

	/**
	 * When a selection form returns ids, they are attached as refunds if it was the cashless
	 * refund catalog and as invoices otherwise, and each attach reloads the bar on success.
	 */
	@Override
	public void openedFormClosed(FormClosedEvent event) {
		if (event.getContext().isFormOpenedForSelecting()) {
			List<Integer> ids = event.getContext().getSelectedIds();
			if (ids.size() > 0) {
				if ("cashless_refund".equals(event.getObjectName()))
					execute(() -> AccountTransactionDao.attachCashlessRefund(ids, transaction, conn())).
							onSuccess(v -> updatePrimaryDocBar());
				else
					execute(() -> AccountTransactionDao.attachInvoices(ids, transaction, conn())).
							onSuccess(v -> updatePrimaryDocBar());
			}
		}
		// Runs for every closed child form, so edits made in an invoice or refund opened from the
		// bar show up too. After an attach, this means the bar can be reloaded twice.
		updatePrimaryDocBar();
	}
}
