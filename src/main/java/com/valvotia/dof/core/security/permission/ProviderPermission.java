/*
 * Represents the provider permission as one shared instance with no parameters. Another provider
 * permission grants it, and so does a binding permission, with or without wildcards, whose provide
 * flag is set. A set grants it when any member does. Its complement is the requestor permission,
 * and its text form is its type number in angle brackets.
 */
package com.valvotia.dof.core.security.permission;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedStringException;
import com.valvotia.dof.core.string.FormatStringAdapter;
import com.valvotia.dof.core.string.FormatStringReader;
import com.valvotia.dof.core.string.FormatStringWriter;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.oap.ProviderPermissionPDU;
import com.valvotia.dof.protocol.security.PermissionPDU;

public class ProviderPermission extends Permission {
	
public static final ProviderPermission INSTANCE = new ProviderPermission();
	
	@Override
	public boolean isAllowedBy(Permission permission) {
		// Null or any other permission type leaves this false; the type code decides which cast is
		// applied.
		boolean allowed = false;
		if(permission != null) {
			if(permission.getPermissionType() == Permission.PROVIDER) {
				allowed = true;
			}
			else if(permission.getPermissionType() == Permission.BINDING) {
				BindingPermission bindingPermission = (BindingPermission) permission;
				allowed = bindingPermission.isProvide();
			}
			else if(permission.getPermissionType() == Permission.BINDING_WITHOUT_WILDCARDS) {
				SimpleBindingPermission bindingPermission = (SimpleBindingPermission) permission;
				allowed = bindingPermission.isProvide();
			}
		}
		return allowed;
	}


	@Override
	public boolean isAllowedBy(PermissionSet permissionSet) {
		boolean allowed = false;
		if(permissionSet != null) {
			for(Permission p : permissionSet) {
				if(isAllowedBy(p)) {
					allowed = true;
					break;
				}
			}
		}
		return allowed;
	}


	@Override
	public boolean isIntersection(Permission permission) {
		// The two permissions intersect here when either one allows the other.
		return permission != null && (this.isAllowedBy(permission) || permission.isAllowedBy(this));
	}


	@Override
	public boolean isTerminal() {
		return true;
	}


	@Override
	public boolean isExplicit() {
		return true;
	}


	@Override
	public PermissionSet getComplement() {
		return PermissionSet.create(RequestorPermission.INSTANCE);
	}


	@Override
	public short getPermissionType() {
		return PROVIDER;
	}


	@Override
	public int getAppid() {
		return Appids.OAPv1;
	}


	@Override
	public PermissionPDU getPDU() {
		return new ProviderPermissionPDU();
	}


	@Override
	public PermissionSet normalize() {
		return PermissionSet.create(this);
	}
	
	
	public static class StringAdapter implements FormatStringAdapter<ProviderPermission> {

		@Override
		public ProviderPermission read(FormatStringReader reader) throws DOFIOException {
			if(reader.nextChar() != '<') throw new MalformedStringException("Permission must begin with <");
			// The parsed integer is narrowed to short before it is compared with PROVIDER, the
			// type value getPermissionType returns. The shared INSTANCE is returned rather than a
			// new object.
			if((short) reader.nextInt() != Permission.PROVIDER) {
				throw new MalformedStringException("Type is not PROVIDER");
			}
			if(reader.nextChar() != '>') throw new MalformedStringException("Permission must end with >");
			return INSTANCE;
		}

		@Override
		public void write(FormatStringWriter writer, ProviderPermission value) {
			writer.putChar('<')
					.putInt(value.getPermissionType())
					.putChar('>');
		}
		
	}
}
