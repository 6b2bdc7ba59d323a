/*
 * Converts a byte array to and from a brace-delimited hex field. read checks each character
 * between the braces and passes the collected text to BinaryUtil for decoding, and write wraps
 * BinaryUtil's hex string in braces.
 */
package com.valvotia.dof.core.string;

import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedStringException;

public class HexFieldStringAdapter implements FormatStringAdapter<byte[]> {
    @Override
    public byte[] read(FormatStringReader reader) throws DOFIOException {
        if (reader.nextChar() != '{')
        {
            throw new MalformedStringException("Hex field must being with {");
        }

        StringBuilder hex = new StringBuilder();

        // peekChar throws EndOfStringException if no closing brace ever comes, so an unterminated
        // field fails instead of looping.
        while (reader.peekChar() != '}')
        {
            if (BinaryUtil.isValidHexChar(reader.peekChar()) || BinaryUtil.isValidHexSeparator(reader.peekChar()))
            {
                hex.append(reader.nextChar());
            }
            else
            {
                throw new MalformedStringException("Illegal hex char: " + reader.peekChar());
            }
        }

        reader.nextChar(); // consume closing bracket

        // Separator characters are kept in the collected text, so hexStringToBytes receives them
        // along with the digits.
        return BinaryUtil.hexStringToBytes(hex.toString());
    }

    @Override
    public void write(FormatStringWriter writer, byte[] object) {
        String hex = BinaryUtil.bytesToHexString(object);
        writer
            .putChar('{')
            .putString(hex)
            .putChar('}');
    }
}
