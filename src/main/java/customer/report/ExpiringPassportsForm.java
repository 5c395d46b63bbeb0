/*
 * Lists customers with expiring international passports and sends them passport-expiry reminders
 * by SMS. Rows come from ExpiringPassportsDao, and loading only happens with a paid license. For
 * non-supervisors, the list is limited to customers of the current user. The SMS button passes the
 * selected rows, or all rows, to the mass SMS form, leaving out those already reminded. Closing
 * the customers or SMS form triggers a reload.
 */
package customer.report;

import bl.BL;

import common.swing.component.table.MyTable;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;

import core.AppCore;
import core.forms.Form;

import customer.CustomerForm;
import customer.Dict;
import customer.report.dao.ExpiringPassportsDao;
import customer.report.model.ExpiringPassport;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormListener;
import forms.FormManager;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;

import mailing.model.IntrinsicMessage;
import mailing.model.SmsRecipient;

public class ExpiringPassportsForm extends Form implements FormListener {

    MyTable<ExpiringPassport> table = MyTable.create();
    JButton smsButton = Swing.button("SMS", this::sendSms);

    @Override
    public int getMinWidth() {
        return 600;
    }

    @Override
    protected JComponent build() {
        FormBuilder builder = new FormBuilder("fill:200dlu:grow");
        builder.panel(table);
        builder.compositePanel(FormBuilder.GLUE, smsButton, FormBuilder.UNRELATED_GAP, closeButton());
        return builder.getPanel();
    }

    @Override
    protected void init() {
        // Columns and the adapter are set up before the first load, so incoming rows are rendered
        // with them.
        initTable();
        update();
    }

    private void initTable() {
        table.enableMultiSelection();
        table.column("name", Dict.$("customer"));
        table.column("phone", Dict.$("phone")).width(120);
        table.column("email", Dict.$("email")).width(140);
        table.column("passport_number", Dict.$("internationalPassport")).width(100);
        table.column("passport_valid_till", LocalDate.class, Dict.$("validTill")).fourDigitYear().width(100);
        table.column("manager", Dict.$("manager"));

        table.onDoubleClick(this::showCustomer);
        table.setColumnValueAdapter((passport, columnName) -> {
            switch (columnName) {
                case "name":
                    return passport.name;
                case "passport_number":
                    return passport.passportNumber;
                case "passport":
                    return passport.passportNumber;
                case "passport_valid_till":
                    return passport.passportValidTill;
                case "phone":
                    return passport.phone;
                case "email":
                    return passport.email;
                case "manager":
                    return passport.manager;
                default:
                    return null;
            }
        });
        table.setCellRendererHandler((component, passport, row, column, selected) -> {

            // A green background marks rows whose reminder was already sent.
            if (passport.reminderSent) {
                component.setBackground(Colors.PALE_GREEN);
            }
        });
    }

    /**
     * Without a paid license no query runs, so the table keeps its current rows, which are empty
     * on first open.
     */
    private void update() {
        if (hasPaidLicense()) {
            exec(() -> ExpiringPassportsDao.load(filterByManager(), conn()))
                    .onSuccess(this::putRows);
        }
    }

    /**
     * Non-supervisors get their own user id as the manager filter. Supervisors get none and see
     * every manager's customers.
     */
    private Optional<Integer> filterByManager() {
        if (BL.notSupervisors()) {
            return Optional.of(AppCore.currentUserId());
        } else {
            return Optional.empty();
        }
    }

    private void putRows(List<ExpiringPassport> list) {
        // Clearing first makes a reload replace the rows rather than append duplicates.
        table.clear();
        table.addRows(list);
    }

    public void showCustomer() {
        CustomerForm.open(table.getSelectedItem().id, conn());
    }

    private void sendSms() {
        // Each recipient carries the passport number and expiry date along with the contact.
        // Duplicates are removed, then recipients flagged mailedRecently are dropped.
        List<SmsRecipient> list = table.getMultiselectedOrAll().stream()
                .map(it ->
                        new SmsRecipient.ExpiringPassport(it.phone, it.name, it.sex, it.manager,
                                it.id, it.passportNumber, it.passportValidTill, it.reminderSent))
                .distinct().collect(Collectors.toList()).stream()
                .filter(recipient -> !recipient.mailedRecently)
                .collect(Collectors.toList());

        FormContext context = new FormContext(this);
        context.setParam("mailing-name", Dict.$("expiringPassports"));
        context.setParam("intrinsic-message", IntrinsicMessage.PassportExpire);
        context.setParam("recipients", list);
        FormManager.open("send_mass_sms", context);
    }

    @Override
    public void formClosed(FormClosedEvent event) {
        // Customer edits may change passport data, so the list is reloaded.
        if ("customers".equals(event.getObjectName())) {
            update();
        }
    }

    @Override
    public void openedFormClosed(FormClosedEvent event) {
        if ("send_mass_sms".equals(event.getObjectName())) {
            // reload the list after 5 seconds
            Swing.runIn(5_000, ifNotDetached(this::update));
        }
    }
}
