/*
 * Runs ordered name lookups behind hotel and destination pickers. Each method builds one
 * SqlSelect, returns the name column as strings, and on an SQLException logs it and returns an
 * empty list instead of throwing.
 */
package customer;

import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import order.service.OrderServiceType;

import util.Log;

public enum HotelRepository {
    SELF;

    /**
     * All country names, sorted alphabetically.
     */
    public static List<String> getCountryNames(Conn conn) {
        try {
            SqlSelect select = new SqlSelect("countries", conn);
            select.select("name");
            select.orderBy("name");
            return select.getStrings("name");
        }
        catch (SQLException e) {
            Log.write(e);
            return Collections.emptyList();
        }
    }

    /**
     * Location names whose related country name equals the argument, in alphabetical order.
     */
    public static List<String> getLocationNames(String country, Conn conn) {
        try {
            SqlSelect select = new SqlSelect("locations", conn);
            select.select("name");
            select.condition("country.name", country);
            select.orderBy("name");
            return select.getStrings("name");
        }
        catch (SQLException e) {
            Log.write(e);
            return Collections.emptyList();
        }
    }

    /**
     * Distinct, sorted names of hotel services that appear in traveler order packages.
     */
    public static List<String> getHotelNames(String country, Conn conn) {
        try {
            SqlSelect select = new SqlSelect("traveler_order_package_services", conn);
            select.distinct();
            select.select("name");
            select.condition("type", OrderServiceType.Hotel);
            // An empty country skips this filter, so hotels from every country are returned.
            if (!country.isEmpty())
                select.condition("service.traveler_order.traveler_order_countries.country.name", country);
            // Applied in all cases, this excludes services whose order country name is empty.
            select.not("service.traveler_order.traveler_order_countries.country.name", "");
            select.orderBy("name");
            return select.getStrings("name");
        }
        catch (SQLException e) {
            Log.write(e);
            return Collections.emptyList();
        }
    }
}
