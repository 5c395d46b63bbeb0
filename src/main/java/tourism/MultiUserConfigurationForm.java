/*
 * Edits the single configuration row with id 1: company names, country, national and main
 * currencies, and which office and legal entity are marked main. init wires the two catalog tables
 * to their database tables, rebuilds their context menus and renderers, then calls loadData to
 * fill the fields. The main office and main legal entity live only in two int fields until
 * saveAndClose writes every field back, asks the application to refresh its configuration and
 * posts system event 1. Closing the window by any route goes through that same save.
 */
package tourism;

import agent.conf.SupportedCountry;

import beans.combobox.DBComboBox;
import beans.field.TextField;

import catalog.CatalogTable;
import catalog.CatalogTableBindings;

import common.db.SqlSelect;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.table.Row;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;

import core.KernelApplication;
import core.forms.FireOnClose;
import core.forms.Form;
import core.utils.SystemEvents;

import java.awt.Color;
import java.sql.SQLException;

import javax.swing.JPanel;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

import tourism.dao.LegalEntityDao;

import util.Curr;
import util.Log;
import util.Messenger;
import util.sql.SqlUpdate;

public class MultiUserConfigurationForm extends Form implements FireOnClose {

	TextField name = TextField.create();
	TextField nameEn = TextField.create();
	TextField nameShort = TextField.create();
	MyCombobox<SupportedCountry> country = MyCombobox.of(SupportedCountry.values()).setSelected(SupportedCountry.Russia);
	DBComboBox nationalCurrency = new DBComboBox();
	DBComboBox mainCurrency = new DBComboBox();
	CatalogTable legalEntities = CatalogTable.create();
	CatalogTable offices = CatalogTable.create();
	
	/**
	 * Id of the office row drawn in black; 0 until loadData reads a row, and changed afterwards
	 * only by setMainOffice.
	 */
	private int mainOffice;
	private int mainLegalEntity;

	@Override
	public int getMinWidth() {
		return 500;
	}
	
	@Override
	protected JPanel build() {
		// Two label/field pairs with the last column at preferred width; the name fields pass a
		// span of 3 so they stretch past the second label column.
		FormBuilder b = new FormBuilder("$label, $lcgap, $field, $fgap, $label, $lcgap, fill:pref");
		b.field(createLabel("label.name"), name, 3);
		b.field(createLabel("label.nameEn"), nameEn, 3);
		b.field(createLabel("label.nameShort"), nameShort, 3);
		b.field(createLabel("label.country"), country);
		b.nextFieldColumn();
		b.complexField(createLabel("label.nationalCurrency"), Curr.setCurrencyComboboxWidth(nationalCurrency));
		b.complexField(createLabel("label.mainCurrency"), Curr.setCurrencyComboboxWidth(mainCurrency));
		b.gapRow();
		b.separator(getText("separator.legalEntities"));
		b.panel(legalEntities);
		b.separator(getText("separator.offices"));
		b.panel(offices);
		b.buttons(createSaveButton(), createCancelButton());
		return b.getPanel();
	}
	
	@Override
	protected void init() {
		CatalogTableBindings officesBindings = new CatalogTableBindings(offices, "offices", conn());
		CatalogTableBindings legalEntitiesBindings = new CatalogTableBindings(legalEntities, "legal_entities", conn());
		// The default menu items are cleared, so offices offer only add and set-main, with no
		// removal.
		offices.getContextMenu().removeAll();
		offices.getContextMenu().add(officesBindings.getAddAction());
		offices.getContextMenu().addSeparator();
		offices.getContextMenu().add(action("setMainOffice"));
		
		legalEntities.getContextMenu().removeAll();
		legalEntities.getContextMenu().add(legalEntitiesBindings.getAddAction());
		// Removal goes through removeLegalEntity, which checks usages before anything is deleted.
		legalEntities.getContextMenu().add(Swing.menuItem(base.Dict.$("remove"), this::removeLegalEntity));
		legalEntities.getContextMenu().addSeparator();
		legalEntities.getContextMenu().add(action("setMainLegalEntity"));
		
		// The renderer reads mainOffice at paint time, so the set-main actions must repaint the
		// table for the colour to move.
		offices.setCellRendererHandler((c, r, row, column, sel) -> c.setForeground(r.getId() == mainOffice ? Color.BLACK : Colors.GRAY));
		legalEntities.setCellRendererHandler((c, r, row, column, sel) -> c.setForeground(r.getId() == mainLegalEntity ? Color.BLACK : Colors.GRAY));
		
		loadData();
	}

	private void loadData() {
		// The currency lists are loaded before the selections are set from the configuration row.
		nationalCurrency.load("currencies", conn());
		mainCurrency.load("currencies", conn());

		SqlSelect s = new SqlSelect("configuration", conn());
		s.select("company_name");
		s.select("company_name_en");
		s.select("company_name_short");
		s.select("company_country");
		s.select("national_currency");
		s.select("main_currency");
		s.select("main_office");
		s.select("main_legal_entity");
		s.condition("id", 1);
		
		try {
			// With no row for id 1, every field keeps its default, the country stays Russia and
			// both main ids stay 0.
			if (s.next()) {
				name.setText(s.getString("company_name"));
				nameEn.setText(s.getString("company_name_en"));
				nameShort.setText(s.getString("company_name_short"));
				nationalCurrency.setID(s.getInt("national_currency"));
				mainCurrency.setID(s.getInt("main_currency"));
				mainOffice = s.getInt("main_office");
				mainLegalEntity = s.getInt("main_legal_entity");
				SupportedCountry country = SupportedCountry.getById(s.getInt("company_country"));
				this.country.setSelected(country);
			}
		} catch (SQLException e) {
			Log.write(e);
		}
	}
	
	@Action
	@Override
	public void saveAndClose() {
		try {
			// Focus is pulled off whichever editor holds it before saveData reads the values.
			getContentPane().requestFocus();
			saveData();
			((KernelApplication) Application.getInstance()).updateConfigurations(conn());
			SystemEvents.post(1, conn());
			super.close();
		} catch (SQLException e) {
			Log.write(e);
		}
	}

	private void saveData() throws SQLException {
		SqlUpdate u = new SqlUpdate("configuration", conn());

		u.set("company_name", name.getText());
		u.set("company_name_en", nameEn.getText());
		u.set("company_name_short", nameShort.getText());
		u.set("main_currency", mainCurrency.getID());
		u.set("national_currency", nationalCurrency.getID());
		u.set("main_office", mainOffice);
		u.set("main_legal_entity", mainLegalEntity);
		u.set("company_country", country.getSelected());

		// Writes the same columns that loadData reads, always to the row with id 1.
		u.condition("id", 1);
		u.update();
	}
	
	@Action
	@Override
	public void close() {
		// Any close request saves first; only saveAndClose calls the real close.
		saveAndClose();
	}
	
	@Action
	public void setMainOffice() {
		Row row = offices.getSelectedItem();
		if (row == null) return;
		mainOffice = row.getId();
		offices.repaint();
	}
	
	@Action
	public void setMainLegalEntity() {
		Row row = legalEntities.getSelectedItem();
		if (row == null) return;
		mainLegalEntity = row.getId();
		legalEntities.repaint();
	}
	
	private void removeLegalEntity() {
		Row row = legalEntities.getSelectedItem();
		if (row == null) return;
		
		int id = row.getId();
		// A row with id 0 is dropped from the table only, with no database call.
		if (id == 0) {
			removeLegalEntityRow(row);
		} else {
			// For a stored row, the usage count is fetched through exec; with 0 usages the entity
			// is deleted, otherwise, say with 3 usages, a message shows the count and the row
			// stays.
			exec(() -> LegalEntityDao.findLegalEntityUsages(id, conn())).onSuccess(result -> {
				if (result == 0) {
					removeLegalEntity(id, row);
				} else {
					Messenger.message(base.Dict.$("msg.foundLegalEntityUsages", result), this);
				}
			});
		}
	}

	private void removeLegalEntity(int id, Row row) {
		execute(() -> {
			LegalEntityDao.removeLegalEntity(id, conn());
		}).onSuccessRun(() -> {
			removeLegalEntityRow(row);
		});
	}

	private void removeLegalEntityRow(Row row) {
		legalEntities.removeRow(row);
		legalEntities.repaint();
	}
}
