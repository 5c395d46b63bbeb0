/*
 * Groups a date by half of a year: the year and a half number (1 or 2) are read through the
 * default Calendar and decide ordering, equality and hashing.
 */
package report.model.type;

import java.util.Calendar;
import java.util.Date;

public class HalfYear extends Period {

    private int year, halfYear;

    public HalfYear(Date entry) {
        super(entry);
        Calendar cal = Calendar.getInstance();
        cal.setTime(entry);
        year = cal.get(Calendar.YEAR);
        // Calendar months are 0-based, so January to June (0 to 5) give half 1 and July to
        // December give half 2.
        halfYear = cal.get(Calendar.MONTH) < 6 ? 1 : 2;
    }

    public String toString() {
        return halfYear + "-е полугодие " + year + " г.";
    }

    public int compareTo(Object object) {
        if (object instanceof HalfYear) {
            final HalfYear hy = (HalfYear)object;
            return year == hy.year ? halfYear - hy.halfYear : year - hy.year;
        } else
            return 1;
    }

    public int hashCode() {
        // For example, the second half of 2023 hashes to 2023 + 20000 = 22023.
        return year + 10000 * halfYear;
    }

    public boolean equals(Object object) {
        return object instanceof  HalfYear &&
               ((HalfYear) object).year == year &&
               ((HalfYear) object).halfYear == halfYear;
    }
}
