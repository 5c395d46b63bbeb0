/*
 * Reads legal entities from legal_entities in two shapes: the nested Base reader maps id, name and
 * legal name, and the outer DAO reuses Base.model for those three columns and adds the
 * registration and banking fields. Base.load asks mainLegalEntityId for the entity named in
 * configuration row 1 and flags that entity in its result. Static helpers delete an entity by id
 * and count the traveler_order rows that point at it, so a caller can check usages before
 * removing.
 */
package tourism.dao;

import common.db.Aggregate;
import common.db.Conn;
import common.db.SqlSelect;

import dao.Dao;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import tourism.model.LegalEntity;
import tourism.model.LegalEntityBase;

import util.sql.SqlUpdate;

public class LegalEntityDao extends Dao<LegalEntity> {

  /**
   * Deletes the legal_entities row with the given id; it does not check traveler_order, so any
   * usage check has to happen before this call.
   */
  public static void removeLegalEntity(int id, Conn conn) throws SQLException {
    SqlUpdate sqlUpdate = new SqlUpdate("legal_entities", conn);
    sqlUpdate.condition("id", id);
    sqlUpdate.delete();
  }

  /**
   * Counts the traveler_order rows whose legal_entity equals the given id; the count aggregate is
   * read back under the "id" column name, and zero means no order refers to the entity.
   */
  public static int findLegalEntityUsages(int legalEntityId, Conn conn) throws SQLException {
    SqlSelect s = new SqlSelect("traveler_order", conn);
    s.select(Aggregate.COUNT, "id");
    s.condition("legal_entity", legalEntityId);
    return s.getInt("id");
  }

  public static final class Base extends Dao.ReadOnly<LegalEntityBase> {

    @Override public SqlSelect select(Conn conn) {
      SqlSelect s = new SqlSelect("legal_entities", conn);
      s.select("id");
      s.select("name");
      s.select("legal_name");
      return s;
    }

    @Override public LegalEntityBase model(SqlSelect s, int row) throws SQLException {
      return new LegalEntityBase(
          s.getInt("id"),
          s.getString("name"),
          s.getString("legal_name"));
    }

    // Marks the legal entity configured as the main one.
    @Override public List<LegalEntityBase> load(Conn conn) throws SQLException {
      // The main id is read once, before the rows are mapped; a row whose id matches is rebuilt
      // with the fourth constructor argument set to true, and every other row passes through
      // unchanged.
      int mainLegalEntityId = mainLegalEntityId(conn);
      return super.load(conn).stream()
          .map(le -> le.id == mainLegalEntityId ? new LegalEntityBase(le.id, le.name, le.legalName, true) : le)
          .collect(Collectors.toList());
    }
  }

  @Override public SqlSelect select(Conn conn) {
    SqlSelect s = new SqlSelect("legal_entities", conn);
    s.select("id");
    s.select("name");
    s.select("legal_name");
    s.select("federal_register_number");
    s.select("director");
    s.select("director_in_genitive");
    s.select("chief_accountant");
    s.select("legal_address");
    s.select("inn");
    s.select("kpp");
    s.select("ogrn");
    s.select("settlement_account");
    s.select("bank");
    s.select("bank_correspondent_account");
    s.select("bik");
    s.select("payer_info");
    return s;
  }

  @Override public int store(LegalEntity object, Conn conn) throws SQLException {
    return 0;
  }

  @Override public LegalEntity model(SqlSelect s, int row) throws SQLException {
    // Delegates id, name and legal_name to Base.model so both readers map those columns the same
    // way, which is why the select above must keep them.
    LegalEntityBase le = new Base().model(s, row);
    return new LegalEntity(
        le,
        s.getString("federal_register_number"),
        s.getString("director"),
        s.getString("director_in_genitive"),
        s.getString("chief_accountant"),
        s.getString("legal_address"),
        s.getString("inn"),
        s.getString("kpp"),
        s.getString("ogrn"),
        s.getString("settlement_account"),
        s.getString("bank"),
        s.getString("bank_correspondent_account"),
        s.getString("bik"),
        s.getString("payer_info"));
  }

  /**
   * Reads main_legal_entity from the configuration row with id 1.
   */
  public static int mainLegalEntityId(Conn conn) throws SQLException {
    SqlSelect s = new SqlSelect("configuration", conn);
    s.select("main_legal_entity");
    s.condition("id", 1);
    return s.getInt("main_legal_entity");
  }
}
