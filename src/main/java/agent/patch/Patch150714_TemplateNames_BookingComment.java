/*
 * Sets the print template type to Order wherever it is 0. For one named configuration, it also
 * copies non-empty order comments onto their linked camp program bookings whose comment is still
 * empty.
 */
package agent.patch;

import base.model.PrintTemplateType;

import common.db.SqlSelect;

import core.AppCore;

import java.sql.SQLException;
import java.util.Map;

import patch.Patch;

import util.sql.SqlUpdate;

public class Patch150714_TemplateNames_BookingComment extends Patch {

	@Override
	public void run() throws SQLException {
		// The template type fix runs for every configuration, before the configuration name is
		// checked.
		setTemplateOrderType();

		// Booking comments are only synced for the configuration named "zendatro".
		if ("zendatro".equals(AppCore.conf().getName())) {
			syncCampBookingComments();
		}
	}

	// Устанавливает тип печатной формы "Заявка"

	public void setTemplateOrderType() throws SQLException {
		SqlUpdate u = new SqlUpdate("template_names", conn).disableChangelog();
		u.set("type", PrintTemplateType.Order);
		// Only rows with type 0 change; templates of any other type keep theirs.
		u.condition("type", 0);
		u.update();
	}

	// Устанавливает комментарий к букингу

	public void syncCampBookingComments() throws SQLException {
		SqlSelect s = new SqlSelect("traveler_order", conn);
		s.select("camp_program_booking");
		s.select("comment");
		s.not("camp_program_booking", 0);
		s.not("comment", "");
		// Because of this condition, a booking that already has a comment is never overwritten.
		s.condition("camp_program_booking.comment", "");

		Map<Integer, String> comments = s.getIntToString();
		if (comments.size() > 0) {
			SqlUpdate u = new SqlUpdate("camp_program_bookings", conn).disableChangelog();
			comments.forEach((booking, comment) -> {
				u.set("comment", comment);
				u.condition("id", booking);
				u.addBatch();
			});

			// The printed count is the value update() returns for the batch.
			int updated = u.update();
			System.out.println("Synced " + updated + " booking comments");
		}
	}

}
