package common.swing.component.field.date;

import com.jidesoft.swing.JideButton;

import common.base.dict.Dict;
import common.swing.component.CalendarPopup;
import common.swing.util.Swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Optional;

/**
 * Flat button showing a date, or a placeholder when there is none, for use inside rows of other
 * controls. A click opens a calendar, a right click offers to clear the date.
 */
public class InlineDateField extends JideButton {
  private static final String PLACEHOLDER = "дд.мм.гг";
  private Date date;

  public InlineDateField() {
    setText(PLACEHOLDER);
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (!isEnabled())
          return;
        if (e.getButton() == MouseEvent.BUTTON3)
          Swing.showMenu(Swing.popupMenu(Swing.menuItem(Dict.getBase().get("clear"), () -> setDate(null))), e);
        else
          showCalendar();
      }
    });
  }

  private void showCalendar() {
    CalendarPopup popup = new CalendarPopup(this).setDate(date);
    popup.addDateChangeListener(m -> setDate(m.getDate()));
    popup.show(this, 0, getHeight());
  }

  public Date getDate() {
    return date;
  }

  /**
   * Fires a "value" property change when the date differs from the current one.
   */
  public void setDate(Date date) {
    Date old = this.date;
    this.date = date;
    setText(date == null ? PLACEHOLDER : new SimpleDateFormat("dd.MM.yy").format(date));
    firePropertyChange("value", old, date);
  }

  public Optional<LocalDate> getLocalDate() {
    return Optional.ofNullable(date).map(d -> d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
  }

  public void setLocalDate(LocalDate date) {
    setDate(Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()));
  }

  public void addValueChangeListener(PropertyChangeListener listener) {
    addPropertyChangeListener("value", listener);
  }
}
