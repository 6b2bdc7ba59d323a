/*
 * Holds one key grant: a MAC and a wrapped key, both kept as copies on input and output.
 * getSessionKey recovers the delivered secret by encrypting the MAC under a shared secret with
 * AuthenticationUtil.getEncryptor and XORing the result with the wrapped key. This reverses how
 * AuthenticationUtil builds grants.
 */
package com.valvotia.dof.core.security.authentication;

import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.Cryptography;
import com.valvotia.dof.protocol.security.KeyGrantPDU;

import java.util.Arrays;

public class KeyGrant {
    private final byte[] mac;
    private final byte[] key;

    private KeyGrant(byte[] mac, byte[] key) {
        this.mac = Arrays.copyOf(mac, mac.length);
        this.key = Arrays.copyOf(key, key.length);
    }

    public byte[] getMac() {
        return Arrays.copyOf(mac, mac.length);
    }

    public byte[] getKey() {
        return Arrays.copyOf(key, key.length);
    }

    /**
     * The same cipher and shared secret used to build the grant are required. With any other
     * secret, the XOR yields unrelated bytes and no error is raised.
     */
    public byte[] getSessionKey(CipherAlgorithm cipher, byte[] sharedSecret) {
        byte[] emac = Cryptography.encrypt(AuthenticationUtil.getEncryptor(cipher), sharedSecret, mac);
        byte[] secret = Cryptography.xor(emac, key);

        return secret;
    }

    public KeyGrantPDU getPDU() {
        return new KeyGrantPDU(Arrays.copyOf(mac, mac.length), Arrays.copyOf(key, key.length));
    }

    @Override
    public String toString() {
        return "KeyGrant{" +
                "mac=" + BinaryUtil.bytesToHexString(mac) +
                ", key=" + BinaryUtil.bytesToHexString(key) +
                '}';
    }

    public static KeyGrant create(byte[] mac, byte[] key) {
        return new KeyGrant(mac, key);
    }

    public static KeyGrant create(KeyGrantPDU pdu) {
        return new KeyGrant(pdu.getMac(), pdu.getKey());
    }
}
