/*
 * Holds shared AWT color constants and static helpers that work on colors. Colors can be written
 * as hex text and read back with decode, scaled darker or brighter channel by channel, or turned
 * into JavaFX colors. pickUpForeground picks black or white text for a given background. The
 * helpers share no state and can be called in any order.
 */
package common.swing.util;

import java.awt.Color;
import java.util.Optional;

/**
 * Colors.
 * Includes {@link java.awt.Color} constants; {@link javafx.scene.paint.Color} conversion.
 *
 */
public class Colors {

  public static final Color GREEN = new Color(34, 221, 34);
  public static final Color DARK_GREEN = new Color(10, 150, 10);
  public static final Color RED = new Color(206, 10, 89);
  public static final Color OLIVE = new Color(215, 207, 80);
  public static final Color SOFT_BLACK = new Color(96, 90, 96);
  public static final Color MILD_GREEN = new Color(0, 200, 0);
  public static final Color MILD_BLUE = new Color(0, 0, 210);
  public static final Color MILD_BLUE_DARKER = MILD_BLUE.darker();
  public static final Color PALE_RED_DARKER = new Color(0xFF, 0xCC, 0xCC);
  public static final Color PALE_GREEN_DARKER = new Color(167, 221, 167);
  public static final Color GRAY = new Color(180, 180, 180);
  public static final Color GRAY_HINT = new Color(150, 150, 150);
  public static final Color GRAY_DARKER = new Color(125, 125, 125);
  public static final Color PALE_GRAY_DARKER = new Color(0xE1, 0xE1, 0xE1);
  public static final Color OLIVE_DARKER = OLIVE.darker();
  public static final Color ORANGE_DARKER = Color.ORANGE.darker();
  public static final Color PALE_GRAY = new Color(245, 245, 245);
  public static final Color MILD_PALE_GRAY = new Color(0xEA, 0xEA, 0xEA);
  public static final Color PALE_RED = new Color(255, 201, 201);
  public static final Color PALE_YELLOW = new Color(255, 255, 224);
  public static final Color LIGHT_BACKGROUND = new Color(248, 247, 234);
  public static final Color PASTEL_GRAY = new Color(200, 200, 200);
  public static final Color PASTEL_GREEN = new Color(244, 255, 244);
  public static final Color PALE_GREEN = new Color(224, 255, 224);
  public static final Color PALE_OLIVE = new Color(0xEF, 0xE7, 0x51);
  public static final Color PALE_BLUE = new Color(0xDE, 0xF2, 0xFE);
  public static final Color RICH_GREEN = new Color(0x56, 0xEB, 0xBB);
  public static final Color RICH_RED = new Color(0xF2, 0xA4, 0xB9);
  public static final Color RICH_BLUE = new Color(0x26, 0x91, 0xF5);
  public static final Color SELECTION_COLOR = new Color(0xFF, 0xF6, 0xC7);

  public static String toHex(Color color) {
    // force a full alpha byte so the hex string always has 8 digits
    String hex = Integer.toHexString(color.getRGB() | 0xff000000);
    // For Color(31, 119, 180) the masked value prints as "ff1f77b4", and cutting the first two
    // characters leaves "1f77b4".
    return hex.substring(2, hex.length()); // omit alpha
  }

  /**
   * Convert a color to an alpha-hex string.
   */
  public static String toHexWithAlpha(Color color) {
    String hexWithoutAlpha = toHex(color);
    int alpha = color.getAlpha();
    // Alpha goes first, as two lowercase digits: alpha 128 on that color gives "#801f77b4", the
    // 8-digit form decode reads.
    return "#" + String.format("%02x", alpha) + hexWithoutAlpha;
  }

  /**
   * Each channel is multiplied by alpha and cut to an int, so alpha 0.7 turns 200 into 140; the
   * result is opaque whatever the input's alpha.
   */
  public static Color darker(Color color, double alpha) {
    return new Color(
      Math.max((int) (color.getRed() * alpha), 0),
      Math.max((int) (color.getGreen() * alpha), 0),
      Math.max((int) (color.getBlue() * alpha), 0));
  }

  public static Color brighter(Color color, double alpha) {
    int r = color.getRed();
    int g = color.getGreen();
    int b = color.getBlue();
    // Smallest channel value that still grows when divided by alpha: alpha 0.7 gives 1/0.3 = 3.33,
    // cut to 3.
    int floor = (int) (1 / (1 - alpha));
    if (r == 0 && g == 0 && b == 0) {
      // Pure black would stay black after division, so it becomes a dark gray of floor on every
      // channel instead.
      return new Color(floor, floor, floor);
    }
    // Nonzero channels below floor are raised to it, because a channel of 1 divided by 0.7 is
    // 1.43, cut back to 1, and would never grow; zero channels stay zero.
    if (r > 0 && r < floor) r = floor;
    if (g > 0 && g < floor) g = floor;
    if (b > 0 && b < floor) b = floor;
    // Division by alpha brightens and the result is capped at 255: with alpha 0.7, 3 becomes 4 and
    // 200 becomes 285, capped to 255.
    return new Color(
      Math.min((int) (r / alpha), 255),
      Math.min((int) (g / alpha), 255),
      Math.min((int) (b / alpha), 255));
  }

  public static javafx.scene.paint.Color toFxColor(Color color) {
    // Only red, green and blue are copied, so the JavaFX color is always opaque.
    return javafx.scene.paint.Color.rgb(color.getRed(), color.getGreen(), color.getBlue());
  }

  public static java.awt.Color pickUpForeground(java.awt.Color background) {
    // Weighted sum of the channels: white scores 255 and gets black text, while RED (206, 10, 89)
    // scores about 77.6 and gets white text.
    double luminance = background.getRed() * 0.299 + background.getGreen() * 0.587 + background.getBlue() * 0.114;
    if (luminance > 186.0) {
      return Color.BLACK;
    }
    return Color.WHITE;
  }

  /**
   * Returns an AWT color from its HTML hex string format, if it can be parsed. The string can have or not
   * the starting '#'. If there are only 6 digits, they represent the color. If there are 8 digits,
   * the first two are the alpha part.
   */
  public static Optional<Color> decode(final String hex) {
    final String safe = hex.startsWith("#") ? hex.substring(1) : hex;

    // Only lowercase hex matches, and a 7-digit string passes this check but matches neither
    // length below, so it returns empty.
    if (safe.matches("[0-9a-f]{6,8}")) {

      if (safe.length() == 6) {
        int code = Integer.parseInt(safe, 16);
        // "1f77b4" parses to 0x1f77b4, and masking and shifting give red 31, green 119, blue 180.
        return Optional.of(new Color((code & 0xff0000) >> 16, (code & 0xff00) >> 8, (code & 0xff)));
      }
      else if (safe.length() == 8) {
        try {
          String alphaPart = safe.substring(0, 2);
          int code = Integer.parseInt(safe.substring(2, 8), 16);
          int r = (code & 0xff0000) >> 16;
          int g = (code & 0xff00) >> 8;
          int b = code & 0xff;
          // The leading pair is the alpha, so "801f77b4" gives alpha 128 with the same red, green
          // and blue.
          int a = Integer.valueOf(alphaPart, 16);
          return Optional.of(new Color(r, g, b, a));
        }
        catch (NumberFormatException e) {
          return Optional.empty();
        }
      }
    }

    return Optional.empty();
  }
}
