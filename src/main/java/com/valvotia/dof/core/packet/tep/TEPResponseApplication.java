package com.valvotia.dof.core.packet.tep;

import com.valvotia.dof.core.packet.ResponseApplication;
import com.valvotia.dof.protocol.security.CipherAlgorithm;

public abstract class TEPResponseApplication extends ResponseApplication {

    @Override
    public short getAppid() {
        final CipherAlgorithm cipher = getCipher();
        final int appid;
        switch (cipher) {
            case AES -> appid = 0b10000000;
            case TWOFISH -> appid = 0b10000100;
            case SMS4 -> appid = 0b10000111;
            default -> throw new IllegalStateException("Invalid cipher: " + cipher);
        }
        return (short)appid;
    }

    public abstract CipherAlgorithm getCipher();

}
