/*
 * Contract for values that can be tested as true or false.
 */
package bl.calc;

public interface Booleanable {
	public boolean isTrue();
}
