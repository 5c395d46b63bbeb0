/*
 * Holds one print-menu entry: its template path, its label, and a document title template whose
 * non-empty value makes useDocSign true.
 */
package order.output;

public class OrderPrintItem {

	public final String templatePath;
	public final String label;
	public final String docTitleTemplate;

	public OrderPrintItem(String templatePath, String label) {
		this(templatePath, label, "");
	}

	public OrderPrintItem(String templatePath, String label, String docTitleTemplate) {
		this.templatePath = templatePath;
		this.label = label;
		this.docTitleTemplate = docTitleTemplate;
	}

	public boolean useDocSign() {
		return !docTitleTemplate.isEmpty();
	}

}
