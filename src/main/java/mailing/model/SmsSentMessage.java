/*
 * Immutable record of one SMS: its id, phone and text, its delivery state, and an optional error
 * plus optional timestamps for queuing, sending and delivery.
 */
package mailing.model;

import java.time.ZonedDateTime;
import java.util.Optional;

public class SmsSentMessage {
	public final int id;
	public final String phone;
	public final String message;
	public final SmsMessageState state;
	public final Optional<String> error;
	public final Optional<ZonedDateTime> queuingTime;
	public final Optional<ZonedDateTime> sendTime;
	public final Optional<ZonedDateTime> deliveryTime;

	/**
	 * Describes a message before it is queued: state New, with no error and no timestamps.
	 */
	public SmsSentMessage(int id, String phone, String message) {
		this.id = id;
		this.phone = phone;
		this.message = message;
		state = SmsMessageState.New;
		error = Optional.empty();
		queuingTime = Optional.empty();
		sendTime = Optional.empty();
		deliveryTime = Optional.empty();
	}

	/**
	 * For a message whose state and times are already known; pass Optional.empty, not null, for
	 * absent values.
	 */
	public SmsSentMessage(int id, String phone, String message, SmsMessageState state,
						  Optional<String> error, Optional<ZonedDateTime> queuingTime,
						  Optional<ZonedDateTime> sendTime, Optional<ZonedDateTime> deliveryTime) {
		this.id = id;
		this.phone = phone;
		this.message = message;
		this.state = state;
		this.error = error;
		this.queuingTime = queuingTime;
		this.sendTime = sendTime;
		this.deliveryTime = deliveryTime;
	}
}
