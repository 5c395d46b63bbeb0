package common.swing.component.radio;

import common.swing.util.Colors;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.util.function.Consumer;

import javax.swing.JRadioButton;

/**
 * Radio button carrying an item; its text is the item's toString unless set otherwise.
 */
public class MyRadioButton<T> extends JRadioButton {

  private T item;

  public MyRadioButton(String text, T item) {
    super(text);
    this.item = item;
  }

  public static <T> MyRadioButton<T> create(T item) {
    return new MyRadioButton<>(item.toString(), item);
  }

  public static MyRadioButton<String> create(String text, Runnable onSelect) {
    return create(text).onSelect(onSelect);
  }

  public T item() {
    return item;
  }

  public void setItem(T item) {
    this.item = item;
  }

  public MyRadioButton<T> select() {
    setSelected(true);
    return this;
  }

  /**
   * Runs each time the button becomes selected.
   */
  public MyRadioButton<T> onSelect(Runnable runnable) {
    addItemListener(e -> {
      if (e.getStateChange() == ItemEvent.SELECTED)
        runnable.run();
    });
    return this;
  }

  public MyRadioButton<T> onSelect(Consumer<T> consumer) {
    return onSelect(() -> consumer.accept(item));
  }

  /**
   * Shows the text followed by the count in the given color, e.g. "Today 5".
   */
  public void setTextWithCount(String text, int count, Color countColor) {
    setText(String.format("<html>%s <font color=#%s>%d</font></html>", text, Colors.toHex(countColor), count));
  }
}
