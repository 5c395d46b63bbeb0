/*
 * Wraps a non-blocking FIFO queue of SMS messages that several threads can use at once.
 */
package mailing.model;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import sms.model.SmsMessage;

public class SmsQueue {
  private final Queue<SmsMessage> queue =new ConcurrentLinkedQueue<>();

  public void enqueue(SmsMessage message) {
    queue.offer(message);
  }

  public SmsMessage peek() {
    return queue.peek();
  }

  /**
   * Removes and returns the head, or null when empty; peek() returns the head without removing it.
   */
  public SmsMessage take() {
    return queue.poll();
  }

  public boolean isEmpty() {
    return queue.isEmpty();
  }

  /**
   * ConcurrentLinkedQueue counts by walking every node, so this takes time proportional to the
   * length and may be outdated under concurrent changes.
   */
  public int size() {
    return queue.size();
  }

  /**
   * Returns an immutable copy, in queue order, of the messages present before clearing.
   */
  public List<SmsMessage> clear() {
    ImmutableList<SmsMessage> result = ImmutableList.copyOf(queue);
    queue.clear();
    return result;
  }

  public void addAll(Collection<SmsMessage> ml) {
    queue.addAll(ml);
  }
}
