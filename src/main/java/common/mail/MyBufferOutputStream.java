/*
 * Holds the SMTP message body in memory instead of passing it on, then replays it to the wrapped
 * stream in steps of about one percent. After each step it reports the percentage sent to a
 * listener.
 */
package common.mail;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MyBufferOutputStream extends FilterOutputStream {
    boolean sending = false;

    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private OutputStream out;

    private SmtpTransportListener listener;

    public MyBufferOutputStream(OutputStream out, SmtpTransportListener listener) {
        super(out);
        this.out = out;
        this.listener = listener;
    }

    @Override
    public void write(int b) throws IOException {
        super.write(b);
    }

    @Override
    public void write(byte b[], int off, int len) throws IOException {
        // Array writes only fill the buffer; nothing from them reaches the wrapped stream until
        // sendMessage.
        buffer.write(b, off, len);
    }

    @Override
    public void write(byte[] b) throws IOException {
        buffer.write(b);
    }

    @Override
    public void flush() throws IOException {
        super.flush();
    }

    // Writes the buffered data in one-percent chunks, reporting progress after each chunk
    public void sendMessage()  throws IOException {
        byte[] array = buffer.toByteArray();

        int length = array.length;

        // For example, 250 bytes give steps of 2, with reports of 0, 1, 2 and so on up to 100;
        // under 100 bytes the step is 1, and 0 bytes sends and reports nothing.
        int onePercentLength = Math.max(1, length / 100);

        for (int i = 0; i < length; i += onePercentLength) {
            int sendTo = Math.min(i + onePercentLength, length);

            for (int j = i; j < sendTo; j++) {
                out.write(array[j]);
            }

            if (listener != null) {
                listener.sendingProgressChanged(sendTo * 100 / length);
            }
        }

        buffer.reset();
    }
}
