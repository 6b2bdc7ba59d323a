/*
 * Builds the authenticator's replies to the TRP authentication commands: credential validation,
 * security-scope grants, session grants, credential resolution, and remote and local domain
 * grants. Each public handler first rejects missing or disabled nodes and absent secrets with an
 * AuthenticationException, so the error code reports the first check that failed. It then derives
 * shared secrets through a CredentialAuthorizer chosen by credential type. Every grant is built
 * the same way: an HMAC-SHA256 over the domain ID, the request block bytes, the response block
 * bytes and the secret being delivered, using the recipient's secret. That MAC is block-encrypted
 * under the recipient's secret and XORed with the delivered secret to form a KeyGrant, which
 * KeyGrant.getSessionKey undoes with the same getEncryptor. All methods are static and share no
 * state apart from the logger.
 */
package com.valvotia.dof.core.security.authentication;

import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.SourceID;
import com.valvotia.dof.core.exception.security.AuthenticationException;
import com.valvotia.dof.core.packet.trp.TRPRequestLocalDomainCommand;
import com.valvotia.dof.core.packet.trp.TRPRequestLocalDomainResponse;
import com.valvotia.dof.core.packet.trp.TRPRequestRemoteDomainCommand;
import com.valvotia.dof.core.packet.trp.TRPRequestRemoteDomainResponse;
import com.valvotia.dof.core.packet.trp.TRPRequestSecurityScopesCommand;
import com.valvotia.dof.core.packet.trp.TRPRequestSecurityScopesResponse;
import com.valvotia.dof.core.packet.trp.TRPRequestSessionCommand;
import com.valvotia.dof.core.packet.trp.TRPRequestSessionResponse;
import com.valvotia.dof.core.packet.trp.TRPResolveCredentialCommand;
import com.valvotia.dof.core.packet.trp.TRPValidateCredentialCommand;
import com.valvotia.dof.core.packet.trp.TRPValidateCredentialResponse;
import com.valvotia.dof.core.security.SecurityScope;
import com.valvotia.dof.core.security.cipher.BlockCipher;
import com.valvotia.dof.core.security.cipher.BlockCipherFactory;
import com.valvotia.dof.core.security.credentials.CredentialAuthorizer;
import com.valvotia.dof.core.security.credentials.Credentials;
import com.valvotia.dof.core.security.credentials.ResolveStage;
import com.valvotia.dof.core.security.credentials.key.SharedKeyAuthorizer;
import com.valvotia.dof.core.security.credentials.password.SRP6Authorizer;
import com.valvotia.dof.core.security.permission.IAmPermission;
import com.valvotia.dof.core.security.permission.Permission;
import com.valvotia.dof.core.security.permission.PermissionMap;
import com.valvotia.dof.core.security.permission.PermissionScope;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.security.AuthenticationResponseBlockPDU;
import com.valvotia.dof.protocol.security.CipherAlgorithm;
import com.valvotia.dof.protocol.security.Cryptography;
import com.valvotia.dof.protocol.security.Encryptor;
import com.valvotia.dof.protocol.security.SecureHashAlgorithm;
import com.valvotia.dof.protocol.shared.SharedKeyCryptography;
import com.valvotia.dof.protocol.trp.RequestSecurityScopesInitializationBlockPDU;
import com.valvotia.dof.protocol.type.ASAssignedPDU;
import com.valvotia.dof.protocol.type.VariableASAssignedPDU;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authentication utilities.
 */
public class AuthenticationUtil {
    /**
     * The logger is named "Authenticator" rather than after the class. Every trace and debug call
     * below is guarded, so argument formatting is skipped when that level is off.
     */
    private static final Logger logger = LoggerFactory.getLogger("Authenticator");

    /**
     * Gets the response to a <code>TRPValidateCredentialCommand</code>.
     * @param validate The <code>TRPValidateCredentialCommand</code>
     * @param domainID The local <code>DomainID</code>
     * @param sourceID The initiator
     * @param node The node
     * @return A <code>TRPValidateCredentialResponse</code>
     * @throws AuthenticationException When an exception occurs
     */
    public static TRPValidateCredentialResponse validate(TRPValidateCredentialCommand validate, DomainID domainID, SourceID sourceID, AuthenticationNode node)
        throws AuthenticationException {
        // The checks run in a fixed order: unknown node, then disabled node, then missing
        // credential type, then unreadable secret. Reordering them changes which
        // AuthenticationException code the initiator sees.
        if(node == null) {
            throw new AuthenticationException(AuthenticationException.UNKNOWN_INITIATOR);
        }

        if(!node.isEnabled()) {
            throw new AuthenticationException(AuthenticationException.ACCESS_DENIED);
        }

        if(!node.getCredentials().exists(validate.getCredentialType())) {
            throw new AuthenticationException(AuthenticationException.INVALID_IDENTIFICATION_INITIATOR);
        }

        byte[] privateStorage = node.getCredentials().getPrivateStorage(validate.getCredentialType());

        // A credential type can exist while its private storage is still withheld. That case is
        // reported as an internal error, not as an identification failure.
        if(privateStorage == null) {
            throw new AuthenticationException(AuthenticationException.INTERNAL_ERROR, "Authenticator denied access to secret");
        }

        CredentialAuthorizer authorizer = getAuthorizer(validate.getCredentialType());

        // The authorizer turns the stored private data into the shared secret that both sides must
        // hold for the comparison below to succeed.
        byte[] kshared = authorizer.getSharedSecret(privateStorage);
        byte[] validA = validate.getValidA();
        // Arrays.copyOf keeps the leading RND_LENGTH bytes of validA, which are the initiator's
        // random message. The MAC is recomputed from them alone.
        byte[] msgA = Arrays.copyOf(validA, SharedKeyCryptography.RND_LENGTH);
        byte[] recomputedValidA = SharedKeyCryptography.VALID_A(kshared, msgA);

        // Arrays.equals checks both length and content, so the whole received value must match the
        // recomputed one. Any difference fails validation.
        if(!Arrays.equals(recomputedValidA, validA)) {
            throw new AuthenticationException(AuthenticationException.VALIDATION_FAILED, "Failed to authenticate");
        }

        // A fresh random msgB is generated for every reply. validB combines both randoms, the
        // source ID and the domain ID under the shared secret, so it can only be reproduced by a
        // holder of that secret.
        byte[] msgB = SharedKeyCryptography.msgB();
        byte[] SID = sourceID.toBytes();
        byte[] D = domainID.toBytes();
        byte[] validB = SharedKeyCryptography.VALID_B(kshared, msgA, msgB, SID, D);

        // The cipher from the command is echoed back unchanged, because the initiator needs it to
        // interpret the reply.
        return new TRPValidateCredentialResponse(validate.getCipher(), validB);
    }

    /**
     * Gets the response to a <code>TRPRequestSecurityScopesCommand</code>.
     * @param requestScopes The <code>TRPRequestSecurityScopesCommand</code>
     * @param domainID The local <code>DomainID</code>
     * @param initiatorNode The initiator's <code>AuthenticationNode</code>
     * @param node The <code>AuthenticationNode</code> of the node being requested for
     * @param maxGrantDuration The maximum grant duration
     * @return A <code>TRPRequestSecurityScopesResponse</code>
     * @throws AuthenticationException When an exception occurs
     */
    public static TRPRequestSecurityScopesResponse requestScopes(TRPRequestSecurityScopesCommand requestScopes, DomainID domainID,
                                                                 AuthenticationNode initiatorNode, AuthenticationNode node, int maxGrantDuration)
        throws AuthenticationException {
        // The initiator is checked before the node being requested for. Only the initiator's
        // credential type is checked below; the other node just has to exist and be enabled.
        if(initiatorNode == null) {
            throw new AuthenticationException(AuthenticationException.UNKNOWN_INITIATOR);
        }

        if(!initiatorNode.isEnabled()) {
            throw new AuthenticationException(AuthenticationException.ACCESS_DENIED);
        }

        if(node == null) {
            throw new AuthenticationException(AuthenticationException.UNKNOWN_RESPONDER);
        }

        if(!node.isEnabled()) {
            throw new AuthenticationException(AuthenticationException.ACCESS_DENIED);
        }

        if(!initiatorNode.getCredentials().exists(requestScopes.getInitiator().getCredentialType())) {
            throw new AuthenticationException(AuthenticationException.INVALID_IDENTIFICATION_INITIATOR);
        }

        if(initiatorNode.getCredentials().getPrivateStorage(requestScopes.getInitiator().getCredentialType()) == null) {
            throw new AuthenticationException(AuthenticationException.INTERNAL_ERROR, "Authenticator denied access to secret");
        }

        PermissionMap initiatorNodePermissions = getPermissionsWithImplicit(initiatorNode);
        PermissionMap nodePermissions = getPermissionsWithImplicit(node);

        SecurityScope initiatorNodeScope = initiatorNodePermissions.getNodeScope();
        SecurityScope nodeScope = nodePermissions.getNodeScope();

        // The granted node scope is the intersection of both scopes, so neither node gains scope
        // the other lacks.
        SecurityScope intersectedScope = initiatorNodeScope.intersect(nodeScope);

        if(logger.isTraceEnabled()) {
            logger.trace("Initiator {} and node {} given node scope {} in domain {}", initiatorNode.getNodeID(), node.getNodeID(), intersectedScope, domainID);
        }

        byte[] iPrivateStorage = initiatorNode.getCredentials().getPrivateStorage(requestScopes.getInitiator().getCredentialType());

        if(iPrivateStorage == null) {
            throw new AuthenticationException(AuthenticationException.INTERNAL_ERROR, "Authenticator denied access to secret");
        }

        CredentialAuthorizer authorizer = getAuthorizer(requestScopes.getInitiator().getCredentialType());
        byte[] iSecret = authorizer.getSharedSecret(iPrivateStorage);
        // A fresh 256-bit key is created for each response. It leaves this method only inside the
        // key grant.
        byte[] sessionKey = BinaryUtil.create256BitKey();

        List<PermissionScope> permissionScopes = new ArrayList<PermissionScope>();

        // One PermissionScope is added per requested permission, in request order, so the list
        // lines up index for index with the request. Each entry is the intersection of the two
        // nodes' scopes for that permission.
        for(Permission p : requestScopes.getInitiator().getPermissions()) {
            PermissionScope initiatorNodePermissionScope = initiatorNodePermissions.getPermissionScope(p);
            PermissionScope nodePermissionScope = nodePermissions.getPermissionScope(p);
            PermissionScope intersectedPermissionScope = initiatorNodePermissionScope.intersect(nodePermissionScope);

            permissionScopes.add(intersectedPermissionScope);

            if(logger.isTraceEnabled()) {
                logger.trace("Node {} in domain {} granted perm {} in scope {}", requestScopes.getNodeID(), domainID, p, intersectedPermissionScope);
            }
        }

        // The requested duration is capped. For example, with desired 600 and max 300 the result
        // is 300, and with desired 120 it stays 120.
        int i = requestScopes.getDesiredDuration() > maxGrantDuration
            ? maxGrantDuration
            : requestScopes.getDesiredDuration();

        // The request block bytes and the response block bytes (A) both go into the MAC. This ties
        // the grant to both the exact request and the scopes granted.
        byte[] I = requestScopes.getBlockPDU().toBytes();

        RequestSecurityScopesInitializationBlockPDU ABlockPDU = TRPRequestSecurityScopesResponse.createBlockPDU(intersectedScope,
                                                                                                                permissionScopes,
                                                                                                                i);

        byte[] A = ABlockPDU.toBytes();
        // The MAC is computed with the initiator's secret over the domain ID, I, A and the session
        // key. An HMAC-SHA256 result is 32 bytes, the same length as the 256-bit session key.
        byte[] mac = Cryptography.mac(SecureHashAlgorithm.HMAC_SHA256, iSecret, domainID.toBytes(), I, A, sessionKey);
        // Encrypting the 32-byte MAC under the initiator's secret yields 32 bytes, for example two
        // 16-byte cipher blocks. Its length therefore matches the session key for the XOR that
        // follows.
        byte[] key = Cryptography.encrypt(getEncryptor(requestScopes.getCipher()), iSecret, mac);
        // A holder of the initiator's secret repeats the encryption of the MAC and XORs again to
        // recover the session key, as KeyGrant.getSessionKey does.
        byte[] encryptedKey = Cryptography.xor(key, sessionKey);

        KeyGrant initiatorKeyGrant = KeyGrant.create(mac, encryptedKey);

        return new TRPRequestSecurityScopesResponse(requestScopes.getCipher(), initiatorKeyGrant, ABlockPDU);
    }

    /**
     * Gets the response to a <code>TRPRequestSessionCommand</code>.
     * @param requestSession The <code>TRPRequestSessionCommand</code>
     * @param domainID The local <code>DomainID</code>
     * @param initiatorNode The initiator's <code>AuthenticationNode</code>
     * @param responderNode The responders' <code>AuthenticationNode</code>
     * @param maxGrantDuration The maximum grant duration
     * @return A <code>TRPRequestSessionResponse</code>
     * @throws AuthenticationException When an exception occurs
     */
    public static TRPRequestSessionResponse requestSession(TRPRequestSessionCommand requestSession, DomainID domainID,
                                                           AuthenticationNode initiatorNode, AuthenticationNode responderNode, int maxGrantDuration)
        throws AuthenticationException {
        // The same sequence of checks as requestScopes runs here, but both the initiator's and the
        // responder's credential types must exist and have readable storage.
        if(initiatorNode == null) {
            throw new AuthenticationException(AuthenticationException.UNKNOWN_INITIATOR);
        }

        if(!initiatorNode.isEnabled()) {
            throw new AuthenticationException(AuthenticationException.ACCESS_DENIED);
        }

        if(responderNode == null) {
            throw new AuthenticationException(AuthenticationException.UNKNOWN_RESPONDER);
        }

        if(!responderNode.isEnabled()) {
            throw new AuthenticationException(AuthenticationException.ACCESS_DENIED);
        }

        if(!initiatorNode.getCredentials().exists(requestSession.getInitiatorRequest().getCredentialType())) {
            throw new AuthenticationException(AuthenticationException.INVALID_IDENTIFICATION_INITIATOR);
        }

        if(!responderNode.getCredentials().exists(requestSession.getResponderRequest().getCredentialType())) {
            throw new AuthenticationException(AuthenticationException.INVALID_IDENTIFICATION_RESPONDER);
        }

        byte[] iPrivateStorage = initiatorNode.getCredentials().getPrivateStorage(requestSession.getInitiatorRequest().getCredentialType());

        if(iPrivateStorage == null) {
            throw new AuthenticationException(AuthenticationException.INTERNAL_ERROR, "Authenticator denied access to secret");
        }

        byte[] rPrivateStorage = responderNode.getCredentials().getPrivateStorage(requestSession.getResponderRequest().getCredentialType());

        if(rPrivateStorage == null) {
            throw new AuthenticationException(AuthenticationException.INTERNAL_ERROR, "Authenticator denied access to secret");
        }

        // Each side's secret comes from the authorizer for its own credential type, so the
        // initiator and responder may use different credential types.
        byte[] iSecret = getAuthorizer(requestSession.getInitiatorRequest().getCredentialType()).getSharedSecret(iPrivateStorage);
        byte[] rSecret = getAuthorizer(requestSession.getResponderRequest().getCredentialType()).getSharedSecret(rPrivateStorage);

        PermissionMap initiatorNodePermissions = getPermissionsWithImplicit(initiatorNode);
        PermissionMap responderNodePermissions = getPermissionsWithImplicit(responderNode);

        SecurityScope initiatorScope = initiatorNodePermissions.getNodeScope();
        SecurityScope responderScope = responderNodePermissions.getNodeScope();
        // The session scope is the intersection of both nodes' scopes. Every permission scope
        // below is narrowed to it.
        SecurityScope sessionScope = initiatorScope.intersect(responderScope);

        List<PermissionScope> initiatorPermissionScopes = new ArrayList<PermissionScope>();

        // Each initiator permission is intersected with the session scope, not with the
        // responder's scope for that permission. Entries stay in request order.
        for(Permission p : requestSession.getInitiatorRequest().getPermissions()) {
            PermissionScope scope = initiatorNodePermissions.getPermissionScope(p);
            PermissionScope intersected = scope.intersect(sessionScope);

            initiatorPermissionScopes.add(intersected);

            if(logger.isTraceEnabled()) {
                logger.trace("Node {} in domain {} granted perm {} in scope {} (scope: {} sessionScope: {})", initiatorNode.getNodeID(), domainID, p, intersected, scope, sessionScope);
            }
        }

        List<PermissionScope> responderPermissionScopes = new ArrayList<PermissionScope>();

        for(Permission p : requestSession.getResponderRequest().getPermissions()) {
            PermissionScope scope = responderNodePermissions.getPermissionScope(p);
            PermissionScope intersected = scope.intersect(sessionScope);

            responderPermissionScopes.add(intersected);

            if(logger.isTraceEnabled()) {
                logger.trace("Node {} in domain {} granted perm {} in scope {} (unintersected: {})", responderNode.getNodeID(), domainID, p, intersected, scope);
            }
        }

        // One session key is shared by both grants, so both parties end up with the same key.
        byte[] sessionKey = BinaryUtil.create256BitKey();
        int i = requestSession.getDesiredDuration() > maxGrantDuration
            ? maxGrantDuration
            : requestSession.getDesiredDuration();

        byte[] I = requestSession.getIBlock().toBytes();
        byte[] R = requestSession.getRBlock().toBytes();
        // A single response block carries the session scope, both permission lists and the capped
        // duration. Both MACs cover it.
        AuthenticationResponseBlockPDU ABlock = TRPRequestSessionResponse.createABlock(sessionScope, initiatorPermissionScopes, responderPermissionScopes, i);
        byte[] A = ABlock.toBytes();

        // The responder's grant uses rSecret over the domain ID, I, R, A and the session key. Only
        // a holder of rSecret can open it.
        byte[] rmac = Cryptography.mac(SecureHashAlgorithm.HMAC_SHA256, rSecret, domainID.toBytes(), I, R, A, sessionKey);
        byte[] rkey = Cryptography.encrypt(getEncryptor(requestSession.getCipher()), rSecret, rmac);
        byte[] rencryptedKey = Cryptography.xor(rkey, sessionKey);
        KeyGrant responderKeyGrant = KeyGrant.create(rmac, rencryptedKey);

        // The initiator's grant uses the same inputs with iSecret instead. Each party opens only
        // its own grant, yet both recover the same session key.
        byte[] imac = Cryptography.mac(SecureHashAlgorithm.HMAC_SHA256, iSecret, domainID.toBytes(), I, R, A, sessionKey);
        byte[] ikey = Cryptography.encrypt(getEncryptor(requestSession.getCipher()), iSecret, imac);
        byte[] iencryptedKey = Cryptography.xor(ikey, sessionKey);
        KeyGrant initiatorKeyGrant = KeyGrant.create(imac, iencryptedKey);

        // The responder's grant is passed before the initiator's grant.
        return new TRPRequestSessionResponse(requestSession.getCipher(), responderKeyGrant, initiatorKeyGrant, ABlock);
    }

    /**
     * Hands a credential resolve request to the authorizer for its credential type. The authorizer
     * receives the domain ID, the node's stored private data when available, and the state
     * supplied by the caller, and it produces the ResolveStage. At least one of the stored data or
     * the state must be present.
     */
    public static ResolveStage requestResolve(TRPResolveCredentialCommand resolveRequest, DomainID domainID, AuthenticationNode node, byte[] state) throws AuthenticationException {
        // A null or broadcast domain ID is rejected as an argument error. This happens before any
        // logging or node checks.
        if(domainID == null || domainID.isBroadcast()) {
            throw new IllegalArgumentException("domainID == null || domainID.isBroadcast()");
        }

        if(logger.isDebugEnabled()) {
            logger.debug("Resolving {}", resolveRequest.getRequest());
        }

        // When the request names a node ID, that node must be known and enabled. Without a node
        // ID, caller-supplied state is required instead.
        if(resolveRequest.getNodeID() != null) {
            if(node == null) {
                throw new AuthenticationException(AuthenticationException.UNKNOWN_INITIATOR);
            }

            if(!node.isEnabled()) {
                throw new AuthenticationException(AuthenticationException.ACCESS_DENIED);
            }
        } else if(state == null) {
            throw new AuthenticationException(AuthenticationException.UNKNOWN_INITIATOR);
        }

        short credentialType = resolveRequest.getRequest().getCredentialType();

        CredentialAuthorizer authorizer = getAuthorizer(credentialType);

        // Credential types other than KEY and PASSWORD have no authorizer and are rejected here.
        if(authorizer == null) {
            throw new AuthenticationException(AuthenticationException.UNSUPPORTED_IDENTIFICATION_INITIATOR);
        }

        // Without a node there is no stored credential to read, so the authorizer must rely on the
        // state alone.
        byte[] privateStorage = node == null ? null : node.getCredentials().getPrivateStorage(credentialType);

        // Neither stored credentials nor resolve state are available
        if(privateStorage == null && state == null) {
            if(logger.isDebugEnabled()) {
                logger.debug("Invalid identification initiator for nodeID={} and credentialType={}", node.getNodeID(), credentialType);
            }
            throw new AuthenticationException(AuthenticationException.INVALID_IDENTIFICATION_INITIATOR);
        }

        return authorizer.resolve(resolveRequest, domainID, privateStorage, state);
    }

    /**
     * Issues a grant that carries the local node's own shared-key secret, wrapped under the
     * related domain node's secret. Only KEY credentials are used, on both nodes.
     */
    public static TRPRequestRemoteDomainResponse requestRemote(TRPRequestRemoteDomainCommand remoteRequest, DomainID domainID, RelatedDomainNode domainNode, AuthenticationNode localNode) throws AuthenticationException {
        if(domainNode == null) {
            throw new AuthenticationException(AuthenticationException.UNKNOWN_DOMAIN);
        }

        if(!domainNode.isEnabled()) {
            throw new AuthenticationException(AuthenticationException.ACCESS_DENIED);
        }

        if(localNode == null) {
            throw new AuthenticationException(AuthenticationException.UNKNOWN_INITIATOR);
        }

        if(!localNode.isEnabled()) {
            throw new AuthenticationException(AuthenticationException.ACCESS_DENIED);
        }

        // A related domain node without a shared key yields ACCESS_DENIED. A local node without
        // one yields INVALID_IDENTIFICATION_INITIATOR.
        byte[] domainNodePrivateStorage = domainNode.getCredentials().getPrivateStorage(Credentials.KEY);

        if(domainNodePrivateStorage == null) {
            throw new AuthenticationException(AuthenticationException.ACCESS_DENIED, "Related domain node does not have shared key credentials");
        }

        byte[] localNodePrivateStorage = localNode.getCredentials().getPrivateStorage(Credentials.KEY);

        if(localNodePrivateStorage == null) {
            throw new AuthenticationException(AuthenticationException.INVALID_IDENTIFICATION_INITIATOR, "Local node does not have shared key credentials");
        }

        CredentialAuthorizer authorizer = getAuthorizer(Credentials.KEY);

        if(authorizer == null) {
            throw new AuthenticationException(AuthenticationException.UNSUPPORTED_IDENTIFICATION_INITIATOR);
        }

        byte[] dSecret = authorizer.getSharedSecret(domainNodePrivateStorage);
        byte[] iSecret = authorizer.getSharedSecret(localNodePrivateStorage);
        byte[] I = remoteRequest.getBlockPDU().toBytes();
        // The response block names the local node's ID. Both the MAC and the grant are bound to
        // it.
        byte[] A = TRPRequestRemoteDomainResponse.createBlockPDU(localNode.getNodeID()).toBytes();

        // Here the secret being delivered is iSecret, the local node's secret, and dSecret is the
        // key for the MAC, the encryption and the XOR.
        byte[] mac = Cryptography.mac(SecureHashAlgorithm.HMAC_SHA256, dSecret, domainID.toBytes(), I, A, iSecret);
        byte[] key = Cryptography.encrypt(getEncryptor(remoteRequest.getCipher()), dSecret, mac);
        byte[] encryptedKey = Cryptography.xor(key, iSecret);
        KeyGrant initiatorKeyGrant = KeyGrant.create(mac, encryptedKey);

        // When the request targeted the broadcast domain, the response also names the concrete
        // local domain ID. Otherwise that ID is omitted.
        return remoteRequest.getDomainID().isBroadcast()
            ? new TRPRequestRemoteDomainResponse(remoteRequest.getCipher(), initiatorKeyGrant, localNode.getNodeID(), domainID)
            : new TRPRequestRemoteDomainResponse(remoteRequest.getCipher(), initiatorKeyGrant, localNode.getNodeID());
    }

    /**
     * Accepts a grant issued by a remote domain and re-issues its secret to the initiator. First
     * the secret is unwrapped with the related domain node's key, then the remote MAC is checked,
     * and finally the secret is wrapped again under the initiator's own secret.
     */
    public static TRPRequestLocalDomainResponse requestLocal(TRPRequestLocalDomainCommand localRequest, DomainID domainID,
                                                             RelatedDomainNode domainNode, AuthenticationNode initiatorNode) throws AuthenticationException {
        if(domainNode == null) {
            throw new AuthenticationException(AuthenticationException.UNKNOWN_DOMAIN);
        }

        if(!domainNode.isEnabled()) {
            throw new AuthenticationException(AuthenticationException.ACCESS_DENIED);
        }

        if(initiatorNode == null) {
            throw new AuthenticationException(AuthenticationException.UNKNOWN_INITIATOR);
        }

        if(!initiatorNode.isEnabled()) {
            throw new AuthenticationException(AuthenticationException.ACCESS_DENIED);
        }

        byte[] domainNodePrivateStorage = domainNode.getCredentials().getPrivateStorage(Credentials.KEY);

        if(domainNodePrivateStorage == null) {
            throw new AuthenticationException(AuthenticationException.ACCESS_DENIED, "Related domain node does not have shared key credentials");
        }

        byte[] initiatorNodePrivateStorage = initiatorNode.getCredentials().getPrivateStorage(Credentials.KEY);

        if(initiatorNodePrivateStorage == null) {
            throw new AuthenticationException(AuthenticationException.INVALID_IDENTIFICATION_INITIATOR, "Initiator node does not have shared key credentials");
        }

        CredentialAuthorizer authorizer = getAuthorizer(Credentials.KEY);

        if(authorizer == null) {
            throw new AuthenticationException(AuthenticationException.UNSUPPORTED_IDENTIFICATION_INITIATOR);
        }

        byte[] dSecret = authorizer.getSharedSecret(domainNodePrivateStorage);
        byte[] iSecret = authorizer.getSharedSecret(initiatorNodePrivateStorage);

        // getSessionKey reverses the wrapping done in requestRemote: it encrypts the grant's MAC
        // under dSecret and XORs the result with the grant's key.
        byte[] remoteSecret = localRequest.getKeyGrant().getSessionKey(localRequest.getCipher(), dSecret);

        // The remote grant is checked before anything is issued. If it does not match, the request
        // fails with ACCESS_DENIED.
        if(!validateRemoteTicket(localRequest, dSecret, remoteSecret)) {
            throw new AuthenticationException(AuthenticationException.ACCESS_DENIED, "Remote grant validation failed");
        }

        byte[] I = localRequest.getBlockPDU().toBytes();
        // The response block names the related domain's identifier, which the MAC covers.
        byte[] A = TRPRequestLocalDomainResponse.createBlockPDU(domainNode.getRelatedDomainIdentifier()).toBytes();

        // The secret recovered from the remote grant becomes the delivered secret, and iSecret
        // becomes the key for the MAC, encryption and XOR. Only the initiator can recover it.
        byte[] mac = Cryptography.mac(SecureHashAlgorithm.HMAC_SHA256, iSecret, domainID.toBytes(), I, A, remoteSecret);
        byte[] key = Cryptography.encrypt(getEncryptor(localRequest.getCipher()), iSecret, mac);
        byte[] encryptedKey = Cryptography.xor(key, remoteSecret);
        KeyGrant keyGrant = KeyGrant.create(mac, encryptedKey);

        return new TRPRequestLocalDomainResponse(localRequest.getCipher(), keyGrant, domainNode.getRelatedDomainIdentifier());
    }

    /**
     * Recomputes the MAC the same way requestRemote builds one: from dSecret, the remote domain
     * ID, the remote request and response block bytes, and the recovered secret. If the recovered
     * secret or either block differs, the recomputed MAC no longer equals the grant's MAC.
     */
    private static boolean validateRemoteTicket(TRPRequestLocalDomainCommand command, byte[] dSecret, byte[] remoteSecret) {
        byte[] I = command.getRemoteRequestBlockPDU().toBytes();
        byte[] A = command.getRemoteResponseBlockPDU().toBytes();

        byte[] mac = Cryptography.mac(SecureHashAlgorithm.HMAC_SHA256, dSecret, command.getRemoteDomainID().toBytes(), I, A, remoteSecret);

        return Arrays.equals(mac, command.getKeyGrant().getMac());
    }

    /**
     * Gets a <code>CredentialAuthorizer</code> for a provided credential type.
     * @param credentialType The credential type
     * @return A <code>CredentialAuthorizer</code> or <code>null</code> if no such authorizer exists
     */
    private static CredentialAuthorizer getAuthorizer(short credentialType) {
        // A new authorizer is created on each call: SharedKeyAuthorizer for KEY and SRP6Authorizer
        // for PASSWORD.
        return credentialType == Credentials.KEY
            ? new SharedKeyAuthorizer()
            : credentialType == Credentials.PASSWORD
            ? new SRP6Authorizer()
            : null;
    }

    /**
     * Get a permission map with fully scoped "I am" variable and source object permissions.
     * @param node The authentication node
     * @return A PermissionMap with scoped permissions
     */
    private static PermissionMap getPermissionsWithImplicit(AuthenticationNode node) {
        return new PermissionMap.Builder(node.getPermissions())
            .addPermission(IAmPermission.create(node.getSourceIdentifier()), PermissionMap.ALL_PGIDS)
            .addPermission(IAmPermission.createVariable(node.getSourceIdentifier()), PermissionMap.ALL_PGIDS)
            .build();
    }

    /**
     * Reads the AS node identifier by parsing the source ID's bytes with the PDU type that matches
     * its ID class. Any other class throws IllegalArgumentException, so callers must check the
     * class first, as isAllowed does.
     */
    public static long getASAssignedNodeSourceIdentifier(SourceID sid) {
        long asNodeIdentifier;

        if(sid.getIDClass() == ObjectID.CLASS_AS) {
            ASAssignedPDU pdu = new PacketReader(sid.toBytes()).nextPDU(ASAssignedPDU.class);
            asNodeIdentifier = pdu.getAsNodeIdentifier();
        } else if(sid.getIDClass() == ObjectID.CLASS_VARIABLE_AS) {
            VariableASAssignedPDU pdu = new PacketReader(sid.toBytes()).nextPDU(VariableASAssignedPDU.class);
            asNodeIdentifier = pdu.getAsNodeIdentifier();
        } else {
            throw new IllegalArgumentException("sid.getIDClass() != ObjectID.CLASS_AS && sid.getIDClass() != ObjectID.CLASS_VARIABLE_AS");
        }

        return asNodeIdentifier;
    }

    /**
     * Two source IDs of the AS classes, fixed or variable in any mix, are compared only by AS node
     * identifier. For example, a CLASS_AS ID and a CLASS_VARIABLE_AS ID that both carry node
     * identifier 7 give true. Any other pairing falls back to SourceID.equals.
     */
    public static boolean isAllowed(SourceID one, SourceID two) {
        boolean equals;

        if ((one.getIDClass() == ObjectID.CLASS_AS) || (one.getIDClass() == ObjectID.CLASS_VARIABLE_AS)) {
            if ((two.getIDClass() == ObjectID.CLASS_AS) || (two.getIDClass() == ObjectID.CLASS_VARIABLE_AS)) {
                long id1  = getASAssignedNodeSourceIdentifier(one);
                long id2 = getASAssignedNodeSourceIdentifier(two);
                equals = (id1 == id2);
            } else {
                equals = one.equals(two);
            }
        } else {
            equals = one.equals(two);
        }

        return equals;
    }

    /**
     * The block cipher factory is looked up once per getEncryptor call. Every encrypt call then
     * creates a cipher at the factory's highest strength under the given key.
     */
    public static Encryptor getEncryptor(CipherAlgorithm algorithm) {
        final BlockCipherFactory f = BlockCipher.getFactory(algorithm);

        return new Encryptor() {
            @Override
            public byte[] encrypt(byte[] key, byte[] message) {
                BlockCipher cipher = f.create(f.getHighestStrength(), key);
                // The writer is sized to the message length, which matches the output when the
                // length is a whole number of blocks.
                PacketWriter writer = new PacketWriter(message.length);

                int blockSize = cipher.getBlockSize();
                // Integer division counts whole blocks. For example, a 32-byte MAC with a 16-byte
                // block gives two blocks, each encrypted on its own with no chaining between them.
                int blocks = message.length / blockSize;

                for(int i = 0; i < blocks; i++) {
                    int start = i * blockSize;
                    byte[] block = Arrays.copyOfRange(message, start, start + blockSize);

                    writer.putBytes(cipher.encrypt(block));
                }

                return writer.getBytes();
            }
        };
    }
}
