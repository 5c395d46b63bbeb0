/*
 * Public class declaring no fields, constructors or methods of its own.
 */
package util.file.location;

public class FTPFileLocation {
}
