/*
 * One entry of a hint list: it carries the record id handed to listeners and is shown as its label
 * or, when the label is null, as its lookup-field value.
 */
package document;

public class DocumentIntelliHintItem {

    private int id;
    private String lookupField;
    private String label;

    public DocumentIntelliHintItem(int id, String lookupField, String label) {
        this.id = id;
        this.lookupField = lookupField;
        this.label = label;
    }
    
    public int getID() {
        return id;
    }
    
    public String toString() {
        return label != null ? label : lookupField;
    }

}
