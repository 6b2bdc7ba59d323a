/*
 * Represents the response to a subscribe (opcode 24, the same value as the subscribe command),
 * carrying an optional provider object identifier, a 16-bit sequence number and a value list. The
 * Adapter encodes a flags byte whose top two bits must be zero, with bit 0x20 marking a present
 * provider and the opcode in the low five bits. That byte is followed by the provider, the
 * two-byte sequence and the value list, and reading consumes them in the same order.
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

public class SubscribeResponsePDU extends OAPResponsePDU {

	public static final byte OPCODE = 24;
	
	/**
	 * The provider may be null; null leaves the provider flag clear and leaves the provider out of
	 * the encoding.
	 */
	private final ObjectIdentifierPDU provider;
	private final int sequence;
	private final ValueListPDU value;
	
	public SubscribeResponsePDU(ObjectIdentifierPDU provider, int sequence,
			ValueListPDU value) {
		super();
		// The sequence is limited to the unsigned 16-bit range, since it is always written and
		// read as a 2-byte value.
		if(sequence < 0 || sequence > 0xFFFF) throw new IllegalArgumentException("sequence < 0 || sequence > 0xFFFF");
		this.provider = provider;
		this.sequence = sequence;
		this.value = value;
	}

	public int getSequence() {
		return sequence;
	}
	
	public ValueListPDU getValueList() {
		return value;
	}
	
	@Override
	public byte getOpcode() {
		return OPCODE;
	}

	@Override
	public ObjectIdentifierPDU getProvider() {
		return provider;
	}

	@Override
	public byte[] getData() {
		PacketWriter pb = new PacketWriter();
		pb.putValue(sequence, 2);
		pb.putPDU(value);
		return pb.getBytes();
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if(this == obj) {
			result = true;
		} else if(obj != null && obj instanceof SubscribeResponsePDU) {
			SubscribeResponsePDU other = (SubscribeResponsePDU) obj;
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return result;
	}

	public static SubscribeResponsePDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(SubscribeResponsePDU.class);
	}

	public static class Adapter implements PDUAdapter<SubscribeResponsePDU> {

		@Override
		public SubscribeResponsePDU read(PacketReader reader, PDUContext context) throws DOFIOException {

			int flags = reader.nextByte();
			// The top two bits carry nothing in a response, so any set bit there rejects the input
			// before the opcode is checked.
			if((flags & 0xC0) != 0) throw new MalformedBinaryException("Invalid Header");
			boolean P = (flags & 0x20) != 0;
			int Opcode = flags & 0x1F;

			if(Opcode != OPCODE) {
				throw new MalformedBinaryException("Invalid Opcode");
			}
			ObjectIdentifierPDU provider = null;
			if(P) {
				provider = reader.nextPDU(ObjectIdentifierPDU.class);
			}
			int sequence = (int) reader.nextValue(2);
			// The value list is read last because its reader takes all remaining bytes.
			ValueListPDU value = reader.nextPDU(ValueListPDU.class);

			return new SubscribeResponsePDU(provider, sequence, value);
		}

		@Override
		public void write(PacketWriter writer, SubscribeResponsePDU pdu) {
			
			// For example, with a provider the flags are 0x20 | 24 = 0x38; without one they are
			// 0x18.
			int Pf = pdu.provider == null ? 0 : 0x20;
			
			int flags = Pf | OPCODE;

			writer.putByte(flags);
			if(Pf != 0) {
				writer.putPDU(pdu.provider);
			}
			writer.putValue(pdu.sequence, 2);
			writer.putPDU(pdu.value);
			
		}

	}
	
}
