/*
 * decryptAES256ECB always throws UnsupportedOperationException, whatever key and data it gets.
 */
package jp.ixdaro.Yggdrasil;

/**
 * The game's decryption of hidden settings is not part of this build: it decodes nothing,
 * so SentryHelper leaves its DSN null.
 */
public class CryptoHelper {

	public static String decryptAES256ECB(byte[] key, byte[] data) {
		throw new UnsupportedOperationException("decryption is not part of this build");
	}
}
