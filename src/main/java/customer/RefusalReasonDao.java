package customer;

import common.db.Conn;
import common.db.SqlSelect;

import customer.model.RefusalReason;

import dao.Dao;

import java.sql.SQLException;

/**
 * The catalog of reasons a customer refused, ordered by name.
 */
public class RefusalReasonDao extends Dao.ReadOnly<RefusalReason> {

    @Override
    public SqlSelect select(Conn conn) {
        SqlSelect s = new SqlSelect("customer_refusal_reasons", conn);
        s.select("id");
        s.select("name");
        s.select("detail_required");
        s.orderBy("name");
        return s;
    }

    @Override
    public RefusalReason model(SqlSelect s, int row) throws SQLException {
        return new RefusalReason(s.getInt("id"), s.getString("name"), s.getBoolean("detail_required"));
    }
}
