/*
 * Models the version-2 DPP response header and converts it to and from bytes. It uses the command
 * header's first-byte and flag layout. It always writes the flag byte, sets bit 4 to mark a
 * response, uses bit 0 as the intermediate marker, and encodes an implicit sid as op 2 rather than
 * 1. Only sid, opcnt and an optional security header follow the flags, with no sequence, retry or
 * duration. Adapter.read checks the version, F and V bits before decoding and hands the results to
 * the constructor.
 */
package com.valvotia.dof.protocol.dpp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.type.CompressedUnsigned32BitPDU;
import com.valvotia.dof.protocol.type.SourceIdentifierPDU;

import java.util.Arrays;

public class DPPv2ResponseHeaderPDU extends GeneralDPPHeaderPDU {
	
	public static final byte VERSION = 2;
	
	/**
	 * Sent as flag bit 0 (I) and adds no field bytes.
	 */
	private final boolean isIntermediate;
	
	//If null and isImplicitSid is false, sid is either implicit (i.e., it's a
	//unicast where the sid is already configured), or broadcast.
	private final SourceIdentifierPDU sid;
	
	//If isImplicitSid is true, Request apply to all sources.  If
	//isImplicitSid is false and sid is null, use the already-
	//configured SID for this Source.
	private final boolean isImplicitSid;
	
	//If null, only apply to Source defined by sid field.
	private final CompressedUnsigned32BitPDU opcnt;
	
	private final DPPv2SecurityHeaderPDU securityHeader;
	
	/**
	 * Nothing is validated here; an inconsistent sid/isImplicitSid/opcnt combination surfaces only
	 * when getOp runs during serialization, as an IllegalStateException.
	 */
	public DPPv2ResponseHeaderPDU(boolean isIntermediate,
			SourceIdentifierPDU sid,
			boolean isImplicitSid,
			CompressedUnsigned32BitPDU opcnt,
			DPPv2SecurityHeaderPDU securityHeader) {
		this.isIntermediate = isIntermediate;
		this.sid = sid;
		this.isImplicitSid = isImplicitSid;
		this.opcnt = opcnt;
		this.securityHeader = securityHeader;
	}

	public boolean isIntermediate() {
		return isIntermediate;
	}

	public SourceIdentifierPDU getSid() {
		return sid;
	}

	public boolean isImplicitSid() {
		return isImplicitSid;
	}

	public CompressedUnsigned32BitPDU getOpcnt() {
		return opcnt;
	}

	public DPPv2SecurityHeaderPDU getSecurityHeader() {
		return securityHeader;
	}

	@Override
	public byte getVersion() {
		return VERSION;
	}

	@Override
	public byte[] getFlags() {
		byte flag = 0;
		if (securityHeader != null) {
			flag = (byte)(1 << 7);
		}
		flag = (byte)(flag | (getOp() << 5));
		// Bit 4 (V) is always set; it distinguishes a response header, and the command header's
		// reader rejects it.
		flag = (byte)(flag | (1 << 4));
		if (isIntermediate) {
			flag = (byte)(flag | 1);
		}
		return new byte[] { flag };
	}

	@Override
	public byte[] getDPPHeaderFields() {
		// Order must match Adapter.read: sid, opcnt, then security header, with presence signalled
		// by op and the S bit.
		PacketWriter writer = new PacketWriter();
		if (sid != null) {
			writer.putPDU(sid);
		}
		if (opcnt != null) {
			writer.putPDU(opcnt);
		}
		if (securityHeader != null) {
			writer.putPDU(securityHeader);
		}
		return writer.getBytes();
	}

	@Override
	public String toString() {
		return "DPPv2ResponseHeader [sid=" + sid + ", opcnt=" + opcnt + ", securityHeader=" + securityHeader + "]";
	}
	
	private byte getOp() {
		// Implicit sid maps to op 2 here, and op 1 is never produced; read rejects op 1 for
		// responses.
		int op = 0;
		if (sid == null && !isImplicitSid && opcnt == null) {
			//No sid and no opcnt: op stays 0.
		} else if (sid == null && isImplicitSid && opcnt != null) {
			op = 2;
		} else if (sid != null && !isImplicitSid && opcnt != null) {
			op = 3;
		} else {
			throw new IllegalStateException(
					String.format("Impossible op value: %s, %b, %s",
							sid, isImplicitSid, opcnt));
		}
		return (byte)op;
	}

	@Override
	public int hashCode() {
		// Hashes the encoded bytes to stay consistent with equals.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj) {
			result = true;
		} else if (obj != null && obj instanceof DPPv2ResponseHeaderPDU) {
			DPPv2ResponseHeaderPDU other = (DPPv2ResponseHeaderPDU)obj;
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}
	
	public static DPPv2ResponseHeaderPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(DPPv2ResponseHeaderPDU.class);
	}
	
	public static class Adapter implements PDUAdapter<DPPv2ResponseHeaderPDU> {

		@Override
		public DPPv2ResponseHeaderPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			byte firstByte = reader.nextByte();
			boolean isF = (firstByte & 0x80) > 0;
			byte version = (byte)(firstByte & 0x7F);
			if (version != VERSION) {
				throw new MalformedBinaryException("Version != 2");
			}
			boolean isS = false;
			byte op = 0;
			boolean isV = false;
			boolean isI = false;
			// Unlike for commands, the flag byte is mandatory here, because it carries the V bit.
			if (!isF) {
				throw new MalformedBinaryException("F must be set on DPPv2ResponseHeader.");
			}
			if (isF) {
				byte flags = reader.nextByte();
				isS = ((flags & 0x80) > 0);
				op = (byte)((flags & 0x60) >> 5);
				isV = (flags & 0x10) > 0;
				isI = (flags & 0x01) > 0;
			}
			if (!isV) {
				throw new MalformedBinaryException("V must be set on DPPv2ResponseHeader.");
			}
			SourceIdentifierPDU sid;
			boolean isImplicitSid;
			CompressedUnsigned32BitPDU opcnt;
			// op selects which fields follow: 0 none, 2 opcnt only with implicit sid, 3 sid then
			// opcnt; 1 is invalid for responses.
			if (op == 0) {
				sid = null;
				isImplicitSid = false;
				opcnt = null;
			} else if (op == 2) {
				sid = null;
				isImplicitSid = true;
				opcnt = reader.nextCompressedUnsigned32Bit();
			} else if (op == 3) {
				sid = reader.nextPDU(SourceIdentifierPDU.class);
				isImplicitSid = false;
				opcnt = reader.nextCompressedUnsigned32Bit();
			} else {
				throw new MalformedBinaryException("Invalid op flag: " + op);
			}
			DPPv2SecurityHeaderPDU securityHeader;
			if (isS) {
				securityHeader = reader.nextPDU(DPPv2SecurityHeaderPDU.class, context);
			} else {
				securityHeader = null;
			}
			return new DPPv2ResponseHeaderPDU(isI, sid, isImplicitSid, opcnt, securityHeader);
		}

		@Override
		public void write(PacketWriter writer, DPPv2ResponseHeaderPDU pdu) {
			byte flag = pdu.getFlags()[0];
			// F is always set because getFlags always includes V, so the flag byte is never zero;
			// a final response with op 0 and no security header writes 0x82 then 0x10.
			byte firstByte = (byte)((1 << 7) | VERSION);
			writer.putByte(firstByte);
			writer.putByte(flag);
			writer.putBytes(pdu.getDPPHeaderFields());
		}
		
	}
	
}
