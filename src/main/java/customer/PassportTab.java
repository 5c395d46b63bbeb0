package customer;

import agent.Agent;
import agent.order.Sex;

import beans.field.DateField;
import beans.field.TextField;

import bl.Configuration;
import bl.UserSettings;

import common.db.Conn;
import common.swing.component.MyCheckbox;
import common.swing.component.MyLabel;
import common.swing.component.MyLinkButton;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.MyTextField;
import common.swing.form.FormBuilder;
import common.swing.util.MySwingWorker;

import customer.model.Customer;
import customer.model.CustomerIntPassport;
import customer.model.NationalPassport;

import forms.FormManager;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JPanel;

import tourism.model.Country;

import util.Util;

/**
 * Passport tab of the customer form: nationality, the national passport with the addresses, and
 * up to two international passports. The international passports are tourist records linked to
 * the customer; the second one is shown once it exists or the user adds it.
 */
public class PassportTab {
    /**
     * The second passport sits in its own panel, so both panels use a label column of the same
     * minimum width to stay aligned.
     */
    private static final String COLUMNS = "right:max(70dlu;pref), $lcgap, fill:80dlu:grow";

    private final CustomerForm form;
    private final Supplier<Conn> conn;

    MyCombobox<Country> nationality = MyCombobox.create();
    MyCheckbox nonResident = MyCheckbox.create(Dict.$("nonResident"));

    MyTextField passportNumber = MyTextField.create();
    DateField passportIssueDate = DateField.create().fullYear();
    MyTextField passportIssuedBy = MyTextField.create();
    MyTextField passportSubdivisionNumber = MyTextField.create().installHint(Dict.$("subdivNumber")).width(75);
    MyTextField regAddress = MyTextField.create();
    MyTextField address = MyTextField.create();

    MyTextField intPassportName = MyTextField.create();
    MyTextField intPassportNumber = MyTextField.create();
    DateField intPassportIssueDate = DateField.create().fullYear();
    DateField intPassportValidUntil = DateField.create().fullYear();
    MyTextField intPassportIssuedBy = MyTextField.create();

    MyTextField secondPassportName = MyTextField.create();
    MyTextField secondPassportNumber = MyTextField.create();
    DateField secondPassportIssueDate = DateField.create().fullYear();
    DateField secondPassportValidUntil = DateField.create().fullYear();
    MyTextField secondPassportIssuedBy = MyTextField.create();

    /**
     * The international passports as loaded; the form compares the fields against them to detect
     * changes.
     */
    Optional<CustomerIntPassport> intPassport = Optional.empty();
    Optional<CustomerIntPassport> secondPassport = Optional.empty();
    /**
     * Set when the linked tourists are detached, or when a picked tourist replaces the loaded
     * main passport. On save all tourists are unlinked first, then the passports shown are stored.
     */
    boolean detachAllTourists;

    private final IntPassportFields intFields = new IntPassportFields(intPassportName, intPassportNumber,
            intPassportIssueDate, intPassportValidUntil, intPassportIssuedBy);
    private final IntPassportFields secondFields = new IntPassportFields(secondPassportName, secondPassportNumber,
            secondPassportIssueDate, secondPassportValidUntil, secondPassportIssuedBy);

    /**
     * A tourist picked from the catalog; it takes the place of the loaded main passport.
     */
    private Optional<CustomerIntPassport> attached = Optional.empty();
    /**
     * Not edited on this tab, kept as loaded.
     */
    private String idNumber = "";
    /**
     * The stored count, used until the passports themselves are loaded.
     */
    private int intPassportCount;
    private boolean intPassportsLoaded;

    private final JPanel secondPanel = new JPanel();
    private final MyLinkButton addSecondButton = MyLinkButton.linkButton(Dict.$("secondPassport"), this::showSecondPassport);
    private final MyLinkButton detachButton = MyLinkButton.linkButton(common.base.dict.Dict.$("clear"), this::detachTourists).hidden();
    private JComponent component;

    public PassportTab(CustomerForm form, Supplier<Conn> conn) {
        this.form = form;
        this.conn = conn;
        secondPanel.setVisible(false);
    }

    /**
     * Built on the first call; later calls return the same component.
     */
    public JComponent getComponent() {
        if (component == null) {
            component = build();
        }
        return component;
    }

    private JComponent build() {
        if (!UserSettings.isManualKeyboardLayout()) {
            Stream.of(passportIssuedBy, regAddress, address).forEach(MyTextField::ru);
            Stream.of(intPassportName, intPassportIssuedBy, secondPassportName, secondPassportIssuedBy).forEach(MyTextField::en);
        }
        Stream.of(passportNumber, intPassportNumber, secondPassportNumber).forEach(form::installCopyPassportNumber);

        FormBuilder b = new FormBuilder(COLUMNS);
        b.complexField(label("country"), nationality, FormBuilder.UNRELATED_GAP, nonResident);
        b.separator(title(order.Dict.$("domesticPassport")), 2);
        b.complexField(label("passportNum"), FormBuilder.grow(passportNumber), 10, label("issuedOn").grayed(),
                passportIssueDate, 4, form.copyFlatButton(passportIssueDate), 10, passportSubdivisionNumber);
        b.field(label("issuedBy"), passportIssuedBy);
        b.field(label("regAddress"), regAddress);
        b.field(label("address"), address);
        b.separator(title(Dict.$("internationalPassport")), 2,
                MyLinkButton.linkButton(common.base.dict.Dict.$("select"), this::selectTourist), detachButton);
        intFields.addRows(b);
        b.nextColumn();
        b.field(b.composite(addSecondButton, FormBuilder.GLUE));
        b.firstColumn();
        b.panel(secondPanel, 2);

        FormBuilder sb = new FormBuilder(COLUMNS);
        sb.useEmptyBorder();
        sb.setPanel(secondPanel);
        sb.separator(title(Dict.$("secondPassport")), 2);
        secondFields.addRows(sb);
        sb.build();
        return b.getPanel();
    }

    private static MyLabel label(String key) {
        return MyLabel.create(Dict.$(key));
    }

    private static MyLabel title(String text) {
        return MyLabel.create(text).bold().foreground(FormBuilder.SEPARATOR_LABEL_COLOR);
    }

    /**
     * The Latin name gets transliteration hints from the customer's name, as in the tourist form.
     */
    public void initTransliteration(TextField name) {
        boolean uppercaseIntNames = Configuration.self().getBoolean("uppercase_tourists");
        Stream.of(intPassportName, secondPassportName).forEach(field -> {
            form.installTransliterateButton(name, field, uppercaseIntNames);
            if (uppercaseIntNames) {
                field.uppercase();
            }
        });
    }

    /**
     * The agent's country is preselected for a new customer and, on long lists, also put on top.
     */
    public void setCountries(List<Country> countries, boolean isNew) {
        List<Country> items = new ArrayList<>(countries);
        Agent.country().findIn(countries).ifPresent(country -> {
            if (isNew) {
                nationality.setSelected(country);
            }
            if (items.size() > 10) {
                items.add(0, country);
            }
        });
        nationality.addAll(items);
    }

    public void putData(Customer data) {
        NationalPassport passport = data.nationalPassport;
        if (passport.nationality.id != 0) {
            nationality.setSelected(passport.nationality);
        }
        passportNumber.setText(passport.number);
        passportIssueDate.setLocalDate(passport.issueDate);
        passportIssuedBy.setText(passport.issuedBy);
        passportSubdivisionNumber.setText(passport.subdivisionNumber);
        idNumber = passport.idNumber;
        regAddress.setText(data.regAddress);
        address.setText(data.address);
        nonResident.setSelected(data.nonResident);
    }

    public NationalPassport getData() {
        return new NationalPassport(nationality.selected().orElse(Country.undefined), passportNumber.text(),
                passportIssuedBy.text(), passportIssueDate.getLocalDate(), passportSubdivisionNumber.text(), idNumber);
    }

    /**
     * The list holds the main passport first and the second one, if any, next.
     */
    public void putIntPassportData(List<CustomerIntPassport> passports) {
        intPassport = passports.stream().findFirst();
        secondPassport = passports.stream().skip(1).findFirst();
        attached = Optional.empty();
        intFields.put(intPassport);
        secondFields.put(secondPassport);
        if (secondPassport.isPresent()) {
            showSecondPassport();
        }
        intPassportsLoaded = true;
        updateDetachButton();
    }

    public void setIntPassportCount(int count) {
        intPassportCount = count;
        if (count > 1) {
            showSecondPassport();
        }
    }

    public int intPassportCount() {
        if (!intPassportsLoaded) {
            return intPassportCount;
        }
        return (intFields.isEmpty() ? 0 : 1) + (secondPanel.isVisible() && !secondFields.isEmpty() ? 1 : 0);
    }

    /**
     * The holder's own data comes from the customer; the id, guid and id number from the loaded
     * or picked tourist, so an existing record is updated rather than duplicated.
     */
    public CustomerIntPassport getIntPassport(String fullName, Optional<LocalDate> dob, String phone, Sex sex) {
        return intFields.get(attached.or(() -> intPassport), fullName, dob, phone, sex, false);
    }

    /**
     * Empty while the second passport is not shown.
     */
    public Optional<CustomerIntPassport> getSecondPassport(String fullName, Optional<LocalDate> dob, String phone,
            Sex sex) {
        if (!secondPanel.isVisible()) {
            return Optional.empty();
        }
        return Optional.of(secondFields.get(secondPassport, fullName, dob, phone, sex, true));
    }

    private void selectTourist() {
        FormManager.openSelectCatalog("tourists", form);
    }

    /**
     * Puts the tourist picked in the catalog into the main passport; a loaded main passport is
     * unlinked on save.
     */
    public void attachTourist(int touristId) {
        if (touristId == 0) {
            return;
        }
        MySwingWorker.exec(() -> new CustomerDao().loadTourist(touristId, conn.get()))
                .onSuccess(tourist -> tourist.ifPresent(t -> {
                    if (intPassport.isPresent()) {
                        detachAllTourists = true;
                    }
                    attached = Optional.of(t);
                    intFields.put(attached);
                    updateDetachButton();
                }));
    }

    private void detachTourists() {
        detachAllTourists = true;
        intPassport = Optional.empty();
        secondPassport = Optional.empty();
        attached = Optional.empty();
        intFields.put(Optional.empty());
        secondFields.put(Optional.empty());
        updateDetachButton();
    }

    private void updateDetachButton() {
        detachButton.setVisible(intPassport.isPresent() || secondPassport.isPresent() || attached.isPresent());
    }

    private void showSecondPassport() {
        secondPanel.setVisible(true);
        addSecondButton.setVisible(false);
    }

    /**
     * The fields of one international passport.
     */
    private final class IntPassportFields {
        final MyTextField name, number, issuedBy;
        final DateField issueDate, validUntil;

        IntPassportFields(MyTextField name, MyTextField number, DateField issueDate, DateField validUntil,
                MyTextField issuedBy) {
            this.name = name;
            this.number = number;
            this.issueDate = issueDate;
            this.validUntil = validUntil;
            this.issuedBy = issuedBy;
        }

        void addRows(FormBuilder b) {
            b.field(label("name"), name);
            b.complexField(label("number"), FormBuilder.grow(number), 10, label("issuedOn").grayed(), issueDate, 4,
                    form.copyFlatButton(issueDate));
            b.complexField(label("validTill"), validUntil, 4, form.copyFlatButton(validUntil));
            b.field(label("issuedBy"), issuedBy);
        }

        void put(Optional<CustomerIntPassport> passport) {
            name.setText(passport.map(p -> p.name).orElse(""));
            number.setText(passport.map(p -> p.number).orElse(""));
            issueDate.setLocalDate(passport.flatMap(p -> p.issueDate));
            validUntil.setLocalDate(passport.flatMap(p -> p.validTill));
            issuedBy.setText(passport.map(p -> p.issuedBy).orElse(""));
        }

        /**
         * Same test as CustomerIntPassport.isEmpty.
         */
        boolean isEmpty() {
            return name.isEmpty() && number.isEmpty() && issuedBy.isEmpty() && !issueDate.getLocalDate().isPresent()
                    && !validUntil.getLocalDate().isPresent();
        }

        /**
         * The customer's nationality, or the tourist's own while the customer has none.
         */
        CustomerIntPassport get(Optional<CustomerIntPassport> source, String fullName, Optional<LocalDate> dob,
                String phone, Sex sex, boolean secondary) {
            Country country = nationality.selected().filter(c -> c.id != 0)
                    .orElseGet(() -> source.map(p -> p.nationality).orElse(Country.undefined));
            return new CustomerIntPassport(source.map(p -> p.id).orElse(0), source.map(p -> p.guid).orElseGet(Util::genGUID),
                    name.text(), fullName, dob, sex, country, number.text(), issuedBy.text(), issueDate.getLocalDate(),
                    validUntil.getLocalDate(), source.map(p -> p.idNumber).orElse(""), phone, address.text(), secondary);
        }
    }
}
