package mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import util.StringEncrypter;

/** A stored password reads back as it was written; a value it did not write is refused. */
class MailPasswordEncrypterTest {

	@Test
	void storedPasswordReadsBackAndForeignValuesAreRefused() throws Exception {
		String stored = MailPasswordEncrypter.encrypt("пароль-123");
		assertNotEquals("пароль-123", stored);
		assertEquals("пароль-123", MailPasswordEncrypter.decrypt(stored));
		assertThrows(StringEncrypter.EncryptionException.class, () -> MailPasswordEncrypter.decrypt("пароль-123"));
	}
}
