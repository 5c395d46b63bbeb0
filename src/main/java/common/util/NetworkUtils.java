package common.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Name and address of this computer, read once; both are "" when the local host cannot be
 * resolved.
 */
public final class NetworkUtils {

  public static final String HOSTNAME;
  public static final String IP;

  static {
    String hostname = "";
    String ip = "";
    try {
      InetAddress localHost = InetAddress.getLocalHost();
      hostname = localHost.getHostName();
      ip = localHost.getHostAddress();
    } catch (UnknownHostException e) {
      e.printStackTrace();
    }
    HOSTNAME = hostname;
    IP = ip;
  }

  private NetworkUtils() {
  }
}
