/*
 * Models a binding permission: a set of actions plus an object scope, an interface scope and an
 * attribute requirement, where each scope is either "all" or an explicit set. Instances are
 * immutable; they are made only through Builder, whose build() runs the constructor's checks, and
 * are converted from and to the wire form by create and getPDU and from and to text by
 * StringAdapter. isAllowedBy asks whether this permission is fully covered by a granted one, and
 * isIntersection asks whether the two overlap at all. Permissions of the BINDING_WITHOUT_WILDCARDS
 * type are first converted to this class before either check. normalize and getComplement both
 * build new permissions by copying this one's scopes and varying the actions or the single object
 * and interface.
 */
package com.valvotia.dof.core.security.permission;

import com.valvotia.dof.core.Attribute;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedStringException;
import com.valvotia.dof.core.string.FormatStringAdapter;
import com.valvotia.dof.core.string.FormatStringReader;
import com.valvotia.dof.core.string.FormatStringWriter;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.oap.BindingPermissionAttributePDU;
import com.valvotia.dof.protocol.oap.BindingPermissionWithWildcardsPDU;
import com.valvotia.dof.protocol.security.PermissionPDU;
import com.valvotia.dof.protocol.type.InterfaceIdentifierPDU;
import com.valvotia.dof.protocol.type.ObjectIdentifierPDU;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Each of the three scope flags means "every value" and requires its explicit set to be empty,
 * while an empty explicit set with the flag off means "none", which is allowed only for
 * attributes.
 */
public class BindingPermission extends Permission {
	public static enum Action {
		READ, WRITE, EXECUTE, SESSION, PROVIDE;
		/**
		 * One-letter codes used by StringAdapter for the text form; fromChar is the exact inverse
		 * of this mapping.
		 */
		public char getChar() {
			switch (this) {
			case READ: return 'r';
			case WRITE: return 'w';
			case EXECUTE: return 'x';
			case SESSION: return 's';
			case PROVIDE: return 'p';
			default: throw new IllegalStateException();
			}
		}
		/**
		 * Any other character throws IllegalArgumentException, which escapes StringAdapter.read as
		 * that type rather than as MalformedStringException.
		 */
		public static Action fromChar(char c) {
			switch (c) {
			case 'r': return READ;
			case 'w': return WRITE;
			case 'x': return EXECUTE;
			case 's': return SESSION;
			case 'p': return PROVIDE;
			default:
				throw new IllegalArgumentException("Invalid action: " + c);
			}
		}
	}
	
	/**
	 * Every BindingPermission is allowed by this one: its action field holds all five bits, both
	 * scope checks pass through the "grant is all" clause, and isAttributesAllowedBy returns true
	 * in each branch when the grant has all attributes.
	 */
	public static final BindingPermission ALL_BINDINGS;
	static {
		ALL_BINDINGS = new Builder()
			.setActions(Action.READ, Action.WRITE, Action.EXECUTE, Action.SESSION, Action.PROVIDE)
			.setAllObjects(true)
			.setAllInterfaces(true)
			.setAllAttributes(true)
			.build();
	}
	
	private final Set<Action> actions;
	private final boolean isAllObjects, isAllInterfaces, isAllAttributes;
	private final Set<ObjectID> objectIDs;
	private final Set<InterfaceID> interfaceIDs;
	private final Set<Attribute> requiredAttributes;
	private final Set<Byte> requiredWildcardAttributes;
	
	/**
	 * Callers go through Builder.build(); the checks here reject null collections, an empty action
	 * set, and an empty object or interface set unless the matching "all" flag is on.
	 */
	protected BindingPermission(Collection<Action> actions,
			boolean isAllObjects, boolean isAllInterfaces, boolean isAllAttributes,
			Collection<ObjectID> objectIDs, Collection<InterfaceID> interfaceIDs,
			Collection<Attribute> requiredAttributes, Collection<Byte> requiredWildcardAttributes) {
		if (actions == null) throw new IllegalArgumentException("actions == null");
		if (objectIDs == null) throw new IllegalArgumentException("objectIDs == null");
		if (interfaceIDs == null) throw new IllegalArgumentException("interfaceIDs == null");
		if (requiredAttributes == null) throw new IllegalArgumentException("requiredAttributes == null");
		if (requiredWildcardAttributes == null) throw new IllegalArgumentException("requiredWildcardAttributes == null");
		
		if (actions.isEmpty()) throw new IllegalArgumentException("No actions");
		if (!isAllObjects && objectIDs.isEmpty()) throw new IllegalArgumentException("No objects");
		if (!isAllInterfaces && interfaceIDs.isEmpty()) throw new IllegalArgumentException("No interfaces");
		
		// A scope flagged as "all" must not also list explicit IDs, so Builder users who call
		// setAllObjects(true) after adding IDs get this exception from build().
		if (isAllObjects && !objectIDs.isEmpty()) throw new IllegalArgumentException("isAllObjects && !objectIDs.isEmpty()");
		if (isAllInterfaces && !interfaceIDs.isEmpty()) throw new IllegalArgumentException("isAllInterfaces && !interfaceIDs.isEmpty()");
		if (isAllAttributes && !requiredAttributes.isEmpty() && !requiredWildcardAttributes.isEmpty()) throw new IllegalArgumentException("isAllAttributes && !requiredAttributes.isEmpty() && !requiredWildcardAttributes.isEmpty()");
		
		// Every collection is copied, so later changes to a Builder never reach a built
		// permission; the TreeSet copies need naturally ordered elements and fix the iteration
		// order that getPDU and StringAdapter.write emit.
		this.actions = Collections.unmodifiableSet(new HashSet<>(actions));
		this.isAllObjects = isAllObjects;
		this.isAllInterfaces = isAllInterfaces;
		this.isAllAttributes = isAllAttributes;
		this.objectIDs = Collections.unmodifiableSet(new TreeSet<>(objectIDs));
		this.interfaceIDs = Collections.unmodifiableSet(new TreeSet<>(interfaceIDs));
		this.requiredAttributes = Collections.unmodifiableSet(new TreeSet<>(requiredAttributes));
		this.requiredWildcardAttributes = Collections.unmodifiableSet(new TreeSet<>(requiredWildcardAttributes));
	}
	public Set<Action> getActions() {
		return actions;
	}
	public boolean isRead() {
		return actions.contains(Action.READ);
	}
	public boolean isWrite() {
		return actions.contains(Action.WRITE);
	}
	public boolean isExecute() {
		return actions.contains(Action.EXECUTE);
	}
	public boolean isProvide() {
		return actions.contains(Action.PROVIDE);
	}
	public boolean isSession() {
		return actions.contains(Action.SESSION);
	}
	
	public boolean isAllObjects() {
		return isAllObjects;
	}
	public boolean isAllInterfaces() {
		return isAllInterfaces;
	}
	public boolean isAllAttributes() {
		return isAllAttributes;
	}
	/**
	 * True only when there is no attribute requirement of any kind, which is the state the wire
	 * form encodes as a null attribute list.
	 */
	public boolean isNoAttributes() {
		return !isAllAttributes && requiredAttributes.isEmpty() && requiredWildcardAttributes.isEmpty();
	}
	
	public Set<ObjectID> getObjectIDs() {
		return objectIDs;
	}
	public Set<InterfaceID> getInterfaceIDs() {
		return interfaceIDs;
	}
	public Set<Attribute> getRequiredAttributes() {
		return requiredAttributes;
	}
	public Set<Byte> getRequiredWildcardAttributes() {
		return requiredWildcardAttributes;
	}

	/**
	 * Any permission type other than the two binding types is never treated as covering this one.
	 */
	@Override
	public boolean isAllowedBy(Permission permission) {
		return permission.getPermissionType() == Permission.BINDING ? isAllowedBy((BindingPermission) permission) :
			permission.getPermissionType() == Permission.BINDING_WITHOUT_WILDCARDS ? isAllowedBy(((SimpleBindingPermission) permission).toBindingPermissionWithWildcards()) :
			false;
	}
	/**
	 * Succeeds as soon as any single member covers this permission on its own; an empty set
	 * returns false.
	 */
	@Override
	public boolean isAllowedBy(PermissionSet permissionSet) {
		for (Permission p : permissionSet)
			if (isAllowedBy(p))
				return true;
		return false;
	}
	/**
	 * The action test holds only when every bit of this field is also in the grant's: for
	 * READ|WRITE (0x6) against a grant of READ (0x4) the AND is 0x4, which is below 0x6, so it
	 * fails. The object and interface tests pass when the grant covers all, or when neither is
	 * "all" and the grant's set holds every one of ours; a request for all objects against an
	 * explicit grant fails.
	 */
	private boolean isAllowedBy(BindingPermission bindingPermission) {
		return (getActionField() & bindingPermission.getActionField()) >= getActionField()
			&& ((isAllObjects && bindingPermission.isAllObjects) || (!isAllObjects && bindingPermission.isAllObjects) || (!isAllObjects && bindingPermission.objectIDs.containsAll(objectIDs)))
			&& ((isAllInterfaces && bindingPermission.isAllInterfaces) || (!isAllInterfaces && bindingPermission.isAllInterfaces) || (!isAllInterfaces && bindingPermission.interfaceIDs.containsAll(interfaceIDs)))
			&& isAttributesAllowedBy(bindingPermission);
	}
	@Override
	public boolean isIntersection(Permission permission) {
		return permission.getPermissionType() == Permission.BINDING ? isIntersection((BindingPermission) permission) :
			permission.getPermissionType() == Permission.BINDING_WITHOUT_WILDCARDS ? isIntersection(((SimpleBindingPermission) permission).toBindingPermissionWithWildcards()) :
			false;
	}
	/**
	 * Overlap needs one shared action bit, an object and interface scope that is "all" on either
	 * side or shares at least one ID, and an attribute requirement that one side allows for the
	 * other.
	 */
	private boolean isIntersection(BindingPermission bindingPermission) {
		return (getActionField() & bindingPermission.getActionField()) != 0
			&& (isAllObjects || bindingPermission.isAllObjects || !Collections.disjoint(objectIDs,bindingPermission.objectIDs))
			&& (isAllInterfaces || bindingPermission.isAllInterfaces || !Collections.disjoint(interfaceIDs, bindingPermission.interfaceIDs))
			&& isAttributesIntersection(bindingPermission);
	}
	private boolean isAttributesIntersection(BindingPermission bindingPermission) {
		return isAttributesAllowedBy(bindingPermission) || bindingPermission.isAttributesAllowedBy(this);
	}
	/**
	 * Here this is the requested permission and the argument is the grant; a grant with explicit
	 * attributes never covers a request with no attributes, since isAllowed stays false in that
	 * branch.
	 */
	private boolean isAttributesAllowedBy(BindingPermission bindingPermission) {
		boolean isAllowed = false;
		if (isNoAttributes()) {
			if (bindingPermission.isNoAttributes())
				// If the user has no attributes, and the permission is designed for users with no attributes, this is a perfect match
				isAllowed = true;
			else if (bindingPermission.isAllAttributes())
				// If the user has no attributes, and the permission is designed for all users, this is redundant, but technically allowed
				isAllowed = true;
		} else if (isAllAttributes()) {
			// If the permission is routed to everyone, the user has to be routed to everyone
			isAllowed = bindingPermission.isAllAttributes();
		} else if (bindingPermission.isAllAttributes()) {
			// Explicitly declaring that everyone is allowed is redundant, but still technically allowed
			isAllowed = true;
		} else if (bindingPermission.isNoAttributes()) {
			// If the permission is for users with no attributes, then make sure that is explicitly stated
			isAllowed = false;
		} else {
			// See if there is at least one attribute for each attribute/wildcard attribute
			Set<Byte> grantWildcards = new HashSet<>(bindingPermission.requiredWildcardAttributes);
			// Working copies are needed because matched entries are removed below, and the grant's
			// own sets are unmodifiable and must stay intact.
			Set<Attribute> grantAttrs = new HashSet<>(bindingPermission.requiredAttributes);
			// Each required attribute first consumes a grant wildcard with the same identifier,
			// else an equal grant attribute. Example: a request of attribute (3, data) plus
			// wildcard 5 against grant wildcards {3, 5} uses up 3 and then 5 and is allowed, but
			// against {3, 5, 7} the leftover 7 makes it fail.
			for (Attribute attr : requiredAttributes) {
				if (grantWildcards.contains(attr.getAttributeIdentifier())) {
					grantWildcards.remove(attr.getAttributeIdentifier());
				} else if (grantAttrs.contains(attr)) {
					grantAttrs.remove(attr);
				} else {
					return false;
				}
			}
			// A requested wildcard can be matched only by a grant wildcard of the same type, never
			// by a concrete grant attribute.
			for (Byte w : requiredWildcardAttributes) {
				if (grantWildcards.contains(w)) {
					grantWildcards.remove(w);
				} else {
					return false;
				}
			}
			// Allowed only if no granted attributes are left over
			isAllowed = grantWildcards.isEmpty() && grantAttrs.isEmpty();
		}
		return isAllowed;
	}
	@Override
	public boolean isTerminal() {
		// Terminal means exactly one action, one explicit object and one explicit interface, with
		// no wildcard or "all" attribute requirement; any number of concrete required attributes,
		// including none, still qualifies.
		boolean isOneAction = actions.size() == 1;
		boolean isOneObject = !isAllObjects && objectIDs.size() == 1;
		boolean isOneInterface = !isAllInterfaces && interfaceIDs.size() == 1;
		boolean isNonwildcardAttributes = !isAllAttributes && requiredWildcardAttributes.isEmpty();
		return isOneAction && isOneObject && isOneInterface && isNonwildcardAttributes;
	}
	@Override
	public boolean isExplicit() {
		return false;
	}
	@Override
	public PermissionSet getComplement() {
		// Each entry keeps this permission's scopes and attributes and holds one action: holding
		// any of read, write, execute or session yields a PROVIDE copy, and holding PROVIDE yields
		// one copy for each of the other four. Example: {READ} gives a single PROVIDE permission.
		List<Permission> complement = new ArrayList<>();
		if (isRead() || isWrite() || isExecute() || isSession())
			complement.add(new Builder(this).setAction(Action.PROVIDE).build());
		if (isProvide()) {
			complement.add(new Builder(this).setAction(Action.READ).build());
			complement.add(new Builder(this).setAction(Action.WRITE).build());
			complement.add(new Builder(this).setAction(Action.EXECUTE).build());
			complement.add(new Builder(this).setAction(Action.SESSION).build());
		}
		return PermissionSet.create(complement);
	}
	@Override
	public short getPermissionType() {
		return BINDING;
	}
	@Override
	public int getAppid() {
		return Appids.OAPv1;
	}
	@Override
	public PermissionPDU getPDU() {
		// An "all" scope has an empty explicit set, so it is sent as an empty list, which is what
		// create reads back as "all".
		List<InterfaceIdentifierPDU> interfaceList = new ArrayList<>();
		List<ObjectIdentifierPDU> objectList = new ArrayList<>();
		for (ObjectID oid : objectIDs)
			objectList.add(oid.getPDU());
		for (InterfaceID iid : interfaceIDs)
			interfaceList.add(iid.getPDU());
		// The attribute list stays null when there is no requirement; with "all" and no entries it
		// is an empty list, which create maps back to setAllAttributes(true).
		List<BindingPermissionAttributePDU> attributeList = null;
		if (isAllAttributes || !requiredAttributes.isEmpty() || !requiredWildcardAttributes.isEmpty()) {
			attributeList = new ArrayList<>();
			// Wildcard types are written before concrete attributes, each in the sorted order of
			// its set.
			for (byte attributeType : requiredWildcardAttributes)
				attributeList.add(new BindingPermissionAttributePDU(attributeType));
			for (Attribute attribute : requiredAttributes)
				attributeList.add(new BindingPermissionAttributePDU(attribute.getAttributeIdentifier(), attribute.getData()));
		}
		return new BindingPermissionWithWildcardsPDU(isSession(), isProvide(),
			isRead(), isWrite(), isExecute(), interfaceList, objectList, attributeList);
	}
	@Override
	public PermissionSet normalize() {
		// An "all" scope counts as a single slot. Example: two actions, three objects and all
		// interfaces give 2 × 3 × 1 = 6 single-action, single-object permissions; the ID lists are
		// only indexed when the scope is explicit, so their emptiness under "all" is never
		// touched.
		List<Permission> normalized = new ArrayList<>();
		int oidSize = isAllObjects ? 1 : objectIDs.size();
		int iidSize = isAllInterfaces ? 1 : interfaceIDs.size();
		List<ObjectID> oidList = new ArrayList<>(objectIDs);
		List<InterfaceID> iidList = new ArrayList<>(interfaceIDs);
		for (Action action : actions)
		for (int i=0; i<oidSize; i++) {
			for (int j=0; j<iidSize; j++) {
				Builder b = new Builder().setAction(action);
				if (isAllObjects)
					b.setAllObjects(true);
				else
					b.addObjectID(oidList.get(i));
				if (isAllInterfaces)
					b.setAllInterfaces(true);
				else
					b.addInterfaceID(iidList.get(j));
				// The attribute requirement is carried over unchanged into every split permission.
				if (isNoAttributes()) {
					normalized.add(b.build());
				} else if (isAllAttributes()) {
					b.setAllAttributes(true);
					normalized.add(b.build());
				} else {
					b.addRequiredAttributes(requiredAttributes);
					b.addRequiredWildcardAttributes(requiredWildcardAttributes);
					normalized.add(b.build());
				}
			}
		}
		return PermissionSet.create(normalized);
	}
	
	/**
	 * Bit layout: execute 0x1, write 0x2, read 0x4, provide 0x8, session 0x10; the result is at
	 * most 0x1F and never negative, which the >= comparison in isAllowedBy relies on.
	 */
	private byte getActionField() {
		byte b = 0;
		if (isExecute()) b |= 0x1;
		if (isWrite()) b |= 0x2;
		if (isRead()) b |= 0x4;
		if (isProvide()) b |= 0x8;
		if (isSession()) b |= 0x10;
		return b;
	}
	
	/**
	 * Empty object or interface lists in the PDU mean "all", a null attribute list means no
	 * requirement and an empty one means all attributes. A PDU with no action flags makes build()
	 * throw IllegalArgumentException, and an object ID that carries attributes is rejected by
	 * addObjectID.
	 */
	public static BindingPermission create(BindingPermissionWithWildcardsPDU pdu) {
		Builder b = new Builder();
		if (pdu.isRead()) b.addAction(Action.READ);
		if (pdu.isWrite()) b.addAction(Action.WRITE);
		if (pdu.isExecute()) b.addAction(Action.EXECUTE);
		if (pdu.isSession()) b.addAction(Action.SESSION);
		if (pdu.isProvide()) b.addAction(Action.PROVIDE);
		List<ObjectIdentifierPDU> oidList = pdu.getObjectList();
		List<InterfaceIdentifierPDU> iidList = pdu.getInterfaceList();
		List<BindingPermissionAttributePDU> attrList = pdu.getAttributeList();
		if (oidList.isEmpty())
			b.setAllObjects(true);
		else
			for (ObjectIdentifierPDU oidPDU : oidList)
				b.addObjectID(ObjectID.create(oidPDU));
		if (iidList.isEmpty())
			b.setAllInterfaces(true);
		else
			for (InterfaceIdentifierPDU iidPDU : iidList)
				b.addInterfaceID(InterfaceID.create(iidPDU));
		if (attrList != null)
			if (attrList.isEmpty())
				b.setAllAttributes(true);
			else
				for (BindingPermissionAttributePDU attrPDU : attrList) {
					if (attrPDU.isWildcard())
						b.addRequiredWildcardAttribute(attrPDU.getAttributeIdentifier());
					else
						b.addRequiredAttribute(Attribute.create(attrPDU));
				}
		return b.build();
	}
	

	/**
	 * Mutable and reusable: build() can be called repeatedly, since the constructor copies every
	 * set, and nothing is validated until build() except null, object-attribute and
	 * interface-wildcard checks in the add methods.
	 */
	public static class Builder {
		private final Set<Action> actions;
		private boolean isAllObjects, isAllInterfaces, isAllAttributes;
		private Set<ObjectID> objectIDs;
		private Set<InterfaceID> interfaceIDs;
		private Set<Attribute> requiredAttributes;
		private Set<Byte> requiredWildcardAttributes;
		public Builder() {
			actions = new HashSet<>();
			isAllObjects = isAllInterfaces = isAllAttributes = false;
			objectIDs = new HashSet<>();
			interfaceIDs = new HashSet<>();
			requiredAttributes = new HashSet<>();
			requiredWildcardAttributes = new HashSet<>();
		}
		/**
		 * Copies every field of an existing permission, so it can serve as a template, as
		 * getComplement does, without touching the original.
		 */
		public Builder(BindingPermission permission) {
			actions = new HashSet<>();
			actions.addAll(permission.actions);
			isAllObjects = permission.isAllObjects;
			isAllInterfaces = permission.isAllInterfaces;
			isAllAttributes = permission.isAllAttributes;
			objectIDs = new HashSet<>();
			objectIDs.addAll(permission.objectIDs);
			interfaceIDs = new HashSet<>();
			interfaceIDs.addAll(permission.interfaceIDs);
			requiredAttributes = new HashSet<>();
			requiredAttributes.addAll(permission.requiredAttributes);
			requiredWildcardAttributes = new HashSet<>();
			requiredWildcardAttributes.addAll(permission.requiredWildcardAttributes);
		}
		public Builder addAction(Action action) {
			actions.add(action);
			return this;
		}
		public Builder addActions(Action... actions) {
			for (Action a : actions)
				addAction(a);
			return this;
		}
		/**
		 * Replaces all current actions with a single one, where addAction accumulates.
		 */
		public Builder setAction(Action action) {
			actions.clear();
			return addAction(action);
		}
		public Builder setActions(Action... actions) {
			this.actions.clear();
			for (Action a : actions)
				addAction(a);
			return this;
		}
		public Builder setActions(Collection<Action> actions) {
			this.actions.clear();
			for (Action a : actions)
				addAction(a);
			return this;
		}
		/**
		 * Object IDs that carry attributes are rejected; attribute requirements go through
		 * addRequiredAttribute instead.
		 */
		public Builder addObjectID(ObjectID oid) {
			if (oid == null) throw new IllegalArgumentException("oid == null");
			if (oid.hasAttributes()) throw new IllegalArgumentException("oid.hasAttributes()");
			objectIDs.add(oid);
			return this;
		}
		public Builder addObjectIDs(ObjectID... oids) {
			for (ObjectID oid : oids)
				addObjectID(oid);
			return this;
		}
		/**
		 * Wildcard interface IDs are rejected; "any interface" is expressed with
		 * setAllInterfaces(true).
		 */
		public Builder addInterfaceID(InterfaceID iid) {
			if (iid == null) throw new IllegalArgumentException("iid == null");
			if (iid.isWildcard()) throw new IllegalArgumentException("iid.isWildcard()");
			interfaceIDs.add(iid);
			return this;
		}
		public Builder addInterfaceIDs(InterfaceID... iids) {
			for (InterfaceID iid : iids)
				addInterfaceID(iid);
			return this;
		}
		public Builder addRequiredAttribute(Attribute attribute) {
			if (attribute == null) throw new IllegalArgumentException("attribute == null");
			requiredAttributes.add(attribute);
			return this;
		}
		public Builder addRequiredAttributes(Attribute... attributes) {
			for (Attribute a : attributes)
				addRequiredAttribute(a);
			return this;
		}
		public Builder addRequiredAttributes(Collection<Attribute> attributes) {
			for (Attribute a : attributes)
				addRequiredAttribute(a);
			return this;
		}
		public Builder addRequiredWildcardAttribute(byte type) {
			requiredWildcardAttributes.add(type);
			return this;
		}
		public Builder addRequiredWildcardAttributes(byte... types) {
			for (byte t : types)
				addRequiredWildcardAttribute(t);
			return this;
		}
		/**
		 * Each element is unboxed to byte, so a null element throws NullPointerException.
		 */
		public Builder addRequiredWildcardAttributes(Collection<Byte> types) {
			for (byte t : types)
				addRequiredWildcardAttribute(t);
			return this;
		}
		/**
		 * Turning a flag on does not clear IDs already added, and build() then fails; turning it
		 * off with no IDs added also fails for objects and interfaces.
		 */
		public Builder setAllObjects(boolean isAllObjects) {
			this.isAllObjects = isAllObjects;
			return this;
		}
		public Builder setAllInterfaces(boolean isAllInterfaces) {
			this.isAllInterfaces = isAllInterfaces;
			return this;
		}
		public Builder setAllAttributes(boolean isAllAttributes) {
			this.isAllAttributes = isAllAttributes;
			return this;
		}
		public BindingPermission build() {
			return new BindingPermission(actions,
				isAllObjects, isAllInterfaces, isAllAttributes,
				objectIDs, interfaceIDs, requiredAttributes, requiredWildcardAttributes);
		}
	}
	
	/**
	 * Text form is "<type:actions;objects;interfaces;attributes>", where each section is "*" for
	 * "all" or a run of entries; attributes appear as "(type)" for a wildcard or "(attribute)" for
	 * a concrete one, and an empty attribute section means no requirement.
	 */
	public static class StringAdapter implements FormatStringAdapter<BindingPermission> {
		@Override
		public BindingPermission read(FormatStringReader reader) throws DOFIOException {
			if (reader.nextChar() != '<') throw new MalformedStringException("Permission must begin with <");
			// The number is narrowed to short before being compared with BINDING, the same value
			// write emits through getPermissionType.
			short type = (short) reader.nextInt();
			if (type != Permission.BINDING) throw new MalformedStringException("Type is not BINDING");
			if (reader.nextChar() != ':') throw new MalformedStringException("Permission must be deliminated by :");
			Builder builder = new Builder();
			// Actions
			if (reader.peekChar() == '*') {
				reader.nextChar();
				builder.setActions(Action.READ, Action.WRITE, Action.EXECUTE, Action.SESSION, Action.PROVIDE);
			} else {
				// Action letters are read one at a time up to ';', so an empty run reaches build()
				// and fails there with "No actions".
				while (reader.peekChar() != ';')
					builder.addAction(Action.fromChar(reader.nextChar()));
			}
			if (reader.nextChar() != ';') throw new MalformedStringException("Actions must be followed by ;");
			// OIDs
			if (reader.peekChar() == '*') {
				reader.nextChar();
				builder.setAllObjects(true);
			} else {
				while (reader.peekChar() != ';')
					builder.addObjectID(reader.nextObject(ObjectID.class));
			}
			if (reader.nextChar() != ';') throw new MalformedStringException("OIDs must be followed by ;");
			// IIDs
			if (reader.peekChar() == '*') {
				reader.nextChar();
				builder.setAllInterfaces(true);
			} else {
				while (reader.peekChar() != ';')
					builder.addInterfaceID(reader.nextObject(InterfaceID.class));
			}
			if (reader.nextChar() != ';') throw new MalformedStringException("IIDs must be followed by ;");
			// Attributes
			if (reader.peekChar() == '*') {
				reader.nextChar();
				builder.setAllAttributes(true);
			} else {
				while (reader.peekChar() != '>') {
					// Try to figure out if it is a wildcard or a data attribute
					if (reader.peekString(')').contains(":")) {
						if (reader.nextChar() != '(') throw new MalformedStringException("Attribute must start with (");
						builder.addRequiredAttribute(reader.nextObject(Attribute.class));
						if (reader.nextChar() != ')') throw new MalformedStringException("Attribute must end with )");
					} else {
						if (reader.nextChar() != '(') throw new MalformedStringException("Attribute must start with (");
						int t = reader.nextInt();
						if (reader.nextChar() != ')') throw new MalformedStringException("Attribute must end with )");
						builder.addRequiredWildcardAttribute((byte) t);
					}
				}
			}
			if (reader.nextChar() != '>') throw new MalformedStringException("Permission must end with >");
			return builder.build();
		}
		@Override
		public void write(FormatStringWriter writer, BindingPermission value) {
			writer.putChar('<').putInt(value.getPermissionType()).putChar(':');
			// A TreeSet of the enum orders actions by declaration, so a full set would be "rwxsp";
			// exactly five actions means all of them and is written as "*", which read expands
			// back to the same five.
			Set<Action> actions = new TreeSet<>(value.getActions());
			if (actions.size() == 5)
				writer.putChar('*');
			else
				for (Action action : actions)
					writer.putChar(action.getChar());
			writer.putChar(';');
			if (value.isAllObjects())
				writer.putChar('*');
			else
				for (ObjectID oid : value.getObjectIDs())
					writer.putObject(oid);
			writer.putChar(';');
			if (value.isAllInterfaces())
				writer.putChar('*');
			else
				for (InterfaceID iid : value.getInterfaceIDs())
					writer.putObject(iid);
			writer.putChar(';');
			// No requirement writes nothing between the last ';' and '>', matching read's loop
			// that stops at '>'.
			if (value.isAllAttributes())
				writer.putChar('*');
			else if (!value.isNoAttributes()) {
				// Wildcards are written before concrete attributes, and read accepts them in any
				// mix, so the round trip gives back equal sets.
				for (Byte w : value.getRequiredWildcardAttributes())
					writer.putChar('(').putInt(w).putChar(')');
				for (Attribute a : value.getRequiredAttributes())
					writer.putChar('(').putObject(a).putChar(')');
			}
			writer.putChar('>');
		}
	}
}
