/*
 * Immutable record of one service's order, service, supplier id and name, and legal entity, with
 * each field set once by the constructor.
 */
package agent.order.payment;

public class ServiceInfo {

	public final int order;

	/** ID of service */
	public final int service;

	public final int supplier;

	public final String supplierName;

	public final int legalEntity;

	public ServiceInfo(int order, int service, int supplier, String supplierName, int legalEntity) {
		this.order = order;
		this.service = service;
		this.supplier = supplier;
		this.supplierName = supplierName;
		this.legalEntity = legalEntity;
	}

}
