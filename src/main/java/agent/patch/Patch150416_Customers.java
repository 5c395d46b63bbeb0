/*
 * Runs three customer data fixes in order on one connection: it fills the configured phone format,
 * links tourists to customers who share their birth date, and stores digit-only normalised phones.
 * Each step logs its progress and its count.
 */
package agent.patch;

import agent.conf.SupportedCountry;
import agent.order.TouristPassportType;

import com.google.common.base.CharMatcher;
import com.google.common.collect.Maps;

import common.base.util.Option;
import common.base.util.StringUtils;
import common.date.Date;
import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.Map;

import order.TravelerOrderState;

import patch.Patch;

import util.Log;
import util.sql.SqlUpdate;

public class Patch150416_Customers extends Patch {

    @Override
    public void run() throws SQLException {
        // Works on its own Conn rather than the inherited conn; finally closes it even when a step
        // throws, and a step that throws stops the steps after it.
        final Conn conn = Conn.create();
        try {
            initPhoneFormat(conn);
            attachTouristsToCustomers(conn);
            normalizePhones(conn);
        } finally {
            Conn.close(conn);
        }
    }

    // Инициализируем формат телефона

    private void initPhoneFormat(Conn conn) throws SQLException {
        Log.info("Updating phone format...", getClass());

        SqlSelect s = new SqlSelect("configuration", conn);
        s.select("company_country");
        s.withId(1);
        // The format follows the company_country of configuration row 1.
        String format = phoneFormat(SupportedCountry.getById(s.getInt("company_country")));

        SqlUpdate u = new SqlUpdate("configuration", conn);
        u.set("phone_format", format);
        // Only an empty phone_format is overwritten, so a format that is already set stays and
        // affected() is 0.
        u.condition("phone_format", "");
        u.updateWithId(1);

        if (u.affected() == 1)
            Log.info("Phone format updated to '" + format + "'", getClass());
    }

    /**
     * Belarus and Ukraine get their own templates, and every other country gets the default.
     */
    private String phoneFormat(SupportedCountry country) {
        switch (country) {
            case Belarus:
                return "+CCC MM XXX-XX-XX";
            case Ukraine:
                return "+CC (MMM) XXX-XX-XX";
            default:
                return "+C (MMM) XXX-XX-XX";
        }
    }

    // Подставляем повторяющиихся туристов по данным о рождении

    private void attachTouristsToCustomers(Conn conn) throws SQLException {
        Log.info("Attaching tourists to customers...", getClass());

        final Map<Integer,Integer> map = Maps.newHashMap();

        // Candidates come from active orders whose first traveler's tourist has no customer yet
        // and holds an international passport valid at least until today plus 90 days.
        SqlSelect s2 = new SqlSelect("traveler_order", conn);
        s2.select("first_traveler.tourist.date_of_birth");
        s2.select("first_traveler.tourist");
        s2.select("customer");
        s2.select("customer.date_of_birth");
        s2.condition("first_traveler.tourist.customer", 0);
        s2.condition("state", TravelerOrderState.activeStates());
        s2.notNull("first_traveler.tourist.date_of_birth");
        s2.notNull("customer.date_of_birth");
        s2.notNull("first_traveler.tourist.passport_valid_until");
        s2.condition("first_traveler.tourist.passport_type", TouristPassportType.International);
        s2.condition("first_traveler.tourist.passport_valid_until", Option.of(Date.today().add(90)), Option.undef());
        // Because later puts overwrite earlier ones, a customer matched in several orders keeps
        // the tourist from the order with the latest from_date.
        s2.orderBy("from_date");
        while (s2.next()) {
            Date date1 = s2.getDate("customer.date_of_birth");
            Date date2 = s2.getDate("first_traveler.tourist.date_of_birth");
            // A pair counts only when the customer's and the tourist's birth dates are equal.
            if (date1 != null && date2 != null && date1.equals(date2) )
                map.put(s2.getInt("customer"), s2.getInt("first_traveler.tourist"));
        }

        SqlUpdate u2 = new SqlUpdate("tourists", conn).disableChangelog();
        map.forEach((customer,tourist) -> {
            u2.set("customer", customer);
            u2.condition("id", tourist);
            u2.addBatch();
        });

        u2.update();
        Log.info("Attached " + u2.affected() + " tourists", getClass());
    }

    // Нормализуем телефоны

    private void normalizePhones(Conn conn) throws SQLException {
        Log.info("Normalizing phones...", getClass());

        SqlSelect s = new SqlSelect("customers", conn);
        s.select("id");
        s.select("phone");
        s.not("phone", "");
        // Only customers with a phone but no normalised phone yet are picked, so rows already done
        // are not touched again.
        s.condition("normalized_phone", "");

        Map<Integer,String> map = s.getIntToString();
        SqlUpdate u = new SqlUpdate("customers", conn).disableChangelog();
        map.forEach((id,phone) -> {
            // Keeps only digits and cuts the result to 15 characters, e.g. "+375 (29) 123-45-67"
            // becomes "375291234567".
            u.set("normalized_phone", StringUtils.limit(CharMatcher.DIGIT.retainFrom(phone), 15));
            u.condition("id", id);
            u.addBatch();
        });

        u.update();
        Log.info("Normalized " + u.affected() + " phones", getClass());
    }

}
