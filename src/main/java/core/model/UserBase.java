/*
 * Holds the lightweight view of a user: id, guid and name, with initials computed once at
 * construction. A single shared EMPTY instance serves as the undefined value for the static
 * undefined(), getUndefined() and UserMeta.undefinedBase. build reads the id, guid and Name field
 * from an ObjectBuilder, which UserMeta.baseBuilder wires up.
 */
package core.model;

import common.base.Guid;
import common.base.HasUndefined;
import common.base.model.Entity;
import common.base.model.ObjectBuilder;
import common.base.util.StringUtils;

public class UserBase extends Entity.View<UserMeta, UserMeta.Field> implements HasUndefined<UserBase> {

    private static final UserBase EMPTY = new UserBase(0, Guid.empty(), "");

    private final String name;
    public final String nameWithInitials;

    public UserBase(int id, Guid guid, String name) {
        super(id, guid);
        this.name = name;
        // Always abbreviates, unlike User, whose generic instances keep the full name.
        this.nameWithInitials = StringUtils.abbreviateInitials(this.name);
    }

    public Object getValue(UserMeta.Field field) {
        switch (field) {
            case Name:
                return name;
            default:
                // Name is the only field this view carries; any other field goes to
                // throwNotImplemented.
                return throwNotImplemented(field);
        }
    }

    @Override
    public UserMeta meta() {
        return UserMeta.USER;
    }

    public static UserBase undefined() {
        return EMPTY;
    }

    @Override
    public UserBase getUndefined() {
        return EMPTY;
    }


    public String name() {
        return name;
    }

    public static UserBase build(ObjectBuilder<UserBase, UserMeta> builder) {
        // The name comes from the builder's Name field, the same key UserMeta declares.
        return new UserBase(builder.getId(), builder.getGuid(), builder.getString(UserMeta.Field.Name));
    }

    @Override
    public String toString() {
        return nameWithInitials;
    }
}
