package com.valvotia.dof.protocol.value;

import com.valvotia.dof.protocol.ProtocolDataUnit;

/**
 * <p>This is a tag class for the multiple value PDUs. </p>
 *
 */
public abstract class ValuePDU extends ProtocolDataUnit {

}
