/*
 * Reads the newest messages of a POP3 folder into IncomingMessage values. The constructor writes
 * server, port and authentication settings into the JVM-wide system properties, adding an SSL
 * socket factory when SSL is set. Each loadMessages call then opens a fresh session from those
 * properties, connects over pop3 or pop3s and opens the folder read-only. It copies the sender
 * address, subject, sent date and plain-text body of each message. Failures are logged, and
 * whatever was collected so far is returned.
 */
package common.mail;

import com.google.common.collect.Lists;

import common.base.util.Log;
import common.mail.model.IncomingMessage;
import common.mail.model.UserIncomingMailSettings;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Authenticator;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;

public class IncomingMailCatalogLoader {
    /**
     * Matches the first address-like token, with letters, digits, hyphens, underscores or dots on
     * both sides of an @, so a display name and angle brackets around it are dropped.
     */
    private static final Pattern emailPattern = Pattern.compile("[A-Za-z0-9\\-_.]+@[A-Za-z0-9\\-_.]+");

    public static final int DEFAULT_MESSAGES_COUNT = 20;
    public static final String DEFAULT_FOLDER = "INBOX";

    private static final String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";

    private final UserIncomingMailSettings settings;

    /**
     * System.getProperties() is the JVM's single property set, so these values are also seen by
     * Sender and by any other code that reads it.
     */
    private final Properties properties = System.getProperties();

    public IncomingMailCatalogLoader(UserIncomingMailSettings settings) {
        this.settings = settings;
        properties.setProperty("mail.pop3.host", settings.incomingServerSettings.address);
        properties.setProperty("mail.pop3.port", String.valueOf(settings.incomingServerSettings.port));
        properties.setProperty("mail.pop3.auth", "true");

        if (settings.incomingServerSettings.ssl) {
            properties.setProperty("mail.pop3.host", settings.incomingServerSettings.address);
            properties.setProperty("mail.pop3.port", String.valueOf(settings.incomingServerSettings.port));
            properties.setProperty("mail.pop3.auth", "true");
            // With SSL, the POP3 socket comes from the SSL factory, with no fallback to a plain
            // socket.
            properties.setProperty("mail.pop3.socketFactory.class", SSL_FACTORY);
            properties.setProperty("mail.pop3.socketFactory.fallback", "false");
            properties.setProperty("mail.pop3.socketFactory.timeout", "3000");
            properties.setProperty("mail.pop3.socketFactory.port", String.valueOf(settings.incomingServerSettings.port));
        }
    }

    public List<IncomingMessage> loadMessages() {
        return loadMessages(DEFAULT_FOLDER);
    }

    public List<IncomingMessage> loadMessages(String folderName) {
        return loadMessages(folderName, DEFAULT_MESSAGES_COUNT);
    }

    public List<IncomingMessage> loadMessages(String folderName, int maxCount) {
        List<IncomingMessage> result = Lists.newArrayList();

        try {
            // A new Session is built on each call, so the property values in place at call time
            // are used.
            Session session = Session.getInstance(properties, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(settings.account, settings.password);
                }
            });

            Store store;

            if (settings.incomingServerSettings.ssl) {
                store = session.getStore("pop3s");
            }
            else {
                store = session.getStore("pop3");
            }

            store.connect(settings.incomingServerSettings.address, settings.account, settings.password);

            Folder folder = store.getFolder(folderName);

            folder.open(Folder.READ_ONLY);

            int messageCount = folder.getMessageCount();

            Message[] messages;

            // Message numbers are 1-based and the range is inclusive: take the last maxCount messages
            if (messageCount > maxCount) {
                // For example, 55 messages with maxCount 20 reads numbers 36 to 55.
                messages = folder.getMessages(messageCount - maxCount + 1, messageCount);
            }
            else if (messageCount > 0) {
                messages = folder.getMessages(1, messageCount);
            }
            else {
                messages = new Message[0];
            }

            for (Message message : messages) {
                // Only the first From address is used; if the pattern finds no address, the full
                // string is kept.
                String from = message.getFrom()[0].toString();

                Matcher matcher = emailPattern.matcher(from);

                if (matcher.find()) {
                    from = matcher.group();
                }

                String subject = message.getSubject();
                Date sentDate = message.getSentDate();

                Object content = message.getContent();
                // Multipart or other non-string content yields an empty body.
                String text = content instanceof String ? (String) content : "";

                result.add(new IncomingMessage(from, subject, sentDate, text));
            }
        } catch (MessagingException | IOException e) {
            // Any mail or content error ends the loop, and the messages already read stay in the
            // returned list.
            Log.write(e);
        }

        return result;
    }
}
