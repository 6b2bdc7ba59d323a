/*
 * Base for TEP commands whose app id follows from the cipher that a subclass returns.
 */
package com.valvotia.dof.core.packet.tep;

import com.valvotia.dof.core.packet.CommandApplication;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.security.CipherAlgorithm;

public abstract class TEPCommandApplication extends CommandApplication {
    @Override
    public short getAppid() {
        CipherAlgorithm cipher = getCipher();
        final int appid;
        // AES maps to the plain TEPv1 id, while TWOFISH and SMS4 map to their own ids. Any other
        // value throws, and a null cipher fails with NullPointerException, as any enum switch
        // does.
        switch (cipher) {
            case AES:
                appid = Appids.TEPv1;
                break;
            case TWOFISH:
                appid = Appids.TEPv1_TWOFISH_SHA;
                break;
            case SMS4:
                appid = Appids.TEPv1_SMS4_SHA;
                break;
            default:
                throw new IllegalStateException("Invalid cipher: " + cipher);
        }
        return (short) appid;
    }

    /**
     * Get the cipher this {@link TEPCommandApplication} uses
     *
     * @return The cipher
     */
    public abstract CipherAlgorithm getCipher();
}
