/*
 * Represents the right to define one interface, or every interface when its ID is a wildcard, and
 * decides whether a requested define is covered by a granted permission or permission set. Only
 * other DEFINE permissions can grant it: a wildcard grant covers any request, and otherwise the
 * two interface IDs must be equal. The nested adapter reads and writes the text form "<131:iid>",
 * where 131 is REQUESTOR 0x80 plus 3 and "*" stands for the wildcard.
 */
package com.valvotia.dof.core.security.permission;

import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedStringException;
import com.valvotia.dof.core.string.FormatStringAdapter;
import com.valvotia.dof.core.string.FormatStringReader;
import com.valvotia.dof.core.string.FormatStringWriter;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.oap.DefinePermissionPDU;
import com.valvotia.dof.protocol.security.PermissionPDU;

public class DefinePermission extends Permission{
	/**
	 * Never null because the constructor rejects null, so isAll, equality checks and getPDU can
	 * dereference it directly.
	 */
	private final InterfaceID iid;
	
	public static final DefinePermission DEFINE_ALL =
			new DefinePermission(InterfaceID.WILDCARD);
	
	private DefinePermission(InterfaceID iid){
		if (iid == null) {
			throw new IllegalArgumentException("iid == null");
		}
		this.iid = iid;
	}
	
	public InterfaceID getInterfaceID(){
		return iid;
	}
	
	public boolean isAll(){
		// Asks the ID itself, so any wildcard ID counts, not only the InterfaceID.WILDCARD
		// instance used by DEFINE_ALL.
		return iid.isWildcard();
	}
	
	@Override
	public boolean isAllowedBy(Permission permission) {
		boolean allowed = false;
		if (permission == null) {
			allowed = false;
		}
		else if (permission.getPermissionType() == Permission.DEFINE) {
			DefinePermission p = (DefinePermission) permission;
			if (p.isAll()) {
				allowed = true;
			}
			else {
				allowed = this.iid.equals(p.getInterfaceID());
			}
		}
		else if (permission.getPermissionType() == Permission.BINDING) {
			//-- DEFINE:uuid does not imply BINDING:X Y -> uuid
		}
		return allowed;
	}

	@Override
	public boolean isAllowedBy(PermissionSet permissionSet) {
		boolean allowed = false;
		// Stops at the first member that allows this request, so an empty set yields false.
		for (Permission p : permissionSet) {
			if (isAllowedBy(p)) {
				allowed = true;
				break;
			}
		}
		return allowed;
	}

	@Override
	public boolean isIntersection(Permission permission) {
		// The check runs in both directions, so DEFINE:X and DEFINE:* intersect because the
		// wildcard covers X.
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
		return PermissionSet.create(RequestorPermission.INSTANCE);
	}

	@Override
	public short getPermissionType() {
		return DEFINE;
	}

	@Override
	public int getAppid() {
		return Appids.OAPv1;
	}

	@Override
	public PermissionPDU getPDU() {
		return new DefinePermissionPDU(iid.getPDU());
	}

	@Override
	public PermissionSet normalize() {
		return PermissionSet.create(this);
	}
	
	public static DefinePermission create(InterfaceID iid) {
		return new DefinePermission(iid);
	}
	
	public static class StringAdapter implements FormatStringAdapter<DefinePermission> {

		@Override
		public DefinePermission read(final FormatStringReader reader) throws DOFIOException {
			final InterfaceID iid;

			if (reader.nextChar() != '<') {
				throw new MalformedStringException("Permission must begin with <");
			}
			if ((short)reader.nextInt() != Permission.DEFINE) {
				throw new MalformedStringException("Type is not DEFINE");
			}
			if (reader.nextChar() != ':') {
				throw new MalformedStringException("Permission must be deliminated by :");
			}
			
			// Peeks before consuming, so that an ID that is not a wildcard is left whole for
			// nextInterfaceID.
			if (reader.peekChar() == '*') {
				reader.nextChar();
				iid = InterfaceID.WILDCARD;
			} 
			else {
				iid = reader.nextInterfaceID();
			}
			if (reader.nextChar() != '>') {
				throw new MalformedStringException("Permission must end with >");
			}
			return new DefinePermission(iid);
		}

		@Override
		public void write(final FormatStringWriter writer, final DefinePermission value) {
			// Writes the number from getPermissionType, which read checks against DEFINE when the
			// text is parsed back.
			writer.putChar('<').putInt(value.getPermissionType()).putChar(':');
			if (value.isAll()) {
				writer.putChar('*');
			} else {
				writer.putObject(value.getInterfaceID());
			}
			writer.putChar('>');
		}

	}

}
