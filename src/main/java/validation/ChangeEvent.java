package validation;

import java.util.EventObject;

/**
 * Value change of an input control; the source is the control.
 */
public class ChangeEvent extends EventObject {

  private final boolean typedPattern;

  public ChangeEvent(Object source) {
    this(source, false);
  }

  /**
   * @param typedPattern the change comes from a search pattern typed into the control
   */
  public ChangeEvent(Object source, boolean typedPattern) {
    super(source);
    this.typedPattern = typedPattern;
  }

  public boolean isTypedPattern() {
    return typedPattern;
  }
}
