/*
 * Edits a location's name and country. The country combobox is filled by loadLists and
 * loadedLists. When the database holds more than one country, the list starts with a load-all
 * entry of id -1, and picking it replaces the items with the database countries merged into the
 * full country list. A location that arrives with id 0 and a name is treated as a new catalog
 * entry: its save button is relabelled and saving it needs a paid license.
 */
package tourism;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import common.beans.RequiredField;
import common.db.Conn;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.MyTextField;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;

import core.forms.FastForm;
import core.utils.ComboboxEnhancer;

import dao.Dao;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import tourism.dao.CountryDao;
import tourism.dao.CountryNameDao;
import tourism.dao.LocationDao;
import tourism.model.Country;
import tourism.model.CountryName;
import tourism.model.Location;

public class LocationForm extends FastForm<Location, List<CountryName>> {

	MyTextField name = MyTextField.create().ru();
    @SuppressWarnings("unchecked") MyCombobox<CountryName> country = MyCombobox.create().national();

    private boolean mayAddToCatalog;

    @Override public int getMinWidth() {
        return 366;
    }

	@Override protected JComponent build() {
		FormBuilder builder = FormBuilder.oneFieldColumn();
		builder.field(label("name"), name);
		builder.field(label("country"), country);
		return withSeparatorAndBottomBar(builder);
	}

	@SuppressWarnings("unchecked")
    @Override protected void init() {
        ComboboxEnhancer.enhance(country, "countries", new CountryNameDao(), this::conn);

        // A country passed in by the opening form preselects the combobox.
        if (formContext.containsParam("country")) {
            Country c = (Country) formContext.getParam("country");
            country.setSelected(new CountryName(c));
        }

        // Entries with id 0 or below, such as the load-all entry, are drawn in gray.
        country.setItemRendererHandler((label, value) -> {
            if (value.id <= 0)
                label.setForeground(Colors.GRAY_DARKER);
        });

        country.onSelectionChange(value -> {
            if (value.id == -1) {  // Load all countries
                // The items are cleared before the merged list is added, so no entry appears
                // twice, and the popup is reopened to show the new list.
                country.removeAllItems();
                exec(() -> addAllCountries(CountryName.listOf(CountryDao.loadAll(conn()))))
                    .onSuccess(list -> { loadedLists(list); country.showPopup(); });
            }
        });
    }

    @Override protected void initAfterBuild() {
        if (mayAddToCatalog) {
            setSaveButtonLabel(Dict.$("addToCatalog"));
        }
    }

    @Override protected List<RequiredField> required() {
        return ImmutableList.of(req(name, Dict.$("name")), req(country, Dict.$("country")));
    }

    @Override protected List<CountryName> loadLists(Conn conn) throws SQLException {
        List<Country> countries = CountryDao.loadAll(conn);
        List<CountryName> names = CountryName.listOf(countries);

        // With zero or one country in the database the full list is merged in at once and no
        // load-all entry appears; otherwise that entry comes first, followed by the database
        // countries.
        if (countries.size() <= 1) {
            return addAllCountries(names);
        }
        else {
            List<CountryName> list = Lists.newArrayList();
            list.add(new CountryName(-1, Dict.$("loadAllCountries"), "", 0));
            list.addAll(names);
            return list;
        }
    }

    /**
     * Countries from the given list take precedence over same-named ones from
     * CountryCatalogForm.loadAllCountries, and the union is sorted by CountryName's natural order.
     * Example: given A and a full list of A and B, the result holds the given A plus the full
     * list's B.
     */
    private List<CountryName> addAllCountries(List<CountryName> names) {
        List<CountryName> allCountries = CountryCatalogForm.loadAllCountries();
        Set<String> existent = names.stream().map(name -> name.name).collect(Collectors.toSet());
        List<CountryName> union = Lists.newArrayList();
        union.addAll(names);
        union.addAll(allCountries.stream().filter(name -> !existent.contains(name.name)).collect(Collectors.toList()));
        return Ordering.natural().immutableSortedCopy(union);
    }

    @Override protected void loadedLists(List<CountryName> list) {
        country.addAll(list);
        // Shows at most 20 rows: 35 items give 20 and 7 items give 7.
        country.setMaximumRowCount(country.getItemCount() > 20 ? 20 : country.getItemCount());
    }

    @Override protected Location getData() {
		return new Location(id(), name.text(), country.getSelected().asCountry());
	}

	@Override protected void putData(Location location) {
        name.setText(location.name);
        country.setSelected(new CountryName(location.country));
        // initAfterBuild and canSave both read this flag.
        mayAddToCatalog = location.id == 0 && !location.name.isEmpty();
	}

	@Override protected Dao<Location> dao() {
		return new LocationDao();
	}

    @Override protected boolean canSave() {
        // Adding a new entry to the catalog requires a paid license; otherwise the usual checks
        // apply.
        if (mayAddToCatalog && !hasPaidLicense()) return false;
        return super.canSave();
    }
}
