/*
 * Provides null-tolerant text helpers: emptiness and equality checks that accept null,
 * null-to-empty conversion, masking for logs, a SHA-256 hex digest, and joining parts produced
 * from an index. areEqual does the work for isEqual and equals, and notNull does it for
 * nullToEmpty.
 */
package com.ib.util;

import android.arch.core.util.Function;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Collection;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isEmptyCollection(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean areEqual(Object a, Object b) {
        // Null equals only null; otherwise the equals method of a decides.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEqual(String a, String b) {
        return areEqual(a, b);
    }

    public static boolean equals(Object a, Object b) {
        return areEqual(a, b);
    }

    public static String notNull(String s) {
        return s == null ? "" : s;
    }

    public static String nullToEmpty(String s) {
        return notNull(s);
    }

    /** Masked text for logs: the first character, then one '*' per remaining character. */
    public static String mask(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            // Keeps the length: "secret" becomes "s*****", and empty text stays empty.
            sb.append(i == 0 ? s.charAt(0) : '*');
        }
        return sb.toString();
    }

    /** One-way digest (SHA-256, hex) of the text; never reveals the input. */
    public static String hash(String s) {
        if (s == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0 to 255, so %02x prints two digits: byte -1
                // gives ff rather than ffffffff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Gives empty text on a digest failure, not null; null comes only from null input.
            return "";
        }
    }

    /** Appends f.apply(0), f.apply(1), ... until it returns null. */
    public static String build(Function<Integer, String> f) {
        StringBuilder sb = new StringBuilder();
        // Has no upper bound, so f must return null at some index or the loop never ends; null at
        // index 0 gives empty text.
        for (int i = 0; ; i++) {
            String part = f.apply(i);
            if (part == null) {
                return sb.toString();
            }
            sb.append(part);
        }
    }
}
