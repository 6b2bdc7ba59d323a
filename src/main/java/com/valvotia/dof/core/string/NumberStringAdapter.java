/*
 * Reads a Long from either decimal digits or a braced hex field, and writes it back as decimal
 * digits.
 */
package com.valvotia.dof.core.string;

import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedStringException;

public class NumberStringAdapter implements FormatStringAdapter<Long> {
    @Override
    public Long read(FormatStringReader reader) throws DOFIOException {
        if (reader.peekChar() == '{')
        {
            byte[] bytes = reader.nextObject(byte[].class);
            // The bytes are turned back into hex text by BinaryUtil and parsed as base 16.
            return Long.parseLong(BinaryUtil.bytesToHexString(bytes), 16);
        }
        else
        {
            StringBuilder number = new StringBuilder();
            // Only ASCII digits are collected, so no sign is accepted and reading stops at the
            // first non-digit. For example, "42]" yields 42 and leaves ']' unread.
            while (reader.hasNext() && reader.peekChar() >= '0' && reader.peekChar() <= '9')
            {
                number.append(reader.nextChar());
            }

            try
            {
                // No digits, or a value above Long.MAX_VALUE, makes parseLong throw, and this is
                // reported as a MalformedStringException.
                return Long.parseLong(number.toString());
            }
            catch (Exception e)
            {
                throw new MalformedStringException(e);
            }
        }
    }

    @Override
    public void write(FormatStringWriter writer, Long object) {
        writer.putString(object.toString());
    }
}
