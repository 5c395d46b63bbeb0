/*
 * Loads the manager combo with unlocked users who hold the Manager role, then preselects it. An
 * ordinary manager is fixed to their own user and the combo is disabled, while another user whose
 * main role is Manager gets a preselection they can change. In single-user mode both steps do
 * nothing.
 */
package tourism.reports;

import beans.combobox.DBComboBox;

import bl.BL;

import common.base.util.Locales;
import common.db.Conn;

import core.AppCore;
import core.model.Role;

import filter.model.ValueFilter;

public class ReportFormUtils {

  public static void initManagerCombobox(DBComboBox manager, Conn conn) {
    loadManagerCombobox(manager, conn);
    setManagerInCombobox(manager);
  }

  private static void setManagerInCombobox(DBComboBox manager) {
    if (AppCore.multiUser()) {
      if (BL.self().isCurrentUserOrdinaryManager()) {
        manager.setID(BL.self().getUserId());
        manager.setEnabled(false);
      } else {
        if (AppCore.userMainRole() == Role.Manager) {
          manager.setID(BL.self().getUser());
        }
      }
    }
  }

  public static void loadManagerCombobox(DBComboBox manager, Conn conn) {
    if (AppCore.multiUser()) {
      manager.init("users", conn);
      manager.setFilter(
        new ValueFilter("user_roles.role", Role.Manager.id),
        new ValueFilter("locked", false));
      manager.load();
      manager.setMyLocale(Locales.RU);
    }
  }
}
