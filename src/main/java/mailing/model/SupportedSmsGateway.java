/*
 * Lists the three SMS gateways the system can use, each with a numeric id, a display title and a
 * code name, and maps each one to its SmsGatewayApi client.
 */
package mailing.model;

import common.base.util.EnumUtils;

import java.util.Optional;

import sms.SmsGatewayApi;
import sms.impl.SmsAeroGateway;
import sms.impl.SmsCenterGateway;
import sms.impl.SmsRuGateway;
import sms.model.SmsGatewayParams;

/**
 * Шлюзы поддерживаемые системой
 */
public enum SupportedSmsGateway implements SmsGateway {
	SmsCenter(1, "SMSC.ru", "sms-center"),
	SmsAero(2, "SmsAero.ru", "sms-aero"),
	SmsRu(3, "SMS.ru", "sms-ru");

	public final int id;
	public final String title;
	public final String cname;

	SupportedSmsGateway(int id, String title, String cname) {
		this.id = id;
		this.title = title;
		this.cname = cname;
	}

	public int getId() {
		return id;
	}

	/**
	 * An unknown id falls back to SmsRu.
	 */
	public static SupportedSmsGateway getById(int id) {
		return EnumUtils.getById(id, values(), SmsRu);
	}

	public String title() {
		return title;
	}

	@Override public String cname() {
		return cname;
	}

	/**
	 * Makes a new client on every call, passing the given parameters and an empty Optional.
	 */
	@Override
	public SmsGatewayApi getApi(SmsGatewayParams params) {
		switch (this) {
			case SmsRu:
				return new SmsRuGateway(params, Optional.empty());
			case SmsCenter:
				return new SmsCenterGateway(params, Optional.empty());
			case SmsAero:
				return new SmsAeroGateway(params, Optional.empty());
			default:
				return null;
		}
	}

	/**
	 * Only SmsRu authenticates by API key alone, and only SmsAero by user plus API key.
	 */
	@Override public boolean isApiKeyAuth() {
		return this == SmsRu;
	}

	@Override public boolean isUserAndApiAuth() {
		return this == SmsAero;
	}
}
