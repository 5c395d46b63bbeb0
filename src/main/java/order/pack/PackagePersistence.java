/*
 * Moves a travel package's order-service data between its document tree and the Swing editing
 * fields and PackageService objects. restore fills the package-level fields and builds one
 * PackageService per row of "traveler_order_package_services", recording each service's row in
 * packageServiceDocuments; flush writes everything back, reusing recorded rows, creating rows for
 * services that have none and deleting rows of services marked removed. syncTourists reconciles
 * each service's tourist rows through that same field map, so a service must first be mapped by
 * restore or flush. Exchange rates, package properties and billing data are handled by smaller
 * restore/flush pairs, and the order's property table is served to every OrderPropertySync created
 * here.
 */
package order.pack;

import beans.LookupField;
import beans.combobox.DBComboBox;
import beans.field.CurrencyField;
import beans.field.DateField;
import beans.field.TextField;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import common.base.StreamUtils;
import common.base.util.EnumUtils;
import common.date.OptDate;
import common.db.Conn;
import common.swing.component.MyCheckbox;
import common.swing.component.MyLabel;
import beans.field.NumberField;
import common.swing.component.field.TimeField;
import common.swing.component.field.date.InlineDateField;

import document.model.Document;
import document.model.DocumentList;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import order.CountryProvider;
import order.PackageState;
import order.model.BilledOrder;
import order.property.OrderPropertySync;
import order.service.OrderServiceType;
import order.service.ServiceType;

import tourism.model.Country;
import tourism.model.LegalEntityBase;

import util.BooleanHolder;
import util.StringHolder;

public class PackagePersistence implements OrderPropertySync.PropertyTableProvider {
  /**
   * Handed to every PackageService constructor in createPackageService.
   */
  private final Conn conn;
  /**
   * The whole order document: source of the tourist rows, the property table and the billing
   * fields, separate from the package's own service document.
   */
  protected final Document order;
  /**
   * The package's order-service document that the restore methods read; flush writes to the
   * document passed to it instead.
   */
  protected final Document service;
  private final TouristSync touristSync;
  /**
   * Maps each on-screen service to the row it was restored from, so later writes and tourist syncs
   * land in that same row.
   */
  protected Map<PackageService, Document> packageServiceDocuments = Maps.newHashMap();
  /**
   * Created on the first removal and null until then; flush deletes the rows of the services
   * listed here.
   */
  private List<PackageService> removedServices;

  public PackagePersistence(Document packageService, Document order, Conn conn, TouristSync touristSync) {
    this.conn = conn;
    this.order = order;
    this.service = packageService;
    this.touristSync = touristSync;
  }

  /**
   * Used for services the user adds: besides building the service it initialises the property
   * editor with row id 0, where restore passes the id of the stored row.
   */
  public PackageService createNewPackageService(OrderServiceType type, CountryProvider packageCountryProvider,
                                                Supplier<Optional<Country>> cityProvider) {
    PackageService s = createPackageService(type, packageCountryProvider, cityProvider);
    new OrderPropertySync(s.getPropertyEditor(), this).initPackageService(service.getId(), 0);
    return s;
  }

  /**
   * Eight service types get a dedicated subclass; any other type falls back to a plain
   * PackageService carrying that type. Only hotels receive the city provider and only flights the
   * package country provider.
   */
  public PackageService createPackageService(OrderServiceType type, CountryProvider packageCountryProvider, Supplier<Optional<Country>> cityProvider) {
    PackageService s;
    switch (type) {
      case Flight:
        s = new FlightService(conn, packageCountryProvider);
        break;
      case Bus:
        s = new BusService(conn);
        break;
      case Train:
        s = new TrainService(conn);
        break;
      case Hotel:
        s = new HotelService(conn, cityProvider);
        break;
      case Visa:
        s = new VisaService(conn);
        break;
      case Transfer:
        s = new TransferService(conn);
        break;
      case Insurance:
        s = new InsuranceService(conn);
        break;
      case ExcursionTour:
        s = new ExcursionTourService(conn);
        break;
      default:
        s = new PackageService(type, conn);
        break;
    }
    return s;
  }

  /**
   * Duplicates are kept, so a service removed twice needs two unremove calls before flush stops
   * deleting its row.
   */
  public void removePackageService(PackageService service) {
    if (removedServices == null) {
      removedServices = Lists.newArrayList();
    }
    removedServices.add(service);
  }

  /**
   * Takes one occurrence of the service off the pending-removal list, so flush keeps its row.
   */
  public void unremovePackageService(PackageService service) {
    removedServices.remove(service);
  }

  /**
   * Fills the package-level fields from the service document, then rebuilds the services in row
   * order, mapping each to its row and initialising its properties. The package row is read before
   * the loop because flight restoration depends on the detailedFlight value it sets.
   */
  public List<PackageService> restore(LookupField supplierBox,
                                      TextField confirmationNumberEdit,
                                      DateField confirmationDateEdit,
                                      TextField spoNumberEdit,
                                      CurrencyField prepaymentEdit,
                                      DBComboBox prepaymentCurrencyBox,
                                      InlineDateField prepaymentDateEdit,
                                      DateField paymentDateEdit,
                                      BooleanHolder detailedFlight,
                                      StringHolder onlineOrderHolder,
                                      InlineDateField supplierPrepaymentDateEdit,
                                      InlineDateField supplierPaymentDateEdit,
                                      NumberField supplierPrepaymentPercentEdit,
                                      CountryProvider packageCountryProvider,
                                      Supplier<Optional<Country>> cityProvider,
                                      MyCheckbox advanceBookingCheckbox,
                                      MyLabel advanceBookingLabel,
                                      DateField advanceBookingDueDateEdit,
                                      TimeField advanceBookingDueTimeEdit) {
    List<PackageService> services = Lists.newArrayList();

    supplierBox.setID(service.getInt("supplier"));
    supplierPrepaymentDateEdit.setDate(service.getJavaDate("supplier_prepayment_date"));
    supplierPaymentDateEdit.setDate(service.getJavaDate("supplier_payment_date"));
    supplierPrepaymentPercentEdit.setInt(service.getInt("supplier_prepayment_percent"));
    // The due date and time fields are shown only for advance bookings, but their stored values
    // are loaded either way, so toggling the checkbox reveals them.
    boolean advanceBooking = service.getBoolean("advance_booking");
    advanceBookingCheckbox.setSelected(advanceBooking);
    advanceBookingLabel.setVisible(advanceBooking);
    advanceBookingDueDateEdit.setVisible(advanceBooking);
    advanceBookingDueDateEdit.setJavaDate(service.getJavaDate("advance_booking_due_date"));
    advanceBookingDueTimeEdit.setVisible(advanceBooking);
    advanceBookingDueTimeEdit.setTime(service.getString("advance_booking_due_time"));

    // Only the first package row is read; when there is none, the confirmation, prepayment and
    // payment fields and both holders keep whatever they held before.
    DocumentList travelerPackageTable = service.getTable("traveler_order_package");
    if (travelerPackageTable.size() > 0) {
      Document data = travelerPackageTable.getDocument(0);

      confirmationNumberEdit.setText(data.getString("confirmation_number"));
      confirmationDateEdit.setJavaDate(data.getJavaDate("confirmation_date"));
      spoNumberEdit.setText(data.getString("spo_number"));

      prepaymentEdit.setValue(data.getBigDecimal("prepayment"));
      prepaymentCurrencyBox.setID(data.getInt("prepayment_curr"));
      prepaymentDateEdit.setDate(data.getJavaDate("prepayment_date"));
      paymentDateEdit.setJavaDate(data.getJavaDate("payment_date"));
      detailedFlight.setValue(data.getBoolean("detailed_flight"));
      onlineOrderHolder.setValue(data.getString("online_order_url"));
    }

    for (Document doc : service.getTable("traveler_order_package_services")) {
      Date date = doc.getJavaDate("date");
      int nights = doc.getInt("nights");
      // A row with no date of its own takes the package's from_date, so a restored service always
      // shows a start date when the package has one.
      if (date == null) {
        date = service.getJavaDate("from_date");
      }
      // The stored type id picks the subclass, which the instanceof chain below relies on to
      // choose the matching detail restorer.
      PackageService s = createPackageService(OrderServiceType.get(doc.getInt("type")), packageCountryProvider, cityProvider);
      s.setRestored(true);
      s.name.setText(doc.getString("name"));
      // Moving the caret to the start keeps the beginning of a long name visible in the field.
      s.name.setCaretPosition(0);
      s.setDate(date);
      s.setNights(nights);
      s.setCostId(doc.getInt("package_service_cost"));
      // Tourists are restored before the type-specific detail for every type.
      restoreTourists(doc, s);
      if (s instanceof HotelService) {
        restoreHotelService(doc, (HotelService) s);
      } else if (s instanceof FlightService) {
        // The detailed-flight flag comes from the package row read above, not from the service
        // row.
        restoreFlightService(doc, (FlightService) s, detailedFlight.getValue());
      } else if (s instanceof BusService) {
        restoreBusService(doc, (BusService) s);
      } else if (s instanceof TrainService) {
        restoreTrainService(doc, (TrainService) s);
      } else if (s instanceof VisaService) {
        restoreVisaService(doc, (VisaService) s);
      } else if (s instanceof TransferService) {
        restoreTransferService(doc, (TransferService) s);
      } else if (s instanceof InsuranceService) {
        restoreInsuranceService(doc, (InsuranceService) s);
      } else if (s instanceof ExcursionTourService) {
        restoreExcursionTourService(doc, (ExcursionTourService) s);
      }
      // The stored row's id ties the property editor to this row's existing properties, unlike
      // createNewPackageService which passes 0.
      new OrderPropertySync(s.getPropertyEditor(), this).initPackageService(service.getId(), doc.getId());
      // Recording the row lets flush write the service back into the same document instead of
      // adding a new one.
      packageServiceDocuments.put(s, doc);
      services.add(s);
    }
    return services;
  }

  public PackageState restoreState() {
    // Turns the stored state id into a PackageState, passing PackageState.Undefined as the
    // fallback value.
    return EnumUtils.getById(service.getInt("state"), PackageState.values(), PackageState.Undefined);
  }

  /**
   * Every order tourist is registered with touristSync and offered to the service, while only
   * those matched by one of the service's tourist rows count as its travellers. The check is
   * nested, so each order tourist is compared with every service tourist row, and a tourist
   * matched by two rows is added twice.
   */
  private void restoreTourists(Document doc, PackageService service) {
    // The bus test uses ServiceType rather than OrderServiceType; only bus services collect seats.
    boolean bus = ServiceType.getById(doc.getInt("type")) == ServiceType.Bus;
    List<Tourist> orderTourists = Lists.newArrayList();
    List<Tourist> serviceTourists = Lists.newArrayList();
    // Non-bus services get an immutable empty list, which is safe only because seats are added
    // solely when bus is true.
    List<Seat> seats = bus ? Lists.<Seat>newArrayList() : Collections.<Seat>emptyList();

    for (Document orderTouristDoc : order.getTable("traveler_order_tourists")) {
      Tourist tourist = touristSync.add(orderTouristDoc);
      orderTourists.add(tourist);
      for (Document serviceTouristDoc : doc.getTable("traveler_order_package_service_tourists")) {
        findMatchingPackageServiceTourist(tourist, orderTouristDoc, serviceTouristDoc).ifPresent(t -> {
          serviceTourists.add(t);
          if (bus) {
            String seat = serviceTouristDoc.getString("seat");
            seats.add(new Seat(t, seat));
          }
        });
      }
    }
    service.setTourists(serviceTourists, orderTourists, seats);
  }

  /**
   * A service tourist row links to an order tourist in one of two ways. A non-zero order_tourist
   * is compared with the order tourist row's id; zero means the link is held as an attached
   * document, whose "tourist" field is compared instead. Example: order_tourist 0 with an attached
   * row whose tourist is 42 matches the order tourist row whose tourist is 42.
   */
  private Optional<Tourist> findMatchingPackageServiceTourist(Tourist tourist, Document orderTouristDoc,
                                                              Document serviceTouristDoc) {
    Optional<Tourist> result = Optional.empty();
    int orderTouristId = serviceTouristDoc.getInt("order_tourist");
    if (orderTouristId == 0) {
      if (serviceTouristDoc.hasParam("order_tourist")) {
        Document param = (Document) serviceTouristDoc.getParam("order_tourist");
        int orderTouristTouristId = param.getInt("tourist");
        int serviceTouristTouristId = orderTouristDoc.getInt("tourist");
        if (serviceTouristTouristId == orderTouristTouristId) {
          result = Optional.of(tourist);
        }
      }
    } else if (orderTouristId == orderTouristDoc.getId()) {
      result = Optional.of(tourist);
    }
    return result;
  }

  /**
   * Each typed detail table holds at most one row per service; only the first is read, and when it
   * is missing the service keeps its defaults. The other detail restorers below follow the same
   * rule.
   */
  private void restoreFlightService(Document doc, FlightService service, boolean detailedFlight) {
    if (doc.getTable("traveler_order_package_flights").size() > 0) {
      Document flightDoc = doc.getTable("traveler_order_package_flights").getDocument(0);
      service.restore(
          flightDoc.getInt("class"),
          flightDoc.getString("flight_number"),
          flightDoc.getInt("airline"),
          flightDoc.getString("departure"),
          flightDoc.getString("arrival"),
          flightDoc.getString("departure_airport"),
          flightDoc.getString("departure_airport_terminal"),
          flightDoc.getString("arrival_airport"),
          flightDoc.getString("arrival_airport_terminal"),
          detailedFlight);
    }
  }

  private void restoreBusService(Document doc, BusService service) {
    if (doc.getTable("traveler_order_package_buses").size() > 0) {
      Document busDoc = doc.getTable("traveler_order_package_buses").getDocument(0);
      int busClass = busDoc.getInt("class");
      String busNumber = busDoc.getString("bus_number");
      int busOperator = busDoc.getInt("bus_operator");
      service.restore(busDoc.getInt("origin_city"),
          busDoc.getInt("destination_city"),
          busClass, busNumber,
          busOperator,
          busDoc.getString("departure"),
          busDoc.getString("arrival"),
          busDoc.getInt("origin_station"),
          busDoc.getInt("destination_station"));
    }
  }

  private void restoreTrainService(Document doc, TrainService service) {
    if (doc.getTable("traveler_order_package_trains").size() > 0) {
      Document trainDoc = doc.getTable("traveler_order_package_trains").getDocument(0);
      service.trainClass.setID(trainDoc.getInt("class"));
      service.departure.setTime(trainDoc.getString("departure"));
      service.arrival.setTime(trainDoc.getString("arrival"));
    }
  }

  private void restoreHotelService(Document doc, HotelService service) {
    if (doc.getTable("traveler_order_package_hotels").size() > 0) {
      Document hotelDoc = doc.getTable("traveler_order_package_hotels").getDocument(0);
      service.restore(hotelDoc.getInt("meal_plan"),
          hotelDoc.getInt("location"),
          hotelDoc.getString("accommodation"),
          hotelDoc.getString("address"));
    }
  }

  private void restoreVisaService(Document doc, VisaService service) {
    if (doc.getTable("traveler_order_package_visas").size() > 0) {
      Document visaDoc = doc.getTable("traveler_order_package_visas").getDocument(0);
      service.deliveryDate.setDate(visaDoc.getJavaDate("delivery_date"));
      // Each of the three recognised states ticks its own checkbox; any other state leaves all
      // three unticked.
      VisaState state = VisaState.of(visaDoc.getInt("state"));
      if (state == VisaState.Taken) {
        service.taken.setSelected(true);
      } else if (state == VisaState.Delivered) {
        service.delivered.setSelected(true);
      } else if (state == VisaState.Issued) {
        service.issued.setSelected(true);
      }
    }
  }

  private void restoreExcursionTourService(Document doc, ExcursionTourService service) {
    if (doc.getTable("traveler_order_package_excursion_tours").size() > 0) {
      Document excursionDoc = doc.getTable("traveler_order_package_excursion_tours").getDocument(0);
      String program = excursionDoc.getString("program");
      String programContinued = excursionDoc.getString("program_continued");
      // The program is stored across two columns by updateExcursionTourDocument, so the tail is
      // appended back to rebuild the full text.
      if (!programContinued.isEmpty()) {
        program += programContinued;
      }
      service.restore(program);
    }
  }

  private void restoreTransferService(Document doc, TransferService service) {
    if (doc.getTable("traveler_order_package_transfers").size() > 0) {
      int type = doc.getTable("traveler_order_package_transfers").getDocument(0).getInt("type");
      // Type 0 is what updateTransferDocument stores when nothing is selected, so it is skipped
      // instead of looked up.
      if (type > 0) {
        service.restore(TransferTypes.getById(type));
      }
    }
  }

  private void restoreInsuranceService(Document doc, InsuranceService service) {
    if (doc.getTable("traveler_order_package_insurances").size() > 0) {
      Document insuranceDoc = doc.getTable("traveler_order_package_insurances").getDocument(0);
      int insuranceId = insuranceDoc.getInt("type");
      int partnerId = insuranceDoc.getInt("insurer");
      // Both ids are 0 only when nothing was selected at flush time; in that case the service
      // keeps its defaults.
      if (insuranceId > 0 || partnerId > 0) {
        service.restore(insuranceId, partnerId);
      }
    }
  }

  /**
   * Writes the package fields, every listed service and its properties into orderService, then
   * deletes rows of removed services. The map parameter shadows the field of the same name, so
   * rows are looked up and recorded in the caller's map, while syncTourists and
   * getPackageServiceDocument read the field.
   */
  public void flush(Collection<PackageService> services,
                    LookupField supplierBox,
                    PackageState state,
                    TextField confirmationNumberEdit, DateField confirmationDateEdit, TextField spoNumberEdit,
                    MyCheckbox advanceBookingCheckbox, DateField advanceBookingDueDateEdit, TimeField advanceBookingDueTimeEdit,
                    CurrencyField prepaymentEdit, DBComboBox prepaymentCurrencyBox, InlineDateField prepaymentDateEdit, DateField paymentDateEdit,
                    BooleanHolder detailedFlight, StringHolder onlineOrderHolder,
                    InlineDateField supplierPrepaymentDateEdit,
                    InlineDateField supplierPaymentDateEdit,
                    NumberField supplierPrepaymentPercentEdit,
                    boolean detailPackageServiceCost,
                    Document orderService, Map<PackageService, Document> packageServiceDocuments) {
    orderService.setValue("supplier", supplierBox.getID());
    orderService.setValue("state", state);
    orderService.setValue("detail_package_service_cost", detailPackageServiceCost);
    orderService.setValue("supplier_prepayment_date", supplierPrepaymentDateEdit.getDate());
    orderService.setValue("supplier_prepayment_percent", supplierPrepaymentPercentEdit.getInt());
    orderService.setValue("supplier_payment_date", supplierPaymentDateEdit.getDate());
    boolean advanceBooking = advanceBookingCheckbox.isSelected();
    orderService.setValue("advance_booking", advanceBooking);
    // With advance booking off, the due date is written as null and the time as "", so values left
    // in the hidden fields are not saved.
    orderService.setValue("advance_booking_due_date", advanceBooking ? advanceBookingDueDateEdit.getDate() : null);
    orderService.setValue("advance_booking_due_time", advanceBooking ? advanceBookingDueTimeEdit.getText() : "");

    DocumentList travelerPackageTable = orderService.getTable("traveler_order_package");
    Document travelerPackage;
    // A package without a package row gets one created, so the writes below always have a target.
    if (travelerPackageTable.size() > 0) {
      travelerPackage = travelerPackageTable.getDocument(0);
    } else {
      travelerPackage = new Document("traveler_order_package");
      travelerPackageTable.add(travelerPackage);
    }

    // Only the confirmation number is trimmed; the SPO number is stored as typed.
    travelerPackage.setValue("confirmation_number", confirmationNumberEdit.getText().trim());
    travelerPackage.setValue("confirmation_date", confirmationDateEdit.getDate());
    travelerPackage.setValue("spo_number", spoNumberEdit.getText());
    travelerPackage.setValue("prepayment", prepaymentEdit.getValue());
    travelerPackage.setValue("prepayment_curr", prepaymentCurrencyBox.getID());
    travelerPackage.setValue("prepayment_date", prepaymentDateEdit.getDate());
    travelerPackage.setValue("payment_date", paymentDateEdit.getDate());
    travelerPackage.setValue("detailed_flight", detailedFlight.getValue());
    travelerPackage.setValue("online_order_url", onlineOrderHolder.getValue());

    // Counted once before the loop, because updateDocument needs the total to decide each
    // transfer's nights.
    int transferCount = getTransferCount(services);

    for (PackageService s : services) {
      Document serviceDoc;
      // A service with no recorded row gets a new row under orderService, recorded so the next
      // flush updates it instead of adding another.
      if (packageServiceDocuments.containsKey(s)) {
        serviceDoc = packageServiceDocuments.get(s);
      } else {
        serviceDoc = new Document("traveler_order_package_services");
        orderService.add(serviceDoc);
        packageServiceDocuments.put(s, serviceDoc);
      }
      updateDocument(s, serviceDoc, transferCount, detailedFlight.getValue());
      // Properties are synced after the row's fields are written, using a dimension that names
      // both the order service and this row.
      OrderPropertySync.Dim dim = new OrderPropertySync.Dim(orderService, serviceDoc);
      new OrderPropertySync(s.getPropertyEditor(), this).sync(dim);
    }

    // Removal runs after the writes, so a service both listed and removed is written and then
    // deleted. Removed services that never got a row are skipped.
    if (removedServices != null) {
      for (PackageService s : removedServices) {
        if (packageServiceDocuments.containsKey(s)) {
          orderService.getTable("traveler_order_package_services").remove(packageServiceDocuments.get(s));
        }
      }
    }
  }

  /**
   * Returns null for a service that restore or flush has not mapped into this object's field.
   */
  public Document getPackageServiceDocument(PackageService service) {
    return packageServiceDocuments.get(service);
  }

  /**
   * Reconciles each service's tourist rows with its current travellers, using the row recorded in
   * this object's map.
   */
  public void syncTourists(Collection<PackageService> services) {
    for (PackageService service : services) {
      syncTourists(service, packageServiceDocuments.get(service), service.getServiceTourists());
    }
  }

  private int getTransferCount(Collection<PackageService> services) {
    int result = 0;
    for (PackageService service : services) {
      if (service.type == OrderServiceType.Transfer) {
        result++;
      }
    }
    return result;
  }

  /**
   * Writes the columns shared by all types, then hands off to the type-specific writer. Nights are
   * stored as 0 for a flight when detailed flights are on, and for every transfer when the package
   * has more than one. Example: two transfers of 3 nights each are both saved with 0; a single
   * transfer keeps 3. Quantity is the number of travellers on the service.
   */
  private void updateDocument(PackageService packageService, Document packageServiceDoc, int transferCount, boolean detailedFlight) {
    int nights = packageService.getNights();
    if ((packageService.type == OrderServiceType.Flight && detailedFlight) ||
        (packageService.type == OrderServiceType.Transfer && transferCount > 1)) {
      nights = 0;
    }
    packageServiceDoc.setValue("type", packageService.type.id);
    packageServiceDoc.setValue("name", packageService.getNameValue());
    packageServiceDoc.setValue("date", packageService.getDate());
    packageServiceDoc.setValue("nights", nights);
    packageServiceDoc.setValue("quantity", packageService.getServiceTourists().size());
    if (packageService instanceof HotelService) {
      updateHotelDocument((HotelService) packageService, packageServiceDoc);
    } else if (packageService instanceof FlightService) {
      updateFlightDocument((FlightService) packageService, packageServiceDoc);
    } else if (packageService instanceof BusService) {
      updateBusDocument((BusService) packageService, packageServiceDoc);
    } else if (packageService instanceof TrainService) {
      updateTrainDocument((TrainService) packageService, packageServiceDoc);
    } else if (packageService instanceof VisaService) {
      updateVisaDocument((VisaService) packageService, packageServiceDoc);
    } else if (packageService instanceof TransferService) {
      updateTransferDocument((TransferService) packageService, packageServiceDoc);
    } else if (packageService instanceof InsuranceService) {
      updateInsuranceDocument((InsuranceService) packageService, packageServiceDoc);
    } else if (packageService instanceof ExcursionTourService) {
      updateExcursionTourDocument((ExcursionTourService) packageService, packageServiceDoc);
    }
  }

  /**
   * The order matters: rows of departed tourists are removed first, seats on the remaining rows
   * are then updated, and rows for newly added tourists come last, so a row is never updated and
   * then deleted in the same pass.
   */
  private void syncTourists(PackageService service, Document document, Collection<Tourist> tourists) {
    Map<Tourist, Document> orderTouristDocs = getServiceTourists(tourists);
    removePackageServiceTourists(document, orderTouristDocs.values());
    updatePackageServiceTourists(service, document, orderTouristDocs);
    addPackageServiceTourists(service, document, orderTouristDocs);
  }

  /**
   * Tourists for whom touristSync returns no order tourist row are left out, which makes
   * removePackageServiceTourists delete their service rows.
   */
  private Map<Tourist, Document> getServiceTourists(Collection<Tourist> tourists) {
    Map<Tourist, Document> result = Maps.newHashMap();
    for (Tourist tourist : tourists) {
      Document doc = touristSync.getOrderTourist(tourist);
      if (doc != null) {
        result.put(tourist, doc);
      }
    }
    return result;
  }

  private Optional<Seat> findSeat(Tourist tourist, List<Seat> seats) {
    // Matches by reference, so only the exact Tourist object from getServiceTourists finds its
    // seat.
    return StreamUtils.find(seats, s -> s.tourist == tourist);
  }

  /**
   * Ids are gathered before adding, so rows added in this pass are not checked against. An order
   * tourist gets a new row when it is unsaved or no existing row points to its id; the seat is the
   * tourist's seat or "" when it has none.
   */
  private void addPackageServiceTourists(PackageService service, Document document, Map<Tourist, Document> orderTouristDocs) {
    List<Seat> seats = service.getSeats();
    DocumentList packageServiceTourists = document.getTable("traveler_order_package_service_tourists");
    Collection<Integer> ids = Lists.newArrayList();
    for (Document data : packageServiceTourists) {
      ids.add(data.getInt("order_tourist"));
    }

    for (Map.Entry<Tourist, Document> entry : orderTouristDocs.entrySet()) {
      Tourist tourist = entry.getKey();
      Document orderTouristDoc = entry.getValue();

      if (orderTouristDoc.isNew() || !ids.contains(orderTouristDoc.getId())) {
        Document data = new Document("traveler_order_package_service_tourists");
        data.setValue("order_tourist", orderTouristDoc.getId());
        data.setValue("seat", (Object) findSeat(tourist, seats).map(Seat::seat).orElse(""));
        packageServiceTourists.add(data);
      }
    }
  }

  /**
   * Only services with seats, in practice buses, are touched. For each saved order tourist with a
   * seat, the first row pointing to its id gets that seat; unsaved tourists are handled by
   * addPackageServiceTourists.
   */
  private void updatePackageServiceTourists(PackageService service, Document document, Map<Tourist, Document> orderTouristDocs) {
    List<Seat> seats = service.getSeats();

    if (seats.isEmpty()) {
      return;
    }

    DocumentList packageServiceTourists = document.getTable("traveler_order_package_service_tourists");
    for (Map.Entry<Tourist, Document> entry : orderTouristDocs.entrySet()) {
      Tourist tourist = entry.getKey();
      Document orderTouristDoc = entry.getValue();

      if (!orderTouristDoc.isNew()) {
        Optional<Seat> seatOptional = findSeat(tourist, seats);
        if (seatOptional.isPresent()) {
          for (Document packageServiceTourist : packageServiceTourists) {
            if (packageServiceTourist.getInt("order_tourist") == orderTouristDoc.getId()) {
              packageServiceTourist.setValue("seat", seatOptional.get().seat());
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Ids of 0 or less are left out of the keep set, so any row holding such an id is deleted here;
   * addPackageServiceTourists then adds a row for each unsaved order tourist. Rows are collected
   * first and removed together afterwards, so the table is not changed while it is being iterated.
   */
  private void removePackageServiceTourists(Document document, Collection<Document> orderTouristDocs) {
    DocumentList packageServiceTourists = document.getTable("traveler_order_package_service_tourists");
    Set<Integer> touristIds = Sets.newHashSet();
    for (Document orderTouristDoc : orderTouristDocs) {
      int id = orderTouristDoc.getId();
      if (id > 0) {
        touristIds.add(id);
      }
    }

    Collection<Document> removedDocuments = Lists.newArrayList();
    for (Document packageServiceTourist : packageServiceTourists) {
      if (!touristIds.contains(packageServiceTourist.getInt("order_tourist"))) {
        removedDocuments.add(packageServiceTourist);
      }
    }
    if (removedDocuments.size() > 0) {
      packageServiceTourists.removeAll(removedDocuments);
    }
  }

  /**
   * Departure and arrival times are trimmed; the airline name is written alongside its id, or as
   * "" when no airline is selected.
   */
  private void updateFlightDocument(FlightService s, Document packageServiceDoc) {
    Document flight = syncServiceDocument("traveler_order_package_flights", packageServiceDoc);
    flight.setValue("class", s.flightClass.getID());
    flight.setValue("flight_number", s.flightNumber.text());
    flight.setValue("airline", s.airline.getID());
    flight.setValue("departure", s.departure.getText().trim());
    flight.setValue("departure_airport", s.departureAirport.text());
    flight.setValue("departure_airport_terminal", s.departureTerminal.text());
    flight.setValue("arrival", s.arrival.getText().trim());
    flight.setValue("arrival_airport", s.arrivalAirport.text());
    flight.setValue("arrival_airport_terminal", s.arrivalTerminal.text());
    flight.setPathValue("airline.name", s.airline.isSelected() ? s.airline.getText() : "");
  }

  private void updateBusDocument(BusService s, Document packageServiceDoc) {
    // City ids come from getID while station, class and operator come from selectedId, matching
    // the restore order in restoreBusService.
    Document bus = syncServiceDocument("traveler_order_package_buses", packageServiceDoc);
    bus.setValue("origin_city", s.originCity.getID());
    bus.setValue("origin_station", s.originStation.selectedId());
    bus.setValue("destination_city", s.destinationCity.getID());
    bus.setValue("destination_station", s.destinationStation.selectedId());
    bus.setValue("class", s.busClass.selectedId());
    bus.setValue("bus_number", s.busNumber.text());
    bus.setValue("bus_operator", s.busOperator.selectedId());
    bus.setValue("departure", s.departure.getText().trim());
    bus.setValue("arrival", s.arrival.getText().trim());
  }

  private void updateTrainDocument(TrainService s, Document packageServiceDoc) {
    Document train = syncServiceDocument("traveler_order_package_trains", packageServiceDoc);
    train.setValue("class", s.trainClass.getID());
    train.setValue("departure", s.departure.getText().trim());
    train.setValue("arrival", s.arrival.getText().trim());
  }

  private void updateVisaDocument(VisaService s, Document packageServiceDoc) {
    Document visa = syncServiceDocument("traveler_order_package_visas", packageServiceDoc);
    visa.setValue("delivery_date", s.deliveryDate.getDate());
    // The state written here is the one restoreVisaService maps back to the taken, delivered or
    // issued checkbox.
    visa.setValue("state", s.getState());
  }

  private void updateHotelDocument(HotelService s, Document packageServiceDoc) {
    Document hotel = syncServiceDocument("traveler_order_package_hotels", packageServiceDoc);
    hotel.setValue("meal_plan", s.mealPlan.getID());
    hotel.setValue("accommodation", s.accommodation.text());
    hotel.setValue("address", s.address.text());
    hotel.setValue("location", s.location.getID());
    // The location name is stored next to its id, and blanked when the location field is empty.
    hotel.setPathValue("location.name", s.location.isFilled() ? s.location.getText() : "");
  }

  private void updateTransferDocument(TransferService s, Document packageServiceDoc) {
    Document transfer = syncServiceDocument("traveler_order_package_transfers", packageServiceDoc);
    // With nothing selected, 0 is stored, which restoreTransferService treats as no type.
    if (s.type.getSelected() != null) {
      transfer.setValue("type", s.type.getSelected().getId());
    } else {
      transfer.setValue("type", 0);
    }
  }

  private void updateInsuranceDocument(InsuranceService s, Document packageServiceDoc) {
    Document insurance = syncServiceDocument("traveler_order_package_insurances", packageServiceDoc);
    // Type and insurer are stored independently, each as 0 when unselected, so
    // restoreInsuranceService restores if either is set.
    if (s.type.getSelected() != null) {
      insurance.setValue("type", s.type.getSelected().getId());
    } else {
      insurance.setValue("type", 0);
    }
    if (s.insurer.getSelected() != null) {
      insurance.setValue("insurer", s.insurer.getSelected().getId());
    } else {
      insurance.setValue("insurer", 0);
    }
  }

  private void updateExcursionTourDocument(ExcursionTourService s, Document packageServiceDoc) {
    Document doc = syncServiceDocument("traveler_order_package_excursion_tours", packageServiceDoc);
    String program = s.getProgram();
    // Programs longer than 8000 characters are split across two columns
    if (program.length() <= 8000) {
      doc.setValue("program", program);
      doc.setValue("program_continued", (String) null);
    } else {
      doc.setValue("program", program.substring(0, 8000));
      doc.setValue("program_continued", program.substring(8000));
    }
  }

  /**
   * Returns the first row of the named detail table under the service row, creating and attaching
   * one when the table is empty, so each service keeps at most one detail row per type.
   */
  private Document syncServiceDocument(String tableName, Document packageServiceDocument) {
    Document result;
    if (packageServiceDocument.getTable(tableName).size() > 0) {
      result = packageServiceDocument.getTable(tableName).getDocument(0);
    } else {
      result = new Document(tableName);
      packageServiceDocument.add(result);
    }
    return result;
  }

  /**
   * Keeps at most one rate row per currency named by the two fields and deletes all other stored
   * rates. The rows are copied into an immutable list first, so deleting from the table afterwards
   * does not disturb the loop. When two stored rows share a currency, the map holds only the later
   * one, so the earlier one is deleted.
   */
  public void flushExchangeRates(CurrencyField firstExchangeRate, CurrencyField secondExchangeRate, Document orderService) {
    Map<Integer, Document> rateByCurrency = Maps.newHashMapWithExpectedSize(2);
    DocumentList table = orderService.getTable("traveler_order_supplier_rates");
    List<Document> rates = ImmutableList.copyOf(table.getDocuments());
    for (Document rateDoc : rates) {
      rateByCurrency.put(rateDoc.getInt("curr"), rateDoc);
    }

    Set<Document> rateDocsToKeep = Sets.newHashSetWithExpectedSize(2);
    updateExchangeRate(firstExchangeRate, rateByCurrency, rateDocsToKeep, orderService);
    // Rows created by either call are not in the copied list, so the deletion loop below never
    // removes them.
    updateExchangeRate(secondExchangeRate, rateByCurrency, rateDocsToKeep, orderService);

    for (Document rate : rates) {
      if (!rateDocsToKeep.contains(rate)) {
        table.remove(rate);
      }
    }
  }

  /**
   * The currency id travels in the field's name as a decimal string, set by restoreExchangeRates;
   * an empty or null name means no currency and the field is ignored. Example: name "3" updates
   * the stored row for currency 3, or adds one with curr 3, and writes the field's value as its
   * rate.
   */
  private void updateExchangeRate(CurrencyField exchangeField, Map<Integer, Document> rateByCurrency, Set<Document> rateDocsToKeep, Document orderService) {
    if (exchangeField.getName() != null && !"".equals(exchangeField.getName())) {
      // A name that is not a plain integer makes parseInt throw NumberFormatException out of
      // flushExchangeRates.
      int currencyId = Integer.parseInt(exchangeField.getName());

      Document exchangeRateDocument;
      if (rateByCurrency.containsKey(currencyId)) {
        exchangeRateDocument = rateByCurrency.get(currencyId);
        rateDocsToKeep.add(exchangeRateDocument);
      } else {
        exchangeRateDocument = new Document("traveler_order_supplier_rates");
        exchangeRateDocument.setValue("curr", currencyId);
        orderService.add(exchangeRateDocument);
      }
      exchangeRateDocument.setValue("rate", exchangeField.getValue());
    }
  }

  /**
   * Only the first two rate rows are read, in table order; each field gets the row's currency id
   * as its name, which flushExchangeRates parses back.
   */
  public void restoreExchangeRates(CurrencyField firstExchangeRate, CurrencyField secondExchangeRate) {
    DocumentList table = service.getTable("traveler_order_supplier_rates");
    if (table.size() > 0) {
      Document rateDoc = table.getDocument(0);
      firstExchangeRate.setName(String.valueOf(rateDoc.getInt("curr")));
      firstExchangeRate.setValue(rateDoc.getCurrency("rate"));

      if (table.size() > 1) {
        rateDoc = table.getDocument(1);
        secondExchangeRate.setName(String.valueOf(rateDoc.getInt("curr")));
        secondExchangeRate.setValue(rateDoc.getCurrency("rate"));
      }
    }
  }

  @Override
  public DocumentList getPropertyTable() {
    return order.getTable("traveler_order_properties");
  }

  public void syncProperties(OrderPropertySync sync) {
    // Syncs package-level properties through a dimension naming only the service document, unlike
    // the per-service syncs in flush.
    sync.sync(new OrderPropertySync.Dim(service));
  }

  public void restoreProperties(OrderPropertySync sync) {
    sync.initPackage(service.getId());
  }

  public int getOrderServiceId() {
    return service.getId();
  }

  /**
   * Builds billing data from the order document: an empty order number falls back to the order's
   * id, and the tourist name is taken from the first tourist row, or "" when there are none, with
   * the count covering all tourist rows.
   */
  public BilledOrder getBilledOrder(String bankAccount, OptDate paymentDate) {
    String number = order.getString("number");
    OptDate date = order.getOptDate("date");
    String countries = order.getString("countries");
    OptDate fromDate = order.getOptDate("from_date");
    OptDate untilDate = order.getOptDate("until_date");
    if (number.isEmpty()) {
      number = String.valueOf(order.getId());
    }
    LegalEntityBase legalEntity = new LegalEntityBase(order.getInt("legal_entity"), order.getString("legal_entity.name"), "");
    String tourist = "";
    int touristCount = order.getTable("traveler_order_tourists").size();
    if (touristCount > 0) {
      tourist = order.getTable("traveler_order_tourists").getDocument(0).getString("tourist.name");
    }
    BilledOrder.Info info = new BilledOrder.Info(fromDate, untilDate, countries, tourist, touristCount, bankAccount, paymentDate);
    return new BilledOrder(order.getId(), number, date, legalEntity, info);
  }
}
