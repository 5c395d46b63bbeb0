/*
 * Folds a template's copy_number into its file name. For each template_names row with a non-zero
 * copy_number, the number goes in front of the extension and copy_number is set back to 0, all in
 * one batched update. The patch returns without changes if the schema lacks copy_number or a probe
 * select on it throws.
 */
package agent.patch;

import com.google.common.base.CharMatcher;
import com.google.common.collect.Maps;

import common.db.SqlSelect;
import common.db.schema.DataSchema;

import java.sql.SQLException;
import java.util.Map;

import patch.Patch;

import util.sql.SqlUpdate;

public class Patch141027_TemplateCopies extends Patch {

    @Override
    public void run() throws SQLException {
        if (!DataSchema.get("template_names").containsField("copy_number"))
            return;

        // Probe query: if the column is declared but selecting it throws, the patch ends here.
        try {
            SqlSelect s = new SqlSelect("template_names", conn);
            s.select("copy_number");
            s.condition("id", 1);
            s.next();
        } catch (SQLException x) {
            return;
        }

        Map<Integer,String> map = Maps.newHashMap();

        SqlSelect s1 = new SqlSelect("template_names", conn);
        s1.select("id");
        s1.select("template");
        s1.select("copy_number");
        s1.not("copy_number", 0);

        while (s1.next()) {
            int id = s1.getInt("id");
            String template = s1.getString("template");
            int copyNumber = s1.getInt("copy_number");
            int i = template.lastIndexOf(".");
            // Skips names with no dot or with a dot as the last character, since no extension can
            // be split off.
            if (i == -1 || i >= template.length()-1) continue;

            String name = template.substring(0, i);
            // A name that already ends in a digit is left as it is, and its copy_number is not
            // reset.
            if (CharMatcher.DIGIT.matches(name.charAt(name.length()-1)))
                continue;

            String ext = template.substring(i + 1);
            // E.g. voucher.docx with copy_number 3 becomes voucher3.docx.
            map.put(id, name + copyNumber + "." + ext);
        }

        if (map.size() > 0) {
            SqlUpdate u = new SqlUpdate("template_names", conn);
            for (Map.Entry<Integer,String> e : map.entrySet()) {
                int id = e.getKey();
                u.set("template", e.getValue());
                u.set("copy_number", 0);
                u.condition("id", id);
                u.addBatch();
            }
            u.update();
        }
    }

}
