/*
 * Maps cipher algorithms to the short appid values of the TEP, TRP and CCM families and back, and
 * tests whether an appid belongs to one of those families. Each family has one appid per cipher:
 * the base value pairs with AES, the _TWOFISH_SHA value with TWOFISH and the _SMS4_SHA value with
 * SMS4. The lookups are static and keep no state.
 */
package com.valvotia.dof.protocol.app;

import com.valvotia.dof.protocol.security.CipherAlgorithm;

public class Appids {
  public static final short DSP = 0;
  public static final short OAPv1 = 1;
  
  public static final short TEPv1 = 128;
  public static final short TEPv1_TWOFISH_SHA = 132;
  public static final short TEPv1_SMS4_SHA = 135;
  
  public static final short TRPv1 = 129;
  public static final short TRPv1_TWOFISH_SHA = 133;
  public static final short TRPv1_SMS4_SHA = 136;
  
  public static final short SGMPv1 = 130;
  public static final short SGMPv1_TWOFISH_SHA = 134;
  public static final short SGMPv1_SMS4_SHA = 137;
  
  public static final short CCMv1 = 0x6001;
  public static final short CCMv1_TWOFISH_SHA = 0x6002;
  public static final short CCMv1_SMS4_SHA = 0x6003;
  
  public static final short DPPv2 = Short.MAX_VALUE;
  
  /**
   * Returns 0 when cipher is null or is a constant the switch does not cover; for example TWOFISH
   * gives 132.
   */
  public static short getTEPAppid(CipherAlgorithm cipher) {
    short appid = 0;
    
    if(cipher != null) {
      switch(cipher) {
        case AES:
          appid = TEPv1;
          break;
        case TWOFISH:
          appid = TEPv1_TWOFISH_SHA;
          break;
        case SMS4:
          appid = TEPv1_SMS4_SHA;
          break;
      }
    }
    
    return appid;
  }
  
  public static short getTRPAppid(CipherAlgorithm cipher) {
    short appid = 0;
    
    if(cipher != null) {
      switch(cipher) {
        case AES:
          appid = TRPv1;
          break;
        case TWOFISH:
          appid = TRPv1_TWOFISH_SHA;
          break;
        case SMS4:
          appid = TRPv1_SMS4_SHA;
          break;
      }
    }
    
    return appid;
  }
  
  /**
   * Follows the same pattern as getTEPAppid for the CCM family: SMS4 gives 0x6003, and null yields
   * 0.
   */
  public static short getCCMAppid(CipherAlgorithm cipher) {
    short appid = 0;
    
    if(cipher != null) {
      switch(cipher) {
        case AES:
          appid = CCMv1;
          break;
        case TWOFISH:
          appid = CCMv1_TWOFISH_SHA;
          break;
        case SMS4:
          appid = CCMv1_SMS4_SHA;
          break;
      }
    }
    
    return appid;
  }
  
  /**
   * Inverse of getCCMAppid: 0x6002 maps back to TWOFISH. Any value outside the three CCM appids,
   * including 0, throws IllegalArgumentException rather than returning null.
   */
  public static CipherAlgorithm getCCMAlgorithm(int appid) {
    switch(appid) {
    case CCMv1: 
      return CipherAlgorithm.AES;
    case CCMv1_TWOFISH_SHA:
      return CipherAlgorithm.TWOFISH;
    case CCMv1_SMS4_SHA:
      return CipherAlgorithm.SMS4;
    default:
      throw new IllegalArgumentException("Invalid CCM appid: " + appid);
    }
  }
  
  
  /**
   * The Short argument is unboxed for each comparison, so passing null throws
   * NullPointerException.
   */
  public static boolean isTEPFamily(Short appid) {
    return appid == TEPv1 || appid == TEPv1_TWOFISH_SHA || appid == TEPv1_SMS4_SHA;
  }
  
  public static boolean isCCMFamily(Short appid) {
    return appid == CCMv1 || appid == CCMv1_TWOFISH_SHA || appid == CCMv1_SMS4_SHA;
  }
  
  public static boolean isTRPFamily(Short appid) {
    return appid == TRPv1 || appid == TRPv1_TWOFISH_SHA || appid == TRPv1_SMS4_SHA;
  }
}
