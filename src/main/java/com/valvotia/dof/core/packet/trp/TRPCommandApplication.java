package com.valvotia.dof.core.packet.trp;

import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.packet.CommandApplication;
import com.valvotia.dof.protocol.security.CipherAlgorithm;

public abstract class TRPCommandApplication extends CommandApplication {

    @Override
    public short getAppid() {
        final CipherAlgorithm cipher = getCipher();
        final int appid;
        switch (cipher) {
            case AES -> appid = 0b10000001;
            case TWOFISH -> appid = 0b10000101;
            case SMS4 -> appid = 0b10001000;
            default -> throw new IllegalStateException("Invalid cipher: " + cipher);
        }
        return (short)appid;
    }

    public abstract CipherAlgorithm getCipher();
    public abstract DomainID getDomainID();

}
