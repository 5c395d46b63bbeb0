/*
 * Static helpers for tourist records: finding an existing tourist row by name and passport,
 * reducing passport strings to a comparable form, classifying a person by age, and totalling
 * travellers. None keeps state beyond the compiled passport pattern and the age limits.
 */
package order.tourist;

import com.google.common.base.CharMatcher;

import common.base.date.DateUtils;
import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tourism.model.PersonType;

import common.base.util.StringUtils;
import util.datetime.DateUtil;

public class TouristUtils {

    /**
     * Two digits, any non-digits, then seven digits: "12#3456789" normalises to "123456789".
     */
    private static final Pattern passportPattern = Pattern.compile("(\\d{2})\\D*(\\d{7})");
    /**
     * Age limits in years, turned into days as years × 365 without leap days.
     */
    private static final int childMaxYear = 12;
    private static final int infMaxYear = 2;

    /**
     * Ищем существующий номер_туриста по номеру_паспорта и ФИО.
     */
    public static int find(OrderTourist tourist, Conn conn) throws SQLException {
        // Without either passport form no query is made and 0 is returned. Otherwise the name is
        // always a condition, combined with the normalised passport if present, or else the raw
        // one.
        if (StringUtils.isEmpty(tourist.getNormalizedPassport()) && StringUtils.isEmpty(tourist.getPassport())) {
            return 0;
        }
        SqlSelect select = new SqlSelect("tourists", conn);
        select.select("id");
        select.condition("name", tourist.getName());

        if (StringUtils.notEmpty(tourist.getNormalizedPassport())) {
            select.condition("normalized_passport", tourist.getNormalizedPassport());
        } else {
            select.condition("passport", tourist.getPassport());
        }

        return select.getInt("id");
    }

    public static String normalizePassport(String passport) {
        StringBuilder builder = new StringBuilder();
        if (StringUtils.notEmpty(passport)) {
            Matcher m = passportPattern.matcher(passport);
            if (m.find()) {
                builder.append(m.group(1)).append(m.group(2));
            } else {
                // Fallback keeps only ASCII letters and digits, e.g. "AB 123456" gives "AB123456";
                // null or empty input gives "".
                String number = CharMatcher.inRange('a', 'z').or(CharMatcher.inRange('A', 'Z')).or(CharMatcher.DIGIT).negate().removeFrom(passport);
                builder.append(number);
            }
        }
        return builder.toString();
    }

    public static PersonType getPersonType(Date dob) {
        PersonType tourType = PersonType.Adult;
        if (dob != null) {
            // For example, a delta of 700 days is under 730 and gives Infant, while 3000 is under
            // 4380 and gives Child; a null date stays Adult.
            int daysTillDob = DateUtil.delta(DateUtils.javaToday(), dob);
            if (daysTillDob < infMaxYear * 365) {
                tourType = PersonType.Infant;
            } else if (daysTillDob < childMaxYear * 365) {
                tourType = PersonType.Child;
            }
        }
        return tourType;
    }

    public static int getNumTourists(int adults, int children, int defaultNum) {
        // Without adults and children, fall back to the given count
        if (adults == 0
                && children == 0) {
            return defaultNum;
        }
        // For example, 2 adults and 1 child give 3 and defaultNum is ignored.
        return adults + children;
    }
}
