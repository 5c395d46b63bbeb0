/*
 * Atomic counters for one SMS sending run that several threads can update: an expected count plus
 * tallies of handled, accepted, sent, unsent, delivered, failed and errored messages.
 */
package mailing.model;

import java.util.concurrent.atomic.AtomicInteger;

public class SmsOnlineStat {
  public final AtomicInteger count = new AtomicInteger();
  public final AtomicInteger handled = new AtomicInteger();
  public final AtomicInteger accepted = new AtomicInteger();
  public final AtomicInteger sent = new AtomicInteger();
  public final AtomicInteger unsent = new AtomicInteger();
  public final AtomicInteger delivered = new AtomicInteger();
  public final AtomicInteger failed = new AtomicInteger();
  public final AtomicInteger errors = new AtomicInteger();

  /**
   * Sets the expected count and zeroes every tally. Each set is separate, so a concurrent reader
   * may see a mix of old and new values.
   */
  public void init(int _count) {
    count.set(_count);
    handled.set(0);
    accepted.set(0);
    sent.set(0);
    unsent.set(0);
    delivered.set(0);
    failed.set(0);
    errors.set(0);
  }

  /**
   * Sums the three states that reached the gateway; for example, 5 accepted, 3 sent and 2
   * delivered give 10. The three reads are separate, so the sum is not a single snapshot.
   */
  public int sentToGateway() {
    return accepted.get() + sent.get() + delivered.get();
  }
}
