/*
 * Edit form for one corporate customer. It lays its fields out in a two-column grid, loads the
 * city list, contract print templates and attached files, and converts between the fields and a
 * CorporateCustomer model made up of base data, legal entity, bank account, management and
 * contracts. On a new record, company details are filled in from the clipboard. Contracts are
 * edited in a subtable whose rows are shown or hidden by the shared numContracts counter. Printing
 * a contract first stores the customer, then fills a Word template with the company's own legal
 * entity and office details and with the customer's details.
 */
package customer.corporate;

import base.files.AttachContext;
import base.files.AttachedFileDao;
import base.files.FileAttachment;
import base.files.model.BoundFile;
import base.files.model.FileContext;
import base.model.Location;
import base.model.PrintTemplateType;
import base.model.meta.LocationMeta;
import base.reporting.PrintItem;
import base.reporting.PrintMenu;
import base.reporting.ReportHelper;
import base.reporting.dao.DocumentOutputPathsDao;
import base.reporting.model.PrintDocumentType;
import base.reporting.model.ReportOutput;
import base.templates.Template;
import base.templates.TemplateOps;

import beans.field.TextField;

import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;

import common.app.App;
import common.base.Money;
import common.base.StreamUtils;
import common.beans.RequiredField;
import common.date.OptDate;
import common.db.Conn;
import common.forms.InfoLabel;
import common.swing.component.MyButton;
import common.swing.component.MyCheckbox;
import common.swing.component.combobox.MyCombobox;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import core.forms.FastForm;
import core.forms.FastSubtable;
import core.utils.ObjComboboxEnhancer;

import customer.CustomerDao;
import customer.Dict;
import customer.corporate.model.BankAccount;
import customer.corporate.model.BaseCorporateCustomer;
import customer.corporate.model.CompanyDetails;
import customer.corporate.model.CorporateCustomer;
import customer.corporate.model.CorporateCustomerContract;
import customer.corporate.model.LegalEntity;

import document.autofill.Autofill;
import document.autofill.FieldValueDomain;

import forms.FastFormContext;
import forms.FormClosedEvent;
import forms.FormContext;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import report.WordReportBuilder;
import report.model.BasicDatasource;

import tourism.dao.LegalEntityDao;
import tourism.dao.OfficeDao;
import tourism.dao.UserDao;
import tourism.model.Management;
import tourism.model.Office;

import util.Log;
import util.Messenger;

/**
 * The type parameters are the base model loaded by id, the full model saved by the form, and the
 * ListData bundle passed from loadLists to loadedLists.
 */
public class CorporateCustomerForm
    extends FastForm.WithBase<BaseCorporateCustomer, CorporateCustomer, CorporateCustomerForm.ListData>
    implements ReportHelper {

  TextField name = TextField.create().ru();
  TextField phone = TextField.create();
  TextField fax = TextField.create();
  TextField email = TextField.create().en();
  TextField website = TextField.create().en();
  TextField contactPerson = TextField.create().ru();
  TextField legalName = TextField.create().ru();
  MyCombobox<Location> city = MyCombobox.create();
  TextField address = TextField.create().ru();
  TextField director = TextField.create().ru();
  TextField actingOnBasis = TextField.create().ru();
  TextField directorInGenitive = TextField.create().ru();
  TextField legalAddress = TextField.create().ru();
  MyCheckbox nonResident = MyCheckbox.create(Dict.$("nonResident"));
  TextField inn = TextField.create();
  TextField kpp = TextField.create();
  TextField ogrn = TextField.create().ru();
  TextField okpo = TextField.create();
  MyCheckbox simplifiedTaxation = MyCheckbox.create(Dict.$("simplifiedTaxation"));

  // bank account
  TextField settlementAccount = TextField.create();
  TextField bank = TextField.create().ru();
  TextField correspondentAccount = TextField.create();
  TextField bik = TextField.create();

  // contracts
  FastSubtable<CorporateCustomerContract> contractsTable = subtable("corporate_customer_contracts");
  /**
   * Both buttons run addContract; updateContractControls shows this one only while there are no
   * contracts, and the small one in the table bar otherwise.
   */
  MyButton addFirstContractButton = MyButton.button(Dict.$("addContract"), this::addContract);
  MyButton addContractButton = MyButton.button(icons().addSmall(), Dict.$("add"), this::addContract)
    .minSized()
    .unfocusable();
  ComponentBar contractsTableBar = ComponentBar.of(
      label("contracts").foreground(FormBuilder.SEPARATOR_LABEL_COLOR).bold(),
      FormBuilder.UNRELATED_GAP,
      addContractButton
  );
  /**
   * Set from the loaded base model in putBaseData and from the table row count after a contract
   * form closes; it drives both row visibility and getMinHeight.
   */
  private int numContracts;

  /**
   * Kept as a field because updateContractControls toggles its rows after build has returned.
   */
  private FormBuilder form;

  /**
   * The menu takes its items from contractTemplates and an action per output type, asks whether
   * the user is limited to PDF, and when there are no templates it shows the add-templates
   * message.
   */
  PrintMenu printMenu = new PrintMenu(this::printItems, this::printActions, this::isPdfOnly, this::onContractsEmpty);
  /**
   * Empty until loadedLists runs, so the print menu offers no items before the lists are loaded.
   */
  private List<Template> contractTemplates = Collections.emptyList();
  /**
   * Set only by a successful clipboard parse; storedAsync reads it after saving.
   */
  private boolean importedFromClipboard;
  /**
   * The context supplier reads id() on every call, so after a new record is saved the attachment
   * context picks up the new id instead of 0.
   */
  private final FileAttachment fileAttach = FileAttachment.create(
      attachObjectContext(), () -> email.text(), this::conn
  );
  /**
   * Exactly one of these two separators is visible at a time, depending on whether any contracts
   * exist.
   */
  private JSeparator contractSeparator = new JSeparator();
  private JSeparator bottomSeparator = new JSeparator();

  @Override
  public int getMinWidth() {
    return 560;
  }

  @Override
  public int getMinHeight() {
    // The extra 82 pixels (620 - 538) make room for the contracts bar and table once at least one
    // contract exists.
    return numContracts > 0 ? 620 : 538;
  }

  @Override
  protected JComponent build() {
    form = new FormBuilder("$label, $lcgap, $field, $fgap, $label, $lcgap, $field");
    form.fullSpanField(label("name"), name);

    form.field(label("phone"), phone);
    form.field(label("email"), email);
    form.field(label("contactPerson"), contactPerson);

    form.nextFieldColumn();
    form.field(label("fax"), fax);
    form.field(label("website"), website);
    form.field(label("city"), city);

    form.fullSpanField(label("address"), address);
    form.separator();

    form.fullSpanField(label("legalName"), legalName);
    form.complexFieldSpan(label("inn"), 3, inn.width(200), 10, nonResident);
    form.complexFieldSpan(label("kpp"), 3, FormBuilder.grow(kpp),
        label("ogrn"), FormBuilder.grow(ogrn),
        label("okpo"), FormBuilder.grow(okpo));
    form.fullSpanField(label("legalAddress"), legalAddress);
    form.fullSpanField(label("director"), director);
    form.fullSpanField(label("directorInGenitive"), directorInGenitive);
    form.fullSpanField(label("actingOnBasis"), actingOnBasis);

    form.separator();

    // bank account
    form.fullSpanField(label("settlementAccount"), settlementAccount);
    form.fullSpanField(label("bank"), bank);
    form.field(label("correspondentAccount"), correspondentAccount);
    form.nextFieldColumn();
    form.field(label("bik"), bik);

    // All contract rows are added whatever the count; updateContractControls later hides the rows
    // that do not apply.
    form.gapRow();
    form.fullSpanField(contractSeparator);

    form.compositeFieldSpan(4, addFirstContractButton);
    form.panel(contractsTableBar);
    form.panel(contractsTable);
    form.fullSpanField(bottomSeparator);
    form.compositePanel(
        printMenu.button(),
        fileAttach.filesButton(),
        FormBuilder.GLUE,
        messageLabel(),
        saveButton(),
        cancelButton()
    );

    JPanel panel = form.getPanel();
    // Right-clicking anywhere on the panel opens a menu with the manual clipboard import.
    Swing.attachMenuToRightButton(contextMenu(), panel);

    return panel;
  }

  @Override
  protected void init() {
    Swing.setWidth(city, 150);
    ObjComboboxEnhancer.enhance(city, LocationMeta.LOCATION, App.conf(), this::conn);
    contractsTable.column("number", Dict.$("number"));
    contractsTable.column("date", OptDate.class, Dict.$("date"));
    contractsTable.column("commission_type", Dict.$("type"));
    // The header text is the translated label with "%" appended, and the values are centred.
    contractsTable.column("commission", Money.class, Dict.$("commission") + "%").center();
    contractsTable.updateStructure();
    // The keys here must be the same strings passed to column() above; any other key yields null,
    // and the cell stays blank.
    contractsTable.setColumnValueAdapter((o, p) -> {
      switch (p) {
        case "number":
          return o.number;
        case "date":
          return o.date;
        case "commission_type":
          return o.commissionType;
        case "commission":
          return o.commission;
        default:
          return null;
      }
    });
  }

  @Override
  protected void putDataFromContext() {
    // Since && binds tighter than ||, this reads (context carries a base model) || (id is 0). For
    // example, opening id 42 with no base model falls through to loading it from the database.
    if (formContext instanceof FastFormContext && ((FastFormContext) formContext).baseModel
        .isPresent() || formContext.getId() == 0) {
      super.putDataFromContext();
    } else {
      try {
        // Only the base part is loaded here; putBaseData fills name, phone, email and contact
        // person, and also sets numContracts.
        Optional<BaseCorporateCustomer> customer = new CorporateCustomerDao.Base().load(
            formContext.getId(), conn()
        );
        if (!customer.isPresent()) {
          throw new IllegalStateException("Couldn't found base corporate customer for id="
              + formContext.getId());
        }
        putBaseData(customer.get());
      } catch (SQLException e) {
        Log.write(e);
        throw new IllegalStateException("Cannot load base corporate customer model");
      }
    }
  }

  @Override
  protected void initAfterBuild() {
    // Runs after build because updateContractControls needs the form, so the visibility matches
    // the numContracts loaded for this record.
    updateContractControls();
  }

  /**
   * Keeps two states: with contracts the table, its bar and contractSeparator show; with none the
   * first-contract button and bottomSeparator show. Components and their grid rows are toggled
   * together.
   */
  private void updateContractControls() {
    contractsTable.setVisible(numContracts > 0);
    contractsTableBar.setVisible(numContracts > 0);
    addFirstContractButton.setVisible(numContracts == 0);
    form.setRowVisibleWithComponent(contractsTable, numContracts > 0);
    form.setRowVisibleWithComponent(contractsTableBar, numContracts > 0);
    form.setRowVisibleWithComponent(bottomSeparator, numContracts == 0);
    form.setRowVisibleWithComponent(contractSeparator, numContracts > 0);
  }

  private JPopupMenu contextMenu() {
    return Swing.popupMenu(Swing.menuItem(Dict.$("importCompanyDetailsFromClipboard"), this::importCompanyDetails));
  }

  @Override
  protected void formOpened() {
    if (formContext.containsParam("focus-email")) {
      email.requestFocusInWindow();
    }
    // Only a new record (id 0) pulls details from the clipboard on its own; existing customers are
    // left untouched.
    if (id() == 0) {
      checkClipboard();
    }
  }

  @Override
  public void formCreated() {
    if (isNew()) {
      resize();
    }
  }

  @Override
  protected List<RequiredField> required() {
    // Name is the only required field; every other field may be saved empty.
    return ImmutableList.of(
        req(name, Dict.$("name"))
    );
  }

  /**
   * Holds the lists that loadLists fetches with a connection and that loadedLists then hands to
   * the combobox, the print menu and the attachment control.
   */
  public static class ListData {

    public final List<Location> cities;
    public final List<Template> templates;
    public final List<BoundFile> files;

    public ListData(
        List<Location> cities,
        List<Template> templates,
        List<BoundFile> files
    ) {
      this.cities = cities;
      this.templates = templates;
      this.files = files;
    }
  }

  @Override
  protected ListData loadLists(Conn c) throws SQLException {
    // Only templates of the Contract type are fetched, and these become the print menu items.
    List<Template> templates = new TemplateOps(this::conn, InfoLabel.from(messenger))
        .getTemplates(PrintTemplateType.Contract);
    List<BoundFile> files = AttachedFileDao.load(
        AttachContext.CorporateCustomer, this.id(), c
    );
    List<Location> cities = CustomerDao.getHomelandCities(c);
    return new ListData(cities, templates, files);
  }

  @Override
  protected void loadedLists(ListData data) {
    // Cities are appended to the combobox; putData can only select a city that is among these
    // items.
    city.addAll(data.cities);
    contractTemplates = data.templates;
    fileAttach.setFiles(data.files);
  }

  @Override
  protected CorporateCustomer getData() {
    // The contracts come from the current table rows, and their count becomes the base model's
    // contract count.
    ImmutableList<CorporateCustomerContract> contracts = ImmutableList.copyOf(contractsTable.getRows());

    // With no city selected, Location.undefined() is stored; putData skips undefined cities, so
    // the combobox stays unselected on reload.
    BaseCorporateCustomer baseCustomer = new BaseCorporateCustomer(
        this.id(),
        name.text(),
        phone.text(),
        email.text(),
        contactPerson.text(),
        contracts.size(),
        nonResident.isSelected(),
        city.selected().orElseGet(Location::undefined)
    );

    BankAccount bankAccount = new BankAccount(
        settlementAccount.text(),
        bank.text(),
        correspondentAccount.text(),
        bik.text()
    );

    Management managment = new Management(
        director.text(),
        directorInGenitive.text(),
        actingOnBasis.text()
    );

    LegalEntity legalEntity = new LegalEntity(
        legalName.text(),
        inn.text(),
        kpp.text(),
        ogrn.text(),
        okpo.text(),
        legalAddress.text(),
        simplifiedTaxation.isSelected(),
        bankAccount,
        managment
    );

    // The phone is also passed in digits-only form, e.g. "+7 (495) 123-45-67" becomes
    // "74951234567".
    return new CorporateCustomer(
        baseCustomer,
        this.guid(customer -> customer.guid),
        CharMatcher.digit().retainFrom(baseCustomer.phone),
        website.text(),
        fax.text(),
        address.text(),
        legalEntity,
        contracts
    );
  }

  @Override
  protected void putData(CorporateCustomer model) {
    // Base fields come first; this also refreshes numContracts from the model.
    putBaseData(model);
    website.setText(model.website);
    fax.setText(model.fax);
    legalName.setText(model.legalEntity.legalName);
    inn.setText(model.legalEntity.inn);
    kpp.setText(model.legalEntity.kpp);
    ogrn.setText(model.legalEntity.ogrn);
    okpo.setText(model.legalEntity.okpo);
    // An undefined city is not passed to the combobox, so its current state is kept.
    if (model.city.isDefined()) {
      city.setSelected(model.city);
    }
    address.setText(model.address);
    legalAddress.setText(model.legalEntity.address);
    director.setText(model.legalEntity.management.director);
    directorInGenitive.setText(model.legalEntity.management.directorInGenitive);
    actingOnBasis.setText(model.legalEntity.management.actingOnBasis);
    simplifiedTaxation.setSelected(model.legalEntity.simplifiedTaxation);
    nonResident.setSelected(model.nonResident);

    // bank account
    settlementAccount.setText(model.legalEntity.bankAccount.number);
    bank.setText(model.legalEntity.bankAccount.bank);
    correspondentAccount.setText(model.legalEntity.bankAccount.correspondentAccount);
    bik.setText(model.legalEntity.bankAccount.bik);

    // contracts
    contractsTable.addRows(model.contracts);
    contractsTable.selectFirstRow();
  }

  @Override
  protected CorporateCustomerDao dao() {
    return new CorporateCustomerDao();
  }

  @Override
  protected void putBaseData(BaseCorporateCustomer base) {
    name.setText(base.name);
    phone.setText(base.phone);
    email.setText(base.email);
    contactPerson.setText(base.contactPerson);
    numContracts = base.numContracts;
  }

  @Override
  protected void stored(CorporateCustomer data, int savedId, Conn c) throws SQLException {
    // Only for a new record: files attached before the first save are bound to the id the save
    // produced, in the same connection.
    if (isNew()) {
      fileAttach.bind(savedId, AttachContext.CorporateCustomer, c);
    }
  }

  @Override
  protected void storedAsync(CorporateCustomer data, int savedId) {
    // Clears the clipboard once the imported details are saved, so a later new form's
    // checkClipboard finds nothing to import again.
    if (importedFromClipboard) {
      Swing.copyToClipboard("");
    }
  }

  @Override
  protected Optional<Autofill> autofill() {
    // Maps each text field to the kind of value it offers. City, the checkboxes and
    // directorInGenitive are not in this list.
    return Optional.of(Autofill
        .create()
        .field(name, FieldValueDomain.CompanyName)
        .field(phone, FieldValueDomain.Phone)
        .field(fax, FieldValueDomain.Phone)
        .field(email, FieldValueDomain.Email)
        .field(website, FieldValueDomain.Website)
        .field(address, FieldValueDomain.Address)
        .field(contactPerson, FieldValueDomain.LastFirstName)
        .field(legalName, FieldValueDomain.LegalName)
        .field(inn, FieldValueDomain.Inn)
        .field(kpp, FieldValueDomain.Kpp)
        .field(ogrn, FieldValueDomain.Ogrn)
        .field(okpo, FieldValueDomain.Okpo)
        .field(legalAddress, FieldValueDomain.LegalAddress)
        .field(director, FieldValueDomain.FullName)
        .field(actingOnBasis, FieldValueDomain.ActingOnBasis)
        .field(settlementAccount, FieldValueDomain.AccountNumber)
        .field(bank, FieldValueDomain.Bank)
        .field(correspondentAccount, FieldValueDomain.CorresponentAccount)
        .field(bik, FieldValueDomain.Bik)
    );
  }

  /**
   * Called only for new records from formOpened; an empty clipboard is ignored without any
   * message, unlike the menu-driven import.
   */
  private void checkClipboard() {
    String text = Swing.getClipboardContentAsString();
    if (!text.isEmpty()) {
      importCompanyDetails(text);
    }
  }

  private void importCompanyDetails(String text) {
    // Text of 20000 characters or more is dropped without a message; a 25000-character clipboard
    // imports nothing and leaves the flag false.
    if (text.length() < 20000) { // ignore too big text
      // When the parser finds no company details, no field changes and importedFromClipboard stays
      // as it was.
      Optional<CompanyDetails> details = new CompanyDetailsParser().parse(text);
      if (details.isPresent()) {
        CompanyDetails d = details.get();

        // Each field is filled only if it is empty, so values already typed are never overwritten.
        // Website, contact person, city, directorInGenitive and actingOnBasis are not imported.
        setIfEmpty(name, d.name);

        setIfEmpty(phone, d.phone);
        setIfEmpty(fax, d.fax);
        setIfEmpty(email, d.email);
        setIfEmpty(address, d.address);

        setIfEmpty(legalName, d.legalEntity.legalName);
        setIfEmpty(inn, d.legalEntity.inn);
        setIfEmpty(kpp, d.legalEntity.kpp);
        setIfEmpty(ogrn, d.legalEntity.ogrn);
        setIfEmpty(okpo, d.legalEntity.okpo);
        setIfEmpty(legalAddress, d.legalEntity.address);
        setIfEmpty(director, d.legalEntity.management.director);
        setIfEmpty(settlementAccount, d.legalEntity.bankAccount.number);
        setIfEmpty(bank, d.legalEntity.bankAccount.bank);
        setIfEmpty(correspondentAccount, d.legalEntity.bankAccount.correspondentAccount);
        setIfEmpty(bik, d.legalEntity.bankAccount.bik);

        // Set even when every field was already filled and nothing was actually copied.
        importedFromClipboard = true;
      }
    }
  }

  private void setIfEmpty(TextField field, String value) {
    // Only a zero-length text counts as empty; a field holding just spaces keeps its value.
    if (field.text().isEmpty()) {
      field.setText(value);
    }
  }

  /**
   * Menu version: unlike checkClipboard, it tells the user to copy the data first when the
   * clipboard is empty.
   */
  private void importCompanyDetails() {
    String text = Swing.getClipboardContentAsString();
    if (!text.isEmpty()) {
      importCompanyDetails(text);
    } else {
      Messenger.message(Dict.$("msg.copyDataToClipboard"), this);
    }
  }

  /**
   * Returns a supplier rather than a fixed context so that each use reads the current id.
   */
  private Supplier<FileContext> attachObjectContext() {
    return () -> new FileContext(this.id(), AttachContext.CorporateCustomer);
  }


  // CONTRACTS HANDLING

  private void addContract() {
    // A contract needs its customer's id, which beforeSubtableAdd passes on, so a new customer is
    // saved first and the contract form opens from the store callback.
    if (id() == 0) {
      storeAndThen(id -> subtableAdd("corporate_customer_contracts"));
    } else {
      subtableAdd("corporate_customer_contracts");
    }
  }

  @Override
  protected void beforeSubtableAdd(String recordName, FormContext formContext) {
    // The contract form receives this customer's id under "corporate-customer"; edit passes the
    // same value.
    formContext.setParam("corporate-customer", id());
  }

  @Override
  protected void beforeSubtableEdit(String recordName, FormContext formContext) {
    formContext.setParam("corporate-customer", id());
  }

  @Override
  public void openedFormClosed(FormClosedEvent event) {
    // The superclass handler runs first; the row count below is then read from the table.
    super.openedFormClosed(event);
    if ("corporate_customer_contracts".equals(event.getObjectName())) {
      // The count comes from the table rows rather than a stored value, so additions made in the
      // contract form are reflected.
      numContracts = contractsTable.getRowCount();
      updateContractControls();
      // With one contract the form switches from its no-contract layout, and getMinHeight rises
      // from 538 to 620, so the window is resized to fit the table.
      if (numContracts == 1 && contractsTable.getRow(0).getId() == 0) { // added, not edited
        resize();
      }
    }
  }

  // contracts

  private BasicDatasource createDatasource(CorporateCustomer customer, CorporateCustomerContract contract)
      throws SQLException {
    // Builds the values for the contract template, keyed by the template's field names: contract,
    // own firm, office and customer.
    BasicDatasource ds = new BasicDatasource();
    int legalEnityId = LegalEntityDao.mainLegalEntityId(conn());
    int officeId = OfficeDao.mainOfficeId(conn());

    // The main office and main legal entity are loaded on each call; when either is absent, its
    // keys are simply not set.
    Optional<Office> office = new OfficeDao().load(officeId, conn());
    Optional<tourism.model.LegalEntity> legalEntity = new LegalEntityDao().load(legalEnityId, conn());

    // Договор
    ds.setValue("Номер", contract.number);
    // A missing contract date is stored as null.
    ds.setValue("Дата", contract.date.orNull());

    // Фирма
    legalEntity.ifPresent(firm -> {
      ds.setValue("Фирма", firm.legalName);
      ds.setValue("Директор", firm.director);
      ds.setValue("Директора", firm.directorInGenitive);
      ds.setValue("ГлавныйБухгалтер", firm.chiefAccountant);
      ds.setValue("ЮрАдрес", firm.legalAddress);

      ds.setValue("ИНН", firm.inn);
      ds.setValue("КПП", firm.kpp);
      ds.setValue("ОГРН", firm.ogrn);

      ds.setValue("Банк", firm.bank);
      ds.setValue("БИК", firm.bik);
      ds.setValue("РасчетныйСчет", firm.settlementAccount);
      ds.setValue("КоррСчет", firm.bankCorrespondentAccount);

    });

    // Офис
    office.ifPresent(o -> {
      ds.setValue("Адрес", o.address);
      ds.setValue("Город", o.cityName);
      ds.setValue("Телефон", o.phone);
      ds.setValue("Факс", o.fax);
      ds.setValue("Email", o.email);
      ds.setValue("Сайт", o.website);
    });

    // Агент
    ds.setValue("Агент", customer.legalEntity.legalName);
    ds.setValue("Агент.ЮрАдрес", customer.legalEntity.address);
    ds.setValue("Агент.Адрес", customer.address);

    ds.setValue("Агент.Телефон", customer.phone);
    ds.setValue("Агент.Факс", customer.fax);
    ds.setValue("Агент.Email", customer.email);
    ds.setValue("Агент.Сайт", customer.website);

    ds.setValue("Агент.Директор", customer.legalEntity.management.director);
    ds.setValue("Агент.Директора", customer.legalEntity.management.directorInGenitive);
    ds.setValue("Агент.НаОсновании", customer.legalEntity.management.actingOnBasis);

    ds.setValue("Агент.ИНН", customer.legalEntity.inn);
    ds.setValue("Агент.КПП", customer.legalEntity.kpp);
    ds.setValue("Агент.ОГРН", customer.legalEntity.ogrn);
    ds.setValue("Агент.ОКПО", customer.legalEntity.okpo);

    ds.setValue("Агент.Банк", customer.legalEntity.bankAccount.bank);
    ds.setValue("Агент.БИК", customer.legalEntity.bankAccount.bik);
    ds.setValue("Агент.РасчетныйСчет", customer.legalEntity.bankAccount.number);
    ds.setValue("Агент.КоррСчет", customer.legalEntity.bankAccount.correspondentAccount);

    ds.setValue("Компания", customer.legalEntity.legalName);
    ds.setValue("Компания.ЮрАдрес", customer.legalEntity.address);
    ds.setValue("Компания.Адрес", customer.address);

    ds.setValue("Компания.Телефон", customer.phone);
    ds.setValue("Компания.Факс", customer.fax);
    ds.setValue("Компания.Email", customer.email);
    ds.setValue("Компания.Сайт", customer.website);

    ds.setValue("Компания.Директор", customer.legalEntity.management.director);
    ds.setValue("Компания.Директора", customer.legalEntity.management.directorInGenitive);
    ds.setValue("Компания.НаОсновании", customer.legalEntity.management.actingOnBasis);

    ds.setValue("Компания.ИНН", customer.legalEntity.inn);
    ds.setValue("Компания.КПП", customer.legalEntity.kpp);
    ds.setValue("Компания.ОГРН", customer.legalEntity.ogrn);
    ds.setValue("Компания.ОКПО", customer.legalEntity.okpo);

    ds.setValue("Компания.Банк", customer.legalEntity.bankAccount.bank);
    ds.setValue("Компания.БИК", customer.legalEntity.bankAccount.bik);
    ds.setValue("Компания.РасчетныйСчет", customer.legalEntity.bankAccount.number);
    ds.setValue("Компания.КоррСчет", customer.legalEntity.bankAccount.correspondentAccount);

    // Contract number and date are repeated under the Компания prefix, next to the unprefixed
    // Номер and Дата keys above.
    ds.setValue("Компания.НомерДоговора", contract.number);
    ds.setValue("Компания.ДатаДоговора", contract.date.orNull());

    return ds;
  }

  protected List<PrintItem> printItems() {
    // Each Contract template becomes one print item, built from its file name and path.
    return StreamUtils.map(contractTemplates, (t) -> new PrintItem(t.file.name, t.file.path));
  }

  protected Optional<Consumer<String>> printActions(ReportOutput outputType) {
    // Always returns an action; the same generateReport is used for every output type.
    return Optional.of((template) -> generateReport(template, outputType));
  }

  private void onContractsEmpty() {
    Dialogs.message(Dict.$("msg.addContractTemplates"), getComponent());
  }

  /**
   * Checks in order: no contracts, then no selection, then prints. The selected contract is taken
   * before storing, and the customer is rebuilt with the saved id so a new record prints with its
   * real id.
   */
  private void generateReport(String templatePath, ReportOutput outputType) {
    if (contractsTable.isEmpty()) {
      Dialogs.message(Dict.$("msg.addContract"), getComponent());
    } else if (contractsTable.notSelected()) {
      Dialogs.message(Dict.$("msg.selectContractInList"), getComponent());
    } else {
      CorporateCustomerContract contract = contractsTable.getSelectedItem();
      storeAndThen(savedId -> {
        CorporateCustomer customer = getData().withId(savedId);
        generateReport(
            () -> generateReportFile(templatePath, customer, contract),
            outputType, PrintDocumentType.Contracts
        );
      });
    }
  }

  private Optional<File> generateReportFile(
      String template, CorporateCustomer customer, CorporateCustomerContract contract) throws SQLException, IOException {
    // The datasource is filled before the template is checked; the Word builder then writes into
    // the output directory set up for contract documents.
    BasicDatasource ds = createDatasource(customer, contract);
    TemplateOps.check(template, conn());
    WordReportBuilder documentBuilder = new WordReportBuilder(
        template,
        ds,
        conn()
    );

    return documentBuilder.build(DocumentOutputPathsDao.getOutputDir(PrintDocumentType.Contracts, conn())).file();
  }

  private boolean isPdfOnly() {
    // Asked on each call, so the user's PDF-only setting is read from the database every time the
    // print menu needs it.
    return UserDao.isPdfOnly(conn());
  }
}
