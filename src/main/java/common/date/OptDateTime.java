/*
 * An optional point in time that wraps an Optional ZonedDateTime. The millisecond value 0 and null
 * both stand for "no value". Equality is based on epoch milliseconds. Formatting returns an empty
 * string when the value is absent. toOptDate cuts the value down to its calendar date in its own
 * zone. In ordering, absent values sort first, which is the opposite of OptDate.
 */
package common.date;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.function.Consumer;

public class OptDateTime implements Comparable<OptDateTime> {

    private static final OptDateTime NONE = new OptDateTime(null);

    private static final DateTimeFormatter DEFAULT_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

    private final Optional<ZonedDateTime> value;

    private OptDateTime(ZonedDateTime value) {
        // ofNullable lets of(null) produce an absent value, just like none().
        this.value = Optional.ofNullable(value);
    }

    public static OptDateTime none() {
        return NONE;
    }

    public static OptDateTime of(ZonedDateTime value) {
        return new OptDateTime(value);
    }

    public static OptDateTime of(long millis) {
        // 0 means absent here, so the epoch instant itself always comes back as none(). Other
        // values are placed in the system default zone.
        if (millis == 0) {
            return none();
        } else {
            return of(ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()));
        }
    }

    public boolean isPresent() {
        return value.isPresent();
    }

    public boolean isEmpty() {
        return !isPresent();
    }

    public void ifPresent(Consumer<Long> consumer) {
        // Passes the epoch milliseconds to the consumer, not the ZonedDateTime.
        value.ifPresent(time -> consumer.accept(millis()));
    }

    public long millis() {
        return value.map(time -> time.toInstant().toEpochMilli()).orElse(0L);
    }

    public static OptDateTime now() {
        return of(ZonedDateTime.now());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OptDateTime)) {
            return false;
        }
        OptDateTime that = (OptDateTime) o;
        // Compares the epoch milliseconds only. Absent values give 0, so all absent values are
        // equal, and two present values at the same instant are equal even if their zones differ.
        return millis() == that.millis();
    }

    public String format(String pattern) {
        return value.map(time -> time.format(DateTimeFormatter.ofPattern(pattern))).orElse("");
    }

    public String format() {
        return value.map(time -> time.format(DEFAULT_FORMAT)).orElse("");
    }

    public Optional<ZonedDateTime> toZonedDateTime() {
        return value;
    }

    public OptDate toOptDate() {
        if (!isPresent()) {
            return OptDate.empty();
        } else {
            // Takes day, month and year from the zoned value's own local date, so the result
            // depends on the zone it carries.
            return OptDate.date(value.get().getDayOfMonth(), value.get().getMonthValue(), value.get().getYear());
        }
    }

    @Override
    public int compareTo(OptDateTime that) {
        // Absent sorts before present. Two present values use ZonedDateTime ordering, which looks
        // at the instant first.
        if (!this.isPresent() && !that.isPresent()) {
            return 0;
        }
        if (this.isPresent()) {
            if (that.isPresent()) {
                return value.get().compareTo(that.value.get());
            } else {
                return 1;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return format();
    }

}
