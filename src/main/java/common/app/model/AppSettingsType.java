/*
 * Empty interface that declares no methods and only tags implementing types.
 */
package common.app.model;

public interface AppSettingsType {
}
