/*
 * Wraps an application-layer PDU together with a command/response flag and gives typed access to
 * its payload. getOpcode reads the APPID and dispatches to one of the as* accessors. Each accessor
 * re-checks the APPID, casts the PDU to the matching application format class and returns its
 * command/response body. The flag matters only for TRP, whose command and response bodies are
 * separate types, so callers must pass the flag that matches the enclosing DPP header.
 */
package com.valvotia.dof.core.packet;

import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.dpp.DPPv2ApplicationFormatPDU;
import com.valvotia.dof.protocol.dpp.DPPv2CommandResponseFormatPDU;
import com.valvotia.dof.protocol.dsp.DSPApplicationFormatPDU;
import com.valvotia.dof.protocol.dsp.DSPCommandResponseFormatPDU;
import com.valvotia.dof.protocol.oap.OAPApplicationFormatPDU;
import com.valvotia.dof.protocol.oap.OAPCommandResponseFormatPDU;
import com.valvotia.dof.protocol.tep.TEPApplicationFormatPDU;
import com.valvotia.dof.protocol.tep.TEPCommandResponseFormatPDU;
import com.valvotia.dof.protocol.trp.TRPApplicationCommandFormatPDU;
import com.valvotia.dof.protocol.trp.TRPApplicationFormatPDU;
import com.valvotia.dof.protocol.trp.TRPApplicationResponseFormatPDU;

class AppWrapper {

	private final GeneralApplicationHeaderPDU pdu;
	private final boolean isCommand;
	
	public AppWrapper(GeneralApplicationHeaderPDU pdu, boolean isCommand) {
		this.pdu = pdu;
		this.isCommand = isCommand;
	}
	
	public GeneralApplicationHeaderPDU getPDU() {
		return pdu;
	}
	
	public boolean isCommand() {
		return isCommand;
	}
	
	public boolean isResponse() {
		return !isCommand;
	}
	
	/**
	 * The APPID is a short widened to int, so a negative short stays negative rather than being
	 * read as unsigned.
	 */
	public int getAppid() {
		return pdu.getAPPID().getValue();
	}
	
	public int getOpcode() {
		short appid = pdu.getAPPID().getValue();
		
		final short opcode;
		// TRP and TEP each have three APPIDs that share one case. Any APPID outside the listed
		// cases throws rather than returning a default opcode.
		switch (appid) {
		
		case Appids.DSP:
			opcode = asDSP().getOpcode();
			break;
		
		case Appids.DPPv2:
			opcode = asDPP().getOpcode();
			break;
			
		case Appids.OAPv1:
			opcode = asOAP().getOpcode();
			break;
		
		case Appids.TRPv1:
		case Appids.TRPv1_TWOFISH_SHA:
		case Appids.TRPv1_SMS4_SHA:
			// TRP is the only family whose opcode lives in different body types for commands and
			// responses, so the constructor flag picks the accessor.
			opcode = isCommand() ?
					asTRPCommand().getOpcode() :
					asTRPResponse().getOpcode();
			break;
			
		case Appids.TEPv1:
		case Appids.TEPv1_TWOFISH_SHA:
		case Appids.TEPv1_SMS4_SHA:
			opcode = asTEP().getOpCode();
			break;
			
		default:
			throw new IllegalStateException("Unrecognized APPID");
		
		};
		
		return opcode;
	}
	
	/**
	 * Each as* method checks the APPID before casting, so a mismatched call throws
	 * IllegalStateException instead of ClassCastException.
	 */
	public DSPCommandResponseFormatPDU asDSP() {
		if (getAppid() != Appids.DSP)
			throw new IllegalStateException("Packet is not DSP");
		return ((DSPApplicationFormatPDU)pdu).getCommandResponse();
	}
	
	public DPPv2CommandResponseFormatPDU asDPP() {
		if (getAppid() != Appids.DPPv2)
			throw new IllegalStateException("Packet is not DPP");
		return ((DPPv2ApplicationFormatPDU)pdu).getCommandResponse();
	}
	
	public OAPCommandResponseFormatPDU asOAP() {
		if (getAppid() != Appids.OAPv1)
			throw new IllegalStateException("Packet is not OAP");
		return ((OAPApplicationFormatPDU)pdu).getCommandResponse();
	}
	
	/**
	 * Accepts all three TRP APPID variants and returns the command body whatever the isCommand
	 * flag says.
	 */
	public TRPApplicationCommandFormatPDU asTRPCommand() {
		if (getAppid() != Appids.TRPv1
				&& getAppid() != Appids.TRPv1_TWOFISH_SHA
				&& getAppid() != Appids.TRPv1_SMS4_SHA)
			throw new IllegalStateException("Packet is not TRP");
		return ((TRPApplicationFormatPDU)pdu).getCommand();
	}
	
	public TRPApplicationResponseFormatPDU asTRPResponse() {
		if (getAppid() != Appids.TRPv1
				&& getAppid() != Appids.TRPv1_TWOFISH_SHA
				&& getAppid() != Appids.TRPv1_SMS4_SHA)
			throw new IllegalStateException("Packet is not TRP");
		return ((TRPApplicationFormatPDU)pdu).getResponse();
	}
	
	public TEPCommandResponseFormatPDU asTEP() {
		if (getAppid() != Appids.TEPv1
				&& getAppid() != Appids.TEPv1_TWOFISH_SHA
				&& getAppid() != Appids.TEPv1_SMS4_SHA)
			throw new IllegalStateException("Packet is not TEP");
		return ((TEPApplicationFormatPDU)pdu).getCommandResponse();
	}
	
}
