/*
 * Turns a parsed TourML Order into a traveler_order Document tree. Along the way it looks up, or
 * creates through the shared connection, the tourists, countries and locations the order refers
 * to. transform is the entry point: it syncs tourists first, then builds one package service with
 * a child per order service, a cost row, the order tourists and the countries. Service tourists
 * are linked back to order tourists through Document params. Tourists, countries and locations
 * that are not found are written at once, although the returned tree is not saved here. Lookups
 * with no insert step give id 0 when nothing matches.
 */
package agent.order;

import bl.BL;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.base.HasId;
import common.base.date.Datetime;
import common.base.util.CharUtils;
import common.base.util.Option;
import common.date.Date;
import common.db.Conn;
import common.db.SqlSelect;

import document.model.Document;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import order.pack.TransferTypes;
import order.service.OrderServiceType;

import schema.SchemaUtils;

import tourism.model.PersonType;
import tourism.tourml.model.City;
import tourism.tourml.model.Country;
import tourism.tourml.model.ExcursionService;
import tourism.tourml.model.FlightService;
import tourism.tourml.model.HotelService;
import tourism.tourml.model.InsuranceService;
import tourism.tourml.model.InsuranceType;
import tourism.tourml.model.Order;
import tourism.tourml.model.Service;
import tourism.tourml.model.Tourist;
import tourism.tourml.model.TransferService;
import tourism.tourml.model.TransferType;
import tourism.tourml.model.VisaService;

import util.Util;
import util.sql.SqlUpdate;

public class TourmlImport {

	/**
	 * Every select and insert in this class runs on this connection; the class never opens or
	 * closes it.
	 */
	private final Conn conn;
	
	public TourmlImport(Conn conn) {
		this.conn = conn;
	}
	
	/**
	 * Returns the traveler_order of the first sync row whose ext_number equals the order number,
	 * or undef when no such row exists.
	 */
	public Option<Integer> findAlreadyImported(Order order) throws SQLException {
		Option<Integer> imported = Option.undef();
		SqlSelect select = new SqlSelect("traveler_order_service_sync", conn);
		select.select("service.traveler_order");
		select.condition("ext_number", order.number);
		if(select.next())
			imported = Option.of(select.getInt("service.traveler_order"));
		select.close();
		return imported;
	}
	
	public Document transform(Order order) throws SQLException {

		Date startDate = Date.of(order.tourStart);
		// The days count includes the start day: a tour starting on the 1st with days = 7 ends on
		// the 7th.
		Date endDate = startDate.add(order.days - 1);

		Map<Tourist, Document> touristDocs = Maps.newLinkedHashMap();
		{
			// Tourists are synced before anything else so their stored ids are known. The linked
			// maps keep the order of order.tourists, so order tourists are added in import order.
			Map<Tourist, Document> tourists = syncTourists(order.tourists);
			for(Tourist t : tourists.keySet()) {
				Document tourist = tourists.get(t);
				Document orderTourist = new Document("traveler_order_tourists");
				orderTourist.setValue("tourist", tourist.getId());
				AgentOrderForm.transferTouristPaths(tourist, orderTourist);
				touristDocs.put(t, orderTourist);
			}
		}
		

		Document pack = new Document("traveler_order_package");
		pack.setValue("detailed_flight", true);
		pack.setValue("confirmation_number", order.number);
		pack.setValue("confirmation_date", order.date);
		pack.setValue("payment_date", order.payUntil);
		List<Document> countries = Lists.newArrayList();
		// Adds one traveler_order_countries row for each distinct hotel country, inserting the
		// country first if its name is new.
		for(Country c : getCountries(order)) {
			int id = syncCountry(c);
			Document country = new Document("traveler_order_countries");
			country.setValue("country", id);
			countries.add(country);
		}
		
		Document orderService = new Document("traveler_order_services");
		orderService.setParam("cloned");
		orderService.setValue("input_datetime", new java.util.Date());
		orderService.setValue("author", BL.self().getUserId());
		// Uses the schema offset of traveler_order_packages within the service column, which marks
		// this service as a package.
		orderService.setValue("type", SchemaUtils.getOffset("traveler_order_services", "service", "traveler_order_packages"));
		// May be 0 when neither the contractor name nor an earlier import resolves the
		// lanbevio.
		orderService.setValue("supplier", syncLanbevio(order.lanbevio));
		orderService.setValue("description", "");
		orderService.setValue("from_date", order.tourStart);
		orderService.setValue("until_date", endDate);
		// Attached as a param, not a child. It carries the ext_number that findAlreadyImported
		// searches for.
		orderService.setParam("sync_doc", createSyncDoc(order));
		orderService.add(pack);
		
		Document costs = new Document("traveler_order_costs");
		// Net cost is price minus commission: a price of 1000 with a commission of 150 gives 850.
		// Cost and total_cost both take the full price.
		costs.setValue("net_cost", new BigDecimal(order.price - order.commission));
		costs.setValue("curr", getCurrId(order.curr));
		costs.setValue("cost", new BigDecimal(order.price));
		costs.setValue("total_cost", new BigDecimal(order.price));
		// Costs point to the service through a param. The costs row itself is added to the order
		// document further down.
		costs.setParam("service", orderService);

		for(Service service : order.services) {
			Document orderPackageService = new Document("traveler_order_package_services");
			orderPackageService.setValue("name", service.name);
			orderPackageService.setValue("type", getPackServiceType(service));
			// startDay counts from 1: startDay 1 is the tour start, and startDay 3 is two days
			// later.
			orderPackageService.setValue("date", startDate.add(service.startDay - 1));
			orderPackageService.setValue("nights", service.nights);
			orderPackageService.setValue("quantity", service.tourists);
			// Only flights, hotels, transfers and insurances get a detail row. Excursions, visas
			// and other services carry only the common fields set above.
			if(service instanceof FlightService) {
				FlightService flight = (FlightService)service; 
				orderPackageService.add(createFlightService(flight));
			}
			else if(service instanceof HotelService) {
				HotelService hotel = (HotelService)service; 
				orderPackageService.add(createHotelService(hotel));
			}
			else if(service instanceof TransferService) {
				TransferService transfer = (TransferService)service; 
				orderPackageService.add(createTransferService(transfer));
			}
			else if(service instanceof InsuranceService) {
				InsuranceService insurance = (InsuranceService)service; 
				orderPackageService.add(createInsuranceService(insurance));
			}
			// The raw cast re-types the tourists held for this service. Each one is looked up in
			// touristDocs by the Tourist key, so a tourist that is not among order.tourists gets a
			// null order_tourist param.
			Collection<Tourist> tourists = (Collection<Tourist>)(Collection)order.serviceTourists.get(service);
			for(Tourist tourist : tourists) {
				Document serviceTourist = new Document("traveler_order_package_service_tourists");
				serviceTourist.setParam("order_tourist", touristDocs.get(tourist));
				orderPackageService.add(serviceTourist);
			}
			orderService.add(orderPackageService);
		}
		
		Document doc = new Document("traveler_order");
		doc.setValue("guid", Util.genGUID());
		doc.setValue("date", order.date);
		doc.setValue("from_date", order.tourStart);
		doc.setValue("until_date", endDate);
		doc.add(orderService);
		doc.add(costs);
		// Order tourists and countries are added after the service and the costs, in their import
		// order.
		doc.addAll(touristDocs.values());
		doc.addAll(countries);
		return doc;
	}

	private Document createSyncDoc(Order order) {
		Document doc = new Document("traveler_order_service_sync");
		doc.setValue("datetime", Datetime.now());
		doc.setValue("type", OrderSync.Type.Add.getId());
		doc.setValue("ext_type", OrderSync.ExtType.TourML.getId());
		doc.setValue("ext_number", order.number);
		// Stores the raw lanbevio string, which is what syncLanbevio's fallback query matches on
		// later.
		doc.setValue("supplier_legal_name", order.lanbevio);
		return doc;
	}

	/**
	 * Resolves a supplier id in this order: a contractor whose legal entity name equals the
	 * string, then the non-zero supplier of an earlier TourML add sync with the same name, and
	 * otherwise 0.
	 */
	private int syncLanbevio(String lanbevio) throws SQLException {
		int id = 0;
		SqlSelect select = new SqlSelect("contractors", conn);
		select.select("id");
		select.condition("legal_entity.name", lanbevio);
		if(select.next())
			id = select.getInt("id");
		select.close();
		if(id == 0) {
			// fall back to the supplier chosen for an earlier import from the same lanbevio
			select = new SqlSelect("traveler_order_service_sync", conn);
			select.select("service.supplier");
			select.condition("type", new HasId[]{OrderSync.Type.Add});
			select.condition("ext_type", new HasId[]{OrderSync.ExtType.TourML});
			select.condition("supplier_legal_name", lanbevio);
			select.not("service.supplier", 0);
			if(select.next())
				id = select.getInt("service.supplier");
			select.close();
		}
		return id;
	}

	/**
	 * Countries appear in the order of the first hotel that names them. Hotels with an undefined
	 * city or country are skipped, and services other than hotels never add a country.
	 */
	private List<Country> getCountries(Order order) {
		List<Country> countries = Lists.newArrayList();
		for(Service service : order.services)
			if(service instanceof HotelService) {
				HotelService hotel = (HotelService)service;
				if(hotel.hotel.city != City.UNDEF && hotel.hotel.city.country != Country.UNDEF && !countries.contains(hotel.hotel.city.country))
					countries.add(hotel.hotel.city.country);
			}
		return countries;
	}
	
	private Document createFlightService(FlightService service) throws SQLException {
		Document flight = new Document("traveler_order_package_flights");
		flight.setValue("class", getFlightClass(service.flightClass));
		flight.setValue("flight_number", service.flight.code);
		flight.setValue("airline", service.flight.airline);
		flight.setValue("departure", service.flight.departure);
		flight.setValue("arrival", service.flight.arrival);
		return flight;
	}

	private Document createHotelService(HotelService service) throws SQLException {
		Document hotel = new Document("traveler_order_package_hotels");
		hotel.setValue("meal_plan", getMealPlan(service.mealPlan));
		// Resolves or creates the location for the hotel's city, which may also create that city's
		// country.
		hotel.setValue("location", syncLocation(service.hotel.city));
		hotel.setValue("accommodation", service.roomType);
		return hotel;
	}
	
	private Document createTransferService(TransferService service) {
		Document transfer = new Document("traveler_order_package_transfers");
		transfer.setValue("type", getTransferType(service.transferType));
		return transfer;
	}
	
	private Document createInsuranceService(InsuranceService service) {
		Document insurance = new Document("traveler_order_package_insurances");
		insurance.setValue("type", getInsuranceType(service.type));
		return insurance;
	}
	
	/**
	 * CancelOfJourney maps to the local RefuseOfJourney. Any kind other than the two handled gives
	 * 0.
	 */
	private int getInsuranceType(InsuranceType type) {
		if(type == InsuranceType.Medical)
			return order.service.InsuranceType.Medical.getId();
		else if(type == InsuranceType.CancelOfJourney)
			return order.service.InsuranceType.RefuseOfJourney.getId();
		return 0;
	}
	
	private int getTransferType(TransferType type) {
		// Group maps to Collective. Any other transfer kind gives 0.
		if(type == TransferType.Group)
			return TransferTypes.Collective.getId();
		else if(type == TransferType.Individual)
			return TransferTypes.Individual.getId();
		return 0;
	}
	
	/**
	 * Matches locations by city name only. When none matches, the country is synced first so the
	 * new location row can refer to its id.
	 */
	private int syncLocation(City city) throws SQLException {
		int id = 0;
		SqlSelect select = new SqlSelect("locations", conn);
		select.select("id");
		select.condition("name", city.name);
		if(select.next())
			id = select.getInt("id");
		select.close();
		if(id == 0) {
			int countryId = syncCountry(city.country);
			SqlUpdate update = new SqlUpdate("locations", conn);
			update.set("name", city.name);
			update.set("country", countryId);
			id = update.inserted();
		}
		return id;
	}
	
	/**
	 * Uses an exact name match. A new name inserts a row and returns the generated id.
	 */
	private int syncCountry(Country country) throws SQLException {
		int id = 0;
		SqlSelect select = new SqlSelect("countries", conn);
		select.select("id");
		select.condition("name", country.name);
		if(select.next())
			id = select.getInt("id");
		select.close();
		if(id == 0) {
			SqlUpdate update = new SqlUpdate("countries", conn);
			update.set("name", country.name);
			id = update.inserted();
		}
		return id;
	}

	/**
	 * An unknown meal plan name gives 0, and no row is created.
	 */
	private int getMealPlan(String name) throws SQLException {
		int id = 0;
		SqlSelect select = new SqlSelect("meal_plans", conn);
		select.select("id");
		select.condition("name", name);
		if(select.next())
			id = select.getInt("id");
		select.close();
		return id;
	}
	
	/**
	 * Takes the first economy-like and the first business-like class met while iterating the
	 * loaded id-to-name map, with keywords in Russian or English, then classifies the imported
	 * text the same way. With classes {1: "Economy", 2: "Business"}, the input "Business" returns
	 * 2 and "First" returns 0. Economy is tested first, so a name containing both words counts as
	 * economy.
	 */
	private int getFlightClass(String flightClass) throws SQLException {
		SqlSelect select = new SqlSelect("flight_classes", conn);
		select.select("id");
		select.select("name");
		select.orderBy("id");
		Map<Integer, String> flightClasses = select.getIntToString();
		int economyId = 0, businessId = 0;
		for(Map.Entry<Integer, String> entry : flightClasses.entrySet()) {
			String name = entry.getValue().toLowerCase();
			if(economyId == 0 && (name.contains("эконом") || name.contains("economy")))
				economyId = entry.getKey();
			else if(businessId == 0 && (name.contains("бизнес") || name.contains("business")))
				businessId = entry.getKey();
		}
		String _class = flightClass.toLowerCase();
		if(_class.contains("эконом") || _class.contains("economy"))
			return economyId;
		else if(_class.contains("бизнес") || _class.contains("business"))
			return businessId;
		return 0;
	}
	
	private int getPackServiceType(Service service) {
		OrderServiceType type;
		if(service instanceof FlightService)
			type = OrderServiceType.Flight;
		else if(service instanceof HotelService)
			type = OrderServiceType.Hotel;
		else if(service instanceof TransferService)
			type = OrderServiceType.Transfer;
		else if(service instanceof ExcursionService)
			type = OrderServiceType.ExcursionTour;
		else if(service instanceof VisaService)
			type = OrderServiceType.Visa;
		else if(service instanceof InsuranceService)
			type = OrderServiceType.Insurance;
		else
			type = OrderServiceType.OtherService;
		return type.getId();
	}
	
	/**
	 * Finds a stored tourist by "last first" name and date of birth, taking the row that sorts
	 * first by passport in descending order. Only the digits are compared, so a stored "45 12
	 * 345678" matches an imported "4512345678". When the passports differ, a new tourist is saved,
	 * leaving two records with the same name and birthday.
	 */
	private Map<Tourist, Document> syncTourists(List<Tourist> tourists) throws SQLException {
		Map<Tourist, Document> touristMap = Maps.newLinkedHashMap();
		
		for(Tourist t : tourists) {
			Document doc = null;
			SqlSelect select = new SqlSelect("tourists", conn);
			select.select("id");
			select.select("passport");
			select.condition("name", t.lastName + " " + t.firstName);
			select.condition("date_of_birth", t.dob);
			select.orderByDesc("passport");
			if(select.next()) {
				int id = select.getInt("id");
				String passport = CharUtils.digit().retainFrom(select.getString("passport"));
				String importedPassport = CharUtils.digit().retainFrom(t.passportNumber);
				select.close();
				// reuse the stored tourist only if the passport digits match
				if((passport.isEmpty() && importedPassport.isEmpty()) || passport.equals(importedPassport)) {
					doc = new Document("tourists");
					doc.load(id, conn);
				}
			}
			
			if(doc == null) {
				doc = new Document("tourists");
				doc.setValue("guid", Util.genGUID());
				doc.setValue("name", t.lastName + " " + t.firstName);
				doc.setValue("date_of_birth", t.dob);
				doc.setValue("passport", t.passportNumber);
				doc.setValue("passport_issue_date", t.passportIssueDate);
				doc.setValue("passport_valid_until", t.passportValidUntil);
				// Looks Sex up by the ordinal of the TourML sex value, so both enums must list
				// their values in the same order.
				doc.setValue("sex", Sex.getById(t.sex.ordinal()));
				doc.setValue("person_type", getPersonType(t.dob).getId());
				doc.setValue("phone", t.phone);
				doc.save(conn);
			}
			
			touristMap.put(t, doc);
		}
		
		return touristMap;
	}
	
	/**
	 * Returns Adult only once the fourteenth birthday lies before today. Younger tourists and a
	 * null birth date both give Undefined.
	 */
	private PersonType getPersonType(java.util.Date date) {
		if(date == null)
			return PersonType.Undefined;
		Date birthday = Date.of(date);
		if(birthday.addYears(14).soonerThan(Date.today()))
				return PersonType.Adult;
		return PersonType.Undefined;
	}
	
	private int getCurrId(String currency) throws SQLException {
		// A TourML RUR is looked up under the local code RUB. An unknown code gives 0.
		if("RUR".equals(currency))
			currency = "RUB";
		SqlSelect select = new SqlSelect("currencies", conn);
		select.select("id");
		select.condition("name", currency);
		if(select.next())
			return select.getInt("id");
		return 0;
	}
	
}
