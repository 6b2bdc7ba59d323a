/*
 * Checks that object, domain and authentication identifiers and key credentials convert between
 * text and binary without loss, and that malformed text and bad hex are refused. Each round trip
 * builds a value, writes it with toString or toBytes, reads it back through the matching create
 * factory, and compares the result with equals or with the original array.
 */
package com.valvotia.dof.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.valvotia.dof.core.exception.MalformedStringException;
import com.valvotia.dof.core.security.credentials.Credentials;
import com.valvotia.dof.core.security.credentials.KeyCredentials;

import org.junit.Test;

public class IdentifierFormatTest {

	@Test
	public void identifiersSurviveTheirTextAndBinaryForms() {
		// Each string must come back as exactly the same text, so these inputs are already in the
		// form toString writes.
		for (String text : new String[] { "[6:d0.ota.example]", "[3:user@d0.ota.example]", "[131:updates]" }) {
			ObjectID oid = ObjectID.create(text);
			assertEquals(text, oid.toString());
			// Binary round trip goes through the byte-array overload of the same factory, and the
			// result must be equal, not just give the same text.
			assertEquals(oid, ObjectID.create(oid.toBytes()));
		}
		DomainID domain = DomainID.create("[6:d0.ota.example]");
		assertEquals(domain, DomainID.create(domain.toBytes()));
		AuthenticationID identity = AuthenticationID.create("[3:user@d0.ota.example]");
		assertEquals(identity, AuthenticationID.create(identity.toBytes()));
	}

	@Test
	public void malformedTextIsRefused() {
		// Without the opening bracket the identifier text is refused with
		// MalformedStringException, not with a general argument error.
		assertThrows(MalformedStringException.class, () -> ObjectID.create("6:d0.ota.example]"));
		assertThrows(MalformedStringException.class, () -> Credentials.create("<9:[6:d0.ota.example];[3:u@d0.ota.example];00>"));
	}

	@Test
	public void hexConversion() {
		// The hex parser accepts colon, dash and space between byte pairs: "00:ff-10 a0" gives
		// 0x00, 0xFF, 0x10, 0xA0.
		assertArrayEquals(new byte[] { 0x00, (byte) 0xFF, 0x10, (byte) 0xA0 }, BinaryUtil.hexStringToBytes("00:ff-10 a0"));
		// The assertion does not depend on which letter case bytesToHexString writes, because the
		// result is upper-cased first.
		assertEquals("00FF10A0", BinaryUtil.bytesToHexString(new byte[] { 0x00, (byte) 0xFF, 0x10, (byte) 0xA0 }).toUpperCase());
		// 'g' is not a hex digit, so parsing throws IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> BinaryUtil.hexStringToBytes("0g"));
	}

	@Test
	public void keyCredentialsSurviveTheirTextAndBinaryForms() {
		// 32-byte key holding the values 0x01 to 0x20 in order.
		byte[] key = BinaryUtil.hexStringToBytes("0102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F20");
		KeyCredentials credentials = KeyCredentials.create(DomainID.create("[6:d0.ota.example]"),
				AuthenticationID.create("[3:user@d0.ota.example]"), key);

		// Credentials.create picks the subclass from the bytes, so the cast works only if the key
		// type was written and read back.
		KeyCredentials fromBytes = (KeyCredentials) Credentials.create(credentials.toBytes());
		assertEquals(credentials.getIdentity(), fromBytes.getIdentity());
		assertEquals(credentials.getDomainID(), fromBytes.getDomainID());
		assertArrayEquals(key, fromBytes.getSharedKey());

		// Text form of key credentials: type 1, domain, identity, and the key as hex inside
		// braces, all between angle brackets.
		String text = "<1:[6:d0.ota.example];[3:user@d0.ota.example];{" + BinaryUtil.bytesToHexString(key) + "}>";
		assertArrayEquals(key, ((KeyCredentials) Credentials.create(text)).getSharedKey());
		// A 16-byte key is refused, while the 32-byte key above is accepted.
		assertThrows(IllegalArgumentException.class, () -> KeyCredentials.create(credentials.getDomainID(), credentials.getIdentity(), new byte[16]));
	}
}
