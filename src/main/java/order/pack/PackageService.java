/*
 * Forms the base row for one service in a package order. It has a name field with an inline lookup
 * button that opens the hint popup, start and end date buttons backed by calendar popups, a
 * tourist count button that opens a tourist selection form, and an order property editor. Its date
 * state is a start date plus a night count, and the end date is always the start shifted by
 * nights. A calendar change rewrites the button text and runs the registered listeners. Subclasses
 * override the layout, description, row span and lock methods. Sorting is by type, restored
 * services first, then date, nights and creation order.
 */
package order.pack;

import bl.UserSettings;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.jidesoft.swing.JideButton;

import common.base.date.DateUtils;
import common.base.util.EnumUtils;
import common.base.util.Locales;
import common.db.Conn;
import common.swing.Resources;
import common.swing.component.CalendarPopup;
import common.swing.component.field.HasHint;
import common.swing.component.field.MyTextField;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.ComboBoxIcon;
import common.swing.util.Swing;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;
import forms.FormMode;
import forms.OpenedFormListener;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

import order.Dict;
import order.model.OrderPropertyPosition;
import order.model.OrderPropertyScope;
import order.model.ServiceType;
import order.property.OrderPropertyEditor;
import order.service.OrderServiceType;

import org.jdesktop.application.Action;

import tourism.TourfxApplication;

import util.datetime.DateFormat;
import util.datetime.DateUtil;

public class PackageService implements Comparable<PackageService>, OpenedFormListener {

	protected static final String INTER_GAP = "3px";
	/**
	 * Shared by all instances. Each constructor takes the current value as orderNum and then
	 * increments it, so orderNum follows creation order and serves as the last tie-breaker in
	 * compareTo.
	 */
	public static int seqNum = 1;

	public final int orderNum;
	public final OrderServiceType type;
	public final MyTextField name;
	public final JideButton touristCountButton = new JideButton(Resources.getAction("selectTourists", this));

	protected PackageServiceIntelliHints hints;
	protected final OrderPropertyEditor propertyEditor;

	/**
	 * Set for services loaded from saved data. It puts them first in sorting and makes the end
	 * label show a date even when nights is 0.
	 */
	private boolean restored;
	private Date date;
	private int nights;
	private int costId;

	private CalendarPopup from;
	private CalendarPopup until;
	protected JideButton fromButton;
	protected JideButton untilButton;
	private JLabel dateSeparator;

	private JButton lookupButton = new JButton(new ComboBoxIcon(Color.BLACK));
	private Collection<Tourist> orderTourists;
	private Collection<Tourist> serviceTourists;

	/**
	 * Ширина кнопки внутри текстового поля
	 */
	private static int BUTTON_WIDTH = 17;

	/**
	 * Отступ кнопки от краёв текстового поля
	 */
	private static int BUTTON_MARGIN = 2;

	/**
	 * Created on the first addDatesChangeListener call. fireDatesChanged does nothing while it is
	 * still null.
	 */
	private List<Runnable> datesChangeListeners;

	/**
	 * While true, clicks on the date buttons do not open calendars, and setLocked disables
	 * editing.
	 */
	protected boolean locked;

	public PackageService(OrderServiceType type, Conn conn) {
		orderNum = seqNum++;
		this.type = type;

		// A type id with no matching ServiceType falls back to Flight when the property editor is
		// chosen.
		ServiceType serviceType = EnumUtils.findById(type.id, ServiceType.values()).orElse(ServiceType.Flight);
		propertyEditor = OrderPropertyEditor.create(OrderPropertyScope.PackageService, serviceType);

		// Overriding setBounds lets the lookup button be repositioned whenever the field is
		// resized. Positioning is skipped when the application flag disables the order service
		// lookup.
		name = new MyTextField() {
			@Override
			public void setBounds(int x, int y, int width, int height) {
				super.setBounds(x, y, width, height);
				if (!TourfxApplication.disableOrderServiceLookup) {
					layoutLookupButton();
				}
			}
		};
		if (!UserSettings.isManualKeyboardLayout()) {
			name.setMyLocale(Locales.national);
		}
		name.maxLength(511);
		name.width(200);

		hints = new PackageServiceIntelliHints(name, type, conn);

		setupLookupButton();
	}

	@SuppressWarnings("all")
	public String getNameValue() {
		return name.text();
	}

	public void output(FormBuilder b, int row, int col) {
		b.adjustRowSpec(row, "pref");
		// Occupies a single row: dates at col+3, description at col+5 and the bold tourist count
		// at col+9.
		b.addComponent(row, col + 3, putDatesTopMargin(ComponentBar.of(createFromDate(), 0, createDateSeparator(), 0, createUntilDate())));
		b.addComponent(row, col + 5, getDescriptionComponents());
		b.addComponent(row, col + 9, Swing.bold(touristCountButton));
	}

	/**
	 * Добавляет верхний отступ к панели дат, если он требуется
	 */
	public JComponent putDatesTopMargin(JComponent datesBar) {
		if (shouldAddTopMargin()) {
			// The 13px matches the stack gap in addTopLabelGap, which lines the dates up with
			// fields that carry a label above them.
			datesBar.setBorder(BorderFactory.createEmptyBorder(13, 0, 0, 0));
		}
		return datesBar;
	}

	protected boolean shouldAddTopMargin() {
		return propertyEditor.outputsToFirstRow();
	}

	/**
	 * Если свойства выводятся в первую строку, подпись ставится сверху, иначе - подсказкой в поле
	 */
	protected JComponent addLabel(String text, HasHint c) {
		// c must also be a JComponent, because the top-label branch casts it.
		return propertyEditor.outputsToFirstRow() ? Swing.addTopLabel(text, (JComponent) c) : c.withHint(text);
	}

	protected JComponent addTopLabelIfProp(String text, JComponent field) {
		return propertyEditor.outputsToFirstRow() ? Swing.addTopLabel(text, field) : field;
	}

	protected JComponent addTopGap(JComponent field) {
		return propertyEditor.outputsToFirstRow() ? addTopLabelGap(field) : field;
	}

	protected JComponent addTopLabelGap(JComponent field) {
		// syncVisibility ties the wrapper's visibility to the field, so the gap disappears
		// whenever the field is hidden.
		return Swing.syncVisibility(FormBuilder.createStack(13, field), field);
	}

	/**
	 * Если свойства услуги заданы, выводит описание вместе с ними в первой строке
	 */
	protected JComponent getDescriptionComponents() {
		if (propertyEditor.isProvided()) {
			ComponentBar b = ComponentBar.of(FormBuilder.grow(addLabel(Dict.$("serviceDescription"), name)));
			propertyEditor.appendTo(b, OrderPropertyPosition.FirstRow);
			return b;
		} else {
			return name.withHint(Dict.$("serviceDescription"));
		}
	}

	private void layoutLookupButton() {
		// For a name field 200 wide and 24 high, the button lands at x=181, y=2 with size 17 by
		// 20, inset 2px from the right, top and bottom edges.
		lookupButton.setBounds(name.getWidth() - BUTTON_WIDTH - BUTTON_MARGIN, BUTTON_MARGIN, BUTTON_WIDTH, name.getHeight() - 2 * BUTTON_MARGIN);
	}

	private void setupLookupButton() {
		name.add(lookupButton);
		lookupButton.setMargin(new Insets(2, 0, 2, -2));
		lookupButton.setFocusable(false);
		lookupButton.setOpaque(false);
		// Z-order 0 paints the button over the field's text area.
		name.setComponentZOrder(lookupButton, 0);

		Insets m = name.getMargin();
		// The right margin grows by 19px (button width 17 plus margin 2) so that typed text never
		// runs under the button.
		name.setMargin(new Insets(m.top, m.left, m.bottom, m.right + BUTTON_WIDTH + BUTTON_MARGIN));

		// Over the button the cursor becomes the default arrow, and on leaving it returns to the
		// text cursor used by the field.
		lookupButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				name.setCursor(Cursor.getDefaultCursor());
			}

			@Override
			public void mouseExited(MouseEvent e) {
				name.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
			}
		});
		lookupButton.addActionListener(e -> {
			if (hints.isHintsPopupVisible()) {
				hints.hidePopup();
			} else {
				lookup();
			}
		});
	}

	private void lookup() {
		hints.showAll();
		hints.showHints(true);
		hints.restoreLookupByPattern();
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setNights(int nights) {
		this.nights = nights;
	}

	protected JLabel createDateSeparator() {
		dateSeparator = new JLabel("—");
		return dateSeparator;
	}

	public int getRowSpan() {
		return 1;
	}

	protected JLabel createLabel(String key) {
		return new JLabel(Resources.getText(key, getClass()));
	}

	private String formatDateDDMM(Date date) {
		// With no date, both labels show the "дд.мм" placeholder.
		return date == null ? "дд.мм" : DateFormat.formatDateNoYear(date);
	}

	private String getFromLabel() {
		return formatDateDDMM(date);
	}

	private String getUntilLabel() {
		// A new, unrestored service with nights 0 shows the placeholder. Otherwise the label shows
		// the start shifted by nights, so a start on the 10th with 3 nights displays the 13th.
		return restored || nights != 0 ? formatDateDDMM(DateUtils.shift(date, nights)) : formatDateDDMM(null);
	}

	/**
	 * Each call builds a new button and replaces fromButton, so later text updates and locking
	 * reach only the most recently created button.
	 */
	public JideButton createFromDate() {
		fromButton = new JideButton(getFromLabel());
		fromButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				showFromCalendar();
			}
		});
		return fromButton;
	}

	public JideButton createUntilDate() {
		untilButton = new JideButton(getUntilLabel());
		untilButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				showUntilCalendar();
			}
		});
		return untilButton;
	}

	private void showFromCalendar() {
		if (locked) {
			// Если услуга зафиксирована, выходим
			return;
		}
		// The popup is built once, and its initial date is taken from this.date only at that
		// moment.
		if (from == null) {
			from = new CalendarPopup(fromButton);
			from.setDate(this.date);
			// Nights is recomputed from the previous check-out date and the new start, rather than
			// moving check-out along with the start. If either date is null, nights becomes 0.
			from.addDateChangeListener(e -> {
				// Получим текущую дату выезда
				Date outDate = DateUtils.shift(this.date, nights);
				// и новую дату заезда
				this.date = e.getDate();
				// Если оба значения не нулл
				if (outDate != null && this.date != null) {
					// количество ночей между датами
					nights = DateUtil.delta(outDate, this.date);
				} else {
					nights = 0;
				}
				// Поменяем всё, где используются даты
				updateFromButton();
				fireDatesChanged();
			});
		}
		from.show(fromButton, 0, 0);
	}

	private void showUntilCalendar() {
		if (locked) {
			// Если услуга зафиксирована, выходим
			return;
		}
		// Only nights changes here, computed from the picked check-out date and the current start.
		// A null on either side gives 0 nights.
		if (until == null) {
			until = new CalendarPopup(untilButton);
			Date outDate = DateUtils.shift(date, nights);
			until.setDate(outDate);
			until.addDateChangeListener(e -> {
				Date newOutDate = e.getDate();
				if (newOutDate != null && date != null) {
					nights = DateUtil.delta(newOutDate, date);
				} else {
					nights = 0;
				}
				updateUntilButton();
				fireDatesChanged();
			});
		}
		until.show(untilButton, 0, 0);
	}

	private void fireDatesChanged() {
		if (datesChangeListeners != null) {
			datesChangeListeners.forEach(Runnable::run);
		}
	}

	public void addDatesChangeListener(Runnable listener) {
		if (datesChangeListeners == null) {
			datesChangeListeners = Lists.newArrayList();
		}
		datesChangeListeners.add(listener);
	}

	public void updateFromButton() {
		if (fromButton != null) {
			fromButton.setText(getFromLabel());
		}
	}

	public void updateUntilButton() {
		if (untilButton != null) {
			untilButton.setText(getUntilLabel());
		}
	}

	public Date getDate() {
		return date;
	}

	public int getNights() {
		return nights;
	}

	@Override
	public int compareTo(PackageService o) {
		// Empty dates are compared through toOptDate, which handles services without a date.
		// Because orderNum is the last key, two services taken from the counter can still be
		// ordered when every other key matches.
		return ComparisonChain.start()
				.compare(type, o.type)
				.compareTrueFirst(restored, o.restored) // восстановленные первыми
				.compare(DateUtils.toOptDate(date), DateUtils.toOptDate(o.date))
				.compare(nights, o.nights)
				.compare(orderNum, o.orderNum).result();
	}

	public void setRestored(boolean restored) {
		this.restored = restored;
	}

	private void updateTouristCount() {
		touristCountButton.setText(getTouristCountString());
	}

	public Collection<Tourist> getServiceTourists() {
		return serviceTourists;
	}

	@Action
	public void selectTourists() {
		// Both tourist collections go to the form in its context. openedFormClosed reads
		// "serviceTourists" back from that context.
		FormContext context = new FormContext(this);
		context.setParam("serviceTourists", serviceTourists);
		context.setParam("orderTourists", orderTourists);
		FormManager.self().openForm("package_service_tourists", FormMode.FORM, context);
	}

	private String getTouristCountString() {
		// setTourists must have run first, because serviceTourists is only assigned there and in
		// openedFormClosed.
		return serviceTourists.size() + "T";
	}

	@Override
	public void openedFormClosed(FormClosedEvent e) {
		Object serviceTouristsParam = e.getContext().getParam("serviceTourists");
		// The service list is replaced only when the closing form left a Collection under
		// "serviceTourists". With any other value, including none, the current selection stays.
		if (serviceTouristsParam instanceof Collection) {
			serviceTourists = (Collection<Tourist>) serviceTouristsParam;
			updateTouristCount();
			updateTourists();
		}
	}

	/**
	 * Обновляет данные после изменения списка туристов
	 */
	protected void updateTourists() {
	}

	public void addTourist(Tourist tourist) {
		orderTourists.add(tourist);
		serviceTourists.add(tourist);
		updateTouristCount();
		updateTourists();
	}

	public void removeTourist(Tourist tourist) {
		if (tourist == null) {
			return;
		}
		// Removal matches by identity (==), not equals, and only the first match is removed. The
		// break stops iteration right after removal, which a plain for-each over a modifiable
		// collection needs.
		for (Tourist t : orderTourists) {
			if (t == tourist) {
				orderTourists.remove(t);
				break;
			}
		}
		for (Tourist t : serviceTourists) {
			if (t == tourist) {
				serviceTourists.remove(t);
				updateTouristCount();
				updateTourists();
				break;
			}
		}
	}

	/**
	 * The lists are kept by reference, so later additions and removals act on the caller's lists.
	 * seats is not stored here.
	 */
	public void setTourists(List<Tourist> serviceTourists, List<Tourist> orderTourists, List<Seat> seats) {
		this.serviceTourists = serviceTourists;
		this.orderTourists = orderTourists;
		updateTouristCount();
	}

	public List<Seat> getSeats() {
		// The base service has no seats and returns an empty list.
		return Collections.emptyList();
	}

	public void setUntilDateVisible(boolean b) {
		// Does nothing until createUntilDate has run. The separator is hidden together with the
		// end button.
		if (untilButton == null) {
			return;
		}
		untilButton.setVisible(b);
		dateSeparator.setVisible(b);
	}

	public void setCountries(Collection<Integer> countryIds) {
		/* do nothing by default */}

	public OrderPropertyEditor getPropertyEditor() {
		return propertyEditor;
	}

	public boolean isRestored() {
		return restored;
	}

	public void setCostId(int costId) {
		this.costId = costId;
	}

	public int getCostId() {
		return costId;
	}

	public String shortDescription() {
		// Joins the type label, the name text and the start day and month, or the placeholder when
		// there is no date.
		return type.label + " " + name.text() + " " + getFromLabel();
	}

	protected void formWidthChanged(int width) {
	}

	/**
	 * The date buttons are used without null checks, so createFromDate and createUntilDate must
	 * already have run, which output does.
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
		name.setEditable(!locked);
		lookupButton.setEnabled(!locked);
		fromButton.setEnabled(!locked);
		untilButton.setEnabled(!locked);
		touristCountButton.setEnabled(!locked);
		if (propertyEditor != null) {
			propertyEditor.setReadOnly(locked);
		}
	}

}
