/*
 * Holds the immutable settings for the download client: the IoT client configuration, the largest
 * part in bytes, the per-part timeout in milliseconds and the per-part retry count. Each with
 * method copies the other three values into a new instance through the four-argument constructor.
 * As a result, the part-size cap is checked on every change and the original object is never
 * altered.
 */
package com.valvotia.storage.client.iot;

import com.valvotia.iot.client.IoTClientConfig;

import java.security.InvalidParameterException;

public class FileDownloadClientConfig {
    /**
     * (1 << 22) - 1 is 4194303 bytes, one byte under 4 MiB. It caps the part size here and the
     * data blob length in the interface definition.
     */
    public static final int DEFAULT_MAX_PART_SIZE = ((1 << 22) - 1);

    private final IoTClientConfig clientConfig;
    private final int maxPartSize;
    private final int perPartTimeout;
    private final int perPartRetryCount;

    /**
     * Defaults are no IoT client configuration, the largest allowed part, a 10000 ms timeout and 3
     * attempts per part.
     */
    public FileDownloadClientConfig() {
        this.clientConfig = null;
        this.maxPartSize = DEFAULT_MAX_PART_SIZE;
        this.perPartTimeout = 10000;
        this.perPartRetryCount = 3;
    }

    public FileDownloadClientConfig(IoTClientConfig clientConfig, int maxPartSize, int perPartTime, int perPartRetryCnt) {
        this.clientConfig = clientConfig;
        // Only sizes above the cap are rejected: 4194304 throws InvalidParameterException, while
        // 4194303 is accepted.
        if (maxPartSize > DEFAULT_MAX_PART_SIZE) {
            throw new InvalidParameterException("The maximum the max part size can be is " + DEFAULT_MAX_PART_SIZE);
        }
        this.maxPartSize = maxPartSize;
        this.perPartTimeout = perPartTime;
        this.perPartRetryCount = perPartRetryCnt;
    }

    public FileDownloadClientConfig withIoTClientConfig(IoTClientConfig clientConfig) {
        return new FileDownloadClientConfig(clientConfig, maxPartSize, perPartTimeout, perPartRetryCount);
    }

    public FileDownloadClientConfig withMaxPartSize(int maxPartSize) {
        if (maxPartSize > DEFAULT_MAX_PART_SIZE) {
            throw new InvalidParameterException("The maximum the max part size can be is " + DEFAULT_MAX_PART_SIZE);
        }
        return new FileDownloadClientConfig(clientConfig, maxPartSize, perPartTimeout, perPartRetryCount);
    }

    public FileDownloadClientConfig withPerPartTime(int perPartTime) {
        return new FileDownloadClientConfig(clientConfig, maxPartSize, perPartTime, perPartRetryCount);
    }

    public FileDownloadClientConfig withPartRetryCount(int perPartRetryCnt) {
        return new FileDownloadClientConfig(clientConfig, maxPartSize, perPartTimeout, perPartRetryCnt);
    }

    public IoTClientConfig getClientConfig() {
        return clientConfig;
    }

    public int getMaxPartSize() {
        return maxPartSize;
    }

    public int getPerPartTimeout() {
        return perPartTimeout;
    }

    public int getPerPartRetryCount() {
        return perPartRetryCount;
    }
}
