// Stand-in for the DOF server, which cannot be had here: one client connection, taken through DPS, DSP, TRP and TEP
// to an open session, after which its OAP packets go to the server's router.
package standin.server;

import com.valvotia.dof.core.SourceID;
import com.valvotia.dof.core.exception.security.AuthenticationException;
import com.valvotia.dof.core.negotiation.LosslessNegotiationConfig;
import com.valvotia.dof.core.negotiation.LosslessNegotiationConfig.Desire;
import com.valvotia.dof.core.negotiation.NegotiationStage;
import com.valvotia.dof.core.negotiation.NegotiationState;
import com.valvotia.dof.core.negotiation.Negotiator;
import com.valvotia.dof.core.packet.Application;
import com.valvotia.dof.core.packet.Command;
import com.valvotia.dof.core.packet.CommandApplication;
import com.valvotia.dof.core.packet.DefaultPacketInterpreter;
import com.valvotia.dof.core.packet.Packet;
import com.valvotia.dof.core.packet.Response;
import com.valvotia.dof.core.packet.ResponseApplication;
import com.valvotia.dof.core.packet.tep.TEPAcceptSession;
import com.valvotia.dof.core.packet.tep.TEPConfirm;
import com.valvotia.dof.core.packet.tep.TEPConfirmAck;
import com.valvotia.dof.core.packet.tep.TEPRequestSession;
import com.valvotia.dof.core.packet.trp.TRPReject;
import com.valvotia.dof.core.packet.trp.TRPRequestSessionCommand;
import com.valvotia.dof.core.packet.trp.TRPRequestSessionResponse;
import com.valvotia.dof.core.packet.trp.TRPResolveCredentialCommand;
import com.valvotia.dof.core.packet.trp.TRPResponseApplication;
import com.valvotia.dof.core.packet.trp.TRPValidateCredentialCommand;
import com.valvotia.dof.core.security.SecurityScope;
import com.valvotia.dof.core.security.authentication.AuthenticationNode;
import com.valvotia.dof.core.security.authentication.AuthenticationUtil;
import com.valvotia.dof.core.security.authentication.KeyRequest;
import com.valvotia.dof.core.security.cipher.BlockCipher;
import com.valvotia.dof.core.security.cipher.CCMCipher;
import com.valvotia.dof.core.security.credentials.Credentials;
import com.valvotia.dof.protocol.ProtocolDataUnit;
import com.valvotia.dof.protocol.ProtocolVersions;
import com.valvotia.dof.protocol.ccm.CCMModeOfOperationAttributePDU;
import com.valvotia.dof.protocol.ccm.ModeInitializationLosslessTransportPDU;
import com.valvotia.dof.protocol.dps.DOFProtocolStackPDU;
import com.valvotia.dof.protocol.dps.DPSNegotiationPDU;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.dsp.DSPStateMachine;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.CipherStrength;
import com.valvotia.dof.protocol.security.Cryptography;
import com.valvotia.dof.protocol.security.SecureHashAlgorithm;
import com.valvotia.dof.protocol.security.SessionResponderBlockPDU;
import com.valvotia.dof.protocol.tep.SessionInitializationPDU;
import com.valvotia.iot.client.internal.ConnectionListener;
import com.valvotia.iot.client.internal.State;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Peer extends ChannelInboundHandlerAdapter implements ConnectionListener {
	// The mirror of the client's desires (Client's constructor): the client sends TRP, the server receives it.
	private static final LosslessNegotiationConfig NEGOTIATION = new LosslessNegotiationConfig()
			.withAESSupported(true)
			.withTEPDesire(Desire.REQUIRED)
			.withCCMDesire(Desire.REQUIRED)
			.withOAPDesire(Desire.REQUIRED)
			.withTRPSendDesire(Desire.DENIED)
			.withTRPReceiveDesire(Desire.REQUIRED);
	private static final CipherAlgorithm AES = CipherAlgorithm.AES;
	private static final int SESSION_MINUTES = 1440;

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final DOFServer server;
	private final Channel channel;
	final State state = new State(this);
	private final DefaultPacketInterpreter interpreter = new DefaultPacketInterpreter(state);
	private NegotiationState negotiation = Negotiator.init(NEGOTIATION, true).getState();
	private AuthenticationNode node;
	private SecurityScope scope;
	private boolean open;

	Peer(DOFServer server, Channel channel) {
		this.server = server;
		this.channel = channel;
	}

	void send(Object pduOrPacket) {
		channel.writeAndFlush(pduOrPacket instanceof Packet ? ((Packet) pduOrPacket).getPDU() : pduOrPacket);
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		received((ProtocolDataUnit) msg);
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
		closed();
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		logger.warn("Closing connection {}: {}", channel, cause.toString());
		channel.close();
	}

	@Override
	public void received(ProtocolDataUnit pdu) {
		try {
			if (pdu instanceof DPSNegotiationPDU) {
				send(new DPSNegotiationPDU(ProtocolVersions.DNPv1, ProtocolVersions.DPPv2));
				return;
			}
			DOFProtocolStackPDU stack = (DOFProtocolStackPDU) pdu;
			Packet packet = interpreter.toPacket(stack);
			if (packet.getAppid() == Appids.DSP) {
				negotiate(packet);
			} else if (packet.getAppid() == Appids.TRPv1 && packet.isCommand()) {
				authenticate((Command) packet);
			} else if (packet.getAppid() == Appids.TEPv1 && packet.isCommand()) {
				establish((Command) packet);
			} else if (packet.getAppid() == Appids.OAPv1 && open) {
				server.route(this, packet, stack);
			}
		} catch (Exception e) {
			logger.warn("Dropped a packet from {}", channel, e);
		}
	}

	@Override
	public void closed() {
		server.closed(this);
	}

	// DSP: Negotiator as the server side; the stage's applications answer the client's.
	private void negotiate(Packet packet) {
		NegotiationStage stage = Negotiator.advance(NEGOTIATION, negotiation, packet.getApplication());
		negotiation = stage.getState();
		for (Application app : stage.getToSend()) {
			send(app.isCommand() ? new Command(null, 0, 0, 0, null, false, (CommandApplication) app)
					: new Response(packet.getOpid(), false, null, (ResponseApplication) app));
		}
		if (negotiation.getState() == DSPStateMachine.State.OPENED) {
			state.setCipher(AES);
		}
	}

	// TRP: resolve and validate of the shared key; validation hands out an AS-assigned source ID for the node.
	private void authenticate(Command command) throws Exception {
		TRPResponseApplication reply;
		try {
			if (command.getApplication() instanceof TRPResolveCredentialCommand) {
				TRPResolveCredentialCommand resolve = (TRPResolveCredentialCommand) command.getApplication();
				node = server.node(resolve.getNodeID());
				reply = AuthenticationUtil.requestResolve(resolve, server.domain, node, null).getResponse();
			} else {
				TRPValidateCredentialCommand validate = (TRPValidateCredentialCommand) command.getApplication();
				node = server.node(validate.getNodeID());
				SourceID sid = node == null ? null : SourceID.generateASAssigned(node.getSourceIdentifier());
				reply = AuthenticationUtil.validate(validate, server.domain, sid, node);
			}
		} catch (AuthenticationException e) {
			logger.info("Authentication of {} failed: {}", channel, e.toString());
			reply = new TRPReject(AES, e.getErrorCode(), null);
		}
		send(new Response(command.getOpid(), false, null, reply));
	}

	// TEP: accept the session with tickets from AuthenticationUtil, then seal; the plaintext confirm ends it.
	private void establish(Command command) throws Exception {
		if (command.getApplication() instanceof TEPRequestSession) {
			TEPRequestSession request = (TEPRequestSession) command.getApplication();
			KeyRequest responder = KeyRequest.create(false, false, Credentials.KEY, server.serverNode.getNodeID(), DOFServer.SERVER_PERMISSIONS);
			SessionResponderBlockPDU rBlock = TEPAcceptSession.createRBlock(responder);
			TRPRequestSessionResponse grant = AuthenticationUtil.requestSession(
					new TRPRequestSessionCommand(AES, server.domain, request.getIBlock(), rBlock), server.domain, node, server.serverNode, SESSION_MINUTES);
			byte[] key = grant.getResponderKeyGrant().getSessionKey(AES, server.serverKey);
			SessionInitializationPDU sBlock = TEPAcceptSession.createSBlock(0, new ModeInitializationLosslessTransportPDU());
			byte[] confirmation = Cryptography.mac(SecureHashAlgorithm.HMAC_SHA256, key, Cryptography.pad(16, request.getInitiatorRequest().getNonce()),
					Cryptography.pad(16, responder.getNonce()), sBlock.toBytes(), responder.getNodeID().toBytes());
			send(new Response(command.getOpid(), false, null,
					new TEPAcceptSession(AES, grant.getInitiatorKeyGrant(), confirmation, rBlock, grant.getABlock(), sBlock)));
			CCMModeOfOperationAttributePDU mode = (CCMModeOfOperationAttributePDU) request.getMode();
			CipherStrength strength = null;
			for (byte id : mode.getStrengthIDList()) {
				if (strength == null && BlockCipher.getFactory(AES).isSupported(CipherStrength.getCipherStrength(id))) {
					strength = CipherStrength.getCipherStrength(id);
				}
			}
			state.setSecurityMode(new ServerSecurityMode(new CCMCipher(BlockCipher.create(AES, strength, key), mode.getTMIN())));
			state.setTEPSendStateFinalized(true);
			scope = grant.getSessionScope();
		} else if (command.getApplication() instanceof TEPConfirm && scope != null) {
			state.setTEPReceiveStateFinalized(true);
			open = true;
			send(new Response(command.getOpid(), false, scope, new TEPConfirmAck(AES)));
			server.opened(this);
		}
	}
}
