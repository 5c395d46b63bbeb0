package mailing.model;

import java.time.ZonedDateTime;

import sms.model.SendStatus;

/**
 * Описывает состояние отправки смс для результатов отправки как от шлюза, так и от мобильной сети
 */
public class SmsSendLogEntry {
	public final ZonedDateTime datetime;
	public final SmsMessageState state;
	public final SendStatus sendStatus;
	public final String error;

	public SmsSendLogEntry(ZonedDateTime datetime, SmsMessageState state, SendStatus sendStatus, String error) {
		this.datetime = datetime;
		this.state = state;
		this.sendStatus = sendStatus;
		this.error = error;
	}

	/**
	 * The Accepted label is used only when delivery is requested and the state is Accepted;
	 * otherwise the gateway send-status label is shown.
	 */
	public String statusLabel(boolean delivered) {
		return delivered && state == SmsMessageState.Accepted ? SmsMessageState.Accepted.label : sendStatus.label;
	}
}
