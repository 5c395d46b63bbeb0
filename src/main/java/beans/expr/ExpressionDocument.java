/*
 * Styled Swing text document subtype that adds no behaviour of its own.
 */
package beans.expr;

import javax.swing.text.DefaultStyledDocument;

public class ExpressionDocument extends DefaultStyledDocument {
}
