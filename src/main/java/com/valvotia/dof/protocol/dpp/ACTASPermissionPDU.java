/*
 * Models a permission of type 5 whose data is an optional source identifier, and converts it to
 * and from bytes through the nested Adapter. The writer emits the type and then the data length,
 * both as compressed unsigned 16-bit values, followed by the identifier's bytes. The reader checks
 * the type and reads an identifier only when the length is above zero. Equality and hashing both
 * compare the bytes from toBytes(), so two instances match exactly when they encode alike.
 */
package com.valvotia.dof.protocol.dpp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.PermissionPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.SourceIdentifierPDU;

import java.util.Arrays;

/**
 * The ACTAS permission.
 */
public class ACTASPermissionPDU extends PermissionPDU {

	public static final short PERMISSION_TYPE = 5;

	private final SourceIdentifierPDU SID;

	/**
	 * @param SID
	 *            may be null, in which case the permission carries no data
	 */
	public ACTASPermissionPDU(SourceIdentifierPDU SID) {
		this.SID = SID;
	}

	@Override
	public short getPermissionType() {
		return PERMISSION_TYPE;
	}

	@Override
	public byte[] getData() {
		// A null SID yields an empty array, which write encodes as length 0 and read turns back
		// into a null SID, so the null case survives a round trip.
		return SID == null ? new byte[0] : SID.toBytes();
	}

	public SourceIdentifierPDU getSID() {
		return SID;
	}

	@Override
	public int hashCode() {
		// Hashing the encoded bytes keeps hashCode consistent with equals, which compares the same
		// bytes.
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || obj instanceof ACTASPermissionPDU == false) {
			return false;
		}
		ACTASPermissionPDU other = (ACTASPermissionPDU) obj;
		return Arrays.equals(this.toBytes(), other.toBytes());
	}

	public static ACTASPermissionPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(ACTASPermissionPDU.class);
	}

	public static class Adapter implements PDUAdapter<ACTASPermissionPDU> {

		@Override
		public ACTASPermissionPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			CompressedUnsigned16BitPDU permissionType = reader.nextCompressedUnsigned16Bit();
			// The type is checked before the length, so a PDU of any other permission type fails
			// here without its body being read.
			if (permissionType.getValue() != PERMISSION_TYPE) {
				throw new MalformedBinaryException("Invalid permission type");
			}
			CompressedUnsigned16BitPDU length = reader.nextCompressedUnsigned16Bit();
			SourceIdentifierPDU sid = null;
			// The length is only tested against zero; the identifier PDU is then read by its own
			// format, not by counting length bytes.
			if (length.getValue() > 0) {
				sid = reader.nextPDU(SourceIdentifierPDU.class);
			}
			return new ACTASPermissionPDU(sid);
		}

		@Override
		public void write(PacketWriter writer, ACTASPermissionPDU pdu) {
			writer.putPDU(new CompressedUnsigned16BitPDU(PERMISSION_TYPE));
			byte[] data = pdu.getData();
			writer.putPDU(new CompressedUnsigned16BitPDU(data.length));
			writer.putBytes(data);

		}

	}

}
