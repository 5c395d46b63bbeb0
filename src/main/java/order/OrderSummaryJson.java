/*
 * Converts an OrderSummary to a JSON object and back, with nested hotels, flights, trains and visa
 * each handled by its own helper. Both directions use the same field names. State values are
 * stored by their numeric id and turned back into enums on reading. fromJson gives nothing unless
 * both "id" and "state" are present, and a list missing from the JSON is read as an empty list.
 */
package order;

import common.base.json.JsonBuilder;
import common.base.json.JsonObj;
import common.base.json.JsonSerializer;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import order.model.OrderSummary;
import order.pack.VisaState;

import util.Util;

public class OrderSummaryJson implements JsonSerializer<OrderSummary> {

  @Override
  public Optional<OrderSummary> fromJson(JsonObj json) {
    // Only "id" and "state" are checked; the other fields are read as they are.
    if (json.containsFields("id", "state")) {
      int id = json.getInt("id");
      String number = json.getString("number");
      Optional<LocalDate> date = json.getLocalDate("date");
      int paidPercent = json.getInt("paidPercent");
      String paidString = json.getString("paidString");
      long ctime = json.getLong("ctime");
      TravelerOrderState state = TravelerOrderState.getById(json.getInt("state"));
      Optional<LocalDate> tourStart = json.getLocalDate("tourStart");
      Optional<LocalDate> tourEnd = json.getLocalDate("tourEnd");
      String country = json.getString("country");
      int touristCount = json.getInt("touristCount");
      // These defaults stay in place when a list key is absent, so the summary never gets a null
      // list here.
      List<OrderSummary.Hotel> hotels = Collections.emptyList();
      List<OrderSummary.Flight> flights = Collections.emptyList();
      List<OrderSummary.Train> trains = Collections.emptyList();
      if (json.has("hotels")) {
        hotels = json.getObjectList("hotels").stream()
            .map(hotel -> new OrderSummary.Hotel(
                hotel.getInt("id"), Util.optStr(hotel.getString("location")), hotel.getString("hotel")))
            .collect(Collectors.toList());
      }
      if (json.has("flights")) {
        flights = json.getObjectList("flights").stream()
            .map(flight -> new OrderSummary.Flight(
                flight.getInt("id"), flight.getLocalDate("date"), flight.getString("time"),
                flight.getString("flightNumber"), flight.getString("route"),
                flight.getString("airline"), flight.getString("departureAirport"),
                flight.getString("departureTerminal")))
            .collect(Collectors.toList());
      }
      if (json.has("trains")) {
        trains = json.getObjectList("trains").stream()
            .map(train -> new OrderSummary.Train(train.getInt("id"), train.getString("route")))
            .collect(Collectors.toList());
      }

      // A visa is built only when a "visa" object exists; its state is read back by id through
      // VisaState.of.
      Optional<OrderSummary.Visa> visa = json.getObjectOpt("visa")
          .map(i -> new OrderSummary.Visa(VisaState.of(i.getInt("state")), i.getLocalDate("deliveryDueDate")));
      Optional<String> excursionTour = json.getStringOpt("excursionTour");
      Optional<String> camp = json.getStringOpt("camp");
      Optional<LocalDate> paymentDate = json.getLocalDate("paymentDate");

      // The argument order must match the OrderSummary constructor, which OrderSummaryCreator
      // calls with the same sequence.
      return Optional.of(new OrderSummary(id, number, date, ctime, state, paidPercent, paidString, paymentDate, tourStart, tourEnd, country,
          touristCount, hotels, flights, trains, visa, excursionTour, camp));
    }
    return Optional.empty();
  }



  @Override
  public JsonBuilder toJson(OrderSummary o) {
    JsonBuilder json = new JsonBuilder();
    json.field("id", o.id);
    json.field("number", o.number);
    json.fieldLocalDate("date", o.date);
    json.field("ctime", o.ctime);
    // The state is written as its id, which fromJson turns back with TravelerOrderState.getById.
    json.field("state", o.state.getId());
    json.field("paidPercent", o.paidPercent);
    json.field("paidString", o.paidString);
    json.fieldLocalDate("paymentDate", o.paymentDate);
    json.fieldLocalDate("tourStart", o.tourStart);
    json.fieldLocalDate("tourEnd", o.tourEnd);
    json.field("country", o.country);
    json.field("touristCount", o.touristCount);
    // The three lists are always written, even when empty, so a round trip keeps them as lists.
    json.field("hotels", o.hotels.stream().map(this::serializeHotel).collect(Collectors.toList()));
    json.field("flights", o.flights.stream().map(this::serializeFlight).collect(Collectors.toList()));
    json.field("trains", o.trains.stream().map(this::serializeTrain).collect(Collectors.toList()));
    // The visa goes through fieldOpt, which pairs with getObjectOpt in fromJson.
    json.fieldOpt("visa", o.visa.map(this::serializeVisa));
    json.fieldOptStr("excursionTour", o.excursionTour);
    json.fieldOptStr("camp", o.camp);
    return json;
  }



  private JsonBuilder serializeFlight(OrderSummary.Flight f) {
    JsonBuilder json = new JsonBuilder();
    json.field("id", f.id);
    json.fieldLocalDate("date", f.date);
    json.field("time", f.time);
    json.field("flightNumber", f.flightNumber);
    json.field("route", f.route);
    json.field("airline", f.airline);
    json.field("departureAirport", f.airport);
    json.field("departureTerminal", f.terminal);
    return json;
  }



  private JsonBuilder serializeTrain(OrderSummary.Train t) {
    JsonBuilder json = new JsonBuilder();
    json.field("id", t.id);
    json.field("route", t.route);
    return json;
  }



  private JsonBuilder serializeHotel(OrderSummary.Hotel h) {
    JsonBuilder json = new JsonBuilder();
    json.field("id", h.id);
    // The location is written with fieldOptStr, and fromJson reads it back through Util.optStr.
    json.fieldOptStr("location", h.location);
    json.field("hotel", h.hotel);
    return json;
  }



  private JsonBuilder serializeVisa(OrderSummary.Visa visa) {
    JsonBuilder json = new JsonBuilder();
    json.field("state", visa.state.getId());
    json.fieldLocalDate("deliveryDueDate", visa.deliveryDueDate);
    return json;
  }

}
