/*
 * Writes three CCM mode-of-operation attributes to bytes and reads each back through the general
 * SecurityModeOfOperationNegotiationPDU parser, which must return the CCM subclass. The cases are
 * the default for CCMv1 and two explicit modes with other appids, strength lists, encryption
 * requirements and TMAX and TMIN values. Each of those fields is compared with the original.
 */
package com.valvotia.dof.protocol.ccm;

import static org.junit.Assert.assertEquals;

import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.ccm.CCMModeOfOperationAttributePDU.EncryptionRequirement;
import com.valvotia.dof.protocol.security.SecurityModeOfOperationNegotiationPDU;

import java.util.Arrays;

import org.junit.Test;

public class CCMModeOfOperationAttributeBytesTest {

	@Test
	public void ccmModesComeBackFromTheirBytesAsNegotiatedModes() {
		for (CCMModeOfOperationAttributePDU mode : Arrays.asList(
				CCMModeOfOperationAttributePDU.getDefault(Appids.CCMv1),
				new CCMModeOfOperationAttributePDU(Appids.CCMv1_SMS4_SHA, Arrays.asList((byte) 1, (byte) 2), EncryptionRequirement.AUTHENTICATE_ONLY, 16, 6),
				new CCMModeOfOperationAttributePDU(Appids.CCMv1_TWOFISH_SHA, Arrays.asList((byte) 2), EncryptionRequirement.ENCRYPTION_ALLOWED, 8, 2))) {
			// The cast works only if fromBytes picked the CCM attribute class from the bytes.
			CCMModeOfOperationAttributePDU back = (CCMModeOfOperationAttributePDU) SecurityModeOfOperationNegotiationPDU.fromBytes(mode.toBytes());
			assertEquals(mode.getAppid(), back.getAppid());
			assertEquals(mode.getStrengthIDList(), back.getStrengthIDList());
			assertEquals(mode.getEncryptionRequirement(), back.getEncryptionRequirement());
			assertEquals(mode.getTMAX(), back.getTMAX());
			assertEquals(mode.getTMIN(), back.getTMIN());
		}
	}
}
