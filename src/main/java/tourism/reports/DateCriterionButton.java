/*
 * A hyperlink-style button that shows the current date criterion and opens a menu of the given
 * criteria. Picking one updates the text and then calls the single listener, if one is set.
 * Administrators also get a right-button menu that stores the current choice as the configured
 * default, reloads configuration and posts a system event.
 */
package tourism.reports;

import bl.BL;
import bl.Configuration;

import com.jidesoft.swing.JideButton;

import common.base.util.Option;
import common.db.Conn;
import common.swing.Resources;
import common.swing.util.Swing;

import core.utils.SystemEvents;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.jdesktop.application.Action;

import util.Log;
import util.sql.SqlUpdate;

public class DateCriterionButton extends JideButton {

  /**
   * Read from configuration when the button is built, even if the constructor is given a list that
   * leaves this criterion out.
   */
  private DateCriterion currentCriterion = DateCriterion.getDefault();

  /**
   * Holds at most one listener; setListener and onChange replace it.
   */
  private Option<Listener> listener = Option.undef();

  public DateCriterionButton() {
    this(DateCriterion.values());
  }

  public DateCriterionButton(DateCriterion... criterions) {
    setText(currentCriterion.toString());
    Swing.setScaledWidth(this, 75);
    setButtonStyle(HYPERLINK_STYLE);
    setAlwaysShowHyperlink(true);

    JPopupMenu menu = new JPopupMenu();
    for (DateCriterion criterion: criterions) {
      JMenuItem item = new JMenuItem(criterion.toString());
      item.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // The criterion is set before the listener runs, so the listener reads the new value.
          setCriterion(criterion);
          if (listener.defined()) {
            listener.value().criterionChanged();
          }
        }
      });
      menu.add(item);
    }
    Swing.attachDropDownMenuToButton(menu, this);

    if (BL.isAdministrator()) {
      JPopupMenu editMenu = new JPopupMenu();
      editMenu.add(Resources.getAction("setDefaultDateCriterion", this));
      Swing.attachDropDownMenuToRightButton(editMenu, this);
    }
  }

  public void onChange(Runnable runnable) {
    setListener(() -> runnable.run());
  }

  public void setListener(Listener listener) {
    this.listener = Option.of(listener);
  }

  @Action
  public void setDefaultDateCriterion() {
    // Uses its own connection, which is closed in finally on success or failure; an SQL error is
    // only logged.
    Conn conn = Conn.create();
    SqlUpdate update = new SqlUpdate("configuration", conn);
    update.set("default_order_date_criterion", getSelected());
    update.condition("id", 1);
    try {
      update.update();
      Configuration.self().reloadConfiguration();
      SystemEvents.post(1, conn);
    } catch (SQLException e) {
      Log.write(e);
    } finally {
      Conn.close(conn);
    }
  }

  @Override
  public Cursor getCursor() {
    return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
  }

  public DateCriterion getSelected() {
    return currentCriterion;
  }

  /**
   * Unlike a menu pick, this does not notify the listener.
   */
  public void setCriterion(DateCriterion criterion) {
    currentCriterion = criterion;
    setText(criterion.toString());
  }

  public DateCriterion getCurrentCriterion() {
    return currentCriterion;
  }

  public interface Listener {
    void criterionChanged();
  }
}
