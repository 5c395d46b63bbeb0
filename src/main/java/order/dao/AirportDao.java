/*
 * Reads and writes airports together with their terminals, on top of the persisted DAO base.
 * Airport rows are selected with their country's name and sorted by country name, then airport
 * name; `model` builds each airport with no terminals, and both `load` overloads then fill
 * terminals from a separate query on airport_terminals. `insert` writes the airport row first so
 * its generated id can key the terminal rows. `update` splits new against old terminals into
 * insert, update and delete sets. A static helper counts airports per country.
 */
package order.dao;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;

import common.db.Aggregate;
import common.db.Conn;
import common.db.Filter;
import common.db.SqlSelect;

import dao.Dao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import order.model.Airport;

import tourism.model.Country;

import util.sql.SqlUpdate;

public class AirportDao extends Dao.Persisted<Airport> {

	@Override
	public SqlSelect select(Conn conn) {
		SqlSelect qs = new SqlSelect("airports", conn);
		qs.select("id");
		qs.select("code");
		qs.select("name");
		qs.select("country");
		qs.select("country.name");
		qs.orderBy("country.name");
		qs.orderBy("name");
		return qs;
	}

	@Override
	public Airport model(SqlSelect qs, int index) throws SQLException {
		// Terminals are left empty here because the overridden `load` methods attach them after
		// the base loader returns.
		Country country = new Country(qs.getInt("country"), qs.getString("country.name"));
		return new Airport(qs.getInt("id"), qs.getString("code"), qs.getString("name"), country, Collections.emptyList());
	}

	@Override
	public List<Airport> load(Conn conn, List<Filter> filters, Dao.OrderBy orderBy) throws SQLException {
		// Terminals for every filtered airport are fetched in one query before the airports, then
		// matched by airport id; airports without terminal rows keep the empty list set in
		// `model`.
		Multimap<Integer, Airport.Terminal> termMap = loadTerminals(filters, conn);
		return super.load(conn, filters, orderBy).stream().map(airport -> {
			if (termMap.containsKey(airport.id)) {
				return airport.with(ImmutableList.copyOf(termMap.get(airport.id)));
			} else {
				return airport;
			}
		}).collect(Collectors.toList());
	}

	@Override
	public Optional<Airport> load(int id, Conn conn) throws SQLException {
		// Terminals are queried even when no airport has this id; in that case the empty
		// `Optional` discards them.
		List<Airport.Terminal> terminals = loadTerminals(id, conn);
		return super.load(id, conn).map(airport -> airport.with(terminals));
	}

	private Multimap<Integer, Airport.Terminal> loadTerminals(List<Filter> filters, Conn conn) throws SQLException {
		Multimap<Integer, Airport.Terminal> termMap = ArrayListMultimap.create();

		SqlSelect qs = new SqlSelect("airport_terminals", conn);
		qs.select("id");
		qs.select("name");
		qs.select("airport");
		// Each airport filter is prefixed with the airport column, so it constrains the terminal's
		// airport rather than the terminal row itself.
		qs.filters(filters.stream().map(f -> f.prefix("airport")).collect(Collectors.toList()));
		qs.orderBy("name");

		while (qs.next()) {
			int airportId = qs.getInt("airport");
			Airport.Terminal terminal = new Airport.Terminal(qs.getInt("id"), qs.getString("name"));
			termMap.put(airportId, terminal);
		}

		return termMap;
	}

	private List<Airport.Terminal> loadTerminals(int airportId, Conn conn) throws SQLException {
		SqlSelect qs = new SqlSelect("airport_terminals", conn);
		qs.select("id");
		qs.select("name");
		qs.condition("airport", airportId);
		qs.orderBy("name");
		return qs.fetch(rs -> new Airport.Terminal(rs.getInt("id"), rs.getString("name")));
	}

	@Override
	public int insert(Airport airport, Conn conn) throws SQLException {
		SqlUpdate qu = new SqlUpdate("airports", conn);
		qu.set("code", airport.code);
		qu.set("name", airport.name);
		qu.set("country", airport.country);
		// The generated airport id is the foreign key for the terminal rows, so terminals can only
		// be inserted after this call.
		int guid = qu.inserted();

		insertTerminals(airport.terminals, guid, conn);

		return guid;
	}

	@Override
	protected void update(Airport airport, Airport old, Conn conn) throws SQLException {
		SqlUpdate qu = new SqlUpdate("airports", conn);
		qu.setIfChanged("code", airport.code, old.code);
		qu.setIfChanged("name", airport.name, old.name);
		qu.setIfChanged("country", airport.country, old.country);
		qu.condition("id", airport.id);
		qu.update();

		// The terminal changes are applied in a fixed order: inserts, then name updates, then
		// deletes from airport_terminals.
		Dao.Ops<Airport.Terminal> ops = splitToOps(airport.terminals, old.terminals);
		insertTerminals(ops.toInsert, airport.id, conn);
		updateTerminals(ops.toUpdate, old.terminals, conn);
		delete(ops.toDelete, "airport_terminals", conn);
	}

	private void insertTerminals(List<Airport.Terminal> terminals, int airportId, Conn conn) throws SQLException {
		// Returning early on an empty list avoids running an insert with no batched rows;
		// otherwise each terminal adds one batch row tied to `airportId`.
		if (terminals.isEmpty()) {
			return;
		}
		SqlUpdate qu = new SqlUpdate("airport_terminals", conn);
		for (Airport.Terminal t : terminals) {
			qu.set("airport", airportId);
			qu.set("name", t.name);
			qu.addBatch();
		}
		qu.insert();
	}

	private void updateTerminals(List<Airport.Terminal> terminals, List<Airport.Terminal> oldTerminals, Conn conn) throws SQLException {
		for (Airport.Terminal t : terminals) {
			// A terminal is rewritten only when an old terminal has the same id and a different
			// name, so renamed terminals cost one query each and unchanged ones cost none.
			Optional<Airport.Terminal> oldT = oldTerminals.stream()
					.filter(ot -> ot.id == t.id && !ot.name.equals(t.name)).findFirst();
			if (oldT.isPresent()) {
				Airport.Terminal ot = oldT.get();
				SqlUpdate qu = new SqlUpdate("airport_terminals", conn);
				qu.setIfChanged("name", t.name, ot.name);
				qu.updateWithId(t.id);
			}
		}
	}

	/**
	 * Pairs each country id with the count of airport ids selected beside it and returns the pairs
	 * as an int-to-int map.
	 */
	public static Map<Integer, Integer> getCountsByCountry(Conn conn) throws SQLException {
		SqlSelect q = new SqlSelect("airports", conn);
		q.select("country");
		q.select(Aggregate.COUNT, "id");
		return q.getIntToInt();
	}

}
