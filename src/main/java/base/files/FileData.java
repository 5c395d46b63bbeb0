/*
 * Holds a file's guid, name and extension as fields fixed at construction.
 */
package base.files;

public class FileData {

	public final String guid;
	public final String name;
	public final String ext;

	public FileData(String guid, String name, String ext) {
		this.guid = guid;
		this.name = name;
		this.ext = ext;
	}

}
