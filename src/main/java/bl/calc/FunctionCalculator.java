/*
 * Evaluator for named functions: calculates reports whether a name is supported, calculate
 * computes a call from its argument values.
 */
package bl.calc;

import bl.calc.tokens.FunctionToken;

import common.db.Conn;

import java.util.List;

import report.model.Datasource;

public interface FunctionCalculator {
    boolean calculates(String functionName);
    Object calculate(FunctionToken functionToken, List<Object> args, Datasource datasource, Conn c);
}
