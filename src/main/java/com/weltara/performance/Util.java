/*
 * Hashes bytes to MD5 hex text.
 */
package com.weltara.performance;

import java.math.BigInteger;
import java.security.MessageDigest;

public class Util {

    /**
     * Lower-case hex MD5 of the bytes, 32 characters; null where MD5 is not available.
     */
    public static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            // BigInteger drops leading zero bytes, so %032x pads back to 32 digits; signum 1 keeps
            // the value non-negative.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
