/*
 * Wraps an input stream and reports each byte consumed to an OldProgressManager, measured against
 * the size available() gave at construction. After each read it checks the manager's cancel flag
 * and, if it is set, throws an InterruptedIOException carrying the byte count so far.
 */
package beans.progress.old;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class ProgressMonitorInputStream extends FilterInputStream {
	private OldProgressManager monitor;
	private int nread = 0;
	private int size = 0;

	public ProgressMonitorInputStream(OldProgressManager monitor, InputStream inputStream) {
		super(inputStream);
		try {
			// available() gives only what can be read without blocking, which may be less than the
			// full length.
			size = inputStream.available();
		} catch (IOException ioe) {
			size = 0;
		}
		this.monitor = monitor;
		this.monitor.setMaxProgressValue(size);
	}

	public int read() throws IOException {
		int read = in.read();
		// The -1 returned at end of stream is not counted.
		if (read >= 0) {
			monitor.setProgress(++nread);
		}
		// The cancel check runs even at end of stream.
		if (monitor.isCanceled()) {
			InterruptedIOException iioex = new InterruptedIOException("progress");
			iioex.bytesTransferred = nread;
			throw iioex;
		}
		return read;
	}

	public int read(byte[] buffer) throws IOException {
		int read = in.read(buffer);
		if (read > 0) {
			// nread accumulates the total and is passed on as the progress value.
			monitor.setProgress(nread += read);
		}
		if (monitor.isCanceled()) {
			InterruptedIOException iioex = new InterruptedIOException("progress");
			iioex.bytesTransferred = nread;
			throw iioex;
		}
		return read;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		int read = in.read(buffer, offset, length);
		if (read > 0) {
			monitor.setProgress(nread += read);
		}
		if (monitor.isCanceled()) {
			InterruptedIOException iioex = new InterruptedIOException("progress");
			iioex.bytesTransferred = nread;
			throw iioex;
		}
		return read;
	}

	public long skip(long skip) throws IOException {
		long skipped = in.skip(skip);
		if (skipped > 0) {
			// Skipped bytes count as progress; the compound assignment narrows the long sum to
			// int.
			monitor.setProgress((nread += skipped));
		}
		return skipped;
	}

	public void close() throws IOException {
		in.close();
		// Also notifies the monitor, whose close() in the shown manager does nothing.
		monitor.close();
	}

	public synchronized void reset() throws IOException {
		in.reset();
		// The position is recomputed from what remains: with size 1000 and 700 bytes available
		// after the reset, nread becomes 300.
		nread = size - in.available();
		monitor.setProgress(nread);
	}

}
