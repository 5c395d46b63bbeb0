/*
 * The seven weekdays in Monday-first order. values() indices 0 to 6 map straight to days.
 */
package common.date;

import com.google.common.base.Preconditions;

import common.base.util.EnumUtils;

public enum Weekday {

    Monday,
    Tuesday,
    Wednsday,
    Thursday,
    Friday,
    Saturday,
    Sunday;

    public static Weekday get(int dayIndex0AsMonday) {
        // An index outside 0 to 6 throws IllegalArgumentException.
        Preconditions.checkArgument(dayIndex0AsMonday >= 0 && dayIndex0AsMonday < 7);
        return values()[dayIndex0AsMonday];
    }

    public static Weekday convertFromCalendar(int day) {
        Preconditions.checkArgument(day >= 1 && day <= 7);
        // Calendar numbers days 1 for Sunday through 7 for Saturday. So 1 maps straight to Sunday,
        // and 2 to 7 shift down by 2: for example 2 gives get(0), which is Monday, and 7 gives
        // get(5), which is Saturday.
        return day == 1 ? Sunday : Weekday.get(day - 2);
    }

    public String ww() {
        return EnumUtils.getLabel(this);
    }

}
