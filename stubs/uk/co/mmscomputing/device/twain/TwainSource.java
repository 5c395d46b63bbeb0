/*
 * Stand-in (stubs/) for the TWAIN scanner library that base.files.Scan uses: a scanner is a device
 * and is not rebuilt. It offers one device only when the system property "scanner.image" names an
 * image file; acquire() then reads that file as the scanned page. See Scanner.
 */
package uk.co.mmscomputing.device.twain;

import uk.co.mmscomputing.device.scanner.ScannerDevice;

public class TwainSource implements ScannerDevice {

	private final String name;
	boolean showUserInterface;
	boolean showProgressBar;
	double resolution;
	/** Scan area edges in inches: left, top, right, bottom. */
	final double[] frame = {0, 0, 8.27, 11.69};

	public TwainSource(String name) {
		this.name = name;
	}

	@Override
	public void setShowUserInterface(boolean show) {
		showUserInterface = show;
	}

	@Override
	public void setShowProgressBar(boolean show) {
		showProgressBar = show;
	}

	@Override
	public void setResolution(double dpi) {
		resolution = dpi;
	}

	@Override
	public String toString() {
		return name;
	}
}
