/*
 * Both queries go through selectTrip, which selects a package service's bus details under fixed
 * aliases, keeps only Bus services and leaves out cancelled orders. key() then turns each result
 * row into a BusStatKey. loadBusStat reads services and adds each trip's tourist count to a
 * BusStat. load reads per-tourist rows, narrows by ids in SQL and by dates and times in Java, and
 * numbers the passengers it accepts.
 */
package order.report.dao;

import base.model.Country;
import base.model.Location;

import com.google.common.collect.Lists;

import common.date.OptDate;
import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import order.TravelerOrderState;
import order.model.BusOperator;
import order.model.BusPassenger;
import order.model.BusStation;
import order.report.model.BusCityStation;
import order.report.model.BusParamFilters;
import order.report.model.BusStat;
import order.report.model.BusStatKey;
import order.service.ServiceType;

/**
 * Bus services of the orders (cancelled orders left out): passenger counts per trip for the
 * report filters, and the passengers of the chosen trips. The departure date is the package
 * service date, the arrival date that date plus its nights; times are the "HH:mm" texts.
 */
public class BusReportDao {
	/**
	 * Path segment ending in ".", placed after a prefix, as in "package_service." + BUS +
	 * "origin".
	 */
	private static final String BUS = "traveler_order_package_buses.";

	public static BusStat loadBusStat(Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("traveler_order_package_services", conn);
		selectTrip(select, "");
		// Tourist count of each service, taken from a view. It is added under that service's trip
		// key.
		select.select("view_package_service_ntourists.ntourists").as("ntourists");
		BusStat stat = new BusStat();
		while (select.next()) {
			stat.add(key(select), select.getInt("ntourists"));
		}
		return stat;
	}

	/**
	 * Stations, operator and route number narrow the query; dates and times are compared on the
	 * loaded trips. Rows are numbered from 1 in departure order.
	 */
	public static List<BusPassenger> load(BusParamFilters filters, Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("traveler_order_package_service_tourists", conn);
		// Path from a tourist row to its package service. Every trip column and filter of this
		// query is reached through it.
		String ps = "package_service.";
		selectTrip(select, ps);
		select.select("seat");
		select.select("order_tourist.tourist.name").as("tourist_name");
		select.select("order_tourist.tourist.date_of_birth").as("tourist_dob");
		select.select(ps + "service.traveler_order").as("order_id");
		select.select(ps + "service.traveler_order.number").as("order_number");
		stationCondition(select, ps + BUS + "origin", filters.originStation, filters.originCountry);
		stationCondition(select, ps + BUS + "destination", filters.destinationStation, filters.destinationCountry);
		filters.busOperator.ifPresent(operator -> select.condition(ps + BUS + "bus_operator", operator.getId()));
		filters.busNumber.ifPresent(number -> select.condition(ps + BUS + "bus_number", number));
		// Sort by service date, departure time, order and tourist name, so the numbering follows
		// departure order.
		select.orderBy(ps + "date");
		select.orderBy(ps + BUS + "departure");
		select.orderBy(ps + "service.traveler_order");
		select.orderBy("order_tourist.tourist.name");

		// Arrival dates are only derived in key(), so date and time filters run on the loaded
		// keys. An absent filter accepts every trip. Dates are compared with equals and times with
		// compareTo.
		Predicate<BusStatKey> accepted = key ->
				filters.departureDate.map(key.departureDate::equals).orElse(true)
				&& filters.arrivalDate.map(key.arrivalDate::equals).orElse(true)
				&& filters.departureTime.map(t -> t.compareTo(key.departureTime) == 0).orElse(true)
				&& filters.arrivalTime.map(t -> t.compareTo(key.arrivalTime) == 0).orElse(true);

		List<BusPassenger> passengers = Lists.newArrayList();
		while (select.next()) {
			BusStatKey key = key(select);
			if (accepted.test(key)) {
				// The number is the list size plus one at the moment of adding. Rejected rows
				// leave no gaps, so the third accepted passenger gets 3.
				passengers.add(new BusPassenger(passengers.size() + 1, key.originStation, key.departureDate,
						key.departureTime, key.destinationStation, key.arrivalDate, key.arrivalTime, key.busOperator,
						key.busNumber, select.getString("bus_class"), select.getString("tourist_name"),
						select.getOptDate("tourist_dob"), select.getString("seat"), select.getInt("order_id"),
						select.getString("order_number")));
			}
		}
		return passengers;
	}

	/**
	 * ps is the path from the selected table to traveler_order_package_services, empty when
	 * selecting from it. Every column gets a prefix-free alias that key() reads.
	 */
	private static void selectTrip(SqlSelect select, String ps) {
		String bus = ps + BUS;
		// Both sides select the same eleven columns under aliases prefixed "origin_" or
		// "destination_". cityStation reads either side by that prefix.
		for (String side : new String[] {"origin", "destination"}) {
			String city = bus + side + "_city";
			String station = bus + side + "_station";
			select.select(city).as(side + "_city");
			select.select(city + ".guid").as(side + "_city_guid");
			select.select(city + ".name").as(side + "_city_name");
			select.select(city + ".country").as(side + "_country");
			select.select(city + ".country.guid").as(side + "_country_guid");
			select.select(city + ".country.name").as(side + "_country_name");
			select.select(city + ".country.code").as(side + "_country_code");
			select.select(station).as(side + "_station");
			select.select(station + ".guid").as(side + "_station_guid");
			select.select(station + ".name").as(side + "_station_name");
			select.select(station + ".address").as(side + "_station_address");
		}
		select.select(ps + "date").as("departure_date");
		select.select(ps + "nights").as("nights");
		select.select(bus + "departure").as("departure_time");
		select.select(bus + "arrival").as("arrival_time");
		select.select(bus + "bus_operator").as("bus_operator");
		select.select(bus + "bus_operator.guid").as("bus_operator_guid");
		select.select(bus + "bus_operator.name").as("bus_operator_name");
		select.select(bus + "bus_number").as("bus_number");
		select.select(bus + "class.name").as("bus_class");
		// These two conditions hold for both callers, since each one goes through selectTrip.
		select.condition(ps + "type", ServiceType.Bus);
		select.not(ps + "service.traveler_order.state", TravelerOrderState.Cancelled);
	}

	/**
	 * A chosen station fixes city and station (0 for a trip without one); otherwise a chosen
	 * country restricts the city's country.
	 */
	private static void stationCondition(SqlSelect select, String path, Optional<BusCityStation> station,
			Optional<Country> country) {
		// A chosen station takes precedence: its city and station ids are matched, and any chosen
		// country is then ignored.
		if (station.isPresent()) {
			select.condition(path + "_city", station.get().city.getId());
			select.condition(path + "_station", station.get().station.getId());
		} else if (country.isPresent()) {
			select.condition(path + "_city.country", country.get().getId());
		}
	}

	private static BusStatKey key(SqlSelect select) throws SQLException {
		// The departure date is read once and serves for both ends: departure on day D with 7
		// nights gives an arrival on D plus 7 days.
		OptDate departureDate = select.getOptDate("departure_date");
		int operatorId = select.getInt("bus_operator");
		// Operator id 0 gives the undefined placeholder, and its guid and name columns are not
		// read.
		BusOperator operator = operatorId == 0 ? BusOperator.undefined()
				: new BusOperator(operatorId, select.getGuid("bus_operator_guid"), select.getString("bus_operator_name"));
		return new BusStatKey(cityStation(select, "origin"), departureDate, select.getOptTime("departure_time"),
				cityStation(select, "destination"), departureDate.add(select.getInt("nights")),
				select.getOptTime("arrival_time"), operator, select.getString("bus_number"));
	}

	private static BusCityStation cityStation(SqlSelect select, String side) throws SQLException {
		// Each level is built only for a non-zero id, and the country is nested into the city and
		// the city into the station. A trip without a station still yields a BusCityStation whose
		// station is undefined.
		int countryId = select.getInt(side + "_country");
		Country country = countryId == 0 ? Country.undefined()
				: new Country(countryId, select.getGuid(side + "_country_guid"), select.getString(side + "_country_name"),
						select.getString(side + "_country_code"));
		int cityId = select.getInt(side + "_city");
		Location city = cityId == 0 ? Location.undefined()
				: new Location(cityId, select.getGuid(side + "_city_guid"), select.getString(side + "_city_name"), country);
		int stationId = select.getInt(side + "_station");
		BusStation station = stationId == 0 ? BusStation.undefined()
				: new BusStation(stationId, select.getGuid(side + "_station_guid"), select.getString(side + "_station_name"),
						city, select.getString(side + "_station_address"));
		return new BusCityStation(city, station);
	}
}
