/*
 * Base for TEP responses. It derives the application id from the cipher a subclass reports, so
 * each concrete response only has to supply getCipher.
 */
package com.valvotia.dof.core.packet.tep;

import com.valvotia.dof.core.packet.ResponseApplication;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.security.CipherAlgorithm;

public abstract class TEPResponseApplication extends ResponseApplication {

    @Override
    public short getAppid() {
        final CipherAlgorithm cipher = getCipher();
        final int appid;
        // AES maps to TEPv1, and TWOFISH and SMS4 map to their own ids. Any other cipher throws
        // IllegalStateException, and a null cipher fails at the switch itself.
        switch (cipher) {
            case AES -> appid = Appids.TEPv1;
            case TWOFISH -> appid = Appids.TEPv1_TWOFISH_SHA;
            case SMS4 -> appid = Appids.TEPv1_SMS4_SHA;
            default -> throw new IllegalStateException("Invalid cipher: " + cipher);
        }
        return (short)appid;
    }

    public abstract CipherAlgorithm getCipher();

}
