/*
 * Plain enumeration of three function classes with no attached data.
 */
package beans.expr;

public enum FunctionClass {
	STAT, ROW_COUNT, COLUMN_COUNT
}
