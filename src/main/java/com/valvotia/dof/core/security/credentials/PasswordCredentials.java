package com.valvotia.dof.core.security.credentials;

import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.exception.DOFIOException;
import com.valvotia.dof.core.exception.MalformedStringException;
import com.valvotia.dof.core.string.FormatStringAdapter;
import com.valvotia.dof.core.string.FormatStringReader;
import com.valvotia.dof.core.string.FormatStringWriter;
import com.valvotia.dof.protocol.security.Cryptography;
import com.valvotia.dof.protocol.security.SecurityDomainPDU;
import com.valvotia.dof.protocol.security.SecurityNodeIdentifierPDU;
import com.valvotia.dof.protocol.srp.SRPCryptography;
import com.valvotia.dof.protocol.srp.SRPPersistencePDU;

import java.util.Arrays;

/**
 * Password based credentials.
 */
public class PasswordCredentials extends Credentials {
  /**
   * Stored only as the credential type tag; StringAdapter.read compares the parsed type against
   * it.
   */
  public static final short TYPE = Credentials.PASSWORD;

  private final DomainID domainID;
  private final AuthenticationID identity;
  private final byte[] partialX;
  private final byte[] privateStorage;

  /**
   * Private constructor.
   */
  private PasswordCredentials(DomainID domainID, AuthenticationID identity, byte[] partialX) {
    this.domainID = domainID;
    this.identity = identity;
    this.partialX = partialX;

    // Compute salt, password hash, password verifier, and shared key
    final byte[] s = SRPCryptography.s();
    final byte[] x = SRPCryptography.x(s, partialX);
    final byte[] v = SRPCryptography.v(SRPCryptography.g, x, SRPCryptography.N);
    final byte[] kshared = Cryptography.random(32);

    // Compute private storage (i.e., salt, password verifier, and shared key)
    this.privateStorage = Cryptography.concat(s, v, kshared);
  }

  /**
   * Returns the value for partial-x.
   */
  public byte[] getPartialX() {
    // Returns a copy, so callers cannot alter the array the credential keeps.
    return Arrays.copyOf(partialX,partialX.length);
  }

  /**
   * Returns the credential type.
   */
  @Override
  public short getType() {
    return TYPE;
  }

  /**
   * Returns the domain id for this credential.
   */
  @Override
  public DomainID getDomainID() {
    return domainID;
  }

  /**
   * Returns the identity for this credential.
   */
  @Override
  public AuthenticationID getIdentity() {
    return identity;
  }

  /**
   * Returns the credential's private storage.
   */
  @Override
  public byte[] getPrivateStorage() {
    return Arrays.copyOf(privateStorage,privateStorage.length);
  }

  /**
   * Provides a String representation of this credential.
   */
  @Override
  public String toString() {
    // partialX is left out here, so this form is not the one StringAdapter reads back.
    return String.format("<%d:%s;%s>", TYPE, domainID.toString(), identity.toString());
  }

  /**
   * Returns a binary serialization of this credential.
   */
  @Override
  public byte[] toBytes() {
    return new SRPPersistencePDU(
      new SecurityDomainPDU(domainID.getPDU()),
      new SecurityNodeIdentifierPDU(identity.getPDU()),
      partialX).toBytes();
  }

  /**
   * Creates a new credential.
   */
  public static PasswordCredentials create(DomainID domainID, AuthenticationID identity, String password) {
    // The password is turned into bytes with asciiStringToBytes and combined with the identity's
    // bytes, so partialX is bound to this identity.
    return new PasswordCredentials(
      domainID,
      identity,
      SRPCryptography.partial_x(identity.toBytes(),BinaryUtil.asciiStringToBytes(password)));
  }

  /**
   * Creates a password credential from the given binary serialization.
   */
  public static PasswordCredentials create(SRPPersistencePDU pdu) {
    return new PasswordCredentials(
      DomainID.create(pdu.getSecurityDomain().getSecurityDomain()),
      AuthenticationID.create(pdu.getSecurityNodeIdentifier().getSecurityNodeIdentifier()),
      pdu.getPartialX());
  }

  /**
   * Password credential to and from a string adapter.
   */
  public static class StringAdapter implements FormatStringAdapter<PasswordCredentials> {
    public StringAdapter() { }

    /**
     * Reads the Password Credential from the given reader.
     */
    @Override
    public PasswordCredentials read(FormatStringReader reader) throws DOFIOException {
      if (reader.nextChar() != '<') {
        throw new MalformedStringException("Credentials must begin with <");
      }
      // The parsed int is cut to 16 bits before it is compared with TYPE.
      if ((short) reader.nextInt() != TYPE) {
        throw new MalformedStringException("Type is not PASSWORD");
      }
      if (reader.nextChar() != ':') {
        throw new MalformedStringException("Credentials must be deliminated by :");
      }
      DomainID domainID = reader.nextObject(DomainID.class);
      if (reader.nextChar() != ';') {
        throw new MalformedStringException("Credentials must be deliminated by ;");
      }
      AuthenticationID identity = reader.nextObject(AuthenticationID.class);
      if (reader.nextChar() != ';') {
        throw new MalformedStringException("Credentials must be deliminated by ;");
      }
      byte[] partialX = reader.nextObject(byte[].class);

      return new PasswordCredentials(domainID, identity, partialX);
    }

    /**
     * Writes the given Password Credential to the writer.
     */
    @Override
    public void write(FormatStringWriter writer, PasswordCredentials value) {
      // The field order must match what read expects: type, domain, identity, then partialX.
      writer
          .putChar('<').putInt(TYPE).putChar(':')
          .putObject(value.domainID)
          .putChar(';')
          .putObject(value.identity)
          .putChar(';')
          .putObject(value.partialX)
          .putChar('>');
    }
  }
}
