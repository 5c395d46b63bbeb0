/*
 * Builds an AccessControl for a fixed role set in two layers. load() reads each module's access
 * XML and turns the allow and deny elements of every object into per-role object flags, field
 * flags and action booleans, only for roles in the set. The database layer then reads role_access
 * and user_access rows as diffs over those entries: a flag the row sets replaces the stored one,
 * the others stay. The XML layer must be loaded first because the diffs start from the entries it
 * stored, and user rights start from the merged rights of the user's roles.
 */
package access;

import bl.BL;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import common.base.HasId;
import common.db.Conn;
import common.db.SqlSelect;
import common.db.schema.util.XML;

import config.Module;
import config.Schema;

import core.model.Role;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jdom2.Element;

import util.xml.XmlUtils;

public class AccessControlLoader {

    private Set<Role> roles;

    /**
     * Rights every role gets on an object that has no allow element at all.
     */
    private static final Set<String> OBJECT_ACCESSES = ImmutableSet.of("add", "view", "edit", "remove");
    /**
     * The same default for a field: view and edit.
     */
    private static final Set<String> FIELD_ACCESSES = ImmutableSet.of("view", "edit");

    public AccessControlLoader(Set<Role> roles) {
        // Copied into an immutable set, so later changes to the caller's set do not affect
        // loading.
        this.roles = ImmutableSet.copyOf(roles);
    }

    /**
     * Загрузка прав пользователей для ролей указанных при создании текущего объекта.
     *
     * @return собранные права доступа
     * @throws SQLException в случае ошибки БД
     * @see #AccessControlLoader(Set)
     */
    public AccessControl load(Set<Integer> userIds, Conn conn) throws SQLException {
        AccessControl result = load();
        load(result, userIds, conn);
        return result;
    }

    /**
     * Загрузка прав ролей из описаний модулей
     */
    public AccessControl load() {
        AccessControl role = new AccessControl(roles);
        for (Module module : BL.self().getModules().values()) {
            InputStream is = Schema.class.getResourceAsStream(module.getSchemaPath("access", "xml"));
            if (is == null) {
                continue;
            }
            // Objects are found at any depth of the document; entries for the same object name
            // from a later module overwrite earlier ones key by key.
            for (Element object : XmlUtils.getChildrenRecursively("object", XmlUtils.getRoot(is))) {
                final String objectName = object.getAttributeValue("name");
                Multimap<String, String> objectAccess = getObjectAccess(object);
                Map<String, Multimap<String, String>> fieldAccess = getFieldAccess(object);
                Map<String, Map<String, Boolean>> actionAccess = getActionAccess(object);
                // Only roles that still hold at least one object right after deny are processed,
                // so a role granted only on a field or action of this object receives no field or
                // action entries.
                List<Role> rolesLst = roles.stream().filter(t -> objectAccess.keySet().contains(t.name))
                        .collect(Collectors.toList());
                for (Role r : rolesLst) {
                    for (Map.Entry<String, Multimap<String, String>> entry : fieldAccess.entrySet()) {
                        String property = entry.getKey();
                        // Fields without an entry for this role are left out, which
                        // AccessControl.canEditField treats as editable when the role has other
                        // field entries.
                        if (entry.getValue().containsKey(r.name)) {
                            Collection<String> c = entry.getValue().get(r.name);
                            boolean view = c.contains("view");
                            boolean edit = c.contains("edit");
                            role.putFieldAccess(r.name, objectName, property, new FieldAccess(view, edit));
                        }
                    }
                    Collection<String> c = objectAccess.get(r.name);
                    ObjectAccess objAccess = new ObjectAccess(c.contains("add"),
                            c.contains("view"), c.contains("edit"),
                            c.contains("remove"));
                    role.putObjectAccess(r.name, objectName, objAccess);

                    // apply action
                    if (actionAccess.containsKey(r.name)) {
                        // Each action of the object is stored with true or false for this role.
                        Map<String, Boolean> c2 = actionAccess.get(r.name);

                        for (Map.Entry<String, Boolean> entry : c2.entrySet()) {
                            role.putActionAccess(r.name, objectName, entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
        }
        return role;
    }

    private Multimap<String, String> getObjectAccess(Element object) {
        return getRoleAccesses(object, OBJECT_ACCESSES);
    }

    /**
     * Maps each field name to its role accesses, with view and edit as the default; returns an
     * empty map when the object has no fields.
     */
    private Map<String, Multimap<String, String>> getFieldAccess(Element object) {
        Map<String, Multimap<String, String>> map = null;
        for (Element field : XML.children("field", object)) {
            if (map == null) {
                map = Maps.newHashMap();
            }
            map.put(field.getAttributeValue("name"), getRoleAccesses(field, FIELD_ACCESSES));
        }
        return (map == null) ? Collections.emptyMap() : map;
    }

    private Map<String, Map<String, Boolean>> getActionAccess(Element object) {
        Map<String, Map<String, Boolean>> map = null;
        // For every action, each allow writes a value for every role in the set: true if the allow
        // lists the role, false otherwise, so a later allow of the same action overwrites an
        // earlier one.
        for (Element field : XML.children("action", object)) {
            if (map == null) {
                map = Maps.newHashMap();
            }
            String actionName = field.getAttributeValue("name");
            Collection<Element> allows = XML.children("allow", field);
            for (Element element : allows) {
                Set<String> roles2 = getRoles(element);
                for (Role r : roles) {
                    Map<String, Boolean> roleAction = map.get(r.name);
                    if (roleAction == null) {
                        roleAction = Maps.newHashMap();
                        map.put(r.name, roleAction);
                    }
                    // Example: roles {admin, guest} and an action print with one allow naming
                    // admin give admin {print=true} and guest {print=false}; an action with no
                    // allow stores nothing for any role.
                    roleAction.put(actionName, roles2.contains(r.name));
                }
            }
        }
        return map == null ? Collections.emptyMap() : map;

    }

    /**
     * @param allAccesses все возможные действия (если у объекта отсутствуют ограничения)
     * @return карта имя роли / доступы
     */
    private Multimap<String, String> getRoleAccesses(Element object, Set<String> allAccesses) {
        // Returns role name to access words after the allow, default and deny steps.
        Multimap<String, String> roleAccesses = HashMultimap.create();
        boolean noRoles = false;
        for (Element allow : XML.children("allow", object)) {
            final Set<String> accesses = getAccesses(allow);
            final Set<String> roles2 = getRoles(allow);
            // noRoles becomes true as soon as any allow lists at least one role, even a role
            // outside the set.
            noRoles = noRoles || !roles2.isEmpty();
            // An allow with no role applies its accesses to every role in the set.
            if (roles2.isEmpty()) {
                for (Role r : roles) {
                    roleAccesses.putAll(r.name, accesses);
                }
                continue;
            }
            for (String role : roles2) {
                // Named roles outside the set are ignored.
                if (roles.stream().anyMatch(t -> t.name.equals(role))) {
                    roleAccesses.putAll(role, accesses);
                }
            }
        }
        // Defaults apply only when nothing was granted and no allow named a role; e.g. an object
        // with no allow gives every role all of allAccesses, while an allow naming only a role
        // outside the set leaves every role without rights.
        if (roleAccesses.isEmpty() && !noRoles) {
            for (Role r : roles) {
                roleAccesses.putAll(r.name, Sets.newHashSet(allAccesses));
            }
        }
        // deny
        for (Element deny : XML.children("deny", object)) {
            Set<String> accesses = getAccesses(deny);
            for (String role : getRoles(deny)) {
                if (roleAccesses.containsKey(role)) {
                    for (String access : accesses) {
                        roleAccesses.remove(role, access);
                    }
                }
            }
        }
        return roleAccesses;
    }

    /**
     * Splits on commas and drops every space character, including spaces inside words; empty
     * pieces are skipped, so "add, view,,edit" gives {add, view, edit}. A missing attribute gives
     * an empty set.
     */
    private Set<String> getAccesses(Element allow) {
        String accessesValue = allow.getAttributeValue("access");
        if (accessesValue == null) {
            return Collections.emptySet();
        }
        Set<String> set = Sets.newHashSet();
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < accessesValue.length(); i++) {
            char charAt = accessesValue.charAt(i);
            if (charAt == ',') {
                if (buffer.length() > 0) {
                    set.add(buffer.toString());
                    buffer.delete(0, buffer.length());
                }
            } else if (charAt != ' ') {
                buffer.append(charAt);
            }
        }
        if (buffer.length() > 0) {
            set.add(buffer.toString());
        }
        return set;
    }

    /**
     * Извлечение имен ролей из атрибута role= и вложенных элементов <role>.
     *
     * @return set имен ролей
     */
    public static Set<String> getRoles(Element access) {
        Set<String> roles = null;
        if (access.getAttributeValue("role") != null) {
            roles = Sets.newHashSet();
            roles.add(access.getAttributeValue("role"));
        }
        for (Element role : XML.children("role", access)) {
            if (roles == null) {
                roles = Sets.newHashSet();
            }
            roles.add(role.getTextTrim());
        }
        return roles == null ? Collections.emptySet() : roles;
    }

    /**
     * Права на поле, раскодированные через {@link ObjectAccessDiff}
     */
    private static class FieldAccessInfo {
        public final Boolean view;
        public final Boolean edit;

        /**
         * Takes positions 1 and 2 of the decoded array as view and edit.
         */
        public FieldAccessInfo(String access) {
            Boolean[] decode = ObjectAccessDiff.decode(access);
            view = decode[1];
            edit = decode[2];
        }
    }

    /**
     * Role object rows go first because user rights are built from the role object flags stored by
     * then.
     */
    private void load(AccessControl result, Set<Integer> userIds, Conn conn) throws SQLException {
        loadRoleObjects(result, conn);
        loadRoleFields(result, conn);
        loadUserObjects(userIds, result, conn, getUserRoles(conn));
    }

    /**
     * Загрузка прав ролей для объектов
     */
    private void loadRoleObjects(AccessControl ac, Conn conn) throws SQLException {
        SqlSelect select = new SqlSelect("role_access", conn);
        select.select("object");
        select.select("role");
        select.select("access");
        // Only OBJECT rows for roles in the set are read; the role id column is turned into a name
        // through Role.getById.
        select.condition("type", new HasId[]{AccessType.OBJECT});
        select.condition("role", (Iterable) roles);
        while (select.next()) {
            String roleName = Role.getById(select.getInt("role")).name;
            String objectName = select.getString("object");
            ObjectAccess access = ac.getObjectAccess(roleName, objectName);
            ObjectAccessDiff diff = new ObjectAccessDiff(select.getString("access"));
            // The XML entry for the same role and object is the base; the row's diff replaces only
            // the flags it sets.
            ac.putObjectAccess(roleName, objectName, apply(diff, access));
        }
    }

    /**
     * Загрузка прав ролей для полей
     */
    private void loadRoleFields(AccessControl ac, Conn conn) throws SQLException {
        SqlSelect select = new SqlSelect("role_access", conn);
        select.select("object");
        select.select("property");
        select.select("role");
        select.select("access");
        select.condition("type", new HasId[]{AccessType.FIELD});
        select.condition("role", (Iterable) roles);
        while (select.next()) {
            String roleName = Role.getById(select.getInt("role")).name;
            String objectName = select.getString("object");
            String fieldName = select.getString("property");
            FieldAccess fieldAccess = ac.getFieldAccess(roleName, objectName, fieldName);
            FieldAccessInfo fieldAccessInfo = new FieldAccessInfo(select.getString("access"));
            // Unlike object rows, a field row replaces both view and edit, since apply reads the
            // stored flags only when the info is null.
            ac.putFieldAccess(roleName, objectName, fieldName, apply(fieldAccessInfo, fieldAccess));
        }
    }

    /**
     * Загрузка прав пользователей для объектов
     */
    private void loadUserObjects(Set<Integer> users, AccessControl ac, Conn conn,
                                 Multimap<Integer, String> userRoles) throws SQLException {
        SqlSelect select = new SqlSelect("user_access", conn);
        select.select("object");
        select.select("user");
        select.select("access");
        select.condition("type", new HasId[]{AccessType.OBJECT});
        select.condition("user", users);

        while (select.next()) {
            int userId = select.getInt("user");
            String objectName = select.getString("object");
            String access = select.getString("access");
            /*
             * Пользователь - должен наследовать права ролей. Получение текущих прав.
             */
            ObjectAccess objectAccess = ac.getObjectAccess(userRoles.get(userId), objectName);
            // The base is the OR of the flags of all the user's roles from getObjectAccess; a user
            // with no roles starts from all false. The result goes into the per-user table under
            // the user id.
            ac.putObjectAccess(userId, objectName, apply(new ObjectAccessDiff(access), objectAccess));
        }
    }

    private Multimap<Integer, String> getUserRoles(Conn conn) throws SQLException {
        Multimap<Integer, String> userRoles = HashMultimap.create();
        // Reads every user_roles row, not only the users being loaded, and turns role ids into
        // names.
        SqlSelect select = new SqlSelect("user_roles", conn);
        select.select("user");
        select.select("role");
        while (select.next()) {
            userRoles.put(select.getInt("user"), Role.getById(select.getInt("role")).name);
        }
        return userRoles;
    }

    /**
     * Null diff fields keep the base flag; e.g. base add=true, view=true, edit=false, remove=false
     * with a diff setting only edit=true gives add, view and edit true and remove false.
     */
    private ObjectAccess apply(ObjectAccessDiff diff, ObjectAccess objectAccess) {
        boolean add = diff.add == null ? objectAccess.add : diff.add;
        boolean view = diff.view == null ? objectAccess.view : diff.view;
        boolean edit = diff.edit == null ? objectAccess.edit : diff.edit;
        boolean remove = diff.remove == null ? objectAccess.remove : diff.remove;
        return new ObjectAccess(add, view, edit, remove);
    }

    private FieldAccess apply(FieldAccessInfo info, FieldAccess fieldAccess) {
        // The stored entry is read only when info is null; otherwise info's view and edit are used
        // as they are.
        boolean view = (info == null) ? fieldAccess.view : info.view;
        boolean edit = (info == null) ? fieldAccess.edit : info.edit;
        return new FieldAccess(view, edit);
    }
}
