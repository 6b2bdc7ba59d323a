package com.valvotia.otaupdateclientdemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.core.security.credentials.KeyCredentials;
import com.valvotia.iot.client.IoTClientConfig;
import com.valvotia.ota.client.OTAStatusReport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import standin.ota.OTAService;
import standin.ota.StandIns;

/**
 * The app from its start against the in-process stand-in server and OTA service: the periodic check (every 15 s,
 * on the timer's thread) finds the package of the folder, downloads and applies it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityUpdateTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Every text the update version view and the status view were given, in order. */
    private final List<String> shown = new ArrayList<>();

    @Before
    public void setUp()
    {
        // As on a device, BitmapFactory returns null for what is not an image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    @Test
    public void periodicCheckDownloadsAndAppliesTheUpdate() throws Exception
    {
        // A real 3 by 2 PNG, so BitmapFactory decodes it into a bitmap whose size can be checked
        // below. Invalid image data is refused in setUp.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);

        try (StandIns standIns = standIns("logo", png.toByteArray()))
        {
            MainActivity main = start(standIns, "Update to version 2.0.0 successful");

            assertEquals("Connection: open", text(main, R.id.tv_connectionStatus));
            assertEquals("Current version: 2.0.0", text(main, R.id.tv_currentVersion));
            // Recording starts only after setup, and the texts shown before the offer vary, so
            // only the tail from the offer on is compared. If the offer text never appeared,
            // indexOf gives -1 and subList throws. After applying, the app shows "no update
            // available" before the success text.
            assertEquals(Arrays.asList("Update version: 2.0.0", "Downloading update...", "Applying update...",
                    "Update version: no update available", "Update to version 2.0.0 successful"),
                    shown.subList(shown.indexOf("Update version: 2.0.0"), shown.size()));
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.imageView)).getDrawable()).getBitmap();
            assertEquals(3, bitmap.getWidth());
            assertEquals(2, bitmap.getHeight());
            // The reports can arrive in any order, so they are sorted by status. This expects the
            // values of DOWNLOADING, UPDATING and UPDATED to ascend in that order.
            assertEquals(Arrays.asList(OTAStatusReport.STATUS_DOWNLOADING, OTAStatusReport.STATUS_UPDATING, OTAStatusReport.STATUS_UPDATED),
                    awaitReports(standIns, 3).stream().map(OTAService.StatusReport::status).sorted().toList());

            // The next check: the package is installed, nothing is offered or downloaded again.
            shown.clear();
            // This triggers the next check directly instead of waiting out the 15 s period. idle
            // then runs the text changes it posted to the main looper.
            main.checkForUpdates();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("Update version: no update available"), shown);
            // Still the three reports of the first update, so the second check reported nothing.
            assertEquals(3, standIns.service.getReports().size());
        }
    }

    @Test
    public void payloadThatIsNoImageIsReportedAsError() throws Exception
    {
        // Not an image. With invalid image data refused, BitmapFactory gives null and the app
        // fails the update.
        try (StandIns standIns = standIns("text", "no image".getBytes(StandardCharsets.UTF_8)))
        {
            // The screen shows "load", while the report at the end carries "Load". Both spellings
            // are asserted as they are.
            MainActivity main = start(standIns, "load image exception: java.lang.Exception: Invalid image file");

            List<OTAService.StatusReport> failed = awaitReports(standIns, 3).stream()
                    .filter(report -> report.status() == OTAStatusReport.STATUS_FAILED).toList();
            assertEquals(1, failed.size());
            assertEquals("Load image exception: java.lang.Exception: Invalid image file", failed.get(0).error());
        }
    }

    /** The stand-ins serving one package, version 2.0.0, of the given ID and payload. */
    private StandIns standIns(String packageID, byte[] payload) throws Exception
    {
        // The package is stored in bucket "updates" as "<packageID>.tar", with the payload's
        // SHA-256 in its manifest.
        StandIns.writePackage(folder.getRoot(), StandIns.manifest(packageID, "2.0.0", "updates", StandIns.sha256Hex(payload)), payload);
        return new StandIns(folder.getRoot());
    }

    /** Starts the app with the device's settings and runs its main looper until the status reads {@code status}. */
    private MainActivity start(StandIns standIns, String status) throws InterruptedException
    {
        IoTClientConfig config = standIns.deviceConfig();
        // The settings must be written before buildActivity, because the activity reads them when
        // it starts. commit writes them synchronously, unlike apply.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.valvotia.otaupdateclientdemo", Context.MODE_PRIVATE).edit()
                .putString(MainActivity.ADDRESS_KEY, config.getHost() + ":" + config.getPort())
                .putString(MainActivity.DOMAIN_KEY, StandIns.DOMAIN.toString())
                .putString(MainActivity.USER_KEY, StandIns.DEVICE.toString())
                .putString(MainActivity.KEY_KEY, BinaryUtil.bytesToHexString(((KeyCredentials) config.getCredentials()).getSharedKey()))
                .commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Listeners are attached after setup, so texts set while the activity was being created
        // are not recorded.
        record(main, R.id.tv_updateVersion);
        record(main, R.id.tv_statusMessage);

        // Up to 400 turns of about 100 ms each, so about 40 s, which spans more than two 15 s
        // check periods. Each turn idles the main looper to run what the timer's thread posted.
        for (int i = 0; i < 400 && !text(main, R.id.tv_statusMessage).equals(status); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The status was not reached within the limit.
        assertEquals(status, text(main, R.id.tv_statusMessage));
        return main;
    }

    /**
     * The service's reports once it holds {@code count} of them, waiting up to 5 s: the app sends each report as its own
     * invoke without waiting, so they arrive later, and not always in the order sent.
     */
    private static List<OTAService.StatusReport> awaitReports(StandIns standIns, int count) throws InterruptedException
    {
        // 50 turns of 100 ms, so about 5 s.
        for (int i = 0; i < 50 && standIns.service.getReports().size() < count; i++)
        {
            Thread.sleep(100);
        }
        assertEquals(count, standIns.service.getReports().size());
        return standIns.service.getReports();
    }

    private void record(MainActivity main, int id)
    {
        ((TextView) main.findViewById(id)).addTextChangedListener(new TextWatcher()
        {
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            public void afterTextChanged(Editable s)
            {
                shown.add(s.toString());
            }
        });
    }

    private static String text(MainActivity main, int id)
    {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
