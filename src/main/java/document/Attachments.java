package document;

import beans.PathChooser;
import beans.pathchooser.PathChooserListener;
import beans.pathchooser.PathChooserMode;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.jidesoft.swing.StyleRange;

import common.base.AppParams;
import common.base.date.Datetime;
import common.base.util.FileUtils;
import common.db.Conn;
import common.db.SqlSelect;
import common.swing.Resources;
import common.swing.component.table.MyTable;
import common.swing.component.table.WritableColumnValueAdapter;
import common.swing.component.table.editor.CellEditingInterceptor;
import common.swing.component.table.renderer.StyledLabelRenderer;
import common.swing.util.Swing;

import config.LocalConfiguration;

import core.forms.Form;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.jdesktop.application.Action;

import util.Log;
import util.Messenger;
import common.base.util.StringUtils;
import util.sql.SqlUpdate;

/**
 * Module provides generic attachments management.
 *
 */
public abstract class Attachments {

    /**
     * Local configuration key which carries the value of last directory
     * attachment was chosen from.
     */
    private static final String ATTACHMENT_LAST_DIR = "attachment-last-dir";

    /**
     * {@link MyTable} of attached files.
     */
    private final MyTable<Attachment> table = MyTable.create();

    /**
     * {@link Form} parent's of this module.
     */
    private final Form form;

    /**
     * {@link Conn} whose connection is used for communication with database.
     */
    private final Conn conn;

    /**
     * Database table to which attachments given to this object belong.
     */
    private final String source;

    /**
     * Name of field (in attachments module) holding reference to id given by
     * {@link #refId} field.
     */
    private final String refField;

    /**
     * ID of referenced object.
     */
    private int refId;

    /**
     * {@link PathChooser} used for choosing files to attach.
     */
    private PathChooser fileChooser = new PathChooser();

    /** Maximal size of file which is to be saved in table. */
    private static final long MAX_FILE_SIZE = 5 * 1024 * 1024;

    /**
     * Constructor with initial ID that allows to immediately load given
     * references.
     *
     * @param form          usually {@link Form} from where this module will be
     *                      used
     * @param conn          {@link Conn} given for communication between module
     *                      and database
     * @param source        database table to which attachments given to this
     *                      object belong
     * @param refField      name of field (in attachments module) holding
     *                      reference to id given by {@link #refId} field
     * @param refId         ID of reference object
     */
    public Attachments(Form form, Conn conn, String source,
                       String refField, int refId) {
        this(form, conn, source, refField);
        this.refId = refId;
    }

    /**
     * Constructor without initial reference ID.
     *
     * @param form          usually {@link Form} from where this module will be
     *                      used
     * @param conn          {@link Conn} given for communication between module
     *                      and database
     * @param source        database table to which attachments given to this
     *                      object belong
     * @param refField      name of field (in attachments module) holding
     *                      reference to id given by {@link #refId} field
     */
    public Attachments(Form form, Conn conn, String source, String refField) {
        this.form = form;
        this.conn = conn;
        this.source = source;
        this.refField = refField;
        init();
    }

    // /////////////////////////////////////////////////////////////
    // PRIVATE METHODS //
    // /////////////////////////////////////////////////////////////

    /**
     * Initializes this component.
     */
    private void init() {
        setVisible(false);

        table.setColumnLabelProvider(Attachments.class);
        table.createColumn("datetime", Datetime.class);
        table.createColumn("filename", String.class);
        table.createColumn("previous_versions", String.class);
        table.setDefaultFixedColumnWidths();
        table.setFixedWidth("previous_versions", 120);
        table.setRelativeWidth("filename", 30);
        table.updateColumnSizes();
        table.setDoubleClickAction(getAction("open"));
        JPopupMenu contextMenu = table.getContextMenu();
        // Replaces the table's first default menu entry with this module's own actions.
        contextMenu.remove(0);
        contextMenu.add(getAction("attach"));
        contextMenu.add(getAction("open"));
        contextMenu.add(getAction("remove"));
        contextMenu.addSeparator();
        contextMenu.add(getAction("rename"));

        table.setRenderer("previous_versions",
                new PrevVersionsRenderer());
        table.setColumnValueAdapter(new WritableColumnValueAdapter<Attachment>() {
            @Override
            public Object getValue(Attachment obj, String columnName) {
                if (obj == null) {
                    return null;
                }
                if ("filename".equals(columnName)) {
                    return obj.getFilename();
                }
                if ("datetime".equals(columnName)) {
                    return obj.getDatetime();
                }
                if ("previous_versions".equals(columnName)) {
                    // Any non-empty text in this column shows the versions link; the renderer
                    // styles characters from index 1 for 8 characters.
                    return obj.hasPreviousVersions() ? "Previous" : "";
                }
                return null;
            }

            @Override
            public void setValue(Attachment obj, String columnName,
                                 Object value) {
                // Not implemented.
            }
        });
        table.setComparator(new Comparator<Attachment>() {
            @Override
            public int compare(Attachment o1, Attachment o2) {
                return o1.getDatetime().compareTo(o2.getDatetime());
            }
        });
        table.setCellEditingInterceptor(new CellEditingInterceptor<Attachment>() {
            @Override
            public boolean commitCellEditing(Attachment attachment,
                                             String fieldName, Object value) {
                if (value == null)
                    value = "";
                // Renaming an unsaved attachment is accepted without touching the database.
                if (attachment.getId() == 0)
                    return true;
                if (value.equals(attachment.getFilename()))
                    return true;
                SqlUpdate update = new SqlUpdate(source,
                        conn);
                update.set("filename", String.valueOf(value));
                update.condition("id", attachment.getId());
                try {
                    // The in-memory name changes before the update runs, so it stays changed even
                    // when the update fails or affects no row.
                    attachment.setFilename(String.valueOf(value));
                    return update.update() == 1;
                } catch (SQLException e) {
                    Log.write(e);
                    return false;
                }
            }
        });

        fileChooser.setMode(PathChooserMode.FILE);
        fileChooser.setInitialDirectory(LocalConfiguration.self.getString((ATTACHMENT_LAST_DIR)));
        fileChooser.addListener(new PathChooserListener() {
            @Override
            public void pathChanged(String path) {
                addAttachment(path);
            }
        });
    }

    private void addAttachment(String path) {
        File file = new File(path);
        addFile(file);
        File parentFile = file.getParentFile();
        if (parentFile != null && parentFile.isDirectory()) {
            String val = parentFile.getPath();
            LocalConfiguration.self.storeValue(ATTACHMENT_LAST_DIR, val);
        }
    }

    /**
     * Adds to table all the attachments associated with stored
     * reference ID.
     */
    public void load() {
        // Nothing to load until a reference ID is set.
        if (refId == 0) return;

        final SqlSelect select = new SqlSelect(source, conn);
        select.select("id");
        select.select("datetime");
        select.select("filename");
        select.condition(refField, refId);
        select.orderByDesc("datetime");

        String filename;
        Map<String, Attachment> map = Maps.newHashMap();

        try {
            while (select.next()) {
                filename = select.getString("filename");
                Attachment a = new Attachment(select.getInt("id"),
                        filename, select.getDatetime("datetime"), this);
                // Rows come newest first, so the first row for each filename becomes the table
                // entry and every older row with that name is attached as its previous version.
                if (map.containsKey(filename)) {
                    map.get(filename).addPreviousVersion(a);
                } else {
                    table.addRow(a);
                    map.put(filename, a);
                }
            }
        } catch (SQLException e) {
            Log.write(e);
        }
    }

    /**
     * Sets given refId and loads attachments using it.
     *
     * @param refId form ID
     * @see #load()
     */
    public void load(int refId) {
        this.refId = refId;
        load();
    }

    /**
     * Loads and opens file stored with selected attachment.
     */
    @Action
    public void open() {
        open(table.getSelectedItem());
    }

    /**
     * Loads and opens file stored with given attachment.
     *
     * @param attachment    {@link Attachment} whose file is to be opened
     */
    public void open(Attachment attachment) {
        if (attachment == null) {
            Messenger.message(getText("message.select"));
            return;
        }
        showWaitCursor();
        InputStream input = null;
        OutputStream output = null;

        try {
            if (attachment.hasFile()) {
                input = attachment.getInputStream();
            } else if (attachment.getId() > 0) {
                SqlSelect select = new SqlSelect(source, conn);
                select.select("file");
                select.condition("id", attachment.getId());
                if (select.next()) {
                    input = select.getInputStream("file");
                }
            }

            if (input == null) {
                Messenger.error(getText("error.open"));
                return;
            }

            String filename = attachment.getFilename();
            File tempDir = new File(AppParams.dataDir(), "temp");
            File file = new File(tempDir, filename);
            // The filename comes from the database or user renaming, so the resolved target must
            // stay inside the temp directory before anything is written.
            if (!isInsideDirectory(file, tempDir)) {
                Messenger.error(getText("error.open"));
                return;
            }
            output = new FileOutputStream(file);
            ByteStreams.copy(input, output);
            output.close();
            input.close();

            Desktop.getDesktop().open(file);
        } catch (SQLException e) {
            Log.write(e);
        } catch (IOException e) {
            Log.write(e);
        } finally {
            FileUtils.closeQuietly(output);
            FileUtils.closeQuietly(input);
            showDefaultCursor();
        }
    }

    /**
     * Deletes file of currently selected {@link Attachment} from database.
     * If the selected {@link Attachment} has previous versions, the user
     * chooses whether all versions or only the latest one are removed; in
     * the latter case the most recent previous version takes its place.
     */
    @Action
    public void remove() {
        remove(table.getSelectedItem());
    }

    /**
     * Same as {@link #remove()} but uses given {@link Attachment}.
     *
     * @param attachment    {@link Attachment} whose file is to be removed
     * @see #remove()
     */
    public void remove(Attachment attachment) {
        if (attachment == null) {
            Messenger.error(getText("message.select"), form);
            return;
        }
        showWaitCursor();
        try {
            if (attachment.isPreviousVersion()) {
                removeFromDatabase(attachment);
                Attachment main = attachment.getMainAttachment();
                // Takes the entry out of the main attachment's live list, which is why the getter
                // returns the list itself rather than a copy when one exists.
                main.getPreviousVersions().remove(attachment);
                main.previousVersionRemoved();
            } else if (attachment.hasPreviousVersions()) {
                String all = getText("answer.removeAll");
                String one = getText("answer.removeLatest");
                String answer = Messenger.ask(getText("question.remove"),
                        all, one, getText("answer.cancel"), form);
                // A cancelled or closed dialog matches neither answer and leaves everything in
                // place, but attachmentRemoved() still runs.
                if (all.equals(answer)) {
                    removeFromDatabase(attachment.getPreviousVersions());
                    removeFromDatabase(attachment);
                    attachment.getPreviousVersions().clear();
                    table.removeRow(attachment);
                } else if (one.equals(answer)) {
                    // The database row goes first; the newest previous version is then promoted
                    // and put into the same table row.
                    removeFromDatabase(attachment);
                    Attachment lastButOneVersion =
                            attachment.getLastButOneVersion();
                    table.setRow(table.getRowNumber(attachment),
                            lastButOneVersion);
                    table.updateRow(lastButOneVersion);
                }
            } else {
                removeFromDatabase(attachment);
                table.removeRow(attachment);
            }
            attachmentRemoved();
        } catch (SQLException e) {
            Log.write(e);
        } finally {
            showDefaultCursor();
        }
    }

    /**
     * Removes from database single {@link Attachment}. The attachment will
     * be removed only if it is saved, that is, if its ID is not 0,
     * otherwise the method does nothing.
     *
     * @param attachment    {@link Attachment} to remove
     */
    private void removeFromDatabase(Attachment attachment) throws SQLException {
        if (attachment == null || attachment.getId() == 0)
            return;
        SqlUpdate update = new SqlUpdate(source, conn);
        update.condition("id", attachment.getId());
        update.delete();
    }

    /**
     * Removes from database {@link Attachment}s in collection. If any
     * attachment has not an ID greater than 0, it will be skipped.
     *
     * @param attachments   {@link Attachment}s to remove
     */
    private void removeFromDatabase(Collection<Attachment> attachments)
            throws SQLException {
        if (attachments == null || attachments.size() == 0)
            return;
        List<Integer> list = Lists.newArrayList();
        int id;
        for (Attachment a : attachments) {
            id = a.getId();
            if (id > 0) {
                list.add(id);
            }
        }
        if (list.size() > 0) {
            SqlUpdate update = new SqlUpdate(source, conn);
            update.condition("id", list);
            update.delete();
        }
    }

    /**
     * Adds specified file to the table. It is saved to database at once if
     * a reference ID is set, otherwise during next database save.
     *
     * @param file {@link File}
     */
    public void addFile(File file) {

        // 5 * 1024 * 1024 = 5,242,880 bytes; larger files are refused before reading.
        if (file.length() > MAX_FILE_SIZE) {
            Messenger.message(getText("message.tooBigFile"), form);
            return;
        }
        showWaitCursor();
        try {
            Attachment attachment = new Attachment(file, this);
            // A file whose name already appears in the table replaces that row, and the old entry
            // with its history becomes this one's previous versions.
            Attachment same = getAttachmentWithSameFilename(file.getName());
            if (same != null) {
                int row = table.getRowNumber(same);
                attachment.addToNew(same);
                table.setRow(row, attachment);
                table.updateRow(attachment);
            } else {
                table.addRow(attachment);
            }
            attachmentAdded();
            // With no reference ID yet, the attachment stays at id 0 until saveChanges(int)
            // provides one.
            if (refId > 0) {
                new AttachmentSaver(source, refField,
                        refId, conn, attachment).execute();
            }
        } catch (IOException ex) {
            Log.write(ex);
            Messenger.error(getText("error.addingFile"), form);
        } finally {
            showDefaultCursor();
        }
    }

    /**
     * Returns, if exists, an {@link Attachment} from table the filename of
     * which equals to specified string. If nothing found, {@code null} is
     * returned.
     *
     * @param filename of needed {@link Attachment}
     * @return {@link Attachment} or {@code null}
     */
    private Attachment getAttachmentWithSameFilename(String filename) {
        if (StringUtils.isEmpty(filename))
            return null;
        Attachment result = null;
        for (Attachment attachment : table) {
            if (filename.equals(attachment.getFilename())) {
                result = attachment;
                break;
            }
        }
        return result;
    }

    /**
     * Saves changes with given ID by removing from database not used
     * attachments.
     *
     * @param refId reference ID
     * @throws SQLException if some error occurs
     */
    public void saveChanges(int refId) throws SQLException {
        this.refId = refId;
        saveChanges();
    }

    /**
     * Saves changes with kept reference ID.
     *
     * @throws SQLException if some error occurs
     */
    public void saveChanges() throws SQLException {
        if (refId == 0) {
            return;
        }
        SqlSelect select = new SqlSelect(source, conn);
        select.select("id");
        select.condition(refField, refId);
        List<Integer> allIds = select.getIntList("id");
        List<Attachment> attachments = getAllAttachments();
        // Deletes database rows whose ids are no longer among the table entries or their previous
        // versions, then inserts the unsaved ones in the background.
        removeUnnecessaryAttachments(allIds, attachments);
        new AttachmentSaver(source, refField, refId, conn, attachments).execute();
    }

    /**
     * Removes from database attachments not present in specified list.
     *
     * @param allAttachmentsIdsInDB list of already saved IDs
     * @param currentAttachments    list of attachments to remain
     * @throws SQLException if some database error occurs
     */
    private void removeUnnecessaryAttachments(
            List<Integer> allAttachmentsIdsInDB,
            List<Attachment> currentAttachments) throws SQLException {

        // Generating id's of current attachments.
        List<Integer> currentAttachmentsIds =
                Lists.newArrayList();
        for (Attachment a : currentAttachments) {
            if (a.getId() > 0) {
                currentAttachmentsIds.add(a.getId());
            }
        }
        // Collecting id's stored in database that are no longer used.
        List<Integer> toRemoveIds = Lists.newArrayList();
        // Linear contains on a list is fine for the few attachments a form holds.
        for (int id : allAttachmentsIdsInDB) {
            if (!currentAttachmentsIds.contains(id))
                toRemoveIds.add(id);
        }
        if (toRemoveIds.size() > 0) {
            SqlUpdate update = new SqlUpdate(source, conn);
            update.condition("id", toRemoveIds);
            update.delete();
        }
    }

    /**
     * Returns list of all attachments contained in table with their
     * previous versions.
     *
     * @return all attachments with previous
     */
    public List<Attachment> getAllAttachments() {
        List<Attachment> result = Lists.newArrayList();
        for (Attachment a : table) {
            result.add(a);
            result.addAll(a.getPreviousVersions());
        }
        return result;
    }

    // /////////////////////////////////////////
    // PRIVATE SHORTCUTS //
    // /////////////////////////////////////////

    private String getText(String key) {
        return Resources.getText(key, Attachments.class);
    }

    private static boolean isInsideDirectory(File file, File directory)
            throws IOException {
        String dirPath = directory.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        // Appending the separator before the prefix test stops a sibling such as "tempX" from
        // passing as inside "temp"; canonical paths resolve ".." in the stored filename, so a name
        // like "../x" lands outside and is refused.
        return file.getCanonicalPath().startsWith(dirPath);
    }

    private javax.swing.Action getAction(String actionName) {
        return Resources.getAction(actionName, this);
    }

    private void showWaitCursor() {
        Swing.showWaitCursor(form.getComponent());
    }

    private void showDefaultCursor() {
        Swing.showDefaultCursor(form.getComponent());
    }

    // /////////////////////////////////////////
    // GETTERS & SETTERS //
    // /////////////////////////////////////////

    /**
     * Returns {@link MyTable} of attachments.
     *
     * @return {@link MyTable} of {@link Attachment}
     */
    public MyTable getTable() {
        return table;
    }

    @Action
    public void attach() {
        fileChooser.choose();
    }

    // /////////////////////////////////////////////
    // HOOK METHODS //
    // /////////////////////////////////////////////

    /**
     * Called at the end of {@link #remove(Attachment)} method.
     */
    public abstract void attachmentRemoved();

    /**
     * Called at the end of {@link #addFile(File)} method.
     */
    public abstract void attachmentAdded();

    public static final Border BORDER =
            new EmptyBorder(0, 0, 0, 0);

    public void setVisible(boolean visible) {
        if (visible == isVisible())
            return;
        table.setVisible(visible);
    }

    public boolean isVisible() {
        return table.isVisible();
    }

    // //////////////////////////////////////////////////////////////
    // INNER CLASSES //
    // //////////////////////////////////////////////////////////////

    /**
     * {@link StyledLabelRenderer} for the previous versions column.
     *
     */
    private static final class PrevVersionsRenderer extends StyledLabelRenderer {

        public PrevVersionsRenderer() {
            setHorizontalAlignment(SwingConstants.CENTER);
            addStyleRange(new StyleRange(1, 8));
        }
    }

    @Action
    public void rename() {
        table.clearSelection();
        table.editCell("filename");
    }
}
