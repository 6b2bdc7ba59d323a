/*
 * Carries the settings that PDU adapters receive while reading: transport kind, two protocol
 * versions, command and secure flags, a first application byte and an application id. All fields
 * are final. Each with method returns a new context that differs in one field, so a context can be
 * shared and derived from without affecting others.
 */
package com.valvotia.dof.protocol;

public class PDUContext {
    private final TransportType transportType;
    private final byte dnpVersion;
    private final byte dppVersion;
    private final boolean isCommand;
    private final boolean isSecure;
    private final byte commandFirstAppByte;
    private final int securityModeAppid;

    /**
     * Defaults to a lossy, non-secure command context. Both versions are set to -1, which matches
     * none of the ProtocolVersions constants, and the last two fields are zero.
     */
    public PDUContext() {
        this(TransportType.LOSSY, (byte)-1, (byte)-1, true, false, (byte)0, 0);
    }

    /**
     * Takes every field as given, with no checks.
     */
    public PDUContext(
            TransportType transportType,
            byte dnpVersion,
            byte dppVersion,
            boolean isCommand,
            boolean isSecure,
            byte commandFirstAppByte,
            int securityModeAppid
    ) {
        this.transportType = transportType;
        this.dnpVersion = dnpVersion;
        this.dppVersion = dppVersion;
        this.isCommand = isCommand;
        this.isSecure = isSecure;
        this.commandFirstAppByte = commandFirstAppByte;
        this.securityModeAppid = securityModeAppid;
    }

    public TransportType getTransportType() {
        return transportType;
    }

    public byte getDNPVersion() {
        return dnpVersion;
    }
    public byte getDPPVersion() { return dppVersion; }

    public boolean isCommand() {
        return isCommand;
    }

    public boolean isSecure() {
        return isSecure;
    }

    public byte getCommandFirstAppByte() {
        return commandFirstAppByte;
    }

    public int getSecurityModeAppid() {
        return securityModeAppid;
    }

    /**
     * Each with method copies every field except the named one and leaves this context unchanged.
     */
    public PDUContext withTransportType(TransportType transportType) {
        return new PDUContext(transportType, dnpVersion, dppVersion, isCommand, isSecure, commandFirstAppByte, securityModeAppid);
    }

    public PDUContext withDNPVersion(byte dnpVersion) {
        return new PDUContext(transportType, dnpVersion, dppVersion, isCommand, isSecure, commandFirstAppByte, securityModeAppid);
    }

    public PDUContext withDPPVersion(byte dppVersion) {
        return new PDUContext(transportType, dnpVersion, dppVersion, isCommand, isSecure, commandFirstAppByte, securityModeAppid);
    }

    public PDUContext withCommand(boolean isCommand) {
        return new PDUContext(transportType, dnpVersion, dppVersion, isCommand, isSecure, commandFirstAppByte, securityModeAppid);
    }

    /**
     * For example, ctx.withSecure(true).withCommand(false) leaves ctx as it was and returns a
     * secure, non-command copy.
     */
    public PDUContext withSecure(boolean isSecure) {
        return new PDUContext(transportType, dnpVersion, dppVersion, isCommand, isSecure, commandFirstAppByte, securityModeAppid);
    }

    public PDUContext withCommandFirstAppByte(byte commandFirstAppByte) {
        return new PDUContext(transportType, dnpVersion, dppVersion, isCommand, isSecure, commandFirstAppByte, securityModeAppid);
    }

    public PDUContext withSecurityModeAppid(int securityModeAppid) {
        return new PDUContext(transportType, dnpVersion, dppVersion, isCommand, isSecure, commandFirstAppByte, securityModeAppid);
    }

    /**
     * Lists every field; PacketReader.nextPDU writes this text into its trace log.
     */
    @Override
    public String toString() {
        return "PDUContext [transportType=" + transportType + ", dnpVersion=" + dnpVersion + ", dppVersion="
                + dppVersion + ", isCommand=" + isCommand + ", isSecure=" + isSecure
                + ", commandFirstAppByte=" + commandFirstAppByte + ", securityModeAppid=" + securityModeAppid
                + "]";
    }

}
