/*
 * Gives short, localised weekday names keyed by java.util.Calendar day numbers. The text comes
 * from resource strings that are loaded once, when the class is initialised.
 */
package common.date;

import com.google.common.collect.ImmutableMap;

import common.swing.Resources;

import java.util.Calendar;
import java.util.Map;

public final class Weekdays {

	private static final Map<Integer, String> wd = ImmutableMap.<Integer, String>builder()
            .put(Calendar.MONDAY, Resources.getText("wd.monday", Weekdays.class))
            .put(Calendar.TUESDAY, Resources.getText("wd.tuesday", Weekdays.class))
            .put(Calendar.WEDNESDAY, Resources.getText("wd.wednesday", Weekdays.class))
            .put(Calendar.THURSDAY, Resources.getText("wd.thursday", Weekdays.class))
            .put(Calendar.FRIDAY, Resources.getText("wd.friday", Weekdays.class))
            .put(Calendar.SATURDAY, Resources.getText("wd.saturday", Weekdays.class))
            .put(Calendar.SUNDAY, Resources.getText("wd.sunday", Weekdays.class))
            .build();

	public static String getShortName(int day) {
		// Any number that is not a Calendar day constant returns two spaces.
		return !wd.containsKey(day) ? "  " : wd.get(day);
	}

	public static String getShortName(java.util.Date date) {
		// Calendar.getInstance uses the default time zone and locale, so the day reported for a
		// Date close to midnight depends on the JVM zone.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return getShortName(cal.get(Calendar.DAY_OF_WEEK));
	}

}
