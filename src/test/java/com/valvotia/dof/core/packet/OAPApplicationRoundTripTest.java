/*
 * Encodes OAP application commands and responses with toBytes, decodes them with
 * DefaultPacketInterpreter, and checks the fields that come back. One interpreter is shared by the
 * tests in this class. Cases cover a get command and its response, a full-connect interest
 * command, and two exception responses that must be told apart by their kind bits.
 */
package com.valvotia.dof.core.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.InterestLevel;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.exception.response.InternalException;
import com.valvotia.dof.core.packet.oap.OAPGetCommand;
import com.valvotia.dof.core.packet.oap.OAPGetResponse;
import com.valvotia.dof.core.packet.oap.OAPInterestCommand;
import com.valvotia.dof.core.packet.oap.OAPInternalExceptionResponse;
import com.valvotia.dof.core.packet.oap.OAPProviderExceptionResponse;
import com.valvotia.ota.client.OTADeviceVersionQuery;

import org.junit.Test;

public class OAPApplicationRoundTripTest {

	/**
	 * Provider object and binding shared by every test.
	 */
	private static final ObjectID PROVIDER = ObjectID.create("[3:ota@d0.ota.example]");
	private static final Binding BINDING = Binding.create(OTADeviceVersionQuery.INTERFACEID, PROVIDER);

	/**
	 * Built with a null argument; these tests call only toApplicationCommand and
	 * toApplicationResponse.
	 */
	private final DefaultPacketInterpreter interpreter = new DefaultPacketInterpreter(null);

	@Test
	public void getCommandAndResponseComeBackFromTheirBytes() {
		// The null first argument comes back as a null command control, and item ID 5 comes back
		// as an Integer.
		OAPGetCommand get = new OAPGetCommand(null, BINDING, 5);
		OAPGetCommand readGet = (OAPGetCommand) interpreter.toApplicationCommand(get.toBytes());
		assertEquals(BINDING, readGet.getBinding());
		assertEquals(Integer.valueOf(5), readGet.getItemID());
		assertNull(readGet.getCommandControl());

		// Eight bytes, with 42 in the last one; the response data must come back byte for byte.
		byte[] value = { 0, 0, 0, 0, 0, 0, 0, 42 };
		OAPGetResponse response = new OAPGetResponse(PROVIDER, value);
		OAPGetResponse readResponse = (OAPGetResponse) interpreter.toApplicationResponse(response.toBytes());
		assertEquals(PROVIDER, readResponse.getProviderID());
		assertArrayEquals(value, readResponse.getData());
	}

	@Test
	public void fullConnectInterestComesBackFromItsBytes() {
		OAPInterestCommand interest = new OAPInterestCommand(null, InterestLevel.FULLCONNECT, BINDING);
		OAPInterestCommand read = (OAPInterestCommand) interpreter.toApplicationCommand(interest.toBytes());
		assertEquals(InterestLevel.FULLCONNECT, read.getLevel());
		assertEquals(BINDING, read.getBinding());
		// Whole-object equality also holds, not only the level and the binding.
		assertEquals(interest, read);
	}

	@Test
	public void exceptionResponsesComeBackAsTheirOwnKind() {
		OAPInternalExceptionResponse internal = new OAPInternalExceptionResponse(null,
				InternalException.BINDING_NOT_FOUND_ERROR_CODE);
		// The cast works only if the interpreter chose the internal exception kind from the bytes.
		// A null provider ID comes back as null.
		OAPInternalExceptionResponse readInternal = (OAPInternalExceptionResponse) interpreter.toApplicationResponse(internal.toBytes());
		assertNull(readInternal.getProviderID());
		// The error code reaches the exception built by asException.
		assertEquals(InternalException.BINDING_NOT_FOUND_ERROR_CODE, readInternal.asException().getErrorCode());

		// the same opcode (9) with the provider-exception kind bits
		OAPProviderExceptionResponse provider = new OAPProviderExceptionResponse(PROVIDER, 0, new byte[] { 1 });
		// This cast would throw ClassCastException if the interpreter returned the internal
		// exception kind for these bytes.
		OAPProviderExceptionResponse readProvider = (OAPProviderExceptionResponse) interpreter.toApplicationResponse(provider.toBytes());
		assertEquals(0, readProvider.getItemIdentifier());
	}
}
