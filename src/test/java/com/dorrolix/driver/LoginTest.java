/*
 * Robolectric tests for the login screen: the launcher entry, the location permission flow, form
 * checks, a refusal from the server and the remember-me tick. Before each test, AsyncTasks run as
 * soon as they are executed. That lets the device token fetch and the login request finish inside
 * the click or setup that starts them. The shared state checked is the UserInfo preferences file,
 * which the screen fills on success and also reads at launch.
 */
package com.dorrolix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ImageView;

import com.dorrolix.driver.Classes.HomeTabActivity;
import com.dorrolix.driver.Classes.LoginActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class LoginTest extends BackendTestBase {

    @Before
    public void tasksInline() {
        // the device token is fetched before the user can type
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private LoginActivity launch() throws Exception {
        // Builds the screen from the launcher intent, after checking that the manifest's launcher
        // is the login screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    private static EditText field(Activity login, int id) {
        return (EditText) login.findViewById(id);
    }

    /**
     * Both fields are set before the click, so the check sees the pair being tested.
     */
    private void submit(Activity login, String user, String password) {
        field(login, R.id.user_name_et).setText(user);
        field(login, R.id.password_et).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    @Test
    public void launcherStartsLocationAndSeedDriverLogsInWithDeviceToken() throws Exception {
        LoginActivity login = launch();
        // With the permission granted, location updates start as soon as the screen is set up.
        assertTrue(locationListeners() > 0);
        submit(login, "driver1@example.com", "drive123");
        idleUntil(login::isFinishing);
        SharedPreferences prefs = app.getSharedPreferences("UserInfo", 0);
        assertEquals("YES", prefs.getString("isLogin", null));
        assertEquals("11", prefs.getString("userId", null));
        // transporterId holds the driver's transporter, 21, while userId holds the driver's own
        // id, 11.
        assertEquals("21", prefs.getString("transporterId", null));
        assertEquals("Dan Driver", prefs.getString("userName", null));
        assertEquals("driver1@example.com", prefs.getString("Email", null));
        // Remember me is on unless turned off, so the password is kept.
        assertEquals("drive123", prefs.getString("Password", null));
        assertEquals(record("users", "11").getString("session_id"), prefs.getString("sessionId", null));
        String token = prefs.getString("deviceToken", null);
        assertFalse(token == null || token.isEmpty());
        // The device token sent with the login is the one the backend stored as device_id.
        assertEquals(token, record("users", "11").getString("device_id"));
        assertEquals(HomeTabActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutPermissionItAsksForLocationOnce() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        // The request is read right after setup, so it was made during creation.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // While the permission is denied, no location listener is registered.
        assertEquals(0, locationListeners());
        // the refusal closes the dialog and resumes the screen, which asks no more
        screen.pause().resume();
        // The same request object means resume asked nothing new.
        assertSame(asked, shadowOf(screen.get()).getLastRequestedPermission());
        // a permission granted in the settings meanwhile starts the updates on resume
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        screen.pause().resume();
        assertTrue(locationListeners() > 0);
    }

    @Test
    public void formRefusesBeforeSendingAndServerRefusalShowsItsMessage() throws Exception {
        LoginActivity login = launch();
        submit(login, "", "drive123");
        // Only the username field gets an error; the password field has none.
        assertEquals("Please enter valid username", String.valueOf(field(login, R.id.user_name_et).getError()));
        assertNull(field(login, R.id.password_et).getError());
        submit(login, "driver1@example.com", "abcd");
        // A 4-character password fails the local length check.
        assertEquals("please enter 5 digit password", String.valueOf(field(login, R.id.password_et).getError()));
        // every request opens the progress dialog first
        assertNull(ShadowDialog.getLatestDialog());
        // Five characters pass the local check, so this is the first submit that reaches the
        // server, which refuses it.
        submit(login, "driver1@example.com", "drive");
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Wrong password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A refused login writes no isLogin and leaves the screen open.
        assertNull(app.getSharedPreferences("UserInfo", 0).getString("isLogin", null));
        assertFalse(login.isFinishing());
    }

    @Test
    public void rememberMeTickFlipsAndDecidesWhetherFormIsFilled() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("UserInfo", 0);
        // commit() writes synchronously, so the screen sees the saved pair at launch.
        prefs.edit().putString("Email", "driver1@example.com").putString("Password", "drive123").commit();
        LoginActivity login = launch();
        assertEquals("driver1@example.com", field(login, R.id.user_name_et).getText().toString());
        assertEquals("drive123", field(login, R.id.password_et).getText().toString());
        ImageView tick = (ImageView) login.findViewById(R.id.remember_check_btn);
        // A saved password shows the tick as checked even though isRemember was never written.
        assertEquals(R.mipmap.checked, shadowOf(tick.getDrawable()).getCreatedFromResId());
        tick.performClick();
        assertEquals(R.mipmap.check, shadowOf(tick.getDrawable()).getCreatedFromResId());
        // Tapping the tick writes isRemember at once, before any login.
        assertFalse(prefs.getBoolean("isRemember", true));
        // a login with remember me off keeps no password
        submit(login, "driver1@example.com", "drive123");
        idleUntil(login::isFinishing);
        assertNull(prefs.getString("Password", null));
        assertFalse(prefs.getBoolean("isRemember", true));

        // With no password saved, the next launch leaves both fields empty and the tick unchecked.
        login = launch();
        assertEquals("", field(login, R.id.user_name_et).getText().toString());
        assertEquals("", field(login, R.id.password_et).getText().toString());
        tick = (ImageView) login.findViewById(R.id.remember_check_btn);
        assertEquals(R.mipmap.check, shadowOf(tick.getDrawable()).getCreatedFromResId());
        tick.performClick();
        assertEquals(R.mipmap.checked, shadowOf(tick.getDrawable()).getCreatedFromResId());
        assertTrue(prefs.getBoolean("isRemember", false));
    }
}
