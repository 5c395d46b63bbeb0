/*
 * Checked exception raised when a node's text cannot be read as a number.
 */
package common.xml;

public class XmlNavException extends Exception {

    public XmlNavException(Exception e) {
        super(e);
    }

    public XmlNavException(String message) {
        super(message);
    }
}
