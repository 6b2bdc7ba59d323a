package com.valvotia.dof.core.packet.trp;

import com.valvotia.dof.core.packet.ResponseApplication;
import com.valvotia.dof.protocol.security.CipherAlgorithm;

public abstract class TRPResponseApplication extends ResponseApplication {

    public abstract CipherAlgorithm getCipher();

    @Override
    public short getAppid() {
        int appid;
        CipherAlgorithm cipher = getCipher();
        switch (cipher) {
            case AES:
                appid = 0x81;
                break;
            case TWOFISH:
                appid = 0x85;
                break;
            case SMS4:
                appid = 0x88;
                break;
            default:
                throw new IllegalStateException("Invalid cipher: " + cipher);
        }
        return (short) appid;
    }
}
