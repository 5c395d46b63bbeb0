/*
 * Immutable stored SMS with its delivery state, gateway, gateway message id, timestamps and retry
 * counters. Changes are made by copy methods that replace one or two fields, and the state decides
 * whether the message can be sent, can be checked or needs a status check. Retries raise
 * attemptNumber toward numAttempts, and scheduled retries wait a delay that grows with the square
 * of the attempt number.
 */
package sms.model;

import common.base.HasId;

import core.model.User;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Optional;

import mailing.model.SmsGateway;
import mailing.model.SmsMessageState;

public class SmsMessage implements HasId {

  public final int id;
  public final Message message;
  public final SmsMessageState state;
  public final SmsGateway gateway;
  public final String gatewayMessageId;
  public final String error;
  public final Times times;
  public final User user;
  public final int numAttempts;
  public final int attemptNumber;
  public final long suspendedTill;

  public static class Times {

    public final Optional<ZonedDateTime> created;
    public final Optional<ZonedDateTime> accepted;
    public final Optional<ZonedDateTime> sent;
    public final Optional<ZonedDateTime> delivered;

    public Times(Optional<ZonedDateTime> created, Optional<ZonedDateTime> accepted,
        Optional<ZonedDateTime> sent, Optional<ZonedDateTime> delivered) {
      this.created = created;
      this.accepted = accepted;
      this.sent = sent;
      this.delivered = delivered;
    }

  }

  public SmsMessage(int id, SmsMessageState state, Message message, SmsGateway gateway,
      String gatewayMessageId, Times times, String error, User user, int numAttempts,
      int attemptNumber, long suspendedTill) {
    this.id = id;
    this.state = state;
    this.message = message;
    this.gateway = gateway;
    this.gatewayMessageId = gatewayMessageId;
    this.times = times;
    this.error = error;
    this.user = user;
    this.numAttempts = numAttempts;
    this.attemptNumber = attemptNumber;
    this.suspendedTill = suspendedTill;
  }

  @Override
  public int getId() {
    return id;
  }

  /**
   * Equality rests on the id alone, so two copies that differ only in state are equal; hashCode
   * returns the id to match.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this)
      return true;
    if (!(o instanceof SmsMessage)) {
      return false;
    }
    SmsMessage other = (SmsMessage) o;
    return id == other.id;
  }

  @Override
  public int hashCode() {
    return id;
  }

  /**
   * True while attemptNumber is below numAttempts; for example, attempt 3 of 3 leaves none.
   */
  public boolean attemptsLeft() {
    return attemptNumber < numAttempts;
  }

  public SmsMessage withId(int id) {
    return new SmsMessage(id, state, message, gateway, gatewayMessageId, times, error, user,
        numAttempts, attemptNumber, suspendedTill);
  }

  public SmsMessage withState(SmsMessageState state) {
    return new SmsMessage(id, state, message, gateway, gatewayMessageId, times, error, user,
        numAttempts, attemptNumber, suspendedTill);
  }

  public SmsMessage withAttempts(int numAttempts) {
    return new SmsMessage(id, state, message, gateway, gatewayMessageId, times, error, user,
        numAttempts, attemptNumber, suspendedTill);
  }

  /**
   * Moves to the Accepted state and records the gateway's id, which canBeChecked later requires to
   * be non-empty.
   */
  public SmsMessage accepted(String gatewayMessageId) {
    return new SmsMessage(id, SmsMessageState.Accepted, message, gateway, gatewayMessageId, times,
        error, user, numAttempts, attemptNumber, suspendedTill);
  }
  
  public SmsMessage nextAttempt(int attemptNumber, long suspendedTill) {
    return new SmsMessage(id, state, message, gateway, gatewayMessageId, times, error, user,
        numAttempts, attemptNumber, suspendedTill);
  }
  
  public boolean isFailed() {
    return state == SmsMessageState.Error
        || state == SmsMessageState.FailedToSend
        || state == SmsMessageState.FailedToGetStatus;
  }
  
  public boolean notScheduled() {
    return !message.datetime.isPresent();
  }
  
  /**
   * Only New, FailedToSend and CancelledByUser messages may be sent.
   */
  public boolean canBeSent() {
    switch (state) {
      case New:
      case FailedToSend:
      case CancelledByUser:
        return true;
      default:
        return false;
    }
  }

  public boolean canBeChecked() {
    // Without a gateway message id there is nothing to query, whatever the state.
    if (gatewayMessageId.isEmpty()) return false;
    switch (state) {
      case Accepted:
      case Sent:
      case FailedToGetStatus:
        return true;
      default:
        return false;
    }
  }

  public boolean requiresStatusCheck() {
    switch (state) {
      // An accepted message needs a check when it is unscheduled or when its scheduled local time
      // has already passed.
      case Accepted:
        return notScheduled()
            || message.datetime.isPresent() && message.datetime.get().isBefore(LocalDateTime.now());
      case Sent:
      case FailedToGetStatus:
        return true;
      default:
        return false;
    }
  }
  
  public SmsMessage nextAttempt() {
    // Increments the attempt and sets suspendedTill to zero, so the retry is not held back.
    return nextAttempt(attemptNumber + 1, 0);
  }
  
  public SmsMessage scheduleNextAttempt() {
    // Suspends until now plus delay() seconds in milliseconds; the delay uses the attempt before
    // the increment, so attemptNumber 3 waits 9 seconds.
    long time = System.currentTimeMillis() + delay() * 1000;
    return nextAttempt(attemptNumber + 1, time);
  }

  public int delay() {
    // Square of attemptNumber in seconds; attempt 0 gives no delay.
    return (int) Math.pow(attemptNumber, 2);
  }

}
