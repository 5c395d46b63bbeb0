/*
 * Lists settlement_account_off documents with the same toolbar, state filter, currency filter and
 * order-access narrowing as RkoCatalogForm. The default period here covers 60 days. Digits-only
 * search matches payment_order_number rather than an order id. There is no reload when an opened
 * form closes. A state change reloads the list through an anonymous ItemListener.
 */
package financial.payment;

import agent.TourfxApp;

import beans.combobox.DBComboBox;

import catalog.CatalogForm;

import com.google.common.collect.Lists;

import common.base.date.DateUtils;
import common.base.util.CollectionUtils;
import common.base.util.StringUtils;
import common.db.Filter;
import common.db.impl.ConditionFilter;
import common.db.impl.DateFilter;
import common.db.impl.IntFilter;
import common.swing.Resources;
import common.swing.component.combobox.MyCombobox;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;

import core.AppCore;

import financial.MinFinancialState;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.List;

import javax.swing.JPanel;

import tourism.bl.financial.FinancialState;
import tourism.model.OrderAccess;

import util.Curr;
import util.datetime.DateValue;
import util.swing.IntervalPanel;

public class SettlementAccountOffCatalogForm extends CatalogForm {

    /**
     * Choice between active and cancelled documents, shown through the localized label that
     * toString returns.
     */
    private enum State {
        ACTIVE(Resources.getText("state.active", SettlementAccountOffCatalogForm.class)),
        CANCELLED(Resources.getText("state.cancelled", SettlementAccountOffCatalogForm.class));
        private final String label;

        private State(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    DBComboBox curr = new DBComboBox();
    IntervalPanel interval = new IntervalPanel();
    /**
     * Its selection decides which state filter getFilters adds.
     */
    MyCombobox<State> state = MyCombobox.of(State.values());


    @Override
    protected JPanel createTopPanel() {
        return new ComponentBar(createButton("add"), createButton("edit"),
                FormBuilder.GAP, FormBuilder.GLUE,
                state,
                FormBuilder.GAP,
                createLabel("label.period"), interval.getFullPanel(),
                FormBuilder.GAP, createLabel("label.curr"), Curr.setCurrencyComboboxWidth(curr),
                FormBuilder.GAP, createButton("update"));
    }

    @Override
    protected void init() {
        // The period starts 60 days before today and has no upper bound.
        interval.setDates(DateUtils.shift(DateUtils.javaToday(), -60), DateValue.INFINITY); // последние два месяца
        curr.load("currencies", conn());
        // Selected before the listener is added, so the initial selection does not trigger an
        // update.
        state.setSelectedItem(State.ACTIVE);
        state.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Reacts only to SELECTED, so a change of item reloads once rather than also on
                // the deselect event.
                if (e.getStateChange() == ItemEvent.SELECTED)
                    stateChanged();
            }
        });
    }

    private void stateChanged() {
        update();
    }

    @Override
    protected Collection<? extends Filter> getFilters() {
        List<Filter> filterList = Lists.newArrayList();
        // A date filter is added only when at least one bound is set; a missing bound is passed as
        // null.
        if (interval.getFromDate() != null || interval.getUntilDate() != null)
            filterList.add(DateFilter.create("date", interval.getFromDate(), interval.getUntilDate()));
        // Active passes two state ids and cancelled passes one. With no selection, no state filter
        // is added.
        if (state.getSelected() == State.ACTIVE)
            filterList.add(IntFilter.create("state", MinFinancialState.TRANSACTED.id, FinancialState.Transacted.id));
        else if (state.getSelected() == State.CANCELLED)
            filterList.add(IntFilter.create("state", MinFinancialState.CANCELLED));
        // An id of 0 means no currency is chosen, so all currencies are listed.
        if (curr.getID() != 0)
            filterList.add(IntFilter.create("curr", curr.getID()));
        return addOrderRestrictionFilter(filterList);
    }

    @Override
    protected Collection<? extends Filter> getSearchFilters() {
        List<Filter> filterList = Lists.newArrayList();

        String str = searchValue.getText().trim();
        // Digits-only text is matched as a payment order number. For example, "315" filters
        // payment_order_number = 315.
        if (StringUtils.isDigits(str))
            filterList.add(IntFilter.create("payment_order_number", Integer.valueOf(str)));
        else {
            // single quotes are doubled so the search text stays inside the SQL literal
            String escaped = str.replace("'", "''");
            // Any other text is matched as a substring of the customer or contractor recipient
            // name.
            filterList.add(ConditionFilter.create(
                    "[recipient:customers.name] like '%" + escaped + "%' or [recipient:contractors.name] like '%" + escaped + "%'").weak());
        }
        return addOrderRestrictionFilter(filterList);
    }

    /**
     * ownOrders wins over localOrders, restricting rows to orders whose manager is the current
     * user. localOrders restricts to the user's office. With neither flag set, the list is
     * returned unchanged; callers must use the returned list.
     */
    protected List<Filter> addOrderRestrictionFilter(List<Filter> filterList) {
        OrderAccess orderRestr = TourfxApp.userRestrictions().orderAccess;
        if (orderRestr.ownOrders)
            filterList = CollectionUtils.append(filterList, IntFilter.create("analytics.manager", AppCore.userId()));
        else if (orderRestr.localOrders) {
            int office = AppCore.user().officeId;
            filterList = CollectionUtils.append(filterList, IntFilter.create("analytics.manager.office", office));
        }
        return filterList;
    }
}
