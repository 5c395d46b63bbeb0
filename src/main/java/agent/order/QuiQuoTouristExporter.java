/*
 * Exports chosen tourists as a JSON "passengers" array. One query reads each tourist's names,
 * passport, contacts and customer addresses, and each row is turned into a JsonBuilder keyed by
 * tourist id. export posts the JSON through QuiQuoExporter.post and either opens the returned page
 * or shows the error.
 */
package agent.order;

import base.util.NameParts;

import com.google.common.collect.Maps;

import common.base.json.JsonBuilder;
import common.base.util.CharUtils;
import common.date.OptDate;
import common.db.Conn;
import common.db.SqlSelect;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import tourism.model.PersonType;

public class QuiQuoTouristExporter extends QuiQuoExporter {

	private static final String EXPORT_TOURISTS_URL = "https://app.travel-agent.example/int/qui-quo/tourists";

	/**
	 * Called once per export to get the connection for the query.
	 */
	private final Supplier<Conn> conn;
	private final List<Integer> touristIds;

	public QuiQuoTouristExporter(List<Integer> ids, Supplier<Conn> conn) {
		this.conn = conn;
		touristIds = ids;
	}
	
	@Override
	protected String baseUrl() {
		return EXPORT_TOURISTS_URL;
	}

	/**
	 * The right side of the response is used as a page path under the base URL, the left side as
	 * an error message.
	 */
	public void export() throws SQLException, IOException {
		post(exportToJson())
			.withRight(this::display)
			.withLeft(this::showError);
	}

	/**
	 * A tourist whose query returns several rows keeps only the last row's JSON, because
	 * touristJsons.put replaces the earlier one.
	 */
	private String exportToJson() throws SQLException {
		Map<Integer, JsonBuilder> touristJsons = Maps.newHashMapWithExpectedSize(touristIds.size());
		SqlSelect select = new SqlSelect("traveler_order_tourists", conn.get());
		select.distinct();
		select.select("tourist");
		select.select("tourist.name");
		select.select("tourist.full_name").as("ФИО");
		select.select("tourist.date_of_birth");
		select.select("tourist.person_type");
		select.select("tourist.sex");
		select.select("tourist.nationality.name").as("nationality");
		select.select("tourist.passport");
		select.select("tourist.passport_issue_date");
		select.select("tourist.passport_issued_by");
		select.select("tourist.passport_subdivision_number");
		select.select("tourist.passport_valid_until");
		select.select("tourist.phone");
		select.select("tourist.address");
		select.select("tourist.passport_type");
		select.select("tourist.customer.address");
		select.select("tourist.customer.reg_address");
		select.select("tourist.customer.email");
		select.condition("tourist", touristIds);
		while (select.next()) {
			int touristId = select.getInt("tourist");
			TouristPassportType passportType = TouristPassportType.get(select.getInt("tourist.passport_type"));
			boolean internationalPassport = passportType == TouristPassportType.International;
			String fullName = select.getString("tourist.name");
			String engFullName = select.getString("tourist.full_name");
			// The name source depends on the passport type: an international passport uses
			// full_name, any other uses name. In both cases the first name part becomes the
			// surname, the second the given name and the last the middle name.
			String name = internationalPassport ? NameParts.second(engFullName) : NameParts.second(fullName);
			String lastName = internationalPassport ? NameParts.first(engFullName) : NameParts.first(fullName);
			String midName = internationalPassport ? NameParts.last(engFullName) : NameParts.last(fullName);
			PersonType personType = PersonType.getById(select.getInt("tourist.person_type"));
			Sex sex = Sex.getById(select.getInt("tourist.sex"));
			OptDate birthday = select.getOptDate("tourist.date_of_birth");
			String title = "";
			// Adults get MRS only when sex is Female, so Male and Undefined both give MR. Person
			// types other than the three listed get an empty title.
			switch (personType) {
			case Adult:
				title = sex == Sex.Female ? "MRS" : "MR";
				break;

			case Child:
				title = "Child";
				break;

			case Infant:
				title = "Infant";
				break;

			default:
				break;
			}
			// Keeps digits only, e.g. "+7 (912) 345-67-89" becomes "79123456789". The same value
			// fills the main, mobile and home fields.
			String phone = CharUtils.digit().retainFrom(select.getString("tourist.phone"));
			String address = select.getString("tourist.address");
			// Falls back to the customer's registration address when the tourist has no address of
			// their own.
			if (address.isEmpty()) {
				address = select.getString("tourist.customer.reg_address");
			}
			String addressLiving = select.getString("tourist.customer.address");

			JsonBuilder jb = new JsonBuilder();
			jb.f("address", address);
			jb.f("addressLiving", addressLiving);
			jb.f("birthday", birthday.formatFullYear());
			// Only one document object is added, chosen by passport type; other types, or an empty
			// passport number, add none. The international passport object takes its name and
			// surname from the name column, not from full_name.
			if (passportType == TouristPassportType.BirthCertificate) {
				String certificate = select.getString("tourist.passport");
				if (!certificate.isEmpty()) {
					jb.f("birthdayCerificate", JsonBuilder.jsonObj()
						.f("number", certificate)
						.f("issueDate", select.getOptDate("tourist.passport_issue_date").formatFullYear())
						.f("authority", select.getString("tourist.passport_issued_by")));
				}
			} else if (internationalPassport) {
				String intPassport = select.getString("tourist.passport");
				if (!intPassport.isEmpty()) {
					jb.f("internationalPassport", JsonBuilder.jsonObj()
						.f("serial", intPassportSerial(intPassport))
						.f("number", intPassportNumber(intPassport))
						.f("issueDate", select.getOptDate("tourist.passport_issue_date").formatFullYear())
						.f("expire", select.getOptDate("tourist.passport_valid_until").formatFullYear())
						.f("name", NameParts.last(fullName))
						.f("surname", NameParts.first(fullName))
						.f("authority", select.getString("tourist.passport_issued_by")));
				}
			} else if (passportType == TouristPassportType.Domestic) {
				// A domestic passport is also written under the "internationalPassport" field but
				// has no expiry date.
				String domPassport = select.getString("tourist.passport");
				if (!domPassport.isEmpty()) {
					jb.f("internationalPassport", JsonBuilder.jsonObj()
						.f("serial", domPassportSerial(domPassport))
						.f("number", domPassportNumber(domPassport))
						.f("issueDate", select.getOptDate("tourist.passport_issue_date").formatFullYear())
						.f("authority", select.getString("tourist.passport_issued_by")));
				}
			}
			jb.f("name", name);
			jb.f("secondName", midName);
			jb.f("surname", lastName);
			if (!phone.isEmpty()) {
				jb.f("phones", JsonBuilder.jsonObj()
					.f("main", phone)
					.f("mobile", phone)
					.f("home", phone));
			}
			jb.f("email", select.getString("tourist.customer.email"));
			jb.f("nationality", select.getString("nationality"));
			jb.f("nationalityEng", getNationalityInEnglish(select.getString("nationality")));
			jb.f("sex", sex == Sex.Female ? "Female" : "Male");
			jb.f("title", title);
			touristJsons.put(touristId, jb);
		}
		// Puts the output in the order of touristIds. Ids with no row are left out, and an id
		// listed twice adds the same object twice.
		List<JsonBuilder> passengers = touristIds.stream().flatMap(id -> {
			return touristJsons.containsKey(id) ? Stream.of(touristJsons.get(id)) : Stream.empty();
		}).collect(Collectors.toList());
		JsonBuilder jb = new JsonBuilder();
		jb.field("passengers", passengers);

		return jb.toString();
	}

	/**
	 * Countries other than those listed map to an empty string.
	 */
	private String getNationalityInEnglish(String nationality) {
		switch (nationality) {
		case "Россия":
			return "Russia";

		case "Украина":
			return "Ukraine";

		case "Беларусь":
		case "Белоруссия":
			return "Belarus";

		case "Казахстан":
			return "Kazakhstan";

		default:
			return "";
		}
	}

	/**
	 * Uses only a nine-digit number: "12 3456789" gives serial "12" and, in intPassportNumber,
	 * number "3456789". Any other digit count gives "" for both.
	 */
	private String intPassportSerial(String passport) {
		String digits = CharUtils.digit().retainFrom(passport);
		if (digits.length() == 9) {
			return digits.substring(0, 2);
		} else {
			return "";
		}
	}

	private String intPassportNumber(String passport) {
		String digits = CharUtils.digit().retainFrom(passport);
		if (digits.length() == 9) {
			return digits.substring(2);
		} else {
			return "";
		}
	}

	/**
	 * Uses only a ten-digit number: "4510 123456" gives serial "4510" and, in domPassportNumber,
	 * number "123456". Any other digit count gives "" for both.
	 */
	private String domPassportSerial(String passport) {
		String digits = CharUtils.digit().retainFrom(passport);
		if (digits.length() == 10) {
			return digits.substring(0, 4);
		} else {
			return "";
		}
	}

	private String domPassportNumber(String passport) {
		String digits = CharUtils.digit().retainFrom(passport);
		if (digits.length() == 10) {
			return digits.substring(4);
		} else {
			return "";
		}
	}
}
