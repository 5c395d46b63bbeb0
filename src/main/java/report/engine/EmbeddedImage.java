/*
 * Copies the given bytes on construction, and getData returns that internal array.
 */
package report.engine;

import java.util.Arrays;

public class EmbeddedImage {
	private byte[] data;
	private int format;
	public EmbeddedImage(byte[] data,int format) {
		this.data = Arrays.copyOf(data, data.length);
		this.format=format;
	}
	public byte[] getData() {
		return data;
	}
	public int getFormat() {
		return format;
	}

}
