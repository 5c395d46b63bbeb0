package agent.order;

import common.date.LocalDateInterval;
import common.date.OptDate;
import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.Optional;

/**
 * Checks that a tour operator (a supplier with a federal register number) has a financial
 * guarantee contract in force on the tour start date (the end date when the start is unknown), as
 * printed in the order documents.
 */
public class FinancialGuaranteeChecker {

    public static class Result {
        public final boolean absent;
        /** When absent: the period of the contract in force today, if there is one. */
        public final Optional<LocalDateInterval> currentContractDates;

        private Result(boolean absent, Optional<LocalDateInterval> currentContractDates) {
            this.absent = absent;
            this.currentContractDates = currentContractDates;
        }

        public static Result pass() {
            return new Result(false, Optional.empty());
        }
    }

    /**
     * Passes when there is no supplier, no tour date, or the supplier is not a tour operator.
     */
    public Result check(OptDate start, OptDate end, int supplierId, Conn conn) throws SQLException {
        OptDate date = start.isPresent() ? start : end;
        if (supplierId == 0 || !date.isPresent() || !isTourOperator(supplierId, conn)) {
            return Result.pass();
        }
        if (findContract(supplierId, date, conn).isPresent()) {
            return Result.pass();
        }
        return new Result(true, findContract(supplierId, OptDate.today(), conn));
    }

    private boolean isTourOperator(int supplierId, Conn conn) throws SQLException {
        SqlSelect select = new SqlSelect("contractors", conn);
        select.select("federal_register_number");
        select.condition("id", supplierId);
        boolean result = select.next() && !select.getString("federal_register_number").trim().isEmpty();
        select.close();
        return result;
    }

    private Optional<LocalDateInterval> findContract(int supplierId, OptDate date, Conn conn) throws SQLException {
        SqlSelect select = new SqlSelect("lanbevio_financial_guarantees", conn);
        select.select("contract_from_date");
        select.select("contract_until_date");
        select.condition("contractor", supplierId);
        select.condition("contract_from_date", OptDate.noDate(), date);
        select.condition("contract_until_date", date, OptDate.noDate());
        Optional<LocalDateInterval> result = Optional.empty();
        if (select.next()) {
            result = Optional.of(new LocalDateInterval(
                    select.getLocalDate("contract_from_date").orElse(date.orNull()),
                    select.getLocalDate("contract_until_date").orElse(date.orNull())));
        }
        select.close();
        return result;
    }
}
