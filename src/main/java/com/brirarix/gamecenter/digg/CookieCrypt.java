/*
 * Encrypts and decrypts strings with DES in ECB mode with PKCS5 padding. The key is built once
 * from the UTF-8 bytes of the password, and ciphertext travels as Base64 without line breaks.
 */
package com.brirarix.gamecenter.digg;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 推广协议的加解密: DES, 密钥为密码, 密文为Base64
 */
public class CookieCrypt {

	private final SecretKey key;

	public CookieCrypt(String pwd) throws GeneralSecurityException {
		// DESKeySpec uses the first 8 bytes of the password and throws InvalidKeyException if
		// there are fewer, so a short password fails here rather than at encryption.
		key = SecretKeyFactory.getInstance("DES").generateSecret(
				new DESKeySpec(pwd.getBytes(StandardCharsets.UTF_8)));
	}

	public String encrypt(String text) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
	}

	public String decrypt(String text) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		// Base64.DEFAULT also accepts wrapped input; with a wrong key, doFinal usually throws
		// BadPaddingException.
		return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8);
	}
}
