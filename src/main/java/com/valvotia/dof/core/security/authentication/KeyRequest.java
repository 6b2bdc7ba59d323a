/*
 * Holds one key request (login flag, extend flag, credential type, node identifier, nonce,
 * permission set and a reserved byte) and converts it to and from KeyRequestPDU. Requests built
 * locally come from the first create, which draws a fresh random nonce and sets the reserved byte
 * to zero. Received requests come from create(KeyRequestPDU). getPDU and create(KeyRequestPDU)
 * each invert the extend flag, so a round trip through the PDU returns the same values.
 */
package com.valvotia.dof.core.security.authentication;

import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.core.security.permission.PermissionSet;
import com.valvotia.dof.protocol.security.BaseCredentialFormatPDU;
import com.valvotia.dof.protocol.security.Cryptography;
import com.valvotia.dof.protocol.security.KeyRequestPDU;
import com.valvotia.dof.protocol.security.SecurityNodeIdentifierPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;

public class KeyRequest
{
	/**
	 * Number of random bytes drawn for the nonce of each locally created request.
	 */
	public static final int DEFAULT_NONCE_LENGTH = 8;
	
	private final boolean isLogin;
	private final boolean isExtendAllowed;
	private final short credentialType;
	private final AuthenticationID nodeID;
	private final byte[] nonce;
	private final PermissionSet permissions;
	/**
	 * Zero for requests built by the first create; otherwise kept from the PDU, so getPDU writes
	 * it back unchanged.
	 */
	private final byte reserved;
	
	private KeyRequest(boolean isLogin, boolean isExtendAllowed, short credentialType, AuthenticationID nodeID,
			byte[] nonce, PermissionSet permissions, byte reserved)
	{
		this.isLogin = isLogin;
		this.isExtendAllowed = isExtendAllowed;
		this.credentialType = credentialType;
		this.nodeID = nodeID;
		this.nonce = nonce;
		this.permissions = permissions;
		this.reserved = reserved;
	}
	
	public boolean isLogin()
	{
		return this.isLogin;
	}
	
	public boolean isExtendAllowed()
	{
		return this.isExtendAllowed;
	}
	
	public short getCredentialType()
	{
		return this.credentialType;
	}
	
	public AuthenticationID getNodeID()
	{
		return this.nodeID;
	}
	
	public byte[] getNonce()
	{
		return this.nonce;
	}
	
	public PermissionSet getPermissions()
	{
		return this.permissions;
	}
	
	public KeyRequestPDU getPDU()
	{
		// The PDU carries a fixed-permission-set flag, which is the opposite of isExtendAllowed,
		// so an extend-allowed request is sent with false. The credential type and node identifier
		// are wrapped together as the identity.
		return new KeyRequestPDU(this.isLogin, !this.isExtendAllowed, this.reserved, new BaseCredentialFormatPDU(
				new CompressedUnsigned16BitPDU(this.credentialType), new SecurityNodeIdentifierPDU(this.nodeID.getPDU())
				), this.nonce, this.permissions.getPDU());
	}
	
	public static KeyRequest create(boolean isLogin, boolean isExtendAllowed, short credentialType, AuthenticationID nodeID,
			PermissionSet permissions)
	{
		// Each call draws a new 8-byte nonce, so two requests built from the same arguments still
		// differ in their nonce.
		return new KeyRequest(isLogin, isExtendAllowed, credentialType, nodeID, Cryptography.random(DEFAULT_NONCE_LENGTH), permissions, (byte)0);
	}
	
	public static KeyRequest create(KeyRequestPDU keyRequest)
	{
		// Reads back the inverted flag, so a PDU with a fixed permission set gives isExtendAllowed
		// false.
		return new KeyRequest(keyRequest.isLogin(), !keyRequest.isFixedPermissionSet(),
				keyRequest.getIdentity().getCredentialType().getValue(),
				AuthenticationID.create(keyRequest.getIdentity().getSecurityNodeIdentifier().getSecurityNodeIdentifier()),
				keyRequest.getNonce(), PermissionSet.create(keyRequest.getPermissionSet()), keyRequest.getReserved());
	}

	@Override
	public String toString()
	{
		// The nonce is printed as a hex string rather than as the array reference.
		return "KeyRequest [isLogin=" + this.isLogin + ", isExtendAllowed=" + this.isExtendAllowed + ", credentialType=" + this.credentialType + ", nodeID=" + this.nodeID
				+ ", nonce=" + BinaryUtil.bytesToHexString(this.nonce) + ", permissions=" + this.permissions + ", reserved=" + this.reserved + "]";
	}
}
