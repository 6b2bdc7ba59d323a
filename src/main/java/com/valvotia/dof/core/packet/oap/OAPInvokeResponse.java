/*
 * Carries the reply to an OAP invoke: the ID of the responding provider and the result bytes. Both
 * the constructor and getData copy the array and pass null through as null, so the stored result
 * is never shared with a caller. getPDU sends a null provider PDU when providerID is null and
 * wraps the data in a ValueListPDU. Equality and hashing use the bytes from the inherited
 * toBytes().
 */
package com.valvotia.dof.core.packet.oap;

import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.packet.ResponseApplication;
import com.valvotia.dof.protocol.app.Appids;
import com.valvotia.dof.protocol.app.GeneralApplicationHeaderPDU;
import com.valvotia.dof.protocol.app.Opcodes;
import com.valvotia.dof.protocol.oap.InvokeResponsePDU;
import com.valvotia.dof.protocol.oap.OAPApplicationFormatPDU;
import com.valvotia.dof.protocol.oap.ValueListPDU;

import java.util.Arrays;

public class OAPInvokeResponse extends ResponseApplication {

	private final ObjectID providerID;
	private final byte[] data;

	public OAPInvokeResponse(ObjectID providerID, byte[] data) {
		this.providerID = providerID;
		// Unlike OAPGetResponse, a null result is accepted and kept as null rather than copied.
		this.data=data==null?null:Arrays.copyOf(data,data.length);
	}

	@Override
	public short getAppid() {
		return Appids.OAPv1;
	}

	@Override
	public int getOpcode() {
		return Opcodes.OAPv1_INVOKE;
	}

	public ObjectID getProviderID() {
		return providerID;
	}

    public byte[] getData() {
        return data==null?null:Arrays.copyOf(data,data.length);
    }

	@Override
	public GeneralApplicationHeaderPDU getPDU() {
		return new OAPApplicationFormatPDU(new InvokeResponsePDU(
			providerID == null ? null : providerID.getPDU(),
            new ValueListPDU(data)
		));
	}

	@Override
	public String toString() {
		// A null result prints as 0 bytes, the same as an empty one.
		return "OAPInvokeResponse [providerID=" + providerID + ", data=" + (data==null?0:data.length) + " bytes]";
	}
	
	@Override
	public int hashCode() { return Arrays.hashCode(toBytes()); }
	
	@Override
	public boolean equals(Object obj) {
		boolean val=this == obj;
		if (!val&&obj!=null&&obj instanceof OAPInvokeResponse) {
			OAPInvokeResponse resp=(OAPInvokeResponse)obj;
			val=Arrays.equals(toBytes(), resp.toBytes());
		}
		return val;
	}

}
