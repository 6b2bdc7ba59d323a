/*
 * Runs the OTA client against an in-process DOF server and OTA service that serve package files
 * written to a temporary folder before each test. Each test makes two manifests for the same
 * random payload: one whose hash matches it and one whose hash is of a single other byte. Query,
 * download, verification and status reporting go through the client, and the reports the service
 * received are read back from standIns.service.
 */
package com.valvotia.ota.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valvotia.dof.protocol.security.Cryptography;
import com.valvotia.ota.client.OTAClient.SoftwareInstallStatus;
import com.valvotia.ota.client.exception.InvalidStatusException;
import com.valvotia.ota.client.exception.OTAClientException;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ota.OTAService.StatusReport;
import standin.ota.StandIns;

/**
 * The OTA client's jobs against the stand-in DOF server and OTA service, with a package folder made at run time.
 */
public class OTAClientTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * 5000 random bytes, new for each test instance.
	 */
	private final byte[] payload = Cryptography.random(5000);
	private SoftwarePackage good;
	private SoftwarePackage bad;
	private StandIns standIns;
	private OTAClient client;

	@Before
	public void setUp() throws Exception {
		File packages = temp.newFolder("packages");
		// Hash of the real payload, so this package passes verification.
		good = StandIns.manifest("logo-2", "2.0.0", "d0.ota.example-images", StandIns.sha256Hex(payload));
		// Hash of the one-byte array {1}, which does not match the payload written for this
		// package.
		bad = StandIns.manifest("logo-1", "1.1.0", "d0.ota.example-images", StandIns.sha256Hex(new byte[]{1}));
		StandIns.writePackage(packages, good, payload);
		StandIns.writePackage(packages, bad, payload);
		standIns = new StandIns(packages);
		// The client is built from the device configuration StandIns supplies; tearDown destroys
		// it before the services close.
		client = new OTAClient(new OTAClientConfig(standIns.deviceConfig(), 10000, 0x3fffff, 3));
	}

	@After
	public void tearDown() {
		client.destroy();
		standIns.close();
	}

	@Test
	public void queryAnswersThePackagesNotInstalled() throws Exception {
		// With logo-1 named in the query, the result holds only the logo-2 package.
		QuerySoftwarePackageResult result = client.querySoftwarePackages(Collections.singletonList("logo-1")).get(20000);

		assertEquals(Collections.singletonList(good), result.getSoftwareUpdates());
		// Deletable is a Boolean, compared with Boolean.TRUE.
		assertEquals(Boolean.TRUE, result.getSoftwareUpdates().get(0).getDeletable());
	}

	@Test
	public void downloadUpdateExtractsAndVerifiesThePayload() throws Exception {
		File dir = temp.newFolder("device");
		OTAClient.DownloadedFile downloaded = client.downloadUpdate(dir.getPath(), good).get(20000);

		// The download is saved as the package name plus .tar, and the payload is extracted next
		// to it as logo.png.
		assertEquals(new File(dir, "logo-2.tar"), downloaded.getDownloadedFile());
		assertArrayEquals(payload, Files.readAllBytes(new File(dir, "logo.png").toPath()));
	}

	@Test
	public void downloadUpdateRejectsAPayloadNotMatchingItsHash() throws Exception {
		try {
			// The bad manifest's hash does not match the payload, so get throws OTAClientException
			// with the message "Invalid Checksum".
			client.downloadUpdate(temp.newFolder("device").getPath(), bad).get(20000);
			fail();
		} catch (OTAClientException e) {
			assertEquals("Invalid Checksum", e.getMessage());
		}
	}

	@Test
	public void statusReportsReachTheService() throws Exception {
		// Three overloads: a source string, a progress short, and a source plus an error message.
		client.reportSoftwareInstallProgress(SoftwareInstallStatus.DOWNLOADING, "logo-2", "OTA").get(20000);
		client.reportSoftwareInstallProgress(SoftwareInstallStatus.INSTALLING, "logo-2", (short) 40).get(20000);
		client.reportSoftwareInstallProgress(SoftwareInstallStatus.ERROR, "logo-2", "OTA", "Load image exception").get(20000);

		// DOWNLOADING, INSTALLING and ERROR map to the interface statuses downloading, updating
		// and failed, each report carrying only the fields its overload set.
		List<StatusReport> expected = Arrays.asList(
				new StatusReport(StandIns.DEVICE, "logo-2", OTAStatusReport.STATUS_DOWNLOADING, "OTA", null, null),
				new StatusReport(StandIns.DEVICE, "logo-2", OTAStatusReport.STATUS_UPDATING, null, (short) 40, null),
				new StatusReport(StandIns.DEVICE, "logo-2", OTAStatusReport.STATUS_FAILED, "OTA", null, "Load image exception"));
		assertEquals(expected, standIns.service.getReports());
	}

	@Test
	public void statusOutsideTheInterfaceFailsWithInvalidStatus() throws Exception {
		try {
			// UNKNOWN has no interface status, so the call throws InvalidStatusException.
			client.reportSoftwareInstallProgress(SoftwareInstallStatus.UNKNOWN, "logo-2", "OTA").get(20000);
			fail();
		} catch (InvalidStatusException e) {
			// Nothing reached the service, so no report was recorded.
			assertTrue(standIns.service.getReports().isEmpty());
		}
	}
}
