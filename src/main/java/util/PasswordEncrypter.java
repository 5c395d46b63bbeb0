package util;

/**
 * Encrypts stored passwords with a key phrase chosen by the caller (see StringEncrypter), so each
 * kind of password can have its own key.
 */
public class PasswordEncrypter {

	public static String encrypt(String key, String text) throws StringEncrypter.EncryptionException {
		return new StringEncrypter(key).encrypt(text);
	}

	public static String decrypt(String key, String encrypted) throws StringEncrypter.EncryptionException {
		return new StringEncrypter(key).decrypt(encrypted);
	}
}
