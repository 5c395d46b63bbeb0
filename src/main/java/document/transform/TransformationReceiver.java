/*
 * Defines a consumer that takes a document list and a progress monitor and returns any result.
 */
package document.transform;

import document.model.DocumentList;

import util.FxProgressMonitor;

public interface TransformationReceiver {
    Object handle(DocumentList documents, FxProgressMonitor progressMonitor);
}
