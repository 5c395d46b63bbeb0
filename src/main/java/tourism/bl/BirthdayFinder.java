/*
 * Counts customers with birthdays this week and, when there are any, shows a link button and a
 * close button in the main form's info panel. run queries the database on the calling thread and
 * passes only the panel updates to the Swing event thread through invokeLater. Both buttons are
 * bound by name to this object's @Action methods, so the link closes the panel and then opens the
 * birthday form.
 */
package tourism.bl;

import com.jidesoft.swing.JideButton;

import common.db.Conn;
import common.swing.Resources;
import common.swing.form.ComponentBar;

import core.forms.AbstractMainForm;

import customer.report.dao.BirthdayDao;
import customer.report.model.Birthday;

import forms.FormManager;

import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Action;

import util.Log;

public class BirthdayFinder implements Runnable {

    @Override
    public void run() {
        int thisWeek = getBirthdayCount().thisWeek;
        // When the count is zero, nothing is shown and the panel keeps its current state.
        if (thisWeek > 0) {
            SwingUtilities.invokeLater(() -> {
                AbstractMainForm mainForm = FormManager.self.getMainForm();
                JButton button = Resources.createLinkButton("openClientBirthdayForm", BirthdayFinder.this);
                button.setText(Resources.getText("label.birthdayCount", BirthdayFinder.class, thisWeek));
                JButton close = new JideButton(Resources.getAction("close", BirthdayFinder.this));
                close.setText("");
                ComponentBar infoPanel = mainForm.getInfoPanel();
                infoPanel.clear();
                infoPanel.addGap(3);
                infoPanel.addFixed(button);
                infoPanel.addFixed(close);
                infoPanel.setVisible(true);
            });

        }
    }

    /**
     * On SQLException the error is logged and all-zero counts are returned, so run shows nothing
     * instead of failing.
     */
    private Birthday.Counts getBirthdayCount() {
        try (Conn conn = Conn.create()) {
            return BirthdayDao.getBirthdayCustomerCounts(true, false, conn);
        } catch (SQLException e) {
            Log.write(e);
            return new Birthday.Counts(0, 0, 0, 0);
        }
    }

    @Action
    public void close() {
        ComponentBar infoPanel = FormManager.self.getMainForm().getInfoPanel();
        infoPanel.clear();
        infoPanel.setVisible(false);
    }

    @Action
    public void openClientBirthdayForm() {
        // The panel is cleared and hidden before the form opens.
        close();
        FormManager.self().openForm("client_birthdays");
    }
}
