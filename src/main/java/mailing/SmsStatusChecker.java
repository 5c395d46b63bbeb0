/*
 * Checks the delivery status of sent SMS messages through a gateway API, one message at a time,
 * and records each result. checkStatuses keeps only the checkable messages, queues them on a
 * single worker thread and starts the chain. Each reply, whether a status response or a gateway
 * error, is stored through the shared connection and reported to the listener, and then
 * processNextMessage takes the next message. When the queue runs empty, the executor, connection
 * and API are shut down and open SentSmsForm windows are told that checking finished, so an
 * instance serves one run.
 */
package mailing;

import common.db.Conn;
import common.swing.util.Swing;

import forms.FormManager;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import mailing.model.SmsMessageState;
import mailing.model.SmsQueue;

import sms.SmsGatewayApi;
import sms.dao.SmsMessageDao;
import sms.model.LinkedSmsGateway;
import sms.model.SendStatus;
import sms.model.SendStatusResponse;
import sms.model.SmsMessage;

import util.Log;

public class SmsStatusChecker {
    private final SmsGatewayApi api;
    private final Conn conn;
    private final SmsStatusListener resListener;
    /**
     * Holds the messages still waiting; only one request is in flight, because the next starts
     * only after the previous reply has been handled.
     */
    private final SmsQueue messageQueue = new SmsQueue();
    private final ExecutorService exec;

    public SmsStatusChecker(LinkedSmsGateway gateway, SmsStatusListener resListener) {
        this.api = gateway.api();
        this.resListener = resListener;
        exec = Executors.newSingleThreadExecutor();
        conn = Conn.create();
    }

    /**
     * An empty list, or one with no checkable messages, goes straight to shutdown and the finished
     * notice.
     */
    public void checkStatuses(List<SmsMessage> messages) {
        exec.submit(() -> {
            List<SmsMessage> checkable = messages.stream()
                    .filter(SmsMessage::canBeChecked)
                    .collect(Collectors.toList());
            messageQueue.addAll(checkable);
            processNextMessage();
        });
    }

    private void shutdown() {
        exec.shutdownNow();
        Conn.close(conn);
        api.shutdown();
    }

    private void processNextMessage() {
        if (messageQueue.isEmpty()) {
            shutdown();
            notifyFinished();
        } else checkStatus(messageQueue.take());
    }

    private void checkStatus(SmsMessage message) {
        api.status(message.gatewayMessageId, message.message.phone)
                .thenAccept(e -> e.withLeft(error -> handleStatusFailure(error, message))
                        .withRight(resp -> handleStatusResponse(resp, message)));
    }

    /**
     * Submitted maps to Sent and Delivered maps to Delivered; both are stored and announced as
     * successes. Any status not tested here changes nothing and just moves on to the next message.
     */
    private void handleStatusResponse(SendStatusResponse resp, SmsMessage message) {
        if (resp.status == SendStatus.SMSCSubmitted) {
            SmsMessage updated = message.withState(SmsMessageState.Sent);
            changeState(updated, SendStatus.SMSCSubmitted, resp.errorMessage);
            notify(updated);
        } else if (resp.status == SendStatus.Delivered) {
            SmsMessage updated = message.withState(SmsMessageState.Delivered);
            changeState(updated, SendStatus.Delivered, resp.errorMessage);
            notify(updated);
        } else if (resp.status == SendStatus.Failed || resp.status == SendStatus.SMSCRejected) {
            SmsMessage updated = message.withState(SmsMessageState.Error);
            // the error handler already moves on to the next message
            handleStatusError(resp.errorMessage, resp.status, updated);
            return;
        }
        processNextMessage();
    }

    /**
     * Stores the new local state together with the gateway status and its error text on the
     * checker's own connection.
     */
    private void changeState(SmsMessage message, SendStatus status, String error) {
        Log.logged(() -> SmsMessageDao.updateState(message, status, error, conn));
    }

    private void handleStatusError(String error, SendStatus status, SmsMessage message) {
        handleStatusCheckingError(error, SmsMessageState.Error, status, message);
    }

    /**
     * A status request that itself failed, as opposed to a message the gateway rejected, is stored
     * as FailedToGetStatus with gateway status Failed.
     */
    private void handleStatusFailure(sms.model.Error error, SmsMessage message) {
        handleStatusCheckingError(error.getError(), SmsMessageState.FailedToGetStatus, SendStatus.Failed, message);
    }

    /**
     * Shared tail of both error paths: persist the error, report it with the new state, then
     * continue the queue.
     */
    private void handleStatusCheckingError(String error, SmsMessageState state, SendStatus gatewayStatus, SmsMessage message) {
        Log.logged(() -> SmsMessageDao.setError(message.id, error, state, gatewayStatus, conn));
        resListener.error(error, message.withState(state));
        processNextMessage();
    }

    /**
     * The listener and every open SentSmsForm receive the updated message; form updates run on the
     * Swing event thread.
     */
    private void notify(SmsMessage message) {
        resListener.success(message);
        Swing.ensureEDT(() -> {
            FormManager.find(SentSmsForm.class).forEach(form -> form.update(message));
        });
    }

    private void notifyFinished() {
        Swing.ensureEDT(() -> {
            FormManager.find(SentSmsForm.class).forEach(SentSmsForm::statusesChecked);
        });
    }
}
