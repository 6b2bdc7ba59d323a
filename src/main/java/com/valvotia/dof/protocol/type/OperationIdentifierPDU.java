/*
 * Pairs a source identifier with a compressed operation count, both required. The encoding is the
 * source identifier's bytes followed directly by the count's bytes, with no separator or length.
 * So read must consume them in the same order, and the source identifier's adapter must find its
 * own end. equals and hashCode compare toBytes output, so two instances are equal exactly when
 * their encodings match.
 */
package com.valvotia.dof.protocol.type;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;

import java.util.Arrays;

/**
 * <p>Operation Identifier</p>
 * <p>
 * This class represents the following data structure:<br>
 * <code>OperationIdentifier ::= SEQUENCE {
 *   sid SID,
 *   opcnt Compressed32Bit,
 * }</code><br>
 * 
 * <b>BinaryFormat</b><br>
 * <table>
 * <tr><th>Field</th><th>Bits</th></tr>
 * <tr><td>sid</td><td>(binary format of Source Identifier)</td></tr>
 * <tr><td>opcnt</td><td>(Compressed form of unsigned number)</td></tr>
 * </table>
 * </p>
 */
public class OperationIdentifierPDU extends ProtocolDataUnit {
	private final SourceIdentifierPDU sid;
	private final CompressedUnsigned32BitPDU opcnt;

	/**
	 * Creates Operation Identifier.
	 * 
	 * @param sid
	 *            Source Identifier
	 * @param opcnt
	 *            Operation Count
	 */
	public OperationIdentifierPDU(SourceIdentifierPDU sid,
			CompressedUnsigned32BitPDU opcnt) {
		// Both parts are mandatory because write serializes each one unconditionally.
		if (sid == null) {
			throw new IllegalArgumentException("sid == null");
		}
		if (opcnt == null) {
			throw new IllegalArgumentException("opcnt == null");
		}

		this.sid = sid;
		this.opcnt = opcnt;
	}

	public SourceIdentifierPDU getSid() {
		return sid;
	}

	public CompressedUnsigned32BitPDU getOpcnt() {
		return opcnt;
	}

	@Override
	public int hashCode() {
		// Hashing the encoding keeps hashCode consistent with equals.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj) {
			result = true;
		} else if (obj != null && obj instanceof OperationIdentifierPDU) {
			OperationIdentifierPDU other = (OperationIdentifierPDU) obj;
			// Equality is byte-wise, so any two instances that encode identically are equal.
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}

	// FACTORY METHODS

	public static OperationIdentifierPDU fromBytes(byte[] bytes)
			throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(OperationIdentifierPDU.class);
	}

	public static class Adapter implements PDUAdapter<OperationIdentifierPDU> {
		@Override
		public OperationIdentifierPDU read(PacketReader reader,
				PDUContext context) throws DOFIOException {
			// The source identifier comes first, and its adapter alone determines how many bytes
			// it consumes.
			SourceIdentifierPDU sid = reader.nextPDU(SourceIdentifierPDU.class);
			CompressedUnsigned32BitPDU opcnt = reader
					.nextCompressedUnsigned32Bit();
			// The count is read right after the source identifier, matching the order in write.
			return new OperationIdentifierPDU(sid, opcnt);
		}

		@Override
		public void write(PacketWriter writer, OperationIdentifierPDU pdu) {
			// This order must match read, since nothing on the wire marks where sid ends.
			writer.putPDU(pdu.sid);
			writer.putPDU(pdu.opcnt);
		}
	}
}
