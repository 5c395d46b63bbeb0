/*
 * Defines the descriptor for ServiceSupplierContract entities, the items of a company's Contracts
 * sub-collection. builder() builds a contract from id, guid, a referenced contract type, a number
 * and two dates. Field declares the column types, the one reference target and the string sizes.
 * Unlike the company descriptor, it declares no keyFields.
 */
package tourism.model.meta;

import common.base.model.FieldMeta;
import common.base.model.FieldType;
import common.base.model.ObjectBuilder;
import common.base.model.ObjectMeta;

import tourism.model.ServiceSupplierContract;
import tourism.model.ServiceSupplierContractType;

public enum ServiceSupplierContractMeta implements ObjectMeta.Entity<ServiceSupplierContract> {
    SERVICE_SUPPLIER_CONTRACT;

    @Override
    public FieldMeta[] fields() {
        return Field.values();
    }

    @Override
    public ObjectBuilder<ServiceSupplierContract, ServiceSupplierContractMeta> builder() {
        // Type is read as a referenced object and cast to ServiceSupplierContractType. This
        // matches refObject resolving Type through ServiceSupplierContractTypeMeta. Argument order
        // must follow the ServiceSupplierContract constructor.
        return ObjectBuilder.of(SERVICE_SUPPLIER_CONTRACT, builder -> new ServiceSupplierContract(
            builder.getId(), 
            builder.getGuid(), 
            (ServiceSupplierContractType)builder.getRefObject(Field.Type), 
            builder.getString(Field.Number), 
            builder.getDate(Field.Date), 
            builder.getDate(Field.ValidTill)));
    }

    public enum Field implements FieldMeta {
        Type, Number, Date, ValidTill;

        @Override
        public FieldType type() {
            switch (this) {
                case Type: return FieldType.Ref;
                case Number: return FieldType.String;
                case Date: return FieldType.Date;
                case ValidTill: return FieldType.Date;
                default: return (FieldType) throwNotImplemented();
            }
        }

        /**
         * Type is the only Ref field. Other constants throw here.
         */
        @Override
        public ObjectMeta<?> refObject() {
            switch (this) {
                case Type: return ServiceSupplierContractTypeMeta.SERVICE_SUPPLIER_CONTRACT_TYPE;
                default: return (ObjectMeta) throwNotImplemented();
            }
        }

        /**
         * Number allows 63. Every other constant gets 255, including Type and the two dates.
         */
        @Override
        public int size() {
            switch (this) {
                case Number: return 63;
                default: return 255;
            }
        }
    }
}
