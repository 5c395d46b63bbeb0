/*
 * Reads package rows that have a non-empty confirmation number and whose related order still has
 * an empty one. It then batches updates of traveler_order.confirmation_number from that
 * id-to-number map and logs the updated count. Nothing is written when no rows match.
 */
package agent.patch;

import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.Map;

import patch.Patch;

import util.sql.SqlUpdate;

/**
 * Заполняет номер подтверждения в путевках, скопировав его из услуг
 */
public class Patch180624_ConfirmationNumber extends Patch {

  @Override
  public void run() throws SQLException {

    SqlSelect sqlServices = new SqlSelect("traveler_order_package", conn);
    sqlServices.select("id");
    sqlServices.select("confirmation_number");
    sqlServices.not("confirmation_number", "");
    // The dotted path filters on the order reached through the package's service, so orders that
    // already have a number are excluded.
    sqlServices.condition("service.traveler_order.confirmation_number", "");
    Map<Integer, String> serviceToNumber = sqlServices.getIntToString();

    if (!serviceToNumber.isEmpty()) {
      SqlUpdate update = new SqlUpdate("traveler_order", conn);
      for (Map.Entry<Integer, String> entry : serviceToNumber.entrySet()) {
        int serviceId = entry.getKey();
        update.set("confirmation_number", entry.getValue());
        update.condition("id", serviceId);
        update.addBatch();
      }
      log("Duplicated %d confirmation numbers", update.update());
    }
  }
}
