/*
 * Callback for status-check results; the default success and error methods repost each call onto
 * the Swing event thread with invokeLater.
 */
package mailing;

import javax.swing.SwingUtilities;

import sms.model.SmsMessage;

interface SmsStatusListener {
    void onSuccess(SmsMessage message);
    void onFailure(String error, SmsMessage message);

    default void success(SmsMessage message) { SwingUtilities.invokeLater(() -> onSuccess(message)); }
    default void error(String error, SmsMessage message) { SwingUtilities.invokeLater(() -> onFailure(error, message)); }
}
