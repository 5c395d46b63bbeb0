/*
 * Package-private enumeration of three states: Parameter, Value and Empty.
 */
package report.output;

enum State {
	Parameter, Value, Empty;
}
