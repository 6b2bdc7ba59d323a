/*
 * Models the version-2 DPP command header and converts it to and from bytes. The constructor
 * stores field values that are already decoded. getFlags and getDPPHeaderFields derive the flag
 * byte and the trailing field bytes from those values. The nested Adapter writes a version byte,
 * then the flag byte when it is nonzero, then those fields. Adapter.read reverses this, using the
 * flag bits to decide which optional fields follow, and passes the decoded values back through the
 * constructor so its checks apply to parsed input too.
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

public class DPPv2CommandHeaderPDU extends GeneralDPPHeaderPDU {
	
	/**
	 * Written as the low seven bits of the first byte; read rejects any other value there.
	 */
	public static final byte VERSION = 2;
	
	//If null and isImplicitSid is false, sid is either implicit (i.e., it's a
	//unicast where the sid is already configured), or broadcast.
	private final SourceIdentifierPDU sid;
	
	//If isImplicitSid is true, Request apply to all sources.  If
	//isImplicitSid is false and sid is null, use the already-
	//configured SID for this Source.
	private final boolean isImplicitSid;
	
	//If null, only apply to Source defined by sid field.
	private final CompressedUnsigned32BitPDU opcnt;
	
	//Use 0 for null. Must be [0,255].
	private final short sequence;
	
	//Use 0 for null. Must be [0,255].
	private final short retry;
	
	//Use 0 for null.
	private final int duration;
	
	/**
	 * When non-null it sets flag bit 7 and is written last, after the duration byte; read parses
	 * it with the caller's context.
	 */
	private final DPPv2SecurityHeaderPDU securityHeader;
	
	/**
	 * Carried only as flag bit 0 (C) and adds no field bytes.
	 */
	private final boolean isCompleteOnFinal;
	
	public DPPv2CommandHeaderPDU(SourceIdentifierPDU sid,
			boolean isImplicitSid,
			CompressedUnsigned32BitPDU opcnt,
			short sequence,
			short retry,
			int duration,
			DPPv2SecurityHeaderPDU securityHeader,
			boolean isCompleteOnFinal) {
		// Only an explicit sid combined with the implicit flag is rejected here; other sid/opcnt
		// combinations that fit no op are accepted now but make getOp throw IllegalStateException
		// once the flags are built.
		if (isImplicitSid && sid != null) {
			throw new IllegalArgumentException("isImplicitSid && sid != null");
		}
		// Sequence and retry each take one wire byte, so values above 255 cannot be encoded.
		if (sequence > 0xFF) {
			throw new IllegalArgumentException("sequence > 0xFF");
		}
		if (retry > 0xFF) {
			throw new IllegalArgumentException("retry > 0xFF");
		}
		this.sid = sid;
		this.isImplicitSid = isImplicitSid;
		this.opcnt = opcnt;
		this.sequence = sequence;
		this.retry = retry;
		this.duration = duration;
		this.securityHeader = securityHeader;
		this.isCompleteOnFinal = isCompleteOnFinal;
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

	public short getSequence() {
		return sequence;
	}

	public short getRetry() {
		return retry;
	}

	public int getDuration() {
		return duration;
	}

	public DPPv2SecurityHeaderPDU getSecurityHeader() {
		return securityHeader;
	}

	public boolean isCompleteOnFinal() {
		return isCompleteOnFinal;
	}

	@Override
	public byte getVersion() {
		return VERSION;
	}

	@Override
	public byte[] getFlags() {
		// Flag layout from high to low: bit 7 security header present, bits 6-5 op, bit 4 left
		// clear (read rejects it for commands), bit 2 sequence present, bit 1 retry present, bit 0
		// complete-on-final; for example op 3 with a security header and sequence 5 gives
		// 0x80|0x60|0x04 = 0xE4.
		byte flag = 0;
		if (securityHeader != null) {
			flag = (byte)(1 << 7);
		}
		flag = (byte)(flag | (getOp() << 5));
		// Zero doubles as absent, so a sequence of 0 sets no bit and writes no byte, and read
		// yields 0 when the bit is clear.
		if (sequence != 0) {
			flag = (byte)(flag | (1 << 2));
		}
		if (retry != 0) {
			flag = (byte)(flag | (1 << 1));
		}
		if (isCompleteOnFinal) {
			flag = (byte)(flag | 1);
		}
		return new byte[] { flag };
	}

	@Override
	public byte[] getDPPHeaderFields() {
		// Field order must match Adapter.read: sid, opcnt, sequence, retry, duration, security
		// header; each optional field is announced only by a flag bit, so this method and getFlags
		// must change together.
		PacketWriter writer = new PacketWriter();
		if (sid != null) {
			writer.putPDU(sid);
		}
		if (opcnt != null) {
			writer.putPDU(opcnt);
		}
		if (sequence != 0) {
			writer.putValue(sequence, 1);
		}
		if (retry != 0) {
			writer.putValue(retry, 1);
		}
		// The duration byte is always written, even when duration is 0.
		writer.putValue(getDurationField(), 1);
		if (securityHeader != null) {
			writer.putPDU(securityHeader);
		}
		return writer.getBytes();
	}

	@Override
	public String toString() {
		return "DPPv2CommandHeader [sid=" + sid + ", isImplicitSid=" + isImplicitSid + ", opcnt=" + opcnt
				+ ", sequence=" + sequence + ", retry=" + retry + ", duration=" + duration + ", securityHeader="
				+ securityHeader + ", isCompleteOnFinal=" + isCompleteOnFinal + "]";
	}
	
	private byte getOp() {
		int op;
		// Maps the sid/opcnt shape to the two-bit op: 0 for neither, 1 for implicit sid with
		// opcnt, 3 for explicit sid with opcnt; op 2 is not produced here and read rejects it.
		if (sid == null && !isImplicitSid && opcnt == null) {
			op = 0;
		} else if (sid == null && isImplicitSid && opcnt != null) {
			op = 1;
		} else if (sid != null && !isImplicitSid && opcnt != null) {
			op = 3;
		} else {
			throw new IllegalStateException("Impossible op value");
		}
		return (byte)op;
	}
	
	private short getDurationField() {
		// Durations up to 128 are stored as is, larger ones in steps of 32 above 128 with
		// truncation; 320 gives (192/32)+128 = 134, and 330 also gives 134.
		return duration <= 128 ? (short)duration : (short)(((duration - 128) / 32) + 128);
	}

	@Override
	public int hashCode() {
		// Stays consistent with equals, which also compares toBytes() output.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj) {
			result = true;
		} else if (obj != null && obj instanceof DPPv2CommandHeaderPDU) {
			DPPv2CommandHeaderPDU other = (DPPv2CommandHeaderPDU)obj;
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;
	}
	
	public static DPPv2CommandHeaderPDU fromBytes(byte[] bytes) throws BinaryFormatException {
		PacketReader reader = new PacketReader(bytes);
		return reader.nextPDU(DPPv2CommandHeaderPDU.class);
	}
	
	public static class Adapter implements PDUAdapter<DPPv2CommandHeaderPDU> {

		@Override
		public DPPv2CommandHeaderPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
			// High bit F tells whether a flag byte follows; the low seven bits must equal the
			// version.
			byte firstByte = reader.nextByte();
			boolean isF = (firstByte & 0x80) > 0;
			byte version = (byte)(firstByte & 0x7F);
			if (version != VERSION) {
				throw new MalformedBinaryException("Version != 2");
			}
			boolean isS = false;
			byte op = 0;
			boolean isV = false;
			boolean isQ = false;
			boolean isR = false;
			boolean isC = false;
			// Without a flag byte every flag is false and op is 0, matching write, which omits the
			// byte when it would be zero.
			if (isF) {
				byte flags = reader.nextByte();
				isS = ((flags & 0x80) > 0);
				op = (byte)((flags & 0x60) >> 5);
				isV = (flags & 0x10) > 0;
				isQ = (flags & 0x04) > 0;
				isR = (flags & 0x02) > 0;
				isC = (flags & 0x01) > 0;
			}
			// Bit 4 marks a response header, so it must be clear here.
			if (isV) {
				throw new MalformedBinaryException("V must not be set on DPPv2CommandHeader.");
			}
			SourceIdentifierPDU sid;
			boolean isImplicitSid;
			CompressedUnsigned32BitPDU opcnt;
			if (op == 0) {
				sid = null;
				isImplicitSid = false;
				opcnt = null;
			} else if (op == 1) {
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
			short sequence;
			if (isQ) {
				sequence = reader.nextUnsignedByte();
			} else {
				sequence = 0;
			}
			short retry;
			if (isR) {
				retry = reader.nextUnsignedByte();
			} else {
				retry = 0;
			}
			// Inverse of getDurationField: field 134 gives 128 + 32*6 = 320, and field 255 gives
			// 128 + 32*127 = 4192, the largest duration this byte can carry.
			short durationField = reader.nextUnsignedByte();
			int duration;
			if (durationField == 0) {
				duration = 0;
			} else if (durationField <= 128) {
				duration = durationField;
			} else {
				duration = 128 + (32 * (durationField - 128));
			}
			DPPv2SecurityHeaderPDU securityHeader;
			if (isS) {
				securityHeader = reader.nextPDU(DPPv2SecurityHeaderPDU.class, context);
			} else {
				securityHeader = null;
			}
			return new DPPv2CommandHeaderPDU(sid, isImplicitSid, opcnt, sequence, retry,
					duration, securityHeader, isC);
		}

		@Override
		public void write(PacketWriter writer, DPPv2CommandHeaderPDU pdu) {
			// The F bit is set only when the flag byte is nonzero, so a header with op 0 and no
			// optional flags encodes as just the version byte 0x02 and the duration byte.
			byte flag = pdu.getFlags()[0];
			byte firstByte = VERSION;
			if (flag != 0) {
				firstByte = (byte)((1 << 7) | firstByte);
			}
			writer.putByte(firstByte);
			if (flag != 0) {
				writer.putByte(flag);
			}
			writer.putBytes(pdu.getDPPHeaderFields());
		}
		
	}
	
}
