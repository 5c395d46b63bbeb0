/*
 * Builds and maintains the form section for a flight: combo boxes for class and airline, departure
 * and arrival time fields, a flight number, airport fields with inline lookup buttons, and
 * terminal combos. output records the builder and starting row, and setDetailsVisible then lays
 * out either a compact arrangement or a detailed three-line one. In view mode the fields are
 * replaced by clickable styled header labels that summarise the entered values, and a click calls
 * edit to bring the fields back. The airport lookup opens the "airports" catalog form; when it
 * closes, openedFormClosed fills the airport field and terminal list, loading the airport in the
 * background if only an id came back.
 */
package order.pack;

import beans.combobox.DBComboBox;
import beans.field.TextField;
import beans.field.ValidatedTimeField;

import com.google.common.collect.ImmutableList;
import com.jgoodies.forms.layout.CellConstraints;
import com.jidesoft.swing.StyledLabelBuilder;

import common.base.date.DateUtils;
import common.base.util.Match;
import common.db.Conn;
import common.swing.component.MyButton;
import common.swing.component.MyLabel;
import common.swing.component.MyStyledLabel;
import common.swing.component.combobox.MyEditableCombobox;
import common.swing.component.field.MyTextField;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;
import forms.FormUtils;
import forms.OpenedFormListener;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Insets;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

import order.CountryProvider;
import order.Dict;
import order.dao.AirportDao;
import order.model.Airport;
import order.model.OrderPropertyPosition;
import order.property.OrderPropertyEditor;
import order.service.OrderServiceType;

import tourism.model.Country;

/**
 * Сведения об услуге "Перелет".
 * 
 */
public class FlightService extends PackageService implements OpenedFormListener {
	
	/**
	 * Wraps the constructor's connection; openedFormClosed reads it when it loads an airport by
	 * id.
	 */
	private final Supplier<Conn> conn;
	
	/**
	 * Класс бронирования.
	 */
	public final DBComboBox flightClass = new DBComboBox();
	
	/**
	 * Авиакомпания.
	 */
	public final DBComboBox airline = new DBComboBox();
	
	/**
	 * Время вылета.
	 */
	public final ValidatedTimeField departure = new ValidatedTimeField();
	
	/**
	 * Время прилета.
	 */
	public final ValidatedTimeField arrival = new ValidatedTimeField();
	
	/**
	 * Рейс.
	 */
	public final TextField flightNumber = new TextField();
	
	/**
	 * Авиапорт отправления.
	 */
	public final MyTextField departureAirport = MyTextField.create()
			.ru().width(120);
	
	/**
	 * Авиапорт прибытия.
	 */
	public final MyTextField arrivalAirport = MyTextField.create()
			.ru().width(120);
	
	/**
	 * Терминал отправления.
	 */
	public final MyEditableCombobox<String> departureTerminal =
			MyEditableCombobox.<String>create().national()
			.width(45).hidden();
	
	/**
	 * Терминал прибытия.
	 */
	public final MyEditableCombobox<String> arrivalTerminal =
			MyEditableCombobox.<String>create().national()
			.width(45).hidden();
	
	private MyLabel airlineLabel = MyLabel.label(Dict.$("airlineAbbr")).grayed();
	
	private MyLabel departureAirportLabel =
			MyLabel.label(Dict.$("fromAirport").toLowerCase()).grayed();
	
	private MyLabel arrivalAirportLabel =
			MyLabel.label(Dict.$("toAirport").toLowerCase()).grayed();
	
	private MyLabel flightNumberLabel =
			MyLabel.label(Dict.$("flightNumber")).grayed();
	
	private MyLabel departureLabel =
			MyLabel.label(Dict.$("departureAt")).grayed();
	
	private MyLabel arrivalLabel =
			MyLabel.label(Dict.$("arrivalAt")).grayed();
	
	/**
	 * Первая строка заголовка услуги.
	 */
	private MyStyledLabel firstLabel = MyStyledLabel.create();
	
	/**
	 * Вторая строка заголовка услуги.
	 */
	private MyStyledLabel secondLabel = MyStyledLabel.create();
	
	/**
	 * row and b are assigned only in output, and outputFields, updateGaps and the layout methods
	 * all use b, so output must run before setDetailsVisible or any header click.
	 */
	private int row;
	private FormBuilder b;
	
	/**
	 * Флаг, указывающий, что услуга восстановлена из сохраненных данных.
	 */
	protected boolean restored;
	
	/** Флаг, указывающий, что режим вывода полей ввода - детальный. */
	protected boolean detailed;
	
	/**
	 * Fills the airline and class combos from the "airlines" and "flight_classes" tables, sizes
	 * fields relative to the base font, and gives each airport field a lookup button: departure
	 * asks the provider for the departure country, and arrival asks for the arrival country and
	 * passes the arrival flag.
	 */
	public FlightService(Conn conn, CountryProvider provider) {
		super(OrderServiceType.Flight, conn);
		this.conn = () -> conn;
		
		airline.load("airlines", conn);
		flightClass.load("flight_classes", conn);
		
		int fontSize = Swing.getBaseFontSize();
		Swing.setScaledWidth(flightClass, 70, fontSize);
		Swing.setScaledWidth(airline, 80, fontSize);
		Swing.setScaledWidth(flightNumber, 45, fontSize);
		
		Swing.setTheSameWidths(arrivalLabel, departureLabel);
		Swing.setTheSameWidths(departureAirportLabel, arrivalAirportLabel);
		arrivalAirportLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		
		initFlightServiceLabel(firstLabel);
		initFlightServiceLabel(secondLabel);
		
		Swing.installInlineButton(lookupAirportButton(provider::getDepartureCountry, false),
				departureAirport, "", true);
		Swing.installInlineButton(lookupAirportButton(provider::getArrivalCountry, true),
				arrivalAirport, "", true);
	}

	/**
	 * The click handler makes both header labels act as the switch from view mode into edit mode.
	 */
	private void initFlightServiceLabel(MyStyledLabel label) {
		label.setBorder(BorderFactory.createEmptyBorder());
		label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		label.onClick(this::edit);
	}
	
	/**
	 * Keeps the builder and row so later relayouts remove and re-add components at the same grid
	 * rows.
	 */
	@Override
	public void output(FormBuilder builder, int row, int labelHAlign) {
		super.output(builder, row, labelHAlign);
		this.row = row;
		this.b = builder;
	}
	
	/**
	 * Вывод компонентов, описывающих услугу и ее свойства (включая кнопки).
	 */
	@Override
	protected JComponent getDescriptionComponents() {
		// The header label sits before the route field with no gap, and the route field takes the
		// remaining width.
		ComponentBar bar = ComponentBar.of(firstLabel, 0, FormBuilder.grow(name));
		propertyEditor.appendTo(bar, OrderPropertyPosition.FirstRow);
		return bar;
	}
	
	/**
	 * Вывод полей перелета.
	 */
	private void outputFields(boolean detailed) {
		// Clears column 5 of the three content rows row, row+2 and row+4; the odd rows row+1 and
		// row+3 are gap rows sized by updateGaps.
		b.removeComponents(row, 5);
		b.removeComponents(row + 2, 5);
		b.removeComponents(row + 4, 5);
		if (detailed) {
			outputDetailedFields();
		} else {
			outputNonDetailedFields();
		}
	}
	
	/**
	 * Вывод полей авиабилета в недетальном режиме.
	 */
	private void outputNonDetailedFields() {
		// In compact mode the third content row is collapsed to zero height.
		b.adjustRowSpec(row + 4, "0px");
		JComponent flightClass = this.flightClass;
		JComponent airline = this.airline;
		// When the property editor also outputs to the second row, class and airline get captions
		// above them and the inline airline label is dropped; otherwise the gray airline label
		// stands before the combo.
		boolean outputStandardFlightProps =
				propertyEditor.outputsTo(OrderPropertyPosition.SecondRow);
		if (outputStandardFlightProps) {
			flightClass = Swing.addTopLabel(Dict.$("class"), this.flightClass);
			airline = Swing.addTopLabel(Dict.$("airlineAbbr"), this.airline);
		}
		ComponentBar bar = ComponentBar.of(addTopGap(firstLabel),
				FormBuilder.grow(addLabel(Dict.$("route"), name)));
		ComponentBar bar2 = ComponentBar.of(flightClass, FormBuilder.UNRELATED_GAP,
				FormBuilder.conditional(!outputStandardFlightProps, airlineLabel), airline);
		propertyEditor.appendTo(bar, OrderPropertyPosition.FirstRow);
		propertyEditor.appendTo(bar2, OrderPropertyPosition.SecondRow);
		b.addComponent(row, 5, bar);
		// Unlike the detailed layout, the compact second row spans a single column.
		b.addComponent(row + 2, 5, 1, 1, bar2, CellConstraints.DEFAULT, CellConstraints.TOP);
	}
	
	/**
	 * Вывод полей авиабилета в детальном режиме.
	 */
	private void outputDetailedFields() {
		// Detailed mode restores the third content row to its preferred height, undoing the
		// collapse done by the compact layout.
		b.adjustRowSpec(row + 4, "pref");
		
		// Here the check is on the first row, because in detailed mode class and airline share the
		// first line with the route.
		boolean outputStandardFlightProps =
				propertyEditor.outputsTo(OrderPropertyPosition.FirstRow);
		
		JComponent flightClass = this.flightClass;
		JComponent flightNumber = this.flightNumber;
		JComponent airline = this.airline;
		if (outputStandardFlightProps) {
			flightNumber = addLabel(Dict.$("flightNumber"), this.flightNumber);
			airline = Swing.addTopLabel(Dict.$("airlineAbbr"), this.airline);
			flightClass = Swing.addTopLabel(Dict.$("class"), this.flightClass);
		}
		
		// Each inline caption is preceded by a 5-pixel gap only when shown, and a fixed 3-pixel
		// gap always precedes the flight number and airline fields.
		ComponentBar bar = ComponentBar.of(
				addTopGap(firstLabel),
				FormBuilder.grow(addLabel(Dict.$("route"), name)),
				FormBuilder.conditional(!outputStandardFlightProps, 5, flightNumberLabel), 3, flightNumber,
				FormBuilder.conditional(!outputStandardFlightProps, 5, airlineLabel), 3, airline,
				flightClass);
		ComponentBar bar2 = ComponentBar.of(secondLabel, departureLabel,
				departure, departureAirportLabel, departureAirport, departureTerminal);
		ComponentBar bar3 = ComponentBar.of(arrivalLabel, arrival,
				arrivalAirportLabel, arrivalAirport, arrivalTerminal);
		
		propertyEditor.appendTo(bar, OrderPropertyPosition.FirstRow);
		propertyEditor.appendTo(bar2, OrderPropertyPosition.SecondRow, OrderPropertyEditor.LabelPosition.Left);
		propertyEditor.appendTo(bar3, OrderPropertyPosition.ThirdRow, OrderPropertyEditor.LabelPosition.Left);
		
		b.addComponent(row, 5, bar);
		// The departure and arrival lines each span 1 row and 5 columns, top-aligned.
		b.addComponent(row + 2, 5, 1, 5, bar2, CellConstraints.DEFAULT, CellConstraints.TOP);
		b.addComponent(row + 4, 5, 1, 5, bar3, CellConstraints.DEFAULT, CellConstraints.TOP);
	}
	
	@Override
	public int getRowSpan() {
		return 3;
	}
	
	/**
	 * Lists every editable component of the detailed mode; in compact mode all of them are hidden
	 * first and then the smaller list is shown again.
	 */
	private List<JComponent> detailedControls = ImmutableList.of(
			name, flightClass,
			airlineLabel, airline, flightNumberLabel, flightNumber,
			departureLabel, departure, departureAirportLabel, departureAirport, departureTerminal,
			arrivalLabel, arrival, arrivalAirportLabel, arrivalAirport, arrivalTerminal);
	
	private List<JComponent> notDetailedControls = ImmutableList.of(
			name, flightClass, airlineLabel, airline);
	
	/**
	 * Управление видимостью элементов для редактирования услуги.
	 */
	public void setDetailsVisible(boolean detailed) {
		// detailed must be set first because updateFieldVisibility reads it; a restored service
		// therefore opens in view mode with header labels, and a new one opens in edit mode.
		this.detailed = detailed;
		updateViewLabels(detailed);
		updateFieldVisibility(!restored);
		outputFields(detailed);
	}

	/**
	 * val true means edit mode: the fields show and the header labels hide. The second label shows
	 * only in detailed view mode.
	 */
	private void updateFieldVisibility(boolean val) {
		name.setVisible(val);
		if (detailed) {
			detailedControls.forEach(c -> c.setVisible(val && detailed));
		} else {
			detailedControls.forEach(c -> c.setVisible(false));
			notDetailedControls.forEach(c -> c.setVisible(val));
		}
		
		firstLabel.setVisible(!val);
		secondLabel.setVisible(!val && detailed);
		
		updateGaps(val);
		propertyEditor.setVisible(val);
	}

	private void updateGaps(boolean visibility) {
		// Gap rows are 3 pixels while editing. The second gap applies only in detailed mode,
		// matching the hidden third line.
		b.adjustRowSpec(row + 1, visibility ? "3px" : "0px");
		b.adjustRowSpec(row + 3, visibility && detailed ? "3px" : "0px");
	}
	
	/** Установить страны-кандидаты (показать подсказки в полях). */
	@Override
	public void setCountries(Collection<Integer> countries) {
		hints.setCountries(countries);
	}
	
	/**
	 * Обновление текстовых "надписей" в заголовке услуги в режиме просмотра.
	 * 
	 * @param showTwoLines Признак вывода второй строки.
	 */
	public void updateViewLabels(boolean showTwoLines) {
		// Builds the first header line as route, then flight number, airline and class, each later
		// item preceded by a comma and a lowercased caption. For example, route "A-B" and airline
		// "X" give " A–B,  <airline caption>: X". Hyphens in the route become en dashes.
		firstLabel.clearStyleRanges();
		secondLabel.clearStyleRanges();
		
		String route = name.text();
		String flightNumber = this.flightNumber.getText();
		String airline = this.airline.getText();
		String flightClass = this.flightClass.getText();
		
		StyledLabelBuilder b = new StyledLabelBuilder();
		
		boolean someVals = false;
		
		if (!route.isEmpty()) {
			b.add(' ' + route.replace("-", "–"));
			someVals = true;
		}

		if (!flightNumber.isEmpty()) {
			appendValueComma(Dict.$("flightNumber"), flightNumber, b, someVals);
			someVals = true;
		}
		
		if (!airline.isEmpty()) {
			appendValueComma(Dict.$("airlineAbbr"), airline, b, someVals);
			someVals = true;
		}
		
		// Class is added only after some other value, so a service with only a class set still
		// shows the gray prompt.
		if (someVals && !flightClass.isEmpty()) {
			appendValueComma(Dict.$("flightClass"), flightClass, b, true);
			someVals = true;
		}
		
		if (!someVals) {
			b.add(Dict.$("inputFlightInfo"), 0, Colors.GRAY_DARKER, 8, Colors.GRAY);
		}
		
		propertyEditor.appendTo(b, OrderPropertyPosition.FirstRow, someVals);
		propertyEditor.appendTo(b, OrderPropertyPosition.SecondRow, someVals);
		
		b.configure(firstLabel);

		if (showTwoLines) {
			StyledLabelBuilder b2 = new StyledLabelBuilder();

			String departure = this.departure.getText();
			String arrival = this.arrival.getText();
			String departureAirport = this.departureAirport.text();
			String departureTerminal = this.departureTerminal.text();
			String arrivalAirport = this.arrivalAirport.text();
			String arrivalTerminal = this.arrivalTerminal.text();
			
			boolean info = appendDepartureInfo(departure, departureAirport,
					departureTerminal, b2);
			
			info = appendArrivalInfo(arrival, arrivalAirport,
					arrivalTerminal, b2) || info;
			
			// The second line is shown only when the property editor's appendTo returns true;
			// otherwise it is cleared even if departure or arrival text was built.
			if (propertyEditor.appendTo(b2, OrderPropertyPosition.ThirdRow, info)) {
				b2.configure(secondLabel);
			} else {
				secondLabel.setText("");
			}
		} else {
			secondLabel.setText("");
		}
	}

	/**
	 * Produces, for example, "<departure caption> 10:30 <from caption> AIR (T1)". Without a time,
	 * the airport gets its own capitalised caption and a colon. The terminal is shown only after
	 * an airport, and the method returns whether anything was appended.
	 */
	private boolean appendDepartureInfo(String departure, String departureAirport,
			String departureTerminal, StyledLabelBuilder b) {
		
		boolean info = false;
		
		if (!departure.isEmpty()) {
			appendValue(Dict.$("departureAt"), departure, b, false);
			info = true;
		}

		if (!departureAirport.isEmpty()) {
			if (info) {
				appendValue(Dict.$("outFrom"), departureAirport, b, true);
			} else {
				appendValueComma(Dict.$("departureAirport"), departureAirport, b, false);
			}
			appendTerminal(departureTerminal, b);
			info = true;
		}
		return info;
	}
	
	/**
	 * A dash separator precedes the arrival part whenever a time or an airport is present, and the
	 * method returns true in that case even if only the airport was given.
	 */
	private boolean appendArrivalInfo(String arrival, String arrivalAirport, 
			String arrivalTerminal, StyledLabelBuilder b) {
		
		boolean info = false;

		if (!arrival.isEmpty() || !arrivalAirport.isEmpty()) {
			b.add("  —  ", Colors.GRAY_DARKER);
			
			if (!arrival.isEmpty()) {
				appendValue(Dict.$("arrivalAt"), arrival, b, false);
				info = true;
			}

			if (!arrivalAirport.isEmpty()) {
				if (info) {
					appendValue(Dict.$("to"), arrivalAirport, b, true);
				} else {
					appendValueComma(Dict.$("arrivalAirport"),
							arrivalAirport, b, false);
				}
				appendTerminal(arrivalTerminal, b);
			}
			info = true;
		}
		return info;
	}

	private void appendTerminal(String terminal, StyledLabelBuilder b) {
		if (!terminal.isEmpty()) {
			b.add(" (", Colors.GRAY_DARKER);
			b.add(terminal);
			b.add(")", Colors.GRAY_DARKER);
		}
	}
	
	/**
	 * The lowerCase flag also marks a value that is not first: it adds the comma separator and
	 * lowercases the caption.
	 */
	private void appendValueComma(String name, String value,
			StyledLabelBuilder b, boolean lowerCase) {
		if (lowerCase) {
			b.add(",  ", Colors.GRAY_DARKER);
			name = name.toLowerCase();
		}
		b.add(name, Colors.GRAY_DARKER);
		b.add(": ", Colors.GRAY_DARKER);
		b.add(value);
	}
	
	/**
	 * With lowerCase set, a space separates the caption from the preceding value.
	 */
	private void appendValue(String name, String value,
			StyledLabelBuilder b, boolean lowerCase) {
		if (lowerCase) {
			b.add(" ");
			name = name.toLowerCase();
		}
		b.add(name, Colors.GRAY_DARKER);
		b.add(" ");
		b.add(value);
	}

	/**
	 * Восстановление услуги авиабилета.
	 */
	public void restore(int flightClassId, String flightNumber, int airlineId,
			String departure, String arrival, String departureAirport,
			String departureTerminal, String arrivalAirport,
			String arrivalTerminal, boolean decent) {
		
		// Fills the fields without relayout. The restored flag makes a later setDetailsVisible
		// start in view mode. Terminal combos are shown only when a terminal was saved.
		flightClass.setID(flightClassId);
		this.flightNumber.setText(flightNumber);
		airline.setID(airlineId);
	
		this.departure.setTime(departure);
		this.arrival.setTime(arrival);
	
		this.departureAirport.setText(departureAirport);
		// The caret moves to the start so the beginning of a long airport name is visible in the
		// 120-pixel field.
		this.departureAirport.setCaretPosition(0);
		this.departureTerminal.setText(departureTerminal);
		this.departureTerminal.setVisible(!departureTerminal.isEmpty());
		
		this.arrivalAirport.setText(arrivalAirport);
		this.arrivalAirport.setCaretPosition(0);
		this.arrivalTerminal.setText(arrivalTerminal);
		this.arrivalTerminal.setVisible(!arrivalTerminal.isEmpty());
		
		detailed = decent;
		restored = true;
	}
	
	/**
	 * Shows the fields and focuses the airline combo. In detailed mode with an airline already
	 * chosen, focus goes instead to the first empty field among flight number, departure and
	 * arrival, and stays on airline if all three are filled.
	 */
	private void edit() {
		updateFieldVisibility(true);
		Component comp = airline;
		if (detailed && airline.isSelected()) {
			if (flightNumber.getText().isEmpty()) {
				comp = flightNumber;
			} else if (departure.getText().isEmpty()) {
				comp = departure;
			} else if (arrival.getText().isEmpty()) {
				comp = arrival;
			}
		}
		comp.requestFocusInWindow();
	}
	
	private MyButton lookupAirportButton(Function<LocalDate, Optional<Country>> countryFinder,
			boolean choosingArrivalAirport) {
		// The button is not focusable, so clicking it leaves focus in the text field it is
		// installed in.
		MyButton button = MyButton.create("…");
		button.setMargin(new Insets(2, 0, 2, 0));
		button.setFocusable(false);
		button.setIconTextGap(0);
		button.onClick(() -> openAirportsToSelect(countryFinder, choosingArrivalAirport));
		button.setOpaque(false);
		Swing.bold(button);
		return button;
	}
	
	private void openAirportsToSelect(Function<LocalDate, Optional<Country>> countryFinder,
			boolean choosingArrivalAirport) {
		// A locked service ignores lookup clicks.
		if (locked) {
			return;
		}
		// The country filter is set only when the service date converts to a LocalDate and the
		// finder returns a country. The arrival flag is read back by presence alone, so it is
		// added only when true.
		FormContext context = new FormContext(this);
		context.setSelectedField("id");
		context.setSelectedObject("airports");
		DateUtils.objToLocalDate(getDate())
				.flatMap(countryFinder)
				.ifPresent(country -> context.setParam("country", country));
		if (choosingArrivalAirport) {
			context.setParam("choosing-arrival-airport", true);
		}
		FormManager.openCatalog("airports", context);
	}
	
	@Override
	public void openedFormClosed(FormClosedEvent e) {
		// Prefers the selected Airport object; otherwise it loads the airport by the selected id
		// in a background worker, and an id of 0 means nothing was chosen. The early return keeps
		// airport results away from the superclass handler.
		if ("airports".equals(e.getObjectName())) {
			boolean arrivalAirport =
					e.getContext().containsParam("choosing-arrival-airport");
			
			Match.match(e.getContext().<Airport>getSelectedItem())
					.some(airport -> setAirport(airport, arrivalAirport))
					.none(() -> {
						int id = e.getContext().getSelectedId();
						if (id != 0) {
							MySwingWorker.exec(() -> new AirportDao().load(id, conn.get())).onSuccess(loaded -> {
								if (loaded.isPresent()) {
									setAirport(loaded.get(), arrivalAirport);
								}
							});
						}
					});
			return;
		}
				
		super.openedFormClosed(e);
	}
	
	private void setAirport(Airport airport, boolean arrival) {
		MyTextField airportField;
		MyEditableCombobox<String> terminalCombobox;
		if (arrival) {
			airportField = arrivalAirport;
			terminalCombobox = arrivalTerminal;
		} else {
			airportField = departureAirport;
			terminalCombobox = departureTerminal;
		}
		// Appends the code after a space when present, so name "Central" with code "ABC" becomes
		// "Central ABC".
		airportField.setText(airport.name + (airport.code.isEmpty() ? "" : (' ' + airport.code)));
		airportField.setCaretPosition(0);
		
		// Old terminals are always cleared. New terminal names are then added and the combo is
		// shown, or the text is emptied and the combo hidden when the airport has none.
		terminalCombobox.clear();
		if (airport.terminals.size() > 0) {
			terminalCombobox.addAll(airport.terminals.stream()
					.map(t -> t.name).collect(Collectors.toList()));
			terminalCombobox.setVisible(true);
		} else {
			terminalCombobox.setText("");
			terminalCombobox.setVisible(false);
		}
	}

	@Override
	protected void formWidthChanged(int formWidth) {
		// The airline combo is 120 pixels on forms wider than 1000 and 80 otherwise, so a width of
		// 1001 gives 120 and 1000 gives 80. It is resized only when the width changes.
		int currentWidth = Swing.getWidth(airline);
		int newWidth = formWidth > 1000 ? 120 : 80;
		if (newWidth != currentWidth) {
			Swing.setWidth(airline, newWidth);
		}
	}
	
	/**
	 * Returns the fields in the order flight number, airline, then departure time and airport,
	 * then arrival time and airport.
	 */
	public Collection<JComponent> getFieldSequence() {
		return ImmutableList.of(flightNumber, airline, departure,
				departureAirport, arrival, arrivalAirport);
	}

	/**
	 * These are the components that setLocked switches to read-only, together with the
	 * superclass's own locking.
	 */
	private JComponent[] controls = {flightClass, airline, departure, arrival, flightNumber,
			departureAirport, arrivalAirport, departureTerminal, arrivalTerminal};
	
	@Override
	public void setLocked(boolean locked) {
		super.setLocked(locked);
		Stream.of(controls).forEach(c -> FormUtils.setReadOnly(c, locked));
	}
	
}
