/*
 * Encodes and decodes a permission that grants binding rights over lists of interface and object
 * identifiers, plus an optional attribute list. The constructor checks and stores the flags and
 * lists. getData packs them into a data block: one flag byte, three count bytes, then the items.
 * The nested Adapter writes that block behind a compressed permission type and block length, and
 * reverses the steps on read. hashCode and equals compare the bytes that toBytes returns, so two
 * instances match exactly when they serialize identically.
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
import com.valvotia.dof.protocol.type.ObjectIdentifierPDU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BindingPermissionWithWildcardsPDU extends PermissionPDU {
	/**
	 * An attribute-count byte of 0xFF marks a null attribute list, which is distinct from an empty
	 * one with count 0. An attribute list therefore needs fewer than 255 entries to read back as a
	 * list.
	 */
	private static final int NO_ATTRIBUTES = 0xFF;
	/**
	 * Written as the compressed type prefix by Adapter.write, and checked against the first value
	 * in Adapter.read.
	 */
	public static final short PERMISSION_TYPE = 1;

	// F
	private final boolean isSession;
	private final boolean isProvide;
	private final boolean isRead;
	private final boolean isWrite;
	private final boolean isExecute;
	// Scope
	private final List<InterfaceIdentifierPDU> interfaceList;
	private final List<ObjectIdentifierPDU> objectList;
	private final List<BindingPermissionAttributePDU> attributeList;

	/**
	 * A null interface or object list becomes an empty list, while attributeList is kept as given,
	 * with null meaning absent. All three lists are stored as passed, so later changes by the
	 * caller show up in getData, equals and hashCode.
	 */
	public BindingPermissionWithWildcardsPDU(boolean isSession, boolean isProvide, boolean isRead, boolean isWrite, boolean isExecute,
			List<InterfaceIdentifierPDU> interfaceList, List<ObjectIdentifierPDU> objectList, List<BindingPermissionAttributePDU> attributeList) {
		if (interfaceList == null) {
			interfaceList = new ArrayList<InterfaceIdentifierPDU>();
		}
		if (objectList == null) {
			objectList = new ArrayList<ObjectIdentifierPDU>();
		}
		
		// This runs after the null replacement above, so a null objectList passes; any identifier
		// carrying an attribute throws IllegalArgumentException.
		for (ObjectIdentifierPDU oid : objectList) {
			if (oid.getAttribute() != null) {
				throw new IllegalArgumentException("oids not allowed to have attributes.");
			}
		}
		
		this.isSession = isSession;
		this.isProvide = isProvide;
		this.isRead = isRead;
		this.isWrite = isWrite;
		this.isExecute = isExecute;
		this.interfaceList = interfaceList;
		this.objectList = objectList;
		this.attributeList = attributeList;
	}

	@Override
	public short getPermissionType() {
		return PERMISSION_TYPE;
	}

	@Override
	public byte[] getData() {
		PacketWriter writer = new PacketWriter();
		// Bit layout: session 0x10, provide 0x08, read 0x04, write 0x02, execute 0x01; for example
		// read plus write gives 0x06, matching the masks in Adapter.read.
		int flags = ((isSession ? 16 : 0) | (isProvide ? 8 : 0) | (isRead ? 4 : 0) | (isWrite ? 2 : 0) | (isExecute ? 1 : 0));
		writer.putByte(flags);

		// Each count takes one byte, matching the unsigned-byte reads in Adapter.read.
		writer.putByte(interfaceList.size());
		writer.putByte(objectList.size());
		if (attributeList == null) {
			writer.putByte(NO_ATTRIBUTES);
		} else {
			writer.putByte(attributeList.size());
		}

		// Items follow in the order interfaces, objects, attributes, which is the order
		// Adapter.read consumes them.
		for (InterfaceIdentifierPDU iid : interfaceList) {
			writer.putPDU(iid);
		}

		for (ObjectIdentifierPDU oid : objectList) {
			writer.putPDU(oid);
		}

		if (attributeList != null) {
			for (BindingPermissionAttributePDU att : attributeList) {
				writer.putPDU(att);
			}
		}

		return writer.getBytes();
	}

	public boolean isSession() {
		return isSession;
	}

	public boolean isProvide() {
		return isProvide;
	}

	public boolean isRead() {
		return isRead;
	}

	public boolean isWrite() {
		return isWrite;
	}

	public boolean isExecute() {
		return isExecute;
	}

	public List<InterfaceIdentifierPDU> getInterfaceList() {
		return interfaceList;
	}

	public List<ObjectIdentifierPDU> getObjectList() {
		return objectList;
	}

	public List<BindingPermissionAttributePDU> getAttributeList() {
		return attributeList;
	}
	
	@Override
	public int hashCode() {
		// Hashes the serialized form, so it stays consistent with equals.
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		
		if (this == obj) {
			result = true;
		} else if (obj != null && obj instanceof BindingPermissionWithWildcardsPDU) {
			BindingPermissionWithWildcardsPDU other = (BindingPermissionWithWildcardsPDU)obj;
			
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}
		
		return result;
	}
	
	/**
	 * Expects the full encoding from Adapter.write, including the type and length prefix.
	 */
	public static BindingPermissionWithWildcardsPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(BindingPermissionWithWildcardsPDU.class);
	}
	
	public static class Adapter implements PDUAdapter<BindingPermissionWithWildcardsPDU> {
		@Override
		public BindingPermissionWithWildcardsPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			CompressedUnsigned16BitPDU type = reader.nextCompressedUnsigned16Bit();
			if (type.getValue() != PERMISSION_TYPE) {
				throw new MalformedBinaryException("Invalid Permission Type");
			}

			// The block length is read and discarded; parsing relies on the count bytes instead.
			reader.nextCompressedUnsigned16Bit(); // Data block length

			// Only the low five bits are tested, so a sign-extended byte value does not change the
			// flags.
			int flags = reader.nextByte();
			boolean isSession = (flags & 0x10) != 0;
			boolean isProvide = (flags & 0x08) != 0;
			boolean isRead = (flags & 0x04) != 0;
			boolean isWrite = (flags & 0x02) != 0;
			boolean isExecute = (flags & 0x01) != 0;

			// The counts are unsigned, so each is 0 to 255.
			int interfaceCount = reader.nextUnsignedByte();
			int objectCount = reader.nextUnsignedByte();
			int attributeCount = reader.nextUnsignedByte();

			List<InterfaceIdentifierPDU> interfaceList = new ArrayList<InterfaceIdentifierPDU>();
			for (int i = 0; i < interfaceCount; i++) {
				interfaceList.add(reader.nextPDU(InterfaceIdentifierPDU.class));
			}
			
			List<ObjectIdentifierPDU> objectList = new ArrayList<ObjectIdentifierPDU>();
			for (int i = 0; i < objectCount; i++) {
				objectList.add(reader.nextPDU(ObjectIdentifierPDU.class));
			}
			
			List<BindingPermissionAttributePDU> attributeList = null;
			// A count of 0xFF yields a null list, not 255 entries.
			if (attributeCount != NO_ATTRIBUTES) {
				attributeList = new ArrayList<BindingPermissionAttributePDU>();
				for (int i = 0; i < attributeCount; i++) {
					attributeList.add(reader.nextPDU(BindingPermissionAttributePDU.class));
				}
			}
			
			// Decoded values pass through the constructor, so an object identifier with an
			// attribute makes read throw IllegalArgumentException rather than
			// MalformedBinaryException.
			return new BindingPermissionWithWildcardsPDU(isSession, isProvide, isRead, isWrite, isExecute, interfaceList, objectList, attributeList);
		}

		@Override
		public void write(PacketWriter writer, BindingPermissionWithWildcardsPDU pdu) {
			// The length prefix is taken from the same getData result that is written next, so it
			// always equals the block size.
			writer.putPDU(new CompressedUnsigned16BitPDU(PERMISSION_TYPE));
			byte[] data = pdu.getData();
			writer.putPDU(new CompressedUnsigned16BitPDU(data.length));
			writer.putBytes(data);
		}
	}
}
