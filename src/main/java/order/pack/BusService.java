/*
 * Builds and runs one bus leg of a package order: a set of editors for the cities, stations,
 * operator, class, bus number, times and seats, plus two styled summary labels that stand in for
 * those editors when they are hidden. The constructor wires the combo boxes and starts background
 * loads of operators and classes. A change of city reloads that side's stations. output() must run
 * before outputFields(), because it stores the FormBuilder and base row that outputFields() and
 * the visibility methods write to. restore() fills the editors and sets restored, so the next
 * outputFields() shows the summary. Clicking a summary label calls edit() to bring the editors
 * back.
 */
package order.pack;

import agent.Agent;

import beans.combobox.DBComboBox;

import bl.Configuration;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.jgoodies.forms.layout.CellConstraints;
import com.jidesoft.swing.StyledLabelBuilder;

import common.app.App;
import common.app.model.AppConf;
import common.base.HasId;
import common.base.StreamUtils;
import common.base.Try;
import common.base.util.Log;
import common.db.Conn;
import common.db.Criteria;
import common.db.ObjectDao;
import common.db.OrderBy;
import common.swing.component.MyLabel;
import common.swing.component.MyLinkButton;
import common.swing.component.MyStyledLabel;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.MyTextField;
import common.swing.component.field.TimeField;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import core.utils.ObjComboboxEnhancer;

import filter.model.ValueFilter;

import forms.FormUtils;
import forms.OpenedFormListener;

import java.awt.Component;
import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

import order.Dict;
import order.model.BusClass;
import order.model.BusOperator;
import order.model.BusStation;
import order.model.OrderPropertyPosition;
import order.model.meta.BusClassMeta;
import order.model.meta.BusOperatorMeta;
import order.model.meta.BusStationMeta;
import order.property.OrderPropertyEditor;
import order.service.OrderServiceType;

public class BusService extends PackageService implements OpenedFormListener {

	public final MyCombobox<BusClass> busClass = MyCombobox.create();
	public final MyCombobox<BusOperator> busOperator = MyCombobox.create();
	public final TimeField departure = new TimeField();
	public final TimeField arrival = new TimeField();
	public final MyTextField busNumber = new MyTextField();
	public final DBComboBox originCity = new DBComboBox();
	public final DBComboBox destinationCity = new DBComboBox();
	public final MyCombobox<BusStation> originStation = MyCombobox.create();
	public final MyCombobox<BusStation> destinationStation = MyCombobox.create();
	/**
	 * Arrow image loaded from PackagePanel's icon resources and placed between the origin and
	 * destination city combos.
	 */
	private final Icon arrowIcon =
			Swing.iconProvider(PackagePanel.class, "resources/icons/").icon("arrow.png");
	private final MyLabel arrowLabel = MyLabel.label().icon(arrowIcon);
	/**
	 * These grayed captions sit in controls, so they are hidden and shown together with the
	 * editors they describe.
	 */
	private MyLabel busOperatorLabel = MyLabel.label(Dict.$("busOperator")).grayed();
	private MyLabel busClassLabel = MyLabel.label(Dict.$("class")).grayed();
	private MyLabel originStationLabel = MyLabel.label(Dict.$("originStationAbbr")).grayed();
	private MyLabel destinationStationLabel = MyLabel.label(Dict.$("destinationStationAbbr")).grayed();
	private MyLabel busNumberLabel = MyLabel.label(Dict.$("busNumber")).grayed();
	private MyLabel departureLabel = MyLabel.label(Dict.$("busDeparture")).grayed();
	private MyLabel arrivalLabel = MyLabel.label(Dict.$("busArrival")).grayed();
	/**
	 * firstLabel and secondLabel hold the read-only summary built by updateViewLabels. They are
	 * visible only while the editors are hidden, and a click on either one calls edit().
	 */
	private MyStyledLabel firstLabel = MyStyledLabel.create();
	private MyStyledLabel secondLabel = MyStyledLabel.create();
	private MyLinkButton seatsLink = MyLinkButton.linkButton(Dict.$("seats"), this::showSeatsEditor);
	/**
	 * Starts hidden and is shown only in edit mode when at least one seat is defined.
	 */
	private MyLabel seatsLabel = MyLabel.create(Dict.$("seats") + ":").grayed().hidden();
	/**
	 * Replaced wholesale by setTourists, updateTourists and the seat editor callback, so a
	 * reference to the old list can go stale.
	 */
	private List<Seat> seats = Lists.newArrayList();
	/**
	 * Base row and builder come from output(). outputFields, updateFieldVisibility and updateGaps
	 * cannot run before output() has been called.
	 */
	private int row;
	private FormBuilder formBuilder;
	protected boolean restored;
	/**
	 * Wraps the constructor's connection so the combo enhancers and the background workers all
	 * share it.
	 */
	private final Supplier<Conn> conn;
	/**
	 * Read once when the object is built, so a later configuration change does not affect this
	 * instance.
	 */
	private boolean ignoreCountry =
			Configuration.self().getBoolean("ignore_country_in_bus_service");

	public BusService(Conn conn) {
		super(OrderServiceType.Bus, conn);
		this.conn = () -> conn;
		AppConf appConf = App.conf();
		ObjComboboxEnhancer.enhance(busOperator, BusOperatorMeta.BUS_OPERATOR, appConf, this.conn).insertAddItem();
		ObjComboboxEnhancer.enhance(busClass, BusClassMeta.BUS_CLASS, appConf, this.conn).insertAddItem();
		// The add-station dialog gets the currently selected origin city as its "city" parameter,
		// so a new station belongs to that city.
		ObjComboboxEnhancer.enhance(originStation, BusStationMeta.BUS_STATION, appConf, this.conn)
				.onAdd(context -> context.withParam("city", originCity.getID())).insertAddItem();
		ObjComboboxEnhancer.enhance(destinationStation, BusStationMeta.BUS_STATION, appConf, this.conn)
				.onAdd(context -> context.withParam("city", destinationCity.getID()))
				.insertAddItem();
		originCity.init("locations", conn);
		destinationCity.init("locations", conn);
		// Each city change reloads the station list for that side only.
		originCity
				.addChangeListener(evt -> updateBusStations(originStation, originCity.getID()));
		destinationCity
				.addChangeListener(evt -> updateBusStations(destinationStation, destinationCity.getID()));
		Swing.setWidth(busClass, 120);
		Swing.setWidth(busOperator, 120);
		Swing.setWidth(busNumber, 60);
		Swing.setWidth(originCity, 120);
		Swing.setWidth(destinationCity, 120);
		Swing.setWidth(originStation, 120);
		Swing.setWidth(destinationStation, 120);
		// Equal caption widths keep the second and third rows aligned column by column.
		Swing.setTheSameWidths(departureLabel, arrivalLabel);
		Swing.setTheSameWidths(originStationLabel, destinationStationLabel);
		Swing.setTheSameWidths(busOperatorLabel, busClassLabel);
		destinationStationLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		initServiceLabel(firstLabel);
		initServiceLabel(secondLabel);
		// Runs asynchronously, so the operator and class combos stay empty until the worker
		// finishes.
		loadOperatorsAndClasses();
	}

	/**
	 * Loads the stations whose City equals cityID, ordered by Name, on a background worker. On
	 * success it replaces the combo's items and rebuilds the summary, which may name a station.
	 */
	private void updateBusStations(MyCombobox<BusStation> stationComboBox, int cityID) {
		AppConf conf = App.conf();
		Criteria.Int criteria = Criteria.eq(BusStationMeta.Field.City, cityID,
				conf.getDbMeta(BusStationMeta.BUS_STATION));
		OrderBy orderBy = OrderBy.field(BusStationMeta.Field.Name, BusStationMeta.BUS_STATION);
		ObjectDao dao = ObjectDao.of(BusStationMeta.BUS_STATION, conf);
		MySwingWorker
				.exec(() -> dao.loadAll(criteria, orderBy, conn.get()))
				.onSuccess(stations -> {
					stationComboBox.setAll(stations);
					updateViewLabels();
				});
	}

	private static class Data {
		public final List<BusOperator> operators;
		public final List<BusClass> classes;

		public Data(List<BusOperator> operators, List<BusClass> classes) {
			this.operators = operators;
			this.classes = classes;
		}
	}

	private void loadOperatorsAndClasses() {
		// The connection is fetched on the calling thread and then captured by the worker lambda.
		Conn conn = this.conn.get();
		MySwingWorker.exec(() -> {
			List<BusOperator> operators = ObjectDao.of(BusOperatorMeta.BUS_OPERATOR, App.conf()).loadAll(conn);
			List<BusClass> classes = ObjectDao.of(BusClassMeta.BUS_CLASS, App.conf()).loadAll(conn);
			return new Data(operators, classes);
		}).onSuccess(data -> {
			busOperator.setAll(data.operators);
			busClass.setAll(data.classes);
			updateViewLabels(); // after busOperator update
		});
	}

	/**
	 * Makes a summary label look and act like a link: no border, a hand cursor, and a click opens
	 * the editors.
	 */
	private void initServiceLabel(MyStyledLabel serviceLabel) {
		serviceLabel.setBorder(BorderFactory.createEmptyBorder());
		serviceLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		serviceLabel.onClick(this::edit);
	}

	@Override
	public void output(FormBuilder formBuilder, int row, int cellPosition) {
		super.output(formBuilder, row, cellPosition);
		this.row = row;
		this.formBuilder = formBuilder;
	}

	@Override
	protected JComponent getDescriptionComponents() {
		ComponentBar cb = ComponentBar.of(
				addTopGap(firstLabel), 0, FormBuilder.grow(name));
		propertyEditor.appendTo(cb, OrderPropertyPosition.FirstRow);
		return cb;
	}

	/**
	 * Rebuilds the service's three content rows at column 5: cb at row, cb1 at row+2 and cb2 at
	 * row+4. The old components are removed first, so repeated calls do not stack duplicates. The
	 * editors are shown only when the service has not been restored.
	 */
	public void outputFields() {
		updateViewLabels();
		updateFieldVisibility(!restored);
		formBuilder.removeComponents(row, 5);
		formBuilder.removeComponents(row + 2, 5);
		formBuilder.removeComponents(row + 4, 5);
		// Adds a 13px top inset to the arrow when the property editor also writes to the first
		// row.
		if (propertyEditor.outputsToFirstRow())
			arrowLabel.setBorder(BorderFactory.createEmptyBorder(13, 0, 0, 0));
		ComponentBar cb = ComponentBar.of(addTopGap(firstLabel),
				FormBuilder.grow(addTopLabelIfProp(Dict.$("originCity"), originCity)),
				arrowLabel,
				FormBuilder.grow(addTopLabelIfProp(Dict.$("destinationCity"), destinationCity)),
				FormBuilder.UNRELATED_GAP,
				FormBuilder.conditional(!propertyEditor.outputsToFirstRow(), busNumberLabel), 3,
				addLabel(Dict.$("busNumber"), busNumber), FormBuilder.UNRELATED_GAP,
				addTopGap(ComponentBar.of(seatsLabel, seatsLink)));
		ComponentBar cb1 = ComponentBar.of(secondLabel,
				departureLabel, departure.withHint(), FormBuilder.UNRELATED_GAP,
				originStationLabel, originStation, FormBuilder.UNRELATED_GAP,
				busOperatorLabel, 3, busOperator);
		ComponentBar cb2 = ComponentBar.of(arrivalLabel, arrival.withHint(), FormBuilder.UNRELATED_GAP,
				destinationStationLabel, destinationStation, FormBuilder.UNRELATED_GAP,
				busClassLabel, 3, busClass);
		propertyEditor.appendTo(cb, OrderPropertyPosition.FirstRow);
		propertyEditor
				.appendTo(cb1, OrderPropertyPosition.SecondRow, OrderPropertyEditor.LabelPosition.Left);
		propertyEditor
				.appendTo(cb2, OrderPropertyPosition.ThirdRow, OrderPropertyEditor.LabelPosition.Left);
		formBuilder.addComponent(row, 5, cb);
		// The second and third bars span 5 columns and are top-aligned within their cells.
		formBuilder.addComponent(row + 2, 5, 1, 5, cb1, CellConstraints.DEFAULT, CellConstraints.TOP);
		formBuilder.addComponent(row + 4, 5, 1, 5, cb2, CellConstraints.DEFAULT, CellConstraints.TOP);
	}

	@Override
	public int getRowSpan() {
		// The three content rows are the ones outputFields places at row, row+2 and row+4.
		return 3;
	}

	/**
	 * Every component toggled as a group by updateFieldVisibility, which gives the summary labels
	 * the opposite visibility.
	 */
	private List<JComponent> controls = ImmutableList.of(
			name,
			originCity,
			arrowLabel,
			destinationCity,
			busClassLabel,
			busClass,
			busOperatorLabel,
			busOperator,
			busNumberLabel,
			busNumber,
			departureLabel,
			departure,
			originStationLabel,
			originStation,
			arrivalLabel,
			arrival,
			destinationStationLabel,
			destinationStation,
			seatsLink);

	/**
	 * true means edit mode and false means summary mode. Summary mode also collapses the gap rows
	 * and sets the third content row (row+4) to 0px, since secondLabel shares the second row.
	 */
	private void updateFieldVisibility(boolean visible) {
		controls.forEach(c -> c.setVisible(visible));
		firstLabel.setVisible(!visible);
		secondLabel.setVisible(!visible);
		seatsLabel.setVisible(visible && isSeatsDefined());
		updateGaps(visible);
		propertyEditor.setVisible(visible);
		formBuilder.adjustRowSpec(row + 4, visible ? "pref" : "0px");
	}

	private void updateGaps(boolean visible) {
		// gap rows are 3px while editing, collapsed otherwise
		formBuilder.adjustRowSpec(row + 1, visible ? "3px" : "0px");
		formBuilder.adjustRowSpec(row + 3, visible ? "3px" : "0px");
	}

	@Override
	public void setCountries(Collection<Integer> countries) {
		if (ignoreCountry) {
			originCity.load("locations", conn.get());
			destinationCity.load("locations", conn.get());
		} else {
			hints.setCountries(countries);
			ArrayList<Integer> list = Lists.newArrayList(countries);
			// A failed lookup of the agent's country is logged and treated as no extra country, so
			// the city lists still load.
			Try.of(() -> Agent.getCountry(this.conn.get()).map(HasId::getId))
					.onFailure(Log::write)
					.getOrElse(Optional.empty())
					.ifPresent(list::add);
			loadCity(originCity, list);
			loadCity(destinationCity, list);
		}
	}

	private void loadCity(DBComboBox comboBox, Collection<Integer> countries) {
		// An empty country list skips the load, and the combo keeps whatever items it already had.
		if (!countries.isEmpty()) {
			ValueFilter filter = new ValueFilter("country", countries);
			comboBox.load("locations", conn.get(), filter);
		}
	}

	/**
	 * Builds the first summary line as a route plus comma-joined details. For example, cities A
	 * and B, number 12 and class Lux with no operator give "A  —  B,  <number label in lower
	 * case>: 12,  <class label in lower case>: Lux".
	 */
	public void updateViewLabels() {
		firstLabel.clearStyleRanges();
		secondLabel.clearStyleRanges();
		String num = busNumber.getText();
		String operator = busOperator.selected().map(o -> o.name).orElse("");
		String busClass = this.busClass.selected().map(b -> b.name).orElse("");
		StyledLabelBuilder builder = new StyledLabelBuilder();
		boolean hasInfo = false;
		if (originCity.isSelected() && destinationCity.isSelected()) {
			builder.add(originCity.getText());
			builder.add("  —  ");
			builder.add(destinationCity.getText());
			hasInfo = true;
		}

		if (!num.isEmpty()) {
			appendValueComma(Dict.$("busNumber"), num, builder, hasInfo);
			hasInfo = true;
		}

		if (!operator.isEmpty()) {
			appendValueComma(Dict.$("busOperator"), operator, builder, hasInfo);
			hasInfo = true;
		}

		// The class is shown only after some other detail, never on its own.
		if (hasInfo && !busClass.isEmpty()) {
			appendValueComma(Dict.$("class"), busClass, builder, true);
			hasInfo = true;
		}

		// With nothing to show, a gray prompt takes the place of the summary.
		if (!hasInfo)
			builder.add(Dict.$("inputBusInfo"), 0, Colors.GRAY_DARKER, 8, Colors.GRAY);

		appendSeats(builder);
		propertyEditor.appendTo(builder, OrderPropertyPosition.FirstRow, hasInfo);
		propertyEditor.appendTo(builder, OrderPropertyPosition.SecondRow, hasInfo);
		builder.configure(firstLabel);
		// The second summary line starts from a fresh builder and holds the times and stations.
		builder = new StyledLabelBuilder();

		String departure = this.departure.getText();
		String arrival = this.arrival.getText();
		boolean hasDepartureInfo = appendDepartureInfo(departure, builder);
		hasInfo = hasDepartureInfo;
		// The call comes before "|| hasInfo" so that short-circuiting never skips appending the
		// arrival part.
		hasInfo = appendArrivalInfo(arrival, builder) || hasInfo;
		// secondLabel is configured only when propertyEditor.appendTo returns true. Otherwise its
		// text is cleared.
		if (propertyEditor.appendTo(builder, OrderPropertyPosition.ThirdRow, hasInfo))
			builder.configure(secondLabel);
		else
			secondLabel.setText("");
		updateSeats();
	}

	/**
	 * Sets the link text to the defined seats, sorted and joined with ", ". With no defined seat,
	 * the link falls back to the caption text.
	 */
	private void updateSeats() {
		if (isSeatsDefined()) {
			String seatList = seats.stream()
					.filter(Seat::isDefined)
					.sorted()
					.map(Seat::seat)
					.collect(Collectors.joining(", "));
			seatsLink.setText(seatList);
		} else seatsLink.setText(Dict.$("seats"));
	}

	private void appendSeats(final StyledLabelBuilder builder) {
		if (isSeatsDefined()) {
			builder.add("   ");
			builder.add(Dict.$("seats") + ": ", Colors.GRAY_DARKER);
			List<String> seatList = seats.stream()
					.filter(Seat::isDefined)
					.sorted()
					.map(Seat::seat)
					.collect(Collectors.toList());
			for (String s : seatList) {
				if (!s.equals(seatList.get(0)))
					builder.add(", ", Colors.GRAY_DARKER);
				builder.add(s);
			}
		}
	}

	private boolean isSeatsDefined() {
		return seats.stream().anyMatch(Seat::isDefined);
	}

	/**
	 * Appends "<departure label> <time>", then the origin station in gray. The station is put in
	 * parentheses only if a time was written. For example, "08:30" and station "S" give "<label>
	 * 08:30 (S)", while the station alone gives "S".
	 */
	private boolean appendDepartureInfo(String departure, final StyledLabelBuilder builder) {
		boolean hasDepartureInfo = false;
		if (!departure.isEmpty()) {
			appendValue(Dict.$("busDeparture"), departure, builder, false);
			hasDepartureInfo = true;
		}
		String originStationText = originStation.selected().map(s -> s.name).orElse("");
		if (!originStationText.isEmpty()) {
			if (hasDepartureInfo)
				builder.add(" (", Colors.GRAY_DARKER);
			builder.add(originStationText, Colors.GRAY_DARKER);
			if (hasDepartureInfo)
				builder.add(")", Colors.GRAY_DARKER);
			hasDepartureInfo = true;
		}
		return hasDepartureInfo;
	}

	private boolean appendArrivalInfo(String arrival, final StyledLabelBuilder builder) {
		boolean hasArrivalInfo = false;
		String destinationStationText = destinationStation.selected().map(s -> s.name).orElse("");
		// The dash separator is added whenever arrival data exists, even if the departure part was
		// empty.
		if (!arrival.isEmpty() || !destinationStationText.isEmpty())
			builder.add("  —  ", Colors.GRAY_DARKER);
		if (!arrival.isEmpty()) {
			appendValue(Dict.$("busArrival"), arrival, builder, false);
			hasArrivalInfo = true;
		}
		if (!destinationStationText.isEmpty()) {
			if (hasArrivalInfo)
				builder.add(" (", Colors.GRAY_DARKER);
			builder.add(destinationStationText, Colors.GRAY_DARKER);
			if (hasArrivalInfo)
				builder.add(")", Colors.GRAY_DARKER);
			hasArrivalInfo = true;
		}
		return hasArrivalInfo;
	}

	/**
	 * When earlier text exists, the pair is prefixed with ",  " and the label is lower-cased so it
	 * reads as a continuation.
	 */
	private void appendValueComma(String label, String value, final StyledLabelBuilder builder, boolean hasInfo) {
		if (hasInfo) {
			builder.add(",  ", Colors.GRAY_DARKER);
			label = label.toLowerCase();
		}
		builder.add(label, Colors.GRAY_DARKER);
		builder.add(": ", Colors.GRAY_DARKER);
		builder.add(value);
	}

	private void appendValue(String label, String value, final StyledLabelBuilder builder, boolean hasInfo) {
		if (hasInfo) {
			builder.add(" ");
			label = label.toLowerCase();
		}
		builder.add(label, Colors.GRAY_DARKER);
		builder.add(" ");
		builder.add(value);
	}

	/**
	 * Sets every editor from stored IDs and texts. The restored flag makes the next outputFields()
	 * start in summary mode.
	 */
	public void restore(int originCityID, int destinationCityID, int busClassID, String busNumberText,
			int operatorID, String departureTime, String arrivalTime, int origStationID, int destStationID) {
		busClass.selectById(busClassID);
		busOperator.selectById(operatorID);
		busNumber.setText(busNumberText);
		departure.setTime(departureTime);
		arrival.setTime(arrivalTime);
		originCity.setID(originCityID);
		originStation.selectById(origStationID);
		destinationCity.setID(destinationCityID);
		destinationStation.selectById(destStationID);
		restored = true;
	}

	@Override
	public List<Seat> getSeats() {
		return seats;
	}

	@Override
	public void setTourists(List<Tourist> touristList,
			List<Tourist> unknownTourists, List<Seat> seats) {
		super.setTourists(touristList, unknownTourists, seats);
		this.seats = seats;
	}

	@Override
	protected void updateTourists() {
		// Rebuilds seats with one entry per current service tourist. Each keeps its previous seat
		// or gets "". Collectors.toMap throws IllegalStateException if a tourist appears twice in
		// the old list.
		Map<Tourist, String> seatByTourist = seats.stream()
				.collect(Collectors.toMap(s -> s.tourist, Seat::seat));
		seats = StreamUtils.map(getServiceTourists(), t -> new Seat(t, seatByTourist.getOrDefault(t, "")));
		updateViewLabels();
	}

	/**
	 * Switches to edit mode. If an operator is selected, focus goes to the first empty field among
	 * number, departure and arrival; otherwise it goes to the operator combo.
	 */
	private void edit() {
		updateFieldVisibility(true);
		Component focusComponent = this.busOperator;
		if (this.busOperator.isSelected()) {
			if (busNumber.getText().isEmpty())
				focusComponent = busNumber;
			else if (departure.getText().isEmpty())
				focusComponent = departure;
			else if (arrival.getText().isEmpty())
				focusComponent = arrival;
		}
		focusComponent.requestFocusInWindow();
	}

	@Override
	protected void formWidthChanged(int newWidth) {
		final int operatorComboWidth = Swing.getWidth(busOperator);
		// For example, a width of 1200 gives 120 and a width of 900 gives 80. The width is set
		// only when it changes.
		final int newOperatorComboWidth = (newWidth > 1000 ? 120 : 80);
		if (newOperatorComboWidth != operatorComboWidth)
			Swing.setWidth(busOperator, newOperatorComboWidth);
	}

	/**
	 * The editors in their navigation order, which differs from their visual layout order.
	 */
	public Collection<JComponent> getFieldSequence() {
		return ImmutableList.of(originCity,
				destinationCity,
				busNumber,
				busOperator,
				departure,
				originStation,
				arrival,
				destinationStation);
	}

	@Override
	public String getNameValue() {
		// For example, cities A and B give "A - B".
		return originCity.getText() + " - " + destinationCity.getText();
	}

	private void showSeatsEditor() {
		// With no tourists there is nothing to seat, so a message is shown instead of the editor.
		if (seats.isEmpty())
			Dialogs.message(Dict.$("msg.noTouristInService"), seatsLink);
		else {
			SeatEditor seatEditor = new SeatEditor(seats);
			seatEditor.show(seatsLink, this::onSeatEditorClosed);
		}
	}

	/**
	 * Stores the edited list and refreshes only the seats caption and link. The summary labels
	 * pick up the change on the next updateViewLabels.
	 */
	private void onSeatEditorClosed(List<Seat> seats) {
		this.seats = seats;
		seatsLabel.setVisible(isSeatsDefined());
		updateSeats();
	}

	/**
	 * The editors switched to read-only together by setLocked.
	 */
	private JComponent[] fields = {busClass, busOperator, departure, arrival, busNumber,
			originCity, destinationCity, originStation, destinationStation,
			seatsLink};

	@Override
	public void setLocked(boolean locked) {
		super.setLocked(locked);
		Stream.of(fields).forEach(f -> FormUtils.setReadOnly(f, locked));
	}
}
