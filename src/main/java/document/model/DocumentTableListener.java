/*
 * Callback told through an event whenever an observed DocumentList changes.
 */
package document.model;

/**
 * DocumentTable Listener.
 */
public interface DocumentTableListener {

    public void documentTableChanged(DocumentTableChangeEvent event);

}
