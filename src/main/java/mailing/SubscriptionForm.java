/*
 * Popup editor for one subscription's tour-start date range and its set of countries. show stores
 * the subscription, fills the controls and opens the popup at the given position and size. When
 * the popup is cancelled, or flush is called while it is visible, a new Subscription with the
 * edited dates and checked countries goes to the EditListener. The country list is filled on first
 * use: the subscription's own countries go in at once and the rest load in the background.
 */
package mailing;

import beans.field.DateField;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.jidesoft.popup.JidePopup;

import common.db.Conn;
import common.swing.component.MyLabel;
import common.swing.component.list.MyCheckboxList;
import common.swing.form.FormBuilder;
import common.swing.util.MySwingWorker;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JScrollPane;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import mailing.dao.SubscriberDao;
import mailing.model.Country;
import mailing.model.Subscription;

public class SubscriptionForm {
    private JidePopup popup;
    private final EditListener editListener;
    private final Supplier<Conn> conn;
    DateField from = new DateField();
    DateField until = new DateField();
    MyCheckboxList<Country> countryList = MyCheckboxList.create();
    /**
     * The subscription being edited; show sets it, and initControls and updateSubscription read
     * it.
     */
    private Subscription subscription;

    public SubscriptionForm(Component parent, Supplier<Conn> conn, EditListener editListener) {
        this.conn = conn;
        this.editListener = editListener;
        popup = new JidePopup();
        popup.setOwner(parent);
        popup.getContentPane().add(buildForm());
        // hide the popup when its owner moves
        popup.setDefaultMoveOperation(1);
        popup.packPopup();
        popup.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent event) {}

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {}

            // Edits are committed when the popup is cancelled, not on its other visibility
            // changes.
            @Override
            public void popupMenuCanceled(PopupMenuEvent event) {
                updateSubscription();
            }
        });
    }

    private Component buildForm() {
        FormBuilder main = new FormBuilder("$label, $lcgap, $field");
        main.complexField(MyLabel.create(Dict.$("tourStartFrom")), from,
                MyLabel.create(Dict.$("until")), until);
        main.field(MyLabel.create(Dict.$("countries")), new JScrollPane(countryList));
        return main.getPanel();
    }

    public void show(Subscription subscription, int x, int y, int w, int h) {
        this.subscription = subscription;
        initControls();
        popup.setPreferredPopupSize(new Dimension(w, h));
        popup.showPopup(x, y);
    }

    private void initControls() {
        from.setDate(subscription.from);
        until.setDate(subscription.until);
        // Loading runs only while the list model is still empty, so later shows reuse the filled
        // list.
        if (countryList.getModel().getSize() == 0) {
            // Adding the subscription's own countries first lets them be checked before the full
            // list arrives.
            if (subscription.countries.size() > 0) {
                countryList.addAll(subscription.countries);
                countryList.fireFillCompleted();
            }
            loadCountryList();
        }
        countryList.setSelected(subscription.countries);
    }

    private void loadCountryList() {
        // The list stays disabled until the background load finishes.
        countryList.setEnabled(false);
        new MySwingWorker<List<Country>>() {
            @Override
            protected List<Country> doInBackground() throws Exception {
                SubscriberDao dao = new SubscriberDao();
                return dao.loadCountries(conn.get());
            }

            @Override
            protected void successfully(List<Country> countries) {
                // Example: with A and B already listed and A, B and C loaded, only C is added, so
                // no country appears twice.
                Collection<Country> filtered = excludeSelected(countries, countryList.getItems());
                countryList.addAll(filtered);
                countryList.fireAdded(filtered.size());
                countryList.setEnabled(true);
            }
        }.execute();
    }

    private Collection<Country> excludeSelected(List<Country> loaded, Collection<Country> selected) {
        if (selected.isEmpty()) return loaded;
        List<Country> filtered = Lists.newArrayList();
        for (Country candidate : loaded) {
            if (!selected.contains(candidate)) filtered.add(candidate);
        }
        return filtered;
    }

    private void updateSubscription() {
        // Keeps the id and the mailing list, and takes the dates and the checked countries from
        // the controls.
        Subscription updated = new Subscription(subscription.id,
                from.getDate2(), until.getDate2(), subscription.mailingList,
                ImmutableList.copyOf(countryList.getChecked()));
        editListener.edited(updated);
    }

    public void flush() {
        // Lets the owner commit pending edits from a popup that is still open.
        if (popup.isPopupVisible()) updateSubscription();
    }

    public interface EditListener {
        void edited(Subscription subscription);
    }
}
