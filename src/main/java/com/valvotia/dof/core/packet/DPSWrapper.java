/*
 * Validates a full DOF protocol stack PDU on construction and exposes its DNP, DPP and application
 * parts. The constructor rejects anything but DNPv1 with DPPv2. It then builds an AppWrapper whose
 * command flag comes from the DPP header type, and APPID, opcode and the getAppAs* accessors
 * delegate to that wrapper. Header accessors check command versus response before casting, and
 * isSecure, isImplicitSid and getSecurityModePeriod pick the command or response header
 * accordingly.
 */
package com.valvotia.dof.core.packet;

import com.valvotia.dof.protocol.ccm.CCMFlagsFormatPDU;
import com.valvotia.dof.protocol.dnp.DNPv1HeaderPDU;
import com.valvotia.dof.protocol.dpp.DPPv2CommandHeaderPDU;
import com.valvotia.dof.protocol.dpp.DPPv2CommandResponseFormatPDU;
import com.valvotia.dof.protocol.dpp.DPPv2ResponseHeaderPDU;
import com.valvotia.dof.protocol.dpp.DPPv2SecurityHeaderPDU;
import com.valvotia.dof.protocol.dpp.SecurityModeOfOperationHeaderFieldsPDU;
import com.valvotia.dof.protocol.dps.DOFProtocolStackPDU;
import com.valvotia.dof.protocol.dsp.DSPCommandResponseFormatPDU;
import com.valvotia.dof.protocol.oap.OAPCommandResponseFormatPDU;

/**
 * A wrapper around {@link DOFProtocolStackPDU DOF PDUs}
 * providing a simplified interface for commonly used DOF
 * operations and properties.
 */
public class DPSWrapper {
	
	private final DOFProtocolStackPDU pdu;
	private final AppWrapper appWrapper;
	
	public DPSWrapper(DOFProtocolStackPDU pdu) {
		if (pdu.getDNPHeader().getVersion() != 1)
			throw new IllegalArgumentException("Only DNPv1 supported");
		if (pdu.getDPPHeader().getVersion() != 2)
			throw new IllegalArgumentException("Only DPPv2 supported");
		this.pdu = pdu;
		// The command flag is fixed here, so any DPP header that is not the command header type
		// makes the AppWrapper treat the payload as a response.
		this.appWrapper = new AppWrapper(pdu.getAPP(), pdu.getDPPHeader() instanceof DPPv2CommandHeaderPDU);
	}
	
	public DOFProtocolStackPDU getStackPDU() {
		return pdu;
	}
	
	public AppWrapper getAppWrapper() {
		return appWrapper;
	}

	public boolean isCommand() {
		return pdu.getDPPHeader() instanceof DPPv2CommandHeaderPDU;
	}
	public boolean isResponse() {
		return pdu.getDPPHeader() instanceof DPPv2ResponseHeaderPDU;
	}
	
	/**
	 * A DPP header that is neither the command nor the response type falls through to
	 * getDPPResponseHeader and throws IllegalStateException.
	 */
	public boolean isSecure() {
		return isCommand() ?
				getDPPCommandHeader().getSecurityHeader() != null
				: getDPPResponseHeader().getSecurityHeader() != null;
	}
	
	public DNPv1HeaderPDU getDNPHeader() {
		// This cast relies on the version-1 check in the constructor.
		return (DNPv1HeaderPDU)pdu.getDNPHeader();
	}
	
	public DPPv2CommandHeaderPDU getDPPCommandHeader() {
		if (!isCommand())
			throw new IllegalStateException("Packet is not a command.");
		return (DPPv2CommandHeaderPDU)pdu.getDPPHeader();
	}
	
	public DPPv2ResponseHeaderPDU getDPPResponseHeader() {
		if (!isResponse())
			throw new IllegalStateException("Packet is not a response.");
		return (DPPv2ResponseHeaderPDU)pdu.getDPPHeader();
	}

	/**
	 * Reads the implicit-SID flag from whichever DPP header the packet carries, and throws like
	 * isSecure if the header is neither kind.
	 */
	public boolean isImplicitSid() {
		boolean implicitSid;
		if (isCommand()) {
			DPPv2CommandHeaderPDU header = getDPPCommandHeader();
			implicitSid = header.isImplicitSid();
		}
		else {
			DPPv2ResponseHeaderPDU header = getDPPResponseHeader();
			implicitSid = header.isImplicitSid();
		}
		return implicitSid;
	}
	
	/**
	 * @return the APPID
	 */
	public int getAppid() {
		return appWrapper.getAppid();
	}
	
	/**
	 * @return the OP code
	 */
	public int getOpcode() {
		return appWrapper.getOpcode();
	}
	
	/**
	 * Returns null when there is no security header or when its mode fields are not in CCM flags
	 * format, so callers must handle a missing period.
	 */
	public Byte getSecurityModePeriod() {
		DPPv2SecurityHeaderPDU securityHeader;
		if (isCommand()) {
			DPPv2CommandHeaderPDU header = getDPPCommandHeader();
			securityHeader = header.getSecurityHeader();
		}
		else {
			DPPv2ResponseHeaderPDU header = getDPPResponseHeader();
			securityHeader = header.getSecurityHeader();
		}
		if (securityHeader != null) {
			SecurityModeOfOperationHeaderFieldsPDU fields = securityHeader.getSecurityModeOfOperationHeaderFields();
			if (fields instanceof CCMFlagsFormatPDU) {
				CCMFlagsFormatPDU ccmFlags = (CCMFlagsFormatPDU)fields;
				return ccmFlags.getPeriod();
			}
		}
		return null;
	}
	
	public DSPCommandResponseFormatPDU getAppAsDSP() {
		return appWrapper.asDSP();
	}
	
	public DPPv2CommandResponseFormatPDU getAppAsDPP() {
		return appWrapper.asDPP();
	}
	
	public OAPCommandResponseFormatPDU getAppAsOAP() {
		return appWrapper.asOAP();
	}
}
