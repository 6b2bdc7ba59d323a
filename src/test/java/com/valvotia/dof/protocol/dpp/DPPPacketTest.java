/*
 * Exercises DPP packet and header encoding by writing values to bytes and reading them back. Whole
 * Command and Response packets go through one DefaultPacketInterpreter via readBack, which checks
 * equality and returns the parsed packet for field checks. Lower-level tests drive PacketReader
 * and PacketWriter directly with a PDUContext, because the transport type, the secure flag, the
 * security mode and command versus response decide how the bytes are read. Further cases cover
 * first-byte dispatch of general DPP headers, rename and source-found commands, a DSP open
 * response and a DNPv0 version list.
 */
package com.valvotia.dof.protocol.dpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valvotia.dof.core.OperationID;
import com.valvotia.dof.core.SourceID;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.core.packet.Command;
import com.valvotia.dof.core.packet.DefaultPacketInterpreter;
import com.valvotia.dof.core.packet.Packet;
import com.valvotia.dof.core.packet.Response;
import com.valvotia.dof.core.packet.dpp.DPPNodeDownCommand;
import com.valvotia.dof.core.packet.dpp.DPPPingCommand;
import com.valvotia.dof.core.packet.dpp.DPPPingResponse;
import com.valvotia.dof.core.packet.dpp.DPPSidQueryCommand;
import com.valvotia.dof.core.packet.dpp.DPPSidQueryResponse;
import com.valvotia.dof.core.packet.dpp.DPPSourceLostCommand;
import com.valvotia.dof.core.security.SecurityScope;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.TransportType;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.ccm.CCMFlagsFormatPDU;
import com.valvotia.dof.protocol.dnp.DNPv0ResponsePDU;
import com.valvotia.dof.protocol.dnp.DNPv1HeaderPDU;
import com.valvotia.dof.protocol.dps.EncryptedDOFProtocolStackPDU;
import com.valvotia.dof.protocol.dsp.DSPApplicationFormatPDU;
import com.valvotia.dof.protocol.dsp.OpenResponsePDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned32BitPDU;

import java.util.Arrays;

import org.junit.Test;

public class DPPPacketTest {

	/**
	 * JUnit 4 builds a new instance for each test method, so each test gets its own interpreter,
	 * generated source ID and scope.
	 */
	private final DefaultPacketInterpreter interpreter = new DefaultPacketInterpreter(null);
	/**
	 * The source ID is generated, so tests compare against this field rather than fixed bytes.
	 */
	private final OperationID opid = OperationID.create(SourceID.generate(), 7);
	/**
	 * The scope is reused in packets and in the security headers of the sealed-frame test.
	 */
	private final SecurityScope scope = SecurityScope.create(3, 9);

	/**
	 * Asserting equality inside the helper checks the whole packet on every call, and returning
	 * the parsed copy lets callers check fields as read rather than as built.
	 */
	private Packet readBack(Packet packet) throws Exception {
		Packet read = interpreter.toPacket(packet.toBytes());
		assertEquals(packet, read);
		return read;
	}

	@Test
	public void commandsAndResponsesComeBackFromTheirBytes() throws Exception {
		// Sequence 2, retry 1 and the true flag are read back as getSequence, getRetry and
		// isCompleteOnFinal.
		Command secure = (Command) readBack(new Command(opid, 2, 1, 300, scope, true, new DPPPingCommand()));
		assertEquals(opid, secure.getOpid());
		assertEquals(scope, secure.getScope());
		assertEquals(2, secure.getSequence());
		assertEquals(1, secure.getRetry());
		assertTrue(secure.isCompleteOnFinal());
		// A command written with a null scope must read back with a null scope.
		assertNull(readBack(new Command(null, 0, 0, 0, null, false, new DPPPingCommand())).getScope());

		// The true flag is read back as isIntermediate.
		Response response = (Response) readBack(new Response(opid, true, scope, new DPPPingResponse()));
		assertEquals(opid, response.getOpid());
		assertEquals(scope, response.getScope());
		assertTrue(response.isIntermediate());
		assertNull(readBack(new Response(opid, false, null, new DPPPingResponse())).getScope());
	}

	@Test
	public void clientDPPCommandsComeBackFromTheirBytes() throws Exception {
		SourceID sid = SourceID.generate();
		// Each result is cast to its own class, so the interpreter must choose the application
		// type from the bytes; a wrong choice fails with ClassCastException.
		assertEquals(sid, ((DPPNodeDownCommand) readBack(new Command(opid, 0, 0, 0, null, false,
				new DPPNodeDownCommand(sid))).getApplication()).getSid());
		assertEquals(opid, ((DPPSourceLostCommand) readBack(new Command(opid, 0, 0, 0, null, false,
				new DPPSourceLostCommand(opid))).getApplication()).getOperationID());
		assertTrue(readBack(new Command(opid, 0, 0, 0, null, false, new DPPSidQueryCommand()))
				.getApplication() instanceof DPPSidQueryCommand);
		assertEquals(sid, ((DPPSidQueryResponse) readBack(new Response(opid, false, null,
				new DPPSidQueryResponse(sid))).getApplication()).getResultSid());
	}

	/**
	 * A sealed frame as TCPPDUDecoder reads it once the receive state is
	 * finalized: the security header carries the CCM flags, and the header read
	 * back gives the bytes the MAC was computed over.
	 */
	@Test
	public void sealedHeaderWithCCMFlagsGivesBackItsBytes() throws Exception {
		CCMFlagsFormatPDU flags = new CCMFlagsFormatPDU(true, (byte) 5, null, null,
				new CompressedUnsigned32BitPDU(1000), null, null);
		// The command and response headers below share this security header, which carries the
		// scope PDU and the CCM flags.
		DPPv2SecurityHeaderPDU security = new DPPv2SecurityHeaderPDU(false, null, null, null, scope.getPDU(), flags);
		GeneralDPPHeaderPDU[] headers = {
				new DPPv2CommandHeaderPDU(opid.getSourceID().getSourceIdentifierPDU(), false,
						new CompressedUnsigned32BitPDU(7), (short) 0, (short) 0, 0, security, false),
				new DPPv2ResponseHeaderPDU(false, opid.getSourceID().getSourceIdentifierPDU(), false,
						new CompressedUnsigned32BitPDU(7), security) };
		// Reading the CCM flags takes a secure context that also names CCMv1 as the security mode;
		// headerDispatchRules shows that secure without a mode fails.
		PDUContext context = new PDUContext().withTransportType(TransportType.LOSSLESS).withSecure(true)
				.withSecurityModeAppid(Appids.CCMv1);
		byte[] sealed = { 1, 2, 3, 4 };
		for (GeneralDPPHeaderPDU header : headers) {
			// The DNPv1 length is the header's byte count plus 4 for the four sealed bytes, so a
			// header of N bytes gives a length of N + 4.
			byte[] frame = new EncryptedDOFProtocolStackPDU(new DNPv1HeaderPDU(header.toBytes().length + 4, null, null),
					header, sealed).toBytes();

			// The reader has to split the frame into the DPP header and the sealed data using that
			// length and the context.
			EncryptedDOFProtocolStackPDU read = new PacketReader(frame).nextPDU(EncryptedDOFProtocolStackPDU.class, context);
			assertEquals(header.getClass(), read.getDPPHeader().getClass());
			// Comparing re-encoded bytes rather than objects checks that the header read back
			// gives exactly its original bytes.
			assertArrayEquals(header.toBytes(), read.getDPPHeader().toBytes());
			assertArrayEquals(sealed, read.getEncryptedData());
		}
	}

	@Test
	public void headerDispatchRules() throws Exception {
		// A lone 0x00 byte is read as a DPPv0QueryPDU, while a lone 0x01 is rejected with
		// MalformedBinaryException.
		assertTrue(new PacketReader(new byte[] { 0x00 }).nextPDU(GeneralDPPHeaderPDU.class) instanceof DPPv0QueryPDU);
		assertThrows(MalformedBinaryException.class,
				() -> new PacketReader(new byte[] { 0x01 }).nextPDU(GeneralDPPHeaderPDU.class));
		// a secure context whose security mode is unknown cannot read the security header fields
		byte[] secureHeader = new DPPv2ResponseHeaderPDU(false, null, false, null,
				new DPPv2SecurityHeaderPDU(false, null, null, null, scope.getPDU(), null)).toBytes();
		// Without a context that names a security mode, the same bytes must throw.
		assertThrows(MalformedBinaryException.class, () -> new PacketReader(secureHeader)
				.nextPDU(GeneralDPPHeaderPDU.class, new PDUContext().withSecure(true)));
	}

	@Test
	public void operationRenameAndSourceFoundAreDispatched() throws Exception {
		// The renamed operation uses a different generated source and the number 8.
		OperationID renamed = OperationID.create(SourceID.generate(), 8);
		DPPv2CommandResponseFormatPDU[] commands = {
				new OperationRenameCommandPDU(opid.getPDU(), renamed.getPDU()),
				new SourceFoundCommandPDU(opid.getPDU()) };
		for (DPPv2CommandResponseFormatPDU command : commands) {
			byte[] bytes = new PacketWriter().putPDU(new DPPv2ApplicationFormatPDU(command)).getBytes();
			// withCommand(true) makes the reader parse the bytes as a command, which is how rename
			// and source-found are dispatched.
			DPPv2ApplicationFormatPDU read = new PacketReader(bytes).nextPDU(DPPv2ApplicationFormatPDU.class,
					new PDUContext().withCommand(true));
			assertEquals(command, read.getCommandResponse());
		}
	}

	@Test
	public void fromBytesReadsADSPResponseAndAnUnpaddedDNPv0Response() throws Exception {
		DSPApplicationFormatPDU open = new DSPApplicationFormatPDU(
				new OpenResponsePDU(Arrays.asList(new CompressedUnsigned16BitPDU(Appids.OAPv1))));
		// A context with command false makes fromBytes read the bytes as a response.
		assertEquals(open, DSPApplicationFormatPDU.fromBytes(open.toBytes(), new PDUContext().withCommand(false)));

		DNPv0ResponsePDU versions = new DNPv0ResponsePDU(Arrays.asList((byte) 1, (byte) 127));
		// Only the version list is compared; 127 is the largest value a signed byte holds.
		assertEquals(versions.getVersionList(), DNPv0ResponsePDU.fromBytes(versions.toBytes()).getVersionList());
	}
}
