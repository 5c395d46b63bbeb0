package agent.lanbevio.dao;

import agent.lanbevio.model.ExtLanbevio;

import common.db.Conn;
import common.db.SqlSelect;

import dao.Dao;

import java.sql.SQLException;

/**
 * Read-only DAO over ext_touroperators; each row becomes an ExtLanbevio, and rows come back
 * sorted by name.
 */
public class ExtLanbevioDao extends Dao.ReadOnly<ExtLanbevio> {

	@Override
	public SqlSelect select(Conn conn) {
		SqlSelect ss = new SqlSelect("ext_touroperators", conn);
		ss.select("id");
		ss.select("name");
		ss.orderBy("name");
		return ss;
	}

	@Override
	public ExtLanbevio model(SqlSelect ss, int position) throws SQLException {
		return new ExtLanbevio(ss.getInt("id"), ss.getString("name"));
	}
}
