/*
 * Callback that receives the current expression text each time an ExpressionPane reports a change.
 */
package beans.expr;

public interface ExpressionChangeListener {

	void expressionChanged(String expression);
}
