package report.model.type;

import java.util.Date;

/**
 * Period in which report data should be grouped.
 */
public abstract class Period implements Comparable {

    protected Date entry;

    /**
     * Keeps the original date; subclasses format it in toString and read their fields from it.
     */
    protected Period(Date entry) {
        this.entry = entry;
    }

    /**
     * Create period using specified values
     * @param type Type of period
     * @param value Value, can be java.util.Date, otherwise period will be null
     * @return Appropriate period object or null if value can not be parsed into appropriate period value
     */
    public static Period create(Type type, Object value) {
        // Any value that is not a Date, null included, gives no period.
        if (!(value instanceof Date))
            return null;
        Date v = (Date) value;
        switch (type) {
            case YEAR: return new Year(v);
            case HALF_YEAR: return new HalfYear(v);
            case QUARTER: return new Quarter(v);
            case MONTH: return new Month(v);
            case DAY: return new Day(v);
        }
        // Reached only for a null-free type missing from the switch; a null type throws in the
        // switch instead.
        return null;
    }

    /**
     * Periods
     */
    public enum Type { YEAR, HALF_YEAR, QUARTER, MONTH, DAY }

}
