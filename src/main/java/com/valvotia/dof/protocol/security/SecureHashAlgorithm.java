/*
 * Names the one supported secure hash algorithm, HMAC with SHA-256.
 */
package com.valvotia.dof.protocol.security;

public enum SecureHashAlgorithm
{
    HMAC_SHA256
}
