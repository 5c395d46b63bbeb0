/*
 * Callbacks for a file being attached, detached, or moved under another guid.
 */
package base.files;

import base.files.model.AttachedFile;

public interface FileAttachmentListener {

	void attached(AttachedFile file);

	void detached(AttachedFile file);

	void moved(AttachedFile file, String assignedGuid);

}
