/*
 * Builds a traveler order document tree from an imported Dtours order, finding or creating
 * database rows for the entities it refers to. The transform method first resolves the tourists,
 * then builds a services document holding package services for each flight, transfer, insurance
 * and other service plus the first hotel, then a costs document, and finally the order document
 * that owns them all. Reference values such as countries, locations, airlines, flight classes,
 * meal plans, contractors and customers come from name lookups that insert a new row when nothing
 * matches. Every lookup, insert and save shares the one connection passed to the constructor.
 */
package agent.order.dtours;

import agent.order.AgentOrderForm;
import agent.order.Sex;
import agent.order.TouristPassportType;

import bl.BL;
import bl.Configuration;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import common.base.date.DateUtils;
import common.base.util.CharUtils;
import common.base.util.StringUtils;
import common.date.OptDate;
import common.db.Conn;
import common.db.SqlSelect;

import core.AppCore;

import customer.CustomerDao;
import customer.model.BaseCustomer;
import customer.model.Customer;

import document.model.Document;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Optional;

import lombok.val;

import order.pack.TransferTypes;
import order.service.InsuranceType;
import order.service.OrderServiceType;

import schema.SchemaUtils;

import tourism.model.PersonType;

import util.Util;
import util.sql.SqlUpdate;

/**
 * Импорт заказа Dtours в документ
 */
public class DtoursImport {

	/**
	 * Connection used for every select, insert and document save in this class; it is never closed
	 * here, so the caller must keep it open for the whole of transform.
	 */
	private final Conn conn;

	public DtoursImport(Conn conn) {
		this.conn = conn;
	}

	/**
	 * Преобразование данных полученных из Dtours в документ
	 */
	public Document transform(Order order) throws SQLException {
		// Keyed by source tourist in input order. The order-tourist documents stored here are the
		// same instances that each package service later links to, so this map must be filled
		// before any createPackService call.
		val touristMap = Maps.<Order.Tourist, Document>newLinkedHashMap();
		val syncedTourists = syncTourists(order);
		for (val tourist : syncedTourists.keySet()) {
			val tDoc = syncedTourists.get(tourist);
			// Each tourist gets a link row holding the stored tourist id, with tourist fields
			// copied across by the form helper.
			val orderTourist = new Document("traveler_order_tourists");
			orderTourist.setValue("tourist", tDoc.getId());
			AgentOrderForm.transferTouristPaths(tDoc, orderTourist);
			touristMap.put(tourist, orderTourist);
		}
		Document packageDoc = new Document("traveler_order_package");
		if (!order.flights.isEmpty()) packageDoc.setValue("detailed_flight", true);

		// Only the first hotel's country and the first flight's origin are used; an empty string
		// means the country row or departure city is skipped further down.
		String country = order.hotels.isEmpty() ? "" : order.hotels.get(0).country;
		String departureCity = order.flights.isEmpty() ? "" : order.flights.get(0).origin;

		Document servicesDoc = new Document("traveler_order_services");
		servicesDoc.setParam("cloned");
		servicesDoc.setValue("input_datetime", new Date());
		servicesDoc.setValue("author", BL.self().getUserId());
		// Marks the services row as a package service through a schema offset looked up by table
		// and field names.
		servicesDoc.setValue("type", SchemaUtils.getOffset("traveler_order_services", "service", "traveler_order_packages"));
		servicesDoc.setValue("supplier", syncLanbevio(order.lanbevio));
		servicesDoc.setValue("description", "");
		// Tour dates are derived, not read from the order: see tourStart and tourEnd.
		servicesDoc.setValue("from_date", tourStart(order).toJavaDate());
		servicesDoc.setValue("until_date", tourEnd(order).toJavaDate());
		servicesDoc.add(packageDoc);

		Document costsDoc = new Document("traveler_order_costs");
		costsDoc.setValue("curr", Configuration.getNationalCurrencyId());
		costsDoc.setValue("cost", order.cost.toBigDecimal());
		costsDoc.setValue("total_cost", order.cost.toBigDecimal());
		// The cost row is tied to the services document as a parameter, and the whole order cost
		// lands on this single package.
		costsDoc.setParam("service", servicesDoc);


		for (val flight : order.flights) {
			String description = flight.origin + " - " + flight.destination;
			val flightDoc = createPackService(OrderServiceType.Flight, description, order, touristMap);
			// createPackService stamps the tour start and tour length; a flight leg overrides them
			// with its own date and zero nights.
			flightDoc.setValue("date", flight.date.toJavaDate());
			flightDoc.setValue("nights", 0);
			flightDoc.add(createFlightService(flight.number, flight.departureAt.toString(), flight.originAirport, flight.arrivalAt.toString(), flight.destinationAirport, flight.airline, flight.flightClass));
			servicesDoc.add(flightDoc);
		}
		if (!order.hotels.isEmpty()) {
			// Only the first hotel becomes a service and detail row.
			val hotel = order.hotels.get(0);
			val hotelDoc = createPackService(OrderServiceType.Hotel, hotel.name, order, touristMap);
			hotelDoc.add(createHotelService(hotel));
			servicesDoc.add(hotelDoc);
		}

		for (val transfer : order.transfers) {
			val transferDoc = createPackService(OrderServiceType.Transfer, transfer.description, order, touristMap);
			transferDoc.add(createTransferService());
			servicesDoc.add(transferDoc);
		}

		for (val insurance : order.insurances) {
			val insuranceDoc = createPackService(OrderServiceType.Insurance, insurance.description, order, touristMap);
			insuranceDoc.add(createInsuranceService());
			servicesDoc.add(insuranceDoc);
		}

		for (val service : order.services) {
			// Other services get no detail child, only the package service row and its tourist
			// links.
			servicesDoc.add(createPackService(OrderServiceType.OtherService, service.description, order, touristMap));
		}

		Document orderDoc = new Document("traveler_order");
		orderDoc.setValue("number", order.number);
		orderDoc.setValue("guid", Util.genGUID());
		orderDoc.setValue("date", order.date.toJavaDate());
		orderDoc.setValue("from_date", tourStart(order).toJavaDate());
		orderDoc.setValue("until_date", tourEnd(order).toJavaDate());
		orderDoc.setValue("customer", syncCustomer(order.customer));
		// departureCity stays empty without flights, so the departure city is resolved only when
		// at least one flight exists.
		if (!departureCity.isEmpty()) orderDoc.setValue("departure_city", syncDepartureCity(departureCity));

		orderDoc.add(servicesDoc);
		orderDoc.add(costsDoc);
		orderDoc.addAll(touristMap.values());
		if (!country.isEmpty()) {
			Document countryDoc = new Document("traveler_order_countries");
			countryDoc.setValue("country", syncCountry(country));
			orderDoc.addAll(Collections.singletonList(countryDoc));
		}
		return orderDoc;
	}

	/**
	 * Every service applies to all tourists of the order: quantity is the tourist count, and one
	 * tourist link is added per tourist, each pointing by parameter at that tourist's
	 * order-tourist document from touristMap.
	 */
	private Document createPackService(OrderServiceType type, String description, Order order, Map<Order.Tourist, Document> touristMap) {
		val packService = new Document("traveler_order_package_services");
		packService.setValue("name", description);
		packService.setValue("type", type);
		packService.setValue("date", tourStart(order).toJavaDate());
		packService.setValue("nights", tourNights(order));
		packService.setValue("quantity", order.tourists.size());
		for (val tourist : order.tourists) {
			val serviceTourists = new Document("traveler_order_package_service_tourists");
			serviceTourists.setParam("order_tourist", touristMap.get(tourist));
			packService.add(serviceTourists);
		}
		return packService;
	}

	private OptDate tourEnd(Order order) {
		// End is start plus nights; with flights dated the 10th and 17th of a month, start is the
		// 10th, nights are 7 and the end is the 17th.
		return tourStart(order).add(tourNights(order));
	}

	private OptDate tourStart(Order order) {
		// The earliest flight date wins over the hotel date; with neither flights nor hotels an
		// empty date is returned.
		if (!order.flights.isEmpty()) return order.flights.stream().map(f -> f.date).min(Comparator.naturalOrder()).get();
		if (!order.hotels.isEmpty()) return order.hotels.get(0).date;
		return OptDate.empty();
	}

	private int tourNights(Order order) {
		// With two or more flights, nights are the days from the earliest to the latest flight
		// date; a single flight falls through to the first hotel's nights, or 0.
		if (order.flights.size() >= 2) return tourStart(order).until(order.flights.stream().map(f -> f.date).max(Comparator.naturalOrder()).get());
		if (!order.hotels.isEmpty()) return order.hotels.get(0).nights;
		return 0;
	}

	/**
	 * Finds a contractor by federal register number, or inserts one with name, number and address,
	 * and returns its id.
	 */
	public int syncLanbevio(Order.Lanbevio lanbevio) throws SQLException {
		int lanbevioId = 0;
		if (!lanbevio.regNumber.isEmpty()) {
			SqlSelect select = new SqlSelect("contractors", conn);
			select.select("id");
			select.condition("federal_register_number", lanbevio.regNumber);
			if (select.next()) {
				lanbevioId = select.getInt("id");
			}
			select.close();
		}
		// An empty register number skips the lookup, so each such call inserts a new contractor
		// row.
		if (lanbevioId == 0) {
			final SqlUpdate update = new SqlUpdate("contractors", conn);
			update.set("name", lanbevio.name);
			update.set("federal_register_number", lanbevio.regNumber);
			update.set("address", lanbevio.address);
			lanbevioId = update.inserted();
		}
		return lanbevioId;
	}

	/**
	 * Builds the flight detail row; departure and arrival are stored as text, while airline and
	 * class names are resolved to ids, an empty name giving 0.
	 */
	private Document createFlightService(String number, String departure, String departureAirport, String arrival, String arrivalAirport, String airline, String flightClass) throws SQLException {
		Document flightDoc = new Document("traveler_order_package_flights");
		flightDoc.setValue("class", getFlightClass());
		flightDoc.setValue("flight_number", number);
		flightDoc.setValue("departure", departure);
		flightDoc.setValue("departure_airport", departureAirport);
		flightDoc.setValue("arrival", arrival);
		flightDoc.setValue("arrival_airport", arrivalAirport);
		flightDoc.setValue("airline", syncAirline(airline));
		flightDoc.setValue("class", syncFlightClass(flightClass));
		return flightDoc;
	}

	private Document createHotelService(Order.Hotel hotel) throws SQLException {
		Document hotelDoc = new Document("traveler_order_package_hotels");
		hotelDoc.setValue("meal_plan", syncMealPlan(hotel.mealPlan));
		hotelDoc.setValue("location", syncLocation(hotel.city, hotel.country));
		// Accommodation and room type are joined with a comma, so "DBL" and "Standard" become
		// "DBL, Standard".
		hotelDoc.setValue("accommodation", Joiner.on(", ").join(hotel.accommodation, hotel.roomType));
		return hotelDoc;
	}

	private Document createTransferService() {
		Document transferDoc = new Document("traveler_order_package_transfers");
		// Every transfer is recorded as collective; the source transfer supplies only the service
		// description.
		transferDoc.setValue("type", TransferTypes.Collective.getId());
		return transferDoc;
	}

	private Document createInsuranceService() {
		Document hotelDoc = new Document("traveler_order_package_insurances");
		hotelDoc.setValue("type", getInsuranceType());
		return hotelDoc;
	}


	private int getInsuranceType() {
		// Every imported insurance is typed as medical.
		return InsuranceType.Medical.getId();
	}

	/**
	 * Склонировать или найти местоположение
	 */
	private int syncDepartureCity(String city) throws SQLException {
		int locationId = getLocationId(city);
		// An unknown city is created under the current user's office country, or, when that is 0,
		// under a fixed country found or created by name.
		if (locationId == 0) {
			int countryId = getOfficeCountry(conn);
			if (countryId == 0) countryId = syncCountry("Россия");
			locationId = addLocation(city, countryId);
		}
		return locationId;
	}


	/**
	 * Reads the country of the current user's office city through a dotted path on the users
	 * table.
	 */
	private int getOfficeCountry(Conn conn) throws SQLException {
		SqlSelect userSelect = new SqlSelect("users", conn);
		userSelect.select("office.city.country");
		userSelect.condition("id", AppCore.currentUserId());
		return userSelect.getInt("office.city.country");
	}

	/**
	 * Склонировать или найти местоположение
	 */
	public int syncLocation(String location, String country) throws SQLException {
		int locationId = getLocationId(location);
		// A new location goes under the named country, itself found or created; an empty country
		// name gives country id 0.
		if (locationId == 0) locationId = addLocation(location, syncCountry(country));
		return locationId;
	}

	private int addLocation(String location, int countryId) throws SQLException {
		SqlUpdate update = new SqlUpdate("locations", conn);
		update.set("name", location);
		update.set("country", countryId);
		return update.inserted();
	}

	private int getLocationId(String location) throws SQLException {
		// An empty name never matches, which leads callers to insert a new location.
		if (location.isEmpty()) return 0;
		int locationId = 0;
		SqlSelect select = new SqlSelect("locations", conn);
		select.select("id");
		select.condition("name", location);
		if (select.next()) locationId = select.getInt("id");
		select.close();
		return locationId;
	}

	/**
	 * Склонировать или найти страну
	 */
	public int syncCountry(String country) throws SQLException {
		// Empty names return 0 without inserting anything.
		if (country.isEmpty()) return 0;
		int countryId = 0;
		SqlSelect countrySelect = new SqlSelect("countries", conn);
		countrySelect.select("id");
		countrySelect.condition("name", country);
		if (countrySelect.next()) countryId = countrySelect.getInt("id");
		countrySelect.close();
		// No row with this name: insert one and use the new id.
		if (countryId == 0) {
			SqlUpdate update = new SqlUpdate("countries", conn);
			update.set("name", country);
			countryId = update.inserted();
		}
		return countryId;
	}

	/**
	 * Склонировать или найти класс полета
	 */
	public int syncFlightClass(String flightClass) throws SQLException {
		// Same find-or-insert scheme as syncCountry, on flight classes; an empty name gives 0.
		if (flightClass.isEmpty()) return 0;
		int flightClassId = 0;
		SqlSelect select = new SqlSelect("flight_classes", conn);
		select.select("id");
		select.condition("name", flightClass);
		if (select.next()) flightClassId = select.getInt("id");
		select.close();
		if (flightClassId == 0) {
			SqlUpdate update = new SqlUpdate("flight_classes", conn);
			update.set("name", flightClass);
			flightClassId = update.inserted();
		}
		return flightClassId;
	}

	/**
	 * Склонировать или найти авиакомпанию
	 */
	public int syncAirline(String airline) throws SQLException {
		// Same find-or-insert scheme as syncCountry, on airlines; an empty name gives 0.
		if (airline.isEmpty()) return 0;
		int airlineId = 0;
		SqlSelect select = new SqlSelect("airlines", conn);
		select.select("id");
		select.condition("name", airline);
		if (select.next()) airlineId = select.getInt("id");
		select.close();
		if (airlineId == 0) {
			SqlUpdate update = new SqlUpdate("airlines", conn);
			update.set("name", airline);
			airlineId = update.inserted();
		}
		return airlineId;
	}

	/**
	 * Склонировать или найти тип питания
	 */
	public int syncMealPlan(String mealPlan) throws SQLException {
		int mealPlanId = 0;
		if (!mealPlan.isEmpty()) {
			SqlSelect select = new SqlSelect("meal_plans", conn);
			select.select("id");
			// SQL AND binds tighter than OR, so a row matches on name, or on full_name when
			// full_name is non-empty; both parameters carry the same text.
			select.conditionWithParamList(
					"[name] = ? or [full_name] <> '' and [full_name] = ?",
					ImmutableList.of(mealPlan, mealPlan));
			if (select.next()) mealPlanId = select.getInt("id");
			select.close();
			if (mealPlanId == 0) {
				SqlUpdate update = new SqlUpdate("meal_plans", conn);
				// A new meal plan stores the text as its name only; an empty text returns 0
				// without a lookup.
				update.set("name", mealPlan);
				mealPlanId = update.inserted();
			}
		}
		return mealPlanId;
	}

	/**
	 * Returns the id of the flight class stored under a fixed name.
	 */
	private int getFlightClass() throws SQLException {
		SqlSelect select = new SqlSelect("flight_classes", conn);
		select.select("id");
		select.condition("name", "Эконом");
		return select.getInt("id");
	}

	/**
	 * Matches a customer by name and, when a phone is given, by its digits capped at 15
	 * characters, so "+1 (555) 010-9999" is compared as "15550109999". With no match, a new
	 * customer is stored through CustomerDao with no birth date, undefined sex, the given phone
	 * and email, the current user, and the address when present.
	 */
	private int syncCustomer(Order.Customer customer) throws SQLException {
		SqlSelect select = new SqlSelect("customers", conn);
		select.select("id");
		select.condition("name", customer.name);
		if (!customer.phone.isEmpty())
			select.condition("normalized_phone", StringUtils.limit(CharUtils.digit().retainFrom(customer.phone), 15));
		int customerId = select.getInt("id");
		if (customerId == 0) {
			BaseCustomer basecCustomer = new BaseCustomer(0, customer.name, OptDate.noDate(), Sex.Undefined, customer.phone, customer.email, AppCore.currentUser());
			Customer customerModel = new Customer(basecCustomer);
			if (!customer.address.isEmpty()) customerModel = customerModel.withAddress(customer.address);
			customerId = new CustomerDao().store(customerModel, conn);
		}
		return customerId;
	}

	/**
	 * Returns, in input order, a tourist document for each source tourist, either loaded from an
	 * existing row or newly saved.
	 */
	private Map<Order.Tourist, Document> syncTourists(Order order) throws SQLException {
		val syncedTourists = Maps.<Order.Tourist, Document>newLinkedHashMap();


		for (val tourist : order.tourists) {

			Document touristDoc = null;

			SqlSelect select = new SqlSelect("tourists", conn);
			select.select("id");
			select.select("passport");
			select.condition("name", tourist.name);
			// Date of birth narrows the match only when it is known.
			tourist.dob.ifPresent(dob -> select.condition("date_of_birth", dob));
			// Descending order puts rows with a non-empty passport before rows with an empty
			// string, and only the first row is compared.
			select.orderByDesc("passport");
			if (select.next()) {
				int touristId = select.getInt("id");
				String localPassport = CharUtils.digit().retainFrom(select.getString("passport"));
				String requestPassport = CharUtils.digit().retainFrom(tourist.passport);
				select.close();
				// Passports are compared by digits only, so "AB 12 345" and "12345" match, and two
				// empty passports count as a match too; a mismatch creates a new tourist even
				// though the name matched.
				if ((localPassport.isEmpty() && requestPassport.isEmpty()) || localPassport.equals(requestPassport)) {
					touristDoc = new Document("tourists");
					touristDoc.load(touristId, conn);
				}
			}

			if (touristDoc == null) {
				touristDoc = new Document("tourists");
				touristDoc.setValue("guid", Util.genGUID());
				touristDoc.setValue("name", tourist.name);
				touristDoc.setValue("date_of_birth", tourist.dob.toJavaDate());
				touristDoc.setValue("nationality", syncCountry(tourist.nationality));
				// Any uppercase Latin letter in the name marks the passport as international,
				// otherwise domestic.
				touristDoc.setValue("passport_type", CharMatcher.inRange('A', 'Z').matchesAnyOf(tourist.name) ? TouristPassportType.International : TouristPassportType.Domestic);
				touristDoc.setValue("passport", tourist.passport);
				touristDoc.setValue("passport_issue_date", tourist.issuedOn.toJavaDate());
				touristDoc.setValue("passport_valid_until", tourist.validTill.toJavaDate());
				// Person type is set only when the tourist is created; a reused tourist keeps its
				// stored type.
				touristDoc.setValue("person_type", getPersonType(tourist.dob.toLocalDate()).getId());
				touristDoc.save(conn);
			}
			syncedTourists.put(tourist, touristDoc);
		}
		return syncedTourists;
	}

	/**
	 * Age bands are measured against today: more than 14 years gives Adult, more than 2 gives
	 * Child, otherwise Infant. isBefore is strict, so on the 14th birthday itself the result is
	 * still Child and on the 2nd birthday still Infant; an unknown birth date gives Undefined.
	 */
	private PersonType getPersonType(Optional<LocalDate> dob) {
		if (!dob.isPresent()) return PersonType.Undefined;
		LocalDate dobDate = dob.get();
		if (dobDate.plusYears(14).isBefore(DateUtils.today())) return PersonType.Adult;
		if (dobDate.plusYears(2).isBefore(DateUtils.today())) return PersonType.Child;
		return PersonType.Infant;
	}

}
