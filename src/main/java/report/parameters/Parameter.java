/*
 * Base type for report parameters, each exposing its value through getValue.
 */
package report.parameters;

public abstract class Parameter {

	public abstract Object getValue();

}
