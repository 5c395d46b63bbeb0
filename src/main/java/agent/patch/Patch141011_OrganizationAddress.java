/*
 * Fills organization_address and organization_legal_address of stored financial guarantees from a
 * federal register lookup. run loads the guarantees selected by contract_until_date into FG
 * records, hands their normalised six-digit register numbers to a FederalRegister search and
 * passes its results to update through a result listener. update matches each successful result to
 * the loaded guarantees, first by register number and then by trimmed contract number, and writes
 * the addresses one row at a time. If the search fails, the error is logged and patch_version in
 * config row 1 is set to 0.2.3.
 */
package agent.patch;

import agent.lanbevio.FederalRegister;
import agent.lanbevio.FederalRegisterData;
import agent.lanbevio.FederalRegisterSearch;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import common.base.util.Option;
import common.date.Date;
import common.db.Conn;
import common.db.SqlSelect;
import common.swing.util.ResultListener;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import patch.Patch;

import util.Log;
import util.sql.SqlUpdate;

public class Patch141011_OrganizationAddress extends Patch {

    /**
     * Holds one loaded guarantee row; contractNumber is trimmed when read, while regNumber is kept
     * exactly as stored.
     */
    private static class FG {
        public final int id;
        public final String regNumber;
        public final String contractNumber;

        private FG(int id, String regNumber, String contractNumber) {
            this.id             = id;
            this.regNumber      = regNumber;
            this.contractNumber = contractNumber;
        }
    }

    @Override
    public void run() throws SQLException {
        final SqlSelect s = new SqlSelect("lanbevio_financial_guarantees", conn);
        s.select("id");
        s.select("federal_register_number");
        s.select("contract_number");
        // Limits the rows by contract_until_date, with today as the lower bound and no upper
        // bound.
        s.condition("contract_until_date", Option.of(Date.today()), Option.undef());

        final List<FG> guarantees = Lists.newArrayList();
        while (s.next())
            guarantees.add(new FG(
                s.getInt("id"), s.getString("federal_register_number"),
                s.getString("contract_number").trim()
            ));

        // The set passed to the search holds each non-empty normalised register number once, even
        // when several guarantees share it.
        final FederalRegister search = new FederalRegister(getNumbers(guarantees));
        search.setResultListener(new ResultListener<Collection<FederalRegisterSearch>>() {
            @Override public void succeeded(Collection<FederalRegisterSearch> results) {
                update(guarantees, results);
            }
            @Override public void failed(Exception x) {
                Log.write(x);
                // Uses a connection of its own rather than the patch's conn and closes it in
                // finally, whether or not the update succeeds.
                final Conn conn = Conn.create();
                try {
                    SqlUpdate u = new SqlUpdate("config", conn).disableChangelog();
                    u.set("patch_version", "0.2.3");
                    u.condition("id", 1);
                    u.update();
                } catch (SQLException e) {
                    Log.write(e);
                } finally {
                    Conn.close(conn);
                }
            }
        }).execute();
    }

    private void update(List<FG> guarantees, Collection<FederalRegisterSearch> results) {
        // Index from normalised register number to a map of contract number to guarantee; when two
        // guarantees share both numbers, the later one replaces the earlier.
        final Map<String,Map<String,FG>> m = Maps.newHashMap();
        for (FG fg : guarantees) {
            String n = getNumber(fg.regNumber);
            Map<String,FG> g = m.get(n);
            if (g == null) {
                g = Maps.newHashMap();
                m.put(n, g);
            }
            g.put(fg.contractNumber, fg);
        }

        for (FederalRegisterSearch r : results) {
            // Results not reported as OK are dropped without logging.
            if (r.getResult() != FederalRegisterSearch.Result.OK) continue;

            // Each result gets its own connection, so an SQLException is logged and the loop goes
            // on with the next result.
            final Conn conn = Conn.create();
            try {
                final FederalRegisterData data = r.getData();
                final String n = getNumber(data.number);
                if (m.containsKey(n)) {
                    final Map<String,FG> ctrs = m.get(n);
                    for (FederalRegisterData.FinGuarantee guarantee : data.guarantees) {
                        String cn = guarantee.contractNumber.trim();
                        // A register guarantee is written only when its trimmed contract number
                        // matches a loaded guarantee under the same register number.
                        if (ctrs.containsKey(cn)) {
                            SqlUpdate u = new SqlUpdate("lanbevio_financial_guarantees", conn).disableChangelog();
                            u.set("organization_address", guarantee.organizationAddress);
                            u.set("organization_legal_address", guarantee.organizationLegalAddress);
                            u.condition("id", ctrs.get(cn).id);
                            u.update();
                        }
                    }
                }
            } catch (SQLException e) {
                Log.write(e);
            } finally {
                Conn.close(conn);
            }
        }
    }

    private Set<String> getNumbers(List<FG> guarantees) {
        final Set<String> numbers = Sets.newHashSet();
        for (FG fg : guarantees) {
            String n = getNumber(fg.regNumber.trim());
            if (!n.isEmpty()) numbers.add(n);
        }
        return numbers;
    }

    /**
     * Takes the trailing run of four to six digits and pads it with leading zeros to six, e.g.
     * "...12345" gives "012345" and "...1234" gives "001234". A longer run of digits yields its
     * last six, and text that does not end in at least four digits yields an empty string.
     */
    private String getNumber(String text) {
        final Pattern p = Pattern.compile("(\\d{4,6})$");
        final Matcher m = p.matcher(text);
        if (m.find()) {
            String n = m.group(1);
            if      (n.length() == 5) n = "0"  + n;
            else if (n.length() == 4) n = "00" + n;
            return n;
        }
        return "";
    }

}
