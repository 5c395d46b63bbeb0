/*
 * Reads and writes CRM data about customers, their traveler orders and their state history,
 * through the query builders on a caller-supplied Conn. The read methods build SqlSelect queries
 * and map each row into model objects: customer overviews with their next-contact task, customer
 * briefs, order actions and completed actions, and sales-funnel state changes. The write methods
 * use SqlUpdate, often as batches. Each change to a customer's manual state column is recorded as
 * a row in customer_state_log. activateCustomersWithForthcomingTasks relies on
 * getDueTaskCustomers: it reads the due customers first, then updates their states, then inserts
 * the log rows.
 */
package customer;

import agent.tasks.Task;
import agent.tasks.TaskState;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import common.base.date.Datetime;
import common.date.EnclosedInterval;
import common.db.Aggregate;
import common.db.Conditions;
import common.db.Conn;
import common.db.SqlSelect;

import core.model.User;

import customer.model.BaseCustomer;
import customer.model.CrmData;
import customer.model.Customer;
import customer.model.CustomerBrief;
import customer.model.CustomerIntrinsicState;
import customer.model.CustomerStage;
import customer.model.CustomerState;
import customer.model.CustomerSummary;
import customer.model.CustomerSummaryJson;
import customer.model.RefusalReason;
import customer.model.StateChange;
import customer.report.SalesFunnel;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import order.TravelerOrderState;
import order.model.FlightPresence;
import order.model.OrderAction;
import order.model.OrderRelativeDate;

import common.base.IdName;
import util.sql.SqlUpdate;

/**
 * Has no fields, so calls share no state between them; every method works only through the Conn
 * passed to it.
 */
public class CrmDao {

	/**
	 * Loads the data that will be used to populate various CRM data views.
	 * @param managerId  If set, only these customers will be loaded.
	 */
	public CrmData loadCrmData(int managerId, boolean includeOrderActions, Conn conn) throws SQLException {
		List<CustomerOverview> customerOverviews = Lists.newArrayList();

		var customerDao = new CustomerDao.Base();
		// Starts from the customer query of CustomerDao.Base so that its model(q, 0) can build
		// each BaseCustomer, then adds columns reached through the last_communication and
		// next_contact paths.
		SqlSelect q = customerDao.select(conn);
		q.select("last_communication.summary");
		q.select("next_contact");
		q.select("next_contact.communication_type");
		q.select("next_contact.communication_type.name");
		q.select("next_contact.communication_type.intrinsic_type");
		q.select("next_contact.datetime");
		q.select("next_contact.task");
		q.select("next_contact.reminder_sent");
		q.select("summary_data");
		q.not("state.stage", 0);
		// A managerId of 0 means no filter; for 7 the condition becomes "[manager] = 7 or
		// [next_contact.responsible] = 7", so a customer also appears when only its next contact
		// is assigned to that user.
		if (managerId != 0)
			q.weakCondition(String.format("[manager] = %d or [next_contact.responsible] = %d", managerId, managerId));

		// Captured once so every customer's overdue check compares against the same instant.
		ZonedDateTime now = ZonedDateTime.now();

		while (q.next()) {
			BaseCustomer customer = customerDao.model(q, 0);
			Optional<String> lastSummary = Optional.of(q.getString("last_communication.summary"));
			// An empty last-communication summary becomes an empty Optional rather than an empty
			// string.
			if (lastSummary.get().isEmpty())
				lastSummary = Optional.empty();

			// If the JSON cannot be turned into a summary, CustomerSummary.empty() is used further
			// down instead.
			Optional<CustomerSummary> summary = new CustomerSummaryJson().fromJson(q.getString("summary_data"));

			Optional<Task> task = Optional.empty();
			boolean nextContactIsOverdue = false;

			// A next_contact of 0 means no scheduled contact, so the task stays empty and the
			// customer is not overdue.
			if (q.getInt("next_contact") != 0) {
				// A missing datetime falls back to the current time, which is not before the
				// earlier captured now, so such a task never counts as overdue.
				ZonedDateTime datetime = q.getZonedDateTime("next_contact.datetime").orElseGet(ZonedDateTime::now);
				task = Optional.of(new Task(q.getInt("next_contact"), datetime, CustomerDao.getCommunicationType(q), q.getString("next_contact.task"),
						User.undefined(), q.getZonedDateTime("next_contact.reminder_sent")));
				nextContactIsOverdue = datetime.isBefore(now);
			}

			customerOverviews.add(new CustomerOverview(customer, lastSummary, summary.orElse(CustomerSummary.empty()), task, nextContactIsOverdue));
		}

		// Order actions are loaded only when asked for, but completed actions are always loaded.
		List<OrderAction> actions = includeOrderActions ? loadOrderActions(conn) : Collections.emptyList();
		Multimap<Integer, Integer> completedActions = loadCompletedActions(managerId, conn);	// Orders map to completed order actions.
		return new CrmData(customerOverviews, actions, completedActions);
	}

	/**
	 * Returns order id to completed action id pairs; with a manager set it filters on the order's
	 * manager, not on the customer's manager or next-contact responsible as loadCrmData does.
	 */
	private Multimap<Integer, Integer> loadCompletedActions(int managerId, Conn conn) throws SQLException {
		SqlSelect q = new SqlSelect("traveler_order_completed_actions", conn);
		q.select("traveler_order");
		q.select("completed_action");
		q.not("traveler_order.customer.state.stage", 0);
		if (managerId != 0)
			q.condition("traveler_order.manager", managerId);
		return q.getIntToIntMultimap();
	}

	/**
	 * Loads the order actions, highest priority first.
	 */
	private List<OrderAction> loadOrderActions(Conn conn) throws SQLException {
		SqlSelect q = new SqlSelect("order_actions", conn);
		q.select("id");
		q.select("name");
		q.select("from_state");
		q.select("to_state");
		q.select("relative_date");
		q.select("relative_date_offset");
		q.select("flight_presence");
		q.select("with_visa");
		q.select("sms_message");
		q.select("sms_message.name");
		q.orderByDesc("priority");
		return q.fetch(r -> new OrderAction(r.getInt("id"), r.getString("name"),
				TravelerOrderState.getById(r.getInt("from_state")), TravelerOrderState.getById(r.getInt("to_state")),
				OrderRelativeDate.getById(r.getInt("relative_date")), r.getInt("relative_date_offset"), FlightPresence.getById(r.getInt("flight_presence")),
				r.getBoolean("with_visa"), new IdName(r.getInt("sms_message"), r.getString("sms_message.name"))));
	}

	/**
	 * Counts only orders in TravelerOrderState.activeStates(); if the query yields no row, 0 is
	 * returned.
	 */
	public int getCustomerOrderCount(int customerId, Conn conn) throws SQLException {
		SqlSelect q = new SqlSelect("traveler_order", conn);
		q.select(Aggregate.COUNT, "id");
		q.condition("state", TravelerOrderState.activeStates());
		q.condition("customer", customerId);
		if (q.next())
			return q.getInt(1);
		return 0;
	}

	public List<CustomerBrief> loadCustomerBriefs(Conditions conditions, Conn conn) throws SQLException {
		List<CustomerBrief> l = Lists.newArrayList();
		SqlSelect q = new SqlSelect("customers", conn);
		q.select("id");
		q.select("state");
		q.select("auto_state");
		q.select("manager");
		q.select("summary_data");
		q.addConditions(conditions);
		while (q.next()) {
			Optional<CustomerSummary> summary = new CustomerSummaryJson().fromJson(q.getString("summary_data"));
			int id = q.getInt("id");
			int managerId = q.getInt("manager");
			// State ids that CustomerStates does not know become CustomerState.absent() instead of
			// failing.
			CustomerState state = CustomerStates.getById(q.getInt("state")).orElse(CustomerState.absent());
			CustomerState autoState = CustomerStates.getById(q.getInt("auto_state")).orElse(CustomerState.absent());
			CustomerSummary summary1 = summary.orElseGet(CustomerSummary::empty);
			l.add(new CustomerBrief(id, state, autoState, managerId, summary1));
		}
		return l;
	}

	public Optional<CustomerBrief> loadCustomerBrief(int customerId, Conn conn) throws SQLException {
		// Reuses the batch loader with an id condition and returns the first row, or empty if no
		// customer has that id.
		List<CustomerBrief> l = loadCustomerBriefs(new Conditions().add("id", customerId), conn);
		if (!l.isEmpty())
			return Optional.of(l.get(0));
		return Optional.empty();
	}

	public void updateManager(int customerId, int managerId, Conn conn) throws SQLException {
		SqlUpdate q = new SqlUpdate("customers", conn);
		q.set("manager", managerId);
		q.updateWithId(customerId);
	}

	public static void updateCustomerSummary(int customerId, CustomerSummary customerSummary, Conn conn) throws SQLException {
		SqlUpdate q = new SqlUpdate("customers", conn);
		q.set("summary_data", new CustomerSummaryJson().toJson(customerSummary).toString());
		q.updateWithId(customerId);
	}

	/**
	 * autoState is used only as a flag: anything other than NO_STATE writes newState to auto_state
	 * and skips the log, otherwise newState goes to state and the change is logged with oldState,
	 * the refusal and changedBy.
	 */
	public static void updateCrmData(int id, CustomerState newState, CustomerState oldState, CustomerState autoState, CustomerSummary crmData,
			Optional<Customer.Refusal> refusal, int changedBy, Conn conn) throws SQLException {
		boolean isAuto = autoState != CustomerState.NO_STATE;
		SqlUpdate q = new SqlUpdate("customers", conn);
		q.set("summary_data", new CustomerSummaryJson().toJson(crmData).toString());
		q.set("orders", crmData.orderCount);
		q.set(isAuto ? "auto_state" : "state", newState);
		q.updateWithId(id);
		if (!isAuto)
			new CustomerDao().logStateChange(oldState, newState, refusal, id, changedBy, conn);
	}

	/**
	 * Updates states of several customers at the same time.
	 *
	 * @param customers  Map of [customer brief] -> [new state]. If CustomerBrief.hasManualState(), it has priority over any calculated automatic state.
	 */
	public void updateStates(Map<CustomerBrief, CustomerState> customers, Conn conn) throws SQLException {
		// An empty map returns before any statement is built.
		if (customers.isEmpty())
			return;

		// One timestamp is shared by every log row written in this call.
		Datetime now = Datetime.now();
		SqlUpdate log = new SqlUpdate("customer_state_log", conn).disableChangelog();
		SqlUpdate stateUpdate = new SqlUpdate("customers", conn);
		// Separate batches are needed because the two groups set different columns.
		SqlUpdate autoStateUpdate = new SqlUpdate("customers", conn);
		customers.forEach((customer, newState) -> {
			// A customer with a manual state keeps it; the new state goes only to auto_state and
			// no log row is written.
			if (customer.hasManualState()) {
				autoStateUpdate.set("auto_state", newState.id);
				autoStateUpdate.condition("id", customer.id);
				autoStateUpdate.addBatch();
			} else {
				stateUpdate.set("state", newState.id);
				stateUpdate.condition("id", customer.id);
				stateUpdate.addBatch();
			}
			if (!customer.hasManualState()) {
				log.set("customer", customer.id);
				log.set("datetime", now);
				// previous_state comes from the brief as loaded, so it is the state before this
				// update.
				log.set("previous_state", customer.state);
				log.set("state", newState);
				log.addBatch();
			}
		});
		// Both update batches run before the log rows are inserted.
		stateUpdate.update();
		autoStateUpdate.update();
		log.insert();
	}

	/**
	 * Loads the list of state changes that happened to all customers.
	 */
	public Multimap<SalesFunnel.CustomerData, StateChange> loadSalesFunnel(int managerId, EnclosedInterval period, Conn conn) throws SQLException {
		Multimap<SalesFunnel.CustomerData, StateChange> log = ArrayListMultimap.create();

		SqlSelect q = new SqlSelect("customer_state_log", conn);
		q.select("datetime");
		q.select("customer");
		q.select("customer.name");
		q.select("customer.manager");
		q.select("customer.manager.name");
		q.select("state");
		q.select("previous_state");
		q.select("refusal_reason");
		q.select("refusal_reason.name");
		q.select("refusal_reason.detail_required");
		q.select("refusal_detail.summary");
		// The lower bound is moved back with period.from.subtract(15), so rows from somewhat
		// before the period are also returned.
		q.condition("datetime", period.from.subtract(15), period.until);
		// Rows whose new or previous state has intrinsic_state 0 are dropped, as are rows whose
		// new state is in the PostSale stage.
		q.not("state.intrinsic_state", 0);
		q.not("state.stage", CustomerStage.PostSale);
		q.not("previous_state.intrinsic_state", 0);
		// Ordering by datetime matters because ArrayListMultimap keeps insertion order per key, so
		// each customer's changes come out in time order.
		q.orderBy("datetime");
		if (managerId != 0)
			q.condition("customer.manager", managerId);
		while (q.next()) {
			IdName customer = new IdName(q.getInt("customer"), q.getString("customer.name"));
			User manager = new User(q.getInt("customer.manager"), q.getString("customer.manager.name"));
			Optional<Customer.Refusal> refusal = getRefusal(q);
			// An unknown state, or one without an intrinsic state, falls back to Presale for the
			// new state and to ProspectiveCustomer for the old one.
			CustomerIntrinsicState newState = CustomerStates.getById(q.getInt("state"))
					.flatMap(s -> s.intrinsicState).orElse(CustomerIntrinsicState.Presale);
			CustomerIntrinsicState oldState = CustomerStates.getById(q.getInt("previous_state"))
					.flatMap(s -> s.intrinsicState).orElse(CustomerIntrinsicState.ProspectiveCustomer);
			ZonedDateTime datetime = q.getZonedDateTime("datetime").orElseGet(ZonedDateTime::now);
			var change = new StateChange(datetime, newState, oldState, refusal);
			log.put(new SalesFunnel.CustomerData(customer, manager), change);
		}
		return log;
	}

	/**
	 * Requires the query to have selected refusal_reason, its name and detail_required, and
	 * refusal_detail.summary; a refusal_reason of 0 means no refusal.
	 */
	public static Optional<Customer.Refusal> getRefusal(SqlSelect q) throws SQLException {
		Optional<Customer.Refusal> refusal = Optional.empty();
		if (q.getInt("refusal_reason") != 0) {
			RefusalReason r = new RefusalReason(q.getInt("refusal_reason"), q.getString("refusal_reason.name"), q.getBoolean("refusal_reason.detail_required"));
			String summary = q.getString("refusal_detail.summary");
			refusal = Optional.of(new Customer.Refusal(r, summary));
		}
		return refusal;
	}

	/**
	 * Returns non-active customers whose next contact is an active task due before tomorrow.
	 * @param managerId  If != 0, will be used to filter tasks of the given responsible user.
	 * @return  Map of [customer id] -> [the customer's current state].
	 */
	public Map<Integer, Integer> getDueTaskCustomers(int managerId, Conn conn) throws SQLException {
		SqlSelect q = new SqlSelect("tasks", conn);
		q.distinct();
		q.select("customer");
		q.select("customer.state");
		// The bound is the start of tomorrow's date, so it includes tasks due today and overdue
		// tasks from earlier days.
		q.conditionBefore("datetime", LocalDate.now().plusDays(1));
		q.condition("state", TaskState.Active);
		q.condition("customer.state.stage", CustomerStage.NonActive);
		// Only the task that is currently the customer's next_contact counts, not older active
		// tasks.
		q.condition("[customer.next_contact] = [id]");
		if (managerId != 0)
			q.condition("responsible", managerId);
		return q.getIntToInt();
	}

	/**
	 * Activates customers (moves them from the customer base, if they are in it) that have forthcoming communication tasks.
	 */
	public void activateCustomersWithForthcomingTasks(int managerId, Conn conn) throws SQLException {
		// The map's values are the customers' current state ids, used below as the previous state
		// in the log.
		Map<Integer, Integer> customers = getDueTaskCustomers(managerId, conn);
		if (customers.isEmpty())
			return;
		// Every due customer is moved to the state that CustomerStates gives for the Presale
		// intrinsic state.
		var presale = CustomerStates.get(CustomerIntrinsicState.Presale);
		SqlUpdate q = new SqlUpdate("customers", conn);
		customers.forEach((customerId, previousState) -> {
			q.set("state", presale);
			q.condition("id", customerId);
			q.addBatch();
		});
		q.update();

		// Log rows are written only after the state batch has run; each row takes its own
		// ZonedDateTime.now(), so timestamps in one call can differ slightly.
		SqlUpdate log = new SqlUpdate("customer_state_log", conn);
		customers.forEach((customerId, previousState) -> {
			log.set("customer", customerId);
			log.set("datetime", ZonedDateTime.now());
			log.set("previous_state", previousState);
			log.set("state", presale);
			log.addBatch();
		});
		log.insert();
	}

	public void archiveOrders(List<Integer> ids, Conn conn) throws SQLException {
		// An empty id list returns without running an update.
		if (ids.isEmpty())
			return;
		var q = new SqlUpdate("traveler_order", conn);
		q.set("state", TravelerOrderState.Archived);
		// A single update moves every listed order to Archived.
		q.condition("id", ids);
		q.update();
	}

	/**
	 * Changes completion status of an order action completion.
	 * @param completed  True, marks the action as completed. False = the opposite.
	 */
	public void switchOrderAction(int actionId, int orderId, boolean completed, Conn conn) throws SQLException {
		var q = new SqlUpdate("traveler_order_completed_actions", conn);
		// Marking an action completed inserts the (order, action) row; unmarking deletes rows that
		// match both ids.
		if (completed) {
			q.set("traveler_order", orderId);
			q.set("completed_action", actionId);
			q.insert();
		} else {
			q.condition("traveler_order", orderId);
			q.condition("completed_action", actionId);
			q.delete();
		}
	}

	/**
	 * Loads the current states of customers in active stages.
	 */
	public Multimap<SalesFunnel.CustomerData, StateChange> loadSalesFunnelByCurrentState(int managerId, Conn conn) throws SQLException {
		// Builds one StateChange per customer in an active stage, all stamped with the same
		// instant and with Presale as the old state, so the funnel treats each current state as a
		// move from Presale.
		Multimap<SalesFunnel.CustomerData, StateChange> log = ArrayListMultimap.create();

		ZonedDateTime datetime = ZonedDateTime.now();
		SqlSelect q = new SqlSelect("customers", conn);
		q.select("id");
		q.select("name");
		q.select("manager");
		q.select("manager.name");
		q.select("state");
		q.condition("state.stage", CustomerStage.active());
		// Customers are returned newest id first; with a manager set, only that manager's
		// customers are included.
		q.orderByDesc("id");
		if (managerId != 0)
			q.condition("manager", managerId);
		while (q.next()) {
			IdName customer = new IdName(q.getInt("id"), q.getString("name"));
			User manager = new User(q.getInt("manager"), q.getString("manager.name"));
			CustomerIntrinsicState newState = CustomerStates.getById(q.getInt("state"))
					.flatMap(s -> s.intrinsicState).orElse(CustomerIntrinsicState.Presale);
			CustomerIntrinsicState oldState = CustomerIntrinsicState.Presale;
			var change = new StateChange(datetime, newState, oldState, Optional.empty());
			log.put(new SalesFunnel.CustomerData(customer, manager), change);
		}
		return log;
	}
}
