/*
 * Builds the random challenges and HMAC-SHA256-tagged messages of a shared-key exchange, using
 * only static methods that keep no state. msgA and msgB return fresh random bytes, VALID_A tags
 * msgA under kshared, and VALID_B tags msgB with a MAC over both challenges and D, so the caller
 * must keep msgA to build or check VALID_B.
 */
package com.valvotia.dof.protocol.shared;

import com.valvotia.dof.protocol.security.Cryptography;
import com.valvotia.dof.protocol.security.SecureHashAlgorithm;

public class SharedKeyCryptography {

    public static final int RND_LENGTH = 8;

    public static byte[] msgA() {
        return Cryptography.random(RND_LENGTH);
    }

    /**
     * An 8-byte msgA plus the 32-byte HMAC-SHA256 tag gives the 40 bytes that the stage-1 request
     * PDU requires.
     */
    public static byte[] VALID_A(byte[] kshared, byte[] msgA) {
        // VALID_A := concat(msgA, mac(HMAC_SHA256, kshared, msgA))
        return Cryptography.concat(
                msgA,
                Cryptography.mac(SecureHashAlgorithm.HMAC_SHA256, kshared, msgA)
        );
    }

    public static byte[] msgB() {
        return Cryptography.random(RND_LENGTH);
    }

    public static byte[] VALID_B(byte[] kshared, byte[] msgA, byte[] msgB, byte[] D) {
        // VALID_B := concat(msgB, mac(HMAC_SHA256, kshared, msgA, msgB, D))
        return Cryptography.concat(
                msgB,
                Cryptography.mac(SecureHashAlgorithm.HMAC_SHA256, kshared, msgA, msgB, D)
        );
    }

    /**
     * The sid is sent in the clear and is also covered by the MAC, so a non-empty sid makes the
     * result longer than 40 bytes.
     */
    public static byte[] VALID_B(byte[] kshared, byte[] msgA, byte[] msgB, byte[] sid, byte[] D) {
        // VALID_B := concat(msgB, sid, mac(HMAC_SHA256, kshared, msgA, msgB, sid, D))
        return Cryptography.concat(
                msgB,
                sid,
                Cryptography.mac(SecureHashAlgorithm.HMAC_SHA256, kshared, msgA, msgB, sid, D)
        );
    }

}
