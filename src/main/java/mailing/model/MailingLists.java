/*
 * Bundles mailing lists with a total count, an unsubscribed count and a map from integer keys to
 * integer counts.
 */
package mailing.model;

import java.util.List;
import java.util.Map;

public class MailingLists {
  public final List<MailingList> lists;
  public final int total;
  public final int unsubscribed;
  public final Map<Integer,Integer> counts;

  public MailingLists(List<MailingList> _lists, int _total, int _unsubscribed, Map<Integer,Integer> _counts) {
    lists = _lists;
    total = _total;
    unsubscribed = _unsubscribed;
    counts = _counts;
  }
}
