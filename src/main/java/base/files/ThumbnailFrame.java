/*
 * A JavaFX group holding a single rounded, unfilled, dashed outline drawn in FilePanel's
 * background colour, sized 205 x 292.
 */
package base.files;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.shape.Rectangle;

public class ThumbnailFrame extends Group {

  public ThumbnailFrame() {
    Rectangle frame = new Rectangle(frameWidth(5), frameHeight(5));
    frame.setArcWidth(10);
    frame.setArcHeight(10);
    frame.setFill(null);
    frame.setStroke(FilePanel.BACKGROUND);
    frame.getStrokeDashArray().addAll(10.0, 10.0);
    frame.setStrokeWidth(5);
    getChildren().addAll(new Node[]{frame});
  }

  /**
   * The outline size is 210 x 297 minus the gap; for example, a gap of 5 gives 205.
   */
  public static int frameWidth(int gap) {
    return 210 - gap;
  }

  public static int frameHeight(int gap) {
    return 297 - gap;
  }
}
