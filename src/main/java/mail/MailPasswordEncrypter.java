/*
 * Encrypts and decrypts mail account passwords through PasswordEncrypter with a single fixed key,
 * so a stored password can only be read back through decrypt here.
 */
package mail;

import util.PasswordEncrypter;
import util.StringEncrypter;

public class MailPasswordEncrypter {
    private static final String MAIL_PASSWORD_ENCRYPTION_KEY = new String("MAIL_PASSWORD_ENCRYPTION_KEY_PLACEHOLDER");

    public static String encrypt(String decrypted) throws StringEncrypter.EncryptionException {

        return PasswordEncrypter.encrypt(MAIL_PASSWORD_ENCRYPTION_KEY, decrypted);
    }

    public static String decrypt(String encrypted) throws StringEncrypter.EncryptionException {
        return PasswordEncrypter.decrypt(MAIL_PASSWORD_ENCRYPTION_KEY, encrypted);
    }
}
