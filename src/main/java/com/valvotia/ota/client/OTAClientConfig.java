/*
 * Immutable settings for OTAClient: the IoT client config, a timeout, a maximum buffer size and a
 * per-part retry count. Each with-method returns a new copy with one field replaced and leaves the
 * original untouched.
 */
package com.valvotia.ota.client;

import com.valvotia.iot.client.IoTClientConfig;

public class OTAClientConfig {
    private static final int MAX_MAX_PART_SIZE = 0x3fffff;
    private final IoTClientConfig clientConfig;
    private final int timeout;
    private final int maxBufferSize;
    private final int perPartRetryCount;


    /**
     * Defaults are a timeout of 10,000, a buffer of 0x3fffff and three retries per part. The
     * client config stays null, so it must be supplied through withIoTClientConfig before building
     * an OTAClient.
     */
    public OTAClientConfig() {
        this.clientConfig = null;
        this.timeout = 10_000;
        this.maxBufferSize = 0x3fffff;
        this.perPartRetryCount = 3;
    }


    /**
     * Values are stored without any range checks.
     */
    public OTAClientConfig(IoTClientConfig clientConfig, int timeout, int maxBufferSize, int perPartRetryCount) {
        this.clientConfig = clientConfig;
        this.timeout = timeout;
        this.maxBufferSize = maxBufferSize;
        this.perPartRetryCount = perPartRetryCount;
    }


    public OTAClientConfig withIoTClientConfig(IoTClientConfig config) {
        return new OTAClientConfig(config, timeout, maxBufferSize, perPartRetryCount);
    }

    public OTAClientConfig withTimeout(int timeout) {
        return new OTAClientConfig(clientConfig, timeout, maxBufferSize, perPartRetryCount);
    }

    public OTAClientConfig withMaxBufferSize(int maxBufferSize) {
        return new OTAClientConfig(clientConfig, timeout, maxBufferSize, perPartRetryCount);
    }

    public OTAClientConfig withPartRetryCount(int perPartRetryCount) {
        return new OTAClientConfig(clientConfig, timeout, maxBufferSize, perPartRetryCount);
    }


    public IoTClientConfig getClientConfig() {
        return clientConfig;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getMaxBufferSize() {
        return maxBufferSize;
    }

    public int getPerPartRetryCount() {
        return perPartRetryCount;
    }
}
