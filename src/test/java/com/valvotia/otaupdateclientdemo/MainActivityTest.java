/*
 * Drives MainActivity and SettingsActivity under Robolectric against a loopback listener owned by
 * this class, so each test can observe the app's connection attempt by accepting one socket. setUp
 * opens the listener and stores its address before any activity is built, because the activity
 * takes its settings from the preferences when it starts; tearDown closes the listener. Each test
 * builds MainActivity, accepts and drops its connection, then checks the screen, the static
 * settings fields or the preferences file. Settings changes go through the real menu item and the
 * intent it starts, and the result is handed back to MainActivity through its shadow.
 */
package com.valvotia.otaupdateclientdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;

/**
 * The app under Robolectric, through its real activities. Each run points the stored address at a loopback port
 * that this test listens on, so the OTA client dials only that.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Listener for the first connection, made fresh for each test and closed in tearDown.
     */
    private ServerSocket server;

    @Before
    public void setUp() throws IOException
    {
        server = listen();
        // Only the address is stored here, so a test that writes nothing else sees a preferences
        // file with this single key, which applyingUnchangedSettingsStoresNothing relies on.
        prefs().edit().putString(MainActivity.ADDRESS_KEY, "127.0.0.1:" + server.getLocalPort()).commit();
    }

    @After
    public void tearDown() throws IOException
    {
        server.close();
    }

    @Test
    public void startShowsToolbarMenuStateAndConnectsWithStoredSettings() throws IOException
    {
        // Written before the activity is built, so setup() starts it with these values.
        prefs().edit()
                .putString(MainActivity.DOMAIN_KEY, "[6:d1.ota.example]")
                .putString(MainActivity.USER_KEY, "[3:device@d1.ota.example]")
                .putString(MainActivity.KEY_KEY, "1111111111111111111111111111111111111111111111111111111111111111")
                .commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Blocks until the activity's client dials the stored port, or throws after the 15 s
        // timeout set in listen and fails the test. The connection is dropped at once, because
        // only the attempt matters.
        server.accept().close();
        // Runs what the activity posted to the main looper, so the toolbar menu and the texts are
        // in place before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        assertEquals("Settings", toolbar.getMenu().findItem(R.id.action_settings).getTitle().toString());
        // Only the prefix is checked, because the state text depends on when the dropped
        // connection was noticed.
        assertTrue(text(main, R.id.tv_connectionStatus).startsWith("Connection: "));
        assertEquals("Current version: 1.0.0", text(main, R.id.tv_currentVersion));
        // The stored values end up in MainActivity's static fields, which the settings test uses
        // as the expected form contents.
        assertEquals("[6:d1.ota.example]", MainActivity.domain);
        assertEquals("[3:device@d1.ota.example]", MainActivity.user);
        assertEquals("1111111111111111111111111111111111111111111111111111111111111111", MainActivity.key);
    }

    @Test
    public void applyingChangedSettingsStoresThemAndReconnects() throws IOException
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first connection must be seen before any setting changes, so that the later accept
        // on the second port shows a reconnect.
        server.accept().close();
        Intent intent = openSettings(main);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        assertEquals(MainActivity.address, text(settings, R.id.et_address));
        assertEquals(MainActivity.domain, text(settings, R.id.et_domain));
        assertEquals(MainActivity.user, text(settings, R.id.et_id));
        assertEquals(MainActivity.key, text(settings, R.id.et_key));

        // A second listener on another free port; try-with-resources closes it even if an
        // assertion fails.
        try (ServerSocket second = listen())
        {
            String address = "127.0.0.1:" + second.getLocalPort();
            String key = "2222222222222222222222222222222222222222222222222222222222222222";
            ((TextView) settings.findViewById(R.id.et_address)).setText(address);
            ((TextView) settings.findViewById(R.id.et_domain)).setText("[6:d2.ota.example]");
            ((TextView) settings.findViewById(R.id.et_id)).setText("[3:device@d2.ota.example]");
            ((TextView) settings.findViewById(R.id.et_key)).setText(key);
            settings.findViewById(R.id.btn_apply).performClick();

            assertTrue(settings.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
            // Robolectric does not pass results between activities by itself, so the test delivers
            // the result to MainActivity with the same intent, as Android would once the settings
            // screen finishes.
            shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);

            assertEquals(address, prefs().getString(MainActivity.ADDRESS_KEY, null));
            assertEquals("[6:d2.ota.example]", prefs().getString(MainActivity.DOMAIN_KEY, null));
            assertEquals("[3:device@d2.ota.example]", prefs().getString(MainActivity.USER_KEY, null));
            assertEquals(key, prefs().getString(MainActivity.KEY_KEY, null));
            // MainActivity must now dial the new address, and a timeout here means it did not
            // reconnect.
            second.accept().close();
        }
    }

    @Test
    public void applyingUnchangedSettingsStoresNothing() throws IOException
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        server.accept().close();
        Intent intent = openSettings(main);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        settings.findViewById(R.id.btn_apply).performClick();

        assertTrue(settings.isFinishing());
        // Applying with no field changed gives RESULT_CANCELED rather than RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        // The domain, user and key shown in the form were not written back; only the address from
        // setUp remains.
        assertEquals(Collections.singleton(MainActivity.ADDRESS_KEY), prefs().getAll().keySet());
    }

    /** Picks the settings item of the toolbar's menu; returns the intent MainActivity started. */
    private static Intent openSettings(MainActivity main)
    {
        // Lets the activity finish its posted setup, so the menu exists before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // Gives true only if an item with this ID exists and its selection was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0));
        // Takes the intent MainActivity started. It is reused both to build SettingsActivity and
        // to deliver that activity's result.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static ServerSocket listen() throws IOException
    {
        // Port 0 lets the system choose a free port, read back with getLocalPort. A backlog of 1
        // covers the single expected connection, and the socket binds to loopback only.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // With this timeout, accept() throws SocketTimeoutException after 15 s instead of hanging
        // the run.
        socket.setSoTimeout(15000);
        return socket;
    }

    private static SharedPreferences prefs()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.valvotia.otaupdateclientdemo", Context.MODE_PRIVATE);
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
