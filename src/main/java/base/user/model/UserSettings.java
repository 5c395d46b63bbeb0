/*
 * Holds one user's immutable preferences as an entity whose fields are read and written through
 * UserSettingsMeta. build creates an instance from an ObjectBuilder, getValue reads each field
 * back by its meta field, and empty supplies defaults for a user with no stored record. The
 * constructor's parameter order must stay in step with both build and empty, since they pass
 * arguments by position.
 */
package base.user.model;

import base.user.model.meta.UserSettingsMeta;

import common.base.Guid;
import common.base.model.Entity;
import common.base.model.ObjectBuilder;
import common.swing.util.Swing;

import core.UserSettingsCompat;
import core.model.UserBase;

import order.model.OrderCatalogOrdering;

public class UserSettings extends Entity.Plain<UserSettingsMeta, UserSettingsMeta.Field> implements UserSettingsCompat {
    public final UserBase user;
    public final boolean manualKeyboardLayout;
    public final boolean dontOpenDefaultForms;
    /**
     * Stored raw; 0 means no size was chosen, and fontSize() replaces it with the Swing default.
     */
    private final int fontSize;
    public final boolean advancedUser;
    public final boolean disablePhoneAutoFormat;
    public final String releaseNotesSeen;
    public final OrderCatalogOrdering orderCatalogOrdering;
    public final int upcomingToursSpan;
    public final boolean disableAutoUpdate;

    public UserSettings(int id, Guid guid, UserBase user, boolean manualKeyboardLayout, boolean dontOpenDefaultForms,
                        int fontSize, boolean advancedUser, boolean disablePhoneAutoFormat, String releaseNotesSeen,
                        OrderCatalogOrdering orderCatalogOrdering, int upcomingToursSpan, boolean disableAutoUpdate) {
        super(id, guid);
        this.user = user;
        this.manualKeyboardLayout = manualKeyboardLayout;
        this.dontOpenDefaultForms = dontOpenDefaultForms;
        this.fontSize = fontSize;
        this.advancedUser = advancedUser;
        this.disablePhoneAutoFormat = disablePhoneAutoFormat;
        this.releaseNotesSeen = releaseNotesSeen;
        this.orderCatalogOrdering = orderCatalogOrdering;
        this.upcomingToursSpan = upcomingToursSpan;
        this.disableAutoUpdate = disableAutoUpdate;
    }

    /**
     * Defaults for a user without saved settings: id 0, a fresh Guid, all flags off, font size 0
     * so fontSize() falls back to the Swing default, an empty release-notes marker, tours ordered
     * by start and an upcoming-tours span of 2.
     */
    public static UserSettings empty(UserBase user) {
        return new UserSettings(
                0, Guid.gen(), user,
                false, false, 0, false, false, "", OrderCatalogOrdering.ByTourStart, 2, false);
    }

    @Override
    public Object getValue(UserSettingsMeta.Field field) {
        // Returns the stored fontSize, including 0, rather than the fallback from fontSize(). Any
        // field without a case goes to throwNotImplemented.
        switch (field) {
            case User: return user;
            case ManualKeyboardLayout: return manualKeyboardLayout;
            case DontOpenDefaultForms: return dontOpenDefaultForms;
            case FontSize: return fontSize;
            case AdvancedUser: return advancedUser;
            case DisablePhoneAutoFormat: return disablePhoneAutoFormat;
            case ReleaseNotesSeen: return releaseNotesSeen;
            case OrderCatalogOrdering: return orderCatalogOrdering;
            case UpcomingToursSpan: return upcomingToursSpan;
            case DisableAutoUpdate: return disableAutoUpdate;
            default: return throwNotImplemented(field);
        }
    }

    @Override
    public UserSettingsMeta meta() {
        return UserSettingsMeta.USER_SETTINGS;
    }

    /**
     * Reads fields in constructor order. When getEnumOpt yields no ordering, ByTourStart is used,
     * the same default that empty sets.
     */
    public static UserSettings build(ObjectBuilder<UserSettings, UserSettingsMeta> builder) {
        return new UserSettings(
                builder.getId(), builder.getGuid(),
                builder.getRefObject(UserSettingsMeta.Field.User),
                builder.getBoolean(UserSettingsMeta.Field.ManualKeyboardLayout),
                builder.getBoolean(UserSettingsMeta.Field.DontOpenDefaultForms),
                builder.getInt(UserSettingsMeta.Field.FontSize),
                builder.getBoolean(UserSettingsMeta.Field.AdvancedUser),
                builder.getBoolean(UserSettingsMeta.Field.DisablePhoneAutoFormat),
                builder.getString(UserSettingsMeta.Field.ReleaseNotesSeen),
                builder.getEnumOpt(UserSettingsMeta.Field.OrderCatalogOrdering, OrderCatalogOrdering::findByName).orElse(OrderCatalogOrdering.ByTourStart),
                builder.getInt(UserSettingsMeta.Field.UpcomingToursSpan),
                builder.getBoolean(UserSettingsMeta.Field.DisableAutoUpdate)
        );
    }

    /**
     * Example: a stored 0 returns Swing.defaultFontSize(), while a stored 14 returns 14.
     */
    public int fontSize() {
        return fontSize == 0 ? Swing.defaultFontSize() : fontSize;
    }

    @Override
    public boolean isAdvancedUser() {
        return advancedUser;
    }

    @Override
    public boolean isManualKeyboardLayout() {
        return manualKeyboardLayout;
    }

    @Override
    public boolean isDisableAutoUpdate() {
        return disableAutoUpdate;
    }
}
