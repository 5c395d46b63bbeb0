/*
 * Popup menu holding a month calendar bound to its own DateModel. Any date change hides the popup,
 * and outside code sets the starting date and hears changes through that same model.
 */
package common.swing.component;

import common.swing.component.field.date.DateChangeListener;
import common.swing.component.field.date.DateModel;
import common.swing.component.field.date.MonthCalendar;
import common.swing.component.field.date.WeekendHighlightRenderer;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.Date;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class CalendarPopup extends JPopupMenu {
  
  private DateModel dateModel;
  
  
  public CalendarPopup(Component invoker) {
    dateModel = new DateModel();
    setBorder(null);
    setLayout(new CardLayout());
    setInvoker(invoker);
    
    MonthCalendar calendar = new MonthCalendar(dateModel);
    calendar.setFocusable(false);
    calendar.getDaySelection().setDateRenderer(new WeekendHighlightRenderer());
    // CardLayout shows the first card added, so the calendar under "0" is what appears.
    add(calendar, "0");
    // раз в контекстном меню видим только одну панель, то нет разницы, как её назвать
    add(new JMenuItem(""), "1");
    setBorderPainted(true);
    
    // Registered before any outside listener; the isVisible check makes a date set while hidden do
    // nothing here.
    dateModel.addDateChangeListener(e -> {
      if (isVisible()) setVisible(false);
    });
  }
  
  public CalendarPopup setDate(Date date) {
    dateModel.setDate(date);
    return this;
  }
  
  public void addDateChangeListener(DateChangeListener listener) {
    dateModel.addDateChangeListener(listener);
  }
}
