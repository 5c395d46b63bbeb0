/*
 * Stand-in (stubs/) for the TWAIN scanner library that base.files.Scan uses: a scanner is a device
 * and is not rebuilt. It offers one device only when the system property "scanner.image" names an
 * image file; acquire() then reads that file as the scanned page. See Scanner.
 */
package uk.co.mmscomputing.device.scanner;

import java.io.IOException;

public class ScannerIOException extends IOException {
	public ScannerIOException(String message) {
		super(message);
	}
}
