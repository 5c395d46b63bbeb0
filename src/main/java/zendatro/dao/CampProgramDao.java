/*
 * Maps camp programs between database rows and CampProgram objects, together with their date
 * ranges and services, which live in two child tables keyed by camp_program. On reading, select
 * and model build the program from its main row, and load and loadAll attach child lists fetched
 * in separate queries: one program's rows through loadSub, or every program's rows grouped by
 * program id. On writing, store inserts when the id is 0; otherwise it reloads the stored program,
 * writes only changed columns, and splits each child list into inserts, updates and deletes with
 * splitToOps. datesMapper and serviceMapper are shared by both read paths, so every child select
 * must include the columns they read.
 */
package zendatro.dao;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;

import common.base.Currency;
import common.base.util.Option;
import common.date.Date;
import common.db.Conn;
import common.db.SqlSelect;
import common.db.impl.DateFilter;

import dao.Dao;
import dao.Mapper;

import zendatro.model.Camp;
import zendatro.model.CampProgram;
import zendatro.model.CampProgram.Dates;
import zendatro.model.CampProgram.Service;
import zendatro.model.CampProgram.State;
import zendatro.model.CampService;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import order.model.OrderTemplate;

import tourism.model.Country;

import util.sql.SqlUpdate;

public class CampProgramDao extends Dao<CampProgram> {


	@Override
	public SqlSelect select(Conn conn) {
		SqlSelect select = new SqlSelect("camp_programs", conn);

		select.select("id");
		select.select("state");
		select.select("name");

		// model reads each of these columns by the same name it is selected under, so renaming one
		// here means renaming it in model too.
		select.select("camp");
		select.select("camp.name");
		select.select("camp.country");
		select.select("camp.country.name");

		select.select("cost");
		select.select("curr");
		select.select("curr.name");
		select.select("net_cost");

		select.select("from");
		select.select("until");

		select.select("service_count");

		// orderTemplate reads these by the prefix plus ".name" and ".template", so both template
		// groups must keep that naming.
		select.select("contract_template");
		select.select("contract_template.name");
		select.select("contract_template.template");

		select.select("confirmation_template");
		select.select("confirmation_template.name");
		select.select("confirmation_template.template");

		return select;
	}

	@Override
	public CampProgram model(SqlSelect select, int row) throws SQLException {
		// The country is built from the camp.country columns and nested inside the Camp. The
		// constructor arguments below must follow the CampProgram constructor order. The currency
		// is looked up from both its name and its id.
		Country country = new Country(
						select.getInt("camp.country")
					, select.getString("camp.country.name"));
		return new CampProgram(
						select.getInt("id")
					, State.getById(select.getInt("state"))
					, select.getString("name")
					, new Camp(select.getInt("camp"), select.getString("camp.name"), country)
					, select.getMoney("cost")
					, Currency.get(select.getString("curr.name"), select.getInt("curr"))
					, select.getMoney("net_cost")
					, select.getDate("from")
					, select.getDate("until")
					, select.getInt("service_count")
					, orderTemplate("contract_template", select)
					, orderTemplate("confirmation_template", select));
	}

	/**
	 * A zero id in the prefix column means the program has no template and gives an empty
	 * Optional. For example, contract_template = 0 gives empty, while 5 gives template 5 with its
	 * name and text. store writes OrderTemplate.NONE for an empty Optional.
	 */
	private Optional<OrderTemplate> orderTemplate(String prefix, SqlSelect select) throws SQLException {
		Optional<OrderTemplate> template = Optional.empty();
		if (select.getInt(prefix) != 0) {
			template = Optional.of(new OrderTemplate(
						select.getInt(prefix)
					, select.getString(prefix + ".name")
					, select.getString(prefix + ".template")));
		}

		return template;
	}

	/**
	 * The child lists are queried before the main row, even for an id with no program; in that
	 * case the empty Optional is returned and the lists are dropped.
	 */
	@Override
	public Optional<CampProgram> load(int id, Conn conn) throws SQLException {
		List<Dates> dates = loadDates(id, conn);
		List<Service> services = loadServices(id, conn);
		return super.load(id, conn).map(program -> program.with(dates, services));
	}

	/**
	 * Fetches the dates and services of all programs in two queries and attaches them by program
	 * id, instead of two queries per program. With includePast false, a DateFilter on until uses
	 * today as its first bound and leaves the second undefined. A program with no child rows gets
	 * empty lists, because Multimap.get returns an empty collection for a missing key.
	 * ImmutableList.copyOf gives each program its own fixed snapshot.
	 */
	public List<CampProgram> loadAll(Conn conn, boolean includePast) throws SQLException {
		Multimap<Integer, Dates> dates = loadDates(conn);
		Multimap<Integer, Service> services = loadServices(conn);
		return load(
					conn
				, includePast
						? Collections.emptyList()
						: Collections.singletonList(DateFilter.create("until", Option.of(Date.today()), Option.undef()))
				, OrderBy.none()).stream()
						.map(p ->
							p.with(
									ImmutableList.copyOf(dates.get(p.id))
								  , ImmutableList.copyOf(services.get(p.id))))
						.collect(Collectors.toList());
	}

	/**
	 * Rows are keyed by camp_program. ArrayListMultimap keeps insertion order per key, so each
	 * program's dates stay sorted by from and then until. The row argument 0 is passed because
	 * datesMapper does not use it.
	 */
	private Multimap<Integer, Dates> loadDates(Conn conn) throws SQLException {
		Multimap<Integer, Dates> dates = ArrayListMultimap.create();
		SqlSelect select = selectDates(conn);
		select.orderBy("from");
		select.orderBy("until");
		while (select.next()) {
			dates.put(select.getInt("camp_program"), datesMapper().model(select, 0));
		}

		return dates;
	}

	/**
	 * Unlike the per-id query, this one selects camp_program, which loadDates(conn) needs as the
	 * grouping key.
	 */
	private SqlSelect selectDates(Conn conn) {
		SqlSelect select = new SqlSelect("camp_program_dates", conn);

		select.select("id");
		select.select("camp_program");
		select.select("name");
		select.select("from");
		select.select("until");
		select.select("departure_there");
		select.select("arrival_there");
		select.select("departure_back");
		select.select("arrival_back");
		select.select("quota");
		select.select("booked");

		return select;
	}

	/**
	 * No ordering is set, so each program's services follow the order the database returns them
	 * in.
	 */
	private Multimap<Integer, Service> loadServices(Conn conn) throws SQLException {
		Multimap<Integer, Service> services = ArrayListMultimap.create();
		SqlSelect select = new SqlSelect("camp_program_services", conn);

		select.select("id");
		select.select("camp_program");
		select.select("service");
		select.select("service.name");
		select.select("cost");
		select.select("net_cost");
		while (select.next()) {
			services.put(select.getInt("camp_program"), serviceMapper().model(select, 0));
		}

		return services;
	}

	/**
	 * camp_program is not selected here; loadSub is given that column name and the id to restrict
	 * the rows to one program.
	 */
	private List<Dates> loadDates(int id, Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("camp_program_dates", conn);
		select.select("id");
		select.select("name");
		select.select("from");
		select.select("until");
		select.select("departure_there");
		select.select("arrival_there");
		select.select("departure_back");
		select.select("arrival_back");
		select.select("quota");
		select.select("booked");
		return loadSub(
					select
				  , "camp_program"
				  , id
				  , datesMapper());
	}

	/**
	 * The four travel-time columns are read as strings and grouped into one Times value. The row
	 * index is ignored.
	 */
	private Mapper<Dates> datesMapper() {
		return (select, row) -> new CampProgram.Dates(
							  select.getInt("id")
							, select.getString("name")
							, select.getDate("from")
							, select.getDate("until")
							, new CampProgram.Times(
									  select.getString("departure_there")
									  , select.getString("arrival_there")
									  , select.getString("departure_back")
									  , select.getString("arrival_back"))
							, select.getInt("quota")
							, select.getInt("booked"));
	}

	private List<Service> loadServices(int id, Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("camp_program_services", conn);

		select.select("id");
		select.select("service");
		select.select("service.name");
		select.select("cost");
		select.select("net_cost");

		return loadSub(
					  select
					, "camp_program"
					, id
					, serviceMapper());
	}

	/**
	 * The CampService is built from the service id and its joined name. Both loadServices variants
	 * select exactly the columns read here.
	 */
	private Mapper<Service> serviceMapper() {
		return (select, row) -> new Service(
							  select.getInt("id")
							, new CampService(select.getInt("service"), select.getString("service.name"))
							, select.getMoney("cost")
							, select.getMoney("net_cost"));
	}

	/**
	 * An id of 0 marks a program not yet stored. Inserts return the generated id, and updates
	 * return the existing one.
	 */
	@Override
	public int store(CampProgram program, Conn conn) throws SQLException {
		if (program.id == 0) {
			return insert(program, conn);
		} else {
			update(program, conn);
			return program.id;
		}
	}

	/**
	 * The stored state, children included, is reloaded to serve as the baseline for the change
	 * comparison. If the row no longer exists, an SQLException is thrown instead of writing.
	 */
	private void update(CampProgram program, Conn conn) throws SQLException {
		Optional<CampProgram> prevValue = load(program.id, conn);
		if (!prevValue.isPresent()) {
			throw new SQLException("Row deleted since last read");
		}

		update(program, prevValue.get(), conn);
	}

	/**
	 * setIfChanged compares each new value with the stored one. Empty template Optionals are
	 * mapped to OrderTemplate.NONE on both sides, so that two empty values compare equal and an
	 * empty value can still be written.
	 */
	private void update(CampProgram program, CampProgram prevProgram, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("camp_programs", conn);

		update.setIfChanged("name", program.name, prevProgram.name);
		update.setIfChanged("state", program.state, prevProgram.state);

		update.setIfChanged("camp", program.camp, prevProgram.camp);

		update.setIfChanged("cost", program.cost, prevProgram.cost);
		update.setIfChanged("curr", program.curr, prevProgram.curr);
		update.setIfChanged("net_cost", program.netCost, prevProgram.netCost);

		update.setIfChanged("from", program.from, prevProgram.from);
		update.setIfChanged("until", program.until, prevProgram.until);

		update.setIfChanged("service_count", program.serviceCount, prevProgram.serviceCount);

		update.setIfChanged(
				  "contract_template"
				, program.contractTemplate.orElse(OrderTemplate.NONE)
				, prevProgram.contractTemplate.orElse(OrderTemplate.NONE));
		update.setIfChanged(
				  "confirmation_template"
				, program.confirmationTemplate.orElse(OrderTemplate.NONE)
				, prevProgram.confirmationTemplate.orElse(OrderTemplate.NONE));

		update.condition("id", prevProgram.id);

		update.update();

		// The main row is updated first. Then dates are partitioned against the stored list: new
		// ones are inserted under program.id, kept ones are compared with their stored versions,
		// and removed ones are deleted from camp_program_dates. Services follow the same pattern.
		Ops<Dates> datesOps = splitToOps(program.dates, prevProgram.dates);
		insertDates(datesOps.toInsert, program.id, conn);
		updateDates(datesOps.toUpdate, prevProgram.dates, conn);
		delete(datesOps.toDelete, "camp_program_dates", conn);

		Ops<Service>servicesOps = splitToOps(program.services, prevProgram.services);
		insertServices(servicesOps.toInsert, program.id, conn);
		updateServices(servicesOps.toUpdate, prevProgram.services, conn);
		delete(servicesOps.toDelete, "camp_program_services", conn);
	}

	/**
	 * The main row is inserted first because its generated id is needed as camp_program for every
	 * child row.
	 */
	private int insert(CampProgram program, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("camp_programs", conn);
		update.set("name", program.name);
		update.set("state", program.state);
		update.set("camp", program.camp);
		update.set("cost", program.cost);
		update.set("curr", program.curr);
		update.set("net_cost", program.netCost);
		update.set("from", program.from);
		update.set("until", program.until);
		update.set("service_count", program.serviceCount);
		update.set("contract_template", program.contractTemplate.orElse(OrderTemplate.NONE));
		update.set("confirmation_template", program.confirmationTemplate.orElse(OrderTemplate.NONE));

		int id = update.inserted();

		insertDates(program.dates, id, conn);
		insertServices(program.services, id, conn);

		return id;
	}

	/**
	 * One SqlUpdate is reused for all rows: each date's columns are set and queued with addBatch,
	 * and insert runs the batch at the end. The date's own id is not written.
	 */
	private void insertDates(List<Dates> dates, int programId, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("camp_program_dates", conn);
		dates.forEach(d -> {
			update.set("camp_program", programId);
			update.set("name", d.name);
			update.set("from", d.from);
			update.set("until", d.until);
			update.set("departure_there", d.times.departureThere);
			update.set("arrival_there", d.times.arrivalThere);
			update.set("departure_back", d.times.departureBack);
			update.set("arrival_back", d.times.arrivalBack);
			update.set("quota", d.quota);
			update.set("booked", d.booked);
			update.addBatch();
		});
		update.insert();
	}

	/**
	 * Each date is matched to its stored version by id, and a date with no match is skipped
	 * without writing. Every match gets its own SqlUpdate, restricted to that id, and only changed
	 * columns are written.
	 */
	private void updateDates(List<Dates> toUpdate, List<Dates> prevDates, Conn conn) throws SQLException {
		for (Dates date : toUpdate) {
			Optional<Dates> prev = prevDates.stream().filter(d -> d.id() == date.id).findFirst();
			if (prev.isPresent()) {
				SqlUpdate update = new SqlUpdate("camp_program_dates", conn);
				update.setIfChanged("name", date.name, prev.get().name);
				update.setIfChanged("from", date.from, prev.get().from);
				update.setIfChanged("until", date.until, prev.get().until);
				update.setIfChanged("departure_there", date.times.departureThere, prev.get().times.departureThere);
				update.setIfChanged("arrival_there", date.times.arrivalThere, prev.get().times.arrivalThere);
				update.setIfChanged("departure_back", date.times.departureBack, prev.get().times.departureBack);
				update.setIfChanged("arrival_back", date.times.arrivalBack, prev.get().times.arrivalBack);
				update.setIfChanged("quota", date.quota, prev.get().quota);
				update.setIfChanged("booked", date.booked, prev.get().booked);
				update.condition("id", date.id);
				update.update();
			}
		}
	}

	/**
	 * Same batching as insertDates: one SqlUpdate, one addBatch per service, and a single insert
	 * at the end.
	 */
	private void insertServices(List<Service> services, int programId, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("camp_program_services", conn);
		services.forEach(s -> {
			update.set("camp_program", programId);
			update.set("service", s.service);
			update.set("cost", s.cost);
			update.set("net_cost", s.netCost);
			update.addBatch();
		});
		update.insert();
	}

	/**
	 * Matching by id and skipping unmatched entries work as in updateDates.
	 */
	private void updateServices(List<Service> toUpdate, List<Service> prevServices, Conn conn) throws SQLException {
		for (Service service : toUpdate) {
			Optional<Service> prev = prevServices.stream().filter(s -> s.id() == service.id).findFirst();
			if (prev.isPresent()) {
				SqlUpdate update = new SqlUpdate("camp_program_services", conn);
				update.setIfChanged("service", service.service, prev.get().service);
				update.setIfChanged("cost", service.cost, prev.get().cost);
				update.setIfChanged("net_cost", service.netCost, prev.get().netCost);
				update.condition("id", service.id);
				update.update();
			}
		}
	}
}
