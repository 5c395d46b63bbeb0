/*
 * Evaluates the CU, get_rate and exchange functions for the calculation engine, and exposes the
 * same currency conversion as public Java methods. The engine asks calculates whether it handles a
 * name, then calls calculate, which dispatches by name to private handlers that check and cast the
 * argument list. Those handlers funnel into the public getRate and exchange overloads. Dated rates
 * come from the injected CurrencyRateProvider, while the static exchange and the amount-based
 * getRate pick multiply or divide by comparing currency worths. Integer currency ids become codes
 * through a cache of the currencies table kept in currCodes between calls.
 */
package core.financial;

import bl.Configuration;
import bl.calc.FunctionCalculator;
import bl.calc.Processor;
import bl.calc.tokens.FunctionToken;

import common.base.date.DateUtils;
import common.db.Conn;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import report.model.Datasource;

import util.Log;
import common.base.util.StringUtils;
import util.sql.OldSQLSelectBuilder;
import util.sql.SQL;

public class FinancialFunctionCalculator implements FunctionCalculator {

    /**
     * Source of dated rates; getRate(String, String, Date, Conn) is the only place it is asked.
     */
    private final CurrencyRateProvider rateProvider;

    /**
     * Id-to-code cache filled from the currencies table by getCurrCode; it is null until the first
     * lookup and is replaced whole on each miss.
     */
    private Map<Integer, String> currCodes;

    /**
     * Names accepted by calculates; calculate needs a branch for each, since an accepted name
     * without one yields null.
     */
    String[] functions = { "CU", "get_rate", "exchange" };

    public FinancialFunctionCalculator(CurrencyRateProvider rateProvider) {
        this.rateProvider = rateProvider;
    }

    @Override
    public boolean calculates(String name) {
        // Linear scan with an exact, case-sensitive match; a null name never matches because
        // equals is called on the array element.
        boolean calculates = false;
        for (String s : functions) {
            if (s.equals(name)) {
                calculates = true;
                break;
            }
        }
        return calculates;
    }

    public Object calculate(FunctionToken fun, Object[] args, Conn conn) {
        // Adapter for callers holding an array; it passes no datasource, and calculate does not
        // read it.
        return calculate(fun, Arrays.asList(args), null, conn);
    }

    @Override
    public Object calculate(FunctionToken fun, List<Object> args, Datasource ds, Conn conn) {
        Object result = null;
        String name = fun.getName();

        // The check runs before dispatch, so even CU, which needs no database, fails without a
        // connection.
        if (conn == null)
            throw new RuntimeException("For calculating " + name + " CalcController must be provided with Conn instance.");

        // An unrecognised name falls through every branch and returns null.
        if ("CU".equals(name))
            result = getCU();
        else if ("get_rate".equals(name))
            result = getRate(args, conn);
        else if ("exchange".equals(name))
            result = exchange(args, conn);

        return result;
    }

    private Object exchange(List<Object> args, Conn conn) {
        Object result = null;
        // Accepted forms are (amount, from, to) at today's rate, or (amount, from, to,
        // date-or-rate); any other count gives null.
        if (args.size() != 3 && args.size() != 4)
            return result;

        // With four arguments only the first three must be non-null and non-empty, so a missing
        // explicit rate is tolerated; with three, all must be filled.
        if (checkArgs(args) || onlyEmptyRate(args)) {
            BigDecimal amount = (BigDecimal) args.get(0);
            // Currencies may be given as codes or as integer ids from the currencies table.
            String fromCurr = getCurrencyCode(args.get(1), conn);
            String toCurr = getCurrencyCode(args.get(2), conn);
            BigDecimal rate = null;

            if (args.size() == 3) {
                rate = getRate(fromCurr, toCurr, DateUtils.javaToday(), conn);
            } else if (args.size() == 4) {
                if (args.get(3) instanceof Date)
                    rate = getRate(fromCurr, toCurr, (Date) args.get(3), conn);
                else {
                    // When the fourth argument is not a Date, it is taken as an explicit rate.
                    rate = (BigDecimal) args.get(3);
                    // A null rate between identical currencies becomes one so the check below
                    // still runs the conversion, e.g. (100, "RUB", "RUB", null) returns 100.
                    if (rate == null && fromCurr.equals(toCurr))
                        rate = BigDecimal.ONE;
                }
            }

            // Without a rate the result stays null.
            if (rate != null)
                result = exchange(amount, fromCurr, toCurr, rate);
        }

        return result;
    }

    private String getCurrencyCode(Object o, Conn conn) {
        // Any type other than String or Integer yields an empty code.
        if (o instanceof String)
            return (String) o;
        else if (o instanceof Integer)
            return getCurrCode((Integer) o, conn);
        else
            return "";
    }

    /**
     * Converts at the provider's rate for the given date; with no rate the result is null unless
     * both currencies are equal.
     */
    public BigDecimal exchange(BigDecimal amount, String fromCurr, String toCurr,
                               Date date, Conn conn) {
        BigDecimal rate = getRate(fromCurr, toCurr, date, conn);
        return exchange(amount, fromCurr, toCurr, rate);
    }

    public BigDecimal exchange(BigDecimal amount, String fromCurr, String toCurr, Conn conn) {
        return exchange(amount, fromCurr, toCurr, DateUtils.javaToday(), conn);
    }

    /**
     * Conversion at a known rate. When the source currency has the lower worth the amount is
     * multiplied, otherwise it is divided: for example 10 at rate 2 gives 20 in the first case and
     * 5 in the second.
     */
    public static BigDecimal exchange(BigDecimal amount, String fromCurr, String toCurr,
                                      BigDecimal rate) {
        BigDecimal result = null;

        if (amount == null || !StringUtils.notEmpty(fromCurr) || !StringUtils.notEmpty(toCurr))
            return result;

        // The same currency returns the amount unchanged, even when the rate is null.
        if (fromCurr.equals(toCurr)) {
            result = amount;
        } else if (rate != null) {
            int f_worth = getWorth(fromCurr);
            int t_worth = getWorth(toCurr);
            CurrencyRateProvider.checkWorths(f_worth, t_worth);

            boolean operationMultiply = f_worth < t_worth;
            // При расчете между рублем и бел.рублем курс делится на 100
            if ("BYN".equals(fromCurr) && "RUB".equals(toCurr)) {
                operationMultiply = false;
                // Example: rate 3000 becomes 30, and because the direction is forced to divide,
                // 600 gives 20.
                rate = rate.divide(new BigDecimal(100), Processor.MC);
            } else if ("RUB".equals(fromCurr) && "BYN".equals(toCurr)) {
                operationMultiply = true;
                rate = rate.divide(new BigDecimal(100), Processor.MC);
            // Между рублем и манатом направление операции задается явно, только если курс меньше 1
            } else if ("AZN".equals(fromCurr) && "RUB".equals(toCurr)) {
                // When the rate is one or more, the worth-based direction is kept.
                if (rate.compareTo(BigDecimal.ONE) < 0)
                    operationMultiply = false;
            } else if ("RUB".equals(fromCurr) && "AZN".equals(toCurr)) {
                if (rate.compareTo(BigDecimal.ONE) < 0)
                    operationMultiply = true;
            }

            if (operationMultiply)
                result = amount.multiply(rate);
            else {
                // A zero rate on the divide path leaves the result null instead of throwing
                // ArithmeticException.
                if (BigDecimal.ZERO.compareTo(rate) != 0)
                    result = amount.divide(rate, Processor.MC);
            }
        }

        return result;
    }

    /**
     * Находит курс на опр. дату
     * @return курс curr2 на дату
     */
    public BigDecimal getRate(String curr1, String curr2, Date date, Conn conn) {
        BigDecimal result = null;
        // If the date cannot be turned into a LocalDate, today's date is used.
        LocalDate localDate = DateUtils.objToLocalDate(date).orElseGet(LocalDate::now);
        Optional<BigDecimal> optRate = rateProvider.getRate(curr1, curr2, localDate, conn);
        // An empty provider result is returned as null.
        if (optRate.isPresent())
            result = optRate.get();

        return result;
    }

    private boolean checkArgs(List<Object> args) {
        return checkArgs(args, args.size());
    }

    private boolean checkArgs(List<Object> args, int size) {
        boolean result = true;
        // Only the first size entries are checked; an entry fails if it is null or an empty
        // String, so a zero amount still passes.
        for (int i = 0; i < size; i++) {
            Object o = args.get(i);
            if (o == null || o instanceof String && "".equals(o)) {
                result = false;
                break;
            }
        }
        return result;
    }

    private boolean onlyEmptyRate(List<Object> args) {
        // True when exactly four arguments are given and the first three are filled, whatever the
        // fourth holds.
        return args.size() == 4 && checkArgs(args, 3);
    }

    private Object getRate(List<Object> args, Conn conn) {
        Object result = null;
        // Forms are (from, to) for today, (from, to, date), or (amount1, curr1, amount2, curr2) to
        // derive a rate from two amounts; other counts, or any empty argument, give null.
        if (checkArgs(args)) {
            if (args.size() == 2) {
                result = getRate((String) args.get(0), (String) args.get(1), DateUtils.javaToday(), conn);
            } else if (args.size() == 3) {
                result = getRate((String) args.get(0), (String) args.get(1), (Date) args.get(2), conn);
            } else if (args.size() == 4) {
                result = getRate((BigDecimal) args.get(0), (String) args.get(1),
                        (BigDecimal) args.get(2), (String) args.get(3));
            }
        }
        return result;
    }

    public BigDecimal getRate(DecimalAmount curr1, DecimalAmount curr2) {
        return getRate(curr1.amount, curr1.curr.code, curr2.amount, curr2.curr.code);
    }

    /**
     * Рассчитывает курс между двумя валютами, от которых задана сумма.
     * Порядок деления сумм зависит от соотношения весов валют.
     */
    public BigDecimal getRate(BigDecimal amount1, String curr1, BigDecimal amount2, String curr2) {
        BigDecimal result = null;
        if (curr1 == null || curr2 == null || amount1 == null || amount2 == null)
            return result;

        if (curr1.equals(curr2)) {
            result = BigDecimal.ONE;
        } else {
            int f_worth = getWorth(curr1);
            int t_worth = getWorth(curr2);
            CurrencyRateProvider.checkWorths(f_worth, t_worth);

            // Example: 100 of curr1 against 250 of curr2 gives 250/100 = 2.5 when curr1 has the
            // lower worth, otherwise 100/250 = 0.4.
            boolean operationDivision = f_worth < t_worth;
            if (operationDivision) {
                // A zero divisor leaves the result null.
                if (amount1.compareTo(BigDecimal.ZERO) != 0)
                    result = amount2.divide(amount1, Processor.MC);
            } else {
                if (amount2.compareTo(BigDecimal.ZERO) != 0)
                    result = amount1.divide(amount2, Processor.MC);
            }
        }

        return result;
    }

    /**
     * @return main_currency
     */
    public static String getCU() {
        // Read from the configuration on every call, not cached.
        return Configuration.self().getString("main_currency.name");
    }

    public BigDecimal exchange(BigDecimal amount, int fromCode, int toCode, Conn conn) {
        return exchange(amount, fromCode, toCode, DateUtils.javaToday(), conn);
    }

    public BigDecimal exchange(BigDecimal amount, int fromCode, int toCode, Date date, Conn conn) {
        // Ids are resolved to codes first; an id missing from the currencies table gives a null
        // code.
        String c_from = getCurrCode(fromCode, conn);
        String c_to = getCurrCode(toCode, conn);
        return exchange(amount, c_from, c_to, date, conn);
    }

    private String getCurrCode(int id, Conn conn) {
        // A miss reloads the whole table, so an unknown id queries the database on every call.
        if (currCodes == null || !currCodes.containsKey(id)) {
            try {
                OldSQLSelectBuilder builder = new OldSQLSelectBuilder("currencies", conn);
                builder.select("id");
                builder.select("name");
                currCodes = SQL.getIntToString(builder);
            } catch (SQLException e) {
                Log.write(e);
            }
        }

        // Returns null when the id is still absent after the reload.
        return currCodes.get(id);
    }

    public BigDecimal exchange(BigDecimal amount, int fromCode, int toCode, BigDecimal rate,
                               Conn conn) {
        String c_from = getCurrCode(fromCode, conn);
        String c_to = getCurrCode(toCode, conn);
        return exchange(amount, c_from, c_to, rate);
    }

    public static int getWorth(String code) {
        // Both the conversion and the rate derivation compare these values to choose the
        // operation.
        return CurrencyRateProvider.getWorth(code);
    }

}
