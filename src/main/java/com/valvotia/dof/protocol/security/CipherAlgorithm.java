/*
 * Names the block cipher algorithms the security layer can choose between.
 */
package com.valvotia.dof.protocol.security;

public enum CipherAlgorithm
{
    AES,
    TWOFISH,
    SMS4;
}
