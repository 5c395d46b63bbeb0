/*
 * Named mailing with an id; its messages are copied into an immutable list, so later changes to
 * the source collection do not show through.
 */
package sms.model;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

public class SmsMailing {

  public final int id;
  public final String name;
  public final List<SmsMessage> messages;

  public SmsMailing(int id, String name, Collection<SmsMessage> messages) {
    this.id = id;
    this.name = name;
    this.messages = ImmutableList.copyOf(messages);
  }

}
