/*
 * States of ParameterParser's scanner: reading a name, inside a quoted value, or between tokens.
 */
package report.output.util;

enum State {
	Parameter, ValueInDoubleQoute, ValueInSingleQuote, Empty;
}
