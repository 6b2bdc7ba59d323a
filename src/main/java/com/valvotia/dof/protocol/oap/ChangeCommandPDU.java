/*
 * Encodes and decodes change command 0x02 on an item. Its scope is either a full binding or a
 * numeric alias, and it carries a 16-bit sequence and a value list. The two constructors choose
 * the scope. The Adapter writes a flag byte whose top two bits give the alias width, with zero
 * meaning a binding follows. It then writes the item identifier, the alias or binding, the
 * sequence and the value list, while getData yields only the last two. Command control is never
 * allowed: getCommandControl returns null and read rejects the C bit.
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

public class ChangeCommandPDU extends OAPItemOrientedCommandPDU {
	public static final byte OPCODE = 0x02;

	// Scope
	private final ItemIdentifierPDU itemIdentifier;
	private final BindingPDU binding;
	/**
	 * Stays 0 when a binding is used; Adapter.write chooses between alias and binding by testing
	 * binding for null, not by looking at alias.
	 */
	private final int alias;
	// Data Blocks
	private final int sequence;
	private final ValueListPDU valueList;

	/**
	 * The sequence must fit the two bytes that putShort writes. valueList is not checked here.
	 */
	public ChangeCommandPDU(ItemIdentifierPDU itemIdentifier, BindingPDU binding, int sequence, ValueListPDU valueList) {
		if (itemIdentifier == null) {
			throw new IllegalArgumentException("itemIdentifier == null");
		}
		if (binding == null) {
			throw new IllegalArgumentException("binding == null");
		}
		if (sequence < 0 || sequence > 0xFFFF) {
			throw new IllegalArgumentException("sequence < 0 || sequence > 0xFFFF");
		}

		this.itemIdentifier = itemIdentifier;
		this.binding = binding;
		this.alias = 0;
		this.sequence = sequence;
		this.valueList = valueList;
	}

	/**
	 * Alias 0 is accepted and is written as a one-byte alias.
	 */
	public ChangeCommandPDU(ItemIdentifierPDU itemIdentifier, int alias, int sequence, ValueListPDU valueList) {
		if (itemIdentifier == null) {
			throw new IllegalArgumentException("itemIdentifier == null");
		}
		if (alias < 0) {
			throw new IllegalArgumentException("alias < 0");
		}
		if (sequence < 0 || sequence > 0xFFFF) {
			throw new IllegalArgumentException("sequence < 0 || sequence > 0xFFFF");
		}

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
		// Always null, which matches read rejecting the control flag.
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
		// Only the sequence and value list go into this block; Adapter.write adds the flag byte,
		// item identifier and scope around them.
		PacketWriter writer = new PacketWriter();

		writer.putShort(sequence);
		writer.putPDU(valueList);

		return writer.getBytes();
	}

	public int getSequence() {
		return sequence;
	}

	public ValueListPDU getValueList() {
		return valueList;
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		
		if (this == obj) {
			result = true;
		} else if (obj != null && obj instanceof ChangeCommandPDU) {
			ChangeCommandPDU other = (ChangeCommandPDU)obj;
			
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}
		
		return result;
	}
	
	public static ChangeCommandPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(ChangeCommandPDU.class);
	}
	
	public static class Adapter implements PDUAdapter<ChangeCommandPDU> {
		@Override
		public ChangeCommandPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			int flags = reader.nextByte();

			// Bits 7 and 6 give the alias width: 0 means a binding follows, 1 means 1 byte, 2
			// means 2 bytes, and 3 means 4 bytes. For example, flags 0x82 gives width 2 and opcode
			// 2.
			int aliasLength = (flags & 0xC0) >> 6;
			if (aliasLength == 3) {
				aliasLength = 4;
			}
			boolean cFlag = (flags & 0x20) != 0;
			// The low five bits hold the opcode and must equal 0x02.
			int opcode = flags & 0x1F;

			if (cFlag) {
				throw new MalformedBinaryException("Change Command cannot have control");
			}
			if (opcode != OPCODE) {
				throw new MalformedBinaryException("Invalid Opcode");
			}

			ItemIdentifierPDU itemIdentifier = reader.nextPDU(ItemIdentifierPDU.class);

			int alias = 0;
			BindingPDU binding = null;
			// The alias width alone decides whether a binding or an alias comes next.
			if (aliasLength == 0) {
				binding = reader.nextPDU(BindingPDU.class);
			} else {
				alias = (int) reader.nextValue(aliasLength);
			}

			// The sequence is read unsigned, so it always passes the 0 to 0xFFFF constructor
			// check.
			int sequence = reader.nextUnsignedShort();
			ValueListPDU valueList = reader.nextPDU(ValueListPDU.class);

			// The constructor is chosen by which scope was read, which keeps binding and alias
			// exclusive.
			return binding == null ? new ChangeCommandPDU(itemIdentifier, alias, sequence, valueList) : new ChangeCommandPDU(itemIdentifier, binding,
					sequence, valueList);
		}

		@Override
		public void write(PacketWriter writer, ChangeCommandPDU pdu) {
			// The narrowest width that holds the alias is picked. For example, alias 300 exceeds
			// 0xFF but not 0xFFFF, so it gets aFlag 0x80 and 2 bytes, and the flag byte is 0x82.
			int aFlag = 0;
			int aliasLength = 0;
			if (pdu.binding == null) {
				if (pdu.alias <= 0xFF) {
					aFlag = 0x40;
					aliasLength = 1;
				} else if (pdu.alias <= 0xFFFF) {
					aFlag = 0x80;
					aliasLength = 2;
				} else {
					aFlag = 0xC0;
					aliasLength = 4;
				}
			}

			// The C bit 0x20 is never set, matching getCommandControl returning null.
			int flags = (aFlag | OPCODE);

			writer.putByte(flags);

			writer.putPDU(pdu.itemIdentifier);

			// aFlag is nonzero exactly when binding is null, so this branch mirrors the
			// aliasLength test in read.
			if (aFlag != 0) {
				writer.putValue(pdu.alias, aliasLength);
			} else {
				writer.putPDU(pdu.binding);
			}

			writer.putShort(pdu.sequence);
			writer.putPDU(pdu.valueList);
		}
	}
}
