/*
 * Lists the states of an ordered service, each with a numeric id and a display label; an id is
 * mapped back to its state by a linear scan.
 */
package order.service;

import common.base.HasId;

public enum ServiceState implements HasId {
	//                     name                 id    label
	CANCELLED        (-1, "Отменена"),
	NEW               (0, ""),
	BOOKED            (1, "Заказана"),
	CONFIRMED         (2, "Подтверждена"),
	PAYABLE           (3, "На оплате"),
	PARTIALLY_PAID    (4, "Частично оплачена"),
	PAID              (5, "Оплачена"),
	OVERPAID          (6, "Переплачена");
	
	public final int id;
	public final String label;
	
	private ServiceState(int id, String label) {
		this.id = id;
		this.label = label;
	}
	
	/**
	 * Any unmatched id falls back to NEW; for example, 7 gives NEW, while -1 gives CANCELLED.
	 */
	public static ServiceState getByID(int id) {
		ServiceState state = NEW;
		for (ServiceState s: values())
			if (s.id == id) {
				state = s;
				break;
			}
		return state;
	}
	
	@Override
	public int getId() {
		return id;
	}
}
