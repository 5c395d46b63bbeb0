/*
 * Reads and writes traveler orders and their related rows through SqlSelect and SqlUpdate, each
 * call using the Conn the caller passes in. Brief order lists combine a customer's own active
 * orders with active orders of other customers that include this customer's tourists, and
 * modelOrderBrief maps both. Search hints first count the matches for each field and fetch
 * distinct values only when that count is between 1 and 25. Package service names can be listed
 * with counts, renamed, and restored from id lists that getServiceIds captures beforehand;
 * undoReplaceServiceNames is the only method here that runs its own transaction.
 */
package order.dao;

import agent.order.TouristPassportType;

import changelog.ChangelogSession;

import com.google.common.base.Charsets;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;

import common.base.date.DateUtils;
import common.base.util.CollectionUtils;
import common.date.Date;
import common.db.Aggregate;
import common.db.Conn;
import common.db.SqlSelect;
import common.db.impl.BooleanFilter;
import common.db.impl.IntFilter;
import common.swing.component.MyIntelliHints;

import base.model.Location;

import core.AppCore;
import core.model.Role;
import core.model.User;

import customer.CustomerDao;
import customer.CustomerStateCalc;
import customer.RefusalReasonDao;
import customer.dao.AdvDao;
import customer.dao.CustomerGroupDao;
import customer.model.Adv;
import customer.model.Customer;
import customer.model.CustomerGroup;
import customer.model.CustomerIntrinsicState;

import dao.Dao;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import order.OrderCancelLists;
import order.TravelerOrderState;
import order.model.BriefOrder;
import order.model.OrderFilterValues;
import order.model.OrderManagers;
import order.model.OrderSearchHint;
import order.service.CountedServiceName;
import order.service.ServiceType;

import tourism.dao.DepartureCitiesDao;
import tourism.dao.LegalEntityDao;
import tourism.dao.UserDao;
import tourism.model.Country;
import tourism.model.LegalEntityBase;
import tourism.model.OrderAccess;

import common.base.IdName;
import util.Log;
import util.sql.SqlUpdate;

public class OrderDao {

	/**
	 * Falls back to the id when the number column is empty, so an order with id 42 and no number
	 * shows as "42".
	 */
	public static String number(SqlSelect s) throws SQLException {
		return s.getString("number").isEmpty() ? s.getInt("id") + "" : s.getString("number");
	}

	/**
	 * Ordering by id descending makes the customer's domestic-passport tourist with the highest id
	 * the one whose id is read.
	 */
	public static int getCustomerDomesticTouristId(int customerId, Conn conn) throws SQLException {
		SqlSelect s = new SqlSelect("tourists", conn);
		s.select("id");
		s.condition("customer", customerId);
		s.condition("passport_type", TouristPassportType.Domestic);
		s.orderByDesc("id");
		return s.getInt("id");
	}

	/**
	 * A customer id of 0 returns an empty list without querying. Otherwise the result is the
	 * customer's own active orders, newest departure first, followed by active orders of other
	 * customers that include any tourist linked to this customer.
	 */
	public List<BriefOrder> loadBriefs(int customerId, Conn conn) throws SQLException {
		if (customerId == 0) {
			return Collections.emptyList();
		}

		SqlSelect s = new SqlSelect("traveler_order", conn);
		s.select("id");
		s.select("number");
		s.select("first_traveler.tourist.name");
		s.select("from_date");
		s.select("until_date");
		s.select("countries");
		s.select("costs");
		s.condition("customer", customerId);
		s.condition("state", TravelerOrderState.activeStates());
		s.orderByDesc("from_date");
		List<BriefOrder> customerBriefs = s.fetch(this::modelOrderBrief);

		// Collects the customer's tourists so that orders where they travel under another customer
		// can be added.
		SqlSelect sTourists = new SqlSelect("tourists", conn);
		sTourists.select("id");
		sTourists.condition("customer", customerId);
		List<Integer> touristIds = sTourists.getIntList("id");

		List<BriefOrder> touristBriefs;
		if (!touristIds.isEmpty()) {
			SqlSelect sOrders = selectTouristOrderBriefs(touristIds, conn);
			// Excluding this customer keeps orders already in customerBriefs from appearing a
			// second time.
			sOrders.not("customer", customerId);
			touristBriefs = sOrders.fetch(this::modelOrderBrief);
		} else {
			touristBriefs = Collections.emptyList();
		}

		// Whichever list is non-empty is returned as is, and a new list is built only when both
		// lists have rows.
		List<BriefOrder> res;
		if (customerBriefs.isEmpty()) {
			res = touristBriefs;
		} else if (!touristBriefs.isEmpty()) {
			res = Lists.newArrayList(customerBriefs);
			res.addAll(touristBriefs);
		} else {
			res = customerBriefs;
		}

		return res;
	}

	public List<BriefOrder> loadTouristBriefs(List<Integer> touristIds, Conn conn) throws SQLException {
		if (touristIds.isEmpty()) {
			return Collections.emptyList();
		}

		SqlSelect s = selectTouristOrderBriefs(touristIds, conn);
		return s.fetch(this::modelOrderBrief);
	}

	/**
	 * Distinct is needed because the join through traveler_order_tourists yields one row per
	 * matching tourist, so an order containing two of the given tourists would otherwise appear
	 * twice.
	 */
	private SqlSelect selectTouristOrderBriefs(List<Integer> touristIds, Conn conn) {
		SqlSelect s = new SqlSelect("traveler_order", conn);
		s.distinct();
		s.select("id");
		s.select("number");
		s.select("first_traveler.tourist.name");
		s.select("from_date");
		s.select("until_date");
		s.select("countries");
		s.select("costs");
		s.condition("traveler_order_tourists.tourist", touristIds);
		s.condition("state", TravelerOrderState.activeStates());
		s.orderByDesc("from_date");
		return s;
	}

	/**
	 * Trip length is until_date minus from_date as Date.subtract computes it, and 0 when either
	 * date is missing.
	 */
	private BriefOrder modelOrderBrief(SqlSelect s) throws SQLException {
		Date until = s.getDate("until_date");
		Date from = s.getDate("from_date");
		int days = from != null && until != null ? until.subtract(from) : 0;
		return new BriefOrder(s.getInt("id"), number(s), from, days, s.getString("countries"), s.getString("costs"));
	}

	/**
	 * Records the raw import text for an order as UTF-8 bytes, together with the current user and
	 * time; getOrderSource decodes it back with the same charset.
	 */
	public static void storeImportedData(String data, int orderId, Conn conn) throws SQLException {
		SqlUpdate u = new SqlUpdate("imported_traveler_orders", conn);
		u.set("traveler_order", orderId);
		u.set("user", AppCore.currentUserId());
		u.set("datetime", DateUtils.now());
		u.set("data", data.getBytes(Charsets.UTF_8));
		u.insert();
	}

	/**
	 * Writes the same record as storeImportedData but with the file's bytes and name. If the file
	 * cannot be read, the error is logged, nothing is inserted and no exception reaches the
	 * caller.
	 */
	public static void storeImportedFile(File file, int orderId, Conn conn) throws SQLException {
		try {
			SqlUpdate u = new SqlUpdate("imported_traveler_orders", conn);
			u.set("traveler_order", orderId);
			u.set("user", AppCore.currentUserId());
			u.set("datetime", DateUtils.now());
			u.set("filename", file.getName());
			byte[] contents = Files.toByteArray(file);
			u.set("data", contents);
			u.insert();
		} catch (IOException e) {
			Log.write(e);
		}
	}

	/**
	 * Returns 0 when no order has this number; if several orders match, the id of the first row
	 * read is used.
	 */
	public static int findByNumber(String number, Conn conn) throws SQLException {
		int id = 0;
		SqlSelect s = new SqlSelect("traveler_order", conn);
		s.select("id");
		s.condition("number", number);
		if (s.next()) {
			id = s.getInt("id");
		}
		s.close();
		return id;
	}

	/**
	 * Reads the most recent import for the order (highest id) and decodes it as UTF-8. Returns an
	 * empty string when there is none, and rethrows IO errors wrapped in SQLException.
	 */
	public static String getOrderSource(int orderId, Conn conn) throws SQLException {
		String data = "";

		SqlSelect s = new SqlSelect("imported_traveler_orders", conn);
		s.select("data");
		s.condition("traveler_order", orderId);
		s.orderByDesc("id");
		try {
			if (s.next()) {
				data = CharStreams.toString(new InputStreamReader(s.getInputStream("data"), Charsets.UTF_8));
			}
			s.close();
		} catch (IOException e) {
			throw new SQLException(e);
		} finally {
			s.close();
		}

		return data;
	}

	/**
	 * Counts all orders, whatever their state.
	 */
	public static int getOrderCount(Conn conn) throws SQLException {
		SqlSelect s = new SqlSelect("traveler_order", conn);
		s.select(Aggregate.COUNT, "id");
		return s.getInt("id");
	}

	/**
	 * Managers are unlocked users who hold the manager, manager-in-chief or director role, sorted
	 * by name; distinct drops any user returned more than once.
	 */
	public static OrderManagers loadOrderManagers(Conn conn) throws SQLException {
		int currentUserId = AppCore.currentUserId();
		List<User> users = new UserDao().load(conn, ImmutableList.of(BooleanFilter.create("locked", false),
				IntFilter.create("user_roles.role", Role.Manager.id, Role.ManagerInChief.id, Role.Director.id)),
				Dao.OrderBy.field("name")).stream()
				.distinct().collect(Collectors.toList());

		OrderAccess orderAccess = UserDao.getOrderAccess(conn);
		// The current user is added when missing so they can always be chosen, and the list is
		// then re-sorted by User's natural ordering.
		boolean containsCurrentUser = users.stream().anyMatch(u -> u.getId() == currentUserId);
		if (!containsCurrentUser) {
			List<User> sorted = Lists.newArrayList(users);
			sorted.add(AppCore.currentUser());
			users = Ordering.natural().sortedCopy(sorted);
		}

		// With local-only order access, the list keeps only users from the current user's office.
		if (orderAccess.localOrders) {
			User currentUser = AppCore.currentUser();
			users = users.stream().filter(user -> user.officeId == currentUser.officeId).collect(Collectors.toList());
		}

		return new OrderManagers(users, orderAccess);
	}

	/**
	 * Gathers the option lists for order filters: countries and suppliers that orders actually use
	 * (id 0 excluded, sorted by name), plus full lists of customer groups, advs, legal entities,
	 * home cities and departure cities.
	 */
	public static OrderFilterValues loadOrderFilters(Conn conn) throws SQLException {
		SqlSelect destinationsSelect = new SqlSelect("traveler_order_countries", conn);
		destinationsSelect.distinct();
		destinationsSelect.select("country");
		destinationsSelect.select("country.name");
		destinationsSelect.not("country", 0);
		destinationsSelect.orderBy("country.name");
		List<Country> destinations = destinationsSelect.fetch(s -> new Country(s.getInt("country"), s.getString("country.name")));

		SqlSelect suppliersSelect = new SqlSelect("traveler_order_services", conn);
		suppliersSelect.distinct();
		suppliersSelect.select("supplier");
		suppliersSelect.select("supplier.name");
		suppliersSelect.not("supplier", 0);
		suppliersSelect.orderBy("supplier.name");
		List<IdName> suppliers = suppliersSelect.fetch(s -> new IdName(s.getInt("supplier"), s.getString("supplier.name")));

		List<CustomerGroup> customerGroups = new CustomerGroupDao().loadFlat(conn);
		List<Adv> advs = new AdvDao().loadFlat(conn);
		List<LegalEntityBase> legalEntities = new LegalEntityDao.Base().load(conn);
		List<Location> cities = CustomerDao.getHomelandCities(conn);
		List<Location> departureCities = DepartureCitiesDao.loadBase(conn);

		return new OrderFilterValues(destinations, suppliers, customerGroups, advs, legalEntities, cities, departureCities);
	}

	/**
	 * Empty input gives an empty result. The text is lowercased so findSearchHint can find it
	 * inside lowercased values. Customer names, corporate customer names, tourist short and full
	 * names, and hotel names are each queried separately, then joined and capped at 25.
	 */
	public static MyIntelliHints.Result<OrderSearchHint> loadSearchHint(String search, Conn conn) throws SQLException {
		if (search.isEmpty()) {
			return MyIntelliHints.Result.empty();
		}

		String lowercaseSearch = search.toLowerCase().replace("'", "");
		String searchCondition = " like '%" + lowercaseSearch + "%'";
		OrderSearchHint.OrderSearchObject customer = OrderSearchHint.OrderSearchObject.Customer;
		OrderSearchHint.OrderSearchObject tourist = OrderSearchHint.OrderSearchObject.Tourist;
		OrderSearchHint.OrderSearchObject hotel = OrderSearchHint.OrderSearchObject.Hotel;

		MyIntelliHints.Result<OrderSearchHint> customers = load(lowercaseSearch, "customer.name", customer, searchCondition, conn);
		MyIntelliHints.Result<OrderSearchHint> corporateCustomers = load(lowercaseSearch, "corporate_customer.name", customer, searchCondition, conn);
		MyIntelliHints.Result<OrderSearchHint> tourists = load(lowercaseSearch, "traveler_order_tourists.tourist.name", tourist, searchCondition, conn)
				.join(load(lowercaseSearch, "traveler_order_tourists.tourist.full_name", tourist, searchCondition, conn));
		MyIntelliHints.Result<OrderSearchHint> hotels = load(lowercaseSearch, "traveler_order_services.traveler_order_package_services.name", hotel, searchCondition, conn);

		return customers
				.join(corporateCustomers)
				.join(tourists)
				.join(hotels)
				.max(25);
	}

	/**
	 * Counts matches first. A count of 0 or above 25 returns a result that holds only the count,
	 * e.g. 30 matching hotel names give Result(30) with no hints. Otherwise distinct values are
	 * fetched, and each one becomes a hint marking where the search text occurs in it.
	 */
	private static MyIntelliHints.Result<OrderSearchHint> load(String search, String field, OrderSearchHint.OrderSearchObject orderSearchObject,
			String searchCondition, Conn conn) throws SQLException {

		SqlSelect count = select(true, field, searchCondition, conn);
		int count2 = 0;
		if (count.next()) {
			count2 = count.getInt(field);
		}

		if (count2 > 25 || count2 == 0) {
			return new MyIntelliHints.Result<>(count2);
		}

		List<OrderSearchHint> hints = Lists.newArrayList();
		SqlSelect s = select(false, field, searchCondition, conn);
		// For hotel hints, values are limited to package services of hotel type.
		if (orderSearchObject == OrderSearchHint.OrderSearchObject.Hotel) {
			s.condition("traveler_order_services.traveler_order_package_services.type", ServiceType.Hotel.id);
		}
		while (s.next()) {
			findSearchHint(orderSearchObject, s.getString(field), search)
					.ifPresent(hints::add);
		}

		return new MyIntelliHints.Result<>(hints, hints.size());
	}

	/**
	 * Builds either the count query or the distinct, sorted value query for one field. The field
	 * is wrapped in brackets and followed by the like clause as a raw condition.
	 */
	private static SqlSelect select(boolean count, String field, String searchCondition, Conn conn) {
		SqlSelect select = new SqlSelect("traveler_order", conn);

		if (count) {
			select.select(Aggregate.COUNT, field);
		} else {
			select.distinct();
			select.select(field);
		}
		select.condition("[" + field + "]" + searchCondition);

		if (!count) {
			select.orderBy(field);
		}

		return select;
	}

	/**
	 * The search text is already lowercased, so only the value is lowercased here. For example,
	 * value "Grand Hotel" with search "hot" gives position 6 and length 3. A value that does not
	 * contain the text yields no hint.
	 */
	private static Optional<OrderSearchHint> findSearchHint(OrderSearchHint.OrderSearchObject orderSearchObject,
			String value, String search) {
		int pos = value.toLowerCase().indexOf(search);
		return pos != -1
				? Optional.of(new OrderSearchHint(orderSearchObject, value, pos, search.length()))
				: Optional.empty();
	}

	/**
	 * Reads each name of one service type with the count the query returns for it, skipping
	 * services of cancelled orders and empty names.
	 */
	public static List<CountedServiceName> loadCountedServiceNames(ServiceType serviceType, Conn conn) throws SQLException {
		SqlSelect s = new SqlSelect("traveler_order_package_services", conn);
		s.select("name");
		s.select(Aggregate.COUNT, "id").as("count");
		s.not("service.traveler_order.state", TravelerOrderState.Cancelled);
		s.condition("type", serviceType);
		s.not("name", "");
		s.orderBy("name");
		return s.fetch(row -> new CountedServiceName(row.getString("name"), row.getInt("count")));
	}

	/**
	 * Maps each given name to the ids of its package services of this type outside cancelled
	 * orders, so undoReplaceServiceNames can later restore those names.
	 */
	public static Multimap<String, Integer> getServiceIds(List<String> names, ServiceType serviceType, Conn conn) throws SQLException {
		Multimap<String, Integer> ids = ArrayListMultimap.create();
		SqlSelect s = new SqlSelect("traveler_order_package_services", conn);
		s.select("id");
		s.select("name");
		s.not("service.traveler_order.state", TravelerOrderState.Cancelled);
		s.condition("type", serviceType);
		s.conditionWithStrings("name", names);
		while (s.next()) {
			int id = s.getInt("id");
			ids.put(s.getString("name"), id);
		}
		return ids;
	}

	/**
	 * Returns the ids of non-cancelled package services of this type with exactly this name, in
	 * the form undoRename takes.
	 */
	public static List<Integer> getServiceIds(String name, ServiceType serviceType, Conn conn) throws SQLException {
		SqlSelect s = new SqlSelect("traveler_order_package_services", conn);
		s.select("id");
		s.not("service.traveler_order.state", TravelerOrderState.Cancelled);
		s.condition("type", serviceType);
		s.condition("name", name);
		return s.getIntList("id");
	}

	/**
	 * Queues one batch entry per old name that sets newName on services of this type with that
	 * name, whatever their order state. All entries run in the single update() call.
	 */
	public static void replaceServiceNames(List<String> names, String newName, ServiceType serviceType, Conn conn) throws SQLException {
		SqlUpdate u = new SqlUpdate("traveler_order_package_services", conn);
		for (String name : names) {
			u.set("name", newName);
			u.condition("name", name);
			u.condition("type", serviceType);
			u.addBatch();
		}
		u.update();
	}

	/**
	 * Restores each name on its recorded ids inside one transaction that shares a changelog. The
	 * changelog is saved only after commit, and any SQL failure rolls back and is rethrown.
	 * Auto-commit is restored in every case.
	 */
	public static void undoReplaceServiceNames(Multimap<String, Integer> names, Conn conn) throws SQLException {
		try {
			conn.begin();
			ChangelogSession changelog = new ChangelogSession();
			for (String name : names.keySet()) {
				SqlUpdate u = new SqlUpdate("traveler_order_package_services", conn, changelog);
				u.set("name", name);
				u.condition("id", names.get(name));
				u.update();
			}
			conn.commit();
			changelog.save();
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			conn.restoreAutoCommit();
		}
	}

	/**
	 * Sets the name back on the given ids in a single update, with no transaction or changelog.
	 */
	public static void undoRename(String name, List<Integer> ids, Conn conn) throws SQLException {
		SqlUpdate u = new SqlUpdate("traveler_order_package_services", conn);
		u.set("name", name);
		u.condition("id", ids);
		u.update();
	}

	/**
	 * Renames every service of this type that has oldName, across all order states.
	 */
	public static void renameService(String oldName, String newName, ServiceType serviceType, Conn conn) throws SQLException {
		SqlUpdate u = new SqlUpdate("traveler_order_package_services", conn);
		u.set("name", newName);
		u.condition("name", oldName);
		u.condition("type", serviceType);
		u.update();
	}

	/**
	 * Pairs all refusal reasons with the final customer states allowed for this customer.
	 */
	public static OrderCancelLists getOrderCancelData(int customerId, Conn conn) throws SQLException {
		List<CustomerIntrinsicState> refusalStates = refusalFinalStates(customerId, conn);
		return new OrderCancelLists(new RefusalReasonDao().load(conn), refusalStates);
	}

	/**
	 * A customer with exactly one order may be set to regular, blacklisted or removed. With any
	 * other order count, only the state computed from their orders is offered. An unknown customer
	 * id gives regular customer only.
	 */
	public static List<CustomerIntrinsicState> refusalFinalStates(int customerId, Conn conn) throws SQLException {
		Optional<Customer> store = new CustomerDao().load(customerId, conn);

		if (store.isPresent()) {
			Customer customer = store.get();
			if (customer.summary.orders.size() == 1) {
				return CollectionUtils.list(CustomerIntrinsicState.RegularCustomer, CustomerIntrinsicState.BlackListed,
						CustomerIntrinsicState.Removed);
			} else {
				CustomerIntrinsicState state = CustomerStateCalc.getCustomerState(customer.summary.orders, customer.summary.orderCount);
				return CollectionUtils.list(state);
			}
		}

		return CollectionUtils.list(CustomerIntrinsicState.RegularCustomer);
	}
}
