/*
 * Reports a feature as available only when its name is exactly "files".
 */
package auth;

import com.google.common.collect.Sets;

import java.util.Set;

public class Auth {
	private final Set<String> features = Sets.newHashSet();
	
	public boolean hasFeature(String feature) {
		return "files".equals(feature);
	}

}
