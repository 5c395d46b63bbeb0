/*
 * Models a user entity: name, main role, role set, office id, and a display name built from the
 * name. The public constructors all abbreviate the display name to initials, while createGeneric
 * passes abbr as false and keeps the name as given. Equivalence and ordering compare only the
 * name. getValue exposes Name, MainRole and Roles through UserMeta.Field, and base() projects the
 * user into the lighter UserBase.
 */
package core.model;

import com.google.common.collect.ImmutableSet;

import common.base.Equivalence;
import common.base.Guid;
import common.base.model.Entity;
import common.base.model.ObjectBuilder;
import common.base.util.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

@SuppressWarnings("Convert2MethodRef")
public class User extends Entity.Plain<UserMeta, UserMeta.Field> implements Equivalence<User>, Comparable<User>  {

    public static final User NONE = User.NONE;

    public final String name;
    public final Role mainRole;
    public final Set<Role> roles;
    public final String nameWithInitials;
    public final int officeId;

    public static User createGeneric(String name){
        // Id 0, an empty guid, the Manager role, no roles and office 0; the name is shown
        // unchanged because abbr is false.
        return new User(0, name, Guid.empty(), Role.Manager, Collections.emptySet(), 0, false);
    }

    private User(int id, String name, Guid guid, Role mainRole, Set<Role> roles, int officeId, boolean abbr) {
        super(id, guid);
        this.name = name;
        this.mainRole = mainRole;
        // An empty role set becomes an immutable empty set, because EnumSet.copyOf cannot copy an
        // empty collection that is not an EnumSet.
        this.roles = roles.isEmpty() ? Collections.emptySet() : EnumSet.copyOf(roles);
        this.officeId = officeId;
        this.nameWithInitials = abbr ? StringUtils.abbreviateInitials(name) : name;
    }

    public User(int id, String name, Guid guid, Role mainRole, Set<Role> roles, int officeId) {
        this(id, name, guid, mainRole, roles, officeId, true);
    }

    public User(int id, String name, Guid guid, Role mainRole, int officeId) {
        this(id, name, guid, mainRole, Collections.emptySet(), officeId, true);
    }

    public User(int id, String name){
        this(id, name, Guid.empty(), Role.Manager, 0);
    }

    @Override
    public boolean equalsTo(User user) {
        // Ignores id, guid, roles and office: two users with the same name are equivalent.
        return name.equals(user.name);
    }

    public static User undefined() {
        // Id 0, an empty name, the Manager role and office 0.
        return new User(0, "");
    }

    public User withRoles(Collection<Role> roles){
        // Keeps mainRole even if it is not in the new roles. It goes through the abbreviating
        // constructor, so a generic user comes back with initials.
        return new User(getId(), name, getGuid(), mainRole, ImmutableSet.copyOf(roles), officeId);
    }

    public String withInitials(){
        return nameWithInitials;
    }

    @Override
    public String toString() {
        return nameWithInitials;
    }


    @Override
    public Object getValue(UserMeta.Field field) {
        switch (field) {
            case Name:
                return name;
            case MainRole:
                return mainRole;
            case Roles:
                return roles;
            default:
                // All current fields are handled above, so this branch is reached only if
                // UserMeta.Field gains a constant.
                return throwNotImplemented(field);
        }
    }

    @Override
    public UserMeta meta() {
        return UserMeta.USER;
    }

    public static User build(ObjectBuilder<User, UserMeta> builder) {
        return User.undefined();
    }

    @Override
    public int compareTo(User o) {
        // Orders users alphabetically by name with String.compareTo, which is case-sensitive.
        return name.compareTo(o.name);
    }

    public UserBase base(){
        // Keeps only the id, guid and name; the roles and office are dropped.
        return new UserBase(getId(), getGuid(), name);
    }
}
