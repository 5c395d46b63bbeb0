/*
 * Reads and writes camp services, each holding only an id and a name, listed in name order.
 * Storing inserts when the id is 0; otherwise it reloads the stored row and rewrites the name only
 * if it differs.
 */
package zendatro.dao;

import common.db.Conn;
import common.db.SqlSelect;

import dao.Dao;

import zendatro.model.CampService;

import java.sql.SQLException;
import java.util.Optional;

import util.sql.SqlUpdate;

public class CampServiceDao extends Dao<CampService> {

	@Override
	public SqlSelect select(Conn conn) {
		SqlSelect select = new SqlSelect("camp_services", conn);
		select.select("id");
		select.select("name");
		select.orderBy("name");
		return select;
	}

	@Override
	public CampService model(SqlSelect select, int row) throws SQLException {
		return new CampService(select.getInt("id"), select.getString("name"));
	}

	/**
	 * On insert, returns the generated id. On update, returns the stored id after the reload. If
	 * the row has since been deleted, throws SQLException instead of writing.
	 */
	@Override
	public int store(CampService camp, Conn conn) throws SQLException {
		if (camp.id == 0) {
			SqlUpdate update = new SqlUpdate("camp_services", conn);
			update.set("name", camp.name);
			return update.inserted();
		} else {
			Optional<CampService> prevValue = load(camp.id, conn);
			if (prevValue.isPresent()) {
				SqlUpdate update = new SqlUpdate("camp_services", conn);
				update.setIfChanged("name", camp.name, prevValue.get().name);
				update.condition("id", prevValue.get().id);
				update.update();
				return prevValue.get().id;
			} else
				throw new SQLException("Row deleted since last read");
		}
	}
}
