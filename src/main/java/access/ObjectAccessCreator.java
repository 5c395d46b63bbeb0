/*
 * Builds an OldObjectAccess from an object declaration element. It fills allow and deny role-name
 * sets for the object, one OldFieldAccess with its own sets for each field, and one
 * OldActionAccess per action name holding its allowed roles. Role names are kept as written, with
 * no filtering by a role set, no defaults and no removal of denied roles; allow and deny stay in
 * separate sets on EntityAccess.
 */
package access;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import common.db.schema.util.XML;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jdom2.Element;

public class ObjectAccessCreator {

    /**
     * Создание свойств доступов сущности на основании декларации
     *
     * @param name имя сущности
     * @param obj  декларация
     * @return полученные доступы
     */
    public OldObjectAccess create(String name, Element obj) {
        OldObjectAccess oa = new OldObjectAccess(name);
        init(oa, obj);

        // Each field is linked back to its object and stored by name; a repeated field name
        // replaces the earlier one.
        for (Element f : XML.children("field", obj)) {
            OldFieldAccess fa = new OldFieldAccess(f.getAttributeValue("name"));
            init(fa, f);
            fa.setObjectAccess(oa);
            oa.fields.put(fa.getName(), fa);
        }

        for (Element action : XML.children("action", obj)) {
            // The actions map stays null until the first action element appears.
            if (oa.actions == null) {
                oa.actions = Maps.newHashMap();
            }

            // A name list such as "print, export" yields one OldActionAccess per trimmed name,
            // each filled from the same element.
            Set<String> names = splitStringList(action.getAttributeValue("name"));
            for (String name2 : names) {
                OldActionAccess aa = new OldActionAccess(name2);
                initActionAccess(aa, action);
                oa.actions.put(name2, aa);
            }
        }

        return oa;
    }

    /**
     * Настраивает роли которые могут выполнять действия.
     * Роли берутся из:<br>
     * - атрибута role действия<br>
     * - атрибута role элементов allow<br>
     * - вложенных в allow элементов role<br>
     */
    private void initActionAccess(OldActionAccess o, Element action) {
        // The access attribute of allow and all deny elements are ignored here; roles only
        // accumulate.
        if (action.getAttributeValue("role") != null) {
            o.allowedRoles.add(action.getAttributeValue("role"));
        }

        Collection<Element> alloweds = XML.children("allow", action);
        for (Element allowed : alloweds) {
            if (allowed.getAttributeValue("role") != null) {
                o.allowedRoles.add(allowed.getAttributeValue("role"));
            }

            for (Element role : XML.children("role", allowed)) {
                o.allowedRoles.add(role.getTextTrim());
            }
        }
    }

    private void init(EntityAccess obj, Element allow) {
        for (Element allow2 : XML.children("allow", allow)) {
            // splitStringList calls split on accessValue, so allow and deny elements here need an
            // access attribute.
            String accessValue = allow2.getAttributeValue("access");
            Set<String> roles = AccessControlLoader.getRoles(allow2);
            for (String role : roles) {
                addAllowRole(obj, accessValue, role);
            }
            // An allow without roles only creates empty sets for its accesses; e.g. an allow with
            // access="view" and no role leaves allowView empty but non-null, while role="admin"
            // would add admin to it.
            if (roles.isEmpty()) {
                initAllowRoleSets(obj, accessValue);
            }
        }
        for (Element deny : XML.children("deny", allow)) {
            String accessValue = deny.getAttributeValue("access");
            Set<String> roles = AccessControlLoader.getRoles(deny);
            for (String role : roles) {
                addDenyRole(obj, accessValue, role);
            }
            if (roles.isEmpty()) {
                initDenyRoleSets(obj, accessValue);
            }
        }
    }

    /**
     * Each known access word creates its deny set on first use and adds the role; other words are
     * ignored.
     */
    private void addDenyRole(EntityAccess access, String accessString, String roleName) {
        Set<String> accesses = splitStringList(accessString);
        if (accesses.contains("add")) {
            access.denyAdd = checkNotNull(access.denyAdd);
            access.denyAdd.add(roleName);
        }
        if (accesses.contains("view")) {
            access.denyView = checkNotNull(access.denyView);
            access.denyView.add(roleName);
        }
        if (accesses.contains("edit")) {
            access.denyEdit = checkNotNull(access.denyEdit);
            access.denyEdit.add(roleName);
        }
        if (accesses.contains("remove")) {
            access.denyRemove = checkNotNull(access.denyRemove);
            access.denyRemove.add(roleName);
        }
    }

    private void addAllowRole(EntityAccess site, String accessString, String roleName) {
        // A null role name adds nothing and creates no sets.
        if (roleName == null) {
            return;
        }

        Set<String> accesses = splitStringList(accessString);
        if (accesses.contains("add")) {
            site.allowAdd = checkNotNull(site.allowAdd);
            site.allowAdd.add(roleName);
        }
        if (accesses.contains("view")) {
            site.allowView = checkNotNull(site.allowView);
            site.allowView.add(roleName);
        }
        if (accesses.contains("edit")) {
            site.allowEdit = checkNotNull(site.allowEdit);
            site.allowEdit.add(roleName);
        }
        if (accesses.contains("remove")) {
            site.allowRemove = checkNotNull(site.allowRemove);
            site.allowRemove.add(roleName);
        }
    }

    private void initAllowRoleSets(EntityAccess access, String accessString) {
        Set<String> accesses = splitStringList(accessString);
        if (accesses.contains("add")) {
            access.allowAdd = checkNotNull(access.allowAdd);
        }
        if (accesses.contains("view")) {
            access.allowView = checkNotNull(access.allowView);
        }
        if (accesses.contains("edit")) {
            access.allowEdit = checkNotNull(access.allowEdit);
        }
        if (accesses.contains("remove")) {
            access.allowRemove = checkNotNull(access.allowRemove);
        }
    }

    private void initDenyRoleSets(EntityAccess access, String accessString) {
        Set<String> accesses = splitStringList(accessString);
        if (accesses.contains("add")) {
            access.denyAdd = checkNotNull(access.denyAdd);
        }
        if (accesses.contains("view")) {
            access.denyView = checkNotNull(access.denyView);
        }
        if (accesses.contains("edit")) {
            access.denyEdit = checkNotNull(access.denyEdit);
        }
        if (accesses.contains("remove")) {
            access.denyRemove = checkNotNull(access.denyRemove);
        }
    }

    /**
     * String.split drops trailing empty pieces, so only an all-comma string such as "," reaches
     * the empty branch; inner empty pieces stay, e.g. "add,,view" gives {add, "", view}, and " add
     * , view" gives {add, view}.
     */
    private Set<String> splitStringList(String string) {
        String[] values = string.split(",");
        if (values.length == 0) {
            return Collections.emptySet();
        }
        Set<String> set = Sets.newHashSet();
        for (String string2 : values) {
            set.add(string2.trim());
        }
        return set;
    }

    /**
     * Returns the given set or a new empty one; callers assign the result back to the field.
     */
    private Set<String> checkNotNull(Set<String> set) {
        if (set == null) {
            set = Sets.newHashSet();
        }
        return set;
    }
}
