/*
 * Opcode constants for each protocol, grouped by name prefix: DSP, CCM, OAPv1, TEP, TRP and DPPv2.
 * DSP and DPPv2 codes are declared short and the others byte. The same numbers recur across
 * groups; for example 1 is DSP_CONFIGURATION_REQUEST, CCM_QUERY, TEP_REQUEST_CONFIRM,
 * TRP_REQUEST_KEK and DPPv2_SOURCE_LOST.
 */
package com.valvotia.dof.protocol.app;

public class Opcodes {
  public static final short DSP_QUERY = 0;
  public static final short DSP_CONFIGURATION_REQUEST = 1;
  public static final short DSP_CONFIGURATION_ACKNOWLEDGE = 2;
  public static final short DSP_CONFIGURATION_NEGATIVE_ACKNOWLEDGE = 3;
  public static final short DSP_CONFIGURATION_REJECT = 4;
  public static final short DSP_TERMINATE = 5;
  public static final short DSP_OPEN = 6;
  public static final short DSP_SECURE_OPEN_RESPONSE = 7;
  
  /**
   * CCMCommandResponseFormatPDU compares these against the low five bits of the first CCM byte, so
   * a CCM opcode above 31 could never match.
   */
  public static final byte CCM_QUERY = 1;
  public static final byte CCM_REQUEST = 2;
  
  /**
   * OAPv1 values are listed out of numeric order; for example OAPv1_EXCEPTION (9) comes after
   * OAPv1_ACTIVATE (28).
   */
  public static final byte OAPv1_CHANGE = 2;
  public static final byte OAPv1_FULLCONNECT = 3;
  public static final byte OAPv1_CONNECT = 4;
  public static final byte OAPv1_ADVERTISE = 5;
  public static final byte OAPv1_DEFINE = 6;
  public static final byte OAPv1_PROVIDE = 16;
  public static final byte OAPv1_SET = 20;
  public static final byte OAPv1_ACTIVATE = 28;
  public static final byte OAPv1_EXCEPTION = 9;
  public static final byte OAPv1_GET = 10;
  public static final byte OAPv1_INVOKE = 12;
  public static final byte OAPv1_OPEN = 14;
  public static final byte OAPv1_SIGNAL = 22;
  public static final byte OAPv1_SUBSCRIBE = 24;
  public static final byte OAPv1_REGISTER = 25;
  public static final byte OAPv1_WATCH = 30;
  
  public static final byte TEP_REJECT = 0;
  /**
   * TEP_REQUEST_CONFIRM and TEP_ACCEPT_CONFIRM_ACK share the value 1, so they cannot both appear
   * as case labels in the same switch.
   */
  public static final byte TEP_REQUEST_CONFIRM = 1;
  public static final byte TEP_ACCEPT_CONFIRM_ACK = 1;
  public static final byte TEP_END_SESSION = 5;
  public static final byte TEP_SESSION_ENDING = 6;
  
  public static final byte TRP_REJECT = 0;
  public static final byte TRP_REQUEST_KEK = 1;
  public static final byte TRP_REQUEST_RANDOM = 2;
  public static final byte TRP_REQUEST_SESSION = 3;
  public static final byte TRP_REQUEST_SECURITY_SCOPES = 4;
  public static final byte TRP_RESOLVE_DISCOVERED_CREDENTIAL = 5;
  public static final byte TRP_RESOLVE_CREDENTIAL = 6;
  public static final byte TRP_REQUEST_LOCAL_DOMAIN = 7;
  public static final byte TRP_REQUEST_REMOTE_DOMAIN = 8;
  public static final byte TRP_VALIDATE_CREDENTIAL = 9;
  public static final byte TRP_REQUEST_DISCOVERED_REMOTE_DOMAIN = 10;
  public static final byte TRP_REQUEST_SECURITY_SCOPES_ALT = 11;
  
  public static final short DPPv2_SOURCE_LOST = 1;
  public static final short DPPv2_OPERATION_RENAME = 2;
  public static final short DPPv2_PING = 3;
  public static final short DPPv2_CANCEL_ALL = 4;
  public static final short DPPv2_HEARTBEAT = 5;
  public static final short DPPv2_SID_QUERY = 6;
  public static final short DPPv2_SOURCE_FOUND = 8;
  /**
   * DPPv2_NODE_DOWN is 0 and is declared after the others; the value 7 is not used in this group.
   */
  public static final short DPPv2_NODE_DOWN = 0;
}
