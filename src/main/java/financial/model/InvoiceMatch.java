/*
 * Invoice number with an optional date, used for display.
 */
package financial.model;

import common.base.date.DateUtils;

import java.time.LocalDate;
import java.util.Optional;

public class InvoiceMatch {

    public final String number;
    public final Optional<LocalDate> date;

    public InvoiceMatch(String number, Optional<LocalDate> date) {
        this.number = number;
        this.date = date;
    }

    @Override
    public String toString() {
        // With a date, shows the number, a separator word and the formatted date; without one,
        // shows the number alone.
        if (date.isPresent()) {
            return String.format("%s от %s", number, DateUtils.format(date.get()));
        }
        return number;
    }
}
