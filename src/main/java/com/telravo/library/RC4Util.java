package com.telravo.library;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC4, the cipher of update.cfg, under the one key that the library holds for it.
 */
public class RC4Util {

    private static final byte[] KEY = "telravo-p2p-update.cfg".getBytes();

    public static byte[] encrypt(byte[] data) throws GeneralSecurityException {
        return rc4(data);
    }

    public static byte[] decrypt(byte[] data) throws GeneralSecurityException {
        return rc4(data);
    }

    private static byte[] rc4(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RC4");
        // RC4 XORs a keystream, so running it again under the same key undoes it. That is why both
        // methods use ENCRYPT_MODE.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "RC4"));
        return cipher.doFinal(data);
    }
}
