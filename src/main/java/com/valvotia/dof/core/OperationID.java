package com.valvotia.dof.core;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedStringException;
import com.valvotia.dof.core.string.FormatStringAdapter;
import com.valvotia.dof.core.string.FormatStringReader;
import com.valvotia.dof.core.string.FormatStringWriter;
import com.valvotia.dof.protocol.type.CompressedUnsigned32BitPDU;
import com.valvotia.dof.protocol.type.OperationIdentifierPDU;

/**
 * This class represents a DOF operation ID.
 */
public class OperationID
{
	private final SourceID sid;
	private final int opcnt;

	/**
	 * Constructor, not validated.
	 * 
	 * @param sid
	 * @param opcnt
	 */
	private OperationID(SourceID sid, int opcnt)
	{
		// Nothing is validated, and sid may be null. getPDU and toBytes dereference sid, so they
		// require a non-null one.
		this.sid = sid;
		this.opcnt = opcnt;
	}

	/**
	 * Bridging method for validated operation ID.
	 * 
	 * @return operation identifier PDU.
	 */
	public OperationIdentifierPDU getPDU()
	{
		return new OperationIdentifierPDU(sid.getSourceIdentifierPDU(), new CompressedUnsigned32BitPDU(opcnt));
	}

	public SourceID getSourceID()
	{
		return sid;
	}

	public int getCount()
	{
		return opcnt;
	}

	/**
	 * Turns operation id into a byte array representing operation identifier.
	 * 
	 * @return byte array representing operation identifier.
	 */
	public byte[] toBytes()
	{
		return getPDU().toBytes();
	}

	/**
	 * Creates a new operationID with the given source identifier and existing
	 * opcnt.
	 * 
	 * @param sid
	 * @return operationID with given sid and existing opcnt.
	 */
	public OperationID withSourceID(SourceID sid)
	{
		// A new instance is returned and this one is left unchanged. The count is kept as is.
		return new OperationID(sid, this.opcnt);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + opcnt;
		// A null source ID hashes as 0. This matches equals, which treats two null source IDs as
		// equal.
		result = prime * result + ((sid == null) ? 0 : sid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean result = true;

		// The same reference leaves result at its initial true.
		if (this == obj) {
		}
		else if (obj == null) {
			result = false;
		}
		else if (getClass() != obj.getClass()) {
			result = false;
		}
		else {
			OperationID other = (OperationID) obj;
			if (opcnt != other.opcnt) {
				result = false;
			}
			else if (sid == null) {
				if (other.sid != null) {
					result = false;
				}
			}
			else if (!sid.equals(other.sid)) {
				result = false;
			}
		}

		return result;
	}

	@Override
	public String toString()
	{
		return new FormatStringWriter().putObject(this).toString();
	}

	/**
	 * Creates an {@link OperationID} object given an {@link OperationIdentifierPDU}.
	 * @param pdu
	 * @return an operationID object
	 */
	public static OperationID create(OperationIdentifierPDU pdu)
	{
		if (pdu == null) {
			throw new IllegalArgumentException("pdu == null");
		}

		return new OperationID(SourceID.create(pdu.getSid()), pdu.getOpcnt().getValue());
	}

	/**
	 * Creates an OperationID object with the given data.
	 * 
	 * @param sid
	 * @param opcnt
	 * @return an operationID object
	 */
	public static OperationID create(SourceID sid, int opcnt)
	{
		return new OperationID(sid, opcnt);
	}

	/**
	 * Converts a Format String representation of a DOF Operation ID to an
	 * {@link OperationID}.
	 * 
	 * @param format
	 * @return {@link OperationID} from format string
	 */
	public static OperationID create(String format)
	{
		if (format == null) {
			throw new IllegalArgumentException("format == null");
		}

		return new FormatStringReader(format).nextObject(OperationID.class);
	}

	/**
	 * Provides Format String Functionality in the library.
	 */
	public static class StringAdapter implements FormatStringAdapter<OperationID>
	{
		@Override
		public OperationID read(FormatStringReader reader) throws DOFIOException
		{
			if (reader.nextChar() != '[') {
				throw new MalformedStringException("OperationID must begin with [");
			}

			SourceID sid = reader.nextSourceID();

			if (reader.nextChar() != ':') {
				throw new MalformedStringException("OperationID must be deliminated by :");
			}

			int opcnt = reader.nextInt();

			if (reader.nextChar() != ']') {
				throw new MalformedStringException("OperationID must end with ]");
			}

			return OperationID.create(sid, opcnt);
		}

		@Override
		public void write(FormatStringWriter writer, OperationID value)
		{
			writer.putChar('[');

			if (value.getSourceID() != null) {
				writer.putObject(value.getSourceID());
			}
			else {
				// A null source ID is written as the literal "Implicit" in place of a source
				// identifier.
				writer.putString("Implicit");
			}

			writer.putChar(':');
			writer.putInt(value.getCount());
			writer.putChar(']');
		}
	}
}
