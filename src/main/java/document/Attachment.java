/*
 * Models one attached file and the older versions kept under the same name. A file picked from
 * disk is held gzip-compressed in memory, while a database row only carries its id, name and time.
 * A main attachment owns a list of previous versions, and each of those points back to it through
 * mainAttachment. addPreviousVersion, addToNew and getLastButOneVersion keep both links in step
 * and refresh a hyperlink-style button label. Clicking that button opens a popup whose open and
 * remove items call back into the owning Attachments.
 */
package document;

import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.jidesoft.swing.JideButton;

import common.base.date.DateUtils;
import common.base.date.Datetime;
import common.swing.Resources;
import common.swing.util.Swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import common.base.util.StringUtils;
import util.datetime.DateFormat;

public class Attachment {

    private int id;
    private final Datetime datetime;
    private String filename;
    /**
     * Label stays empty until previous versions exist; updateButtonText is the only place that
     * sets it.
     */
    JideButton previousVersionsButton = new JideButton("");
    private final Attachments attachments;
    /**
     * Gzip-compressed file content; null for attachments built from database rows, which is
     * exactly what hasFile reports.
     */
    private byte[] filePackedArray;
    /**
     * Non-null only while this object sits in another attachment's previousVersions list.
     */
    private Attachment mainAttachment;
    /**
     * Created lazily, so null and an empty list both mean no previous versions.
     */
    private List<Attachment> previousVersions;

    /**
     * The id stays 0, which AttachmentSaver and removeFromDatabase treat as not yet saved; the
     * timestamp is the moment of attaching.
     */
    public Attachment(File file, Attachments attachments) throws IOException {
        this.attachments = attachments;
        this.datetime = DateUtils.now();
        this.filename = file.getName();
        filePackedArray = getPackedByteArray(file);
        initPreviousVersionsButton();
    }

    /**
     * Row-based constructor: no content is held, so opening must fetch the file column by id.
     */
    public Attachment(int id, String filename,
                      Datetime datetime, Attachments attachments) {
        this.id = id;
        this.filename = filename;
        this.datetime = datetime;
        this.attachments = attachments;
        initPreviousVersionsButton();
    }

    /**
     * The whole file is compressed into memory. finish() writes the gzip trailer before
     * toByteArray; without it getInputStream would read a truncated stream. The input is closed in
     * finally even when copying fails.
     */
    private byte[] getPackedByteArray(File file) throws IOException {
        FileInputStream input = new FileInputStream(file);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Compress the file
            GZIPOutputStream gzip = new GZIPOutputStream(output);
            ByteStreams.copy(input, gzip);
            gzip.finish();
            return output.toByteArray();
        } finally {
            input.close();
        }
    }

    private void initPreviousVersionsButton() {
        // 3 is JIDE's hyperlink button style
        previousVersionsButton.setButtonStyle(3);
        previousVersionsButton.setAlwaysShowHyperlink(true);
        previousVersionsButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                showMenu(evt);
            }
        });
    }

    /**
     * With one previous version, Open and Remove act on it directly. With several, each version
     * gets an open item labelled by its datetime, then a Remove submenu with the same labels.
     */
    private void showMenu(MouseEvent evt) {
        if (!hasPreviousVersions())
            return;
        JPopupMenu menu = new JPopupMenu();
        if (previousVersions.size() == 1) {
            Attachment attachment = previousVersions.get(0);
            menu.add(createOpenMenuItem(attachment, getText("label.open")));
            menu.add(createRemoveMenuItem(attachment,
                    getText("label.remove")));
        } else {
            for (Attachment attachment : previousVersions) {
                menu.add(createOpenMenuItem(attachment,
                        DateFormat.dtf.format(attachment.datetime)));
            }
            menu.addSeparator();
            JMenu removeMenu = new JMenu(getText("label.remove"));
            for (Attachment attachment : previousVersions) {
                removeMenu.add(createRemoveMenuItem(attachment,
                        DateFormat.dtf.format(attachment.datetime)));
            }
            menu.add(removeMenu);
        }
        Swing.showMenu(menu, evt);
    }

    private JMenuItem createOpenMenuItem(final Attachment previousVersion,
                                         String text) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                attachments.open(previousVersion);
            }
        });
        return item;
    }

    private JMenuItem createRemoveMenuItem(final Attachment previousVersion,
                                         String text) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                attachments.remove(previousVersion);
            }
        });
        return item;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        // Equal only when both filenames are non-empty and identical and the datetimes compare as
        // 0.
        if (o != null && o instanceof Attachment) {
            Attachment attachment = (Attachment) o;
            result = StringUtils.notEmpty(filename)
                    && filename.equals(attachment.filename)
                    && datetime.compareTo(attachment.datetime) == 0;
        }
        return result;
    }

    // // GETTERS & SETTERS // //

    public int getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    public boolean hasFile() {
        return filePackedArray != null;
    }

    /**
     * Meaningful only when hasFile is true; the stream decompresses the packed bytes on the fly.
     */
    public InputStream getInputStream() throws IOException {
        return new GZIPInputStream(new ByteArrayInputStream(filePackedArray));
    }

    /**
     * Attachments.load feeds rows newest first, so the first row per filename becomes the main one
     * and later rows are appended here in descending time.
     */
    public void addPreviousVersion(Attachment attachment) {
        if (previousVersions == null) {
            previousVersions = Lists.newArrayList();
        }
        previousVersions.add(attachment);
        attachment.mainAttachment = this;
        updateButtonText();
    }

    /**
     * This new attachment takes over the old one's version list and then appends the old
     * attachment itself. For example, old A with [B, C] gives this.previousVersions = [B, C, A],
     * all pointing here, and A is left with none.
     */
    public void addToNew(Attachment attachment) {
        if (attachment.previousVersions == null) {
            previousVersions = Lists.newArrayList();
        } else {
            previousVersions = attachment.previousVersions;
            for (Attachment prevVersion : previousVersions) {
                prevVersion.mainAttachment = this;
            }
            attachment.previousVersions = null;
        }
        previousVersions.add(attachment);
        attachment.mainAttachment = this;
        updateButtonText();
    }

    /**
     * Chooses between the singular and plural resource key, so one version and two versions get
     * different wording.
     */
    private void updateButtonText() {
        String text = "";
        if (hasPreviousVersions()) {
            if (previousVersions.size() == 1) {
                text = getText("label.previousVersion");
            } else {
                text = getText("label.previousVersions");
            }
        }
        previousVersionsButton.setText(text);
    }

    public boolean hasPreviousVersions() {
        return previousVersions != null && previousVersions.size() > 0;
    }

    public boolean isPreviousVersion() {
        return mainAttachment != null;
    }

    public Attachment getMainAttachment() {
        return mainAttachment;
    }

    /**
     * Returns the live list, which lets Attachments.remove delete from it directly;
     * previousVersionRemoved must follow to refresh the label.
     */
    public Collection<Attachment> getPreviousVersions() {
        return previousVersions == null ? Collections.<Attachment>emptyList()
                : previousVersions;
    }

    public Datetime getDatetime() {
        return datetime;
    }

    public JideButton getPreviousVersionsButton() {
        return previousVersionsButton;
    }

    public void previousVersionRemoved() {
        updateButtonText();
    }

    /**
     * Removes from previous versions list the most recent version and sets
     * it as the current file. If the current file has from previous
     * versions no one to select, does nothing and returns {@code null}.
     * Returns latest version.
     *
     * @return      file selected to substitution the current file version
     */
    public Attachment getLastButOneVersion() {
        // The strict comparison keeps the first of equal datetimes. For example, versions at
        // 10:00, 12:00 and 11:00 select 12:00. The remaining [10:00, 11:00] become its versions
        // and are re-pointed to it, and the selected one stops being a previous version.
        if (!hasPreviousVersions())
            return null;
        Attachment result = null;
        Datetime resultDatetime = null;
        for (Attachment attachment : previousVersions) {
            if (resultDatetime == null
                    || attachment.datetime.compareTo(resultDatetime) > 0) {
                result = attachment;
                resultDatetime = attachment.datetime;
            }
        }
        if (result != null) {
            previousVersions.remove(result);
            result.previousVersions = previousVersions;
            for (Attachment pv : result.previousVersions) {
                pv.mainAttachment = result;
            }
            result.mainAttachment = null;
        }
        return result;
    }

    // // PRIVATE METHODS // //

    private String getText(String key) {
        // Resource keys are resolved relative to the Attachment class, not Attachments.
        return Resources.getText(key, Attachment.class);
    }

    // // JAIL METHODS // //

    /**
     * Sets id.
     *
     * @param id    id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Sets filename.
     *
     * @param filename  filename to set
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

}
