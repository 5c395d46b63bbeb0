/*
 * Reads and writes camp program bookings together with the services booked on them. The nested
 * Base reader builds one query joining each booking to its program dates, program, camp, country,
 * manager, agent, agent contract and referrer, and maps a row to a BaseBooking. The outer DAO adds
 * author, documents, parent passport, cost and payment columns to that query and wraps the
 * BaseBooking into a Booking. load then attaches the booking's service rows and a fully loaded
 * program. store inserts or updates by id: it checks the place quota first, writes the booking and
 * its services, recounts the booked seats of the affected program dates and posts a system event.
 */
package zendatro.dao;

import agent.order.Sex;

import base.model.Location;

import com.google.common.collect.Lists;

import common.base.Currency;
import common.base.HasId;
import common.base.date.Datetime;
import common.db.Aggregate;
import common.db.Conn;
import common.db.SqlSelect;

import core.model.User;
import core.utils.SystemEvents;

import customer.corporate.model.BaseCorporateCustomer;
import customer.corporate.model.CommissionType;
import customer.corporate.model.CorporateCustomerContract;
import customer.model.NationalPassport;

import dao.Dao;

import zendatro.OrderCreator;
import zendatro.model.BaseBooking;
import zendatro.model.Booking;
import zendatro.model.Camp;
import zendatro.model.CampProgram;
import zendatro.model.CampService;
import zendatro.model.ClothSizes;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import order.model.Referrer;

import tourism.model.Country;

import util.Log;
import util.sql.SqlUpdate;

public class CampBookingDao extends Dao<Booking> {

  /**
   * Read-only reader over camp_program_bookings. The outer select and model both start from a new
   * Base, so a column added here is read on both paths.
   */
  public static class Base extends Dao.ReadOnly<BaseBooking> {

    /**
     * Rows are ordered by program start date and then end date. Columns given an alias are read by
     * that alias in model, and the others by their dotted path.
     */
    public SqlSelect select(Conn conn) {
      SqlSelect q = new SqlSelect("camp_program_bookings", conn);
      q.select("id");

      q.select("program_dates.camp_program");
      q.select("program_dates.camp_program.state").as("program_state");
      q.select("program_dates.camp_program.name").as("program_name");
      q.select("program_dates.camp_program.cost").as("program_cost");
      q.select("program_dates.camp_program.net_cost").as("program_net_cost");
      q.select("program_dates.camp_program.curr").as("program_curr");
      q.select("program_dates.camp_program.curr.name").as("program_curr_name");
      q.select("program_dates.camp_program.camp").as("camp");
      q.select("program_dates.camp_program.camp.name").as("camp_name");
      q.select("program_dates.camp_program.camp.country").as("country");
      q.select("program_dates.camp_program.camp.country.name").as("country_name");
      q.select("program_dates.camp_program.service_count").as("program_service_count");
      q.select("program_dates");
      q.select("program_dates.name");
      q.select("program_dates.from");
      q.select("program_dates.until");
      q.select("program_dates.departure_there");
      q.select("program_dates.arrival_there");
      q.select("program_dates.departure_back");
      q.select("program_dates.arrival_back");
      q.select("program_dates.quota");
      q.select("program_dates.booked");
      q.select("state");
      q.select("manager");
      q.select("manager.name");
      q.select("cancelled");
      q.select("agent");
      q.select("agent.name");
      q.select("agent.phone");
      q.select("agent.num_contracts");
      q.select("agent_contract");
      q.select("agent_contract.number");
      q.select("agent_contract.date");
      q.select("agent_contract.commission");
      q.select("agent_contract.commission_type");
      q.select("referrer");
      q.select("referrer.name");
      q.select("referrer.commission");
      q.select("referrer.commission_type");
      q.select("name");
      q.select("date_of_birth");
      q.select("sex");
      q.select("size_height");
      q.select("size_chest");
      q.select("size_waist");
      q.select("size_foot");
      q.select("player_number");
      q.select("parent_name");
      q.select("parent_sex");
      q.select("phone");
      q.select("email");
      q.select("total_cost");
      q.select("prepayment_due_date");
      q.select("payment_due_date");
      q.select("cashless");
      q.select("comment");
      q.orderBy("program_dates.from");
      q.orderBy("program_dates.until");
      return q;
    }

    /**
     * Builds country, then camp, then program, then dates from the joined columns. Program fields
     * this query does not fetch are passed as null or empty; load replaces this partial program
     * with one read by CampProgramDao.
     */
    public BaseBooking model(SqlSelect q, int row) throws SQLException {
      Country country = new Country(q.getInt("country"), q.getString("country_name"));
      Camp camp = new Camp(q.getInt("camp"), q.getString("camp_name"), country);

      CampProgram program = new CampProgram(
          q.getInt("program_dates.camp_program"),
          CampProgram.State.getById(q.getInt("program_state")),
          q.getString("program_name"),
          camp,
          q.getMoney("program_cost"),
          Currency.get(q.getString("program_curr_name"), q.getInt("program_curr")),
          q.getMoney("program_net_cost"),
          null, null,
          q.getInt("program_service_count"),
          Optional.empty(), Optional.empty());

      CampProgram.Dates dates = new CampProgram.Dates(
          q.getInt("program_dates"),
          q.getString("program_dates.name"),
          q.getDate("program_dates.from"),
          q.getDate("program_dates.until"),
          new CampProgram.Times(
              q.getString("program_dates.departure_there"),
              q.getString("program_dates.arrival_there"),
              q.getString("program_dates.departure_back"),
              q.getString("program_dates.arrival_back")
          ),
          q.getInt("program_dates.quota"),
          q.getInt("program_dates.booked"));

      // Agent and referrer are exclusive in the result. The referrer is read only when the agent
      // id is 0, so a row that has both yields only the agent. The contract is attached only under
      // an agent and only when its id is positive.
      Optional<BaseCorporateCustomer> agent = Optional.empty();
      Optional<CorporateCustomerContract> agentContract = Optional.empty();
      Optional<Referrer> referrer = Optional.empty();
      if (q.getInt("agent") != 0) {
        // Columns not selected for the agent are filled with empty strings, false and an undefined
        // location.
        agent = Optional.of(new BaseCorporateCustomer(
            q.getInt("agent"),
            q.getString("agent.name"),
            q.getString("agent.phone"),
            "", "", q.getInt("agent.num_contracts"), false, Location.undefined()));
        if (q.getInt("agent_contract") > 0) {
          agentContract = Optional.of(new CorporateCustomerContract(
              q.getInt("agent_contract"),
              q.getString("agent_contract.number"),
              q.getIntLocalDate("agent_contract.date"),
              q.getMoney("agent_contract.commission"),
              CommissionType.getById(q.getInt("agent_contract.commission_type"))
          ));
        }
      } else if (q.getInt("referrer") != 0) {
        referrer = Optional.of(new Referrer(
            q.getInt("referrer"),
            q.getString("referrer.name"),
            Referrer.CommissionType.getById(q.getInt("referrer.commission_type")),
            q.getMoney("referrer.commission")
        ));
      }

      // row is the caller's row index, passed through unchanged. A null cancelled timestamp
      // becomes an empty Optional.
      return new BaseBooking(
          q.getInt("id"),
          row,
          Booking.State.getById(q.getInt("state")),
          new User(q.getInt("manager"), q.getString("manager.name")),
          Optional.ofNullable(q.getDatetime("cancelled")),
          program,
          dates,
          agent,
          agentContract,
          referrer,
          q.getString("name"),
          q.getDate("date_of_birth"),
          Sex.getById(q.getInt("sex")),
          q.getString("parent_name"),
          Sex.getById(q.getInt("parent_sex")),
          q.getString("phone"),
          q.getString("email"),
          q.getMoney("total_cost"),
          q.getDate("prepayment_due_date"),
          q.getDate("payment_due_date"),
          q.getBoolean("cashless"),
          q.getString("comment")
      );
    }

  }


  /**
   * Services are read first, then the booking row. If the booking exists, its program is reloaded
   * in full. A SQLException from that reload is logged and the partial program from the row is
   * kept, so load still succeeds. For an unknown id the result is empty and the services read are
   * dropped.
   */
  public Optional<Booking> load(int id, Conn c) throws SQLException {
    List<Booking.Service> services;
    services = loadServices(id, c);

    Optional<Booking> opt = super.load(id, c);
    Optional<CampProgram> program = opt.flatMap(b -> {
      try {
        return new CampProgramDao().load(((CampProgram) b.program).id, c);
      } catch (SQLException e) {
        Log.write(e);
        return Optional.empty();
      }
    });

    return opt.map(b -> b.with(program.orElse((CampProgram) b.program), services));
  }

  /**
   * Gives one Booking.Service per row linked to the booking. Each holds its program service, which
   * carries the catalogue service, list cost and net cost, plus the cost charged on this booking.
   * The list is empty when the booking has no services.
   */
  private List<Booking.Service> loadServices(int id, Conn c) throws SQLException {
    List<Booking.Service> all = Lists.newArrayList();
    SqlSelect q = new SqlSelect("camp_program_booking_services", c);
    q.select("id");
    q.select("program_service");
    q.select("program_service.service");
    q.select("program_service.service.name");
    q.select("program_service.cost");
    q.select("program_service.net_cost");
    q.select("cost");
    q.condition("booking", id);
    while (q.next()) {
      CampService service = new CampService(
          q.getInt("program_service.service"),
          q.getString("program_service.service.name")
      );
      CampProgram.Service programService = new CampProgram.Service(
          q.getInt("program_service"),
          service,
          q.getMoney("program_service.cost"),
          q.getMoney("program_service.net_cost")
      );
      all.add(new Booking.Service(
          q.getInt("id"),
          programService,
          q.getMoney("cost")));
    }
    return all;
  }

  /**
   * Adds columns that only the full Booking needs to Base's query. Its ordering and joins stay as
   * Base sets them.
   */
  public SqlSelect select(Conn conn) {
    SqlSelect q = new Base().select(conn);
    q.select("author");
    q.select("author.name");
    q.select("created");
    q.select("birth_certificate");
    q.select("parent_passport_number");
    q.select("parent_passport_issued_by");
    q.select("parent_passport_issue_date");
    q.select("parent_passport_subdivision_number");
    q.select("reg_address");
    q.select("cost");
    q.select("curr");
    q.select("curr.name");
    q.select("prepayment_date");
    q.select("payment_date");
    return q;
  }

  /**
   * A Booking built here has an empty service list; only load attaches services. The parent
   * passport gets Country.undefined because no passport country column is read.
   */
  public Booking model(SqlSelect q, int row) throws SQLException {
    BaseBooking booking = new Base().model(q, row);

    NationalPassport parentPassport = new NationalPassport(
        Country.undefined,
        q.getString("parent_passport_number"),
        q.getString("parent_passport_issued_by"),
        q.getLocalDate("parent_passport_issue_date"),
        q.getString("parent_passport_subdivision_number"));

    ClothSizes clothSizes = new ClothSizes(
        q.getInt("size_height"),
        q.getInt("size_chest"),
        q.getInt("size_waist"),
        q.getInt("size_foot")
    );

    return new Booking(booking,
        new User(q.getInt("author"), q.getString("author.name")),
        q.getDatetime("created"),
        new Booking.BirthCertificate(q.getString("birth_certificate")),
        clothSizes,
        q.getString("player_number"),
        parentPassport,
        q.getString("reg_address"),
        q.getMoney("cost"),
        Currency.get(q.getString("curr.name"), q.getInt("curr")),
        q.getDate("prepayment_date"),
        q.getDate("payment_date"),
        Collections.emptyList()
    );
  }

  /**
   * An id of 0 marks an unsaved booking. Both paths return the booking's id.
   */
  public int store(Booking b, Conn c) throws SQLException {
    return b.id == 0 ? insert(b, c) : update(b, c);
  }

  /**
   * Throws before anything is written when the chosen dates have no free place. The booking row is
   * inserted first so its id exists for the service rows. The booked count is recounted only after
   * that insert, so it includes the new row.
   */
  private int insert(Booking b, Conn c) throws SQLException {
    if (!hasAvailablePlace(b.programDates, c)) {
      throw new SQLException("No places available");
    }

    SqlUpdate u = new SqlUpdate("camp_program_bookings", c);
    u.set("state", b.state);
    u.set("author", b.author);
    u.set("manager", b.manager);
    u.set("created", b.created);
    u.set("program_dates", b.programDates);
    // A missing agent, contract or referrer is stored as 0. The reader treats that 0 as absent.
    u.set("agent", b.agent.map(HasId::getId).orElse(0));
    u.set("agent_contract", b.agentContract.map(HasId::getId).orElse(0));
    u.set("referrer", b.referrer.map(r -> r.id).orElse(0));
    u.set("name", b.name);
    u.setNew("birth_certificate", b.birthCertificate.toString());
    u.setNew("date_of_birth", b.dob);
    u.setNew("sex", b.sex);
    u.setNew("size_height", b.clothSizes.height);
    u.setNew("size_chest", b.clothSizes.chest);
    u.setNew("size_waist", b.clothSizes.waist);
    u.setNew("size_foot", b.clothSizes.foot);
    u.setNew("player_number", b.playerNumber);
    u.setNew("parent_name", b.parentName);
    u.setNew("parent_sex", b.parentSex);
    u.setNew("phone", b.phone);
    u.setNew("email", b.email);
    u.setNew("reg_address", b.regAddress);
    u.setNew("parent_passport_number", b.parentPassport.number);
    u.setNewLocalDate("parent_passport_issue_date", b.parentPassport.issueDate);
    u.setNew("parent_passport_issued_by", b.parentPassport.issuedBy);
    u.setNew("parent_passport_subdivision_number", b.parentPassport.subdivisionNumber);
    u.setNew("prepayment_due_date", b.prepaymentDue);
    u.setNew("prepayment_date", b.prepaymentDate);
    u.setNew("payment_due_date", b.paymentDue);
    u.setNew("payment_date", b.paymentDate);
    u.setNew("cost", b.cost);
    u.setNew("curr", b.curr);
    u.setNew("total_cost", b.totalCost);
    u.setNew("cashless", b.cashless);
    u.setNew("comment", b.comment);
    int bookingId = u.inserted();
    insertServices(b.services, bookingId, c);
    updateBookedInDates(b.programDates, c);
    notifyBookingChanged(c);
    return bookingId;
  }

  /**
   * Last step of both insert and update, run after all rows are written.
   */
  private void notifyBookingChanged(Conn c) throws SQLException {
    SystemEvents.post(7, c);
  }

  /**
   * Writes the current count of non-cancelled bookings into camp_program_dates.booked. It recounts
   * rather than adds one, so calling it twice for the same dates stores the same value.
   */
  private void updateBookedInDates(CampProgram.Dates dates, Conn c) throws SQLException {
    int booked = booked(dates, c);
    SqlUpdate u = new SqlUpdate("camp_program_dates", c);
    u.set("booked", booked);
    u.condition("id", dates);
    u.update();
  }

  /**
   * Each service is linked to bookingId and added to one batch, which is sent by a single insert
   * call.
   */
  private void insertServices(List<Booking.Service> services, int bookingId, Conn c) throws SQLException {
    SqlUpdate su = new SqlUpdate("camp_program_booking_services", c);
    for (Booking.Service service : services) {
      su.set("booking", bookingId);
      su.set("program_service", service.programService);
      su.set("cost", service.cost);
      su.addBatch();
    }
    su.insert();
  }

  /**
   * Compares the incoming booking with the stored one, including its services. A row that is gone
   * raises "Row deleted since last read". Only reactivation or a move to other dates takes a new
   * seat, so only those two cases check for a free place. Example: stored state Cancelled on dates
   * 5 and new state not Cancelled on dates 5 gives reactivated true and reassigned false, so dates
   * 5 are checked and later recounted.
   */
  private int update(Booking b, Conn c) throws SQLException {
    Booking existing;
    Optional<Booking> opt = load(b.id, c);
    if (opt.isPresent()) existing = opt.get();
    else throw new SQLException("Row deleted since last read");

    boolean reactivated = b.state != Booking.State.Cancelled &&
        existing.state == Booking.State.Cancelled;
    boolean reassigned = b.programDates.id != existing.programDates.id;
    boolean cancelled = b.state == Booking.State.Cancelled &&
        existing.state != Booking.State.Cancelled;
    if ((reactivated || reassigned) && !hasAvailablePlace(b.programDates, c)) {
      throw new SQLException("No places available");
    }

    SqlUpdate u = new SqlUpdate("camp_program_bookings", c);
    // Each column is written only when its new value differs from the stored one. Agent, contract
    // and referrer are compared through setIfChangedRef.
    u.setIfChanged("state", b.state, existing.state);
    u.setIfChanged("cancelled", b.cancelled.orElse(null), existing.cancelled.orElse(null));
    u.setIfChanged("manager", b.manager, existing.manager);
    u.setIfChanged("program_dates", b.programDates, existing.programDates);
    u.setIfChangedRef("agent", b.agent, existing.agent);
    u.setIfChangedRef("agent_contract", b.agentContract, existing.agentContract);
    u.setIfChangedRef("referrer", b.referrer, existing.referrer);
    u.setIfChanged("name", b.name, existing.name);
    u.setIfChanged("birth_certificate", b.birthCertificate.toString(), existing.birthCertificate.toString());
    u.setIfChanged("date_of_birth", b.dob, existing.dob);
    u.setIfChanged("sex", b.sex, existing.sex);
    u.setIfChanged("size_height", b.clothSizes.height, existing.clothSizes.height);
    u.setIfChanged("size_chest", b.clothSizes.chest, existing.clothSizes.chest);
    u.setIfChanged("size_waist", b.clothSizes.waist, existing.clothSizes.waist);
    u.setIfChanged("size_foot", b.clothSizes.foot, existing.clothSizes.foot);
    u.setIfChanged("player_number", b.playerNumber, existing.playerNumber);
    u.setIfChanged("parent_name", b.parentName, existing.parentName);
    u.setIfChanged("parent_sex", b.parentSex, existing.parentSex);
    u.setIfChanged("phone", b.phone, existing.phone);
    u.setIfChanged("email", b.email, existing.email);
    u.setIfChanged("reg_address", b.regAddress, existing.regAddress);
    u.setIfChanged("parent_passport_number", b.parentPassport.number, existing.parentPassport.number);
    u.setIfChangedLocalDate("parent_passport_issue_date", b.parentPassport.issueDate, existing.parentPassport.issueDate);
    u.setIfChanged("parent_passport_issued_by", b.parentPassport.issuedBy, existing.parentPassport.issuedBy);
    u.setIfChanged("parent_passport_subdivision_number",
        b.parentPassport.subdivisionNumber, existing.parentPassport.subdivisionNumber);
    u.setIfChanged("prepayment_due_date", b.prepaymentDue, existing.prepaymentDue);
    u.setIfChanged("prepayment_date", b.prepaymentDate, existing.prepaymentDate);
    u.setIfChanged("payment_due_date", b.paymentDue, existing.paymentDue);
    u.setIfChanged("payment_date", b.paymentDate, existing.paymentDate);
    u.setIfChanged("cost", b.cost, existing.cost);
    u.setIfChanged("curr", b.curr, existing.curr);
    u.setIfChanged("total_cost", b.totalCost, existing.totalCost);
    u.setIfChanged("cashless", b.cashless, existing.cashless);
    u.setIfChanged("comment", b.comment, existing.comment);
    u.condition("id", existing.id);
    u.update();

    // Services are reconciled against the stored list. New ones are inserted under this booking's
    // id, matching ones are updated, and the rest are deleted.
    Ops<Booking.Service> ops = splitToOps(b.services, existing.services);
    insertServices(ops.toInsert, b.id, c);
    updateServices(ops.toUpdate, existing.services, c);
    delete(ops.toDelete, "camp_program_booking_services", c);

    // Recounts run after the booking row is written, so the new state is counted. A move recounts
    // both the new and the old dates: one gains a seat and the other loses it.
    if (cancelled || reactivated) updateBookedInDates(b.programDates, c);
    if (reassigned) {
      updateBookedInDates(b.programDates, c);
      updateBookedInDates(existing.programDates, c);
    }

    // Runs after the booking and its services are written. updateComment receives the comment
    // stored before this update.
    OrderCreator oc = new OrderCreator(b, c);
    oc.updateCustomer();
    oc.updateTourist();
    oc.updateComment(existing.comment);

    notifyBookingChanged(c);

    return b.id;
  }

  /**
   * For each incoming service whose id matches a stored one, the changed program service and cost
   * are queued under that id. Incoming services with no stored match are skipped here. All queued
   * changes go out in one update call.
   */
  private void updateServices(List<Booking.Service> services,
                              List<Booking.Service> existing,
                              Conn c) throws SQLException {
    SqlUpdate u = new SqlUpdate("camp_program_booking_services", c);
    services.forEach(s -> {
      existing.stream().filter(e -> e.id() == s.id).findFirst().ifPresent(e -> {
        u.setIfChanged("program_service", s.programService, e.programService);
        u.setIfChanged("cost", s.cost, e.cost);
        u.condition("id", s.id);
        u.addBatch();
      });
    });
    u.update();
  }

  /**
   * Free places are the quota minus the non-cancelled bookings, and at least one must remain.
   * Example: quota 20 with 19 booked gives 1, which is true; with 20 booked it gives 0, which is
   * false. In update the booking being checked is not counted: when reactivated it is still stored
   * as cancelled, and when moved it is stored on other dates.
   */
  public boolean hasAvailablePlace(CampProgram.Dates dates, Conn c) throws SQLException {
    int booked = booked(dates, c);

    SqlSelect q = new SqlSelect("camp_program_dates", c);
    q.select("quota");
    q.condition("id", dates);
    int quota = q.getInt("quota");
    return quota - booked > 0;
  }

  /**
   * Dates that are not saved (id 0) return 0 without a query.
   */
  public int booked(CampProgram.Dates dates, Conn c) throws SQLException {
    if (dates.id == 0) return 0;

    SqlSelect q = new SqlSelect("camp_program_bookings", c);
    q.select(Aggregate.COUNT, "id");
    q.condition("program_dates", dates);
    q.not("state", Booking.State.Cancelled);
    return q.getInt("id");
  }

  /**
   * Counts booked services on this program service, skipping those whose booking is cancelled. A
   * service with id 0 gives 0 without a query.
   */
  public int booked(CampProgram.Service programService, Conn c) throws SQLException {
    if (programService.id == 0) return 0;

    SqlSelect q = new SqlSelect("camp_program_booking_services", c);
    q.select(Aggregate.COUNT, "id");
    q.condition("program_service", programService);
    q.not("booking.state", Booking.State.Cancelled);
    return q.getInt("id");
  }

  /**
   * True when a non-cancelled booking with exactly this name already exists on these dates.
   */
  public boolean checkExists(String name, CampProgram.Dates dates, Conn c) throws SQLException {
    SqlSelect q = new SqlSelect("camp_program_bookings", c);
    q.select("id");
    q.condition("program_dates", dates);
    q.condition("name", name);
    q.not("state", Booking.State.Cancelled);
    return q.notEmpty();
  }

  /**
   * Sets only the state and the cancel time, by id. Unlike update, it does not recount the booked
   * seats of the dates and does not post the change event.
   */
  public void cancel(int id, Conn c) throws SQLException {
    SqlUpdate u = new SqlUpdate("camp_program_bookings", c);
    u.set("cancelled", Datetime.now());
    u.set("state", Booking.State.Cancelled);
    u.updateWithId(id);
  }

}
