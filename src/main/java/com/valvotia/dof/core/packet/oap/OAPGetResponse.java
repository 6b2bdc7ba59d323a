/*
 * Carries the reply to an OAP get: the ID of the provider that answered and the value bytes. The
 * constructor and getData each copy the array, so neither the caller's array nor a returned array
 * can change the stored payload. getPDU sends a null provider PDU when providerID is null and
 * wraps the data in a ValueListPDU. Equality and hashing use the bytes from the inherited
 * toBytes().
 */
package com.valvotia.dof.core.packet.oap;

import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.packet.ResponseApplication;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.oap.GetResponsePDU;
import com.valvotia.dof.protocol.oap.OAPApplicationFormatPDU;
import com.valvotia.dof.protocol.oap.ValueListPDU;

import java.util.Arrays;

public class OAPGetResponse extends ResponseApplication {

	private final ObjectID providerID;
	private final byte[] data;

	public OAPGetResponse(ObjectID providerID, byte[] data) {
		this.providerID = providerID;
		// data must be non-null here; unlike OAPChangeCommand, there is no fallback to an empty
		// array.
		this.data = Arrays.copyOf(data,data.length);
	}

	@Override
	public short getAppid() {
		return Appids.OAPv1;
	}

	@Override
	public int getOpcode() {
		return Opcodes.OAPv1_GET;
	}

	public ObjectID getProviderID() {
		return providerID;
	}

	public byte[] getData() {
		return Arrays.copyOf(data,data.length);
	}

	@Override
	public GeneralApplicationHeaderPDU getPDU() {
		return new OAPApplicationFormatPDU(new GetResponsePDU(
			providerID == null ? null : providerID.getPDU(),
			new ValueListPDU(data)
		));
	}

	@Override
	public String toString() {
		return "OAPGetResponse [providerID=" + providerID + ", data=" + data.length + " bytes]";
	}
	
	@Override
	public int hashCode() { return Arrays.hashCode(toBytes()); }
	
	@Override
	public boolean equals(Object obj) {
		boolean val=this == obj;
		if (!val&&obj!=null&&obj instanceof OAPGetResponse) {
			OAPGetResponse resp=(OAPGetResponse)obj;
			val=Arrays.equals(toBytes(), resp.toBytes());
		}
		return val;
	}

}
