/*
 * A Robolectric base for tests that run app screens against a local backend. Before each test it
 * starts a Backend and points Constants.webServicesUrl at it through the webservices.url property;
 * after each test it stops that backend. The helpers sign a driver in, run the main looper until
 * asynchronous replies land, open the activity the app launched and read the backend's records.
 */
package com.dorrolix.driver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;

import com.dorrolix.backend.Backend;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test gets a fresh backend replacement with its seed data, the app pointed at it, the
 * location permission and a device position.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {
    /**
     * The position every test device reports as its last known GPS fix.
     */
    protected static final double LAT = 52.52, LON = 13.405;
    protected Backend backend;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
        // This must run before any screen builds a request, since Constants reads the property on
        // each call.
        System.setProperty("webservices.url", backend.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // Granting the permissions up front lets screens that check them go ahead without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LON);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Counts the registered location-update listeners, so a test can check that a screen added or
     * removed its own.
     */
    protected int locationListeners() {
        return shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().size();
    }

    /** Runs the main looper until the condition holds (replies arrive from other threads). */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition gets ten seconds. Each pass runs queued main-thread work, then sleeps 10
        // ms, so a condition that turns true on the third pass returns after two sleeps, about 20
        // ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** The driver's session as LoginActivity stores it. */
    protected void signIn(String userId, String transporterId, String userName) {
        // commit writes synchronously, so a screen created right after reads these values; mode 0
        // is MODE_PRIVATE, the mode NotificationActivity reads with.
        app.getSharedPreferences("UserInfo", 0).edit().putString("userId", userId)
                .putString("transporterId", transporterId).putString("userName", userName)
                .putString("isLogin", "YES").commit();
    }

    protected void signInDriver1() {
        signIn("11", "21", "Driver One");
    }

    /** Starts the activity that the app asked to start last. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T startNext(Class<T> expected) throws Exception {
        // Takes the intent off Robolectric's queue of started activities, so each launch is seen
        // only once; setup then drives the new activity through create, start and resume.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** An object of the backend's live data, found by id. */
    protected JSONObject record(String table, String id) throws Exception {
        // Scans the table while holding the lock on backend.data, so the read does not interleave
        // with other code that locks the same object.
        synchronized (backend.data) {
            JSONArray rows = backend.data.getJSONArray(table);
            for (int i = 0; i < rows.length(); i++) {
                if (rows.getJSONObject(i).getString("id").equals(id)) {
                    return rows.getJSONObject(i);
                }
            }
        }
        throw new AssertionError(table + " " + id);
    }

    /**
     * Pull to refresh: the spinner starts and the listener the screen set is told. (A dragged
     * gesture starts the spinner too, but under Robolectric its view animation never ends, and only
     * its end calls the listener.)
     */
    protected static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // mListener is a private field of the support library's SwipeRefreshLayout; if it is
        // absent, getDeclaredField throws NoSuchFieldException and the test fails.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is set first, so the screen's listener sees the same state a real pull gives
        // it.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
