/*
 * Static helpers for mail settings: a format check for addresses, single-column lookups in
 * user_email_settings and users, and builders for outgoing (SMTP) and incoming (POP3) settings
 * objects. The two builders read one settings row, take the server either from that row or from
 * the configuration table, and decrypt the stored password through MailPasswordEncrypter.
 */
package mail;

import common.db.Aggregate;
import common.db.Conn;
import common.db.SqlSelect;
import common.mail.model.MailServerSettings;
import common.mail.model.UserIncomingMailSettings;
import common.mail.model.UserOutgoingMailSettings;
import common.swing.Resources;

import java.sql.SQLException;
import java.util.regex.Pattern;

import util.StringEncrypter;

public class MailUtils {

    /**
     * Allows one or more letters, digits, hyphens, underscores or dots on each side of a single @.
     * For example "a.b@host" matches, while "a@b@c" fails because @ is not in either class. Spaces
     * and plus signs also fail.
     */
    private static final Pattern emailPattern = Pattern.compile("^[A-Za-z0-9\\-_.]+@[A-Za-z0-9\\-_.]+$");

    public static boolean checkEmail(String email){
        // A null email makes Pattern.matcher throw NullPointerException rather than return false.
        return emailPattern.matcher(email).matches();
    }

    public static String getIncorrectRecipientMessage(String recipient) {
       return Resources.getText("message.incorrectRecipient", MailUtils.class, recipient);
    }

    public static int getEmailSettingsCount(int user, Conn conn) throws SQLException {
        SqlSelect select = new SqlSelect("user_email_settings", conn);
        // Counts the settings rows owned by the user; a user with no settings yields 0.
        select.select(Aggregate.COUNT, "id");
        select.condition("user", user);
        return select.getInt("id");
    }

    public static int getDefaultSettingsIDForUser(int userId, Conn conn) throws SQLException {
        SqlSelect select = new SqlSelect("users", conn);
        select.select("default_email_settings");
        select.condition("id", userId);
        return select.getInt("default_email_settings");
    }

    public static String getSignature(int emailSettingsID, Conn conn) throws SQLException {
        SqlSelect select = new SqlSelect("user_email_settings", conn);
        select.select("signature");
        select.condition("id", emailSettingsID);
        return select.getString("signature");
    }

    public static boolean isCopyToMyself(int emailSettingsID, Conn conn) throws SQLException {

        SqlSelect select = new SqlSelect("user_email_settings", conn);
        select.select("copy_to_myself");
        select.condition("id", emailSettingsID);

        return select.getBoolean("copy_to_myself");
    }

    public static UserOutgoingMailSettings getUserOutgoingMailSettings(int userEmailSettingsID, Conn conn) throws SQLException, StringEncrypter.EncryptionException {

        // A zero id is rejected as an unchecked exception instead of a SQLException;
        // IncomingMailForm.load filters out id 0 before calling the incoming variant.
        if(userEmailSettingsID == 0)
            throw new IllegalArgumentException("User settings ID must not be equals zero");

        UserOutgoingMailSettings userOutgoingMailSettings = null;
        MailServerSettings serverSettings = null;

        SqlSelect select = new SqlSelect("user_email_settings", conn);
        select.select("email");
        select.select("account");
        select.select("password");
        select.select("signature");
        select.select("copy_to_myself");
        select.select("use_company_mail_server");
        select.select("smtp_server_address");
        select.select("smtp_server_port");
        select.select("smtp_server_ssl");
        select.condition("id", userEmailSettingsID);

        // If no row has this id the method returns null, and callers must handle that case;
        // IncomingMailForm turns it into an error message.
        if(select.next()){

            // When the company server flag is set, the per-user smtp columns are ignored and the
            // single configuration row supplies the server, which may itself be null.
            if(select.getBoolean("use_company_mail_server"))
                serverSettings = getCompanySMTPServerSettings(conn);
            else
                serverSettings = new MailServerSettings(select.getString("smtp_server_address"), select.getInt("smtp_server_port"), select.getBoolean("smtp_server_ssl"));

            // A decryption failure throws EncryptionException out of the method before any
            // settings object is built.
            String decryptedPassword = MailPasswordEncrypter.decrypt(select.getString("password"));

            userOutgoingMailSettings = new UserOutgoingMailSettings(select.getString("email"), select.getString("account"), decryptedPassword, select.getString("signature"), select.getBoolean("copy_to_myself"), serverSettings);
        }

        select.close();

        return userOutgoingMailSettings;
    }

    public static UserIncomingMailSettings getUserIncomingMailSettings(int userEmailSettingsID, Conn conn) throws SQLException, StringEncrypter.EncryptionException {

        if(userEmailSettingsID == 0)
            throw new IllegalArgumentException("User settings ID must not be equals zero.");

        UserIncomingMailSettings userIncomingMailSettings = null;
        MailServerSettings serverSettings = null;

        SqlSelect select = new SqlSelect("user_email_settings", conn);

        select.select("email");
        select.select("account");
        select.select("password");
        select.select("use_company_mail_server");
        select.select("pop3_server_address");
        select.select("pop3_server_port");
        select.select("pop3_server_ssl");

        select.condition("id", userEmailSettingsID);

        if(select.next()) {

            // Same choice as the outgoing variant, but using the pop3 columns and the company POP3
            // server.
            if(select.getBoolean("use_company_mail_server"))
                serverSettings = getCompanyPOP3ServerSettings(conn);
            else
                serverSettings = new MailServerSettings(select.getString("pop3_server_address"), select.getInt("pop3_server_port"), select.getBoolean("pop3_server_ssl"));

            String decryptedPassword = MailPasswordEncrypter.decrypt(select.getString("password"));

            userIncomingMailSettings = new UserIncomingMailSettings(select.getString("email"), select.getString("account"), decryptedPassword, serverSettings);
        }

        select.close();

        return userIncomingMailSettings;
    }

    public static MailServerSettings getCompanySMTPServerSettings(Conn conn) throws SQLException {
        return getCompanyServerSettings("smtp", conn);
    }

    public static MailServerSettings getCompanyPOP3ServerSettings(Conn conn) throws SQLException {
        return getCompanyServerSettings("pop3", conn);
    }

    public static MailServerSettings getCompanyServerSettings(String protocol, Conn conn) throws SQLException {

        MailServerSettings result = null;

        // Column names are built from the protocol prefix, for example "pop3" gives
        // pop3_server_address, pop3_server_port and pop3_server_ssl.
        String addressField = protocol + "_server_address";
        String portField = protocol + "_server_port";
        String sslField = protocol + "_server_ssl";

        SqlSelect select = new SqlSelect("configuration", conn);

        select.select(addressField);
        select.select(portField);
        select.select(sslField);

        // No condition is applied, so the values come from the first configuration row returned;
        // an empty table gives null.
        if(select.next()){
            result = new MailServerSettings(select.getString(addressField), select.getInt(portField), select.getBoolean(sslField));
        }

        select.close();

        return result;
    }

}
