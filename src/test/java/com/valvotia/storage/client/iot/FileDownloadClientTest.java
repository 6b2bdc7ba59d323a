/*
 * Checks three things on FileDownloadClient against StandIns: file info, download by range with
 * progress, and the error for a missing file. StandIns serves one package tar, written into a
 * packages folder at setup. Each test compares against the tar's own bytes read from disk, and
 * tearDown destroys the client before it closes StandIns.
 */
package com.valvotia.storage.client.iot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.valvotia.dof.core.ObjectID;
import com.valvotia.dof.protocol.security.Cryptography;
import com.valvotia.storage.client.iot.exception.FileNotFoundException;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.ota.StandIns;

/**
 * The file-download client's jobs against the stand-in DOF server and OTA service, which serves the tar of a
 * package made at run time from the package's bucket.
 */
public class FileDownloadClientTest {
	/**
	 * The bucket the manifest in setUp names, in the form the client addresses it.
	 */
	private static final String BUCKET = "[131:d0.ota.example-images]";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private byte[] tar;
	private StandIns standIns;
	private FileDownloadClient client;

	@Before
	public void setUp() throws Exception {
		File packages = temp.newFolder("packages");
		// The payload is random, so a download cannot match by chance. With the manifest and the
		// tar headers around it, the file spans several 1000-byte parts.
		byte[] payload = Cryptography.random(5000);
		File file = StandIns.writePackage(packages, StandIns.manifest("logo-2", "2.0.0", "d0.ota.example-images", StandIns.sha256Hex(payload)), payload);
		// These bytes give the expected content for the download test and the expected size for
		// the info test.
		tar = Files.readAllBytes(file.toPath());
		standIns = new StandIns(packages);
		// Parts of 1000 bytes, so that the tar (several kB) comes in many ranges.
		client = new FileDownloadClient(new FileDownloadClientConfig(standIns.deviceConfig(), 1000, 10000, 3));
	}

	@After
	public void tearDown() {
		client.destroy();
		standIns.close();
	}

	@Test
	public void getFileInfoGivesNameSizeAndChecksum() throws Exception {
		FileInfo info = client.getFileInfo(BUCKET, "logo-2.tar").get(40000);

		assertEquals("logo-2.tar", info.getFileName());
		assertEquals(tar.length, info.getFileSize());
		// The checksum is compared with Checksum.compute of the file that is served, not with the
		// payload hash in the manifest.
		assertArrayEquals(Checksum.compute(new File(temp.getRoot(), "packages/logo-2.tar")), info.getChecksum());
		assertEquals("application/x-tar", info.getMimeType());
	}

	@Test
	public void getFileDownloadsAllPartsAndReportsProgressTo100() throws Exception {
		final List<Integer> progress = new CopyOnWriteArrayList<>();
		File destination = new File(temp.getRoot(), "logo-2.tar");
		client.getFile(destination.getPath(), BUCKET, "logo-2.tar", new ProgressListener() {
			@Override
			public void progress(ObjectID providerID, String fileName, int percent) {
				progress.add(percent);
			}
		}).get(40000);

		assertArrayEquals(tar, Files.readAllBytes(destination.toPath()));
		// Only the last report is checked, because the percentages before it depend on how many
		// parts there are.
		assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
	}

	@Test
	public void aMissingFileFailsWithFileNotFound() throws Exception {
		try {
			// FileNotFoundException here is the storage client's own type, not java.io's. Any
			// other outcome, a returned result included, fails the test.
			client.getFileInfo(BUCKET, "missing.tar").get(40000);
			fail();
		} catch (FileNotFoundException e) {
			// expected
		}
	}
}
