/*
 * Stand-in (stubs/) for the TWAIN scanner library that base.files.Scan uses: a scanner is a device
 * and is not rebuilt. It offers one device only when the system property "scanner.image" names an
 * image file; acquire() then reads that file as the scanned page. See Scanner.
 */
package uk.co.mmscomputing.device.twain;

public class TwainImageLayout {

	private final TwainSource source;
	private final double[] frame = new double[4];

	public TwainImageLayout(TwainSource source) {
		this.source = source;
	}

	/** Reads the source's current frame. */
	public void get() {
		System.arraycopy(source.frame, 0, frame, 0, 4);
	}

	/** Writes this frame to the source. */
	public void set() {
		System.arraycopy(frame, 0, source.frame, 0, 4);
	}

	public void setLeft(double inches) {
		frame[0] = inches;
	}

	public void setTop(double inches) {
		frame[1] = inches;
	}

	public void setRight(double inches) {
		frame[2] = inches;
	}

	public void setBottom(double inches) {
		frame[3] = inches;
	}
}
