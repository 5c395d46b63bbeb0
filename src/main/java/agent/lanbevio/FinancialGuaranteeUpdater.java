/*
 * Refreshes the stored financial guarantees of contractors from a federal register lookup, and
 * only when enough time has passed since the last update. run checks the timestamps in
 * configuration row 1 and marks an update as started. It then collects one register number per
 * contractor from lanbevio_financial_guarantees and hands the map to UpdateQueue. UpdateQueue
 * processes one contractor per run through Updater and reschedules itself on a Timer for the rest,
 * so lookups are spaced out. When the queue is empty, markUpdated records the finish time and
 * clears the started marker, which shouldUpdate reads so that runs do not overlap.
 */
package agent.lanbevio;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.base.date.Datetime;
import common.date.Date;
import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import util.Log;
import util.datetime.DateUtil;
import util.sql.SqlUpdate;

public class FinancialGuaranteeUpdater implements Runnable {

  @Override
  public void run() {
    // Keyed by contractor id, so a contractor with several matching rows keeps the number from the
    // last row in id order, because put overwrites the earlier ones.
    Map<Integer, String> numbers = Maps.newHashMap();
    Conn conn = Conn.create();
    try {
      if (shouldUpdate(conn)) {
        // Stamped before the queue starts, so another run during the allowed window sees an update
        // in progress and skips.
        markUpdateStarted(conn);
        SqlSelect select = new SqlSelect("lanbevio_financial_guarantees", conn);
        select.select("federal_register_number");
        select.select("contractor");
        select.orderBy("id");
        select.orderBy("contract_from_date");
        while (select.next()) {
          int contractorId = select.getInt("contractor");
          String number = select.getString("federal_register_number");
          // Only numbers with the fixed prefix and a positive contractor id are queued; all other
          // rows are ignored.
          if (number.startsWith("\u0420\u0422\u041e") && contractorId > 0) {
            numbers.put(contractorId, number);
          }
        }
        // The first entry is processed on this thread; later entries run on Timer threads after
        // this connection is closed, which is why Updater and markUpdated open their own
        // connections.
        new UpdateQueue(numbers).run();
      }
    } catch (SQLException ex) {
      Log.write(ex);
    } finally {
      Conn.close(conn);
    }
  }

  /**
   * All work happens in the constructor: it looks up the register, stores new guarantees and
   * recomputes the contractor's totals; the fields only record the inputs.
   */
  private static class Updater {

    public final int lanbevioId;
    public final String number;

    private Updater(int lanbevioId, String number) {
      this.lanbevioId = lanbevioId;
      this.number = number;
      try {
        // Only the digits of the number are sent, and only the first search is used, and only when
        // its result is OK; otherwise nothing is stored and the totals stay as they were.
        FederalRegister federalRegister = new FederalRegister(Touroperators.extractDigits(number));
        Collection<FederalRegisterSearch> searches = federalRegister.doInBackground();
        if (searches.iterator().hasNext()) {
          FederalRegisterSearch firstSearch = searches.iterator().next();
          if (firstSearch.getResult() == FederalRegisterSearch.Result.OK) {
            FederalRegisterData data = firstSearch.getData();
            Conn conn = Conn.create();
            try {
              for (FederalRegisterData.FinGuarantee guarantee : data.guarantees) {
                // A guarantee whose contract number is already stored for this contractor is
                // skipped, so repeated runs do not add duplicate rows.
                if (!findFinancialGuarantee(guarantee, lanbevioId, conn)) {
                  FederalRegister.insertFinancialGuarantee(number, guarantee, lanbevioId, null, conn);
                }
              }
              updateConsolidatedFields(lanbevioId, conn);
            } catch (SQLException ex) {
              Log.write(ex);
            } finally {
              Conn.close(conn);
            }
          }
        }
      } catch (Exception ex) {
        Log.write(ex);
      }
    }

    /**
     * Rebuilds providers and total from every stored guarantee of the contractor whose
     * contract_until_date is later than today; rows with no until date are left out. Example:
     * guarantees of 100 and 200, where the 200 one ended yesterday, consolidate to the 100 one
     * only.
     */
    private void updateConsolidatedFields(int contractorId, Conn conn) throws SQLException {
      Date today = Date.today();
      ArrayList<FederalRegister.ConsolidationValues> list = Lists.newArrayList();
      SqlSelect select = new SqlSelect("lanbevio_financial_guarantees", conn);
      select.select("contract_until_date");
      select.select("organization_name");
      select.select("amount");
      select.condition("contractor", contractorId);
      while (select.next()) {
        FederalRegister.ConsolidationValues values = new FederalRegister.ConsolidationValues(
            select.getString("organization_name"),
            select.getCurrency("amount").longValue()
        );
        select.getDateOpt("contract_until_date").filter(date -> date.laterThan(today))
            .ifPresent(date -> list.add(values));
      }
      FederalRegister.Consolidated consolidated = FederalRegister.consolidate(list);
      SqlUpdate update = new SqlUpdate("contractors", conn).disableChangelog();
      update.set("financial_guarantee_providers", consolidated.organizationNames);
      // The total goes to both the int column, narrowed by the cast, and the long column; the
      // catalog form prefers the long one.
      update.set("financial_guarantee_total", (int) consolidated.totalAmount);
      update.set("financial_guarantee_total_long", consolidated.totalAmount);
      update.condition("id", contractorId);
      update.update();
    }

    private boolean findFinancialGuarantee(FederalRegisterData.FinGuarantee guarantee, int contractorId, Conn conn)
        throws SQLException {
      SqlSelect select = new SqlSelect("lanbevio_financial_guarantees", conn);
      select.select("id");
      select.condition("contract_number", guarantee.contractNumber);
      select.condition("contractor", contractorId);
      return select.notEmpty();
    }
  }

  /**
   * Clears the started marker, so shouldUpdate no longer sees a run in progress and next waits on
   * the last-update time.
   */
  private static void markUpdated() {
    Conn conn = Conn.create();
    try {
      SqlUpdate update = new SqlUpdate("configuration", conn).disableChangelog();
      update.set("financial_guarantee_last_update", Datetime.now());
      update.setNull("financial_guarantee_update_started");
      update.condition("id", 1);
      update.update();
    } catch (SQLException ex) {
      Log.write(ex);
    } finally {
      Conn.close(conn);
    }
  }

  private static class UpdateQueue extends TimerTask {

    private final Map<Integer, String> numbers;

    private UpdateQueue(Map<Integer, String> numbers) {
      this.numbers = numbers;
    }

    @Override
    public void run() {
      Iterator<Map.Entry<Integer, String>> iterator = numbers.entrySet().iterator();
      // Takes one entry, processes it, copies the rest into a new map and either finishes or
      // schedules a new queue 60000 ms later. Example: with three contractors the first runs now,
      // the second a minute later, the third two minutes later, then markUpdated.
      if (iterator.hasNext()) {
        Map.Entry<Integer, String> nextEntry = iterator.next();
        int lanbevioId = nextEntry.getKey();
        String number = nextEntry.getValue();
        new Updater(lanbevioId, number);
        ImmutableMap.Builder<Integer, String> builder = ImmutableMap.builder();
        while (iterator.hasNext()) {
          builder.put(iterator.next());
        }
        Map<Integer, String> rest = builder.build();
        if (rest.isEmpty()) {
          markUpdated();
        } else {
          new Timer().schedule(new UpdateQueue(rest), 60000);
        }
      } else {
        // An empty map still records a finished update, so the next check waits the full interval.
        markUpdated();
      }
    }
  }

  /**
   * A failure is only logged, so the update proceeds without the started marker.
   */
  private static void markUpdateStarted(Conn conn) {
    try {
      SqlUpdate update = new SqlUpdate("configuration", conn).disableChangelog();
      update.set("financial_guarantee_update_started", Datetime.now());
      update.condition("id", 1);
      update.update();
    } catch (SQLException ex) {
      Log.write(ex);
    }
  }

  private static final class Dates {

    public final Datetime lastUpdate;
    public final Datetime updateStarted;

    private Dates(Datetime lastUpdate, Datetime updateStarted) {
      this.lastUpdate = lastUpdate;
      this.updateStarted = updateStarted;
    }
  }

  /**
   * Both conditions must hold: no finished update, or more than 7 apart by DateUtil.delta; and no
   * started marker, or one older than 7200000 getTime units, so a run that ended without clearing
   * its marker is retried later.
   */
  private boolean shouldUpdate(Conn conn) throws SQLException {
    Dates dates = getUpdateDates(conn);
    return (dates.lastUpdate == null ||
        DateUtil.delta(Datetime.now(), dates.lastUpdate) > 7) &&
        (dates.updateStarted == null ||
        Datetime.now().getTime() - dates.updateStarted.getTime() > 7200000);
  }

  /**
   * A missing row 1 yields both values null, which shouldUpdate treats as due.
   */
  private Dates getUpdateDates(Conn conn) throws SQLException {
    SqlSelect select = new SqlSelect("configuration", conn);
    select.select("financial_guarantee_last_update");
    select.select("financial_guarantee_update_started");
    select.condition("id", 1);
    if (select.next()) {
      return new Dates(select.getDatetime("financial_guarantee_last_update"),
          select.getDatetime("financial_guarantee_update_started"));
    } else {
      return new Dates(null, null);
    }
  }
}
