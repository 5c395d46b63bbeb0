/*
 * Chooser modes: FILE shows a file table, DIR and DIR_AND_ZIP a directory tree.
 */
package beans.pathchooser;

public enum PathChooserMode
{
	DIR, DIR_AND_ZIP,
	FILE
}
