/*
 * Swing form that lists the incoming messages of one of the current user's stored mail settings in
 * a table of sender, subject and date. init builds the table columns and fills the combobox with
 * id/email pairs read from user_email_settings for the user from BL.self(). build places the
 * selector only when there is a choice to make. formOpened acts on the settings count: with
 * exactly one it selects that entry and loads it, and with none it reports an error and disables
 * the load button. load looks up the selected settings through MailUtils, fetches messages with
 * IncomingMailCatalogLoader, and adds one row per message.
 */
package mail;

import bl.BL;

import common.base.util.Log;
import common.mail.IncomingMailCatalogLoader;
import common.mail.model.IncomingMessage;
import common.mail.model.UserIncomingMailSettings;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.table.MyTable;
import common.swing.component.table.Row;
import common.swing.form.FormBuilder;

import forms.AbstractCustomForm;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.jdesktop.application.Action;

import common.base.IdName;
import util.StringEncrypter;
import util.sql.OldSqlSelect;

public class IncomingMailForm extends AbstractCustomForm {

    MyTable<Row> table = MyTable.create();

    MyCombobox<IdName> emailSettings  = MyCombobox.create();
    JButton loadButton = createButton("load");

    @Override
    protected JPanel build() {
        FormBuilder builder = new FormBuilder("fill:pref:grow");

        // Counts the entries the combobox holds at that point, so with zero or one setting the
        // selector and its label are left off the panel.
        if(emailSettings.getModel().getSize() > 1)
            builder.panel(createLabel("label.emailSettings"), emailSettings);

        builder.panel(table.getScrollPane());
        builder.buttons(messenger.getLabel(), loadButton ,createCloseButton());
        return builder.getPanel();
    }

    @Override
    protected void init() {

        initTable();

        try {
            // If the query fails the combobox stays empty, so formOpened later takes the
            // zero-count branch.
            emailSettings.addAll(getUserEmailSettings());
        }
        catch (SQLException e) {
            Log.write(e);
        }

    }

    @Override
    protected void formOpened() {
        {
            // With two or more settings nothing is selected, so the table stays empty until the
            // user picks an entry and presses load.
            final int emailSettingsCount = emailSettings.getModel().getSize();

            if(emailSettingsCount == 1){
                emailSettings.setSelectedIndex(0);
                load();
            }
            else if(emailSettingsCount == 0){
                showError("error.zeroSettingsCount");
                loadButton.setEnabled(false);
            }
        }
    }

    private Collection<IdName> getUserEmailSettings() throws SQLException {

        OldSqlSelect select = new OldSqlSelect("user_email_settings", conn());
        select.select("id");
        select.select("email");
        select.condition("user", BL.self().getUser());

        return select.getIdNames("id", "email");
    }

    private void initTable() {

        // Columns are keyed by the names "from", "subject" and "date", which load uses to set cell
        // values on each new row.
        table.enableMultiSelection();

        table.createColumn("from", String.class, getText("column.from"));
        table.createColumn("subject", String.class, getText("column.subject"));
        table.createColumn("date", Date.class, getText("column.date"));

        table.updateStructure();
    }

    @Override
    public int getMinWidth() {
        return 500;
    }

    @Action
    public void load() {

        // The table is cleared before the selection check, so an empty or zero-id selection leaves
        // an empty table without touching the cursor or the button.
        table.clear();

        IdName selected = emailSettings.getSelected();
        if (selected == null || selected.id == 0)
            return;

        boolean hasError = false;
        showWaitCursor();
        // The button is disabled for the duration of the load so it cannot start a second load
        // while messages are being fetched.
        loadButton.setEnabled(false);

        try {


            UserIncomingMailSettings userIncomingMailSettings = MailUtils.getUserIncomingMailSettings(selected.id, conn());
            // A null result means no user_email_settings row has this id; the empty string stands
            // for no error and lets the loader branch run.
            String errorText = userIncomingMailSettings == null ? getText("error.nullSettings") : "";

            if(errorText.length() == 0) {
                IncomingMailCatalogLoader loader = new IncomingMailCatalogLoader(userIncomingMailSettings);
                for (IncomingMessage incomingMessage : loader.loadMessages()) {
                    table.addRow();
                    table.setValue("from", incomingMessage.from);
                    table.setValue("subject", incomingMessage.subject);
                    table.setValue("date", incomingMessage.date);
                }
            }
            else {
                hasError = true;
                messenger.showErrorText(errorText);
            }

        } catch (SQLException e) {
            hasError = true;
            Log.write(e);
            messenger.showErrorText(getText("error.settingsLoading"));
        } catch (StringEncrypter.EncryptionException e) {
            hasError = true;
            Log.write(e);
            messenger.showErrorText(getText("error.settingsLoading"));
        }
        finally {
            // After any handled failure the button stays disabled; after success it is enabled
            // again. An unchecked exception from the loader still runs this block with hasError
            // false, so the button is re-enabled.
            loadButton.setEnabled(!hasError);
            showDefaultCursor();
        }
    }

}
