/*
 * Builds a nested document tree for a confirmed traveler order from a camp program booking, first
 * finding or inserting the parent customer row and the child tourist row through the connection.
 * create() makes one order-tourist document that every extra package service refers to. The
 * package and its services go under an order-service document. The main cost and one cost per
 * booked service point at that order-service document, and all of them end up under the top-level
 * order document. The update methods instead edit the customer, tourist or comment of an order
 * already linked to the booking id, and return at once when that id is 0.
 */
package zendatro;

import agent.order.TouristPassportType;

import base.model.Location;

import bl.BL;

import common.base.Currency;
import common.base.Money;
import common.base.date.DateUtils;
import common.base.date.Datetime;
import common.date.OptDate;
import common.date.OptDateTime;
import common.db.Conn;
import common.db.SqlSelect;

import core.AppCore;

import customer.CustomerDao;
import customer.corporate.model.CorporateCustomerContract;
import customer.dao.CustomerStateDao;
import customer.model.BaseCustomer;
import customer.model.Customer;
import customer.model.CustomerIntrinsicState;
import customer.model.CustomerState;
import customer.model.CustomerSummary;
import customer.model.Passport;

import zendatro.model.Booking;
import zendatro.model.CampProgram;
import zendatro.model.CampService;

import document.model.Document;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import order.PackageState;
import order.TravelerOrderState;
import order.dao.TouristDao;
import order.model.OrderTemplate;
import order.model.Referrer;
import order.model.Tourist;
import order.service.OrderServiceType;

import tourism.model.Country;
import tourism.model.PersonType;

import util.Util;
import util.sql.SqlUpdate;

public class OrderCreator {
  private final Booking booking;
  private final Conn conn;

  public OrderCreator(Booking booking, Conn conn) {
    this.booking = booking;
    this.conn = conn;
  }

  /**
   * The customer and tourist rows are written before any document is built so their ids exist.
   * touristDoc must come before extraPackServices because each service document holds it as a
   * param. packDoc must come before the cost documents because every cost is tied to it. The order
   * then holds, in this sequence, the tourist, the country, the package service, the main cost and
   * one cost per extra service.
   */
  public Document create() throws SQLException {
    int customer = createCustomer(booking, conn);
    Document touristDoc = orderTourist(createTourist(booking, conn));
    List<Document> servicesDocs = extraPackServices(touristDoc);
    Document packDoc = orderService(pack(), servicesDocs);
    Document costDoc = cost(((CampProgram) booking.program).name, booking.cost, booking.program.curr, booking.program.netCost, true, packDoc);
    List<Document> costExtraDocs = surcharges(packDoc);
    Document order = order(customer);
    order.add(touristDoc);
    order.add(orderCountry());
    order.add(packDoc);
    order.add(costDoc);
    order.addAll(costExtraDocs);
    return order;
  }

  /**
   * Yields one cost per booked service, in the program currency. Because applyCommission is false,
   * agent commission never lowers these surcharges.
   */
  private List<Document> surcharges(Document packDoc) {
    return booking.services.stream().map(s -> s.programService)
        .map(ps -> cost(((CampService) ps.service).name, ps.cost, booking.program.curr, ps.netCost, false, packDoc))
        .collect(Collectors.toList());
  }

  /**
   * Yields one package service per booked service, named after its camp service and tied to the
   * same order tourist. Both this and surcharges stream booking.services, so the two lists come
   * out in the same order.
   */
  private List<Document> extraPackServices(Document touristDoc) {
    return booking.services.stream().map(s -> s.programService).map(ps -> packService(((CampService) ps.service).name, touristDoc)).collect(Collectors.toList());
  }

  /**
   * The tourist id is the direct value. The path values add name, birth certificate as passport,
   * date of birth and the child person-type abbreviation.
   */
  public Document orderTourist(int tourist) {
    Document doc = new Document("traveler_order_tourists");
    doc.setValue("tourist", tourist);
    doc.setPathValue("tourist.name", booking.name);
    doc.setPathValue("tourist.passport", booking.birthCertificate);
    doc.setPathValue("tourist.date_of_birth", booking.dob);
    doc.setPathValue("tourist.person_type.name", PersonType.Child.abbr);
    return doc;
  }

  public Document orderCountry() {
    Document doc = new Document("traveler_order_countries");
    doc.setValue("country", ((Country) booking.program.camp.country).id);
    return doc;
  }

  public Document pack() {
    Document doc = new Document("traveler_order_package");
    doc.setValue("prepayment_date", booking.prepaymentDue);
    doc.setValue("payment_date", booking.paymentDue);
    return doc;
  }

  /**
   * The order tourist is attached as a document param, not as an id value.
   */
  public Document packServiceTourist(Document orderTourist) {
    Document doc = new Document("traveler_order_package_service_tourists");
    doc.setParam("order_tourist", orderTourist);
    return doc;
  }

  public Document packService(String name, Document orderTourist) {
    Document doc = new Document("traveler_order_package_services");
    doc.setValue("type", OrderServiceType.OtherService);
    doc.setValue("date", booking.programDates.from);
    // Nights is not stored on the booking; it is taken from subtracting the program start date
    // from its end date.
    doc.setValue("nights", booking.programDates.until.subtract(booking.programDates.from));
    doc.setValue("name", name);
    doc.setValue("quantity", 1);
    doc.add(packServiceTourist(orderTourist));
    return doc;
  }

  /**
   * Marks the service as a confirmed package with supplier fixed at 1 and the current user as
   * author. The pack details and every per-service document become its children.
   */
  public Document orderService(Document packDoc, List<Document> servicesDocs) {
    Document doc = new Document("traveler_order_services");
    doc.setParam("cloned");
    doc.setValue("input_datetime", Datetime.now());
    doc.setValue("author", BL.self().getUserId());
    doc.setValue("type", OrderServiceType.Package);
    doc.setValue("state", PackageState.Confirmed);
    doc.setValue("supplier", 1);
    doc.add(packDoc);
    doc.addAll(servicesDocs);
    return doc;
  }

  /**
   * A discount exists only when the booking has an agent contract, its commission is non-zero and
   * applyCommission is true. total_cost is cost minus that discount; for example, a cost of 1000
   * with a discount of 100 gives 900. Without a discount, total_cost equals cost.
   */
  public Document cost(String desc, Money cost, Currency curr, Money netCost, boolean applyCommission, Document serviceDoc) {
    // agent commission is given as a discount, only where requested
    Optional<Money> discount = booking.agentContract.filter(c -> !(c.commission.isZero()) && applyCommission)
        .map(c -> cost.percent(c.commission));
    Document doc = new Document("traveler_order_costs");
    doc.setParam("service", serviceDoc);
    doc.setValue("description", desc);
    doc.setValue("cost", cost);
    doc.setValue("curr", curr);
    discount.ifPresent((Consumer<Money>) value -> doc.setValue("discount", value));
    doc.setValue("total_cost", cost.subtract(discount.orElse(Money.ZERO)));
    doc.setValue("net_cost", netCost);
    return doc;
  }

  /**
   * Each call gets a fresh guid, and the current user is both author and manager. With an agent,
   * the order names the corporate customer and its contract, using 0 when there is no contract,
   * and the customer id passed in is not set.
   */
  public Document order(int customer) {
    Document doc = new Document("traveler_order");
    doc.setValue("guid", Util.genGUID());
    doc.setValue("input_datetime", Datetime.now());
    doc.setValue("author", BL.self().getUserId());
    doc.setValue("manager", BL.self().getUserId());
    doc.setValue("state", TravelerOrderState.Confirmed);
    if (booking.agent.isPresent()) {
      doc.setValue("corporate_customer", booking.agent.get().id);
      doc.setValue("corporate_customer_contract", booking.agentContract.map(CorporateCustomerContract::getId).orElse(0));
    } else {
      doc.setValue("customer", customer);
    }
    // The referrer commission is computed on the full booking cost and recorded in the program
    // currency.
    booking.referrer.ifPresent((Consumer<Referrer>) value -> {
      Money commission = value.calcCommission(booking.cost);
      doc.setValue("referrer", value.id);
      doc.setValue("referrer_commission", commission);
      doc.setValue("referrer_commission_curr", booking.program.curr);
    });
    doc.setValue("from_date", booking.programDates.from);
    doc.setValue("until_date", booking.programDates.until);
    doc.setValue("countries", ((Country) booking.program.camp.country).name);
    doc.setValue("comment", booking.comment);
    doc.setValue("camp_program_booking", booking.id);
    // The contract template's id and path are written through the nested path under the booking
    // link, only when the program has a template.
    booking.program.contractTemplate.ifPresent((Consumer<OrderTemplate>) value -> {
      doc.setPathValue("camp_program_booking.program_dates.camp_program.contract_template", value.id);
      doc.setPathValue("camp_program_booking.program_dates.camp_program.contract_template.template", value.path);
    });
    return doc;
  }

  /**
   * Looks up an existing customer by parent name and passport number, where an empty number
   * matches rows holding an empty string. An id of 0 is taken as no match.
   */
  public int createCustomer(Booking booking, Conn conn) throws SQLException {
    SqlSelect select = new SqlSelect("customers", conn);
    select.select("id");
    select.condition("name", booking.parentName);
    if (booking.parentPassport.number.isEmpty()) {
      select.condition("national_passport_number", "");
    } else {
      select.condition("national_passport_number", booking.parentPassport.number);
    }
    int id = select.getInt("id");
    // Stores a new customer with confirmed state and the current user as creator. A fresh guid,
    // the passport and the registration address come from the booking, and other fields are left
    // empty or undefined. The id comes from the store call.
    if (id == 0) {
      CustomerState state = CustomerStateDao.getState(CustomerIntrinsicState.Confirmed, conn);
      BaseCustomer base = new BaseCustomer(0, booking.parentName, OptDate.noDate(), booking.parentSex, booking.phone,
          booking.email, "", state, CustomerState.NO_STATE, AppCore.currentUser(), false, false, 0, 0, false, OptDateTime.now(), OptDateTime.none());
      Customer customer = new Customer(base, Util.genGUID(), OptDate.noDate(), Optional.empty(), booking.parentPassport, "",
          Location.undefined(), "", booking.regAddress, "", Collections.emptyList(), Optional.empty(),
          Optional.empty(), Optional.empty(), CustomerSummary.empty());
      id = new CustomerDao().store(customer, conn);
    }
    return id;
  }

  /**
   * Finds the customer on the order whose camp_program_booking is this booking. It replaces name,
   * passport, phone, email and address, and does nothing if that customer cannot be loaded.
   */
  public void updateCustomer() throws SQLException {
    if (booking.id == 0) {
      return;
    }
    SqlSelect select = new SqlSelect("traveler_order", conn);
    select.select("customer");
    select.condition("camp_program_booking", booking.id);
    int customerIdInOrder = select.getInt("customer");
    CustomerDao customerDao = new CustomerDao();
    Optional<Customer> customerOpt = customerDao.load(customerIdInOrder, conn);
    if (customerOpt.isPresent()) {
      Customer c = customerOpt.get();
      Customer edited = c.update(booking.parentName, booking.parentPassport, booking.phone, booking.email, booking.regAddress);
      customerDao.update(edited, c, conn);
    }
  }

  /**
   * Reuses a tourist with the same name and date of birth. A null date is matched with an IS NULL
   * test instead of an equality condition.
   */
  public int createTourist(Booking booking, Conn conn) throws SQLException {
    SqlSelect select = new SqlSelect("tourists", conn);
    select.select("id");
    select.condition("name", booking.name);
    if (booking.dob == null) {
      select.isNull("date_of_birth");
    } else {
      select.condition("date_of_birth", booking.dob);
    }
    int id = select.getInt("id");
    // A new tourist is always inserted as a child whose passport is the birth certificate, of
    // passport type BirthCertificate.
    if (id == 0) {
      SqlUpdate update = new SqlUpdate("tourists", conn);
      update.set("guid", Util.genGUID());
      update.set("name", booking.name);
      update.set("date_of_birth", booking.dob);
      update.set("passport", booking.birthCertificate.toString());
      update.set("passport_type", TouristPassportType.BirthCertificate);
      update.set("person_type", PersonType.Child);
      update.set("sex", booking.sex);
      id = update.inserted();
    }
    return id;
  }

  /**
   * Edits the linked tourist only when exactly one tourist is found for the order of this booking.
   * Zero or several matches leave every row unchanged. The date of birth is converted to an
   * OptDate first.
   */
  public void updateTourist() throws SQLException {
    if (booking.id == 0) {
      return;
    }
    SqlSelect select = new SqlSelect("traveler_order_tourists", conn);
    select.select("tourist");
    select.condition("traveler_order.camp_program_booking", booking.id);
    List<Integer> tourists = select.getIntList("tourist");
    if (tourists.size() == 1) {
      int touristIdInOrder = tourists.get(0);
      TouristDao touristDao = new TouristDao();
      Optional<Tourist> touristOpt = touristDao.load(touristIdInOrder, conn);
      if (touristOpt.isPresent()) {
        Tourist t = touristOpt.get();
        Tourist edited = t.update(booking.name, OptDate.optDate(DateUtils.objToLocalDate(booking.dob)), new Passport(booking.birthCertificate.toString()), booking.sex);
        touristDao.update(edited, t, conn);
      }
    }
  }

  /**
   * Skips the write when the booking is unsaved or its comment already equals newComment.
   * Otherwise it sets the comment column on the order rows for this booking.
   */
  public void updateComment(String newComment) throws SQLException {
    if (booking.id == 0 || booking.comment.equals(newComment)) {
      return;
    }
    SqlUpdate update = new SqlUpdate("traveler_order", conn);
    update.set("comment", booking.comment);
    update.condition("camp_program_booking", booking.id);
    update.update();
  }
}
