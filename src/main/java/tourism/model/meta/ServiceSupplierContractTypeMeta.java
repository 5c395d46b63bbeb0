/*
 * Defines the descriptor for ServiceSupplierContractType, a small lookup entity with Name and
 * NameInGenitive strings. Contracts reference it through their Type field.
 */
package tourism.model.meta;

import common.base.model.FieldMeta;
import common.base.model.FieldType;
import common.base.model.ObjectBuilder;
import common.base.model.ObjectMeta;
import common.base.util.CollectionUtils;

import java.util.List;

import tourism.model.ServiceSupplierContractType;

public enum ServiceSupplierContractTypeMeta implements ObjectMeta.Entity<ServiceSupplierContractType> {
    SERVICE_SUPPLIER_CONTRACT_TYPE;

    @Override
    public FieldMeta[] fields() {
        return Field.values();
    }

    @Override
    public List<FieldMeta> keyFields() {
        // Contract types are identified by Name alone.
        return CollectionUtils.list(Field.Name);
    }

    @Override
    public ObjectBuilder<ServiceSupplierContractType, ServiceSupplierContractTypeMeta> builder() {
        // Both name strings are passed in the order the ServiceSupplierContractType constructor
        // expects. Neither field overrides size here.
        return ObjectBuilder.of(SERVICE_SUPPLIER_CONTRACT_TYPE, builder -> new ServiceSupplierContractType(
            builder.getId(), 
            builder.getGuid(), 
            builder.getString(Field.Name), 
            builder.getString(Field.NameInGenitive)));
    }

    public enum Field implements FieldMeta {
        Name, NameInGenitive;

        @Override
        public FieldType type() {
            switch (this) {
                case Name: return FieldType.String;
                case NameInGenitive: return FieldType.String;
                default: return (FieldType) throwNotImplemented();
            }
        }
    }
}
