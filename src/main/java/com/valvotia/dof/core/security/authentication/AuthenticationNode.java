package com.valvotia.dof.core.security.authentication;

import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.security.credentials.CredentialSet;
import com.valvotia.dof.core.security.permission.PermissionMap;

import java.util.HashSet;
import java.util.Set;

/**
 * a node that contains authentication data
 * it can represent a user or a usergroup
 *  
 */
public class AuthenticationNode implements Node {
	/**
	 * represents the maximum value a source identifier can be
	 */
	public static final int MAX_SOURCE_IDENTIFIER = Integer.MAX_VALUE;
	
    /**
     * the node id of the AuthenticationNode, it can either represent a user or a group
     * this is used just like an user id or group id
     */
    private final AuthenticationID nodeID;

    /**
     * the credentials
     * contains zero, one or more credentials
     */
    private final CredentialSet credentials;

    /**
     * this contains the permissions of this AuthenticationNode
     */
    private final PermissionMap permissions;
    
    /**
     * indicates wheter this entry is enabled
     * if this is set to false, the user should not be able to login 
     * or access its permissions
     */
    private final boolean isEnabled;

    /**
     * this tells us where this auth node comes from, it
     * represents the layer, level or service the AuthenticationNode
     * was authenticated from 
     * example:
     * let's assume our AuthenticationLayer is a file-based storage, 
     * and we have three authentication nodes:
     * - admins.auth  (this contains our server administrators)
     * - clients.auth (this contains our clients)
     * - users.auth   (our normal users)
     * 
     * by giving each storage component a unique number, this variable would contain
     * the specific number for admins.auth/clients.auth/users.auth
     * 
     * it can represent other things depending on the AuthenticationLayer
     * 
     * this is a number between 0 and MAX_SOURCE_IDENTIFIER
     * note: this has nothing to with the AuthenticationID
     * 
     * this is only optional, so you can set this to 0
     */
    private final int sourceIdentifier; 
    

    /**
     * a set containing additional usergroups this authentication
     * information belongs to
     * 
     * this field can be empty
     */
    private final Set<AuthenticationID> groups;
    
    /**
     * creates a new AuthenticationNode
     * @param nodeID the node id/group id of the AuthenticationNode
     * @param sourceIdentifier see  {@link #sourceIdentifier} for details
     * @param credentials the credentials that contains zero, one or more credentials
     * @param permissions the permissions of this AuthenticationNode
     * @param groups the usergroups this node belongs to, see {@link #groups}, or null for none
     * @param isEnabled defines if this AuthenticationNode is enabled, see {@link #isEnabled}
     * @throws IllegalArgumentException if nodeID == null || sourceIdentifier < 0 || sourceIdentifier > MAX_SOURCE_IDENTIFIER
     */
    public AuthenticationNode(final AuthenticationID nodeID, final int sourceIdentifier,final CredentialSet credentials, final PermissionMap permissions,final Set<AuthenticationID> groups,final boolean isEnabled) 
    {
        if(nodeID == null){throw new IllegalArgumentException("nodeID == null");}
        // MAX_SOURCE_IDENTIFIER is Integer.MAX_VALUE, so an int can never exceed it and only
        // negative values are rejected here. Zero is allowed and means no source.
        if(sourceIdentifier < 0 || sourceIdentifier > MAX_SOURCE_IDENTIFIER){throw new IllegalArgumentException("sourceID < 0 || sourceID > MAX_SOURCE_IDENTIFIER");}
        
        final CredentialSet fixedCredentials;
        final PermissionMap fixedPermissions;
        final Set<AuthenticationID> fixedGroups;
        
        // A null argument is replaced with an empty set, so every later call can use credentials
        // without a null check.
        if(credentials == null) // map them -> we can work with a empty map and prevent null pointer exceptions
        {
        	fixedCredentials = new CredentialSet();
        }
        else fixedCredentials = credentials;
        
        if(permissions == null) // map them -> we can work with a empty map and prevent null pointer exceptions
        {
        	fixedPermissions = new PermissionMap();
        }
        else fixedPermissions = permissions;
        
        // A null argument means no groups. The empty set is still copied below like any given set.
        if(groups == null)
        {
        	fixedGroups = new HashSet<AuthenticationID>();
        }
        else fixedGroups = groups;
        
        this.nodeID = nodeID;
        this.credentials = fixedCredentials;
        this.permissions = fixedPermissions;
        this.isEnabled = isEnabled;
        this.sourceIdentifier  = sourceIdentifier;
        // The groups are copied into a new set, so later changes to the caller's set do not change
        // this node. Credentials and permissions are kept as the same objects that were passed in.
        this.groups = new HashSet<AuthenticationID>(fixedGroups);
    }

    @Override
    public NodeType getNodeType()
	{
        return NodeType.AUTHENTICATION;
    }
    
    @Override
	public AuthenticationID getNodeID()
	{
        return this.nodeID;
    }
    
    /**
     * returns the sourceIdentifier, see {@link #sourceIdentifier} for details
     */
    public int getSourceIdentifier()
    {
    	return this.sourceIdentifier;
    }
    
    @Override
    public CredentialSet getCredentials()
	{
        return this.credentials;
    }
    
    /**
     * returns all permissions for this AuthenticationNode, see {@link #permissions} for details
     */
    public PermissionMap getPermissions()
    {
    	return this.permissions;
    }

    /**
     * returns a copy of the set of user groups this authentication information belongs to, see {@link #groups} for details
     */
    public Set<AuthenticationID> getGroups()
	{
        // A copy is returned so callers cannot change the membership of this node.
        return new HashSet<AuthenticationID>(this.groups);
    }     
    
    /**
     * returns true if this AuthenticationNode is member in the given group
     */
    public boolean isMember(final AuthenticationID groupID)
    {
    	// The constructor always sets groups to a set, so this is a plain contains check. It
    	// returns true for a null groupID only if the given groups held null.
    	return this.groups != null ? this.groups.contains(groupID) : false;
    }
    
    @Override
    public boolean isEnabled()
    {
    	return this.isEnabled;
    }
    
    /**
     * returns true if this AuthenticationNode is the same as the given one
     * the sourceIdentifier is not compared
     */
    public boolean isSameAs(final AuthenticationNode other)
    {
    	// Unlike equals, this ignores sourceIdentifier, so one node loaded from two sources counts
    	// as the same. A null argument throws NullPointerException here.
    	if(this.credentials.equals(other.credentials) == false) return false;
    	if(this.groups.equals(other.groups) == false) return false;
    	if(this.isEnabled != other.isEnabled) return false;
    	if(!this.nodeID.equals(other.nodeID)) return false;
    	if(!this.permissions.equals(other.permissions)) return false;
    	
    	return true;
    }
    
    /**
     * returns a new AuthenticationNode with the given sourceIdentifier
     * but everything else will be the same 
     * see {@link #sourceIdentifier} for details
     */
    public AuthenticationNode withSourceIdentifier(final int sourceID)
    {
        // This goes through the constructor, so a negative sourceID throws
        // IllegalArgumentException and the groups are copied again.
        return new AuthenticationNode(this.nodeID,sourceID,this.credentials, this.permissions, this.groups, this.isEnabled);
    }
    
    /**
     * returns a new AuthenticationNode with the given credentials
     * but everything else will be the same
     */
    public AuthenticationNode withCredentials(final CredentialSet credentials)
    {
        // A null argument becomes an empty CredentialSet through the constructor, not a null
        // field.
        return new AuthenticationNode(this.nodeID,this.sourceIdentifier, credentials, this.permissions, this.groups, this.isEnabled);
    }
    
    /**
     * returns a new AuthenticationNode with the given permissions
     * but everything else will be the same
     */
    public AuthenticationNode withPermissions(final PermissionMap permissions)
    {
        // A null argument becomes an empty PermissionMap through the constructor.
        return new AuthenticationNode(this.nodeID,this.sourceIdentifier, this.credentials, permissions, this.groups, this.isEnabled);
    }     
    
    /**
     * returns a new AuthenticationNode with the given groups
     * but everything else will be the same
     */
    public AuthenticationNode withGroups(final Set<AuthenticationID> groups)
    {        
        // A null argument becomes an empty group set, and a non-null one is copied.
        return new AuthenticationNode(this.nodeID,this.sourceIdentifier, this.credentials, this.permissions, groups, this.isEnabled);
    }     

    /**
     * creates a new AuthenticationNode with the given isEnabled state,
     * everything else will have the same value
     * see {@link #isEnabled} for details
     */
    public AuthenticationNode withEnabled(final boolean isEnabled)
    {
        return new AuthenticationNode(this.nodeID,this.sourceIdentifier, this.credentials, this.permissions, this.groups, isEnabled);
    }

    @Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.credentials == null) ? 0 : this.credentials.hashCode());
		result = prime * result + ((this.groups == null) ? 0 : this.groups.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (this.isEnabled ? 1231 : 1237);
		result = prime * result + ((this.nodeID == null) ? 0 : this.nodeID.hashCode());
		result = prime * result + ((this.permissions != null) ? this.permissions.hashCode() : 0);
		// Adding sourceIdentifier keeps hashCode consistent with equals. Nodes that are isSameAs
		// but come from different sources may land in different hash buckets.
		result = prime * result + this.sourceIdentifier;
		return result;
	}

	@Override
	public boolean equals(final Object obj) 
	{
		if (this == obj)return true;
		if (obj == null) return false;
		// Comparing classes instead of using instanceof means an instance of a subclass never
		// equals a plain AuthenticationNode, which keeps equals symmetric.
		if(this.getClass() != obj.getClass()) return false;
		
		/** now we cast the object */
		final AuthenticationNode other = (AuthenticationNode) obj;
		
		/** this works with null values */
		if (this.credentials == null) 
		{ 
			if (other.credentials != null) return false; 
		} 
		else if (!this.credentials.equals(other.credentials)) return false;
		
		/** this works with null values */
		if (this.groups == null) 
		{ 
			if (other.groups != null) return false; 
		} 
		else if (!this.groups.equals(other.groups)) return false;
		
		if (this.isEnabled != other.isEnabled) return false;
		
		/** this works with null values */
		if (this.nodeID == null) 
		{ 
			if (other.nodeID != null) return false; 
		} 
		else if (!this.nodeID.equals(other.nodeID)) return false;
		
		/** this works with null values */
		if (this.permissions == null) 
		{ 
			if (other.permissions != null) return false; 
		} 
		else if (!this.permissions.equals(other.permissions)) return false;

		// Unlike isSameAs, two nodes that differ only in sourceIdentifier are not equal. This
		// matches hashCode, which also includes it.
		if (this.sourceIdentifier != other.sourceIdentifier) return false;
		
		return true;
	}
	
	@Override
	public String toString() 
	{
		return "AuthenticationNode [nodeID=" + this.nodeID + ", credentials=" + this.credentials + ", permissions=" + this.permissions + ", isEnabled=" + this.isEnabled + ", sourceIdentifier="
				+ this.sourceIdentifier + ", groups=" + this.groups + "]";
	}
}
