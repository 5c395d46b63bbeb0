/*
 * Holds one SMS recipient's contact details and turns them into a key-value map for filling in
 * message text. datasource merges the recipient's own entries from recipientDatasource with those
 * of a ContactInfo. ExpiringPassport overrides recipientDatasource to add a passport number and
 * validity date. from builds a recipient straight from a BaseCustomer, and hasCorrectNumber
 * reports whether PhoneParser accepts the phone as a complete number.
 */
package mailing.model;

import agent.order.Sex;

import base.util.PhoneParser;

import bl.calc.EmbeddedFunctionCalculator;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import common.base.EqChain;

import core.model.User;

import customer.model.BaseCustomer;

import java.time.LocalDate;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Контактная информация получателя смс
 */
public class SmsRecipient {

	/**
	 * Stored exactly as given; nothing checks the number at construction, only hasCorrectNumber
	 * does.
	 */
	public final String phone;
	public final String fullName;
	public final Sex sex;
	public final User manager;
	public final Optional<LocalDate> sendingTime;
	public final int customerId;
	public final boolean mailedRecently;

	/**
	 * For recipients with no sending date: sendingTime is empty and mailedRecently is false.
	 */
	public SmsRecipient(String phone, String fullName, Sex sex, User manager, int customerId) {
		this(phone, fullName, sex, Optional.empty(), manager, customerId, false);
	}

	public SmsRecipient(String phone, String fullName, Sex sex, Optional<LocalDate> sendingTime, User manager,
						int customerId, boolean mailedRecently) {
		this.phone = phone;
		this.fullName = fullName;
		this.sex = sex;
		this.sendingTime = sendingTime;
		this.manager = manager;
		this.customerId = customerId;
		this.mailedRecently = mailedRecently;
	}

	/**
	 * Builds an immutable map of the greeting and of the full name plus its parts, which
	 * EmbeddedFunctionCalculator splits out. It is protected so that subclasses can extend it, as
	 * ExpiringPassport does.
	 */
	protected Map<String, Object> recipientDatasource() {
		return ImmutableMap.<String, Object>builder()
				.put("Ув", dear(sex))
				.put("Клиент", fullName)
				.put("Клиент.ИмяОтчество", EmbeddedFunctionCalculator.firstAndMiddleName(fullName))
				.put("Клиент.Имя", EmbeddedFunctionCalculator.firstName(fullName))
				.put("Клиент.Отчество", EmbeddedFunctionCalculator.middleName(fullName))
				.build();
	}

	/**
	 * Male and Female get the full gendered greeting; any other Sex value gets the abbreviated
	 * form.
	 */
	private String dear(Sex sex) {
		switch (sex) {
			case Male:
				return "Уважемый";
			case Female:
				return "Уважемая";
			default:
				return "Ув.";
		}
	}

	public String toString() {
		return fullName;
	}

	/**
	 * Compares fullName, phone and sex only, so manager, customerId, sendingTime and
	 * mailedRecently do not matter. hashCode uses phone and fullName, a subset of these, so equal
	 * recipients hash alike.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof SmsRecipient)) return false;

		SmsRecipient other = (SmsRecipient) o;

		return EqChain.start()
				.eq(fullName, other.fullName)
				.eq(phone, other.phone)
				.eqId(sex, other.sex)
				.result();
	}

	@Override public int hashCode() {
		return Objects.hash(phone, fullName);
	}

	public Map<String, Object> datasource(ContactInfo contactInfo) {
		// A fresh mutable map merges the two sources; contactInfo entries are put last, so they
		// override recipient entries with the same key.
		Map<String, Object> map = Maps.newHashMap();
		map.putAll(recipientDatasource());
		map.putAll(contactInfo.datasource());
		return map;
	}

	/**
	 * True only when PhoneParser returns a present Optional for the stored phone.
	 */
	public boolean hasCorrectNumber() {
		return PhoneParser.parseCompletePhone(phone).isPresent();
	}

	public static SmsRecipient from(BaseCustomer customer) {
		return new SmsRecipient(customer.phone, customer.name, customer.sex, customer.manager, customer.id);
	}

	public static class ExpiringPassport extends SmsRecipient {

		private final String passportNumber;
		private final LocalDate passportValidTill;

		public ExpiringPassport(String phone, String fullName, Sex sex, User manager, int customerId,
								String passportNumber, LocalDate passportValidTill, boolean mailedRecently) {
			super(phone, fullName, sex, Optional.empty(), manager, customerId, mailedRecently);
			this.passportNumber = passportNumber;
			this.passportValidTill = passportValidTill;
		}

		@Override
		protected Map<String, Object> recipientDatasource() {
			// The parent's result is an ImmutableMap, so it is copied into a HashMap first; the
			// passport entries are added last and overwrite any same key.
			Map<String, Object> map = Maps.newHashMap();
			map.putAll(super.recipientDatasource());
			map.put("Загранпаспорт.Номер", passportNumber);
			map.put("Загранпаспорт.ДействителенДо", passportValidTill);
			return map;
		}
	}
}
