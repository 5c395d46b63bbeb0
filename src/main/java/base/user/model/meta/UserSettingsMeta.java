/*
 * Describes the fields of UserSettings records through a single enum constant. Each Field reports
 * its storage type and, for the one reference field, its target object. The User field is the only
 * key, and builder() pairs this meta with UserSettings::build so generic code can construct
 * settings objects.
 */
package base.user.model.meta;

import base.user.model.UserSettings;

import common.base.model.FieldMeta;
import common.base.model.FieldType;
import common.base.model.ObjectBuilder;
import common.base.model.ObjectMeta;
import common.base.util.CollectionUtils;

import core.model.UserMeta;

import java.util.List;

public enum UserSettingsMeta implements ObjectMeta.Entity.Plain<UserSettings> {
    USER_SETTINGS;

    public enum Field implements FieldMeta {
        User, ManualKeyboardLayout, DontOpenDefaultForms, FontSize, AdvancedUser, DisablePhoneAutoFormat,
        ReleaseNotesSeen, OrderCatalogOrdering, UpcomingToursSpan, DisableAutoUpdate;

        @Override
        public FieldType type() {
            // Five fields get explicit types and the other five fall to the default, so a field
            // added to the enum becomes Boolean unless a case is added here.
            switch (this) {
            case User: return FieldType.Ref;
            case ReleaseNotesSeen: return FieldType.String;
            case FontSize: return FieldType.Byte;
            case OrderCatalogOrdering: return FieldType.Enum;
            case UpcomingToursSpan: return FieldType.Int;
            default: return FieldType.Boolean;
            }
        }
        @Override
        public ObjectMeta<?> refObject() {
            // User is the only reference field, so every other field goes to throwNotImplemented;
            // a new Ref-typed field needs its own case here.
            switch (this) {
            case User: return UserMeta.USER;
            default: return throwNotImplemented();
            }
        }
    }

    @Override
    public FieldMeta[] fields() {
        return Field.values();
    }

    @Override
    public List<FieldMeta> keyFields() {
        // The key is the User reference alone, so settings are identified per user.
        return CollectionUtils.list((FieldMeta) Field.User);
    }

    @Override
    public ObjectBuilder<UserSettings, UserSettingsMeta> builder() {
        return ObjectBuilder.of(USER_SETTINGS, UserSettings::build);
    }
}
