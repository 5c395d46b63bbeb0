package document;

import com.google.common.io.ByteStreams;

import common.base.util.FileUtils;
import common.base.util.Values;
import common.db.Conn;
import common.swing.util.MySwingWorker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;

import util.Log;
import util.sql.SqlUpdate;

/**
 * {@link SwingWorker} for saving attachments.
 *
 */
public class AttachmentSaver extends MySwingWorker<Void> {

    /**
     * {@link Attachment} objects to be saved.
     */
    private Collection<Attachment> attachments;

    /**
     * ID of reference object.
     */
    private final int refId;

    /**
     * Name of field holding reference to the referenced object.
     */
    private final String referenceField;

    /**
     * Table into which attachments are saved.
     */
    private final String source;

    /**
     * {@link Conn} whose connection is used for communication with database.
     */
    private final Conn conn;

    /**
     * Constructor with all parameters.
     *
     * @param source         table into which attachments are saved
     * @param referenceField name of field holding reference to the
     *                       referenced object
     * @param refId          ID of reference object
     * @param conn           {@link Conn}
     */
    public AttachmentSaver(String source, String referenceField, int refId,
                           Conn conn) {
        this.source = source;
        this.referenceField = referenceField;
        this.refId = refId;
        this.conn = conn;
    }

    /**
     * Constructor creating {@link AttachmentSaver} for multiple attachments.
     *
     * @param source         table into which attachments are saved
     * @param referenceField name of field holding reference to the
     *                       referenced object
     * @param refId          ID of reference object
     * @param conn           {@link Conn}
     * @param attachments    to save
     */
    public AttachmentSaver(String source, String referenceField, int refId,
                           Conn conn, Collection<Attachment> attachments) {
        this(source, referenceField, refId, conn);
        this.attachments = attachments;
    }

    /**
     * Constructor for single attachment saving.
     *
     * @param source         table into which attachments are saved
     * @param referenceField name of field holding reference to the
     *                       referenced object
     * @param refId          ID of reference object
     * @param conn           {@link Conn}
     * @param attachment     to save
     */
    public AttachmentSaver(String source, String referenceField, int refId,
                           Conn conn, Attachment attachment) {
        this(source, referenceField, refId, conn);
        this.attachments = Arrays.asList(attachment);
    }

    @Override
    protected Void doInBackground() throws Exception {
        // Nothing to do for the bare constructor, which leaves the collection null.
        if (attachments == null || attachments.size() == 0) {
            return Values.VOID;
        }
        InputStream input = null;
        ByteArrayOutputStream output = null;
        for (Attachment attachment : attachments) {
            // Only unsaved attachments (id 0) are inserted; ones that already have an id are
            // skipped, so running the saver again over the same list does not insert duplicates.
            if (attachment.getId() == 0) {
                try {
                    output = new ByteArrayOutputStream();
                    input = attachment.getInputStream();
                    ByteStreams.copy(input, output);
                    output.close();
                    input.close();

                    SqlUpdate update = new SqlUpdate(source, conn);
                    update.set(referenceField, refId);
                    update.set("filename", attachment.getFilename());
                    // Writes the unpacked bytes, so the file column holds the original content,
                    // not the gzip form.
                    update.set("file", output.toByteArray());
                    update.set("datetime", attachment.getDatetime());
                    update.insert();
                    // Retrieving last inserted ID.
                    attachment.setId(conn.getLastInsertedID(source));

                } catch (IOException ex) {
                    Log.write(ex);
                    // Every failure is rethrown as SQLException, which stops the loop; attachments
                    // after the failing one stay unsaved with id 0.
                    throw new SQLException(ex);
                } catch (Exception ex) {
                    Log.write(ex);
                    throw new SQLException(ex);
                } finally {
                    FileUtils.closeQuietly(output);
                    FileUtils.closeQuietly(input);
                }
            }
        }
        return Values.VOID;
    }
}
