/*
 * Wraps a single label string, given at construction, for an argument.
 */
package beans.expr;

public class Arg {

	private String label;

	public Arg(String label) {
		this.label = label;
	}
}
