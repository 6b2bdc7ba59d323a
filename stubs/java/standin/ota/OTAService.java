// Stand-in for the OTA/storage service, which cannot be had here: answers the OTA client from a folder of packages.
package standin.ota;

import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.InterfaceID;
import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.exception.IoTException;
import com.valvotia.dof.core.exception.response.ProviderException;
import com.valvotia.dof.core.security.credentials.KeyCredentials;
import com.valvotia.dof.core.values.ArrayValue;
import com.valvotia.dof.core.values.UInt64Value;
import com.valvotia.iot.client.IoTClient;
import com.valvotia.iot.client.IoTFuture;
import com.valvotia.iot.client.ProviderCallback;
import com.valvotia.iot.client.ProviderObject;
import com.valvotia.iot.client.Values;
import com.valvotia.ota.client.OTADeviceVersionQuery;
import com.valvotia.ota.client.OTAStatusReport;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.DOFServer;

/**
 * Connects with its own identity to a DOF server through the project's IoTClient and provides there:
 * <ul>
 * <li>OTADeviceVersionQuery and OTAStatusReport on the object of each device identity it is given;</li>
 * <li>the file-download interface on {@code [131:<bucket>]} for each bucket the packages name, serving their tars.</li>
 * </ul>
 * The packages are the {@code *.tar} files of a folder, read once at start (see {@link UpdatePackage}).
 */
public class OTAService implements ProviderCallback {
    /** The callback interval (seconds) a query answers with: one day, as QuerySoftwarePackageResult assumes. */
    static final long CALLBACK_INTERVAL = 24 * 60 * 60;

    /** A status report as a device sent it; percentComplete, updateType and error may be null. */
    public record StatusReport(ObjectID device, String packageID, short status, String updateType, Short percentComplete, String error) {
    }

    private final List<UpdatePackage> packages = new ArrayList<>();
    private final List<StatusReport> reports = new CopyOnWriteArrayList<>();
    private final IoTClient client;

    public OTAService(String address, KeyCredentials credentials, Collection<? extends ObjectID> devices, File packagesDir) throws IOException {
        File[] files = packagesDir.listFiles((dir, name) -> name.endsWith(".tar"));
        if (files == null) {
            throw new IOException("Not a folder: " + packagesDir);
        }
        Arrays.sort(files);
        Map<String, Map<String, File>> buckets = new HashMap<>();
        for (File file : files) {
            UpdatePackage p = UpdatePackage.read(file);
            packages.add(p);
            buckets.computeIfAbsent(p.manifest.getBucket(), b -> new HashMap<>()).put(file.getName(), file);
            System.out.println("OTA service: package " + p.manifest.getPackageID() + " version " + p.manifest.getVersion()
                    + " in [131:" + p.manifest.getBucket() + "] as " + file.getName());
        }

        client = new IoTClient(address, credentials);
        for (ObjectID device : devices) {
            ProviderObject provider = client.createProvider(device);
            provider.provide(OTADeviceVersionQuery.DEFINITION, this);
            provider.provide(OTAStatusReport.DEFINITION, this);
        }
        for (Map.Entry<String, Map<String, File>> bucket : buckets.entrySet()) {
            client.createProvider(ObjectID.create("[131:" + bucket.getKey() + "]"))
                    .provide(FileDownloadProvider.DEFINITION, new FileDownloadProvider(bucket.getValue()));
        }
    }

    /** Waits until the service's connection to the server is open. */
    public void awaitConnection(int timeout) throws IoTException {
        client.awaitConnection(timeout).get();
    }

    /** The status reports received so far, oldest first. */
    public List<StatusReport> getReports() {
        return Collections.unmodifiableList(reports);
    }

    public void close() {
        client.destroy();
    }

    @Override
    public IoTFuture<List<Value>> invoke(ObjectID objectID, InterfaceID interfaceID, int memberID, List<Value> parameters) {
        if (interfaceID.equals(OTADeviceVersionQuery.INTERFACEID)) {
            Set<String> installed = new HashSet<>();
            for (Value id : ((ArrayValue) parameters.get(OTADeviceVersionQuery.PACKAGE_IDS_INDEX)).get()) {
                installed.add(Values.asString(id));
            }
            List<Value> available = new ArrayList<>();
            for (UpdatePackage p : packages) {
                if (!installed.contains(p.manifest.getPackageID())) {
                    available.add(p.value);
                }
            }
            return IoTFuture.completedFuture(Arrays.<Value>asList(new ArrayValue(available), new UInt64Value(BigInteger.valueOf(CALLBACK_INTERVAL))));
        }

        StatusReport report = new StatusReport(objectID,
                Values.asString(parameters.get(OTAStatusReport.PACKAGE_ID_IDX)),
                Values.asShort(parameters.get(OTAStatusReport.STATUS_IDX)),
                Values.asString(parameters.get(OTAStatusReport.UPDATE_TYPE_IDX)),
                Values.asShort(parameters.get(OTAStatusReport.PERCENT_COMPLETE_IDX)),
                Values.asString(parameters.get(OTAStatusReport.ERROR_IDX)));
        System.out.println("OTA service: " + report.device() + " reports package " + report.packageID() + ", status " + report.status()
                + ", source " + report.updateType() + ", percent " + report.percentComplete() + ", error " + report.error());
        if (report.status() > OTAStatusReport.STATUS_FAILED) {
            return IoTFuture.exceptionallyCompletedFuture(new ProviderException(OTAStatusReport.INVALID_STATUS_IID));
        }
        if (report.percentComplete() != null && report.percentComplete() > 100) {
            return IoTFuture.exceptionallyCompletedFuture(new ProviderException(OTAStatusReport.INVALID_PERCENT_IID));
        }
        reports.add(report);
        return IoTFuture.completedFuture(Collections.<Value>emptyList());
    }

    @Override
    public IoTFuture<Boolean> allowRegister(ObjectID resourceObjectID, InterfaceID interfaceID, int memberID) {
        return null;
    }

    @Override
    public IoTFuture<Boolean> allowSubscribe(ObjectID resourceObjectID, InterfaceID interfaceID, int memberID, int minimumDelta) {
        return null;
    }

    @Override
    public IoTFuture<Value> get(ObjectID objectID, InterfaceID interfaceID, int memberID) {
        return null;
    }

    @Override
    public IoTFuture<Void> set(ObjectID objectID, InterfaceID interfaceID, int memberID, Value newValue) {
        return null;
    }

    /**
     * Starts the stand-in DOF server and this service in one process.
     * Arguments: {@code <port> <domain> <keys-file> <service-identity> <packages-dir>}; the keys file is the server's
     * (one {@code <identity> <64 hex>} line a key) and must hold the service identity. The service provides the OTA
     * interfaces on every other identity the server knows.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("Usage: OTAService <port> <domain> <keys-file> <service-identity> <packages-dir>");
            System.exit(2);
        }
        DomainID domain = DomainID.create(args[1]);
        Map<AuthenticationID, byte[]> keys = DOFServer.readKeys(args[2]);
        AuthenticationID self = AuthenticationID.create(args[3]);
        if (!keys.containsKey(self)) {
            System.err.println("The keys file has no key for " + self);
            System.exit(2);
        }
        DOFServer server = new DOFServer(Integer.parseInt(args[0]), domain, keys);
        server.start();
        List<AuthenticationID> devices = new ArrayList<>(server.getIdentities());
        devices.remove(self);
        OTAService service = new OTAService("127.0.0.1:" + server.getPort(), KeyCredentials.create(domain, self, keys.get(self)), devices, new File(args[4]));
        service.awaitConnection(30000);
        System.out.println("OTA service: open as " + self + " on port " + server.getPort() + ", serving devices " + devices);
    }
}
