/*
 * Describes an event as an item identifier plus an ordered list of parameter types. The Adapter
 * writes the identifier, a one-byte count, then each type reference in list order. read mirrors
 * that order and builds a new list of the decoded types. Equality and hashing compare the toBytes
 * output, so parameter order matters.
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

public class EventPDU extends ProtocolDataUnit {

	private final ItemIdentifierPDU eventIdentifier;
	/**
	 * Stored by reference as passed in; the constructor checks only the identifier, and write
	 * calls size() on this list.
	 */
	private final List<TypeReferencePDU> eventParameterTypes;
	
	public EventPDU(final ItemIdentifierPDU eventIdentifier, final List<TypeReferencePDU> eventParameterTypes) {
		if (eventIdentifier == null) {
			throw new IllegalArgumentException("eventIdentifier == null");
		}		
		
		this.eventIdentifier = eventIdentifier;
		this.eventParameterTypes = eventParameterTypes;
	}

	public ItemIdentifierPDU getEventIdentifier() {
		return eventIdentifier;
	}

	public List<TypeReferencePDU> getEventParameterTypes() {
		return eventParameterTypes;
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
		} else if ((obj != null) && (obj instanceof EventPDU)) {
			EventPDU who = (EventPDU)obj;
			b = Arrays.equals(toBytes(), who.toBytes());
		}
		
		return b;
	}

	public static EventPDU fromBytes(final byte[] bytes) throws BinaryFormatException {
		PacketReader r = new PacketReader(bytes);
		return r.nextPDU(EventPDU.class);
	}
	
	public static class Adapter implements PDUAdapter<EventPDU> {

		@Override
		public EventPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			ItemIdentifierPDU eventIdentifier = reader.nextPDU(ItemIdentifierPDU.class);
			
			// A single byte carries the count, and a count of zero yields an empty list.
			int eventParameterCount = reader.nextByte();
			
			List<TypeReferencePDU> eventParameterList = new ArrayList<TypeReferencePDU>();
			
			for (int i = 0; i < eventParameterCount; i++) {
				// Type references are parsed one after another, so the list keeps wire order.
				eventParameterList.add(reader.nextPDU(TypeReferencePDU.class));
			}
			
			return new EventPDU(eventIdentifier, eventParameterList);
		}

		@Override
		public void write(PacketWriter writer, EventPDU pdu) {
			writer.putPDU(pdu.eventIdentifier);
			// Only one byte is written for the count, so the list size has to fit in a byte for
			// read to recover it.
			writer.putByte(pdu.eventParameterTypes.size());
			for (TypeReferencePDU t : pdu.eventParameterTypes) {
				writer.putPDU(t);
			}
		}
	}
}
