/*
 * Holds an advance booking as a possibly absent date plus an optional time of day.
 */
package order.model;

import common.date.OptDate;

import java.time.LocalTime;
import java.util.Optional;

public class AdvanceBooking {

    public final OptDate date;
    public final Optional<LocalTime> time;

    public AdvanceBooking(OptDate date, Optional<LocalTime> time) {
        this.date = date;
        this.time = time;
    }

}
