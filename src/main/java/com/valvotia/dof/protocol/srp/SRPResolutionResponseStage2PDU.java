/*
 * Models the stage-two SRP identity resolution payload as an immutable pair of optional byte
 * arrays, a 128-byte B and a 32-byte s, and converts it to and from the wire through the nested
 * Adapter. The Adapter's write frames the concatenated arrays with the fixed credential type and
 * stage plus a length prefix. Its read uses that length alone to decide which arrays follow.
 * Equality and hashing both serialize the instance, so two PDUs match exactly when their encoded
 * bytes match.
 */
package com.valvotia.dof.protocol.srp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.IdentityResolutionPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned24BitPDU;

import java.util.Arrays;

/**
 * The SRP Resolution Response Stage 2 PDU payload contains the SRP B value and salt.
 * Its format is specified by the following grammar:
 * <pre><code>
 * SRPResolutionResponseStage2 := &lt;CredentialType&gt; &lt;Stage&gt; &lt;Length&gt; &lt;Value&gt;
 * &lt;CredentialType&gt; := &lt;compressed unsigned 16 bit&gt;
 * &lt;Stage&gt; := &lt;unsigned 8 bit&gt;
 * &lt;Length&gt; := &lt;compressed unsigned 24 bit&gt;
 * &lt;Value&gt; ::= &lt;B&gt; &lt;s&gt;
 * &lt;B&gt; := none | &lt;SRP B value&gt;
 * &lt;s&gt; := none | &lt;SRP salt value&gt; <-- requires B := &lt;SRP B value&gt; 
 * </code></pre>
 */
public class SRPResolutionResponseStage2PDU extends IdentityResolutionPDU {
    /**
     * Fixed identifier written first on the wire; read rejects any other value, so this adapter
     * handles only this credential type.
     */
    public static final short CREDENTIAL_TYPE = 0x0002;
    /**
     * Written and checked as a single octet right after the credential type.
     */
    public static final int STAGE = 0x02;

    private final byte[] B;
    private final byte[] s;

    /**
     * Only sizes are checked, not contents. The arrays are stored as given, so later changes by
     * the caller show up in this PDU and in its encoding.
     */
    public SRPResolutionResponseStage2PDU(final byte[] B, final byte[] s) {
        // we can set to null
        if (B != null && B.length != 128) throw new IllegalArgumentException("B.length != 128");
        if (s != null && s.length != 32) throw new IllegalArgumentException("s.length != 32");

        this.B = B;
        this.s = s;
    }

    @Override
    public short getCredentialType() {
        return CREDENTIAL_TYPE;
    }

    @Override
    public short getStage() {
        return STAGE;
    }

    public byte[] getB() {
        return B;
    }

    public byte[] getS() {
        return s;
    }

    @Override
    public int hashCode() {
        // Derived from the full encoding so it stays consistent with equals; each call serializes
        // again.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(final Object obj) {
        boolean equal = false;

        if (this == obj) {
            equal = true;
        } else if (obj != null && obj instanceof SRPResolutionResponseStage2PDU) {
            final SRPResolutionResponseStage2PDU other = (SRPResolutionResponseStage2PDU) obj;
            equal = Arrays.equals(toBytes(), other.toBytes());
        }

        return equal;
    }

    /**
     * Decodes one PDU through the reader's adapter lookup; malformed input surfaces as a
     * BinaryFormatException.
     */
    public static SRPResolutionResponseStage2PDU fromBytes(final byte[] bytes)
            throws BinaryFormatException {
        final PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(SRPResolutionResponseStage2PDU.class);
    }

    public static class Adapter implements PDUAdapter<SRPResolutionResponseStage2PDU> {

        @Override
        public SRPResolutionResponseStage2PDU read(final PacketReader reader, final PDUContext ctx)
                throws DOFIOException {
            final short credentialType = reader.nextCompressedUnsigned16Bit().getValue();
            if (credentialType != CREDENTIAL_TYPE) {
                throw new MalformedBinaryException("Invalid credential type.");
            }

            final byte stage = reader.nextByte(); // unsigned 8 bit
            if (stage != STAGE) {
                throw new MalformedBinaryException("Invalid stage.");
            }

            // The length value decides what follows, not a flag: 0 means neither array, 1 to 128
            // means B only, and above 128 means B then s. For example, a length of 160 reads 128
            // bytes of B and then 32 bytes of s.
            final CompressedUnsigned24BitPDU length = reader.nextCompressedUnsigned24Bit();

            // absent values are represented as null
            byte[] B = null;
            if (length.getValue() > 0) {
                B = reader.nextBytes(128);
            }

            byte[] s = null;
            if (length.getValue() > 128) {
                s = reader.nextBytes(32);
            }

            return new SRPResolutionResponseStage2PDU(B, s);
        }

        @Override
        public void write(final PacketWriter writer, final SRPResolutionResponseStage2PDU pdu) {
            // The value is buffered first so its exact byte count can be written as the length
            // prefix ahead of it; with B of 128 bytes and s of 32, data.length is 160.
            final PacketWriter tempWriter = new PacketWriter();
            tempWriter.putBytes(pdu.B);
            tempWriter.putBytes(pdu.s);
            final byte[] data = tempWriter.getBytes();

            writer.putPDU(new CompressedUnsigned16BitPDU(CREDENTIAL_TYPE));
            writer.putByte(STAGE); // unsigned 8 bit
            writer.putPDU(new CompressedUnsigned24BitPDU(data.length));
            writer.putBytes(data);
        }
    }
}
