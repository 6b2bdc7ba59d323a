/*
 * Holds an ordered list of type definitions and encodes it as a compressed 16-bit count followed
 * by each definition in turn. The list is copied on construction and again on every getTypeList
 * call, so callers cannot change the held list. Equality and hashing both work on the bytes from
 * toBytes, so two contexts are equal only when they hold equally encoded definitions in the same
 * order.
 */
package com.valvotia.dof.protocol.type;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * TypeContext
 */
public class TypeContextPDU extends ProtocolDataUnit {
	private final List<TypeDefinitionPDU> typeList;
	
	/**
	 * Constructor
	 * 
	 * @param typeList list
	 */
	public TypeContextPDU(List<TypeDefinitionPDU> typeList) {
		this.typeList = new ArrayList<TypeDefinitionPDU>(typeList);
	}
	
	/**
	 * @return typeList
	 */
	public List<TypeDefinitionPDU> getTypeList() {
		return new ArrayList<TypeDefinitionPDU>(this.typeList);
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
		} else if (obj != null && obj instanceof TypeContextPDU) {
			TypeContextPDU other = (TypeContextPDU) obj;
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}
		
		return result;
	}
	
	/**
	 * Constructor (bytes)
	 * 
	 * @param bytes bytes
	 * @return obj
	 * @throws BinaryFormatException any
	 */
	public static TypeContextPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(TypeContextPDU.class);
	}
	
	/**
	 * Adapter
	 */
	public static class Adapter implements PDUAdapter<TypeContextPDU> {
		/**
		 * Constructor
		 */
		public Adapter() {
			// nop
		}

		@Override
		public TypeContextPDU read(
			PacketReader reader,
			PDUContext context
		) throws DOFIOException {
			// The count comes first and fixes how many definitions are read. A count of zero
			// yields an empty list and consumes nothing more.
			CompressedUnsigned16BitPDU count = reader.nextCompressedUnsigned16Bit();
			
			List<TypeDefinitionPDU> typeList = new ArrayList<TypeDefinitionPDU>();
			for (int i = 0; i < count.getValue(); ++i) {
				// Each entry goes through the TypeDefinitionPDU adapter, which picks the concrete
				// definition kind from its leading type identifier.
				typeList.add(reader.nextPDU(TypeDefinitionPDU.class));
			}
			
			return new TypeContextPDU(typeList);
		}

		@Override
		public void write(
			PacketWriter writer,
			TypeContextPDU pdu
		) {
			// The size of the held list is written first so that read can recover the exact number
			// of entries; the entries follow in list order.
			writer.putPDU(new CompressedUnsigned16BitPDU(pdu.typeList.size()));
			for (TypeDefinitionPDU t : pdu.typeList) {
				writer.putPDU(t);
			}
		}
	}
}
