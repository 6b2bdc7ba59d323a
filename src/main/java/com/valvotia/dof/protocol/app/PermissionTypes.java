/*
 * Short codes for permission types. The first four lie between 128 and 133, and the rest,
 * including the two binding variants, are below 8.
 */
package com.valvotia.dof.protocol.app;

public class PermissionTypes {
  public static final short REQUESTOR = 128;
  public static final short PROVIDER = 130;
  public static final short DEFINE = 131;
  public static final short TUNNEL_DOMAIN = 133;
  public static final short IAM = 3;
  public static final short ACTAS = 5;

  /**
   * Binding permission that allows wildcards.
   */
  public static final short BINDING_PERMISSION_WITH_WILDCARDS = 1;

  /**
   * Binding permission without wildcards.
   */

  public static final short BINDING_PERMISSION_WITHOUT_WILDCARDS = 7;

}
