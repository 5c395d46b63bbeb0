/*
 * Holds a display label and a parameter list, both set at construction.
 */
package beans;

import java.util.List;

public class Hyperlink {

	private String label;
	private List<Object> params;

	public Hyperlink(String label, List<Object> params) {
		this.label = label;
		this.params = params;
	}

	public String getLabel() {
		return label;
	}

	public List<Object> getParams() {
		return params;
	}
}
