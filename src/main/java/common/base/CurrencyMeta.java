/*
 * Describes Currency to the metadata layer as a single enum constant. Its fields are Code and
 * Supported, Code alone is the key, objects are assembled by Currency.build, and the undefined
 * value is the shared id-0 placeholder.
 */
package common.base;

import common.base.model.FieldMeta;
import common.base.model.ObjectBuilder;
import common.base.model.ObjectMeta;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public enum CurrencyMeta implements ObjectMeta.NamedEntity<Currency> {
    CURRENCY;

    public enum Field implements FieldMeta.Str {
        Code,
        Supported
    }

    @Override
    public FieldMeta[] fields() {
        return Field.values();
    }

    @Override
    public List<FieldMeta> keyFields() {
        return Collections.singletonList(Field.Code);
    }

    @Override
    public ObjectBuilder<Currency, CurrencyMeta> builder() {
        return ObjectBuilder.of(CURRENCY, Currency::build);
    }

    @Override
    public Optional<Currency> undefined() {
        return Optional.of(Currency.undefined());
    }
}
