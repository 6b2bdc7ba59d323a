/*
 * Reads a byte array written as ASCII text that runs up to the next bracket, brace, parenthesis or
 * '|', honouring backslash escapes. Bytes are written out through BinaryUtil's ASCII rendering.
 */
package com.valvotia.dof.core.string;

import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.core.exception.DOFIOException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class StringFieldStringAdapter implements FormatStringAdapter<byte[]> {

    /**
     * The characters that end an unbraced field; they are left unread for the enclosing parser.
     */
    private static final Set<Character> ASCII_TERMINALS = new HashSet<>(Arrays.asList(
            new Character[] {'[', ']', '{', '}', '(', ')', '|'}));

    @Override
    public byte[] read(FormatStringReader reader) throws DOFIOException {
        StringBuilder ascii = new StringBuilder();
        // The terminator is only peeked, never consumed. Reaching the end of the string before any
        // terminator makes peekChar throw EndOfStringException.
        for (char c = reader.peekChar(); !ASCII_TERMINALS.contains(c); c = reader.peekChar())
        {
            c = reader.nextChar();
            if (!BinaryUtil.isValidAsciiChar(c))
            {
                throw new IllegalArgumentException("Illegal ascii char: " + c);
            }

            // The backslash is dropped, and the following character is appended as is only if
            // BinaryUtil accepts it as escapable. A backslash at the very end throws from
            // nextChar.
            if (c == '\\')
            {
                c = reader.nextChar();
                if (BinaryUtil.isEscapedAsciiChar(c))
                {
                    ascii.append(c);
                }
                else
                {
                    throw new IllegalArgumentException("Illegal escaped ascii char: " + c);
                }
            }
            else
            {
                ascii.append(c);
            }
        }

        return BinaryUtil.asciiStringToBytes(ascii.toString());
    }

    @Override
    public void write(FormatStringWriter writer, byte[] object) {
        // Writes the text with no surrounding delimiters, so the reader relies on the next
        // terminal character to find where the field ends.
        writer.putString(BinaryUtil.bytesToAsciiString(object));
    }
}
