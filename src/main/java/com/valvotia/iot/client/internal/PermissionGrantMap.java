/*
 * Builds and queries an immutable table of permission grants keyed by permission. Each grant
 * carries a scope and an expiration in milliseconds, compared against System.currentTimeMillis.
 * Builder collects grants in a HashMap, where a later put for the same permission replaces the
 * earlier one, and build freezes a copy. A lookup for a terminal permission uses an unexpired
 * exact grant first; otherwise it unions the scopes of all unexpired grants that allow it. Set
 * lookups intersect the per-permission results, and complement lookups union them.
 */
package com.valvotia.iot.client.internal;

import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.core.security.permission.PermissionMap;
import com.valvotia.dof.core.security.permission.PermissionScope;
import com.valvotia.dof.core.security.permission.PermissionSet;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Immutable map of permission grants, each with a scope and an expiration
 * time, used to look up the scope granted for a permission.
 */
public class PermissionGrantMap {

	public static class Builder {

		private final Map<Permission, Grant> map;

		public Builder() {
			map = new HashMap<>();
		}

		/**
		 * Copies the source's entries, so puts on this builder never change the existing map.
		 */
		public Builder(PermissionGrantMap m) {
			map = new HashMap<>(m.map);
		}

		public Builder put(Permission p, PermissionScope s, long expiration) {
			map.put(p, new Grant(p, s, expiration));
			return this;
		}

		public Builder put(PermissionGrantMap m) {
			this.map.putAll(m.map);
			return this;
		}

		/**
		 * Permissions and scopes are paired by index. A size mismatch throws before any put, so
		 * nothing is added; an empty set with an empty list adds nothing.
		 */
		public Builder put(PermissionSet p, List<PermissionScope> s, long expiration) {
			if (p.size() != s.size())
				throw new IllegalArgumentException("permissions.size() != scopes.size()");
			for (int i = 0; i < p.size(); i++)
				put(p.get(i), s.get(i), expiration);
			return this;
		}

		public PermissionGrantMap build() {
			// copyOf takes a snapshot, so later puts on the same builder do not affect maps
			// already built.
			return new PermissionGrantMap(ImmutableMap.copyOf(map));
		}
	}

	private static class Grant {
		private final Permission permission;
		private final PermissionScope scope;
		private final long expiration;

		public Grant(Permission permission, PermissionScope scope, long expiration) {
			this.permission = permission;
			this.scope = scope;
			this.expiration = expiration;
		}

		public Permission getPermission() {
			return permission;
		}

		public PermissionScope getScope() {
			return scope;
		}

		public long getExpiration() {
			return expiration;
		}

		@Override
		public String toString() {
			return "Grant [permission=" + permission + ", scope=" + scope + ", expiration=" + expiration + "]";
		}
	}

	private final ImmutableMap<Permission, Grant> map;

	PermissionGrantMap(ImmutableMap<Permission, Grant> map) {
		this.map = map;
	}

	/**
	 * Every permission in the set goes through getScope, so a non-terminal member throws
	 * IllegalArgumentException.
	 */
	public PermissionScope getScope(PermissionSet p) {
		List<PermissionScope> scopes = new ArrayList<PermissionScope>();
		for (Permission perm : p)
			scopes.add(getScope(perm));
		return PermissionScope.intersectAll(scopes);
	}

	public PermissionScope getScope(Permission p) {
		if (!p.isTerminal())
			throw new IllegalArgumentException("Operation permission must be terminal");
		// Expiration must be strictly greater than now, so a grant expiring exactly at the current
		// millisecond counts as expired and falls through to the scan.
		if (map.containsKey(p) && map.get(p).getExpiration() > System.currentTimeMillis())
			return map.get(p).getScope();
		else {
			List<PermissionScope> scopes = Lists.newArrayList();
			Iterator<Map.Entry<Permission, Grant>> iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Permission, Grant> e = iterator.next();
				Permission key = e.getKey();
				Grant g = e.getValue();
				// For example, with no exact grant for p, one unexpired grant allowing p with
				// pgids {1} and another with {2}, the result is the union of the two scopes.
				if (g.getExpiration() > System.currentTimeMillis() && p.isAllowedBy(g.getPermission()))
					scopes.add(g.getScope());
			}
			// When no unexpired grant allows p, the result is a scope built from an empty integer
			// set.
			return scopes.isEmpty() ? PermissionScope.create(new HashSet<Integer>(), true)
					: PermissionScope.unionAll(scopes);
		}
	}

	public PermissionScope getComplementScope(Permission p) {
		PermissionSet complement = p.getComplement();
		List<PermissionScope> scopes = Lists.newArrayList();
		for (Permission perm : complement)
			scopes.add(getScope(perm));
		return PermissionScope.unionAll(scopes);
	}

	/**
	 * Expiration is not checked here: every grant in the map, expired or not, contributes one
	 * entry per pgid in its scope.
	 */
	public PermissionMap toPermissionMap() {
		PermissionMap.Builder b = new PermissionMap.Builder();
		for (Map.Entry<Permission, Grant> e : map.entrySet()) {
			Permission p = e.getValue().getPermission();
			PermissionScope s = e.getValue().getScope();
			for (int pgid : s.getPgids())
				b.addPermission(p, pgid);
		}
		return b.build();
	}

	@Override
	public String toString() {
		return "PermissionGrantMap [map=" + map + "]";
	}
}
