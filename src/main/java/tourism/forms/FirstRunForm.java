/*
 * Builds the first-run panels and seeds a new database. The single-user panel creates a local
 * database from a user name, company and country. The multi-user panel either connects to an
 * existing server database or creates one with its own country choice, and a configuration code
 * can prefill those settings. Once the base class has a connection, initLocalDatabase or
 * initServerDatabase inserts the starting legal entity, office, user, currencies and
 * configuration. Each step skips its table if it already has rows, so rerunning on a populated
 * database adds nothing.
 */
package tourism.forms;

import agent.conf.SupportedCountry;

import bl.Configuration;

import com.google.common.collect.ImmutableList;

import common.base.util.Match;
import common.db.Conn;
import common.db.SqlSelect;
import common.swing.component.MyButton;
import common.swing.component.MyFlatButton;
import common.swing.component.SolidLineSeparator;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.MyTextField;
import common.swing.form.FormBuilder;
import common.swing.quickedit.QuickEdit;
import common.swing.util.Colors;
import common.swing.util.Swing;

import core.AbstractApplication;
import core.db.DbCreate;
import core.forms.AbstractFirstRunForm;

import java.awt.Font;
import java.awt.HeadlessException;
import java.sql.SQLException;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import tourism.Dict;
import tourism.conf.db.DbPredefConf;

import util.Messenger;
import util.Util;
import util.sql.SqlUpdate;

public class FirstRunForm extends AbstractFirstRunForm {
	/**
	 * Read once when the class loads and applied to every control in both panels.
	 */
	private static final int LARGE_FONT_SIZE = Swing.largeFontSize();

	/**
	 * Each panel needs its own combobox instance because a Swing component can have only one
	 * parent; both start from the locale-derived country.
	 */
	MyCombobox<SupportedCountry> countrySingle = MyCombobox.of(SupportedCountry.values()).setSelected(getCountry());
	MyCombobox<SupportedCountry> countryMulti = MyCombobox.of(SupportedCountry.values()).setSelected(getCountry());
	JLabel countryMultiLabel = createLabel("label.country");
	MyButton inputCodeButton = MyButton.create(Dict.$("inputCode")).onClick(this::inputCode).comboSized();
	MyTextField confCode = textField();

	/**
	 * Maps the system locale's country code, for example "KZ" to Kazakhstan; any other code,
	 * including an empty one, falls back to Russia.
	 */
	private SupportedCountry getCountry() {
		SupportedCountry country = SupportedCountry.Russia;
		String country_ = AbstractApplication.systemLocale.getCountry();
		if ("UA".equals(country_)) {
			country = SupportedCountry.Ukraine;
		} else if ("BY".equals(country_)) {
			country = SupportedCountry.Belarus;
		} else if ("KZ".equals(country_)) {
			country = SupportedCountry.Kazakhstan;
		} else if ("MD".equals(country_)) {
			country = SupportedCountry.Moldova;
		}
		return country;
	}

	@Override
	protected JPanel createSingleUserSetupPanel() {
		FormBuilder b = new FormBuilder("60px, 0px, $label, $lcgap, left:100dlu:grow, 0px, 60px");
		JLabel edition = createLabel(Dict.$("singleUserEdition"));
		JLabel countryLabel = createLabel("label.country");
		edition.setFont(new Font("Arial", Font.BOLD, 24));

		JButton createLocalDatabase = createButton("createLocalDatabase");
		MyFlatButton backButton = Swing.flatButton("< " + Dict.$("return"), this::home);
		Stream.of(new JComponent[] { userLabel, user, companyLabel, company, countryLabel, countrySingle,
				createLocalDatabase, backButton })
				.forEach(c -> Swing.setFontSize(c, LARGE_FONT_SIZE));

		// A zero-height panel plus growing row gaps above and below let the spare height gather
		// around the fields rather than under them.
		b.panel(Swing.setHeight(new JPanel(), 0));
		b.setRowGap("0px:grow");
		b.nextColumn();
		b.field(edition, 2);
		b.setRowGap("20px");
		b.field(userLabel, Swing.setWidth(user, 200));
		b.field(companyLabel, Swing.setWidth(company, 200));
		b.field(countryLabel, Swing.setWidth(countrySingle, 200));
		b.nextColumn();
		b.setRowGap("23px");
		b.field(Swing.installEnterListener(createLocalDatabase));
		b.setRowGap("0px:grow");
		b.panel(backButton, FormBuilder.GLUE);

		return b.getPanel();
	}

	@Override
	protected JPanel createMultiUserPanel() {
		MyFlatButton backButton = Swing.flatButton("< " + Dict.$("return"), this::home);
		cof.setFontSize(LARGE_FONT_SIZE);
		crf.setFontSize(LARGE_FONT_SIZE);
		Stream.of(new JComponent[] { connectToDatabaseRadio, createDatabaseRadio, saPassword, saPasswordLabel,
				countryMulti, countryMultiLabel, connectButton, createDatabaseButton, backButton })
				.forEach(c -> Swing.setFontSize(c, LARGE_FONT_SIZE));

		FormBuilder b = new FormBuilder(
				"20px, 0px, left:35px, $lcgap, right:pref, $lcgap, fill:100dlu:grow, $lcgap, fill:50dlu:grow, 0px, 20px");
		b.panel(Swing.setHeight(new JPanel(), 0));

		b.setRowGap("0px:grow");

		// The connect radio and the code button share a row, with glue pushing the button to the
		// right.
		b.compositeFieldSpan(5, connectToDatabaseRadio, FormBuilder.GLUE, inputCodeButton);
		b.separator(new SolidLineSeparator(Colors.GRAY));

		b.skipColumns(2);
		b.row(cof.serverLabel(), cof.server(), cof.dbTypeCombobox());
		b.field(cof.databaseLabel(), cof.database());
		b.field(cof.loginLabel(), cof.login());
		b.field(cof.passwordLabel(), cof.password());

		b.nextColumn();
		b.setRowGap("8px");
		b.compositeField(connectButton);

		b.nextRow();
		b.firstColumn();
		b.nextColumn();
		b.panel(messenger.getLabel("conn"), 4);

		b.firstColumn();
		b.panel(createDatabaseRadio, 5);
		b.separator(new SolidLineSeparator(Colors.GRAY));

		b.skipColumns(2);
		b.row(crf.serverLabel(), crf.server(), crf.dbTypeCombobox());
		b.field(saPasswordLabel, saPassword);
		b.field(crf.databaseLabel(), crf.database());
		b.field(countryMultiLabel, countryMulti);

		b.nextColumn();
		b.setRowGap("8px");
		b.compositeField(createDatabaseButton);

		b.nextRow();
		b.firstColumn();
		b.nextColumn();
		b.panel(messenger.getLabel("creating"), 4);

		b.setRowGap("0px:grow");
		b.panel(backButton, FormBuilder.GLUE);

		return b.getPanel();
	}

	@Override
	protected void updateMultiUserPanel() {
		super.updateMultiUserPanel();
		// Country only affects a newly created database, so it is disabled while connecting to an
		// existing one.
		boolean isCreate = createDatabaseRadio.isSelected();
		countryMulti.setEnabled(isCreate);
		countryMultiLabel.setEnabled(isCreate);
	}

	public FirstRunForm() throws HeadlessException {
	}

	@Override
	protected void initLocalDatabase(Conn conn) throws SQLException {
		// Legal entity and office come first because addUser and setupConfiguration refer to them
		// by the literal id 1.
		addLegalEntity(conn);
		addMainOffice(conn);
		addUser(conn);
		addCurrencies(conn, countrySingle.getSelected());
		setupConfiguration(conn, countrySingle.getSelected());
	}

	@Override
	protected void initServerDatabase(Conn conn) throws SQLException {
		addLegalEntity(conn);
		addMainOffice(conn);
		// The server variant adds the administrator through DbCreate instead of the typed user
		// name and reads the multi-user country.
		DbCreate.addUserAdministrator(conn);
		addCurrencies(conn, countryMulti.getSelected());
		setupConfiguration(conn, countryMulti.getSelected());
	}

	private void addCurrencies(Conn conn, SupportedCountry country) throws SQLException {
		// If any currency exists nothing is added; otherwise one batch inserts the country's
		// currency followed by USD and EUR.
		if (new SqlSelect("currencies", conn).notEmpty()) {
			return;
		}
		String currencyCode = country.currencyCode;
		SqlUpdate u = new SqlUpdate("currencies", conn);
		u.disableChangelog();
		for (String code : ImmutableList.of(currencyCode, "USD", "EUR")) {
			u.set("name", code);
			u.addBatch();
		}
		u.insert();
	}

	private void addLegalEntity(Conn conn) throws SQLException {
		if (new SqlSelect("legal_entities", conn).isEmpty()) {
			SqlUpdate u = new SqlUpdate("legal_entities", conn);
			u.disableChangelog();
			u.set("name", "Основное");
			u.insert();
		}
	}

	private void addMainOffice(Conn conn) throws SQLException {
		if (new SqlSelect("offices", conn).isEmpty()) {
			SqlUpdate u = new SqlUpdate("offices", conn);
			u.disableChangelog();
			u.set("guid", Util.genGUID());
			u.set("name", "Главный офис");
			u.set("code", "HQ");
			u.insert();
		}
	}

	private void setupConfiguration(Conn conn, SupportedCountry country) throws SQLException {
		if (new SqlSelect("configuration", conn).notEmpty()) {
			return;
		}
		SqlUpdate u = new SqlUpdate("configuration", conn);
		u.disableChangelog();
		u.set("guid", Util.genGUID());
		// The company name is taken as typed. All four main and national references use id 1,
		// which is meant to point at the rows inserted above, and the first currency row is the
		// country's currency.
		u.set("company_name", company.getText());
		u.set("company_country", country);
		u.set("main_legal_entity", 1);
		u.set("main_office", 1);
		u.set("main_currency", 1);
		u.set("national_currency", 1);
		u.set("rates_auto_update", true);
		u.insert();
	}

	private void addUser(Conn conn) throws SQLException {
		if (new SqlSelect("users", conn).isEmpty()) {
			String name = user.getText();
			// An empty name is stored as a single space.
			if ("".equals(name)) {
				name = " ";
			}
			SqlUpdate u = new SqlUpdate("users", conn);
			u.disableChangelog();
			u.set("guid", Util.genGUID());
			u.set("name", name);
			u.set("office", 1);
			u.insert();
		}
	}

	@Override
	protected String collation() {
		// Only Russia gets a Cyrillic collation; every other country gets an empty string.
		return countryMulti.getSelected() == SupportedCountry.Russia ? "Cyrillic_General_CI_AI" : "";
	}

	private void inputCode() {
		FormBuilder b = FormBuilder.oneColumn();
		b.vertField(subtleLabelDict("dbConfCode"), confCode);
		// The popup is anchored below-left of the code button, and a blank code is ignored.
		QuickEdit.builder(b, inputCodeButton, () -> {
			String code = confCode.text();
			if (!code.isEmpty()) {
				applyCode(code);
			}
		}).width(250).position(QuickEdit.Position.DownLeft).show();
	}

	private void applyCode(String code) {
		// A known code fills the create-database fields when in dev configuration with create
		// selected; otherwise it fills the connection fields and connects immediately. An unknown
		// code only shows a message.
		Match.match(DbPredefConf.findByCode(code)).some(conf -> {
			if (Configuration.dev() && createDatabaseRadio.isSelected()) {
				crf.apply(conf.params());
			} else {
				cof.apply(conf.params());
				connect();
			}
		}).none(() -> Messenger.message(Dict.$("msg.unknownDbConfCode"), this));
	}
}
