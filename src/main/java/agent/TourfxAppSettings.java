/*
 * The application's kinds of settings; UserSettings is its only constant.
 */
package agent;

import common.app.model.AppSettingsType;

public enum TourfxAppSettings implements AppSettingsType {

    UserSettings,

}
