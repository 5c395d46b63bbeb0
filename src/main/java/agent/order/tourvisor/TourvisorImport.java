/*
 * Turns an imported tour order into an unsaved tree of traveler_order documents, finding or
 * inserting the reference rows it points to (contractors, countries, locations, airlines, meal
 * plans, customers, tourists) through one shared connection. transform calls syncTourists first,
 * which saves any new tourist rows, and wraps each tourist in an order-tourist document. It then
 * builds one package service per flight (or one blank flight), plus hotel, transfer and insurance
 * services, and links every tourist to each of them through the tourist map. Most sync methods
 * select by exact name, insert when the id found is 0, and return the id; the public ones can also
 * be called on their own.
 */
package agent.order.tourvisor;

import agent.order.AgentOrderForm;
import agent.order.Sex;
import agent.order.TouristPassportType;
import agent.order.tourvisor.model.MealPlan;
import agent.order.tourvisor.model.Order;
import agent.order.tourvisor.model.Tourist;

import bl.BL;
import bl.Configuration;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import common.base.date.DateUtils;
import common.base.util.StringUtils;
import common.date.OptDate;
import common.db.Conn;
import common.db.SqlSelect;

import core.AppCore;

import customer.CustomerDao;
import customer.model.BaseCustomer;
import customer.model.Customer;

import document.model.Document;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import order.pack.TransferTypes;
import order.service.InsuranceType;
import order.service.OrderServiceType;

import schema.SchemaUtils;

import tourism.model.PersonType;

import util.Util;
import util.sql.SqlUpdate;

public class TourvisorImport {
	/**
	 * Every lookup and insert runs on this connection, so the rows created during transform are
	 * written before the returned order document is saved.
	 */
	private final Conn conn;

	public TourvisorImport(Conn conn) {
		this.conn = conn;
	}

	/**
	 * Returns the order document unsaved, but has already inserted any missing reference rows and
	 * new tourists. Tourists are synced first because every package service needs the
	 * order-tourist documents in the map to build its tourist links.
	 */
	public Document transform(Order order) throws SQLException {
		// A linked map keeps the order of order.tourists, so the order-tourist children added at
		// the end appear in the input order.
		Map<Tourist, Document> touristDocuments = Maps.newLinkedHashMap();

		for (Map.Entry<Tourist, Document> entry : syncTourists(order).entrySet()) {
			Document touristDoc = entry.getValue();
			Document orderTourist = new Document("traveler_order_tourists");
			orderTourist.setValue("tourist", touristDoc.getId());
			AgentOrderForm.transferTouristPaths(touristDoc, orderTourist);
			touristDocuments.put(entry.getKey(), orderTourist);
		}

		Document packageDoc = new Document("traveler_order_package");
		packageDoc.setValue("online_order_url", order.lanbevioBookingUrl);
		// This flag is set only when flights are listed, which matches the per-flight branch
		// below.
		if (!order.tour.flights.isEmpty())
			packageDoc.setValue("detailed_flight", true);

		Document countriesDoc = new Document("traveler_order_countries");
		countriesDoc.setValue("country", syncCountry(order.tour.country));

		Document servicesDoc = new Document("traveler_order_services");
		servicesDoc.setParam("cloned");
		servicesDoc.setValue("input_datetime", new Date());
		servicesDoc.setValue("author", BL.self().getUserId());
		// The service type is stored as the schema offset of traveler_order_packages within the
		// service field of traveler_order_services.
		servicesDoc.setValue("type", SchemaUtils.getOffset("traveler_order_services", "service", "traveler_order_packages"));
		servicesDoc.setValue("supplier", syncLanbevio(order.tour.lanbevio));
		servicesDoc.setValue("description", "");
		servicesDoc.setValue("from_date", tourStart(order));
		servicesDoc.setValue("until_date", tourEnd(order));
		servicesDoc.add(packageDoc);

		Document costsDoc = new Document("traveler_order_costs");
		costsDoc.setValue("curr", Configuration.getNationalCurrencyId());
		// Cost and total cost both take the full order cost, in the national currency; the costs
		// row is tied to the services document through a parameter rather than as its child.
		costsDoc.setValue("cost", new BigDecimal(order.cost));
		costsDoc.setValue("total_cost", new BigDecimal(order.cost));
		costsDoc.setParam("service", servicesDoc);

		// With no flights, a single flight service named after the tour is added with empty
		// fields; its empty airline syncs to id 0. Otherwise each flight gets its own service,
		// named for example "A - B" for origin A and destination B.
		if (order.tour.flights.isEmpty()) {
			Document flightPackService = createPackService(OrderServiceType.Flight, order.tour.name, order, touristDocuments);
			flightPackService.add(createFlightService("", "", "", ""));
			servicesDoc.add(flightPackService);
		} else {
			for (Order.Flight flight : order.tour.flights) {
				String name = flight.origin + " - " + flight.dest;
				Document flightPackService = createPackService(OrderServiceType.Flight, name, order, touristDocuments);
				flightPackService.add(createFlightService(flight.number, flight.departure, flight.arrival, flight.airline));
				servicesDoc.add(flightPackService);
			}
		}

		// The hotel service is named after the hotel; the transfer and insurance services have
		// empty names.
		Document hotelService = createPackService(OrderServiceType.Hotel, order.tour.hotel, order, touristDocuments);
		Document transferService = createPackService(OrderServiceType.Transfer, "", order, touristDocuments);
		Document insuranceService = createPackService(OrderServiceType.Insurance, "", order, touristDocuments);

		hotelService.add(createHotelService(order.tour));
		transferService.add(createTransferService());
		insuranceService.add(createInsuranceService());

		servicesDoc.add(hotelService);
		servicesDoc.add(transferService);
		servicesDoc.add(insuranceService);

		Document orderDoc = new Document("traveler_order");
		orderDoc.setValue("number", order.number);
		orderDoc.setValue("guid", Util.genGUID());
		orderDoc.setValue("date", common.date.Date.today());
		orderDoc.setValue("from_date", tourStart(order));
		orderDoc.setValue("until_date", tourEnd(order));
		orderDoc.setValue("customer", syncCustomer(order.client));
		orderDoc.setValue("departure_city", syncDepartureCity(order.tour.departureCity));
		orderDoc.setValue("comment", order.additionalRequests);
		orderDoc.add(servicesDoc);
		orderDoc.add(costsDoc);
		orderDoc.addAll(touristDocuments.values());
		orderDoc.addAll(Collections.singletonList(countriesDoc));
		return orderDoc;
	}

	/**
	 * Each package service starts on the tour start, counts one unit per tourist, and gets one
	 * link row per tourist. The link is looked up by Tourist key, so the map must come from this
	 * same order.
	 */
	private Document createPackService(OrderServiceType type, String name, Order order, Map<Tourist, Document> touristDocuments) {
		Document packService = new Document("traveler_order_package_services");
		packService.setValue("name", name);
		packService.setValue("type", type);
		packService.setValue("date", tourStart(order));
		packService.setValue("nights", order.nights);
		packService.setValue("quantity", order.tourists.size());

		for (Tourist tourist : order.tourists) {
			Document serviceTourist = new Document("traveler_order_package_service_tourists");
			serviceTourist.setParam("order_tourist", touristDocuments.get(tourist));
			packService.add(serviceTourist);
		}
		return packService;
	}

	/**
	 * Adds the nights to the start date: a tour starting on day 10 with 7 nights ends on day 17.
	 * Returns null when the order has no start date.
	 */
	private common.date.Date tourEnd(Order order) {
		return order.tourStart
				.map(date -> date.plusDays(order.nights))
				.map(common.date.Date::of)
				.orElse(null);
	}

	private common.date.Date tourStart(Order order) {
		return order.tourStart
				.map(common.date.Date::of)
				.orElse(null);
	}

	/**
	 * Finds a contractor by exact name and takes the first row returned; an id of 0 counts as not
	 * found, and a new contractor is then inserted.
	 */
	public int syncLanbevio(String name) throws SQLException {
		int id = 0;
		SqlSelect select = new SqlSelect("contractors", conn);
		select.select("id");
		select.condition("name", name);
		if (select.next())
			id = select.getInt("id");
		select.close();
		if (id == 0) {
			SqlUpdate update = new SqlUpdate("contractors", conn);
			update.set("name", name);
			id = update.inserted();
		}

		return id;
	}

	/**
	 * The flight class is always the economy class looked up by its fixed name, and the airline
	 * name is resolved to an id.
	 */
	private Document createFlightService(String number, String departure, String arrival, String airline) throws SQLException {
		Document flightService = new Document("traveler_order_package_flights");
		flightService.setValue("class", getFlightClass());
		flightService.setValue("flight_number", number);
		flightService.setValue("departure", departure);
		flightService.setValue("arrival", arrival);
		flightService.setValue("airline", syncAirline(airline));
		return flightService;
	}

	private Document createHotelService(Order.Tour tour) throws SQLException {
		Document hotelService = new Document("traveler_order_package_hotels");
		hotelService.setValue("meal_plan", syncMealPlan(tour.mealPlan));
		hotelService.setValue("location", syncLocation(tour.resort, tour.country));
		// Produces "accommodation, room". Guava's Joiner without useForNull throws
		// NullPointerException if either part is null.
		hotelService.setValue("accommodation", Joiner.on(", ").join(tour.accommodation, tour.room));
		return hotelService;
	}

	private Document createTransferService() {
		Document transferService = new Document("traveler_order_package_transfers");
		// Transfers are always collective, and the insurance below is always medical.
		transferService.setValue("type", TransferTypes.Collective.getId());
		return transferService;
	}

	private Document createInsuranceService() {
		Document insuranceService = new Document("traveler_order_package_insurances");
		insuranceService.setValue("type", getInsuranceType());
		return insuranceService;
	}

	private int getInsuranceType() {
		return InsuranceType.Medical.getId();
	}

	/**
	 * Reuses a location with the same name. Otherwise the new location goes under the country of
	 * the current user's office city, or under the fixed domestic country when that id is 0.
	 */
	private int syncDepartureCity(String cityName) throws SQLException {
		int locationId = getLocationId(cityName);
		if (locationId == 0) {
			int officeCountry = getOfficeCountry(conn);
			if (officeCountry == 0)
				officeCountry = syncCountry("Россия");
			locationId = addLocation(cityName, officeCountry);
		}
		return locationId;
	}

	/**
	 * Reads the country id through the office.city.country path on the current user's row.
	 */
	private int getOfficeCountry(Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("users", conn);
		select.select("office.city.country");
		select.condition("id", AppCore.currentUserId());
		return select.getInt("office.city.country");
	}

	/**
	 * The match is by resort name only, so a same-named location in another country is reused; the
	 * country is synced only when a location is inserted.
	 */
	public int syncLocation(String resort, String country) throws SQLException {
		int locationId = getLocationId(resort);
		if (locationId == 0)
			locationId = addLocation(resort, syncCountry(country));
		return locationId;
	}

	private int addLocation(String name, int countryId) throws SQLException {
		SqlUpdate update = new SqlUpdate("locations", conn);
		update.set("name", name);
		update.set("country", countryId);
		return update.inserted();
	}

	/**
	 * Returns the id of the first location with this name, or 0 when there is none.
	 */
	private int getLocationId(String name) throws SQLException {
		int id = 0;
		SqlSelect select = new SqlSelect("locations", conn);
		select.select("id");
		select.condition("name", name);
		if (select.next())
			id = select.getInt("id");
		select.close();
		return id;
	}

	/**
	 * Same select-or-insert pattern as the contractor sync, applied to countries.
	 */
	public int syncCountry(String name) throws SQLException {
		int id = 0;
		SqlSelect select = new SqlSelect("countries", conn);
		select.select("id");
		select.condition("name", name);
		if (select.next())
			id = select.getInt("id");
		select.close();
		if (id == 0) {
			SqlUpdate update = new SqlUpdate("countries", conn);
			update.set("name", name);
			id = update.inserted();
		}

		return id;
	}

	public int syncAirline(String name) throws SQLException {
		// An empty name returns 0 without touching the database, which is the case for the blank
		// flight.
		if (name.isEmpty())
			return 0;

		int id = 0;
		SqlSelect select = new SqlSelect("airlines", conn);
		select.select("id");
		select.condition("name", name);
		if (select.next())
			id = select.getInt("id");
		select.close();
		if (id == 0) {
			SqlUpdate update = new SqlUpdate("airlines", conn);
			update.set("name", name);
			id = update.inserted();
		}

		return id;
	}

	/**
	 * Returns 0 without querying when both code and name are empty. A new plan stores the code as
	 * its short name and the name as its full name.
	 */
	public int syncMealPlan(MealPlan plan) throws SQLException {
		int id = 0;
		if (plan.code.isEmpty() && plan.name.isEmpty())
			return id;
		SqlSelect select = new SqlSelect("meal_plans", conn);
		select.select("id");
		// match by code or name against the short name, or by name against a non-empty full name
		select.conditionWithParamList("[name] = ? or [name] = ? or [full_name] <> '' and [full_name] = ?", ImmutableList.of(plan.code, plan.name, plan.name));
		if (select.next())
			id = select.getInt("id");
		select.close();

		if (id == 0) {
			SqlUpdate update = new SqlUpdate("meal_plans", conn);
			update.set("name", plan.code);
			update.set("full_name", plan.name);
			id = update.inserted();
		}

		return id;
	}

	/**
	 * Looks up the economy class by its fixed name.
	 */
	private int getFlightClass() throws SQLException {
		SqlSelect select = new SqlSelect("flight_classes", conn);
		select.select("id");
		select.condition("name", "Эконом");
		return select.getInt("id");
	}

	/**
	 * Matches on name, and also on the phone digits cut to 15 characters when a phone is given:
	 * "+7 (912) 345-67-89" becomes "79123456789". When no match is found, it stores a new customer
	 * with no birth date, undefined sex, and the current user as owner.
	 */
	private int syncCustomer(Order.Client client) throws SQLException {
		SqlSelect select = new SqlSelect("customers", conn);
		select.select("id");
		select.condition("name", client.name);
		if (!client.phone.isEmpty())
			select.condition("normalized_phone", StringUtils.limit(CharMatcher.DIGIT.retainFrom(client.phone), 15));
		int id = select.getInt("id");
		if (id == 0) {
			BaseCustomer customer = new BaseCustomer(0, client.name, OptDate.noDate(), Sex.Undefined, client.phone, client.email, AppCore.currentUser());
			id = new CustomerDao().store(new Customer(customer), conn);
		}
		return id;
	}

	/**
	 * For each tourist, the search is by name, and also by birth date when one is known. Only the
	 * first row, sorted by passport descending, is compared. A stored tourist is reused only when
	 * the passport digits match; otherwise a new tourist row is saved at once, so it has an id for
	 * the order-tourist link.
	 */
	private Map<Tourist, Document> syncTourists(Order order) throws SQLException {
		Map<Tourist, Document> touristDocuments = Maps.newLinkedHashMap();
		for (Tourist tourist : order.tourists) {
			Document doc = null;
			SqlSelect select = new SqlSelect("tourists", conn);
			select.select("id");
			select.select("passport");
			select.condition("name", tourist.name);
			tourist.dob.ifPresent(date -> select.condition("date_of_birth", date));
			select.orderByDesc("passport");
			if (select.next()) {
				int id = select.getInt("id");
				// Only digits are compared: "45 06 123456" and "4506123456" both reduce to
				// "4506123456" and match, and two blank passports also match.
				String passport = CharMatcher.DIGIT.retainFrom(select.getString("passport"));
				String inputPassport = CharMatcher.DIGIT.retainFrom(tourist.passportNumber);
				select.close();
				// reuse the stored tourist only if the passport digits agree
				if (passport.isEmpty() && inputPassport.isEmpty() || passport.equals(inputPassport)) {
					doc = new Document("tourists");
					doc.load(id, conn);
				}
			}

			if (doc == null) {
				doc = new Document("tourists");
				doc.setValue("guid", Util.genGUID());
				doc.setValue("name", tourist.name);
				doc.setValue("date_of_birth", tourist.dob
						.map(common.date.Date::of)
						.orElse(null));
				// The passport is domestic when the tour country is the fixed domestic name, and
				// international otherwise.
				doc.setValue("passport_type", "Россия".equals(order.tour.country) ? TouristPassportType.Domestic : TouristPassportType.International);
				doc.setValue("passport", tourist.passportNumber);
				doc.setValue("passport_issue_date", tourist.passportIssueDate
						.map(common.date.Date::of)
						.orElse(null));
				doc.setValue("passport_valid_until", tourist.passportValidUntil
						.map(common.date.Date::of)
						.orElse(null));
				doc.setValue("passport_issued_by", tourist.passportIssuedBy);
				// Maps the tourist's sex by its enum ordinal, so the ordinal values must line up
				// with the Sex ids.
				doc.setValue("sex", Sex.getById(tourist.sex.ordinal()));
				doc.setValue("person_type", getPersonType(tourist.dob).getId());
				doc.save(conn);
			}
			touristDocuments.put(tourist, doc);
		}
		return touristDocuments;
	}

	/**
	 * Both comparisons are strict, so someone turning 14 today is still Child, and someone turning
	 * 2 today is still Infant. An unknown birth date gives Undefined.
	 */
	private PersonType getPersonType(Optional<LocalDate> dob) {
		if (!dob.isPresent())
			return PersonType.Undefined;
		LocalDate date = dob.get();
		if (date.plusYears(14).isBefore(DateUtils.today()))
			return PersonType.Adult;
		if (date.plusYears(2).isBefore(DateUtils.today()))
			return PersonType.Child;
		return PersonType.Infant;
	}
}
