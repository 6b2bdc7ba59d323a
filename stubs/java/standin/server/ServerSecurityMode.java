// Stand-in for the DOF server, which cannot be had here: the server side of CCM sealing, the mirror of the
// client's CCMSecurityMode (the client seals as node 0 and unseals as node 1, so this seals as 1 and unseals as 0).
package standin.server;

import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.TransportType;
import com.valvotia.dof.protocol.ccm.CCMFlagsFormatPDU;
import com.valvotia.dof.protocol.ccm.CCMModeNonceFormatPDU;
import com.valvotia.dof.protocol.dnp.DNPv1HeaderPDU;
import com.valvotia.dof.protocol.dpp.DPPv2CommandHeaderPDU;
import com.valvotia.dof.protocol.dpp.DPPv2ResponseHeaderPDU;
import com.valvotia.dof.protocol.dpp.DPPv2SecurityHeaderPDU;
import com.valvotia.dof.protocol.dpp.GeneralDPPHeaderPDU;
import com.valvotia.dof.protocol.dps.DOFProtocolStackPDU;
import com.valvotia.dof.protocol.dps.EncryptedDOFProtocolStackPDU;
import com.valvotia.dof.core.security.cipher.CCMCipher;
import com.valvotia.iot.client.internal.SecurityMode;

import java.util.concurrent.atomic.AtomicInteger;

class ServerSecurityMode implements SecurityMode {
	// The client's first session key is period 0; the stand-in never rekeys.
	private static final byte PERIOD = 0;

	private final CCMCipher cipher;
	private final AtomicInteger sent = new AtomicInteger();
	private final AtomicInteger received = new AtomicInteger();

	ServerSecurityMode(CCMCipher cipher) {
		this.cipher = cipher;
	}

	@Override
	public byte getSendPeriod() {
		return PERIOD;
	}

	@Override
	public byte getReceivePeriod() {
		return PERIOD;
	}

	@Override
	public byte sendStateFinalized() {
		return PERIOD;
	}

	@Override
	public byte receiveStateFinalized() {
		return PERIOD;
	}

	@Override
	public byte setNextSessionKey(byte[] key) {
		throw new UnsupportedOperationException("The stand-in server does not rekey");
	}

	@Override
	public EncryptedDOFProtocolStackPDU seal(DOFProtocolStackPDU pdu) {
		GeneralDPPHeaderPDU header = withFlags(pdu.getDPPHeader(), new CCMFlagsFormatPDU(true, PERIOD, null, null, null, null, null));
		byte[] nonce = new CCMModeNonceFormatPDU(1, 0, sent.incrementAndGet()).toBytes();
		byte[] sealed = cipher.generateEncrypt(nonce, header.toBytes(), pdu.getAPP().toBytes());
		return new EncryptedDOFProtocolStackPDU(new DNPv1HeaderPDU(header.toBytes().length + sealed.length, null, null), header, sealed);
	}

	@Override
	public DOFProtocolStackPDU unseal(EncryptedDOFProtocolStackPDU pdu) throws Exception {
		CCMFlagsFormatPDU flags = (CCMFlagsFormatPDU) securityHeader(pdu.getDPPHeader()).getSecurityModeOfOperationHeaderFields();
		int datagram = flags.getDatagramNumber() != null ? flags.getDatagramNumber().getValue() : received.get() + 1;
		received.set(datagram);
		byte[] nonce = new CCMModeNonceFormatPDU(0, 0, datagram).toBytes();
		byte[] plain = cipher.decryptVerify(nonce, pdu.getDPPHeader().toBytes(), pdu.getEncryptedData());
		byte[] bytes = new PacketWriter(plain.length + 1024).putPDU(pdu.getDNPHeader()).putPDU(pdu.getDPPHeader()).putBytes(plain).getBytes();
		return new PacketReader(bytes).nextPDU(DOFProtocolStackPDU.class, new PDUContext().withTransportType(TransportType.LOSSLESS)
				.withSecurityModeAppid(24577).withSecure(true));
	}

	private static DPPv2SecurityHeaderPDU securityHeader(GeneralDPPHeaderPDU header) {
		return header instanceof DPPv2CommandHeaderPDU ? ((DPPv2CommandHeaderPDU) header).getSecurityHeader()
				: ((DPPv2ResponseHeaderPDU) header).getSecurityHeader();
	}

	private static GeneralDPPHeaderPDU withFlags(GeneralDPPHeaderPDU header, CCMFlagsFormatPDU flags) {
		DPPv2SecurityHeaderPDU s = securityHeader(header);
		DPPv2SecurityHeaderPDU flagged = new DPPv2SecurityHeaderPDU(s.isASAssigned(), s.getSecurityStateIdentifier(), s.getRemoteDomainIdentifier(),
				s.getRemoteOperationSecurityScope(), s.getOperationSecurityScope(), flags);
		if (header instanceof DPPv2CommandHeaderPDU) {
			DPPv2CommandHeaderPDU c = (DPPv2CommandHeaderPDU) header;
			return new DPPv2CommandHeaderPDU(c.getSid(), c.isImplicitSid(), c.getOpcnt(), c.getSequence(), c.getRetry(), c.getDuration(), flagged, c.isCompleteOnFinal());
		}
		DPPv2ResponseHeaderPDU r = (DPPv2ResponseHeaderPDU) header;
		return new DPPv2ResponseHeaderPDU(r.isIntermediate(), r.getSid(), r.isImplicitSid(), r.getOpcnt(), flagged);
	}
}
