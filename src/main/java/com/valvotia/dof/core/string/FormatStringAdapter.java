/*
 * A two-way contract that parses one value from a reader's cursor and appends one value's text to
 * a writer.
 */
package com.valvotia.dof.core.string;

import com.valvotia.dof.core.exception.DOFIOException;

public interface FormatStringAdapter<T> {
    T read(FormatStringReader reader) throws DOFIOException;
    void write(FormatStringWriter writer, T object);
}
