/*
 * Stores each person's upcoming birthday in the next_birthday column of the customers and tourists
 * tables. For each table it reads every row that has a date of birth, works out the next birthday,
 * and batches updates only for rows whose stored value is missing or different. The count from the
 * batch is then logged.
 */
package customer;

import common.base.date.DateUtils;
import common.base.util.Log;
import common.db.Conn;
import common.db.SqlSelect;

import customer.report.model.Birthday;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import util.sql.SqlUpdate;

public class NextBirthdaySetter {
    /**
     * Convenience entry point. Customers are processed before tourists, and an SQLException in the
     * first table stops the second.
     */
    public static void run(Conn conn) throws SQLException {
        new NextBirthdaySetter().setNextBirthdays(conn);
    }

    public void setNextBirthdays(Conn conn) throws SQLException {
        setNextBirthday("customers", conn);
        setNextBirthday("tourists", conn);
    }
    
    public void setNextBirthday(String table, Conn conn) throws SQLException {
        SqlSelect select = new SqlSelect(table, conn);
        select.select("id");
        select.select("date_of_birth");
        select.select("next_birthday");
        // Rows without a date of birth are skipped at query time.
        select.notNull("date_of_birth");
        List<IdDob> customers = select.fetch(row -> 
                new IdDob(select.getInt("id"), select.getLocalDate("date_of_birth"),
                        select.getLocalDate("next_birthday")));
        // When no rows are selected, no update is built, run or logged.
        if (customers.size() > 0) {
            // One SqlUpdate is reused. For each changed row, set, condition and addBatch queue a
            // statement, and update() runs them all together.
            SqlUpdate update = new SqlUpdate(table, conn).disableChangelog();
            for (IdDob customer : customers) {
                if (customer.dob.isPresent()) {
                    LocalDate nextBirthday = Birthday.nextBirthday(customer.dob.get());
                    // Rows already holding the correct date are left out of the batch. The logged
                    // count therefore reflects only changed rows.
                    if (!customer.nextBirthday.isPresent() || !customer.nextBirthday.get().equals(nextBirthday)) {
                        update.set("next_birthday", nextBirthday);
                        update.condition("id", customer.id);
                        update.addBatch();
                    }
                }
            }
            int rowCount = update.update();
            Log.info("Set next_birthday in " + rowCount + " rows in " + table, getClass());
        }
    }

    /**
     * Holds one row's id with its stored dates. toString prints the dates formatted, or "<empty>"
     * when absent.
     */
    private static class IdDob {
        public final int id;
        public final Optional<LocalDate> dob;
        public final Optional<LocalDate> nextBirthday;

        public IdDob(int id, Optional<LocalDate> dob, Optional<LocalDate> nextBirthday) {
            this.id = id;
            this.dob = dob;
            this.nextBirthday = nextBirthday;
        }

        @Override
        public String toString() {
            return formatted(dob) + " => " + formatted(nextBirthday);
        }

        private String formatted(Optional<LocalDate> o) {
            return o.map(DateUtils::formatYYYY).orElse("<empty>");
        }
    }
}
