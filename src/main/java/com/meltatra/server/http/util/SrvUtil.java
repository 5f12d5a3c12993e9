/*
 * Makes random session ids and percent-encodes or decodes strings byte by byte in their UTF-8
 * form. decodeURI reverses encodeURI and also passes through text that was never encoded.
 */
package com.meltatra.server.http.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Session ids and the percent-encoding of cookie names and values.
 */
public class SrvUtil {

    private static final String HEX = "0123456789ABCDEF";
    /**
     * Printable ASCII characters that are escaped on top of control characters, space and
     * non-ASCII bytes.
     */
    private static final String UNSAFE = " %;,=\"";
    private static SecureRandom _random = new SecureRandom();

    private SrvUtil() {
    }

    /**
     * 16 random bytes as 32 upper-case hex digits.
     */
    public static String generateSID() {
        byte[] b = new byte[16];
        synchronized (_random) {
            _random.nextBytes(b);
        }
        StringBuffer sb = new StringBuffer(32);
        for (int i = 0; i < b.length; i++)
            sb.append(HEX.charAt((b[i] >> 4) & 0xf)).append(HEX.charAt(b[i] & 0xf));
        return sb.toString();
    }

    /**
     * Percent-encodes space, '%', ';', ',', '=', '"', control characters and non-ASCII (as UTF-8).
     */
    public static String encodeURI(String s) {
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length());
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xff;
            // Bytes of 0x20 and below and of 0x7f and above are escaped, so "é" (UTF-8 C3 A9)
            // becomes "%C3%A9" and "a=b" becomes "a%3Db".
            if (c <= 0x20 || c >= 0x7f || UNSAFE.indexOf(c) >= 0)
                sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0xf));
            else
                sb.append((char) c);
        }
        return sb.toString();
    }

    /**
     * Undoes encodeURI: "%XX" escapes become bytes, read as UTF-8; everything else is kept.
     */
    public static String decodeURI(String s) {
        if (s == null || s.indexOf('%') < 0)
            return s;
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            int hi, lo;
            // An escape is decoded only when two hex digits follow it, so "%4" at the end or "%zz"
            // stays literal, while "a%20b" gives "a b".
            if (b[i] == '%' && i + 2 < b.length
                    && (hi = Character.digit(b[i + 1], 16)) >= 0
                    && (lo = Character.digit(b[i + 2], 16)) >= 0) {
                out.write((hi << 4) | lo);
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
