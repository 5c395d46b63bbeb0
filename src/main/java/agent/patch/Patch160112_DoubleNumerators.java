/*
 * Deletes duplicate numerator rows that share an object value, keeping only the row with the
 * highest id for each object.
 */
package agent.patch;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import patch.Patch;

import util.sql.SqlUpdate;

/**
 * этот патч удаляет дублирующиеся нумераторы
 */
public class Patch160112_DoubleNumerators extends Patch {

	@Override
	public void run() throws SQLException {
		// Rows are read by ascending id. When an object repeats, the id stored so far goes into
		// doubles and the newer id replaces it. For ids 3, 7 and 9 on one object, 3 and 7 are
		// deleted and 9 stays.
		Map<String, Integer> numerators = Maps.newHashMap();
		Set<Integer> doubles = Sets.newHashSet();
		SqlSelect select = new SqlSelect("numerators", conn);
		select.select("id");
		select.select("object");
		select.orderBy("id");
		while (select.next()) {
			String object = select.getString("object");
			if (numerators.containsKey(object)) {
				doubles.add(numerators.get(object));
			}
			numerators.put(object, select.getInt("id"));
		}
		// Nothing is deleted or printed when no object repeats.
		if (doubles.size() > 0) {
			SqlUpdate update = new SqlUpdate("numerators", conn).disableChangelog();
			update.condition("id", doubles);
			update.delete();
			System.out.println("Removed " + doubles.size() + " double numerators");
		}
	}
}
