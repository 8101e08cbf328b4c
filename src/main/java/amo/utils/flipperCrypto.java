package amo.utils;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a string with a key string: AES-GCM under the SHA-256 of the key, output Base64 of
 * iv + ciphertext + tag. A wrong key or foreign input fails the tag check and throws.
 */
public class flipperCrypto {
    private static final int IV = 12;

    public static String encrypt(String plain, String key) throws Exception {
        byte[] iv = new byte[IV];
        // A fresh random 12-byte IV per call, since GCM must never reuse an IV under the same key.
        new SecureRandom().nextBytes(iv);
        byte[] ct = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes("UTF-8"));
        // copyOf pads with zeros to the full length, then the ciphertext fills from byte 12: a
        // 5-byte plaintext gives 12 + 5 + 16 = 33 bytes.
        byte[] out = Arrays.copyOf(iv, IV + ct.length);
        System.arraycopy(ct, 0, out, IV, ct.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String data, String key) throws Exception {
        byte[] in = Base64.decode(data, Base64.DEFAULT);
        // Anything shorter than the IV plus the 16-byte tag cannot be valid.
        if (in.length < IV + 16) throw new GeneralSecurityException("too short");
        return new String(cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, IV)).doFinal(in, IV, in.length - IV), "UTF-8");
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        byte[] k = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, iv));
        return c;
    }
}
