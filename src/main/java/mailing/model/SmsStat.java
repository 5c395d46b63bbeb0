/*
 * Tallies SMS messages by state: calc walks the list once, puts each message into one counter, and
 * sets count to the list size.
 */
package mailing.model;

import common.base.EqChain;

import java.util.List;

import sms.model.SmsMessage;

/**
 * Статистика по смс
 */
public class SmsStat {
	public final int count;
	public final int accepted;
	public final int unsent;
	public final int sent;
	public final int delivered;
	public final int failed;
	public final int errors;

	@SuppressWarnings({"ConstructorWithTooManyParameters"})
	public SmsStat(int count, int accepted, int unsent, int sent, int delivered, int failed, int errors) {
		this.count = count;
		this.accepted = accepted;
		this.unsent = unsent;
		this.sent = sent;
		this.delivered = delivered;
		this.failed = failed;
		this.errors = errors;
	}

	/**
	 * CancelledByUser, New and FailedToSend all count as unsent, and a state not listed in the
	 * switch adds only to count. Example: states New, Accepted, Sent, Sent give count 4, unsent 1,
	 * accepted 1, sent 2.
	 */
	public static SmsStat calc(List<SmsMessage> messages) {
		int accepted = 0, unsent = 0, sent = 0, delivered = 0, failed = 0, errors = 0;
		for (SmsMessage m : messages) {
			switch (m.state) {
				case CancelledByUser:
				case New:
				case FailedToSend:
					unsent++;
					break;
				case Accepted:
					accepted++;
					break;
				case Sent:
					sent++;
					break;
				case Delivered:
					delivered++;
					break;
				case Error:
					errors++;
					break;
				case FailedToGetStatus:
					failed++;
					break;
			}
		}
		return new SmsStat(messages.size(), accepted, unsent, sent, delivered, failed, errors);
	}

	/**
	 * Messages the gateway took, accepted plus sent, with delivered not included; accepted 1 and
	 * sent 2 give 3.
	 */
	public int sentToGateway() {
		return accepted + sent;
	}

	/**
	 * Compares all seven counters field by field.
	 */
	public boolean isEqualTo(SmsStat other) {
		return EqChain.start()
				.eq(count, other.count)
				.eq(accepted, other.accepted)
				.eq(unsent, other.unsent)
				.eq(sent, other.sent)
				.eq(delivered, other.delivered)
				.eq(failed, other.failed)
				.eq(errors, other.errors)
				.result();
	}
}
