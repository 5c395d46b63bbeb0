/*
 * Edits a bus station's name, city and address, plus a separate country combobox that narrows the
 * city list. Once the country reference list loads, refListsLoaded links country changes to a
 * reload of cities for that country. It also shows a gray hint in an empty city box, applies a
 * city id passed by the opener, and selects the country of a loaded station's city. A city id
 * loads that location in the background to set both city and country.
 */
package order;

import base.model.Country;
import base.model.Location;
import base.model.meta.CountryMeta;
import base.model.meta.LocationMeta;

import common.app.App;
import common.base.model.ObjectLists;
import common.base.model.ObjectMeta;
import common.base.util.CollectionUtils;
import common.db.ObjectDao;
import common.swing.component.combobox.MyCombobox;
import common.swing.form.FormMode;
import common.swing.form.NewFormBuilder;
import common.swing.util.Colors;

import core.forms.ObjectForm;
import core.forms.ObjectFormParams;
import core.utils.ObjComboboxEnhancer;

import java.awt.Component;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;

import order.model.BusStation;
import order.model.meta.BusStationMeta;

public class BusStationForm extends ObjectForm.Simple<BusStation, BusStationMeta, BusStationMeta.Field> {

	private final MyCombobox<Country> country = MyCombobox.create().national();

	public BusStationForm(ObjectFormParams<BusStation> p) {
		super(p);
		ObjComboboxEnhancer.enhance(country, CountryMeta.COUNTRY, App.conf(), this::conn);
	}

	@Override
	public int getMinWidth() {
		return 370;
	}

	@Override
	protected BusStationMeta meta() {
		return BusStationMeta.BUS_STATION;
	}

	@Override
	protected NewFormBuilder form() {
		NewFormBuilder form = NewFormBuilder.oneFieldColumn();
		form.row(field(BusStationMeta.Field.Name));
		form.row(label("country"), country);
		form.row(field(BusStationMeta.Field.City));
		form.row(field(BusStationMeta.Field.Address));
		return appendSeparatorAndBottomBarTo(form);
	}

	@Override
	protected FormMode getFormMode() {
		return FormMode.Edit;
	}

	@Override
	protected Collection<? extends Component> getFocusTraversalSequence() {
		// Country sits between name and city, as in the layout; every field here must have an
		// editor component, or get() throws.
		return CollectionUtils.list(
				field(BusStationMeta.Field.Name).editorComponent().get()
				, country
				, field(BusStationMeta.Field.City).editorComponent().get()
				, field(BusStationMeta.Field.Address).editorComponent().get()
		);
	}

	@Override
	protected boolean insertComboboxAddItem(BusStationMeta.Field field) {
		// Returns false for every field, so no field asks for an add-item entry.
		return false;
	}

	@Override
	protected List<ObjectMeta<?>> loadedRefLists() {
		return CollectionUtils.single(CountryMeta.COUNTRY);
	}

	@Override
	protected void refListsLoaded(ObjectLists lists) {
		country.setAll(lists.getList(CountryMeta.COUNTRY));
		country.onSelectionChange(this::updateCity);

		MyCombobox cityCombo = field(BusStationMeta.Field.City).getCombobox();
		// With no city selected, a String hint is added as an item; the renderer grays it and
		// picking it clears the selection, so the hint never stays selected.
		if (!cityCombo.notSelected()) {
			// A city is already selected, no hint needed
		} else {
			cityCombo.addAll(Dict.$("msg.selectCountryFirst"));
			cityCombo.setItemRendererHandler((l, o) -> {
				if (o instanceof String) {
					l.setForeground(Colors.GRAY_DARKER);
				}
			});
			cityCombo.onSelectionChange(v -> {
				if (v instanceof String) cityCombo.clearSelected();
			});
		}
		context.<Integer>param("city").ifPresent(this::updateCity);

		// For an existing station, selecting its city's country fires the country listener, which
		// reloads the cities for that country.
		loadedData.map(v -> v.city).ifPresent(c -> country.setSelected(c.country));
		field(BusStationMeta.Field.Name).editorComponent().ifPresent(JComponent::requestFocus);
	}

	private void updateCity(int cityId) {
		// Loads the city off the UI thread; on success it selects both the city and its country.
		exec(() -> {
			return ObjectDao.of(LocationMeta.LOCATION, App.conf()).load(cityId, conn());
		}).onSuccessOpt((Location city) -> {
			field(BusStationMeta.Field.City).getCombobox().setSelectedItem(city);
			country.setSelectedItem(city.country);
		});
		// Runs before the load finishes, so the city is selected at once if it is already among
		// the items.
		field(BusStationMeta.Field.City).getCombobox().selectById(cityId);
	}

	private void updateCity(Country value) {
		// Reloads the city combobox with locations whose Country field matches the chosen country.
		loadCombobox(field(BusStationMeta.Field.City).getCombobox(),
				LocationMeta.LOCATION,
				LocationMeta.Field.Country, value, LocationMeta.Field.Name
		);
	}
}
