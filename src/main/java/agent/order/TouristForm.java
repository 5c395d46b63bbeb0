/*
 * Provides the Swing form for creating and editing a tourist and exporting its data for other
 * forms. The layout is chosen from the passport type: international, domestic or birth
 * certificate, with some rows shown only for certain agent countries. When the document combobox
 * changes, the panel is torn down and rebuilt, and the focus order is reset. Loaded lists fill the
 * attached files and the nationality combobox. getData and putData move a Tourist between the
 * fields. After a save, attached files are bound to the new id, and closing the form sends a
 * Document built from the current data.
 */
package agent.order;

import agent.Agent;
import agent.Dict;
import agent.conf.SupportedCountry;

import base.files.AttachContext;
import base.files.AttachedFileDao;
import base.files.FileAttachment;
import base.files.model.AttachedFile;
import base.files.model.BoundFile;
import base.files.model.FileContext;
import base.util.AgeLabel;
import base.util.PhoneFormatter;

import beans.field.DateField;

import bl.Configuration;
import bl.UserSettings;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import common.base.date.DateUtils;
import common.base.util.Match;
import common.beans.DateInputVerifier;
import common.beans.InputVerifier;
import common.beans.RequiredField;
import common.db.Conn;
import common.swing.PopupWindow;
import common.swing.component.MyLinkButton;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.MyTextField;
import common.swing.component.radio.MyButtonGroup;
import common.swing.component.radio.MyStateRadioButton;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.FileDrop;

import core.forms.FastForm;
import core.forms.FormOps;

import customer.CustomerOps;
import customer.OrderBriefTable;
import customer.model.Passport;

import dao.Dao;

import document.model.Document;

import forms.FastFormContext;
import forms.FormClosedEvent;
import forms.FormManager;

import java.awt.Color;
import java.awt.Component;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.JPanel;

import order.dao.OrderDao;
import order.dao.TouristDao;
import order.model.BriefOrder;
import order.model.Tourist;

import tourism.dao.CountryDao;
import tourism.model.Country;
import tourism.model.PersonType;

import util.Log;
import util.datetime.DateValue;

import static agent.conf.SupportedCountry.Belarus;
import static agent.conf.SupportedCountry.Russia;
import static agent.conf.SupportedCountry.Ukraine;
import static agent.order.TouristPassportType.BirthCertificate;
import static agent.order.TouristPassportType.Domestic;
import static agent.order.TouristPassportType.International;
import static common.base.util.Locales.EN;
import static common.base.util.Locales.UA;
import static common.base.util.Locales.national;
import static common.base.util.StringUtils.normalizeName;
import static common.swing.component.MyLinkButton.linkButton;
import static common.swing.form.FormBuilder.GLUE;
import static common.swing.form.FormBuilder.UNRELATED_GAP;
import static common.swing.form.FormBuilder.oneColumn;
import static customer.report.model.Birthday.nextBirthday;
import static forms.FormMode.FORM;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static order.tourist.TouristUtils.normalizePassport;

/**
 * Both the model type and the context model type are Tourist. AllLists carries the files and
 * countries that are loaded in the background before the fields are filled.
 */
public class TouristForm extends FastForm<Tourist, TouristForm.AllLists> implements FormOps, CustomerOps {
  MyStateRadioButton<PersonType> adult = MyStateRadioButton.create(PersonType.Adult);
  MyStateRadioButton<PersonType> child = MyStateRadioButton.create(PersonType.Child);
  MyStateRadioButton<PersonType> infant = MyStateRadioButton.create(PersonType.Infant);
  /**
   * Each radio group holds all three person types. getData falls back to PersonType.Undefined when
   * none is selected.
   */
  MyButtonGroup<PersonType> personTypeGroup = MyButtonGroup.createWithAll(adult, child, infant);

  MyStateRadioButton<Sex> male = MyStateRadioButton.create(Sex.Male);
  MyStateRadioButton<Sex> female = MyStateRadioButton.create(Sex.Female);
  MyButtonGroup<Sex> sexGroup = MyButtonGroup.createWithAll(male, female);

  /**
   * Starts on International. build() may still pick another layout from the form context before
   * the user sees it.
   */
  MyCombobox<TouristPassportType> passportType = MyCombobox.of(TouristPassportType.values()).setSelected(International);
  FormBuilder form;

  /**
   * Year ranges checked on input: date of birth from 1920 to next year, passport validity from
   * 2000 to 2200, and issue date from 1950 to 2100.
   */
  private DateInputVerifier
          dobVerifier = new DateInputVerifier(1920, DateValue.getCurrentYear() + 1, Dict.$("error.dob")),
          passportValidDateVerifier = new DateInputVerifier(2000, 2200, Dict.$("error.passportValidTill")),
          passportIssueDateVerifier = new DateInputVerifier(1950, 2100, Dict.$("error.passportIssueDate"));

  /**
   * Set on the first user selection in the document combobox. Until then a new tourist's saved
   * type is guessed from the name script.
   */
  private boolean passportTypeManuallyChanged;
  private AgeLabel ageLabel = AgeLabel.create();

  /**
   * The context supplier is evaluated lazily, so the attachment context uses whatever id() returns
   * at that moment rather than the id at construction.
   */
  private final FileAttachment fileAttach = FileAttachment.create(attachObjectContext(), () -> "", this::conn);

  MyTextField name = MyTextField.create();
  MyTextField fullName = MyTextField.create();
  DateField dob = DateField.create().fullYear();
  MyTextField comment = MyTextField.create().maxLength(255);
  MyCombobox<Country> nationality = MyCombobox.create();
  MyTextField number = MyTextField.create();
  DateField issueDate = DateField.create().fullYear();
  MyTextField issuedBy = MyTextField.create();
  MyTextField subdivisionNumber = MyTextField.create().installHint(customer.Dict.$("subdivNumber")).width(75);
  DateField validTill = DateField.create().fullYear();

  /**
   * Created only during a build for Belarus or Ukraine and null otherwise. This is why init,
   * getData and putData all check it for null.
   */
  MyTextField idNumber;

  MyTextField phone = MyTextField.create();
  MyTextField address = MyTextField.create();

  /**
   * Stays hidden until loadOrders finds at least one order for this tourist.
   */
  MyLinkButton ordersButton = linkButton(Dict.$("orders"), this::showOrders).hidden();

  /**
   * Holds the normalized passport value loaded from the database. It is reused as long as the
   * passport number text is unchanged.
   */
  private String normalizedPassport = "";
  private int customerId;
  private List<BriefOrder> orders = emptyList();
  private boolean manualKeyboardLayout, uppercaseIntNames;

  /**
   * Loads the tourist and opens it under the "tourists" form name. If no tourist has that id,
   * nothing opens. A database error is only logged.
   */
  public static void open(int touristId, Object instance, Conn conn) {
    try {
      new TouristDao()
              .load(touristId, conn)
              .ifPresent(tourist -> FormManager.open("tourists", touristId, FastFormContext.context(instance, tourist)));
    } catch (SQLException e) {
      Log.write(e);
    }
  }

  @Override
  protected JPanel build() {
    mainPanel = new JPanel();
    // The layout depends on the passport type, so the type must be resolved from the context
    // before any rows are added.
    build(passportTypeFromContext());
    // Ties the files and orders buttons to the messenger. Both live in the bottom panel that each
    // build adds.
    messenger.setBoundControls(fileAttach.filesButton(), ordersButton);
    return mainPanel;
  }

  /**
   * Resolution order: the passport type of the base model in a FastFormContext, then the
   * "passport_type" form parameter, then International.
   */
  private TouristPassportType passportTypeFromContext() {
    Optional<TouristPassportType> passportTypeOpt = fastContext().flatMap(ctx -> ctx.baseModel.map(m -> m.passportType));

    if (!passportTypeOpt.isPresent() && formContext.containsParam("passport_type")) {
      passportTypeOpt = Optional.of((TouristPassportType) formContext.getParam("passport_type"));
    }

    return passportTypeOpt.orElse(International);
  }

  private void build(TouristPassportType passportType) {
    // Two columns, a label and a growing field at least 80 dlu wide, separated by a
    // label-component gap.
    form = new FormBuilder("$label, $lcgap, fill:80dlu:grow");
    form.setPanel(mainPanel);

    if (passportType == International) {
      buildInternational(form);
    } else {
      // Domestic and BirthCertificate share one layout. The flag only drops the subdivision number
      // field for birth certificates.
      buildDomestic(form, passportType == BirthCertificate);
    }

    form.build();
  }

  /**
   * Returns the focus traversal order for each layout. It lists only the fields that the layout
   * shows, plus one radio button per group. BirthCertificate starts the person type group at
   * child, matching the automatic selection made in updateCountryDependent.
   */
  private Collection<Component> getFieldSeq(TouristPassportType type) {
    Collection<Component> fieldSeq = emptyList();

    switch (type) {
      case International:
        fieldSeq = ImmutableList.of(
                name, fullName, dob, comment,
                nationality, passportType, number, issueDate, issuedBy, validTill,
                adult, male,
                phone, address);
        break;
      case Domestic:
        fieldSeq = ImmutableList.of(
                name, dob, comment,
                nationality, passportType, number, issueDate, issuedBy, subdivisionNumber,
                adult, male,
                phone, address);
        break;
      case BirthCertificate:
        fieldSeq = ImmutableList.of(
                name, dob, comment,
                nationality, passportType, number, issueDate, issuedBy,
                child, male,
                phone, address);
        break;
    }

    return fieldSeq;
  }

  private void buildInternational(FormBuilder form) {
    // The agent's country decides which extra controls appear: a transliterate button for Russia,
    // and an ID number row for Belarus and Ukraine.
    SupportedCountry country = Agent.country();

    if (country == Russia) {
      installTransliterateButton(fullName, name, uppercaseIntNames);
    }

    // With the "uppercase_tourists" setting on, the international name field is switched to
    // uppercase. buildDomestic turns this off again when the layout changes.
    if (uppercaseIntNames) name.uppercase();

    form.field(label("lastAndFirstNames"), name);
    form.field(label("fullName"), fullName);
    form.complexField(label("dob"), dob, 4, copyFlatButton(dob), 12, ageLabel);

    if (country == Belarus || country == Ukraine) {
      idNumber = MyTextField.create().en().width(150);  // eng layout
      form.complexField(label("idNumberAbbr"), idNumber);
    }

    form.field(label("comment"), comment);
    form.separator();
    form.field(label("nationality"), nationality);
    form.field(label("document"), passportType);
    form.field(label("number"), number);
    form.complexField(label("issueDate"), issueDate, 4, copyFlatButton(issueDate), 12,
            label("issuedBy"), FormBuilder.grow(issuedBy));
    // The validity row has quick buttons that derive one date from the other: four or five years
    // depending on country, or ten years (see calcYears).
    form.complexField(label("validTill"), validTill, 4, copyFlatButton(validTill), 10,
            calcFourOrFiveYears(), linkButton(Dict.$("calcTenYears"), () -> calcYears(10)));
    form.separator();
    form.complexField(label("personType"), adult, child, infant);
    form.complexField(label("sex"), male, female);
    form.separator();
    form.field(label("phone"), phone);
    form.field(label("address"), address);

    form.separator();
    form.panel(fileAttach.filesButton(), UNRELATED_GAP, ordersButton, GLUE, infoLabel(), saveButton(), cancelButton());
  }

  /**
   * The domestic layout reuses the name field under the "fullName" label and has no international
   * full name or validity rows.
   */
  private void buildDomestic(FormBuilder form, boolean birthCertificate) {
    if (uppercaseIntNames) name.disableUppercase();

    form.field(label("fullName"), name);
    form.complexField(label("dob"), dob, 4, copyFlatButton(dob), 12, ageLabel);

    SupportedCountry country = Agent.country();

    if (country == Belarus || country == Ukraine) {
      idNumber = MyTextField.create().en().width(150);  // eng layout
      form.complexField(label("idNumberAbbr"), idNumber);
    }

    form.field(label("comment"), comment);
    form.separator();
    form.field(label("nationality"), nationality);
    form.field(label("document"), passportType);
    // Number and issue date share a row here. The issue date gets only a subtle label instead of
    // its own row.
    form.complexField(
            label("number"), FormBuilder.grow(number),
            subtleLabelDict("issueDate"), issueDate, 4, copyFlatButton(issueDate));

    if (birthCertificate) {
      form.complexField(label("issuedBy"), FormBuilder.grow(issuedBy));
    } else {
      form.complexField(label("issuedBy"), FormBuilder.grow(issuedBy), subdivisionNumber);
    }

    form.separator();
    form.complexField(label("personType"), adult, child, infant);
    form.complexField(label("sex"), male, female);
    form.separator();
    form.field(label("phone"), phone);
    form.field(label("address"), address);

    form.separator();
    form.panel(fileAttach.filesButton(), UNRELATED_GAP, ordersButton, GLUE, infoLabel(), saveButton(), cancelButton());
  }

  /**
   * Returns empty when the form was opened with a plain context, for example by parameter only.
   */
  private Optional<FastFormContext<Tourist, Tourist>> fastContext() {
    //noinspection unchecked
    return (formContext instanceof FastFormContext) ?
            Optional.of((FastFormContext<Tourist, Tourist>) formContext) : Optional.empty();
  }

  /**
   * Ukraine uses a four-year quick validity button and every other country a five-year one.
   */
  private MyLinkButton calcFourOrFiveYears() {
    return Agent.country() == Ukraine ?
            linkButton(Dict.$("calcFourYears"), () -> calcYears(4)) :
            linkButton(Dict.$("calcFiveYears"), () -> calcYears(5));
  }

  @Override public int getMinWidth() {
    return 500;
  }

  @Override protected void initControlsFromContext() {
    formContext.<TouristPassportType>param("passport_type").ifPresent(passportType::setSelected);
  }

  /**
   * Registered only for new tourists, so the capitalization on focus loss never alters names
   * loaded from the database.
   */
  @Override protected void initNew() {
    name.onFocusLost(() -> capitalizeFullName(name));
    fullName.onFocusLost(() -> capitalizeFullName(fullName));
  }

  @Override
  protected void init() {
    manualKeyboardLayout = UserSettings.isManualKeyboardLayout();
    // Both flags are read here, so later builds and updateCountryDependent use the user's keyboard
    // setting and the configuration value.
    uppercaseIntNames = Configuration.self().getBoolean("uppercase_tourists");

    dobVerifier.install(dob);
    passportIssueDateVerifier.install(issueDate);
    passportValidDateVerifier.install(validTill);

    PhoneFormatter.install(phone);
    ageLabel.bindTo(dob);

    // Unless the user manages the keyboard layout manually, the full name is typed in the Russian
    // layout. The passport number uses the national locale, except that a Ukrainian national
    // locale is swapped for English.
    if (!manualKeyboardLayout) {
      fullName.ru();
      number.setMyLocale(national == UA ? EN : national);
    }

    // Draws the first combobox entry in black and the rest in dark gray. loadedLists puts the
    // agent's own country first when the list is long.
    nationality.setItemRendererHandler((label, item) ->
            label.setForeground(nationality.getMyModel().getIndexOf(item) == 0 ? Color.BLACK : Colors.GRAY_DARKER));

    Stream.of(name, fullName).forEach(this::installCopyNameButton);
    Stream.of(issuedBy, phone, address, subdivisionNumber).forEach(this::installCopyButton);

    if (idNumber != null) {
      installCopyButton(idNumber);
    }

    installCopyPassportNumber(number);
  }

  /**
   * updateCountryDependent runs before the selection listener is attached, so the initial locale
   * setup does not set passportTypeManuallyChanged. Dropping files with the allowed extensions
   * onto the panel adds them as attachments.
   */
  @Override protected void initAfterBuild() {
    updateCountryDependent();

    passportType.onSelect(() -> {
      passportTypeManuallyChanged = true;
      passportTypeChanged();
    });

    new FileDrop(mainPanel, AttachedFile.exts(), true, fileAttach::addFiles);

    loadOrders();
  }

  @Override protected void formOpened() {
    resize();
  }

  /**
   * For a new tourist whose document type the user has not touched, the type is guessed from the
   * name. Otherwise the combobox value is used, with International as the fallback.
   */
  private TouristPassportType getPassportType() {
    return (!passportTypeManuallyChanged && isNew()) ? determinePassportType() :
            passportType.selected().orElse(International);
  }

  /**
   * A name made only of Cyrillic letters, spaces and hyphens counts as Domestic. Any Latin letter
   * or digit makes it International.
   */
  private TouristPassportType determinePassportType() {
    return name.text().matches("[а-яА-Я -]+") ? Domestic : International;
  }

  /**
   * Re-normalizes only when the typed number differs from the loaded one, or from "" for a new
   * tourist. Otherwise the stored normalized value from putData is kept, including "" when a new
   * tourist's number is left empty.
   */
  private String normalizedPassport() {
    String oldNumber = loadedData.map(old -> old.passport.number).orElse(""),
            newNumber = number.text();

    return !newNumber.equals(oldNumber) ?
            normalizePassport(newNumber) :
            normalizedPassport;
  }

  /**
   * The layouts differ in their rows, so the whole panel is cleared and rebuilt. The focus
   * sequence and size are then reapplied to match the new rows.
   */
  public void passportTypeChanged() {
    TouristPassportType passportType = passportType();

    updateCountryDependent();

    mainPanel.removeAll();
    build(passportType);

    setFocusTraversalSequence(getFieldSeq(passportType));

    form.repaint();
    resize();
  }

  public void updateCountryDependent() {
    TouristPassportType passportType = passportType();

    // Names, issuer and address are typed in English for International documents and in the
    // national locale for the other types.
    if (!manualKeyboardLayout) {
      Locale locale = (passportType() == International) ? EN : national;

      name.setMyLocale(locale);
      issuedBy.setMyLocale(locale);
      address.setMyLocale(locale);
    }

    // a birth certificate holder is a child
    if (passportType == BirthCertificate)
      child.setSelected(true);
  }

  /**
   * Fills validity from the issue date, or failing that the issue date from validity. For example,
   * with 5 years an issue date of 2020-03-15 sets validity to 2025-03-15. With no issue date and
   * validity 2030-01-01, the issue date becomes 2025-01-01. If both dates are empty, nothing
   * changes.
   */
  private void calcYears(int years) {
    Match.match(issueDate.getLocalDate())
            .some(date -> validTill.setLocalDate(date.plusYears(years)))
            .none(() -> {
              validTill.getLocalDate().ifPresent(date -> issueDate.setLocalDate(date.minusYears(years)));
            });
  }

  private Supplier<FileContext> attachObjectContext() {
    return () -> new FileContext(id(), AttachContext.Tourist);
  }

  /**
   * A plain holder for the two lists that loadLists returns and loadedLists consumes.
   */
  public static class AllLists {
    public final List<BoundFile> files;
    public final List<Country> countries;

    public AllLists(List<BoundFile> files, List<Country> countries) {
      this.files = files;
      this.countries = countries;
    }
  }

  @Override
  protected TouristForm.AllLists loadLists(Conn conn) throws SQLException {
    // Uses the current id. For a new tourist the files list is therefore whatever AttachedFileDao
    // returns for id 0.
    List<BoundFile> files = AttachedFileDao.load(AttachContext.Tourist, id(), conn);
    List<Country> countries = CountryDao.loadAll(conn);
    return new AllLists(files, countries);
  }

  @Override protected void loadedLists(AllLists lists) {
    fileAttach.setFiles(lists.files);

    // The list is copied so the agent's country can be inserted without altering the loaded list.
    ArrayList<Country> countries = Lists.newArrayList(lists.countries);

    Agent.country().findIn(lists.countries)
            .ifPresent(country -> {
              if (isNew()) nationality.setSelected(country);

              // For lists longer than ten entries, the agent's country is also inserted at the
              // top, so it appears twice: once first and once in its normal place. Shorter lists
              // are left as loaded.
              if (countries.size() > 10) {
                countries.add(0, country);
              }
            });

    nationality.addAll(countries);
  }

  @Override protected Tourist getData() {
    // Uses getPassportType, not the raw combobox, so a new tourist may be saved with a type
    // guessed from the name.
    TouristPassportType passportType = getPassportType();

    // The subdivision number is saved only for Domestic documents. The ID number is saved as ""
    // when the country's layout has no ID field.
    Passport passport = new Passport(
            nationality.selected().orElse(Country.undefined),
            number.text(),
            issuedBy.text(),
            issueDate.getLocalDate(),
            (passportType == Domestic) ? subdivisionNumber.text() : "",
            validTill.getLocalDate(),
            (idNumber == null) ? "" : idNumber.text());

    // Takes the guid from the loaded tourist if one exists. The name is normalized, and the next
    // birthday and normalized passport are derived from the entered date of birth and number.
    return new Tourist(id(),
            guid(tourist -> tourist.guid),
            normalizeName(name.text()),
            fullName.text(),
            dob.getOptDate(),
            comment.text(),
            passportType,
            passport,
            personTypeGroup.selected().orElse(PersonType.Undefined),
            sexGroup.selected().orElse(Sex.Undefined),
            phone.text(),
            address.text(),
            customerId,
            nextBirthday(dob.getOptDate()),
            normalizedPassport());
  }

  @Override protected void putData(Tourist tourist) {
    name.setText(tourist.name);
    fullName.setText(tourist.fullName);
    dob.setOptDate(tourist.dob);

    comment.setText(tourist.comment);

    if (idNumber != null) idNumber.setText(tourist.passport.idNumber);

    // Selecting the type here fires the combobox listener if it is already attached, which
    // rebuilds the layout to match the loaded tourist.
    passportType.setSelected(tourist.passportType);
    number.setText(tourist.passport.number);
    issuedBy.setText(tourist.passport.issuedBy);
    subdivisionNumber.setText(tourist.passport.subdivisionNumber);
    issueDate.setLocalDate(tourist.passport.issueDate);
    validTill.setLocalDate(tourist.passport.validTill);

    personTypeGroup.setSelected(tourist.personType);
    sexGroup.setSelected(tourist.sex);

    phone.setText(tourist.phone);
    address.setText(tourist.address);

    // These two values have no visible field. They are kept so getData can write them back
    // unchanged.
    customerId = tourist.customerId;
    normalizedPassport = tourist.normalizedPassport;

    nationality.setSelected(tourist.passport.nationality);
  }

  @Override protected Dao<Tourist> dao() {
    return new TouristDao();
  }

  /**
   * Only the name is mandatory. Its error label matches the caption used by the current layout.
   */
  @Override protected List<RequiredField> required() {
    return singletonList(req(name, (passportType() == International) ?
            Dict.$("lastAndFirstNames") : Dict.$("fullName")));
  }

  @Override
  protected List<InputVerifier> inputVerifiers() {
    return ImmutableList.of(dobVerifier, passportIssueDateVerifier, passportValidDateVerifier);
  }

  /**
   * Sends a Document built from the current field values, not from the database, so listeners see
   * what was just saved.
   */
  @Override
  protected void fireFormClosed(int id) {
    Document document = createDocument(id, getData());
    FormManager.self().fireFormClosed(new FormClosedEvent(getObjectName(), FORM, id, document, formContext));
  }

  /**
   * Maps a Tourist to the "tourists" document fields. Optional dates become Java dates or null,
   * and person and passport types are stored by id, with the person type's abbreviation kept
   * alongside.
   */
  public static Document createDocument(int id, Tourist tourist) {
    Document document = new Document("tourists");
    document.setID(id);
    document.setValue("customer", tourist.customerId);
    document.setValue("name", tourist.name);
    document.setValue("full_name", tourist.fullName);
    document.setValue("passport", tourist.passport.number);
    document.setValue("passport_valid_until", tourist.passport.validTill.map(DateUtils::toJavaDate).orElse(null));
    document.setValue("date_of_birth", tourist.dob.toLocalDate().map(DateUtils::toJavaDate).orElse(null));
    document.setValue("id_number", tourist.passport.idNumber);
    document.setValue("person_type", tourist.personType.getId());
    document.setValue("person_type.name", tourist.personType.abbr);
    document.setValue("passport_type", tourist.passportType.getId());
    return document;
  }

  /**
   * Files attached before the first save are bound to the new id once the tourist is stored.
   */
  @Override protected void stored(Tourist data, int id, Conn conn) throws SQLException {
    fileAttach.bind(id, AttachContext.Tourist, conn);
  }

  private void loadOrders() {
    // A new tourist has id 0 and no orders, so the query is skipped.
    if (id() == 0) return;

    // Runs in the background. The orders button is shown only when the list comes back non-empty.
    exec(() -> new OrderDao().loadTouristBriefs(singletonList(id()), conn()))
            .onSuccess(orders -> {
              this.orders = orders;
              ordersButton.setVisible(!orders.isEmpty());
            });
  }

  private void showOrders() {
    // Without a paid license the button does nothing.
    if (!hasPaidLicense()) return;

    OrderBriefTable table = new OrderBriefTable();
    table.setRows(orders);

    FormBuilder form = oneColumn();
    form.panel(table);

    // Shows the orders in a 400 by 300 popup anchored up and to the right of the orders button.
    new PopupWindow(form.getPanel(), ordersButton, 400, 300, () -> {}).showUpRight();
  }

  private TouristPassportType passportType() {
    return passportType.getSelected();
  }
}
