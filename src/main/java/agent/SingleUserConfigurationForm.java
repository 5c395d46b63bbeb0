/*
 * A Swing form that edits the single-user setup: the user, the agent office, the company
 * configuration, the legal entity and its bank details. FormBuilder requests each named field
 * through getComponent and getLabel, which create and cache the text fields and labels by column
 * name. On opening, the form fills those fields from the offices, users, configuration and
 * legal_entities tables. Saving writes the same tables back in a fixed order and then reloads
 * Configuration. The city is kept separately as a Location, and syncCity reconciles it with the
 * locations table on save.
 */
package agent;

import agent.conf.SupportedCountry;

import beans.field.TextField;

import bl.Configuration;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import common.base.util.Locales;
import common.base.util.StringUtils;
import common.db.Conn;
import common.db.SqlSelect;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.MyTextField;
import common.swing.form.FieldComponentProvider;
import common.swing.form.FormBuilder;

import core.forms.FireOnClose;
import core.forms.Form;

import forms.FormManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.application.Action;

import report.RtfReplacer;
import report.model.BasicDatasource;

import tourism.model.Country;
import tourism.model.Location;

import util.Log;
import util.Messenger;
import util.decliner.Case;
import util.decliner.Decliner;
import util.sql.SqlUpdate;

public class SingleUserConfigurationForm extends Form implements FieldComponentProvider,FireOnClose {
    /**
     * Text fields keyed by column or field name. getComponent is the only writer, and field()
     * reads back from it.
     */
    Map<String,JComponent> fields=Maps.newHashMap();
    Map<String,JLabel> labels=Maps.newHashMap();
    MyCombobox<SupportedCountry> country=MyCombobox.of(SupportedCountry.values()).setSelected(SupportedCountry.Russia);
    MyTextField city=MyTextField.create().setMyLocale(Locales.RU);
    private JButton saveButton=createSaveButton();

    private static final String TEMPLATE = "agent/report/Реквизиты.rtf";

    /**
     * The office city as it was loaded. syncCity compares the edited city text against it to
     * choose between rename, lookup, insert or clear.
     */
    private Location location = Location.undefined;

    @Override
    protected JPanel build() {
        FormBuilder builder=new FormBuilder("right:pref, 3dlu, fill:100dlu:grow, 3dlu, right:pref, 3dlu, fill:100dlu:grow");
        builder.setFieldComponentProvider(this);

        builder.separator(getText("label.user"));
        builder.fullSpanField("user_name");
        builder.fullSpanField("user_in_genitive");

        builder.separator(getText("label.agent"));
        builder.fullSpanField("agent_name");
        builder.field(createLabel("label.country"),country);
        builder.nextFieldColumn();
        builder.field(createLabel("label.city"),city);
        builder.fullSpanField("address");
        builder.field("phone");
        builder.field("fax");
        builder.nextFieldColumn();builder.field("email");
        builder.field("website");

        builder.separator(getText("label.legalEntity"));
        builder.fullSpanField("legal_name");
        builder.fullSpanField("legal_address");
        builder.field("inn");
        builder.nextFieldColumn();
        builder.field("kpp");

        builder.separator(getText("label.bankRequisities"));
        builder.field("settlement_account");
        builder.field("bank");
        builder.nextFieldColumn();
        builder.field("bank_correspondent_account");
        builder.field("bik");

        builder.separator(getText("label.direction"));
        builder.field("director");
        builder.nextFieldColumn();
        builder.field(createLabel("label.inGenitive"),directorGenField().withHint(""));
        builder.fullSpanField("chief_accountant");

        builder.separator();

        builder.panel(
                createButton("printRequisities"),
                createButton("openExtended"),
                FormBuilder.GLUE,
                messenger.getLabel(),
                saveButton,
                createCancelButton()
        );

        field("email").en();
        field("website").en();

        return builder.getPanel();
    }

    @Override
    public void formCreated() {
        // Office data loads before user data so that the user's email fills the shared email field
        // only when the office email is empty.
        try {
            loadOfficeData();

            loadUserData();

            loadConfigurationData();

            loadLegalEntityData();
        } catch (SQLException e) {
            Log.write(e);
            Messenger.error(getText("error.loading",SingleUserConfigurationForm.class),this);
            // Saving is disabled after a load failure so that partly filled fields cannot be
            // written back over the stored rows.
            saveButton.setEnabled(false);
        }
    }

    private void loadLegalEntityData() throws SQLException {
        // This select has no condition, so filloutFields takes whichever row comes first.
        SqlSelect select = new SqlSelect("legal_entities",conn());
        select.select(
                "legal_name",
                "legal_address",
                "inn",
                "kpp",
                "settlement_account",
                "bank",
                "bank_correspondent_account",
                "bik",
                "director",
                "director_in_genitive",
                "chief_accountant"
        );

        filloutFields(select);

        // Refreshes the genitive hint so that it matches the director name that was just loaded.
        updateDirectorGenHint();
    }

    private void loadConfigurationData() throws SQLException {
        SqlSelect select = new SqlSelect("configuration",conn());

        select.select("company_name");
        select.select("company_country");
        select.condition("id",1);

        if (select.next()) {
            field("agent_name").setText(select.getString("company_name"));

            SupportedCountry selectedCountry = SupportedCountry.getById(select.getInt("company_country"));
            country.setSelected(selectedCountry);
        }
    }

    private void loadOfficeData() throws SQLException {
        SqlSelect select=new SqlSelect("offices",conn());

        select.select("address");
        select.select("phone");
        select.select("fax");
        select.select("email");
        select.select("website");
        select.select("city");
        select.select("city.name");
        select.select("city.country");
        select.select("city.country.name");

        select.condition("id",1);

        filloutFields(select);
    }

    /**
     * Reads only the first row. Each column is copied into the text field of the same name when
     * one exists, and columns such as city.name have none. When the loop reaches the city column,
     * it builds the Location from the city id, city.name and the city.country columns, and it
     * shows city.name in the separate city field.
     */
    private void filloutFields(SqlSelect select)
            throws SQLException {
        if (select.next()) {
            for (String colName : select.getColumns()) {
                TextField field = field(colName);
                if (field != null) {
                    field.setText(select.getString(colName));
                }
                if ("city".equals(colName)) {
                    Country country = new Country(select.getInt("city.country"), select.getString("city.country.name"));
                    location = new Location(select.getInt("city"), select.getString("city.name"), country);
                    city.setText(select.getString("city.name"));
                }
            }
        }
    }

    private void loadUserData() throws SQLException {
        SqlSelect select = new SqlSelect("users",conn());

        select.select("name");
        select.select("name_in_genitive");
        select.select("email");
        select.condition("id",1);

        if (select.next()) {
            field("user_name").setText(select.getString("name"));
            field("user_in_genitive").setText(select.getString("name_in_genitive"));
            TextField emailField = field("email");
            if (emailField.getText().isEmpty()) {
                emailField.setText(select.getString("email"));
            }
        }
    }

    /**
     * Returns null for a name that was never created through getComponent. The cast assumes every
     * stored component is a TextField.
     */
    private TextField field(String name) {
        return (TextField)fields.get(name);
    }

    @Override
    protected void init() {
        // Each time the director field loses focus, the genitive field's hint is recomputed.
        directorField()
                .onFocusLost(this::updateDirectorGenHint);
    }

    @Override
    public int getMinWidth() {
        return 640;
    }

    @Override
    public JLabel getLabel(String name) {
    	JLabel res=labels.get(name);
        if (res==null) {
            String text=name;
            if (text.contains("_")) {
                 StringBuilder builder=new StringBuilder();
                 for (String s : Splitter.on("_").split(name)) {
                    builder.append(StringUtils.capitalize(s));
                }
                text=StringUtils.uncapitalize(builder.toString());
            }

            res=createLabel("label."+text);

            labels.put(name,res);
        }

        return res;
    }

    @Override
    public JComponent getComponent(String name){
        JComponent res = fields.get(name);
        if (res == null) {
            res = new TextField();
            ((TextField)res).setMyLocale(Locales.RU);
            fields.put(name, res);
        }

        return res;
    }

    @Override
    @Action
    public void saveAndClose() {
    	// The four tables are updated in sequence, and the form closes only when all of them
    	// succeed. Reloading Configuration lets static readers such as Agent.country() see the new
    	// values. On a SQLException the error is logged and shown, and the form stays open.
    	try {
            saveUserData();

            saveOfficeData();

            saveConfigurationData();

            saveLegalEntityData();

            Configuration.self().reloadConfiguration();

            close();
		} catch (SQLException e) {
			Log.write(e);
			showError("error.saving");
		}
    }

    private void saveLegalEntityData() throws SQLException {
        List<String> fieldNames = ImmutableList.of(
                "legal_name",
                "legal_address",
                "inn",
                "kpp",
                "settlement_account",
                "bank",
                "bank_correspondent_account",
                "bik",
                "director",
                "director_in_genitive",
                "chief_accountant"
        );

        SqlUpdate update = new SqlUpdate("legal_entities",conn());

        for (String field : fieldNames) {
            update.set(field,field(field).getText());
        }

        update.condition("id",1);
        update.update();
    }

    private void saveConfigurationData() throws SQLException {
        SqlUpdate update = new SqlUpdate("configuration",conn());
        update.set("company_name",field("agent_name").getText());
        update.set("company_country",country.getSelected());
        update.condition("id",1);
        update.update();
    }

    /**
     * Returns the city id that the office should store, 0 to clear it, or -1 to leave it as it is.
     * For example, with old Location(5, "A") and new name "B", row 5 is renamed and -1 is
     * returned, because the office still points to id 5. With old id 0 and new name "B", an
     * existing locations row named B supplies its id, and otherwise a row is inserted with the id
     * found for country.name. Clearing a non-empty name returns 0, and an unchanged name returns
     * -1.
     */
    public static int syncCity(String newName, Location oldValue, SupportedCountry country, Conn conn) throws SQLException {
        int result = -1;
        if (newName.isEmpty() && !oldValue.name.isEmpty()) {
            // удаляем город
            result = 0;
        }
        else if (!oldValue.name.equals(newName)) {
            if (oldValue.id != 0) {
                // обновляем название найденного в справочнике города
                SqlUpdate update = new SqlUpdate("locations",conn);
                update.set("name", newName);
                update.condition("id",oldValue.id);
                update.update();
            } else {
                // найден ли он по названию?
                SqlSelect select = new SqlSelect("locations",conn);
                select.select("id");
                select.condition("name", newName);

                int cityId = select.getInt("id");
                if (cityId != 0) {
                    result = cityId;
                } else {
                    // добавляем, если нет совпадений...
                    SqlSelect countrySelect = new SqlSelect("countries", conn);
                    countrySelect.select("id");
                    countrySelect.condition("name", country.name);

                    int countryId = countrySelect.getInt("id");

                    SqlUpdate update = new SqlUpdate("locations", conn);
                    update.set("name", newName);
                    update.set("country", countryId);
                    result = update.inserted();
                }
            }
        }
        return result;
    }

    private void saveOfficeData() throws SQLException {
        // The city is synchronised first because its result decides whether the city column is
        // included in the office update.
        int cityId = syncCity(city.getText(), location, country.getSelected(), conn());

        SqlUpdate update=new SqlUpdate("offices",conn());
        List<String> fieldNames = Arrays.asList("address","phone","fax","email","website");
        for (String field : fieldNames) {
            update.set(field,field(field).getText());
        }
        // Only -1 skips the column. A result of 0, produced by clearing the city, is written like
        // any other id.
        if (cityId != -1) {
            update.set("city",cityId);
        }
        update.condition("id",1);
        update.update();
    }

    private void saveUserData() throws SQLException {
        SqlUpdate update = new SqlUpdate("users",conn());
        update.set("name",field("user_name").getText());
        update.set("name_in_genitive",field("user_in_genitive").getText());
        update.condition("id",1);
        update.update();
    }

    @Action
    public void openExtended() {
        saveAndClose();
        FormManager.self().openForm("multi_user_configuration");
    }

    private void updateDirectorGenHint(){
        // The hint shows the director's full name declined into the genitive case, as a suggestion
        // for the genitive field.
        directorGenField()
                .setHint(Decliner.declineFullName(directorField().text(),Case.Genitive));
    }

    private MyTextField directorGenField() {
        return (MyTextField)getComponent("director_in_genitive");
    }

    private MyTextField directorField() {
        return (MyTextField)getComponent("director");
    }

    @Action
    public void printRequisities() {
        showWaitCursor();
        try {
            BasicDatasource datasource = new BasicDatasource();
            datasource.setValue("Наименование",field("agent_name").getText());
            datasource.setValue("Адрес",field("address").getText());
            datasource.setValue("Телефон",field("phone").getText());
            datasource.setValue("Факс",field("fax").getText());
            datasource.setValue("ЮридическоеНаименование",field("legal_name").getText());
            datasource.setValue("ЮридическийАдрес",field("legal_address").getText());
            datasource.setValue("ИНН",field("inn").getText());
            datasource.setValue("КПП",field("kpp").getText());
            datasource.setValue("РасчетныйСчет",field("settlement_account").getText());
            datasource.setValue("Банк",field("bank").getText());
            datasource.setValue("КорСчет",field("bank_correspondent_account").getText());
            datasource.setValue("БИК",field("bik").getText());
            datasource.setValue("ГенДиректор",field("director").getText());
            datasource.setValue("ГлБухгалтер",field("chief_accountant").getText());

            new RtfReplacer(datasource,TEMPLATE,this::conn).
                    buildAndShow(Optional.empty());
        } catch (SQLException | IOException e) {
            Log.write(e);
        } finally {
            showDefaultCursor();
        }
    }
}
