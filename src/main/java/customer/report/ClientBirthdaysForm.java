/*
 * Lists client birthdays falling today, tomorrow, this week or next week, and lets the user send
 * birthday greetings by SMS. Each radio button and checkbox change leads to update(), which loads
 * the rows and per-window counts through BirthdayDao. It then relabels the radio buttons with
 * those counts and refills the table. Double-clicking a row opens the client's card or, for a
 * tourist, their last traveler order. When the customers form or the mass SMS form closes,
 * update() runs again, so the list shows changes made there.
 */
package customer.report;

import agent.TourfxApp;

import common.base.date.DateUtils;
import common.swing.component.MyCheckbox;
import common.swing.component.radio.MyRadioButton;
import common.swing.component.table.MyTable;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;

import core.forms.Form;

import customer.CustomerForm;
import customer.Dict;
import customer.report.dao.BirthdayDao;
import customer.report.model.Birthday;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormListener;
import forms.FormManager;

import java.awt.Color;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import mailing.model.IntrinsicMessage;
import mailing.model.SmsRecipient;

public class ClientBirthdaysForm extends Form implements FormListener {

    MyRadioButton today = MyRadioButton.create(Dict.$("today"));
    MyRadioButton tomorrow = MyRadioButton.create(Dict.$("tomorrow"));
    MyRadioButton thisWeek = MyRadioButton.create(Dict.$("thisWeek"));
    MyRadioButton nextWeek = MyRadioButton.create(Dict.$("nextWeek"));
    /**
     * Changes go through includeTouristsSwitched instead of straight to update, so that turning
     * tourists on is gated by the license check.
     */
    MyCheckbox includeTouristsCheckbox = MyCheckbox.create(Dict.$("includeTourists"))
            .onChange(this::includeTouristsSwitched);
    /**
     * Checked by default, so the first load is limited to the user's own clients.
     */
    MyCheckbox ownClientsOnlyCheckbox = MyCheckbox.create(Dict.$("ownClientsOnly"))
            .check()
            .onChange(this::update);
    JButton smsButton = Swing.button("SMS", this::sendSms);
    MyTable<Birthday> table = MyTable.create();

    @Override
    public int getMinWidth() {
        return 600;
    }

    @Override
    protected JComponent build() {
        FormBuilder builder = new FormBuilder("fill:200dlu:grow");
        builder.compositePanel(today, FormBuilder.UNRELATED_GAP, tomorrow, FormBuilder.UNRELATED_GAP, thisWeek,
                FormBuilder.UNRELATED_GAP, nextWeek,
                FormBuilder.GAP, FormBuilder.GLUE,
                ownClientsOnlyCheckbox, includeTouristsCheckbox);
        builder.panel(table);
        builder.compositePanel(FormBuilder.GLUE, smsButton, FormBuilder.UNRELATED_GAP, closeButton());
        return builder.getPanel();
    }

    @Override
    protected void init() {
        initTable();
        // All four radio buttons share one group and one action, update. If none is selected,
        // query() falls back to ThisWeek, the same window preselected here.
        Swing.buttonGroup(today, tomorrow, thisWeek, nextWeek).withAction(this::update);
        thisWeek.setSelected(true);
        // For users restricted to their own customers, the checkbox stays checked but is disabled,
        // so that filter cannot be lifted.
        if (TourfxApp.userRestrictions().ownCustomersOnly) {
            ownClientsOnlyCheckbox.setEnabled(false);
        }
    }

    /**
     * Turning tourists off always reloads. Turning them on reloads only with a paid license;
     * otherwise the check is reverted.
     */
    private void includeTouristsSwitched() {
        if (includeTouristsCheckbox.isSelected()) {
            if (hasPaidLicense()) {
                update();
            } else {
                // The uncheck is deferred with invokeLater so that it runs after the current
                // change event has finished, not in the middle of it.
                SwingUtilities.invokeLater(() -> includeTouristsCheckbox.uncheck());
            }
        } else {
            update();
        }
    }

    /**
     * The filter values are read into locals before the load lambda is built, so the query uses
     * the selection as it was when update was called.
     */
    public void update() {
        Birthday.Query query = query();
        boolean ownClientsOnly = ownClientsOnlyCheckbox.isSelected();
        boolean includeTourists = includeTouristsCheckbox.isSelected();
        load(() -> BirthdayDao.loadBirthdays(query, ownClientsOnly, includeTourists, conn()))
                .onSuccess(data -> {
                    // The counts cover all four windows, so each radio label shows how many
                    // birthdays it would list, not only the selected one.
                    updateRadioButtons(data.counts);
                    table.clear();
                    table.addRows(data.rows);
                    showDefaultCursor();
                });
    }

    private Birthday.Query query() {
        if (today.isSelected()) {
            return Birthday.Query.Today;
        } else if (tomorrow.isSelected()) {
            return Birthday.Query.Tomorrow;
        } else if (nextWeek.isSelected()) {
            return Birthday.Query.NextWeek;
        } else {
            return Birthday.Query.ThisWeek;
        }
    }

    private void initTable() {
        table.enableMultiSelection();
        table.column("client", Dict.$("customer"));
        table.column("birthday", Dict.$("birthday")).width(90);
        table.column("dob", LocalDate.class, Dict.$("dob")).fourDigitYear();
        table.column("age", Integer.class, Dict.$("age")).width(50).center();
        table.column("phone", Dict.$("phone"));
        table.column("email", Dict.$("email"));
        table.column("traveler_order", Dict.$("lastTravelerOrder")).center();
        table.column("tour_start", LocalDate.class, Dict.$("tourStart")).width(70).center();
        table.column("countries", Dict.$("country"));
        table.column("cost", String.class, Dict.$("cost")).width(100).right();

        table.onDoubleClick(this::showOrderOrCustomer);
        // Maps each column key to a Birthday field; a key with no case yields null.
        table.setColumnValueAdapter((birthday, columnName) -> {
            switch (columnName) {
                case "client":
                    return birthday.name;
                case "birthday":
                    // Shows a relative day word, such as "tomorrow" or a weekday name, rather than
                    // the date, which is shown in the dob column.
                    return dayOfWeek(birthday.nextBirthday);
                case "dob":
                    return birthday.dob;
                case "age":
                    return birthday.age;
                case "phone":
                    return birthday.phone;
                case "email":
                    return birthday.email;
                case "traveler_order":
                    return birthday.lastOrder.number();
                case "tour_start":
                    return birthday.lastOrder.tourStart.orElse(null);
                case "countries":
                    return birthday.lastOrder.countries;
                case "cost":
                    // A zero cost is left blank. Other costs get grouping separators, e.g. 125000
                    // becomes "125,000" in an English locale.
                    return birthday.lastOrder.cost == 0 ? ""
                            : String.format("%,d", birthday.lastOrder.cost);
                default:
                    return null;
            }
        });
        // Tourists are always gray, even on their birthday. Clients whose birthday is today are
        // blue, and all other rows are black.
        table.setCellRendererHandler((component, birthday, row, column, selected) -> {
            Color color;
            if (birthday.isTourist) {
                color = Colors.GRAY_DARKER;
            } else if (DateUtils.isToday(birthday.nextBirthday)) {
                color = Colors.MILD_BLUE_DARKER;
            } else {
                color = Color.BLACK;
            }
            component.setForeground(color);

            // Recently mailed rows get a green background; sendSms drops these same rows.
            if (birthday.mailedRecently) {
                component.setBackground(Colors.PALE_GREEN);
            }
        });
    }

    /**
     * Counts the days from today to the date. For example, 0 gives "today", 1 gives "tomorrow" and
     * -1 gives "yesterday". A date two days ahead that falls on a Friday gives the key
     * "dow.friday".
     */
    private String dayOfWeek(LocalDate date) {
        int days = (int) DateUtils.today().until(date, ChronoUnit.DAYS);
        if (days == 0) {
            return Dict.$("today").toLowerCase();
        } else if (days == 1) {
            return Dict.$("tomorrow").toLowerCase();
        } else if (days == -1) {
            return Dict.$("yesterday").toLowerCase();
        } else {
            String dayName = date.getDayOfWeek().name().toLowerCase();
            return Dict.$("dow." + dayName);
        }
    }

    private void updateRadioButtons(Birthday.Counts counts) {
        today.setTextWithCount(Dict.$("today"), counts.today, Colors.GRAY_DARKER);
        tomorrow.setTextWithCount(Dict.$("tomorrow"), counts.tomorrow, Colors.GRAY_DARKER);
        nextWeek.setTextWithCount(Dict.$("nextWeek"), counts.nextWeek, Colors.GRAY_DARKER);
        thisWeek.setTextWithCount(Dict.$("thisWeek"), counts.thisWeek, Colors.GRAY_DARKER);
    }

    /**
     * A tourist opens their last traveler order only when it has a nonzero id. A client always
     * opens the customer card.
     */
    public void showOrderOrCustomer() {
        Birthday birthday = table.getSelectedItem();
        if (birthday.isTourist) {
            if (birthday.lastOrder.id != 0) {
                FormManager.open("traveler_order", birthday.lastOrder.id, new FormContext());
            }
        } else {
            CustomerForm.open(birthday.id, conn());
        }
    }

    /**
     * Builds recipients from the selected rows, or from all rows if none are selected. Tourists
     * get customer id 0. Duplicates by SmsRecipient equality are removed, then recently mailed
     * recipients are dropped.
     */
    private void sendSms() {
        List<SmsRecipient> list = table.getMultiselectedOrAll().stream()
                .map(it -> new SmsRecipient(it.phone, it.name, it.sex, sendingTime(it),
                        it.manager, it.isTourist ? 0 : it.id, it.mailedRecently))
                .distinct().collect(Collectors.toList()).stream()
                .filter(recipient -> !recipient.mailedRecently)
                .collect(Collectors.toList());

        FormContext context = new FormContext(this);
        context.setParam("intrinsic-message", IntrinsicMessage.HappyBirthday);
        context.setParam("mailing-name", Dict.$("birthdayGreetings"));
        context.setParam("recipients", list);
        FormManager.open("send_mass_sms", context);
    }

    /**
     * An empty time is used for birthdays that are today. Any other birthday is passed as its
     * date, e.g. tomorrow's birthday is passed as tomorrow's date.
     */
    private Optional<LocalDate> sendingTime(Birthday birthday) {
        return DateUtils.isToday(birthday.nextBirthday) ? Optional.empty() :
                Optional.of(birthday.nextBirthday);
    }

    @Override
    public void formClosed(FormClosedEvent event) {
        // Closing the customers form may have changed client data, so the list is reloaded.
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
