package common.swing.component.field;

import com.jidesoft.swing.DefaultOverlayable;

import common.date.OptTime;
import common.swing.util.Colors;
import common.swing.util.Swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.time.DateTimeException;
import java.time.LocalTime;
import java.util.Optional;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Field for a time of day as "HH:mm". Only digits and a colon can be typed; on leaving the field
 * short forms such as "9", "930" or "9:30" are completed to "09:30". Text that is no valid time is
 * shown in red.
 */
public class TimeField extends JTextField {
  private static final String HINT = "чч:мм";

  public TimeField() {
    super(new PlainDocument() {
      @Override
      public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str != null && str.matches("[\\d:]*") && getLength() + str.length() <= 5)
          super.insertString(offs, str, a);
      }
    }, "", 0);
    Swing.setWidth(this, 50);
    Swing.installChangeListener(this, text -> fireValueChanged());
    addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        complete();
      }
    });
  }

  private void complete() {
    String digits = getText().trim().replace(":", "");
    String completed;
    if (digits.length() <= 2)
      completed = digits.isEmpty() ? "" : pad(digits) + ":00";
    else
      completed = pad(digits.substring(0, digits.length() - 2)) + ":" + digits.substring(digits.length() - 2);
    if (!completed.equals(getText()) && parse(completed).isPresent())
      setText(completed);
  }

  private static String pad(String hours) {
    return hours.length() == 1 ? "0" + hours : hours;
  }

  private static Optional<LocalTime> parse(String text) {
    if (!text.matches("\\d{2}:\\d{2}"))
      return Optional.empty();
    try {
      return Optional.of(LocalTime.of(Integer.parseInt(text.substring(0, 2)), Integer.parseInt(text.substring(3))));
    } catch (DateTimeException e) {
      return Optional.empty();
    }
  }

  /**
   * Called on every change of the text; marks text that is neither empty nor a valid time red.
   */
  protected void fireValueChanged() {
    setForeground(isClear() || isCorrect() ? UIManager.getColor("TextField.foreground") : Colors.RED);
  }

  public Optional<LocalTime> getLocalTime() {
    return parse(getText().trim());
  }

  public OptTime getOptTime() {
    return OptTime.of(getLocalTime());
  }

  public void setTime(String time) {
    setText(time == null ? "" : time);
  }

  public void setTime(OptTime time) {
    setText(time.toString());
  }

  public boolean isCorrect() {
    return getLocalTime().isPresent();
  }

  public boolean isClear() {
    return getText().trim().isEmpty();
  }

  public void clear() {
    setText("");
  }

  /**
   * Wraps the field in an overlay showing the expected format while the text is empty.
   */
  public DefaultOverlayable withHint() {
    return Swing.hintAtLeft(this, HINT, isClear());
  }
}
