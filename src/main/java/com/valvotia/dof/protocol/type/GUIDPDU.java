/*
 * Models an object identifier fixed to class 128 whose data is exactly 16 bytes. The constructor
 * enforces both rules. The Adapter reads a generic identifier and rejects a wrong class or length
 * before building the instance. Its write method reuses the generic layout.
 */
package com.valvotia.dof.protocol.type;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

/**
 * <p>
 * GUID PDU class
 * </p>
 * 
 * <p>
 * This class is a special object identifier which fulfils the following
 * requirements:
 * </p>
 * <ul>
 * <li>The class is 128.</li>
 * <li>The data length is 16, and data is UUID.</li>
 * </ul>
 */
public class GUIDPDU extends ObjectIdentifierPDU {
	public static final int BASE_LENGTH = 16;
	public static final CompressedUnsigned32BitPDU ID_CLASS = new CompressedUnsigned32BitPDU(
			128);

	public GUIDPDU(byte[] uuid, ObjectIdentifierAttributePDU attribute) {
		// The superclass stores a copy of uuid and maps null to empty, but uuid itself is still
		// null here, so the null check below fires.
		super(ID_CLASS, uuid, attribute);
		if (uuid == null) {
			throw new IllegalArgumentException("uuid == null");
		}
		if (uuid.length != BASE_LENGTH) {
			throw new IllegalArgumentException("uuid.length != BASE_LENGTH");
		}
	}

	// FACTORY METHODS

	public static GUIDPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(GUIDPDU.class);
	}

	public static class Adapter implements PDUAdapter<GUIDPDU> {
		@Override
		public GUIDPDU read(PacketReader reader,
				PDUContext context) throws DOFIOException {
			ObjectIdentifierPDU oid = reader.nextPDU(ObjectIdentifierPDU.class);
			if (!oid.getIdClass().equals(ID_CLASS)) {
				throw new MalformedBinaryException(
						"class != 128");
			}
			// Checking here turns bad wire data into MalformedBinaryException instead of the
			// constructor's IllegalArgumentException.
			if (oid.getData().length != BASE_LENGTH) {
				throw new MalformedBinaryException(
						"length != BASE_LENGTH");
			}
			return new GUIDPDU(oid.getData(), oid.getAttribute());
		}

		@Override
		public void write(PacketWriter writer, GUIDPDU pdu) {
			// Re-wrapped as a plain ObjectIdentifierPDU so the generic adapter writes the bytes,
			// matching what read consumes.
			writer.putPDU(new ObjectIdentifierPDU(pdu.getIdClass(), pdu
					.getData(), pdu.getAttribute()));
		}
	}
}
