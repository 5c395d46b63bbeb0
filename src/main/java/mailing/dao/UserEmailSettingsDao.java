/*
 * Maps one user's mail settings, meaning account details plus an outgoing SMTP and an incoming
 * POP3 server, to and from a single user_email_settings row. select and model read the flat smtp_*
 * and pop3_* columns back into two MailServerSettings objects. insert and update write them out
 * again using the same column pairing.
 */
package mailing.dao;

import common.db.Conn;
import common.db.SqlSelect;
import common.mail.model.MailServerSettings;
import common.mail.model.UserEmailSettings;

import dao.Dao;

import java.sql.SQLException;

import util.sql.SqlUpdate;

public class UserEmailSettingsDao extends Dao.Persisted<UserEmailSettings> {

  @Override
  public SqlSelect select(Conn conn) {
    // Each smtp_* and pop3_* triple holds the address, port and ssl flag of one MailServerSettings
    // value, rebuilt in model.
    SqlSelect sql = new SqlSelect("user_email_settings", conn);
    sql.select("id");
    sql.select("user");
    sql.select("email");
    sql.select("signature");
    sql.select("account");
    sql.select("password");
    sql.select("send_copy_to_myself");

    sql.select("smtp_server_address");
    sql.select("smtp_server_port");
    sql.select("smtp_server_ssl");

    sql.select("pop3_server_address");
    sql.select("pop3_server_port");
    sql.select("pop3_server_ssl");
    return sql;
  }

  @Override
  public UserEmailSettings model(SqlSelect sql, int flags) throws SQLException {
    // The smtp columns become the outgoing server and the pop3 columns the incoming one. The
    // UserEmailSettings constructor takes incoming before outgoing, so swapping the arguments
    // would quietly exchange the two servers.
    MailServerSettings outgoingMailServer =
        new MailServerSettings(sql.getString("smtp_server_address"), sql.getInt("smtp_server_port"),
            sql.getBoolean("smtp_server_ssl"));

    MailServerSettings incomingMailServer =
        new MailServerSettings(sql.getString("pop3_server_address"),
            sql.getInt("pop3_server_port"), sql.getBoolean("pop3_server_ssl"));

    return new UserEmailSettings(sql.getInt("id"), sql.getInt("user"), sql.getString("email"),
        sql.getString("account"), sql.getString("password"), incomingMailServer,
        outgoingMailServer, sql.getString("signature"), sql.getBoolean("send_copy_to_myself"));
  }

  @Override
  protected int insert(UserEmailSettings s, Conn conn) throws SQLException {
    SqlUpdate sql = new SqlUpdate("user_email_settings", conn);
    sql.set("user", s.userId);
    sql.set("email", s.email);
    sql.set("signature", s.signature);
    sql.set("account", s.account);
    sql.set("password", s.password);
    sql.set("send_copy_to_myself", s.sendCopyToMyself);

    sql.set("smtp_server_address", s.outgoingMailServer.address);
    sql.set("smtp_server_port", s.outgoingMailServer.port);
    sql.set("smtp_server_ssl", s.outgoingMailServer.ssl);

    sql.set("pop3_server_address", s.incomingMailServer.address);
    sql.set("pop3_server_port", s.incomingMailServer.port);
    sql.set("pop3_server_ssl", s.incomingMailServer.ssl);

    // Returns the id generated for the new row.
    return sql.inserted();
  }

  @Override
  protected void update(UserEmailSettings s, UserEmailSettings old, Conn conn) throws SQLException {
    SqlUpdate sql = new SqlUpdate("user_email_settings", conn);
    // Only columns whose value differs from the old settings are written. The user column is
    // included, so settings can be moved to another user.
    sql.setIfChanged("user", s.userId, old.userId);
    sql.setIfChanged("email", s.email, old.email);
    sql.setIfChanged("signature", s.signature, old.signature);
    sql.setIfChanged("account", s.account, old.account);
    sql.setIfChanged("password", s.password, old.password);
    sql.setIfChanged("send_copy_to_myself", s.sendCopyToMyself, old.sendCopyToMyself);

    sql.setIfChanged("smtp_server_address", s.outgoingMailServer.address,
        old.outgoingMailServer.address);
    sql.setIfChanged("smtp_server_port", s.outgoingMailServer.port, old.outgoingMailServer.port);
    sql.setIfChanged("smtp_server_ssl", s.outgoingMailServer.ssl, old.outgoingMailServer.ssl);

    sql.setIfChanged("pop3_server_address", s.incomingMailServer.address,
        old.incomingMailServer.address);
    sql.setIfChanged("pop3_server_port", s.incomingMailServer.port, old.incomingMailServer.port);
    sql.setIfChanged("pop3_server_ssl", s.incomingMailServer.ssl, old.incomingMailServer.ssl);

    // The row is chosen by old.id, so the id of the new object is not used.
    sql.updateWithId(old.id);
  }

}
