package common.swing.util;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Grid of colour squares: the palette colours in the first row and light tints of them in the
 * second. A click passes the square's colour to the handler.
 */
public class ColorSwatch extends JPanel {
    private static final int SQUARE_SIZE = 14;

    public ColorSwatch(Consumer<Color> onSelect) {
        super(new GridLayout(2, ColorPalette.size(), 2, 2));
        setOpaque(false);
        for (ColorPalette c : ColorPalette.values()) {
            add(square(c.color, onSelect));
        }
        for (ColorPalette c : ColorPalette.values()) {
            add(square(tint(c.color), onSelect));
        }
    }

    /**
     * Three quarters white, so the tint stays readable as a background under black text.
     */
    private static Color tint(Color c) {
        return new Color((c.getRed() + 3 * 255) / 4, (c.getGreen() + 3 * 255) / 4, (c.getBlue() + 3 * 255) / 4);
    }

    private JLabel square(Color color, Consumer<Color> onSelect) {
        JLabel square = new JLabel();
        square.setOpaque(true);
        square.setBackground(color);
        square.setPreferredSize(new Dimension(SQUARE_SIZE, SQUARE_SIZE));
        square.setBorder(BorderFactory.createLineBorder(Colors.GRAY));
        square.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return Swing.onClick(square, () -> onSelect.accept(color));
    }
}
