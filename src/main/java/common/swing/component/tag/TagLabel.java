/*
 * Shows a tag as an opaque text label with 6 pixels of padding on the left and right. Its
 * background is drawn as a rounded rectangle unless square() has been called. When built from a
 * Tag, a colour string that does not decode falls back to black text or Colors.SELECTION_COLOR,
 * and clicks run the given handler.
 */
package common.swing.component.tag;

import common.swing.component.MyStyledLabel;
import common.swing.util.Colors;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.BorderFactory;

public class TagLabel extends MyStyledLabel {

    private boolean square;

    public TagLabel(Tag model, Runnable clickHandler) {
        this(model.label,
            Colors.decode(model.foreground).orElse(Color.black),
            Colors.decode(model.background).orElse(Colors.SELECTION_COLOR));
        onClick(clickHandler);
    }

    public TagLabel(String tag, Color foreground, Color background) {
        setOpaque(true);
        setText(tag);
        setForeground(foreground);
        setBackground(background);
        setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 6));
    }

    public void square() {
        this.square = true;
    }

    /**
     * Calls the UI delegate's paint directly, not super.paintComponent, so the default rectangular
     * opaque fill is skipped and only the fill drawn here shows behind the text. Drawing goes to a
     * copy of g that is disposed in finally, so the colour set here never reaches the caller's
     * Graphics. square() only sets the flag, so its effect appears on the next repaint.
     */
    @Override protected void paintComponent(Graphics g) {
        if (ui != null) {
            Graphics scratchGraphics = (g == null) ? null : g.create();
            if (scratchGraphics != null) {
                try {
                    if (isOpaque()) {
                        scratchGraphics.setColor(getBackground());
                        if (square)
                            scratchGraphics.fillRect(0, 0, getWidth(), getHeight());
                        else
                            scratchGraphics.fillRoundRect(0, 0, getWidth(), getHeight(), 3, 3);
                    }
                    ui.paint(scratchGraphics, this);
                }
                finally {
                    scratchGraphics.dispose();
                }
            }
        }
    }
}
