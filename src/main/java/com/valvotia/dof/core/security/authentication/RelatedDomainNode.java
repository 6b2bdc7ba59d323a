/*
 * Describes a related-domain node: its identifier, credentials, enabled flag, a related domain
 * identifier, and a mapping from initiator node to local node with a default for initiators not
 * listed. The constructor checks the identifier and its range, replaces a null credential set or
 * map with an empty one, and copies the map. Each with method builds a new instance through that
 * constructor, so the same checks run again. getLocalNodeID resolves the local node for an
 * initiator from the map, or from the default.
 */
package com.valvotia.dof.core.security.authentication;

import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.security.credentials.CredentialSet;

import java.util.HashMap;
import java.util.Map;

public class RelatedDomainNode implements Node
{
	/**
	 * Inclusive upper bound for relatedDomainIdentifier; the constructor rejects anything below 0
	 * or above it.
	 */
	public static final int MAX_RELATED_DOMAIN_IDENTIFIER = 1073741822;
	
	private final AuthenticationID nodeID;
	private final CredentialSet credentials;
	private final boolean isEnabled;
	private final int relatedDomainIdentifier;
	/**
	 * May be null; getLocalNodeID returns it for any initiator without a map entry.
	 */
	private final AuthenticationID defaultLocalNode;
	/**
	 * A private copy of the caller's map; getInitiatorLocalNodeMap hands out another copy, so
	 * changes made through either copy do not reach this field.
	 */
	private final Map<AuthenticationID, AuthenticationID> initiatorLocalNodeMap;
	
	public RelatedDomainNode(AuthenticationID nodeID, CredentialSet credentials, int relatedDomainIdentifier,
			AuthenticationID defaultLocalNode, Map<AuthenticationID, AuthenticationID> initiatorLocalNodeMap, boolean isEnabled)
	{
		if(nodeID == null)
			throw new IllegalArgumentException("nodeID == null");
		// For example, 1073741822 and 0 are accepted, while 1073741823 and -1 throw.
		if(relatedDomainIdentifier < 0 || relatedDomainIdentifier > MAX_RELATED_DOMAIN_IDENTIFIER)
			throw new IllegalArgumentException("relatedDomainIdentifier < 0 || relatedDomainIdentifier > MAX_RELATED_DOMAIN_IDENTIFIER");
		
		// Null credentials become an empty CredentialSet, so equals, hashCode and isSameAs need no
		// null check on this field.
		credentials = credentials == null ? new CredentialSet() : credentials;
		initiatorLocalNodeMap = initiatorLocalNodeMap == null ? new HashMap<>() : initiatorLocalNodeMap;
		
		this.nodeID = nodeID;
		this.credentials = credentials;
		this.isEnabled = isEnabled;
		this.relatedDomainIdentifier = relatedDomainIdentifier;
		this.defaultLocalNode = defaultLocalNode;
		// The copy is made after the null substitution, so a null argument yields an empty map.
		this.initiatorLocalNodeMap = new HashMap<>(initiatorLocalNodeMap);
	}
	
	@Override
	public NodeType getNodeType()
	{
		return NodeType.RELATED_DOMAIN;
	}
	
	public int getRelatedDomainIdentifier()
	{
		return this.relatedDomainIdentifier;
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
	
	@Override
	public boolean isEnabled()
	{
		return this.isEnabled;
	}
	
	public Map<AuthenticationID, AuthenticationID> getInitiatorLocalNodeMap()
	{
		return new HashMap<>(this.initiatorLocalNodeMap);
	}
	
	public AuthenticationID getDefaultLocalNode()
	{
		return this.defaultLocalNode;
	}
	
	/**
	 * Compares the same six fields as equals but takes a RelatedDomainNode directly; a null
	 * argument throws NullPointerException.
	 */
	public boolean isSameAs(RelatedDomainNode node)
	{
		return this.credentials.equals(node.credentials)
				&& (this.defaultLocalNode == null ? node.defaultLocalNode == null : this.defaultLocalNode.equals(node.defaultLocalNode))
				&& this.initiatorLocalNodeMap.equals(node.initiatorLocalNodeMap)
				&& this.isEnabled == node.isEnabled
				&& this.nodeID.equals(node.nodeID)
				&& this.relatedDomainIdentifier == node.relatedDomainIdentifier;
	}
	
	public AuthenticationID getLocalNodeID(AuthenticationID initiatorID)
	{
		// containsKey is checked first, so an initiator mapped to null yields null rather than the
		// default. With map {A=B} and default D, A resolves to B and C resolves to D.
		return this.initiatorLocalNodeMap.containsKey(initiatorID) ? this.initiatorLocalNodeMap.get(initiatorID) : this.defaultLocalNode;
	}
	
	/**
	 * Goes through the constructor, so an out-of-range identifier throws here as well.
	 */
	public RelatedDomainNode withRelatedDomainIdentifier(int relatedDomainIdentifier)
	{
		return new RelatedDomainNode(this.nodeID, this.credentials, relatedDomainIdentifier,
				this.defaultLocalNode, this.initiatorLocalNodeMap, this.isEnabled);
	}
	
	public RelatedDomainNode withEnabled(boolean isEnabled)
	{
		return new RelatedDomainNode(this.nodeID, this.credentials, this.relatedDomainIdentifier,
				this.defaultLocalNode, this.initiatorLocalNodeMap, isEnabled);
	}
	
	public RelatedDomainNode withDefaultLocalNode(AuthenticationID defaultLocalNode)
	{
		return new RelatedDomainNode(this.nodeID, this.credentials, this.relatedDomainIdentifier,
				defaultLocalNode, this.initiatorLocalNodeMap, this.isEnabled);
	}
	
	/**
	 * A null map becomes an empty map in the constructor, which leaves only the default local node
	 * in effect.
	 */
	public RelatedDomainNode withInitiatorLocalNodeMap(Map<AuthenticationID, AuthenticationID> initiatorLocalNodeMap)
	{
		return new RelatedDomainNode(this.nodeID, this.credentials, this.relatedDomainIdentifier,
				this.defaultLocalNode, initiatorLocalNodeMap, this.isEnabled);
	}
	
	/**
	 * A null argument becomes an empty CredentialSet in the constructor.
	 */
	public RelatedDomainNode withCredentials(CredentialSet credentials)
	{
		return new RelatedDomainNode(this.nodeID, credentials, this.relatedDomainIdentifier,
				this.defaultLocalNode, this.initiatorLocalNodeMap, this.isEnabled);
	}
	
	@Override
	public int hashCode()
	{
		int prime = 31;
		int result = 1;
		result = prime * result + this.credentials.hashCode();
		result = prime * result + (this.defaultLocalNode == null ? 0 : this.defaultLocalNode.hashCode());
		result = prime * result + this.initiatorLocalNodeMap.hashCode();
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (this.isEnabled ? 1231 : 1237);
		result = prime * result + this.nodeID.hashCode();
		result = prime * result + this.relatedDomainIdentifier;
		
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		// Compares the exact class, so an instance of a subclass is never equal to this one.
		if(this.getClass() != obj.getClass())
			return false;
		
		RelatedDomainNode that = (RelatedDomainNode)obj;
		if(!this.credentials.equals(that.credentials))
			return false;
		if(this.defaultLocalNode == null)
		{
			if(that.defaultLocalNode != null)
				return false;
		}
		else if(!this.defaultLocalNode.equals(that.defaultLocalNode))
			return false;
		if(!this.initiatorLocalNodeMap.equals(that.initiatorLocalNodeMap))
			return false;
		if(this.isEnabled != that.isEnabled)
			return false;
		if(!this.nodeID.equals(that.nodeID))
			return false;
		if(this.relatedDomainIdentifier != that.relatedDomainIdentifier)
			return false;
		
		return true;
	}

	@Override
	public String toString()
	{
		return "RelatedDomainNode [nodeID=" + this.nodeID + ", credentials=" + this.credentials + ", isEnabled=" + this.isEnabled
				+ ", relatedDomainIdentifier=" + this.relatedDomainIdentifier + ", defaultLocalNode=" + this.defaultLocalNode
				+ ", initiatorLocalNodeMap=" + this.initiatorLocalNodeMap + "]";
	}
	
}
