/*
 * Callback contract for opening a file given its path.
 */
package util;

public interface FileProvider {
	void openFile(String path);
}
