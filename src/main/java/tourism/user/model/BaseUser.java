/*
 * Immutable user summary with identity, roles, contacts and a lock flag, exposing id through
 * HasId. Roles are copied into an EnumSet on construction, or replaced by an empty set when none
 * are given. withRoles returns a new user that keeps every other field. otherRoles lists the roles
 * apart from the main one.
 */
package tourism.user.model;

import com.google.common.collect.ImmutableSet;

import common.base.HasId;

import core.model.Role;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class BaseUser implements HasId {
   public final int id;
   public final String name;
   public final String guid;
   public final Role mainRole;
   /** All user roles, including main role */
   public final Set<Role> roles;
   public final String code;
   public final FullUser.Contacts contacts;
   public final boolean locked;

   public BaseUser(int id, String name, String guid, String code, Role mainRole, Set<Role> roles,
                   FullUser.Contacts contacts, boolean locked) {
      this.id = id;
      this.name = name;
      this.guid = guid;
      this.mainRole = mainRole;
      // EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not itself
      // an EnumSet, so the empty case is handled separately.
      this.roles = roles.isEmpty() ? Collections.emptySet() : EnumSet.copyOf(roles);
      this.code = code;
      this.contacts = contacts;
      this.locked = locked;
   }

   @Override
   public int getId() {
      return id;
   }

   public BaseUser withRoles(Collection<Role> newRoles) {
      // The constructor copies the ImmutableSet again into an EnumSet, or into an empty set when
      // newRoles is empty.
      return new BaseUser(id, name, guid, code, mainRole, ImmutableSet.copyOf(newRoles), contacts, locked);
   }

   /** Без главной роли */
   public List<Role> otherRoles() {
      // Example: main role A with roles {A, B} gives [B]; a non-empty EnumSet iterates in enum
      // declaration order, so the list follows that order.
      return roles.stream()
              .filter(role -> role != mainRole)
              .collect(Collectors.toList());
   }
}
