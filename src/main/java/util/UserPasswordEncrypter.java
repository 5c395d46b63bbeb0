package util;

/**
 * Encrypts the user and proxy passwords kept in the database and config.properties with their own
 * fixed key; changing the key makes stored passwords undecryptable.
 */
public class UserPasswordEncrypter {
	private static final String USER_PASSWORD_ENCRYPTION_KEY = "tourfx.user-password.v1";

	public static String encrypt(String decrypted) throws StringEncrypter.EncryptionException {
		return PasswordEncrypter.encrypt(USER_PASSWORD_ENCRYPTION_KEY, decrypted);
	}

	public static String decrypt(String encrypted) throws StringEncrypter.EncryptionException {
		return PasswordEncrypter.decrypt(USER_PASSWORD_ENCRYPTION_KEY, encrypted);
	}
}
