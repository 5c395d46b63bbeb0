/*
 * An attached file with an optional preview image.
 */
package base.files.model;

import java.util.Optional;

import javafx.scene.image.Image;

public class ThumbnailedFile {

  public final AttachedFile file;
  public final Optional<Image> thumbnail;

  public ThumbnailedFile(AttachedFile file, Optional<Image> thumbnail) {
    this.file = file;
    this.thumbnail = thumbnail;
  }

  /**
   * Creates the pair with an empty thumbnail.
   */
  public ThumbnailedFile(AttachedFile file) {
    this(file, Optional.empty());
  }
}
