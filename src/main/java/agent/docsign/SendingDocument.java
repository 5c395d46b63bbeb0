/*
 * Immutable document to send for signing: its title, signer, source file and stored file id.
 */
package agent.docsign;

import java.io.File;

public class SendingDocument {
    public final String title;
    public final Signer signer;
    public final File file;
    public final int fileId;

    private SendingDocument(String title, Signer signer, File file, int fileId) {
        this.title = title;
        this.signer = signer;
        this.file = file;
        this.fileId = fileId;
    }

    /**
     * Leaves fileId at 0. withFileId returns a copy with the id set and leaves the original
     * unchanged.
     */
    public SendingDocument(String title, Signer signer, File file) {
        this(title, signer, file, 0);
    }

    public SendingDocument withFileId(int newFileId) {
        return new SendingDocument(title, signer, file, newFileId);
    }
}
