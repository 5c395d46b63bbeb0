/*
 * Lets the user pick a date period as one or several recent years, or as one year narrowed to a
 * half-year, a run of quarters or a run of months, and writes the resulting first and last dates
 * into the shared model. Each selector group reports to this section through a change listener.
 * That listener marks the section active, keeps the groups consistent with each other and
 * recomputes the dates. The part group that changed last is kept in activeYearPartSelector and
 * decides which group supplies the dates. The groups must exist before refresh clears them and
 * before build lays them out.
 */
package beans.dateintervalselector;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PeriodSection extends Section {
	private YearSelector years;
	private YearPartSelectorRadio halfYears;
	private YearPartSelectorNoGaps quarters;
	private YearPartSelectorNoGaps months;
	/**
	 * Null until a half-year, quarter or month is first touched, and noYearPartSelected treats
	 * null as no part selected.
	 */
	private YearPartSelector activeYearPartSelector = null;
	private JPanel innerPanel;
	/**
	 * Counts the current year: with 6 and a current year Y, the boxes are Y down to Y-5, newest
	 * first.
	 */
	private static final int LAST_FEW_YEARS = 6;

	/**
	 * Repeats Section's init, refresh, build order here because this constructor relies on the
	 * no-argument Section constructor. innerPanel is only stored here; build places it under the
	 * selectors.
	 */
	public PeriodSection(DateIntervalSelectorModel model, JPanel innerPanel) {
		this.model = model;
		this.innerPanel = innerPanel;
		init();
		refresh();
		build();
	}

	protected void init() {
		initYears();
		initHalfs();
		initQuarters();
		initMonths();
	}

	/**
	 * Reached through Section.refresh; besides clearing every group it re-enables the part groups
	 * that a multi-year selection disables.
	 */
	public void dropComponents() {
		years.drop();
		halfYears.unselectAll();
		quarters.unselectAll();
		months.unselectAll();
		halfYears.setEnabled(true);
		quarters.setEnabled(true);
		months.setEnabled(true);
	}

	private void initMonths() {
		months = new YearPartSelectorNoGaps();

		for (YearPart month : YearPart.MONTHS) {
			months.add(month);
		}
		months.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Order matters: a year is selected first so that firstYear has a value, and the
				// active group is switched before the dates are recomputed so that the dates come
				// from this group.
				setActive();
				checkIfYearSelectedAndSelectIfNeeded();
				activeYearPartSelector = months;
				countFirstAndLastDate();
				halfYears.unselectAll();
				quarters.unselectAll();
			}
		});
	}

	private void initQuarters() {
		quarters = new YearPartSelectorNoGaps();

		for (YearPart quarter : YearPart.QUARTERS) {
			quarters.add(quarter);
		}
		quarters.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Same sequence as the month listener, with quarters as the active group.
				setActive();
				checkIfYearSelectedAndSelectIfNeeded();
				activeYearPartSelector = quarters;
				countFirstAndLastDate();
				halfYears.unselectAll();
				months.unselectAll();
			}
		});

	}

	private void initHalfs() {
		halfYears = new YearPartSelectorRadio();

		for (YearPart halfYear : YearPart.HALF_YEARS) {
			halfYears.add(halfYear);
		}
		halfYears.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Same sequence as the month listener, with half-years as the active group.
				setActive();
				checkIfYearSelectedAndSelectIfNeeded();
				activeYearPartSelector = halfYears;
				countFirstAndLastDate();
				quarters.unselectAll();
				months.unselectAll();
			}
		});

	}

	private void initYears() {
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		List<Integer> yearList = new ArrayList<Integer>();
		for (int year = thisYear; year > thisYear - LAST_FEW_YEARS; year--) {
			yearList.add(year);
		}
		this.years = new YearSelector(yearList);
		this.years.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Several years turn the part groups off because parts only narrow the single year
				// read by countFirstAndLastDate. No year clears the model's dates, and one year
				// gets either year dates or part dates. Several years span from January 1 of the
				// oldest year to December 31 of the newest.
				setActive();
				if (years.severalYearsSelected()) {
					disableYearPartsSelectors();
				} else {
					enableYearPartsSelectors();
				}
				if (years.isNoneSelected()) {
					model.clearDates();
				} else if (years.isSingleYearSelected()) {
					countFirstAndLastDate();
				} else {
					setSeveralYearsInterval(years.firstYear(), years.lastYear());
				}
			}
		});
	}

	private void enableYearPartsSelectors() {
		halfYears.setEnabled(true);
		quarters.setEnabled(true);
		months.setEnabled(true);
	}

	private void setSeveralYearsInterval(int firstYear, int lastYear) {
		// Months are zero-based, so 0 and 11 are January and December; passing the same year twice
		// gives one whole calendar year.
		GregorianCalendar calendar = new GregorianCalendar(firstYear, 0, 1);
		GregorianCalendar lastDate = new GregorianCalendar(lastYear, 11, 31);
		model.setFirstDate(calendar);

		model.setLastDate(lastDate);
	}

	private void disableYearPartsSelectors() {
		halfYears.unselectAll();
		quarters.unselectAll();
		months.unselectAll();
		halfYears.setEnabled(false);
		quarters.setEnabled(false);
		months.setEnabled(false);
	}

	/**
	 * Falls back to index 0, the current year, because the list is built newest first. The dates
	 * set here still come from the previously active group, and the caller recomputes them
	 * afterwards.
	 */
	private void checkIfYearSelectedAndSelectIfNeeded() {
		if (years.isNoneSelected()) {
			years.setSelected(0, true);
			countFirstAndLastDate();
		}
	}

	/**
	 * For a single selection, years.firstYear is that year or the typed user-defined year. With no
	 * part selected the whole year is used; otherwise the active group's first and last dates are
	 * used.
	 */
	private void countFirstAndLastDate() {
		int year = years.firstYear();
		if (noYearPartSelected()) {
			setSeveralYearsInterval(year, year);
		} else {
			Date firstDate = activeYearPartSelector.firstDate(year);
			Date lastDate = activeYearPartSelector.lastDate(year);
			model.setFirstDate(firstDate);
			model.setLastDate(lastDate);
		}
	}

	private boolean noYearPartSelected() {
		return activeYearPartSelector == null ? true : activeYearPartSelector.isNoneSelected();
	}

	public void build() {
		CellConstraints cc;
		// Eight columns and twelve rows. Years span columns 1-3 from row 1, and half-years sit in
		// column 5, rows 1-2. Quarters take column 5, rows 4-7, and months take column 8, rows
		// 1-12. innerPanel fills row 12 across columns 1-6.
		String columns = "right:pref, 3dlu, left:pref, 40dlu, pref, 20dlu, 20dlu, pref";
		String rows = "pref, pref, pref, pref, pref, pref, pref, pref, pref, pref, pref, pref";
		FormLayout layout = new FormLayout(columns, rows);
		panel.setLayout(layout);
		addYearChoiceSection();
		addHalfYearsChoiceSection();
		addQuarterChoice();
		addMonthChoiceSection();
		
		cc = new CellConstraints();
		panel.add(innerPanel, cc.xyw(1, 12, 6, "fill, fill"));
	}

	private void addMonthChoiceSection() {
		CellConstraints cc;
		int row = 1;
		cc = new CellConstraints();
		for (JCheckBox month : months.getCheckBoxes()) {
			panel.add(month, cc.xy(8, row));
			row++;
		}
	}

	private void addQuarterChoice() {
		CellConstraints cc;
		int row = 4;
		cc = new CellConstraints();
		for (JCheckBox quarter : quarters.getCheckBoxes()) {
			panel.add(quarter, cc.xy(5, row));
			row++;
		}
	}

	private void addHalfYearsChoiceSection() {
		CellConstraints cc;
		int row = 1;
		cc = new CellConstraints();
		for (JCheckBox halfYear : halfYears.getCheckBoxes()) {
			panel.add(halfYear, cc.xy(5, row));
			row++;
		}
	}

	private void addYearChoiceSection() {
		CellConstraints cc;
		int row = 1;
		cc = new CellConstraints();
		for (JCheckBox yearChoice : years.getCheckBoxes()) {
			panel.add(yearChoice, cc.xywh(1, row++, 3, 1));
		}
		// The user-defined choice goes in the row after the listed years, which is row 7 with six
		// years. A longer year list has to stay clear of row 12, which innerPanel uses.
		panel.add(years.getUserDefinedYearChoice(), cc.xy(1, row));
		panel.add(years.getUserDefinedYearField(), cc.xy(3, row));

	}

}
