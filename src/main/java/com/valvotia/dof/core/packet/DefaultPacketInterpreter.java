/*
 * Turns DOF protocol-stack bytes or parsed PDUs into packet objects: a Command or Response holding
 * an operation id, a security scope and a decoded application command or response. The byte entry
 * points parse with PacketReader under a lossless transport context and then call the PDU
 * overloads. Those overloads pick command or response from the stack wrapper, then pick a protocol
 * converter (DSP, DPP, OAP, TRP or TEP) by appid. Each converter switches on the opcode, casts the
 * format PDU to its concrete class and builds the matching application object. Header values that
 * were left out (implicit source id, implicit scope, bindings referenced by alias) come from the
 * ImplicitSourceData given at construction.
 */
package com.valvotia.dof.core.packet;

import com.valvotia.dof.core.Attribute;
import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.InterestLevel;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.OperationID;
import com.valvotia.dof.core.SourceID;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.packet.dpp.DPPCancelAllCommand;
import com.valvotia.dof.core.packet.dpp.DPPHeartbeatCommand;
import com.valvotia.dof.core.packet.dpp.DPPNodeDownCommand;
import com.valvotia.dof.core.packet.dpp.DPPPingCommand;
import com.valvotia.dof.core.packet.dpp.DPPPingResponse;
import com.valvotia.dof.core.packet.dpp.DPPSidQueryCommand;
import com.valvotia.dof.core.packet.dpp.DPPSidQueryResponse;
import com.valvotia.dof.core.packet.dpp.DPPSourceLostCommand;
import com.valvotia.dof.core.packet.dsp.DSPConfigurationAcknowledge;
import com.valvotia.dof.core.packet.dsp.DSPConfigurationNegativeAcknowledge;
import com.valvotia.dof.core.packet.dsp.DSPConfigurationReject;
import com.valvotia.dof.core.packet.dsp.DSPConfigurationRequest;
import com.valvotia.dof.core.packet.dsp.DSPOpenCommand;
import com.valvotia.dof.core.packet.dsp.DSPOpenResponse;
import com.valvotia.dof.core.packet.dsp.DSPQueryCommand;
import com.valvotia.dof.core.packet.dsp.DSPQueryResponse;
import com.valvotia.dof.core.packet.dsp.DSPSecureOpenResponse;
import com.valvotia.dof.core.packet.dsp.DSPTerminateCommand;
import com.valvotia.dof.core.packet.dsp.DSPTerminateResponse;
import com.valvotia.dof.core.packet.oap.OAPChangeCommand;
import com.valvotia.dof.core.packet.oap.OAPDefineCommand;
import com.valvotia.dof.core.packet.oap.OAPDefineResponse;
import com.valvotia.dof.core.packet.oap.OAPGetCommand;
import com.valvotia.dof.core.packet.oap.OAPGetResponse;
import com.valvotia.dof.core.packet.oap.OAPInterestCommand;
import com.valvotia.dof.core.packet.oap.OAPInternalExceptionResponse;
import com.valvotia.dof.core.packet.oap.OAPInvokeCommand;
import com.valvotia.dof.core.packet.oap.OAPInvokeResponse;
import com.valvotia.dof.core.packet.oap.OAPNoOp;
import com.valvotia.dof.core.packet.oap.OAPOpenCommand;
import com.valvotia.dof.core.packet.oap.OAPOpenResponse;
import com.valvotia.dof.core.packet.oap.OAPProvideCommand;
import com.valvotia.dof.core.packet.oap.OAPProviderExceptionResponse;
import com.valvotia.dof.core.packet.oap.OAPRegisterCommand;
import com.valvotia.dof.core.packet.oap.OAPRegisterResponse;
import com.valvotia.dof.core.packet.oap.OAPSetCommand;
import com.valvotia.dof.core.packet.oap.OAPSetResponse;
import com.valvotia.dof.core.packet.oap.OAPSignalCommand;
import com.valvotia.dof.core.packet.oap.OAPSubscribeCommand;
import com.valvotia.dof.core.packet.oap.OAPSubscribeResponse;
import com.valvotia.dof.core.packet.tep.TEPAcceptAugment;
import com.valvotia.dof.core.packet.tep.TEPAcceptSession;
import com.valvotia.dof.core.packet.tep.TEPCommandApplication;
import com.valvotia.dof.core.packet.tep.TEPConfirm;
import com.valvotia.dof.core.packet.tep.TEPConfirmAck;
import com.valvotia.dof.core.packet.tep.TEPEndSession;
import com.valvotia.dof.core.packet.tep.TEPNoOp;
import com.valvotia.dof.core.packet.tep.TEPReject;
import com.valvotia.dof.core.packet.tep.TEPRequestAugment;
import com.valvotia.dof.core.packet.tep.TEPRequestSession;
import com.valvotia.dof.core.packet.tep.TEPResponseApplication;
import com.valvotia.dof.core.packet.tep.TEPSessionEnding;
import com.valvotia.dof.core.packet.trp.TRPCommandApplication;
import com.valvotia.dof.core.packet.trp.TRPReject;
import com.valvotia.dof.core.packet.trp.TRPRequestKEKCommand;
import com.valvotia.dof.core.packet.trp.TRPRequestKEKResponse;
import com.valvotia.dof.core.packet.trp.TRPRequestLocalDomainCommand;
import com.valvotia.dof.core.packet.trp.TRPRequestLocalDomainResponse;
import com.valvotia.dof.core.packet.trp.TRPRequestRandomCommand;
import com.valvotia.dof.core.packet.trp.TRPRequestRandomResponse;
import com.valvotia.dof.core.packet.trp.TRPRequestRemoteDomainCommand;
import com.valvotia.dof.core.packet.trp.TRPRequestRemoteDomainResponse;
import com.valvotia.dof.core.packet.trp.TRPRequestSecurityScopesCommand;
import com.valvotia.dof.core.packet.trp.TRPRequestSecurityScopesCommandAlternate;
import com.valvotia.dof.core.packet.trp.TRPRequestSecurityScopesResponse;
import com.valvotia.dof.core.packet.trp.TRPRequestSessionCommand;
import com.valvotia.dof.core.packet.trp.TRPRequestSessionResponse;
import com.valvotia.dof.core.packet.trp.TRPResolveCredentialCommand;
import com.valvotia.dof.core.packet.trp.TRPResolveCredentialResponse;
import com.valvotia.dof.core.packet.trp.TRPResponseApplication;
import com.valvotia.dof.core.packet.trp.TRPValidateCredentialCommand;
import com.valvotia.dof.core.packet.trp.TRPValidateCredentialResponse;
import com.valvotia.dof.core.security.SecurityScope;
import com.valvotia.dof.core.security.authentication.KeyGrant;
import com.valvotia.dof.core.security.authentication.KeyRequest;
import com.valvotia.dof.core.security.permission.PermissionScope;
import com.valvotia.dof.core.security.permission.PermissionSet;
import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.TransportType;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.NoOpPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.dpp.CancelAllCommandPDU;
import com.valvotia.dof.protocol.dpp.DPPv2CommandHeaderPDU;
import com.valvotia.dof.protocol.dpp.DPPv2CommandResponseFormatPDU;
import com.valvotia.dof.protocol.dpp.DPPv2ResponseHeaderPDU;
import com.valvotia.dof.protocol.dpp.DPPv2SecurityHeaderPDU;
import com.valvotia.dof.protocol.dpp.NodeDownCommandPDU;
import com.valvotia.dof.protocol.dpp.SIDQueryResponsePDU;
import com.valvotia.dof.protocol.dpp.SourceLostCommandPDU;
import com.valvotia.dof.protocol.dps.DOFProtocolStackPDU;
import com.valvotia.dof.protocol.dsp.ConfigurationNegativeAcknowledgePDU;
import com.valvotia.dof.protocol.dsp.ConfigurationRejectPDU;
import com.valvotia.dof.protocol.dsp.ConfigurationRequestPDU;
import com.valvotia.dof.protocol.dsp.DSPCommandResponseFormatPDU;
import com.valvotia.dof.protocol.dsp.OpenResponsePDU;
import com.valvotia.dof.protocol.dsp.QueryResponsePDU;
import com.valvotia.dof.protocol.dsp.SecureOpenResponsePDU;
import com.valvotia.dof.protocol.oap.ActivateCommandPDU;
import com.valvotia.dof.protocol.oap.ChangeCommandPDU;
import com.valvotia.dof.protocol.oap.ConnectCommandPDU;
import com.valvotia.dof.protocol.oap.DefineCommandPDU;
import com.valvotia.dof.protocol.oap.DefineResponsePDU;
import com.valvotia.dof.protocol.oap.FullConnectCommandPDU;
import com.valvotia.dof.protocol.oap.GetCommandPDU;
import com.valvotia.dof.protocol.oap.GetResponsePDU;
import com.valvotia.dof.protocol.oap.InternalExceptionResponsePDU;
import com.valvotia.dof.protocol.oap.InvokeCommandPDU;
import com.valvotia.dof.protocol.oap.InvokeResponsePDU;
import com.valvotia.dof.protocol.oap.OAPBindingOrientedCommandPDU;
import com.valvotia.dof.protocol.oap.OAPCommandResponseFormatPDU;
import com.valvotia.dof.protocol.oap.OAPItemOrientedCommandPDU;
import com.valvotia.dof.protocol.oap.OpenCommandPDU;
import com.valvotia.dof.protocol.oap.ProvideCommandPDU;
import com.valvotia.dof.protocol.oap.ProviderExceptionResponsePDU;
import com.valvotia.dof.protocol.oap.RegisterCommandPDU;
import com.valvotia.dof.protocol.oap.RegisterResponsePDU;
import com.valvotia.dof.protocol.oap.SetCommandPDU;
import com.valvotia.dof.protocol.oap.SetResponsePDU;
import com.valvotia.dof.protocol.oap.SignalCommandPDU;
import com.valvotia.dof.protocol.oap.SubscribeCommandPDU;
import com.valvotia.dof.protocol.oap.SubscribeResponsePDU;
import com.valvotia.dof.protocol.oap.WatchCommandPDU;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.tep.AcceptAugmentPDU;
import com.valvotia.dof.protocol.tep.AcceptPDU;
import com.valvotia.dof.protocol.tep.ConfirmACKPDU;
import com.valvotia.dof.protocol.tep.RequestConfirmPDU;
import com.valvotia.dof.protocol.tep.TEPCommandResponseFormatPDU;
import com.valvotia.dof.protocol.trp.RejectPDU;
import com.valvotia.dof.protocol.trp.RequestDiscoveredRemoteDomainResponsePDU;
import com.valvotia.dof.protocol.trp.RequestKEKCommandPDU;
import com.valvotia.dof.protocol.trp.RequestKEKResponsePDU;
import com.valvotia.dof.protocol.trp.RequestLocalDomainCommandPDU;
import com.valvotia.dof.protocol.trp.RequestLocalDomainResponsePDU;
import com.valvotia.dof.protocol.trp.RequestRandomCommandPDU;
import com.valvotia.dof.protocol.trp.RequestRandomResponsePDU;
import com.valvotia.dof.protocol.trp.RequestRemoteDomainCommandPDU;
import com.valvotia.dof.protocol.trp.RequestRemoteDomainResponsePDU;
import com.valvotia.dof.protocol.trp.RequestSecurityScopesCommandAlternatePDU;
import com.valvotia.dof.protocol.trp.RequestSecurityScopesCommandPDU;
import com.valvotia.dof.protocol.trp.RequestSecurityScopesResponsePDU;
import com.valvotia.dof.protocol.trp.RequestSessionCommandPDU;
import com.valvotia.dof.protocol.trp.RequestSessionResponsePDU;
import com.valvotia.dof.protocol.trp.ResolveCredentialCommandPDU;
import com.valvotia.dof.protocol.trp.ResolveCredentialResponsePDU;
import com.valvotia.dof.protocol.trp.ResolveDiscoveredCredentialResponsePDU;
import com.valvotia.dof.protocol.trp.TRPApplicationCommandFormatPDU;
import com.valvotia.dof.protocol.trp.TRPApplicationResponseFormatPDU;
import com.valvotia.dof.protocol.trp.ValidateCredentialCommandPDU;
import com.valvotia.dof.protocol.trp.ValidateCredentialResponsePDU;
import com.valvotia.dof.protocol.type.CompressedUnsigned16BitPDU;
import com.valvotia.dof.protocol.type.InterfaceIdentifierPDU;

import java.util.ArrayList;
import java.util.List;

/**
 * Apart from the one implicit-data reference fixed at construction, the class holds no state, so
 * one instance can convert any number of packets. Unknown appids or opcodes end with
 * UnsupportedOperationException, and a missing implicit value that a packet relies on ends with
 * IllegalStateException.
 */
public class DefaultPacketInterpreter implements PacketInterpreter {

	/**
	 * Supplies the values a compressed header omits: the implicit source id, the implicit security
	 * scope and bindings named by alias. It may be null. In that case, a packet that needs one of
	 * these lookups throws IllegalStateException("Implicit values not provided") at the first
	 * point it is needed.
	 */
	private final ImplicitSourceData implicitSourceData;

	/**
	 * The reference is stored as given, with no null check, so a null here is reported later, per
	 * packet, and only for packets that need implicit values.
	 */
	public DefaultPacketInterpreter(ImplicitSourceData implicitSourceData) {
		this.implicitSourceData = implicitSourceData;
	}

	@Override
	public Packet toPacket(byte[] bytes) throws DOFIOException {
		PacketReader reader = new PacketReader(bytes);
		// The context fixes the transport type as lossless before reading. The PDU overloads below
		// receive already-parsed objects and build no context of their own.
		PDUContext context = new PDUContext().withTransportType(TransportType.LOSSLESS);
		DOFProtocolStackPDU stack = reader.nextPDU(DOFProtocolStackPDU.class, context);

		return toPacket(stack);
	}

	@Override
	public Packet toPacket(final DOFProtocolStackPDU stack) {
		Packet packet;

		DPSWrapper dpsWrapper = new DPSWrapper(stack);
		if (dpsWrapper.isCommand()) {
			CommandApplication app = toApplicationCommand(stack.getAPP());
			DPPv2CommandHeaderPDU header = dpsWrapper.getDPPCommandHeader();
			DPPv2SecurityHeaderPDU securityHeader = header.getSecurityHeader();
			// A header missing its operation count, or an explicit header missing its sid, yields
			// a null operation id here rather than an exception; see getOPID.
			OperationID opid = this.getOPID(dpsWrapper.getDPPCommandHeader());
			// The scope is null when the packet has no security header at all.
			SecurityScope scope = getScope(securityHeader);
			packet = new Command(opid, header.getSequence(), header.getRetry(), header.getDuration(), scope,
					header.isCompleteOnFinal(), app);
		} else {
			// The response branch follows the same order as the command branch. Besides the
			// operation id and scope, the response header contributes only the intermediate flag.
			ResponseApplication app = toApplicationResponse(stack.getAPP());
			DPPv2ResponseHeaderPDU header = dpsWrapper.getDPPResponseHeader();
			DPPv2SecurityHeaderPDU securityHeader = header.getSecurityHeader();
			OperationID opid = this.getOPID(header);
			SecurityScope scope = getScope(securityHeader);
			packet = new Response(opid, header.isIntermediate(), scope, app);
		}

		return packet;
	}

	@Override
	public CommandApplication toApplicationCommand(byte[] bytes) throws DOFIOException {
		PacketReader reader = new PacketReader(bytes);
		PDUContext context = new PDUContext().withTransportType(TransportType.LOSSLESS);
		GeneralApplicationHeaderPDU app = reader.nextPDU(GeneralApplicationHeaderPDU.class, context);

		return toApplicationCommand(app);
	}

	@Override
	public CommandApplication toApplicationCommand(final GeneralApplicationHeaderPDU app) {
		CommandApplication command;

		AppWrapper appWrapper = new AppWrapper(app, true);
		if (appWrapper.getAppid() == Appids.DSP) { // DSP
			command = toDSPCommand(appWrapper);
		} else if (appWrapper.getAppid() == Appids.DPPv2) { // DPP
			command = toDPPCommand(appWrapper);
		} else if (appWrapper.getAppid() == Appids.OAPv1) { // OAP
			command = toOAPCommand(appWrapper);
		} else if (appWrapper.getAppid() == Appids.TRPv1 || //
				appWrapper.getAppid() == Appids.TRPv1_TWOFISH_SHA || //
				appWrapper.getAppid() == Appids.TRPv1_SMS4_SHA) { // TRP
			command = toTRPCommand(appWrapper);
		} else if (appWrapper.getAppid() == Appids.TEPv1 || //
				appWrapper.getAppid() == Appids.TEPv1_TWOFISH_SHA || //
				appWrapper.getAppid() == Appids.TEPv1_SMS4_SHA) { // TEP
			command = toTEPCommand(appWrapper);
		} else {
			// Any appid not listed, including a variant of a known protocol that is missing from
			// these tests, ends decoding with UnsupportedOperationException naming the appid
			// number.
			throw new UnsupportedOperationException("Appid " + appWrapper.getAppid() + " not implemented.");
		}

		return command;
	}

	@Override
	public ResponseApplication toApplicationResponse(byte[] bytes) throws DOFIOException {
		PacketReader reader = new PacketReader(bytes);
		// Marking the context as not a command is what separates this from the command byte entry;
		// both read the same GeneralApplicationHeaderPDU class.
		PDUContext context = new PDUContext().withTransportType(TransportType.LOSSLESS).withCommand(false);
		GeneralApplicationHeaderPDU app = reader.nextPDU(GeneralApplicationHeaderPDU.class, context);

		return toApplicationResponse(app);
	}

	@Override
	public ResponseApplication toApplicationResponse(final GeneralApplicationHeaderPDU app) {
		ResponseApplication response;

		AppWrapper appWrapper = new AppWrapper(app, false);
		if (appWrapper.getAppid() == Appids.DSP) { // DSP
			response = toDSPResponse(appWrapper);
		} else if (appWrapper.getAppid() == Appids.DPPv2) { // DPP
			response = toDPPResponse(appWrapper);
		} else if (appWrapper.getAppid() == Appids.OAPv1) { // OAP
			response = toOAPResponse(appWrapper);
		} else if (appWrapper.getAppid() == Appids.TRPv1 || //
				appWrapper.getAppid() == Appids.TRPv1_TWOFISH_SHA || //
				appWrapper.getAppid() == Appids.TRPv1_SMS4_SHA) { // TRP
			response = toTRPResponse(appWrapper);
		} else if (appWrapper.getAppid() == Appids.TEPv1 || //
				appWrapper.getAppid() == Appids.TEPv1_TWOFISH_SHA || //
				appWrapper.getAppid() == Appids.TEPv1_SMS4_SHA) { // TEP
			response = toTEPResponse(appWrapper);
		} else {
			throw new UnsupportedOperationException("Appid " + appWrapper.getAppid() + " not implemented.");
		}

		return response;
	}

	/**
	 * Builds the operation id from the command header's source id and operation count. With the
	 * implicit-source flag set, the source id comes from implicitSourceData. That field must be
	 * non-null even when the count is absent, because its null check runs first. Without the flag,
	 * both sid and count must be present. A missing count gives null rather than an error: an
	 * explicit sid with no count yields null, while an implicit sid with count 5 yields an id made
	 * of the node's own source id and 5.
	 */
	private OperationID getOPID(DPPv2CommandHeaderPDU dppv2Command) {
		OperationID opid = null;

		if (dppv2Command.isImplicitSid()) {
			if (implicitSourceData == null) {
				throw new IllegalStateException("Implicit values not provided");
			}
			SourceID sourceID = implicitSourceData.getSourceID();
			if (dppv2Command.getOpcnt() != null) {
				opid = OperationID.create(sourceID, dppv2Command.getOpcnt().getValue());
			}
		} else {
			if (dppv2Command.getSid() != null && dppv2Command.getOpcnt() != null) {
				opid = OperationID.create(SourceID.create(dppv2Command.getSid()), dppv2Command.getOpcnt().getValue());
			}
		}

		return opid;
	}

	/**
	 * Applies the same rules as the command overload to a response header. The two bodies match
	 * line for line, so a change to one should be repeated in the other.
	 */
	private OperationID getOPID(DPPv2ResponseHeaderPDU dppv2Response) {
		OperationID opid = null;

		if (dppv2Response.isImplicitSid()) {
			if (implicitSourceData == null) {
				throw new IllegalStateException("Implicit values not provided");
			}
			SourceID sourceID = implicitSourceData.getSourceID();
			if (dppv2Response.getOpcnt() != null) {
				opid = OperationID.create(sourceID, dppv2Response.getOpcnt().getValue());
			}
		} else {
			if (dppv2Response.getSid() != null && dppv2Response.getOpcnt() != null) {
				opid = OperationID.create(SourceID.create(dppv2Response.getSid()), dppv2Response.getOpcnt().getValue());
			}
		}

		return opid;
	}

	/**
	 * Has three outcomes. No security header gives a null scope. A header whose operation scope is
	 * omitted takes the node's current scope from implicitSourceData. Otherwise the scope is built
	 * from the header. Only the middle case needs implicitSourceData, and only that case can
	 * throw.
	 */
	private SecurityScope getScope(DPPv2SecurityHeaderPDU securityHeader) {
		SecurityScope scope;

		if (securityHeader == null) {
			scope = null;
		} else if (securityHeader.getOperationSecurityScope() == null) {
			if (implicitSourceData == null) {
				throw new IllegalStateException("Implicit values not provided");
			}
			scope = implicitSourceData.getScope();
		} else {
			scope = SecurityScope.create(securityHeader.getOperationSecurityScope());
		}

		return scope;
	}

	/**
	 * When the PDU carries no binding, the alias it carries is resolved through getMyBinding. An
	 * explicit binding always takes precedence and the alias is then ignored. The looked-up result
	 * is returned as is; the unknown-alias check exists only in the binding-oriented overload
	 * below.
	 */
	private Binding getBinding(OAPItemOrientedCommandPDU command) {
		Binding binding;

		if (command.getBinding() == null) {
			if (implicitSourceData == null) {
				throw new IllegalStateException("Implicit values not provided");
			}
			binding = implicitSourceData.getMyBinding(command.getAlias());
		} else {
			binding = Binding.create(command.getBinding());
		}

		return binding;
	}

	/**
	 * Resolves the binding the same way as the item-oriented overload. However, a lookup that
	 * returns null is reported as IllegalStateException("Unknown alias"), so no null binding
	 * leaves this method through the alias path.
	 */
	private Binding getBinding(OAPBindingOrientedCommandPDU command) {
		Binding binding;

		if (command.getBinding() == null) {
			if (implicitSourceData == null) {
				throw new IllegalStateException("Implicit values not provided");
			}
			binding = implicitSourceData.getMyBinding(command.getAlias());
			if (binding == null) {
				throw new IllegalStateException("Unknown alias");
			}
		} else {
			binding = Binding.create(command.getBinding());
		}

		return binding;
	}

	/**
	 * asDSP() gives the parsed format PDU, which is cast to a concrete class only for opcodes that
	 * carry fields. The cast relies on the parser having produced the class that matches the
	 * opcode; a mismatch throws ClassCastException. Open, query and terminate carry nothing, so
	 * the format PDU goes unused for them.
	 */
	private CommandApplication toDSPCommand(AppWrapper appWrapper) {
		CommandApplication command;
		DSPCommandResponseFormatPDU commandFormat = appWrapper.asDSP();
		switch (appWrapper.getOpcode()) {
		case Opcodes.DSP_OPEN: // Open
			command = new DSPOpenCommand();
			break;
		case Opcodes.DSP_QUERY: // Query
			command = new DSPQueryCommand();
			break;
		case Opcodes.DSP_CONFIGURATION_REQUEST: // Configuration request
			// Configuration request is the only DSP command with a payload; its options are passed
			// on unconverted.
			ConfigurationRequestPDU configurationRequest = (ConfigurationRequestPDU) commandFormat;
			command = new DSPConfigurationRequest(configurationRequest.getOptions());
			break;
		case Opcodes.DSP_TERMINATE: // Terminate
			command = new DSPTerminateCommand();
			break;
		default:
			throw new UnsupportedOperationException("DSP opcode " + appWrapper.getOpcode() + " not implemented.");
		}

		return command;
	}

	/**
	 * Open, query and secure-open responses each carry an appid list, flattened to plain shorts by
	 * compressedListToShortList. Configuration reject and negative acknowledge carry options, and
	 * acknowledge and terminate carry nothing. Secure-open response is handled only here, so the
	 * same opcode arriving as a command throws in toDSPCommand.
	 */
	private ResponseApplication toDSPResponse(AppWrapper appWrapper) {
		ResponseApplication response;
		DSPCommandResponseFormatPDU responseFormat = appWrapper.asDSP();
		switch (appWrapper.getOpcode()) {
		case Opcodes.DSP_OPEN: // Open response
			OpenResponsePDU openResponse = (OpenResponsePDU) responseFormat;
			response = new DSPOpenResponse(compressedListToShortList(openResponse.getAppidList()));
			break;
		case Opcodes.DSP_QUERY: // Query response
			QueryResponsePDU queryResponse = (QueryResponsePDU) responseFormat;
			response = new DSPQueryResponse(compressedListToShortList(queryResponse.getAppidList()));
			break;
		case Opcodes.DSP_SECURE_OPEN_RESPONSE: // Secure open response
			SecureOpenResponsePDU secureOpenResponse = (SecureOpenResponsePDU) responseFormat;
			response = new DSPSecureOpenResponse(compressedListToShortList(secureOpenResponse.getAppidList()));
			break;
		case Opcodes.DSP_CONFIGURATION_REJECT: // Configuration reject
			ConfigurationRejectPDU reject = (ConfigurationRejectPDU) responseFormat;
			response = new DSPConfigurationReject(reject.getOptions());
			break;
		case Opcodes.DSP_CONFIGURATION_ACKNOWLEDGE: // Configuration acknowledge
			response = new DSPConfigurationAcknowledge();
			break;
		case Opcodes.DSP_CONFIGURATION_NEGATIVE_ACKNOWLEDGE: // Configuration negative acknowledge
			ConfigurationNegativeAcknowledgePDU nack = (ConfigurationNegativeAcknowledgePDU) responseFormat;
			response = new DSPConfigurationNegativeAcknowledge(nack.getOptions());
			break;
		case Opcodes.DSP_TERMINATE: // Terminate response
			response = new DSPTerminateResponse();
			break;
		default:
			throw new UnsupportedOperationException("DSP opcode " + appWrapper.getOpcode() + " not implemented.");
		}

		return response;
	}

	/**
	 * NodeDown and CancelAll each name a source, SourceLost names a whole operation id, and ping,
	 * heartbeat and SID query carry no payload. These SourceID and OperationID objects come
	 * straight from PDU fields, so they never touch implicitSourceData, even when the outer header
	 * used implicit values.
	 */
	private CommandApplication toDPPCommand(AppWrapper appWrapper) {
		CommandApplication command;
		DPPv2CommandResponseFormatPDU commandFormat = appWrapper.asDPP();
		switch (appWrapper.getOpcode()) {
		case Opcodes.DPPv2_NODE_DOWN: // NodeDown command
			NodeDownCommandPDU nodeDown = (NodeDownCommandPDU) commandFormat;
			command = new DPPNodeDownCommand(SourceID.create(nodeDown.getSid()));
			break;
		case Opcodes.DPPv2_SOURCE_LOST: // SourceLost command
			SourceLostCommandPDU sourceLost = (SourceLostCommandPDU) commandFormat;
			command = new DPPSourceLostCommand(OperationID.create(sourceLost.getOpid()));
			break;
		case Opcodes.DPPv2_PING: // Ping command
			command = new DPPPingCommand();
			break;
		case Opcodes.DPPv2_CANCEL_ALL: // Cancel all command
			CancelAllCommandPDU cancelAll = (CancelAllCommandPDU) commandFormat;
			command = new DPPCancelAllCommand(SourceID.create(cancelAll.getSid()));
			break;
		case Opcodes.DPPv2_HEARTBEAT: // Heartbeat command
			command = new DPPHeartbeatCommand();
			break;
		case Opcodes.DPPv2_SID_QUERY: // SID query command
			command = new DPPSidQueryCommand();
			break;
		default:
			throw new UnsupportedOperationException("DPP opcode " + appWrapper.getOpcode() + " not implemented.");
		}

		return command;
	}

	/**
	 * Only ping and SID query are decoded as DPP responses. NodeDown, SourceLost, CancelAll and
	 * heartbeat opcodes arriving as responses throw UnsupportedOperationException. The SID query
	 * response carries a source id taken from the PDU.
	 */
	private ResponseApplication toDPPResponse(AppWrapper appWrapper) {
		ResponseApplication response;
		DPPv2CommandResponseFormatPDU responseFormat = appWrapper.asDPP();
		switch (appWrapper.getOpcode()) {
		case Opcodes.DPPv2_PING: // Ping response
			response = new DPPPingResponse();
			break;
		case Opcodes.DPPv2_SID_QUERY: // SID query response
			SIDQueryResponsePDU sidQueryResponse = (SIDQueryResponsePDU) responseFormat;
			response = new DPPSidQueryResponse(SourceID.create(sidQueryResponse.getSid()));
			break;
		default:
			throw new UnsupportedOperationException("DPP opcode " + appWrapper.getOpcode() + " not implemented.");
		}

		return response;
	}

	/**
	 * The NoOpPDU test runs before the opcode switch, so a no-op payload becomes OAPNoOp without
	 * its opcode being consulted. The four interest opcodes share toOAPInterestCommand, which
	 * tests the opcode again to pick the interest level. Every other supported opcode has a
	 * converter of its own.
	 */
	private CommandApplication toOAPCommand(AppWrapper appWrapper) {
		CommandApplication command;
		if (appWrapper.getPDU() instanceof NoOpPDU) {
			command = new OAPNoOp();
		} else {
			switch (appWrapper.getOpcode()) {
			case Opcodes.OAPv1_CONNECT: // Connect
			case Opcodes.OAPv1_WATCH: // Watch
			case Opcodes.OAPv1_ACTIVATE: // Activate
			case Opcodes.OAPv1_FULLCONNECT: // FullConnect
				command = toOAPInterestCommand(appWrapper);
				break;
			case Opcodes.OAPv1_OPEN:
				command = toOAPOpenCommand(appWrapper);
				break;
			case Opcodes.OAPv1_REGISTER:
				command = toOAPRegisterCommand(appWrapper);
				break;
			case Opcodes.OAPv1_SUBSCRIBE:
				command = toOAPSubscribeCommand(appWrapper);
				break;
			case Opcodes.OAPv1_CHANGE:
				command = toOAPChangeCommand(appWrapper);
				break;
			case Opcodes.OAPv1_PROVIDE:
				command = toOAPProvideCommand(appWrapper);
				break;
			case Opcodes.OAPv1_SIGNAL:
				command = toOAPSignalCommand(appWrapper);
				break;
			case Opcodes.OAPv1_DEFINE:
				command = toOAPDefineCommand(appWrapper);
				break;
			case Opcodes.OAPv1_GET:
				command = toOAPGetCommand(appWrapper);
				break;
			case Opcodes.OAPv1_SET:
				command = toOAPSetCommand(appWrapper);
				break;
			case Opcodes.OAPv1_INVOKE:
				command = toOAPInvokeCommand(appWrapper);
				break;
			default:
				throw new UnsupportedOperationException("OAP opcode " + appWrapper.getOpcode() + " not implemented.");
			}
		}
		return command;
	}

	/**
	 * The response side has no no-op test, so a NoOpPDU in a response goes straight to the opcode
	 * switch. Change, signal, provide and the interest opcodes have no response converter and
	 * throw. The exception opcode covers both exception PDU kinds; see toOAPExceptionResponse.
	 */
	private ResponseApplication toOAPResponse(AppWrapper appWrapper) {
		ResponseApplication response;
		switch (appWrapper.getOpcode()) {
		case Opcodes.OAPv1_DEFINE:
			response = toOAPDefineResponse(appWrapper);
			break;
		case Opcodes.OAPv1_REGISTER:
			response = toOAPRegisterResponse(appWrapper);
			break;
		case Opcodes.OAPv1_GET:
			response = toOAPGetResponse(appWrapper);
			break;
		case Opcodes.OAPv1_SET:
			response = toOAPSetResponse(appWrapper);
			break;
		case Opcodes.OAPv1_INVOKE:
			response = toOAPInvokeResponse(appWrapper);
			break;
		case Opcodes.OAPv1_OPEN:
			response = toOAPOpenResponse(appWrapper);
			break;
		case Opcodes.OAPv1_SUBSCRIBE:
			response = toOAPSubscribeResponse(appWrapper);
			break;
		case Opcodes.OAPv1_EXCEPTION:
			response = toOAPExceptionResponse(appWrapper);
			break;
		default:
			throw new UnsupportedOperationException("OAP opcode " + appWrapper.getOpcode() + " not implemented.");
		}

		return response;
	}

	/**
	 * The binding is resolved first, so an unresolvable alias fails before the item identifier is
	 * read. The item identifier's value fits a short (register and subscribe assign it to one), so
	 * widening it to int keeps the sign: a short -1 stays -1 rather than becoming 65535.
	 */
	private OAPGetCommand toOAPGetCommand(AppWrapper appWrapper) {
		OAPCommandResponseFormatPDU commandFormat = appWrapper.asOAP();
		GetCommandPDU pdu = (GetCommandPDU) commandFormat;
		Binding binding = getBinding(pdu);
		int itemIdentifier = pdu.getItemIdentifier().getItemIdentifier().getValue();

		return new OAPGetCommand(pdu.getCommandControl(), binding, itemIdentifier);
	}

	/**
	 * A response with no provider object gives a null ObjectID rather than an error. The value
	 * list stays as serialized bytes and is not decoded here, so whoever holds OAPGetResponse must
	 * interpret it.
	 */
	private OAPGetResponse toOAPGetResponse(AppWrapper appWrapper) {
		OAPCommandResponseFormatPDU commandFormat = appWrapper.asOAP();
		GetResponsePDU pdu = (GetResponsePDU) commandFormat;
		ObjectID objectID = pdu.getProvider() == null ? null : ObjectID.create(pdu.getProvider());
		byte[] data = pdu.getValueList().toBytes();

		return new OAPGetResponse(objectID, data);
	}

	/**
	 * Set carries a single value, while invoke carries a value list; both are handed on as the
	 * bytes from toBytes().
	 */
	private OAPSetCommand toOAPSetCommand(AppWrapper appWrapper) {
		OAPCommandResponseFormatPDU commandFormat = appWrapper.asOAP();
		SetCommandPDU pdu = (SetCommandPDU) commandFormat;
		Binding binding = getBinding(pdu);
		int itemIdentifier = pdu.getItemIdentifier().getItemIdentifier().getValue();

		return new OAPSetCommand(pdu.getCommandControl(), binding, itemIdentifier, pdu.getValue().toBytes());
	}

	/**
	 * Only the optional provider id is kept, and it is null when the PDU has none.
	 */
	private OAPSetResponse toOAPSetResponse(AppWrapper appWrapper) {
		OAPCommandResponseFormatPDU commandFormat = appWrapper.asOAP();
		SetResponsePDU pdu = (SetResponsePDU) commandFormat;
		ObjectID objectID = pdu.getProvider() == null ? null : ObjectID.create(pdu.getProvider());

		return new OAPSetResponse(objectID);
	}

	/**
	 * Follows the get and set pattern: command control, resolved binding, item identifier as int,
	 * then the value list as bytes.
	 */
	private OAPInvokeCommand toOAPInvokeCommand(AppWrapper appWrapper) {
		OAPCommandResponseFormatPDU commandFormat = appWrapper.asOAP();
		InvokeCommandPDU pdu = (InvokeCommandPDU) commandFormat;
		Binding binding = getBinding(pdu);
		int itemIdentifier = pdu.getItemIdentifier().getItemIdentifier().getValue();

		return new OAPInvokeCommand(pdu.getCommandControl(), binding, itemIdentifier, pdu.getValueList().toBytes());
	}

	/**
	 * The provider id is optional here, as in the other OAP responses; the returned value list is
	 * kept as bytes.
	 */
	private OAPInvokeResponse toOAPInvokeResponse(AppWrapper appWrapper) {
		OAPCommandResponseFormatPDU commandFormat = appWrapper.asOAP();
		InvokeResponsePDU pdu = (InvokeResponsePDU) commandFormat;
		ObjectID objectID = pdu.getProvider() == null ? null : ObjectID.create(pdu.getProvider());
		byte[] data = pdu.getValueList().toBytes();

		return new OAPInvokeResponse(objectID, data);
	}

	/**
	 * Maps the four interest opcodes one to one onto WATCH, ACTIVATE, CONNECT and FULLCONNECT.
	 * Each branch casts to its own PDU class before calling getBinding, because Java picks the
	 * getBinding overload from that static type. toOAPCommand routes only those four opcodes here,
	 * so the final branch is reached only by a direct call with some other opcode.
	 */
	private OAPInterestCommand toOAPInterestCommand(AppWrapper appWrapper) {
		OAPInterestCommand command;
		if (appWrapper.getOpcode() == Opcodes.OAPv1_WATCH) { // Watch
			WatchCommandPDU watch = (WatchCommandPDU) appWrapper.asOAP();
			Binding binding = getBinding(watch);
			command = new OAPInterestCommand(watch.getCommandControl(), InterestLevel.WATCH, binding);
		} else if (appWrapper.getOpcode() == Opcodes.OAPv1_ACTIVATE) { // Activate
			ActivateCommandPDU activate = (ActivateCommandPDU) appWrapper.asOAP();
			Binding binding = getBinding(activate);
			command = new OAPInterestCommand(activate.getCommandControl(), InterestLevel.ACTIVATE, binding);
		} else if (appWrapper.getOpcode() == Opcodes.OAPv1_CONNECT) { // Connect
			ConnectCommandPDU connect = (ConnectCommandPDU) appWrapper.asOAP();
			Binding binding = getBinding(connect);
			command = new OAPInterestCommand(connect.getCommandControl(), InterestLevel.CONNECT, binding);
		} else if (appWrapper.getOpcode() == Opcodes.OAPv1_FULLCONNECT) { // FullConnect
			FullConnectCommandPDU fullCommand = (FullConnectCommandPDU) appWrapper.asOAP();
			Binding binding = getBinding(fullCommand);
			command = new OAPInterestCommand(fullCommand.getCommandControl(), InterestLevel.FULLCONNECT, binding);
		} else {
			throw new IllegalArgumentException(
					"opcode != Opcodes.OAPv1_WATCH && opcode != Opcodes.OAPv1_ACTIVATE && opcode != Opcodes.OAPv1_CONNECT && opcode != Opcodes.OAPv1_FULLCONNECT");
		}

		return command;
	}

	/**
	 * Register and subscribe read the item identifier into a short, while get, set and invoke
	 * widen it to int; the value is the same either way.
	 */
	private OAPRegisterCommand toOAPRegisterCommand(AppWrapper appWrapper) {
		RegisterCommandPDU command = (RegisterCommandPDU) appWrapper.asOAP();
		short itemID = command.getItemIdentifier().getItemIdentifier().getValue();
		Binding binding = getBinding(command);

		return new OAPRegisterCommand(command.getCommandControl(), itemID, binding);
	}

	/**
	 * Keeps the provider id, null if absent, and the sequence number as read from the PDU.
	 */
	private OAPRegisterResponse toOAPRegisterResponse(AppWrapper appWrapper) {
		OAPCommandResponseFormatPDU commandFormat = appWrapper.asOAP();
		RegisterResponsePDU command = (RegisterResponsePDU) commandFormat;
		ObjectID objectID = command.getProvider() == null ? null : ObjectID.create(command.getProvider());
		int sequence = command.getSequence();

		return new OAPRegisterResponse(objectID, sequence);
	}

	/**
	 * Subscribe adds the minimum delta, unwrapped from its own value PDU and widened to int.
	 */
	private OAPSubscribeCommand toOAPSubscribeCommand(AppWrapper appWrapper) {
		SubscribeCommandPDU command = (SubscribeCommandPDU) appWrapper.asOAP();
		short itemID = command.getItemIdentifier().getItemIdentifier().getValue();
		Binding binding = getBinding(command);
		int delta = command.getMinimumDelta().getValue();

		return new OAPSubscribeCommand(command.getCommandControl(), itemID, binding, delta);
	}

	/**
	 * Carries the provider id (nullable), the sequence number and the value list as bytes.
	 */
	private OAPSubscribeResponse toOAPSubscribeResponse(AppWrapper appWrapper) {
		OAPCommandResponseFormatPDU commandFormat = appWrapper.asOAP();
		SubscribeResponsePDU response = (SubscribeResponsePDU) commandFormat;
		ObjectID objectID = response.getProvider() == null ? null : ObjectID.create(response.getProvider());
		int sequenceNumber = response.getSequence();
		byte[] data = response.getValueList().toBytes();

		return new OAPSubscribeResponse(objectID, sequenceNumber, data);
	}

	/**
	 * Change and signal build their objects from item identifier, binding, sequence and value
	 * bytes only. Unlike get, set, invoke, register and subscribe, they read no command control
	 * from the PDU.
	 */
	private OAPChangeCommand toOAPChangeCommand(AppWrapper appWrapper) {
		ChangeCommandPDU command = (ChangeCommandPDU) appWrapper.asOAP();
		short itemID = command.getItemIdentifier().getItemIdentifier().getValue();
		Binding binding = getBinding(command);
		int sequenceNumber = command.getSequence();
		byte[] data = command.getValueList().toBytes();

		return new OAPChangeCommand(itemID, binding, sequenceNumber, data);
	}

	/**
	 * Extracts the same fields as change; only the PDU class and the resulting application type
	 * differ.
	 */
	private OAPSignalCommand toOAPSignalCommand(AppWrapper appWrapper) {
		SignalCommandPDU command = (SignalCommandPDU) appWrapper.asOAP();
		short itemID = command.getItemIdentifier().getItemIdentifier().getValue();
		Binding binding = getBinding(command);
		int sequenceNumber = command.getSequence();
		byte[] data = command.getValueList().toBytes();

		return new OAPSignalCommand(itemID, binding, sequenceNumber, data);
	}

	/**
	 * Provide never consults implicitSourceData. When the PDU has no binding, it falls back to the
	 * alternate binding field, not to an alias lookup. The alias is read in both branches and
	 * handed on alongside whichever binding was used.
	 */
	private OAPProvideCommand toOAPProvideCommand(AppWrapper appWrapper) {
		ProvideCommandPDU command = (ProvideCommandPDU) appWrapper.asOAP();
		Binding binding;
		int alias;

		if (command.getBinding() != null) {
			binding = Binding.create(command.getBinding());
			alias = command.getAlias();
		} else {
			binding = Binding.create(command.getAlternateBinding());
			alias = command.getAlias();
		}

		// Lossless and lossy hop counts are separate wrapped values, each unwrapped to an int.
		int losslessHopCount = command.getLosslessHopCount().getValue();
		int lossyHopCount = command.getLossyHopCount().getValue();
		return new OAPProvideCommand(command.getCommandControl(), binding, alias, losslessHopCount, lossyHopCount);
	}

	/**
	 * Resolves the binding as the other OAP commands do. The session type stays a raw
	 * InterfaceIdentifierPDU, while the session identifier is converted to an Attribute.
	 */
	private OAPOpenCommand toOAPOpenCommand(AppWrapper appWrapper) {
		OpenCommandPDU command = (OpenCommandPDU) appWrapper.asOAP();
		Binding binding = getBinding(command);
		InterfaceIdentifierPDU sessionType = command.getSessionType();
		Attribute sessionIdentifier = Attribute.create(command.getSessionIdentifier());

		return new OAPOpenCommand(binding, sessionType, sessionIdentifier);
	}

	/**
	 * Built without reading the PDU, so no field of an open response reaches the result.
	 */
	private OAPOpenResponse toOAPOpenResponse(AppWrapper appWrapper) {
		return new OAPOpenResponse();
	}

	/**
	 * The define command keeps only its resolved binding.
	 */
	private OAPDefineCommand toOAPDefineCommand(AppWrapper appWrapper) {
		DefineCommandPDU command = (DefineCommandPDU) appWrapper.asOAP();
		Binding binding = getBinding(command);

		return new OAPDefineCommand(binding);
	}

	/**
	 * The interface definition is handed on exactly as the PDU returns it.
	 */
	private OAPDefineResponse toOAPDefineResponse(AppWrapper appWrapper) {
		OAPCommandResponseFormatPDU response = appWrapper.asOAP();
		DefineResponsePDU defineResponse = (DefineResponsePDU) response;
		return new OAPDefineResponse(defineResponse.getInterfaceDefinition());
	}

	/**
	 * One opcode covers two exception forms, told apart by PDU class. A provider exception keeps
	 * the provider id, the item identifier and the value-list bytes. Any other format PDU is cast
	 * to InternalExceptionResponsePDU, which keeps the provider id and an error code, so a PDU of
	 * a third class would fail that cast with ClassCastException. objectID starts null and is set
	 * only when a provider is present.
	 */
	private ResponseApplication toOAPExceptionResponse(AppWrapper appWrapper) {
		ResponseApplication responseApp;

		ObjectID objectID = null;
		if (appWrapper.asOAP() instanceof ProviderExceptionResponsePDU) {
			ProviderExceptionResponsePDU response = (ProviderExceptionResponsePDU) appWrapper.asOAP();

			if (response.getProvider() != null) {
				objectID = ObjectID.create(response.getProvider());
			}
			byte[] data = response.getValueList().toBytes();
			responseApp = new OAPProviderExceptionResponse(objectID,
					response.getItemIdentifier().getItemIdentifier().getValue(), data);
		} else {
			InternalExceptionResponsePDU response = (InternalExceptionResponsePDU) appWrapper.asOAP();
			if (response.getProvider() != null) {
				objectID = ObjectID.create(response.getProvider());
			}
			responseApp = new OAPInternalExceptionResponse(objectID, response.getErrorCode().getValue());
		}
		return responseApp;
	}

	/**
	 * Nine TRP command opcodes each map to one converter. The alternate security-scopes opcode
	 * exists only on the command side. Every converter derives its cipher from the appid, which
	 * toApplicationCommand restricts to the three TRP appids before calling here.
	 */
	private CommandApplication toTRPCommand(AppWrapper appWrapper) {
		TRPCommandApplication trpApp;
		switch (appWrapper.getOpcode()) {
		case Opcodes.TRP_REQUEST_KEK:
			trpApp = toTRPRequestKEKCommand(appWrapper);
			break;
		case Opcodes.TRP_REQUEST_LOCAL_DOMAIN:
			trpApp = toTRPRequestLocalDomainCommand(appWrapper);
			break;
		case Opcodes.TRP_REQUEST_RANDOM:
			trpApp = toTRPRequestRandomCommand(appWrapper);
			break;
		case Opcodes.TRP_REQUEST_REMOTE_DOMAIN:
			trpApp = toTRPRequestRemoteDomainCommand(appWrapper);
			break;
		case Opcodes.TRP_REQUEST_SECURITY_SCOPES:
			trpApp = toTRPRequestSecurityScopesCommand(appWrapper);
			break;
		case Opcodes.TRP_REQUEST_SECURITY_SCOPES_ALT:
			trpApp = toTRPRequestSecurityScopesCommandAlternate(appWrapper);
			break;
		case Opcodes.TRP_REQUEST_SESSION:
			trpApp = toTRPRequestSessionCommand(appWrapper);
			break;
		case Opcodes.TRP_RESOLVE_CREDENTIAL:
			trpApp = toTRPResolveCredentialCommand(appWrapper);
			break;
		case Opcodes.TRP_VALIDATE_CREDENTIAL:
			trpApp = toTRPValidateCredentialCommand(appWrapper);
			break;
		default:
			throw new UnsupportedOperationException("TRP opcode " + appWrapper.getOpcode() + " not implemented.");
		}
		return trpApp;
	}

	/**
	 * Handles eleven opcodes. Remote domain and resolve credential each have a discovered variant
	 * that reuses the same response class with an extra responding-domain argument. Reject and the
	 * two discovered variants have no command counterpart.
	 */
	private ResponseApplication toTRPResponse(AppWrapper appWrapper) {
		TRPResponseApplication trpApp;
		switch (appWrapper.getOpcode()) {
		case Opcodes.TRP_REQUEST_KEK:
			trpApp = toTRPRequestKEKResponse(appWrapper);
			break;
		case Opcodes.TRP_REQUEST_LOCAL_DOMAIN:
			trpApp = toTRPRequestLocalDomainResponse(appWrapper);
			break;
		case Opcodes.TRP_REQUEST_RANDOM:
			trpApp = toTRPRequestRandomResponse(appWrapper);
			break;
		case Opcodes.TRP_REQUEST_REMOTE_DOMAIN:
			trpApp = toTRPRequestRemoteDomainResponse(appWrapper);
			break;
		case Opcodes.TRP_REQUEST_DISCOVERED_REMOTE_DOMAIN:
			trpApp = toTRPRequestDiscoveredRemoteDomainResponse(appWrapper);
			break;
		case Opcodes.TRP_REQUEST_SECURITY_SCOPES:
			trpApp = toTRPRequestSecurityScopesResponse(appWrapper);
			break;
		case Opcodes.TRP_REQUEST_SESSION:
			trpApp = toTRPRequestSessionResponse(appWrapper);
			break;
		case Opcodes.TRP_RESOLVE_CREDENTIAL:
			trpApp = toTRPResolveCredentialResponse(appWrapper);
			break;
		case Opcodes.TRP_RESOLVE_DISCOVERED_CREDENTIAL:
			trpApp = toTRPResolveDiscoveredCredentialResponse(appWrapper);
			break;
		case Opcodes.TRP_VALIDATE_CREDENTIAL:
			trpApp = toTRPValidateCredentialResponseCommand(appWrapper);
			break;
		case Opcodes.TRP_REJECT:
			trpApp = toTRPReject(appWrapper);
			break;
		default:
			throw new UnsupportedOperationException("TRP opcode " + appWrapper.getOpcode() + " not implemented.");
		}
		return trpApp;
	}

	/**
	 * Reject keeps the error code and error data unchanged, plus the cipher implied by the TRP
	 * appid.
	 */
	private TRPReject toTRPReject(AppWrapper appWrapper) {
		TRPApplicationResponseFormatPDU commandFormat = appWrapper.asTRPResponse();
		RejectPDU response = (RejectPDU) commandFormat;
		return new TRPReject(getTRPCipher(appWrapper.getAppid()), response.getErrorCode(), response.getErrorData());
	}

	/**
	 * Builds a KEK request from the security domain plus two values from the initiator block: the
	 * initiator's key request and the group identifier. The cipher depends only on the appid, not
	 * on the PDU contents.
	 */
	private TRPRequestKEKCommand toTRPRequestKEKCommand(AppWrapper appWrapper) {
		TRPApplicationCommandFormatPDU commandFormat = appWrapper.asTRPCommand();
		RequestKEKCommandPDU command = (RequestKEKCommandPDU) commandFormat;
		DomainID domainID = DomainID.create(command.getDomain().getSecurityDomain());
		KeyRequest initiatorKeyRequest = KeyRequest.create(command.getInitiatorBlock().getInitiatorKeyRequest());
		AuthenticationID groupID = AuthenticationID.create(command.getInitiatorBlock().getGroupIdentifier()
				.getSecurityNodeIdentifier());
		CipherAlgorithm cipher = getTRPCipher(appWrapper.getAppid());

		return new TRPRequestKEKCommand(cipher, domainID, initiatorKeyRequest, groupID);
	}

	/**
	 * Unpacks the initialization block into separate values. THB, TMIN, TMAX and EPOCH are read as
	 * ints and narrowed by the casts in the return statement, which keep only the low 8 or 16
	 * bits. For example, a THB of 200 becomes byte -56, a TMIN of 300 becomes 44, and an epoch of
	 * 70000 becomes short 4464. Both validation lists are built against the initiator node's
	 * security scope, which is also returned on its own.
	 */
	private TRPRequestKEKResponse toTRPRequestKEKResponse(AppWrapper appWrapper) {
		TRPApplicationResponseFormatPDU commandFormat = appWrapper.asTRPResponse();
		RequestKEKResponsePDU response = (RequestKEKResponsePDU) commandFormat;
		KeyGrant keyGrant = KeyGrant.create(response.getInitiatorTicket());
		int THB = response.getInitializationBlock().getTHB();
		int TMIN = response.getInitializationBlock().getTMIN();
		int TMAX = response.getInitializationBlock().getTMAX();
		int EPOCH = response.getInitializationBlock().getEpoch();
		SourceID sid = SourceID.create(response.getInitializationBlock().getSID());
		SecurityScope initiatorNodeSecurityScope = SecurityScope.create(response.getInitializationBlock()
				.getInitiatorNodeSecurityScope());
		// The security mode is kept as its serialized bytes rather than as a decoded object.
		byte[] mode = response.getInitializationBlock().getSecurityMode().toBytes();
		int stateID = response.getInitializationBlock().getStateIdentifier().getValue();
		PermissionSet permissionRequest = PermissionSet.create(response.getInitializationBlock().getP());
		List<PermissionScope> groupValidation = PermissionScope.getSecurityScopeList(response.getInitializationBlock()
				.getInitiatorNodeSecurityScope(), response.getInitializationBlock().getGroupValidation());
		List<PermissionScope> initiatorValidation = PermissionScope.getSecurityScopeList(response
				.getInitializationBlock().getInitiatorNodeSecurityScope(), response.getInitializationBlock()
				.getInitiatorValidation());
		CipherAlgorithm cipher = getTRPCipher(appWrapper.getAppid());

		return new TRPRequestKEKResponse(cipher, keyGrant, (byte) THB, (byte) TMIN, (byte) TMAX, (short) EPOCH, sid,
				initiatorNodeSecurityScope, mode, stateID, permissionRequest, groupValidation, initiatorValidation);
	}

	/**
	 * Reads four kinds of value. First, the local and remote security domains. Second, the
	 * initiator's remote key request, unwrapped through three nested accessors. Third, the
	 * initiator's remote key grant. Fourth, the remote node identifier from the response block.
	 */
	private TRPRequestLocalDomainCommand toTRPRequestLocalDomainCommand(AppWrapper appWrapper) {
		TRPApplicationCommandFormatPDU commandFormat = appWrapper.asTRPCommand();
		RequestLocalDomainCommandPDU command = (RequestLocalDomainCommandPDU) commandFormat;
		DomainID domainID = DomainID.create(command.getDomain().getSecurityDomain());
		DomainID remoteDomainID = DomainID.create(command.getRemoteDomain().getSecurityDomain());
		KeyRequest initiatorRemoteKeyRequest = KeyRequest.create(command.getInitiatorRemoteKeyRequest()
				.getInitiatorRemoteKeyRequest().getInitiatorRemoteKeyRequest());
		KeyGrant initiatorRemoteKeyGrant = KeyGrant.create(command.getInitiatorRemoteKeyGrant());
		AuthenticationID remoteNodeID = AuthenticationID.create(command.getInitiatorRemoteResponseBlock()
				.getRemoteNodeIdentifier().getSecurityNodeIdentifier());
		CipherAlgorithm cipher = getTRPCipher(appWrapper.getAppid());

		return new TRPRequestLocalDomainCommand(cipher, domainID, remoteDomainID, initiatorRemoteKeyRequest,
				initiatorRemoteKeyGrant, remoteNodeID);
	}

	/**
	 * Keeps the local key grant and the remote domain identifier, an int unwrapped from the
	 * local-domain response block.
	 */
	private TRPRequestLocalDomainResponse toTRPRequestLocalDomainResponse(AppWrapper appWrapper) {
		TRPApplicationResponseFormatPDU commandFormat = appWrapper.asTRPResponse();
		RequestLocalDomainResponsePDU response = (RequestLocalDomainResponsePDU) commandFormat;
		KeyGrant keyGrant = KeyGrant.create(response.getInitiatorLocalKeyGrant());
		int rdid = response.getLocalDomainResponseBlock().getRemoteDomainIdentifier().getValue();
		CipherAlgorithm cipher = getTRPCipher(appWrapper.getAppid());

		return new TRPRequestLocalDomainResponse(cipher, keyGrant, rdid);
	}

	/**
	 * Builds the key request from the request block's initiator block; only the domain and that
	 * request are kept.
	 */
	private TRPRequestRandomCommand toTRPRequestRandomCommand(AppWrapper appWrapper) {
		TRPApplicationCommandFormatPDU commandFormat = appWrapper.asTRPCommand();
		RequestRandomCommandPDU command = (RequestRandomCommandPDU) commandFormat;
		DomainID domainID = DomainID.create(command.getDomain().getSecurityDomain());
		KeyRequest keyRequest = KeyRequest.create(command.getRequestBlock().getInitiatorBlock());

		CipherAlgorithm cipher = getTRPCipher(appWrapper.getAppid());

		return new TRPRequestRandomCommand(cipher, domainID, keyRequest);
	}

	/**
	 * Only the initiator key grant and the cipher are kept.
	 */
	private TRPRequestRandomResponse toTRPRequestRandomResponse(AppWrapper appWrapper) {
		TRPApplicationResponseFormatPDU commandFormat = appWrapper.asTRPResponse();
		RequestRandomResponsePDU response = (RequestRandomResponsePDU) commandFormat;
		KeyGrant keyGrant = KeyGrant.create(response.getInitiatorKeyGrant());
		CipherAlgorithm cipher = getTRPCipher(appWrapper.getAppid());

		return new TRPRequestRandomResponse(cipher, keyGrant);
	}

	/**
	 * Unlike the local-domain command, the remote key request is unwrapped through one accessor
	 * level, and no key grant or node id is read.
	 */
	private TRPRequestRemoteDomainCommand toTRPRequestRemoteDomainCommand(AppWrapper appWrapper) {
		TRPApplicationCommandFormatPDU commandFormat = appWrapper.asTRPCommand();
		RequestRemoteDomainCommandPDU command = (RequestRemoteDomainCommandPDU) commandFormat;
		DomainID domainID = DomainID.create(command.getDomain().getSecurityDomain());
		DomainID localDomainID = DomainID.create(command.getLocalDomain().getSecurityDomain());
		KeyRequest initiatorRemoteKeyRequest = KeyRequest.create(command.getInitiatorRemoteKeyRequest()
				.getInitiatorRemoteKeyRequest());
		CipherAlgorithm cipher = getTRPCipher(appWrapper.getAppid());

		return new TRPRequestRemoteDomainCommand(cipher, domainID, localDomainID, initiatorRemoteKeyRequest);
	}

	/**
	 * Keeps the remote key grant and the remote node identifier from the response block.
	 */
	private TRPRequestRemoteDomainResponse toTRPRequestRemoteDomainResponse(AppWrapper appWrapper) {
		TRPApplicationResponseFormatPDU commandFormat = appWrapper.asTRPResponse();
		RequestRemoteDomainResponsePDU response = (RequestRemoteDomainResponsePDU) commandFormat;
		KeyGrant keyGrant = KeyGrant.create(response.getInitiatorRemoteKeyGrant());
		AuthenticationID remoteNodeID = AuthenticationID.create(response.getRemoteDomainResponseBlock()
				.getRemoteNodeIdentifier().getSecurityNodeIdentifier());
		CipherAlgorithm cipher = getTRPCipher(appWrapper.getAppid());

		return new TRPRequestRemoteDomainResponse(cipher, keyGrant, remoteNodeID);
	}

	/**
	 * The discovered form of the remote-domain response has the same fields plus the responding
	 * domain. It returns TRPRequestRemoteDomainResponse through its four-argument constructor, so
	 * both opcodes produce one type.
	 */
	private TRPRequestRemoteDomainResponse toTRPRequestDiscoveredRemoteDomainResponse(AppWrapper appWrapper) {
		TRPApplicationResponseFormatPDU commandFormat = appWrapper.asTRPResponse();
		RequestDiscoveredRemoteDomainResponsePDU response = (RequestDiscoveredRemoteDomainResponsePDU) commandFormat;
		DomainID respondingDomain = DomainID.create(response.getRespondingDomain().getSecurityDomain());
		KeyGrant keyGrant = KeyGrant.create(response.getInitiatorRemoteKeyGrant());
		AuthenticationID remoteNodeID = AuthenticationID.create(response.getRemoteDomainResponseBlock()
				.getRemoteNodeIdentifier().getSecurityNodeIdentifier());
		CipherAlgorithm cipher = getTRPCipher(appWrapper.getAppid());

		return new TRPRequestRemoteDomainResponse(cipher, keyGrant, remoteNodeID, respondingDomain);
	}

	/**
	 * Reads the domain, the initiator key request, the node identifier and the desired duration
	 * from the initiator block; the duration passes on as an int without conversion.
	 */
	private TRPRequestSecurityScopesCommand toTRPRequestSecurityScopesCommand(AppWrapper appWrapper) {
		TRPApplicationCommandFormatPDU commandFormat = appWrapper.asTRPCommand();
		RequestSecurityScopesCommandPDU command = (RequestSecurityScopesCommandPDU) commandFormat;
		DomainID domainID = DomainID.create(command.getDomain().getSecurityDomain());
		KeyRequest initiator = KeyRequest.create(command.getInitiatorBlock().getInitiatorBlock());
		AuthenticationID nodeID = AuthenticationID.create(command.getInitiatorBlock().getNode()
				.getSecurityNodeIdentifier());
		int desiredDuration = command.getInitiatorBlock().getDesiredDuration();

		CipherAlgorithm cipher = getTRPCipher(appWrapper.getAppid());

		return new TRPRequestSecurityScopesCommand(cipher, domainID, initiator, nodeID, desiredDuration);
	}

	/**
	 * The alternate form passes its whole initiator block through unconverted; only the domain
	 * becomes a DomainID.
	 */
	private TRPRequestSecurityScopesCommandAlternate toTRPRequestSecurityScopesCommandAlternate(AppWrapper appWrapper) {
		TRPApplicationCommandFormatPDU commandFormat = appWrapper.asTRPCommand();
		RequestSecurityScopesCommandAlternatePDU command = (RequestSecurityScopesCommandAlternatePDU) commandFormat;
		DomainID domainID = DomainID.create(command.getDomain().getSecurityDomain());

		CipherAlgorithm cipher = getTRPCipher(appWrapper.getAppid());

		return new TRPRequestSecurityScopesCommandAlternate(cipher, domainID, command.getInitiatorBlock());
	}

	/**
	 * Keeps the initiator key grant; the response block passes through as the PDU object.
	 */
	private TRPRequestSecurityScopesResponse toTRPRequestSecurityScopesResponse(AppWrapper appWrapper) {
		TRPApplicationResponseFormatPDU commandFormat = appWrapper.asTRPResponse();
		RequestSecurityScopesResponsePDU response = (RequestSecurityScopesResponsePDU) commandFormat;
		KeyGrant initiatorKeyGrant = KeyGrant.create(response.getInitiatorKeyGrant());

		CipherAlgorithm cipher = getTRPCipher(appWrapper.getAppid());

		return new TRPRequestSecurityScopesResponse(cipher, initiatorKeyGrant, response.getResponseBlock());
	}

	/**
	 * Both the initiator and responder blocks pass through unconverted; only the domain is turned
	 * into a DomainID.
	 */
	private TRPRequestSessionCommand toTRPRequestSessionCommand(AppWrapper appWrapper) {
		TRPApplicationCommandFormatPDU commandFormat = appWrapper.asTRPCommand();
		RequestSessionCommandPDU command = (RequestSessionCommandPDU) commandFormat;
		DomainID domainID = DomainID.create(command.getDomain().getSecurityDomain());

		CipherAlgorithm cipher = getTRPCipher(appWrapper.getAppid());

		return new TRPRequestSessionCommand(cipher, domainID, command.getInitiatorBlock(), command.getResponderBlock());
	}

	/**
	 * Carries key grants for the responder and the initiator, passed in that order, plus the raw
	 * authentication response block.
	 */
	private TRPRequestSessionResponse toTRPRequestSessionResponse(AppWrapper appWrapper) {
		TRPApplicationResponseFormatPDU commandFormat = appWrapper.asTRPResponse();
		RequestSessionResponsePDU response = (RequestSessionResponsePDU) commandFormat;
		KeyGrant responderKeyGrant = KeyGrant.create(response.getResponderKeyGrant());
		KeyGrant initiatorKeyGrant = KeyGrant.create(response.getInitiatorKeyGrant());

		CipherAlgorithm cipher = getTRPCipher(appWrapper.getAppid());

		return new TRPRequestSessionResponse(cipher, responderKeyGrant, initiatorKeyGrant,
				response.getAuthenticationResponseBlock());
	}

	/**
	 * The credential request passes through as read; only the domain is converted.
	 */
	private TRPResolveCredentialCommand toTRPResolveCredentialCommand(AppWrapper appWrapper) {
		TRPApplicationCommandFormatPDU commandFormat = appWrapper.asTRPCommand();
		ResolveCredentialCommandPDU command = (ResolveCredentialCommandPDU) commandFormat;
		DomainID domainID = DomainID.create(command.getDomain().getSecurityDomain());

		CipherAlgorithm cipher = getTRPCipher(appWrapper.getAppid());

		return new TRPResolveCredentialCommand(cipher, domainID, command.getRequest());
	}

	/**
	 * Keeps only the raw response and the cipher.
	 */
	private TRPResolveCredentialResponse toTRPResolveCredentialResponse(AppWrapper appWrapper) {
		TRPApplicationResponseFormatPDU commandFormat = appWrapper.asTRPResponse();
		ResolveCredentialResponsePDU response = (ResolveCredentialResponsePDU) commandFormat;

		CipherAlgorithm cipher = getTRPCipher(appWrapper.getAppid());

		return new TRPResolveCredentialResponse(cipher, response.getResponse());
	}

	/**
	 * The discovered form adds the responding domain and reuses TRPResolveCredentialResponse
	 * through its three-argument constructor.
	 */
	private TRPResolveCredentialResponse toTRPResolveDiscoveredCredentialResponse(AppWrapper appWrapper) {
		TRPApplicationResponseFormatPDU commandFormat = appWrapper.asTRPResponse();
		ResolveDiscoveredCredentialResponsePDU response = (ResolveDiscoveredCredentialResponsePDU) commandFormat;
		DomainID domainID = DomainID.create(response.getRespondingDomain().getSecurityDomain());

		CipherAlgorithm cipher = getTRPCipher(appWrapper.getAppid());

		return new TRPResolveCredentialResponse(cipher, response.getResponse(), domainID);
	}

	/**
	 * Keeps the credential type as a short, the node identifier from the identity block, and the
	 * validA bytes as the PDU returns them.
	 */
	private TRPValidateCredentialCommand toTRPValidateCredentialCommand(AppWrapper appWrapper) {
		TRPApplicationCommandFormatPDU commandFormat = appWrapper.asTRPCommand();
		ValidateCredentialCommandPDU command = (ValidateCredentialCommandPDU) commandFormat;
		DomainID domainID = DomainID.create(command.getDomain().getSecurityDomain());
		short credentialType = command.getIdentity().getCredentialType().getValue();
		AuthenticationID nodeID = AuthenticationID.create(command.getIdentity().getSecurityNodeIdentifier()
				.getSecurityNodeIdentifier());
		byte[] validA = command.getValidA();

		CipherAlgorithm cipher = getTRPCipher(appWrapper.getAppid());

		return new TRPValidateCredentialCommand(cipher, domainID, credentialType, nodeID, validA);
	}

	/**
	 * Keeps only the validB bytes and the cipher.
	 */
	private TRPValidateCredentialResponse toTRPValidateCredentialResponseCommand(AppWrapper appWrapper) {
		TRPApplicationResponseFormatPDU commandFormat = appWrapper.asTRPResponse();
		ValidateCredentialResponsePDU response = (ValidateCredentialResponsePDU) commandFormat;
		byte[] validB = response.getValidB();

		CipherAlgorithm cipher = getTRPCipher(appWrapper.getAppid());

		return new TRPValidateCredentialResponse(cipher, validB);
	}

	/**
	 * As in OAP, a no-op payload is recognized by PDU class before the opcode switch, and TEPNoOp
	 * still carries the cipher from the appid. Request and confirm share one opcode and are split
	 * in toTEPRequestConfirm.
	 */
	private CommandApplication toTEPCommand(AppWrapper appWrapper) {
		CommandApplication tepApp;
		if (appWrapper.getPDU() instanceof NoOpPDU) {
			tepApp = new TEPNoOp(getTEPCipher(appWrapper.getAppid()));
		} else {
			switch (appWrapper.getOpcode()) {
			case Opcodes.TEP_REQUEST_CONFIRM: // Request / Confirm
				tepApp = toTEPRequestConfirm(appWrapper);
				break;
			case Opcodes.TEP_END_SESSION: // End session
				tepApp = toTEPEndSession(appWrapper);
				break;
			case Opcodes.TEP_SESSION_ENDING: // Session ending
				tepApp = toTEPSessionEnding(appWrapper);
				break;
			default:
				throw new UnsupportedOperationException("TEP opcode " + appWrapper.getOpcode() + " not implemented.");
			}
		}
		return tepApp;
	}

	/**
	 * Accept, accept-augment and confirm-ack share one opcode and are split by PDU class in
	 * toTEPAcceptConfirmAck; reject is the only other TEP response.
	 */
	private ResponseApplication toTEPResponse(AppWrapper appWrapper) {
		ResponseApplication tepApp;
		switch (appWrapper.getOpcode()) {
		case Opcodes.TEP_ACCEPT_CONFIRM_ACK: // Accept / Confirm ACK
			tepApp = toTEPAcceptConfirmAck(appWrapper);
			break;
		case Opcodes.TEP_REJECT: // Reject
			tepApp = toTEPReject(appWrapper);
			break;
		default:
			throw new UnsupportedOperationException("TEP opcode " + appWrapper.getOpcode() + " not implemented.");
		}
		return tepApp;
	}

	/**
	 * One opcode yields three commands, decided in a fixed order. A present ticket confirmation
	 * makes it a confirm, regardless of the apply-to-session flag. Otherwise the flag chooses
	 * between a session request and an augment request. For a session request the domain is
	 * optional and becomes null when absent; an augment request never reads the domain.
	 */
	private CommandApplication toTEPRequestConfirm(AppWrapper appWrapper) {
		TEPCommandResponseFormatPDU commandFormat = appWrapper.asTEP();
		RequestConfirmPDU request = (RequestConfirmPDU) commandFormat;

		TEPCommandApplication tepApp;
		if (request.getTicketConfirmation() != null) { // Confirm
			tepApp = new TEPConfirm(getTEPCipher(appWrapper.getAppid()), request.getTicketConfirmation());
		} else if (request.isApplyToSession()) { // Request Session
			DomainID id = request.getDomain() == null ? null : DomainID.create(request.getDomain().getSecurityDomain());
			tepApp = new TEPRequestSession(getTEPCipher(appWrapper.getAppid()), id, request.getInitiatorBlock());
		} else { // Request Augment
			tepApp = new TEPRequestAugment(getTEPCipher(appWrapper.getAppid()), request.getInitiatorBlock());
		}

		return tepApp;
	}

	/**
	 * Splits by PDU class, testing confirm-ack first. Accept session and accept augment read the
	 * same initiator ticket, confirmation bytes, responder block and authenticator initialization.
	 * Only accept session also passes the responder initialization. Any other class under this
	 * opcode throws IllegalStateException with no message.
	 */
	private ResponseApplication toTEPAcceptConfirmAck(AppWrapper appWrapper) {
		TEPCommandResponseFormatPDU commandFormat = appWrapper.asTEP();

		TEPResponseApplication tepApp;
		if (commandFormat instanceof ConfirmACKPDU) { // Confirm ACK
			tepApp = new TEPConfirmAck(getTEPCipher(appWrapper.getAppid()));
		} else if (commandFormat instanceof AcceptPDU) { // Accept Session
			AcceptPDU request = (AcceptPDU) commandFormat;
			KeyGrant initiatorTicket = KeyGrant.create(request.getInitiatorTicket());
			byte[] ticketConfirmation = request.getTicketConfirmation();
			tepApp = new TEPAcceptSession(getTEPCipher(appWrapper.getAppid()), initiatorTicket, ticketConfirmation,
					request.getResponderBlock(), request.getAuthenticatorInitialization(),
					request.getResponderInitialization());
		} else if (commandFormat instanceof AcceptAugmentPDU) { // Accept Augment
			AcceptAugmentPDU request = (AcceptAugmentPDU) commandFormat;
			KeyGrant initiatorTicket = KeyGrant.create(request.getInitiatorTicket());
			byte[] ticketConfirmation = request.getTicketConfirmation();
			tepApp = new TEPAcceptAugment(getTEPCipher(appWrapper.getAppid()), initiatorTicket, ticketConfirmation,
					request.getResponderBlock(), request.getAuthenticatorInitialization());
		} else {
			throw new IllegalStateException();
		}

		return tepApp;
	}

	private TEPReject toTEPReject(AppWrapper appWrapper) {
		TEPCommandResponseFormatPDU commandFormat = appWrapper.asTEP();
		// Names the TEP RejectPDU in full because the imported RejectPDU belongs to TRP. The error
		// code and data pass through as read.
		com.valvotia.dof.protocol.tep.RejectPDU reject = (com.valvotia.dof.protocol.tep.RejectPDU) commandFormat;
		return new TEPReject(getTEPCipher(appWrapper.getAppid()), reject.getErrorCode(), reject.getErrorData());
	}

	/**
	 * End session and session ending carry nothing beyond the cipher, and neither reads the PDU.
	 */
	private CommandApplication toTEPEndSession(AppWrapper appWrapper) {
		return new TEPEndSession(getTEPCipher(appWrapper.getAppid()));
	}

	private CommandApplication toTEPSessionEnding(AppWrapper appWrapper) {
		return new TEPSessionEnding(getTEPCipher(appWrapper.getAppid()));
	}

	/**
	 * Copies each compressed value, in order, into a new ArrayList. An empty input gives an empty
	 * list, and a null input throws NullPointerException from the loop. Values are stored as
	 * Short, so an unsigned 16-bit value above 32767 reads back negative: 65535 appears as -1, and
	 * Short.toUnsignedInt recovers 65535.
	 */
	private List<Short> compressedListToShortList(List<CompressedUnsigned16BitPDU> input) {
		List<Short> returnList = new ArrayList<>();
		for (CompressedUnsigned16BitPDU element : input) {
			returnList.add(element.getValue());
		}

		return returnList;
	}

	/**
	 * Maps plain TRPv1 to AES, the SMS4 appid to SMS4 and the Twofish appid to TWOFISH. The
	 * default branch is not reached through toApplicationCommand or toApplicationResponse, because
	 * they route only these three appids to TRP converters.
	 */
	private static CipherAlgorithm getTRPCipher(int appid) {
		switch (appid) {
		case Appids.TRPv1:
			return CipherAlgorithm.AES;
		case Appids.TRPv1_SMS4_SHA:
			return CipherAlgorithm.SMS4;
		case Appids.TRPv1_TWOFISH_SHA:
			return CipherAlgorithm.TWOFISH;
		default:
			throw new IllegalStateException("Invalid appid: " + appid);
		}
	}

	/**
	 * Applies the same mapping to the three TEP appids. Being public and static, it lets other
	 * code derive a TEP cipher from an appid without an instance. An unlisted appid throws
	 * IllegalStateException naming it.
	 */
	public static CipherAlgorithm getTEPCipher(int appid) {
		switch (appid) {
		case Appids.TEPv1:
			return CipherAlgorithm.AES;
		case Appids.TEPv1_SMS4_SHA:
			return CipherAlgorithm.SMS4;
		case Appids.TEPv1_TWOFISH_SHA:
			return CipherAlgorithm.TWOFISH;
		default:
			throw new IllegalStateException("Invalid appid: " + appid);
		}
	}

	/**
	 * Represents sources of implicit DOF Information.
	 *
	 * This is useful when deserializing partial packets, where the DOF header is
	 * insufficient to determine the source id, operation id, interface definition,
	 * etc of the packet.
	 *
	 * DOF provides two ways for a packet header to be compressed:
	 * <ul>
	 * <li>Implicit values referenced by a set boolean</li>
	 * <li>Referencing a binding via an alias</li>
	 * </ul>
	 *
	 * The logic for retrieving implict values is left to the user of this library.
	 */
	public interface ImplicitSourceData {

		/**
		 * Returns the source id by which this node is currently identified.
		 */
		SourceID getSourceID();

		/**
		 * Returns the security scope by which this node is currently identified.
		 */
		SecurityScope getScope();

		/**
		 * Returns a binding for the current node based on the supplied alias.
		 */
		Binding getMyBinding(int alias);

		/**
		 * Returns an alias for the supplied binding based on information about the
		 * current node.
		 */
		int getMyAlias(Binding binding);

		/**
		 * Returns a binding for the remote node based on the supplied alias.
		 */
		Binding getHisBinding(int alias);

		/**
		 * Returns an alias for the supplied binding based on information about the
		 * remote node.
		 */
		int getHisAlias(Binding binding);

	}

}
