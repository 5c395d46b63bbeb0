package document;

import com.jgoodies.forms.layout.CellConstraints;

import javax.swing.JPanel;

/**
 * Base for form builders; subclasses share one CellConstraints instance when laying out cells.
 */
public abstract class AbstractFormBuilder {

    protected CellConstraints cc = new CellConstraints();

    /**
     * Builds and returns form's {@link JPanel}.
     *
     * @return      built panel
     */
    public abstract JPanel build();
}
