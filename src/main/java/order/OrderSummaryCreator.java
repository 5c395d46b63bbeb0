/*
 * Turns an order Document and its nested tables into an OrderSummary. create reads the simple
 * fields directly and hands hotels, flights, trains, visa, excursion tour and payment date to
 * helpers. Every helper except the payment-date one goes through gatherPackageServices. That
 * method picks the package-service rows of one type across all of the order's services and sorts
 * them, so the first row of each type is the dated one with the earliest date.
 */
package order;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;

import common.base.date.Datetime;
import common.date.Date;

import document.model.Document;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import order.model.OrderSummary;
import order.pack.VisaState;
import order.service.OrderServiceType;

public class OrderSummaryCreator {

  public OrderSummary create(Document or, int paidPercent, String orderPaidString, Optional<String> camp) {
    Datetime inputDatetime = or.getDatetime("input_datetime");
    // A missing input datetime gives a creation time of 0.
    long ctime = inputDatetime != null ? inputDatetime.getTime() : 0;
    TravelerOrderState state = TravelerOrderState.getById(or.getInt("state"));
    Optional<LocalDate> tourStart = or.getDate("from_date").map(Date::toLocalDate);
    Optional<LocalDate> tourEnd = or.getDate("until_date").map(Date::toLocalDate);
    String country = or.getString("countries");
    List<OrderSummary.Hotel> hotels = getHotels(or);
    List<OrderSummary.Flight> flights = getFlights(or);
    List<OrderSummary.Train> trains = getTrains(or);
    Optional<OrderSummary.Visa> visa = getVisa(or);
    Optional<String> excursionTour = getExcursionTour(or);
    Optional<LocalDate> paymentDate = getPaymentDate(or);
    Optional<LocalDate> date = or.getDate("date").map(Date::toLocalDate);
    // The tourist count is the number of rows in the tourists table.
    int touristCount = or.getTable("traveler_order_tourists").size();
    String number = or.getString("number");
    return new OrderSummary(or.getId(), number, date, ctime, state,
        paidPercent, orderPaidString, paymentDate, tourStart, tourEnd, country,
        touristCount, hotels, flights, trains, visa, excursionTour, camp);
  }



  /**
   * Takes the earliest payment date over all packages of all services; for dates 10 March and 2
   * March the result is 2 March, and with none it is empty.
   */
  private Optional<LocalDate> getPaymentDate(Document or) {
    Date paymentDate = null;
    for (Document sb: or.getTable("traveler_order_services")) {
      for (Document packet: sb.getTable("traveler_order_package")) {
        Optional<Date> date = packet.getDate("payment_date");
        if (date.isPresent() && (paymentDate == null || date.get().compareTo(paymentDate) < 0)) {
          paymentDate = date.get();
        }
      }
    }
    return Optional.ofNullable(paymentDate).map(Date::toLocalDate);
  }



  private List<OrderSummary.Hotel> getHotels(Document or) {
    List<OrderSummary.Hotel> hotels = Lists.newArrayList();
    for (Document service: gatherPackageServices(OrderServiceType.Hotel, or)) {
      String hotel = service.getString("name");
      Optional<String> location = Optional.empty();
      // The location is the first non-empty location name among the hotel's rows; if all are
      // empty, the location stays empty.
      for (Document place: service.getTable("traveler_order_package_hotels")) {
        String city = place.getString("location.name");
        if (!city.isEmpty()) {
          location = Optional.of(city);
          break;
        }
      }
      hotels.add(new OrderSummary.Hotel(service.getId(), location, hotel));
    }
    return new ArrayList<>(hotels);
  }



  /**
   * Each flight row gives one Flight, with date and name taken from the service and the other
   * values from the row; a service with no flight rows adds nothing.
   */
  private List<OrderSummary.Flight> getFlights(Document or) {
    List<OrderSummary.Flight> flights = Lists.newArrayList();
    for (Document service: gatherPackageServices(OrderServiceType.Flight, or)) {
      for (Document f: service.getTable("traveler_order_package_flights")) {
        flights.add(new OrderSummary.Flight(
            service.getId(), service.getDate("date").map(Date::toLocalDate),
            f.getString("departure"), f.getString("flight_number"), service.getString("name"),
            f.getString("airline.name"), f.getString("departure_airport"), f.getString("departure_airport_terminal")));
      }
    }
    return flights;
  }



  /**
   * A train's route is simply the service document's name.
   */
  private List<OrderSummary.Train> getTrains(Document or) {
    return gatherPackageServices(OrderServiceType.Train, or).stream()
        .map(d -> new OrderSummary.Train(d.getId(), d.getName()))
        .collect(Collectors.toList());
  }



  private Optional<OrderSummary.Visa> getVisa(Document or) {
    List<OrderSummary.Visa> visas = Lists.newArrayList();
    for (Document service: gatherPackageServices(OrderServiceType.Visa, or)) {
      for (Document visa: service.getTable("traveler_order_package_visas")) {
        VisaState state = VisaState.of(visa.getInt("state"));
        Optional<LocalDate> dueDate = visa.getDate("delivery_date").map(Date::toLocalDate);
        visas.add(new OrderSummary.Visa(state, dueDate));
      }
    }
    // All visa rows are collected, and the smallest one by Visa's natural ordering is returned;
    // with no rows the result is empty.
    return visas.stream().sorted().findFirst();
  }



  private List<Document> gatherPackageServices(OrderServiceType serviceType, Document or) {
    List<Document> flights = Lists.newArrayList();
    for (Document se: or.getTable("traveler_order_services")) {
      for (Document f: se.getTable("traveler_order_package_services")) {
        if (f.getInt("type") == serviceType.getId()) {
          flights.add(f);
        }
      }
    }
    // Dated rows come first, then earlier dates, then fewer nights; for rows (no date, 3 nights),
    // (5 May, 2), (1 May, 7) the order is 1 May, 5 May, then the undated one.
    flights.sort((o1, o2) -> {
      // The placeholder date only replaces missing dates so that compare receives a value;
      // presence has already been compared, so two undated rows tie here and fall through to
      // nights.
      Date minDate = Date.of(1, 1, 2100);
      Optional<Date> dateOpt1, dateOpt2;
      dateOpt1 = o1.getDate("date");
      dateOpt2 = o2.getDate("date");
      return ComparisonChain.start()
          .compareTrueFirst(dateOpt1.isPresent(), dateOpt2.isPresent())
          .compare(dateOpt1.orElse(minDate), dateOpt2.orElse(minDate))
          .compare(o1.getInt("nights"), o2.getInt("nights"))
          .result();
    });
    return flights;
  }



  /**
   * The excursion tour is the name of the first excursion service in the sorted order.
   */
  private Optional<String> getExcursionTour(Document or) {
    return gatherPackageServices(OrderServiceType.ExcursionTour, or).stream()
        .map(d -> d.getString("name"))
        .findFirst();
  }

}
