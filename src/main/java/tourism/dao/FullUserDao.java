/*
 * Loads and saves users from the users table together with their roles in user_roles. The nested
 * Base reader fills the shared user fields and contacts. The outer DAO reuses Base's query and
 * mapper, then adds details, restrictions and the password. Roles are never read by model: they
 * come from loadSub and putSub, or in bulk from Base.load. On save, roles are written after the
 * user row as a diff against the old role set.
 */
package tourism.dao;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import common.db.Conn;
import common.db.Filter;
import common.db.SqlSelect;

import core.model.Role;

import dao.Dao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import tourism.model.LegalEntityBase;
import tourism.model.Office;
import tourism.model.OrderAccess;
import tourism.user.model.BaseUser;
import tourism.user.model.FullUser;
import tourism.user.model.UserRestrictions;

import util.sql.SqlUpdate;

public class FullUserDao extends Dao.PersistedWithSub<FullUser, Role> {
    /**
     * Read-only view of users without details. model leaves the roles empty; they are filled in by
     * putSub or by the bulk load below.
     */
    public static class Base extends Dao.ReadOnlyWithSub<BaseUser, Role> {
        @Override
        public SqlSelect select(Conn conn) {
            // Dotted names such as office.city.name reach columns of referenced rows. The outer
            // select builds on this same query, so removing a column here also removes it there.
            SqlSelect sql = new SqlSelect("users", conn);
            sql.select("id");
            sql.select("guid");
            sql.select("name");
            sql.select("locked");
            sql.select("code");
            sql.select("default_role");
            sql.select("phone");
            sql.select("email");
            sql.select("office");
            sql.select("office.name");
            sql.select("office.city.name");
            sql.select("office.address");
            sql.select("office.phone");
            sql.select("office.fax");
            sql.select("office.email");
            sql.select("office.website");
            return sql;
        }

        @Override
        public BaseUser model(SqlSelect sql, int prefix) throws SQLException {
            // prefix is unused and columns are read by their plain names. Roles start as an empty
            // set, and default_role is resolved through Role.getById.
            int id = sql.getInt("id");
            String name = sql.getString("name");
            String guid = sql.getString("guid");
            String code = sql.getString("code");
            boolean locked = sql.getBoolean("locked");
            Role mainRole = Role.getById(sql.getInt("default_role"));
            String phone = sql.getString("phone");
            String email = sql.getString("email");
            Office office = new Office(
                sql.getInt("office"),
                sql.getString("office.name"),
                sql.getString("office.address"),
                sql.getString("office.city.name"),
                sql.getString("office.phone"),
                sql.getString("office.fax"),
                sql.getString("office.email"),
                sql.getString("office.website")
            );
            FullUser.Contacts contacts = new FullUser.Contacts(office, phone, email);
            return new BaseUser(id, name, guid, code, mainRole, Collections.emptySet(), contacts, locked);
        }

        @Override
        public List<Role> loadSub(int id, Conn conn) throws SQLException {
            SqlSelect sql = new SqlSelect("user_roles", conn);
            sql.select("role");
            sql.condition("user", id);
            // Maps the stored role ids through Role.getById in one call.
            return ImmutableList.copyOf(Role.getById(sql.getIntList("role")));
        }

        @Override
        public BaseUser putSub(List<Role> roles, BaseUser user) {
            // With no roles the user is returned as loaded, keeping the empty set from model.
            return roles.isEmpty() ? user : user.withRoles(roles);
        }

        /**
         * Загружает пользователей из БД с применением данного фильтра. ВНИМАНИЕ: метод создан для списков пользователей,
         * поэтому фильтр может включать только условия на поля из таблицы USER (но не на подчиненные таблицы).
         *
         * @return Список пользователей
         */
        @Override
        public List<BaseUser> load(Conn conn, List<Filter> filters, Dao.OrderBy orderBy) throws SQLException {
            // Fetches the users first, then all their roles in one extra query instead of one
            // loadSub call per user. Multimap.get returns an empty collection for a user with no
            // roles, so such a user gets an empty role list.
            List<BaseUser> users = super.load(conn, filters, orderBy);
            Multimap<Integer, Integer> userRoleMap = loadUserRoleMap(conn, users);
            return users.stream()
                .map(user -> user.withRoles(Role.getById(userRoleMap.get(user.id))))
                .collect(Collectors.toList());
        }

        private Multimap<Integer, Integer> loadUserRoleMap(Conn conn, List<BaseUser> users) throws SQLException {
            SqlSelect sql = new SqlSelect("user_roles", conn);
            sql.select("user");
            sql.select("role");
            // Restricts the role query to the ids of the loaded users; each user id maps to all of
            // its role ids.
            sql.condition("user", users.stream().map(user -> user.id).collect(Collectors.toList()));
            return sql.getIntToIntMultimap();
        }
    }


    @Override
    public SqlSelect select(Conn conn) {
        // Starts from Base's query so that Base.model can read the same row before the extra
        // columns are read.
        SqlSelect sql = new Base().select(conn);
        sql.select("name_lat");
        sql.select("name_in_genitive");
        sql.select("password");
        sql.select("legal_entity");
        sql.select("legal_entity.name");
        sql.select("legal_entity.legal_name");
        sql.select("letter_of_attorney_number");
        sql.select("letter_of_attorney_date");
        sql.select("position");
        sql.select("position_in_genitive");
        sql.select("own_customers_only");
        sql.select("own_orders_only");
        sql.select("local_orders_only");
        sql.select("disallow_export");
        sql.select("block_access_to_reports");
        sql.select("pdf_only");
        return sql;
    }

    @Override
    public FullUser model(SqlSelect sql, int prefix) throws SQLException {
        // Reuses Base.model for the shared fields. Its roles are the empty set, so this model also
        // returns no roles until putSub attaches them.
        BaseUser user = new Base().model(sql, prefix);
        String password = sql.getString("password");
        String nameEn = sql.getString("name_lat");
        String nameInGenitive = sql.getString("name_in_genitive");
        Optional<LegalEntityBase> legalEntity = Optional.empty();
        int legalEntityId = sql.getInt("legal_entity");
        // legal_entity 0 stands for no legal entity and gives Optional.empty; otherwise only the
        // id, name and legal_name are filled.
        if (legalEntityId != 0) {
            legalEntity = Optional.of(new LegalEntityBase(
                legalEntityId,
                sql.getString("legal_entity.name"),
                sql.getString("legal_entity.legal_name")
            ));
        }
        String letterOfAttorneyNumber = sql.getString("letter_of_attorney_number");
        Optional letterOfAttorneyDate = sql.getLocalDate("letter_of_attorney_date");
        String position = sql.getString("position");
        String positionInGenitive = sql.getString("position_in_genitive");
        // The code read by Base is also placed into the details, and insert and update write the
        // code column from there.
        FullUser.Details details = new FullUser.Details(nameEn, nameInGenitive, legalEntity,
            letterOfAttorneyNumber, letterOfAttorneyDate, position, positionInGenitive, user.code);

        boolean ownCustomersOnly = sql.getBoolean("own_customers_only");
        boolean ownOrders = sql.getBoolean("own_orders_only");
        boolean localOrders = sql.getBoolean("local_orders_only");
        boolean disallowExport = sql.getBoolean("disallow_export");
        boolean blockAccessToReports = sql.getBoolean("block_access_to_reports");
        boolean pdfOnly = sql.getBoolean("pdf_only");
        // own_orders_only and local_orders_only are grouped into one OrderAccess inside the
        // restrictions.
        OrderAccess orderAccess = new OrderAccess(ownOrders, localOrders);
        UserRestrictions settings = new UserRestrictions(
            ownCustomersOnly, orderAccess, disallowExport, blockAccessToReports, pdfOnly);

        return new FullUser(user.id, user.name, user.guid, password, user.locked,
            user.code, user.mainRole, user.roles, details, user.contacts, settings);
    }

    @Override
    public List<Role> loadSub(int id, Conn conn) throws SQLException {
        SqlSelect sql = new SqlSelect("user_roles", conn);
        sql.select("role");
        sql.condition("user", id);
        // Each role id is mapped through Role::getById.
        return sql.getIntList("role").stream().map(Role::getById).collect(Collectors.toList());
    }

    @Override
    public FullUser putSub(List<Role> roles, FullUser user) {
        // Unlike Base.putSub, roles are attached even when the list is empty.
        return user.withRoles(roles);
    }

    /**
     * Writes the users row first because its generated id is needed for the user_roles rows. A
     * missing legal entity is stored as 0, the same value model reads back as Optional.empty. guid
     * is written only here, never by update.
     */
    @Override
    protected int insert(FullUser user, Conn conn) throws SQLException {
        SqlUpdate sql = new SqlUpdate("users", conn);
        sql.setNew("guid", user.guid);
        sql.setNew("name", user.name);
        sql.setNew("password", user.password);
        sql.setNew("locked", user.locked);
        sql.setNew("default_role", user.mainRole);
        sql.setNew("office", user.contacts.office);
        sql.setNew("phone", user.contacts.phone);
        sql.setNew("email", user.contacts.email);
        sql.setNew("legal_entity", user.details.legalEntity.map(it -> it.id).orElse(0).intValue());
        sql.setNew("name_lat", user.details.nameEn);
        sql.setNew("name_in_genitive", user.details.nameInGenitive);
        sql.setNew("letter_of_attorney_number", user.details.letterOfAttorneyNumber);
        sql.setNewLocalDate("letter_of_attorney_date", user.details.letterOfAttorneyDate);
        sql.setNew("position", user.details.position);
        sql.setNew("position_in_genitive", user.details.positionInGenitive);
        sql.setNew("code", user.details.code);
        sql.setNew("own_customers_only", user.settings.ownCustomersOnly);
        sql.setNew("own_orders_only", user.settings.orderAccess.ownOrders);
        sql.setNew("local_orders_only", user.settings.orderAccess.localOrders);
        sql.setNew("disallow_export", user.settings.disallowExport);
        sql.setNew("block_access_to_reports", user.settings.blockAccessToReports);
        sql.setNew("pdf_only", user.settings.pdfOnly);
        int id = sql.inserted();
        insertRoles(user.roles, id, conn);
        return id;
    }

    /**
     * Does nothing for an empty set. Otherwise it queues one (user, role) row per role and inserts
     * them as a single batch.
     */
    private void insertRoles(Set<Role> roles, int userId, Conn conn) throws SQLException {
        if (roles.isEmpty()) {
            return;
        }
        SqlUpdate sql = new SqlUpdate("user_roles", conn);
        for (Role role : roles) {
            sql.set("user", userId);
            sql.set("role", role.id);
            sql.addBatch();
        }
        sql.insert();
    }

    /**
     * Deletes only rows of this user whose role is in the given set; an empty set returns before
     * any statement is built.
     */
    private void deleteRoles(Set<Role> roles, int userId, Conn conn) throws SQLException {
        if (roles.isEmpty()) {
            return;
        }
        SqlUpdate sql = new SqlUpdate("user_roles", conn);
        sql.condition("role", roles.stream().map(it -> it.id).collect(Collectors.toList()));
        sql.condition("user", userId);
        sql.delete();
    }

    /**
     * Writes only the changed columns of the row found by oldUser.id, then brings user_roles in
     * line. The role rows are keyed by newUser.id, so both arguments must describe the same user.
     */
    @Override
    protected void update(FullUser newUser, FullUser oldUser, Conn conn) throws SQLException {
        SqlUpdate sql = new SqlUpdate("users", conn);
        sql.setIfChanged("name", newUser.name, oldUser.name);
        sql.setIfChanged("password", newUser.password, oldUser.password);
        sql.setIfChanged("locked", newUser.locked, oldUser.locked);
        sql.setIfChanged("default_role", newUser.mainRole, oldUser.mainRole);
        sql.setIfChanged("office", newUser.contacts.office, oldUser.contacts.office);
        sql.setIfChanged("phone", newUser.contacts.phone, oldUser.contacts.phone);
        sql.setIfChanged("email", newUser.contacts.email, oldUser.contacts.email);
        sql.setIfChangedIdOpt("legal_entity", newUser.details.legalEntity, oldUser.details.legalEntity);
        sql.setIfChanged("name_lat", newUser.details.nameEn, oldUser.details.nameEn);
        sql.setIfChanged("name_in_genitive", newUser.details.nameInGenitive, oldUser.details.nameInGenitive);
        sql.setIfChanged("letter_of_attorney_number", newUser.details.letterOfAttorneyNumber, oldUser.details.letterOfAttorneyNumber);
        sql.setIfChangedLocalDate("letter_of_attorney_date", newUser.details.letterOfAttorneyDate, oldUser.details.letterOfAttorneyDate);
        sql.setIfChanged("position", newUser.details.position, oldUser.details.position);
        sql.setIfChanged("position_in_genitive", newUser.details.positionInGenitive, oldUser.details.positionInGenitive);
        sql.setIfChanged("code", newUser.details.code, oldUser.details.code);
        sql.setIfChanged("own_customers_only", newUser.settings.ownCustomersOnly, oldUser.settings.ownCustomersOnly);
        sql.setIfChanged("own_orders_only", newUser.settings.orderAccess.ownOrders, oldUser.settings.orderAccess.ownOrders);
        sql.setIfChanged("local_orders_only", newUser.settings.orderAccess.localOrders, oldUser.settings.orderAccess.localOrders);
        sql.setIfChanged("disallow_export", newUser.settings.disallowExport, oldUser.settings.disallowExport);
        sql.setIfChanged("block_access_to_reports", newUser.settings.blockAccessToReports, oldUser.settings.blockAccessToReports);
        sql.setIfChanged("pdf_only", newUser.settings.pdfOnly, oldUser.settings.pdfOnly);
        sql.updateWithId(oldUser.id);

        // Sets.difference gives the roles present on one side only. Example: old {A, B} and new
        // {B, C} inserts C, deletes A and leaves B's row untouched.
        Sets.SetView<Role> rolesToAdd = Sets.difference(newUser.roles, oldUser.roles);
        Sets.SetView<Role> rolesToRemove = Sets.difference(oldUser.roles, newUser.roles);
        insertRoles(rolesToAdd, newUser.id, conn);
        deleteRoles(rolesToRemove, newUser.id, conn);
    }
}
