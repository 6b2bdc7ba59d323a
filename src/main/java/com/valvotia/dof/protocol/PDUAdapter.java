/*
 * Decodes one PDU type from a PacketReader, with a context that may be null, and encodes it onto a
 * PacketWriter.
 */
package com.valvotia.dof.protocol;

import com.valvotia.dof.core.exception.DOFIOException;

public interface PDUAdapter<T> {
    public T read(final PacketReader reader, final PDUContext context) throws DOFIOException;
    public void write(final PacketWriter writer, final T pdu);
}
