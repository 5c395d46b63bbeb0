/*
 * Stand-in (stubs/) for the TWAIN scanner library that base.files.Scan uses: a scanner is a device
 * and is not rebuilt. It offers one device only when the system property "scanner.image" names an
 * image file; acquire() then reads that file as the scanned page. See Scanner.
 */
package uk.co.mmscomputing.device.scanner;

import java.awt.image.BufferedImage;

public class ScannerIOMetadata {

	public static final class Type {
		private final String name;

		private Type(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public static final Type ACQUIRED = new Type("ACQUIRED");
	public static final Type NEGOTIATE = new Type("NEGOTIATE");
	public static final Type STATECHANGE = new Type("STATECHANGE");
	public static final Type EXCEPTION = new Type("EXCEPTION");

	private final ScannerDevice device;
	private volatile BufferedImage image;
	private volatile Exception exception;
	private volatile boolean finished;

	public ScannerIOMetadata(ScannerDevice device) {
		this.device = device;
	}

	public ScannerDevice getDevice() {
		return device;
	}

	public BufferedImage getImage() {
		return image;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
	}

	public Exception getException() {
		return exception;
	}

	void setException(Exception exception) {
		this.exception = exception;
	}

	public boolean isFinished() {
		return finished;
	}

	void setFinished() {
		finished = true;
	}

	public String getStateStr() {
		return finished ? "finished" : "transferring";
	}
}
