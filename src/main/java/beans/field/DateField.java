/*
 * Date input built on BasicDateField that adds validation, an optional grey hint overlay, a
 * locale-specific input context and conversions to LocalDate, OptDate and the project's Date
 * types. Values come in through setJavaDate, which rechecks the required-field background. Value
 * changes reported by the base class through fireValueChanged reach the registered ChangeListeners
 * only when DateUtil.delta shows the date moved from lastDate. Blanking the text and leaving the
 * field resets the date to null.
 */
package beans.field;

import com.google.common.collect.Lists;
import com.jidesoft.swing.DefaultOverlayable;

import common.base.util.Match;
import common.date.OptDate;
import common.swing.component.MyLabel;
import common.swing.component.field.LeftAlignedField;
import common.swing.component.field.LocaleManager;
import common.swing.component.field.LocaleSupporting;
import common.swing.component.field.date.BasicDateField;
import common.swing.component.field.date.WeekendHighlightRenderer;
import common.swing.util.Colors;
import common.swing.util.Swing;

import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.im.InputContext;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import util.datetime.DateUtil;

import validation.ChangeEvent;
import validation.ChangeListener;
import validation.InputValidating;
import validation.InputValidator;

public class DateField extends BasicDateField implements InputValidating, LocaleSupporting, LeftAlignedField {

	/**
	 * Notified from fireValueChanged in registration order.
	 */
	private List<ChangeListener> changeListeners = Lists.newArrayList();
	private LocaleManager localeManager;
	/**
	 * When false, checkRequired leaves the background untouched.
	 */
	private boolean highlightRequired;

	public DateField() {
		setWeekdaysVisible(false);
		addMouseListener(mouseRightClickListener);
		initCalendarButton();
		initCalendar();
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				// Rechecks on each typed key so the required background updates while the user is
				// editing.
				checkRequired();
			}
		});
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				checkIfCleared();
			}
		});
		setDateRenderer(new WeekendHighlightRenderer());
	}

	private static final String HINT = "Дата";

	public DefaultOverlayable withHint() {
		return withHint(HINT);
	}

	/**
	 * Wraps the field in an overlay that shows the hint label at its left edge while no date is
	 * set. Once a change leaves the field non-empty, the label is hidden.
	 */
	public DefaultOverlayable withHint(String hint) {
		MyLabel label = MyLabel.create(hint).foreground(Colors.GRAY);
		label.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		DefaultOverlayable overlay = new DefaultOverlayable(this, label, SwingConstants.WEST);
		overlay.setOverlayLocationInsets(new Insets(0, -6, 0, 0));
		Swing.installOverlayChangeListener(overlay);
		addChangeListener((ChangeListener) e -> {
			if (!isClear()) {
				label.setVisible(false);
			}
		});
		overlay.setOverlayVisible(isClear());
		return overlay;
	}

	private void checkIfCleared() {
		// Deleting the text by hand does not clear the stored date, so on focus loss empty text
		// becomes a null date.
		if (!isClear() && getText().trim().isEmpty()) {
			setJavaDate(null);
		}
	}

	public DateField(Calendar date) {
		this();
		setJavaDate(date.getTime());
	}

	public void setHighlightRequired(boolean highlightRequired) {
		this.highlightRequired = highlightRequired;
	}

	@Override
	public void addChangeListener(ChangeListener listener) {
		changeListeners.add(listener);
	}

	@Override
	public void removeChangeListener(ChangeListener listener) {
		if (changeListeners.contains(listener)) {
			changeListeners.remove(listener);
		}
	}

	public DateField onChange(Runnable action) {
		addChangeListener((ChangeListener) e -> action.run());
		return this;
	}

	@Override
	public boolean isValidated() {
		// Valid exactly when a date is set.
		return !isClear();
	}

	public boolean isFilled() {
		return !isClear();
	}

	@Override
	public InputContext getInputContext() {
		// Uses the locale manager's input context once setMyLocale has been called, and the
		// default one otherwise.
		if (localeManager != null) {
			return localeManager.getInputContext();
		}
		return super.getInputContext();
	}

	@Override
	public boolean isMyLocaleSet() {
		return localeManager != null;
	}

	@Override
	public JComponent setMyLocale(Locale locale) {
		localeManager = new LocaleManager(locale);
		return this;
	}

	@Override
	public void setManualKeyboardLayout(boolean value) {
		if (localeManager != null) {
			localeManager.setManualKeyboardLayout(value);
		}
	}

	@Override
	public void checkRequired() {
		if (!highlightRequired) {
			return;
		}
		if (isClear()) {
			setBackground(InputValidator.REQUIRED_FIELD_BACKGROUND_COLOR);
		} else {
			setBackground(UIManager.getColor("TextField.background"));
		}
	}

	@Override
	public void setJavaDate(Date date) {
		super.setJavaDate(date);
		checkRequired();
	}

	public void setLocalDate(Optional<LocalDate> value) {
		// An empty Optional clears the field; a present date is set at the start of that day.
		Match.match(value).some(this::setLocalDate).none(this::clear);
	}

	public void setLocalDate(LocalDate value) {
		// Converts to the instant of midnight at the start of that day in the system default zone.
		setJavaDate(new Date(value.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()));
	}

	public OptDate getOptDate() {
		return OptDate.optDate(getLocalDate());
	}

	public void setOptDate(OptDate date) {
		setLocalDate(date.toLocalDate());
	}

	@Override
	protected void fireValueChanged() {
		super.fireValueChanged();
		// changeListeners is still null if the superclass constructor triggers this override,
		// because field initializers run after it.
		if (changeListeners != null) {
			for (ChangeListener listener : changeListeners) {
				// Each listener is notified only when DateUtil.delta reports a non-zero difference
				// between the new date and lastDate.
				if (DateUtil.delta(getDate(), lastDate) != 0) {
					listener.controlValueChanged(new ChangeEvent(this));
				}
			}
		}
	}

	public static DateField create() {
		DateField result = new DateField();
		// Factory-built fields allow an empty value; the plain constructor does not call
		// enableEmptyValue.
		result.enableEmptyValue();
		return result;
	}

	public void setDate(common.date.Date date) {
		setJavaDate(date == null ? null : date.getDate());
	}

	public Optional<LocalDate> getLocalDate() {
		common.date.Date date = getDate2();
		if (date == null) {
			return Optional.empty();
		}
		// Builds the LocalDate from the year, month and day fields, so no time-zone conversion is
		// involved.
		return Optional.of(LocalDate.of(date.year(), date.month(), date.day()));
	}

	public DateField fullYear() {
		// Switches the year display to four digits.
		super.setYearFormat("yyyy");
		return this;
	}

	public DateField today() {
		setLocalDate(LocalDate.now());
		return this;
	}
}
