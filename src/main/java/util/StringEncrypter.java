package util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of the credentials the program stores (passwords, API keys): AES-256/GCM
 * with a key derived by SHA-256 from a key phrase, a random 12-byte IV per value, and the result
 * as Base64 of IV followed by the ciphertext. GCM authenticates the data, so a value that was not
 * produced with the same phrase fails to decrypt with an EncryptionException.
 */
public class StringEncrypter {

	public static class EncryptionException extends Exception {
		public EncryptionException(Throwable cause) {
			super(cause);
		}
	}

	private static final String DEFAULT_KEY_PHRASE = "tourfx.stored-credentials.v1";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom random = new SecureRandom();

	private final SecretKeySpec key;

	public StringEncrypter() {
		this(DEFAULT_KEY_PHRASE);
	}

	public StringEncrypter(String keyPhrase) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyPhrase.getBytes(StandardCharsets.UTF_8));
			key = new SecretKeySpec(digest, "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public String encrypt(String text) throws EncryptionException {
		if (text == null || text.isEmpty()) {
			return "";
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length)
					.put(iv).put(encrypted).array());
		} catch (GeneralSecurityException e) {
			throw new EncryptionException(e);
		}
	}

	public String decrypt(String encrypted) throws EncryptionException {
		if (encrypted == null || encrypted.isEmpty()) {
			return "";
		}
		try {
			byte[] data = Base64.getDecoder().decode(encrypted.trim());
			if (data.length <= IV_LENGTH) {
				throw new EncryptionException(new IllegalArgumentException("Value too short to be encrypted"));
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new EncryptionException(e);
		}
	}
}
