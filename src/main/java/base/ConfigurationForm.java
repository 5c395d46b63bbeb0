/*
 * Swing form for general settings: build lays out the fields, init fills them from program.conf
 * and from row 1 of the configuration table, and store writes back only what differs from the
 * values loaded. The *Value fields keep those loaded values, and store compares against them, so
 * they must reflect what init read. Several checkboxes undo themselves on a later event-dispatch
 * turn when the license or feature check fails. Changing the configuration name rewrites
 * program.conf and clears the sync markers in the config table.
 */
package base;

import agent.conf.SupportedCountry;

import base.util.PhoneFormatter;

import beans.field.TextField;

import bl.Configuration;

import com.google.common.base.CharMatcher;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import common.base.AppParams;
import common.base.dict.DictCore;
import common.db.SqlSelect;
import common.swing.component.MyCheckbox;
import common.swing.component.MyLabel;
import common.swing.component.field.MyPlainDocument;
import common.swing.component.field.TextInputDelegate;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;

import core.AppCore;
import core.forms.Form;
import core.model.TourfxFeature;
import core.utils.SystemEvents;

import forms.FormManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import tourism.dao.UserDao;

import util.Log;
import util.Messenger;
import util.sql.SqlUpdate;

public class ConfigurationForm extends Form {
	TextField name = TextField.create().maxLength(64);
	TextField phoneFormat = TextField.create().maxLength(31);
	MyLabel phoneTest = MyLabel.create("?").foreground(Colors.GRAY_DARKER);
	MyCheckbox showDepartureCity = MyCheckbox.create(order.Dict.$("showDepartureCity")).onChange(this::showDepartureCityChanged);
	MyCheckbox multiUser = MyCheckbox.create(Dict.$("multiUserMode")).onChange(this::multiUserChanged);
	MyCheckbox requirePaymentInfo = MyCheckbox.create(Dict.$("requirePaymentInfo"));
	MyCheckbox uppercaseTourists = MyCheckbox.create(Dict.$("uppercaseTourists")).onChange(this::uppercaseTouristsChanged);
	MyCheckbox detailedFlight = MyCheckbox.create(Dict.$("detailedFlightForNewOrders")).onChange(this::detailedFlightChanged);
	MyCheckbox ignoreCountryInBusService = MyCheckbox.create(Dict.$("ignoreCountryInBusService")).onChange(this::detailedFlightChanged);

	/**
	 * Trimmed text of program.conf, or null when the file is absent; store compares the typed name
	 * against it to decide whether to rewrite the file.
	 */
	private String confValue;
	private String phoneFormatValue;
	/**
	 * Stays Russia until initOptions reads company_country; it only picks the sample number shown
	 * in the phone preview.
	 */
	private SupportedCountry companyCountry = SupportedCountry.Russia;
	private boolean showDepartureCityValue;
	private boolean multiUserValue;
	private boolean requirePaymentInfoValue;
	private boolean uppercaseTouristsValue;
	private boolean detailedFlightValue;
	private boolean ignoreCountryInBusServiceValue;

	@Override
	public int getMinWidth() {
		return 454;
	}

	@Override
	protected JComponent build() {
		FormBuilder fb = FormBuilder.oneFieldColumn();
		fb.field(label("configuration"), name);
		// When not local the checkbox is not laid out, but initOptions still sets it and store
		// still reads it.
		if (AppCore.local()) {
			fb.nextColumn();
			fb.field(multiUser);
		}
		fb.separator();
		fb.field(label("phoneFormat"), phoneFormat);
		fb.nextColumn();
		fb.setRowGap("2px");
		fb.compositeField(6, phoneTest);
		fb.field(showDepartureCity);
		fb.field(requirePaymentInfo);
		fb.field(uppercaseTourists);
		fb.field(detailedFlight);
		fb.field(ignoreCountryInBusService);
		fb.gapRow();
		fb.compositeFieldSpan(2, buttonDict("printDocumentsFolders", this::showDocumentOutputPathsForm));
		fb.separator();
		fb.buttons(createSaveButton(), createCancelButton());
		return fb.getPanel();
	}

	@Override
	protected void init() {
		setTitle($("generalSettings"));
		initConfigurationName();
		initPhoneFormat();
		initOptions();
	}

	private void initPhoneFormat() {
		// Input is uppercased and then filtered, so pasting "+7 (ccc) xxx-xx-xx" keeps "+7 (CCC)
		// XXX-XX-XX" while any other letter is dropped.
		CharMatcher filter = CharMatcher.anyOf("CMX0123456789 ()-+");
		phoneFormat.setDocument(new MyPlainDocument(new TextInputDelegate() {
			@Override
			public String handleString(String string, JTextComponent textComponent) {
				return super.handleString(filter.retainFrom(string.toUpperCase()), textComponent);
			}
		}, phoneFormat));
		// Each edit re-renders the preview by formatting the country's sample number with the
		// typed pattern; an empty result shows "?".
		phoneFormat.onChange(s -> phoneTest.setText(PhoneFormatter.formatPhone(phoneInstance(), s).orElse("?")));
	}

	/**
	 * Belarus and Ukraine have their own sample numbers; every other country falls back to the
	 * Russian one.
	 */
	private String phoneInstance() {
		switch (companyCountry) {
			case Belarus:
				return "+375 (29) 123-45-67";
			case Ukraine:
				return "+380 (67) 123-45-67";
			default:
				return "+7 (916) 123-45-67";
		}
	}

	private void initOptions() {
		SqlSelect ss = new SqlSelect("configuration", conn());
		ss.select("phone_format");
		ss.select("company_country");
		ss.select("show_departure_city");
		ss.select("multi_user");
		ss.select("require_payment_info");
		ss.select("uppercase_tourists");
		ss.select("detailed_flight");
		ss.select("ignore_country_in_bus_service");
		// Only the row with id 1 is read; if it is missing, the fields and *Value fields keep
		// their defaults, and store compares against those.
		ss.withId(1);
		try {
			if (ss.next()) {
				companyCountry = SupportedCountry.getById(ss.getInt("company_country"));
				// The assignment inside the call records the loaded value for the setIfChanged
				// comparison in store.
				phoneFormat.setText(phoneFormatValue = ss.getString("phone_format"));
				showDepartureCity.setSelected(showDepartureCityValue = ss.getBoolean("show_departure_city"));
				multiUser.setSelected(multiUserValue = ss.getBoolean("multi_user"));
				requirePaymentInfo.setSelected(requirePaymentInfoValue = ss.getBoolean("require_payment_info"));
				uppercaseTourists.setSelected(uppercaseTouristsValue = ss.getBoolean("uppercase_tourists"));
				detailedFlight.setSelected(detailedFlightValue = ss.getBoolean("detailed_flight"));
				ignoreCountryInBusService.setSelected(ignoreCountryInBusServiceValue = ss.getBoolean("ignore_country_in_bus_service"));
			}
		} catch (SQLException e) {
			Log.write(e);
			Messenger.error(e, this);
		}
	}

	private void initConfigurationName() {
		// Same path that writeProgramConf writes, relative to the data directory.
		File confFile = new File(AppParams.dataDir(), "config/program.conf");
		if (confFile.exists()) {
			try {
				// Trimming keeps a trailing newline in the file from making store see a changed
				// name.
				confValue = Files.toString(confFile, Charsets.UTF_8).trim();
				name.setText(confValue);
			} catch (IOException e) {
				Log.write(e);
				Messenger.error($("error.readFile"), this);
			}
		}
	}

	/**
	 * Single-phrase lookup in the base module, the same module Dict uses.
	 */
	public String $(String phrase) {
		return DictCore.get(phrase, "base");
	}

	@Override
	protected Optional<Integer> store() {
		String loadTemplateValue = name.text();
		// An empty name is saved as "agent"; with a file holding "agent", clearing the field
		// writes nothing because the values then match.
		if (loadTemplateValue.isEmpty()) loadTemplateValue = "agent";
		if (!loadTemplateValue.equals(confValue)) {
			// A failed file write is only reported; the sync markers are still cleared because
			// writeProgramConf calls resetSchemaSyncDatetime after its catch.
			writeProgramConf(loadTemplateValue);
		}
		try {
			if (multiUser.isSelected()) {
				// If this throws SQLException, the configuration update below is skipped and store
				// returns empty.
				UserDao.grantAdministratorRole(1, conn());
			}
			SqlUpdate u = new SqlUpdate("configuration", conn());
			// Each column is written only when the current value differs from the one loaded in
			// initOptions.
			u.setIfChanged("phone_format", phoneFormat.text(), phoneFormatValue);
			u.setIfChanged("show_departure_city", showDepartureCity.isSelected(), showDepartureCityValue);
			u.setIfChanged("multi_user", multiUser.isSelected(), multiUserValue);
			u.setIfChanged("require_payment_info", requirePaymentInfo.isSelected(), requirePaymentInfoValue);
			u.setIfChanged("uppercase_tourists", uppercaseTourists.isSelected(), uppercaseTouristsValue);
			u.setIfChanged("detailed_flight", detailedFlight.isSelected(), detailedFlightValue);
			u.setIfChanged("ignore_country_in_bus_service", ignoreCountryInBusService.isSelected(), ignoreCountryInBusServiceValue);
			u.updateWithId(1);
			// The reload follows the write so it reads the stored row rather than the old one.
			Configuration.self().reloadConfiguration();
			SystemEvents.post(1, conn());
			// A present value reports success; the empty result below follows an error already
			// shown to the user.
			return Optional.of(1);
		} catch (SQLException e) {
			Log.write(e);
			Messenger.error(e, this);
		}
		return Optional.empty();
	}

	private void writeProgramConf(String value) {
		File confFile = new File(AppParams.dataDir(), "config/program.conf");
		try {
			// Creates the config directory under the data directory when it does not exist yet.
			Files.createParentDirs(confFile);
			Files.write(value, confFile, Charsets.UTF_8);
		} catch (IOException e) {
			Log.write(e);
			Messenger.error($("error.writeFile"), this);
		}
		resetSchemaSyncDatetime();
	}

	private void resetSchemaSyncDatetime() {
		try {
			SqlUpdate u = new SqlUpdate("config", conn());
			// This update is kept out of the changelog, and a failure is only logged, never shown.
			u.disableChangelog();
			u.setNull("last_sync");
			u.set("last_sync_version", "");
			// The condition 1 = 1 matches every row of config, so all rows get last_sync null and
			// an empty last_sync_version.
			u.conditionWithParams("1 = 1");
			u.sync();
		} catch (SQLException e) {
			Log.write(e);
		}
	}

	private void showDepartureCityChanged() {
		if (showDepartureCity.isSelected() && !hasPaidLicense()) {
			// The uncheck is queued with invokeLater so it runs after the current change event
			// finishes rather than inside this handler.
			SwingUtilities.invokeLater(() -> showDepartureCity.uncheck());
		}
	}

	private void uppercaseTouristsChanged() {
		if (uppercaseTourists.isSelected() && !hasPaidLicense()) {
			SwingUtilities.invokeLater(() -> uppercaseTourists.uncheck());
		}
	}

	private void detailedFlightChanged() {
		if (detailedFlight.isSelected() && !hasPaidLicense()) {
			SwingUtilities.invokeLater(() -> detailedFlight.uncheck());
		}
	}

	private void multiUserChanged() {
		// Multi-user needs the LocalMultiUser feature instead of a paid license; otherwise it is
		// reverted the same queued way.
		if (multiUser.isSelected() && !features(TourfxFeature.LocalMultiUser)) {
			SwingUtilities.invokeLater(() -> multiUser.uncheck());
		}
	}

	private void showDocumentOutputPathsForm() {
		// Opens the form registered under this key, with this form passed along.
		FormManager.open("document_output_paths", this);
	}
}
