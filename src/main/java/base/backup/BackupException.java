/*
 * Checked backup failure that wraps its cause; the NonLocalhost subtype marks a server that could
 * not be reached through localhost.
 */
package base.backup;

public class BackupException extends Exception {

	public BackupException(Exception e) {
		super(e);
	}

	public static class NonLocalhost extends BackupException {
		public NonLocalhost(Exception e) {
			super(e);
		}
	}

}
