/*
 * Describes a secure group node: its identifier, credentials, enabled flag, source and state
 * identifiers, epoch, permission map and group config. The constructor checks the identifier and
 * the numeric ranges. It substitutes an empty credential set, an empty permission map and the
 * shared default config for nulls. Each with method builds a new instance through the constructor,
 * so the checks run again on every change. equals and hashCode use all eight fields, while
 * isSameAs leaves out the source identifier, state identifier and epoch.
 */
package com.valvotia.dof.core.security.authentication;

import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.security.credentials.CredentialSet;
import com.valvotia.dof.core.security.permission.PermissionMap;

public class SecureGroupNode implements Node
{
	/**
	 * Equals Integer.MAX_VALUE, so any non-negative int passes the range check.
	 */
	public static final int MAX_SOURCE_IDENTIFIER = 0x7FFFFFFF;
	/**
	 * Inclusive upper bound for stateIdentifier (1073741823); 1073741824 is rejected.
	 */
	public static final int MAX_STATE_IDENTIFIER = 0x3FFFFFFF;
	/**
	 * Equals Short.MAX_VALUE, so any non-negative short epoch passes.
	 */
	public static final short MAX_EPOCH = 0x7FFF;
	
	private final AuthenticationID nodeID;
	private final CredentialSet credentials;
	private final boolean isEnabled;
	private final int sourceIdentifier;
	private final int stateIdentifier;
	private final short epoch;
	private final PermissionMap permissions;
	/**
	 * Never null after construction; it defaults to SecureGroupConfig.DEFAULT_SECURE_GROUP_CONFIG,
	 * and that one instance is then shared between nodes.
	 */
	private final SecureGroupConfig groupConfig;
	
	public SecureGroupNode(AuthenticationID nodeID, int sourceIdentifier, int stateIdentifier, short epoch, CredentialSet credentials,
			PermissionMap permissions, boolean isEnabled, SecureGroupConfig groupConfig)
	{
		if(nodeID == null)
			throw new IllegalArgumentException("nodeID == null");
		if(sourceIdentifier < 0 || sourceIdentifier > MAX_SOURCE_IDENTIFIER)
			throw new IllegalArgumentException("sourceID < 0 || sourceID > MAX_SOURCE_IDENTIFIER");
		// For example, a stateIdentifier of -1 or 0x40000000 throws IllegalArgumentException.
		if(stateIdentifier < 0 || stateIdentifier > MAX_STATE_IDENTIFIER)
			throw new IllegalArgumentException("stateID < 0 || stateID > MAX_STATE_IDENTIFIER");
		if(epoch < 0 || epoch > MAX_EPOCH)
			throw new IllegalArgumentException("epoch < 0 || epoch > MAX_EPOCH");
		
		// These substitutions keep credentials, permissions and groupConfig non-null, which
		// equals, hashCode and isSameAs rely on.
		credentials  = credentials  == null ? new CredentialSet()                           : credentials;
		permissions  = permissions  == null ? new PermissionMap()                           : permissions;
		groupConfig = groupConfig == null ? SecureGroupConfig.DEFAULT_SECURE_GROUP_CONFIG : groupConfig;
		
		this.nodeID = nodeID;
		this.credentials = credentials;
		this.isEnabled = isEnabled;
		this.sourceIdentifier = sourceIdentifier;
		this.stateIdentifier = stateIdentifier;
		this.epoch = epoch;
		this.permissions = permissions;
		this.groupConfig = groupConfig;
	}
	
	@Override
	public NodeType getNodeType()
	{
		return NodeType.SECURE_GROUP;
	}
	
	public int getSourceIdentifier()
	{
		return this.sourceIdentifier;
	}
	
	public PermissionMap getPermissions()
	{
		return this.permissions;
	}
	
	public SecureGroupConfig getGroupConfig()
	{
		return this.groupConfig;
	}

	@Override
	public AuthenticationID getNodeID()
	{
		return this.nodeID;
	}

	@Override
	public CredentialSet getCredentials()
	{
		return this.credentials;
	}

	public short getEpoch()
	{
		return this.epoch;
	}

	public int getStateIdentifier()
	{
		return this.stateIdentifier;
	}

	@Override
	public boolean isEnabled()
	{
		return this.isEnabled;
	}

	public boolean isSameAs(SecureGroupNode node)
	{
		// Compares configuration only, so two nodes that differ just in source identifier, state
		// identifier or epoch count as the same here but are not equal. A null argument throws
		// NullPointerException.
		return this.credentials.equals(node.credentials)
				&& this.groupConfig.equals(node.groupConfig)
				&& this.isEnabled == node.isEnabled
				&& this.nodeID.equals(node.nodeID)
				&& this.permissions.equals(node.permissions);
	}
	
	public SecureGroupNode withSourceIdentifier(int sourceIdentifier)
	{
		return new SecureGroupNode(nodeID, sourceIdentifier, this.stateIdentifier, this.epoch, this.credentials, this.permissions, this.isEnabled, this.groupConfig);
	}
	
	public SecureGroupNode withStateIdentifier(int stateIdentifier)
	{
		return new SecureGroupNode(nodeID, this.sourceIdentifier, stateIdentifier, this.epoch, this.credentials, this.permissions, this.isEnabled, this.groupConfig);
	}
	
	/**
	 * The constructor validates the value again, so withEpoch((short)-1) throws
	 * IllegalArgumentException.
	 */
	public SecureGroupNode withEpoch(short epoch)
	{
		return new SecureGroupNode(nodeID, this.sourceIdentifier, this.stateIdentifier, epoch, this.credentials, this.permissions, this.isEnabled, this.groupConfig);
	}
	
	public SecureGroupNode withEnabled(boolean isEnabled)
	{
		return new SecureGroupNode(nodeID, this.sourceIdentifier, this.stateIdentifier, this.epoch, this.credentials, this.permissions, isEnabled, this.groupConfig);
	}
	
	/**
	 * Passing null gives the node the default group config, not null.
	 */
	public SecureGroupNode withSecureGroupConfig(SecureGroupConfig groupConfig)
	{
		return new SecureGroupNode(nodeID, this.sourceIdentifier, this.stateIdentifier, this.epoch, this.credentials, this.permissions, this.isEnabled, groupConfig);
	}
	
	/**
	 * Passing null gives the node an empty PermissionMap.
	 */
	public SecureGroupNode withPermissions(PermissionMap permissions)
	{
		return new SecureGroupNode(nodeID, this.sourceIdentifier, this.stateIdentifier, this.epoch, this.credentials, permissions, this.isEnabled, this.groupConfig);
	}
	
	public SecureGroupNode withCredentials(CredentialSet credentials)
	{
		return new SecureGroupNode(nodeID, this.sourceIdentifier, this.stateIdentifier, this.epoch, credentials, this.permissions, this.isEnabled, this.groupConfig);
	}
	
	@Override
	public int hashCode()
	{
		int prime = 31;
		int result = 1;
		result = prime * result + this.credentials.hashCode();
		// The short epoch widens to int before being added.
		result = prime * result + this.epoch;
		result = prime * result + this.groupConfig.hashCode();
		result = prime * result + (this.isEnabled ? 1231 : 1237);
		result = prime * result + this.nodeID.hashCode();
		result = prime * result + this.permissions.hashCode();
		result = prime * result + this.sourceIdentifier;
		result = prime * result + this.stateIdentifier;
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		// Requires an exact class match, so an instance of a subclass never compares equal.
		if(this.getClass() != obj.getClass())
			return false;
		
		SecureGroupNode that = (SecureGroupNode)obj;
		if(!this.credentials.equals(that.credentials))
			return false;
		if(this.epoch != that.epoch)
			return false;
		if(!this.groupConfig.equals(that.groupConfig))
			return false;
		if(this.isEnabled != that.isEnabled)
			return false;
		if(!this.nodeID.equals(that.nodeID))
			return false;
		if(!this.permissions.equals(that.permissions))
			return false;
		if(this.sourceIdentifier != that.sourceIdentifier)
			return false;
		if(this.stateIdentifier != that.stateIdentifier)
			return false;
		
		return true;
	}

	@Override
	public String toString()
	{
		return "SecureGroupNode [nodeID=" + this.nodeID + ", credentials=" + this.credentials + ", isEnabled=" + this.isEnabled + ", sourceIdentifier=" + this.sourceIdentifier
				+ ", epoch=" + this.epoch + ", stateID=" + this.stateIdentifier + ", permissions=" + this.permissions + ", groupConfig=" + this.groupConfig + "]";
	}
	
}
