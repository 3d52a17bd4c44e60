/*
 * Static helpers for big-endian int packing in byte arrays, hex decoding, UTF-8 encoding,
 * null-tolerant array and string checks, and a recursive renderer that writes values as JSON-like
 * text into a StringBuffer. readInt and writeInt use the same four-byte layout, so an int written
 * at an offset reads back unchanged. The methods keep no state.
 */
package com.pelvitec.util;

import java.io.UnsupportedEncodingException;
import java.util.List;

public final class CodecUtils
{
    public final static int readInt(final byte[] data, final int offset)
    {
        // Bytes are read most significant first, and masking each with 0xff stops a negative byte
        // from sign-extending: bytes 01 02 03 04 give 0x01020304, and FF 00 00 00 gives
        // 0xFF000000. Indexes offset through offset+3 must lie inside the array.
        return ((data[offset] & 0xff) << 24)
               | ((data[offset + 1] & 0xff) << 16)
               | ((data[offset + 2] & 0xff) << 8)
               | (data[offset + 3] & 0xff);
    };

    public final static void writeInt(final int value, final byte[] buf, final int offset)
    {
        // The high byte goes first, matching readInt; the unsigned shift keeps sign bits out, so
        // 0x01020304 is stored as 01 02 03 04.
        buf[offset] = (byte)((value >>> 24) & 0xff);
        buf[offset + 1] = (byte)((value >>> 16) & 0xff);
        buf[offset + 2] = (byte)((value >>> 8) & 0xff);
        buf[offset + 3] = (byte)((value >>> 0) & 0xff);
    };
    
    /**
     * Handles null, booleans, quoted strings, integers, shorts and lists. Lists recurse through
     * this method with comma-space separators, so a list of 1, "a" and null becomes [1, "a",
     * null]. Types with their own form write themselves through appendTo, and anything else falls
     * back to toString.
     */
    public static void appendValue(final Object value, final StringBuffer sb) {
        if (value == null) {
            sb.append("null");
        }
        else if (value instanceof Boolean) {
            sb.append(((Boolean)value).booleanValue() ? "true" : "false");
        }
        else if (value instanceof String) {
            final String string = (String)value;
            if (string.length() == 0) {
                sb.append('"').append('"');
            }
            else {
                sb.append('"').append(string).append('"');
            }
        }
        else if (value instanceof Integer) {
            sb.append(((Integer)value).intValue());
        }
        else if (value instanceof List<?>) {
            final List<?> list = (List<?>)value;
            sb.append('[');
            final int size = list.size();
            for (int i = 0; i < size; ++i) {
                if (i != 0) {
                    sb.append(',').append(' ');
                }
                appendValue(list.get(i), sb);
            }
            sb.append(']');
        }
        else if (value instanceof IntKeyedMap) {
            ((IntKeyedMap)value).appendTo(sb);
        }
        else if (value instanceof BundleStore) {
            ((BundleStore)value).appendTo(sb);
        }
        else if (value instanceof Short) {
            sb.append(((Short)value).shortValue());
        }
        else if (value instanceof JsonRaw) {
            ((JsonRaw)value).appendTo(sb);
        }
        else if (value instanceof ServiceError) {
            ((ServiceError)value).appendTo(sb);
        }
        else {
            sb.append(value);
        }
    }
    
    /** Returns whether a string is null or an empty string. */
    public static boolean isEmpty(final CharSequence str) {
        return str == null || str.length() == 0;
    }

    /** Returns whether a string is null, an empty string or blank. */
    public static boolean isBlank(final String str) {
    	return str == null || str.trim().length() == 0;
    }
    
    public static boolean arraysEqual(final byte[] arr1, final byte[] arr2) {
        if (arr1 == null && arr2 == null) {
            return true;
        }
        // A null paired with a non-null, or arrays of different lengths, fall through to false.
        if (arr1 != null && arr2 != null && arr1.length == arr2.length) {
            for (int i = 0; i < arr1.length; ++i) {
                if (arr1[i] != arr2[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    public static byte[] hexToBytes(final String hex) {
        if (hex == null) {
            return null;
        }

        // Lower-casing lets A-F decode like a-f. Each pair of characters forms one byte, so "3F"
        // gives 3*16+15 = 63, and the input needs an even number of digits.
        final String hex1 = hex.toLowerCase();
        final int n = hex1.length();
        int i = 0;
        final byte[] hexBytes = new byte[n / 2];
        int j = 0;
        while (i < n) {
            final char high = hex1.charAt(i++);
            final char low = hex1.charAt(i++);
            hexBytes[j++] = (byte)(((high <= '9' ? (high - '0') : (10 + (high - 'a'))) << 4)
                    + (low <= '9' ? (low - '0') : (10 + (low - 'a'))));
        }

        return hexBytes;
    }

    public static byte[] toUtf8Bytes(final String string) throws UnsupportedEncodingException
    {
        return string.getBytes("UTF-8");
    }
    
    public static final char[] reservedChars = { ';', '/', '?', ':', '@', '&', '=', '+', '$', 
        ',', ' ', '<', '>', '#', '%', '\"', '{', '}', '|', '\\', '^', '[', ']', 
        '\'' };
    
    public static char[] unsafeChars = { ' ', '"', '&', '\'', '/', ':', '<', '>', '@', '\\' };
}
