/*
 * Groups a date by calendar year alone, read through the default Calendar; the year number serves
 * as the ordering key, the equality test and the hash code.
 */
package report.model.type;

import java.util.Calendar;
import java.util.Date;

public class Year extends Period {

    private int year;

    public Year(Date entry) {
        super(entry);
        Calendar cal = Calendar.getInstance();
        cal.setTime(entry);
        year = cal.get(Calendar.YEAR);
    }

    public String toString() {
        return year + " год";
    }

    public int compareTo(Object object) {
        // Any object that is not a Year makes this return 1.
        if (object instanceof Year)
            return year - ((Year)object).year;
        else
            return 1;
    }

    public int hashCode() {
        return year;
    }

    public boolean equals(Object object) {
        return object instanceof Year && ((Year)object).year == year;
    }
}
