package com.valvotia.dof.core;

import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.string.FormatStringAdapter;
import com.valvotia.dof.core.string.FormatStringReader;
import com.valvotia.dof.core.string.FormatStringWriter;
import com.valvotia.dof.protocol.oap.BindingPDU;

/**
 * Contains an Interface-and-Object ID tuple that is the fundamental element for identifying
 * a micro-service.  Note that wild-card bindings are allowed.
 *
 */
public class Binding {
	/** The object identifier for the binding */
	private final ObjectID oid;

	/** The interface identifier for the binding */
	private final InterfaceID iid;

	/**
	 * Creates a new object with the specified interface and object identifiers.
	 *
	 * @param iid  the unique interface identifier.  Note that this value must not be null.
	 * @param oid  the unique object identifier.  Note that this value must not be null.
	 */
	private Binding(InterfaceID iid, ObjectID oid) {
		// Both identifiers are required; a wildcard is expressed with InterfaceID.WILDCARD or
		// ObjectID.BROADCAST, never with null.
		if (iid == null) {
			throw new IllegalArgumentException("iid == null");
		} else if (oid == null) {
			throw new IllegalArgumentException("oid == null");
		}

		this.oid = oid;
		this.iid = iid;
	}

	/**
	 * Returns the interface identifier for this interest.
	 *
	 * @return  the interface identifier for this interest. 
	 */
	public InterfaceID getIid() {
		return this.iid;
	}

	/**
	 * Returns the object identifier for this interest.  Note that this
	 * value may contain attributes that restrain that restrain
	 * this interest to particular instances of objects.
	 *
	 * @return  the object identifier for this interest. 
	 */
	public ObjectID getOid() {
		return this.oid;
	}

	/**
	 * Returns true if this binding matches the specified binding with the same or greater specificity.
	 * Wild cards will always match another wildcard as long as they have the same base object ID.
	 * Similarly, full bindings will match as long as each of their non-null and non-wildcard
	 * values match, and they will match if the specified binding is weaker than this one.
	 *
	 * <p>
	 * For non-wildcard interface identifiers and object identifiers, matching occurs by first checking
	 * that the UUID or generation values match, then checking that the base object IDs of both
	 * bindings match, and then finally checking that every value in this binding's attribute set matches
	 * with the same or greater specificity as some value in this specified binding's attribute set.
	 *
	 * @param binding  the specified binding to check for a match.  Note that this value must not be null.
	 *
	 * @return  true if the two bindings match with the same or more specificity; otherwise, false.
	 */
	public boolean matchesAtLeast(Binding binding) {
		boolean result = false;

		// We can only match unicast bindings
		if (!isUnicast()) {
			throw new IllegalStateException("Cannot do matchesAtLeast when this is not a unicast binding.");
		}

		// We always match the wildcarded
		if ((binding.getIid().equals(InterfaceID.WILDCARD) || this.iid.equals(binding.getIid())) &&
			(binding.getIid().equals(InterfaceID.WILDCARD) || this.iid.equals(binding.getIid()))) {
			// Partial binding?
			if (!binding.getOid().equals(ObjectID.BROADCAST)) {
				// If the base object IDs do not match, then we don't match
				if (!this.oid.getBase().equals(binding.getOid().getBase())) {
					// A BROADCAST object ID in the argument skips every object check, while a
					// different base means no match.
					return result;
				}

				// We match only if we have more or equal specificity
				for(Attribute attribute : binding.getOid().getAttributes()) {
					// Every attribute of the argument must appear here with identical data, though
					// extra attributes here are allowed; with {1:a, 2:b} here, {1:a} matches but
					// {1:a, 3:c} does not.
					Attribute mine = this.oid.getAttribute(attribute.getAttributeIdentifier());

					if (mine == null || !mine.equals(attribute)) {
						return result;
					}
				}
			}

			result = true;
		}

		return result;
	}

	/**
	 * Predicate method that determines if this binding is a unicast binding.  A unicast
	 * binding is one that describes exactly one interface and one object.  Since wildcards
	 * may use the base object ID values, any only an object value, this is to determine
	 * if a wildcard is used or not.
	 *
	 * @return   true if this is a unicast binding; otherwise, false.
	 */
	public boolean isUnicast() {
		// We aren't in unicast mode if we are in wildcard mode.
		return !this.oid.equals(ObjectID.BROADCAST) && !this.iid.equals(InterfaceID.WILDCARD);
	}

	/**
	 * Builds a binding object (the first element of the tuple) that represents
	 * the base value of a unicast binding.
	 *
	 * @return  the base binding value for this binding, or null if this is not a
	 * unicast binding.
	 */
	public Binding getBaseBinding() {
		// A wildcard binding has no base binding and yields null.
		return !this.isUnicast() ? null : new Binding(this.iid, this.oid.getBase());
	}

	/**
	 * Returns the protocol data unit (PDU) that represents this binding.
	 *
	 * @return  the protocol data unit (PDU) that represents this binding.
	 * This method does not return null.
	 */
	public BindingPDU getPDU() {
		return new BindingPDU(this.iid.getPDU(), this.oid.getPDU());
	}

	/** @see Object#toString() */
	@Override
	public String toString() {
		return new FormatStringWriter().putObject(this).toString();
	}

	/** @see Object#hashCode() */
	@Override
	public int hashCode() {
		// The hash covers the same two fields that equals compares.
		int result = 31 + this.iid.hashCode();
		return result*31 + this.oid.hashCode();
	}

	/** @see Object#equals(Object) */
	@Override
	public boolean equals(Object obj) {
		boolean result = true;

		if (this == obj) {
			result = true;
		} else if (obj == null) {
			result = false;
		} else if (this.getClass() != obj.getClass()) {
			// The classes must match exactly, as in Attribute.equals.
			result = false;
		} else {
			Binding other = (Binding) obj;
			if (!this.iid.equals(other.iid)) {
				result = false;
			} else if (!this.oid.equals(other.oid)) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Creates a new binding object for the specified interface and object identifiers.
	 *
	 * @param iid  the interface target for the binding.
	 * @param oid  the object target for the binding.
	 *
	 * @return  the created binding object.  This method does not return null.
	 */
	public static Binding create(InterfaceID iid, ObjectID oid) {
		return new Binding(iid, oid);
	}

	/**
	 * Returns the binding object that represents the specified binding protocol data
	 * unit (PDU).
	 *
	 * @param binding  the protocol data unit (PDU) that represents the binding object.
	 *
	 * @return  the created binding object.  This method does not return null.
	 */
	public static Binding create(BindingPDU binding) {
		// Both parts are converted from the PDU's interface and object identifier fields.
		return new Binding(InterfaceID.create(binding.getInterfaceIdentifier()),
				ObjectID.create(binding.getObjectIdentifier()));
	}
	
	/**
	 * Creates a new binding object for the specified format string,
	 * for which the default format string reader is used
	 * to produce it.
	 *
	 * @param format  the format string to parse.  This value
	 * must not be null.
	 *
	 * @return  the created binding object.  This method does not return null.
	 *
	 * @throws IllegalArgumentException  if the specified format string is null.
	 * @throws DOFIOException  if one or more I/O exceptions occurred
	 * during serialization.
	 */
	public static Binding create(String format) {
		 if (format == null) {
			 throw new IllegalArgumentException("format == null");
		 }

		return new FormatStringReader(format).nextObject(Binding.class);
	}

	/**
	 * Defines a string object adapter for bindings.
	 */
	public static class StringAdapter implements FormatStringAdapter<Binding> {
		@Override
		public Binding read(FormatStringReader reader) throws DOFIOException {
			// The first is always the interface
			InterfaceID iid = reader.nextObject(InterfaceID.class);
			// The interface is read first and then the object ID, and write must keep the same
			// order.
			ObjectID oid = reader.nextObjectID();

			// Create the binding now
			return create(iid, oid);
		}

		@Override
		public void write(FormatStringWriter writer, Binding value) {
			// This order must match read: interface, then object ID.
			writer.putObject(value.getIid());
			writer.putObject(value.getOid());
		}
	}
}
