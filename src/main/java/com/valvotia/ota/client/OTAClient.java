/*
 * Runs over-the-air update tasks for one device through an IoT client: querying which software
 * packages to install, downloading and unpacking a package, and reporting install progress. Each
 * public call returns an IoTFuture at once. Remote invokes are started on the caller's thread,
 * while waiting on them and mapping replies happen on a single-thread executor, so tasks run one
 * after another and a long download holds back later results. Both requestors target the device
 * identity taken from the config's credentials, and destroy() ends both the executor and the IoT
 * client.
 */
package com.valvotia.ota.client;

import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.exception.IoTException;
import com.valvotia.dof.core.exception.response.ProviderException;
import com.valvotia.dof.core.values.ArrayValue;
import com.valvotia.dof.core.values.NullableValue;
import com.valvotia.dof.core.values.StringValue;
import com.valvotia.dof.core.values.UInt64Value;
import com.valvotia.dof.core.values.UInt8Value;
import com.valvotia.iot.client.InvokeResult;
import com.valvotia.iot.client.IoTClient;
import com.valvotia.iot.client.IoTFuture;
import com.valvotia.iot.client.RequestorObject;
import com.valvotia.iot.client.exception.TimeoutException;
import com.valvotia.ota.client.exception.InvalidPercentException;
import com.valvotia.ota.client.exception.InvalidStatusException;
import com.valvotia.ota.client.exception.OTAClientException;
import com.valvotia.storage.client.iot.Checksum;
import com.valvotia.storage.client.iot.FileDownloadClient;
import com.valvotia.storage.client.iot.FileDownloadClientConfig;
import com.google.common.io.Files;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.Charsets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OTAClient {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * One worker thread serialises all background work; it is shut down only in destroy().
     */
    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
    private IoTClient ioTClient;
    private FileDownloadClient fileClient;
    private final int timeout;
    private final ObjectID deviceID;
    private final int maxBufferSize;
    private final int perPartRetry;

    public OTAClient(IoTClient ioTClient, OTAClientConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("The config cannot be null.");
        }
        this.ioTClient = ioTClient;
        // The file download client shares this IoT client and reuses the OTA timeout and per-part
        // retry count, with the library's default maximum part size.
        FileDownloadClientConfig fileConfig = new FileDownloadClientConfig(null, FileDownloadClientConfig.DEFAULT_MAX_PART_SIZE, config.getTimeout(), config.getPerPartRetryCount());
        this.fileClient = new FileDownloadClient(ioTClient, fileConfig);
        this.timeout = config.getTimeout();

        // Requires a client config with credentials. The default OTAClientConfig constructor
        // leaves the client config null, so withIoTClientConfig must be applied first.
        this.deviceID = config.getClientConfig().getCredentials().getIdentity();
        this.maxBufferSize = config.getMaxBufferSize();
        this.perPartRetry = config.getPerPartRetryCount();

        logger.debug("Created OTA Client");
    }

    /**
     * Builds its own IoTClient from the config's client config; destroy() later destroys it.
     */
    public OTAClient(OTAClientConfig config) {
        this(new IoTClient(config.getClientConfig()), config);
    }

    /**
     * Turns a provider error into the matching OTA exception by item id. The invalid-status id
     * yields InvalidStatusException, the invalid-percent id yields InvalidPercentException, and
     * any other id yields a plain OTAClientException, each keeping the message and cause.
     */
    private OTAClientException handleError(ProviderException exception) {
        OTAClientException e;
        switch (exception.getItemID()) {
            case OTAStatusReport.INVALID_STATUS_IID:
                e = new InvalidStatusException(exception.getMessage(), exception);
                break;

            case OTAStatusReport.INVALID_PERCENT_IID:
                e = new InvalidPercentException(exception.getMessage(), exception);
                break;

            default:
                e = new OTAClientException(exception.getMessage(), exception);
                break;
        }
        return e;
    }

    /**
     * Downloads the package archive into destinationDirectory, unpacks it there, and checks the
     * payload named in the archive's manifest.json against the SHA-256 hex string that manifest
     * carries. Argument checks throw on the caller's thread. Every later failure, including a
     * checksum mismatch, completes the returned future exceptionally instead.
     */
    public IoTFuture<DownloadedFile> downloadUpdate(final String destinationDirectory, final SoftwarePackage softwarePackage) {
        if (destinationDirectory == null) {
            throw new IllegalArgumentException("destinationDirectory == null");
        }
        if (softwarePackage == null) {
            throw new IllegalArgumentException("softwarePackage == null");
        }

        logger.debug("downloadUpdate {} {}", destinationDirectory, softwarePackage);
        final IoTFuture<DownloadedFile> returnedFuture = new IoTFuture<>();

        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    File directoryFile = new File(destinationDirectory);
                    // The mkdirs result is ignored, so an existing directory is accepted as is.
                    directoryFile.mkdirs();
                    // The package filename goes through the same containment check as archive
                    // entries, so a name such as "../x" fails before any download.
                    File destinationFile = resolveEntry(destinationDirectory, softwarePackage.getFilename());
                    // Blocks this worker thread until the whole file is fetched; the bucket is
                    // wrapped in a bracketed object id string before being passed.
                    fileClient.getFile(destinationFile.getPath(), "[131:" + softwarePackage.getBucket() + "]", softwarePackage.getFilename(), null).get();

                    // Entries land in the same directory the archive was saved to.
                    extractTar(destinationFile.getPath(), destinationDirectory);


                    // manifest.json must sit at the top of the archive; if it is missing, the
                    // resulting IOException is wrapped below.
                    SoftwarePackage manifest = new Gson().fromJson(Files.toString(new File(destinationDirectory + File.separator + "manifest.json"), Charsets.UTF_8), SoftwarePackage.class);
                    // The payload is found through the manifest, not the downloaded package, and
                    // is confined to the directory by resolveEntry. Its computed bytes are
                    // compared with the decoded hex digest, and only equal byte arrays count as
                    // success.
                    byte[] downloadedFileChecksum = Checksum.compute(resolveEntry(destinationDirectory, manifest.getPayloadFilename()));
                    if (!Arrays.equals(downloadedFileChecksum, BinaryUtil.hexStringToBytes(manifest.getHashSHA256()))) {
                        returnedFuture.completeExceptionally(new OTAClientException("Invalid Checksum"));
                    } else {
                        // The result names the archive file, not the extracted payload.
                        returnedFuture.complete(new DownloadedFile(softwarePackage, destinationFile));
                    }
                } catch (IoTException ex) {
                    returnedFuture.completeExceptionally(ex);
                } catch (Exception e) {
                    returnedFuture.completeExceptionally(new IoTException(e));
                }
            }
        });
        return returnedFuture;
    }

    /**
     * Extracts the tar archive {@code dataIn} into the directory {@code dataOut}.
     */
    private void extractTar(String dataIn, String dataOut) throws IOException {
        try (TarArchiveInputStream inStream = new TarArchiveInputStream(new BufferedInputStream(new FileInputStream(dataIn)))) {
            TarArchiveEntry tarFile;
            // Each entry is either a directory, created with its parents, or a file, copied from
            // the stream. Every name is checked by resolveEntry, so one escaping entry aborts the
            // extraction with an IOException, leaving any earlier entries already written.
            while ((tarFile = (TarArchiveEntry) inStream.getNextEntry()) != null) {

                if (tarFile.isDirectory()) {
                    resolveEntry(dataOut, tarFile.getName()).mkdirs();
                    continue;
                }
                final int BUFFER = 1024;
                byte data[] = new byte[BUFFER];
                try (FileOutputStream fileOut = new FileOutputStream(resolveEntry(dataOut, tarFile.getName()))) {
                    try (BufferedOutputStream bufferedOut = new BufferedOutputStream(fileOut, BUFFER)) {
                        int count;
                        // On a tar stream, read returns -1 at the end of the current entry, not of
                        // the archive, so this loop copies exactly one entry's bytes.
                        while ((count = inStream.read(data, 0, BUFFER)) != -1) {
                            bufferedOut.write(data, 0, count);
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves a file name below the output directory and rejects names that would land outside of it.
     */
    private static File resolveEntry(String dataOut, String entryName) throws IOException {
        File target = new File(dataOut + File.separator + entryName);
        // Canonical paths resolve ".." and symbolic links before the comparison. For example,
        // dataOut "/tmp/out" with entry "../etc/x" gives "/tmp/etc/x", which is rejected.
        String base = new File(dataOut).getCanonicalPath();
        String path = target.getCanonicalPath();
        // The separator is appended so a sibling such as "/tmp/outside" does not pass as a child
        // of "/tmp/out". A path equal to the base itself, such as entry ".", is allowed.
        if (!path.equals(base) && !path.startsWith(base + File.separator)) {
            throw new IOException("Entry is outside of the target directory: " + entryName);
        }
        return target;
    }

    /**
     * Asks the device-version interface which packages are available, given the installed package
     * ids, and returns the parsed packages with the callback interval from the reply. A null list
     * or a null element throws IllegalArgumentException on the caller's thread before anything is
     * sent.
     */
    public IoTFuture<QuerySoftwarePackageResult> querySoftwarePackages(final List<String> installedSoftwarePackageIDs) {
        if (installedSoftwarePackageIDs == null) {
            throw new IllegalArgumentException("The installedSoftwarePackageIDs cannot be null.");
        }

        final IoTFuture<QuerySoftwarePackageResult> returnedFuture = new IoTFuture<>();
        RequestorObject requestor = ioTClient.createRequestor(deviceID);

        ArrayList<Value> preparedPackageIDs = new ArrayList<>(installedSoftwarePackageIDs.size());
        for (String softwarePackage : installedSoftwarePackageIDs) {
            if (softwarePackage == null) {
                throw new IllegalArgumentException("The software packages in installedSoftwarePackageIDs cannot be null.");
            }
            preparedPackageIDs.add(new StringValue(OTADeviceVersionQuery.stringEncoding, softwarePackage));
        }
        final ArrayValue softwarePackages = new ArrayValue(preparedPackageIDs);

        // The invoke starts here on the caller's thread; the worker only waits for its reply and
        // maps it.
        final IoTFuture<InvokeResult> future = requestor.invoke(OTADeviceVersionQuery.INTERFACEID, OTADeviceVersionQuery.QUERY_SOFTWARE_PACKAGES, Collections.<Value>singletonList(softwarePackages), timeout);

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits up to timeout for the reply, in addition to the timeout given to the
                    // invoke.
                    InvokeResult results = future.get(timeout);
                    ArrayValue value = (ArrayValue) results.getValue(OTADeviceVersionQuery.PACKAGES_INDEX);
                    List<Value> potentialUpdates = ((ArrayValue) results.getValue(OTADeviceVersionQuery.PACKAGES_INDEX)).get();
                    // The callback interval comes from the reply's UInt64 value, narrowed to a
                    // long.
                    long callbackInterval = ((UInt64Value) results.getValue(OTADeviceVersionQuery.CALLBACK_TIME_INDEX)).get().longValue();
                    if (potentialUpdates.size() > 0) {
                        ArrayList<SoftwarePackage> softwarePackageUpdates = new ArrayList<>(potentialUpdates.size());
                        for (Value potentialUpdate : potentialUpdates) {
                            // A package that cannot be built is logged and skipped, so the result
                            // can hold fewer packages than the reply, or none.
                            try {
                                softwarePackageUpdates.add(new SoftwarePackage(potentialUpdate));
                            } catch (IllegalArgumentException e) {
                                logger.warn("Unable to create software update.", e);
                            }
                        }
                        QuerySoftwarePackageResult result = new QuerySoftwarePackageResult(softwarePackageUpdates, callbackInterval);
                        returnedFuture.complete(result);
                    } else {
                        // An empty package list still completes, with a fresh empty list and the
                        // interval.
                        QuerySoftwarePackageResult result = new QuerySoftwarePackageResult(new ArrayList<SoftwarePackage>(), callbackInterval);
                        returnedFuture.complete(result);
                    }
                } catch (TimeoutException timeoutException) {
                    logger.warn("Device Version Query timed out.", timeoutException);
                    returnedFuture.completeExceptionally(timeoutException);
                } catch (IoTException e) {
                    logger.warn("Device Version Query failed.", e);
                    returnedFuture.completeExceptionally(e);
                }
            }
        });
        return returnedFuture;
    }

    /**
     * Install states with the numeric codes sent as the status value in progress reports; UNKNOWN
     * uses 10.
     */
    public enum SoftwareInstallStatus {
        NOTIFIED((short) 1), DOWNLOADING((short) 2), INSTALLING((short) 3), SUCCESSFUL((short) 4), ERROR((short) 5), UNKNOWN((short) 10);

        private final short statusValue;

        SoftwareInstallStatus(short value) {
            this.statusValue = value;
        }

        /**
         * Although private, this is reachable from OTAClient, because nested members share access
         * with the enclosing class.
         */
        private short value() {
            return statusValue;
        }

        private SoftwareInstallStatus fromValue(int value) {
            SoftwareInstallStatus status;
            switch (value) {
                case 1:
                    status = NOTIFIED;
                    break;
                case 2:
                    status = DOWNLOADING;
                    break;
                case 3:
                    status = INSTALLING;
                    break;
                case 4:
                    status = SUCCESSFUL;
                    break;
                case 5:
                    status = ERROR;
                    break;
                case 10:
                default:
                    status = ERROR;
                    break;
            }
            return status;
        }
    }

    /**
     * Reports the current installation status of a software package.
     *
     * @param status                SoftwareInstallStatus of install
     * @param softwarePackageID     id of the software package
     * @param updateSource          source of the update, may be null
     * @return IoTFuture of the underlying report operation, this is not retried.
     */
    public IoTFuture<Void> reportSoftwareInstallProgress(final SoftwareInstallStatus status, final String softwarePackageID, String updateSource) {
        if (status == null) {
            throw new IllegalArgumentException("Status is required");
        }
        if (softwarePackageID == null) {
            throw new IllegalArgumentException("Software package id is required");
        }

        // Every report carries five values in a fixed order: package id, status code, update
        // source, percent complete and error message. The last three are nullable, and unused
        // slots are sent as null.
        List<Value> values = new ArrayList<>(4);
        StringValue uSource = null;
        if (updateSource != null) {
            uSource = new StringValue(updateSource);
        }
        values.add(new StringValue(softwarePackageID));
        // The enum's short code is written as a UInt8.
        values.add(new UInt8Value(status.value()));
        values.add(new NullableValue(uSource));
        values.add(new NullableValue(null));
        values.add(new NullableValue(null));
        return reportSoftwareInstallProgress(values);
    }

    /**
     * Reports the percentage of the installation that is complete.
     *
     * @param status            SoftwareInstallStatus of install
     * @param softwarePackageID id of the software package
     * @param percentComplete   completed percentage of the installation
     * @return IoTFuture of the underlying report operation, this is not retried.
     */
    public IoTFuture<Void> reportSoftwareInstallProgress(final SoftwareInstallStatus status, final String softwarePackageID, final short percentComplete) {
        if (status == null) {
            throw new IllegalArgumentException("Status is required");
        }
        if (softwarePackageID == null) {
            throw new IllegalArgumentException("Software package id is required");
        }

        List<Value> values = new ArrayList<>(4);
        values.add(new StringValue(softwarePackageID));
        values.add(new UInt8Value(status.value()));
        values.add(new NullableValue(null));
        // percentComplete is not range-checked here. If the provider rejects it with the
        // invalid-percent id, handleError turns that into an InvalidPercentException.
        values.add(new NullableValue(new UInt8Value(percentComplete)));
        values.add(new NullableValue(null));
        return reportSoftwareInstallProgress(values);
    }

    /**
     * Reports the installation status together with an optional error message.
     *
     * @param status                SoftwareInstallStatus of install
     * @param softwarePackageID     id of the software package
     * @param updateSource          source of the update, may be null
     * @param errorMessage          errorMessage describing the failure, may be null
     * @return IoTFuture of the underlying report operation, this is not retried.
     */
    public IoTFuture<Void> reportSoftwareInstallProgress(final SoftwareInstallStatus status, final String softwarePackageID, String updateSource, String errorMessage) {
        if (status == null) {
            throw new IllegalArgumentException("Status is required");
        }
        if (softwarePackageID == null) {
            throw new IllegalArgumentException("Software package id is required");
        }

        StringValue uSource = null;
        if (updateSource != null) {
            uSource = new StringValue(updateSource);
        }
        List<Value> values = new ArrayList<>(4);
        values.add(new StringValue(softwarePackageID));
        values.add(new UInt8Value(status.value()));
        values.add(new NullableValue(uSource));
        values.add(new NullableValue(null));
        // A null error message is sent as an empty nullable slot rather than left out, which keeps
        // the five-slot layout.
        if (errorMessage != null) {
            values.add(new NullableValue(new StringValue(errorMessage)));
        } else {
            values.add(new NullableValue(null));
        }
        return reportSoftwareInstallProgress(values);
    }

    /**
     * Shared by all three public overloads. It sends the prepared values to the status-report
     * interface and, on the worker thread, maps the reply to a null result.
     */
    private IoTFuture<Void> reportSoftwareInstallProgress(List<Value> inputValues) {

        final IoTFuture<Void> returnFuture = new IoTFuture<>();
        RequestorObject requestor = ioTClient.createRequestor(deviceID);

        final IoTFuture<InvokeResult> future = requestor.invoke(OTAStatusReport.INTERFACEID, OTAStatusReport.REPORT_STATUS, inputValues, timeout);

        /*
         * Map the result.
         */
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits without a limit of its own, unlike querySoftwarePackages; the only
                    // timeout in play is the one handed to invoke.
                    future.get();
                    returnFuture.complete(null);
                } catch (ProviderException providerException) {
                    logger.warn("Unable to report software installation progress.", providerException);
                    returnFuture.completeExceptionally(handleError(providerException));
                } catch (IoTException iotException) {
                    logger.warn("Unable to report software installation progress.", iotException);
                    returnFuture.completeExceptionally(iotException);
                }
            }
        });
        return returnFuture;
    }

    /**
     * Shutdown stops new work but lets queued tasks run. The IoT client is destroyed right after,
     * even when the caller passed it in.
     */
    public void destroy() {
        this.executorService.shutdown();
        ioTClient.destroy();
    }

    /**
     * A software package together with the file it was downloaded to.
     */
    public class DownloadedFile {
        private final SoftwarePackage softwarePackage;
        private final File downloadedFile;

        public DownloadedFile(SoftwarePackage softwarePackage, File downloadedFile) {
            this.softwarePackage = softwarePackage;
            this.downloadedFile = downloadedFile;
        }

        public SoftwarePackage getSoftwarePackage() {
            return softwarePackage;
        }

        public File getDownloadedFile() {
            return downloadedFile;
        }

        /**
         * Only the package is printed, not the file path.
         */
        @Override
        public String toString() {
            return "DownloadedFile{" +
                    "softwarePackage=" + softwarePackage +
                    '}';
        }
    }
}
