/*
 * Keeps each customer's CRM record in step with their orders. It rebuilds the stored customer
 * summary (recent orders, order count, open tour search) and recalculates the customer state from
 * it. Both are written through CrmDao, and a system event is posted so listeners reload. The
 * static methods work per order or per customer on a connection the caller supplies. As a
 * Runnable, one transaction archives finished orders, refreshes states and activates customers
 * with forthcoming tasks for the current user id's customers, then refreshes an open CrmForm on
 * the Swing event thread.
 */
package customer;

import com.google.common.collect.Maps;

import common.base.date.Datetime;
import common.db.Conditions;
import common.db.Conn;

import core.AppCore;
import core.utils.SystemEvents;

import customer.model.Customer;
import customer.model.CustomerBrief;
import customer.model.CustomerIntrinsicState;
import customer.model.CustomerStage;
import customer.model.CustomerState;
import customer.model.CustomerSummary;

import forms.FormManager;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import order.OrderCancelData;
import order.TravelerOrderState;
import order.model.OrderSummary;

import util.Log;
import util.sql.SqlUpdate;

public class CrmProc implements Runnable {

	/**
	 * Merges one order into the stored summary and persists the result. With a brief, an empty old
	 * summary becomes a one-order summary, or an empty one with count 0 if that order is
	 * cancelled; otherwise CustomerSummary.updated merges it. Without a brief, a one-order summary
	 * is written with the state from CustomerDao, falling back to RegularCustomer, and NO_STATE as
	 * auto state, and the event is always fired.
	 */
	public static void updateCustomerSummary(int customerId, OrderSummary orderSummary, Optional<OrderCancelData> cancelData, Conn conn) throws SQLException {
		final CrmDao dao = new CrmDao();
		final int orderCount = dao.getCustomerOrderCount(customerId, conn);

		final Optional<CustomerBrief> customerBrief = dao.loadCustomerBrief(customerId, conn);
		if (customerBrief.isPresent()) {
			final CustomerBrief brief = customerBrief.get();
			final CustomerSummary oldSummary = brief.summary;
			CustomerSummary newSummary;

			if (oldSummary.isEmpty()) {
				if (orderSummary.state != TravelerOrderState.Cancelled)
					newSummary = new CustomerSummary(Optional.empty(), Collections.singletonList(orderSummary), orderCount);
				else
					newSummary = new CustomerSummary(Optional.empty(), Collections.<OrderSummary> emptyList(), 0);
			} else {
				newSummary = oldSummary.updated(orderSummary, orderCount);
			}

			// A tour search older than the newest order is marked complete in the database and
			// dropped from the summary, so the change check and the state calculation below see
			// the summary without it.
			if (shouldCompleteTourSearch(newSummary)) {
				new TourSearchDao().completeTourSearch(newSummary.tourSearch.get().id, conn);
				newSummary = new CustomerSummary(Optional.empty(), newSummary.orders, newSummary.orderCount);
			}

			// Nothing is written when the merged summary equals the stored one; the manager check
			// below still runs.
			boolean summaryChanged = !newSummary.equalsTo(oldSummary);
			if (summaryChanged) {
				CustomerIntrinsicState customerState = CustomerStateCalc.getCustomerState(newSummary);

				// a cancelled order overrides the regular state with the one from the cancel data
				if (cancelData.isPresent() && customerState == CustomerIntrinsicState.RegularCustomer)
					customerState = cancelData.get().newCustomerState;

				final Optional<Customer.Refusal> refusal = cancelData.map(data -> data.refusal);
				// The trailing 0 goes where the other updateCustomerSummary overload passes the
				// current user id.
				CrmDao.updateCrmData(customerId,
						CustomerStates.get(customerState),
						brief.state,
						brief.autoState,
						newSummary, refusal, 0, conn);
			}

			boolean managerChanged = false;
			if (brief.managerId != AppCore.currentUserId()) { // sold to not current user
				// Only a customer in a passive state is taken over by the current user; any other
				// keeps its manager.
				if (brief.state.isPassive()) {
					dao.updateManager(customerId, AppCore.currentUserId(), conn);
					managerChanged = true;
				}
			}

			// The event is posted at most once per call, and only when something was written.
			if (summaryChanged || managerChanged)
				fireCrmDataChanged(conn);

		} else {
			final CustomerState state = new CustomerDao().getState(customerId, conn)
					.orElse(CustomerStates.get(CustomerIntrinsicState.RegularCustomer));

			final CustomerSummary summary = new CustomerSummary(Optional.empty(), Collections.singletonList(orderSummary), orderCount);
			CrmDao.updateCrmData(customerId,
					CustomerStates.get(CustomerStateCalc.getCustomerState(summary)),
					state, CustomerState.NO_STATE,
					summary, Optional.empty(), 0, conn);

			fireCrmDataChanged(conn);
		}
	}

	public static void archiveOrders(Customer customer, Conn conn) throws SQLException {
		// Unlike the batch version, this picks every order whose tour ended before today,
		// cancelled ones included and with no seven-day margin; orders without a tour end stay.
		List<Integer> ids = customer.summary.orders.stream().filter(os -> os.tourEnd.isPresent() && os.tourEnd.get().isBefore(LocalDate.now())).map(o -> o.id).collect(Collectors.toList());
		if (!ids.isEmpty()) {
			new CrmDao().archiveOrders(ids, conn);

			updateCustomerSummaryAfterOrderArchiving(customer.id, customer.summary, customer.state, customer.autoState, ids, conn);
		}
	}

	/**
	 * Drops the given ids from the order list while keeping tour search and orderCount unchanged.
	 * The full update (state recalculation, log, event) runs only when the filtered summary
	 * differs.
	 */
	public static void updateCustomerSummaryAfterOrderArchiving(int customerId, CustomerSummary summary, CustomerState state, CustomerState autoState, List<Integer> orderIds, Conn conn) throws SQLException {
		CustomerSummary s = new CustomerSummary(summary.tourSearch,
				summary.orders.stream().filter(os -> !orderIds.contains(os.id)).collect(Collectors.toList()),
				summary.orderCount);
		if (!s.equalsTo(summary)) {
			updateCustomerSummary(customerId, state, autoState, s, conn);
		}
	}

	private static boolean shouldCompleteTourSearch(CustomerSummary summary) {
		if (summary.tourSearch.isPresent()) {
			// Newest order creation time, or 0 with no orders, so a summary without orders
			// completes nothing. Example: a search at 1000 and a newest order at 1500 gives true.
			long lastOrderTime = summary.orders.stream().map(o -> o.ctime).max((a, b) -> a < b ? -1 : a.equals(b) ? 0 : 1).orElse(0L);
			return summary.tourSearch.get().datetime.getTime() < lastOrderTime;
		}
		return false;
	}

	/**
	 * Recomputes the state from the summary and writes it with the current user id. It then logs a
	 * change relative to the passed state and posts the CRM event on every call that does not
	 * throw.
	 */
	public static void updateCustomerSummary(int customerId, CustomerState state, CustomerState autoState, CustomerSummary summary, Conn conn) throws SQLException {
		final CustomerState newState = CustomerStates.get(CustomerStateCalc.getCustomerState(summary));
		CrmDao.updateCrmData(customerId, newState, state, autoState, summary, Optional.empty(), AppCore.currentUserId(), conn);
		logStateChange(newState, state, customerId, conn);
		fireCrmDataChanged(conn);
	}

	private static void logStateChange(CustomerState state, CustomerState previousState, int customerId, Conn conn) throws SQLException {
		// Inserts one customer_state_log row, with changelog disabled; equal states write nothing.
		if (!state.equalsTo(previousState)) {
			SqlUpdate sqlUpdate = new SqlUpdate("customer_state_log", conn).disableChangelog();
			sqlUpdate.set("customer", customerId);
			sqlUpdate.set("datetime", Datetime.now());
			sqlUpdate.set("user", AppCore.currentUserId());
			sqlUpdate.set("previous_state", previousState);
			sqlUpdate.set("state", state);
			sqlUpdate.insert();
		}
	}

	public static void fireCrmDataChanged(Conn conn) throws SQLException {
		SystemEvents.post(8, conn);
	}

	/**
	 * Load and update customers' data: order archiving (also updates summary as a result), state, activating with forthcomingTasks.
	 */
	public void update(int managerId, Conn conn) {
		// All steps share one transaction. Any SQLException is logged and rolls everything back,
		// archiving included, and is not rethrown, so run still schedules the form refresh.
		try {
			conn.begin();
			List<CustomerBrief> briefs = loadCustomerBriefs(managerId, conn);
			archiveOrders(briefs, conn);
			// Works on the briefs loaded before archiving; they are not reloaded.
			updateCustomerStates(briefs, conn);
			activateCustomersWithForthcomingTasks(managerId, conn);
			conn.commit();
		} catch (SQLException e) {
			Log.write(e);
			conn.rollback();
		} finally {
			conn.restoreAutoCommit();
		}
	}

	private void archiveOrders(List<CustomerBrief> briefs, Conn conn) throws SQLException {
		final CrmDao dao = new CrmDao();
		for (CustomerBrief brief : briefs) {
			// Skips cancelled orders and needs a tour end more than seven days back: on the 10th,
			// an end on the 2nd qualifies and one on the 3rd does not.
			List<Integer> ids = brief.summary.orders.stream()
					.filter(os -> os.state != TravelerOrderState.Cancelled && os.tourEnd.isPresent() && os.tourEnd.get().isBefore(LocalDate.now().minusDays(7)))
					.map(o -> o.id)
					.collect(Collectors.toList());
			if (ids.size() > 0) {
				dao.archiveOrders(ids, conn);
				CustomerSummary s = new CustomerSummary(brief.summary.tourSearch,
						brief.summary.orders.stream()
								.filter(os -> !ids.contains(os.id))
								.collect(Collectors.toList()),
						brief.summary.orderCount);
				// Writes only the summary, with no state recalculation, log entry or event.
				if (!s.equalsTo(brief.summary))
					CrmDao.updateCustomerSummary(brief.id, s, conn);
			}
		}
	}

	private void updateCustomerStates(List<CustomerBrief> briefs, Conn conn) throws SQLException {
		final Map<CustomerBrief, CustomerState> newStates = Maps.newHashMap();
		for (CustomerBrief brief : briefs) {
			final CustomerIntrinsicState state = CustomerStateCalc.calculateCustomerState(brief);
			// A customer with a manual state is compared on its auto state, others on their state;
			// only differing customers enter the map.
			if ((!brief.hasManualState() && brief.state.isNot(state)) || (brief.hasManualState() && brief.autoState.isNot(state))) {
				newStates.put(brief, CustomerStates.get(state));
			}
		}
		new CrmDao().updateStates(newStates, conn);
	}

	private List<CustomerBrief> loadCustomerBriefs(int managerId, Conn conn) throws SQLException {
		Conditions cs = new Conditions();
		cs.addIds("state.stage", CustomerStage.active());
		// A managerId of 0 adds no manager condition, so active customers of every manager load.
		if (managerId != 0)
			cs.add("manager", managerId);
		return new CrmDao().loadCustomerBriefs(cs, conn);
	}

	private void activateCustomersWithForthcomingTasks(int managerId, Conn conn) throws SQLException {
		new CrmDao().activateCustomersWithForthcomingTasks(managerId, conn);
	}

	@Override
	public void run() {
		Conn conn = Conn.create();
		try {
			update(core.AppCore.currentUserId(), conn);
			// Runs on the Swing event thread and refreshes only the first open CrmForm.
			SwingUtilities.invokeLater(this::updateCrmForm);
		} finally {
			Conn.close(conn);
		}
	}

	private void updateCrmForm() {
		FormManager.self().getOpenedForms().stream()
				.filter(f -> f instanceof CrmForm)
				.map(f -> (CrmForm) f)
				.findFirst()
				.ifPresent(CrmForm::update);
	}
}
