/*
 * Encrypts and decrypts with AES, either raw bytes or strings carried as Base64 text, through two
 * Cipher objects built once when the class loads from the same key spec. The string methods wrap
 * the byte methods' doFinal call with UTF-8 conversion and Base64, so decrypt undoes encrypt.
 */
package com.hk.quaralia.android.games.ludo.util;

import java.io.UnsupportedEncodingException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides static methods for encrypting and
 * decrypting using the AES/Rijndael algorithm
 * 
 */
public final class AesCipher {
	// placeholder key
	private static final byte[] KEY = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private static Cipher encryptCipher;
	private static Cipher decryptCipher;
	
	static {
		try { 
			SecretKeySpec keySpec = new SecretKeySpec(KEY, "AES"); 
			encryptCipher = Cipher.getInstance("AES"); 
			encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec); 
			decryptCipher = Cipher.getInstance("AES"); 
			decryptCipher.init(Cipher.DECRYPT_MODE, keySpec); 
		} catch (Exception e) { 
			// If setup fails the error is only printed, so the ciphers stay null and every later
			// call throws NullPointerException.
			e.printStackTrace(); 
		} 
	}
	
	public static String encrypt(String plainText) 
		throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
		// The order is UTF-8 bytes, then encryption, then Base64 text; decrypt reverses these
		// steps.
		return Base64.encode(encryptCipher.doFinal(plainText.getBytes("UTF-8")));
	}

	public static String decrypt(String encryptedText)
		throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
		byte[] encryptedBytes = Base64.decode(encryptedText);
		return new String(decryptCipher.doFinal(encryptedBytes), "UTF-8");
	}
		
	public static byte[] encryptBytes(byte[] plainText) 
		throws BadPaddingException, IllegalBlockSizeException {
		return encryptCipher.doFinal(plainText);
	}

	public static byte[] decryptBytes(byte[] encryptedText) 
		throws BadPaddingException, IllegalBlockSizeException {
		return decryptCipher.doFinal(encryptedText);
	}

}
