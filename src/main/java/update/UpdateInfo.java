/*
 * Holds a version string and base URL, both fixed once constructed.
 */
package update;

public final class UpdateInfo {
   public final String version;
   public final String baseUrl;

   public UpdateInfo(String version, String baseUrl) {
      this.version = version;
      this.baseUrl = baseUrl;
   }
}
