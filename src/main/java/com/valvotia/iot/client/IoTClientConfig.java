/*
 * Holds the connection settings for an IoT client as an immutable value: name, host, port, TLS
 * flag, credentials, reconnect period and four listeners. The no-argument constructor fills in
 * defaults and a random name. Each with-method copies all ten fields into a new instance with one
 * value replaced (two for withAddress), so a config is built by chaining calls. withAddress splits
 * a host[:port] string through java.net.URI and falls back to the default port when none is given.
 */
package com.valvotia.iot.client;

import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.core.security.credentials.Credentials;
import com.valvotia.dof.protocol.security.Cryptography;

import java.net.URI;
import java.net.URISyntaxException;

public class IoTClientConfig {

    public static final String DEFAULT_HOST = "localhost";
    public static final int DEFAULT_PORT = 3567;
    public static final long DEFAULT_RECONNECT_PERIOD = 30000;

    private final String name;
    private final String host;
    private final boolean isTLS;
    private final int port;

    private final Credentials credentials;

    private final long reconnectPeriod;

    private final ProvideListener provideListener;
    private final InterestListener interestListener;

    private final ConnectionStateListener connectionStateListener;

    private final DebugListener debugListener;

    /**
     * The name is built from 16 random bytes rendered as hex, so two default configs are very
     * unlikely to share one. TLS is off, and credentials and all four listeners are null, so each
     * of those getters returns null until a with-method sets it.
     */
    public IoTClientConfig() {
        this(BinaryUtil.bytesToHexString(Cryptography.random(16)), DEFAULT_HOST, DEFAULT_PORT, false, null, DEFAULT_RECONNECT_PERIOD, null, null, null, null);
    }

    /**
     * Stores the arguments as given with no validation, so nulls and a zero or negative port or
     * period are all accepted. Listener and credential objects are kept by reference, not copied.
     */
    public IoTClientConfig(String name, String host, int port, boolean isTLS, Credentials credentials, long reconnectPeriod, ProvideListener provideListener, InterestListener interestListener, ConnectionStateListener connectionStateListener, DebugListener debugListener) {

        this.name = name;
        this.host = host;
        this.isTLS = isTLS;
        this.port = port;

        this.credentials = credentials;

        this.reconnectPeriod = reconnectPeriod;

        this.provideListener = provideListener;
        this.interestListener = interestListener;

        this.connectionStateListener = connectionStateListener;

        this.debugListener = debugListener;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isTLS() {
        return isTLS;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public ProvideListener getProvideListener() {
        return provideListener;
    }

    public InterestListener getInterestListener() {
        return interestListener;
    }

    public ConnectionStateListener getConnectionStateListener() {
        return connectionStateListener;
    }

    public DebugListener getDebugListener() {
        return debugListener;
    }

    public long getReconnectPeriod() {
        return reconnectPeriod;
    }

    /**
     * Each with-method leaves this instance untouched and returns a new one, so callers must keep
     * the returned config. For example, calling cfg.withPort(4000) and discarding the result
     * changes nothing in cfg.
     */
    public IoTClientConfig withName(String name) {
        return new IoTClientConfig(name, host, port, isTLS, credentials, reconnectPeriod, provideListener, interestListener, connectionStateListener, debugListener);
    }

    public IoTClientConfig withHost(String host) {
        return new IoTClientConfig(name, host, port, isTLS, credentials, reconnectPeriod, provideListener, interestListener, connectionStateListener, debugListener);
    }

    public IoTClientConfig withPort(int port) {
        return new IoTClientConfig(name, host, port, isTLS, credentials, reconnectPeriod, provideListener, interestListener, connectionStateListener, debugListener);
    }

    /**
     * Replaces host and port together from one string. "hostA:4000" gives host hostA and port
     * 4000, while "hostA" gives port DEFAULT_PORT (3567). The string is parsed twice, once per
     * helper, and a syntax error surfaces as IllegalArgumentException.
     */
    public IoTClientConfig withAddress(String address) {
        return new IoTClientConfig(name, parseHost(address), parsePort(address), isTLS, credentials, reconnectPeriod, provideListener, interestListener, connectionStateListener, debugListener);
    }

    public IoTClientConfig withTLS(boolean isTLS) {
        return new IoTClientConfig(name, host, port, isTLS, credentials, reconnectPeriod, provideListener, interestListener, connectionStateListener, debugListener);
    }

    public IoTClientConfig withCredentials(Credentials credentials) {
        return new IoTClientConfig(name, host, port, isTLS, credentials, reconnectPeriod, provideListener, interestListener, connectionStateListener, debugListener);
    }

    public IoTClientConfig withReconnectPeriod(long reconnectPeriod) {
        return new IoTClientConfig(name, host, port, isTLS, credentials, reconnectPeriod, provideListener, interestListener, connectionStateListener, debugListener);
    }

    public IoTClientConfig withProvideListener(ProvideListener provideListener) {
        return new IoTClientConfig(name, host, port, isTLS, credentials, reconnectPeriod, provideListener, interestListener, connectionStateListener, debugListener);
    }

    public IoTClientConfig withInterestListener(InterestListener interestListener) {
        return new IoTClientConfig(name, host, port, isTLS, credentials, reconnectPeriod, provideListener, interestListener, connectionStateListener, debugListener);
    }

    public IoTClientConfig withConnectionStateListener(ConnectionStateListener connectionStateListener) {
        return new IoTClientConfig(name, host, port, isTLS, credentials, reconnectPeriod, provideListener, interestListener, connectionStateListener, debugListener);
    }

    public IoTClientConfig withDebugListener(DebugListener debugListener) {
        return new IoTClientConfig(name, host, port, isTLS, credentials, reconnectPeriod, provideListener, interestListener, connectionStateListener, debugListener);
    }


    /**
     * Prefixing a dummy scheme makes URI treat the address as an authority, so host and port are
     * split out; without it, "hostA:4000" would parse as scheme hostA. URI.getHost returns null
     * when the authority is not a valid server-based host, for example one containing an
     * underscore, and that null is passed on.
     */
    private static String parseHost(String address) {
        try {
            URI uri = new URI("my://" + address);
            return uri.getHost();
        }
        catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid address: " + address, e);
        }
    }

    /**
     * URI.getPort reports -1 when no port is present, which maps to DEFAULT_PORT; an explicit port
     * is returned as written.
     */
    private static int parsePort(String address) {
        try {
            URI uri = new URI("my://" + address);
            return uri.getPort() == -1 ? DEFAULT_PORT : uri.getPort();
        }
        catch (URISyntaxException e) {
            throw new IllegalArgumentException("Invalid address: " + address, e);
        }
    }
}
