/*
 * Edits a single invoice in a Swing form and drives its numbering, payment recording, printing and
 * XML export. Lookup lists come from loadLists and are spread into the comboboxes by loadedLists,
 * while putBaseData and putData copy a stored invoice into the fields. getData reads the fields
 * back into an Invoice for saving, printing and export. The layout built by build depends on state
 * and entryRows, so both must be set before it runs. Save, print and retry logic share
 * generatedNumber, currentOutput and nextNumberChecked.
 */
package financial.invoice;

import base.doc.DocumentNumberControl;
import base.model.PrintTemplateType;
import base.reporting.PrintItem;
import base.reporting.PrintMenu;
import base.reporting.ReportHelper;
import base.reporting.dao.DocumentOutputPathsDao;
import base.reporting.model.PrintDocumentType;
import base.reporting.model.ReportOutput;
import base.templates.Template;
import base.templates.TemplateOps;

import beans.field.CurrencyField;
import beans.field.DateField;
import beans.field.TextField;

import bl.Configuration;
import bl.calc.Processor;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import common.app.App;
import common.base.Currency;
import common.base.Money;
import common.base.StreamUtils;
import common.base.Try;
import common.base.util.FileUtils;
import common.base.util.Pair;
import common.base.util.SystemUtils;
import common.beans.RequiredField;
import common.date.Date;
import common.date.OptDate;
import common.db.Conn;
import common.forms.InfoLabel;
import common.swing.component.MyButton;
import common.swing.component.MyCheckbox;
import common.swing.component.MyFlatButton;
import common.swing.component.MyLabel;
import common.swing.component.MyLinkButton;
import common.swing.component.combobox.MyCombobox;
import beans.field.NumberField;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import core.AppCore;
import core.forms.FastForm;
import core.model.User;
import core.utils.ObjComboboxEnhancer;

import customer.CustomerDao;
import customer.CustomerForm;
import customer.corporate.CorporateCustomerDao;
import customer.corporate.model.BankAccount;
import customer.corporate.model.BaseCorporateCustomer;
import customer.corporate.model.BillingInfo;
import customer.corporate.model.CorporateCustomer;
import customer.corporate.model.CorporateCustomerContract;
import customer.model.BaseCustomer;

import dao.Dao;

import financial.Dict;
import financial.dao.CurrencyDao;
import financial.invoice.model.InvoiceExportSettings;
import financial.model.InvoiceTemplate;
import financial.model.meta.InvoiceTemplateMeta;

import forms.FastFormContext;
import forms.FormClosedEvent;
import forms.FormListener;
import forms.FormManager;
import forms.OpenedFormListener;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

import order.model.BilledOrder;
import order.output.OrderDatasourceLoader;

import report.WordReportBuilder;
import report.model.BasicDatasource;
import report.model.Datasource;
import report.model.TableDatasource;

import tourism.conf.numerator.Numerator;
import tourism.dao.LegalEntityDao;
import tourism.dao.OfficeDao;
import tourism.dao.UserDao;
import tourism.model.LegalEntity;
import tourism.model.LegalEntityBase;
import tourism.model.Office;

import util.Log;
import util.Messenger;
import util.sql.SqlUpdate;

/**
 * Form type parameters: BaseInvoice is the light record opened first, Invoice is the full record
 * being edited, and Loaded carries the lookup lists read alongside it.
 */
public class InvoiceForm extends FastForm.WithBase<BaseInvoice, Invoice, InvoiceForm.Loaded>
	implements OpenedFormListener, ReportHelper, FormListener {

	/**
	 * Holds every lookup list read in one pass by loadLists, so that loadedLists can fill the
	 * comboboxes and payment bar in one step.
	 */
	public static class Loaded {
		public final List<Currency> currencies;
		public final List<Template> templates;
		public final List<LegalEntity> legalEntities;
		public final List<InvoicePaymentDoc> paymentDocuments;
		public final List<InvoiceTemplate> invoiceTemplates;
		public final InvoiceExportSettings exportSettings;

		public Loaded(List<Currency> currencies
				, List<Template> templates
				, List<LegalEntity> legalEntities
				, List<InvoicePaymentDoc> paymentDocuments
				, List<InvoiceTemplate> invoiceTemplates
				, InvoiceExportSettings exportSettings) {
			this.currencies = currencies;
			this.templates = templates;
			this.legalEntities = legalEntities;
			this.paymentDocuments = paymentDocuments;
			this.invoiceTemplates = invoiceTemplates;
			this.exportSettings = exportSettings;
		}
	}

	TextField number = TextField.create();
	DateField date = DateField.create();
	DateField dueDate = DateField.create();
	MyLabel stateLabel = MyLabel.create().bold();
	JButton stateButton = Swing.lookupFlatButton(this::showStateMenu);
	/**
	 * The "?" caption is replaced in putData with the traveler order number.
	 */
	JButton orderRefButton = Swing.linkButton("?", this::openOrder);
	MyCombobox<LegalEntity> legalEntity = MyCombobox.create();	
	TextField buyer = TextField.create();
	TextField address = TextField.create().ru();
	TextField inn = TextField.create();
	TextField kpp = TextField.create();
	TextField ogrn = TextField.create();
	TextField settlementAccount = TextField.create();
	TextField bank = TextField.create().ru();
	TextField correspondentAccount = TextField.create();
	TextField bik = TextField.create();
	/**
	 * Kept as a field because bikLabelContainer gives the BIK label the same width as this one, so
	 * the two short account fields line up in one column.
	 */
	MyLabel correspondentAccountLabel = label("correspondentAccount");
	MyLabel bikLabel = label("bik");
	TextField description = TextField.create().ru();
	TextField paymentPurpose = TextField.create().ru();
	MyCombobox<InvoiceTemplate> invoiceTemplate = MyCombobox.create();
	CurrencyField amount = CurrencyField.create();
	CurrencyField equiv = CurrencyField.create();
	MyCombobox<Currency> curr = MyCombobox.<Currency>create().width(50);
	MyCombobox<Currency> equivCurr = MyCombobox.<Currency>create().width(50);
	MyLabel equalSignLabel = MyLabel.create("=");
	CurrencyField vat = CurrencyField.create();
	/**
	 * Starts with the NoVat label so that it agrees with the default vatType until selectVatType
	 * changes both.
	 */
	MyLabel vatTypeLabel = MyLabel.create(VatType.NoVat.label);
	JButton vatTypeSelectorButton = Swing.lookupFlatButton(this::showVatTypeMenu);
	TextField comment = TextField.create().ru();
	NumberField quantity = NumberField.create();
	MyCombobox<InvoiceEntry.Unit> unit = MyCombobox.of(InvoiceEntry.Unit.values());
	DateField paymentDate = new DateField();
	JButton proceedPayment = Swing.button(Dict.$("proceedPayment"), this::proceedPayment);
	MyCheckbox partialPayment = MyCheckbox.create(Dict.$("partialPayment"));
	MyLabel paymentAmountLabel = MyLabel.create(Dict.$("paymentAmount"));
	CurrencyField paymentAmount = new CurrencyField();
	MyLabel paymentCurr = MyLabel.create("-");
	MyLabel paymentEqualSignLabel = MyLabel.create("=").grayed();
	CurrencyField paymentEquiv = CurrencyField.create();
	MyLabel paymentEquivCurr = MyLabel.create("-").grayed();
	JButton openCustomerButton = Swing.button(Dict.$("card"), this::openCustomer);
	PrintMenu printMenu = new PrintMenu(this::printItems, this::printActions, this::isPdfOnly);
	MyButton exportButton = MyButton.button(Dict.$("export"), this::export);
	MyLabel discountLabel = label("discount").grayed();
	CurrencyField discount = CurrencyField.create();
	MyLabel discountCurr = MyLabel.create().grayed();
	MyLabel total = MyLabel.create().bold();
	/**
	 * Hidden in init and filled by DocumentNumberControl only when generateNumber cannot produce a
	 * number.
	 */
	public final JPanel numberGenErrorPanel = new JPanel();

	/**
	 * Chooses which blocks build lays out and which item the state menu offers; changed by cancel,
	 * restore and the payment actions.
	 */
	private Invoice.State state = Invoice.State.Billed;
	private User author = User.NONE;
	private Optional<BaseCorporateCustomer> corporateCustomer = Optional.empty();
	private Optional<CorporateCustomerContract> corporateCustomerContract = Optional.empty();
	private Optional<BaseCustomer> customer = Optional.empty();
	/**
	 * Supplies tour and order values to the service and payment-purpose templates and to the print
	 * datasource; it stays the empty order until putData runs.
	 */
	private BilledOrder order = BilledOrder.empty();
	private InvoiceExportSettings exportSettings = InvoiceExportSettings.DEFAULT;
	private Numerator numerator;
	/**
	 * Last number produced by the numerator. stored compares it with the saved number to decide
	 * whether to advance the counter, and handleStoreAsyncFailure compares it to decide whether a
	 * duplicate may be renumbered automatically.
	 */
	private String generatedNumber = "";
	private List<Template> printTemplates = Collections.emptyList();
	private VatType vatType = VatType.NoVat;
	/**
	 * Read by build, so it must be set before the layout is built for the VAT row to appear.
	 */
	public boolean vatSupported;
	/**
	 * Remembers the last print request so it can be replayed once a duplicate number has been
	 * regenerated.
	 */
	private Optional<InvoiceOutput> currentOutput = Optional.empty();
	/**
	 * Empty means the single-service layout; otherwise holds one row per stored entry, created in
	 * putBaseData.
	 */
	private List<EntryRow> entryRows = Collections.emptyList();
	private FormBuilder formBuilder;
	private MyLabel paymentsLabel = label("payments");
	private ComponentBar paymentsBar = new ComponentBar(MyFlatButton.flatButton(" "));
	/**
	 * Fallback purpose template used when no invoice template is selected; set only by initNew.
	 */
	private String paymentPurposeTemplate = "";
	/**
	 * Allows the automatic renumber-and-retry after a duplicate number at most once per form.
	 */
	private boolean nextNumberChecked;

	/**
	 * Carries the recalculated state and payment list from the background query to the UI callback
	 * in updateAfterPaymentDocumentChanged.
	 */
	private static class StateAndPayments {
		public final Invoice.State state;
		public final List<InvoicePaymentDoc> payments;

		public StateAndPayments(Invoice.State state, List<InvoicePaymentDoc> payments) {
			this.state = state;
			this.payments = payments;
		}
	}

	/**
	 * Pairs a template path with its output target so that a print can be repeated after a failed
	 * save.
	 */
	private static class InvoiceOutput {
		public final String templatePath;
		public final ReportOutput output;

		public InvoiceOutput(String templatePath, ReportOutput output) {
			this.templatePath = templatePath;
			this.output = output;
		}
	}

	@Override
	public int getMinWidth() {
		return 560;
	}

	@Override
	protected JComponent build() {		
		// The column spec gives each row a label, a gap and a field; the instance is kept because
		// togglePartialPayment and updateAfterPaymentDocumentChanged change the layout later.
		FormBuilder b = formBuilder = new FormBuilder("$label, $lcgap, $field");
		// The state button is added only if canChangeState holds when the form is built; states
		// changed later do not add or remove it.
		b.complexField(label("invoiceNum"), number.width(120), label("dated"), date, 
				FormBuilder.GLUE, FormBuilder.conditional(canChangeState(), stateButton), 4, stateLabel);
		b.setRowGap("2px");
		b.field(numberGenErrorPanel, 2);
		b.setRowGap("6px");
		b.field(label("legalEntity"), legalEntity);
		b.separator();		
		b.field(label("buyer"), buyer);
		b.field(label("address"), address);
		b.complexField(label("inn"), FormBuilder.grow(inn), FormBuilder.UNRELATED_GAP, label("kpp"), FormBuilder.grow(kpp),
				label("ogrn"), FormBuilder.grow(ogrn));
		
		b.gapRow();
		b.complexField(label("settlementAccount"), FormBuilder.grow(settlementAccount), correspondentAccountLabel, 
				correspondentAccount.width(120));
		b.complexField(label("bank"), FormBuilder.grow(bank), bikLabelContainer(), bik.width(120));
		
		b.separator();
		// Without entry rows the invoice is a single service whose amount is typed by hand; with
		// rows the amount is their sum less the discount, shown in total.
		if (entryRows.isEmpty()) {
			// распределение элементов ввода для режима без строк услуг
			b.field(label("service"), description);
			b.complexField(label("quantity"), quantity, unit);
			
			b.setRowGap("10px");
			b.field(label("paymentPurpose"), paymentPurpose);
			b.complexField(label("amountToPay"), amount, curr.width(50), 20, lowlight(equalSignLabel), lowlight(equiv), 
					lowlight(equivCurr.width(50)), 20, discountLabel, discount, 4, discountCurr);
			// The VAT rate row appears only when vatSupported was set before build.
			if (vatSupported)
				b.complexField(ComponentBar.of(vatTypeSelectorButton, 3, vatTypeLabel), vat, MyLabel.create("%"));
		} else {
			// Entry rows scroll inside the form, and the discount and running total sit in one row
			// beneath them.
			JScrollPane pane = Swing.createScrollPane(buildEntryRows());
			pane.setBorder(BorderFactory.createEmptyBorder());
			b.panel(pane);
			b.compositeFieldSpan(2, FormBuilder.GLUE, discountLabel, discount.width(91),
					FormBuilder.UNRELATED_GAP, label("total"), total, 3);
			b.field(label("paymentPurpose"), paymentPurpose);
		}
		
		b.separator();		
		b.field(label("template"), invoiceTemplate);
		b.complexField(label("dueDate"), dueDate, 20, orderRefButton);				
		b.field(label("comment"), comment);		
		
		// блок "Платеж"
		if ((state == Invoice.State.Billed || state == Invoice.State.PartiallyPaid) && id() != 0) {
			b.separator();
			b.setRowGap("3px");							
			b.nextColumn();
			b.field(ComponentBar.bar(getDateShortcuts().toArray()));			
			b.firstColumn();
			
			b.setRowGap("3px");
			b.complexField(label("paymentDate"), paymentDate, FormBuilder.UNRELATED_GAP, proceedPayment, FormBuilder.GLUE,
					partialPayment);			
			// For PartiallyPaid the amount row is laid out at once, because putBaseData ticks and
			// hides the partial checkbox; for Billed, togglePartialPayment inserts the same row on
			// demand.
			if (state == Invoice.State.PartiallyPaid)
				b.complexField(paymentAmountLabel, paymentAmount, 5, paymentCurr, 10, 
					lowlight(paymentEqualSignLabel), lowlight(paymentEquiv), lowlight(paymentEquivCurr));								
		}
		
		// Оплаты
		if (state == Invoice.State.Paid || state == Invoice.State.PartiallyPaid) {
			if (state == Invoice.State.Paid) {
				b.separator();
				b.setRowGap("5px");
			}
			b.complexField(paymentsLabel, paymentsBar);
			b.setRowGap("6px");
		}
		
		b.separator();
		b.panel(exportButton, FormBuilder.GLUE, printMenu.button(), FormBuilder.UNRELATED_GAP, saveButton(), cancelButton());
		return b.getPanel();
	}

	private ComponentBar bikLabelContainer() {
		// Glue pushes the BIK label to the right edge of a bar as wide as the correspondent
		// account label, so both labels end at the same x position.
		var bar = ComponentBar.of(FormBuilder.GLUE, bikLabel);
		Swing.setTheSameWidths(correspondentAccountLabel, bar);
		return bar;
	}

	private JPanel buildEntryRows() {
		// Columns are row number, a growing name, a 55px unit, quantity and an 80px amount, each
		// separated by a gap.
		FormBuilder b = new FormBuilder("pref, $lcgap, fill:100dlu:grow, $lcgap, 55px, $lcgap, pref, $lcgap, 80px")
			.useEmptyBorder();
		// The empty first cell sits above the row-number column so the headers line up with the
		// name, unit, quantity and amount fields.
		b.row(FormBuilder.__, label("service"), label("unitAbbr"), label("quantityAbbr"), label("amount"));		
		for (EntryRow r : entryRows) {
			b.row(r.number, r.name, r.unit, r.quantity, r.amount);
		}
		return b.getPanel();
	}

	@Override public void formCreated() {
		resize();
	}

	private boolean canChangeState() {
		// Matches showStateMenu, which offers an item only in these two states: annul from Billed,
		// restore from Cancelled.
		return state == Invoice.State.Billed || state == Invoice.State.Cancelled;
	}

	private <T extends JComponent> T lowlight(T component) {
		return Swing.setForeground(component, Colors.GRAY_DARKER);
	}

	@Override
	protected void init() {
		numberGenErrorPanel.setVisible(false);
		Swing.installInlineButton(openCustomerButton, buyer);
		// Any failure while reading or creating the stored numerator falls back to the in-memory
		// default, so generateNumber always has a numerator to call.
		numerator = Try.of(this::getInvoiceNumerator).getOrElse(Numerator.getDefault("invoice"));
		numerator.setDateField("date");

		// The preferred width of the amount field is reused for both date fields so they line up
		// in one column.
		int h = amount.getPreferredSize().width;
		paymentDate.width(h);
		dueDate.width(h);
		curr.onSelectionChange(this::onCurrChange);
		// Mirrors the equivalent currency code into the payment-equivalent label, just as
		// onCurrChange mirrors the main currency.
		equivCurr.onSelectionChange(c -> paymentEquivCurr.setText(c.code));

		exportButton.setRightClickMenu(openSettingsItem());
		discount.onValueChange(x -> updateTotal());
		ObjComboboxEnhancer.enhance(invoiceTemplate, InvoiceTemplateMeta.INVOICE_TEMPLATE, App.conf(), this::conn);
	}

	/** Подставляет информацию из шаблона при выборе шаблона. */
	private void updateTemplatedValues(InvoiceTemplate template) {
		// Both fields are overwritten, so anything typed into the description or purpose before
		// switching template is replaced.
		updateServiceDescription(template);
		updatePaymentPurpose(template.purposeTemplate);
	}

	private Map<String, Object> updateServiceDescription(InvoiceTemplate template) {
		// "Страны" and "Страна" both map to the same countries value, and "Дата" and "ДатаЗаявки"
		// both map to the order date, so a template may use either name.
		Map<String, Object> data = Maps.newHashMap();
		data.put("Номер", order.number());
		data.put("Дата", order.date.orNull());
		data.put("НачалоТура", order.info.tourStart.orNull());
		data.put("КонецТура", order.info.tourEnd);
		data.put("Страны", order.info.countries);
		data.put("Страна", order.info.countries);
		data.put("ПервыйТурист", order.info.firstTourist);
		data.put("КоличествоТуристов", order.info.numTourists);
		data.put("ДатаЗаявки", order.date.orNull());				
		String text = Processor.calculate(template.serviceTemplate, data);
		description.setText(text);
		// Moves the caret back to the start so that a long generated text shows its beginning
		// rather than its end.
		description.setCaretPosition(0);
		return data;
	}

	private void updatePaymentPurpose(String template) {
		String text = Processor.calculate(template, getPaymentPurposeData());
		paymentPurpose.setText(text);
		paymentPurpose.setCaretPosition(0);
	}

	/**
	 * Формирует данные для подстановки в шаблон назначения платежа.
	 * 
	 * @return данные для подстановки
	 */
	private Map<String, Object> getPaymentPurposeData() {
		// Unlike the service data this map also holds the invoice number and date taken from the
		// fields, which is why the listeners set up in loaded recompute the purpose when either
		// field changes.
		Map<String, Object> data = Maps.newHashMap();
		data.put("НомерЗаявки", order.number());
		data.put("ДатаЗаявки", order.date.orNull());
		data.put("НачалоТура", order.info.tourStart.orNull());
		data.put("КонецТура", order.info.tourEnd);
		data.put("Страна", order.info.countries);	
		data.put("ПервыйТурист", order.info.firstTourist);
		data.put("КоличествоТуристов", order.info.numTourists);				
		data.put("НомерСчета", number.text());				
		data.put("ДатаСчета", date.getOptDate().orNull());
		return data;
	}

	private void onCurrChange(Currency c) {
		// The payment amount and the discount are always in the invoice currency, so both labels
		// follow the selected code.
		paymentCurr.setText(c.code);
		discountCurr.setText(c.code);
	}

	/** Возвращает нумератор для счета. Если нумератора нет, сохраняет нумератор по умолчанию в numerators. */
	private Numerator getInvoiceNumerator() throws SQLException {
		// When no numerator row exists, a default row is inserted with counter 0 and today as the
		// reset date, then read back; if the read still returns nothing, the in-memory default is
		// used.
		Optional<Numerator> n = Numerator.get("invoice", conn());
		if (n.isPresent())
			return n.get();
		Numerator def = Numerator.getDefault("invoice");
		SqlUpdate insert = new SqlUpdate("numerators", conn());
		insert.set("object", "invoice");
		insert.set("mode", def.mode);
		insert.set("pattern", def.pattern);
		insert.set("last_counter_value", 0);
		insert.set("counter_reset", def.reset);
		insert.set("counter_reset_date", Date.today());
		insert.set("manual", false);
		insert.insert();
		return Numerator.get("invoice", conn()).orElse(def);
	}

	@Override
	protected Loaded loadLists(Conn db) throws SQLException {		
		// Hidden print templates are dropped so they never appear in the print menu.
		TemplateOps ops = new TemplateOps(() -> db, InfoLabel.from(messenger));
		List<Template> templates = ops.getTemplates(PrintTemplateType.Invoice).stream()
				.filter(t -> !t.hidden).collect(Collectors.toList());
		List<Currency> cs = new CurrencyDao().load(db);						
		List<LegalEntity> entities = new LegalEntityDao().load(db);
		// Payments are looked up by id(), which is 0 for a new invoice.
		List<InvoicePaymentDoc> payments = new InvoiceDao().loadPayments(id(), db);
		// When no export settings are stored, the default settings are used.
		InvoiceExportSettings exportSettings = new InvoiceExportSettingsDao().loadCurrent(conn())
				.orElse(InvoiceExportSettings.DEFAULT);
		List<InvoiceTemplate> invoiceTemplates = App.dao(InvoiceTemplateMeta.INVOICE_TEMPLATE).loadAll(db);
		return new Loaded(cs, templates, entities, payments, invoiceTemplates, exportSettings);
	}

	@Override protected void loaded(Optional<Invoice> data) {
		// From this point each edit of the number or date re-renders the payment purpose from the
		// current template, replacing any hand-written purpose.
		number.onChange(n -> updatePaymentPurpose(getPaymentPurposeTemplate()));
		date.onChange(() -> updatePaymentPurpose(getPaymentPurposeTemplate()));
	}

	private String getPaymentPurposeTemplate() {
		// A selected invoice template wins; otherwise the configured or built-in template from
		// initNew is used.
		return invoiceTemplate.selected().map(t -> t.purposeTemplate).orElse(paymentPurposeTemplate);
	}

	private String defaultIfEmpty(String value, String defaultValue) {
		return Strings.isNullOrEmpty(value) ? defaultValue : value;
	}

	@Override
	protected void loadedLists(Loaded lists) {
		// Kept for printItems, which narrows this list to the selected invoice template's print
		// template.
		this.printTemplates = lists.templates;
		this.curr.addAll(lists.currencies);
		this.equivCurr.addAll(lists.currencies);
		this.legalEntity.addAll(lists.legalEntities);
		this.invoiceTemplate.addAll(lists.invoiceTemplates);
		// From here on, choosing an invoice template rewrites the description and purpose through
		// updateTemplatedValues.
		invoiceTemplate.onSelectionChange(this::updateTemplatedValues);
		displayPayments(lists.paymentDocuments);
		this.exportSettings = lists.exportSettings;		
	}

	private List<InvoiceEntry> getEntries() {
		// A row is kept if it has either a name or a non-zero amount: an unnamed row with amount 0
		// is dropped, while a named row with amount 0 is kept.
		return entryRows.stream().map(EntryRow::getData)
				.filter(r -> !r.amount.isZero() || !r.name.isEmpty())
				.collect(Collectors.toList());
	}

	@Override
	protected Invoice getData() {
		List<InvoiceEntry> entries = getEntries();
		// An empty date becomes today, and numEntries counts only the rows that survive
		// getEntries, so blank rows are not stored or recreated.
		BaseInvoice base = new BaseInvoice(id(), number.text(), date.getLocalDate().orElse(LocalDate.now()), 
				author, state, legalEntity.getSelected(), buyer.text(), 
				order.number, order.id, getAmount(), curr.getSelected(), discount.getMoney(),
				dueDate.getOptDate(), comment.text(), paymentPurpose.text(), entries.size());				
		// The equivalent is taken only when its field is visible; putData hides it when both
		// currencies match, and then the amount and currency are reused. A quantity of 0 is stored
		// as 1.
		return new Invoice(base, corporateCustomer, corporateCustomerContract
				, customer, new BillingInfo(inn.text(), kpp.text(), ogrn.text(), address.text()
				, new BankAccount(settlementAccount.text(), bank.text(), correspondentAccount.text(), bik.text()))
				, order, description.text(), equiv.isVisible() ? equiv.getMoney(): getAmount()
				, equiv.isVisible() ? equivCurr.getSelected(): curr.getSelected(), quantity.getInt() == 0 ? 1 : quantity.getInt()
				, unit.getSelected(), vat.getMoney(), vatType, invoiceTemplate.selected(), entries);			
	}

	private Money getAmount() {
		// In the single-service layout the typed amount is the invoice amount; with entries,
		// calcTotal gives the sum of row amounts minus the discount.
		if (entryRows.isEmpty())
			return amount.getMoney();
		return calcTotal();
	}

	@Override
	protected void putBaseData(BaseInvoice p) {		
		number.setText(p.number);
		date.setLocalDate(p.date);
		this.state = p.state;
		this.author = p.author;
		stateLabel.setText(p.state.toString());
		legalEntity.setSelected(p.legalEntity);
		buyer.setText(p.buyer);		
		amount.setValue(p.amount);
		curr.setSelected(p.curr);
		discount.setValue(p.discount);
		dueDate.setOptDate(p.dueDate);		
		comment.setText(p.comment);
		// Rows are created once, numbered from 1 (numEntries 3 gives rows 1, 2, 3), and later
		// calls keep the existing rows. They must exist before build runs, because build chooses
		// the layout from entryRows.
		if (p.numEntries > 0 && entryRows.isEmpty())
			entryRows = IntStream.range(1, p.numEntries + 1)
					.mapToObj(i -> new EntryRow(i, conn())).collect(Collectors.toList());

		// A partly paid invoice can only take partial payments, so the checkbox is forced on and
		// hidden; in other states, ticking it inserts or removes the amount row.
		if (p.state == Invoice.State.PartiallyPaid) {
			this.partialPayment.setSelected(true);
			this.partialPayment.setVisible(false);
		} else {
			partialPayment.onChange(this::togglePartialPayment);
		}
		updateStateLabel();
	}

	@Override
	protected void putData(Invoice p) {
		// Base fields go first, which also sets state and creates the entry rows that putEntries
		// fills below.
		putBaseData(p.elem());
		this.corporateCustomer = p.corporateCustomer;
		this.corporateCustomerContract = p.corporateCustomerContract;
		this.customer = p.customer;		
		this.order = p.order;
		description.setText(p.description);
		description.setCaretPosition(0);
		paymentPurpose.setText(p.paymentPurpose);
		paymentPurpose.setCaretPosition(0);
		quantity.setInt(p.quantity);
		unit.setSelected(p.unit);
		equiv.setValue(p.equivAmount);
		equivCurr.setSelected(p.equivCurr);
		vat.setValue(p.vat);
		vat.setEnabled(p.vatType != VatType.NoVat);
		selectVatType(p.vatType);
		inn.setText(p.billingInfo.inn);
		kpp.setText(p.billingInfo.kpp);
		ogrn.setText(p.billingInfo.ogrn);
		address.setText(p.billingInfo.address);
		settlementAccount.setText(p.billingInfo.bankAccount.number);
		bank.setText(p.billingInfo.bankAccount.bank);
		correspondentAccount.setText(p.billingInfo.bankAccount.correspondentAccount);
		bik.setText(p.billingInfo.bankAccount.bik);
		orderRefButton.setText(String.format("%s %s", Dict.$("travelerOrder"), p.order.number()));

		// Currencies with the same id need no equivalent, so its fields and the payment-equivalent
		// fields are hidden, and getData then reuses the main amount.
		if (p.equivCurr.getId() == p.curr.getId()) {
			Stream.of(equalSignLabel, equiv, equivCurr, paymentEqualSignLabel, paymentEquiv, paymentEquivCurr)
					.forEach(c -> c.setVisible(false));
		}

		// This selection may fire the template listener registered in loadedLists, which
		// regenerates the description and purpose.
		invoiceTemplate.setSelected(p.template);
		updateDiscountLabel(p.corporateCustomerContract);
		putEntries(p.entries);
	}

	private void updateDiscountLabel(Optional<CorporateCustomerContract> c) {
		c.ifPresent(g -> discountLabel.setText(g.commissionType.abbr()));
	}

	private void putEntries(List<InvoiceEntry> entries) {		
		// Entries and rows are paired by index up to the shorter list, and any extra rows stay
		// blank. Each filled row recomputes the total whenever its amount changes.
		for (int i = 0; i < entryRows.size() && i < entries.size(); i++) {
			InvoiceEntry p = entries.get(i);
			EntryRow r = entryRows.get(i);
			r.putData(p);
			r.amount.onChange(x -> updateTotal());
		}
		updateTotal();
	}

	private void updateStateLabel() {
		// Billed and any state not listed keep black text.
		Color color = Color.BLACK;
		switch (state) {
		case Paid: color = Colors.DARK_GREEN; break;
		case PartiallyPaid: color = Colors.OLIVE_DARKER; break;
		case Cancelled: color = Colors.GRAY; break;
		default: break;
		} 		
		stateLabel.setText(state.toString());
		stateLabel.setForeground(color);
	}

	@Override
	protected Dao<Invoice> dao() {
		return new InvoiceDao();
	}

	@Override
	protected List<RequiredField> required() {
		// Save is refused until number, date and buyer are filled.
		return ImmutableList.of(req(number, Dict.$("number")), req(date, Dict.$("date")), req(buyer, Dict.$("buyer")));
	}

	@Override
	protected List<JComponent> controls() {
		return ImmutableList.of(number, date, dueDate, buyer, address, inn, kpp, ogrn, settlementAccount
				, bank, correspondentAccount, bik, description, paymentPurpose, comment);
	}

	@Override
	protected void initNew() {
		// The number is generated first, so the default purpose rendered below can already include
		// it. The state controls are hidden because a new invoice has no state to change.
		generateNumber();
		stateLabel.setVisible(false);
		stateButton.setVisible(false);
		paymentPurposeTemplate = defaultIfEmpty(Configuration.self().getString("invoice_purpose_template")
				, "Оплата за тур по Счету № [НомерСчета] от [ДатаСчета]");
		updatePaymentPurpose(paymentPurposeTemplate);
	}

	@Override protected void initBeforeFullLoad(BaseInvoice p) {
		// A cancelled invoice opens read-only; restore switches editing back on.
		setEditMode(p.state != Invoice.State.Cancelled);
	}

	@Override protected void setEditMode(boolean on) {
		// Printing is offered only while the form is editable.
		printMenu.setVisible(on);
		super.setEditMode(on);
	}

	public static class DuplicateNumberException extends SQLException {}

	@Override
	protected int storeInDatabase(Invoice p, Conn db) throws SQLException {
		// Running this check before the insert lets handleStoreAsyncFailure recognise a duplicate
		// number by its exception type.
		if (new InvoiceDao().numberExists(p, db))
			throw new DuplicateNumberException();
		return super.storeInDatabase(p, db);
	}

	@Override
	protected void stored(Invoice p, int result, Conn db) throws SQLException {
		// The counter advances only for a new invoice that kept its generated number; a number
		// typed by hand does not use up a counter value.
		if (p.getId() == 0 && !generatedNumber.isEmpty() && generatedNumber.equals(p.number)) 
			InvoiceDao.incrementCounter(db);
	}

	@Override
	protected void handleStoreAsyncFailure(Throwable e, Invoice p) {
		if (e instanceof DuplicateNumberException) {
			// The automatic fix applies once, to an unsaved invoice that still carries the
			// generated number. A fresh number is drawn, then the pending action is repeated: the
			// remembered print if there was one, otherwise save and close.
			if (!nextNumberChecked && id() == 0 && p.number.equals(generatedNumber)) {
				nextNumberChecked = true;
				generateNumber();
				if (currentOutput.isPresent())
					storeAndThen(id -> generateReport(currentOutput.get().templatePath, currentOutput.get().output, getData()));
				else
					saveAndClose();
			} else {
				// Otherwise the form is shown again and the duplicate-number message is posted to
				// the Swing queue after that.
				setVisible(true);
				SwingUtilities.invokeLater(() -> {
					Messenger.error(Dict.$("error.duplicateInvoiceNumber"), this);
				});
			}
		} else {
			super.handleStoreAsyncFailure(e, p);
		}
	}

	private void generateNumber() {
		// A missing invoice date becomes an empty Optional, leaving the choice of date to the
		// numerator.
		var date = Optional.ofNullable(this.date.getDate2());
		Numerator.DocumentNumber gen = numerator.generateForInvoice(date, conn());
		if (gen.isGenerated()) {			
			this.number.setText(gen.number);
			generatedNumber = gen.number;
		} else {
			// The number field keeps its current text, and generatedNumber is not changed.
			DocumentNumberControl.showNumberGenErrors(gen.errors, numberGenErrorPanel, this);
		}
	}	

	private void openCustomer() {
		// A customer and a corporate customer are checked separately, so whichever is set has its
		// card opened.
		customer.ifPresent(c -> CustomerForm.open(c.id, conn()));
		corporateCustomer.ifPresent(c -> FormManager.open("corporate_customers", c.id, this));
	}

	protected List<PrintItem> printItems() {
		List<Template> ts = printTemplates;
		// With an invoice template chosen, only its print template is listed; if none of the
		// loaded templates matches, the full list is shown instead.
		if (invoiceTemplate.isSelected()) {
			var tmpl = invoiceTemplate.getSelected();			
			ts = StreamUtils.filter(ts, t -> t.id == tmpl.printTemplate.getId());
			if (ts.isEmpty()) ts = printTemplates;
		}
		return StreamUtils.map(ts, t -> new PrintItem(t.file.name, t.file.path));
	}

	protected Optional<Consumer<String>> printActions(ReportOutput rep) {
		return Optional.of(t -> generateReport(t, rep));
	}

	private void generateReport(String templatePath, ReportOutput rep) {
		// The request is remembered before saving so that a duplicate-number retry can replay it.
		// The report is built from getData after the save completes.
		this.currentOutput = Optional.of(new InvoiceOutput(templatePath, rep));
		storeAndThen(id -> generateReport(templatePath, rep, getData()));
	}

	private void generateReport(String templatePath, ReportOutput rep, Invoice p) {		
		// Output goes to the invoice document type, which generateReportFile also uses to choose
		// the output folder.
		generateReport(() -> generateReportFile(templatePath, p), rep, PrintDocumentType.Invoices);
	}

	private Optional<File> generateReportFile(String templatePath, Invoice p) throws SQLException, IOException {		
		BasicDatasource params = createDatasource(p);						
		// The template file is checked before the datasource is handed to the Word builder.
		TemplateOps.check(templatePath, conn());

		WordReportBuilder builder = new WordReportBuilder(templatePath, params, conn())
				.useBankCurrencyNames(p.nonResident())
				.useQRCode(count -> genQRCode(p, params, count));
		Optional<File> outDir = DocumentOutputPathsDao.getOutputDir(PrintDocumentType.Invoices, conn());

		return builder.build(outDir).file();
	}

	/** Генерирует QR-код на основании данных платежного документа. */
	private BufferedImage genQRCode(Invoice p, BasicDatasource r, int pageIndex) {
		// Outside the Pro or trial editions no image is returned, so the document gets no QR code.
		// The payee and bank details are read back from the seller values that createDatasource
		// put into the datasource.
		if (!AppCore.isProOrTrial())
			return null;
		String payee = r.getString("Фирма");
		String paymentAccount = r.getString("РасчетныйСчет");
		String paymentBank = r.getString("Банк");
		String bik = r.getString("БИК");
		String corrAccount = r.getString("КоррСчет");
		String purposeCode = r.getString("КПП");
		String payerCode = r.getString("ИНН");
		Money amount = p.amount;

		return new QRCodeGenerator(payee, paymentAccount, paymentBank, bik, corrAccount
				, purposeCode, payerCode, amount, p.paymentPurpose).generate(pageIndex);
	}

	private BasicDatasource createDatasource(Invoice p) throws SQLException {		
		// An invoice without a legal entity (id 0) is printed with the main legal entity; the
		// office is always the main office.
		int legalId = p.legalEntity.id == 0 ? LegalEntityDao.mainLegalEntityId(conn()): p.legalEntity.id;
		int officeId = OfficeDao.mainOfficeId(conn());
		Optional<Office> office = new OfficeDao().load(officeId, conn());
		Optional<LegalEntity> entity = new LegalEntityDao().load(legalId, conn());				
		TableDatasource tourists = OrderDatasourceLoader.getTouristDatasource(this.order.id, conn());
		BasicDatasource d = new BasicDatasource();
		d.setValue("НомерСчета", p.number);
		d.setValue("ДатаСчета", p.date);
		d.setValue("НомерЗаявки", p.order.number());
		d.setValue("ДатаЗаявки", p.order.date.toJavaDate());
		d.setValue("Страна", p.order.info.countries);
		d.setValue("Номер", p.number);
		d.setValue("Дата", p.date);
		d.setValue("Заявка.Номер", p.order.number());
		d.setValue("Заявка.Дата", p.order.date.toJavaDate());
		d.setValue("Заявка.НачалоТура", p.order.info.tourStart.toJavaDate());
		d.setValue("Заявка.КонецТура", p.order.info.tourEnd.toJavaDate());
		d.setValue("Заявка.ПервыйТурист", p.order.info.firstTourist);
		// The tourist count comes from the loaded tourist table rather than from the count stored
		// with the order.
		d.setValue("Заявка.КоличествоТуристов", tourists.getCount());
		d.setValue("Заявка.Страны", p.order.info.countries);
		d.setValue("СрокОплатыДо", p.dueDate.orNull());		
		d.setValue("Менеджер", p.author.name);
		entity.ifPresent(e -> {
			d.setValue("Фирма", e.legalName);
			d.setValue("Директор", e.director);
			d.setValue("ГлавныйБухгалтер", e.chiefAccountant);
			d.setValue("ЮрАдрес", e.legalAddress);
			d.setValue("ИНН", e.inn);
			d.setValue("КПП", e.kpp);
			d.setValue("ОГРН", e.ogrn);
			d.setValue("Банк", e.bank);
			d.setValue("БИК", e.bik);
			d.setValue("РасчетныйСчет", e.settlementAccount);
			d.setValue("КоррСчет", e.bankCorrespondentAccount);
			d.setValue("ИнформацияОПлательщике", e.payerInfo);
		});
		office.ifPresent(o -> {
			d.setValue("Адрес", o.address);
			d.setValue("Город", o.cityName);
			d.setValue("Телефон", o.phone);
			d.setValue("Email", o.email);
		});				

		// покупатель
		d.setValue("Покупатель", p.buyer);		
		d.setValue("Покупатель.ЮрАдрес", p.billingInfo.address);
		d.setValue("Покупатель.ИНН", p.billingInfo.inn);
		d.setValue("Покупатель.КПП", p.billingInfo.kpp);
		d.setValue("Покупатель.ОГРН", p.billingInfo.ogrn);
		d.setValue("Покупатель.Банк", p.billingInfo.bankAccount.bank);
		d.setValue("Покупатель.БИК", p.billingInfo.bankAccount.bik);
		d.setValue("Покупатель.РасчетныйСчет", p.billingInfo.bankAccount.number);
		d.setValue("Покупатель.КоррСчет", p.billingInfo.bankAccount.correspondentAccount);				

		// Corporate buyers add contacts and the non-resident flag, plus management names from a
		// full customer load when that record exists.
		if (p.corporateCustomer.isPresent()) {
			BaseCorporateCustomer corp = p.corporateCustomer.get();
			d.setValue("Покупатель.Телефон", corp.phone);
			d.setValue("Покупатель.Email", corp.email);
			d.setValue("Нерезидент", corp.nonResident);
			Optional<CorporateCustomer> t2 = new CorporateCustomerDao().load(corp.getId(), conn());
			if (t2.isPresent()) {
				CorporateCustomer customer = t2.get();
				d.setValue("Покупатель.Директор", customer.legalEntity.management.director);
				d.setValue("Покупатель.ДиректорРП", customer.legalEntity.management.directorInGenitive);
				d.setValue("Покупатель.ДействНаОсновании", customer.legalEntity.management.actingOnBasis);
			}
		}

		p.corporateCustomerContract.ifPresent(g -> {
			d.setValue("Покупатель.НомерДоговора", g.number);
			d.setValue("Покупатель.ДатаДоговора", g.date.orNull());
			d.setValue("Покупатель.ТипКомиссии", g.commissionType.toString());
		});

		// The private-entrepreneur mark is published under two keys with the same value.
		d.setValue("Покупатель.ИП", p.privateEntrepreneur ? "ИП": "");

		d.setValue("ИП", p.privateEntrepreneur ? "ИП": "");

		// Физические лица
		if (p.customer.isPresent()) {
			// For individuals the customer record supplies passport data and may set "Нерезидент"
			// again after the corporate branch.
			d.setValue("Покупатель.ФизЛицо", true);
			d.setValue("Покупатель.Адрес", p.billingInfo.address);
			new CustomerDao().load(p.customer.get().getId(), conn()).ifPresent(c -> {
				d.setValue("Покупатель.Телефон", c.phone);
				d.setValue("Покупатель.Email", c.email);
				d.setValue("Паспорт.Номер", c.nationalPassport.number);
				d.setValue("Паспорт.ДатаВыдачи", c.nationalPassport.issueDate.orElse(null));
				d.setValue("Паспорт.КемВыдан", c.nationalPassport.issuedBy);
				d.setValue("Паспорт.КодПодразделения", c.nationalPassport.subdivisionNumber);
				d.setValue("Нерезидент", c.nonResident);
			});	
		}

		// Maps each order cost id to its tourist ids, so every entry can list only the tourists it
		// covers.
		Multimap<Integer, Integer> costTourists = new InvoiceDao().getOrderCostTourists(this.order.id, conn());

		// Услуги
		var services = new TableDatasource();
		var services2 = new TableDatasource();

		if (p.entries.isEmpty()) {
			// The stored amount is after discount, so the discount is added back. With amount
			// 9000, discount 1000 and quantity 3, total is 10000 and the price is 3333.33
			// (HALF_UP, 2 places); a quantity of 0 or 1 uses the total as the price.
			Money total = p.amount.add(p.discount);
			Money unitPrice = p.quantity == 0 || p.quantity == 1 ? total : total.divide(Money.valueOf(p.quantity), 2, RoundingMode.HALF_UP);			
			BasicDatasource rec = services.addRow();
			rec.setValue("Наименование", p.description);
			// The second name variant replaces the word "Путевка" with the form "Путевку" for
			// templates that need it.
			rec.setValue("НаименованиеВП", Strings.nullToEmpty(p.description).replace("Путевка", "Путевку"));						
			rec.setValue("Количество", p.quantity);
			rec.setValue("Единица", p.unit.label);
			rec.setValue("Цена", unitPrice);
			rec.setValue("Сумма", total);
			rec.setSub("Туристы", tourists);
		} else {
			for (InvoiceEntry e : p.entries) {
				BasicDatasource rec = services.addRow();
				rec.setValue("Наименование", e.name);
				rec.setValue("Количество", e.quantity);
				rec.setValue("Единица", e.unit.label);
				rec.setValue("Цена", e.price());
				rec.setValue("Сумма", e.amount);
				rec.setSub("Туристы", getEntryTourists(costTourists.get(e.orderCostId), tourists));
			}
		}

		// services2 repeats every service row and then adds a discount row, so a template can
		// choose whether to show the discount as a line.
		services2.addRows(services);

		if (p.discount.notZero()) {
			Money total = p.amount.add(p.discount);
			// The percentage is taken against the pre-discount total: 1000 / (9000 + 1000) × 100
			// gives 10.00. The row amount is negated so the table sums to the invoice amount.
			Money discountPercent = p.discount.divide(total).multiply(100).round(2);
			BasicDatasource rec = services2.addRow();
			rec.setValue("Наименование", getCommissionTypeTitle(p));
			rec.setValue("Единица", "%");
			rec.setValue("Количество", discountPercent);
			rec.setValue("Скидка", p.discount);
			rec.setValue("Сумма", p.discount.negate());
		}

		d.setSub("Услуги", services);
		d.setSub("УслугиИСкидка", services2);
		d.setSub("Туристы", tourists);
		d.setValue("Итого", p.amount);
		d.setValue("Скидка", p.discount);
		d.setValue("ИтогоБезСкидки", p.amount.add(p.discount));
		d.setValue("ОплатитьДо", p.dueDate.orNull());
		d.setValue("НазначениеПлатежа", p.paymentPurpose);

		return d;
	}

	private TableDatasource getEntryTourists(Collection<Integer> tourists, TableDatasource allTourists) {
		// Keeps the rows of the full tourist table whose "tourist" value is among the ids linked
		// to the entry; an empty id list gives an empty table.
		TableDatasource r = new TableDatasource();
		for (Datasource d : allTourists)
			if (tourists.contains(((BasicDatasource) d).getInt("tourist")))
				r.addRow(d);
		return r;
	}

	private String getCommissionTypeTitle(Invoice p) {
		// The discount row is titled with the contract's commission type, or "Скидка" when the
		// invoice has no contract.
		return p.corporateCustomerContract.map(g -> g.commissionType.toString()).orElse("Скидка");
	}

	private void showVatTypeMenu() {
		// One menu item is built for each VatType value, and each calls selectVatType.
		List<JMenuItem> mi = Stream.of(VatType.values()).map(v -> Swing.menuItem(v.label, 
				() -> selectVatType(v))).collect(Collectors.toList());
		Swing.showPopupMenu(vatTypeSelectorButton, mi.toArray(new JMenuItem[3]));
	}

	private void selectVatType(VatType type) {
		// The VAT rate field is editable only for types other than NoVat.
		vatType = type;
		vatTypeLabel.setText(type.label);
		vat.setEnabled(type != VatType.NoVat);
	}

	private void openOrder() {
		FormManager.open("traveler_order", order.getId());
	}

	private void cancel() {
		// Annulment is saved immediately and closes the form.
		state = Invoice.State.Cancelled;
		saveAndClose();
	}

	private void restore() {
		// Restore only unlocks the fields; the Billed state is stored when the user saves.
		state = Invoice.State.Billed;
		stateLabel.setText(state.toString());
		setEditMode(true);
	}

	private void showStateMenu() {
		// Other states get no menu item, so the button shows nothing for them.
		JMenuItem mi = null;
		if (state == Invoice.State.Cancelled)
			mi = Swing.menuItem(Dict.$("restore"), this::restore);
		else if (state == Invoice.State.Billed)
			mi = Swing.menuItem(Dict.$("annul"), this::cancel);

		if (mi != null)
			Swing.popupMenu(mi).show(stateButton, 0, stateButton.getHeight() - 1);			
	}

	private boolean validatePayment() {
		boolean valid = true;

		// Each missing field turns pale red and gets a listener that turns it white again once
		// filled.
		if (paymentDate.isClear()) {
			paymentDate.setBackground(Colors.PALE_RED);
			paymentDate.onChange(() -> paymentDate.setBackground(paymentDate.isClear() ? Colors.PALE_RED : Color.WHITE));
			valid = false;
		}

		if (isPartialPayment()) {
			if (paymentAmount.isUndefined()) {
				paymentAmount.setBackground(Colors.PALE_RED);
				paymentAmount.onChange(x -> paymentAmount.setBackground(paymentAmount.isUndefined() ? Colors.PALE_RED : Color.WHITE));
				valid = false;
			}
			// The equivalent is required only when it is visible, meaning the invoice has a second
			// currency.
			if (paymentEquiv.isVisible() && paymentEquiv.isUndefined()) {
				paymentEquiv.setBackground(Colors.PALE_RED);
				paymentEquiv.onChange(x -> paymentEquiv.setBackground(paymentEquiv.isUndefined() ? Colors.PALE_RED : Color.WHITE));
				valid = false;
			}
		}
		return valid;
	}

	private void proceedPayment() {
		if (validatePayment()) {			
			Invoice p = getData();	
			Money amount, amount2;
			// A partial payment takes the typed amount, and in a single-currency invoice the same
			// value serves as the equivalent; a full payment takes the whole invoice amount and
			// equivalent.
			if (isPartialPayment()) {
				amount = paymentAmount.getMoney();
				amount2 = isSingleCurrency() ? amount: paymentEquiv.getMoney();
			} else {
				amount = p.amount;
				amount2 = p.equivAmount;
			}
			LocalDate date = paymentDate.getLocalDate().orElseGet(LocalDate::now);
			// The limit check queries the database through exec; an empty message means the
			// payment fits and the document is created.
			exec(() -> checkAmount(amount, amount2, p)).onSuccess(error -> {
				if (error.isEmpty()) {
					makeCashlessPayment(p, amount, amount2, date);
				} else {
					Messenger.error(error, this);
				}
			});
		}
	}

	private String checkAmount(Money amount, Money amount2, Invoice p) throws SQLException {
		String error = "";
		Pair<Money, Money> paid = InvoiceDao.getPaid(p.getId(), conn());
		// Existing payments are added before comparing: invoice 100000, already paid 60000 and a
		// new 50000 gives 110000, which exceeds the amount and is refused. The equivalent is
		// checked only when the amount passes.
		if (amount.add(paid.value1).compareTo(p.amount) > 0) {
			error = Dict.$("msg.paymentsExceedInvoiceAmount");
		} else if (amount2.add(paid.value2).compareTo(p.equivAmount) > 0) {
			error = Dict.$("msg.paymentsEquivExceedsInvoiceEquiv");
		}
		return error;
	}

	private void makeCashlessPayment(Invoice p, Money amount, Money amount2, LocalDate date) {
		try {
			InvoiceDao dao = new InvoiceDao();			
			// After the deposit document is created, the state is recalculated from stored
			// payments and the form saves that state and closes.
			dao.createSettlementAccountOn(p, conn(), amount, amount2, date);
			this.state = dao.calculateState(p, conn());
			saveAndClose();
		} catch (SQLException e) {
			Log.write(e);
			Messenger.error("Ошибка при создании документа Поступление на р/с", this);
		}
	}

	private boolean isSingleCurrency() {
		// Decides whether a partial payment's equivalent is the same value as its amount.
		return curr.getSelected() == equivCurr.getSelected();
	}

	private boolean isPartialPayment() {
		return partialPayment.isSelected();		
	}

	private void paidToday() {
		paymentDate.setDate(Date.today());
	}

	private void paidYesterday() {
		paymentDate.setDate(Date.yesterday());
	}

	private void paidOnFriday() {
		paymentDate.setDate(Date.lastFriday());
	}

	private void updateTotal() {
		total.setText(calcTotal().format(2));
	}

	private Money calcTotal() {
		// Sums every row amount and subtracts the discount: rows 90000 and 10000 with discount
		// 5000 give 95000.
		return entryRows.stream().map(r -> r.amount.getMoney()).reduce(Money.ZERO, Money::add).subtract(discount.getMoney());
	}

	public static void open(int invoiceId, Object parentForm, Conn conn) {
		// Loads only the base record, and opens the form with it as context only when the invoice
		// exists.
		tryExec(() -> new InvoiceDao.Base().load(invoiceId, conn).ifPresent(p ->
				FormManager.open("invoice", invoiceId, FastFormContext.baseContext(parentForm, p))));
	}

	public void updateAfterPaymentDocumentChanged() {
		// The date is cleared so the next payment must be dated afresh. State and payment list are
		// then reloaded in the background and applied on success.
		paymentDate.clear();
		exec(() -> {
			InvoiceDao dao = new InvoiceDao();
			Invoice.State state = dao.calculateState(getData(), conn());
			List<InvoicePaymentDoc> payments = dao.loadPayments(id(), conn());
			return new StateAndPayments(state, payments);
		}).onSuccess(p -> {
			this.state = p.state;
			stateLabel.setText(state.toString());
			updateStateLabel();
			displayPayments(p.payments);
			formBuilder.repaint();
			resize();
		});
	}

	private List<MyLinkButton> getDateShortcuts() {		
		List<MyLinkButton> r = Lists.newArrayList();
		Date date = Date.today();
		// Tuesday to Friday offers today and yesterday, Monday offers today and Friday, and a
		// weekend day offers only Friday.
		boolean weekend = date.isWeekend(), monday = date.isMonday();
		if (!weekend) r.add(dateShortcutButton(Dict.$("today"), this::paidToday));					
		if (!weekend && !monday) 
			r.add(dateShortcutButton(Dict.$("yesterday"), this::paidYesterday));
		else 
			r.add(dateShortcutButton(Dict.$("onFriday"), this::paidOnFriday));
		return r;
	}

	private MyLinkButton dateShortcutButton(String label, Runnable fn) {
		return Swing.linkButton(label, fn).grayed().fontSize(10);
	}

	private void togglePartialPayment() {
		int row;
		if (partialPayment.isSelected()) {
			// The new rows go two rows below the payment date: a 5px gap and then a row holding
			// the label in column 1 and the amount bar in column 3.
			row = formBuilder.getComponentRow(paymentDate) + 2;
			formBuilder.insertBelow(row, "5px", "pref");
			formBuilder.addComponent(row + 2, 1, paymentAmountLabel);
			ComponentBar container = ComponentBar.of(paymentAmount, 5, paymentCurr, 10,
					lowlight(paymentEqualSignLabel), lowlight(paymentEquiv), lowlight(paymentEquivCurr));
			formBuilder.addComponent(row + 2, 3, container);
			SwingUtilities.invokeLater(() -> paymentAmount.requestFocus());			
		} else {
			// Unticking removes the amount row and the gap above it; -1 means the row was never
			// added.
			row = formBuilder.getComponentRow(paymentAmountLabel);
			if (row != -1)
				formBuilder.removeRows(row - 1, row);
		}
		formBuilder.repaint();
		resize();
	}

	public boolean isWithId(int id) {
		return id == id();
	}

	private void displayPayments(List<InvoicePaymentDoc> payments) {
		// The caption shows only when there is at least one payment, and the bar is rebuilt from
		// scratch on each call.
		paymentsLabel.setVisible(payments.size() > 0);
		paymentsBar.clear();
		// Amounts are shown without decimals in the loaded invoice's currency, or in the national
		// currency when nothing is loaded.
		Currency currency = loadedData.map(p -> p.curr).orElseGet(Configuration::getNationalCurrency);
		for (InvoicePaymentDoc doc : payments) {
			StringBuilder b = new StringBuilder();
			b.append("<html><b>").append(doc.date.formatDDMM()).append("</b>");				
			b.append(" ").append(currency.insertCurrencyName(doc.amount.format(0)));
			// The payment order number is added in gray only when the document has one.
			if (!doc.number.isEmpty()) {
				String number = " (" + Dict.$("paymentOrderAbbr") + " № " + doc.number + ")";
				b.append(String.format("<font color=\"#%s\">%s</font>", 
						Colors.toHex(Colors.GRAY_DARKER), number));
			}
			MyFlatButton btn = MyFlatButton.flatButton(b.toString(), () -> openPaymentDoc(doc));
			paymentsBar.addFixed(btn);					
			paymentsBar.addRelatedGap();
		}
	}

	private void openPaymentDoc(InvoicePaymentDoc doc) {
		// Only bank transactions and manual deposit records open a form; any other type does
		// nothing.
		switch (doc.type) {
		case BankTransaction:
			FormManager.open("bank_account_transaction", doc.id, this);
			break;
		case ManualDepositRecord:
			FormManager.open("settlement_account_on", doc.id, this);
			break;
		}
	}

	public static void main(String[] args) throws IOException {		
		// Builds a sample two-entry invoice in memory and writes it through InvoiceXmlCreator to
		// an XML file, without opening the form or a database.
		Invoice testInvoice = new Invoice(new BaseInvoice(0, "180079", LocalDate.now()
			, new User(1, "Иванов Иван"), Invoice.State.Billed, new LegalEntity(new LegalEntityBase(1, "Основное юрлицо", "ООО \"Пример-тур\"")
					, "", "", "", "", "Город, ул. Примерная, 1", "772222222", "773333", "", "РАСЧЕТНЫЙ_СЧЕТ", "БАНК"
					, "КОРРСЧЕТ", "БИК", "СВЕДПООПЛАТЕ")
			, "ООО \"Ромашка\"", "1811/12", 555, Money.valueOf(100000), new Currency(1, "RUB")
			, Money.valueOf(100), OptDate.noDate(), "", "Оплата за тур", 1)
			, Optional.of(new BaseCorporateCustomer(1, "ООО \"Ромашка\"")) , Optional.empty()
			, Optional.empty(), new BillingInfo("77111111"
			, "772222", "12833333333333", "Город, ул. Тестовая, д. 2", new BankAccount("19234789342"
			, "ПАО \"Сбербанк\"", "7234293", "123678")), new BilledOrder(555, "1811/12", OptDate.optDate(LocalDate.of(2018, 11, 5))
			, new LegalEntityBase(1, "Main", "")), "", Money.valueOf(100000), new Currency(1, "RUB"), 1
			, InvoiceEntry.Unit.Piece, Money.ZERO, VatType.NoVat, Optional.empty()
			, ImmutableList.of(new InvoiceEntry(0, 1, Optional.empty(), "Тур на Кубу"
					, InvoiceEntry.Unit.Piece, 1, Money.valueOf(90000), Money.valueOf(90000), new Currency(1, "RUB"), 0)
					, new InvoiceEntry(0, 2, Optional.empty(), "VIP-зал"
					, InvoiceEntry.Unit.Piece, 1, Money.valueOf(10000), Money.valueOf(10000), new Currency(1, "RUB"), 0)
					)
		);
		InvoiceXmlCreator exp = new InvoiceXmlCreator(testInvoice);
		exp.save(new File(new File("c:\\"), "invoice.xml"));		
	}

	private JMenuItem openSettingsItem() {
		// The settings item appears on right-click of the export button.
		return Swing.menuItem(Dict.$("settings"), this::openExportSettings);
	}

	private void openExportSettings() {
		FormManager.open("invoice_export_settings", exportSettings.id, this);
	}

	private void export() {
		Invoice p = getData();
		// Export runs only when the validator finds no errors; otherwise every message is shown in
		// one dialog, one per line.
		List<String> errors = new InvoiceValidator(p).validate();
		if (errors.isEmpty()) {
			String folder = exportSettings.folder;
			String filename = buildExportFilename(exportSettings.filenameTemplate, p);
			// An empty folder setting means the system's default documents folder.
			File dir = folder.isEmpty() ? FileSystemView.getFileSystemView().getDefaultDirectory(): new File(folder);
			
			tryRun(() -> {
				File xml = new File(dir, filename);
				new InvoiceXmlCreator(getData()).save(xml);
				// The explorer is opened on the saved file only when the settings ask for it.
				if (exportSettings.openFolderAfter)
					SystemUtils.openExplorer(xml);
			});
		} else {
			Dialogs.message(Joiner.on("\n").join(errors), getComponent());
		}
	}

	private String buildExportFilename(String template, Invoice p) {
		String r = template;
		// An empty template falls back to one that has the invoice number. For number 15,
		// "Счет[Номер].xml" becomes "Счет15.xml". The extension is added when missing, and the
		// result is passed through safeFilename.
		if (r.isEmpty()) r = "Счет[Номер].xml";
		// No tag occurs inside another, so the unordered map can be replaced in any order.
		for (Map.Entry<String, String> e: filenameTags(p).entrySet())
			r = r.replace(e.getKey(), e.getValue());
		if (!r.endsWith(".xml")) r += ".xml";
		return FileUtils.safeFilename(r);
	}

	private Map<String, String> filenameTags(Invoice p) {
		Map<String, String> r = Maps.newHashMap();
		LocalDateTime ldt = LocalDateTime.now();
		r.put("[Номер]", p.number);		
		// Tags with the "Дата." prefix take the invoice date, while the bare ones take the current
		// date and time of export.
		r.put("[Дата.ДД]", p.date.format(DateTimeFormatter.ofPattern("dd")));
		r.put("[Дата.ММ]", p.date.format(DateTimeFormatter.ofPattern("MM")));
		r.put("[Дата.ГГ]", p.date.format(DateTimeFormatter.ofPattern("yy")));
		r.put("[Дата.ГГГГ]", p.date.format(DateTimeFormatter.ofPattern("yyyy")));
		r.put("[ДД]", ldt.format(DateTimeFormatter.ofPattern("dd")));
		r.put("[ММ]", ldt.format(DateTimeFormatter.ofPattern("MM")));
		r.put("[ГГ]", ldt.format(DateTimeFormatter.ofPattern("yy")));
		r.put("[ГГГГ]", ldt.format(DateTimeFormatter.ofPattern("yyyy")));
		r.put("[чч]", ldt.format(DateTimeFormatter.ofPattern("HH")));
		r.put("[мм]", ldt.format(DateTimeFormatter.ofPattern("mm")));
		r.put("[сс]", ldt.format(DateTimeFormatter.ofPattern("ss")));
		r.put("[Покупатель]", p.buyer);
		return r;
	}

	@Override public void openedFormClosed(FormClosedEvent event) {
		// The settings form returns its result in the "settings" context parameter, and a missing
		// value resets to the defaults.
		if ("invoice_export_settings".equals(event.getObjectName())) {
			InvoiceExportSettings s = (InvoiceExportSettings) event.getContext().getParam("settings");
			if (s == null) s = InvoiceExportSettings.DEFAULT;
			this.exportSettings = s;
		} else if ("corporate_customers".equals(event.getObjectName())) {
			// After the corporate customer card closes, the record is reloaded and its tax ids and
			// address replace those in the form; bank fields are left as they are.
			exec(() -> new CorporateCustomerDao().load(event.getId(), conn()))
			.onSuccessOpt((CorporateCustomer c) -> {
				inn.setText(c.legalEntity.inn);
				kpp.setText(c.legalEntity.kpp);
				ogrn.setText(c.legalEntity.ogrn);
				address.setText(c.legalEntity.address);				
				this.corporateCustomer = Optional.of(c);
			});
		}
	}

	@Override public void formClosed(FormClosedEvent event) {
		// Reloads the individual customer only when the closed card is the one linked to this
		// invoice.
		if ("customers".equals(event.getObjectName()) && customer.isPresent() && customer.get().getId() == event.getId())
			exec(() -> new CustomerDao.Base().load(event.getId(), conn()))
			.onSuccessOpt((BaseCustomer c) -> customer = Optional.of(c));
	}

	private boolean isPdfOnly() {
		// Asked at print time through the PrintMenu callback, so the current user's setting
		// decides whether only PDF is offered.
		return UserDao.isPdfOnly(conn());
	}
}
