/*
 * Reads a byte field in either of two text forms and writes it in one. A leading '{' selects the
 * braced hex form and anything else the escaped-ASCII form, while write always emits the hex form.
 */
package com.valvotia.dof.core.string;

import com.valvotia.dof.core.exception.DOFIOException;

public class FieldStringAdapter implements FormatStringAdapter<byte[]> {

    private final HexFieldStringAdapter hexFieldAdapter = new HexFieldStringAdapter();
    private final StringFieldStringAdapter stringFieldAdapter = new StringFieldStringAdapter();

    @Override
    public byte[] read(FormatStringReader reader) throws DOFIOException {
        // peekChar leaves the '{' in place, because the hex adapter consumes and checks it itself.
        if (reader.peekChar() == '{')
        {
            return reader.nextObject(byte[].class, hexFieldAdapter);
        }
        else
        {
            return reader.nextObject(byte[].class, stringFieldAdapter);
        }
    }

    @Override
    public void write(FormatStringWriter writer, byte[] object) {
        writer.putObject(object, hexFieldAdapter);
    }
}
