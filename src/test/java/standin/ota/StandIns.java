/*
 * Starts, on a free loopback port, a DOF server that holds random 256-bit keys for two identities.
 * It then starts an OTAService, logged in as the service identity, which serves the tars of a
 * folder to the single device identity. The constructor waits for the service to connect, so
 * callers can use deviceConfig at once, and close stops the service before the server. The static
 * helpers build a manifest, write a tar named after it that holds manifest.json and the payload,
 * and hash a payload for the manifest.
 */
package standin.ota;

import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.security.credentials.KeyCredentials;
import com.valvotia.iot.client.IoTClientConfig;
import com.valvotia.ota.client.SoftwarePackage;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import standin.server.DOFServer;

/**
 * Test fixture: the stand-in DOF server and OTA service on a free loopback port, with one device identity, serving
 * the packages of a folder; and the making of such packages.
 */
public final class StandIns implements AutoCloseable {
    public static final DomainID DOMAIN = DomainID.create("[6:d0.ota.example]");
    public static final AuthenticationID DEVICE = AuthenticationID.create("[3:user@d0.ota.example]");
    /**
     * Only the service uses this identity; clients connect as DEVICE.
     */
    private static final AuthenticationID SERVICE = AuthenticationID.create("[3:ota@d0.ota.example]");

    private final Map<AuthenticationID, byte[]> keys = new HashMap<>();
    private final DOFServer server;
    public final OTAService service;

    public StandIns(File packagesDir) throws Exception {
        // Each instance gets fresh keys. The server receives the same map, so it can check both
        // identities.
        keys.put(DEVICE, BinaryUtil.create256BitKey());
        keys.put(SERVICE, BinaryUtil.create256BitKey());
        // Port 0 makes the server take a free port, which getPort then gives to both clients.
        server = new DOFServer(0, DOMAIN, keys);
        server.start();
        service = new OTAService("127.0.0.1:" + server.getPort(), KeyCredentials.create(DOMAIN, SERVICE, keys.get(SERVICE)),
                Collections.singletonList(DEVICE), packagesDir);
        // Waits for the service's connection, so the instance is ready to use when the constructor
        // returns.
        service.awaitConnection(20000);
    }

    /** The configuration of a device client connecting to the server. */
    public IoTClientConfig deviceConfig() {
        return new IoTClientConfig().withAddress("127.0.0.1:" + server.getPort())
                .withCredentials(KeyCredentials.create(DOMAIN, DEVICE, keys.get(DEVICE)));
    }

    @Override
    public void close() {
        service.close();
        server.close();
    }

    /** A package of the given ID, version and bucket, whose manifest names the payload's SHA-256 as given. */
    public static SoftwarePackage manifest(String packageID, String version, String bucket, String hashSHA256) {
        // The tar's file name is packageID plus ".tar" (logo-2 gives logo-2.tar), and writePackage
        // uses that name for the file.
        return new SoftwarePackage(packageID, "Valvotia", "demo", version, "Logo " + version, null, bucket,
                packageID + ".tar", true, "logo.png", "1.0", 1234, "MIT", null, "(c) Valvotia", "packager",
                new Date(1714564800000L), "image/png", hashSHA256);
    }

    /** Writes into {@code dir} the tar {@code manifest.getFilename()} holding manifest.json and the payload. */
    public static File writePackage(File dir, SoftwarePackage manifest, byte[] payload) throws IOException {
        File tar = new File(dir, manifest.getFilename());
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(tar))) {
            // manifest.json is written first, then the payload under the manifest's payload file
            // name.
            put(out, "manifest.json", new Gson().toJson(manifest).getBytes(StandardCharsets.UTF_8));
            put(out, manifest.getPayloadFilename(), payload);
        }
        return tar;
    }

    private static void put(TarArchiveOutputStream out, String name, byte[] data) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        // A tar header carries the entry's size, so the size must be set before putArchiveEntry;
        // TarArchiveOutputStream rejects writing more bytes than declared.
        entry.setSize(data.length);
        out.putArchiveEntry(entry);
        out.write(data);
        out.closeArchiveEntry();
    }

    public static String sha256Hex(byte[] data) throws NoSuchAlgorithmException {
        // Hex of the 32-byte SHA-256 digest, the form the manifest's hash field takes.
        return BinaryUtil.bytesToHexString(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
