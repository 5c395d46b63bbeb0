package common.web;

import com.google.common.base.Strings;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Applies the user's proxy settings to the whole JVM through the standard proxy system properties
 * and the default Authenticator, so URL connections and WebClient go through the proxy.
 */
public final class ProxyManager {

	private static final String[] SCHEMES = {"http", "https"};

	private ProxyManager() {
	}

	/**
	 * With useProxy false or an empty address, any proxy set before is removed. User and password
	 * are sent only to the proxy, never to the servers behind it.
	 */
	public static synchronized void update(boolean useProxy, String address, Integer port, String user, String password) {
		boolean enabled = useProxy && !Strings.isNullOrEmpty(address);
		boolean withAuth = enabled && !Strings.isNullOrEmpty(user);
		for (String scheme : SCHEMES) {
			set(scheme + ".proxyHost", enabled ? address.trim() : null);
			set(scheme + ".proxyPort", enabled ? String.valueOf(port) : null);
			set(scheme + ".proxyUser", withAuth ? user : null);
			set(scheme + ".proxyPassword", withAuth ? Strings.nullToEmpty(password) : null);
		}
		if (withAuth) {
			// The JDK refuses Basic proxy authentication for HTTPS tunnels unless this is cleared.
			System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
			char[] secret = Strings.nullToEmpty(password).toCharArray();
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(user, secret) : null;
				}
			});
		} else {
			Authenticator.setDefault(null);
		}
	}

	private static void set(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}
}
