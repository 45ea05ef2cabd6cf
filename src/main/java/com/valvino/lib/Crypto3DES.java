/*
 * Encrypts and decrypts strings with Triple DES, keying both directions from a SHA-1 digest of the
 * caller's passphrase and carrying ciphertext as Base64 text. Decrypt reverses Encrypt step by
 * step, so both must keep the same key derivation, transformation name and UTF-8 handling to
 * round-trip.
 */
package com.valvino.lib;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Crypto3DES {
	
		
	  public static String Encrypt(String message,String secureKey) throws Exception {
		  MessageDigest md = MessageDigest.getInstance("SHA-1");  
			byte[] digestOfPassword = md.digest(secureKey.getBytes("utf-8"));
			// SHA-1 gives 20 bytes, and copyOf pads them with four zero bytes to the 24 bytes a
			// DESede key takes.
			byte[] keyBytes = Arrays.copyOf(digestOfPassword, 24);
			SecretKey key = new SecretKeySpec(keyBytes, "DESede");
			
		    // The bare name "DESede" takes the provider's default mode and padding with no IV
		    // passed, so Decrypt must request the same name.
		    Cipher cipher = Cipher.getInstance("DESede"); 
		    cipher.init(Cipher.ENCRYPT_MODE, key);
		    byte[] plainTextBytes = message.getBytes("utf-8");
		    byte[] Sbase64 =Base64.encode(cipher.doFinal(plainTextBytes), Base64.DEFAULT);
		   
		    return new  String(Sbase64);
		  }
	  
	  public static String Decrypt(String message,String secureKey) throws Exception {
		    byte[] Ebase64 = message.getBytes("utf-8");
		    byte[] message_Byte =Base64.decode(Ebase64, Base64.DEFAULT);

		    MessageDigest md = MessageDigest.getInstance("SHA-1");
		    byte[] digestOfPassword = md.digest(secureKey.getBytes("utf-8"));
		    byte[] keyBytes = Arrays.copyOf(digestOfPassword, 24);
		    
		    SecretKey key = new SecretKeySpec(keyBytes, "DESede");
		    Cipher cipher = Cipher.getInstance("DESede");
		    cipher.init(Cipher.DECRYPT_MODE, key);
		    byte[] plainText = cipher.doFinal(message_Byte);

		    return new String(plainText,"UTF-8");
		  }

	}
