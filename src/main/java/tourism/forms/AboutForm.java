/*
 * Builds the white, read-only about panel. It shows the application title, version, build date,
 * license type and validity, host name, the program folder with a link that opens it, and the Java
 * version and home. In local mode it also shows the database folder, and the panel ends with an
 * author row and a close link. build() lays out every row but leaves the license type label empty.
 * init() fills that label afterwards and, when no license is present, replaces it if an
 * asynchronous check finds the configuration guid revoked.
 */
package tourism.forms;

import base.Dict;

import bl.ConfigurationDao;

import com.jidesoft.utils.SystemInfo;

import common.base.AppParams;
import common.base.util.Log;
import common.base.util.SystemUtils;
import common.swing.component.MyLabel;
import common.swing.component.MyLinkButton;
import common.swing.component.SolidLineSeparator;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;

import core.AppCore;
import core.Licensing;
import core.forms.Form;
import core.model.License;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JLabel;
import javax.swing.JPanel;

import tourism.LicenseForm;

public class AboutForm extends Form {
	/**
	 * Shared between build(), which places it in the layout, and init(), which sets its text, so
	 * the text can change after the panel exists.
	 */
	MyLabel licenseType = MyLabel.create().bold();

	@Override
	public int getMinWidth() {
		return 450;
	}

	@Override
	protected JPanel build() {
		License license = AppCore.license();
		// Right-aligned captions, a gap, then a growing left-aligned value column; the title spans
		// both caption and value columns.
		FormBuilder b = new FormBuilder("right:pref, $lcgap, left:default:grow");
		JLabel label = valueLabel(AppCore.conf().getTitle());
		label.setFont(label.getFont().deriveFont(14f));
		b.field(label, 2);
		b.setRowGap("5px");
		b.separator(new SolidLineSeparator(Colors.MILD_PALE_GRAY));
		b.setRowGap("10px");
		b.field(label("version"), valueLabel(AppCore.marketingVersion()));
		b.field(label("releaseDate"), valueLabel(AppCore.conf().getBuiltOn()));
		// License type and validity share one row, separated by an unrelated-size gap.
		b.complexField(label("license"), licenseType, FormBuilder.UNRELATED_GAP, licenseValidityLabel(license));
		b.setRowGap("10px");
		b.field(label("computerName"), valueLabel(getHostname()));
		b.complexField(label("programFolder"), valueLabel(SystemUtils.programDirectory().getAbsolutePath()),
				FormBuilder.UNRELATED_GAP,
				MyLinkButton.linkButton(Dict.$("show"), () -> showDir(SystemUtils.programDirectory())));
		b.setRowGap("10px");
		b.field(MyLabel.label(Dict.$("version") + " Java"), valueLabel(SystemInfo.getJavaVersion()));
		b.field(MyLabel.label(Dict.$("directory") + " Java"), valueLabel(System.getProperty("java.home")));
		// databaseDirectory() throws outside local mode, so this guard is what keeps the row and
		// its link from failing.
		if (AppCore.local()) {
			b.complexField(label("databaseFolder"), valueLabel(databaseDirectory().getAbsolutePath()),
					FormBuilder.UNRELATED_GAP,
					MyLinkButton.linkButton(Dict.$("show"), () -> showDir(databaseDirectory())));
		}
		b.setRowGap("15px");
		b.field(MyLabel.label("Автор и разработчик"), valueLabel("Петров П.П."));
		b.setRowGap("15px");
		b.panel(ComponentBar.of(FormBuilder.GLUE, MyLinkButton.linkButton(Dict.$("close"), this::close))
				.background(Color.WHITE));
		JPanel panel = b.getPanel();
		panel.setOpaque(true);
		panel.setBackground(Color.WHITE);
		return panel;
	}

	@Override
	protected void init() {
		License license = AppCore.license();
		licenseType.setText(licenseTypeLabel(license));
		if (license.isAbsent()) {
			// The guid is read from configuration through exec with conn(). Only on success, and
			// only if Licensing reports that guid revoked, is the type text replaced; otherwise
			// the text set above stays.
			exec(() -> ConfigurationDao.getString("guid", conn())).onSuccess(guid -> {
				if (Licensing.isRevoked(guid)) {
					licenseType.setText(tourism.Dict.$("licenseRevoked"));
				}
			});
		}
	}

	private String licenseTypeLabel(License license) {
		String label = LicenseForm.licenseType(license);
		// A trial license gets " Trial" appended to its type, for example "X" becomes "X Trial".
		if (license.trial) {
			label += " Trial";
		}
		return label;
	}

	private JLabel licenseValidityLabel(License license) {
		// An empty label keeps the row shape for infinite or absent licenses; otherwise the
		// validity is shown in parentheses and turns red once expired.
		if (license.isInfinite() || license.isAbsent()) {
			return MyLabel.create();
		}
		MyLabel label = MyLabel.create("(" + LicenseForm.licenseValidity(license) + ")");
		if (license.isExpired()) {
			label.foreground(Colors.RED);
		}
		return label;
	}

	private String getHostname() {
		try {
			// An unresolvable local host shows "?" instead of failing the form.
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "?";
		}
	}

	private JLabel valueLabel(String text) {
		return Swing.bold(new JLabel(text));
	}

	private void showDir(File dir) {
		try {
			SystemUtils.openExplorer(dir);
		} catch (IOException e) {
			// Failure to open the folder is only logged; the user sees nothing.
			Log.write(e);
		}
	}

	/**
	 * Resolves to db/agent under the data directory and exists only for local mode; any other mode
	 * throws IllegalArgumentException.
	 */
	private File databaseDirectory() {
		if (AppCore.local()) {
			return new File(AppParams.dataDir(), "db/agent");
		}
		throw new IllegalArgumentException("Not implemented");
	}
}
