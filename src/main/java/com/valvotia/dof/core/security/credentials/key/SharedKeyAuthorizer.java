package com.valvotia.dof.core.security.credentials.key;

import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.exception.security.AuthenticationException;
import com.valvotia.dof.core.packet.trp.TRPResolveCredentialCommand;
import com.valvotia.dof.core.packet.trp.TRPResolveCredentialResponse;
import com.valvotia.dof.core.security.credentials.CredentialAuthorizer;
import com.valvotia.dof.core.security.credentials.Credentials;
import com.valvotia.dof.core.security.credentials.ResolveStage;
import com.valvotia.dof.protocol.shared.SharedKeyCryptography;
import com.valvotia.dof.protocol.shared.SharedKeyResolutionRequestStage1PDU;
import com.valvotia.dof.protocol.shared.SharedKeyResolutionResponseStage1PDU;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Shared key credential authorizer.
 */
public class SharedKeyAuthorizer implements CredentialAuthorizer {

  /**
   * Returns the shared secret for this type of authorizer.
   *
   * @param privateStorage the credential's private storage.
   * @return the shared secret for this authorizer.
   */
  @Override
  public byte[] getSharedSecret(byte[] privateStorage) {
    if (privateStorage == null)
      throw new IllegalArgumentException("privateStorage == null");
    if (privateStorage.length != 32)
      throw new IllegalArgumentException("privateStorage.length != 32");

    // For shared key credentials the private storage is the 32-byte kshared itself, and the same
    // array is returned, not a copy.
    return privateStorage;
  }

  /**
   * Handles resolution of shared key credentials.
   *
   * @param command    the resolution command.
   * @param domainID   the domain id of the node authenticating this credential.
   * @return the resolve response.
   */
  @Override
  public ResolveStage resolve(TRPResolveCredentialCommand command, DomainID domainID, byte[] privateStorage, byte[] state) throws AuthenticationException {
    SharedKeyResolutionRequestStage1PDU request = (SharedKeyResolutionRequestStage1PDU)command.getRequest();

    if (privateStorage == null || privateStorage.length != 32)
      throw new IllegalArgumentException("privateStorage == null || privateStorage.length != 32");
    if (request.getCredentialType() != Credentials.KEY)
      throw new IllegalArgumentException("request.getCredentialType() != 1");
    if (request.getStage() != 1)
      throw new IllegalArgumentException("request.getStage() != 1");

    byte[] kshared = privateStorage;

    // Verify the value for A
    byte[] validA = request.getValidA();
    // The first RND_LENGTH bytes of validA are taken as msgA; the whole of validA must then equal
    // VALID_A recomputed over that prefix.
    byte[] msgA = Arrays.copyOf(validA,SharedKeyCryptography.RND_LENGTH);
    byte[] recomputedValidA = SharedKeyCryptography.VALID_A(kshared,msgA);
    // MessageDigest.isEqual returns false on a length mismatch, and for equal lengths its timing
    // does not depend on where the bytes differ.
    if (!MessageDigest.isEqual(recomputedValidA,validA))
      throw new AuthenticationException(AuthenticationException.RESOLUTION_FAILED,"Failure validating shared key");

    // Generate our challenge/proof
    byte[] msgB = SharedKeyCryptography.msgB();
    byte[] D = domainID.toBytes();
    // validB covers both nonces and this node's domain id, so the proof is tied to the answering
    // domain.
    byte[] validB = SharedKeyCryptography.VALID_B(kshared,msgA,msgB,D);

    // Construct the response
    SharedKeyResolutionResponseStage1PDU response = new SharedKeyResolutionResponseStage1PDU(validB);
    // Only a broadcast command gets this node's domainID placed in the response.
    TRPResolveCredentialResponse r = command.getDomainID().isBroadcast()
        ? new TRPResolveCredentialResponse(command.getCipher(),response,domainID)
        : new TRPResolveCredentialResponse(command.getCipher(),response);

    // Shared key resolution completes in one stage, so no state is kept.
    return new ResolveStage(r,null);
  }
}
