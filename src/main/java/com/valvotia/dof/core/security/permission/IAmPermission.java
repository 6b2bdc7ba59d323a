/*
 * Represents a claim to be a particular source, and decides whether such a claim is covered by
 * granted permissions. Only I_AM grants count, and the comparison of source IDs is handed to
 * AuthenticationUtil, with the requested ID first and the granted ID second. Factory methods build
 * AS-assigned source IDs from an integer identifier, and the nested adapter uses the text form
 * "<3:sid>".
 */
package com.valvotia.dof.core.security.permission;

import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.core.SourceID;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedStringException;
import com.valvotia.dof.core.security.authentication.AuthenticationUtil;
import com.valvotia.dof.core.string.FormatStringAdapter;
import com.valvotia.dof.core.string.FormatStringReader;
import com.valvotia.dof.core.string.FormatStringWriter;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.dpp.IAMPermissionPDU;
import com.valvotia.dof.protocol.security.PermissionPDU;

public class IAmPermission extends Permission{
	/**
	 * The constructor does not check this for null, but getPDU and the adapter's write dereference
	 * it.
	 */
	private final SourceID sid;

	public IAmPermission(SourceID sid){
		this.sid = sid;
	}
	
	public SourceID getSourceID(){
		return sid;
	}

	@Override
	public boolean isAllowedBy(Permission permission) {
		boolean allowed = false;
		if (permission.getPermissionType() == Permission.I_AM) {
			final IAmPermission iAm = (IAmPermission) permission;
			// Argument order matters: this request's source ID goes first and the grant's source
			// ID second.
			allowed = AuthenticationUtil.isAllowed(sid, iAm.getSourceID());
		}
		return allowed;
	}

	@Override
	public boolean isAllowedBy(PermissionSet permissionSet) {
		// Returns at the first member that allows this request, so an empty set yields false.
		for (Permission p : permissionSet) {
			if (isAllowedBy(p)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isIntersection(Permission permission) {
		return isAllowedBy(permission) || permission.isAllowedBy(this);
	}

	@Override
	public boolean isTerminal() {
		return true;
	}
	
	@Override
	public boolean isExplicit() {
		return false;
	}

	@Override
	public PermissionSet getComplement() {
		// Unlike DEFINE, whose complement holds the requestor permission, nothing complements a
		// source claim.
		return PermissionSet.create();
	}

	@Override
	public short getPermissionType() {
		return I_AM;
	}

	@Override
	public int getAppid() {
		return Appids.DPPv2;
	}

	@Override
	public PermissionPDU getPDU() {
		return new IAMPermissionPDU(sid.getSourceIdentifierPDU());
	}

	@Override
	public PermissionSet normalize() {
		return PermissionSet.create(this);
	}

	public static IAmPermission create(SourceID sid) {
		return new IAmPermission(sid);
	}
	
	public static IAmPermission create(int sourceIdentifier) {
		// Only the identifier is supplied; the remaining AS-assigned arguments are passed as zero.
		return new IAmPermission(SourceID.createASAssigned(sourceIdentifier, (byte)0, (short)0, 0L));
	}

	public static IAmPermission createVariable(int sourceIdentifier) {
		// Same AS-assigned form as create(int), but the fixed bytes from the hex constant take the
		// place of the zero arguments.
		return new IAmPermission(SourceID.createASAssigned(sourceIdentifier, 
				BinaryUtil.hexStringToBytes("11111111111111111111111111111111")));
	}


	public static class StringAdapter implements FormatStringAdapter<IAmPermission> {

		@Override
		public IAmPermission read(final FormatStringReader reader) throws DOFIOException {
			if (reader.nextChar() != '<') {
				throw new MalformedStringException("Permission must begin with <");
			}
			if ((short)reader.nextInt() != Permission.I_AM) {
				throw new MalformedStringException("Type is not I_AM");
			}
			if (reader.nextChar() != ':') {
				throw new MalformedStringException("Permission must be deliminated by :");
			}
			// The source ID follows the colon directly; unlike DEFINE, there is no "*" shorthand.
			final SourceID sid = reader.nextSourceID();
			if (reader.nextChar() != '>') {
				throw new MalformedStringException("Permission must end with >");
			}

			return new IAmPermission(sid);
		}

		@Override
		public void write(final FormatStringWriter writer, final IAmPermission value) {
			writer.putChar('<').putInt(value.getPermissionType()).putChar(':');
			writer.putObject(value.getSourceID());
			writer.putChar('>');
		}

	}
}
