/*
 * Edits one airport: code, name, country and a row of terminal fields. Country choices arrive
 * through loadLists and loadedLists. putData fills the fields from an existing airport, initNew
 * preselects a country passed by the opener, and getData builds the airport back from the fields.
 * Terminals live in an insertion-ordered map from each text field to the terminal it edits, so an
 * edited terminal keeps its id. Every add or remove rebuilds the terminal panel from that map, and
 * the add button shows only while there are fewer than five fields.
 */
package order;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.beans.RequiredField;
import common.db.Conn;
import common.swing.component.MyButton;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.MyTextField;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;

import core.forms.FastForm;

import dao.Dao;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;

import order.dao.AirportDao;
import order.model.Airport;

import tourism.dao.CountryDao;
import tourism.model.Country;

public class AirportForm extends FastForm<Airport, List<Country>> {

	MyTextField code = textField().width(50).en();
	MyTextField name = textField().ru();
	MyCombobox<Country> country = MyCombobox.create().national();
	private MyButton addTerminalButton = buttonDict("add", this::addTerminal).comboSized();
	ComponentBar terminalPanel = ComponentBar.of(addTerminalButton);
	private ImageIcon removeTerminalIcon = icon("small-cross-gray.png");

	@Override public int getMinWidth() {
		return 400;
	}

	@Override protected JComponent build() {
		FormBuilder builder = FormBuilder.oneFieldColumn();
		builder.complexField(label("code"), code);
		builder.field(label("name"), name);
		builder.field(label("country"), country);
		builder.field(label("terminals"), terminalPanel);
		builder.separator();
		builder.panel(infoLabel(), FormBuilder.GLUE, saveButton(), cancelButton());
		return builder.getPanel();
	}

	@Override protected List<Country> loadLists(Conn conn) throws SQLException {
		return CountryDao.loadAll(conn);
	}

	@Override protected void loadedLists(List<Country> countries) {
		country.addAll(countries);
	}

	@Override protected Airport getData() {
		return new Airport(id(), code.text(), name.text(), country.getSelected(), getTerminals());
	}

	private List<Airport.Terminal> getTerminals() {
		List<Airport.Terminal> list = Lists.newArrayList();
		// Iterates in insertion order, so terminals are saved in on-screen order; blank fields are
		// dropped, so clearing a field removes that terminal.
		for (Map.Entry<MyTextField, Airport.Terminal> en : terminalFields.entrySet()) {
			MyTextField f = en.getKey();
			Airport.Terminal terminal = en.getValue();
			String text = f.text();
			if (!text.isEmpty())
				list.add(new Airport.Terminal(terminal.id, text));
		}
		return list;
	}

	private void setTerminals(List<Airport.Terminal> terminals) {
		// Cleared first so loading another airport does not append to the previous terminal
		// fields.
		terminalFields.clear();
		terminals.forEach(t -> {
			MyTextField field = terminalField();
			field.setText(t.name);
			terminalFields.put(field, t);
		});
		updateTerminalFields();
	}

	private MyTextField terminalField() {
		return textField().width(30).en();
	}

	/**
	 * Keys are field instances, so two terminals with the same name stay separate entries.
	 */
	private Map<MyTextField, Airport.Terminal> terminalFields = Maps.newLinkedHashMap();

	private void addTerminal() {
		MyTextField field = terminalField();
		// Id 0 marks a terminal not yet saved; its name is taken from the field when getData runs.
		terminalFields.put(field, new Airport.Terminal(0, ""));
		updateTerminalFields();
		field.requestFocusInWindow();
	}

	private void removeTerminal(MyTextField field) {
		terminalFields.remove(field);
		updateTerminalFields();
	}

	private void updateTerminalFields() {
		// Rebuilt from scratch each time: for each terminal the field, a 2px gap, its remove
		// button and a 7px gap, then the add button.
		terminalPanel.clear();
		for (MyTextField field : terminalFields.keySet()) {
			JButton button = Swing.flatButton(removeTerminalIcon, "", () -> removeTerminal(field));
			terminalPanel.addFixed(field);
			terminalPanel.addGap(2);
			terminalPanel.addFixed(button);
			terminalPanel.addGap(7);
		}
		// With 4 fields the add button stays; after a fifth it is hidden, and removing one brings
		// it back.
		if (terminalFields.size() < 5) {
			terminalPanel.addFixed(addTerminalButton);
		}
		Swing.repaint(terminalPanel);
	}

	@Override protected Dao<Airport> dao() {
		return new AirportDao();
	}

	@Override protected List<RequiredField> required() {
		// Only name and country are required; code and terminals may be left empty.
		return ImmutableList.of(req(name, Dict.$("name")), req(country, Dict.$("country")));
	}

	@Override protected void putData(Airport airport) {
		code.setText(airport.code);
		name.setText(airport.name);
		country.setSelected(airport.country);
		setTerminals(airport.terminals);
	}

	@Override protected void initNew() {
		// The country may come from AirportCatalogForm.contextForAdding.
		if (formContext.containsParam("country"))
			country.setSelected(formContext.<Country>getParam("country"));
	}
}
