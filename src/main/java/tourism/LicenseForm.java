/*
 * Shows the current license (serial number, type, trial marker and validity period) and lets
 * supervisors enter a new license code. The displayed values come from AppCore.license() and are
 * refreshed by updateLicenseInfo after every change, while the serial number is loaded from the
 * configuration guid entry. A valid code first replaces the in-memory license and is then saved as
 * license_code. Clearing that entry from the trial label's context menu reloads the license from
 * the database.
 */
package tourism;

import bl.BL;
import bl.ConfigurationDao;

import common.base.date.DateUtils;
import common.base.util.Match;
import common.base.util.SystemUtils;
import common.swing.component.MyButton;
import common.swing.component.MyLabel;
import common.swing.component.MyLinkButton;
import common.swing.component.field.MyTextField;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.quickedit.QuickEdit;
import common.swing.util.Colors;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import core.AppCore;
import core.Licensing;
import core.forms.Form;
import core.model.License;
import core.model.LicenseType;
import core.model.LicensedUserCount;

import financial.ExchangeRateInfo;

import java.awt.Color;
import java.sql.SQLException;

import javax.swing.JComponent;

import util.AppStarter;
import util.Messenger;
import util.sql.SqlUpdate;

public class LicenseForm extends Form {
    MyLabel serialNumber = MyLabel.create("–");
    MyLabel licenseType = MyLabel.create("–");
    MyLabel trialLabel = MyLabel.create("(Trial)").foreground(Colors.RICH_BLUE).hidden();
    MyLabel validityPeriod = MyLabel.create("–");
    MyButton inputLicenseCodeButton = buttonDict("inputLicenseCode", this::inputLicenseCode);
    /**
     * Stays hidden until the serial number has loaded, so it never copies the placeholder dash.
     */
    MyButton copySerialButton = buttonDict("copy", this::copySerialNumber).fieldSized().hidden();

    @Override public int getMinWidth() {
        return 330;
    }

    @Override protected JComponent build() {
        FormBuilder builder = FormBuilder.oneColumn().setDefaultRowGap("8px");
        builder.field(subtleLabelDict("serialNumber"));
        builder.setRowGap("0px");
        builder.setRowHeight("22px");
        builder.field(ComponentBar.bar(serialNumber, 10, copySerialButton));
        builder.vertField(subtleLabelDict("license"), ComponentBar.bar(licenseType, 10, trialLabel,
            10, MyLinkButton.linkButton("Договор-оферта", () -> AppStarter.openInBrowser("https://vendor.example/agreement")).grayed()));
        builder.vertField(subtleLabelDict("validityPeriod"), validityPeriod);
        builder.gapField();
        builder.compositeField(inputLicenseCodeButton);
        builder.gapField();
        return builder.getPanel();
    }

    @Override protected void init() {
        updateLicenseInfo();

        // The guid loads asynchronously; a revoked guid then overrides the type text that
        // updateLicenseInfo set above.
        exec(() -> ConfigurationDao.getString("guid", conn()))
            .onSuccess(guid -> {
                serialNumber.setText(guid);
                copySerialButton.setVisible(true);

                if (Licensing.isRevoked(guid)) {
                    licenseType.setText(Dict.$("licenseRevoked"));
                }
            });
        // Right-clicking the trial marker offers to remove the trial license.
        Swing.attachRightClickMenu(
            Swing.popupMenu(Swing.menuItem(Dict.$("remove"), this::removeTrialLicense)), trialLabel
        );
    }

    private void removeTrialLicense() {
        // license_code is cleared before Licensing.load runs, so AppCore picks up the database
        // state before the labels are refreshed.
        tryRun(() -> {
            ConfigurationDao.setValue("license_code", "", conn());
            AppCore.setLicense(Licensing.load(conn()));
            updateLicenseInfo();
        });
    }

    private void inputLicenseCode() {
        // Only supervisors may enter codes; everyone else gets a message and no input popup.
        if (!BL.isSupervisors()) {
            Messenger.message(Dict.$("msg.availableForAdminAndDirectorOnly"), this);
            return;
        }

        MyTextField code = textField();
        FormBuilder builder = FormBuilder.oneColumn();
        builder.vertField(subtleLabelDict("licenseCode"), code);

        // The quick-edit popup opens above the button, and an empty entry is ignored.
        QuickEdit.builder(builder, inputLicenseCodeButton, () -> {
            String licenseCode = code.text();
            if (!licenseCode.isEmpty())
                applyCode(licenseCode);
        })
            .width(180)
            .position(QuickEdit.Position.Up)
            .show();
    }

    private void applyCode(String licenseCode) {
        // Service code that restores the license serial number
        if ("<RESTORE_CODE>".equals(licenseCode)) {
            // Writes a fixed serial number into configuration row 1 and tells the user to restart
            // the program on all computers; a database error is shown instead.
            try {
                SqlUpdate su = new SqlUpdate("configuration", conn());
                su.set("guid", "<LICENSE_GUID>");
                su.updateWithId(1);
                Dialogs.message("Лицензия восстановлена.\nПерезапустите программу на всех компьютерах.", getComponent());

            } catch (SQLException e) {
                Dialogs.error("Ошибка при восстановлении лицензии: " + e.getMessage(), getComponent());
            }
        }
        else {
            // An unrecognized code only shows a message. A recognized one becomes the active
            // license, the view is refreshed, and the code is stored last, asynchronously.
            Match.match(Licensing.getLicenseByCode(licenseCode)).some(l -> {
                AppCore.setLicense(l);
                updateLicenseInfo();
                storeLicenseCode(licenseCode);

            }).none(() -> {
                Messenger.message(Dict.$("msg.wrongLicenseCode"), this);
            });
        }
    }

    private void storeLicenseCode(String licenseCode) {
        execute(() -> ConfigurationDao.setValue("license_code", licenseCode, conn()));
    }

    /**
     * Besides the labels, this also refreshes ExchangeRateInfo and the main form's license banner,
     * so both follow any license change made here.
     */
    private void updateLicenseInfo() {
        License license = AppCore.license();
        licenseType.setText(licenseType(license));
        trialLabel.setVisible(license.trial);

        String period = licenseValidity(license);
        // licenseValidity returns an empty string for a NoLicense that is not expired, so a dash
        // is shown instead.
        if (period.isEmpty()) period = "–";
        validityPeriod.setText(period);
        validityPeriod.foreground(license.isExpired() ? Colors.RED : Color.BLACK);

        ExchangeRateInfo.SELF.update();
        mainForm().updateLicenseBanner();
    }

    /**
     * Builds "from X till Y" with dates formatted by DateUtils.formatYYYY, or the unlimited text
     * for an infinite license, or nothing for NoLicense. The expired note is appended whenever the
     * license is expired, whatever its type.
     */
    public static String licenseValidity(License license) {
        String s = "";
        if (license.type != LicenseType.NoLicense) {
            if (license.isInfinite()) {
                s = Dict.$("unlimitedPeriod");
            } else {
                s = String.format("%s %s %s %s", Dict.$("from"), DateUtils.formatYYYY(license.validFrom),
                    Dict.$("till"), DateUtils.formatYYYY(license.validTill));
            }
        }
        if (license.isExpired()) {
            s += "  (" + Dict.$("licenseExpired") + ")";
        }
        return s;
    }

    /**
     * NoLicense shows a dash, and a Pro trial on macOS shows Mac. Otherwise the text is the enum
     * name, plus the single-user note when userCount is One, so a single-user Pro license reads
     * Pro followed by that note in brackets.
     */
    public static String licenseType(License license) {
        if (license.type == LicenseType.NoLicense)
            return "–";

        if (license.trial && license.type == LicenseType.Pro) {
            if (SystemUtils.isMac()) {
                return "Mac";
            }
        }
        String text = license.type.name();
        if (license.userCount == LicensedUserCount.One) {
            text += " (" + Dict.$("singleUser") + ")";
        }
        return text;
    }

    private void copySerialNumber() {
        Swing.copyToClipboard(serialNumber.getText());
    }
}
