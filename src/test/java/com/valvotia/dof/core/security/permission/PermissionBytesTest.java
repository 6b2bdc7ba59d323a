/*
 * Round-trips permission values and their containers through bytes. Each concrete permission kind
 * is serialized alone and parsed by the generic Permission.create, which must choose the same
 * subclass; the whole list is then carried as a PermissionSet inside a permission request PDU.
 * Other tests require an unknown type code to survive as UnknownPermission with its raw data,
 * permission scopes with many group ids to survive two validation blocks in an authentication
 * response, and a PermissionMap to answer empty sets for what it does not hold.
 */
package com.valvotia.dof.core.security.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.SourceID;
import com.valvotia.dof.core.security.SecurityScope;
import com.valvotia.dof.core.security.permission.BindingPermission.Action;
import com.valvotia.dof.protocol.security.AuthenticationResponseBlockPDU;
import com.valvotia.dof.protocol.security.PermissionRequestPDU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class PermissionBytesTest {

	@Test
	public void everyKindOfPermissionAndTheirSetComeBackFromBytes() {
		InterfaceID iid = InterfaceID.create("[1:{0001001F}]");
		SourceID sid = SourceID.createASAssigned(7, (byte) 0, (short) 0, 0L);
		// The list holds both the all-bindings and a narrower BindingPermission, and both
		// ActAsPermission forms, so the set test below must keep entries that overlap in kind.
		List<Permission> kinds = Arrays.asList(
				RequestorPermission.INSTANCE,
				ProviderPermission.INSTANCE,
				BindingPermission.ALL_BINDINGS,
				new BindingPermission.Builder().addActions(Action.READ, Action.PROVIDE).addInterfaceID(iid)
						.addObjectID(ObjectID.create("[3:ota@d0.ota.example]")).build(),
				SimpleBindingPermission.create(Binding.create(iid, ObjectID.create("[3:ota@d0.ota.example]")), Action.EXECUTE),
				DefinePermission.create(iid),
				IAmPermission.create(sid),
				ActAsPermission.ACT_AS_ANY,
				ActAsPermission.create(sid),
				TunnelPermission.create(300));

		for (Permission p : kinds) {
			Permission back = Permission.create(p.toBytes());
			// Comparing classes as well as values catches a parse that returns another subclass.
			assertEquals(p.getClass(), back.getClass());
			assertEquals(p, back);
		}

		PermissionSet set = PermissionSet.create(kinds);
		// The set goes out as a PermissionRequestPDU and comes back through that PDU, not through
		// Permission.create.
		PermissionSet back = PermissionSet.create(PermissionRequestPDU.fromBytes(set.getPDU().toBytes()));
		// List equality requires every permission back, in insertion order.
		assertEquals(kinds, new ArrayList<>(back));
	}

	@Test
	public void anUnknownPermissionTypeComesBackAsAnUnknownPermission() {
		for (short type : new short[] { 0x09, 0x84 }) { // odd types carry data, even ones none
			// 0x09 % 2 is 1, so it gets the three bytes; 0x84 is 132 and 132 % 2 is 0, so it gets
			// an empty array.
			byte[] data = type % 2 != 0 ? new byte[] { 1, 2, 3 } : new byte[0];
			Permission back = Permission.create(new UnknownPermission(type, data).toBytes());
			assertEquals(UnknownPermission.class, back.getClass());
			assertEquals(type, back.getPermissionType());
			assertArrayEquals(data, back.getData());
		}
	}

	@Test
	public void permissionScopesOfMoreThan63GroupsComeBackFromTheirValidationBytes() {
		Set<Integer> pgids = new HashSet<>();
		// The loop adds 126 ids, 1000 through 126000, which is twice 63.
		for (int i = 1; i <= 126; i++) {
			pgids.add(i * 1000);
		}
		SecurityScope session = SecurityScope.create(1000, 2000);
		// The second scope differs from the first in both its group ids and its boolean flag, so
		// both fields are checked.
		List<PermissionScope> scopes = Arrays.asList(
				PermissionScope.create(pgids, false),
				PermissionScope.create(Arrays.asList(5, 6), true));

		// two validations back to back, as in an authentication response
		AuthenticationResponseBlockPDU back = AuthenticationResponseBlockPDU.fromBytes(new AuthenticationResponseBlockPDU(1440, session.getPDU(),
				PermissionScope.getPermissionValidationPDU(session, scopes),
				PermissionScope.getPermissionValidationPDU(session, scopes.subList(1, 2))).toBytes());
		// Each validation is decoded against the session scope parsed from the same block; the
		// initiator slot must give both scopes back in order, the responder slot only the second.
		assertEquals(scopes, PermissionScope.getSecurityScopeList(back.getSessionSecurityScope(), back.getInitiatorValidation()));
		assertEquals(scopes.subList(1, 2), PermissionScope.getSecurityScopeList(back.getSessionSecurityScope(), back.getResponderValidation()));
	}

	@Test
	public void aPermissionMapAnswersEmptyForWhatItDoesNotHold() {
		// Group 5 receives RequestorPermission and nothing else.
		PermissionMap map = new PermissionMap.Builder().addPermission(RequestorPermission.INSTANCE, 5).build();
		assertEquals(new HashSet<>(Arrays.asList(5)), map.getPGIDs(RequestorPermission.INSTANCE));
		// Lookups for a permission or group id the map never received must give an empty set; a
		// null would make isEmpty throw.
		assertTrue(map.getPGIDs(ProviderPermission.INSTANCE).isEmpty());
		assertTrue(map.getPermissions(6).isEmpty());
	}
}
