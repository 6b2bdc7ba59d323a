package com.valvotia.dof.core.security.credentials.password;

import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedBinaryException;
import com.valvotia.dof.core.exception.security.AuthenticationException;
import com.valvotia.dof.core.packet.trp.TRPResolveCredentialCommand;
import com.valvotia.dof.core.packet.trp.TRPResolveCredentialResponse;
import com.valvotia.dof.core.security.authentication.AuthenticationUtil;
import com.valvotia.dof.core.security.credentials.CredentialAuthorizer;
import com.valvotia.dof.core.security.credentials.Credentials;
import com.valvotia.dof.core.security.credentials.ResolveStage;
import com.valvotia.dof.protocol.PacketReader;
import com.valvotia.dof.protocol.PacketWriter;
import com.valvotia.dof.protocol.srp.SRPCryptography;
import com.valvotia.dof.protocol.srp.SRPResolutionRequestStage1PDU;
import com.valvotia.dof.protocol.srp.SRPResolutionRequestStage2PDU;
import com.valvotia.dof.protocol.srp.SRPResolutionResponseStage1PDU;
import com.valvotia.dof.protocol.srp.SRPResolutionResponseStage2PDU;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles resolution of password SRP credentials.
 */
public class SRP6Authorizer implements CredentialAuthorizer {
  /**
   * 32 bytes salt + 128 bytes verifier + 32 bytes kshared, matching SRP6PrivateStorage.create and
   * the PasswordCredentials layout.
   */
  private static final int PRIVATE_STORAGE_LENGTH = 192;
  private static final Logger logger = LoggerFactory.getLogger("SRP6Authorizer");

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
    if (privateStorage.length != PRIVATE_STORAGE_LENGTH)
      throw new IllegalArgumentException("privateStorage.length != PRIVATE_STORAGE_LENGTH");

    SRP6PrivateStorage storage = SRP6PrivateStorage.create(privateStorage);
    // Only the kshared part of the storage is the shared secret; s and v are dropped.
    return storage.get_kshared();
  }

  /**
   * Handles resolution of SRP credentials.
   *
   * @param command    the resolution command.
   * @param domainID   the domain id of the node authenticating this credential.
   * @param state      the state for the resolution request from the prior stage.
   * @return the resolve response.
   */
  @Override
  public ResolveStage resolve(TRPResolveCredentialCommand command, DomainID domainID, byte[] privateStorage, byte[] state) throws AuthenticationException {
    if (command.getRequest().getCredentialType() != Credentials.PASSWORD)
      throw new IllegalArgumentException("resolveRequest.getRequest().getCredentialType() != 2");

    ResolveStage stage;
    // Stage 2 runs first. It uses the private storage and yields state, and stage 1 then consumes
    // that state instead of the storage.
    if (command.getRequest().getStage() == 2)
      stage = resolveStage2(domainID,command, privateStorage);
    else if (command.getRequest().getStage() == 1)
      stage = resolveStage1(domainID,command, state);
    else
      throw new IllegalStateException("Invalid stage: " + command.getRequest().getStage());

    return stage;
  }

  /**
   * Handle a stage 2 resolution request.
   *
   * @param resolveRequest the resolution request results.
   * @return the resolution response.
   */
  private ResolveStage resolveStage2(DomainID domainID, TRPResolveCredentialCommand resolveRequest, byte[] privateStorage) {
    if (logger.isTraceEnabled())
      logger.trace("resolveStage2({}, {})", domainID, resolveRequest);

    // The cast fails with ClassCastException if a stage-2 command carries another PDU type.
    SRPResolutionRequestStage2PDU request = (SRPResolutionRequestStage2PDU)resolveRequest.getRequest();

    // Client provided public key
    byte[] A = request.getPubA();

    // dof client's credentials.
    SRP6PrivateStorage storage = SRP6PrivateStorage.create(privateStorage);
    byte[] s = storage.get_s();
    byte[] v = storage.get_v();
    byte[] kshared = storage.get_kshared();

    // Generate server private key and public key
    byte[] b = SRPCryptography.b();
    byte[] B = SRPCryptography.B(v, SRPCryptography.g, b, SRPCryptography.N);

    // Generate shared secret
    byte[] u = SRPCryptography.u(A,B);
    byte[] S = SRPCryptography.S(A,v,u,SRPCryptography.N,b);

    // These traces log A, s, B and u only; S and kshared are not logged.
    if (logger.isTraceEnabled()) {
      logger.trace("A: {}", BinaryUtil.bytesToHexString(A));
      logger.trace("s: {}", BinaryUtil.bytesToHexString(s));
      logger.trace("B: {}", BinaryUtil.bytesToHexString(B));
      logger.trace("u: {}", BinaryUtil.bytesToHexString(u));
    }

    // Send the results of stage 2: B (server ephemeral key), salt
    SRPResolutionResponseStage2PDU response = new SRPResolutionResponseStage2PDU(B, s);
    TRPResolveCredentialResponse r = resolveRequest.getDomainID().isBroadcast()
      ? new TRPResolveCredentialResponse(resolveRequest.getCipher(),response,domainID)
      :  new TRPResolveCredentialResponse(resolveRequest.getCipher(),response);

    // The state carries S and kshared out to the caller, and it must come back unchanged as the
    // state argument of stage 1.
    SRP6State st = new SRP6State(A, B, S, kshared);
    return new ResolveStage(r, st.toBytes());
  }

  /**
   * Handle a stage 1 resolution request.
   *
   * @param resolveRequest the resolution request results.
   * @param state          the state of the request.
   * @return the resolution results.
   */
  private ResolveStage resolveStage1(DomainID domainID, TRPResolveCredentialCommand resolveRequest, byte[] state) throws  AuthenticationException {
    if (domainID == null)
      throw new IllegalArgumentException("domainID == null");
    if (resolveRequest == null)
      throw new IllegalArgumentException("command == null");
    // Stage 1 cannot run without the state produced by stage 2.
    if (state == null)
      throw new IllegalArgumentException("state == null");

    if (logger.isTraceEnabled())
      logger.trace("resolveStage1({}, {})", domainID, resolveRequest);

    SRPResolutionRequestStage1PDU request = (SRPResolutionRequestStage1PDU)resolveRequest.getRequest();

    // Deserialize the request's state
    SRP6State srpState = SRP6State.create(state);

    // Deserialize the state of the SRP stage
    byte[] A = srpState.getA();
    byte[] B = srpState.getB();
    byte[] S = srpState.getS();
    byte[] kshared = srpState.getKShared();

    // Receives the claim that they know the shared secret K
    byte[] validA = request.getValidA();

    // Verify that the client knows the shared secret K
    byte[] recomputedValidA = SRPCryptography.VALID_A(A, B, S);

    if (logger.isTraceEnabled()) {
      logger.trace("A: {}", BinaryUtil.bytesToHexString(A));
      logger.trace("B: {}", BinaryUtil.bytesToHexString(B));
      logger.trace("validA: {}", BinaryUtil.bytesToHexString(validA));
      logger.trace("recomputedValidA: {}", BinaryUtil.bytesToHexString(recomputedValidA));
    }

    // A mismatch ends resolution before validB, the session key or KEY is computed.
    if (!Arrays.equals(recomputedValidA, validA))
      throw new AuthenticationException(AuthenticationException.RESOLUTION_FAILED,"SRP6 request authentication failed");

    // Compute the reply to prove to the client that we know the shared secret (as well)
    byte[] D = domainID.toBytes();
    // validB covers the client's validA and this node's domain id.
    byte[] validB = SRPCryptography.VALID_B(A, validA, S, kshared, D);

    // Derive the SRP session key
    byte[] ksrp = SRPCryptography.K_SRP(S);

    // Compute what the encryption key should be
    byte[] KEY = SRPCryptography.KEY(AuthenticationUtil.getEncryptor(resolveRequest.getCipher()), ksrp, validB, kshared);
    SRPResolutionResponseStage1PDU response = new SRPResolutionResponseStage1PDU(validB,KEY);
    TRPResolveCredentialResponse r = resolveRequest.getDomainID().isBroadcast()
      ? new TRPResolveCredentialResponse(resolveRequest.getCipher(),response,domainID)
      :  new TRPResolveCredentialResponse(resolveRequest.getCipher(),response);

    // This is the last stage, so no state is carried forward.
    return new ResolveStage(r,null);
  }

  /**
   * State of an SRP resolution request.
   */
  static class SRP6State {
    private final byte[] A;
    private final byte[] B;
    private final byte[] S;
    private final byte[] kshared;

    public SRP6State(byte[] A, byte[] B, byte[] S, byte[] kshared) {
      // The constructor copies its inputs, but the getters return the internal arrays without
      // copying.
      this.A = Arrays.copyOf(A, A.length);
      this.B = Arrays.copyOf(B, B.length);
      this.S = Arrays.copyOf(S, S.length);
      this.kshared = Arrays.copyOf(kshared, kshared.length);
    }

    public byte[] getA() { return A; }
    public byte[] getB() { return B; }
    public byte[] getS() { return S; }
    public byte[] getKShared() { return kshared; }

    public byte[] toBytes() {
      PacketWriter writer = new PacketWriter();

      // Each length is written as one byte and read back unsigned, so any field longer than 255
      // bytes will not round-trip.
      writer.putByte(A.length);
      writer.putBytes(A);

      writer.putByte(B.length);
      writer.putBytes(B);

      writer.putByte(S.length);
      writer.putBytes(S);

      writer.putByte(kshared.length);
      writer.putBytes(kshared);

      return writer.getBytes();
    }

     /**
      * Fields must be read in the same order toBytes writes them: A, B, S, kshared.
      */
     public static SRP6State create(byte[] bytes) {
      try {
        PacketReader reader = new PacketReader(bytes);

        int ALength = reader.nextUnsignedByte();
        byte[] A = reader.nextBytes(ALength);

        int Blength = reader.nextUnsignedByte();
        byte[] B = reader.nextBytes(Blength);

        int SLength = reader.nextUnsignedByte();
        byte[] S = reader.nextBytes(SLength);

        int ksharedLength = reader.nextUnsignedByte();
        byte[] kshared = reader.nextBytes(ksharedLength);

        return new SRP6State(A, B, S, kshared);
      } catch (DOFIOException e) {
        throw new MalformedBinaryException("Malformed SRP6State", e);
      }
    }
  }

  /**
   * Private storage for SRP6 credentials.
   */
  static class SRP6PrivateStorage {
    private final byte[] s;
    private final byte[] v;
    private final byte[] kshared;

    public SRP6PrivateStorage(byte[] s, byte[] v, byte[] kshared) {
      this.s = Arrays.copyOf(s, s.length);
      this.v = Arrays.copyOf(v, v.length);
      this.kshared = Arrays.copyOf(kshared, kshared.length);
    }

    public byte[] get_s() { return s; }
    public byte[] get_v() { return v; }
    public byte[] get_kshared() { return kshared; }

    public byte[] toBytes() {
      PacketWriter writer = new PacketWriter();

      // No length prefixes are written, so create can only parse this if s, v and kshared are
      // exactly 32, 128 and 32 bytes.
      writer.putBytes(s);
      writer.putBytes(v);
      writer.putBytes(kshared);

      return writer.getBytes();
    }

    public static SRP6PrivateStorage create(byte[] bytes) {
      try {
        PacketReader reader = new PacketReader(bytes);

        // Fixed offsets: bytes 0 to 31 are s, 32 to 159 are v, and 160 to 191 are kshared. Bytes
        // after 192 are not checked.
        byte[] s = reader.nextBytes(32);
        byte[] v = reader.nextBytes(128);
        byte[] kshared = reader.nextBytes(32);

        return new SRP6PrivateStorage(s, v, kshared);
      } catch (DOFIOException e) {
        throw new MalformedBinaryException("Malformed SRP6State", e);
      }
    }
  }
}
