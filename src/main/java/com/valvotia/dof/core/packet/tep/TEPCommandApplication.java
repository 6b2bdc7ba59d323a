package com.valvotia.dof.core.packet.tep;

import com.valvotia.dof.core.packet.CommandApplication;
import com.valvotia.dof.protocol.security.CipherAlgorithm;

public abstract class TEPCommandApplication extends CommandApplication {
    @Override
    public short getAppid() {
        CipherAlgorithm cipher = getCipher();
        final int appid;
        switch (cipher) {
            case AES:
                appid = 128;
                break;
            case TWOFISH:
                appid = 132;
                break;
            case SMS4:
                appid = 135;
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
