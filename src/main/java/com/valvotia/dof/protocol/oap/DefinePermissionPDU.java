/*
 * Models a permission of type 131 whose content is a single interface identifier. The Adapter
 * writes the type and the identifier's byte length as compressed 16-bit values, followed by the
 * identifier bytes from getData. read checks the type, discards the length and parses the
 * identifier PDU directly. Equality and hashing compare the toBytes output.
 */
package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.PermissionPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.InterfaceIdentifierPDU;

import java.util.Arrays;

public class DefinePermissionPDU extends PermissionPDU {
	
	public static final short PERMISSION_TYPE = 131;
	
	/**
	 * The constructor rejects null, so getData can always serialize this field.
	 */
	private final InterfaceIdentifierPDU interfaceIdentifier;
	
	public DefinePermissionPDU(InterfaceIdentifierPDU interfaceIdentifier) {
		if (interfaceIdentifier == null) {
			throw new IllegalArgumentException("interfaceIdentifier == null");
		}
		
		this.interfaceIdentifier = interfaceIdentifier;
	}
	
	@Override
	public short getPermissionType() {
		return PERMISSION_TYPE;
	}

	@Override
	public byte[] getData() {
		// The identifier's serialized form is the permission content, and write takes its length
		// for the length prefix.
		return this.interfaceIdentifier.toBytes();
	}

	public InterfaceIdentifierPDU getInterfaceIdentifier() {
		return interfaceIdentifier;
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(toBytes());
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean b = false;
		
		if (this == obj) {
			b = true;
		} else if ((obj != null) && (obj instanceof DefinePermissionPDU)) {
			DefinePermissionPDU who = (DefinePermissionPDU)obj;
			b = Arrays.equals(toBytes(), who.toBytes());
		}
		
		return b;
	}
	
	public static DefinePermissionPDU fromBytes(final byte[] bytes) throws BinaryFormatException {
		PacketReader r = new PacketReader(bytes);
		return r.nextPDU(DefinePermissionPDU.class);
	}
	
	public static class Adapter implements PDUAdapter<DefinePermissionPDU> {

		@Override
		public DefinePermissionPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// The type comes first and is verified before any content is parsed.
			CompressedUnsigned16BitPDU permissionType = reader.nextCompressedUnsigned16Bit();
			
			if (permissionType.getValue() != PERMISSION_TYPE) {
				throw new MalformedBinaryException("Invalid permission type");
			}
			
			// Skip the content length; the interface identifier is self-delimiting.
			reader.nextCompressedUnsigned16Bit();
			
			// Because the length was discarded, the identifier PDU's own parse decides how many
			// bytes are consumed.
			InterfaceIdentifierPDU interfaceIdentifier = reader.nextPDU(InterfaceIdentifierPDU.class);
			
			return new DefinePermissionPDU(interfaceIdentifier);
		}

		@Override
		public void write(PacketWriter writer, DefinePermissionPDU pdu) {
			// Serializing once lets the same array supply both the length prefix and the content.
			byte[] iid = pdu.getData();
			
			writer.putPDU(new CompressedUnsigned16BitPDU(PERMISSION_TYPE));
			// The length is written before the content so a reader that does not parse the
			// identifier can still skip it.
			writer.putPDU(new CompressedUnsigned16BitPDU(iid.length));
			
			writer.putBytes(iid);
		}
	}
}
