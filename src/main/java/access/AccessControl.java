/*
 * Answers permission questions for a fixed set of roles from per-role tables filled by the
 * package-level put methods. The tables hold object flags (add, view, edit, remove) by object
 * name, field flags by an object and field name pair, and booleans by object and action name. Each
 * query walks the roles and returns true as soon as one role grants the right, so the rights of
 * several roles combine by OR. An absent entry grants nothing, except in the action and field
 * checks, where a name missing inside an existing role entry counts as allowed. A further table
 * holds object flags per user id.
 */
package access;

import com.google.common.base.Splitter;
import com.google.common.collect.Maps;

import common.util.StringPair;

import core.AppCore;
import core.model.Role;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class AccessControl {

    /**
     * Role name to object name to the object's four flags; written by putObjectAccess(String, ...)
     * and read by canDo and both getObjectAccess methods.
     */
    private final Map<String, Map<String, ObjectAccess>> roleObjectAccess = Maps.newHashMap();
    /**
     * Role name to (object, field) pair to the field's view and edit flags.
     */
    private final Map<String, Map<StringPair, FieldAccess>> roleFieldAccess = Maps.newHashMap();
    /**
     * Role name to object name to action name to allowed flag; several action names given with
     * commas share one value.
     */
    private final Map<String, Map<String, Map<String, Boolean>>> roleActionAccess = Maps.newHashMap();

    /**
     * User id to object name to flags; written only by putObjectAccess(int, ...).
     */
    private final Map<Integer, Map<String, ObjectAccess>> userObjectAccess = Maps.newHashMap();
    private final Set<Role> roles;

    /**
     * @param roles роли пользователей
     */
    public AccessControl(Set<Role> roles) {
        this.roles = roles;
    }

    public boolean canAdd(String objectName) {
        return canDo(AccessTypes.ADD, objectName, roles);
    }

    public boolean canRemove(String objectName) {
        return canDo(AccessTypes.REMOVE, objectName, roles);
    }

    public boolean canView(String objectName) {
        // Edit right implies view: a role with edit but no view still passes.
        return canDo(AccessTypes.VIEW, objectName, roles) || canDo(AccessTypes.EDIT, objectName, roles);
    }

    public boolean canEdit(String objectName) {
        return canDo(AccessTypes.EDIT, objectName, roles);
    }

    /**
     * возможность добавить или изменить запись
     *
     * @param objectName имя объекта
     * @param add        добавляется ли запись
     * @return возможность добавить или изменить запись
     */
    public boolean canChange(String objectName, boolean add) {
        // Edit right is enough in both cases; the add right counts only when a new record is
        // added, e.g. with only add granted, add=true gives true and add=false gives false.
        return canEdit(objectName) || add && canAdd(objectName);
    }

    public boolean canEditField(String fieldname, String objectName) {
        return canEditField(fieldname, objectName, roles);
    }

    /**
     * Ограничение пользователю доступа к объекту, но все же позволить выполнение некоторых
     * действий над объектом
     */
    public boolean canExecSomeActions(String objectName) {
        // Uses the current user's roles from AppCore rather than the roles given to the
        // constructor.
        return canDo(AccessTypes.EXEC_SOME_ACTION, objectName, AppCore.user().roles);
    }

    /**
     * доступ пользователю к объекту
     *
     * @param objectName имя объекта
     * @return да если доступен
     */
    public boolean canDo(AccessTypes access, String objectName, Iterable<Role> roles) {
        // Non-action types read each role's object flags; EXEC_ACTION falls to the default branch
        // of ObjectAccess.accessible, which returns false.
        boolean result = false;
        if (access != AccessTypes.EXEC_SOME_ACTION) {
            for (Role role : roles) {
                if (roleObjectAccess.containsKey(role.name)) {
                    Map<String, ObjectAccess> access2 = roleObjectAccess.get(role.name);
                    if (access2.containsKey(objectName)) {
                        if (access2.get(objectName).accessible(access)) {
                            // The first role whose flags grant the type ends the search.
                            return true;
                        }
                    }
                }
            }
        } else {
            for (Role role : roles) {
                if (roleActionAccess.containsKey(role.name)) {
                    Map<String, Map<String, Boolean>> access2 = roleActionAccess.get(role.name);
                    if (access2.containsKey(objectName)) {
                        Map<String, Boolean> map = access2.get(objectName);
                        // Any action of the object set to TRUE for any role is enough; the break
                        // leaves only the inner loop, and later roles cannot reset result.
                        for (Boolean value : map.values()) {
                            if (value == Boolean.TRUE) {
                                result = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    public boolean can(String actionName, String objectName, Iterable<Role> roles) {
        boolean result = false;
        for (Role role : roles) {
            if (roleActionAccess.containsKey(role.name)) {
                Map<String, Map<String, Boolean>> accesses = roleActionAccess.get(role.name);
                if (accesses.containsKey(objectName)) {
                    Map<String, Boolean> access2 = accesses.get(objectName);
                    // An action name not listed for an object the role has entries for counts as
                    // allowed; e.g. with {report: {print: false}}, can("export", "report") is true
                    // and can("print", "report") is false unless another role allows it.
                    if (!access2.containsKey(actionName)) {
                        result = true;
                        break;
                    } else {
                        Boolean access = access2.get(actionName);
                        if (access != null && access) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        return result;

    }

    public boolean canEditField(String fieldname, String objectName, Iterable<Role> roles) {
        boolean result = false;
        for (Role role : roles) {
            // A role with no field table at all contributes nothing and leaves result as it was.
            if (roleFieldAccess.containsKey(role.name)) {
                StringPair key = new StringPair(objectName, fieldname);
                Map<StringPair, FieldAccess> accesses = roleFieldAccess.get(role.name);
                // Within a role that has field entries, a field with no entry is editable;
                // otherwise its stored edit flag decides, and a false from this role overwrites
                // result until a later role sets it true.
                if (!accesses.containsKey(key)) {
                    result = true;
                    break;
                } else {
                    result = accesses.get(key).edit;
                    if (result) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    ObjectAccess getObjectAccess(String roleName, String objectName) {
        ObjectAccess access = null;
        // Returns null when the role has no table or the object has no entry; AccessControlLoader
        // uses this as the base for database diffs.
        if (roleObjectAccess.containsKey(roleName)) {
            access = roleObjectAccess.get(roleName).get(objectName);
        }
        return access;
    }

    FieldAccess getFieldAccess(String roleName, String objectName, String fieldName) {
        FieldAccess access = null;
        if (roleFieldAccess.containsKey(roleName)) {
            access = roleFieldAccess.get(roleName).get(new StringPair(objectName, fieldName));
        }
        return access;
    }

    /**
     * ORs the flags of every listed role; roles or objects without entries add nothing, so an
     * empty collection gives an all-false result, never null.
     */
    public ObjectAccess getObjectAccess(Collection<String> roleNames, String objectName) {
        boolean add = false;
        boolean remove = false;
        boolean edit = false;
        boolean view = false;
        for (String roleName : roleNames) {
            ObjectAccess objectAccess = getObjectAccess(roleName, objectName);
            if (objectAccess != null) {
                view |= objectAccess.view;
                add |= objectAccess.add;
                edit |= objectAccess.edit;
                remove |= objectAccess.remove;
            }
        }
        return new ObjectAccess(add, view, edit, remove);
    }

    /**
     * Creates the per-role map on first use and replaces any earlier entry for the same object.
     */
    void putObjectAccess(String role, String objectName, ObjectAccess access) {
        Map<String, ObjectAccess> map = roleObjectAccess.get(role);
        if (map == null) {
            map = Maps.newHashMap();
            roleObjectAccess.put(role, map);
        }
        map.put(objectName, access);
    }

    void putObjectAccess(int user, String objectName, ObjectAccess access) {
        Map<String, ObjectAccess> map = userObjectAccess.get(user);
        if (map == null) {
            map = Maps.newHashMap();
            userObjectAccess.put(user, map);
        }
        map.put(objectName, access);
    }

    void putFieldAccess(String role, String objectName, String field, FieldAccess access) {
        Map<StringPair, FieldAccess> map = roleFieldAccess.get(role);
        if (map == null) {
            map = Maps.newHashMap();
            roleFieldAccess.put(role, map);
        }
        map.put(new StringPair(objectName, field), access);
    }

    /**
     * Both nested maps are created on demand; an earlier value for the same action is replaced.
     */
    void putActionAccess(String role, String objectName, String action, Boolean access) {
        Map<String, Map<String, Boolean>> map = roleActionAccess.get(role);
        if (map == null) {
            map = Maps.newHashMap();
            roleActionAccess.put(role, map);
        }
        Map<String, Boolean> map2 = map.get(objectName);
        if (map2 == null) {
            map2 = Maps.newHashMap();
            map.put(objectName, map2);
        }
        // A comma list such as "print, export" becomes keys print and export, trimmed by Splitter,
        // each with the same value; a single name is stored untrimmed.
        if (action.contains(",")) {
            Iterable<String> split = Splitter.on(",").trimResults().split(action);
            for (String string : split) {
                map2.put(string, access);
            }
        } else {
            map2.put(action, access);
        }
    }

    /**
     * @param action     название действия
     * @param objectName название объекта
     * @return могут ли пользователи с текущими ролями выполнить действие над объектом
     */
    public boolean can(String action, String objectName) {
        return can(action, objectName, roles);
    }

}
