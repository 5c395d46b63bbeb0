/*
 * Passes notifications between clients through the system_events table. post inserts a row with a
 * code, data, the current user and the time. query, run as a DatabaseRequest, reads newer rows
 * from other users and calls the listeners registered for each code. Listener changes and query
 * are synchronized on the instance.
 */
package core.utils;

import bl.BL;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import common.base.date.DateUtils;
import common.base.date.Datetime;
import common.db.Conn;
import common.db.SqlSelect;

import core.AppCore;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Map;

import util.datetime.DateValue;
import util.sql.SqlUpdate;

public class SystemEvents implements DatabaseRequest {

    public static final int
            CONFIGURATION_CHANGED = 1,
            ORDER_PROPERTIES_CHANGED = 3,
            ACCESS_CONTROL_CHANGED = 4,
            CUSTOM_TEMPLATE_CHANGED = 6,
            CAMP_BOOKING_CHANGED = 7,
            CRM_DATA_CHANGED = 8,
            CACHED_DATA_CHANGED = 9;

    private Multimap<Integer, SystemEventListener> listeners = ArrayListMultimap.create();
    /**
     * Starts at construction, so events older than this object are never delivered.
     */
    private Datetime lastCheckedTime = DateUtils.now();

    public static void post(int code, Conn conn) throws SQLException {
        post(code, "", conn);
    }

    public static void post(int code, String data, Conn conn) throws SQLException {
        // In local mode nothing is written.
        if (AppCore.local()) {
            return;
        }
        SqlUpdate sb = new SqlUpdate("system_events", conn);
        sb.disableChangelog();
        sb.set("datetime", DateUtils.now());
        sb.set("author", BL.self().getUser());
        sb.set("code", code);
        sb.set("data", data);
        sb.insert();
    }


    public synchronized void addListener(int code, SystemEventListener listener) {
        this.listeners.put(code, listener);
    }

    public synchronized void removeListener(SystemEventListener listener) {
        // -1 marks that no code was found for the listener.
        int code = -1;
        if (this.listeners.containsValue(listener)) {
            for (Map.Entry<Integer, SystemEventListener> entry : this.listeners.entries()) {
                if (entry.getValue() == listener) {
                    code = entry.getKey();
                }
            }
        }
        if (code != -1) {
            this.listeners.remove(code, listener);
        }
    }

    @Override
    public synchronized void query(Conn conn) throws SQLException {
        Datetime maxDatetime = null;
        int current_user = BL.self().getUser();
        Map<Integer, String> events = Maps.newHashMap();
        SqlSelect s = new SqlSelect("system_events", conn);
        s.select("code");
        s.select("data");
        s.select("datetime");
        s.select("author");
        s.condition("datetime", lastCheckedTime, DateValue.INFINITY);
        s.orderBy("datetime");
        while (s.next()) {
            if (s.getInt("author") != current_user) {
                // Keyed by code, so of several rows with one code only the latest data is
                // delivered: rows with code 4, "a" then "b", notify code-4 listeners once with
                // "b".
                events.put(s.getInt("code"), s.getString("data"));
                maxDatetime = s.getDatetime("datetime");
            }
        }
        // The checkpoint moves only when another user's event was found.
        if (events.size() > 0) {

            lastCheckedTime = DateUtils.now();
            // If the latest event is after the local clock, say now 12:00:00 and event 12:00:05,
            // the checkpoint becomes 12:00:06 so that row is not read again.
            if (maxDatetime != null && maxDatetime.compareTo(lastCheckedTime) > 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(maxDatetime);
                calendar.add(Calendar.SECOND, 1);
                lastCheckedTime = new Datetime(calendar.getTime());
            }
            for (int code : events.keySet()) {
                if (this.listeners.containsKey(code)) {
                    String data = events.get(code);
                    for (SystemEventListener o : this.listeners.get(code)) {
                        // Listeners run on the thread calling query, while the instance lock is
                        // held.
                        o.systemEventReceived(data);
                    }
                }
            }
        }
    }
}
