/*
 * Fills the hotels and locations text of orders where both are empty, using their package hotel
 * rows. Rows arrive sorted by order and then by package date, so a single pass collects names per
 * order into comma-separated strings. A batched update is queued whenever the order id changes,
 * plus one for the last order after the loop.
 */
package agent.patch;

import common.db.SqlSelect;

import java.sql.SQLException;

import patch.Patch;

import util.sql.SqlUpdate;

/**
 * Заполняет hotels и locations в путевках по услугам
 */
public class Patch201020_Order_Locations_Hotels extends Patch {

  @Override
  public void run() throws SQLException {

    int lastOrderId = 0;
    String hotels = "";
    String locations = "";

    SqlUpdate update = new SqlUpdate("traveler_order", conn);
    SqlSelect select = new SqlSelect("traveler_order_package_hotels", conn);
    select.select("package_service.service.traveler_order").as("order_id");
    select.select("package_service.name");
    select.select("location.name");
    select.condition("package_service.service.traveler_order.hotels", "");
    select.condition("package_service.service.traveler_order.locations", "");
    select.orderBy("package_service.service.traveler_order");
    select.orderBy("package_service.date");

    while(select.next()) {
      int orderId = select.getInt("order_id");
      String hotel = select.getString("package_service.name").trim();
      String location = select.getString("location.name").trim();

      // A change of order flushes the collected names. A lastOrderId of 0 means nothing is
      // pending, which also covers the very first row.
      if (orderId != lastOrderId && lastOrderId != 0) {
        // сохраняем изменения
        addUpdate(lastOrderId, hotels, locations, update);
        lastOrderId = 0;
        hotels = "";
        locations = "";
      }

      if (hotel.isEmpty() && location.isEmpty()) {
        // данных нет - пропускаем
        continue;
      }

      // Only rows carrying a hotel or a location set lastOrderId, so an order with no names is
      // never queued.
      lastOrderId = orderId;
      hotels = join(hotels, hotel);
      locations = join(locations, location);
    }

    addUpdate(lastOrderId, hotels, locations, update);
    log("Set hotels and locations in %d orders", update.update());
  }

  private String join(String target, String name) {
    if (target.isEmpty()) {
      return name;
    }
    if (name.isEmpty()) {
      return target;
    }
    // Skips a name already contained in target, ignoring case. For example, join("Sea View, Park",
    // "park") returns the target unchanged, while join("Sea View", "Park") gives "Sea View, Park".
    return target.toLowerCase().contains(name.toLowerCase()) ? target : target + ", " + name;
  }

  private void addUpdate(int orderId, String hotels, String locations, SqlUpdate update) {
    if ((hotels.isEmpty() && locations.isEmpty()) || orderId == 0) {
      return;
    }
    update.set("hotels", hotels);
    update.set("locations", locations);
    update.condition("id", orderId);
    update.addBatch();
  }

  private static class Update {
    public Update(int orderId, String location, String hotel) {
      this.orderId = orderId;
      this.location = location;
      this.hotel = hotel;
    }

    public final int orderId;

    public final String location;

    public final String hotel;
  }
}
