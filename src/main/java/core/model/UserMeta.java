/*
 * Describes the user object through its single constant USER: the fields and their types, builders
 * for User and UserBase, the undefined base value, and the key fields. Generic code can handle
 * users through this metadata without naming User directly.
 */
package core.model;

import common.base.model.FieldMeta;
import common.base.model.FieldType;
import common.base.model.ObjectBuilder;
import common.base.model.ObjectMeta;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public enum UserMeta implements ObjectMeta.Entity.Plain<User> {

    USER;

    public enum Field implements FieldMeta {
        Name, MainRole, Roles;

        public FieldType type() {
            // Name maps to String, MainRole to Enum and Roles to EnumSet, matching the values
            // User.getValue returns.
            switch (this) {
                case Name:
                    return FieldType.String;
                case MainRole:
                    return FieldType.Enum;
                case Roles:
                    return FieldType.EnumSet;
                default:
                    return throwNotImplemented();
            }
        }
    }

    @Override
    public FieldMeta[] fields() {
        return Field.values();
    }

    @Override
    public ObjectBuilder<User, UserMeta> builder() {
        // Routes the full builder to User::build.
        return ObjectBuilder.of(USER, User::build);
    }

    @Override
    public Optional<UserBase> undefinedBase() {
        return Optional.of(UserBase.undefined());
    }

    @Override
    public ObjectBuilder<UserBase, UserMeta> baseBuilder() {
        // Routes the base builder to UserBase::build, which reads the id, guid and Name.
        return ObjectBuilder.of(USER, UserBase::build);
    }

    @Override
    public List<FieldMeta> keyFields() {
        // Name is the only key field, which matches User.equalsTo comparing names only.
        return Collections.singletonList(Field.Name);
    }
}
