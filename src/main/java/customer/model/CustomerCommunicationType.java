/*
 * Fixed set of communication channels, each with a numeric id. find looks a constant up by id and
 * returns empty for an unknown id such as 0 or 11.
 */
package customer.model;

import java.util.Optional;
import java.util.stream.Stream;

public enum CustomerCommunicationType {

	IncomingCall(1), OutcomingCall(2), IncomingEmail(3), OutcomingEmail(4), AtTheOffice(5), Vkontakte(6), Facebook(
			7), Odnoklassniki(8), WhatsApp(9), Viber(10);

	public final int id;

	private CustomerCommunicationType(int id) {
		this.id = id;
	}

	public static Optional<CustomerCommunicationType> find(int id) {
		return Stream.of(values()).filter(c -> c.id == id).findFirst();
	}

}
