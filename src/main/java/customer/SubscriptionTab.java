/*
 * Wraps a SubscriptionPanel as a customer-form tab. The constructor initializes the panel with the
 * parent component and the connection supplier, and panel() builds the scrollable layout once.
 * load fetches the customer's subscriber and the active mailing lists on a background worker, then
 * hands them to the panel. getData and isDataChanged only delegate, so the panel holds all edit
 * state.
 */
package customer;

import common.db.Conn;
import common.swing.form.FormBuilder;
import common.swing.util.MySwingWorker;

import java.awt.Component;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPanel;

import mailing.SubscriptionPanel;
import mailing.dao.MailingListDao;
import mailing.dao.SubscriberDao;
import mailing.model.MailingList;
import mailing.model.Subscriber;
import mailing.model.Subscription;

public class SubscriptionTab {
    private final Supplier<Conn> conn;
    private SubscriptionPanel subscriptionPanel = new SubscriptionPanel();
    private JPanel panel;

    public SubscriptionTab(Component parent, Supplier<Conn> conn) {
        this.conn = conn;
        subscriptionPanel.init(parent, conn);
    }

    public JComponent panel() {
        // Cached after the first call, so every call returns the same component instance.
        if (panel != null)
            return panel;

        FormBuilder b = new FormBuilder("fill:200px:grow");
        b.panel(subscriptionPanel.scrollPane());

        panel = b.getPanel();
        return panel;
    }

    public List<Subscription> getData() {
        return subscriptionPanel.getData();
    }

    public boolean isDataChanged() {
        return subscriptionPanel.isDataChanged();
    }

    /**
     * Carries both query results from the worker back to the success callback as a single value.
     */
    private static class Data {
        public final Optional<Subscriber> subscriber;
        public final List<MailingList> mailingLists;
        public Data(Optional<Subscriber> subscriber, List<MailingList> mailingLists) {
            this.subscriber = subscriber;
            this.mailingLists = mailingLists;
        }
    }

    public void load(int customerId) {
        // putData runs only when loadData succeeds; the third argument is always empty here.
        MySwingWorker.exec(() -> loadData(customerId))
                .onSuccess(data -> subscriptionPanel.putData(data.subscriber, data.mailingLists, Optional.empty()));
    }

    private Data loadData(int customerId) throws SQLException {
        // conn.get() is called separately for each query. The subscriber Optional is empty when
        // the customer has none.
        Optional<Subscriber> subscriber = new SubscriberDao().loadForCustomer(customerId, conn.get());
        List<MailingList> mailingLists = new MailingListDao().loadActive(conn.get());
        return new Data(subscriber, mailingLists);
    }

}
