/*
 * Editor form for one mailing subscriber: name, email, phone, sex, state and mailing-list
 * subscriptions. After the subscriber is loaded, loadLists fetches the active mailing lists and
 * the subscriber's subscriptions, and loadedLists merges them into loadedData before filling the
 * subscription panel. For a new subscriber, typing a name offers matching customers and existing
 * subscribers; choosing one opens that record and closes this form. getData builds the saved
 * Subscriber with a trimmed email and a formatted phone, and the state button excludes or restores
 * the subscriber and saves at once.
 */
package mailing;

import base.util.PhoneFormatter;

import com.google.common.collect.Lists;

import common.base.util.Match;
import common.base.util.StringUtils;
import common.beans.RequiredField;
import common.db.Conn;
import common.swing.component.MyIntelliHints;
import common.swing.component.MyLinkButton;
import common.swing.component.field.MyTextField;
import common.swing.form.FormBuilder;

import core.forms.FastForm;
import core.forms.SaveOnClose;

import customer.CustomerDao;
import customer.CustomerForm;
import customer.SexControls;

import dao.Dao;

import document.autofill.Autofill;
import document.autofill.FieldValueDomain;

import forms.FastFormContext;
import forms.FormManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import mailing.dao.MailingListDao;
import mailing.dao.SubscriberDao;
import mailing.model.MailingList;
import mailing.model.Subscriber;
import mailing.model.SubscriberState;
import mailing.model.Subscription;

import util.Log;

public class SubscriberForm extends FastForm<Subscriber, SubscriberForm.Loaded> implements SaveOnClose {
    MyTextField name = textField().ru();
    MyTextField email = textField().en();
    MyTextField phone = textField().en();
    /**
     * Starts as the exclude action; putData rebinds it to restore when the subscriber is excluded.
     */
    MyLinkButton stateButton = MyLinkButton.linkButton(Dict.$("excludeFromMailings"), this::exclude);
    SubscriptionPanel subscriptionPanel = new SubscriptionPanel();
    SexControls sexControls = new SexControls();
    /**
     * Defaults to Active for new subscribers; putData, exclude and restore change it, and getData
     * saves it.
     */
    private SubscriberState state = SubscriberState.Active;

    /**
     * Result of the background list load, consumed by loadedLists.
     */
    public static class Loaded {
        public final List<MailingList> mailingLists;
        public final List<Subscription> subscriptions;

        public Loaded(List<MailingList> mailingLists, List<Subscription> subscriptions) {
            this.mailingLists = mailingLists;
            this.subscriptions = subscriptions;
        }
    }

    @Override
    public int getMinWidth() {
        return 540;
    }

    @Override
    public int getMinHeight() {
        return 400;
    }

    @Override
    protected JComponent build() {
        FormBuilder main = FormBuilder.oneFieldColumn();
        main.fullSpanField(label("firstName"), name);
        main.fullSpanField(label("email"), email);
        main.fullSpanField(label("phone"), phone);
        main.field(label("subscriptions"), subscriptionPanel.scrollPane());
        main.panel(stateButton, FormBuilder.GLUE, saveButton(), cancelButton());
        return main.getPanel();
    }

    @Override
    protected void initNew() {
        // Name capitalization and search hints are installed only for new subscribers, where
        // picking a hint redirects to an existing record.
        name.onFocusLost(this::capitalizeFullName);
        MyIntelliHints.install(name, this::searchByName, this::openCustomerOrSubscriber);
    }

    @Override
    protected void init() {
        sexControls.init(name, isNew());
    }

    /**
     * Loads the subscriber by id and opens its form with it as the context; an unknown id opens
     * nothing, and SQL errors are only logged.
     */
    public static void open(int id, Conn conn) {
        try {
            Dao<Subscriber> dao = new SubscriberDao();
            Optional<Subscriber> subscriber = dao.load(id, conn);
            if (subscriber.isPresent()) {
                FormManager.open("subscribers", id, FastFormContext.baseContext(subscriber.get()));
            }
        } catch (SQLException e) {
            Log.write(e);
        }
    }

    private void openCustomerOrSubscriber(SearchData data) {
        // Each SearchData holds exactly one of customer or subscriber, so when no customer is
        // present the subscriber is.
        Match.match(data.customer).some(customer -> {
            CustomerForm.openSubscriptionTab(customer.id, conn());
        }).none(() -> {
            SubscriberForm.open(data.subscriber.get().id, conn());
        });
        doClose();
    }

    /**
     * Joins customer and subscriber search hits into one type; each constructor fills exactly one
     * of the two optionals.
     */
    private static class SearchData implements Comparable<SearchData> {
        public final Optional<CustomerDao.SearchData> customer;
        public final Optional<SubscriberDao.SearchData> subscriber;

        public SearchData(CustomerDao.SearchData customer) {
            this.customer = Optional.of(customer);
            this.subscriber = Optional.empty();
        }

        public SearchData(SubscriberDao.SearchData subscriber) {
            this.customer = Optional.empty();
            this.subscriber = Optional.of(subscriber);
        }

        @Override
        public String toString() {
            if (customer.isPresent())
                return customer.get().toString();
            else if (subscriber.isPresent())
                return subscriber.get().toString();
            else return "";
        }

        /**
         * Orders by display text ignoring case, so customers and subscribers sort together
         * alphabetically.
         */
        @Override
        public int compareTo(SearchData searchData) {
            return toString().compareToIgnoreCase(searchData.toString());
        }
    }

    /**
     * Queries customers and subscribers separately, wraps both kinds of hit, then sorts the
     * combined list; a database error yields no hints.
     */
    private List<SearchData> searchByName(String name) {
        try {
            List<SearchData> items = Lists.newArrayList();
            List<CustomerDao.SearchData> customers = CustomerDao.search(name, conn());
            List<SubscriberDao.SearchData> subscribers = SubscriberDao.search(name, conn());
            items.addAll(customers.stream().map(SearchData::new).collect(Collectors.toList()));
            items.addAll(subscribers.stream().map(SearchData::new).collect(Collectors.toList()));
            Collections.sort(items);
            return items;
        } catch (SQLException e) {
            Log.write(e);
            return Collections.emptyList();
        }
    }

    @Override
    protected void formOpened() {
        subscriptionPanel.init(name, this::conn);
    }

    @Override
    protected List<RequiredField> required() {
        return Collections.singletonList(req(name, Dict.$("firstName")));
    }

    @Override
    protected Loaded loadLists(Conn conn) throws SQLException {
        List<MailingList> mailingLists = new MailingListDao().loadActive(conn);
        List<Subscription> subscriptions = new SubscriberDao().loadSubscriptions(id(), conn());
        return new Loaded(mailingLists, subscriptions);
    }

    @Override
    protected void putData(Subscriber subscriber) {
        name.setText(subscriber.name);
        sexControls.setSex(subscriber.sex);
        email.setText(subscriber.email);
        phone.setText(subscriber.phone);
        state = subscriber.state;
        if (state == SubscriberState.Excluded) {
            stateButton.onClick(this::restore);
            stateButton.setText(Dict.$("restoreToMailingList"));
        }
    }

    @Override
    protected void loadedLists(Loaded result) {
        Optional<MailingList> selectList = Optional.empty();
        // An opener may pass "mailing-list" as a MailingList to preselect that list in the panel.
        if (formContext.containsParam("mailing-list")) {
            selectList = Optional.of((MailingList) formContext.getParam("mailing-list"));
        }
        // Attaches the freshly loaded subscriptions to the loaded subscriber, if there is one, so
        // that the panel and getData see them.
        loadedData = loadedData.map(item -> item.with(result.subscriptions));
        subscriptionPanel.putData(loadedData, result.mailingLists, selectList);
    }

    /**
     * Falls back to the raw input when the formatter returns no result.
     */
    private String normalizePhone(String phone) {
        return PhoneFormatter.formatPhone(phone).orElse(phone);
    }

    private String normalizeEmail(String email) {
        return email.trim();
    }

    @Override
    protected Dao<Subscriber> dao() {
        return new SubscriberDao();
    }

    @Override
    protected Subscriber getData() {
        List<Subscription> subscriptions = subscriptionPanel.getData();
        // The customer link is carried over from the loaded record, and is 0 when the form holds
        // no loaded subscriber.
        return new Subscriber(id(), name.text(), sexControls.sex(),
                loadedData.map(s -> s.customerId).orElse(0),
                normalizeEmail(email.text()), normalizePhone(phone.text()),
                state, subscriptions);
    }

    /**
     * Saves at once with the new state and closes the form.
     */
    public void exclude() {
        state = SubscriberState.Excluded;
        saveAndClose();
    }

    public void restore() {
        state = SubscriberState.Active;
        saveAndClose();
    }

    @Override
    protected Optional<Autofill> autofill() {
        return Optional.of(Autofill.create()
                .field(name, FieldValueDomain.FullName)
                .field(email, FieldValueDomain.Email)
                .field(phone, FieldValueDomain.Phone));
    }

    private void capitalizeFullName() {
        String name = this.name.text();
        // Only a non-empty, all-lowercase name is rewritten; a name with any uppercase letter,
        // such as "anna Smith", is left as typed.
        if (!name.isEmpty() && name.toLowerCase().equals(name)) this.name.setText(StringUtils.capitalizeFully(name));
    }
}
