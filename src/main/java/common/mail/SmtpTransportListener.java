/*
 * A callback that receives the share of a message body already sent, as a percentage.
 */
package common.mail;

public interface SmtpTransportListener {
    void sendingProgressChanged(int progress);
}
