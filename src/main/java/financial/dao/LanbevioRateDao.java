/*
 * Stores and reads per-day USD and EUR rates for each tour operator in ext_lanbevio_rates, with
 * operator names resolved to ids through ext_touroperators. Three load overloads fetch one day's
 * rows: all of them sorted by name, a batch keyed by contractor id, or a single contractor. All
 * three share the model() mapper. save replaces a whole day by first registering unknown operator
 * names, then deleting that day's rows and batch-inserting the list. isRatesPresentOn tells
 * whether any row exists for a day.
 */
package financial.dao;

import agent.Agent;
import agent.conf.SupportedCountry;

import com.google.common.collect.Maps;

import common.db.Conn;
import common.db.SqlSelect;

import financial.TourboxTouroperators;
import financial.model.LanbevioRate;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import util.sql.SqlUpdate;

/**
 * Per-day USD and EUR rates of external tour operators, stored in ext_lanbevio_rates.
 */
public class LanbevioRateDao {

	/**
	 * Returns every rate of the given day sorted by operator name. The day is matched with
	 * conditionInt, the same form save writes with setInt, so the two must stay in step.
	 */
	public static List<LanbevioRate> load(LocalDate day, Conn conn) throws SQLException {
		SqlSelect q = new SqlSelect("ext_lanbevio_rates", conn);
		q.select("lanbevio");
		q.select("lanbevio.name");
		q.select("usd_rate");
		q.select("eur_rate");
		q.conditionInt("date", day);
		q.orderBy("lanbevio.name");
		return q.fetch(model());
	}

	/**
	 * Shared row mapper that reads only the name and the two money columns, so every query using
	 * it must select those three columns under exactly these names.
	 */
	private static SqlSelect.Mapper<LanbevioRate> model() {
		return s -> new LanbevioRate(
				s.getString("lanbevio.name"),
				s.getMoney("usd_rate"),
				s.getMoney("eur_rate")
		);
	}

	/**
	 * Batch lookup keyed by the contractor id reached through the lanbevio column; ids with no row
	 * for the day are simply absent from the map. An empty id list returns an empty map without
	 * querying, and if two rows share an id the later put wins.
	 */
	public static Map<Integer, LanbevioRate> load(List<Integer> lanbevioIds, LocalDate day, Conn conn) throws SQLException {
		if (lanbevioIds.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<Integer, LanbevioRate> res = Maps.newHashMapWithExpectedSize(lanbevioIds.size());
		SqlSelect q = new SqlSelect("ext_lanbevio_rates", conn);
		// Aliased so the loop below can read the key back as lanbevio_id.
		q.select("lanbevio.contractors.id").as("lanbevio_id");
		q.select("lanbevio.name");
		q.select("usd_rate");
		q.select("eur_rate");
		q.conditionInt("date", day);
		q.condition("lanbevio.contractors.id", lanbevioIds);
		SqlSelect.Mapper<LanbevioRate> m = model();
		// Walks the cursor by hand instead of using fetch, because the map key comes from a column
		// the mapper does not read.
		while (q.next()) {
			int lanbevioId = q.getInt("lanbevio_id");
			LanbevioRate rate = m.map(q);
			res.put(lanbevioId, rate);
		}
		return res;
	}

	/**
	 * An id of 0 is treated as no contractor and returns empty without querying; otherwise the
	 * first matching row for that contractor and day is returned, if any.
	 */
	public static Optional<LanbevioRate> load(int lanbevioId, LocalDate day, Conn conn) throws SQLException {
		if (lanbevioId == 0) {
			return Optional.empty();
		}
		SqlSelect q = new SqlSelect("ext_lanbevio_rates", conn);
		q.select("lanbevio.name");
		q.select("usd_rate");
		q.select("eur_rate");
		q.conditionInt("date", day);
		q.condition("lanbevio.contractors.id", lanbevioId);
		return q.fetchFirst(model());
	}

	/**
	 * Replaces the day's full rate set, so rows of that day missing from the list are gone
	 * afterwards. An empty list returns before the delete, so it never clears a day.
	 */
	public static void save(List<LanbevioRate> list, LocalDate day, Conn conn) throws SQLException {
		if (list.isEmpty()) {
			return;
		}
		SqlSelect q = new SqlSelect("ext_touroperators", conn);
		q.select("name");
		q.select("id");
		// Name-to-id map of all operators already known, used to find which names in the list
		// still need a row.
		Map<String, Integer> names = q.getStringToInt();
		final Map<String, Integer> existingNames = names;
		List<String> newNames = list.stream().filter(rate -> !existingNames.containsKey(rate.name))
				.map(rate -> rate.name)
				.collect(Collectors.toList());
		if (!newNames.isEmpty()) {
			// New ids are added to a fresh copy rather than to the map returned by getStringToInt.
			names = Maps.newHashMap(names);
			names.putAll(storeExtTouroperators(newNames, conn));
		}
		// The day's old rows are deleted before inserting, so saving the same day twice does not
		// leave duplicate rows.
		SqlUpdate d = new SqlUpdate("ext_lanbevio_rates", conn);
		d.conditionInt("date", day);
		d.delete();
		SqlUpdate u = new SqlUpdate("ext_lanbevio_rates", conn);
		for (LanbevioRate rate: list) {
			// By now names holds an id for every name in the list, because missing ones were just
			// inserted.
			u.set("lanbevio", names.get(rate.name).intValue());
			u.setInt("date", day);
			u.set("usd_rate", rate.usdRate);
			u.set("eur_rate", rate.eurRate);
			u.addBatch();
		}
		// All rows built in the loop go to the database as one batch insert.
		u.insert();
	}

	/**
	 * Inserts each name into ext_touroperators and returns name to generated id. Only when the
	 * agent country is Russia, it also sets ext_lanbevio to the new id on contractors whose
	 * federal_register_number is among the operator's numbers from TourboxTouroperators; with no
	 * numbers, no update runs.
	 */
	private static Map<String, Integer> storeExtTouroperators(List<String> names, Conn conn) throws SQLException {
		boolean setContractorsId = Agent.country() == SupportedCountry.Russia;
		Map<String, Integer> result = Maps.newHashMapWithExpectedSize(names.size());
		for (String name: names) {
			// A fresh SqlUpdate per name is needed because u may be reassigned to the contractors
			// update below.
			SqlUpdate u = new SqlUpdate("ext_touroperators", conn);
			u.set("name", name);
			int id = u.inserted();
			result.put(name, id);
			if (setContractorsId) {
				Collection<String> numbers = TourboxTouroperators.getNumbers(name);
				if (!numbers.isEmpty()) {
					u = new SqlUpdate("contractors", conn);
					u.set("ext_lanbevio", id);
					u.conditionIn("federal_register_number", numbers);
					u.update();
				}
			}
		}
		return result;
	}

	/**
	 * Selects only id, since only the existence of a row for the day matters.
	 */
	public static boolean isRatesPresentOn(LocalDate day, Conn conn) throws SQLException {
		SqlSelect q = new SqlSelect("ext_lanbevio_rates", conn);
		q.select("id");
		q.conditionInt("date", day);
		return q.notEmpty();
	}
}
