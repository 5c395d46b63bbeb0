package document.model;

/**
 * Table change types for tracing changes in collection of Documents.
 */
public enum DocumentTableChangeType {
    /**
     * Kinds of change a document list reports to its listeners.
     */
    INSERT, REPLACE, REMOVE
}
