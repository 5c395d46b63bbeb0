/*
 * Evaluates the report functions percent, year, half_year, quarter, month and day: the caller
 * checks a name with calculates and then passes the evaluated arguments to calculate. The date
 * functions wrap their first argument in a Period of the matching granularity, and percent formats
 * a ratio of two integers as a whole-number percentage.
 */
package report.calc;

import bl.calc.FunctionCalculator;
import bl.calc.Processor;
import bl.calc.tokens.FunctionToken;

import common.db.Conn;

import java.util.List;

import report.model.Datasource;
import report.model.type.Period;

public class FunctionProvider implements FunctionCalculator {

    /**
     * Names reported by calculates; the match is exact and case-sensitive.
     */
    String[] functions = {"count", "percent", "year", "half_year", "quarter", "month", "day"};


    public boolean calculates(String function) {
        boolean calc = false;
        for (String f : functions) {
            if (f.equals(function)) {
                calc = true;
                break;
            }
        }
        return calc;
    }

    /**
     * Dispatches on the token name; any other name yields null. The date functions read only the
     * first argument, so an empty list throws IndexOutOfBoundsException.
     */
    public Object calculate(FunctionToken token, List<Object> arg, Datasource ds, Conn c) {
        String fn = token.getName();

        if ("percent".equals(fn)) {
            Processor.extractVarValues(arg);
            return percent(arg);
        } else if ("year".equals(fn)) {
            return year(arg.get(0));
        } else if ("half_year".equals(fn)) {
            return halfYear(arg.get(0));
        } else if ("quarter".equals(fn)) {
            return quarter(arg.get(0));
        } else if ("month".equals(fn)) {
            return month(arg.get(0));
        } else if ("day".equals(fn)) {
            return day(arg.get(0));
        }

        return null;
    }

    private Object day(Object date) {
        return Period.create(Period.Type.DAY, date);
    }

    private Object year(Object date) {
        return Period.create(Period.Type.YEAR, date);
    }

    private Object halfYear(Object date) {
        return Period.create(Period.Type.HALF_YEAR, date);
    }

    private Object quarter(Object date) {
        return Period.create(Period.Type.QUARTER, date);
    }

    private Object month(Object date) {
        return Period.create(Period.Type.MONTH, date);
    }

    private String percent(List<Object> arg) {
        String s = null;
        // Anything but exactly two Integer arguments yields null.
        if (arg.size() == 2 && arg.get(0) instanceof Integer && arg.get(1) instanceof Integer) {
            s = percent((Integer) arg.get(0), (Integer) arg.get(1));
        }

        return s;
    }


    private String percent(int a, int b) {
        if (a < 0 || b < 0) return "";
        if (b == 0) return "0%";
        // Rounds to the nearest whole percent: 1 of 3 is 33.33, giving "33%", and 2 of 3 gives
        // "67%".
        return Math.round(((double) a / b) * 100) + "%";
    }
}
