/*
 * Ten fixed opaque colors, each enum constant holding one java.awt.Color in its public color
 * field; size() reports how many constants exist.
 */
package common.swing.util;

import java.awt.Color;

/**
 * Fixed palette of ten distinct colors.
 */
public enum ColorPalette {

  C1(new Color(31, 119, 180)),
  C2(new Color(255, 127, 14)),
  C3(new Color(44, 160, 44)),
  C4(new Color(214, 39, 40)),
  C5(new Color(148, 103, 189)),
  C6(new Color(140, 86, 75)),
  C7(new Color(227, 119, 194)),
  C8(new Color(127, 127, 127)),
  C9(new Color(188, 189, 34)),
  C10(new Color(23, 190, 207));

  public final Color color;

  ColorPalette(Color color) {
    this.color = color;
  }

  public static int size() {
    return values().length;
  }
}
