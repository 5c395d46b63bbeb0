/*
 * Immutable pair of a template reference and a document title.
 */
package agent.docsign;

public class SelectedDocument {
    public final String template;
    public final String title;

    public SelectedDocument(String template, String title)
    {
        this.template = template;
        this.title = title;
    }
}
