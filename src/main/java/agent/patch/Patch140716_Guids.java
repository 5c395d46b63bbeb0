/*
 * Gives a fresh GUID to each row with an empty guid in six tables, one table after another. For
 * each table, one select collects the ids and one batched update gives each row its own generated
 * value; a table with no such rows is skipped.
 */
package agent.patch;

import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.List;

import patch.Patch;

import util.Util;
import util.sql.SqlUpdate;

public class Patch140716_Guids extends Patch {

	@Override
	public void run() throws SQLException {
		setGuids("configuration");
		setGuids("offices");
		setGuids("users");
		setGuids("customers");
		setGuids("tourists");
		setGuids("traveler_order");
	}

	private void setGuids(String table) throws SQLException {
		final SqlSelect s = new SqlSelect(table, conn);
		s.select("id");
		s.condition("guid", "");

		setGuids(table, s.getIntList("id"));
	}

	private void setGuids(String table, List<Integer> ids) throws SQLException {
		if (ids.isEmpty()) return;

		final SqlUpdate u = new SqlUpdate(table, conn).disableChangelog();

		for (int id : ids) {
			// set and condition are applied again for every id before addBatch, so each batch
			// entry carries its own GUID, and update() then sends the whole batch.
			u.set("guid", Util.genGUID());
			u.condition("id", id);
			u.addBatch();
		}

		u.update();
		System.out.println("Set guid for " + ids.size() + " rows in " + table);
	}

}
