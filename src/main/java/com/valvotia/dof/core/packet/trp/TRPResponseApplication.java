/*
 * Base class for TRP responses that maps each subclass's cipher to the TRP application id used in
 * the packet header. Because getAppid calls getCipher each time, the cipher given at construction
 * decides which TRP application variant a response is sent under.
 */
package com.valvotia.dof.core.packet.trp;

import com.valvotia.dof.core.packet.ResponseApplication;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.security.CipherAlgorithm;

public abstract class TRPResponseApplication extends ResponseApplication {

    public abstract CipherAlgorithm getCipher();

    @Override
    public short getAppid() {
        int appid;
        CipherAlgorithm cipher = getCipher();
        // Switching on a null cipher throws a NullPointerException, and any cipher other than AES,
        // TWOFISH or SMS4 throws an IllegalStateException.
        switch (cipher) {
            case AES:
                appid = Appids.TRPv1;
                break;
            case TWOFISH:
                appid = Appids.TRPv1_TWOFISH_SHA;
                break;
            case SMS4:
                appid = Appids.TRPv1_SMS4_SHA;
                break;
            default:
                throw new IllegalStateException("Invalid cipher: " + cipher);
        }
        // Narrowed to short because the overridden signature returns short.
        return (short) appid;
    }
}
