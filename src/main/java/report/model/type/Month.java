/*
 * Groups a date by calendar month: the year and the 1-based month, read through the default
 * Calendar, decide ordering, equality and hashing, while the label formats the kept entry date.
 */
package report.model.type;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Month extends Period {

    private int year, month;

    public Month(Date entry) {
        super(entry);
        Calendar cal = Calendar.getInstance();
        cal.setTime(entry);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH) + 1;
    }

    public String toString() {
        // Four or more M letters print the full month name in the default locale, followed by the
        // four-digit year.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMMM yyyy г.");
        return sdf.format(entry);
    }

    public int compareTo(Object object) {
        if (object instanceof Month) {
            final Month m = (Month)object;
            return year == m.year ? month - m.month : year - m.year;
        } else
            return 1;
    }

    public int hashCode() {
        return year + 10000 * month;
    }

    public boolean equals(Object object) {
        return object instanceof  Month &&
               ((Month) object).year == year &&
               ((Month) object).month == month;
    }
}
