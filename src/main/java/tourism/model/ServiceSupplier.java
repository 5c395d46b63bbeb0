/*
 * Supplier entity holding name, code, archive flag, nested contact details and a list of
 * companies. The getValue, getInner and getValues switches expose each part by its meta key from
 * ServiceSupplierMeta. Generic code can then walk plain fields, the one inner object and the one
 * sub-list without knowing this class.
 */
package tourism.model;

import common.base.Guid;
import common.base.model.Entity;
import common.base.model.InnerObject;
import common.base.model.Obj;

import java.util.List;

import tourism.model.meta.ServiceSupplierMeta;

public class ServiceSupplier
		extends Entity<ServiceSupplierMeta, ServiceSupplierMeta.Field, ServiceSupplierMeta.Inner, ServiceSupplierMeta.Sub> {

	/**
	 * Contact block with no inner parts of its own, so it implements InnerObject.Plain and needs
	 * only meta and getValue.
	 */
	public static class ContactDetails
			implements InnerObject.Plain<ServiceSupplierMeta.ContactDetailsMeta, ServiceSupplierMeta.ContactDetailsMeta.Field> {

		public final String cities;
		public final String contactPerson;
		public final String phone;
		public final String fax;
		public final String email;
		public final String website;

		public ContactDetails(
				String cities,
				String contactPerson,
				String phone,
				String fax,
				String email,
				String website
		) {
			this.cities = cities;
			this.contactPerson = contactPerson;
			this.phone = phone;
			this.fax = fax;
			this.email = email;
			this.website = website;
		}

		@Override
		public ServiceSupplierMeta.ContactDetailsMeta meta() {
			return ServiceSupplierMeta.ContactDetailsMeta.CONTACT_DETAILS;
		}

		/**
		 * Maps each contact-details field key to its stored value. A key with no case falls to
		 * throwNotImplemented, so a field added to the meta must get a case here as well.
		 */
		@Override
		public Object getValue(ServiceSupplierMeta.ContactDetailsMeta.Field field) {
			switch (field) {
				case Cities: return cities;
				case ContactPerson: return contactPerson;
				case Phone: return phone;
				case Fax: return fax;
				case Email: return email;
				case Website: return website;
				default: return throwNotImplemented(field);
			}
		}

	}


	public final String name;
	public final String code;
	public final boolean archived;
	public final ContactDetails contactDetails;
	public final List<ServiceSupplierCompany> companies;

	public ServiceSupplier(
			int id,
			Guid guid,
			String name,
			String code,
			boolean archived,
			ContactDetails contactDetails,
			List<ServiceSupplierCompany> companies
	) {
		super(id, guid);
		this.name = name;
		this.code = code;
		this.archived = archived;
		this.contactDetails = contactDetails;
		this.companies = companies;
	}

	@Override
	public ServiceSupplierMeta meta() {
		return ServiceSupplierMeta.SERVICE_SUPPLIER;
	}

	/**
	 * ContactDetails and Companies appear here as plain values too. They are also reached
	 * separately through getInner and getValues.
	 */
	@Override
	public Object getValue(ServiceSupplierMeta.Field field) {
		switch (field) {
			case Name: return name;
			case Code: return code;
			case Archived: return archived;
			case ContactDetails: return contactDetails;
			case Companies: return companies;
			default: return throwNotImplemented(field);
		}
	}

	/**
	 * ContactDetails is the only inner object. The cast in the default branch is there only to
	 * satisfy the Obj return type.
	 */
	@Override
	public Obj getInner(ServiceSupplierMeta.Inner inner) {
		switch (inner) {
			case ContactDetails: return contactDetails;
			default: return (Obj) throwNotImplemented(inner);
		}
	}

	/**
	 * Companies is the only sub-list. The raw List cast and the unchecked suppression let
	 * throwNotImplemented's result pass as the wildcard list type.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<? extends Obj> getValues(ServiceSupplierMeta.Sub sub) {
		switch (sub) {
			case Companies: return companies;
			default: return (List) throwNotImplemented(sub);
		}
	}
}
