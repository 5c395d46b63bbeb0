/*
 * Static facade over the running application and the cached license: the service getters delegate
 * to AbstractApplication.getApplication(), the version helpers derive display strings from the
 * configuration version, and the mode checks combine the current database configuration, settings
 * and license features. The license lives in a volatile field that the application sets when it
 * loads the license and that isLicensed refreshes when the cached one is absent; the feature
 * checks build on isPro, notLicensed and the license's feature set.
 */
package core;

import access.AccessControl;

import auth.Auth;

import bl.BL;
import bl.Configuration;

import changelog.ChangelogManager;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import common.db.Conn;

import core.model.License;
import core.model.Role;
import core.model.TourfxFeature;
import core.model.User;
import core.utils.SystemEvents;

import db.DBConfigurations;

import files.FilesModule;

import forms.FormManager;

import java.util.List;

import org.jdesktop.application.Application;

public class AppCore {
    /**
     * Volatile so that a license set on one thread is seen by readers on the others; it starts as
     * NO_LICENSE.
     */
    private static volatile License LICENSE = License.NO_LICENSE;

    public static License license() {
        return LICENSE;
    }

    public static void setLicense(License license) {
        LICENSE = license;
    }

    public static ScheduledService scheduledService() {
        return app().getScheduledService();
    }

    public static AccessControl accessControl() {
        return app().getAccessControl();
    }

    public static ChangelogManager changelogManager() {
        return app().getChangelogManager();
    }

    public static FilesModule fileManager() {
        return app().getFileManager();
    }

    public static SystemEvents systemEvents() {
        return app().getSystemEvents();
    }

    public static String version() {
        // Returns null unless the running instance implements KernelApplication and its
        // configuration has been loaded.
        if (Application.getInstance() instanceof KernelApplication && conf() != null) {
            return conf().getVersion();
        }
        return null;
    }

    /**
     Версия, обрезанная до трёх частей; нулевая третья часть отбрасывается.
     */
    public static String releaseVersion() {
        List<String> parts = Splitter.on(".").splitToList(Strings.nullToEmpty(version()));
        if (parts.size() > 3) {
            List<String> trimmed = parts.subList(0, 3);
            if ("0".equals(trimmed.get(2))) {
                trimmed = trimmed.subList(0, 2);
            }
            return Joiner.on(".").join(trimmed);
        }
        // Versions with three parts or fewer are returned unchanged, including null, because a
        // null version splits into a single empty part.
        return version();
    }

    /**
     Версия для пользователей, без ведущего "0.": [0.3.2.0-r3] -> [3.2.0-r3]
     */
    public static String marketingVersion() {
        return chompFirstZero(version());
    }

    public static String chompFirstZero(String version) {
        // A null version becomes an empty string, so marketingVersion never returns null.
        if (version == null) {
            return "";
        }
        if (version.startsWith("0.")) {
            return version.substring(2);
        }
        return version;
    }

    public static Auth auth() {
        return app().getAuth();
    }

    public static OldConf conf() {
        return app().getConf();
    }

    /**
     <ul>
     <li>local() == true -> Локальная база</li>
     <li>local() == false -> Сервер</li>
     </ul>
     */
    public static boolean local() {
        return DBConfigurations.getCurrent().isEmbedded();
    }

    /**
     Многопользовательский режим: сервер либо локальная база с включённой настройкой multi_user и функцией LocalMultiUser.
     */
    public static boolean multiUser() {
        // && binds tighter than ||, so a server database is always multi-user, while a local one
        // needs both the multi_user setting and the LocalMultiUser feature.
        return (!local() || Configuration.self().getBoolean("multi_user") && features(TourfxFeature.LocalMultiUser));
    }

    public static boolean singleUser() {
        return !multiUser();
    }

    public static boolean lanbevio() {
        return conf().containsModule("lanbevio");
    }

    public static boolean shutdown() {
        // Returns whatever closeAll reports, so a false result means the main form did not close
        // everything.
        return FormManager.self().getMainForm().closeAll();
    }

    public static void run() {
        AppCore.app().run();
    }

    public static AbstractApplication app() {
        return AbstractApplication.getApplication();
    }

    public static int currentUserId() {
        return BL.self().getUserId();
    }

    public static User currentUser() {
        return BL.self().user();
    }

    public static int userId() {
        return currentUserId();
    }

    public static User user() {
        return currentUser();
    }

    public static Role userMainRole() {
        return currentUser().mainRole;
    }

    /**
     Вызывает {@link #isLicensed()}
     */
    public static boolean features(TourfxFeature feature) {
        // Read as (not Camp and (Pro or unlicensed)) or the license has the feature: Camp needs an
        // explicit grant, and any other feature is on under Pro or without a license; notLicensed
        // may open a connection to load the license.
        return feature != TourfxFeature.Camp && (AppCore.isPro() || AppCore.notLicensed()) || AppCore.license().hasFeature(feature);
    }

    public static boolean featuresInvoice() {
        return AppCore.features(TourfxFeature.Invoice);
    }

    public static boolean featuresCamp() {
        return AppCore.features(TourfxFeature.Camp);
    }

    public static boolean featuresSms() {
        return AppCore.features(TourfxFeature.Sms);
    }

    /**
     Интересует только Pro. {@link #features(TourfxFeature)} - общий случай.
     */
    public static boolean isPro() {
        return AppCore.license().isValidPro();
    }

    public static boolean isMac() {
        return AppCore.license().isValidMac();
    }

    public static boolean isMacOrProTrial() {
        // True for a valid Mac license, an explicit UseOnMac grant, or a valid Pro license that is
        // a trial.
        return AppCore.isMac() || AppCore.isGranted(TourfxFeature.UseOnMac) || AppCore.license().isValidPro() && AppCore.license().trial;
    }

    public static boolean hasPaidLicense() {
        return AppCore.license().isValidPaid();
    }

    /**
     Не интересует тип лицензии. {@link #isLicensed()} - общий случай.
     */
    public static boolean notLicensed() {
        return !AppCore.isLicensed();
    }

    /**
     {@link #notLicensed()}
     */
    public static boolean isProOrTrial() {
        return AppCore.isPro() || AppCore.notLicensed();
    }

    /**
     {@link #notLicensed()}
     */
    public static boolean isLicensed() {
        // While the cached license is absent, every call opens a connection, reloads the license
        // and caches the result.
        boolean present = AppCore.license().isPresent();
        if (!present) {
            try (Conn conn = Conn.create()) {
                License license = Licensing.load(conn);
                AppCore.setLicense(license);
                present = license.isPresent();
            }
        }
        return present;
    }

    public static boolean isFree() {
        // Free means licensed but without a valid paid license; notFreeLicense below is its exact
        // negation.
        return !hasPaidLicense() && isLicensed();
    }

    public static boolean isGranted(TourfxFeature feature) {
        return AppCore.license().hasFeature(feature);
    }

    public static boolean notFreeLicense() {
        return hasPaidLicense() || !isLicensed();
    }
}
