/*
 * Answers whether the current user's roles may view, add, edit or remove a schema object, view or
 * edit one of its fields, or run one of its actions, using the OldObjectAccess entries kept in
 * objects. A single shared instance is reached through self(). Object checks go through canDo,
 * which asks each role in turn and stops at the first that grants; field checks look up the
 * field's entry and fall back to object rights when it has none. A missing object entry grants
 * access in canDo and canViewField but denies it in the field edit checks, in canView with a role
 * and in canExecAction.
 */
package access;

import beans.ActionUtils;

import bl.BL;

import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;

import config.AbstractSchema;

import core.AppCore;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;

import org.jdesktop.application.ApplicationAction;

/**
 * Менеджер прав доступа к объектам, полям и действиям по ролям текущего
 * пользователя.
 */
public class OldAccessManager extends AbstractSchema {

    private static OldAccessManager self = new OldAccessManager();

    /**
     * Keyed by object name; filled by OldAccessLoader, which replaces an entry with the same name.
     */
    protected Map<String, OldObjectAccess> objects = new HashMap<>();

    public static OldAccessManager self() {
        return self;
    }

    public OldObjectAccess getObjectAccess(String objName) {
        return objects.get(objName);
    }

    public boolean canDo(AccessTypes type, String name) {
        return canDo(type, name, BL.self().getRoleNames());
    }

    public boolean canDo(AccessTypes type, String name, Iterable<String> roles) {
        OldObjectAccess oa = getObjectAccess(name);
        // No entry means the schema sets no limits, so every check passes; with an entry, a null
        // role list is denied and an empty one ends with false.
        if (oa == null) {
            return true;// На уровне схемы все разрешено
        } else if (roles == null) {
            return false;
        }
        boolean ok = false;
        // The first role that grants returns true at once; ok is overwritten for each role, so
        // only the last role's answer is returned when none grants.
        for (String role : roles) {

            switch (type) {
            case VIEW:
                ok = oa.canView(role);
                break;
            case ADD:
                ok = oa.canAdd(role);
                break;
            case EDIT:
                ok = oa.canEdit(role);
                break;
            case REMOVE:
                ok = oa.canRemove(role);
                break;
            case EXEC_SOME_ACTION:
                ok = oa.canExecSomeAction(role);
            }
            if (ok)
                return true;
        }
        return ok;
    }

    public boolean canDo(AccessTypes type, ObjectSchema obj) {
        return canDo(type, obj.getName());
    }

    public boolean canView(String obj) {
        return canDo(AccessTypes.VIEW, obj);
    }

    public boolean canView(ObjectSchema obj) {
        return canView(obj.getName());
    }

    public boolean canEdit(String name) {
        // A name unknown to DataSchema gives false.
        ObjectSchema obj = DataSchema.get(name);
        return canEdit(obj);
    }

    public boolean canEdit(ObjectSchema obj) {
        return obj != null ? canDo(AccessTypes.EDIT, obj) : false;
    }

    public boolean canAdd(String name) {
        ObjectSchema obj = DataSchema.get(name);
        return canAdd(obj);
    }

    public boolean canAdd(ObjectSchema obj) {
        return obj != null ? canDo(AccessTypes.ADD, obj.getName()) : false;
    }

    public boolean canRemove(String name) {
        return canRemove(DataSchema.get(name));
    }

    public boolean canRemove(ObjectSchema obj) {
        return obj != null ? canDo(AccessTypes.REMOVE, obj.getName()) : false;
    }

    /**
     * Проверить доступ роли к просмотру поля объекта. id не используется.
     */
    public boolean canView(String objName, String fieldName, int id,
            String role) {
        OldObjectAccess oaccess = objects.get(objName);
        if (oaccess == null) {
            // Unlike canDo, an object without an entry is denied here, while a field without an
            // entry is visible.
            return false;
        }
        OldFieldAccess faccess = oaccess.getField(fieldName);
        return faccess == null ? true : faccess.canView(role);
    }

    public boolean canViewField(String obj, String field) {
        OldObjectAccess oa = getObjectAccess(obj);
        if (oa == null) {
            return true;
        }

        OldFieldAccess fa = oa.getField(field);
        // Only the current user's main role is checked, not all of their roles.
        return fa == null ? true : fa.canView(AppCore.currentUser().mainRole.name);
    }

    public boolean canEditField(ObjectSchema oschema, String field,
            boolean checkAddDocs) {
        return canEditField(oschema.getName(), field, checkAddDocs);
    }

    public boolean canEditField(String obj, String field, boolean checkAddDocs) {
        return canEdit(obj, field, checkAddDocs);
    }

    public boolean canEdit(ObjectSchema oschema, String fieldName) {
        return oschema != null ? canEditField(oschema.getName(), fieldName,
                false) : false;
    }

    public boolean canEdit(String objName, String fieldName, int id,
            String role) {
        return canEdit(objName, fieldName, false);
    }

    /**
     * Проверить право на изменение поля хотя бы для одной роли текущего
     * пользователя. Если права на поле не заданы, проверяются права объекта.
     */
    public boolean canEdit(String objName, String field,
            boolean checkAddDocs) {
        OldObjectAccess oa = getObjectAccess(objName);
        if (oa == null) {
            return false;
        }
        OldFieldAccess fa = oa.getField(field);
        boolean ok = false;
        for (String role : BL.self().getRoleNames()) {
            // Without a field entry the object's own edit list decides, and with checkAddDocs a
            // role in the object's add list also passes, e.g. a role only allowed to add may edit
            // when checkAddDocs is true.
            if (fa == null) {
                ok = oa.checkDirectAllowEdit(role) || (checkAddDocs
                        && oa.checkDirectAllowAdd(role));
            } else {
                ok = fa.canEdit(role, checkAddDocs);
            }
            if (ok)
                break;
        }
        return ok;
    }

    public boolean canExecAction(String obj, String action) {
        if (obj == null || action == null)
            return false;
        OldObjectAccess oa = objects.get(obj);
        return oa != null && oa.canExecAction(action, BL.self().getRoleNames());
    }

    public boolean canExecAction(Action action) {
        String mname = null;
        // Only an ApplicationAction yields a name here; any other action passes null and is
        // refused.
        if (action instanceof ApplicationAction) {
            mname = ((ApplicationAction) action).getName();
        }
        return canExecAction(ActionUtils.getObject(action), mname);
    }
}
