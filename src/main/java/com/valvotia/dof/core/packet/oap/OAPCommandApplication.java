/*
 * Base for OAP commands, each of which exposes a binding; getItemID returns null unless a subclass
 * overrides it to name an item.
 */
package com.valvotia.dof.core.packet.oap;

import com.valvotia.dof.core.Binding;
import com.valvotia.dof.core.packet.CommandApplication;

public abstract class OAPCommandApplication extends CommandApplication {
	public abstract Binding getBinding();
	public Integer getItemID() { return null; }
}
