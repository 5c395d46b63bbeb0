/*
 * Reports that a DocumentList changed, carrying the affected list and the kind of change, to
 * DocumentTableListener implementations.
 */
package document.model;

public class DocumentTableChangeEvent {

    private DocumentList source;
    private DocumentTableChangeType type;

    public DocumentTableChangeEvent(DocumentList source, DocumentTableChangeType type) {
        this.source = source;
        this.type = type;
    }

    public DocumentList getSource() {
        return source;
    }

    public DocumentTableChangeType getType() {
        return type;
    }

}
