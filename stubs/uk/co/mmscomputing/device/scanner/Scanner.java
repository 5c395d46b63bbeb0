/*
 * Stand-in (stubs/) for the TWAIN scanner library that base.files.Scan uses: a scanner is a device
 * and is not rebuilt. It offers one device only when the system property "scanner.image" names an
 * image file; acquire() then reads that file as the scanned page. See Scanner.
 */
package uk.co.mmscomputing.device.scanner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import uk.co.mmscomputing.device.twain.TwainSource;

public class Scanner {

	public static final String IMAGE_PROPERTY = "scanner.image";
	private static final String DEVICE_NAME = "Image file scanner";

	private final List<ScannerListener> listeners = new CopyOnWriteArrayList<>();
	private final TwainSource source = new TwainSource(DEVICE_NAME);

	public static Scanner getDevice() {
		return new Scanner();
	}

	public void addListener(ScannerListener listener) {
		listeners.add(listener);
	}

	public String[] getDeviceNames() throws ScannerIOException {
		return System.getProperty(IMAGE_PROPERTY) == null ? new String[0] : new String[] {DEVICE_NAME};
	}

	public void select(String name) throws ScannerIOException {
		if (!DEVICE_NAME.equals(name)) {
			throw new ScannerIOException("No such device: " + name);
		}
	}

	/**
	 * Runs like a device does, on a thread of its own: NEGOTIATE, the page as ACQUIRED, then the
	 * finished STATECHANGE; a failure reaches the listeners as EXCEPTION.
	 */
	public void acquire() throws ScannerIOException {
		String path = System.getProperty(IMAGE_PROPERTY);
		if (path == null) {
			throw new ScannerIOException("No scanner device");
		}
		Thread thread = new Thread(() -> {
			ScannerIOMetadata metadata = new ScannerIOMetadata(source);
			try {
				fire(ScannerIOMetadata.NEGOTIATE, metadata);
				metadata.setImage(ImageIO.read(new File(path)));
				if (metadata.getImage() == null) {
					throw new ScannerIOException("Not an image: " + path);
				}
				fire(ScannerIOMetadata.ACQUIRED, metadata);
			} catch (Exception e) {
				metadata.setException(e);
				fire(ScannerIOMetadata.EXCEPTION, metadata);
			}
			metadata.setFinished();
			fire(ScannerIOMetadata.STATECHANGE, metadata);
		}, "scanner");
		thread.start();
	}

	private void fire(ScannerIOMetadata.Type type, ScannerIOMetadata metadata) {
		for (ScannerListener listener : listeners) {
			listener.update(type, metadata);
		}
	}
}
