/*
 * Holds the outcome of one transformation: the built document, which is null when the top level
 * was rejected, and a list of messages. Any message counts as an error, so success just means the
 * list is empty.
 */
package document.transform;

import document.model.Document;

import java.util.ArrayList;
import java.util.List;

public class TransformationResult {
    private Document document;
    private List<String> messages = new ArrayList<String>();

    public void addMessage(String message){
        messages.add(message);
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }

    public List getMessages() {
        return messages;
    }

    public boolean wasError(){
        // Any message marks failure, including a rejection notice from a nested schema whose
        // siblings were built.
        return messages.size()>0;
    }

    public boolean successful(){
        return !wasError();
    }
}
