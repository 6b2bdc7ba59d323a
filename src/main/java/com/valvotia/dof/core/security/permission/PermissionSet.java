/*
 * Holds an ordered, immutable list of non-null permissions behind the read-only part of the
 * Collection interface; every mutator throws UnsupportedOperationException. Builder collects
 * permissions without duplicates. The complement, the allowance check and the conversion to and
 * from a request PDU all work through that list.
 */
package com.valvotia.dof.core.security.permission;

import com.valvotia.dof.protocol.security.PermissionPDU;
import com.valvotia.dof.protocol.security.PermissionRequestPDU;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PermissionSet implements Collection<Permission> {
	
	private final List<Permission> permissions;
	
	
	/**
	 * Copies the input into an unmodifiable list, so later changes to the caller's list, or to a
	 * Builder after build, do not affect the set. A null element throws IllegalArgumentException.
	 */
	private PermissionSet(List<Permission> perms) {
		// check contents
		for(Permission p : perms) {
			if(p == null) throw new IllegalArgumentException("permission == null");
		}
		
		// set fields
		permissions = Collections.unmodifiableList(new ArrayList<>(perms));
	}
	
	
	/**
	 * Every permission here must be allowed by the given set. A null set gives false, while an
	 * empty set here checked against a non-null set gives true.
	 */
	public boolean isAllowedBy(PermissionSet permissionSet) {
		boolean allowed = false;
		
		// return true iff each permission of this is allowed by the given permission set
		if(permissionSet != null) {
			allowed = true;
			for(Permission p : this.permissions) {
				if(!p.isAllowedBy(permissionSet)) {
					allowed = false;
					break;
				}
			}
		}
		
		return allowed;
	}
	
	
	/**
	 * Merges the complement of each permission through Builder, so a permission returned by
	 * several complements appears once, at its first position.
	 */
	public PermissionSet getComplement() {
		Builder builder = new Builder();
		for(Permission p : permissions) {
			builder.addPermissions(p.getComplement());
		}
		return builder.build();
	}
	
	
	public Permission get(int index) {
		return this.permissions.get(index);
	}
	

	@Override
	public int size() {
		return permissions.size();
	}


	@Override
	public boolean isEmpty() {
		return permissions.isEmpty();
	}


	@Override
	public boolean contains(Object o) {
		return permissions.contains(o);
	}


	@Override
	public Iterator<Permission> iterator() {
		return permissions.iterator();
	}


	@Override
	public Object[] toArray() {
		return permissions.toArray();
	}


	@Override
	public <T> T[] toArray(T[] a) {
		return permissions.toArray(a);
	}


	@Override
	public boolean add(Permission e) {
		throw new UnsupportedOperationException();
	}


	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}


	@Override
	public boolean containsAll(Collection<?> c) {
		return permissions.containsAll(c);
	}


	@Override
	public boolean addAll(Collection<? extends Permission> c) {
		throw new UnsupportedOperationException();
	}


	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}


	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}


	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}
	
	
	public PermissionRequestPDU getPDU() {
		List<PermissionPDU> list = new ArrayList<>();
		
		for(Permission p : permissions) {
			list.add(p.getPDU());
		}
		
		return new PermissionRequestPDU(list);
	}
	
	@Override
	public String toString() {
		return permissions.toString();
	}

	
	/**
	 * Keeps the given order and any duplicates; null elements are rejected in the constructor.
	 */
	public static PermissionSet create(Collection<Permission> perms) {
		return new PermissionSet(new ArrayList<>(perms));
	}
	
	
	public static PermissionSet create(Permission ... perms) {
		List<Permission> list = new ArrayList<>();
		for(Permission p : perms) {
			if(p == null) throw new IllegalArgumentException("permission == null");
			list.add(p);
		}
		return new PermissionSet(list);
	}
	
	
	/**
	 * Converts each PDU entry with Permission.create and keeps the PDU's order.
	 */
	public static PermissionSet create(PermissionRequestPDU pdu) {
		List<Permission> list = new ArrayList<>();
		
		for(PermissionPDU p : pdu.getPermissionList()) {
			list.add(Permission.create(p));
		}
		
		return new PermissionSet(list);
	}
	
	
	public static class Builder {
		List<Permission> permissions = new ArrayList<>();
		/**
		 * The HashSet finds duplicates by equals and hashCode, while the list keeps the order in
		 * which each permission was first added.
		 */
		Set<Permission> set = new HashSet<>();
		
		public Builder addPermission(Permission permission) {
			if(set.add(permission))
				permissions.add(permission);
			return this;
		}
		
		public Builder addPermissions(PermissionSet permissions) {
			for(Permission p : permissions) {
				this.addPermission(p);
			}
			return this;
		}
		
		public PermissionSet build() {
			return new PermissionSet(permissions);
		}
	}
	
}
