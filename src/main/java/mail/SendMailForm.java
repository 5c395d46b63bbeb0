/*
 * Implements a Swing form for composing and sending an email with To, Cc, subject, body, a growing
 * list of attachment path choosers and, when the user has several, a chooser of the sender
 * settings. createForm pre-fills the fields from the form context, either from a whole
 * OutgoingMessage or from separate params. init loads the user's mail settings, signature and
 * copy-to-myself flag, and an autocomplete list kept in the user_recipients table. build lays out
 * the panel, and its FormLayout is later edited in place when attachment rows are added or
 * removed. send validates the input, stores the recipients and closes the form, then runs a Sender
 * under a ProgressManager whose done callback either reports success or reopens the form with the
 * same message.
 */
package mail;

import beans.PathChooser;
import beans.combobox.DBComboBox;
import beans.field.TextArea;
import beans.field.TextField;
import beans.pathchooser.PathChooserMode;
import beans.progress.ProgressManager;

import bl.BL;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;
import com.jidesoft.hints.ListDataIntelliHints;
import com.jidesoft.swing.JideButton;

import common.base.util.Locales;
import common.beans.TextInputVerifier;
import common.db.SqlSelect;
import common.dnd.FilePathTransferHandler;
import common.mail.Sender;
import common.mail.SenderKeys;
import common.mail.model.OutgoingMessage;
import common.mail.model.UserOutgoingMailSettings;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.OldResultListener;
import common.swing.util.Swing;

import config.LocalConfiguration;

import core.forms.Form;

import document.model.Document;

import filter.model.ValueFilter;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormListener;
import forms.FormManager;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.im.InputContext;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.jdesktop.application.Action;

import util.Log;
import util.Messenger;
import util.StringEncrypter;
import common.base.util.StringUtils;
import util.sql.SqlUpdate;

import validation.ChangeEvent;
import validation.ChangeListener;

public class SendMailForm extends Form implements FormListener, OldResultListener<String> {

    /**
     * Key in LocalConfiguration under which the folder of the last chosen attachment is
     * remembered, and later used as the starting directory of new choosers.
     */
    private static String ATTACHMENT_FOLDER_PATH = "attachment-folder-path";
    /**
     * Row specs inserted by addNewRow: each added attachment gets a preferred-height content row
     * followed by a 4-dialog-unit strut row.
     */
    private static final RowSpec STRUT_ROW_SPEC = new RowSpec(Sizes.DLUY4);
    private static final RowSpec ERROR_ROW_SPEC = new RowSpec(Sizes.PREFERRED);

    /**
     * Lists the current user's rows of user_email_settings, and is placed in the layout only when
     * there is more than one.
     */
    DBComboBox settingsBox = new DBComboBox();

    TextField toField = new TextField();
    TextField ccField = new TextField();

    TextField subjectField = new TextField();
    JCheckBox copyToMyself = createCheckbox("label.copyToMyself");
    TextArea messageArea = new TextArea();

    JButton sendButton = createButton("send");
    PathChooser firstAttachmentField = createAttachmentField();
    JButton addAttachmentRowButton = createJideButton("addAttachment");
    /**
     * The panel returned by build, whose FormLayout addNewRow and removeRow edit directly; it
     * stays null until build has run.
     */
    JPanel attachementPanel;

    /**
     * Installed on the root pane in init, so strings and file lists dropped on the form each
     * become new attachment rows; setPath is empty so no single field receives the dropped text.
     */
    FilePathTransferHandler th = new FilePathTransferHandler() {

	@Override
	public boolean importData(JComponent c, Transferable t) {
	    boolean result = false;

            // If we have a string, try to handle it locally
            try {
                if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {

		    // Ending any input-method composition first commits half-typed text before the dropped
		    // string is read.
		    InputContext ic = c.getInputContext();
		    if (ic != null) ic.endComposition();

		    // The whole string is treated as one path and is not split.
		    String str = (String)t.getTransferData(DataFlavor.stringFlavor);
		    addFile(str);
		    result = true;
		}
                // Otherwise attach each file of a dropped file list
                else if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
		    // Elements may be File or String objects; addFiles handles both and skips anything
		    // else.
		    List data = (List)t.getTransferData(DataFlavor.javaFileListFlavor);
		    addFiles(data);
		    result = true;
		}

	    } catch (UnsupportedFlavorException e) {
		// Read failures are only printed, and the drop then reports false.
		e.printStackTrace();
	    } catch (IOException e) {
		e.printStackTrace();
	    }

	    return result;
	}

	@Override
	public void setPath(String path) {
	}
    };

    @Override
    public void initKeyboardShortcuts() {
        // Both control ENTER and alt S trigger send.
        installKeyboardShortcut("control ENTER", "send");
        installKeyboardShortcut("alt S", "send");
        installKeyboardShortcut("shift ESCAPE", "close");
    }

    @Override
    public int getMinWidth() {
        return 450;
    }

    @Override
    public int getMinHeight() {
        return 325;
    }

    /**
     * Id of the chosen user_email_settings row; 0 means none is known, which makes
     * loadDefaultValues do nothing and makes build show an error label.
     */
    private int settingsID = 0;
    /**
     * Signature of the current settings, kept so signatureChanged can find and swap the old
     * trailer in the body.
     */
    private String signature;
    /**
     * Number of settings rows the user has: 0 prompts the user to create some, and a value above 1
     * shows the From chooser.
     */
    private int settingsCount;
    /**
     * Extra attachment rows keyed by their detach buttons; the linked map keeps insertion order,
     * so build and getAttachmentList see rows in the order they were added. The first attachment
     * field is not in this map.
     */
    private Map<JButton, PathChooser> attachments = Maps.newLinkedHashMap();
    /**
     * Last message handed to the Sender, kept so a failed send can reopen the form with the same
     * content.
     */
    private OutgoingMessage msg;
    /**
     * Reloaded on every send, so edits to the settings since the form opened are picked up.
     */
    private UserOutgoingMailSettings settings;

    @Override
    protected JPanel build() {
        // Five columns: label, gap, growing field, gap, and a column for the add and detach
        // buttons.
        FormBuilder builder = new FormBuilder("right:pref, 5dlu, fill:pref:grow, 5dlu, left:pref");

        // An error label appears when no settings exist, or when settings exist but no id was set,
        // e.g. count 2 with no default gives the loading-error text.
        if(settingsID == 0 || settingsCount == 0) {
            JLabel dataError = createLabel(settingsCount == 0 ? "label.createEmailSettings" : "label.emailSettingsLoadingError");
            dataError.setForeground(Colors.RED);
            builder.panel(dataError, 2);
        }

        if(settingsCount > 1) {
            builder.field(createLabel("label.from"), settingsBox, 2);
        }
        builder.field(createLabel("label.to"), toField, 2);
        builder.field(createLabel("label.cc"), ccField, 2);
        builder.field(createLabel("label.subject"), subjectField, 2);
        // The first attachment field gets no detach button, so it can never be removed.
        builder.field(createLabel("label.attachment"), firstAttachmentField);
        builder.nextColumn();
        // Lays out entries already in the map when build runs, such as extra attachments of a
        // pre-filled message.
        for(Map.Entry<JButton, PathChooser> entry: this.attachments.entrySet()) {
            builder.field(entry.getValue(), entry.getKey());
        }
        // addNewRow later locates this row through the add button's parent and inserts new
        // attachment rows above it.
        builder.panel(1, new Object[]{addAttachmentRowButton, FormBuilder.GLUE});
        builder.panel(new JScrollPane(messageArea));
        builder.panel(copyToMyself, FormBuilder.GLUE, new Object[]{sendButton, createCloseButton()});

        this.attachementPanel = builder.getPanel();

        return this.attachementPanel;
    }

    @Override
    public void createForm() {
        // Both address fields get the mail input verifier.
        TextInputVerifier.mail.install(toField);
        TextInputVerifier.mail.install(ccField);

        OutgoingMessage msg = null;
        // A whole OutgoingMessage in MESSAGE, as passed by reopenMailSendForm, takes precedence
        // over the separate TO, CC, SUBJECT, TEXT and ATTACHMENTS params.
        if(formContext.containsParam(SenderKeys.MESSAGE.name)) {
            msg = (OutgoingMessage) formContext.consumeParam(SenderKeys.MESSAGE.name);
        } else {
            msg = createMessageFromContext(formContext);
        }
        if(formContext.containsParam(SenderKeys.SETTINGS.name)) {
            Object value = formContext.consumeParam(SenderKeys.SETTINGS.name);
            // A value that is not an Integer is ignored, and settingsID stays at its current
            // value.
            if(value instanceof Integer) {
                this.settingsID = (Integer) value;
            }
        }
        setValues(msg);
        super.createForm();
    }

    /**
     * A null message leaves all fields empty. Attachments fill the fixed field while its text is
     * empty, and each later one gets its own row with a detach button; e.g. [a.txt, b.txt] puts
     * a.txt in the first field and b.txt in an extra row.
     */
    private void setValues(OutgoingMessage msg) {
        if(msg == null) {
            return;
        }
        toField.setText(msg.to);
        ccField.setText(msg.cc);
        subjectField.setText(msg.subject);
        messageArea.setText(msg.text);
        if(msg.attachments != null) {
            for(String attachment: msg.attachments) {
                if(StringUtils.isEmpty(this.firstAttachmentField.getText())) {
                    this.firstAttachmentField.setPath(attachment);
                } else {
                    PathChooser field = createAttachmentField(attachment);
                    this.attachments.put(createDetachButton(), field);
                }
            }
        }
    }

    private JButton createDetachButton() {
        // The final local lets the listener pass this very button to removeAttachmentField, where
        // it is the map key of its row.
        final JideButton result = new JideButton();
        result.setButtonStyle(JideButton.HYPERLINK_STYLE);
        result.setAlwaysShowHyperlink(true);
        result.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeAttachmentField(result);
            }
        });
        result.setText(getText("detach.Action.text"));
        return result;
    }

    private OutgoingMessage createMessageFromContext(FormContext fc) {
        List<String> attachments = null;
        // ATTACHMENTS may be a List or a "; "-separated string; any other type leaves the
        // attachment list null.
        Object value = fc.consumeParam(SenderKeys.ATTACHMENTS.name);
        if(value instanceof List) {
            attachments = (List) value;
        } else if(value instanceof String) {
            attachments = getAttachmentList((String) value);
        }

        // The third argument, which send fills with the sender's own address for copy-to-myself,
        // is left empty here.
        OutgoingMessage result = new OutgoingMessage(
            (String) fc.consumeParam(SenderKeys.TO.name),
            (String) fc.consumeParam(SenderKeys.CC.name),
            "",
            (String) fc.consumeParam(SenderKeys.SUBJECT.name),
            (String) fc.consumeParam(SenderKeys.TEXT.name),
            attachments);
        return result;
    }

    /**
     * Joins the non-empty paths with "; ", the format getAttachmentList(String) splits; e.g. [a,
     * "", b] gives "a; b" and null gives "".
     */
    public static String getAttachmentString(List<String> attachmentList) {
        if(attachmentList == null) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            for(String attachment: attachmentList) {
                if (StringUtils.notEmpty(attachment)) {
                    if (sb.length() > 0) {
                        sb.append("; ");
                    }
                    sb.append(attachment);
                }
            }
            return sb.toString();
        }
    }

    /**
     * Exposes hideHintsPopup as hideHints so the To field's key listener can close the popup
     * before changing the hint list.
     */
    class MyListDataIntelliHints extends ListDataIntelliHints<String> {

	public MyListDataIntelliHints(JTextComponent comp, List<String> valueList) {
	    super(comp, valueList);
	}

        public MyListDataIntelliHints(JTextComponent comp, String[] word) {
            super(comp, word);
        }

	public void hideHints() {
	    super.hideHintsPopup();
	}
    }

    @Override
    protected void init() {
        // Settings are loaded first, which sets settingsCount and settingsID before anything else
        // in init runs.
        initUserEmailSettings();

        // Addresses get the EN locale, while subject and body get RU.
        toField.setMyLocale(Locales.EN);
        ccField.setMyLocale(Locales.EN);
        subjectField.setMyLocale(Locales.RU);
        messageArea.setMyLocale(Locales.RU);

        ((JideButton)addAttachmentRowButton).setButtonStyle(JideButton.HYPERLINK_STYLE);
        ((JideButton)addAttachmentRowButton).setAlwaysShowHyperlink(true);

        final MyListDataIntelliHints hints = new MyListDataIntelliHints(toField, getRecipientsFromDB());
        toField.putClientProperty("no-transfer-by-enter", true);
        this.toField.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent kevt) {
                // Enter moves focus to the next field only while the hint popup is hidden, so that
                // with the popup open the key is left to pick a hint.
                if (Swing.isEnter(kevt)) {
                    if (!hints.isHintsPopupVisible()) {
                        toField.transferFocus();
                    }
                } else if (hints.isHintsPopupVisible() && kevt.getKeyCode() == KeyEvent.VK_DELETE) {
                    // Delete removes the selected hint from the stored recipients
                    hints.hideHints();
                    // Deletes the selected hint from the table, reloads the list from the table
                    // and shows the popup again.
                    removeRecipient(hints.getSelectedHint());
                    hints.setCompletionList(getRecipientsFromDB());
                    hints.showHints(true);
                }
            }

        });

        // Setting the handler on the root pane catches drops anywhere on the form.
        getRootPane().setTransferHandler(this.th);
    }

    /**
     * Returns the current user's stored recipients; on an SQL error the failure is logged and an
     * empty list is returned.
     */
    private List<String> getRecipientsFromDB() {
        List<String> result = Lists.newArrayList();
        try {
            SqlSelect sql = new SqlSelect("user_recipients", conn());
            sql.select("recipient");
            sql.condition("user", BL.self().getUser());

            result = sql.getStrings("recipient");
        } catch (SQLException e) {
            Log.write(e);
        }

        return result;
    }

    /**
     * With exactly one settings row its default id replaces any id from the context. With several,
     * the chooser is filled and selects either the context id or the default. With none, the id is
     * left untouched. SQL errors are logged and shown to the user.
     */
    private void initUserEmailSettings() {
        try {
            int user = BL.self().getUser();
            this.settingsCount = MailUtils.getEmailSettingsCount(user, conn());
            if(this.settingsCount == 1) {
                this.settingsID = MailUtils.getDefaultSettingsIDForUser(user, conn());
            } else if(settingsCount > 1) {
                this.settingsBox.setTemplate("[email]");
                this.settingsBox.load("user_email_settings", conn(), new ValueFilter("user", user));
                setDefaultValueToSettingsBox();
            }
            loadDefaultValues();
        } catch (SQLException e) {
            Log.write(e);
            Messenger.error(e, this);
        }
        // The listener is added only after the initial selection, and it reloads only when the
        // chosen id differs from settingsID.
        if(this.settingsCount > 1) {
            this.settingsBox.addChangeListener(new ChangeListener() {

                @Override
                public void controlValueChanged(ChangeEvent e) {
                    int id = settingsBox.getID();
                    if(settingsID != id) {
                        loadDefaultValues(id);
                    }
                }
            });
        }
    }

    /**
     * The field must be set before loadDefaultValues runs, because that method reads
     * this.settingsID. Load errors are only logged.
     */
    private void loadDefaultValues(int settingsID) {
        if(this.settingsID == settingsID) {
            return;
        }
        try {
            this.settingsID = settingsID;
            loadDefaultValues();
        } catch (SQLException e) {
            Log.write(e);
        }
    }

    /**
     * The signature is separated from the body by three newlines. An empty body becomes the
     * separator plus the new signature. Otherwise the body changes only if it still ends with the
     * old trailer; e.g. "Hi\n\n\n--A" with old "--A" and new "--B" becomes "Hi\n\n\n--B". An empty
     * new signature changes nothing.
     */
    private void signatureChanged(String oldSignature) {
        String text = this.messageArea.getText();
        if(StringUtils.notEmpty(this.signature) && !this.signature.equals(oldSignature)) {
            if(StringUtils.isEmpty(text)) {
                this.messageArea.setText("\n\n\n" + this.signature);
            } else if(StringUtils.notEmpty(oldSignature) && text.endsWith("\n\n\n" + oldSignature)) {
                this.messageArea.setText(text.replace("\n\n\n" + oldSignature, "\n\n\n" + this.signature));
            }
        }
    }

    @Override
    public void formCreated() {
        // The caret goes to the start so typing begins above the signature, and focus goes to the
        // first empty field among To and Subject, or else to the body.
        messageArea.setCaretPosition(0);
        if(StringUtils.isEmpty(this.toField.getText())) {
            this.toField.requestFocus();
        } else if(StringUtils.isEmpty(this.subjectField.getText())) {
            this.subjectField.requestFocus();
        } else {
            messageArea.requestFocus();
        }
    }

    /**
     * Applies only to the chooser case; if no default is found either, the chooser is left without
     * a selection.
     */
    private void setDefaultValueToSettingsBox() {
        if(this.settingsCount < 2) {
            return;
        }
        try {
            if(this.settingsID == 0) {
                this.settingsID = MailUtils.getDefaultSettingsIDForUser(BL.self().getUser(), conn());
            }
        } catch (SQLException e) {
            Log.write(e);
        }
        if(this.settingsID != 0) {
            this.settingsBox.setID(this.settingsID);
        }
    }

    private void loadDefaultValues() throws SQLException {
        // Without an id, the copy-to-myself flag and the signature keep their current values.
        if(this.settingsID == 0) {
            return;
        }

        loadCopyToMyselfValue();
        loadSignature();
    }

    private void loadCopyToMyselfValue() throws SQLException {
        this.copyToMyself.setSelected(MailUtils.isCopyToMyself(settingsID, conn()));

    }

    private void loadSignature() throws SQLException {
        String oldSignature = this.signature;
        this.signature = MailUtils.getSignature(this.settingsID, conn());
        signatureChanged(oldSignature);
    }

    @Action
    public void send() {
        try {
            // Steps run in this order: validate, store recipients, build the message, close the
            // form, then start sending. The outcome arrives later through done.
            this.settings = MailUtils.getUserOutgoingMailSettings(settingsID, conn());
            List<String> attachments = getAttachmentList();
            // If the settings are missing, the message checks are skipped and their errors are not
            // shown.
            if(!checkSettings() || !checkMessage(attachments)) {
                return;
            }

            saveRecipients();

            ProgressManager progressManager = new ProgressManager();
            // The third argument is the own address when copy-to-myself is ticked, and null
            // otherwise.
            this.msg = new OutgoingMessage(this.toField.getText(), this.ccField.getText(), this.copyToMyself.isSelected() ? this.settings.email : null, this.subjectField.getText(), this.messageArea.getText(), attachments);
            Sender sender = new Sender(this.settings, this.msg);
            close();
            progressManager.addResultListener(this);
            FormManager.self().getMainForm().installProgressManagerToInformationPanel(progressManager);
            progressManager.run(sender);
        } catch (SQLException e) {
            Log.write(e);
            Messenger.error(getText("error.settingsLoading"), this);
        } catch (StringEncrypter.EncryptionException e) {
            Log.write(e);
            Messenger.error(getText("error.settingsLoading"), this);
        }
    }

    /**
     * Fails only when no settings could be loaded for settingsID.
     */
    private boolean checkSettings() {
        StringBuilder message = new StringBuilder();

        if(this.settings == null) {
            message.append(getText("message.settingsNotDefined"));
        }

        if(message.length() > 0) {
            Messenger.message(message.toString(), this);
        }

        return message.length() == 0;
    }

    /**
     * Gathers every recipient and attachment problem into one dialog text, and returns true only
     * when there are none.
     */
    private boolean checkMessage(List<String> attachments) {
        StringBuilder message = new StringBuilder();

        checkRecipient(message);
        checkAttachmentList(message, attachments);

        if(message.length() > 0) {
            Messenger.message(message.toString(), this);
        }

        return message.length() == 0;
    }

    /**
     * Each of To and Cc is checked as one whole address, and an identical Cc is checked only once.
     * An empty To adds a message and takes focus.
     */
    private void checkRecipient(StringBuilder message) {
        if(StringUtils.isEmpty(this.toField.getText())) {
            message.append(getText("message.chooseRecipient"));
            this.toField.requestFocus();
        }
        for(String recipient: getRecipients()) {
            if(!MailUtils.checkEmail(recipient)) {
                message.append(MailUtils.getIncorrectRecipientMessage(recipient)).append("\n");
            }
        }
    }

    /**
     * Returns the first field's path, then the extra rows in insertion order, skipping blank
     * fields.
     */
    private List<String> getAttachmentList() {
        List<String> result = Lists.newArrayList();
        String file = this.firstAttachmentField.getText();
        if(StringUtils.notEmpty(file)) {
            result.add(file);
        }

        for(JTextField field: attachments.values()) {
            file = field.getText();
            if(StringUtils.notEmpty(file)) {
                result.add(file);
            }
        }

        return result;
    }

    /**
     * Splits only on "; " exactly, so "a.txt;b.txt" stays one entry, and it trims each piece.
     * Empty or null input gives null, not an empty list.
     */
    private List<String> getAttachmentList(String attachment) {
        List<String> result = null;
        if(StringUtils.notEmpty(attachment)) {
            result = Lists.newArrayList();
            String[] files = attachment.split("; ");
            for(String file: files) {
                result.add(file.trim());
            }
        }
        return result;
    }

    /**
     * Each path is trimmed and must name an existing regular file; a directory, for example, gets
     * the invalid-file message.
     */
    private void checkAttachmentList(StringBuilder message, List<String> attachments) {
        if(attachments ==  null) {
            return;
        }

        for(String attachment: attachments) {
            String fileName = attachment.trim();
            File file = new File(fileName);
            if(!file.exists()) {
                message.append(getText("message.fileNotExist", fileName));
            } else if(!file.isFile()) {
                message.append(getText("message.invalidFile", fileName));
            }
        }
    }

    /**
     * When the current settings document is closed, its copy-to-myself flag and signature are
     * reloaded so edits show up in the open form.
     */
    @Override
    public void formClosed(FormClosedEvent event) {
        String objectName = event.getObjectName();
        Document document = event.getDocument();
        if(StringUtils.notEmpty(objectName) &&
                objectName.equals("user_email_settings") &&
                document != null &&
                document.getId() == this.settingsID) {
            try {
                loadDefaultValues();
            } catch (SQLException e) {
                Log.write(e);
            }
        }
    }

    @Action
    public void addAttachment() {
        attach("");
    }

    @Action
    public void attach(String filePath) {
        // The button is registered in the map before its row is added, so the detach listener can
        // find the row.
        JButton addButton = createDetachButton();
        PathChooser addField = createAttachmentField(filePath);
        this.attachments.put(addButton, addField);
        addButton.setText(getText("detach.Action.text"));
        addNewRow(this.addAttachmentRowButton, addField, addButton);
    }

    @Action
    public void detach() {

    }

    /**
     * The layout row is removed before the map entry, because removeRow needs the field looked up
     * from the map.
     */
    private void removeAttachmentField(JButton button) {
        removeRow(attachments.get(button), button);
        attachments.remove(button);
    }

    /**
     * Returns the parent directory's path, or "" when the path has no parent or the parent is not
     * a directory.
     */
    private String getFolder(String file) {
	String result = "";
	File f = new File(file);
	f = f.getParentFile();
	if(f != null && f.isDirectory()) result = f.getPath();
	return result;
    }

    /**
     * An SQL error stops saving the remaining recipients and is only logged; sending goes on.
     */
    private void saveRecipients() {
        try {
            for(String recipient: getRecipients()) {
                saveRecipient(recipient);
            }
        } catch (SQLException e) {
            Log.write(e);
        }
    }

    /**
     * Collects the whole To text and the whole Cc text, and drops Cc when it equals To.
     */
    private Collection<String> getRecipients() {
        Collection<String> recipients = Lists.newArrayList();
        String to = this.toField.getText();
        if(StringUtils.notEmpty(to)) {
            recipients.add(to);
        }
        String cc = this.ccField.getText();
        if(StringUtils.notEmpty(cc) && !recipients.contains(cc)) {
            recipients.add(cc);
        }
        return recipients;
    }

    /**
     * Skips empty or invalid addresses, and inserts a row only if this user has no row with the
     * same recipient yet.
     */
    private void saveRecipient(String recipient) throws SQLException {
        if(StringUtils.isEmpty(recipient) || !MailUtils.checkEmail(recipient)) {
            return;
        }
        SqlSelect s = new SqlSelect("user_recipients", conn());
        s.select("id");
        s.condition("recipient", recipient);
        s.condition("user", BL.self().getUser());
        if(s.isEmpty()) {
            SqlUpdate upd = new SqlUpdate("user_recipients", conn());
            upd.set("recipient", recipient);
            upd.set("user", BL.self().getUser());
            upd.insert();
        }
    }

    /**
     * The selected hint arrives as an Object; anything other than a String is ignored. The method
     * deletes this user's rows for that recipient.
     */
    private void removeRecipient(Object object) {
        if (!(object instanceof String)) {
            return;
        }
        try {
            String recipient = (String) object;
            SqlUpdate update = new SqlUpdate("user_recipients", conn());
            update.condition("recipient", recipient);
            update.condition("user", BL.self().getUser());
            update.delete();
        } catch (SQLException e) {
            Log.write(e);
        }
    }

    @Override
    protected void showError(String message) {
        if(StringUtils.isEmpty(message)) {
            return;
        }
        Messenger.message(message, this);
    }

    /**
     * Reopens "send_mail" with the failed message under MESSAGE and the settings id under
     * SETTINGS, so createForm restores both.
     */
    private void reopenMailSendForm() {
        FormContext fc = formContext.cloneWithCaller();
        fc.setParam(SenderKeys.MESSAGE.name, msg);
        fc.setParam(SenderKeys.SETTINGS.name, this.settingsID);
        FormManager.self.openForm("send_mail", fc);
    }

    @Override
    public void done(String errorMessage, Exception ex) {
        if(StringUtils.notEmpty(errorMessage)) {
            showError(errorMessage);
            reopenMailSendForm();
        } else {
            FormManager.self.getMainForm().showInfoAndHideIn(20, "Message sent.");
        }
    }

    private PathChooser createAttachmentField() {
        return createAttachmentField("");
    }

    private PathChooser createAttachmentField(String filePath) {
            // After a pick, remembers the file's folder for later choosers and resizes the chooser
            // to its preferred width.
            PathChooser result = new PathChooser() {
            @Override
            public void pathSelected(String path) {
                super.pathSelected(path);
                String folder = getFolder(path);
                if(StringUtils.notEmpty(folder)) {
                    LocalConfiguration.storeValue(ATTACHMENT_FOLDER_PATH, folder);
                }
                Swing.setWidth(this, (int) getPreferredSize().getWidth());
            }
        };
        result.setBackground(UIManager.getColor("Panel.background"));
        result.setMode(PathChooserMode.FILE);
        if(StringUtils.notEmpty(filePath)) {
            result.setPath(filePath);
        }
        // New choosers start in the folder stored by the last pick, when there is one.
        String initialFolder = LocalConfiguration.self.getValue(ATTACHMENT_FOLDER_PATH);
        if(StringUtils.notEmpty(initialFolder)) {
            result.setInitialDirectory(initialFolder);
        }
        result.revalidate();
        return result;
    }

    /**
     * The row index comes from the button's constraints. The content row is removed before the
     * strut row above it so that index stays valid; e.g. a button on row 9 removes row 9, then row
     * 8.
     */
    private void removeRow(PathChooser field, JButton button) {
        if(attachementPanel != null) {
            FormLayout formLayout = (FormLayout) attachementPanel.getLayout();
            int rowIndex = formLayout.getConstraints(button).gridY;
            attachementPanel.remove(button);
            attachementPanel.remove(field);
            // Remove the attachment row together with the strut row above it
            formLayout.removeRow(rowIndex);
            formLayout.removeRow(rowIndex - 1);
        }
        this.attachementPanel.revalidate();
    }

    /**
     * b is the add button, and the row of its parent panel is the insertion point. The new field
     * goes in that panel's column and the detach button two columns to the right; e.g. an add row
     * at 12 gives content at 12, strut at 13 and the add row moved to 14.
     */
    private void addNewRow(JButton b, PathChooser addField, JButton addButton) {
        if(attachementPanel != null) {
            FormLayout formLayout = (FormLayout) this.attachementPanel.getLayout();
            CellConstraints cc = formLayout.getConstraints(b.getParent());
            int rowIndex = cc.gridY;
            addNewRow(formLayout, rowIndex);
            CellConstraints ccf = cc.xy(cc.gridX, rowIndex);
            attachementPanel.add(addField, ccf);
            CellConstraints ccb = cc.xy(cc.gridX + 2, rowIndex);
            attachementPanel.add(addButton, ccb);

        }
        attachementPanel.revalidate();
    }

    /**
     * Inserting the content row second at the same index places it above its strut.
     */
    private void addNewRow(FormLayout fl, int rowIndex) {
        fl.insertRow(rowIndex, STRUT_ROW_SPEC);
        fl.insertRow(rowIndex, ERROR_ROW_SPEC);
    }

    /**
     * A null list is ignored; String and File elements each become their own attachment row.
     */
    private void addFiles(List data) {
        if (data == null) {
            return;
        }

        for (Object obj: data) {
            if (obj instanceof String) {
                addFile((String)obj);
            } else if (obj instanceof File) {
                File file = (File)obj;
                addFile(file.getAbsolutePath());
            }
        }
    }

    /**
     * Each dropped path gets a new row, even when the first attachment field is still empty.
     */
    private void addFile(String file) {
        attach(file);
    }
}
