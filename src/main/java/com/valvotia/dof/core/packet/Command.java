package com.valvotia.dof.core.packet;

import com.valvotia.dof.core.OperationID;
import com.valvotia.dof.core.security.SecurityScope;
import com.valvotia.dof.core.security.permission.ActAsPermission;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.core.security.permission.PermissionSet;
import com.valvotia.dof.protocol.dpp.DPPv2CommandHeaderPDU;
import com.valvotia.dof.protocol.dpp.DPPv2SecurityHeaderPDU;
import com.valvotia.dof.protocol.dpp.GeneralDPPHeaderPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned32BitPDU;
import com.valvotia.dof.protocol.type.SourceIdentifierPDU;

import java.util.HashSet;
import java.util.Set;

/**
 * The payload and metadata of a DOF command message.
 */
public class Command extends Packet {

	public static final int MAX_DURATION = 4192;
	
	private final OperationID opid;
	private final int sequence;
	private final int retry;
	private final int duration;
	private final SecurityScope scope;
	private final boolean isCompleteOnFinal;
	private final CommandApplication app;
	
	/**
	 * @param opid the operation ID of the request (may be null)
	 * @param sequence the sequence number of the request
	 * @param retry the retry number of the request
	 * @param duration the duration of the command
	 * @param scope the security scope of the request / if there is one
	 * @param isCompleteOnFinal the complete-on-final flag of the command header
	 * @param app the application payload (cannot be null)
	 */
	public Command(
			OperationID opid,
			int sequence,
			int retry,
			int duration,
			SecurityScope scope,
			boolean isCompleteOnFinal,
			CommandApplication app) {
		// app is required because appid, opcode and both permission lookups delegate to it. opid
		// and scope may be null.
		if (app == null)
			throw new IllegalArgumentException("app == null");

		this.opid = opid;
		this.sequence = sequence;
		this.retry = retry;
		this.duration = duration;
		this.scope = scope;
		this.isCompleteOnFinal = isCompleteOnFinal;
		this.app = app;
	}
	
	@Override
	public short getAppid() {
		return app.getAppid();
	}
	
	@Override
	public int getOpcode() {
		return app.getOpcode();
	}
	
	@Override
	public boolean isCommand() {
		return true;
	}
		
	@Override
	public SecurityScope getScope() {
		return scope;
	}
	
	@Override
	public CommandApplication getApplication() {
		return app;
	}
	
	/**
	 * @return the minimum set of permissions required to make this command,
	 * based on the DOF operation ID and the application OP code
	 */
	public PermissionSet getRequiredCommandPermissions() {
		// ActAs permission for the opid's source is required only when an opid is present. Without
		// one, only the application permission applies.
		Set<Permission> requiredPerms = new HashSet<>();
		
		// ActAs impersonation permissions
		if (opid != null)
			requiredPerms.add(ActAsPermission.create(opid.getSourceID()));
		
		// permissions required to send the command
		Permission appPerm = app.getRequiredCommandPermission();
		if (appPerm != null) {
			// A non-terminal application permission is rejected with IllegalStateException rather
			// than added to the set.
			if (!appPerm.isTerminal())
				throw new IllegalStateException("Application permssions should always be terminal. Perm=" + appPerm);
			requiredPerms.add(appPerm);
		}
		
		return PermissionSet.create(requiredPerms);
	}
	
	/**
	 * @return the minimum set of permissions required to receive and interpret this command's response,
	 * based on the application payload.
	 * WARNING: Note that this is a separate permission, separate from {@link #getRequiredCommandPermissions()}.
	 */
	public PermissionSet getRequiredResponsePermissions() {
		// permissions required to read the response
		Permission appPerm = app.getRequiredResponsePermission();
		
		Set<Permission> requiredPerms = new HashSet<>();
		if (appPerm != null) {
			if (!appPerm.isTerminal())
				throw new IllegalStateException("Application permssions should always be terminal. Perm=" + appPerm);
			requiredPerms.add(appPerm);
		}
		
		return PermissionSet.create(requiredPerms);
	}
	
	/**
	 * The with* methods return new instances and never mutate this one. Packet caches the built
	 * PDU and bytes, so fields must not change after construction.
	 */
	public Command withDuration(int duration) {
		return new Command(opid, sequence, retry, duration, scope, isCompleteOnFinal, app);
	}
	
	public Command withSequence(int sequence) {
		return new Command(opid, sequence, retry, duration, scope, isCompleteOnFinal, app);
	}
	
	/**
	 * Not bounded here. The header narrows sequence to a short, so 65535 + 1 = 65536 is encoded as
	 * 0.
	 */
	public Command incrementSequence() {
		return new Command(opid, sequence+1, retry, duration, scope, isCompleteOnFinal, app);
	}
	
	@Override
	public Command withApplication(Application application) {
		// Throws ClassCastException if given a ResponseApplication.
		return new Command(opid, sequence, retry, duration, scope, isCompleteOnFinal,
				(CommandApplication)application);
	}
	
	@Override
	public Command withScope(SecurityScope scope) {
		return new Command(opid, sequence, retry, duration, scope, isCompleteOnFinal, app);
	}
	
	@Override
	public Command withOPID(OperationID opid) {
		return new Command(opid, sequence, retry, duration, scope, isCompleteOnFinal, app);
	}
	
	@Override
	public GeneralDPPHeaderPDU getDPPHeaderPDU() {
		// With no opid, neither a source identifier nor an operation count is written. The
		// implicit-SID flag of a command header is always false.
		SourceIdentifierPDU sidPDU;
		if (opid == null)
			sidPDU = null;
		else
			sidPDU = opid.getSourceID().getSourceIdentifierPDU();

		CompressedUnsigned32BitPDU opcntPDU;
		if (opid == null)
			opcntPDU = null;
		else
			opcntPDU = new CompressedUnsigned32BitPDU(opid.getCount());
		
		// A security header is added only when a scope is present, and it carries only the scope
		// PDU.
		DPPv2SecurityHeaderPDU pdu;
		if (scope == null)
			pdu = null;
		else
			pdu = new DPPv2SecurityHeaderPDU(
					false, null, null, null, scope.getPDU(), null);
		
		// sequence and retry are narrowed to short, so values above 32767 wrap negative; for
		// example, 40000 becomes -25536.
		return new DPPv2CommandHeaderPDU(
				sidPDU,
				false,
				opcntPDU,
				(short)sequence,
				(short)retry,
				duration,
				pdu,
				isCompleteOnFinal
		);
	}
	
	public int getSequence() {
		return sequence;
	}
	
	public int getRetry() {
		return retry;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public boolean isCompleteOnFinal() {
		return isCompleteOnFinal;
	}
	
	/**
	 * Returns 0 for a zero duration, otherwise 4 plus one for each step of 128 from 256 up to
	 * duration. Duration 255 gives 4, 256 gives 5, 384 gives 6, and 4192 gives 35. A negative
	 * duration gives 4.
	 */
	public int calculateGrace() {
		int base;
		if (duration == 0)
			base = 0;
		else {
			base = 4;
			for (int i = 256; i <= duration; i += 128)
				base++;
		}
		return base;
	}
	
	@Override
	public OperationID getOpid() {
		return opid;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Command(appid=")
			.append(getAppid())
			.append(",opcode=")
			.append(getOpcode())
			.append(")[");
		sb.append("opid=").append(opid);
		sb.append(", sequence=").append(sequence);
		sb.append(", retry=").append(retry);
		sb.append(", duration=").append(duration);
		sb.append(", scope=").append(scope);
		sb.append(", isCompleteOnFinal=").append(isCompleteOnFinal);
		sb.append(", app=").append(app);
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Identity is the encoded stack PDU, so hashCode and equals build it if needed, and commands
	 * with identical headers and payload are equal.
	 */
	@Override
	public int hashCode() {
		return getPDU().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean eq;
		if (this == obj)
			eq = true;
		else if (obj == null || !(obj instanceof Command))
			eq = false;
		else {
			Command other = (Command)(obj);
			eq = this.getPDU().equals(other.getPDU());
		}
		return eq;
	}
	
}
