/*
 * Holds the fixed and nested fields of a KEK initialization block and converts the block to and
 * from its wire form. The constructor range-checks THB, TMIN and epoch, and rejects null for most
 * of the nested PDUs. The nested Adapter reads the fields in a fixed order, and write emits them
 * in that same order, so the two methods must be changed together. TMAX is held in its scaled form
 * and goes on the wire divided by 8. Equality and hash codes come from the bytes that toBytes
 * returns, not from the fields.
 */
package com.valvotia.dof.protocol.trp;

import com.valvotia.dof.core.exception.BinaryFormatException;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.protocol.PDUAdapter;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.security.PermissionRequestPDU;
import com.valvotia.dof.protocol.security.PermissionValidationPDU;
import com.valvotia.dof.protocol.security.SecurityModeOfOperationNegotiationPDU;
import com.valvotia.dof.protocol.security.SecurityScopePDU;
import com.valvotia.dof.protocol.type.ASAssignedPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned32BitPDU;

import java.util.Arrays;

public class RequestKEKInitializationBlockPDU extends ProtocolDataUnit {
    /**
     * THB and TMIN are shorts so they can hold the full unsigned byte range 0..255 that the reader
     * produces. A Java byte would go negative above 127.
     */
    private final short THB;
    private final short TMIN;
    /**
     * Holds the value after the wire byte has been multiplied by 8, so a wire byte of 3 is stored
     * as 24.
     */
    private final int TMAX;
    /**
     * An int, so it can hold an unsigned 16-bit value in the range 0..65535 that the constructor
     * enforces.
     */
    private final int epoch;
    private final ASAssignedPDU SID;
    private final SecurityScopePDU initiatorNodeSecurityScope;
    private final SecurityModeOfOperationNegotiationPDU securityMode;
    private final CompressedUnsigned32BitPDU stateIdentifier;
    private final PermissionRequestPDU p;
    private final PermissionValidationPDU groupValidation;
    private final PermissionValidationPDU initiatorValidation;

    public RequestKEKInitializationBlockPDU(
            short THB, short TMIN, int TMAX, int epoch, ASAssignedPDU SID,
            SecurityScopePDU initiatorNodeSecurityScope,
            SecurityModeOfOperationNegotiationPDU securityMode,
            CompressedUnsigned32BitPDU stateIdentifier,
            PermissionRequestPDU p,
            PermissionValidationPDU groupValidation,
            PermissionValidationPDU initiatorValidation
    ) {
        // These bounds match what read can produce: one unsigned byte each for THB and TMIN, and
        // an unsigned short for epoch. Decoded values therefore always pass, and only instances
        // built by hand can fail here.
        if (THB < 0 || THB > 0xFF)
            throw new IllegalArgumentException("THB < 0 || THB > 0xFF");

        if (TMIN < 0 || TMIN > 0xFF)
            throw new IllegalArgumentException("TMIN < 0 || TMIN > 0xFF");

        if (epoch < 0 || epoch > 0xFFFF)
            throw new IllegalArgumentException("epoch < 0 || epoch > 0xFFFF");

        // Each nested PDU checked below must be present because write emits all of them in
        // sequence, with no marker for an absent one.
        if (SID == null)
            throw new IllegalArgumentException("SID == null");

        if (securityMode == null)
            throw new IllegalArgumentException("securityMode == null");

        if (stateIdentifier == null)
            throw new IllegalArgumentException("stateIdentifier == null");

        if (p == null)
            throw new IllegalArgumentException("p == null");

        if (groupValidation == null)
            throw new IllegalArgumentException("groupValidation == null");

        if (initiatorValidation == null)
            throw new IllegalArgumentException("initiatorValidation == null");

        this.THB = THB;
        this.TMIN = TMIN;
        this.TMAX = TMAX;
        this.epoch = epoch;
        this.SID = SID;
        this.initiatorNodeSecurityScope = initiatorNodeSecurityScope;
        this.securityMode = securityMode;
        this.stateIdentifier = stateIdentifier;
        this.p = p;
        this.groupValidation = groupValidation;
        this.initiatorValidation = initiatorValidation;
    }

    public short getTHB() {
        return THB;
    }

    public short getTMIN() {
        return TMIN;
    }

    public int getTMAX() {
        return TMAX;
    }

    // TMAX as carried on the wire: the value divided by 8
    public byte getTMAXField() {
        // Integer division followed by a narrowing cast. With TMAX 24 this gives 3, and read
        // multiplies that back to 24.
        return (byte) (TMAX / 8);
    }

    public int getEpoch() {
        return epoch;
    }

    public ASAssignedPDU getSID() {
        return SID;
    }

    public SecurityScopePDU getInitiatorNodeSecurityScope() {
        return initiatorNodeSecurityScope;
    }

    public SecurityModeOfOperationNegotiationPDU getSecurityMode() {
        return securityMode;
    }

    public CompressedUnsigned32BitPDU getStateIdentifier() {
        return stateIdentifier;
    }

    public PermissionRequestPDU getP() {
        return p;
    }

    public PermissionValidationPDU getGroupValidation() {
        return groupValidation;
    }

    public PermissionValidationPDU getInitiatorValidation() {
        return initiatorValidation;
    }

    @Override
    public int hashCode() {
        // Hashes the serialized bytes so the result agrees with equals, which compares the same
        // arrays. Each call encodes the whole block again.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (null == obj || !(obj instanceof RequestKEKInitializationBlockPDU))
            return false;

        RequestKEKInitializationBlockPDU other = (RequestKEKInitializationBlockPDU) obj;
        // Two blocks are equal when toBytes yields identical arrays, whether or not their nested
        // PDU objects are the same instances.
        return Arrays.equals(this.toBytes(), other.toBytes());
    }

    public static RequestKEKInitializationBlockPDU fromBytes(byte[] bytes) throws BinaryFormatException {
        PacketReader reader = new PacketReader(bytes);
        return reader.nextPDU(RequestKEKInitializationBlockPDU.class);
    }

    public static class Adapter implements PDUAdapter<RequestKEKInitializationBlockPDU> {

        @Override
        public RequestKEKInitializationBlockPDU read(PacketReader reader, PDUContext context) throws DOFIOException {
            // Fields are read in the order write emits them, and the constructor then applies its
            // checks again to the decoded values.
            short THB = reader.nextUnsignedByte();
            short TMIN = reader.nextUnsignedByte();
            // The wire byte counts units of 8, so a wire range of 0..255 becomes 0..2040 here.
            int TMAX = (reader.nextUnsignedByte() * 8);
            int epoch = reader.nextUnsignedShort();
            ASAssignedPDU SID = reader.nextPDU(ASAssignedPDU.class);
            SecurityScopePDU initiatorNodeSecurityScope = reader.nextPDU(SecurityScopePDU.class);
            SecurityModeOfOperationNegotiationPDU securityMode = reader.nextPDU(SecurityModeOfOperationNegotiationPDU.class);
            // The state identifier is decoded with the dedicated compressed-integer reader but
            // written back with the generic putPDU.
            CompressedUnsigned32BitPDU stateIdentifier = reader.nextCompressedUnsigned32Bit();
            PermissionRequestPDU p = reader.nextPDU(PermissionRequestPDU.class);
            PermissionValidationPDU groupValidation = reader.nextPDU(PermissionValidationPDU.class);
            PermissionValidationPDU initiatorValidation = reader.nextPDU(PermissionValidationPDU.class);

            return new RequestKEKInitializationBlockPDU(
                    THB, TMIN, TMAX, epoch, SID, initiatorNodeSecurityScope, securityMode, stateIdentifier,
                    p, groupValidation, initiatorValidation
            );
        }

        @Override
        public void write(PacketWriter writer, RequestKEKInitializationBlockPDU pdu) {
            writer.putByte(pdu.THB);
            writer.putByte(pdu.TMIN);
            // Goes through getTMAXField so that the division by 8 mirrors the multiplication in
            // read.
            writer.putByte(pdu.getTMAXField());
            writer.putShort(pdu.epoch);
            writer.putPDU(pdu.SID);
            writer.putPDU(pdu.initiatorNodeSecurityScope);
            writer.putPDU(pdu.securityMode);
            writer.putPDU(pdu.stateIdentifier);
            writer.putPDU(pdu.p);
            writer.putPDU(pdu.groupValidation);
            writer.putPDU(pdu.initiatorValidation);
        }
    }
}
