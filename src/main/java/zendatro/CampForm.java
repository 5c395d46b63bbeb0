/*
 * Edits one camp record: a name and a country picked from a combobox. The country list is loaded
 * from the database through the same DAO type that stores the camp, then added to the combobox.
 * putData copies a loaded Camp into the fields, and getData builds a new Camp from the fields
 * using the id held in the form context.
 */
package zendatro;

import static zendatro.Dict.$;

import com.google.common.collect.ImmutableList;

import common.beans.RequiredField;
import common.db.Conn;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.MyTextField;
import common.swing.form.FormBuilder;

import core.forms.FastForm;

import zendatro.dao.CampDao;
import zendatro.model.Camp;

import java.sql.SQLException;
import java.util.List;

import javax.swing.JComponent;

import tourism.model.Country;

public class CampForm extends FastForm<Camp, List<Country>> {
	MyTextField name = MyTextField.create().ru();
	MyCombobox<Country> country = MyCombobox.create();

	@Override
	protected JComponent build() {
		FormBuilder b = FormBuilder.oneFieldColumn();
		b.field(label("name"), name);
		b.field(label("country"), country);
		b.gapRow();
		b.panel(messenger.getLabel(), FormBuilder.GLUE, saveButton(), cancelButton());
		return b.getPanel();
	}

	@Override
	protected List<JComponent> controls() {
		return ImmutableList.of(name, country);
	}

	@Override
	public int getMinWidth() {
		return 400;
	}

	@Override
	protected List<RequiredField> required() {
		return ImmutableList.of(req(name, $("name")), req(country, $("country")));
	}

	@Override
	protected CampDao dao() {
		return new CampDao();
	}

	@Override
	protected void putData(Camp camp) {
		name.setText(camp.name);
		country.setSelected(camp.country);
	}

	@Override
	protected List<Country> loadLists(Conn conn) throws SQLException {
		// Each call to dao() creates a new CampDao, so loading the countries and storing the camp
		// use separate DAO instances.
		return dao().loadCountries(conn);
	}

	@Override
	protected void loadedLists(List<Country> countries) {
		country.addAll(countries);
	}

	@Override
	protected Camp getData() {
		// The id comes from the form context rather than from the Camp passed to putData, so the
		// stored camp carries whatever id the context holds.
		return new Camp(formContext.getId(), name.getText(), country.getSelected());
	}
}
