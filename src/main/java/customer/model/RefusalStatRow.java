/*
 * One row of refusal statistics: a reason text, how many times it occurred, and a percent.
 */
package customer.model;

public class RefusalStatRow implements Comparable<RefusalStatRow> {

    public final String reason;
    public final int count;
    public final int percent;

    public RefusalStatRow(String reason, int count, int percent) {
        this.reason = reason;
        this.count = count;
        this.percent = percent;
    }

    /**
     * Sorts by count in descending order: comparing count 5 with 3 gives -1, so 5 comes first. The
     * percent is not compared.
     */
    @Override
    public int compareTo(RefusalStatRow other) {
        return count > other.count ? -1 : count == other.count ? 0 : 1;
    }
}
