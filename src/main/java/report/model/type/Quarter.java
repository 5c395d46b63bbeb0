/*
 * Groups a date by quarter: the year and a quarter number from 1 to 4 are read through the default
 * Calendar and decide ordering, equality and hashing.
 */
package report.model.type;

import java.util.Calendar;
import java.util.Date;

public class Quarter extends Period {

    private int year, quarter;

    public Quarter(Date entry) {
        super(entry);
        Calendar cal = Calendar.getInstance();
        cal.setTime(entry);
        year = cal.get(Calendar.YEAR);
        // The 0-based month divided by 3 gives the quarter, e.g. August (month 7) gives 7 / 3 + 1
        // = 3.
        quarter = cal.get(Calendar.MONTH) / 3 + 1;
    }

    public String toString() {
        return quarter + "-й квартал " + year + " г.";
    }

    public int compareTo(Object object) {
        if (object instanceof Quarter) {
            final Quarter q = (Quarter)object;
            return year == q.year ? quarter - q.quarter : year - q.year;
        } else
            return 1;
    }

    public int hashCode() {
        return year + 10000 * quarter;
    }

    public boolean equals(Object object) {
        return object instanceof  Quarter &&
               ((Quarter) object).year == year &&
               ((Quarter) object).quarter == quarter;
    }
}
