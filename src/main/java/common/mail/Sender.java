/*
 * Sends one OutgoingMessage over SMTP as a background worker and turns transport progress into
 * worker progress. The constructor writes host, port, authentication and optional SSL settings
 * into the JVM-wide system properties. send then opens the default session, registers
 * MySMTPTransport as the smtp provider and builds the MIME message. It publishes itself as the
 * transport's static listener while Transport.send runs. Mail failures are rethrown as
 * SenderException, with a localized text chosen by failure type.
 */
package common.mail;


import common.mail.model.OutgoingMessage;
import common.mail.model.UserOutgoingMailSettings;
import common.swing.Resources;
import common.swing.util.MySwingWorker;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import common.base.util.StringUtils;

public class Sender extends MySwingWorker<Void> implements SmtpTransportListener {
    private static final String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";

    private final UserOutgoingMailSettings settings;

    private final Properties properties = System.getProperties();

    private final OutgoingMessage msg;

    /**
     * Carries a user-facing message from Resources, with the original mail exception kept as the
     * cause.
     */
    public static class SenderException extends Exception {
        public SenderException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public Sender(UserOutgoingMailSettings userSMTPSettings, OutgoingMessage msg) {
        // Only the settings are checked here; a null message fails later, when send builds the
        // MIME message.
        if (userSMTPSettings == null) {
            throw new IllegalArgumentException("SMTP settings must not be null");
        }

        this.msg = msg;
        settings = userSMTPSettings;

        properties.setProperty("mail.smtp.host", userSMTPSettings.mailServer.address);
        properties.setProperty("mail.smtp.port", String.valueOf(userSMTPSettings.mailServer.port));
        properties.setProperty("mail.smtp.auth", "true");

        if (userSMTPSettings.mailServer.ssl) {
            properties.setProperty("mail.smtp.socketFactory.class", SSL_FACTORY);
            properties.setProperty("mail.smtp.socketFactory.fallback", "false");
        }
    }

    public void send() throws SenderException {
        try {
            Session session = Session.getDefaultInstance(properties, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(settings.account, settings.password);
                }
            });

            // With this provider registered, the session creates a MySMTPTransport through its
            // public (Session, URLName) constructor in place of the standard SMTP transport.
            session.setProvider(new javax.mail.Provider(javax.mail.Provider.Type.TRANSPORT, "smtp", MySMTPTransport.class.getCanonicalName(), MySMTPTransport.vendor, MySMTPTransport.version));

            MimeMessage mimeMessage = createMimeMessage(session, msg);

            // The transport reads this static field when it opens the data stream, so it must be
            // set before Transport.send.
            MySMTPTransport.listener = this;

            Transport.send(mimeMessage);

            MySMTPTransport.listener = null;
        } catch (AuthenticationFailedException e) {
            throwException(e, getText("error.authentication"));
        } catch (SocketException e) {
            throwException(e, getText("error.connection"));
        } catch (MessagingException e) {
            throwException(e, getText("error.sending"));
        } catch (IOException e) {
            throwException(e, getText("error.attachment"));
        }
    }

    private void throwException(Exception e, String message) throws SenderException {
        throw new SenderException(message, e);
    }

    private String getText(String key) {
        return Resources.getText(key, Sender.class);
    }

    /**
     * Each of to, cc and bcc holds a single address and is skipped when empty. A non-null
     * attachments list turns the body into a multipart, with the text first and then each path
     * that names an existing regular file; missing paths are dropped without error.
     */
    private MimeMessage createMimeMessage(Session session, OutgoingMessage msg) throws MessagingException, IOException {
        MimeMessage mimeMessage = new MimeMessage(session);

        mimeMessage.setFrom(new InternetAddress(settings.email));

        if (StringUtils.notEmpty(msg.to)) {
            mimeMessage.addRecipient(Message.RecipientType.TO, new InternetAddress(msg.to));
        }

        if (StringUtils.notEmpty(msg.cc)) {
            mimeMessage.addRecipient(Message.RecipientType.CC, new InternetAddress(msg.cc));
        }

        if (StringUtils.notEmpty(msg.bcc)) {
            mimeMessage.addRecipient(Message.RecipientType.BCC, new InternetAddress(msg.bcc));
        }

        mimeMessage.setSubject(msg.subject);

        if (msg.attachments != null) {
            MimeMultipart multipart = new MimeMultipart();

            MimeBodyPart text = new MimeBodyPart();
            text.setText(msg.text);
            multipart.addBodyPart(text);

            for (String path : msg.attachments) {
                File file = new File(path);

                if (file.exists() && file.isFile()) {
                    MimeBodyPart attachment = new MimeBodyPart();

                    attachment.attachFile(file);

                    multipart.addBodyPart(attachment);
                }
            }

            mimeMessage.setContent(multipart);
        }
        else {
            mimeMessage.setText(msg.text);
        }

        return mimeMessage;
    }

    @Override
    protected Void doInBackground() throws Exception {
        send();

        return null;
    }

    @Override
    public void sendingProgressChanged(int progress) {
        // Values arrive from MyBufferOutputStream as percentages from 0 to 100.
        setProgress(progress);
    }

    @Override
    public String getStartMessage() {
        return getText("message.sending");
    }
}
