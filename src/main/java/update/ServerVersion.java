/*
 * Holds one update-server entry: a version string, a numeric id and an executable flag, all fixed
 * in the constructor.
 */
package update;

/**
 * Версия на сервере обновлений
 */
public final class ServerVersion {
   public final String version;
   public final int id;
   public final boolean executable;

   public ServerVersion(String version, int id, boolean executable) {
      this.version = version;
      this.id = id;
      this.executable = executable;
   }
}
