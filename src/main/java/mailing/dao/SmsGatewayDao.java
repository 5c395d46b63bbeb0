/*
 * Stores linked SMS gateways with their credentials and tracks which gateway is the default. API
 * keys and passwords pass through encrypt when written and decrypt when read, so the table holds
 * encrypted text while LinkedSmsGateway objects hold plain text. insert and update change the
 * default flag of other rows through makeOtherNonDefault, and getDefaultSmsGateway reads the row
 * flagged as default.
 */
package mailing.dao;

import common.db.Conn;
import common.db.SqlSelect;

import dao.Dao;

import java.sql.SQLException;
import java.util.Optional;

import mailing.model.SupportedSmsGateway;

import sms.model.LinkedSmsGateway;

import util.Log;
import util.StringEncrypter;
import util.sql.SqlUpdate;

public class SmsGatewayDao extends Dao.Persisted<LinkedSmsGateway> {

  /**
   * A new instance is created because select and model are instance methods; the first default row
   * is returned, or empty if none is flagged.
   */
  public static Optional<LinkedSmsGateway> getDefaultSmsGateway(Conn c) throws SQLException {
    SmsGatewayDao dao = new SmsGatewayDao();
    SqlSelect q = dao.select(c);
    q.condition("default", true);
    return q.fetchFirst(row -> dao.model(row, 0));
  }

  @Override protected int insert(LinkedSmsGateway gw, Conn c) throws SQLException {
    // Checked before inserting, so the first gateway ever added becomes the default even when gw
    // is not flagged.
    boolean shouldMakeDefault = noGateways(c);

    SqlUpdate u = new SqlUpdate("sms_gateways", c);
    u.setNew("gateway",  gw.gateway);
    u.setNew("api_key",  encrypt(gw.params.apiKey));
    u.setNew("user",     gw.params.user);
    u.setNew("password", encrypt(gw.params.password));
    u.setNew("sender",   gw.params.sender.orElse(""));
    u.setNew("default",  shouldMakeDefault || gw.isDefaultGateway);
    int inserted = u.inserted();

    // When other gateways exist and the new one is flagged default, the flag is cleared on every
    // other row. For example, with A as default, inserting B flagged default writes B with default
    // true and then sets A to false.
    if (!shouldMakeDefault && gw.isDefaultGateway)
      makeOtherNonDefault(inserted, c);

    return inserted;
  }

  /**
   * True only when the table has no rows at all.
   */
  private boolean noGateways(Conn c) throws SQLException {
    SqlSelect q2 = new SqlSelect("sms_gateways", c);
    q2.select("id");
    return q2.isEmpty();
  }

  @Override protected void update(LinkedSmsGateway prev, LinkedSmsGateway gw, Conn c) throws SQLException {
    SqlUpdate u = new SqlUpdate("sms_gateways", c);

    // Credential columns are written only when the value differs between prev and gw.
    if (!prev.params.apiKey.equals(gw.params.apiKey))
      u.set("api_key", encrypt(prev.params.apiKey));

    u.setIfChanged("user", prev.params.user,     gw.params.user);

    if (!prev.params.password.equals(gw.params.password))
      u.set("password", encrypt(prev.params.password));

    u.setIfChanged("sender",  prev.params.sender.orElse(""), gw.params.sender.orElse(""));
    u.setIfChanged("default", prev.isDefaultGateway, gw.isDefaultGateway);

    u.updateWithId(prev.id);

    // When the default flag goes from true to false, every row except this one is set to
    // non-default.
    if (prev.isDefaultGateway && !gw.isDefaultGateway)
      makeOtherNonDefault(prev.id, c);
  }

  /**
   * Sets default to false on every row whose id differs from id and leaves that row itself
   * untouched.
   */
  private void makeOtherNonDefault(int id, Conn c) throws SQLException {
    SqlUpdate uu = new SqlUpdate("sms_gateways", c);
    uu.set("default", false);
    uu.not("id", id);
    uu.update();
  }

  @Override public SqlSelect select(Conn c) {
    SqlSelect q = new SqlSelect("sms_gateways", c);
    q.select("id");
    q.select("gateway");
    q.select("api_key");
    q.select("user");
    q.select("password");
    q.select("test_phone");
    q.select("sender");
    q.select("default");
    return q;
  }

  /**
   * The index i is not used; the API key and password are decrypted as they are read.
   */
  @Override public LinkedSmsGateway model(SqlSelect q, int i) throws SQLException {
    return new LinkedSmsGateway(q.getInt("id"),
    		                        SupportedSmsGateway.getById(q.getInt("gateway")),
                                decrypt(q.getString("api_key")),
                                q.getString("user"),
                                decrypt(q.getString("password")),
                                q.getString("sender"),
                                q.getBoolean("default"));
  }

  public static void remove(int id, Conn c) throws SQLException {
    SqlUpdate.delete(id, "sms_gateways", c);
  }

  /**
   * An empty string is stored as it is, without calling the encrypter; if encryption throws, the
   * error is logged and the input is returned unchanged.
   */
  private String encrypt(String s) {
    if (s.isEmpty())
      return "";

    try {
      return new StringEncrypter().encrypt(s);
    }
    catch (StringEncrypter.EncryptionException e) {
      Log.write(e);
      return s;
    }
  }

  /**
   * Mirrors encrypt: empty stays empty, and if decryption fails the stored string is returned as
   * it is.
   */
  private String decrypt(String s) {
    if (s.isEmpty())
      return "";

    try {
      return new StringEncrypter().decrypt(s);
    }
    catch (StringEncrypter.EncryptionException e) {
      Log.write(e);
      return s;
    }
  }

}
