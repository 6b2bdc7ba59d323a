package com.valvotia.dof.core.packet;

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
	
	public int getAppid() {
		return pdu.getAPPID().getValue();
	}
	
	public int getOpcode() {
		short appid = pdu.getAPPID().getValue();
		
		final short opcode;
		switch (appid) {
		
		case 0:
			opcode = asDSP().getOpcode();
			break;
		
		case 32767:
			opcode = asDPP().getOpcode();
			break;
			
		case 1:
			opcode = asOAP().getOpcode();
			break;
		
		case 129:
		case 133:
		case 136:
			opcode = isCommand() ?
					(short)asTRPCommand().getOpcode() :
					(short)asTRPResponse().getOpcode();
			break;
			
		case 128:
		case 132:
		case 135:
			opcode = asTEP().getOpCode();
			break;
			
		default:
			throw new IllegalStateException("Unrecognized APPID");
		
		};
		
		return opcode;
	}
	
	public DSPCommandResponseFormatPDU asDSP() {
		if (getAppid() != 0)
			throw new IllegalStateException("Packet is not DSP");
		return ((DSPApplicationFormatPDU)pdu).getCommandResponse();
	}
	
	public DPPv2CommandResponseFormatPDU asDPP() {
		if (getAppid() != 32767)
			throw new IllegalStateException("Packet is not DPP");
		return ((DPPv2ApplicationFormatPDU)pdu).getCommandResponse();
	}
	
	public OAPCommandResponseFormatPDU asOAP() {
		if (getAppid() != 1)
			throw new IllegalStateException("Packet is not OAP");
		return ((OAPApplicationFormatPDU)pdu).getCommandResponse();
	}
	
	public TRPApplicationCommandFormatPDU asTRPCommand() {
		if (getAppid() != 129
				&& getAppid() != 133
				&& getAppid() != 136)
			throw new IllegalStateException("Packet is not TRP");
		return ((TRPApplicationFormatPDU)pdu).getCommand();
	}
	
	public TRPApplicationResponseFormatPDU asTRPResponse() {
		if (getAppid() != 129
				&& getAppid() != 133
				&& getAppid() != 136)
			throw new IllegalStateException("Packet is not TRP");
		return ((TRPApplicationFormatPDU)pdu).getResponse();
	}
	
	public TEPCommandResponseFormatPDU asTEP() {
		if (getAppid() != 128
				&& getAppid() != 132
				&& getAppid() != 135)
			throw new IllegalStateException("Packet is not TEP");
		return ((TEPApplicationFormatPDU)pdu).getCommandResponse();
	}
	
}
