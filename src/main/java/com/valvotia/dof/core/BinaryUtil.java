package com.valvotia.dof.core;

import com.valvotia.dof.protocol.security.Cryptography;

import java.io.UnsupportedEncodingException;

/**
 * Used for decoding and encoding binary data into common formats, as well as other
 * manipulation of binary data.
 *
 */
public class BinaryUtil {
	// The formal name for the ISO Latin 1 character encoding.
	private static final String ISO8859_1_ENCODING1 = "ISO8859_1";

	// Alternate name for the ISO Latin 1 encoding, used as a fallback
	private static final String ISO8859_1_ENCODING2 = "8859_1";

	/**
	 * Generates a random 256-bit key that may be used
	 * as a symmetric cryptography secret key.
	 *
	 * @return  the created byte array encoding for the new key.
	 */
	public static byte[] create256BitKey() {
		// 32 random bytes make 256 bits.
		return Cryptography.random(32);
	}

	/**
	 * Converts the specified hexadecimal string into a byte array.
	 *
	 * @param hexString  the hex string to decode into bytes.  Note
	 * that this value must not be null.  Note that the bytes are always
	 * assumed to be in big endian order.
	 *
	 * @return  the decoded hex string bytes.  This method will always
	 * return a byte array.
	 *
	 * @throws IllegalArgumentException  if the hex string has an invalid
	 * length or invalid character.
	 */
	public static byte[] hexStringToBytes(String hexString) {
		if (hexString == null) {
			throw new IllegalArgumentException("hexString == null");
		}

		// First, determine the number of valid hex bytes.  Remove all
		// extraneous characters.
		hexString = getValidHexString(hexString);

		// Now actually create the byte array and parse the string
		byte[] data = new byte[hexString.length()/2];
		// The cleaned string always has an even length, so each byte takes a pair; for example,
		// "0A-ff" becomes "0Aff" and then {0x0A, 0xFF}.
		for(int i = 0; i < data.length; i++) {
			char c0 = hexString.charAt(i*2);
			char c1 = hexString.charAt(i*2+1);

			data[i] = hexCharsToByte(c0, c1);
		}

		return data;
	}

	/**
	 * Converts a byte array (assumed to be in big endian order) into
	 * its hex string representation.
	 *
	 * @param bytes  the byte array to convert to its hex string
	 * representation.  Note that this value must not be null.  Note
	 * that the bytes are always assumed to be in big endian order.
	 *
	 * @return  the hex string representation of the specified byte
	 * array in big endian order.  This method will never return null.
	 *
	 * @throws IllegalArgumentException  if the specified byte array is null.
	 */
	public static String bytesToHexString(byte[] bytes) {
		if (bytes == null) {
			throw new IllegalArgumentException("bytes == null");
		}

		// Each byte becomes exactly two characters.
		StringBuilder sb = new StringBuilder(bytes.length*2);
		for(int i = 0; i < bytes.length; i++) {
			sb.append(byteToHexString(bytes[i]));
		}

		return sb.toString();
	}

	/**
	 * Returns a valid hex string built from the characters contained in the specified
	 * string by removing any invalid hex separators and checking that their are valid hex
	 * character pairs.  If an invalid hex character is encountered, this method will throw
	 * an exception.
	 *
	 * @param hexString  the hex string to parse the hex string from.  This value must not
	 * be null.
	 *
	 * @return  the valid hex string built from the specified hex string.  This method does
	 * not return null.
	 *
	 * @throws IllegalArgumentException  if the string has an invalid length (its
	 * length is at least two and does not contain a factor of 2 hex digits) or
	 * one or more invalid characters.
	 */
	private static String getValidHexString(String hexString) {
		StringBuilder sb = new StringBuilder();

		// Each pass skips at most one separator and then takes exactly two characters, so two
		// separators in a row end in an invalid-character error.
		for(int i = 0; i < hexString.length(); ) {
			// Ignore separators
			if (isValidHexSeparator(hexString.charAt(i))) {
				i += 1;
			}

			// Make sure we have at least two valid hex chars
			if (i + 1 >= hexString.length()) {
				throw new IllegalArgumentException("Invalid hex string length");
			}

			// Check the characters now
			final char c0 = hexString.charAt(i++);
			final char c1 = hexString.charAt(i++);

			if (!isValidHexChar(c0)) {
				throw new IllegalArgumentException("Invalid hex character: " + c0);
			} else if (!isValidHexChar(c1)) {
				throw new IllegalArgumentException("Invalid hex character: " + c1);
			}

			// The characters are both valid.  Add to string
			sb.append(c0).append(c1);
		}

		return sb.toString();
	}

	/**
	 * Converts two characters into a byte, assuming that the first character
	 * specifies the most significant binary nibble and the second character
	 * specifies the least significant binary nibble.
	 *
	 * @param msb  the most significant hex character of the hex byte.
	 * @param lsb  the least significant hex character of the hex byte.
	 *
	 * @return  the decoded byte value of the specified characters.
	 *
	 * @throws IllegalArgumentException  if any of the specified characters are invalid
	 * hexadecimal characters.
	 */
	private static byte hexCharsToByte(char msb, char lsb) {
		if (!isValidHexChar(msb)) {
			throw new IllegalArgumentException("Invalid hex character: " + msb);
		} else if (!isValidHexChar(lsb)) {
			throw new IllegalArgumentException("Invalid hex character: " + lsb);
		}

		// Now process the nibbles
		int result = (Character.digit(msb, 16) << 4);
		result |= Character.digit(lsb, 16);

		return (byte)result;
	}

	/**
	 * Hex digit characters in order from 0 to F.
	 */
	private static final String[] HEX_DIGITS = new String[] {
		"0",
		"1",
		"2",
		"3",
		"4",
		"5",
		"6",
		"7",
		"8",
		"9",
		"A",
		"B",
		"C",
		"D",
		"E",
		"F"
	};

	/**
	 * Converts the specified byte to a two character hex string representation.
	 *
	 * @param b  the byte value to convert to a hex string.
	 *
	 * @return  the hex string representation of the byte value.  This method
	 * will never return null, and it will always return a string with a length
	 * of two.
	 */
	private static String byteToHexString(byte b) {
		// The mask prevents sign extension: byte -1 becomes 255 and prints "FF", whereas without
		// it val >> 4 would be a negative index.
		int val = b & 0xFF;
		// The output is always uppercase, whatever case was parsed.
		return HEX_DIGITS[val >> 4] + HEX_DIGITS[val & 0xF];
	}

	/**
	 * Predicate method that determines if the specified hex string
	 * contains a valid sequences of hexadecimal characters.
	 *
	 * @param hexString  the string to check for valid characters.
	 *
	 * @return  true if the string contains valid hexadecimal characters;
	 * otherwise, false.
	 */
	public static boolean isValidHexString(String hexString) {
		boolean result;

		// Try to parse the string: if an exception occurs, it is not hex
		try {
			// A null string throws inside the parse and is reported as false.
			getValidHexString(hexString);
			result = true;
		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	/**
	 * Predicate method that determines if the specified character is a
	 * valid hexadecimal character.
	 *
	 * @param c  the character to check for validity.
	 *
	 * @return  true if the character is a valid hexadecimal character,
	 * otherwise false.
	 */
	public static boolean isValidHexChar(char c) {
		return (c >= '0' && c <= '9') ||
			(c >= 'a' && c <= 'f') ||
			(c >= 'A' && c <= 'F');
	}

	/**
	 * Predicate method that determines if the specified character is a
	 * valid hex separator character.
	 *
	 * @param c  the character to check for validity.
	 *
	 * @return  true if the character is a valid hex character; otherwise, false.
	 */
	public static boolean isValidHexSeparator(char c) {
		return c == '-' || c == ' ' || c == ':';
	}

	/**
	 * Converts the ASCII string that contains ASCII characters in the range [0-255]
	 * to a byte array.
	 *
	 * @param value  the ASCII string identifier.
	 *
	 * @return  the byte array for the ASCII identifier string.
	 */
	public static byte[] asciiStringToBytes(String value) {
		// Get the byte array of data to send
		byte[] b_array;
		try {
			// If neither name for ISO-8859-1 is supported, an empty array is returned rather than
			// an exception, unlike bytesToAsciiString.
			b_array = value.getBytes(ISO8859_1_ENCODING1);
		} catch (UnsupportedEncodingException e) {
			try {
				b_array = value.getBytes(ISO8859_1_ENCODING2);
			} catch (UnsupportedEncodingException e1) {
				b_array = new byte[0];
			}
		}

		return b_array;
	}

	/**
	 * Converts the specified ASCII byte array to a valid ASCII string.  Decoding
	 * occurs using the set of ASCII characters as defined by ISO-8859-1.
	 *
	 * @param data  the data to convert to an ASCII string.  This value must be non-null.
	 *
	 * @return  the ASCII string for the specified byte array.
	 */
	public static String bytesToAsciiString(byte[] data) {
		String value;

		// Try to create the string
		try {
			value = new String(data, ISO8859_1_ENCODING1);
		} catch (UnsupportedEncodingException e) {
			try {
				value = new String(data, ISO8859_1_ENCODING2);
			} catch (UnsupportedEncodingException e1) {
				// isValidAscii catches this exception and reports false.
				throw new IllegalStateException("No supported ASCII encodings");
			}
		}

		return value;
	}

	/**
	 * Predicate method that determines if the specified binary encoded
	 * ASCII string is a valid ASCII string.  An ASCII string is
	 * valid if it contains only printable characters
	 * in the numeric range [32, 126].
	 *
	 * @param bytes  the binary data to check.
	 *
	 * @return  true if the binary stream is an ASCII string;
	 * otherwise false.
	 */
	public static boolean isValidAscii(byte[] bytes) {
		boolean result;

		// Try to decode the string: if an exception occurs, it is not ASCII
		try {
			// ISO-8859-1 maps each byte to the char of the same code, so any byte outside 32..126
			// fails; an empty array is valid, and a null array reports false.
			result = isValidAsciiString(bytesToAsciiString(bytes));
		} catch (Exception e) {
			result = false;
		}

		return result;
	}

	/**
	 * Returns true if the characters in the specified U16-encoded
	 * Java string are all ASCII printable characters as defined
	 * by {@link #isValidAsciiChar(char)}.
	 *
	 * @param value  the string to check.
	 *
	 * @return  true if the string is valid; otherwise false.
	 */
	public static boolean isValidAsciiString(String value) {
		boolean result = true;

		// The loop stops at the first character outside the printable range.
		for(int i = 0; i < value.length() && result; i++) {
			result = isValidAsciiChar(value.charAt(i));
		}

		return result;
	}

	/**
	 * Predicate method that determines if the specified character is
	 * in the ASCII range [32, 126].
	 *
	 * @param c  the character to check.
	 *
	 * @return  true if the character is in the range [32, 126];
	 * otherwise, false.
	 */
	public static boolean isValidAsciiChar(char c) {
		return c >= 32 && c <= 126;
	}

	/**
	 * Returns true if the specified character is an ASCII character
	 * that must be escaped within a format string.
	 *
	 * @param c  the character to check.
	 *
	 * @return  true if the character must be escaped; otherwise false.
	 */
	public static boolean isEscapedAsciiChar(char c) {
		boolean result;

		// These characters structure the format strings; for example, Attribute's adapter uses
		// '(', ')' and '|' for lists and '[' for a nested object ID.
		switch(c) {
		case '|':
		case '(':
		case ')':
		case '{':
		case '}':
		case '[':
		case ']':
		case '\\':
			result = true;
			break;
		default:
			result = false;
			break;
		}

		return result;
	}

	/**
	 * Compares two byte arrays represented as unsigned data.  A shorter array
	 * that is a prefix of the longer one compares as less.
	 *
	 * @param one  the left hand side of the comparator.
	 * @param two  the right hand side of the comparator.
	 *
	 * @return  -1 if one < two, 0 if one = two, and 1 if one > two.
	 */
	public static int compare(byte[] one, byte[] two) {
		int result = -1;
		final int shortest = one.length < two.length ? one.length : two.length;

		for(int index = 0; index < shortest; index++) {
			// The bytes are compared unsigned, so 0x80 (stored as -128) compares greater than
			// 0x7F.
			int v1 = one[index] & 0xFF;
			int v2 = two[index] & 0xFF;

			if (v1 < v2) {
				result = -1;
				return result;
			} else if (v1 > v2) {
				result = 1;
				return result;
			}
		}

		// Match the shorter lengths
		if (one.length < two.length) {
			result = -1;
		} else if (one.length > two.length) {
			result = 1;
		} else {
			result = 0;
		}

		return result;
	}
}
