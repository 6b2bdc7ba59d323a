/*
 * Represents a TRP application message as an appid plus exactly one body, either a command or a
 * response. The nested Adapter reads the appid, rejects anything other than the three TRP appids,
 * and then parses a command or a response body depending on whether the context marks the message
 * as a command. Writing emits the appid and then whichever body is set, mirroring the read order.
 * Equality and hashing compare the bytes from toBytes() rather than individual fields.
 */
package com.valvotia.dof.protocol.trp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

/**
 * TRP application format data
 */
public class TRPApplicationFormatPDU extends GeneralApplicationHeaderPDU {
	
	/**
	 * Each constructor rejects a null appid, so this field is never null.
	 */
	private final CompressedUnsigned16BitPDU appid;
	/**
	 * Exactly one of command and response is non-null, because each constructor sets one and
	 * leaves the other null.
	 */
	private final TRPApplicationCommandFormatPDU command;
	private final TRPApplicationResponseFormatPDU response;

	public TRPApplicationFormatPDU(CompressedUnsigned16BitPDU appid, TRPApplicationCommandFormatPDU command) {
		if(appid == null) throw new IllegalArgumentException("appid == null");
		if(command == null) throw new IllegalArgumentException("command == null");
		
		this.appid = appid;
		this.command = command;
		// A null response marks this as a command PDU; getApplicationData and the adapter's write
		// choose the body by testing command for null.
		this.response = null;
	}
	
	public TRPApplicationFormatPDU(CompressedUnsigned16BitPDU appid, TRPApplicationResponseFormatPDU response) {
		if(appid == null) throw new IllegalArgumentException("appid == null");
		if(response == null) throw new IllegalArgumentException("response == null");
		
		this.appid = appid;
		this.command = null;
		this.response = response;
	}

	
	
	public TRPApplicationCommandFormatPDU getCommand() {
		return command;
	}


	public TRPApplicationResponseFormatPDU getResponse() {
		return response;
	}


	/**
     * @return the appid
     */
    @Override
    public CompressedUnsigned16BitPDU getAPPID() {
        return appid;
    }

    /**
     * @return the applicationData
     */
    @Override
    public byte[] getApplicationData() {
        // When command is null the constructors guarantee that response is set, so this never
        // dereferences a null.
        return command != null ? command.toBytes() : response.toBytes();
    }

	
	@Override
	public String toString() {
		return "TRPApplicationFormat [command=" + command 
				+ ", response=" + response
				+ " ]";
	}

	@Override
	public int hashCode() {
		// Hashing the same bytes that equals compares keeps the two consistent for equal PDUs.
		return Arrays.hashCode(this.toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if(this == obj) result = true;
		else if(obj == null) result = false;
		else if(obj instanceof TRPApplicationFormatPDU) {
			TRPApplicationFormatPDU other = (TRPApplicationFormatPDU) obj;
			// Comparing bytes means two separately built PDUs with the same appid and body bytes
			// are equal even though they are different objects.
			result = Arrays.equals(this.toBytes(), other.toBytes());
		}
		return result;
	}

    public static TRPApplicationFormatPDU fromBytes(byte[] bytes, PDUContext context) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(TRPApplicationFormatPDU.class, context);
    }

    public static class Adapter implements PDUAdapter<TRPApplicationFormatPDU> {
        @Override
        public TRPApplicationFormatPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            CompressedUnsigned16BitPDU appid = reader.nextCompressedUnsigned16Bit();
            // The appid is validated before any body bytes are read, so an unknown appid fails
            // fast with MalformedBinaryException.
            if (appid.getValue() != Appids.TRPv1
                    && appid.getValue() != Appids.TRPv1_TWOFISH_SHA
                    && appid.getValue() != Appids.TRPv1_SMS4_SHA) {
                throw new MalformedBinaryException("Invalid TRP appid: " + appid.getValue());
            }

            TRPApplicationFormatPDU pdu;
            // The bytes carry no command-or-response marker that is read here, so parsing the same
            // bytes under a different context yields the other body type.
            if (context.isCommand()) {
                TRPApplicationCommandFormatPDU command = reader.nextPDU(TRPApplicationCommandFormatPDU.class, context);
                pdu = new TRPApplicationFormatPDU(appid, command);
            } else {
                TRPApplicationResponseFormatPDU response = reader.nextPDU(TRPApplicationResponseFormatPDU.class, context);
                pdu = new TRPApplicationFormatPDU(appid, response);
            }
            return pdu;
        }

        @Override
        public void write(PacketWriter writer, TRPApplicationFormatPDU pdu) {
            // The appid goes first so that the adapter's read sees it before the body.
            writer.putPDU(pdu.appid);
            if (pdu.command != null) {
                writer.putPDU(pdu.command);
            } else {
                writer.putPDU(pdu.response);
            }
        }
    }
}
