/*
 * Immutable tag value with a label and foreground and background colour strings, empty when not
 * given. Equality and hash cover all three fields. toString shows only the label, so two tags with
 * the same text but different colours print alike yet are not equal.
 */
package common.swing.component.tag;

import java.util.Objects;

/**
 * A tag: its text and optional hex colors ("" when not set).
 */
public class Tag {

  public final String label;
  public final String foreground;
  public final String background;

  public Tag(String label) {
    this(label, "", "");
  }

  public Tag(String label, String foreground, String background) {
    this.label = label;
    this.foreground = foreground;
    this.background = background;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof Tag))
      return false;
    Tag tag = (Tag) o;
    return label.equals(tag.label) && foreground.equals(tag.foreground) && background.equals(tag.background);
  }

  @Override
  public int hashCode() {
    return Objects.hash(label, foreground, background);
  }

  @Override
  public String toString() {
    return label;
  }
}
