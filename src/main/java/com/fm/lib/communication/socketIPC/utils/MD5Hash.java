/*
 * Computes the MD5 digest of a byte array and returns it as 32 lowercase hex characters, or an
 * empty string if hashing throws.
 */
package com.fm.lib.communication.socketIPC.utils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Hash {
    public static String getHashStr(byte[] requestBytes) {

        String hashStr = null;
        try {
            hashStr = getHash(requestBytes).toString(16);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }


        StringBuilder sb = new StringBuilder(32);

        // Hex output drops leading zeros, so a digest starting with byte 0x0a gives 31 digits and
        // one zero is prepended; sixteen bytes never exceed 32 digits.
        int n = 32 - hashStr.length();
        for (int i = 0; i < n; i++) {
            sb.append("0");
        }

        sb.append(hashStr);

        return sb.toString();
    }

    private static BigInteger getHash(byte[] bytes) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.reset();
        md.update(bytes);
        return new BigInteger(1, md.digest());
    }
}
