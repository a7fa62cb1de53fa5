/*
 * Produces a lowercase hex SHA-1 digest of a string, 40 characters for the 20-byte digest.
 */
package com.lorlavia.app.utils;

import java.security.MessageDigest;

public class Sha1Hasher {
    public static String sha1Hex(String _source) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(_source.getBytes("utf-8"), 0, _source.length());
            return toHex(sha.digest());
        } catch(Exception e) {
            e.printStackTrace();
        }
        return "error";
    }

    private static String toHex(byte[] _bytes) {
        StringBuilder hex = new StringBuilder();
        for(byte v: _bytes) {
            int c;
            for(int i = 0; i < 2; ++i) {
                // High nibble first, then low; the mask drops sign extension, so byte 0xA3 gives
                // 'a' then '3'.
                c = (v >>> (4 * (1 - i))) & 0xf;
                if(c >= 0 && c <= 9) {
                    c += '0';
                }
                else {
                    c = c - 10 + 'a';
                }
                hex.append((char)c);
            }
        }
        return hex.toString();
    }

    public static String sealKey = "SEAL_KEY_PLACEHOLDER";
    public static String signKey = "SIGN_KEY_PLACEHOLDER";
}
