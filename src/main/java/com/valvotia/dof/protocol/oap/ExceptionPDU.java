/*
 * Describes an exception as an item identifier followed by an ordered list of parameter types,
 * laid out on the wire the same way as an event. write emits the identifier, a single count byte
 * and each type reference in order. read consumes them in that order into a fresh ArrayList. Two
 * instances are equal when their toBytes arrays match.
 */
package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.type.TypeReferencePDU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExceptionPDU extends ProtocolDataUnit {

	private final ItemIdentifierPDU exceptionIdentifier;
	/**
	 * Stored by reference from the constructor, which checks only the identifier.
	 */
	private final List<TypeReferencePDU> exceptionParameterTypes;
	
	public ExceptionPDU(final ItemIdentifierPDU exceptionIdentifier, final List<TypeReferencePDU> exceptionParameterTypes) {
		if (exceptionIdentifier == null) {
			throw new IllegalArgumentException("exceptionIdentifier == null");
		}		
		
		this.exceptionIdentifier = exceptionIdentifier;
		this.exceptionParameterTypes = exceptionParameterTypes;
	}

	public ItemIdentifierPDU getExceptionIdentifier() {
		return exceptionIdentifier;
	}

	public List<TypeReferencePDU> getExceptionParameterTypes() {
		return exceptionParameterTypes;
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
		} else if ((obj != null) && (obj instanceof ExceptionPDU)) {
			ExceptionPDU who = (ExceptionPDU)obj;
			// Comparing serialized bytes means both the identifier and the exact parameter order
			// must agree.
			b = Arrays.equals(toBytes(), who.toBytes());
		}
		
		return b;
	}

	public static ExceptionPDU fromBytes(final byte[] bytes) throws BinaryFormatException {
		PacketReader r = new PacketReader(bytes);
		return r.nextPDU(ExceptionPDU.class);
	}
	
	public static class Adapter implements PDUAdapter<ExceptionPDU> {

		@Override
		public ExceptionPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			ItemIdentifierPDU exceptionIdentifier = reader.nextPDU(ItemIdentifierPDU.class);
			
			// A zero count leaves the list empty, and the read ends after the identifier.
			int exceptionParameterCount = reader.nextByte();
			
			List<TypeReferencePDU> exceptionParameterList = new ArrayList<TypeReferencePDU>();
			
			// Each type reference is parsed in sequence, so the list keeps wire order.
			for (int i = 0; i < exceptionParameterCount; i++) {
				exceptionParameterList.add(reader.nextPDU(TypeReferencePDU.class));
			}
			
			return new ExceptionPDU(exceptionIdentifier, exceptionParameterList);
		}

		@Override
		public void write(PacketWriter writer, ExceptionPDU pdu) {
			writer.putPDU(pdu.exceptionIdentifier);
			// The count byte precedes the types and tells read how many to parse, so the list size
			// must fit in one byte.
			writer.putByte(pdu.exceptionParameterTypes.size());
			for (TypeReferencePDU t : pdu.exceptionParameterTypes) {
				writer.putPDU(t);
			}
		}
	}
}
