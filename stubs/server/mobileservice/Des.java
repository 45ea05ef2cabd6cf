// Part of the stand-in SOAP server: the app's token cipher (DES/CBC/PKCS5Padding, the app's IV, the
// key's first 8 UTF-8 bytes, or 8 zero bytes for an empty key), base64 on the wire.
package mobileservice;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

final class Des {
    private static final byte[] IV = {0x7C, 0x2F, 0x16, 0x1B, (byte) 0x99, (byte) 0x82, (byte) 0xF1, (byte) 0xF2};

    static String encrypt(String text, String key) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String decrypt(String code, String key) throws Exception {
        byte[] data = Base64.getMimeDecoder().decode(code.trim());
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(data), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] k = key == null || key.isEmpty() ? new byte[8] : key.getBytes(StandardCharsets.UTF_8);
        Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
        c.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(k)), new IvParameterSpec(IV));
        return c;
    }
}
