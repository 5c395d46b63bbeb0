/*
 * Matches a date field against whole calendar days, with either bound optional, and negative asks
 * for dates outside the interval. The SQL compares the field with quoted yyyy-MM-dd strings: the
 * first day with ">=" and the day after the last with "<", so any time on the last day still
 * matches. getBorderDates exposes the same two borders as java.sql.Date midnights.
 */
package filter.model;

import common.base.date.DateUtils;
import common.db.Conn;
import common.db.SqlUtils;
import common.db.impl.ObjectPath;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Класс - фильтр для дат.
 *
 */
public class DateIntervalFilter extends OldFilter {
    /**
     * левая граница дат, включая эту дату  <=
     */
    protected Date firstdate = null;

    /**
     * правая граница дат, включая эту дату
     */
    protected Date lastdate = null;


    public DateIntervalFilter(String path, Date firstdate, Date lastdate, boolean negative) {
        this.path = path;
        this.firstdate = firstdate;
        this.lastdate = lastdate;
        this.negative = negative;
    }

    public DateIntervalFilter(String path, Date firstdate, Date lastdate) {
        this(path, firstdate, lastdate, false);
    }

    /**
     * Both bounds are the same day, so the filter covers that whole day.
     */
    public DateIntervalFilter(String path, Date oneDate) {
        this(path, oneDate, oneDate);
    }

    public void setDateInterval(Date firstdate, Date lastdate){
        this.firstdate = firstdate;
        this.lastdate = lastdate;
    }                         
    
    @Override
    public boolean isClear() {
        // Also clear when the first bound is after the last, an empty interval; the check compares
        // full timestamps, not days.
        return ((this.firstdate == null && this.lastdate == null) ||
                (this.firstdate != null && this.lastdate != null && this.firstdate.after(lastdate)));

    }

    @Override
    public void clear() {
        this.firstdate = null;
        this.lastdate = null;
    }

    @Override
    public void setValue(Object value) {
        try {
            // Expects a list of [first, last], the shape getValue returns.
            this.firstdate = ((List<Date>) value).get(0);
            this.lastdate = ((List<Date>) value).get(1);
        } catch (ArrayIndexOutOfBoundsException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Object getValue() {
        List<Date> result = new ArrayList<Date>();
        result.add(firstdate);
        result.add(lastdate);

        return result;
    }

    /**
     * For a last day D the second border is midnight of D+1, matching the exclusive bound used in
     * getCondition; a null bound gives a null entry.
     */
    public List<java.sql.Date> getBorderDates() {
        List<java.sql.Date> dates = new ArrayList<java.sql.Date>();
        Calendar cal = Calendar.getInstance();
        if (lastdate != null) {
            cal.setTime(lastdate);
            cal.add(Calendar.DATE, 1);
        }

        dates.add(getBorderDate(firstdate));
        dates.add(lastdate != null ? getBorderDate(cal.getTime()) : null);

        return dates;
    }

    private java.sql.Date getBorderDate(Date date) {
        return (date == null) ? null : new java.sql.Date(DateUtils.midnight(date).getTime());
    }

    @Override
    public String getCondition(ObjectPath objectPath, Conn conn) {
        String bpath = objectPath.getField(path, conn);
        StringBuilder sql = new StringBuilder();
        DateFormat f = DateFormat.getDateInstance(DateFormat.SHORT);
        Calendar c = null;

        if (this.firstdate != null) {
            f.format(this.firstdate);
            c = f.getCalendar();
            sql.append(bpath);
            // Without negation the result is "( col >= 'first' and col < 'last+1' )"; negation
            // swaps each operator, and its operators have no spaces around them.
            sql.append(negative ? "<" : " >= ");
            sql.append(getLeftBorderOfSQLDateInterval(this.firstdate));
        }
        
        if (this.lastdate != null) {
            f.format(this.lastdate);
            c = f.getCalendar();
            c.add(Calendar.DATE, 1);
            if (sql.length() > 0)
                sql.append(" and ");
            sql.append(bpath);
            sql.append(negative ? ">=" : " < ");
            sql.append(getRightBorderOfSQLDateInterval(this.lastdate));
        }
        
        // Brackets are added only when at least one bound exists; with neither bound the result is
        // an empty string.
        if (sql.length() > 0) {
            sql.insert(0, "( ");
            sql.append(" )");
        }
        
        return sql.toString();
    }
    
    @Override
    public String toString() {
        String text = super.toString();
        if (!isClear()) {
            if (firstdate != null) {
                // Without negation the text reads "с first по last"; with negation it reads "до
                // first с last", with each date in bold.
                text += (negative) ? "до " : "с ";
                text += "<b>" + util.datetime.DateFormat.formatDate(firstdate) + "</b>";
            }

            if (lastdate != null) {
                text += (firstdate != null) ? " " : "";
                text += (negative) ? "с " : "по ";
                text += "<b>" + util.datetime.DateFormat.formatDate(lastdate) + "</b>";
            }
        }

        return text;
    }

    @Override
    public OldFilter clone() {
        DateIntervalFilter clone = new DateIntervalFilter(path, firstdate, lastdate);
        
        copyPersistentFields(clone);
        
        return clone;
    }

    /**
     * DateFormat.format sets the formatter's calendar to the date, which is then read back as
     * year, month and day in the default time zone.
     */
    private static String getLeftBorderOfSQLDateInterval(Date date) {
        DateFormat f = DateFormat.getDateInstance(DateFormat.SHORT);
        Calendar c = null;
        f.format(date);
        c = f.getCalendar();
        return SqlUtils.quoteString(formatDateToSQL(c));
    }

    private static String getRightBorderOfSQLDateInterval(Date date) {
        DateFormat f = DateFormat.getDateInstance(DateFormat.SHORT);
        Calendar c = null;
        f.format(date);
        c = f.getCalendar();
        // Calendar.add rolls over month and year, so the last day of a month becomes the first of
        // the next.
        c.add(Calendar.DATE, 1);
        return SqlUtils.quoteString(formatDateToSQL(c));
    }

    /**
     * Calendar months start at 0, hence the +1. Month and day are zero-padded, so month index 0
     * and day 5 give "-01-05"; the year is not padded.
     */
    private static String formatDateToSQL(Calendar c) {
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);

        StringBuilder text = new StringBuilder();
        text.append(c.get(Calendar.YEAR))
                .append("-")
                .append((month < 10) ? "0" : "").append(Integer.toString(month))
                .append("-")
                .append((day < 10) ? "0" : "").append(day);
        return text.toString();
    }
}
