/*
 * Callback that receives the id of the row whose hint the user accepted.
 */
package document;

public interface DocumentIntelliHintsListener {
    
    void hintAccepted(int id);

}
