/*
 * An optional time of day that wraps an Optional LocalTime. It has a shared absent instance,
 * strict "HH:mm" parsing that falls back to absent, and an ordering in which absent values sort
 * first.
 */
package common.date;

import common.base.date.DateUtils;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Optional;

public class OptTime implements Comparable<OptTime> {

    private static OptTime NO_TIME = new OptTime(Optional.empty());

    private final Optional<LocalTime> time;

    /**
     * The constructor is public, so callers can also build absent instances other than NO_TIME.
     */
    public OptTime(Optional<LocalTime> o) {
        time = o;
    }

    public static OptTime noTime() {
        return NO_TIME;
    }

    public static OptTime of(LocalTime time) {
        return new OptTime(Optional.of(time));
    }

    public Optional<LocalTime> toTime() {
        return time;
    }

    public static OptTime of(Optional<LocalTime> time) {
        // Maps an empty Optional to the shared NO_TIME instance and wraps a present one.
        return time.map(OptTime::of).orElseGet(() -> OptTime.noTime());
    }

    public boolean isPresent() {
        return time.isPresent();
    }

    @Override
    public String toString() {
        return time
                .map(DateUtils::formatTime)
                .orElse("");
    }

    public static OptTime parse(String s) {
        try {
            // Input that does not match the "HH:mm" pattern, such as "noon", returns noTime
            // instead of throwing.
            return of(LocalTime.parse(s, DateTimeFormatter.ofPattern("HH:mm")));
        } catch (DateTimeParseException e) {
            return noTime();
        }
    }

    @Override
    public int compareTo(OptTime that) {
        // A present time compares greater than an absent one, so absent times come first in
        // ascending order.
        if (isPresent() && that.isPresent()) {
            return time.get().compareTo(that.time.get());
        }
        if (isPresent() && !that.isPresent()) {
            return 1;
        }
        if (!isPresent() && that.isPresent()) {
            return -1;
        }
        return 0;
    }

}
