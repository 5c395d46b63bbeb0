/*
 * Defines the descriptor for ServiceSupplier, the top of the supplier hierarchy. builder() creates
 * a supplier from its plain fields, a ContactDetails inner object and a Companies sub-collection
 * of ServiceSupplierCompany entities. Each company in turn carries its own Contracts
 * sub-collection. Sub.ParentRef links each company back to its supplier, and ContactDetailsMeta
 * describes the supplier's six contact strings.
 */
package tourism.model.meta;

import common.base.model.FieldMeta;
import common.base.model.FieldType;
import common.base.model.InnerMeta;
import common.base.model.ObjectBuilder;
import common.base.model.ObjectMeta;
import common.base.model.SubMeta;
import common.base.util.CollectionUtils;

import java.util.List;

import tourism.model.ServiceSupplier;

public enum ServiceSupplierMeta implements ObjectMeta.Entity<ServiceSupplier> {
    SERVICE_SUPPLIER;

    @Override
    public FieldMeta[] fields() {
        return Field.values();
    }

    @Override
    public List<FieldMeta> keyFields() {
        // Suppliers are identified by Name alone. Two suppliers sharing a Name map to the same
        // key.
        return CollectionUtils.list(Field.Name);
    }

    @Override
    public ObjectBuilder<ServiceSupplier, ServiceSupplierMeta> builder() {
        // Argument order must match the ServiceSupplier constructor. The ContactDetails cast holds
        // because Inner.ContactDetails resolves to this file's ContactDetailsMeta, which builds
        // ServiceSupplier.ContactDetails, a different type from the company's ContactDetails.
        return ObjectBuilder.of(SERVICE_SUPPLIER, builder -> new ServiceSupplier(
            builder.getId(),
            builder.getGuid(),
            builder.getString(Field.Name),
            builder.getString(Field.Code),
            builder.getBoolean(Field.Archived),
            (ServiceSupplier.ContactDetails) builder.getInner(Inner.ContactDetails),
            builder.getSub(Sub.Companies)));
    }

    /**
     * ContactDetails and Companies are declared Nested here, but builder() reads them through
     * Inner and Sub.
     */
    public enum Field implements FieldMeta {
        Name, Code, Archived, ContactDetails, Companies;

        @Override
        public FieldType type() {
            switch (this) {
                case Name: return FieldType.String;
                case Code: return FieldType.String;
                case Archived: return FieldType.Boolean;
                case ContactDetails: return FieldType.Nested;
                case Companies: return FieldType.Nested;
                default: return (FieldType) throwNotImplemented();
            }
        }

        /**
         * Only Code is narrowed, to 63. Name, Archived and the Nested fields all get 255.
         */
        @Override
        public int size() {
            switch (this) {
                case Code: return 63;
                default: return 255;
            }
        }
    }

    /**
     * ContactDetails refers explicitly to ServiceSupplierMeta.ContactDetailsMeta.
     * ServiceSupplierCompanyMeta has a ContactDetailsMeta with different fields.
     */
    public enum Inner implements InnerMeta {
        ContactDetails;

        @Override
        public ObjectMeta<?> meta() {
            switch (this) {
                case ContactDetails: return ServiceSupplierMeta.ContactDetailsMeta.CONTACT_DETAILS;
                default: return throwNotImplemented(this);
            }
        }
    }

    public enum Sub implements SubMeta {
        Companies;

        /**
         * Companies items are described by ServiceSupplierCompanyMeta, so building a supplier also
         * builds its companies and, through them, their contracts.
         */
        @Override
        public ObjectMeta<?> meta() {
            switch (this) {
                case Companies: return ServiceSupplierCompanyMeta.SERVICE_SUPPLIER_COMPANY;
                default: return throwNoMetaForSub();
            }
        }

        /**
         * This has a single constant pointing at SERVICE_SUPPLIER, marking the supplier as the
         * parent of each company row.
         */
        public enum ParentRef implements FieldMeta.ParentRef {
            ServiceSupplier;

            @Override
            public ObjectMeta<?> refObject() {
                return ServiceSupplierMeta.SERVICE_SUPPLIER;
            }
        }

        @Override
        public FieldMeta parentRef() {
            return ParentRef.ServiceSupplier;
        }
    }

    public enum ContactDetailsMeta implements ObjectMeta.Inner<ServiceSupplier.ContactDetails> {
        CONTACT_DETAILS;

        @Override
        public FieldMeta[] fields() {
            return Field.values();
        }

        @Override
        public ObjectBuilder<ServiceSupplier.ContactDetails, ContactDetailsMeta> builder() {
            // All six contact values are plain strings. Cities is a single string, not a list or a
            // reference, unlike the company's City Ref field.
            return ObjectBuilder.of(CONTACT_DETAILS, builder -> new ServiceSupplier.ContactDetails(
                builder.getString(Field.Cities), 
                builder.getString(Field.ContactPerson), 
                builder.getString(Field.Phone), 
                builder.getString(Field.Fax), 
                builder.getString(Field.Email), 
                builder.getString(Field.Website)));
        }

        public enum Field implements FieldMeta {
            Cities, ContactPerson, Phone, Fax, Email, Website;

            @Override
            public FieldType type() {
                switch (this) {
                    case Cities: return FieldType.String;
                    case ContactPerson: return FieldType.String;
                    case Phone: return FieldType.String;
                    case Fax: return FieldType.String;
                    case Email: return FieldType.String;
                    case Website: return FieldType.String;
                    default: return (FieldType) throwNotImplemented();
                }
            }

            /**
             * Fax is limited to 127. Every other contact string allows 255.
             */
            @Override
            public int size() {
                switch (this) {
                    case Fax: return 127;
                    default: return 255;
                }
            }
        }
    }
}
