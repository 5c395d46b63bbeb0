/*
 * Rebuilds missing customer state log entries from order and payment history. run loads the
 * configured states, the qualifying orders with their last pre-tour payment date, and each
 * customer's already logged states. For every order it derives the Paid, DepartsToday, OnVacation,
 * TourEnded and RegularCustomer transitions whose dates have passed and that have no logged entry
 * in the expected window. It then batch-inserts them into customer_state_log, taking each previous
 * state from a fixed chain. print writes the same kind of derived transitions to standard output,
 * grouped by customer.
 */
package customer;

import static common.date.OptDate.date;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import common.base.StreamUtils;
import common.date.OptDate;
import common.date.OptDateInterval;
import common.db.Conn;
import common.db.SqlSelect;

import customer.dao.CustomerStateDao;
import customer.model.CustomerIntrinsicState;
import customer.model.CustomerState;

import java.sql.SQLException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import order.TravelerOrderState;

import schema.SchemaUtils;

import util.sql.SqlUpdate;

public class CustomerStateLogRestorer {
	
	/**
	 * A per-order snapshot; lastPaymentDate starts empty and is filled in by loadOrderInfo.
	 */
	private static class OrderInfo {
		
		public final int id;
		public final OptDate date;
		public final int customerId;
		public final String customerName;
		public final CustomerIntrinsicState customerState;
		public final OptDate tourStart;
		public final OptDate tourEnd;
		public final OptDate lastPaymentDate;

		public OrderInfo(int id, OptDate date, int customerId, String customerName,
				CustomerIntrinsicState customerState, OptDate tourStart, OptDate tourEnd, OptDate lastPaymentDate) {
			this.id = id;
			this.date = date;
			this.customerId = customerId;
			this.customerName = customerName;
			this.customerState = customerState;
			this.tourStart = tourStart;
			this.tourEnd = tourEnd;
			this.lastPaymentDate = lastPaymentDate;
		}

		/**
		 * Returns a copy instead of mutating, so instances stay immutable.
		 */
		public OrderInfo withLastPaymentDate(OptDate date) {
			return new OrderInfo(id, this.date, customerId, customerName, customerState, tourStart, tourEnd, date);
		}
	}
	
	/**
	 * A transition to record: the day it happened and the state it entered.
	 */
	private static class LoggedState {
		
		public final OptDate date;
		public final CustomerIntrinsicState state;
		
		public LoggedState(OptDate date, CustomerIntrinsicState state) {
			this.date = date;
			this.state = state;
		}
	}
	
	public int run(Conn conn) throws SQLException {
		Map<CustomerIntrinsicState, CustomerState> stateByIntrinsic = loadCustomerStates(conn);
		List<OrderInfo> orders = loadOrderInfo(conn);
		// Groups orders by customer so the RegularCustomer check can look at the customer's other
		// orders.
		Multimap<Integer, OrderInfo> ordersByCustomer = StreamUtils.multimap(orders, o -> o.customerId);
		// A shared empty multimap for customers with no log entries; isLoggedStateAbsent treats
		// every state as absent for it.
		ImmutableListMultimap<CustomerIntrinsicState, OptDate> emptyStates = ImmutableListMultimap.of();
		Map<Integer, Multimap<CustomerIntrinsicState, OptDate>> loggedStates = getLoggedStates(conn);
		// Keyed by OrderInfo, which does not override equals, so each order instance keeps its own
		// transitions in the order they were added.
		Multimap<OrderInfo, LoggedState> statesToLog = ArrayListMultimap.create();

		OptDate now = OptDate.today();
		
		for (OrderInfo order : orders) {
			Multimap<CustomerIntrinsicState, OptDate> customerLoggedStates =
					loggedStates.getOrDefault(order.customerId, emptyStates);
			
			// Paid is searched between the order date and the last payment date. For example, with
			// an order dated the 3rd and paid on the 10th, a Paid entry logged on the 5th counts
			// as present, so none is added.
			if (order.lastPaymentDate.isPresent()
					&& isLoggedStateAbsent(CustomerIntrinsicState.Paid, order.date, order.lastPaymentDate,
							customerLoggedStates))
				statesToLog.put(order, new LoggedState(order.lastPaymentDate, CustomerIntrinsicState.Paid));
			
			// Take a tour from day D to day E. DepartsToday is searched only on D and added on D.
			// OnVacation is searched from D to E-1 and added on D+1.
			if (order.tourStart.isBefore(now)) {
				if (isLoggedStateAbsent(CustomerIntrinsicState.DepartsToday, order.tourStart, order.tourStart,
						customerLoggedStates))
					statesToLog.put(order, new LoggedState(order.tourStart, CustomerIntrinsicState.DepartsToday));
				
				if (isLoggedStateAbsent(CustomerIntrinsicState.OnVacation, order.tourStart, order.tourEnd.subtract(1),
						customerLoggedStates))
					statesToLog.put(order, new LoggedState(order.tourStart.add(1), CustomerIntrinsicState.OnVacation));
			}
			
			if (order.tourEnd.isBefore(now)) {
				// The week after the tour: TourEnded is searched from E+1 to E+7 and added on E+1.
				OptDate endedOn = order.tourEnd.add(7);
				
				if (isLoggedStateAbsent(CustomerIntrinsicState.TourEnded, order.tourEnd.add(1), endedOn,
						customerLoggedStates)) {
					statesToLog.put(order, new LoggedState(order.tourEnd.add(1), CustomerIntrinsicState.TourEnded));
				}
				
				// RegularCustomer is dated E+7 and is considered only once that day is before
				// today; it is searched from E+7 to E+14.
				if (endedOn.isBefore(now)
						&& isLoggedStateAbsent(CustomerIntrinsicState.RegularCustomer, endedOn, endedOn.add(7),
								customerLoggedStates)) {
					Collection<OrderInfo> customerOrders = ordersByCustomer.get(order.customerId);
					// Compares by reference, so only this exact order instance is excluded.
					Collection<OrderInfo> otherCustomerOrders = StreamUtils.filter(customerOrders, o -> o != order);
					
					// Skipped when E+7 falls inside another order's active span, which runs from
					// that order's date to seven days after its tour end. For example, a new
					// booking made before E+7 blocks it.
					if (!hadActiveOrders(endedOn, otherCustomerOrders))
						statesToLog.put(order, new LoggedState(endedOn, CustomerIntrinsicState.RegularCustomer));
				}
			}
		}
		
		SqlUpdate update = new SqlUpdate("customer_state_log", conn).disableChangelog();
		
		for (OrderInfo order : statesToLog.keySet()) {
			for (LoggedState loggedState : statesToLog.get(order)) {
				// The previous state comes from the fixed chain below; a state missing from the
				// chain defaults to RegularCustomer.
				CustomerIntrinsicState previousState = previousStates.getOrDefault(loggedState.state,
						CustomerIntrinsicState.RegularCustomer);
				
				int stateId = mapState(loggedState.state, stateByIntrinsic);
				// A previous state of RegularCustomer is stored as 0. For example, TourEnded has
				// OnVacation as its previous state, so the id of the state configured for
				// OnVacation is stored, or 0 if none is configured.
				int previousStateId = previousState == CustomerIntrinsicState.RegularCustomer ? 0 :
						mapState(previousState, stateByIntrinsic);
				
				update.set("customer", order.customerId);
				// A date becomes midnight in the system time zone; an empty date falls back to the
				// current time.
				update.set("datetime", loggedState.date.toLocalDate()
						.map(i -> i.atStartOfDay(ZoneId.systemDefault())).orElseGet(ZonedDateTime::now));
				// Every restored entry is written with user 0.
				update.set("user", 0);
				update.set("state", stateId);
				update.set("previous_state", previousStateId);
				// Adds one batch row per transition; insert at the end writes them all, and its
				// result is returned.
				update.addBatch();
			}
		}
		
		return update.insert();
	}
	
	/**
	 * Prints each customer's name as a header, then that customer's transitions sorted by order
	 * id, with the previous state looked up in the same chain that run uses.
	 */
	public void print(Multimap<Integer, OrderInfo> ordersByCustomer, Multimap<OrderInfo, LoggedState> statesToLog) {
		for (Integer customerId : ordersByCustomer.keySet()) {
			Collection<OrderInfo> customerOrders = ordersByCustomer.get(customerId);
			// Each key of the multimap has at least one order, so next() always finds one whose
			// name serves as the header.
			System.out.println(customerOrders.iterator().next().customerName + "  ----------------------------------------------");
			
			for (OrderInfo order : customerOrders.stream().sorted(Comparator.comparingInt(i -> i.id)).collect(Collectors.toList())) {
				for (LoggedState state : statesToLog.get(order)) {
					CustomerIntrinsicState previousState = previousStates.getOrDefault(state.state,
							CustomerIntrinsicState.RegularCustomer);
					
					System.out.println(order.id + " (" + state.date + ")  " + previousState + " -> " + state.state);
				}
			}
		}
	}
	
	/**
	 * Maps each state to the one before it in the chain Confirmed, Paid, DepartsToday, OnVacation,
	 * TourEnded, RegularCustomer.
	 */
	private final static Map<CustomerIntrinsicState, CustomerIntrinsicState> previousStates = ImmutableMap.<CustomerIntrinsicState, CustomerIntrinsicState>builder()
			.put(CustomerIntrinsicState.Paid, CustomerIntrinsicState.Confirmed)
			.put(CustomerIntrinsicState.OnVacation, CustomerIntrinsicState.DepartsToday)
			.put(CustomerIntrinsicState.DepartsToday, CustomerIntrinsicState.Paid)
			.put(CustomerIntrinsicState.TourEnded, CustomerIntrinsicState.OnVacation)
			.put(CustomerIntrinsicState.RegularCustomer, CustomerIntrinsicState.TourEnded)
			.build();
	
	private Map<CustomerIntrinsicState, CustomerState> loadCustomerStates(Conn conn) throws SQLException {
		return CustomerState.mappedIntrisic(CustomerStateDao.loadStates(conn));
	}
	
	private int mapState(CustomerIntrinsicState state, Map<CustomerIntrinsicState, CustomerState> map) {
		// A state with no configured customer state maps to id 0.
		return map.containsKey(state) ? map.get(state).id : 0;
	}
	
	private boolean hadActiveOrders(OptDate date, Collection<OrderInfo> orders) {
		// An order counts as active from its order date until seven days after its tour end, the
		// same offset run uses for TourEnded.
		return orders.stream().anyMatch(o -> new OptDateInterval(o.date, o.tourEnd.add(7)).contains(date));
	}
	
	private boolean isLoggedStateAbsent(CustomerIntrinsicState state, OptDate from, OptDate until,
			Multimap<CustomerIntrinsicState, OptDate> loggedStates) {
		// A customer with no logged states at all, including one given the emptyStates default,
		// gets every transition.
		if (loggedStates.isEmpty())
			return true;
		
		OptDateInterval i = new OptDateInterval(from, until);
		// Only entries of the same state count. For example, a logged OnVacation dated outside D
		// to E-1 does not block a new one.
		return loggedStates.get(state).stream().noneMatch(i::contains);
	}
	
	private List<OrderInfo> loadOrderInfo(Conn conn) throws SQLException {
		List<OrderInfo> orders = getOrderInfo(conn);
		
		Map<Integer, OptDate> orderLastPayments = getOrderLastPayments(conn);
		
		// Orders with no qualifying payment keep an empty last payment date, so run derives no
		// Paid transition for them.
		return orders.stream().map(i -> orderLastPayments.containsKey(i.id) ? i.withLastPaymentDate(orderLastPayments.get(i.id)) : i)
				.collect(Collectors.toList());
	}
	
	private List<OrderInfo> getOrderInfo(Conn conn) throws SQLException {
		List<OrderInfo> orders = Lists.newArrayList();
		
		SqlSelect select = new SqlSelect("traveler_order", conn);
		select.select("id");
		select.select("date");
		select.select("customer");
		select.select("customer.name");
		select.select("customer.state.intrinsic_state");
		select.select("state");
		select.select("from_date");
		select.select("until_date");
		select.select("client_paid_percent");
		
		// Keeps only orders that have a customer and all three dates, are in an active state, have
		// a paid percent at the threshold, and are dated from a fixed start date onward.
		select.not("customer", 0);
		select.notNull("date");
		select.notNull("from_date");
		select.notNull("until_date");
		
		select.condition("state", TravelerOrderState.activeStates());
		select.condition("[client_paid_percent] >= 99");
		select.condition("date", date(1, 1, 2016), OptDate.empty());
		
		// The per-customer ordering by descending tour start carries into the order list that run
		// walks.
		select.orderBy("customer");
		select.orderByDesc("from_date");
		
		while (select.next()) {
			OptDate tourStart = select.getOptDate("from_date");
			OptDate tourEnd = select.getOptDate("until_date");
			
			if (tourStart.isBefore(tourEnd)) {
				// A row is kept only when the tour start is before its end. Unknown intrinsic
				// state codes fall back to RegularCustomer.
				orders.add(new OrderInfo(
						select.getInt("id"),
						select.getOptDate("date"),
						select.getInt("customer"),
						select.getString("customer.name"),
						CustomerIntrinsicState.find(select.getInt("customer.state.intrinsic_state"))
								.orElse(CustomerIntrinsicState.RegularCustomer),
						tourStart,
						tourEnd,
						OptDate.empty()));
			}
		}
		
		return orders;
	}
	
	private Map<Integer, OptDate> getOrderLastPayments(Conn conn) throws SQLException {
		Map<Integer, OptDate> orderLastPayments = Maps.newHashMap();
		SqlSelect select = new SqlSelect("reg_accounts", conn);
		select.select("date");
		select.select("analytics");
		// Each payment row refers to its order through analytics; tour_start is that order's
		// from_date.
		select.select("analytics:traveler_order.from_date").as("tour_start");
		select.condition("analytics2", 0);
		select.not("analytics:traveler_order.customer", 0);
		select.condition("analytics_type", SchemaUtils.getOffset("reg_accounts", "analytics", "traveler_order"));
		select.condition("date", date(1, 1, 2016), OptDate.empty());
		
		// With rows sorted by order and then by date, later puts overwrite earlier ones, so each
		// order ends up with its latest payment on or before its tour start.
		select.orderBy("analytics");
		select.orderBy("date");
		
		while (select.next()) {
			int id = select.getInt("analytics");
			OptDate date = select.getOptDate("date");
			
			// Payments dated after the tour start are ignored.
			if (date.compareTo(select.getOptDate("tour_start")) <= 0)
				orderLastPayments.put(id, date);
		}
		
		return orderLastPayments;
	}
	
	private Map<Integer, Multimap<CustomerIntrinsicState, OptDate>> getLoggedStates(Conn conn) throws SQLException {
		Map<Integer, Multimap<CustomerIntrinsicState, OptDate>> loggedStates = Maps.newHashMap();
		
		SqlSelect select = new SqlSelect("customer_state_log", conn);
		select.select("customer");
		select.select("state.intrinsic_state");
		select.select("datetime");
		// Reads only customers that have orders, and only states from OrderCreated through
		// RegularCustomer.
		select.condition("[customer.orders] > 0");
		select.condition("state.intrinsic_state", ImmutableList.of(CustomerIntrinsicState.OrderCreated,
				CustomerIntrinsicState.Booked, CustomerIntrinsicState.Confirmed, CustomerIntrinsicState.Paid,
				CustomerIntrinsicState.DepartsToday, CustomerIntrinsicState.OnVacation, CustomerIntrinsicState.TourEnded,
				CustomerIntrinsicState.RegularCustomer));
		
		while (select.next()) {
			int customerId = select.getInt("customer");
			// Unknown state codes count as RegularCustomer.
			CustomerIntrinsicState state = CustomerIntrinsicState.find(select.getInt("state.intrinsic_state"))
					.orElse(CustomerIntrinsicState.RegularCustomer);
			// The time of day is dropped, so the interval checks in run compare whole days.
			OptDate date = select.getOptDateTime("datetime").toOptDate();
			
			Multimap<CustomerIntrinsicState, OptDate> customerLoggedStates = loggedStates.get(customerId);
			if (customerLoggedStates == null) {
				// HashMultimap collapses duplicate state and date pairs for a customer.
				customerLoggedStates = HashMultimap.create();
				loggedStates.put(customerId, customerLoggedStates);
			}
			
			customerLoggedStates.put(state, date);
		}
		
		return loggedStates;
	}
	
}
