/*
 * Supplier company entity: registration numbers, a main flag, contact details, simplified-taxation
 * status and a list of contracts. Nested inner objects form a small tree: ContactDetails and
 * SimplifiedTaxation sit under the company, and Notice sits under SimplifiedTaxation. Each level
 * answers its own getValue and getInner from ServiceSupplierCompanyMeta keys. The contracts list
 * is reached through getValues.
 */
package tourism.model;

import common.base.Guid;
import common.base.model.Entity;
import common.base.model.InnerObject;
import common.base.model.Obj;
import common.date.OptDate;

import java.util.List;

import tourism.model.meta.ServiceSupplierCompanyMeta;

public class ServiceSupplierCompany extends
		Entity<ServiceSupplierCompanyMeta, ServiceSupplierCompanyMeta.Field, ServiceSupplierCompanyMeta.Inner, ServiceSupplierCompanyMeta.Sub> {

	/**
	 * Company contact block. The city uses the fully qualified base.model.Location because this
	 * package has its own Location class, so the plain name would resolve to the wrong type.
	 */
	public static class ContactDetails
			implements InnerObject.Plain<ServiceSupplierCompanyMeta.ContactDetailsMeta, ServiceSupplierCompanyMeta.ContactDetailsMeta.Field> {

		public final base.model.Location city;
		public final String phone;
		public final String legalAddress;
		public final String address;

		public ContactDetails(
				base.model.Location city,
				String phone,
				String legalAddress,
				String address
		) {
			this.city = city;
			this.phone = phone;
			this.legalAddress = legalAddress;
			this.address = address;
		}

		@Override
		public ServiceSupplierCompanyMeta.ContactDetailsMeta meta() {
			return ServiceSupplierCompanyMeta.ContactDetailsMeta.CONTACT_DETAILS;
		}

		@Override
		public Object getValue(ServiceSupplierCompanyMeta.ContactDetailsMeta.Field field) {
			switch (field) {
				case City: return city;
				case Phone: return phone;
				case LegalAddress: return legalAddress;
				case Address: return address;
				default: return throwNotImplemented(field);
			}
		}
	}


	/**
	 * Implements InnerObject rather than the Plain form because it has its own inner object, the
	 * Notice. That Notice is exposed through getInner.
	 */
	public static class SimplifiedTaxation
			implements InnerObject<ServiceSupplierCompanyMeta.SimplifiedTaxationMeta, ServiceSupplierCompanyMeta.SimplifiedTaxationMeta.Field, ServiceSupplierCompanyMeta.SimplifiedTaxationMeta.Inner> {

		/**
		 * Leaf object of the taxation tree holding a notice number and an optional date. It has no
		 * inner parts.
		 */
		public static class Notice
				implements InnerObject.Plain<ServiceSupplierCompanyMeta.SimplifiedTaxationMeta.NoticeMeta, ServiceSupplierCompanyMeta.SimplifiedTaxationMeta.NoticeMeta.Field> {

			public final String number;
			public final OptDate date;

			public Notice(
					String number,
					OptDate date
			) {
				this.number = number;
				this.date = date;
			}

			@Override
			public ServiceSupplierCompanyMeta.SimplifiedTaxationMeta.NoticeMeta meta() {
				return ServiceSupplierCompanyMeta.SimplifiedTaxationMeta.NoticeMeta.NOTICE;
			}

			@Override
			public Object getValue(ServiceSupplierCompanyMeta.SimplifiedTaxationMeta.NoticeMeta.Field field) {
				switch (field) {
					case Number: return number;
					case Date: return date;
					default: return throwNotImplemented(field);
				}
			}

		}


		public final boolean enabled;
		public final Notice notice;

		public SimplifiedTaxation(
				boolean enabled,
				Notice notice
		) {
			this.enabled = enabled;
			this.notice = notice;
		}


		@Override
		public ServiceSupplierCompanyMeta.SimplifiedTaxationMeta meta() {
			return ServiceSupplierCompanyMeta.SimplifiedTaxationMeta.SIMPLIFIED_TAXATION;
		}

		/**
		 * The notice is returned both as a plain value here and as an inner object from getInner.
		 */
		@Override
		public Object getValue(ServiceSupplierCompanyMeta.SimplifiedTaxationMeta.Field field) {
			switch (field) {
				case Enabled: return enabled;
				case Notice: return notice;
				default: return throwNotImplemented(field);
			}
		}

		/**
		 * Notice is the only inner key at this level. Any other key goes to throwNotImplemented.
		 */
		@Override
		public Obj getInner(ServiceSupplierCompanyMeta.SimplifiedTaxationMeta.Inner inner) {
			switch (inner) {
				case Notice: return notice;
				default: return (Obj) throwNotImplemented(inner);
			}
		}
	}


	public final String name;
	public final String description;
	public final String federalRegisterNumber;
	public final boolean main;
	public final String inn;
	public final String kpp;
	public final ContactDetails contactDetails;
	public final SimplifiedTaxation simplifiedTaxation;
	public final List<ServiceSupplierContract> contracts;

	public ServiceSupplierCompany(
		int id,
		Guid guid,
		String name,
		String description,
		String federalRegisterNumber,
		boolean main,
		String inn,
		String kpp,
		ContactDetails contactDetails,
		SimplifiedTaxation simplifiedTaxation,
		List<ServiceSupplierContract> contracts
	) {
		super(id, guid);
		this.name = name;
		this.description = description;
		this.federalRegisterNumber = federalRegisterNumber;
		this.main = main;
		this.inn = inn;
		this.kpp = kpp;
		this.contactDetails = contactDetails;
		this.simplifiedTaxation = simplifiedTaxation;
		this.contracts = contracts;
	}

	@Override
	public ServiceSupplierCompanyMeta meta() {
		return ServiceSupplierCompanyMeta.SERVICE_SUPPLIER_COMPANY;
	}

	/**
	 * Every Field constant listed has a case. A newly added meta field without one reaches
	 * throwNotImplemented at runtime.
	 */
	@Override
	public Object getValue(ServiceSupplierCompanyMeta.Field field) {
		switch (field) {
			case Name: return name;
			case Description: return description;
			case FederalRegisterNumber: return federalRegisterNumber;
			case Main: return main;
			case Inn: return inn;
			case Kpp: return kpp;
			case ContactDetails: return contactDetails;
			case SimplifiedTaxation: return simplifiedTaxation;
			case Contracts: return contracts;
			default: return throwNotImplemented(field);
		}
	}

	/**
	 * Two inner objects live at company level: contact details and simplified taxation. The Notice
	 * is reached one level down, through SimplifiedTaxation.getInner.
	 */
	@Override
	public Obj getInner(ServiceSupplierCompanyMeta.Inner inner) {
		switch (inner) {
			case ContactDetails: return contactDetails;
			case SimplifiedTaxation: return simplifiedTaxation;
			default: return (Obj) throwNotImplemented(inner);
		}
	}

	/**
	 * Contracts is the only sub-list. The raw cast only satisfies the wildcard return type.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<? extends Obj> getValues(ServiceSupplierCompanyMeta.Sub sub) {
		switch (sub) {
			case Contracts: return contracts;
			default: return (List) throwNotImplemented(sub);
		}
	}
}
