/*
 * Flat button showing a date as day and month. Left click opens a calendar popup and right click
 * offers a clear item. Both end in setValue, which updates the text and calls the current change
 * handler.
 */
package common.swing.component;

import com.jidesoft.swing.JideButton;

import common.base.dict.Dict;
import common.date.OptDate;
import common.swing.util.Swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.JMenuItem;

/**
 * Кнопка, предназначенная для работы с датами, есть как событие изменения значения.
 */
public class FlatDateButton extends JideButton {
  
  /** Слушатель события изменения значения. */
  private Consumer<OptDate> changeHandler;
  
  private CalendarPopup calendarPopup;
  private OptDate value = OptDate.noDate();
  
  
  public static FlatDateButton create() {
    return new FlatDateButton(d -> {});
  }
  
  public FlatDateButton(Consumer<OptDate> changeHandler) {
    this.changeHandler = changeHandler;
    addMouseListener(new MouseAdapter() {
      @Override public void mouseClicked(MouseEvent e) {
        // Any button other than the right one opens the calendar.
        if (e.getButton() == MouseEvent.BUTTON3) {
          JMenuItem clear = Swing.menuItem(Dict.getBase().get("clear"), () -> setValue(OptDate.noDate()));
          Swing.showMenu(Swing.popupMenu(clear), e);
        } else {
          showCalendarPopup();
        }
      }
    });
  }
  
  public FlatDateButton onChange(Consumer<OptDate> changeHandler) {
    this.changeHandler = changeHandler;
    return this;
  }
  
  private void showCalendarPopup() {
    // Created once on first open and seeded with the value at that moment; its date changes feed
    // back through setValue.
    if (calendarPopup == null) {
      calendarPopup = new CalendarPopup(this);
      calendarPopup.setDate(value.toJavaDate());
      calendarPopup.addDateChangeListener(e -> setValue(OptDate.of(e.getDate())));
    }
    calendarPopup.show(this, 0, 21);
  }
  
  public void setValue(OptDate value) {
    this.value = value;
    String text = value.formatDDMM();
    // No date formats to an empty string, so the placeholder "дд.мм" is shown. The handler runs on
    // every call, including the clear item and repeated values.
    setText(text.isEmpty() ? "дд.мм" : text);
    changeHandler.accept(value);
  }
  
  public OptDate getValue() {
    return value;
  }
}
