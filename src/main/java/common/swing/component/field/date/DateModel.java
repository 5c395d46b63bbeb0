package common.swing.component.field.date;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The date chosen in a calendar; null means no date.
 */
public class DateModel {
  private Date date;
  private final List<DateChangeListener> listeners = new CopyOnWriteArrayList<>();

  public Date getDate() {
    return date;
  }

  /**
   * Notifies the listeners on every call, also when the date is the same, so picking the current
   * day in a calendar still counts as a choice.
   */
  public void setDate(Date date) {
    this.date = date;
    for (DateChangeListener l : listeners)
      l.dateChanged(this);
  }

  public void addDateChangeListener(DateChangeListener listener) {
    listeners.add(listener);
  }
}
