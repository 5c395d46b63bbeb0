package common.beans;

import javax.swing.JComponent;

/**
 * Pairs a component with the text to report for it. toString returns that text.
 */
public class InvalidField {
    /**
     * The invalid field.
     */
    public final JComponent field;
    /**
     * The field label or the error message.
     */
    public final String label;
    
    public InvalidField(JComponent field, String label) {
        this.field = field;
        this.label = label;
    }
    
    @Override
    public String toString() {return label;}
}
