/*
 * Demo screen that polls an OTA service every 15 seconds for software packages, downloads each new
 * one and "installs" it by showing its payload as an image. onCreate reads connection settings
 * from shared preferences, builds the OTA client and starts a daemon timer whose task calls
 * checkForUpdates off the UI thread. That method blocks on the query, then runs performUpdate for
 * each package not yet installed, reporting progress to the service. State lives in static fields,
 * so it outlives activity recreation and onResume replays it into the views, which are only
 * changed inside posts to the main-thread handler. SettingsActivity edits the static connection
 * fields, and a RESULT_OK return makes onActivityResult save them and rebuild the client.
 */
package com.valvotia.otaupdateclientdemo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvotia.dof.core.AuthenticationID;
import com.valvotia.dof.core.BinaryUtil;
import com.valvotia.dof.core.DomainID;
import com.valvotia.dof.core.exception.IoTException;
import com.valvotia.dof.core.security.credentials.Credentials;
import com.valvotia.dof.core.security.credentials.KeyCredentials;
import com.valvotia.iot.client.ConnectionState;
import com.valvotia.iot.client.ConnectionStateListener;
import com.valvotia.iot.client.IoTClientConfig;
import com.valvotia.ota.client.OTAClient;
import com.valvotia.ota.client.OTAClientConfig;
import com.valvotia.ota.client.QuerySoftwarePackageResult;
import com.valvotia.ota.client.SoftwarePackage;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class MainActivity extends AppCompatActivity implements ConnectionStateListener
{
    /**
     * These go to OTAClientConfig in the order timeout, buffer size, retries; their units are set
     * by that class.
     */
    private static final int RETRY_COUNT = 3;
    /**
     * Shared by the settings launch and the permission request; onActivityResult checks it to
     * recognise the settings result.
     */
    private static final int SETTINGS_REQUEST = 1;
    private static final int TIMEOUT = 10000;
    private static final int MAX_BUFFER_SIZE = 100000;
    /**
     * Polling period; onCreate multiplies it by 1000, so checks run every 15000 ms.
     */
    private static final int TIMER_SECONDS = 15;

    public static final String ADDRESS_KEY = "address";
    public static final String DOMAIN_KEY = "domain";
    public static final String USER_KEY = "user";
    public static final String KEY_KEY = "key";

    public static final String LOG_TAG = MainActivity.class.getSimpleName();

    /**
     * Created in onCreate on the main thread, so runnables posted to it run on the UI thread; each
     * setText and setImageBitmap call in this class runs inside such a post.
     */
    private static Handler handler;
    private static final String sharedPrefFile = "com.valvotia.otaupdateclientdemo";
    private static SharedPreferences sharedPreferences;

    private final static String UPDATE_SOURCE = "OTA";

    /**
     * Static so one client and one timer outlive activity recreation; the old instance is
     * destroyed or cancelled before a new one replaces it.
     */
    private static OTAClient otaClient;
    private static Timer timer;

    public static String address = "10.0.2.2:3567";
    public static String domain = "[6:d0.ota.example]";
    public static String user = "[3:user@d0.ota.example]";
    public static String key = "0000000000000000000000000000000000000000000000000000000000000000";

    /**
     * Written by connectionStateChanged and read by checkForUpdates, which polls only while it is
     * OPEN; CLOSED until the client reports a change.
     */
    private static ConnectionState connectionState = ConnectionState.CLOSED;
    private static String currentVersion = "1.0.0";
    private static String statusText = "";
    /**
     * True while performUpdate runs; checkForUpdates does nothing while it is set.
     */
    private static boolean isUpdating = false;

    /**
     * IDs of packages applied in this process, sent with each query and used to skip packages
     * already installed; only ever added to, and empty again on a new process.
     */
    private static List<String> installedPackages = new ArrayList<>();
    /**
     * Last applied image, replayed by onResume; null until an update succeeds.
     */
    private static Bitmap bitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Must exist before the timer starts, since the setters it reaches post to this handler.
        handler = new Handler();

        checkPermissions();

        // Each stored value falls back to the current static value, so the field defaults apply on
        // first run.
        sharedPreferences = getSharedPreferences(sharedPrefFile, Context.MODE_PRIVATE);
        address = sharedPreferences.getString(ADDRESS_KEY, address);
        domain = sharedPreferences.getString(DOMAIN_KEY, domain);
        user = sharedPreferences.getString(USER_KEY, user);
        key = sharedPreferences.getString(KEY_KEY, key);

        // Keep Netty from using sun.misc.Unsafe.
        System.setProperty("io.netty.noUnsafe", "true");

        // Construct the OTA client
        createOTAClient();

        CheckUpdateTimerTask checkUpdateTimerTask = new CheckUpdateTimerTask(this);
        // Cancels a timer left by an earlier activity instance so only one polling task runs; the
        // new timer uses a daemon thread.
        if (timer != null)
            timer.cancel();
        timer = new Timer(true);

        // Delay 0 and period 15 * 1000 = 15000 ms, so the first check runs at once.
        timer.scheduleAtFixedRate(checkUpdateTimerTask, 0, TIMER_SECONDS * 1000);
    }

    private void checkPermissions()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, SETTINGS_REQUEST);
    }

    /**
     * The hex key string becomes bytes and is combined with the domain and user IDs into key
     * credentials; this activity is registered for connection state changes, and any previous
     * client is destroyed first.
     */
    private void createOTAClient()
    {
        if (otaClient != null)
            otaClient.destroy();

        DomainID domainID = DomainID.create(domain);
        AuthenticationID authenticationID = AuthenticationID.create(user);
        byte[] keyBytes = BinaryUtil.hexStringToBytes(key);

        Credentials credentials = KeyCredentials.create(domainID, authenticationID, keyBytes);

        IoTClientConfig iotConfig;
        OTAClientConfig otaConfig;

        iotConfig = new IoTClientConfig().withAddress(address).withCredentials(credentials).withConnectionStateListener(this);
        otaConfig = new OTAClientConfig(iotConfig, TIMEOUT, MAX_BUFFER_SIZE, RETRY_COUNT);
        otaClient = new OTAClient(otaConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        // Only the settings item is handled here; other items go to the superclass, whose answer
        // is returned.
        switch (item.getItemId())
        {
            case R.id.action_settings:
                launchSettingsActivity();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void launchSettingsActivity()
    {
        Intent intent = new Intent(this, SettingsActivity.class);
        // Started for a result so onActivityResult can tell, through SETTINGS_REQUEST and
        // RESULT_OK, whether settings were applied.
        startActivityForResult(intent, SETTINGS_REQUEST);
    }

    /**
     * The text setters capture the text and apply it on the UI thread, since callers such as
     * performUpdate run on the timer thread.
     */
    private void setUpdateVersionText(final String text)
    {
        handler.post(new Runnable()
        {
            public void run()
            {
                final TextView tv;

                tv = (TextView) findViewById(R.id.tv_updateVersion);
                tv.setText(text);
            }
        });
    }

    private void setCurrentVersionText(final String text)
    {
        handler.post(new Runnable()
        {
            public void run()
            {
                final TextView tv;

                tv = (TextView) findViewById(R.id.tv_currentVersion);
                tv.setText(text);
            }
        });
    }

    private void setStatusText(final String text)
    {
        // Cached before posting so onResume can restore the last status after recreation.
        statusText = text;

        handler.post(new Runnable()
        {
            public void run()
            {
                final TextView tv;

                tv = (TextView) findViewById(R.id.tv_statusMessage);
                tv.setText(text);
            }
        });
    }

    /**
     * Runs on the timer thread and blocks until the query answers. An empty answer shows "no
     * update available"; otherwise each package not yet installed is applied in turn. An
     * IoTException ends this tick silently and the next tick queries again.
     */
    public void checkForUpdates()
    {
        if (connectionState == ConnectionState.OPEN && !isUpdating)
        {
            try
            {
                final QuerySoftwarePackageResult result = otaClient.querySoftwarePackages(installedPackages).get();

                if (result.getSoftwareUpdates().size() == 0)
                {
                    setUpdateVersionText("Update version: no update available");
                }
                else
                {
                    for (SoftwarePackage softwarePackage : result.getSoftwareUpdates())
                    {
                        // Skips a package already applied, e.g. one listed twice in the same
                        // answer.
                        if (!installedPackages.contains(softwarePackage.getPackageID()))
                        {
                            setUpdateVersionText("Update version: " + softwarePackage.getVersion());
                            performUpdate(softwarePackage);
                        }
                    }
                }
            }
            catch (IoTException e)
            {
                // Just swallow the exception...
            }
        }
    }

    /**
     * Reports DOWNLOADING, INSTALLING and then SUCCESSFUL or ERROR for one package. A failure in
     * either stage sets the status, reports ERROR with the exception text and returns before the
     * package is recorded, so a later tick offers it again; finally clears isUpdating on each exit
     * path, the early returns included.
     */
    private void performUpdate(final SoftwarePackage softwarePackage)
    {
        try
        {
            isUpdating = true;

            // Download update
            try
            {
                setStatusText("Downloading update...");
                otaClient.reportSoftwareInstallProgress(OTAClient.SoftwareInstallStatus.DOWNLOADING, softwarePackage.getPackageID(), UPDATE_SOURCE);
                // Blocks until the payload is written into the app's private files directory,
                // where the apply step reads it.
                otaClient.downloadUpdate(getFilesDir().getAbsolutePath(), softwarePackage).get();
            }
            catch (IoTException e)
            {
                setStatusText("Download exception: " + e);
                otaClient.reportSoftwareInstallProgress(OTAClient.SoftwareInstallStatus.ERROR, softwarePackage.getPackageID(), UPDATE_SOURCE, "Download exception: " + e);
                return;
            }

            // Apply update
            try
            {
                setStatusText("Applying update...");
                otaClient.reportSoftwareInstallProgress(OTAClient.SoftwareInstallStatus.INSTALLING, softwarePackage.getPackageID(), UPDATE_SOURCE);

                // For the demo, the update is "applied" by loading the payload as a bitmap.
                final Bitmap bmp = BitmapFactory.decodeFile(getFilesDir() + "/" + softwarePackage.getPayloadFilename());

                // decodeFile returns null for an unreadable or non-image file; throwing here sends
                // that case to the same error reporting as other apply failures.
                if (bmp == null)
                    throw new Exception("Invalid image file");

                // As we're in a different thread we need to do this using the handler
                // Update image
                bitmap = bmp;
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        ImageView imageView = (ImageView) findViewById(R.id.imageView);
                        imageView.setImageBitmap(bmp);
                    }
                });
            }
            catch (Exception e)
            {
                setStatusText("load image exception: " + e);
                otaClient.reportSoftwareInstallProgress(OTAClient.SoftwareInstallStatus.ERROR, softwarePackage.getPackageID(), UPDATE_SOURCE, "Load image exception: " + e);
                return;
            }

            // Reached only after both stages succeed; the ID is recorded before SUCCESSFUL is
            // reported, so later queries send it and skip the package.
            currentVersion = softwarePackage.getVersion();
            setCurrentVersionText("Current version: " + currentVersion);
            setUpdateVersionText("Update version: no update available");
            installedPackages.add(softwarePackage.getPackageID());

            setStatusText("Update to version " + currentVersion + " successful");
            otaClient.reportSoftwareInstallProgress(OTAClient.SoftwareInstallStatus.SUCCESSFUL, softwarePackage.getPackageID(), UPDATE_SOURCE);
        }
        finally
        {
            isUpdating = false;
        }
    }

    /**
     * SettingsActivity has already copied the new values into the static fields; on RESULT_OK they
     * are saved asynchronously with apply() and the client is rebuilt to use them. Other result
     * codes change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SETTINGS_REQUEST)
        {
            switch (resultCode)
            {
                case RESULT_OK:
                    SharedPreferences.Editor preferencesEditor;

                    preferencesEditor = sharedPreferences.edit();

                    preferencesEditor.putString(ADDRESS_KEY, address);
                    preferencesEditor.putString(DOMAIN_KEY, domain);
                    preferencesEditor.putString(USER_KEY, user);
                    preferencesEditor.putString(KEY_KEY, key);
                    preferencesEditor.apply();

                    createOTAClient();
                    break;
            }
        }
    }

    /**
     * The new state is stored first so the next checkForUpdates sees it, then the label shows the
     * state's lower-cased text through the handler.
     */
    @Override
    public void connectionStateChanged(final ConnectionState connectionState, IoTException cause)
    {
        MainActivity.connectionState = connectionState;

        final TextView tv = (TextView) findViewById(R.id.tv_connectionStatus);
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                tv.setText("Connection: " + connectionState.toString().toLowerCase());
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // No bundle state is added; the screen's state is held in static fields instead.
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * A recreated activity starts with a fresh layout, so the cached version, status, connection
     * state and, if an update has succeeded, the image are drawn again.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        setCurrentVersionText("Current version: " + currentVersion);

        setStatusText(statusText);

        final TextView tv = (TextView) findViewById(R.id.tv_connectionStatus);
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                tv.setText("Connection: " + connectionState.toString().toLowerCase());
            }
        });

        if (bitmap != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    ImageView imageView = (ImageView) findViewById(R.id.imageView);
                    imageView.setImageBitmap(bitmap);
                }
            });
        }
    }
}
