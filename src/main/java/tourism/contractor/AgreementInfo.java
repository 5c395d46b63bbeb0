/*
 * Holds an agreement's number, date and AgreementType in final fields that the constructor sets
 * once.
 */
package tourism.contractor;

import java.util.Date;

public class AgreementInfo {
	public AgreementInfo(String number, Date date, AgreementType type) {
		this.number = number;
		this.date = date;
		this.type = type;
	}

	public final String number;
	public final Date date;
	public final AgreementType type;
}
