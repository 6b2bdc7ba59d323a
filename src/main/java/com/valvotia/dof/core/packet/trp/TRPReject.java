/*
 * Represents a TRP reject response that carries an error code and raw error data. getPDU wraps
 * them in a RejectPDU under the TRP appid derived from the cipher. equals and hashCode both work
 * on the bytes from the inherited toBytes, so two rejects are equal exactly when those bytes
 * match. asException converts the code into an AuthenticationException.
 */
package com.valvotia.dof.core.packet.trp;

import com.valvotia.dof.core.exception.security.AuthenticationException;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.trp.RejectPDU;
import com.valvotia.dof.protocol.trp.TRPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

import java.util.Arrays;

/**
 * Reject / opcode {@code 0x00}
 * 
 * Concrete Java class to represent/construct a {@link RejectPDU} in a TRP
 * application.
 * <p>
 * This concrete TRP response class is automatically specified to match a given
 * {@link CipherAlgorithm}.
 */
public class TRPReject extends TRPResponseApplication {

    /**
     * Every code listed here fits in seven bits; the largest is INTERNAL_ERROR at 127. Because of
     * that, the byte cast in getPDU leaves each one unchanged. The constants are not in numeric
     * order: MODE_ERROR is 7, but it sits second.
     */
    public static final int PARSE_ERROR                             = 0b00000001;
    public static final int MODE_ERROR                              = 0b00000111;
    public static final int INTERNAL_ERROR                          = 0b01111111;
    public static final int ACCESS_DENIED                           = 0b00000010;
    public static final int UNKNOWN_INITIATOR                       = 0b00000011;
    public static final int UNKNOWN_RESPONDER                       = 0b00000100;
    public static final int UNKNOWN_DOMAIN                          = 0b00000101;
    public static final int SERVICE_UNAVAILABLE                     = 0b00000110;
    public static final int INITIATOR_NOT_GROUP_MEMBER              = 0b00001001;
    public static final int UNSUPPORTED_IDENTIFICATION_INITIATOR    = 0b00001010;
    public static final int UNSUPPORTED_IDENTIFICATION_RESPONDER    = 0b00001011;
    public static final int INVALID_IDENTIFICATION_INITIATOR        = 0b00001100;
    public static final int INVALID_IDENTIFICATION_RESPONDER        = 0b00001101;
    public static final int RESOLUTION_FAILED                       = 0b00001110;
    public static final int VALIDATION_FAILED                       = 0b00001111;

    private final CipherAlgorithm cipher;
    private final int errorCode;
    /**
     * Kept by reference without copying, and toString leaves it out.
     */
    private final byte[] errorData;

    public TRPReject(final CipherAlgorithm cipher, final int errorCode, final byte[] errorData) {
        this.cipher = cipher;
        this.errorCode = errorCode;
        this.errorData = errorData;
    }

    @Override
    public CipherAlgorithm getCipher() {
        return cipher;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public byte[] getErrorData() {
        return errorData;
    }

    @Override
    public int getOpcode() {
        return Opcodes.TRP_REJECT;
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {
        // The (byte) cast keeps only the low eight bits and then sign-extends when widened to
        // short. So 127 stays 127, 0x80 becomes -128, and 0x105 becomes 5.
        return new TRPApplicationFormatPDU(
                new CompressedUnsigned16BitPDU(getAppid()),
                new RejectPDU((short) (byte) errorCode, errorData)
        );
    }

    @Override
    public int hashCode() {
        // The bytes are rebuilt on every call, which keeps the hash consistent with equals.
        return Arrays.hashCode(toBytes());
    }

    @Override
    public String toString() {
        return "TRPReject [cipher=" + cipher + ", errorCode=" + errorCode + "]";
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (this == obj) {
            equal = true;
        } else if (obj != null && obj instanceof TRPReject other) {
            // Two rejects built separately with the same cipher, code and data are equal whenever
            // they produce identical bytes.
            equal = Arrays.equals(toBytes(), other.toBytes());
        }
        return equal;
    }

    /**
     * Only errorCode carries over; the cipher and errorData are dropped.
     */
    public AuthenticationException asException() {
        return new AuthenticationException(errorCode);
    }

}
