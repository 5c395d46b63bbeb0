/*
 * A fixed table of public holidays for three country codes, all for 2018. Each entry holds holiday
 * intervals and a list of single dates, both given as day and month. PublicHolidays reads this
 * table once, when its class is initialised, and uses the second list as working Saturdays.
 * Supporting another year or country means adding an entry here.
 */
package common.date;

import com.google.common.collect.ImmutableList;

import common.base.util.CollectionUtils;

import java.util.List;

public class PublicHolidayDates {

    /**
     * Arguments to d are day first, then month. The second list of each entry only has an effect
     * on dates that fall on a Saturday, because PublicHolidays checks isSaturday before looking it
     * up.
     */
    static List<PublicHolidays> publicHolidays() {
        return ImmutableList.of(
                new PublicHolidays("RUS", 2018, CollectionUtils.list(
                        i(d(1, 1), d(8, 1)),
                        i(d(23, 2), d(25, 2)),
                        i(d(8, 3), d(11, 3)),
                        i(d(29, 4), d(9, 5)),
                        i(d(10, 6), d(12, 6)),
                        i(d(3, 11), d(5, 11)),
                        i(d(31, 12), d(31, 12))
                ), CollectionUtils.list(
                        d(28, 4),
                        d(9, 6),
                        d(29, 6)
                )),
                new PublicHolidays("UKR", 2018, CollectionUtils.list(
                        i(d(28, 6), d(29, 6)),
                        i(d(24, 8), d(24, 8)),
                        i(d(15, 10), d(16, 10))
                ), CollectionUtils.list(
                        d(23, 6)
                )),
                new PublicHolidays("BLR", 2018, CollectionUtils.list(
                        i(d(2, 7), d(3, 7)),
                        i(d(7, 11), d(7, 11)),
                        i(d(24, 12), d(25, 12)),
                        i(d(31, 12), d(31, 12))
                ), CollectionUtils.list(
                        d(7, 7),
                        d(22, 12),
                        d(29, 12)
                ))
        );
    }

    private static DayMonthInterval i(DayMonth from, DayMonth to) {
        return new DayMonthInterval(from, to);
    }

    private static DayMonth d(int day, int month) {
        return new DayMonth(day, month);
    }

}
