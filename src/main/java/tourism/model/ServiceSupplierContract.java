/*
 * Supplier contract with a type, number, date and validity end date. It extends Entity.Plain
 * because it has no inner objects or sub-lists, so getValue covers every field.
 */
package tourism.model;

import common.base.Guid;
import common.base.model.Entity;
import common.date.OptDate;

import tourism.model.meta.ServiceSupplierContractMeta;

public class ServiceSupplierContract
		extends Entity.Plain<ServiceSupplierContractMeta, ServiceSupplierContractMeta.Field> {

	public final ServiceSupplierContractType type;
	public final String number;
	public final OptDate date;
	public final OptDate validTill;

	public ServiceSupplierContract(
			int id,
			Guid guid,
			ServiceSupplierContractType type,
			String number,
			OptDate date,
			OptDate validTill
	) {
		super(id, guid);
		this.type = type;
		this.number = number;
		this.date = date;
		this.validTill = validTill;
	}

	@Override
	public ServiceSupplierContractMeta meta() {
		return ServiceSupplierContractMeta.SERVICE_SUPPLIER_CONTRACT;
	}

	/**
	 * Maps each field key to its value. The dates are returned as the OptDate objects held, not
	 * converted.
	 */
	@Override
	public Object getValue(ServiceSupplierContractMeta.Field field) {
		switch (field) {
			case Type: return type;
			case Number: return number;
			case Date: return date;
			case ValidTill: return validTill;
			default: return throwNotImplemented(field);
		}
	}

}
