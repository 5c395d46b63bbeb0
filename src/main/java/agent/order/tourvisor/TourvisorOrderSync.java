/*
 * Fills the fields of a booking form from an imported order, using TourvisorImport to find or
 * create the rows behind each lookup and then setting their ids. sync runs the departure city,
 * country and location, hotel, route and supplier steps in that order. Optional fields that are
 * absent are skipped, and each step may insert rows through the importer's connection.
 */
package agent.order.tourvisor;

import agent.order.tourvisor.model.Order;

import beans.LookupField;
import beans.combobox.DBComboBox;

import com.google.common.base.Joiner;

import common.base.StreamUtils;
import common.db.Conn;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.MyTextField;

import java.sql.SQLException;
import java.util.Optional;

import tourism.model.Country;
import tourism.model.Location;

public class TourvisorOrderSync {
	private final MyCombobox<Location> departureCity;
	private final TourvisorImport importer;
	private final Order order;
	private final LookupField country;
	/**
	 * Optional fields exist only on some forms; an empty Optional means that step leaves the form
	 * alone.
	 */
	private final Optional<LookupField> location;
	private final Optional<MyTextField> hotel;
	private final Optional<DBComboBox> mealPlan;
	private final Optional<MyTextField> acc;
	private final Optional<MyTextField> route;
	private final LookupField supplier;

	public TourvisorOrderSync(Order order, MyCombobox<Location> departureCity, LookupField country, Optional<LookupField> location, Optional<MyTextField> hotel, Optional<DBComboBox> mealPlan, Optional<MyTextField> acc, Optional<MyTextField> route, LookupField supplier, Conn conn) {
		this.order = order;
		this.departureCity = departureCity;
		this.country = country;
		this.location = location;
		this.hotel = hotel;
		this.mealPlan = mealPlan;
		this.acc = acc;
		this.route = route;
		this.supplier = supplier;
		this.importer = new TourvisorImport(conn);
	}

	public void sync() throws SQLException {
		syncDepartureCity();
		syncCountryAndLocation();
		syncHotel();
		syncRoute();
		syncSupplier();
	}

	/**
	 * An empty supplier name clears the field; otherwise the contractor is found or inserted and
	 * its id is selected.
	 */
	private void syncSupplier() throws SQLException {
		if (order.tour.lanbevio.isEmpty()) {
			supplier.clear();
			return;
		}
		int syncLanbevio = importer.syncLanbevio(order.tour.lanbevio);
		supplier.setID(syncLanbevio);
	}

	private void syncRoute() {
		if (route.isPresent())
			route.get().setText(order.tour.name);
	}

	/**
	 * The meal plan is synced only when it has a name; a plan with only a code clears the field.
	 */
	private void syncHotel() throws SQLException {
		if (hotel.isPresent())
			hotel.get().setText(order.tour.hotel);

		if (mealPlan.isPresent()) {
			if (!order.tour.mealPlan.name.isEmpty()) {
				int syncMealPlan = importer.syncMealPlan(order.tour.mealPlan);
				mealPlan.get().setID(syncMealPlan);
			} else {
				mealPlan.get().clear();
			}
		}
		if (acc.isPresent())
			acc.get().setText(Joiner.on(", ").join(order.tour.accommodation, order.tour.room));
	}

	/**
	 * An empty country clears the country field. The location is set only when a resort is given
	 * and is otherwise left as it was, not cleared.
	 */
	private void syncCountryAndLocation() throws SQLException {
		if (!order.tour.country.isEmpty()) {
			int syncCountry = importer.syncCountry(order.tour.country);
			country.setID(syncCountry);
		} else {
			country.clear();
		}


		if (location.isPresent() && !order.tour.resort.isEmpty()) {
			int syncLocation = importer.syncLocation(order.tour.resort, order.tour.country);
			location.get().setID(syncLocation);
		}
	}

	/**
	 * Selects an existing combo item whose name matches exactly. If none matches, it finds or
	 * creates a location under the fixed domestic country and adds it to the combo, with a country
	 * of id 0 and an empty name, before selecting it.
	 */
	private void syncDepartureCity() throws SQLException {
		if (isDepartureCityChanged()) {
			Optional<Location> findFirst = StreamUtils.streamOf(departureCity.getItems())
					.filter(location -> location.name.equals(order.tour.departureCity))
					.findFirst();
			if (findFirst.isPresent()) {
				departureCity.setSelected(findFirst.get());
			} else {
				int syncLocation = importer.syncLocation(order.tour.departureCity, "Россия");
				Location location = new Location(syncLocation, order.tour.departureCity, new Country(0, ""));
				departureCity.addAll(location);
				departureCity.setSelected(location);
			}
		}
	}

	/**
	 * True only when the order names a departure city and the combo has nothing selected or a
	 * differently named item.
	 */
	private boolean isDepartureCityChanged() {
		return !order.tour.departureCity.isEmpty() && (!departureCity.isSelected() || !order.tour.departureCity.equals(departureCity.getSelected().name));
	}
}
