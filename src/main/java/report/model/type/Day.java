/*
 * Groups a date by calendar day: year, 1-based month and day of month are read through the default
 * Calendar and decide ordering, equality and hashing, while the label formats the kept date as
 * day.month.two-digit year.
 */
package report.model.type;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Day extends Period {

    private int year, month, day;

    public Day(Date entry) {
        super(entry);
        Calendar cal = Calendar.getInstance();
        cal.setTime(entry);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH) + 1;
        day = cal.get(Calendar.DAY_OF_MONTH);
    }

    public String toString() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");
        return sdf.format(entry);
    }

    /**
     * Compares year, then month, then day, and returns 1 for any object that is not a Day.
     */
    public int compareTo(Object object) {
        if (object instanceof Day) {
            final Day d = (Day)object;
            if (year == d.year)
                if (month == d.month)
                    return day - d.day;
                else
                    return month - d.month;
            else
                return year - d.year;
        } else
            return 1;
    }

    public int hashCode() {
        // Packs the fields into one int, e.g. 15 March 2023 gives 2023 + 10000 * 3 + 1000000 * 15
        // = 15032023.
        return year + 10000 * month + 1000000 * day;
    }

    public boolean equals(Object object) {
        return object instanceof  Day &&
               ((Day) object).year == year &&
               ((Day) object).month == month &&
               ((Day) object).day == day;
    }
}
