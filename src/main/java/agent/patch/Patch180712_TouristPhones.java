/*
 * Fills normalized_phone for tourists that have a phone but no normalized value. It keeps only the
 * digits of each phone, cut to at most 15 characters, and writes them in one batched update
 * without a changelog.
 */
package agent.patch;

import com.google.common.base.CharMatcher;

import common.base.util.StringUtils;
import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.Map;

import patch.Patch;

import util.sql.SqlUpdate;

/**
 * Сохраняет нормализованные цифровые телефоны в туристах
 */
public class Patch180712_TouristPhones extends Patch {

  @Override
  public void run() throws SQLException {
    normalizeTouristPhones(conn);
  }

  private void normalizeTouristPhones(Conn conn) throws SQLException {
    log("Normalizing tourist phones...");

    SqlSelect table = new SqlSelect("tourists", conn);
    table.select("id");
    table.select("phone");
    table.not("phone", "");
    table.condition("normalized_phone", "");

    Map<Integer, String> phonesMap = table.getIntToString();
    SqlUpdate update = new SqlUpdate("tourists", conn).disableChangelog();

    phonesMap.forEach((id, phone) -> {
      // Example: "+7 (912) 345-67-89" keeps the digits 79123456789, which is eleven characters and
      // under the limit, so it is stored whole.
      update.set("normalized_phone", StringUtils.limit(CharMatcher.DIGIT.retainFrom(phone),
          15));
      update.condition("id", id.intValue());
      update.addBatch();
    });

    update.update();
    log("Normalized %d tourist phones", update.affected());
  }
}
