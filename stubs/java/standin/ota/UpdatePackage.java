// Stand-in for the OTA/storage service, which cannot be had here: one update package of its folder.
package standin.ota;

import com.valvotia.dof.core.Value;
import com.valvotia.dof.core.values.BooleanValue;
import com.valvotia.dof.core.values.DateTimeValue;
import com.valvotia.dof.core.values.NullableValue;
import com.valvotia.dof.core.values.StringValue;
import com.valvotia.dof.core.values.StructureValue;
import com.valvotia.dof.core.values.UInt64Value;
import com.valvotia.ota.client.SoftwarePackage;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * An uncompressed tar holding {@code manifest.json} (the {@link SoftwarePackage} fields) and a payload. The tar is
 * served from the manifest's bucket under its own file name, which is also the {@code filename} a query answers with.
 */
final class UpdatePackage {
    final File file;
    final SoftwarePackage manifest;
    /** The package as the structure {@code SoftwarePackage(Value)} reads (OTADeviceVersionQuery.packageType). */
    final Value value;

    private UpdatePackage(File file, SoftwarePackage m) {
        this.file = file;
        this.manifest = m;
        this.value = new StructureValue(Arrays.asList(
                string(m.getPackageID(), "packageID"),
                string(m.getOrganization(), "organization"),
                string(m.getModule(), "module"),
                string(m.getVersion(), "version"),
                nullable(m.getDisplayName()),
                nullable(m.getDescription()),
                string(m.getBucket(), "bucket"),
                new StringValue(file.getName()),
                new BooleanValue(required(m.getDeletable(), "isDeletable")),
                string(m.getPayloadFilename(), "payloadFilename"),
                string(m.getPackageManifestVersion(), "packageManifestVersion"),
                new UInt64Value(BigInteger.valueOf(required(m.getSize() < 0 ? null : m.getSize(), "size"))),
                nullable(m.getLicense()),
                nullable(m.getLicenseURL()),
                nullable(m.getCopyright()),
                nullable(m.getPackager()),
                new DateTimeValue(required(m.getReleaseDate(), "releaseDate")),
                nullable(m.getContentType()),
                string(m.getHashSHA256(), "hashSHA256")));
    }

    /**
     * Reads the manifest of the tar {@code file}.
     *
     * @throws IOException if the file is no tar, has no manifest.json, or the manifest lacks a field the query needs
     */
    static UpdatePackage read(File file) throws IOException {
        try (TarArchiveInputStream in = new TarArchiveInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            TarArchiveEntry entry;
            while ((entry = in.getNextTarEntry()) != null) {
                if (entry.isFile() && Paths.get(entry.getName()).normalize().toString().equals("manifest.json")) {
                    SoftwarePackage manifest = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), SoftwarePackage.class);
                    return new UpdatePackage(file, manifest);
                }
            }
        } catch (RuntimeException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
        throw new IOException(file + ": no manifest.json");
    }

    private static <T> T required(T value, String field) {
        if (value == null) {
            throw new IllegalArgumentException("manifest.json has no " + field);
        }
        return value;
    }

    private static Value string(String value, String field) {
        return new StringValue(required(value, field));
    }

    private static Value nullable(String value) {
        return new NullableValue(value == null ? null : new StringValue(value));
    }
}
