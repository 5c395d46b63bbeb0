/*
 * Shows a hotel entry in a package order. It adds a city lookup, an accommodation and room text
 * field, an address field with its own hint popup, a meal-plan combo and a small label with the
 * number of nights. The constructor loads the meal plans and locations through the connection. The
 * country supplier is read only when the city lookup opens. The entry spans two form rows: dates,
 * name, meal plan and city sit on the first, and accommodation and address sit on the second. The
 * nights label is rebuilt from getNights whenever a date button is refreshed or restore runs.
 */
package order.pack;

import beans.LookupField;
import beans.combobox.DBComboBox;

import bl.UserSettings;

import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import common.base.util.Locales;
import common.base.util.MyResources;
import common.db.Conn;
import common.swing.component.field.MyTextField;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.ComboBoxIcon;
import common.swing.util.Swing;

import forms.FormContext;
import forms.FormUtils;

import java.awt.Color;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;

import order.Dict;
import order.model.OrderPropertyPosition;
import order.service.OrderServiceType;

import tourism.model.Country;

@SuppressWarnings("serial")
public class HotelService extends PackageService {

	/**
	 * Before the city selection form opens, this puts the order's current country into the form
	 * context as the "country" parameter. When the supplier yields an empty Optional, no parameter
	 * is set and the lookup is left unfiltered by country.
	 */
	private class LocationLookupField extends LookupField {
		@Override
		protected void handleFormContextBeforeSelect(FormContext context) {
			countryProvider.get().ifPresent(country -> context.setParam("country", country));
		}
	};

	public final LookupField location = new LocationLookupField().withHint("hint.location", HotelService.class);
	public final MyTextField accommodation = MyTextField.create().maxLength(511).width(200);
	public final MyTextField address = MyTextField.create().maxLength(511).width(100);
	public final DBComboBox mealPlan = new DBComboBox();
	private final StyledLabel nightsLabel = new StyledLabel();
	private final JButton addressLookupButton = new JButton(new ComboBoxIcon(Color.BLACK));

	/**
	 * Queried on each lookup rather than once, so a country chosen in the order after this entry
	 * was built still applies.
	 */
	private final Supplier<Optional<Country>> countryProvider;

	private HotelAddressIntelliHints addressHints;

	public HotelService(Conn conn, Supplier<Optional<Country>> countryProvider) {
		super(OrderServiceType.Hotel, conn);
		this.countryProvider = countryProvider;

		// This runs after the base constructor, which may have set name to the national locale.
		// For hotels, name and accommodation instead end up with the en() setting, unless the user
		// manages the keyboard layout manually.
		if (!UserSettings.isManualKeyboardLayout()) {
			name.en();
			accommodation.en();
		}

		location.setMyLocale(Locales.national);
		location.init(conn, "locations", "[name]");

		Swing.setScaledWidth(mealPlan, 70);
		mealPlan.load("meal_plans", conn);

		initNights();

		// The address hints receive the name field as well as the address field. The inline button
		// toggles their popup: if it is open, a click hides it, otherwise a click shows it.
		addressHints = new HotelAddressIntelliHints(address, name, conn);
		addressLookupButton.addActionListener(e -> {
			if (addressHints.isHintsPopupVisible()) {
				addressHints.hidePopup();
			} else {
				addressHints.showHints();
			}
		});
		Swing.installInlineButton(addressLookupButton, address, true);
	}

	private void initNights() {
		// The negative top inset pulls the nights label two pixels up toward the date buttons
		// stacked above it.
		nightsLabel.setBorder(BorderFactory.createEmptyBorder(-2, 2, 0, 0));
	}

	/**
	 * The base call rewrites the start-date text. The nights label must follow because nights may
	 * have changed with it.
	 */
	@Override
	public void updateFromButton() {
		super.updateFromButton();
		updateNightsLabel();
	}

	/**
	 * A new check-out date changes nights, so the label is rebuilt after the button text.
	 */
	@Override
	public void updateUntilButton() {
		super.updateUntilButton();
		updateNightsLabel();
	}

	/**
	 * Two logical rows, the hotel row and the address row. output adjusts four grid rows, row
	 * through row+3, because each has a 3px spacer below it.
	 */
	@Override
	public int getRowSpan() {
		return 2;
	}

	@Override
	protected boolean shouldAddTopMargin() {
		// Always true, so the dates bar gets its 13px top margin even when the property editor
		// writes nothing to the first row. This keeps it level with the top-labelled fields beside
		// it.
		return true;
	}

	@Override
	protected JComponent getDescriptionComponents() {
		ComponentBar b = ComponentBar.of(
				FormBuilder.grow(Swing.addTopLabel(Dict.$("name"), name)),
				Swing.addTopLabel(Dict.$("mealPlan"), mealPlan),
				FormBuilder.RELATED_GAP,
				Swing.addTopLabel(Dict.$("city"), location));

		propertyEditor.appendTo(b, OrderPropertyPosition.FirstRow);
		return b;
	}

	@Override
	public void output(FormBuilder b, int row, int col) {
		// The nights label is stacked under the date buttons with a 4px gap.
		ComponentBar p = ComponentBar.of(createFromDate(), 0, createDateSeparator(), 0, createUntilDate());

		JComponent datesBar = FormBuilder.createStack(p, 4, nightsLabel);

		// строка описания
		ComponentBar b2 = ComponentBar.of(FormBuilder.grow(Swing.addTopLabel(Dict.$("accommodationAndRoomType"), accommodation)),
				Swing.addTopLabel(Dict.$("address"), address));
		propertyEditor.appendTo(b2, OrderPropertyPosition.SecondRow);

		// The dates stack takes three columns from col+3, and the description and tourist button
		// follow at col+5 and col+9, the same as in the base layout.
		b.addComponent(row, col + 3, 3, 1, putDatesTopMargin(datesBar));
		b.addComponent(row, col + 5, getDescriptionComponents());
		b.addComponent(row, col + 9, Swing.bold(touristCountButton));

		b.addComponent(row + 2, 5, 1, b2);
		// col.9 -> empty
		b.adjustRowSpec(row, "pref"); // отель
		b.adjustRowSpec(row + 1, "3px");
		b.adjustRowSpec(row + 2, "pref"); // строка адресом
		b.adjustRowSpec(row + 3, "3px");
	}

	@Override
	public void setCountries(Collection<Integer> countries) {
		// Forwards only to the name hints inherited from the base class. The address hints are not
		// given the countries.
		hints.setCountries(countries);
	}

	/**
	 * Loads saved values into the fields. The caret is moved to 0 so that long hotel names and
	 * addresses show from their start. The nights label is refreshed because the date and nights
	 * may have been set through setters that do not touch it.
	 */
	public void restore(int mealPlanId, int locationId, String hotel, String addressString) {
		mealPlan.setID(mealPlanId);
		location.setID(locationId);
		accommodation.setText(hotel);
		address.setText(addressString);

		accommodation.setCaretPosition(0);
		address.setCaretPosition(0);
		updateNightsLabel();
	}

	/**
	 * Old style ranges are cleared first so that colours from a previous text do not carry over.
	 * For 3 nights the label reads "(3 " plus the localized plural word for 3, then ")". When
	 * nights is 0 or negative, nothing is added and the label is configured empty.
	 */
	private void updateNightsLabel() {
		nightsLabel.clearStyleRanges();

		StyledLabelBuilder b = new StyledLabelBuilder();
		int n = getNights();
		if (n > 0) {
			b.add("(", Colors.GRAY);
			b.add(n + " ", Colors.GRAY_DARKER);
			b.add(MyResources.getText("nights", n, HotelService.class) + ")", Colors.GRAY);
		}
		b.configure(nightsLabel);
	}

	@Override
	public void setLocked(boolean locked) {
		super.setLocked(locked);
		// The four hotel-specific fields follow the lock as read-only, in addition to everything
		// the base class locks.
		Stream.of(location, accommodation, address, mealPlan).forEach(component -> FormUtils.setReadOnly(component, locked));
	}

}
