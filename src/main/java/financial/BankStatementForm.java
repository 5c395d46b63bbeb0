/*
 * Shows the transactions of an imported bank statement in a table, lets the user link each row
 * whose id is 0 to invoices or refunds, and saves the statement with those links. On init the
 * statement is read from the form context and loaded into the table. A background matcher then
 * fills invoiceMatches and attachedDocs. The table renderers and the bottom bar read these maps,
 * so rows are recoloured and the bar rebuilt whenever the maps change. Documents picked in a
 * catalog form come back through openedFormClosed and are merged into attachedDocs. Import hands
 * the statement, attachedDocs and partialPayments to the DAO and closes the form on success.
 */
package financial;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.jidesoft.swing.StyleRange;

import common.base.Money;
import common.base.date.DateUtils;
import common.swing.component.MyCheckbox;
import common.swing.component.MyFlatButton;
import common.swing.component.MyLabel;
import common.swing.component.table.renderer.StyledValue;
import common.swing.component.table.renderer.StyledValueRenderer;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import core.forms.Form;
import core.model.TourfxFeature;

import financial.dao.AccountTransactionDao;
import financial.model.AccountTransaction;
import financial.model.BankStatement;
import financial.model.InvoiceMatch;
import financial.model.PrimaryDoc;
import financial.model.TransactionType;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;

import java.awt.Color;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import util.Log;
import util.Messenger;

public class BankStatementForm extends Form {

    /**
     * Rows are AccountTransaction items; the selected row drives primaryDocBar through onSelect.
     */
    AccountTransactionsTable table = new AccountTransactionsTable();
    JButton importButton = buttonDict("import", this::saveBankStatement);
    /**
     * Rebuilt from scratch for each selection: labels, document buttons, a mismatch warning and
     * add buttons.
     */
    ComponentBar primaryDocBar = new ComponentBar();

    private BankStatement bankStatement;
    /**
     * Candidate invoices the matcher found per transaction. It is filled once from the match
     * result and only read afterwards, so it records what the payment purpose pointed at.
     */
    private Multimap<AccountTransaction, InvoiceMatch> invoiceMatches = ArrayListMultimap.create();
    /**
     * Documents currently linked to each transaction. The matcher seeds it, catalog selections add
     * to it and detachPrimaryDoc removes from it, and it is what saveBankStatement persists.
     */
    private Multimap<AccountTransaction, PrimaryDoc> attachedDocs = ArrayListMultimap.create();
    /**
     * Transactions the user marked as partial payments via the checkbox; it is passed to the DAO
     * on save and also turns a mismatch row olive instead of red.
     */
    private Set<AccountTransaction> partialPayments = Sets.newHashSet();

    @Override
    public int getMinWidth() {
        return 1000;
    }

    @Override
    public int getMinHeight() {
        return 500;
    }

    @Override
    protected JComponent build() {
        FormBuilder b = FormBuilder.oneColumn();
        b.panel(table);
        b.compositePanel(primaryDocBar,
                FormBuilder.GLUE, importButton, FormBuilder.UNRELATED_GAP, cancelButton());
        return b.getPanel();
    }

    @Override
    protected void init() {
        table.setRenderer("payment_purpose", paymentPurposeRenderer());

        // Rows with a non-zero id are always gray. For id 0, a row with matches stays mild blue
        // until as many documents are attached as were matched. Then it is green if amounts agree,
        // olive if marked partial, otherwise red. A row with attached documents but no matches is
        // only green or red.
        table.setCellRendererHandler((component, item, row, column, selected) -> {
            if (item.id == 0) {
                if (invoiceMatches.containsKey(item)) {
                    Collection<PrimaryDoc> attachedDocuments = attachedDocs.get(item);
                    Color color = Colors.MILD_BLUE_DARKER;

                    // Example: two matches and one attached document keeps blue; two and two with
                    // equal totals gives green.
                    if (attachedDocuments.size() == invoiceMatches.get(item).size()) {
                        if (item.amountsMatch(attachedDocuments)) {
                            color = Colors.DARK_GREEN;
                        } else if (partialPayments.contains(item)) {
                            color = Colors.OLIVE_DARKER;
                        } else {
                            color = Colors.RED;
                        }
                    }
                    component.setForeground(color);
                } else if (attachedDocs.containsKey(item)) {
                    component.setForeground(
                            item.amountsMatch(attachedDocs.get(item))
                                    ? Colors.DARK_GREEN
                                    : Colors.RED
                    );
                }
            } else {
                component.setForeground(Colors.GRAY);
            }
        });

        table.onSelect(this::updatePrimaryDocBar);

        // The renderers above read the maps lazily, so they can be installed before data arrives;
        // the bank-statement param must be present or the cast and field access below fail.
        bankStatement = (BankStatement) formContext.getParam("bank-statement");
        table.addAll(bankStatement.transactions);
        // Runs asynchronously; until it finishes the maps are empty and rows render with default
        // colours.
        matchInvoices();
    }

    /**
     * Highlights document numbers inside the payment purpose text. Attached numbers get style 1.
     * In the multi-document case, matched numbers not attached get style 2. Numbers absent from
     * the text add no range.
     */
    private StyledValueRenderer<AccountTransaction> paymentPurposeRenderer() {
        return StyledValueRenderer.create(transaction -> {
            String paymentPurpose = transaction.paymentPurpose;

            if (invoiceMatches.containsKey(transaction)) {
                Collection<PrimaryDoc> attachedDocuments = attachedDocs.get(transaction);
                Collection<InvoiceMatch> invoiceMatchCollection = invoiceMatches.get(transaction);

                // With exactly one match and one attachment, only that number is styled; if it is
                // not found in the text the code falls through to an unstyled value.
                if (attachedDocuments.size() == 1 && invoiceMatchCollection.size() == 1) {
                    Optional<StyleRange> optional = getStyleRange(
                            attachedDocuments.iterator().next().number, paymentPurpose, 1
                    );
                    if (optional.isPresent()) {
                        return new StyledValue(paymentPurpose, optional.get());
                    }

                } else {
                    List<String> attachedDocNumbers = Lists.newArrayListWithCapacity(attachedDocuments.size());

                    for (PrimaryDoc doc : attachedDocuments) {
                        attachedDocNumbers.add(doc.number);
                    }

                    List<StyleRange> styleRanges = Lists.newArrayListWithCapacity(attachedDocuments.size());

                    for (String docNumber : attachedDocNumbers) {
                        Optional<StyleRange> optional = getStyleRange(docNumber, paymentPurpose, 1);
                        if (optional.isPresent()) {
                            styleRanges.add(optional.get());
                        }
                    }

                    // Counts differ when the user detached documents or the matcher found fewer
                    // documents than matches, so the leftover matched numbers are marked with the
                    // second style.
                    if (attachedDocuments.size() != invoiceMatchCollection.size()) {
                        Set<String> attachedPrimaryDocNumbers =
                                attachedDocuments.stream().map(doc -> doc.number).collect(Collectors.toSet());

                        invoiceMatchCollection.stream()
                                .filter(match -> !attachedPrimaryDocNumbers.contains(match.number))
                                .map(match -> match.number)
                                .forEach(number -> {
                                    Optional<StyleRange> optionalRange =
                                            getStyleRange(number, paymentPurpose, 2);
                                    if (optionalRange.isPresent()) {
                                        styleRanges.add(optionalRange.get());
                                    }
                                });
                    }

                    return new StyledValue(
                            paymentPurpose, styleRanges
                    );
                }
            }

            return StyledValue.of(paymentPurpose);
        });
    }

    /**
     * Uses indexOf, so only the first occurrence is styled. Example: number "A17" in "pay A17"
     * yields a range at position 4 with length 3 and style i.
     */
    private Optional<StyleRange> getStyleRange(String docNumber, String paymentPurpose, int i) {
        int pos = paymentPurpose.indexOf(docNumber);
        if (pos != -1) {
            return Optional.of(new StyleRange(pos, docNumber.length(), i));
        }
        return Optional.empty();
    }

    /**
     * Does nothing when the Invoice feature is off.
     */
    private void saveBankStatement() {
        if (!features(TourfxFeature.Invoice)) {
            return;
        }

        // The form is hidden rather than closed so a failed save can show it again with all links
        // intact.
        setVisible(false);

        MySwingWorker.exec(() -> {
                    AccountTransactionDao.save(bankStatement, attachedDocs, partialPayments, conn());
                })
                .onSuccess(v -> {
                    doClose();
                    fireFormClosed();
                })
                .onFailure(e -> {
                    setVisible(true);
                    Log.write(e);
                    SwingUtilities.invokeLater(
                            () -> Messenger.error(Dict.$("error.save"), e.getMessage(), this)
                    );
                });
    }

    /**
     * Merges the matcher's results into the maps and repaints so the renderers pick them up.
     */
    private void matchInvoices() {
        exec(() -> new InvoiceMatcher().match(bankStatement, conn()))
                .onSuccess(matchResult -> {
                    invoiceMatches.putAll(matchResult.invoiceMatches);
                    attachedDocs.putAll(matchResult.foundPrimaryDocs);
                    table.repaint();
                });
    }

    /**
     * Only id 0 rows get a bar; any other selection empties it. There are three cases: documents
     * attached (list them, warn on amount mismatch), matches but nothing attached (say none were
     * found), or neither (offer add buttons).
     */
    private void updatePrimaryDocBar(AccountTransaction transaction) {
        if (transaction.id == 0) {
            primaryDocBar.clear();

            if (attachedDocs.containsKey(transaction)) {
                Collection<PrimaryDoc> attachedDocuments = attachedDocs.get(transaction);
                boolean amountsMatch = transaction.amountsMatch(attachedDocuments);

                // A lone refund is shown without the "invoice(s)" label, since its button already
                // shows the refund date.
                if (!isRefund(attachedDocuments)) {
                    primaryDocBar.addFixed(label(attachedDocuments.size() == 1
                            ? "invoice" : "invoices"));
                    primaryDocBar.addGap(1);
                }

                boolean first = true;
                // Buttons are separated by comma labels; the first gets none.
                for (PrimaryDoc doc : attachedDocuments) {
                    if (first) {
                        first = false;
                    } else {
                        primaryDocBar.addFixed(MyLabel.create(","));
                        primaryDocBar.addGap(1);
                    }

                    primaryDocBar.addFixed(primaryDocButton(doc, transaction));
                }

                if (!amountsMatch) {
                    Money totalAmount = InvoiceMatcher.total(attachedDocuments);

                    MyLabel amountNotMatch = MyLabel.create(
                            Dict.$("msg.amountsNotMatch", totalAmount.format(0) + " ≠ " + transaction.amount.format(0)))
                            .foreground(Colors.RED);

                    primaryDocBar.addRelatedGap();
                    primaryDocBar.addFixed(amountNotMatch);

                    // The partial-payment checkbox appears only for a single document whose total
                    // exceeds the payment. Example: invoice 1000 and payment 400 shows it; payment
                    // 1200 does not.
                    if (attachedDocuments.size() == 1 && transaction.amount.compareTo(totalAmount) < 0) {
                        primaryDocBar.addRelatedGap();
                        primaryDocBar.addFixed(createPartialPaymentCheckbox(transaction));
                    }

                    primaryDocBar.addUnrelatedGap();
                    primaryDocBar.addFixed(addInvoiceButton(transaction));
                }

            } else if (invoiceMatches.containsKey(transaction)) {
                primaryDocBar.addFixed(label("msg.invoicesNotFound"));
                primaryDocBar.addUnrelatedGap();
                primaryDocBar.addFixed(addInvoiceButton(transaction));
            } else {
                primaryDocBar.addFixed(addInvoiceButton(transaction));

                // Refunds can only be chosen for outgoing transactions.
                if (transaction.type == TransactionType.Out) {
                    primaryDocBar.addRelatedGap();
                    primaryDocBar.addFixed(addRefundButton(transaction));
                }
            }

            primaryDocBar.update();
        } else {
            clearMatchBar();
        }
    }

    /**
     * The initial state mirrors partialPayments so reselecting a row keeps the user's choice;
     * toggling edits the set directly.
     */
    private MyCheckbox createPartialPaymentCheckbox(AccountTransaction transaction) {
        MyCheckbox cb = MyCheckbox.create(Dict.$("partialPayment"));
        cb.setSelected(partialPayments.contains(transaction));
        cb.onChange(checkBox -> {
            if (checkBox.isSelected()) {
                partialPayments.add(transaction);
            } else {
                partialPayments.remove(transaction);
            }
        });
        return cb;
    }

    /**
     * True only for exactly one document of type Refund.
     */
    private boolean isRefund(Collection<PrimaryDoc> docs) {
        return docs.size() == 1 && docs.iterator().next().type == PrimaryDoc.Type.Refund;
    }

    private JButton addInvoiceButton(AccountTransaction transaction) {
        return buttonDict("addInvoice", () -> addPrimaryDocument(transaction)).fieldSized();
    }

    private JButton addRefundButton(AccountTransaction transaction) {
        return buttonDict("selectRefund", () -> addPrimaryDocument(transaction, "cashless_refund"))
                .fieldSized();
    }

    /**
     * Skips clear and update when the bar is already empty.
     */
    private void clearMatchBar() {
        if (primaryDocBar.getComponentCount() > 0) {
            primaryDocBar.clear();
            primaryDocBar.update();
        }
    }

    /**
     * Refunds are labelled with their date, other documents with their number. A left click opens
     * the document; the right-button menu detaches it from this transaction.
     */
    private MyFlatButton primaryDocButton(PrimaryDoc doc, AccountTransaction transaction) {
        MyFlatButton button = Swing.flatButton(
                doc.type == PrimaryDoc.Type.Refund
                        ? Dict.$("refundDated", DateUtils.format(doc.date))
                        : doc.number,
                () -> AccountTransactionForm.openInvoiceOrRefund(doc, this, conn())
        ).bold();

        JMenuItem remove = Swing.menuItem(Dict.$("remove"), () -> detachPrimaryDoc(doc, transaction));
        Swing.attachDropDownMenuToRightButton(Swing.popupMenu(remove), button);
        return button;
    }

    /**
     * Removes just this one transaction–document pair, then rebuilds the bar for the currently
     * selected row.
     */
    private void detachPrimaryDoc(PrimaryDoc doc, AccountTransaction transaction) {
        attachedDocs.remove(transaction, doc);
        updatePrimaryDocBar(table.getSelectedItem());
    }

    @Override
    public void openedFormClosed(FormClosedEvent event) {
        // The closed form's object name decides which document type the ids are loaded as.
        PrimaryDoc.Type type = docType(event.getObjectName());

        // This parameter is set only by addPrimaryDocument, so this branch handles a catalog
        // selection. The chosen ids are loaded and appended to the transaction's documents.
        if (event.getContext().containsParam("account-transaction")) {
            AccountTransaction transaction = (AccountTransaction) event.getContext().getParam("account-transaction");
            List<Integer> ids = event.getContext().getSelectedIds();

            if (!ids.isEmpty()) {
                exec(() -> AccountTransactionDao.loadPrimaryDocs(type, ids, conn()))
                        .onSuccess(loadedDocs -> {
                            attachedDocs.putAll(transaction, loadedDocs);
                            updatePrimaryDocBar(table.getSelectedItem());
                            table.updateRow(transaction);
                        });
            }

        } else {
            // Any other closed form, such as a document opened from the bar, triggers a reload of
            // the selected row's attached documents so edits show up.
            AccountTransaction transaction = table.getSelectedItem();

            if (attachedDocs.containsKey(transaction)) {
                List<Integer> ids = attachedDocs.get(transaction)
                        .stream().map(doc -> doc.id).collect(Collectors.toList());

                exec(() -> AccountTransactionDao.loadPrimaryDocs(type, ids, conn()))
                        .onSuccess(loadedDocs -> {
                            // Old entries are removed before putAll so reloaded documents replace
                            // them rather than duplicate them.
                            attachedDocs.removeAll(transaction);
                            attachedDocs.putAll(transaction, loadedDocs);
                            updatePrimaryDocBar(transaction);
                            table.updateRow(transaction);
                        });
            } else {
                updatePrimaryDocBar(transaction);
                table.updateRow(transaction);
            }
        }
    }

    private PrimaryDoc.Type docType(String objectName) {
        switch (objectName) {
            case "supplier_invoice":
                return PrimaryDoc.Type.SuppliersInvoice;

            case "cashless_refund":
                return PrimaryDoc.Type.Refund;

            // Any object name other than the two listed maps to Invoice.
            default:
                return PrimaryDoc.Type.Invoice;
        }
    }

    private void addPrimaryDocument(AccountTransaction transaction) {
        addPrimaryDocument(transaction, transaction.primaryDocument());
    }

    /**
     * Opens a catalog for picking documents. The transaction goes in the context so
     * openedFormClosed can tell whom to attach the result to. Selection is by id, which
     * getSelectedIds returns.
     */
    private void addPrimaryDocument(AccountTransaction transaction, String objectName) {
        FormContext context = new FormContext(this);
        context.setParam("account-transaction", transaction);

        // Refund catalogs allow one selection; every other catalog allows several.
        if (!"cashless_refund".equals(objectName)) {
            context.setMultiSelectMode();
        }

        context.setSelectedObject(objectName);
        context.setSelectedField("id");

        FormManager.openCatalog(objectName, context);
    }
}
