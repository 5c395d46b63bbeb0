/*
 * Builds the values for an order SMS as a map from the template field names to the data of an
 * OrderSummary. Optional values become keys only when they are present. Departure, nights and visa
 * due date are likewise added only when they exist.
 */
package order;

import bl.calc.EmbeddedFunctionCalculator;

import com.google.common.collect.Maps;

import java.util.Map;

import order.model.OrderSummary;

public class OrderSmsSupport {

  public static Map<String, Object> orderSmsDatasource(OrderSummary os) {
    Map<String, Object> datasource = Maps.newHashMap();
    datasource.put("НомерЗаявки", os.number());
    datasource.put("Страны", os.country);
    datasource.put("КоличествоТуристов", os.touristCount);
    os.date.ifPresent(date -> {
      datasource.put("ДатаЗаявки", date);
    });
    os.tourStart.ifPresent(tourStart -> {
      datasource.put("НачалоТура", tourStart);
    });
    os.tourEnd.ifPresent(tourEnd -> {
      datasource.put("КонецТура", tourEnd);
    });
    // If there is a departure but no date, the date key holds null, and dayOfWeek is called with
    // null.
    os.departure().ifPresent(dep -> {
      datasource.put("Вылет.Дата", dep.date.orElse(null));
      datasource.put("Вылет.ДеньНедели", EmbeddedFunctionCalculator.dayOfWeek(dep.date.orElse(null)));
      datasource.put("Вылет.Время", dep.time);
      datasource.put("Вылет.Рейс", dep.flightNumber);
      datasource.put("Вылет.Авиакомпания", dep.airline);
      datasource.put("Вылет.Аэропорт", dep.airport);
      datasource.put("Вылет.Терминал", dep.terminal);
    });
    // A night count of zero or less leaves the key out instead of storing 0.
    int nights = os.nights();
    if (nights > 0) {
      datasource.put("Ночи", nights);
    }
    os.paymentDate.ifPresent(pd -> {
      datasource.put("ДатаОплаты", pd);
    });
    // The key appears only when there is a visa and that visa has a delivery due date.
    os.visa.flatMap(v -> v.deliveryDueDate).ifPresent(dd -> {
      datasource.put("ДатаПредоставленияДокументовНаВизу", dd);
    });
    return datasource;
  }

}
