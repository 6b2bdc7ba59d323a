/*
 * Models a permission scope as an immutable set of integer group ids plus a masking flag, and
 * converts it to and from protocol units and a bracketed text form. The create factories check
 * each id and reduce any set holding ALL_PGIDS to that single id. union and intersect build new
 * scopes and OR the masking flags. On the wire a scope is non-masking when a NOT_MASKING entry
 * appears in its id list, so encoders append that entry and decoders turn it back into the flag.
 * getPermissionValidationPDU splits scopes into size-limited units, and getSecurityScopeList
 * rebuilds them by resolving CONTINUED, RELATIVE and REFERENCE units in order.
 */
package com.valvotia.dof.core.security.permission;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedStringException;
import com.valvotia.dof.core.security.SecurityScope;
import com.valvotia.dof.core.string.FormatStringAdapter;
import com.valvotia.dof.core.string.FormatStringReader;
import com.valvotia.dof.core.string.FormatStringWriter;
import com.valvotia.dof.protocol.security.PermissionSecurityScopePDU;
import com.valvotia.dof.protocol.security.PermissionSecurityScopePDU.PermissionMethod;
import com.valvotia.dof.protocol.security.PermissionValidationPDU;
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
 * A class to abstracts the major attributes of a PermissionSecurityScopePDU:
 * permission groups and masking
 */
public class PermissionScope {
	/**
	 * ALL_PGIDS equals MAX_PGID, so it passes the range check in create and acts as a wildcard
	 * covering every group id.
	 */
	public static final int ALL_PGIDS = 0x3fffffff;
	/**
	 * NOT_MASKING is kept as a wire marker only; both the constructor and create reject it as a
	 * real group id.
	 */
	public static final int NOT_MASKING = 0x3ffffffe;
	public static final int NODE_PGIDS = 0x3ffffffd;
	public static final int MAX_PGID = 0x3fffffff;
	
	/**
	 * Unmodifiable copy made in the constructor; getPgids returns it directly, so callers cannot
	 * change a scope once it is built.
	 */
	protected final Set<Integer> pgids;
	protected final boolean isMasking;
	
	
	/**
	 * Unlike create, this neither range-checks ids nor reduces a wildcard set; union and intersect
	 * call it directly with sets taken from existing scopes.
	 */
	protected PermissionScope(Set<Integer> pgids, boolean isMasking) {
		if(pgids == null) throw new IllegalArgumentException("pgids == null");
		if(pgids.contains(NOT_MASKING)) throw new IllegalArgumentException("pgids.contains(NOT_MASKING)");
		this.pgids = Collections.unmodifiableSet(new HashSet<>(pgids));
		this.isMasking = isMasking;
	}
	
	
	public Set<Integer> getPgids() {
		return pgids;
	}
	
	public boolean isMasking()
	{
		return isMasking;
	}
	
	
	public boolean isAllScopes()
	{
		return pgids.contains(ALL_PGIDS);
	}
	
	/**
	 * Puts every id into one ABSOLUTE unit and appends NOT_MASKING for a non-masking scope; for
	 * example, non-masking {4} becomes the entries 4 then NOT_MASKING, with count 2.
	 */
	public PermissionSecurityScopePDU getPDU()
	{
		List<CompressedUnsigned32BitPDU> list = new ArrayList<>();
		for (int pgid : pgids)
		{
			list.add(new CompressedUnsigned32BitPDU(pgid));
		}
		if (!isMasking)
		{	
				list.add(new CompressedUnsigned32BitPDU(NOT_MASKING));	
		}	
		
		return new PermissionSecurityScopePDU(PermissionMethod.ABSOLUTE, list.size(), list);	
	}
	
	/**
	 * If either side holds ALL_PGIDS the result is just {ALL_PGIDS}, since the wildcard already
	 * covers the other ids; otherwise the two id sets are merged. The result is masking when
	 * either input is.
	 */
	public PermissionScope union(PermissionScope scope) {
		PermissionScope result;
		if(!this.isAllPGIDS() && !scope.isAllPGIDS()) {
			Set<Integer> union = new HashSet<>(pgids);
			union.addAll(scope.pgids);
			result = new PermissionScope(union, this.isMasking() || scope.isMasking());
		}
		else {
			Set<Integer> all = new HashSet<>();
			all.add(ALL_PGIDS);
			result = PermissionScope.create(all, this.isMasking() || scope.isMasking());
		}
		
		return result;
	}
	
	
	/**
	 * Calculates the intersection of two session scope sets. The returned set will contain the
	 * intersection of the two PDUs pgid sets (ALL_PGIDS is treated as all possible pgids.)
	 * @param scope
	 */
	public PermissionScope intersect(PermissionScope scope) {
		PermissionScope result;
		
		// ALL_PGIDS on one side stands for the full set, so the result copies the other side's
		// ids; when both are wildcards it keeps {ALL_PGIDS}. Example: {1,2} with {2,3} gives {2},
		// and {1,2} with the wildcard gives {1,2}.
		if(scope.isAllPGIDS()) {
			Set<Integer> intersection = new HashSet<>(pgids);
			result = new PermissionScope(intersection, this.isMasking() || scope.isMasking());
		}
		else if(this.isAllPGIDS()) {
			Set<Integer> intersection = new HashSet<>(scope.getPgids());
			result = new PermissionScope(intersection, this.isMasking() || scope.isMasking());
		}
		else {
			Set<Integer> intersection = new HashSet<>(pgids);
			intersection.retainAll(scope.pgids);
			result = new PermissionScope(intersection, this.isMasking() || scope.isMasking());
		}
		
		return result;
	}
	
	
	/**
	 * A session scope covering all scopes returns this same instance unchanged. Otherwise the ids
	 * are narrowed to the session's PGIDs, and a wildcard here takes the session's ids outright.
	 * Only this scope's masking flag is kept.
	 */
	public PermissionScope intersect(SecurityScope scope) {
		PermissionScope result = this;
		if(!scope.isAllScopes()){
			if(this.isAllPGIDS()) {
				Set<Integer> intersection = new HashSet<>(scope.getPGIDs());
				result = new PermissionScope(intersection, this.isMasking());
			}
			else 
			{
				Set<Integer> intersection = new HashSet<>(pgids);
				intersection.retainAll(scope.getPGIDs());
				result = new PermissionScope(intersection, this.isMasking());
			}
		}
		
		return result;
	}
	
	
	/**
	 * Completely equivalent to isAllScopes()
	 * @return true if this is all PGIDS. false otherwise.
	 */
	public boolean isAllPGIDS() {
		return this.pgids.contains(ALL_PGIDS);
	}
	
	
	/**
	 * @return true if this has one or more specified PGIDs.
	 */
	public boolean hasPGIDs() {
		// An empty set gives false; a set holding only the wildcard gives true.
		return !this.pgids.isEmpty();
	}

	public boolean isNodePGIDs() {
		return pgids.contains(NODE_PGIDS);
	}
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode returns for true and false, so scopes that
		// are equal always hash equally.
		result = prime * result + (isMasking ? 1231 : 1237);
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
		PermissionScope other = (PermissionScope) obj;
		if (isMasking != other.isMasking)
			return false;
		if (pgids == null) {
			if (other.pgids != null)
				return false;
		} else if (!pgids.equals(other.pgids))
			return false;
		return true;
	}


	@Override
	public String toString() {
		return new FormatStringWriter().putObject(this).toString();
	}


	/**
	 * A null collection yields an empty scope. Each id must lie in 0..MAX_PGID and must not be
	 * NOT_MASKING, or IllegalArgumentException is thrown. Example: {3, ALL_PGIDS} is reduced to
	 * {ALL_PGIDS}.
	 */
	public static PermissionScope create(Collection<Integer> pgids, boolean isMasking) {
		Set<Integer> copy;
		if(pgids == null) copy = new HashSet<>();
		else copy = new HashSet<>(pgids);
		for(int pgid : copy) {
			if(pgid < 0) throw new IllegalArgumentException("pgid < 0");
			if(pgid > MAX_PGID) throw new IllegalArgumentException("pgid > MAX_PGID");
			if(pgid == NOT_MASKING) throw new IllegalArgumentException("pgid == NOT_MASKING");
		}
		if(copy.contains(ALL_PGIDS)) {
			copy.retainAll(Arrays.asList(ALL_PGIDS));
		}
		return new PermissionScope(copy, isMasking);
	}
	
	
	/**
	 * Converts an ABSOLUTE or CONTINUED PermissionSecurityScopePDU into a scope.
	 * A NOT_MASKING entry in the PDU makes the scope non-masking.
	 */
	public static PermissionScope create(PermissionSecurityScopePDU pdu) {
		if (pdu == null)
			throw new IllegalArgumentException("pdu == null");
		if(pdu.getM() != PermissionMethod.ABSOLUTE && pdu.getM() != PermissionMethod.CONTINUED)
			throw new IllegalArgumentException("pdu.getM() != PermissionMethod.ABSOLUTE or PermissionMethod.CONTINUED");
		
		Set<Integer> set = new HashSet<>();
		boolean isNotMasking = false;
		for (CompressedUnsigned32BitPDU pgid : pdu.getPermissionGroupIdentifierList())
		{
			if(pgid.getValue() == NOT_MASKING) {
				isNotMasking = true;
			}
			else 
			{
				set.add(pgid.getValue());
			}
		}
		
		// The PDU marks "not masking", so the flag is inverted here: a PDU with no NOT_MASKING
		// entry yields a masking scope.
		return create(set, !isNotMasking);
	}
	
	
	/**
	 * Constructs a PermissionValidationPDU from the given list of permission scopes.
	 * Each scope is split into PDUs of at most 63 entries; a non-masking scope gets a
	 * trailing NOT_MASKING entry, in an extra CONTINUED PDU if the last one is full.
	 */
	public static PermissionValidationPDU getPermissionValidationPDU(SecurityScope sessionScope, List<PermissionScope> permissionScopes){
		if(sessionScope == null) {
			throw new IllegalArgumentException("sessionScope == null");
		}
		if(permissionScopes == null) {
			throw new IllegalArgumentException("permissionScopes == null");
		}
		
		List<PermissionSecurityScopePDU> list = new ArrayList<>();
		
		// Within a unit, ids follow the iteration order of the scope's HashSet.
		for(PermissionScope s : permissionScopes) {
			List<CompressedUnsigned32BitPDU> pgidList = new ArrayList<>();

			PermissionMethod method = PermissionMethod.ABSOLUTE;
			for(int i : s.getPgids()) {
				// A full unit is written out only when another id still needs a place, so a list
				// ending at exactly MAX_COUNT ids stays pending for the mask check below. Later
				// units for the same scope use CONTINUED.
				if(pgidList.size() == PermissionSecurityScopePDU.MAX_COUNT) {
					list.add(new PermissionSecurityScopePDU(
							method, 
							pgidList.size(),
							pgidList));
					
					pgidList = new ArrayList<>();
					method = PermissionMethod.CONTINUED;
				}
				pgidList.add(new CompressedUnsigned32BitPDU(i));
			}
			
			// When the last unit is already full, the NOT_MASKING marker goes into its own
			// one-entry CONTINUED unit. Example, non-masking with MAX_COUNT ids: an ABSOLUTE unit
			// of MAX_COUNT entries, then a CONTINUED unit holding only NOT_MASKING. With one id
			// fewer, the marker fits into the ABSOLUTE unit.
			boolean addMaskFlagPacket = false;
			if(!s.isMasking()) {
				if(pgidList.size() == PermissionSecurityScopePDU.MAX_COUNT) {
					addMaskFlagPacket = true;
				}
				else {
					pgidList.add(new CompressedUnsigned32BitPDU(NOT_MASKING));
				}
			}
			
			// Added for every scope, so an empty masking scope still produces an ABSOLUTE unit
			// with zero entries.
			list.add(new PermissionSecurityScopePDU(
					method, 
					pgidList.size(),
					pgidList));
			
			if(addMaskFlagPacket) {
				list.add(new PermissionSecurityScopePDU(
						PermissionMethod.CONTINUED, 
						1,
						Arrays.asList(new CompressedUnsigned32BitPDU(NOT_MASKING))));
			}
		}
		
		return new PermissionValidationPDU(list);
	}
	
	
	/**
	 * Rebuilds the permission scopes contained in a PermissionValidationPDU.
	 * CONTINUED PDUs extend the preceding scope, RELATIVE entries below 0x20000000 index
	 * into the security scope's PGIDs, and REFERENCE repeats an earlier scope.
	 */
	public static List<PermissionScope> getSecurityScopeList(SecurityScopePDU scope, PermissionValidationPDU validation){
		List<PermissionSecurityScopePDU> scopePDUs = validation.getPermissionSecurityScopeList();
		List<PermissionScope> result = new ArrayList<>();
		
		// pgids and isMasking build up the scope in progress, and method records how its first
		// unit encoded ids so that CONTINUED units are read the same way. pgids is null when
		// nothing is pending.
		Set<Integer> pgids = null;
		Boolean isMasking = null;
		PermissionMethod method = null;
		for(int i = 0; i < scopePDUs.size(); i++) {
			PermissionSecurityScopePDU pdu = scopePDUs.get(i);
			if(pdu.getM() == PermissionMethod.CONTINUED) {
				if((method == PermissionMethod.ABSOLUTE || method == PermissionMethod.RELATIVE) && pgids == null) {
					throw new IllegalArgumentException("CONTINUED without preceding scope");
				}
				// Continuation ids join the pending set; a NOT_MASKING entry in any unit of the
				// scope clears the masking flag.
				if(method == PermissionMethod.ABSOLUTE) {
					for(CompressedUnsigned32BitPDU pgid : pdu.getPermissionGroupIdentifierList()) {
						pgids.add(pgid.getValue());
					}
					if(pgids.contains(NOT_MASKING)) {
						isMasking = false;
						pgids.remove(NOT_MASKING);
					}
					continue;
				}
				else if(method == PermissionMethod.RELATIVE) {
					for(CompressedUnsigned32BitPDU pgidPDU : pdu.getPermissionGroupIdentifierList()) {
						int value = pgidPDU.getValue();
						// Values of 0x20000000 and above are taken literally, and NOT_MASKING and
						// ALL_PGIDS fall in that range. Smaller values are indexes into the
						// security scope's PGID list.
						if(value >= 0x20000000) {
							pgids.add(value);
						}
						else {
							pgids.add(getRelativePgid(scope, value));
						}
					}
					if(pgids.contains(NOT_MASKING)) {
						isMasking = false;
						pgids.remove(NOT_MASKING);
					}
					continue;
				}
				// any other continuation is handled by the current method below
			}
			else {
				// A new unit that is not CONTINUED closes the pending scope. The scope is passed
				// through create, so its ids are range-checked and a wildcard set is reduced.
				if(pgids != null) {
					result.add(PermissionScope.create(pgids, isMasking));
					pgids = null;
					isMasking = null;
					method = pdu.getM();
				}
				else {
					method = pdu.getM();
				}
			}
			
			if(method == PermissionMethod.ABSOLUTE) {
				pgids = new HashSet<>();
				for(CompressedUnsigned32BitPDU pgid : pdu.getPermissionGroupIdentifierList()) {
					pgids.add(pgid.getValue());
				}
				// A scope is masking by default. A NOT_MASKING entry turns masking off and is
				// removed, so it never reaches create, which would reject it.
				isMasking = true;
				if(pgids.contains(NOT_MASKING)) {
					isMasking = false;
					pgids.remove(NOT_MASKING);
				}
			}
			else if(method == PermissionMethod.RELATIVE) {
				pgids = new HashSet<>();
				for(CompressedUnsigned32BitPDU pgidPDU : pdu.getPermissionGroupIdentifierList()) {
					int value = pgidPDU.getValue();
					if(value >= 0x20000000) {
						pgids.add(value);
					}
					else {
						pgids.add(getRelativePgid(scope, value));
					}
				}
				isMasking = true;
				if(pgids.contains(NOT_MASKING)) {
					isMasking = false;
					pgids.remove(NOT_MASKING);
				}
			}
			else if(method == PermissionMethod.REFERENCE) {
				// count counts back from the newest scope: with 3 scopes decoded, count 0 repeats
				// index 2 and count 2 repeats index 0. The same instance is added again, and
				// nothing is left pending.
				int currentIndex = result.size();
				int count = pdu.getCount();
				int refIndex = currentIndex - count - 1;
				if(count < 0 || refIndex < 0 || refIndex >= currentIndex) {
					throw new IllegalArgumentException("REFERENCE count out of range");
				}
				PermissionScope ref = result.get(refIndex);
				result.add(ref);
			}
			else throw new IllegalStateException();
		}
		
		// Adds the last pending scope, since no later unit closes it.
		if(pgids != null) {
			result.add(PermissionScope.create(pgids, isMasking));
		}
		
		return result;
	}
	
	
	/**
	 * Looks up a RELATIVE index in the security scope's PGID list; a null scope or an index
	 * outside the list throws IllegalArgumentException.
	 */
	private static int getRelativePgid(SecurityScopePDU scope, int index) {
		if(scope == null || index < 0 || index >= scope.getPermissionGroupIdentifierList().size()) {
			throw new IllegalArgumentException("RELATIVE pgid index out of range");
		}
		return scope.getPermissionGroupIdentifierList().get(index).getValue();
	}
	
	
	/**
	 * Combines the scopes pairwise with intersect; an empty collection returns null and a single
	 * scope is returned as given.
	 */
	public static PermissionScope intersectAll(Collection<PermissionScope> scopes) {
		PermissionScope result = null;
		for(PermissionScope scope : scopes) {
			if(result == null) {
				result = scope;
			}
			else {
				result = result.intersect(scope);
			}
		}
		return result;
	}
	
	
	/**
	 * Starts from an empty non-masking scope, so an empty collection returns that empty scope
	 * rather than null.
	 */
	public static PermissionScope unionAll(Collection<PermissionScope> scopes) {
		PermissionScope result = PermissionScope.create(null, false);
		for(PermissionScope scope : scopes) {
			if(result == null) {
				result = scope;
			}
			else {
				result = result.union(scope);
			}
		}
		return result;
	}
	
	
	/**
	 * The text form is a bracketed, comma-separated list: "[*]" for the wildcard, ids as in
	 * "[5,7]", and an M flag for masking, as in "[*,M]" or "[M]" for an empty masking scope.
	 */
	public static class StringAdapter implements FormatStringAdapter<PermissionScope> {

		@Override
		public PermissionScope read(FormatStringReader reader) throws DOFIOException {
			if(reader.nextChar() != '[') throw new MalformedStringException("PermissionScope must begin with [");
			Set<Integer> pgids = new HashSet<>();
			boolean isMasking = false;
			// After the wildcard only an optional ",M" may follow; the text form of a wildcard
			// scope takes no other ids.
			if(reader.peekChar() == '*') {
				reader.nextChar();
				pgids.add(ALL_PGIDS);
				if(reader.peekChar() == ',') {
					reader.nextChar();
					if(reader.nextChar() != 'M') throw new MalformedStringException("PermissionScope pgids must be deliminated by ,");
					isMasking = true;
				}
			}
			else {
				while(reader.peekChar() != ']') {
					// M may appear anywhere in the list, and each item must be followed by a comma
					// or the closing bracket.
					if(reader.peekChar() == 'M'){
						reader.nextChar();
						isMasking = true;
					}
					else {
						pgids.add(reader.nextInt());
					}
					if(reader.peekChar() != ',' && reader.peekChar() != ']') {
						throw new MalformedStringException("PermissionScope pgids must be deliminated by ,");
					}
					if(reader.peekChar() == ',') reader.nextChar();
				}
			}
			if(reader.nextChar() != ']') throw new MalformedStringException("PermissionScope must end with ]");
			// Passing through create range-checks the parsed ids and reduces a numeric ALL_PGIDS
			// entry to the wildcard alone.
			return PermissionScope.create(pgids, isMasking);
		}

		@Override
		public void write(FormatStringWriter writer, PermissionScope scope) {
			writer.putChar('[');
			if(scope.isAllPGIDS()) {
				writer.putChar('*');
			}
			else {
				Set<Integer> pgids = new HashSet<>(scope.getPgids());
				pgids.remove(NOT_MASKING);
				
				for(Iterator<Integer> it = pgids.iterator(); it.hasNext(); ) {
					writer.putInt(it.next());
					if(it.hasNext()) writer.putChar(',');
				}
			}
			// The comma separates M from the ids or wildcard before it; an empty masking scope
			// writes "[M]".
			if(scope.isMasking()) {
				if(!scope.getPgids().isEmpty()) writer.putChar(',');
				writer.putChar('M');
			}
			
			writer.putChar(']');
		}
		
	}
}
