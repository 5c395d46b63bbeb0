/*
 * Shows a filterable catalog list. The top bar holds add and edit buttons, a state selector, a
 * date interval, a currency chooser and an update button, and getFilters turns the current values
 * of those controls into database filters. init sets the defaults: the last 90 days onward, the
 * active state, and currencies loaded from the connection. It then reloads the list whenever
 * another state is picked. Typed search text becomes either an order-id match or a payer-name
 * pattern. Both filter sets pass through addOrderRestrictionFilter, which narrows rows to the
 * user's own orders or office when the user's order access requires it.
 */
package financial.receipt;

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

public class SettlementAccountOnCatalogForm extends CatalogForm {
  DBComboBox curr = new DBComboBox();
  IntervalPanel interval = new IntervalPanel();

  /**
   * Offers the two State values; the selected one decides which state filter getFilters adds.
   */
  MyCombobox<State> state = MyCombobox.of(State.values());

  /**
   * Labels come from resource texts looked up under this class, and toString returns them, so the
   * combobox shows the localized text instead of the constant name.
   */
  private enum State {
    ACTIVE(Resources.getText("state.active", SettlementAccountOnCatalogForm.class)),
    CANCELLED(Resources.getText("state.cancelled", SettlementAccountOnCatalogForm.class));

    private final String label;

    State(String label) {
      this.label = label;
    }

    @Override public String toString() {
      return label;
    }
  }

  @Override
  protected JPanel createTopPanel() {
    return new ComponentBar(
        createButton("add"), createButton("edit"), FormBuilder.GAP, FormBuilder.GLUE,
        state, FormBuilder.GAP,
        createLabel("label.period"), interval.getFullPanel(), FormBuilder.GAP,
        createLabel("label.curr"), Curr.setCurrencyComboboxWidth(curr), FormBuilder.GAP,
        createButton("update"));
  }

  @Override
  protected void init() {
    // The default period starts 90 days before today and has no upper bound (DateValue.INFINITY).
    interval.setDates(DateUtils.shift(DateUtils.javaToday(), -90), DateValue.INFINITY);
    curr.load("currencies", conn());
    // The default is selected before the listener is attached, so this initial selection does not
    // trigger an update during init.
    state.setSelectedItem(State.ACTIVE);
    state.addItemListener(new ItemListener() {
      @Override public void itemStateChanged(ItemEvent e) {
        // Only SELECTED events reload, so the DESELECTED event for the previous item does not
        // cause a second update.
        if (e.getStateChange() == ItemEvent.SELECTED) {
          stateChanged();
        }
      }
    });
  }

  private void stateChanged() {
    update();
  }

  @Override
  protected Collection<? extends Filter> getFilters() {
    List<Filter> list = Lists.newArrayList();
    // The date filter is skipped only when both bounds are empty; a single bound is passed on as
    // it is.
    if (interval.getFromDate() != null || interval.getUntilDate() != null) {
      list.add(DateFilter.create("date", interval.getFromDate(), interval.getUntilDate()));
    }
    // ACTIVE passes two state ids to one IntFilter, and CANCELLED passes only the cancelled state;
    // with no selection, no state filter is added.
    if (state.getSelected() == State.ACTIVE) {
      list.add(IntFilter.create("state",
          MinFinancialState.TRANSACTED.id, FinancialState.Transacted.id));
    } else if (state.getSelected() == State.CANCELLED) {
      list.add(IntFilter.create("state", MinFinancialState.CANCELLED));
    }
    // An id of 0 means no currency is chosen, so rows in every currency are listed.
    if (curr.getID() != 0) {
      list.add(IntFilter.create("curr", curr.getID()));
    }
    return addOrderRestrictionFilter(list);
  }

  @Override
  protected Collection<? extends Filter> getSearchFilters() {
    List<Filter> list = Lists.newArrayList();
    String search = searchValue.getText().trim();
    // Digits-only text is matched as an order id, so "1234" finds order 1234; any other text is
    // searched in both the customer and the contractor payer names.
    if (StringUtils.isDigits(search)) {
      list.add(IntFilter.create("analytics:traveler_order.id", Integer.valueOf(search)));
    } else {
      // quotes are doubled so the text stays inside the SQL literal
      String escaped = search.replace("'", "''");
      // The text is wrapped in % on both sides, so it matches anywhere inside either name.
      list.add(ConditionFilter
          .create("[payer:customers.name] like '%" + escaped
              + "%' or [payer:contractors.name] like '%" + escaped + "%'").weak());
    }
    return addOrderRestrictionFilter(list);
  }

  /**
   * ownOrders is checked first and limits rows to the current user as manager; otherwise
   * localOrders limits them to the user's office; with neither flag set, the list is returned
   * unchanged. The result of append is kept, not the list that was passed in.
   */
  protected List<Filter> addOrderRestrictionFilter(List<Filter> list) {
    OrderAccess access = TourfxApp.userRestrictions().orderAccess;
    if (access.ownOrders) {
      list = CollectionUtils.append(list, IntFilter.create("analytics.manager", AppCore.userId()));
    } else if (access.localOrders) {
      int officeId = AppCore.user().officeId;
      list = CollectionUtils.append(list, IntFilter.create("analytics.manager.office", officeId));
    }
    return list;
  }

}
