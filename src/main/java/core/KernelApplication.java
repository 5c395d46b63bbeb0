/*
 * Contract for the running application: start it, show its windows, hand out shared services such
 * as configuration, settings, access control, files and scheduling, refresh configurations and
 * supply cached lists.
 */
package core;

import access.AccessControl;

import bl.Configuration;
import bl.UserSettings;

import changelog.ChangelogManager;

import common.db.Conn;

import core.utils.SystemEvents;

import files.FilesModule;

public interface KernelApplication {

  void run();

  void showApp(Conn c);

  void showMainForm(Conn c);

  ChangelogManager getChangelogManager();

  Configuration getConfiguration();

  FilesModule getFileManager();

  UserSettings getUserSettings();

  SystemEvents getSystemEvents();

  AccessControl getAccessControl();

  OldConf getConf();

  ScheduledService getScheduledService();

  void updateConfigurations(Conn c);

  CachedListProvider getCachedListProvider();
}
