package com.valvotia.dof.protocol.oap;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.type.InterfaceIdentifierPDU;
import com.valvotia.dof.protocol.type.ObjectIdentifierPDU;

import java.util.Arrays;

/**
 * A binding of an interface identifier to an object identifier, encoded as the iid followed by the oid.
 */
public class BindingPDU extends ProtocolDataUnit {
	
	/**
	 * Both fields are non-null after construction, so write can serialize them without checks.
	 */
	private final InterfaceIdentifierPDU iid;
	private final ObjectIdentifierPDU oid;

	/**
	 * @param iid MUST NOT be {@code null}.
	 * @param oid MUST NOT be {@code null}.
	 * @throws IllegalArgumentException iid is {@code null}.
	 * @throws IllegalArgumentException oid is {@code null}.
	 */
	public BindingPDU(InterfaceIdentifierPDU iid, ObjectIdentifierPDU oid) {
		super();
		if (iid == null) {
			throw new IllegalArgumentException("iid == null");
		}
		if (oid == null) {
			throw new IllegalArgumentException("oid == null");
		}

		this.iid = iid;
		this.oid = oid;
	}

	public InterfaceIdentifierPDU getInterfaceIdentifier() {
		return this.iid;
	}

	public ObjectIdentifierPDU getObjectIdentifier() {
		return this.oid;
	}

	@Override
	public String toString() {
		// Relies on the iid and oid toString output; no byte encoding is shown.
		return "Binding [iid=" + iid + ", oid=" + oid + "]";
	}

	@Override
	public int hashCode() {
		// Hashing the encoded bytes keeps hashCode in step with the byte-based equals.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj) {
			result = true;
		} else if (obj != null && obj instanceof BindingPDU) {
			BindingPDU other = (BindingPDU) obj;
			// Equal only when the encoded iid and oid match exactly.
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return result;
	}

	/**
	 * @return A {@link BindingPDU} object, NEVER {@code null}.
	 * @throws BinaryFormatException {@code bytes} does not have a valid {@link BindingPDU} representation.
	 */
	public static BindingPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(BindingPDU.class);
	}

	public static class Adapter implements PDUAdapter<BindingPDU> {

		@Override
		public BindingPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// The iid comes before the oid; this order must match write.
			InterfaceIdentifierPDU iid = reader.nextPDU(InterfaceIdentifierPDU.class);
			ObjectIdentifierPDU oid = reader.nextPDU(ObjectIdentifierPDU.class);
			return new BindingPDU(iid, oid);
		}

		@Override
		public void write(PacketWriter writer, BindingPDU pdu) {
			// Written iid first, then oid, the order read parses them in.
			writer.putPDU(pdu.iid);
			writer.putPDU(pdu.oid);
		}

	}

}
