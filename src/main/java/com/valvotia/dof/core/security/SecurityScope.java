package com.valvotia.dof.core.security;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedStringException;
import com.valvotia.dof.core.security.permission.PermissionScope;
import com.valvotia.dof.core.string.FormatStringAdapter;
import com.valvotia.dof.core.string.FormatStringReader;
import com.valvotia.dof.core.string.FormatStringWriter;
import com.valvotia.dof.protocol.security.SecurityScopePDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned32BitPDU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Immutable class to hold detailed security scope
 */
public class SecurityScope {
	/**
	 * Maximum value a PGID can support
	 */
	public static final int MAX_PGID = 1073741823;

	/**
	 * Special PGID representing all possible PGID values
	 */
	public static final int ALL_PGIDS = 1073741823;

	/**
	 * PGID set
	 */
	protected final Set<Integer> pgids;

	/**
	 * Constructor
	 * @param pgids pgid values
	 */
	protected SecurityScope(Set<Integer> pgids) {
		if (pgids == null) {
			throw new IllegalArgumentException("pgids == null");
		}

		// A private unmodifiable copy keeps the scope immutable even if the caller later changes
		// its set. Validation and the ALL_PGIDS collapse happen only in create(Collection), not
		// here.
		this.pgids = Collections.unmodifiableSet(new HashSet<>(pgids));
	}

	/**
	 * Method to get a detailed scope of PGIDs
	 * @return scope
	 */
	public Set<Integer> getPGIDs() {
		return this.pgids;
	}

	/**
	 * Method to get a PDU representation of this object
	 * @return PDU
	 */
	public SecurityScopePDU getPDU() {
		List<CompressedUnsigned32BitPDU> list = new ArrayList<>();

		// Set iteration order is unspecified, so the order of PDU entries and of string output can
		// vary between equal scopes.
		for (int pgid : this.pgids) {
			list.add(new CompressedUnsigned32BitPDU(pgid));
		}

		return new SecurityScopePDU(list);
	}

	/**
	 * Method to check if this scope has any pgids
	 * @return true if it has one or more pgids
	 */
	public boolean hasPGIDs() {
		return (this.pgids.size() > 0);
	}

	/**
	 * Method to check if a PGID is in the scope list
	 * @param pgid pgid
	 * @return true if pgid is in scope
	 */
	public boolean hasPGID(int pgid) {
		return this.pgids.contains(pgid);
	}

	/**
	 * Method to check if another SecurityScope is compatible
	 * with this scope. In the event there is at least one common
	 * element between scopes, the scopes are considered compatible.
	 * @param scope scope
	 * @return true if compatible, false otherwise
	 */
	public boolean isCompatible(SecurityScope scope) {
		if (scope == null) {
			throw new IllegalArgumentException("scope == null");
		}

		// An empty scope is compatible with nothing, including another empty scope or the
		// all-PGIDs scope.
		return intersect(scope).hasPGIDs();
	}

	/**
	 * Method to calculate common elements between scopes
	 * @param scope scope
	 * @return scope with common elements
	 */
	public SecurityScope intersect(SecurityScope scope) {
		if (scope == null) {
			throw new IllegalArgumentException("scope == null");
		}

		// If this scope is all PGIDs, the argument itself is returned. For example, [*] ∩ [1,2]
		// gives [1,2], [1,2] ∩ [*] gives [1,2], and [1,2] ∩ [2,3] gives [2].
		SecurityScope result = scope;

		if (!isAllScopes()) {
			if (scope.isAllScopes()) {
				result = this;
			} else {
				Set<Integer> intersection = new HashSet<Integer>(this.pgids);
				intersection.retainAll(scope.pgids);

				result = new SecurityScope(intersection);
			}
		}

		return result;
	}

	/**
	 * Method to calculate common elements with a PermissionScope
	 * @param scope scope
	 * @return scope with common elements
	 */
	public SecurityScope intersect(PermissionScope scope) {
		if (scope == null) {
			throw new IllegalArgumentException("scope == null");
		}

		// When this scope is all PGIDs, the permission scope's values go through create, so they
		// are validated and may throw. When only the permission scope is all, this scope is
		// returned unchanged.
		SecurityScope result = this;

		if (isAllScopes()) {
			result = SecurityScope.create(scope.getPgids());
		} else if (!scope.isAllScopes()) {
			Set<Integer> intersection = new HashSet<Integer>(this.pgids);
			intersection.retainAll(scope.getPgids());

			result = new SecurityScope(intersection);
		}

		return result;
	}

	/**
	 * Method to check if this scope is for all possible PGIDs
	 * @return true if this scope represents all possible PGIDs
	 */
	public boolean isAllScopes() {
		// This tests membership only. A set built through create never holds ALL_PGIDS alongside
		// other values.
		return this.pgids.contains(ALL_PGIDS);
	}

	/*
	 * OBJECT METHODS
	 */

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((pgids == null) ? 0 : pgids.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SecurityScope other = (SecurityScope) obj;
		if (pgids == null) {
			if (other.pgids != null)
				return false;
		} else if (!pgids.equals(other.pgids))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return new FormatStringWriter()
			.putObject(this)
			.toString();
	}

	/**
	 * STATIC HELPERS
	 */

	/**
	 * Utility method to determine if two scopes are compatible,
	 * taking into account null
	 * @param one first scope
	 * @param two second scope
	 * @return true if compatible, false otherwise
	 */
	public static boolean isCompatible(SecurityScope one, SecurityScope two) {
		// Two nulls count as compatible, while null paired with a non-null scope does not.
		return ((one == null) && (two == null)) || ((one != null) && (two != null) && one.isCompatible(two));
	}

	/**
	 * Static constructor
	 * @param pgids pgids
	 * @return security scope
	 */
	public static SecurityScope create(int... pgids) {
		Set<Integer> set = new HashSet<>();

		for (int pgid : pgids) {
			set.add(pgid);
		}

		return create(set);
	}

	/**
	 * String constructor
	 * @param string string
	 * @return security scope
	 */
	public static SecurityScope create(String string) {
		if (string == null) {
			throw new IllegalArgumentException("string == null");
		}

		return new FormatStringReader(string)
			.nextObject(SecurityScope.class);
	}

	/**
	 * Static constructor
	 * @param pdu PDU
	 * @return security scope
	 */
	public static SecurityScope create(SecurityScopePDU pdu) {
		Set<Integer> pgids = new HashSet<>();

		for (CompressedUnsigned32BitPDU pgid : pdu.getPermissionGroupIdentifierList()) {
			pgids.add(pgid.getValue());
		}

		return create(pgids);
	}

	/**
	 * Static constructor
	 * @param pgids pgids
	 * @return security scope
	 */
	public static SecurityScope create(Collection<Integer> pgids) {
		Set<Integer> copy = null;

		if (pgids == null) {
			copy = new HashSet<Integer>();
		} else {
			copy = new HashSet<Integer>(pgids);
		}

		// Every PGID must lie in 0..MAX_PGID and must not be NODE_PGIDS or NOT_MASKING. A single
		// bad value fails the whole set.
		for (int pgid : copy) {
			if (pgid < 0) {
				throw new IllegalArgumentException("pgid < 0");
			} else if (pgid > MAX_PGID) {
				throw new IllegalArgumentException("pgid > MAX_PGID");
			} else if (pgid == PermissionScope.NODE_PGIDS) {
				throw new IllegalArgumentException("pgid == PermissionScope.NODE_PGIDS");
			} else if (pgid == PermissionScope.NOT_MASKING) {
				throw new IllegalArgumentException("pgid == PermissionScope.NOT_MASKING");
			}
		}

		// The wildcard absorbs everything else. For example, {3, 7, 1073741823} becomes
		// {1073741823}, which is written as [*].
		if (copy.contains(ALL_PGIDS)) {
			copy.retainAll(Arrays.asList(new Integer[]{ALL_PGIDS}));
		}

		return new SecurityScope(copy);
	}

	/**
	 * FORMAT STRING ADAPTER
	 */

	public static class StringAdapter implements FormatStringAdapter<SecurityScope> {
		@Override
		public SecurityScope read(FormatStringReader reader) throws DOFIOException {
			if (reader.nextChar() != '[') {
				throw new MalformedStringException("SecurityScope must begin with [");
			}

			Set<Integer> pgids = new HashSet<>();

			// Accepted forms are "[*]", "[]" and comma-separated integers such as "[1,2,3]".
			// Parsed values are still checked by create.
			if (reader.peekChar() == '*') {
				reader.nextChar();

				pgids.add(ALL_PGIDS);
			} else {
				while (reader.peekChar() != ']') {
					pgids.add(reader.nextInt());

					if (reader.peekChar() != ',' && reader.peekChar() != ']') {
						throw new MalformedStringException("SecurityScope pgids must be deliminated by ,");
					} else if (reader.peekChar() == ',') {
						reader.nextChar();
					}
				}
			}

			if (reader.nextChar() != ']') {
				throw new MalformedStringException("SecurityScope must end with ]");
			}

			return SecurityScope.create(pgids);
		}

		@Override
		public void write(FormatStringWriter writer, SecurityScope scope) {
			writer.putChar('[');
			// The all-PGIDs scope is written as '*' rather than its numeric value, which mirrors
			// read so the output parses back to an equal scope.
			if (scope.isAllScopes()) {
				writer.putChar('*');
			} else {
				Iterator<Integer> iter = scope.getPGIDs().iterator();

				while (iter.hasNext()) {
					writer.putInt(iter.next());
					if (iter.hasNext()) {
						writer.putChar(',');
					}
				}
			}
			writer.putChar(']');
		}
	}
}
