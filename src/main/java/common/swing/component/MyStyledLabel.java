/*
 * Extends a styled label with fluent setters and append methods that build styled text in steps,
 * then apply it on end. The append calls share one lazily created config bound to this label;
 * applying it writes the text and drops the config, so the next append starts a new one.
 */
package common.swing.component;

import com.jidesoft.swing.StyledLabel;

import common.swing.util.Colors;
import common.swing.util.Swing;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Optional;

public class MyStyledLabel extends StyledLabel {

  private Optional<StyledLabelConfig<MyStyledLabel>> config = Optional.empty();

  public static MyStyledLabel create() {
    return new MyStyledLabel();
  }

  public MyStyledLabel onClick(Runnable run) {
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        run.run();
      }
    });
    return this;
  }

  public MyStyledLabel grayed() {
    setForeground(Colors.GRAY_DARKER);
    return this;
  }

  public MyStyledLabel foreground(Color c) {
    setForeground(c);
    return this;
  }

  public MyStyledLabel text(String text) {
    setText(text);
    return this;
  }

  public static StyledLabelConfig<MyStyledLabel> builder() {
    MyStyledLabel l = create();
    return new StyledLabelConfig<MyStyledLabel>(l);
  }

  /**
   * Reuses the pending config or creates one whose applyTo clears the field after applying, so
   * text from a finished chain is not appended again.
   */
  private StyledLabelConfig<MyStyledLabel> config() {
    return config.orElseGet(() -> {
      StyledLabelConfig<MyStyledLabel> c = new StyledLabelConfig<MyStyledLabel>(this) {
        public MyStyledLabel applyTo(MyStyledLabel l) {
          super.applyTo(l);
          config = Optional.empty();
          return l;
        }
      };
      config = Optional.of(c);
      return c;
    });
  }

  public StyledLabelConfig<MyStyledLabel> append(String text) {
    return config().append(text);
  }

  public StyledLabelConfig<MyStyledLabel> append(String text, Color color) {
    return config().append(text, color);
  }

  /**
   * With an empty def nothing is appended, text included; otherwise text is plain and def is
   * colored.
   */
  public StyledLabelConfig<MyStyledLabel> append(String text, String def, Color color) {
    return !def.isEmpty() ? config().append(text).append(def, color) : config();
  }

  /**
   * Here text is grayed and def plain, the reverse of appendGrayed(text, def).
   */
  public StyledLabelConfig<MyStyledLabel> append(String text, String def) {
    return !def.isEmpty() ? config().appendGrayed(text).append(def) : config();
  }

  public StyledLabelConfig<MyStyledLabel> appendGrayed(String text) {
    return config().appendGrayed(text);
  }

  public StyledLabelConfig<MyStyledLabel> appendGrayed(String text, String def) {
    return !def.isEmpty() ? config().append(text).appendGrayed(def) : config();
  }

  /**
   * Does nothing when no append has been made since the last apply.
   */
  public void end() {
    config.ifPresent(c -> {
      @SuppressWarnings("unused")
      MyStyledLabel l = c.applyTo(this);
    });
  }

  public MyStyledLabel fontSize(int size) {
    Swing.setFontSize(this, size);
    return this;
  }

  public MyStyledLabel hidden() {
    setVisible(false);
    return this;
  }
}
