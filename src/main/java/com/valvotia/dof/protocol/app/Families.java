/*
 * Numeric codes for the application families TEP, OAP, CCM and TRP, plus a general code.
 */
package com.valvotia.dof.protocol.app;

public class Families {
  public static final short TEP = 0;
  public static final short OAP = 1;
  public static final short CCM = 2;
  public static final short TRP = 3;
  public static final short GENERAL = 255;
}
