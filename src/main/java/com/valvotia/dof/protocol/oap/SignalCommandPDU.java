/*
 * Represents the OAP signal command (opcode 22), which names an item through an item identifier
 * plus either a binding or a numeric alias, and carries a 16-bit sequence number and a value list.
 * The two constructors decide which addressing form is used: the binding form leaves alias at 0,
 * and the alias form leaves binding null. The nested Adapter converts between this object and its
 * wire form: a flags byte, the item identifier, the binding or alias, the sequence and then the
 * value list. fromBytes, equals and hashCode all work through that byte form.
 */
package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;

import java.util.Arrays;

public class SignalCommandPDU extends OAPItemOrientedCommandPDU {

	/**
	 * The opcode must fit in the low five bits of the flags byte (22 = 0x16), because the Adapter
	 * masks that byte with 0x1F.
	 */
	public static final byte OPCODE = 22;

	private final ItemIdentifierPDU itemIdentifier;
	private final BindingPDU binding;
	private final int alias;
	private final int sequence;
	private final ValueListPDU valueList;

	public SignalCommandPDU(ItemIdentifierPDU itemIdentifier, BindingPDU binding,
			int sequence, ValueListPDU valueList) {
		super();
		if(itemIdentifier == null) throw new IllegalArgumentException("itemIdentifier == null");
		if(binding == null) throw new IllegalArgumentException("binding == null");
		// The sequence must fit an unsigned 16-bit field, since it is written with putShort and
		// read back with nextUnsignedShort.
		if(sequence < 0 || sequence > 0xFFFF) throw new IllegalArgumentException("sequence < 0 || sequence > 0xFFFF");
		this.itemIdentifier = itemIdentifier;
		this.binding = binding;
		this.alias = 0;
		this.sequence = sequence;
		this.valueList = valueList;
	}

	public SignalCommandPDU(ItemIdentifierPDU itemIdentifier, int alias,
			int sequence, ValueListPDU valueList) {
		super();
		if(itemIdentifier == null) throw new IllegalArgumentException("itemIdentifier == null");
		// Any non-negative alias is accepted; the Adapter chooses a 1, 2 or 4 byte encoding from
		// its size.
		if(alias < 0) throw new IllegalArgumentException("alias < 0");
		if(sequence < 0 || sequence > 0xFFFF) throw new IllegalArgumentException("sequence < 0 || sequence > 0xFFFF");
		this.itemIdentifier = itemIdentifier;
		this.binding = null;
		this.alias = alias;
		this.sequence = sequence;
		this.valueList = valueList;
	}

	@Override
	public byte getOpcode() {
		return OPCODE;
	}

	@Override
	public CommandControlPDU getCommandControl() {
		// Signals carry no command control: the Adapter rejects input with bit 0x20 set and never
		// sets that bit when writing.
		return null;
	}
	
	@Override
	public ItemIdentifierPDU getItemIdentifier() {
		return itemIdentifier;
	}
	
	@Override
	public BindingPDU getBinding() {
		return binding;
	}

	@Override
	public int getAlias() {
		return alias;
	}

	@Override
	public byte[] getData() {
		// Builds the payload as the two-byte sequence followed by the value list bytes, in the
		// same order the Adapter writes them.
		PacketWriter pb = new PacketWriter();
		pb.putShort(sequence);
		pb.putPDU(valueList);
		return pb.getBytes();
	}
	
	public int getSequence() {
		return sequence;
	}
	
	public ValueListPDU getValueList() {
		return valueList;
	}

	@Override
	public int hashCode() {
		// Hash and equality both use the serialized bytes, so two signals built from different but
		// identically encoding parts compare equal.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if(this == obj) {
			result = true;
		} else if(obj != null && obj instanceof SignalCommandPDU) {
			SignalCommandPDU other = (SignalCommandPDU) obj;
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return result;
	}

	public static SignalCommandPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(SignalCommandPDU.class);
	}

	public static class Adapter implements PDUAdapter<SignalCommandPDU> {

		@Override
		public SignalCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {

			int flags = reader.nextByte();
			// The top two flag bits give the alias width: 0 means a binding follows, 1 and 2 mean
			// a 1 or 2 byte alias, and 3 is remapped here to mean a 4-byte alias.
			int At = (flags & 0xC0) >> 6;
			boolean A = At == 3;
			if(A) At = 4;
			boolean C = (flags & 0x20) != 0;
			int Opcode = flags & 0x1F;

			// The control bit is checked before the opcode, so a control-flagged byte fails with
			// the control message even if its opcode is also wrong.
			if(C) throw new MalformedBinaryException("Signal Command cannot have control");
			if(Opcode != OPCODE) throw new MalformedBinaryException("Invalid Opcode");
			ItemIdentifierPDU itemIdentifier = reader.nextPDU(ItemIdentifierPDU.class);
			BindingPDU binding = null;
			int alias = 0;
			if(At == 0) {
				binding = reader.nextPDU(BindingPDU.class);
			} else {
				alias = (int) reader.nextValue(At);
			}
			int sequence = reader.nextUnsignedShort();
			ValueListPDU valueList = reader.nextPDU(ValueListPDU.class);

			// A binding exists only when At was 0. Otherwise the alias constructor is used, and it
			// throws IllegalArgumentException if the cast alias is negative.
			return binding == null ? new SignalCommandPDU(itemIdentifier, alias, sequence, valueList)
					: new SignalCommandPDU(itemIdentifier, binding, sequence, valueList);
		}

		@Override
		public void write(PacketWriter writer, SignalCommandPDU pdu) {
			
			int At = 0;
			int Af;
			// The alias size picks the width code. For example, alias 300 exceeds 0xFF but not
			// 0xFFFF, so Af is 0x80 and 2 bytes are written; flags become 0x80 | 22 = 0x96.
			if(pdu.binding != null) {
				Af = 0;
			} else if(pdu.alias <= 0xFF) {
				Af = 0x40;
				At = 1;
			} else if(pdu.alias <= 0xFFFF) {
				Af = 0x80;
				At = 2;
			} else {
				Af = 0xC0;
				At = 4;
			}
			int flags = Af | OPCODE;

			writer.putByte(flags);
			writer.putPDU(pdu.itemIdentifier);
			// Af is zero only in the binding case, so here it chooses binding or alias just as At
			// == 0 does on the read side.
			if(Af != 0) {
				writer.putValue(pdu.alias, At);
			} else {
				writer.putPDU(pdu.binding);
			}
			// The value list must come last, because ValueListPDU's reader consumes every
			// remaining byte.
			writer.putShort(pdu.sequence);
			writer.putPDU(pdu.valueList);
			
		}

	}

}
