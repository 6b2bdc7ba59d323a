/*
 * Models a TEP reject response that carries an error code and raw error data, and builds its wire
 * PDU each time it is asked. The constructor only stores the cipher, code and data. getPDU wraps
 * the code and data in a TEPApplicationFormatPDU, using the appid that the inherited getAppid
 * derives from the stored cipher. asException turns the same code into a
 * SessionAuthenticationException, and toString renders the data as ASCII.
 */
package com.valvotia.dof.core.packet.tep;

import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.core.exception.security.SessionAuthenticationException;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.tep.RejectPDU;
import com.valvotia.dof.protocol.tep.TEPApplicationFormatPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

/**
 * Reject / {@code 0x80} / {@code 0x84} / {@code 0x87}
 * 
 * Concrete Java class to represent/construct a {@link RejectPDU} in a TEP
 * application.
 * <p>
 * This concrete TEP response class is automatically specified to match a given
 * {@link CipherAlgorithm}.
 */
public class TEPReject extends TEPResponseApplication {

    /**
     * Each of these codes has the high bit set, from 0x81 to 0x86. The plain short cast in getPDU
     * keeps them unchanged, so PARSE_ERROR goes out as 129.
     */
    public static final int PARSE_ERROR               = 0b10000001;
    public static final int MODE_ERROR                = 0b10000010;
    public static final int NO_RESPONSE               = 0b10000011;
    public static final int UNKNOWN_DOMAIN            = 0b10000100;
    public static final int AUTHENTICATION_FAILED     = 0b10000101;
    public static final int INSUFFICIENT_RESOURCES    = 0b10000110;

    private final CipherAlgorithm cipher;
    private final int errorCode;
    /**
     * The constructor stores this array by reference without copying it, so later changes by the
     * caller show up in getErrorData, getPDU and toString.
     */
    private final byte[] errorData;

    public TEPReject(final CipherAlgorithm cipher, final int errorCode, final byte[] errorData) {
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
        return Opcodes.TEP_REJECT;
    }

    @Override
    public GeneralApplicationHeaderPDU getPDU() {
        // A new PDU tree is built on every call. An unlisted cipher makes getAppid throw
        // IllegalStateException here, and a null cipher fails at its switch.
        return new TEPApplicationFormatPDU(
                new CompressedUnsigned16BitPDU(getAppid()),
                new RejectPDU((short)errorCode, errorData)
        );
    }

    /**
     * Only errorCode reaches the exception; the cipher and errorData are dropped.
     */
    public SessionAuthenticationException asException() {
        return new SessionAuthenticationException(errorCode);
    }

    @Override
    public String toString() {
        return "TEPReject{" +
                "cipher=" + cipher +
                ", errorCode=" + errorCode +
                ", errorData=" + BinaryUtil.bytesToAsciiString(errorData) +
                '}';
    }

}
