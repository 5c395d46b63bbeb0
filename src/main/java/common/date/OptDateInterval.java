/*
 * A begin and end pair of OptDates, either of which may be absent. It offers a short label, a
 * night count and an inclusive containment test, and each of these copes with a missing bound.
 */
package common.date;

public class OptDateInterval {

    public final OptDate begin;
    public final OptDate end;

    /**
     * A shared interval with both bounds absent.
     */
    public static final OptDateInterval undefined = new OptDateInterval(OptDate.noDate(), OptDate.noDate());

    public OptDateInterval(OptDate begin, OptDate end) {
        this.begin = begin;
        this.end = end;
    }

    @Override
    public String toString() {
        // Uses "?" for a missing bound. When both bounds format to the same text and both are
        // present, it shows that single text. Two missing bounds show as "? — ?".
        String begins = begin.formatDDMM();
        String ends = end.formatDDMM();
        if (begins.isEmpty()) {
            begins = "?";
        }
        if (ends.isEmpty()) {
            ends = "?";
        }
        if (begins.equals(ends) && !"?".equals(begins)) {
            return begins;
        } else {
            return begins + " — " + ends;
        }
    }

    public int nights() {
        // Counts the days from begin to end, so a stay from the 1st to the 4th is 3 nights. If
        // either bound is absent the result is 0.
        return begin.until(end);
    }

    public boolean notEmpty() {
        return !isEmpty();
    }

    private boolean isEmpty() {
        // An interval counts as empty as soon as either bound is absent, even if the other is
        // present.
        return begin.isAbsent() || end.isAbsent();
    }

    public boolean contains(OptDate date) {
        // Both bounds are inclusive, so the begin and end dates themselves are contained. If the
        // date or either bound is absent, the result is false.
        if (!date.isUndefined() && !begin.isUndefined() && !end.isUndefined()) {
            return date.compareTo(begin) >= 0 && date.compareTo(end) <= 0;
        }
        return false;
    }

}
