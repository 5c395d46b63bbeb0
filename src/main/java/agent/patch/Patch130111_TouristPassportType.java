/*
 * Marks tourists whose whole name is Cyrillic letters, spaces, dots and hyphens as holders of a
 * domestic passport. It reads every tourist's id and name, filters them in memory against the
 * pattern, then sends one update over the collected ids without changelog entries.
 */
package agent.patch;

import agent.order.TouristPassportType;

import com.google.common.collect.Lists;

import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.List;
import java.util.regex.Pattern;

import patch.Patch;

import util.sql.SqlUpdate;

public class Patch130111_TouristPassportType extends Patch {

    /**
     * matches() requires the entire name to fit, so a single Latin letter or digit anywhere in it
     * excludes the tourist.
     */
    private static final Pattern rusNamePat = Pattern.compile("[а-яА-Я .-]+");

    @Override
    public void run() throws SQLException {
        List<Integer> ids = Lists.newArrayList();

        SqlSelect s = new SqlSelect("tourists", conn);
        s.select("id");
        s.select("name");

        while (s.next()) {
            String name = s.getString("name");
            if (rusNamePat.matcher(name).matches())
                ids.add(s.getInt("id"));
        }

        // When no name matched, no update is built or run.
        if (ids.size() > 0) {
            SqlUpdate u = new SqlUpdate("tourists", conn).disableChangelog();
            u.set("passport_type", TouristPassportType.Domestic);
            u.condition("id", ids);

            u.update();
            System.out.println("Updated " + ids.size() + " tourists");
        }
    }

}
