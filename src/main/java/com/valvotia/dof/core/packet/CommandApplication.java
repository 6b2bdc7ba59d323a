package com.valvotia.dof.core.packet;

import com.valvotia.dof.core.security.permission.Permission;

/**
 * A command payload whose isCommand is always true. Command skips a null permission, so subclasses
 * may return null when no permission is needed.
 */
public abstract class CommandApplication extends Application {
	
	@Override
	public boolean isCommand() {
		return true;
	}
	
	/**
	 * @return the minimum set of permissions required to make this command
	 */
	public abstract Permission getRequiredCommandPermission();
	
	/**
	 * @return the minimum set of permissions required to receive and interpret this command's response.
	 * WARNING: Note that this is a separate permission, separate from {@link #getRequiredCommandPermission()}.
	 */
	public abstract Permission getRequiredResponsePermission();
	
}
