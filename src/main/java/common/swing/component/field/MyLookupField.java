package common.swing.component.field;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.jidesoft.swing.DefaultOverlayable;

import common.base.HasId;
import common.swing.util.Swing;

import java.util.List;

import javax.swing.JTextField;

/**
 * Read-only field showing the objects selected in it, separated by commas.
 */
public class MyLookupField<T extends HasId> extends JTextField implements HasHint {
  private List<T> selected = ImmutableList.of();

  public MyLookupField() {
    setEditable(false);
  }

  public static <T extends HasId> MyLookupField<T> create() {
    return new MyLookupField<>();
  }

  public void select(List<T> items) {
    selected = ImmutableList.copyOf(items);
    setText(Joiner.on(", ").join(selected));
  }

  public List<T> multiSelected() {
    return selected;
  }

  /**
   * Wraps the field in an overlay showing the hint at its left edge while nothing is selected.
   */
  @Override
  public DefaultOverlayable withHint(String hint) {
    return Swing.hintAtLeft(this, hint, getText().isEmpty());
  }
}
