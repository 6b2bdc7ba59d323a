package com.valvotia.dof.core.security.permission;

import com.valvotia.dof.core.SourceID;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedStringException;
import com.valvotia.dof.core.security.authentication.AuthenticationUtil;
import com.valvotia.dof.core.string.FormatStringAdapter;
import com.valvotia.dof.core.string.FormatStringReader;
import com.valvotia.dof.core.string.FormatStringWriter;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.dpp.ACTASPermissionPDU;
import com.valvotia.dof.protocol.security.PermissionPDU;

/**
 * Represents a permission to act as another thing (identified by SourceID)
 *
 */
public class ActAsPermission extends Permission {

	/**
	 * An all-encompassing act-as permission
	 */
	public static final ActAsPermission ACT_AS_ANY = new ActAsPermission(null);
	
	/**
	 * A null value means this permission covers all sources.
	 */
	private final SourceID sid;
	
	private ActAsPermission(SourceID sid) {
		this.sid = sid;
	}

	/**
	 * Gets the SourceID that this permission authorizes
	 * @return the SourceID that this permission authorizes, or null if it represents all sources (see #isAny())
	 */
	public SourceID getSourceID() {
		return sid;
	}

	/**
	 * Returns true if and only if this permission represents all possible sources
	 * @return true if and only if this permission represents all possible sources
	 */
	public boolean isAny() {
		return sid == null;
	}



	@Override
	public boolean isAllowedBy(Permission p) {
		if(p == null) {
			return false;
		}
		
		// type 5: act-as, type 3: i-am
		if(p.getPermissionType() == Permission.ACT_AS) {
			// A permission of type ACT_AS is taken to be an ActAsPermission; the cast relies on
			// that.
			ActAsPermission aa = (ActAsPermission) p;
			
			if(aa.isAny()) {
				return true;
			}
			
			// A specific grant never covers act-as-any. Only an any grant, checked above, does.
			if(this.isAny()) {
				return false;
			}
			
			return AuthenticationUtil.isAllowed(this.sid, aa.getSourceID());
		} else if(p.getPermissionType() == Permission.I_AM) {
			// An i-am grant names one source, so it never covers act-as-any.
			if(this.isAny()) {
				return false;
			}
			
			IAmPermission ia = (IAmPermission)p;
			
			return AuthenticationUtil.isAllowed(this.sid, ia.getSourceID());
		} else {
			return false;
		}
	}
	
	@Override
	public boolean isAllowedBy(PermissionSet p) {
		// An empty set allows nothing and returns false.
		for(Permission perm : p) {
			if(isAllowedBy(perm)) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public boolean isIntersection(Permission p) {
		// The check runs both ways. A null p throws NullPointerException from the second call,
		// because the first returns false.
		return isAllowedBy(p) || p.isAllowedBy(this);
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
		return PermissionSet.create();
	}

	@Override
	public short getPermissionType() {
		return ACT_AS;
	}

	@Override
	public int getAppid() {
		return Appids.DPPv2;
	}

	@Override
	public PermissionPDU getPDU() {
		// A null source identifier in the PDU marks act-as-any.
		return new ACTASPermissionPDU(this.isAny() ? null : this.sid.getSourceIdentifierPDU());
	}

	@Override
	public PermissionSet normalize() {
		return PermissionSet.create(this);
	}
	
	/**
	 * Creates an ActAsPermission with the given SourceID, which acts as what resources the
	 * given SourceID is permitted to act as, and if sid is null acts as all resources
	 * @param sid the SourceID
	 * @return the constructed ActAsPermission
	 */
	public static ActAsPermission create(SourceID sid) {
		return new ActAsPermission(sid);
	}

	/**
	 * FormatStringAdapter for ActAsPermission
	 *
	 */
	public static class StringAdapter implements FormatStringAdapter<ActAsPermission> {

		@Override
		public ActAsPermission read(FormatStringReader in) throws DOFIOException {
			if(in.nextChar() != '<') {
				throw new MalformedStringException("Permission must begin with <");
			}
			
			// The int is cast to short before comparing, so its high bits are dropped.
			if((short) in.nextInt() != Permission.ACT_AS) {
				throw new MalformedStringException("Type is not ACT_AS");
			}
			
			if(in.nextChar() != ':') {
				throw new MalformedStringException("Permission must be deliminated by :");
			}
			
			SourceID sid;
			
			// '*' stands for any source, matching what write emits, e.g. "<type:*>".
			if(in.peekChar() == '*') {
				in.nextChar();
				
				sid = null;
			} else {
				sid = in.nextSourceID();
			}
			
			if(in.nextChar() != '>') {
				throw new MalformedStringException("Permission must end with >");
			}
			
			return new ActAsPermission(sid);
		}

		@Override
		public void write(FormatStringWriter out, ActAsPermission value) {
			out.putChar('<').putInt(value.getPermissionType()).putChar(':');
			
			if(value.isAny()) {
				out.putChar('*');
			} else {
				out.putObject(value.getSourceID());
			}
			
			out.putChar('>');
		}
		
	}
	
}
