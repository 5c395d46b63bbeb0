/*
 * Sends SMS messages through one gateway's API and tracks their delivery, keeping the database
 * record in step through SmsMessageDao on a connection it creates. send stores a new message
 * asynchronously and then submits it. An accepted message is marked, reported to the listener and,
 * unless it is scheduled, polled with checkStatus after 3 seconds. Each status response updates
 * the stored state, notifies the listener and open mailing and sent-message forms, and schedules
 * another check while attempts remain. shutdown closes both the connection and the API; it runs
 * after a failed send or save and after a scheduled message is accepted.
 */
package mailing;

import common.base.async.Async;
import common.db.Conn;
import common.swing.util.Swing;

import forms.FormManager;

import java.sql.SQLException;
import java.util.Optional;

import mailing.model.SmsGateway;
import mailing.model.SmsMessageState;

import sms.SmsGatewayApi;
import sms.dao.SmsMessageDao;
import sms.model.LinkedSmsGateway;
import sms.model.Message;
import sms.model.SendStatus;
import sms.model.SendStatusResponse;
import sms.model.SmsMessage;

import util.Log;

public class SmsSender {
	private final SmsGatewayApi api;
	private final Conn conn;
	/**
	 * Receives every success and error report; the one-argument constructor supplies an
	 * SmsInformer.
	 */
	private final SmsStatusListener resListener;
	private final SmsGateway gateway;
	/**
	 * Runs after a message is accepted and its acceptance is saved; replace it through onSent
	 * before sending.
	 */
	private Runnable onSentHandler = () -> {};

	public SmsSender(LinkedSmsGateway gateway) {
		this(gateway, new SmsInformer());
	}

	public SmsSender(LinkedSmsGateway gateway, SmsStatusListener resListener) {
		this.api = gateway.api();
		this.conn = Conn.create();
		this.resListener = resListener;
		this.gateway = gateway.gateway;
	}

	public void sendTest(String phone, String text) {
		send(new Message(phone, text));
	}

	public void send(String phone, String text) {
		send(new Message(phone, text));
	}

	public void send(Message message) {
		// store returns the inserted SmsMessage, so this::send resolves to the private overload
		// that submits it to the API.
		Async.async(() -> store(message))
				.onSuccess(this::send)
				.onFailure(e -> handleSaveFailure(e, resListener));
	}

	public void resend(SmsMessage message, String phone, String text) {
		Message original = message.message;
		// With unchanged phone and text, the existing record is submitted again and no new row is
		// inserted. Otherwise a new message is stored that keeps the original's mailing id,
		// recipient name, customer id and intrinsic message.
		if (phone.equals(original.phone) && text.equals(original.text)) {
			send(message);
		} else {
			send(new Message(phone, text, Optional.empty(), original.mailingId, original.recipientName, original.customerId, original.intrinsicMessage));
		}
	}

	private SmsMessage store(Message message) throws SQLException {
		return SmsMessageDao.insert(message, conn, gateway);
	}

	private void send(SmsMessage message) {
		api.send(message.message).thenAccept(either -> either
				.withLeft(e -> handleFailure(e, message, resListener))
				.withRight(accepted -> handleAccepted(message.accepted(accepted.id), resListener)));
	}

	private void handleAccepted(SmsMessage message, SmsStatusListener listener) {
		try {
			SmsMessageDao.markAsAccepted(message, conn);
			listener.success(message);
			onSentHandler.run();
			// Scheduled messages, those with a datetime, are not polled and the sender shuts down
			// at once; all others get a first status check after 3 seconds with 3 attempts.
			if (isScheduled(message)) {
				shutdown();
			} else {
				Swing.runInSec(3, () -> checkStatus(message.withAttempts(3)));
			}
		} catch (SQLException e) {
			Log.write(e);
			// Reached when the gateway accepted the message but saving that failed; the listener
			// gets a save error instead of a success.
			listener.error(Dict.$("error.save"), message);
			shutdown();
		}
	}

	private boolean isScheduled(SmsMessage message) {
		return message.message.datetime.isPresent();
	}

	public void checkStatus(SmsMessage message) {
		api.status(message.gatewayMessageId, message.message.phone).thenAccept(either -> either
				.withLeft(e -> handleStatusFailure(e, message))
				.withRight(response -> handleStatusResponse(response, message)));
	}

	private void handleStatusFailure(sms.model.Error e, SmsMessage message) {
		Log.logged(() -> {
			String error = e.getError();
			SmsMessageDao.setError(message.id, error, SmsMessageState.FailedToGetStatus, SendStatus.Failed, conn);
			notifyFailure(message, error);
		});
	}

	private void handleStatusResponse(SendStatusResponse response, SmsMessage message) {
		// SMSCSubmitted moves the message to Sent and keeps polling, while Delivered is final and
		// schedules nothing. Failed or SMSCRejected store the error and report a failure. Any
		// other status is saved without changing the message's state, and polling continues.
		if (response.status == SendStatus.SMSCSubmitted) {
			SmsMessage updated = message.withState(SmsMessageState.Sent);
			updateState(updated, SendStatus.SMSCSubmitted, response.errorMessage);
			notify(updated);
			scheduleNextStatusCheck(updated);
		} else if (response.status == SendStatus.Delivered) {
			SmsMessage updated = message.withState(SmsMessageState.Delivered);
			updateState(updated, SendStatus.Delivered, response.errorMessage);
			notify(updated);
		} else if (response.status == SendStatus.Failed || response.status == SendStatus.SMSCRejected) {
			setError(message, response);
			notifyFailure(message, response.errorMessage);
		} else {
			updateState(message, response.status, response.errorMessage);
			notify(message);
			scheduleNextStatusCheck(message);
		}
	}

	private void setError(SmsMessage message, SendStatusResponse response) {
		Log.logged(() -> SmsMessageDao.setError(
				message.id,
				response.errorMessage,
				SmsMessageState.Error,
				response.status,
				conn));
	}

	private void scheduleNextStatusCheck(SmsMessage message) {
		// Polling stops once attemptsLeft is false; the wait before the next check comes from the
		// next attempt's delay().
		if (message.attemptsLeft()) {
			SmsMessage next = message.nextAttempt();
			Swing.runInSec(next.delay(), () -> checkStatus(next));
		}
	}

	private void notify(SmsMessage message) {
		// API callbacks may arrive off the Swing thread, so ensureEDT runs the listener and form
		// updates on it.
		Swing.ensureEDT(() -> {
			resListener.success(message);
			FormManager.find(SmsMailingForm.class).forEach(form -> form.update(message));
			FormManager.find(SentSmsForm.class).forEach(form -> form.update(message));
		});
	}

	private void notifyFailure(SmsMessage message, String error) {
		Swing.ensureEDT(() -> {
			resListener.error(error, message);
			FormManager.find(SmsMailingForm.class).forEach(form -> form.update(message));
			FormManager.find(SentSmsForm.class).forEach(form -> form.update(message));
		});
	}

	private void updateState(SmsMessage message, SendStatus status, String errorMessage) {
		Log.logged(() -> SmsMessageDao.updateState(message, status, errorMessage, conn));
	}

	private void shutdown() {
		Conn.close(conn);
		api.shutdown();
	}

	/**
	 * Only an SQLException reaches the listener, and it arrives with a null message, so listeners
	 * must accept null there; other failures are only logged.
	 */
	private void handleSaveFailure(Throwable e, SmsStatusListener listener) {
		shutdown();
		Log.write(e);
		if (e instanceof SQLException) {
			listener.error(Dict.$("error.save"), null);
		}
	}

	public SmsSender onSent(Runnable onSentHandler) {
		this.onSentHandler = onSentHandler;
		return this;
	}

	private void handleFailure(sms.model.Error e, SmsMessage message, SmsStatusListener listener) {
		String error = e.getError();
		// The listener learns of the failure before the error is written to the database, and the
		// sender then shuts down.
		listener.error(error, message);
		Log.logged(() -> SmsMessageDao.setError(message.id, error, SmsMessageState.FailedToSend, SendStatus.Failed, conn));
		shutdown();
	}
}
