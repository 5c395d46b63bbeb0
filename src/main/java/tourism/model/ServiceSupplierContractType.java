/*
 * Contract type entity with a name and its genitive form. It can supply a shared undefined
 * placeholder through HasUndefined. Hashing, ordering and toString all go by the name only.
 */
package tourism.model;

import common.base.Guid;
import common.base.HasUndefined;
import common.base.model.Entity;

import tourism.model.meta.ServiceSupplierContractTypeMeta;

public class ServiceSupplierContractType
		extends Entity.Plain<ServiceSupplierContractTypeMeta, ServiceSupplierContractTypeMeta.Field>
		implements HasUndefined<ServiceSupplierContractType>,
		Comparable<ServiceSupplierContractType> {

	public final String name;
	public final String nameInGenitive;

	public ServiceSupplierContractType(
			int id,
			Guid guid,
			String name,
			String nameInGenitive
	) {
		super(id, guid);
		this.name = name;
		this.nameInGenitive = nameInGenitive;
	}

	@Override
	public ServiceSupplierContractTypeMeta meta() {
		return ServiceSupplierContractTypeMeta.SERVICE_SUPPLIER_CONTRACT_TYPE;
	}

	@Override
	public Object getValue(ServiceSupplierContractTypeMeta.Field field) {
		switch (field) {
			case Name: return name;
			case NameInGenitive: return nameInGenitive;
			default: return throwNotImplemented(field);
		}
	}


	/**
	 * The instance method and the static undefined() return the same shared object, with id 0, an
	 * empty Guid and empty names.
	 */
	@Override
	public ServiceSupplierContractType getUndefined() {
		return undefined;
	}

	public static ServiceSupplierContractType undefined() {
		return undefined;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Hash derives from the name alone, so types with the same name hash alike whatever their id
	 * or guid.
	 */
	@Override
	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * Orders alphabetically by name using String.compareTo, which is case-sensitive. The id and
	 * guid play no part.
	 */
	@Override
	public int compareTo(ServiceSupplierContractType other) {
		return name.compareTo(other.name);
	}

	private static final ServiceSupplierContractType undefined =
			new ServiceSupplierContractType(0, Guid.empty(), "", "");
}
