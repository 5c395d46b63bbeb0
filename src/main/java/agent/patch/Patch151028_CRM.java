/*
 * Brings customer and task records to a filled-in form in two passes. The customer pass loads the
 * configured customer states. It then gives a computed state, manager, order count and summary to
 * each customer that has orders in an active state but lacks a state or manager, and logs the
 * states reached. Customers still without a state then get the regular-customer state, and those
 * still without a manager get manager 1. The task pass fills task link columns from context and
 * author and links customers to an active task. The order lookups share one set of conditions and
 * are joined by order id in memory.
 */
package agent.patch;

import agent.tasks.TaskState;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import common.base.HasId;
import common.db.Aggregate;
import common.db.Conditions;
import common.db.Conn;
import common.db.SqlSelect;

import core.AppCore;

import customer.CustomerStateCalc;
import customer.dao.CustomerStateDao;
import customer.model.CustomerIntrinsicState;
import customer.model.CustomerStage;
import customer.model.CustomerState;
import customer.model.CustomerSummary;
import customer.model.CustomerSummaryJson;

import zendatro.dao.CampDao;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Optional;

import order.TravelerOrderState;
import order.model.OrderSummary;
import order.pack.VisaState;

import patch.Patch;

import util.sql.SqlUpdate;

public class Patch151028_CRM extends Patch {

	@Override
	public void run() throws SQLException {
		
		initCustomerStates();
		patchTasks();
	}

	private void patchTasks() throws SQLException {
		// Tasks whose context type is 1 get their context id copied into customer, but only where
		// customer is still 0, so rows already linked keep their value. Types 0 and 2 below do the
		// same for traveler_order and contractor.
		SqlUpdate updateContext = new SqlUpdate("tasks", conn).disableChangelog();
		updateContext.copy("context", "customer");
		updateContext.condition("context_type", 1);
		updateContext.condition("customer", 0);
		updateContext.update();
		
		SqlUpdate updateTravelerOrder = new SqlUpdate("tasks", conn).disableChangelog();
		updateTravelerOrder.copy("context", "traveler_order");
		updateTravelerOrder.condition("context_type", 0);
		updateTravelerOrder.condition("traveler_order", 0);
		updateTravelerOrder.update();
		
		SqlUpdate updateContractor = new SqlUpdate("tasks", conn).disableChangelog();
		updateContractor.copy("context", "contractor");
		updateContractor.condition("context_type", 2);
		updateContractor.condition("contractor", 0);
		updateContractor.update();
		
		SqlUpdate updateResponsible = new SqlUpdate("tasks", conn).disableChangelog();
		// Every task with no responsible takes its author as responsible.
		updateResponsible.copy("author", "responsible");
		updateResponsible.condition("responsible", 0);
		updateResponsible.update();
		
		//link each customer to one of its active tasks as next contact
		SqlSelect select = new SqlSelect("tasks", conn);
		// This select reads the customer column the first update has just filled, so it must stay
		// after that update. Only active tasks tied to a customer are read, newest id first. A
		// customer with several active tasks appears on several rows, yet the map holds a single
		// task id for it.
		select.select("customer");
		select.select("id");
		select.not("customer", 0);
		select.condition("state", new HasId[] { TaskState.Active });
		select.orderByDesc("id");
		Map<Integer, Integer> map = select.getIntToInt();
		
		// The guard skips building a batch when no customer has an active task.
		if (!map.isEmpty()) {
			SqlUpdate updateNextContact = new SqlUpdate("customers", conn).disableChangelog();
			// Each entry adds one batched row that sets next_contact to the task id for that
			// customer id. All rows go out in the single update call after the loop.
			map.forEach((customerId, nextContact) -> {
				updateNextContact.set("next_contact", nextContact.intValue());
				updateNextContact.condition("id", customerId.intValue());
				updateNextContact.addBatch();
			});
			updateNextContact.update();
		}
	}

	private void initCustomerStates() throws SQLException {
		// Maps each intrinsic state to its configured state record; the helpers below turn a
		// missing entry into id 0.
		Map<CustomerIntrinsicState, CustomerState> stateMap = CustomerState.mappedIntrisic(CustomerStateDao.loadStates(conn));
		
		// The active pass must come first because it selects customers with state 0. The next call
		// gives every remaining state-0 customer the regular-customer state, which would hide them
		// from the active pass.
		initActiveCustomerStates(stateMap);
		initInactiveCustomerState(stateMap);
		
		// Runs last so that managers taken from orders in the active pass are kept; only customers
		// still at manager 0 get manager 1.
		initSingleUserManager();
	}

	private void initSingleUserManager() throws SQLException {
		SqlUpdate update = new SqlUpdate("customers", conn);
		update.set("manager", 1);
		update.condition("manager", 0);
		update.update();
	}

	/**
	 * Sets a default for customers the active pass did not reach: any row still at state 0 gets
	 * the state mapped to RegularCustomer.
	 */
	private void initInactiveCustomerState(Map<CustomerIntrinsicState, CustomerState> stateMap) throws SQLException {
		SqlUpdate update = new SqlUpdate("customers", conn);
		update.set("state", stateMap.get(CustomerIntrinsicState.RegularCustomer));
		update.condition("state", 0);
		update.update();
	}
	
	private void initActiveCustomerStates(Map<CustomerIntrinsicState, CustomerState> stateMap) throws SQLException {
		// These conditions target traveler_order rows: an order in an active state that belongs to
		// a nonzero customer whose own state or manager is still 0. The same object is handed to
		// every lookup, so all of them see the same orders.
		Conditions conditions = new Conditions();
		conditions.addIds("state", TravelerOrderState.activeStates());
		conditions.add("[customer.state] = 0 or [customer.manager] = 0");
		conditions.addNegative("customer", 0);
		Map<Integer, CustomerSummary> summaries = createCustomerSummaries(conditions, conn);
		// Holds one manager per customer, taken from that customer's matching orders; customers
		// missing here get 0 below.
		Map<Integer, Integer> customerManagers = getCustomerManagers(conditions, conn);
		
		// update customers and log their states
		SqlUpdate updateInactive = new SqlUpdate("customers", conn).disableChangelog();
		// Each customer lands in exactly one of the two customer batches, so the two batches never
		// touch the same row.
		SqlUpdate updateActive = new SqlUpdate("customers", conn).disableChangelog();
		SqlUpdate updateStateLog = new SqlUpdate("customer_state_log", conn).disableChangelog();
		// One timestamp is shared by every log row written in this pass.
		ZonedDateTime time = ZonedDateTime.now();
		CustomerSummaryJson json = new CustomerSummaryJson();
		summaries.forEach((customerId, summary) -> {
			// The summary used for the state and stored as JSON keeps the orders, drops the first
			// field and sets the count to 0. The full count is passed to the calculation
			// separately and written to the orders column.
			CustomerSummary summaryForState = new CustomerSummary(Optional.empty(), summary.orders, 0); 
			// Computes the state from today's date, with RegularCustomer as the fallback.
			CustomerIntrinsicState customerState = CustomerStateCalc.getCustomerState(
					summaryForState.orders,
					Optional.empty(),
					LocalDate.now(),
					CustomerIntrinsicState.RegularCustomer,
					summary.orderCount);
			// Only active customers get summary_data; the inactive batch writes the same columns
			// except that one.
			if (customerState.isActive()) {
				updateActive.set("manager", customerManagers.getOrDefault(customerId, 0).intValue());
				updateActive.set("state", mapState(customerState, stateMap));
				updateActive.set("orders", summary.orderCount);
				updateActive.set("summary_data", json.toJson(summaryForState).toString());
				updateActive.condition("id", customerId.intValue());
				updateActive.addBatch();
			} else {
				updateInactive.set("manager", customerManagers.getOrDefault(customerId, 0).intValue());
				updateInactive.set("state", mapState(customerState, stateMap));
				updateInactive.set("orders", summary.orderCount);
				updateInactive.condition("id", customerId.intValue());
				updateInactive.addBatch();
			}
			
			// && binds tighter than ||, so the test reads: PostSale, or Order stage past Paid.
			// Such a customer gets a Paid entry, with Confirmed as its previous state, logged
			// before its current state, so the log shows it passing through Paid.
			if (customerState.stage() == CustomerStage.PostSale || 
				customerState.stage() == CustomerStage.Order &&
				customerState.isAfter(CustomerIntrinsicState.Paid)) {
				
				updateStateLog.set("customer", customerId.intValue());
				updateStateLog.set("datetime", time);
				updateStateLog.set("user", 0);
				updateStateLog.set("state", mapState(CustomerIntrinsicState.Paid, stateMap));
				updateStateLog.set("previous_state", previousState(CustomerIntrinsicState.Paid, stateMap));
				updateStateLog.addBatch();
			}
			
			// Every customer gets one log row for its computed state, with previous_state taken
			// from previousStates, or 0 if there is none.
			updateStateLog.set("customer", customerId.intValue());
			updateStateLog.set("datetime", time);
			updateStateLog.set("user", 0);
			updateStateLog.set("state", mapState(customerState, stateMap));
			updateStateLog.set("previous_state", previousState(customerState, stateMap));
			updateStateLog.addBatch();
		});
		
		// Both customer batches run before the log rows are written. The log uses insert, so it
		// adds new rows and leaves existing ones unchanged.
		updateInactive.update();
		updateActive.update();
		updateStateLog.insert();
	}
	
	/**
	 * Gives the predecessor of each intrinsic state for the previous_state column of the log. The
	 * states after payment all lead back to Paid, and Paid itself leads back to Confirmed.
	 */
	private static final Map<CustomerIntrinsicState, CustomerIntrinsicState> previousStates;
	static {
		previousStates = ImmutableMap.<CustomerIntrinsicState, CustomerIntrinsicState> builder()
				.put(CustomerIntrinsicState.Booked, CustomerIntrinsicState.OrderCreated)
				.put(CustomerIntrinsicState.Confirmed, CustomerIntrinsicState.Booked)
				.put(CustomerIntrinsicState.Paid, CustomerIntrinsicState.Confirmed)
				.put(CustomerIntrinsicState.TourCancelled, CustomerIntrinsicState.OrderCreated)
				.put(CustomerIntrinsicState.DocumentsDelivered, CustomerIntrinsicState.Paid)
				.put(CustomerIntrinsicState.DepartsTomorrow, CustomerIntrinsicState.Paid)
				.put(CustomerIntrinsicState.DepartsToday, CustomerIntrinsicState.Paid)
				.put(CustomerIntrinsicState.OnVacation, CustomerIntrinsicState.Paid)
				.put(CustomerIntrinsicState.TourEnded, CustomerIntrinsicState.Paid)
				.build();
	}

	/**
	 * Looks up the predecessor and maps it to its id. For example, Booked gives the id of
	 * OrderCreated, while a state with no entry, such as OrderCreated itself, gives 0.
	 */
	private int previousState(CustomerIntrinsicState state, Map<CustomerIntrinsicState, CustomerState> stateMap) {
		if (previousStates.containsKey(state)) {
			return mapState(previousStates.get(state), stateMap);
		} else {
			return 0;
		}
	}

	/**
	 * Returns 0 when the state has no configured record, so a missing state writes 0 instead of
	 * failing.
	 */
	private int mapState(CustomerIntrinsicState state, Map<CustomerIntrinsicState, CustomerState> stateMap) {
		return stateMap.containsKey(state) ? stateMap.get(state).id : 0;
	}

	/**
	 * Lists the customer and manager of each matching order, ordered by order id. When a customer
	 * has several orders, the resulting map keeps one manager for it.
	 */
	private Map<Integer, Integer> getCustomerManagers(Conditions conditions, Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("traveler_order", conn);
		select.select("customer");
		select.select("manager");
		select.addConditions(conditions);
		select.orderBy("id");
		return select.getIntToInt();
	}
	
	/**
	 * Builds one CustomerSummary per customer from the matching orders. The per-service lookups
	 * run first and return maps keyed by order id. The main loop then reads each order row,
	 * attaches its hotels, flights, trains, visa, excursion and payment date, and groups the
	 * result by customer. Customers with no matching order are absent from the result.
	 */
	public Map<Integer, CustomerSummary> createCustomerSummaries(Conditions conditions, Conn conn) throws SQLException {
		Multimap<Integer, OrderSummary> multimap = ArrayListMultimap.create();
		SqlSelect select = new SqlSelect("traveler_order", conn);
		select.select("id");
		select.select("number");
		select.select("date");
		select.select("input_datetime");
		select.select("customer");
		select.select("state");
		select.select("from_date");
		select.select("until_date");
		select.select("countries");
		select.select("client_paid_percent");
		// The camp columns are selected only when camps are enabled, and the camp program below is
		// read only then, because it reads those columns from the current row.
		final boolean featuresCamp = AppCore.featuresCamp();
		if (featuresCamp) {
			select.select("program_dates.name");
			select.select("program_dates.camp_program.name");
		}
		select.addConditions(conditions);
		// ArrayListMultimap keeps insertion order, so each customer's order list comes out with
		// the latest from_date first.
		select.orderBy("customer");
		select.orderByDesc("from_date");
		
		Multimap<Integer, OrderSummary.Hotel> hotels = getHotels(conditions, conn);
		Multimap<Integer, OrderSummary.Flight> flights = getFlights(conditions, conn);
		Multimap<Integer, OrderSummary.Train> trains = getTrains(conditions, conn);
		Map<Integer, OrderSummary.Visa> visas = getVisas(conditions, conn);
		Map<Integer, String> excursionTour = getExcursionTour(conditions, conn);
		Map<Integer, Integer> customerOrderCounts = getCustomerOrderCounts(conditions, conn);
		Map<Integer, LocalDate> paymentDates = getPaymentDates(conditions, conn);

		while (select.next()) {
			int customerId = select.getInt("customer");
			int orderId = select.getInt("id");
			String number = select.getString("number");
			Optional<LocalDate> date = select.getLocalDate("date");
			Optional<LocalDate> fromDate = select.getLocalDate("from_date");
			Optional<LocalDate> untilDate = select.getLocalDate("until_date");
			String countries = select.getString("countries");
			int paidPercent = select.getInt("client_paid_percent");
			// A missing input time becomes 0 milliseconds.
			long inputMillis = select.getZonedDateTime("input_datetime")
					.map(z -> z.toInstant().toEpochMilli())
					.orElse(0L);
			TravelerOrderState state = TravelerOrderState.getById(select.getInt("state"));
			
			// Orders without hotels, flights or trains get empty lists, because a multimap get on
			// an absent key returns an empty collection.
			ImmutableList<OrderSummary.Hotel> hotelList = ImmutableList.copyOf(hotels.get(orderId));
			ImmutableList<OrderSummary.Flight> flightList = ImmutableList.copyOf(flights.get(orderId));
			ImmutableList<OrderSummary.Train> trainList = ImmutableList.copyOf(trains.get(orderId));
			
			// An absent lookup becomes Optional.empty and never null.
			Optional<String> excursion = excursionTour.containsKey(orderId) ? Optional.of(excursionTour.get(orderId)) : Optional.empty();
			Optional<LocalDate> paymentDate = paymentDates.containsKey(orderId) ? Optional.of(paymentDates.get(orderId)) : Optional.empty();
			Optional<OrderSummary.Visa> visa = visas.containsKey(orderId) ? Optional.of(visas.get(orderId)) : Optional.empty();
			
			Optional campProgram = Optional.empty();
			if (featuresCamp) {
				campProgram = Optional.of(CampDao.getCampProgramInfo(select));
			}
			
			OrderSummary orderSummary = new OrderSummary(
					orderId, 
					number, 
					date, 
					inputMillis, 
					state, 
					paidPercent, 
					"", 
					paymentDate,
					fromDate, 
					untilDate, 
					countries, 
					0, 
					hotelList, 
					flightList,
					trainList,
					visa,
					excursion,
					campProgram);
			multimap.put(customerId, orderSummary);
		}

		Map<Integer, CustomerSummary> customerSummaries = Maps.newHashMap();
		for (int id: multimap.keySet()) {
			ImmutableList<OrderSummary> orders = ImmutableList.copyOf(multimap.get(id));
			// The count comes from a separate COUNT query over the same conditions, so it counts
			// only orders in active states, not all of the customer's orders; it is 0 when the
			// customer is missing.
			int orderCount = customerOrderCounts.getOrDefault(id, 0);
			CustomerSummary customerSummary = new CustomerSummary(Optional.empty(), orders, orderCount);
			customerSummaries.put(id, customerSummary);
		}
		return customerSummaries;
	}
	
	/**
	 * Collects payment dates per order, reading through the package's service-to-order link;
	 * extend applies the order conditions along that path. Rows without a date are filtered out,
	 * which is why get() below needs no empty check. When one order has several dated packages,
	 * the last row read wins, and the select sets no order.
	 */
	private Map<Integer, LocalDate> getPaymentDates(Conditions conditions, Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("traveler_order_package", conn);
		select.select("service.traveler_order");
		select.select("payment_date");
		select.notNull("payment_date");
		select.addConditions(conditions.extend("service.traveler_order"));
		Map<Integer, LocalDate> paymentDates = Maps.newHashMap();
		while (select.next()) {
			int orderId = select.getInt("service.traveler_order");
			LocalDate date = select.getZonedDateTime("payment_date").map(ZonedDateTime::toLocalDate).get();
			paymentDates.put(orderId, date);
		}
		return paymentDates;
	}

	/**
	 * Builds one Flight per package service, ordered by service date so each order's list runs
	 * earliest first; only the service id and name are filled.
	 */
	private Multimap<Integer, OrderSummary.Flight> getFlights(Conditions conditions, Conn conn) throws SQLException {
		Multimap<Integer, OrderSummary.Flight> multimap = ArrayListMultimap.create();
		SqlSelect select = new SqlSelect("traveler_order_package_flights", conn);
		select.select("package_service");
		select.select("package_service.name");
		select.select("package_service.service.traveler_order").as("order");
		select.addConditions(conditions.extend("package_service.service.traveler_order"));
		select.orderBy("package_service.date");
		while (select.next()) {
			int orderId = select.getInt("order");
			int serviceId = select.getInt("package_service");
			String name = select.getString("package_service.name");
			OrderSummary.Flight flight = new OrderSummary.Flight(serviceId, Optional.empty(), "", name, "", "", "", "");
			multimap.put(orderId, flight);
		}
		return multimap;
	}

	/**
	 * Trains are gathered the same way as flights, keyed by order id and in service-date order.
	 */
	private Multimap<Integer, OrderSummary.Train> getTrains(Conditions conditions, Conn conn) throws SQLException {
		Multimap<Integer, OrderSummary.Train> multimap = ArrayListMultimap.create();
		SqlSelect select = new SqlSelect("traveler_order_package_trains", conn);
		select.select("package_service");
		select.select("package_service.name");
		select.select("package_service.service.traveler_order").as("order");
		select.addConditions(conditions.extend("package_service.service.traveler_order"));
		select.orderBy("package_service.date");
		while (select.next()) {
			int orderId = select.getInt("order");
			int serviceId = select.getInt("package_service");
			String name = select.getString("package_service.name");
			OrderSummary.Train train = new OrderSummary.Train(serviceId, name);
			multimap.put(orderId, train);
		}
		return multimap;
	}
	
	/**
	 * Collects hotels per order in service-date order; an empty location name is stored as an
	 * absent location.
	 */
	private Multimap<Integer, OrderSummary.Hotel> getHotels(Conditions conditions, Conn conn) throws SQLException {
		Multimap<Integer, OrderSummary.Hotel> multimap = ArrayListMultimap.create();
		SqlSelect select = new SqlSelect("traveler_order_package_hotels", conn);
		select.select("package_service");
		select.select("package_service.name");
		select.select("location.name");
		select.select("meal_plan.name");
		select.select("package_service.service.traveler_order").as("order");
		select.addConditions(conditions.extend("package_service.service.traveler_order"));
		select.orderBy("package_service.date");

		while (select.next()) {
			int serviceId = select.getInt("package_service");
			int orderId = select.getInt("order");
			String locationName = select.getString("location.name");
			String serviceName = select.getString("package_service.name");
			OrderSummary.Hotel hotel = new OrderSummary.Hotel(
					serviceId, 
					locationName.isEmpty() ? Optional.empty() : Optional.of(locationName), 
					serviceName);
			multimap.put(orderId, hotel);
		}
		return multimap;
	}
	
	/**
	 * Keeps one visa per order and skips rows with state 0. When one order has several visa rows,
	 * the last row read wins, and the select sets no order.
	 */
	private Map<Integer, OrderSummary.Visa> getVisas(Conditions conditions, Conn conn) throws SQLException {
		Map<Integer, OrderSummary.Visa> visas = Maps.newHashMap();
		SqlSelect select = new SqlSelect("traveler_order_package_visas", conn);
		select.select("delivery_date");
		select.select("state");
		select.select("package_service.service.traveler_order").as("order");
		select.not("state", 0);
		select.addConditions(conditions.extend("package_service.service.traveler_order"));
		while (select.next()) {
			Optional<LocalDate> deliveryDate = select.getLocalDate("delivery_date");
			VisaState state = VisaState.of(select.getInt("state"));
			visas.put(select.getInt("order"), new OrderSummary.Visa(state, deliveryDate));
		}
		return visas;
	}
	
	/**
	 * Rows are read latest service date first, and each put overwrites the one before. The name
	 * kept for an order is therefore that of its earliest-dated excursion: services dated day 5
	 * and then day 1 leave the day-1 program.
	 */
	private Map<Integer, String> getExcursionTour(Conditions conditions, Conn conn) throws SQLException {
		Map<Integer, String> excursionTours = Maps.newHashMap();
		SqlSelect select = new SqlSelect("traveler_order_package_excursion_tours", conn);
		select.select("package_service.name").as("program");
		select.select("package_service.service.traveler_order").as("order");
		select.addConditions(conditions.extend("package_service.service.traveler_order"));
		select.orderByDesc("package_service.date");
		while (select.next()) {
			int orderId = select.getInt("order");
			String program = select.getString("program");
			excursionTours.put(orderId, program);
		}
		return excursionTours;
	}
	
	/**
	 * Counts the matching orders per customer with COUNT over id.
	 */
	private Map<Integer, Integer> getCustomerOrderCounts(Conditions conditions, Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("traveler_order", conn);
		select.select("customer");
		select.select(Aggregate.COUNT, "id");
		select.addConditions(conditions);
		return select.getIntToInt();
	}
}
