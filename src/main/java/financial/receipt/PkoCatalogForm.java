/*
 * Catalog list of cash receipts with filter controls. The top bar holds add and edit, a state
 * selector, a date period, a currency selector and an update button. init sets the period from 90
 * days ago with an open end, loads currencies and selects ACTIVE before adding the listener, so
 * setting the initial state does not trigger an extra refresh. getFilters and getSearchFilters
 * each build a filter list that is then narrowed to the orders the user may access. The list
 * reloads when the state changes and when a closed child form belonged to the pko table.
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

import forms.FormClosedEvent;

import java.awt.event.ItemEvent;
import java.util.Collection;
import java.util.List;

import javax.swing.JPanel;

import tourism.model.OrderAccess;

import util.Curr;
import util.datetime.DateValue;
import util.swing.IntervalPanel;

public class PkoCatalogForm extends CatalogForm {

	DBComboBox curr = new DBComboBox();
	IntervalPanel interval = new IntervalPanel();
	MyCombobox<State> state = MyCombobox.of( State.values() );

	/**
	 * The labels come from resources, and toString returns them so the combobox shows the
	 * translated text.
	 */
	private enum State {
		ACTIVE( Resources.getText( "state.active", PkoCatalogForm.class ) ),
		CANCELLED( Resources.getText( "state.cancelled", PkoCatalogForm.class ) );
		private final String label;
		private State( String label ) {
			this.label = label;
		}
		@Override
		public String toString() {
			return label;
		}
	}

	@Override
	protected JPanel createTopPanel() {
		return new ComponentBar(
				createButton( "add" ), createButton( "edit" ), FormBuilder.GAP, FormBuilder.GLUE,
				state, FormBuilder.GAP, createLabel( "label.period" ), interval.getFullPanel(), FormBuilder.GAP,
				createLabel( "label.curr" ), Curr.setCurrencyComboboxWidth( curr ), FormBuilder.GAP, createButton( "update" ) );
	}

	@Override
	protected void init() {
		interval.setDates( DateUtils.shift( DateUtils.javaToday(), -90 ), DateValue.INFINITY );
		curr.load( "currencies", conn() );
		// Selected before the listener is added, so this initial choice does not call update.
		state.setSelectedItem( State.ACTIVE );
		state.addItemListener( event -> {
			if ( event.getStateChange() == ItemEvent.SELECTED ) {
				stateChanged();
			}
		} );
	}

	private void stateChanged() {
		update();
	}

	@Override
	protected Collection<? extends Filter> getFilters() {
		List<Filter> filters = Lists.newArrayList();
		// A date filter is added when either bound is set; an unset bound is passed as null.
		if ( interval.getFromDate() != null || interval.getUntilDate() != null ) {
			filters.add( DateFilter.create( "date", interval.getFromDate(), interval.getUntilDate() ) );
		}
		// ACTIVE matches only TRANSACTED documents, so documents in any other state appear under
		// neither choice. With nothing selected, no state filter is added.
		if ( state.getSelected() == State.ACTIVE ) {
			filters.add( IntFilter.create( "state", MinFinancialState.TRANSACTED ) );
		} else if ( state.getSelected() == State.CANCELLED ) {
			filters.add( IntFilter.create( "state", MinFinancialState.CANCELLED ) );
		}
		// An ID of 0 means no currency is chosen, and then every currency is listed.
		if ( curr.getID() != 0 ) {
			filters.add( IntFilter.create( "curr", curr.getID() ) );
		}
		return addOrderRestrictionFilter(filters);
	}

	@Override
	protected Collection<? extends Filter> getSearchFilters() {
		List<Filter> filters = Lists.newArrayList();
		String searchString = searchValue.getText().trim();
		// A digits-only search looks up the order id, so "1234" matches receipts for order 1234. A
		// digit string too long for an int makes Integer.valueOf throw NumberFormatException.
		if ( StringUtils.isDigits( searchString ) ) {
			filters.add( IntFilter.create( "analytics:traveler_order.id", Integer.valueOf( searchString ) ) );
		} else {
			// quotes are doubled so the search text stays inside the SQL literal
			String escaped = searchString.replace( "'", "''" );
			filters.add( ConditionFilter.create(
					"[payer:customers.name] like '%" + escaped + "%' or [payer:contractors.name] like '%" + escaped + "%'" ).weak() );
		}
		return addOrderRestrictionFilter(filters);
	}
	
	protected List<Filter> addOrderRestrictionFilter(List<Filter> filters) {
		// With own-order access, only orders managed by the current user are kept; with local
		// access, orders whose manager is in the user's office. ownOrders is checked first, and
		// with neither flag set the list is returned unchanged.
		OrderAccess restriction = TourfxApp.userRestrictions().orderAccess;
		if (restriction.ownOrders) {
			// The result of append is assigned back, so the returned list holds the added filter.
			filters = CollectionUtils.append(filters, IntFilter.create("analytics.manager", AppCore.userId()));
		} else if (restriction.localOrders) {
			int officeId = AppCore.user().officeId;
			filters = CollectionUtils.append(filters, IntFilter.create("analytics.manager.office", officeId));
		}
		return filters;
	}

	@Override
	public void openedFormClosed( FormClosedEvent event ) {
		// Only closing a pko form triggers a refresh.
		if ( "pko".equals( event.getObjectName() ) ) {
			update();
		}
	}

}
