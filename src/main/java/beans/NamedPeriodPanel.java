/*
 * Edits a duration as a number plus a unit, and works out when such a period ends. The panel holds
 * a number field and a combo box of PeriodUnit values. The static helpers take the unit as a
 * PeriodUnit id, map it to a Calendar field, add the amount with Calendar.add, and compare the end
 * with now or with today's date.
 */
package beans;

import com.jgoodies.forms.builder.ButtonBarBuilder;

import common.base.date.DateUtils;
import beans.field.NumberField;
import common.swing.util.Swing;

import java.util.Calendar;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import util.datetime.DateUtil;

/**
 * Панель для редактирования периода
 */
public class NamedPeriodPanel {
	NumberField periodValue = new NumberField();
	/**
	 * Items appear in declaration order, so a combo index is the unit id minus one: index 0 is
	 * MINUTE, which has id 1.
	 */
	JComboBox<PeriodUnit> periodUnit = new JComboBox<>(PeriodUnit.values());
	
	public NamedPeriodPanel() {
		Swing.setWidth(periodValue, 30);
	}
	
	public void setPeriodValue(int value) {
		periodValue.setText(String.valueOf(value));
	}
	
	/**
	 * Takes a combo position, not a PeriodUnit id. An index of -1 clears the selection, so
	 * getPeriodUnit then returns null, and an index outside the list makes JComboBox throw
	 * IllegalArgumentException.
	 */
	public void setPeriodUnit(int index) {
		periodUnit.setSelectedIndex(index);
	}
	
	public void setPeriodUnit(PeriodUnit value) {
		this.periodUnit.setSelectedItem(value);
	}
	
	public int getPeriodValue() {
		return periodValue.getInt();
	}
	
	public PeriodUnit getPeriodUnit() {
		return (PeriodUnit) periodUnit.getSelectedItem();
	}
	
	/**
	 * Builds a new panel on each call. A Swing component has only one parent, so a second call
	 * takes both controls away from the first panel.
	 */
	public JPanel getPanel() {
		ButtonBarBuilder builder = new ButtonBarBuilder();
		builder.addFixed(periodValue);
		builder.addRelatedGap();
		builder.addFixed(periodUnit);
		return builder.getPanel();
	}
	
	/**
	 * Единицы измерения
	 */
	public enum PeriodUnit {
		MINUTE(1, Calendar.MINUTE, "мин"),
		HOUR(2, Calendar.HOUR, "ч"), 
		DAY(3, Calendar.DAY_OF_YEAR, "д."), 
		WEEK(4, Calendar.WEEK_OF_YEAR, "нед."), 
		MONTH(5, Calendar.MONTH, "мес."), 
		YEAR(6, Calendar.YEAR, "г.");
		
		public int id;
		public int calendarType;
		public String label;
		
		PeriodUnit(int id, int type, String label) {
			this.id = id;
			this.calendarType = type;
			this.label = label;
		}
		
		@Override
		public String toString() {
			return label;
		}
		
		public static PeriodUnit getById(int value) {
			PeriodUnit result = null;
			for (PeriodUnit e:values()) {
				if (e.id == value) {
					result = e;
					break;
				}
			}
			return result;
		}
		
		public static PeriodUnit getByLabel(String value) {
			PeriodUnit result = null;
			for (PeriodUnit e:values()) {
				if (e.label.equals(value)) {
					result = e;
					break;
				}
			}
			return result;
		}
		
		/**
		 * Matches the lower-case constant name, so "week" finds WEEK but "WEEK" finds nothing.
		 */
		public static PeriodUnit getByName(String value) {
			PeriodUnit result = null;
			for (PeriodUnit e:values()) {
				if (e.name().toLowerCase().equals(value)) {
					result = e;
					break;
				}
			}
			return result;
		}
	}

	/**
	 * Проверяет период, что он завершен.
	 * @param date начальная дата
	 * @param periodValue значение периода
	 * @param periodUnit единица измерения
	 */
	public static boolean isAfterPeriodEnd(Date date, int periodValue, int periodUnit) { 
		boolean result = false;
		Date end = NamedPeriodPanel.getPeriodEnd(date, periodValue, periodUnit);
		// An unknown unit id gives a null end, so the period counts as not finished.
		if (end != null) {
			PeriodUnit unit = PeriodUnit.getById(periodUnit);
			// Minutes and hours need the exact current time, while longer units are compared with
			// today's date through DateUtil.delta.
			if (unit == PeriodUnit.MINUTE || unit == PeriodUnit.HOUR) {
				result = DateUtils.now().compareTo(end) >= 0;
			} else {
				Date today = DateUtils.javaToday();
				result = DateUtil.delta(today, end) >= 0;
			}
		}
		return result;
	}

	/**
	 * Moves the start by periodValue units of the given id. For example, 31 Jan plus 1 of id 5
	 * (MONTH) gives 28 or 29 Feb, because Calendar.add clamps the day. A negative value moves
	 * back, and an unknown id returns null.
	 */
	public static Date getPeriodEnd(Date startDateTime, int periodValue, int periodUnit) {
		PeriodUnit unit = PeriodUnit.getById(periodUnit);
		if (unit != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(startDateTime);
			calendar.add(unit.calendarType, periodValue);
			return calendar.getTime();
		}
		return null;
	}
	
	public NumberField getValueControl() {
		return periodValue;
	}
	
	public JComboBox getUnitControl() {
		return periodUnit;
	}
}
