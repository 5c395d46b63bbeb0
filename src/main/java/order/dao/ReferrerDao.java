/*
 * Persists referrers with their name and commission settings through the Dao.Persisted hooks.
 * select and model read rows sorted by name, insert writes a new row, and update writes only the
 * columns that differ from the stored copy.
 */
package order.dao;

import common.base.util.EnumUtils;
import common.db.Conn;
import common.db.SqlSelect;

import dao.Dao;

import java.sql.SQLException;

import order.model.Referrer;

import util.sql.SqlUpdate;

public class ReferrerDao extends Dao.Persisted<Referrer> {

	@Override
	public SqlSelect select(Conn conn) {
		SqlSelect s = new SqlSelect("referrers", conn);
		s.select("id");
		s.select("name");
		s.select("commission_type");
		s.select("commission");
		s.orderBy("name");
		return s;
	}

	@Override
	protected int insert(Referrer t, Conn conn) throws SQLException {
		SqlUpdate u = new SqlUpdate("referrers", conn);
		u.setNew("name", t.name);
		u.setNew("commission_type", t.commissionType);
		u.setNew("commission", t.commission);
		return u.inserted();
	}

	/**
	 * Unchanged fields are skipped, and the row is found by the stored copy's id.
	 */
	@Override
	protected void update(Referrer t, Referrer stored, Conn conn) throws SQLException {
		SqlUpdate u = new SqlUpdate("referrers", conn);
		u.setIfChanged("name", t.name, stored.name);
		u.setIfChanged("commission_type", t.commissionType, stored.commissionType);
		u.setIfChanged("commission", t.commission, stored.commission);
		u.updateWithId(stored.id);
	}

	/**
	 * Unknown commission_type ids fall back to Fixed.
	 */
	@Override
	public Referrer model(SqlSelect s, int n) throws SQLException {
		Referrer.CommissionType commissionType = EnumUtils.getById(s.getInt("commission_type"),
				Referrer.CommissionType.values(), Referrer.CommissionType.Fixed);
		return new Referrer(s.getInt("id"), s.getString("name"), commissionType, s.getMoney("commission"));
	}
}
