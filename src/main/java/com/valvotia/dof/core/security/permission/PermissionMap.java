package com.valvotia.dof.core.security.permission;

import com.valvotia.dof.core.security.SecurityScope;
import com.valvotia.dof.protocol.app.Appids;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A class representing a mapping of specific permission entries
 * to process groups.
 *
 */
public class PermissionMap {
	/**
	 * Maximum process group identifier value
	 */
	public static final int MAX_PGID = 0x3FFFFFFF;
	/**
	 * Process group identifier standing for all process groups.
	 */
	public static final int ALL_PGIDS = MAX_PGID;
	
	private final Set<Entry> entries = 
			new HashSet<Entry>();
	private final Map<Integer, Set<Permission>> permsByPGID =
			new HashMap<>();
	private final Map<Permission, Set<Integer>> pgidsByPerm =
			new HashMap<>();

	/**
	 * Constructs an empty PermissionMap.
	 */
	public PermissionMap() { }
	
	//-- Generates PermissionMap from collection of entries
	private PermissionMap(final Set<Entry> perms) {
		for (final Entry e : perms) {
			entries.add(e);
			if (!permsByPGID.containsKey(e.getPgid())) {
				permsByPGID.put(e.getPgid(), new HashSet<Permission>());
			}
			permsByPGID.get(e.getPgid()).add(e.getPermission());
			
			if (!pgidsByPerm.containsKey(e.getPermission())) {
				pgidsByPerm.put(e.getPermission(), new HashSet<>());
			}
			pgidsByPerm.get(e.getPermission()).add(e.getPgid());
		}
	}
	
	/**
	 * Returns true if this permission set is empty and does not
	 * allow any image nodes to communicate in any direction.
	 * 
	 * @return Returns true if the permission set is empty
	 */
	public boolean isEmpty() {
		return entries.isEmpty();
	}
	
	//-- Whether entries contains exact Entry
	public boolean contains(final Permission permission, final int pgid) {
		return (entries.contains(new Entry(permission, pgid)));
	}
	
	//-- All permissions a specific pgid has
	public PermissionSet getPermissions(final int pgid) {
		return PermissionSet.create(permsByPGID.containsKey(pgid) ? permsByPGID.get(pgid) : Collections.<Permission>emptySet());
	}
	
	//-- pgids that have permission
	public Set<Integer> getPGIDs(final Permission permission) {
		return pgidsByPerm.containsKey(permission) ? new HashSet<>(pgidsByPerm.get(permission)) : new HashSet<Integer>();
	}
	
	public PermissionScope getPermissionScope(final Permission permission) {
		//-- PGIDs
		final Set<Integer> pgids = new HashSet<>(permsByPGID.keySet());
		//-- Deny PGIDs
		final Set<Integer> masked = new HashSet<>();
				
		final PermissionSet normalized = permission.normalize();
		//-- First, we need to see how the sets of pgids resolve individually
		for (final Permission n : normalized) {
			final Set<Integer> nPgids = new HashSet<>();
			for (final Map.Entry<Permission, Set<Integer>> grantEntry : pgidsByPerm.entrySet()) {
				if (n.isAllowedBy(grantEntry.getKey())) {
					nPgids.addAll(grantEntry.getValue());
				}
				else if (n.isIntersection(grantEntry.getKey())) {
					masked.addAll(grantEntry.getValue());
				}
			}
			pgids.retainAll(nPgids);				
		}
		
		if (masked.contains(ALL_PGIDS)) {
			masked.retainAll(Arrays.asList(ALL_PGIDS));
		}
		
		//-- Flag is set when some masking PGIDs are not in the result.
		return PermissionScope.create(pgids, !pgids.containsAll(masked));
	}
	
	/**
	 * Gets the SecurityScope that a permission allows an image to communicate with.
	 * 
	 * @return Returns the SecurityScope of the permission
	 */
	//-- pgids holding any permission with appid 1
	public SecurityScope getNodeScope() {
		final Set<Integer> pgids = new HashSet<>();
		
		for (final Entry e : entries) {
			if (e.getPermission().getAppid() == Appids.OAPv1) {
				pgids.add(e.getPgid());
			}
		}
		
		return SecurityScope.create(pgids);
	}

	public Set<Integer> getPGIDs() {
		return Collections.unmodifiableSet(permsByPGID.keySet());
	}
	
	public PermissionSet getPermissions() {
		return PermissionSet.create(pgidsByPerm.keySet());
	}
	
	/**
	 * Gets the set of entries.
	 * 
	 * @return Returns the set of entries
	 */
	public Set<Entry> getEntries() {
		return new HashSet<>(entries);
	}

	
	@Override
	public int hashCode() {
		return entries.hashCode() + 31;
	}

	@Override
	public boolean equals(final Object obj) {
		boolean result = true;
		if (this == obj)
			result = true;
		else if (obj == null)
			result = false;
		else if (getClass() != obj.getClass())
			result = false;
		else {
			final PermissionMap other = (PermissionMap) obj;
			if (!entries.equals(other.entries)) {
				result = false;
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "PermissionMap [entries=" + entries + "]";
	}

	/**
	 *	An entry set class for PermissionMap.
	 *	Corresponds to an explicit assignment
	 *	of a permission to a pgid.
	 *
	 */
	public static class Entry {
		private final Permission permission;
		private final int pgid;
		
		/**
		 * Constructs an Entry of a permission
		 * with a process group identifier.
		 * 
		 * @param permission Permission to include in this entry
		 * @param pgid Process group identifier to include in this entry
		 */
		public Entry(final Permission permission, final int pgid) {
			if (permission == null) {
				throw new IllegalArgumentException("permission == null");
			}
			if (pgid < 0 || pgid > MAX_PGID) {
				throw new IllegalArgumentException("pgid < 0 || pgid > MAX_PGID");
			}
			if (pgid == PermissionScope.NOT_MASKING) {
				throw new IllegalArgumentException("pgid == NOT_MASKING");
			}
			if (pgid == PermissionScope.NODE_PGIDS) {
				throw new IllegalArgumentException("pgid == NODE_PGIDS");
			}
			this.permission = permission;
			this.pgid = pgid;
		}

		/**
		 * Gets the permission of this entry.
		 * 
		 * @return Returns the permission of this entry
		 */
		public Permission getPermission() {
			return permission;
		}

		/**
		 * Gets the pgid of this entry.
		 * 
		 * @return Returns the pgid of this entry
		 */
		public int getPgid() {
			return pgid;
		}

		@Override
		public int hashCode() {
			final int PRIME = 31;
			int result = 1;
			result = PRIME * result + permission.hashCode();
			result = PRIME * result + pgid;
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			boolean result = true;
			if (this == obj)
				result = true;
			else if (obj == null)
				result = false;
			else if (getClass() != obj.getClass())
				result = false;
			else {
				final Entry other = (Entry) obj;
				if (!permission.equals(other.permission)) {
					result = false;
				} else if (pgid != other.pgid) { 
					result = false;
				}
			}
			return result;
		}

		@Override
		public String toString() {
			return "Entry [permission=" + permission + ", pgid=" + pgid + "]";
		}
	}
	
	/**
	 * A Builder class for PermissionMap.
	 *
	 */
	public static class Builder {
		private final Set<PermissionMap.Entry> perms;
		
		/**
		 * Constructs a new empty builder.
		 */
		public Builder() {
			perms = new HashSet<>();
		}
		
		/**
		 * Constructs a new builder with the entry set of
		 * a permission set.
		 * 
		 * @param permissions
		 */
		public Builder(final PermissionMap permissions) {
			perms = new HashSet<>(permissions.entries);
		}
		
		/**
		 * Adds the specified entry into the builder. If the
		 * entry already exists, the natural collection
		 * behavior occurs (i.e. the entry remains).
		 * 
		 * @param entry
		 * @return Returns the builder
		 */
		public Builder addPermission(final Entry entry) {
			perms.add(entry);
			return this;
		}
		
		/**
		 * Adds the specified permission into the
		 * builder with the specified pgid.
		 * 
		 * @param permission
		 * @param pgid
		 * @return Returns the builder
		 */
		public Builder addPermission(final Permission permission, final int pgid) {
			perms.add(new Entry(permission, pgid));
			return this;
		}
		
		/**
		 * Removes the specified entry from the
		 * builder if it exists.
		 * 
		 * @param permission
		 * @param pgid
		 * @return Returns the builder
		 */
		public Builder removePermission(final Permission permission, final int pgid) {
			perms.remove(new Entry(permission,pgid));
			return this;
		}
		
		/**
		 * Builds and returns the permission map.
		 * 
		 * @return Returns the built permission map
		 */
		public PermissionMap build() {
			return new PermissionMap(perms);
		}
	}
}
