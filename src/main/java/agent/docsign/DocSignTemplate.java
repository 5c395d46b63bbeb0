package agent.docsign;

/**
 * An order print template usable for signing; titleTemplate is the expression that gives the
 * document title from the order datasource.
 */
public class DocSignTemplate {
    public final String titleTemplate;
    public final String templatePath;

    public DocSignTemplate(String titleTemplate, String templatePath) {
        this.titleTemplate = titleTemplate;
        this.templatePath = templatePath;
    }
}
