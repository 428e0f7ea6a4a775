/*
 * Computes a file's MD5 by streaming it through MessageDigest in 4096-byte chunks and rendering
 * the digest as lowercase hex.
 */
package com.telravo.library;

import java.io.FileInputStream;
import java.security.MessageDigest;

public class Md5Util {

    /**
     * @return the file's MD5 as 32 hex digits, or an empty string when the file can't be read
     */
    public static String calculateFileMd5(String path) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            FileInputStream inputStream = new FileInputStream(path);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            inputStream.close();
            StringBuilder md5 = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking gives the unsigned value, so byte -1 becomes "ff" and byte 10 becomes
                // "0a", always two digits.
                md5.append(String.format("%02x", b & 0xff));
            }
            return md5.toString();
        } catch (Exception e) {
            Logger.log(e);
            // Any failure, a missing file included, yields "" rather than an exception.
            return "";
        }
    }
}
