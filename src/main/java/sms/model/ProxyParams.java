package sms.model;

/**
 * HTTP proxy through which a gateway client may connect; user and password may be empty.
 */
public class ProxyParams {

  public final String host;
  public final int port;
  public final String user;
  public final String password;

  public ProxyParams(String host, int port, String user, String password) {
    this.host = host;
    this.port = port;
    this.user = user;
    this.password = password;
  }

}
