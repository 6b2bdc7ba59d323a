/*
 * Checks that key-request security PDUs survive a round trip through their byte encoding. The
 * first test builds a KeyRequest from key credentials and a permission set, writes its PDU ahead
 * of a group identifier in a KEK request block, parses the block and rebuilds a KeyRequest to
 * compare field by field. The second test nests a key request inside an accept-augment PDU with a
 * key grant, a session responder block and an authentication response, and requires the parsed PDU
 * to equal the one written.
 */
package com.valvotia.dof.core.security.authentication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.security.SecurityScope;
import com.valvotia.dof.core.security.credentials.Credentials;
import com.valvotia.dof.core.security.credentials.KeyCredentials;
import com.valvotia.dof.core.security.permission.BindingPermission;
import com.valvotia.dof.core.security.permission.IAmPermission;
import com.valvotia.dof.core.security.permission.PermissionScope;
import com.valvotia.dof.core.security.permission.PermissionSet;
import com.valvotia.dof.core.security.permission.ProviderPermission;
import com.valvotia.dof.core.security.permission.RequestorPermission;
import com.valvotia.dof.protocol.security.AuthenticationResponseBlockPDU;
import com.valvotia.dof.protocol.security.KeyGrantPDU;
import com.valvotia.dof.protocol.security.SecurityNodeIdentifierPDU;
import com.valvotia.dof.protocol.security.SessionResponderBlockPDU;
import com.valvotia.dof.protocol.tep.AcceptAugmentPDU;
import com.valvotia.dof.protocol.trp.RequestKEKRequestBlockPDU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class KeyRequestBytesTest {

	@Test
	public void aKeyRequestComesBackFromItsBytesAndDelimitsItself() {
		// The 32-byte array fills the key argument; the request below takes only the credentials'
		// type and identity.
		KeyCredentials credentials = KeyCredentials.create(DomainID.create("[6:d0.ota.example]"),
				AuthenticationID.create("[3:user@d0.ota.example]"), new byte[32]);
		PermissionSet permissions = PermissionSet.create(IAmPermission.create(7), BindingPermission.ALL_BINDINGS,
				ProviderPermission.INSTANCE, RequestorPermission.INSTANCE);
		// The two true flags are read back as isLogin and isExtendAllowed by the assertions below.
		KeyRequest request = KeyRequest.create(true, true, credentials.getType(), credentials.getIdentity(), permissions);
		SecurityNodeIdentifierPDU group = new SecurityNodeIdentifierPDU(AuthenticationID.create("[3:group@d0.ota.example]").getPDU());

		// the key request is followed by the group identifier
		RequestKEKRequestBlockPDU block = RequestKEKRequestBlockPDU.fromBytes(new RequestKEKRequestBlockPDU(request.getPDU(), group).toBytes());
		// The block is parsed from bytes, so the key request parser has to stop at its own end; if
		// it read too far, the group identifier that follows would be misread and the group
		// assertion would fail.
		KeyRequest back = KeyRequest.create(block.getInitiatorKeyRequest());

		assertEquals(group, block.getGroupIdentifier());
		assertTrue(back.isLogin());
		assertTrue(back.isExtendAllowed());
		assertEquals(credentials.getType(), back.getCredentialType());
		assertEquals(credentials.getIdentity(), back.getNodeID());
		// The nonce is never passed to create, so this compares the nonce made with the request
		// against the one taken from the parsed bytes.
		assertArrayEquals(request.getNonce(), back.getNonce());
		// Copying both sets into ArrayLists makes the comparison order-sensitive, so the
		// permissions must come back in the order they were written.
		assertEquals(new ArrayList<>(permissions), new ArrayList<>(back.getPermissions()));
	}

	@Test
	public void anAcceptAugmentComesBackFromItsBytes() {
		// Here the login flag is false and only the extend flag is true, unlike the first test.
		KeyRequest request = KeyRequest.create(false, true, Credentials.KEY, AuthenticationID.create("[3:ota@d0.ota.example]"),
				PermissionSet.create(RequestorPermission.INSTANCE));
		SecurityScope session = SecurityScope.create(1000);
		List<PermissionScope> scopes = Arrays.asList(PermissionScope.create(Arrays.asList(5), false));
		// The same validation PDU fills both the initiator and responder slots of the
		// authentication response, and every byte array is 32 bytes long.
		AcceptAugmentPDU augment = new AcceptAugmentPDU(new KeyGrantPDU(new byte[32], new byte[32]), new byte[32],
				new SessionResponderBlockPDU(request.getPDU()), new AuthenticationResponseBlockPDU(1440, session.getPDU(),
						PermissionScope.getPermissionValidationPDU(session, scopes), PermissionScope.getPermissionValidationPDU(session, scopes)));
		// Comparing whole PDUs checks every nested block at once through AcceptAugmentPDU's
		// equals.
		assertEquals(augment, AcceptAugmentPDU.fromBytes(augment.toBytes()));
	}
}
