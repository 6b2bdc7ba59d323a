/*
 * Converts between byte arrays and hex strings. Each byte becomes two uppercase digits, and
 * parsing accepts either letter case plus one dash, space or colon before each byte pair.
 */
package com.valvotia.dof.protocol;

public class ProtocolUtil {
    private static final String[] HEX_DIGITS = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D",
            "E", "F" };

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null)
            throw new IllegalArgumentException("bytes == null");
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; ++i)
            sb.append(byteToHexString(bytes[i]));
        return sb.toString();
    }

    private static String byteToHexString(byte b) {
        int val = b & 0xff;
        // Splits the unsigned byte into its high and low nibbles, so 0xAB (171) gives 10 and 11,
        // written as "AB".
        return HEX_DIGITS[val >> 4] + HEX_DIGITS[val & 0xf];
    }

    /**
     * Throws IllegalArgumentException for null, an invalid character or an invalid length.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null)
            throw new IllegalArgumentException("hexString == null");

        hexString = getValidHexString(hexString);

        // An empty string gives an empty array.
        byte[] data = new byte[hexString.length() / 2];
        for (int i = 0; i < data.length; ++i) {
            char c0 = hexString.charAt(2 * i);
            char c1 = hexString.charAt(2 * i + 1);
            data[i] = hexCharsToByte(c0, c1);
        }
        return data;
    }

    // Strips single separators between byte pairs and validates the hex digits.
    private static String getValidHexString(String hexString) {
        StringBuilder sb = new StringBuilder();

        // Each pass skips at most one separator and then needs two hex digits, so "0A-1b" becomes
        // "0A1b". A doubled separator fails on its second character as a hex digit. A trailing
        // separator or an odd digit count fails the length check.
        for(int i = 0; i < hexString.length(); ) {
            if(isValidHexSeparator(hexString.charAt(i)))
                i++;
            if(i + 1 >= hexString.length())
                throw new IllegalArgumentException("Invalid hex string length");
            char c0 = hexString.charAt(i++);
            char c1 = hexString.charAt(i++);
            if(!isValidHexChar(c0))
                throw new IllegalArgumentException("Invalid hex character: " + c0);
            if(!isValidHexChar(c1))
                throw new IllegalArgumentException("Invalid hex character: " + c1);
            sb.append(c0).append(c1);
        }

        return sb.toString();
    }

    private static byte hexCharsToByte(char upper, char lower) {
        if(!isValidHexChar(upper))
            throw new IllegalArgumentException("Invalid hex character: " + upper);
        if(!isValidHexChar(lower))
            throw new IllegalArgumentException("Invalid hex character: " + lower);

        // Character.digit reads both letter cases, so 'b' and 'B' both give 11.
        int u = Character.digit(upper, 16) << 4;
        int l = Character.digit(lower, 16);
        return (byte) (u | l);
    }

    private static boolean isValidHexChar(char c) {
        return  (c >= '0' && c <= '9') ||
                (c >= 'a' && c <= 'f') ||
                (c >= 'A' && c <= 'F');
    }

    private static boolean isValidHexSeparator(char c) {
        return c == '-' || c == ' ' || c == ':';
    }
}
