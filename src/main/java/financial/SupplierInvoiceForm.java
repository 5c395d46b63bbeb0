/*
 * Edits a supplier invoice in a Swing form: number and dates, legal entity, amount with an
 * optional equivalent in another currency, an attached file, the linked order and, for billed
 * invoices, a payment registration block. Currencies and legal entities are read by loadLists and
 * pushed into the combo boxes by loadedLists; putData fills widgets and private state from a
 * SupplierInvoice, and getData rebuilds one from the same widgets and state. Which payment rows
 * exist is decided by the state held when build runs, and those rows are later toggled through
 * formBuilder. Registering a payment saves a new invoice first, creates a cash or bank document
 * through the DAO, marks the invoice Paid and closes the form.
 */
package financial;

import beans.field.CurrencyField;
import beans.field.DateField;
import beans.field.TextField;

import bl.Configuration;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import common.base.Currency;
import common.base.date.DateUtils;
import common.base.util.Match;
import common.base.util.SystemUtils;
import common.beans.RequiredField;
import common.date.Date;
import common.date.OptDate;
import common.db.Conn;
import common.swing.component.FileField;
import common.swing.component.LastDirStore;
import common.swing.component.MyLabel;
import common.swing.component.MyStyledLabel;
import common.swing.component.StyledLabelConfig;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.MyTextField;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.FileDrop;
import common.swing.util.Swing;

import config.LocalConfiguration;

import core.forms.FastForm;
import core.model.TourfxFeature;
import core.model.User;

import financial.dao.CurrencyDao;
import financial.dao.SupplierInvoiceDao;
import financial.invoice.Invoice;
import financial.model.BaseSupplierInvoice;
import financial.model.SupplierInvoice;
import financial.model.TransactionInfo;

import forms.FastFormContext;
import forms.FormManager;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import order.model.BilledOrder;

import tourism.dao.LegalEntityDao;
import tourism.model.LegalEntityBase;
import tourism.model.Supplier;

import util.AppStarter;
import common.base.IdName;
import util.Log;
import util.Messenger;

/**
 * BaseSupplierInvoice carries the header shown by putBaseData, SupplierInvoice is the full record,
 * and Loaded carries the combo box lists.
 */
public class SupplierInvoiceForm
        extends FastForm.WithBase<BaseSupplierInvoice, SupplierInvoice, SupplierInvoiceForm.Loaded> {

    /**
     * Accepted extensions, shared by the file chooser and by drag-and-drop, which copies them into
     * a set in initAfterBuild.
     */
    private static final ImmutableList<String> EXTS =
            ImmutableList.of("pdf", "xls", "xlsx", "doc", "docx", "rtf", "tiff", "jpg", "png");

    TextField                               number           = TextField.create();
    DateField                               date             = DateField.create();
    DateField                               dueDate          = DateField.create();
    MyLabel                                 stateLabel       = MyLabel.create().bold();
    /**
     * Opens the annul/restore popup; it is placed in the layout only when canChangeState holds at
     * build time.
     */
    JButton                                 stateButton      = Swing.lookupFlatButton(this::showStateMenu);
    JButton orderRefButton  = Swing.linkButton("?", this::openOrder);
    MyCombobox<LegalEntityBase>             legalEntity      = MyCombobox.create();
    MyLabel supplierLabel          = MyLabel.create().fontSize(18);
    /**
     * Opening a file goes to openFile, choosing one goes to the onSelectFile consumer, and the
     * last directory is remembered through lastDirStore.
     */
    FileField                               fileField        = new FileField(lastDirStore(), this::openFile, EXTS,
                                                                  Dict.$("invoiceFileDesc"), onSelectFile());
    CurrencyField                           amount           = CurrencyField.create();
    /**
     * Equivalent amount; init hides it, and putData shows it only when the equivalent currency
     * differs from the national one, which also changes required and getData.
     */
    CurrencyField                           equiv            = CurrencyField.create();
    MyCombobox<Currency>                    curr             = MyCombobox.create();
    MyCombobox<Currency>                    equivCurr        = MyCombobox.create();
    MyLabel equalSignLabel        = MyLabel.create("=");
    MyStyledLabel                           confirmationNumber = MyStyledLabel.create();
    MyStyledLabel                           orderInfo        = MyStyledLabel.create();
    TextField                               comment          = TextField.create().ru();
    DateField                               paymentDate      = new DateField();
    JButton                                 proceedPayment   = Swing.button(Dict.$("registerPayment"), this::proceedPayment);
    MyLabel paymentDateLabel   = MyLabel.create().bold();
    JButton                                 paymentRefButton = Swing.linkButton("?", this::openPaymentDocument);
    JButton                                 paidToday        = Swing.linkButton(Dict.$("today"), this::paidToday)          .foreground(Colors.GRAY_DARKER);
    JButton                                 paidYesterday    = Swing.linkButton(Dict.$("yesterday"), this::paidYesterday)  .foreground(Colors.GRAY_DARKER);
    JButton                                 paidOnFriday     = Swing.linkButton(Dict.$("onFriday"), this::paidOnFriday)    .foreground(Colors.GRAY_DARKER);
    /**
     * Defaults to bank transfer; each selection shows or hides the payment order number fields.
     */
    MyCombobox<PaymentForm>                 paymentForm      = MyCombobox.of(PaymentForm.values())
                                                                  .setSelected(PaymentForm.BankTransfer)
                                                                  .onSelect(this::updatePaymentFormBoundFields);
    MyTextField                             paymentOrderNumber = MyTextField.create().width(80);
    MyLabel                                 paymentOrderNumberLabel = label("paymentOrderAbbr");
    JButton                                 openSupplierButton = Swing.flatButton(icon("edit.png"), "", this::openSupplier);

    /**
     * Starts as Billed, so a new invoice gets the payment registration block when built.
     */
    private Invoice.State state = Invoice.State.Billed;
    private User          author = User.NONE;
    private Supplier      supplier = new Supplier(0, "");
    private BilledOrder   order = BilledOrder.empty();
    /**
     * Zero means no payment document was created by this form; hasPaymentDocument compares against
     * it.
     */
    private int           paymentDocumentId;
    private Optional<TransactionInfo> bankAccountTransaction = Optional.empty();
    private IdName        service = new IdName(0, "");
    /**
     * Set when a local file is chosen or dropped; when empty, a stored file is fetched by filename
     * through the DAO.
     */
    private Optional<File> selectedFile = Optional.empty();
    private JPanel        form;

    private String        filename = "";

    private FormBuilder   formBuilder;
    /**
     * Payment method as loaded, used to pick which document form to open; separate from the
     * current combo selection.
     */
    private PaymentForm paymentMethod = PaymentForm.BankTransfer;

    @Override
    public int getMinWidth() {
        // Ninety percent of the font-scaled base width, e.g. a scaled 500 gives 450.
        return (int) (Swing.scaleByFontSize(500) * 0.9);
    }

    @Override
    protected JComponent build() {
        // Label, gap, field columns; the builder is kept so rows can be shown or hidden later.
        FormBuilder b = formBuilder = new FormBuilder("$label, $lcgap, $field").usePreciseLayout();
        b.compositeFieldSpan(2, supplierLabel, 5, openSupplierButton);
        b.gapRow();
        b.complexField(label("invoiceNum"), Swing.setWidth(number, 120),
                label("dated"), date,
                b.GLUE,
                b.conditional(canChangeState(), stateButton),
                0, stateLabel);
        b.field(label("legalEntity"), legalEntity);
        b.separator();
        b.complexField(label("amount"), amount,
                Swing.setWidth(curr, Swing.scaleByFontSize(50)),
                20,
                lowlight(equalSignLabel),
                lowlight(equiv),
                Swing.setWidth(lowlight(equivCurr), Swing.scaleByFontSize(50)));
        b.complexField(label("dueDate"), dueDate);
        b.gapRow();
        b.field(label("file"), fileField);
        b.separator();
        b.field(label("confirmationNumber"), confirmationNumber);
        b.complexField(label("order"), orderRefButton, orderInfo);
        b.field(label("comment"), comment);
        // Billed invoices get the payment entry rows, Paid ones get the paid date and document
        // link, and other states get neither.
        if (state == Invoice.State.Billed) {
            b.separator(Dict.$("paymentRegistration"));
            OptDate today = OptDate.today();
            // On a weekend only the Friday shortcut shows, on Monday today and Friday show, and on
            // Tuesday to Friday today and yesterday show.
            b.complexField(label("paymentDate"), paymentDate, b.UNRELATED_GAP,
                    b.conditional(!today.isWeekend(), paidToday),
                    b.conditional(today.isWeekend() || today.isMonday(), paidOnFriday),
                    b.conditional(!today.isWeekend() && !today.isMonday(), paidYesterday));
            b.complexField(label("paymentForm"), paymentForm, b.UNRELATED_GAP,
                    paymentOrderNumberLabel, paymentOrderNumber);
            b.gapRow();
            b.nextColumn();
            b.compositeField(proceedPayment);
        } else if (state == Invoice.State.Paid){
            b.separator();
            b.complexField(label("paid"),
                    paymentDateLabel,
                    paymentRefButton);
        }
        b.separator();
        b.panel(
                infoLabel(), b.GLUE,
                saveButton(), cancelButton()
        );
        return form = b.getPanel();
    }

    @Override
    protected void init() {
        dueDate.width(80);
        paymentDate.width(80);
        paymentForm.width(80);
        // Equivalent fields stay hidden until putData finds a foreign equivalent currency.
        equiv.setVisible(false);
        equivCurr.setVisible(false);

        // Adds a show-in-explorer entry after a separator in the file field menu.
        fileField.insertSeparator();
        fileField.insertItem(Swing.menuItem(Dict.$("showFileInExplorer"), this::showFileInExplorer));
    }

    @Override
    protected void initAfterBuild() {
        // Matches row visibility to the state; paymentDocumentCancelled flips these same rows
        // later.
        formBuilder.setRowVisibleWithComponent(paymentDate, state == Invoice.State.Billed);
        formBuilder.setRowVisibleWithComponent(paymentRefButton, state == Invoice.State.Paid);
        // Only the first dropped file is used; it goes through the same path as a chosen file, and
        // its name is shown in the field.
        new FileDrop(form, ImmutableSet.copyOf(EXTS), true, r -> {
            if (r.size() > 0) {
                onSelectFile().accept(Optional.of(r.get(0)));
                fileField.setFilename(r.get(0).getName());
            }
        });
    }

    /**
     * Carries the lists read by loadLists over to loadedLists.
     */
    public static class Loaded {
        public final List<Currency> currencies;
        public final List<LegalEntityBase> legalEntities;

        public Loaded(List<Currency> currencies, List<LegalEntityBase> legalEntities) {
            this.currencies = currencies;
            this.legalEntities = legalEntities;
        }
    }

    @Override
    public void formCreated() {
        resize();
    }

    private boolean canChangeState() {
        return state == Invoice.State.Billed || state == Invoice.State.Cancelled;
    }

    private <T extends JComponent> T lowlight(T component) {
        return Swing.setForeground(component, Colors.GRAY_DARKER);
    }

    @Override
    protected Loaded loadLists(Conn c) throws SQLException {
        List<Currency> currencies = new CurrencyDao().load(c);
        List<LegalEntityBase> legalEntities = new LegalEntityDao.Base().load(c);
        return new Loaded(currencies, legalEntities);
    }

    @Override
    protected void loadedLists(Loaded lists) {
        // Both currency combos get the same currency list.
        curr.addAll(lists.currencies);
        equivCurr.addAll(lists.currencies);
        legalEntity.addAll(lists.legalEntities);
    }

    @Override
    protected SupplierInvoice getData() {
        // When the equivalent is hidden, amount and currency are stored again as the equivalent; a
        // newly selected local file's name wins over the stored filename.
        return new SupplierInvoice(
                id(),
                number.text(),
                date.getOptDate(),
                state,
                author,
                legalEntity.getSelected(),
                dueDate.getOptDate(),
                supplier,
                service,
                amount.getMoney(),
                curr.getSelected(),
                equiv.isVisible() ? equiv.getMoney() : amount.getMoney(),
                equiv.isVisible() ? equivCurr.getSelected() : curr.getSelected(),
                order,
                comment.text(),
                bankAccountTransaction,
                paymentDocumentId,
                paymentForm.getSelected(),
                paymentDate.getOptDate(),
                selectedFile.map(File::getName).orElse(filename),
                selectedFile
        );
    }

    @Override
    protected void putBaseData(BaseSupplierInvoice base) {
        number.setText(base.number);
        // An absent date leaves the date field as it was.
        base.date.ifPresent(date -> this.date.setLocalDate(date));
        state = base.state;
        updateStateLabel();
    }

    private void updateStateLabel() {
        // Billed and any state not listed stay black.
        Color color = Color.BLACK;
        switch(state) {
            case Paid:
                color = Colors.DARK_GREEN;
                break;
            case PartiallyPaid:
                color = Colors.GREEN;
                break;
            case Cancelled:
                color = Colors.GRAY;
        }
        stateLabel.setText(state.toString());
        stateLabel.setForeground(color);
    }

    @Override
    protected void putData(SupplierInvoice data) {
        // Base data goes first so state and its label are set before the rest.
        putBaseData(data);
        author = data.author;
        legalEntity.setSelected(data.legalEntity);
        supplier = data.supplier;
        supplierLabel.setText(data.supplier.name);
        amount.setValue(data.amount);
        curr.setSelected(data.curr);
        // An absent due date leaves the field as it was.
        data.dueDate.ifPresent(dueDate::setLocalDate);
        comment.setText(data.comment);
        order = data.order;
        service = data.service;
        buildConfNumber(confirmationNumber, data.order);
        equiv.setValue(data.equivAmount);
        equivCurr.setSelected(data.equivCurr);
        orderRefButton.setText(data.order.number());
        outputOrderInfo(data.order.info);
        Currency nationalCurrency = Configuration.getNationalCurrency();
        // Compared by currency id: an equivalent in the national currency keeps the equivalent
        // fields hidden, a foreign one shows them.
        boolean foreignEquiv = data.equivCurr.getId() != nationalCurrency.getId();
        equalSignLabel.setVisible(foreignEquiv);
        equiv.setVisible(foreignEquiv);
        equivCurr.setVisible(foreignEquiv);

        // The payment date goes both to the editable field and to the read-only paid label.
        data.paymentDate.ifPresent(date -> {
            paymentDate.setLocalDate(date);
            paymentDateLabel.setText(DateUtils.format(date));
        });

        paymentDocumentId = data.paymentDocumentId;
        paymentMethod = data.paymentMethod;
        bankAccountTransaction = data.bankAccountTransaction;

        // A payment document takes precedence over a bank transaction; for a transaction the paid
        // label shows the transaction date, replacing the date set above.
        if (paymentDocumentId != 0) {
            String docName = paymentMethod == PaymentForm.Cash ? Dict.$("cashOut") :
                    Dict.$("accountWithdrawl");
            paymentRefButton.setText(
                    String.format("%s №%d", docName, paymentDocumentId));
        } else if (bankAccountTransaction.isPresent()) {
            TransactionInfo info = bankAccountTransaction.get();
            String docName = String.format("%s № %s %s %s",
                    Dict.$("paymentOrder"),
                    info.paymentOrderNumber,
                    Dict.$("dated"),
                    DateUtils.format(info.paymentOrderDate));
            paymentRefButton.setText(docName);
            paymentDateLabel.setText(DateUtils.format(info.date));
        }

        filename = data.filename;
        fileField.setFilename(filename);
    }

    private void outputOrderInfo(BilledOrder.Info info) {
        // When the order info is empty the label is left untouched.
        if (info.notEmpty()) {
            StyledLabelConfig config = StyledLabelConfig.start();
            String dateString = info.tourStart.formatShortYear();
            config.appendGrayed("(");
            config.append(dateString);
            config.appendSep(", ", info.countries);
            config.appendSep(", ", info.firstTourist);
            config.appendGrayed(")");
            config.applyTo(orderInfo);
        }
    }

    private void buildConfNumber(MyStyledLabel label, BilledOrder order) {
        StyledLabelConfig config = StyledLabelConfig.start();
        // Shows "?" when there is no confirmation number; the date part is added only when a
        // confirmation date exists.
        config.appendBold(order.info.confirmationNumber.isEmpty() ? "?" :
        order.info.confirmationNumber);
        order.info.confirmationDate.ifPresent(date -> {
            config.append(" ").append(Dict.$("dated")).append(" ");
            config.appendBold(order.info.confirmationDate.formatShortYear());
        });
        config.applyTo(label);
    }

    @Override
    protected SupplierInvoiceDao dao() {
        return new SupplierInvoiceDao();
    }

    @Override
    protected List<RequiredField> required() {
        // Which amount is mandatory follows the equivalent field's visibility, so a new invoice,
        // whose equivalent stays hidden, requires the plain amount.
        if (hasEquiv()) {
            return ImmutableList.of(
                    req(number, Dict.$("number")),
                    req(date, Dict.$("date")),
                    req(equiv, Dict.$("equiv"))
            );
        } else {
            return ImmutableList.of(
                    req(number, Dict.$("number")),
                    req(date, Dict.$("date")),
                    req(amount, Dict.$("amount"))
            );
        }
    }

    private boolean hasEquiv() {
        return equiv.isVisible();
    }

    @Override
    protected List<JComponent> controls() {
        return ImmutableList.of(number, date, dueDate, comment);
    }

    @Override
    protected void initNew() {
        // A new invoice has no saved state yet, so state label and button are hidden.
        stateLabel.setVisible(false);
        stateButton.setVisible(false);
    }

    @Override
    protected boolean canSave() {
        // The same feature check also gates payment registration.
        return features(TourfxFeature.Invoice);
    }

    private void openSupplier() {
        FormManager.open("contractors", supplier.id, this);
    }

    private void openOrder() {
        FormManager.open("traveler_order", order.getId());
    }

    /**
     * Annulling saves and closes immediately; restore only resets the state and reopens editing
     * without saving.
     */
    private void cancel() {
        state = Invoice.State.Cancelled;
        saveAndClose();
    }

    private void restore() {
        state = Invoice.State.Billed;
        updateStateLabel();
        setEditMode(true);
    }

    private void showStateMenu() {
        JMenuItem item = null;
        // Cancelled invoices can be restored and billed ones annulled; other states show no menu.
        if (state == Invoice.State.Cancelled) {
            item = Swing.menuItem(Dict.$("restore"), this::restore);
        } else if (state == Invoice.State.Billed){
            item = Swing.menuItem(Dict.$("annul"), this::cancel);
        }
        if (item != null) {
            // The popup opens just under the state button.
            Swing.popupMenu(item).show(stateButton, 0, stateButton.getHeight() - 1);
        }
    }

    private void proceedPayment() {
        // Only the first missing field, payment date then amount, is marked pale red, and a
        // listener clears the mark once it is filled; nothing is created in that case.
        if (!canSave()) {
            return;
        } else if (paymentDate.isClear()) {
            paymentDate.setBackground(Colors.PALE_RED);
            paymentDate.onChange(() -> paymentDate.setBackground(paymentDate.isClear() ? Colors.PALE_RED : Color.WHITE));
        } else if (amount.isUndefined()) {
            amount.setBackground(Colors.PALE_RED);
            amount.onValueChange(a -> amount.setBackground(amount.isUndefined() ? Colors.PALE_RED : Color.WHITE));
        } else if (id() == 0) {
            storeAndThen(id -> createPaymentDocumentAndClose());
        } else {
            createPaymentDocumentAndClose();
        }
    }

    private void createPaymentDocumentAndClose() {
        try {
            SupplierInvoice data = getData();
            // Cash creates a cash document; any other form creates a bank document with the typed
            // payment order number.
            if (paymentForm.getSelected() == PaymentForm.Cash) {
                paymentDocumentId = dao().createRko(data, conn());
            } else {
                String orderNume = paymentOrderNumber.text();
                paymentDocumentId = dao().createSettlementAccountOff(data, orderNume, conn());
            }
            // State is set to Paid before saveAndClose so the save stores it; on SQLException the
            // state stays unchanged and the error is logged and shown.
            state = Invoice.State.Paid;
            saveAndClose();
        } catch(SQLException e) {
            Log.write(e);
            Messenger.error(Dict.$("error.createPaymentDocument"), this);
        }
    }

    private void openPaymentDocument() {
        if (paymentDocumentId != 0) {
            // The form to open is chosen by the loaded payment method; without a document id the
            // linked bank transaction is opened, if there is one.
            FormManager.open(paymentMethod == PaymentForm.Cash ? "rko" : "settlement_account_off",
                    paymentDocumentId, this);
        } else {
            bankAccountTransaction.ifPresent(in -> FormManager.open("bank_account_transaction", in.id, this));
        }
    }

    private void paidToday() {
        // Quick shortcuts that fill the payment date; which of them are visible is decided in
        // build.
        paymentDate.setDate(Date.today());
    }

    private void paidYesterday() {
        paymentDate.setDate(Date.yesterday());
    }

    private void paidOnFriday() {
        paymentDate.setDate(Date.lastFriday());
    }

    private void openFile() {
        // A local file opens directly, a stored file is downloaded first, and with neither nothing
        // happens.
        if (selectedFile.isPresent()) {
            AppStarter.openDefault(selectedFile.get());
        } else if (!filename.isEmpty()) {
            downloadFile(AppStarter::openDefault);
        }
    }

    private void showFileInExplorer() {
        // Shows the selected local file, or downloads the stored one and then shows it.
        Match.match(selectedFile)
                .some(this::showFileInExplorer)
                .none(() -> downloadFile(this::showFileInExplorer));
    }

    private void showFileInExplorer(File file) {
        try {
            SystemUtils.openExplorer(file);
        } catch (IOException e) {
            // A failure to open the explorer is only logged.
            Log.write(e);
        }
    }

    private void downloadFile(Consumer<File> consumer) {
        // Fetches the stored file by invoice id and filename through exec and hands it to the
        // consumer.
        exec(() -> SupplierInvoiceDao.download(id(), filename, conn()), consumer);
    }

    private Consumer<Optional<File>> onSelectFile() {
        // An empty selection clears the filename; a chosen file sets it and starts extracting
        // invoice data from it.
        return s -> {
            this.selectedFile = s;
            Match.match(s)
                    .some(file -> {
                        this.filename = file.getName();
                        extractDataFromInvoiceFile(file);
                    })
                    .none(() -> this.filename = "");
        };
    }

    private void extractDataFromInvoiceFile(File file) {
        // Extracted values overwrite the typed ones, and any value the extractor did not find
        // clears its field.
        exec(() -> new SupplierInvoiceDataExtractor().extract(file),
                result -> {
                    number.setText(result.number);
                    Match.match(result.date)
                            .some(date -> this.date.setLocalDate(date))
                            .none(() -> date.clear());
                    Match.match(result.dueDate)
                            .some(date -> this.dueDate.setLocalDate(date))
                            .none(() -> dueDate.clear());
                    Match.match(result.amount)
                            .some(sum -> amount.setValue(sum))
                            .none(() -> amount.clear());
                });
    }

    private LastDirStore lastDirStore() {
        // Remembers the parent directory of the chosen file under a local configuration key.
        return new LastDirStore() {
            @Override
            public Optional<File> lastDir() {
                return LocalConfiguration.getStringOpt("supplier-invoice-dir").map(File::new);
            }

            @Override
            public void storeLastDir(File file) {
                LocalConfiguration.storeValue("supplier-invoice-dir", file.getParentFile().getAbsolutePath());
            }
        };
    }

    public static void open(int id, Object base, Conn conn) {
        // The form opens only if the invoice is found, with the given base and the loaded invoice
        // as context.
        tryExec(() ->
            new SupplierInvoiceDao().load(id, conn).ifPresent(invoice ->
                FormManager.open("supplier_invoice", id, FastFormContext.baseContext(base, invoice))
            )
        );
    }

    public boolean hasPaymentDocument(int id) {
        return paymentDocumentId == id;
    }

    /**
     * Resets to the billed layout: payment entry rows shown again, reference row hidden, and the
     * form resized to fit.
     */
    public void paymentDocumentCancelled() {
        paymentDocumentId = 0;
        paymentDate.clear();
        state = Invoice.State.Billed;
        updateStateLabel();
        formBuilder.setRowVisibleWithComponent(paymentDate, true);
        formBuilder.setRowVisibleWithComponent(paymentRefButton, false);
        formBuilder.repaint();
        resize();
    }

    private void updatePaymentFormBoundFields() {
        // The payment order number applies only to bank transfers.
        boolean visible = paymentForm.getSelected() == PaymentForm.BankTransfer;
        paymentOrderNumberLabel.setVisible(visible);
        paymentOrderNumber.setVisible(visible);
    }
}
