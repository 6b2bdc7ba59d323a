/*
 * Pairs a credential resolution response with the state bytes a later resolution stage needs; the
 * getters return the stored references without copying.
 */
package com.valvotia.dof.core.security.credentials;

import com.valvotia.dof.core.packet.trp.TRPResolveCredentialResponse;

/**
 * Resolution request results.
 */
public class ResolveStage {
  private final TRPResolveCredentialResponse response;
  /**
   * Serialized SRP6State after SRP stage 2, later passed back into stage 1; null when the handler
   * returns its final response.
   */
  private final byte[] state;

  public ResolveStage(TRPResolveCredentialResponse response, byte[] state) {
    this.response = response;
    this.state = state;
  }

  public TRPResolveCredentialResponse getResponse() {
    return response;
  }

  public byte[] getState() {
    return state;
  }
}
