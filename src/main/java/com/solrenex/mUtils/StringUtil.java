package com.solrenex.mUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Static string checks and the password hash. isEmpty returns a boxed Boolean that is never null.
 */
public class StringUtil {

    // True for null, empty or whitespace-only strings.
    public static Boolean isEmpty(String str) {
        if(str == null)
            return true;
        else if (str.trim().isEmpty() || str.length() <= 0) {
            return true;
        } else {
            return false;
        }
    }

    // Lower-case hex SHA-256 of the UTF-8 text. The password is kept only as sha256(ContactID + password).
    public static String sha256(String str) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
