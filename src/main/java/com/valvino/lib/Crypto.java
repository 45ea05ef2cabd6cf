/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, producing and accepting
 * Base64 text, and also reads device identifiers. Encrypt and Decrypt take their key from the
 * caller's string and store its bytes in the shared static iKey. EncryptKey and DecryptKey instead
 * key from the padded serial given by getDeviceId, and fall back to iKey only when that serial is
 * empty, so their key then depends on the most recent Encrypt or Decrypt call. All four cipher
 * methods use vKey as the IV, so a pair round-trips when both sides resolve to the same key bytes.
 */
package com.valvino.lib;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Crypto {

	/**
	 * Used as the CBC IV by all four cipher methods, so encryption and decryption must both use it
	 * for a round trip.
	 */
	private static byte[] vKey = { 0x33, 0x63, 0x37, 0x62, (byte) 0xA1,
			(byte) 0xA7, (byte) 0xA4, (byte) 0xBF };
	/**
	 * Key bytes shared by the static cipher methods: Encrypt and Decrypt overwrite it on every
	 * call, and EncryptKey or DecryptKey read it only when the serial is empty.
	 */
	public static byte[] iKey = { 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00 };
	/**
	 * Set once, to the key argument of the first Encrypt or Decrypt call made while it is null,
	 * and it stays null if that argument was null.
	 */
	public static String ENCKEY;

	@TargetApi(android.os.Build.VERSION_CODES.KITKAT)
	private void copyKey(String theKey) {

		if (theKey.equals("")) {
			if (!ENCKEY.equals(""))
				theKey = ENCKEY;
		}

		if (!theKey.equals("")) {
			try {
				iKey = theKey.getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
		}
	}

	@TargetApi(android.os.Build.VERSION_CODES.KITKAT)
	public static String Encrypt(String text, String key) throws Exception {
		if (ENCKEY == null)
			ENCKEY = key;

		// A null or empty key resets iKey to the fixed eight-byte default instead of keeping
		// whatever an earlier call left there.
		if (key == null || key.equals("")) {
			iKey = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00 };
		} else {
			if (key.equals("")) {
				if (ENCKEY.equals(""))
					iKey = iKey;
				else
					iKey = ENCKEY.getBytes("UTF-8");

			} else
				iKey = key.getBytes("UTF-8");
		}

		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		DESKeySpec dks = new DESKeySpec(iKey);
		SecretKeyFactory KeyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey key1 = KeyFactory.generateSecret(dks);
		IvParameterSpec iv = new IvParameterSpec(vKey);
		cipher.init(Cipher.ENCRYPT_MODE, key1, iv);
		// The plaintext is encoded with the platform default charset, and Base64.DEFAULT wraps
		// lines and ends with a newline, which Decrypt's decode with the same flag accepts.
		byte[] encrypted = cipher.doFinal(text.getBytes());
		String code = new String(Base64.encode(encrypted, Base64.DEFAULT));
		return code;
	}

	@TargetApi(android.os.Build.VERSION_CODES.KITKAT)
	public static String Decrypt(String code, String key) throws Exception {
		if (ENCKEY == null)
			ENCKEY = key;

		if (key == null || key.equals("")) {
			iKey = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00 };
		} else {
			if (key.equals("")) {
				if (ENCKEY.equals(""))
					iKey = iKey;
				else
					iKey = ENCKEY.getBytes("UTF-8");

			} else
				iKey = key.getBytes("UTF-8");
		}
		byte[] encrypted = Base64.decode(code.getBytes(), Base64.DEFAULT);
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		DESKeySpec dks = new DESKeySpec(iKey);
		SecretKeyFactory KeyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey key1 = KeyFactory.generateSecret(dks);
		IvParameterSpec iv = new IvParameterSpec(vKey);
		cipher.init(Cipher.DECRYPT_MODE, key1, iv);
		byte[] decrypted = cipher.doFinal(encrypted);
		return new String(decrypted);
	}

	@TargetApi(android.os.Build.VERSION_CODES.KITKAT)
	public static String EncryptKey(String key1) throws Exception {
		String key = getDeviceId();
		byte[] iKey;
		if (!key.equals(""))
			iKey = key.getBytes("UTF-8");
		else
			iKey = Crypto.iKey;

		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		DESKeySpec dks = new DESKeySpec(iKey);
		SecretKeyFactory KeyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey key1k = KeyFactory.generateSecret(dks);
		IvParameterSpec iv = new IvParameterSpec(vKey);
		cipher.init(Cipher.ENCRYPT_MODE, key1k, iv);
		byte[] encrypted = cipher.doFinal(key1.getBytes());
		String code = new String(Base64.encode(encrypted, Base64.DEFAULT));
		return code;
	}

	@TargetApi(android.os.Build.VERSION_CODES.KITKAT)
	public static String DecryptKey(String code) throws Exception {
		String key = getDeviceId();
		byte[] iKey;
		if (!key.equals(""))
			iKey = key.getBytes("UTF-8");
		else
			iKey = Crypto.iKey;

		byte[] encrypted = Base64.decode(code.getBytes(), Base64.DEFAULT);
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		DESKeySpec dks = new DESKeySpec(iKey);
		SecretKeyFactory KeyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey key1 = KeyFactory.generateSecret(dks);
		IvParameterSpec iv = new IvParameterSpec(vKey);
		cipher.init(Cipher.DECRYPT_MODE, key1, iv);
		byte[] decrypted = cipher.doFinal(encrypted);
		return new String(decrypted);
	}

	// Serial trimmed or padded to the 8 characters a DES key needs
	public static String getDeviceId() {
		String str = android.os.Build.SERIAL.toUpperCase();

		if (str == null) {
			str = "";
		} else if (str.equals("")) {
			str = "";
		} else if (str.length() > 8) {
			return str.substring(0, 8);
		} else if (str.length() < 8) {
			int num = 8;
			while (str.length() < 8) {
				str += Integer.toString(num);
				num--;
			}
		}

		return str;
	}

	/**
	 * A null from getString throws on toUpperCase and is caught, so null, empty and failing
	 * lookups all return the same fixed fallback string.
	 */
	public static String getDeviceESN(Context context) {
		String androidId = "AF00E07000FFC98734878CA94B";
		try {
			androidId = android.provider.Settings.Secure.getString(
					context.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID).toUpperCase();
			if ((androidId == null) || androidId.equals("")) {
				androidId = "AF00E07000FFC98734878CA94B";
			}
		} catch (Exception ex) {
			androidId = "AF00E07000FFC98734878CA94B";
		}

		return androidId;
	}

	/**
	 * Parses two hex digits per byte, high nibble first, so "1F" gives (1<<4)+15 = 31, and input
	 * of odd length throws on its last pair.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}
}
