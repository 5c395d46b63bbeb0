/*
 * Catalog form listing users from FullUserDao.Base, sorted by name. Administrators in multi-user
 * mode get add and edit buttons and a lock-state selector, while everyone else sees only edit. The
 * selector drives filters(), locked users are drawn in a darker gray, and add and edit are checked
 * again against the current user's rights.
 */
package tourism.user;

import bl.BL;

import catalog.FastCatalogForm;

import common.base.util.EnumUtils;
import common.db.Filter;
import common.db.impl.BooleanFilter;
import common.swing.component.MyLabel;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;

import core.AppCore;
import core.model.Role;

import dao.Dao;

import java.awt.Component;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import tourism.Dict;
import tourism.dao.FullUserDao;
import tourism.user.model.BaseUser;

public class UserCatalogForm extends FastCatalogForm<BaseUser> {

    MyLabel lockedLabel = label("showing");
    /**
     * Starts on Unlocked, so locked users are hidden until the selection changes; each selection
     * calls update to reload with the new filter.
     */
    MyCombobox<LockState> locked = MyCombobox.of(LockState.values())
            .setSelected(LockState.Unlocked)
            .onSelect(this::update);

    private enum LockState {
        All, Locked, Unlocked;

        @Override
        public String toString() {
            // The display text is looked up through the dictionary.
            return EnumUtils.getLabel(this, Dict.get());
        }
    }
    @Override
    protected Component topPanel() {
        // The add button and lock filter appear only for an administrator when the app is not
        // single-user.
        if (!AppCore.singleUser() && BL.isAdministrator()) {
            return ComponentBar.bar(addButton(), editButton(), FormBuilder.UNRELATED_GAP, lockedLabel, locked);
        }
        return ComponentBar.bar(editButton());
    }

    @Override
    protected void initTable() {
        // Column keys here must match the cases in getColumnValueAdapter; the role columns are
        // added only in multi-user mode.
        table.column("name", Dict.$("lastAndFirstNames"));
        if (AppCore.multiUser()) {
            table.column("main_role", Dict.$("mainRole")).width(130);
            table.column("roles", Dict.$("roles"));
        }
        table.column("office", Dict.$("office"));
        table.column("phone", Dict.$("phone"));
        table.column("email", Dict.$("email"));

        // Rows for locked users get a darker gray foreground; all other rows keep the default.
        table.customizeForeground((u, c) -> {
            if (((BaseUser) u).locked) return Optional.of(Colors.GRAY_DARKER);
            return Optional.empty();
        });
    }

    @Override
    protected ColumnValueAdapter<BaseUser> getColumnValueAdapter() {
        return (u, c) -> {
            // Any column key not listed falls through and shows null.
            switch (c) {
                case "name": return u.name;
                case "main_role": return u.mainRole;
                case "office": return u.contacts.office;
                case "phone": return u.contacts.phone;
                case "email": return u.contacts.email;
                case "roles": return Role.mkString(u.roles);
            }
            return null;
        };
    }

    @Override
    protected List<Filter> filters() {
        // All applies no filter. Locked and Unlocked filter the locked column to true and false
        // respectively.
        if (locked.getSelected() == LockState.All) return Collections.emptyList();
        return Collections.singletonList(BooleanFilter.create("locked", locked.getSelected() == LockState.Locked));
    }

    @Override
    protected Dao<BaseUser> createDao() {
        return new FullUserDao.Base();
    }

    @Override
    protected Dao.OrderBy ordering() {
        return Dao.OrderBy.field("name");
    }

    @Override
    public void add() {
        // Non-administrators calling add get no effect.
        if (BL.isAdministrator()) super.add();
    }

    @Override
    public void edit() {
        // Non-administrators may edit only their own record. With no row selected, the id falls
        // back to 0, so the check passes only if the current user id is 0.
        if (BL.isAdministrator() || AppCore.userId() == table.getSelected().map(u -> u.id).orElse(0)) super.edit();
    }

}
