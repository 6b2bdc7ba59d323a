/*
 * Base type for all permissions. It declares the checks each subclass answers and the type codes
 * that tell subclasses apart, and it ties identity to the binary encoding. Equality, hashing and
 * ordering all compare the bytes of getPDU(), so two permissions are the same exactly when their
 * encodings match. The static factories rebuild a permission from text, raw bytes or a parsed PDU
 * by switching on the type code, and keep unknown codes as UnknownPermission. Text parsing also
 * peeks at the type code and hands off to the matching subclass adapter, while writing has to go
 * through those subclass adapters.
 */
package com.valvotia.dof.core.security.permission;

import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.SourceID;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.string.FormatStringAdapter;
import com.valvotia.dof.core.string.FormatStringReader;
import com.valvotia.dof.core.string.FormatStringWriter;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.dpp.ACTASPermissionPDU;
import com.valvotia.dof.protocol.dpp.IAMPermissionPDU;
import com.valvotia.dof.protocol.dpp.TunnelDomainPermissionPDU;
import com.valvotia.dof.protocol.oap.BindingPermissionWithWildcardsPDU;
import com.valvotia.dof.protocol.oap.BindingPermissionWithoutWildcardsPDU;
import com.valvotia.dof.protocol.oap.DefinePermissionPDU;
import com.valvotia.dof.protocol.security.PermissionPDU;

import java.util.Arrays;

public abstract class Permission implements Comparable<Permission>  {
	/**
	 * Requestor-side codes build on 0x80: PROVIDER is 0x82, DEFINE is 0x83 and TUNNEL_DOMAIN is
	 * 0x85, while the binding, I_AM and ACT_AS codes stay below 0x80.
	 */
	public static final short REQUESTOR = 0x80;
	public static final short PROVIDER = REQUESTOR + 2;

	public static final short BINDING = 0x01;
	public static final short I_AM = 0x03;
	public static final short ACT_AS = 0x05;
	public static final short BINDING_WITHOUT_WILDCARDS = 0x07;

	public static final short DEFINE = REQUESTOR + 3;
	public static final short TUNNEL_DOMAIN = REQUESTOR + 5;

	@Override
	public int compareTo(Permission o) {
		// Orders permissions by the hex text of each encoding, which agrees with equals because
		// equal bytes give equal strings; each call encodes both permissions again.
		return BinaryUtil.bytesToHexString(toBytes()).compareTo(
				BinaryUtil.bytesToHexString(o.toBytes()));
	}

	//-- **************************************
	//-- Equality
	//-- **************************************

	public abstract boolean isAllowedBy(Permission permission);

	public abstract boolean isAllowedBy(PermissionSet permissionSet);

	public abstract boolean isIntersection(Permission permission);

	public abstract boolean isTerminal();
	
	public abstract boolean isExplicit();

	public abstract PermissionSet getComplement();

	public abstract short getPermissionType();

	public abstract int getAppid();

	public abstract PermissionSet normalize();

	//-- **************************************
	//-- Serialization
	//-- **************************************

	public abstract PermissionPDU getPDU();

	/**
	 * Gives the PDU's data, as opposed to toBytes below, which equality, hashing and ordering use.
	 */
	public byte[] getData() {
		return getPDU().getData();
	}

	public byte[] toBytes() {
		return getPDU().toBytes();
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (this == obj) {
			result = true; 
		} 
		else if (obj == null || !(obj instanceof Permission)) {
			result = false;
		} 
		else {
			final Permission other = (Permission) obj;
			// Compares encodings, so the runtime class does not matter: any two Permission objects
			// with identical bytes are equal.
			result = Arrays.equals(toBytes(), other.toBytes());
		}
		return result;

	}

	@Override
	public int hashCode() {
		// Agrees with equals, because equal byte arrays give equal hashes.
		return Arrays.hashCode(toBytes());
	}

	@Override
	public String toString() {
		// The text comes from the writer's adapter for this object, and the base StringAdapter
		// below refuses to write, so each subclass needs its own writing adapter, as
		// DefinePermission and IAmPermission have.
		return new FormatStringWriter().putObject(this).toString();
	}

	//-- **************************************
	//-- Constructors
	//-- **************************************

	public static Permission create(String format) {
		if (format == null) {
			throw new IllegalArgumentException("format == null");
		}
		// The reader parses a single Permission, and the StringAdapter below chooses the subclass
		// from the type code.
		return new FormatStringReader(format).nextObject(Permission.class);
	}

	public static Permission create(byte[] bytes) {
		// Parses one PermissionPDU from the bytes, then maps it to a subclass by its type code.
		final PermissionPDU pdu = new PacketReader(bytes).nextPDU(PermissionPDU.class);

		return Permission.create(pdu);
	}

	public static Permission create(PermissionPDU pdu) {
		Permission permission;
		// Each case casts the PDU to the class for its code, so the PDU's concrete type must match
		// the code it reports. Example: code 0x83 yields a DefinePermission built from the PDU's
		// interface identifier.
		switch (pdu.getPermissionType()) {
		case Permission.REQUESTOR: {
			permission = new RequestorPermission();
			break;
		}
		case Permission.PROVIDER: {
			permission = new ProviderPermission();
			break; 
		}

		case Permission.BINDING: {
			permission = BindingPermission.create((BindingPermissionWithWildcardsPDU)pdu);
			break;
		}

		case Permission.BINDING_WITHOUT_WILDCARDS: {
			permission = SimpleBindingPermission.create((BindingPermissionWithoutWildcardsPDU)pdu);
			break;
		}
		case Permission.DEFINE: {
			final DefinePermissionPDU definePDU = (DefinePermissionPDU)pdu;
			permission = DefinePermission.create(InterfaceID.create(definePDU.getInterfaceIdentifier()));
			break;
		}

		case Permission.I_AM: {
			final IAMPermissionPDU iAmPDU = (IAMPermissionPDU)pdu;
			permission = new IAmPermission(SourceID.create(iAmPDU.getSid()));
			break;
		}

		case Permission.ACT_AS: {
			final ACTASPermissionPDU actAsPDU = (ACTASPermissionPDU)pdu;
			// An ACT_AS PDU with no source ID means acting as any source, and maps to the shared
			// ACT_AS_ANY instance.
			if (actAsPDU.getSID() == null) {
				permission = ActAsPermission.ACT_AS_ANY;	
			} 
			else {
				permission = ActAsPermission.create(SourceID.create(actAsPDU.getSID()));
			}
			break;
		}

		case Permission.TUNNEL_DOMAIN: {
			final TunnelDomainPermissionPDU tunnelDomainPDU = (TunnelDomainPermissionPDU)pdu;
			final int rdid = tunnelDomainPDU.getRemoteDomainIdentifier().getValue();
			permission = TunnelPermission.create(rdid);
			break;
		}

		default: {
			// An unrecognised code does not fail: the code and the raw data are kept in an
			// UnknownPermission.
			permission = new UnknownPermission(pdu.getPermissionType(), pdu.getData());
			break;
		}}

		return permission;
	}

	//-- **************************************
	//-- Writing code
	//-- **************************************

	public static class StringAdapter implements FormatStringAdapter<Permission> {

		@Override
		public Permission read(final FormatStringReader reader) throws DOFIOException {
			// Peeks without consuming, because each subclass adapter reads the leading "<", the
			// type and the ":" itself, as DefinePermission's adapter does.
			final int type = reader.peekType();

			Permission permission;
			switch (type) {
			case Permission.PROVIDER: {
				permission = reader.nextObject(ProviderPermission.class);
				break;
			}

			case Permission.REQUESTOR: {
				permission = reader.nextObject(RequestorPermission.class);
				break;
			}

			case Permission.BINDING: {
				permission = reader.nextObject(BindingPermission.class);
				break;
			}

			case Permission.BINDING_WITHOUT_WILDCARDS: {
				permission = reader.nextObject(SimpleBindingPermission.class);
				break;
			}

			case Permission.I_AM: {
				permission = reader.nextObject(IAmPermission.class);
				break;
			}

			case Permission.ACT_AS: {
				permission = reader.nextObject(ActAsPermission.class);
				break;
			}

			case Permission.DEFINE: {
				permission = reader.nextObject(DefinePermission.class);
				break;
			}

			case Permission.TUNNEL_DOMAIN: {
				permission = reader.nextObject(TunnelPermission.class);
				break;
			}

			default: {
				permission = reader.nextObject(UnknownPermission.class);
				break;
			}}

			return permission;
		}

		@Override
		public void write(final FormatStringWriter writer, final Permission object) {
			// Writing must go through the adapter of the concrete subclass.
			throw new UnsupportedOperationException("Permission cannot be written directly");
		}
	}
}
