/*
 * True for null or a zero-length string; whitespace such as " " counts as not empty.
 */
package com.melredor.sdk.utils;

public class StringUtils {

    public static boolean isNullorEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
