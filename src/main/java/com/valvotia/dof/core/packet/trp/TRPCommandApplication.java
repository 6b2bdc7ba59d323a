/*
 * Base for TRP commands. getAppid maps the cipher reported by a subclass to a TRP application id,
 * and every subclass must also supply a DomainID.
 */
package com.valvotia.dof.core.packet.trp;

import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.packet.CommandApplication;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.security.CipherAlgorithm;

public abstract class TRPCommandApplication extends CommandApplication {

    @Override
    public short getAppid() {
        final CipherAlgorithm cipher = getCipher();
        final int appid;
        // Same pattern as the TEP response base, but it yields TRP ids. An unlisted cipher throws
        // IllegalStateException, and the int id is narrowed to short on return.
        switch (cipher) {
            case AES -> appid = Appids.TRPv1;
            case TWOFISH -> appid = Appids.TRPv1_TWOFISH_SHA;
            case SMS4 -> appid = Appids.TRPv1_SMS4_SHA;
            default -> throw new IllegalStateException("Invalid cipher: " + cipher);
        }
        return (short)appid;
    }

    public abstract CipherAlgorithm getCipher();
    public abstract DomainID getDomainID();

}
