/*
 * Models the reply to a define command, which carries one interface definition and never a
 * provider. The Adapter writes a bare opcode byte with the 0x20 provider bit clear, then the
 * definition PDU. read rejects a set provider bit or a wrong opcode before parsing the definition.
 * Equality and hashing compare the toBytes output.
 */
package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.ObjectIdentifierPDU;

import java.util.Arrays;

/**
 * Response to a Define Command PDU.
 */
public class DefineResponsePDU extends OAPResponsePDU {
	
	public static final byte OPCODE = 0x6;
	
	private final InterfaceDefinitionPDU interfaceDefinition;
	
	public DefineResponsePDU(InterfaceDefinitionPDU interfaceDefinition) {
		
		this.interfaceDefinition = interfaceDefinition;
	}

	@Override
	public byte getOpcode() {
		return OPCODE;
	}

	@Override
	public ObjectIdentifierPDU getProvider() {
		// Always null, matching the provider bit that write leaves clear and read refuses.
		return null;
	}

	@Override
	public byte[] getData() {
		// The serialized definition serves as this response's data.
		return this.interfaceDefinition.toBytes();
	}

	public InterfaceDefinitionPDU getInterfaceDefinition() {
		return interfaceDefinition;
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
		} else if ((obj != null) && (obj instanceof DefineResponsePDU)) {
			DefineResponsePDU who = (DefineResponsePDU)obj;
			b = Arrays.equals(toBytes(), who.toBytes());
		}
		
		return b;
	}
	
	public static DefineResponsePDU fromBytes(final byte[] bytes) throws BinaryFormatException {
		PacketReader r = new PacketReader(bytes);
		return r.nextPDU(DefineResponsePDU.class);
	}
	
	public static class Adapter implements PDUAdapter<DefineResponsePDU> {

		@Override
		public DefineResponsePDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			int b0 = reader.nextByte();
			
			// Only the provider bit and the low five opcode bits are tested; the top two header
			// bits are not checked.
			boolean p = (b0 & 0x20) != 0;

			if (p) {
				throw new MalformedBinaryException("Define Response can not have provider flag.");
			}
			
			if ((b0 & 0x1F) != OPCODE) {
				throw new MalformedBinaryException("Invalid Opcode");
			}
			
			// The definition PDU starts right after the header byte, with no length prefix.
			InterfaceDefinitionPDU interfaceDefinition = reader.nextPDU(InterfaceDefinitionPDU.class);
			
			return new DefineResponsePDU(interfaceDefinition);
		}

		@Override
		public void write(PacketWriter writer, DefineResponsePDU pdu) {
			
			// Written with no flag bits, so the header byte is exactly 0x06.
			writer.putByte(OPCODE);
			
			writer.putPDU(pdu.interfaceDefinition);
		}
	}

}
