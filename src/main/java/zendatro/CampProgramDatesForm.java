/*
 * Edits one date block of a camp program: a period, outbound and return times, and a seat quota,
 * and produces a Dates value. The times may be prefilled from a "times" parameter that the parent
 * form puts into the form context. The booked count cannot be edited; it is taken from the loaded
 * Dates and carried back unchanged by getData. Before an existing block is stored, its quota is
 * checked against the bookings already made.
 */
package zendatro;

import static zendatro.Dict.$;

import beans.field.DateField;
import beans.field.TextField;

import com.google.common.collect.ImmutableList;

import common.beans.RequiredField;
import beans.field.NumberField;
import common.swing.component.field.TimeField;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;

import core.forms.FastForm.SimpleSub;

import zendatro.dao.CampBookingDao;
import zendatro.model.CampProgram.Dates;
import zendatro.model.CampProgram.Times;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.JComponent;

import util.Messenger;

public class CampProgramDatesForm extends SimpleSub<Dates> {
	TextField name = new TextField().ru();
	DateField from = new DateField();
	DateField until = new DateField();
	TimeField departureThere = new TimeField();
	TimeField arrivalThere = new TimeField();
	TimeField departureBack = new TimeField();
	TimeField arrivalBack = new TimeField();
	NumberField quota = NumberField.withNonNegativeInts().hideZero();
	/**
	 * Holds the booking count received in putData so that getData can pass it through; no field on
	 * the form shows it.
	 */
	private int booked;

	@Override
	public int getMinWidth() {
		return 350;
	}

	@Override
	protected JComponent build() {
		FormBuilder b = FormBuilder.oneFieldColumn();
		b.field(label("programDatesNumber"), name);
		b.complexField(label("datesFrom"), from, label("until"), until);
		b.separator();
		b.complexField(label("there"), departureThere, 2, label("departureTime"), arrivalThere, 2, label("arrivalTime"));
		b.complexField(label("back"), departureBack, 2, label("departureTime"), arrivalBack, 2, label("arrivalTime"));
		b.separator();
		b.field(label("quota"), quota);
		b.separator();
		b.panel(messenger.getLabel(), FormBuilder.GLUE, saveButton(), cancelButton());
		return b.getPanel();
	}

	@Override
	protected void init() {
		Swing.setWidth(quota, 40);
		from.setDependent(until);
		initTimes();
	}

	private void initTimes() {
		// The "times" parameter is set by CampProgramForm.beforeSubtableAdd, so a block added
		// there starts with the times of the latest existing block that has times.
		if (formContext.containsParam("times")) {
			putTimes((Times)formContext.getParam("times"));
		}
	}

	@Override
	protected List<RequiredField> required() {
		return ImmutableList.of(req(from, $("from")), req(until, $("until")), req(quota, $("quota")));
	}

	@Override
	protected Dates getData() {
		return new Dates(
				id(),
				name.getText(),
				from.getDate2(),
				until.getDate2(),
				new Times(
						departureThere.getText(),
						arrivalThere.getText(),
						departureBack.getText(),
						arrivalBack.getText()
						),
				quota.getInt(),
				booked
				);
	}

	@Override
	protected void putData(Dates dates) {
		name.setText(dates.name);
		from.setDate(dates.from);
		until.setDate(dates.until);
		quota.setInt(dates.quota);
		booked = dates.booked;
		putTimes(dates.times);
	}

	/**
	 * Only the four time fields are touched here, so this serves both putData and the context
	 * prefill without changing the period or the quota.
	 */
	private void putTimes(Times t) {
		departureThere.setText(t.departureThere);
		arrivalThere.setText(t.arrivalThere);
		departureBack.setText(t.departureBack);
		arrivalBack.setText(t.arrivalBack);
	}

	@Override
	protected void storeAsync(Consumer<Optional<Integer>> afterStore) {
		// Only a block with a nonzero id is checked; a new block with id 0 goes straight to the
		// store. For example, with 12 seats booked, lowering the quota to 10 gives 12 > 10 and the
		// save is refused with a message, while a quota of 12 is accepted.
		if (id() != 0) {
			Dates data = getData();
			try {
				// The booking count is queried on the calling thread, before super.storeAsync
				// starts the actual store.
				if (new CampBookingDao().booked(data, conn()) > data.quota) {
					Messenger.message($("cantDecreaseQuotaOfBooked"), this);
					return;
				}
			} catch (SQLException e) {
				// On a database error the store is abandoned and the error text is shown in the
				// form.
				showErrorText(e.getMessage());
				return;
			}
		}
		super.storeAsync(afterStore);
	}
}
