/*
 * Previews a sample text label in a chosen foreground and background, with two ColorSwatch pickers
 * below it. A pick in either swatch is passed to the caller's ColorSelectionHandler and then
 * applied to the sample. An underlined gray label restores the default colors. update() lets the
 * caller set the text and colors without notifying the handler.
 */
package common.swing.util;

import static common.base.dict.Dict.$;
import static common.swing.component.MyLabel.label;

import common.swing.component.tag.TagLabel;
import common.swing.form.FormBuilder;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows a sample text with the picked foreground and background colors, falling back to
 * default colors when none is given.
 */
public class ColorPanel extends JPanel {

  /**
   * Receives the colors picked in the swatches; backgroundSelected is also called when the
   * defaults are restored.
   */
  public interface ColorSelectionHandler {

    void foregroundSelected(Color fg);

    void backgroundSelected(Color bg);
  }

  private final Color defaultForeground = Color.BLACK;

  private final ColorSelectionHandler selectionHandler;
  private final ColorSwatch foregroundSwatch;
  private final ColorSwatch backgroundSwatch;
  private final Color defaultBackground;
  private final TagLabel sample;

  /**
   * defaultBackground is the starting background and the fallback for reset and update; the
   * default foreground is always black.
   */
  public ColorPanel(ColorSelectionHandler selectionHandler, Color defaultBackground) {
    this.selectionHandler = selectionHandler;
    this.defaultBackground = defaultBackground;

    sample = new TagLabel($("sampleText"), defaultForeground, defaultBackground);
    sample.square();
    Swing.changeFontSize(sample, 2);

    // Each swatch callback notifies the handler first and then recolors the sample, so the preview
    // matches what was reported.
    foregroundSwatch = new ColorSwatch(fg -> {
      selectionHandler.foregroundSelected(fg);
      sample.setForeground(fg);
    });
    backgroundSwatch = new ColorSwatch(bg -> {
      selectionHandler.backgroundSelected(bg);
      sample.setBackground(bg);
    });

    // Runs last because the layout places the sample and both swatches, so all three must already
    // exist.
    build();
  }

  private void build() {
    // Two columns of preferred width with a form gap between them; the first row spans both
    // columns.
    FormBuilder builder = new FormBuilder("fill:pref, $fgap, fill:pref");
    builder.setPanel(this);
    builder.setRowSpec("top:pref");
    // Sample, glue and reset link share one row across both columns.
    builder.compositeFieldSpan(2, sample, FormBuilder.GLUE, resetButton());
    builder.gapRow();

    // Background label and swatch fill the first column; nextColumn moves the foreground pair into
    // the second.
    builder.field(label($("backgroundColor")));
    builder.setRowGap("2px");
    builder.panel(backgroundSwatch, 1, 1);
    builder.nextColumn();

    builder.field(label($("foregroundColor")));
    builder.setRowGap("2px");
    builder.panel(foregroundSwatch, 1, 1);

    builder.build();
  }

  private JComponent resetButton() {
    // The unclosed html prefix lets Swing render the text underlined, like a link.
    JLabel label = label("<html><u>" + $("defaultColors")).grayed();
    label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    label.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        reset();
      }
    });
    return label;
  }

  /**
   * Only the background change is reported to the handler; the foreground is reset on the sample
   * alone.
   */
  private void reset() {
    sample.setForeground(defaultForeground);
    sample.setBackground(defaultBackground);
    selectionHandler.backgroundSelected(defaultBackground);
  }

  /**
   * An empty Optional falls back to the panel default, and nothing here calls the handler.
   */
  public void update(String sampleText, Optional<Color> fgColor, Optional<Color> bgColor) {
    sample.setText(sampleText);
    sample.setForeground(fgColor.orElse(defaultForeground));
    sample.setBackground(bgColor.orElse(defaultBackground));
  }
}
