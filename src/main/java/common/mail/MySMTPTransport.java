/*
 * An SMTP transport that routes message data through MyBufferOutputStream, so the body goes out in
 * chunks, with progress reported to the static listener before the normal end-of-data step.
 */
package common.mail;

import com.sun.mail.smtp.SMTPTransport;

import java.io.IOException;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.URLName;

public class MySMTPTransport extends SMTPTransport {
    public static final String vendor = "TourFX";
    public static final String version = "Version 1.0";

    private MyBufferOutputStream stream;

    /**
     * Static because JavaMail creates the transport itself; Sender sets it before sending and
     * clears it afterwards.
     */
    public static volatile SmtpTransportListener listener;

    public MySMTPTransport(Session session, URLName urlname) {
        super(session, urlname);
    }

    protected MySMTPTransport(Session session, URLName urlname, String s, boolean flag) {
        super(session, urlname, s, flag);
    }

    @Override
    protected OutputStream data() throws MessagingException {
        stream = new MyBufferOutputStream(super.data(), listener);

        return stream;
    }

    @Override
    protected void finishData() throws IOException, MessagingException {
        // The buffered data must be written before super.finishData ends the data phase.
        sendMessage();

        super.finishData();
    }

    private void sendMessage() throws IOException {
        stream.sendMessage();
    }
}
