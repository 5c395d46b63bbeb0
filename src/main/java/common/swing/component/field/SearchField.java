package common.swing.component.field;

import com.jidesoft.swing.StyledLabel;

import common.swing.component.MyIntelliHints;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.Timer;

/**
 * Search box of a catalog: shows a hint while empty, runs the search a moment after typing stops
 * (once the text is empty or has at least minInputSize characters), and passes Down and Enter to
 * the catalog.
 */
public class SearchField extends MyTextField {
  private static final int SEARCH_DELAY = 300;
  private int minInputSize = 1;

  public static SearchField create(String hint) {
    SearchField field = new SearchField();
    field.installHint(hint);
    field.width(150);
    return field;
  }

  @Override
  public SearchField width(int width) {
    super.width(width);
    return this;
  }

  public SearchField minInputSize(int size) {
    minInputSize = size;
    return this;
  }

  /**
   * onSearch runs after the text changed, onDown when Down is pressed (usually focusing the
   * table), onEnter when Enter is pressed.
   */
  public void setActions(Runnable onSearch, Runnable onDown, Runnable onEnter) {
    Timer timer = new Timer(SEARCH_DELAY, e -> {
      String text = text();
      if (text.isEmpty() || text.length() >= minInputSize)
        onSearch.run();
    });
    timer.setRepeats(false);
    onChange(text -> timer.restart());
    setKeyActions(onDown, onEnter);
  }

  public void setKeyActions(Runnable onDown, Runnable onEnter) {
    addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_DOWN)
          onDown.run();
        else if (e.getKeyCode() == KeyEvent.VK_ENTER)
          onEnter.run();
      }
    });
  }

  /**
   * Shows a hint list loaded for the typed text once it has minInputSize characters.
   */
  public <T> void attachLoaderIntelliHints(Function<String, MyIntelliHints.Result<T>> loader,
      BiConsumer<StyledLabel, T> renderer, Consumer<T> acceptor, Consumer<List<Integer>> updater) {
    MyIntelliHints<T> hints = MyIntelliHints.installLoader(this, loader, acceptor, updater);
    hints.renderer(renderer);
    hints.minSymbols(minInputSize);
  }
}
