package common.swing.component.radio;

import javax.swing.JRadioButton;

/**
 * Radio button standing for one state value of a {@link MyButtonGroup}.
 */
public class MyStateRadioButton<T> extends JRadioButton {

  private final T state;

  public MyStateRadioButton(String text, T state) {
    super(text);
    this.state = state;
  }

  /**
   * The text is the state's toString.
   */
  public static <T> MyStateRadioButton<T> create(T state) {
    return new MyStateRadioButton<>(state.toString(), state);
  }

  public T getState() {
    return state;
  }
}
