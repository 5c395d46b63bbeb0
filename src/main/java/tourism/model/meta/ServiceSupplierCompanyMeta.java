/*
 * Defines the descriptor that tells the generic model layer how ServiceSupplierCompany is shaped
 * and how to build one. fields and keyFields list the columns, and builder() reads values by field
 * constant and calls the entity constructor in its exact argument order. The nested enums describe
 * the two inner objects: ContactDetails, and SimplifiedTaxation, which itself nests Notice. They
 * also describe the Contracts sub-collection, whose items are ServiceSupplierContract rows linked
 * back to the company through ParentRef. Inner values come back as plain objects and are cast to
 * the concrete types that the matching inner descriptors build.
 */
package tourism.model.meta;

import base.model.Location;
import base.model.meta.LocationMeta;

import common.base.model.FieldMeta;
import common.base.model.FieldType;
import common.base.model.InnerMeta;
import common.base.model.ObjectBuilder;
import common.base.model.ObjectMeta;
import common.base.model.SubMeta;
import common.base.util.CollectionUtils;

import java.util.List;

import tourism.model.ServiceSupplierCompany;

public enum ServiceSupplierCompanyMeta implements ObjectMeta.Entity<ServiceSupplierCompany> {
    SERVICE_SUPPLIER_COMPANY;

    @Override
    public FieldMeta[] fields() {
        return Field.values();
    }

    /**
     * Companies are identified by Name alone. Two companies with the same Name count as the same
     * key.
     */
    @Override
    public List<FieldMeta> keyFields() {
        return CollectionUtils.list(Field.Name);
    }

    @Override
    public ObjectBuilder<ServiceSupplierCompany, ServiceSupplierCompanyMeta> builder() {
        // The argument order must match the ServiceSupplierCompany constructor. The casts hold
        // because Inner.ContactDetails resolves to ContactDetailsMeta and Inner.SimplifiedTaxation
        // to SimplifiedTaxationMeta, and those build exactly these types. Contracts come from the
        // Sub enum, not from Field.
        return ObjectBuilder.of(SERVICE_SUPPLIER_COMPANY, builder -> new ServiceSupplierCompany(
            builder.getId(),
            builder.getGuid(),
            builder.getString(Field.Name),
            builder.getString(Field.Description),
            builder.getString(Field.FederalRegisterNumber),
            builder.getBoolean(Field.Main),
            builder.getString(Field.Inn),
            builder.getString(Field.Kpp),
            (ServiceSupplierCompany.ContactDetails) builder.getInner(Inner.ContactDetails),
            (ServiceSupplierCompany.SimplifiedTaxation) builder.getInner(Inner.SimplifiedTaxation),
            builder.getSub(Sub.Contracts)));
    }

    /**
     * ContactDetails, SimplifiedTaxation and Contracts are listed as Nested fields, but builder()
     * reads them through Inner and Sub. Adding a nested field therefore takes an entry in both
     * places.
     */
    public enum Field implements FieldMeta {
        Name, Description, FederalRegisterNumber, Main, Inn, Kpp, ContactDetails, SimplifiedTaxation, Contracts;

        @Override
        public FieldType type() {
            switch (this) {
                case Name: return FieldType.String;
                case Description: return FieldType.String;
                case FederalRegisterNumber: return FieldType.String;
                case Main: return FieldType.Boolean;
                case Inn: return FieldType.String;
                case Kpp: return FieldType.String;
                case ContactDetails: return FieldType.Nested;
                case SimplifiedTaxation: return FieldType.Nested;
                case Contracts: return FieldType.Nested;
                default: return (FieldType) throwNotImplemented();
            }
        }

        /**
         * FederalRegisterNumber and Inn allow 63, and Kpp allows 31. Every other constant gets
         * 255, including non-string ones such as Main and the Nested fields.
         */
        @Override
        public int size() {
            switch (this) {
                case FederalRegisterNumber: return 63;
                case Inn: return 63;
                case Kpp: return 31;
                default: return 255;
            }
        }
    }

    /**
     * Maps each inner-object constant to the descriptor that builds it. builder() depends on this
     * mapping for its casts.
     */
    public enum Inner implements InnerMeta {
        ContactDetails, SimplifiedTaxation;

        @Override
        public ObjectMeta<?> meta() {
            switch (this) {
                case ContactDetails: return ContactDetailsMeta.CONTACT_DETAILS;
                case SimplifiedTaxation: return SimplifiedTaxationMeta.SIMPLIFIED_TAXATION;
                default: return throwNotImplemented(this);
            }
        }
    }

    /**
     * Contracts is a child collection of ServiceSupplierContract entities. parentRef names the
     * field that ties each contract row to its owning company.
     */
    public enum Sub implements SubMeta {
        Contracts;

        @Override
        public ObjectMeta<?> meta() {
            switch (this) {
                case Contracts: return ServiceSupplierContractMeta.SERVICE_SUPPLIER_CONTRACT;
                default: return throwNoMetaForSub();
            }
        }

        /**
         * This has a single constant whose refObject points back at SERVICE_SUPPLIER_COMPANY,
         * marking the company as the parent of each contract.
         */
        public enum ParentRef implements FieldMeta.ParentRef {
            ServiceSupplierCompany;

            @Override
            public ObjectMeta<?> refObject() {
                return ServiceSupplierCompanyMeta.SERVICE_SUPPLIER_COMPANY;
            }
        }

        @Override
        public FieldMeta parentRef() {
            return ParentRef.ServiceSupplierCompany;
        }
    }

    /**
     * Describes the company's ContactDetails inner object: a city reference plus phone and two
     * address strings.
     */
    public enum ContactDetailsMeta implements ObjectMeta.Inner<ServiceSupplierCompany.ContactDetails> {
        CONTACT_DETAILS;

        @Override
        public FieldMeta[] fields() {
            return Field.values();
        }

        @Override
        public ObjectBuilder<ServiceSupplierCompany.ContactDetails, ContactDetailsMeta> builder() {
            // City is fetched as a referenced object and cast to Location, which matches refObject
            // returning LocationMeta.LOCATION. The other three fields are plain strings.
            return ObjectBuilder.of(CONTACT_DETAILS, builder -> new ServiceSupplierCompany.ContactDetails(
                (Location) builder.getRefObject(Field.City), 
                builder.getString(Field.Phone), 
                builder.getString(Field.LegalAddress), 
                builder.getString(Field.Address)));
        }

        public enum Field implements FieldMeta {
            City, Phone, LegalAddress, Address;

            @Override
            public FieldType type() {
                switch (this) {
                    case City: return FieldType.Ref;
                    case Phone: return FieldType.String;
                    case LegalAddress: return FieldType.String;
                    case Address: return FieldType.String;
                    default: return (FieldType) throwNotImplemented();
                }
            }

            /**
             * Only City is a Ref field. Asking any other constant for refObject throws.
             */
            @Override
            public ObjectMeta<?> refObject() {
                switch (this) {
                    case City: return LocationMeta.LOCATION;
                    default: return (ObjectMeta) throwNotImplemented();
                }
            }
        }
    }

    /**
     * SimplifiedTaxation holds a boolean Enabled flag and a further nested Notice object, giving
     * two levels of inner objects under the company.
     */
    public enum SimplifiedTaxationMeta implements ObjectMeta.Inner<ServiceSupplierCompany.SimplifiedTaxation> {
        SIMPLIFIED_TAXATION;

        @Override
        public FieldMeta[] fields() {
            return Field.values();
        }

        @Override
        public ObjectBuilder<ServiceSupplierCompany.SimplifiedTaxation, SimplifiedTaxationMeta> builder() {
            // The qualified SimplifiedTaxationMeta.Inner.Notice names this level's Inner enum
            // explicitly, not the company-level Inner, which has no Notice constant.
            return ObjectBuilder.of(SIMPLIFIED_TAXATION, builder -> new ServiceSupplierCompany.SimplifiedTaxation(
                builder.getBoolean(Field.Enabled), 
                (ServiceSupplierCompany.SimplifiedTaxation.Notice) builder.getInner(SimplifiedTaxationMeta.Inner.Notice)));
        }

        public enum Field implements FieldMeta {
            Enabled, Notice;

            @Override
            public FieldType type() {
                switch (this) {
                    case Enabled: return FieldType.Boolean;
                    case Notice: return FieldType.Nested;
                    default: return (FieldType) throwNotImplemented();
                }
            }
        }

        public enum Inner implements InnerMeta {
            Notice;

            @Override
            public ObjectMeta<?> meta() {
                switch (this) {
                    case Notice: return NoticeMeta.NOTICE;
                    default: return throwNotImplemented(this);
                }
            }
        }

        /**
         * Describes the Notice inner object, which has a number and a date.
         */
        public enum NoticeMeta implements ObjectMeta.Inner<ServiceSupplierCompany.SimplifiedTaxation.Notice> {
            NOTICE;

            @Override
            public FieldMeta[] fields() {
                return Field.values();
            }

            @Override
            public ObjectBuilder<ServiceSupplierCompany.SimplifiedTaxation.Notice, NoticeMeta> builder() {
                return ObjectBuilder.of(NOTICE, builder -> new ServiceSupplierCompany.SimplifiedTaxation.Notice(
                    builder.getString(Field.Number), 
                    builder.getDate(Field.Date)));
            }

            public enum Field implements FieldMeta {
                Number, Date;

                @Override
                public FieldType type() {
                    switch (this) {
                        case Number: return FieldType.String;
                        case Date: return FieldType.Date;
                        default: return (FieldType) throwNotImplemented();
                    }
                }

                /**
                 * Number is limited to 15. Date falls to the 255 default.
                 */
                @Override
                public int size() {
                    switch (this) {
                        case Number: return 15;
                        default: return 255;
                    }
                }
            }
        }
    }
}
