/*
 * Record of a payer: full name, its genitive form, and identity document type, series, number and
 * issue details, with the payer_data row id.
 */
package agent.order.payment;

public class PayerData {
	public final int id;
	public final String fio;
	public final String fioInGenitive;
	public final String document;
	public final String series;
	public final String number;
	public final String given;

	public PayerData(int id, String fio, String fioInGenitive, String document, String series, String number,
					 String given) {
		this.id = id;
		this.fio = fio;
		this.fioInGenitive = fioInGenitive;
		this.document = document;
		this.series = series;
		this.number = number;
		this.given = given;
	}

	/**
	 * This overloads rather than overrides Object.equals, so equals(Object) and hash-based
	 * collections still compare by identity. A null string field in the argument throws
	 * NullPointerException.
	 */
	public boolean equals(PayerData that) {
		return that.id == this.id
				&& that.fio.equals(this.fio)
				&& that.fioInGenitive.equals(this.fioInGenitive)
				&& that.document.equals(this.document)
				&& that.series.equals(this.series)
				&& that.number.equals(this.number)
				&& that.given.equals(this.given);
	}
}
