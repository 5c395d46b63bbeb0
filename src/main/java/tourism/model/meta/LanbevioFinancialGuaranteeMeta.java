/*
 * Describes the financial guarantee entity to a generic object-metadata framework: which fields it
 * has, their types and sizes, which fields are mandatory, what the reference field points to, and
 * how values are assembled into objects. Two nested metas do the same for the inner Contract and
 * Organization values. The top-level Nested fields are linked to those metas through the Inner
 * enum. Each builder reads field values by their Field constants and passes them to a constructor.
 * The argument order in each builder must match that constructor's parameter order.
 */
package tourism.model.meta;

import common.base.model.FieldMeta;
import common.base.model.FieldType;
import common.base.model.InnerMeta;
import common.base.model.ObjectBuilder;
import common.base.model.ObjectMeta;
import common.base.util.CollectionUtils;

import java.util.List;

import tourism.model.ServiceSupplierCompany;
import tourism.model.LanbevioFinancialGuarantee;

/**
 * The single constant is the metadata instance that the framework works with; every override below
 * describes the top-level field set.
 */
public enum LanbevioFinancialGuaranteeMeta implements ObjectMeta.Entity<LanbevioFinancialGuarantee> {
    LANBEVIO_FINANCIAL_GUARANTEE;

    public enum ContractMeta implements ObjectMeta.Inner<LanbevioFinancialGuarantee.Contract> {
        CONTRACT;

        /**
         * Number is the only string field and the other three are dates; fields() returns the
         * constants in this declared order.
         */
        public enum Field implements FieldMeta {
            Number, Date, ValidFrom, ValidTill;

            @Override
            public FieldType type() {
                switch (this) {
                    case Number: return FieldType.String;
                    case Date: return FieldType.Date;
                    case ValidFrom: return FieldType.Date;
                    case ValidTill: return FieldType.Date;
                    // Every constant has a case above, so this branch is reached only if a
                    // constant is added without its own type.
                    default: return (FieldType) throwNotImplemented();
                }
            }
        }

        @Override
        public FieldMeta[] fields() {
            return Field.values();
        }

        @Override
        public ObjectBuilder<LanbevioFinancialGuarantee.Contract, ContractMeta> builder() {
            // Number and the three dates are read by their Field constants and passed in
            // constructor order; swapping two of the date arguments would still compile but would
            // store the wrong dates.
            return ObjectBuilder.of(CONTRACT, builder ->
                    new LanbevioFinancialGuarantee.Contract(
                            builder.getString(Field.Number),
                            builder.getDate(Field.Date),
                            builder.getDate(Field.ValidFrom),
                            builder.getDate(Field.ValidTill)));
        }
    }

    public enum OrganizationMeta implements ObjectMeta.Inner<LanbevioFinancialGuarantee.Organization> {
        ORGANIZATION;

        public enum Field implements FieldMeta {
            Name, Address, LegalAddress;

            @Override
            public FieldType type() {
                switch (this) {
                    case Name: return FieldType.String;
                    case Address: return FieldType.String;
                    case LegalAddress: return FieldType.String;
                    default: return (FieldType) throwNotImplemented();
                }
            }

            /**
             * Name allows 511, and Address and LegalAddress allow 1023; no current constant
             * reaches the 255 default.
             */
            @Override
            public int size() {
                switch (this) {
                    case Name: return 511;
                    case Address: return 1023;
                    case LegalAddress: return 1023;
                    default: return 255;
                }
            }
        }

        @Override
        public FieldMeta[] fields() {
            return Field.values();
        }

        @Override
        public ObjectBuilder<LanbevioFinancialGuarantee.Organization, OrganizationMeta> builder() {
            return ObjectBuilder.of(ORGANIZATION, builder ->
                    new LanbevioFinancialGuarantee.Organization(
                            builder.getString(Field.Name),
                            builder.getString(Field.Address),
                            builder.getString(Field.LegalAddress)));
        }
    }

    /**
     * Contract and Organization are Nested fields whose content is described by the Inner
     * constants of the same names, and Lanbevio is a Ref field resolved through refObject.
     */
    public enum Field implements FieldMeta {
        Lanbevio, FederalRegisterNumber, Means, Contract, Organization, Amount, SourceHref;

        @Override
        public FieldType type() {
            switch (this) {
                case Lanbevio: return FieldType.Ref;
                case FederalRegisterNumber: return FieldType.String;
                case Means: return FieldType.String;
                case Contract: return FieldType.Nested;
                case Organization: return FieldType.Nested;
                case Amount: return FieldType.Money;
                case SourceHref: return FieldType.String;
                default: return (FieldType) throwNotImplemented();
            }
        }

        @Override
        public int size() {
            // FederalRegisterNumber is limited to 63 and SourceHref to 1023; every other field,
            // including Means, falls to 255.
            switch (this) {
                case FederalRegisterNumber: return 63;
                case SourceHref: return 1023;
                default: return 255;
            }
        }

        /**
         * Only the Ref field Lanbevio has a referenced object, so calling this on any other field
         * throws.
         */
        @Override
        public ObjectMeta<?> refObject() {
            switch (this) {
                case Lanbevio: return ServiceSupplierCompanyMeta.SERVICE_SUPPLIER_COMPANY;
                default: return (ObjectMeta) throwNotImplemented();
            }
        }
    }

    /**
     * Maps each nested field to the inner meta that describes and builds its value.
     */
    public enum Inner implements InnerMeta {
        Contract, Organization;

        @Override
        public ObjectMeta<?> meta() {
            switch (this) {
                case Contract: return ContractMeta.CONTRACT;
                case Organization: return OrganizationMeta.ORGANIZATION;
                default: return throwNotImplemented(this);
            }
        }
    }

    @Override
    public FieldMeta[] fields() {
        return Field.values();
    }

    @Override
    public List<FieldMeta> mandatoryFields() {
        // Only the guarantor reference and the amount are required; every other field may be
        // absent.
        return CollectionUtils.list(Field.Lanbevio, Field.Amount);
    }

    @Override
    public ObjectBuilder<LanbevioFinancialGuarantee, LanbevioFinancialGuaranteeMeta> builder() {
        // The cast to ServiceSupplierCompany relies on refObject mapping Lanbevio to
        // SERVICE_SUPPLIER_COMPANY. The two inner casts rely on Inner mapping to ContractMeta and
        // OrganizationMeta, whose builders produce exactly these types.
        return ObjectBuilder.of(LANBEVIO_FINANCIAL_GUARANTEE, builder ->
                new LanbevioFinancialGuarantee(
                        builder.getId(),
                        builder.getGuid(),
                        (ServiceSupplierCompany) builder.getRefObject(Field.Lanbevio),
                        builder.getString(Field.FederalRegisterNumber),
                        builder.getString(Field.Means),
                        (LanbevioFinancialGuarantee.Contract) builder.getInner(LanbevioFinancialGuaranteeMeta.Inner.Contract),
                        (LanbevioFinancialGuarantee.Organization) builder.getInner(LanbevioFinancialGuaranteeMeta.Inner.Organization),
                        builder.getMoney(Field.Amount),
                        builder.getString(Field.SourceHref)));
    }
}
