/*
 * Declares what a security mode supplies: send and receive period bytes, state finalization,
 * installing the next session key, and sealing or unsealing protocol stack PDUs.
 */
package com.valvotia.iot.client.internal;

import com.valvotia.dof.protocol.dps.DOFProtocolStackPDU;
import com.valvotia.dof.protocol.dps.EncryptedDOFProtocolStackPDU;

public interface SecurityMode {

	byte getSendPeriod();

	byte getReceivePeriod();

	byte sendStateFinalized();

	byte receiveStateFinalized();

	byte setNextSessionKey(byte[] key);

	EncryptedDOFProtocolStackPDU seal(DOFProtocolStackPDU pdu) throws Exception;

	DOFProtocolStackPDU unseal(EncryptedDOFProtocolStackPDU pdu) throws Exception;

}
