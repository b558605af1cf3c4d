package se.dradedex.util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password based encryption (PBE with MD5 and DES) of byte arrays, as the album manifest uses it
 * on the server. The same password decrypts what it encrypted.
 */
public class DesEncrypter {

    private static final String ALGORITHM = "PBEWithMD5AndDES";
    private static final byte[] SALT = { (byte) 0xA9, (byte) 0x9B, (byte) 0xC8, (byte) 0x32, (byte) 0x56, (byte) 0x35, (byte) 0xE3, (byte) 0x03 };
    private static final int ITERATIONS = 19;

    private final Cipher ecipher, dcipher;

    public DesEncrypter(String password) {
        try {
            SecretKey key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec((password != null ? password : "").toCharArray(), SALT, ITERATIONS));
            PBEParameterSpec params = new PBEParameterSpec(SALT, ITERATIONS);
            ecipher = Cipher.getInstance(ALGORITHM);
            ecipher.init(Cipher.ENCRYPT_MODE, key, params);
            dcipher = Cipher.getInstance(ALGORITHM);
            dcipher.init(Cipher.DECRYPT_MODE, key, params);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public synchronized byte[] encrypt(byte[] bytes) {
        try {
            return ecipher.doFinal(bytes);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The decrypted bytes, or null when they cannot be decrypted (e.g. a wrong password). */
    public synchronized byte[] decrypt(byte[] bytes) {
        try {
            return dcipher.doFinal(bytes);
        } catch (GeneralSecurityException ex) {
            return null;
        }
    }
}
