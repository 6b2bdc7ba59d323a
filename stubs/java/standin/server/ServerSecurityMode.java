// Stand-in for the DOF server, which cannot be had here: the server side of CCM sealing, the mirror of the
// client's CCMSecurityMode (the client seals as node 0 and unseals as node 1, so this seals as 1 and unseals as 0).
package standin.server;

import com.valvotia.dof.protocol.PDUContext;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.TransportType;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.ccm.CCMFlagsFormatPDU;
import com.valvotia.dof.protocol.ccm.CCMModeNonceFormatPDU;
import com.valvotia.dof.protocol.dnp.DNPv1HeaderPDU;
import com.valvotia.dof.protocol.dpp.GeneralDPPHeaderPDU;
import com.valvotia.dof.protocol.dps.DOFProtocolStackPDU;
import com.valvotia.dof.protocol.dps.EncryptedDOFProtocolStackPDU;
import com.valvotia.dof.core.security.cipher.CCMCipher;
import com.valvotia.iot.client.internal.CCMSecurityMode;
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
		GeneralDPPHeaderPDU header = CCMSecurityMode.putFlags(pdu.getDPPHeader(), new CCMFlagsFormatPDU(true, PERIOD, null, null, null, null, null));
		byte[] nonce = new CCMModeNonceFormatPDU(1, 0, sent.incrementAndGet()).toBytes();
		byte[] sealed = cipher.generateEncrypt(nonce, header.toBytes(), pdu.getAPP().toBytes());
		return new EncryptedDOFProtocolStackPDU(new DNPv1HeaderPDU(header.toBytes().length + sealed.length, null, null), header, sealed);
	}

	@Override
	public DOFProtocolStackPDU unseal(EncryptedDOFProtocolStackPDU pdu) throws Exception {
		CCMFlagsFormatPDU flags = CCMSecurityMode.getFlags(pdu.getDPPHeader());
		int datagram = flags.getDatagramNumber() != null ? flags.getDatagramNumber().getValue() : received.get() + 1;
		received.set(datagram);
		byte[] nonce = new CCMModeNonceFormatPDU(0, 0, datagram).toBytes();
		byte[] plain = cipher.decryptVerify(nonce, pdu.getDPPHeader().toBytes(), pdu.getEncryptedData());
		byte[] bytes = new PacketWriter(plain.length + 1024).putPDU(pdu.getDNPHeader()).putPDU(pdu.getDPPHeader()).putBytes(plain).getBytes();
		return new PacketReader(bytes).nextPDU(DOFProtocolStackPDU.class, new PDUContext().withTransportType(TransportType.LOSSLESS)
				.withSecurityModeAppid(Appids.CCMv1).withSecure(true));
	}
}
