/*
 * Builds a compact query-string fragment encoding this installation's company identifier, country,
 * deployment type and recent business activity as hex digits. generateHash opens a connection and
 * delegates to genHash. genHash combines order statistics from getStat, the configuration row from
 * getConfigurationData, and office and manager counts into fixed-width hex fields.
 */
package tourism;

import agent.conf.SupportedCountry;

import bl.Configuration;

import common.base.util.Option;
import common.date.Date;
import common.db.Aggregate;
import common.db.Conn;
import common.db.SqlSelect;

import core.AppCore;

import financial.calc.TravelerOrderCalculations;

import java.sql.SQLException;

import order.TravelerOrderState;
import order.tourist.TouristUtils;

import util.Log;

public class TourfxHashProvider {

    

    /**
     * Returns the lowercased fragment, or an empty string for development builds, demo
     * configurations and any SQLException, which is logged rather than thrown; finally closes the
     * connection on both the demo return and the error path.
     */
    public String generateHash() {
        if (Configuration.dev()) { return ""; }
        String hash = "";
        Conn conn = null;
        try {
            conn = Conn.create();
            if (conn.conf().isDemo()) { return ""; }
            hash = genHash(conn).toLowerCase();
        } catch (SQLException e) {
            Log.write(e);
        } finally {
            Conn.close(conn);
        }
        return hash;
    }

    

    /**
     * Order, tourist and volume figures after getStat has scaled them down to roughly one 30-day
     * period.
     */
    private static final class Stat {

        public final int orders;
        public final int tourists;
        public final int volume;

        private Stat(int orders, int tourists, int volume) {
            this.orders = orders;
            this.tourists = tourists;
            this.volume = volume;
        }
    }

    /**
     * Layout is '?h=', the dash-free guid, one hex digit for the country id, '1' for local or '2'
     * otherwise, one hex digit of offices, then at least two hex digits each for managers, orders,
     * tourists and volume; 26 orders become '1A', lowercased later to '1a'.
     */
    private static String genHash(Conn conn) throws SQLException {
        Stat sat = getStat(conn);
        ConfData data = getConfigurationData(conn);
        //номер компании
        String id = data.guid;
        //код страны в id
        String coutryInId = String.format("%01X", data.country.id);
        String localToId = AppCore.local() ? "1" : "2";
        String offInId = String.format("%01X", countOffices(conn));
        String manInId = String.format("%02X", countManagers(conn));
        String ordInId = String.format("%02X", sat.orders);
        String tourInId = String.format("%02X", sat.tourists);
        String volInId = String.format("%02X", sat.volume);
        //сложение в хэш
        return "?h=" + id + coutryInId + localToId + offInId + manInId + ordInId + tourInId + volInId;
    }

    /**
     * Counts the rows returned for active orders of the last 30 days selected by manager office,
     * capped at 15 so the count fits the single hex digit genHash formats; local installations
     * report 1.
     */
    private static int countOffices(Conn conn) throws SQLException {
        if (AppCore.local()) { return 1; }
        SqlSelect sel = new SqlSelect("traveler_order", conn);
        sel.select(Aggregate.COUNT, "id");
        sel.select("manager.office");
        sel.condition("date", Date.today().subtract(30), Date.today());
        sel.condition("state", TravelerOrderState.activeStates());
        int actualCounter = 0;
        while (sel.next()) {
            ++actualCounter;
        }
        return (actualCounter > 15) ? 15 : actualCounter;
    }

    /**
     * Same query as countOffices but selected by manager, with no cap.
     */
    private static int countManagers(Conn conn) throws SQLException {
        SqlSelect sel = new SqlSelect("traveler_order", conn);
        sel.select(Aggregate.COUNT, "id");
        sel.select("manager");
        sel.condition("date", Date.today().subtract(30), Date.today());
        sel.condition("state", TravelerOrderState.activeStates());
        int actualCounter = 0;
        while (sel.next()) {
            ++actualCounter;
        }
        return actualCounter;
    }

    private static final class ConfData {

        public final String guid;
        public final SupportedCountry country;

        private ConfData(String guid, SupportedCountry country) {
            this.guid = guid;
            this.country = country;
        }
    }

    /**
     * Reads configuration row 1, stripping dashes from the guid; without that row it falls back to
     * an empty guid and Russia.
     */
    private static ConfData getConfigurationData(Conn conn) throws SQLException {
        SqlSelect sel = new SqlSelect("configuration", conn);
        sel.select("guid");
        sel.select("company_country");
        sel.condition("id", 1);
        if (sel.next()) {
            String guid = sel.getString("guid").replace("-", "");
            SupportedCountry country = SupportedCountry.getById(sel.getInt("company_country"));
            return new ConfData(guid, country);
        }
        return new ConfData("", SupportedCountry.Russia);
    }

    private static Stat getStat(Conn conn) throws SQLException {
        int ordCounter, touristCounter, volume, dayCounter;
        ordCounter = touristCounter = volume = dayCounter = 0;
        Date today = Date.today();
        SqlSelect sel = new SqlSelect("traveler_order", conn);
        sel.select("id").as("order");
        sel.select("date");
        sel.select("view_order_ntourists.ntourists").as("tourists");
        sel.select("adults");
        sel.select("children");
        sel.condition("date", today.subtract(90), today);
        sel.condition("state", TravelerOrderState.activeStates());
        // The calculator gets the select's own conditions so it covers the same orders, and
        // calculate must run before the loop so getCalc can return each order's price.
        TravelerOrderCalculations calc = new TravelerOrderCalculations(Configuration.getNationalCurrencyId(),
                                                                       sel.getConditions(),
                                                                       conn);
        calc.calculate();
        while (sel.next()) {
            int orderId = sel.getInt("order");
            ordCounter++;
            touristCounter = touristCounter + TouristUtils.getNumTourists(sel.getInt("adults"),
                                                                          sel.getInt("children"),
                                                                          sel.getInt("tourists"));
            volume = volume + calc.getCalc(orderId).price.intValue();
            Option<Date> orderDate = sel.getOptionalDate("date");
            if (orderDate.defined()) {
                // Keeps the age in days of the oldest order seen, which decides how many 30-day
                // periods the 90-day window really spans.
                dayCounter = Math.max(today.subtract(orderDate.value()), dayCounter);
            }
        }
        // With the oldest order 75 days old fact is 3, so 90 orders become 30; volume is then
        // rounded to units of 100000, e.g. 1234567 gives (1234567 + 50000) / 100000 = 12.
        int fact = 1;
        if (dayCounter > 60) {
            fact = 3;
        } else if (dayCounter > 30) {
            fact = 2;
        }
        return new Stat((ordCounter / fact), (touristCounter / fact), ((volume / fact) + 50000) / 100000);
    }
}
