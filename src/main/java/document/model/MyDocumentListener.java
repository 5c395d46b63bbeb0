/*
 * Callback for a DocumentEvent signalling a change in a document field.
 */
package document.model;

public interface MyDocumentListener {

    public void fieldChanged(DocumentEvent e);

}
