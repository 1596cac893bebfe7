package com.lanlaza.util;

import org.apache.commons.codec.digest.UnixCrypt;

/**
 * Unix crypt(3) of a password.
 */
public class Password {
    /**
     * Returns the traditional DES-based crypt of {@code password} with a two-character
     * {@code salt}.
     */
    public static String crypt(String password, String salt) {
        return UnixCrypt.crypt(password, salt);
    }
}
