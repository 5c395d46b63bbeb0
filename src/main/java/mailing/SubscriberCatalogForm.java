/*
 * Catalog window that lists mailing subscribers filtered by the state chosen in a combobox, and
 * imports customers as subscribers. Changing the combobox fires the form's update action, which
 * reloads the rows, and filters() applies the selected state. When a customer selection window
 * closes, the chosen customer ids that have no subscriber row yet are inserted as new subscribers
 * named after the customer. When a subscriber editor closes, the table is reloaded.
 */
package mailing;

import catalog.CatalogTable;
import catalog.FastCatalogForm;
import catalog.SelectionMode;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import common.base.util.Values;
import common.db.Filter;
import common.db.SqlSelect;
import common.db.impl.IntFilter;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.form.FormBuilder;

import dao.Dao;

import forms.FormClosedEvent;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

import mailing.dao.SubscriberDao;
import mailing.model.Subscriber;
import mailing.model.SubscriberState;

import util.Log;
import util.Messenger;
import util.Util;
import util.sql.SqlUpdate;

public class SubscriberCatalogForm extends FastCatalogForm<Subscriber> {
    /**
     * Starts on the first state, so the initial load is already filtered.
     */
    MyCombobox<SubscriberState> state =
            MyCombobox.of(SubscriberState.values())
                    .selectFirst()
                    .withAction(action("update"));

    @Override
    public int getMinWidth() {
        return 600;
    }

    @Override
    protected Dao<Subscriber> createDao() {
        return new SubscriberDao();
    }

    @Override
    protected JComponent build() {
        FormBuilder main = new FormBuilder("fill:100dlu:grow");
        main.compositeField(addButton(), CatalogTable.fixEditButton(editButton()), FormBuilder.UNRELATED_GAP, state,
                FormBuilder.GLUE, updateButton());
        main.panel(table);
        main.panel(FormBuilder.GLUE, messenger.getLabel(), new Object[] {
                FormBuilder.GLUE,
                FormBuilder.conditional(selectionMode != SelectionMode.None, messenger.getLabel("select")),
                FormBuilder.conditional(selectionMode != SelectionMode.None, FormBuilder.UNRELATED_GAP),
                FormBuilder.conditional(selectionMode != SelectionMode.None, createButton("select")),
                createCloseButton()
        });
        return main.getPanel();
    }

    @Override
    protected void initTable() {
        table.createColumn("name", String.class, Dict.$("firstName"));
        table.createColumn("email", String.class);
        table.createColumn("phone", String.class);
    }

    @Override
    protected ColumnValueAdapter<Subscriber> getColumnValueAdapter() {
        // Maps the column keys created in initTable to subscriber fields; any other key yields
        // Values.NOTHING.
        return (item, column) -> {
            if (("name").equals(column)) return item.name;
            if (("email").equals(column)) return item.email;
            if (("phone").equals(column)) return item.phone;
            return Values.NOTHING;
        };
    }

    @Override
    protected List<Filter> filters() {
        return Collections.singletonList(IntFilter.create("state", state.getSelected()));
    }

    @Override
    public void openedFormClosed(FormClosedEvent event) {
        if ("customers".equals(event.getObjectName())) {
            // Copying the selection into a set drops duplicate ids.
            ImmutableSet<Integer> customers = ImmutableSet.copyOf(event.getContext().getSelectedIds());
            if (customers.size() > 0) {
                SqlSelect select = new SqlSelect("subscribers", conn());
                select.select("customer");
                select.condition("customer", customers);
                try {
                    // Example: with customers 1, 2 and 3 selected and customer 2 already
                    // subscribed, only 1 and 3 are left to import.
                    Set<Integer> toImport = Sets.difference(customers,
                            ImmutableSet.copyOf(select.getIntList("customer")));
                    if (toImport.size() > 0) {
                        SqlSelect nameSel = new SqlSelect("customers", conn());
                        nameSel.select("id");
                        nameSel.select("name");
                        nameSel.condition("id", toImport);
                        Map<Integer, String> idToName = nameSel.getIntToString();

                        SqlUpdate update = new SqlUpdate("subscribers", conn());
                        for (int id : toImport) {
                            update.set("customer", id);
                            // A customer id that has no name row gets an empty name instead of
                            // null.
                            update.set("name", Util.elvis(idToName.get(id), ""));
                            update.addBatch();
                        }
                        // All new rows go in one batched insert; an SQLException in the lookup or
                        // the insert is shown to the user and logged.
                        update.insert();
                    }
                } catch (SQLException e) {
                    Messenger.error(e, this);
                    Log.write(e);
                }
            }
        } else if ("subscribers".equals(event.getObjectName())) {
            // Reloads the list so that changes saved in the subscriber editor appear.
            update(true);
        }
    }
}
