package base.reporting;

/**
 * A print menu entry: its title and the value (template path) handed to the print action. A title
 * or value of "-" stands for a separator.
 */
public class PrintItem {
    private final String title;
    private final String value;

    public PrintItem(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public String title() {
        return title;
    }

    public String value() {
        return value;
    }
}
