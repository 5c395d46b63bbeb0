/*
 * Lists user roles, each with a numeric id and a display name that toString returns. The static
 * methods turn stored ids into roles and turn role sets back into display text.
 */
package core.model;

import com.google.common.collect.Sets;

import common.base.HasId;
import common.base.util.EnumUtils;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum Role implements HasId {
    Administrator(1, "Администратор"), Manager(2, "Менеджер"), ManagerInChief(3, "Главный менеджер"),
    Director(4, "Директор"), Accountant(5, "Бухгалтер");

    public final int id;
    public final String name;

    Role(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public static Role getById(int roleId) {
        return EnumUtils.getById(roleId, Role.values(), Manager);
    }

    /**
     * Ids that match no role are skipped, and duplicates collapse; the result is a mutable HashSet
     * with no defined order.
     */
    public static Set<Role> getById(Collection<Integer> roles) {
        Set<Role> roleSet = Sets.newHashSet();
        for (Role r : Role.values()) {
            if (roles.contains(r.id)) {
                roleSet.add(r);
            }
        }
        return roleSet;
    }

    public static String mkString(Collection<Role> roles) {
        // Names follow declaration order, not the order of the collection: {Director,
        // Administrator} yields the Administrator name, then the Director name, joined by ", ".
        return Stream.of(Role.values()).filter(roles::contains).map(r -> r.name).collect(Collectors.joining(", "));
    }
}
