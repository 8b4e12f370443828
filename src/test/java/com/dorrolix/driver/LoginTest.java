package com.dorrolix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.dorrolix.driver.Classes.HomeTabActivity;
import com.dorrolix.driver.Classes.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends BackendTestBase {

    private LoginActivity launch() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    private void submit(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.user_name_et)).setText(user);
        ((EditText) login.findViewById(R.id.password_et)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    @Test
    public void launcherOpensLoginFormAndSeedDriverLogsIn() throws Exception {
        LoginActivity login = launch();
        assertNotNull(login.findViewById(R.id.user_name_et));
        assertNotNull(login.findViewById(R.id.password_et));
        submit(login, "driver1@example.com", "drive123");
        idleUntil(login::isFinishing);
        SharedPreferences prefs = app.getSharedPreferences("UserInfo", 0);
        assertEquals("YES", prefs.getString("isLogin", null));
        assertEquals("11", prefs.getString("userId", null));
        assertEquals("21", prefs.getString("transporterId", null));
        assertEquals(record("users", "11").getString("session_id"), prefs.getString("sessionId", null));
        assertEquals(HomeTabActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsServerMessage() throws Exception {
        LoginActivity login = launch();
        submit(login, "driver1@example.com", "wrong-pass");
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(shown, shown.toLowerCase().contains("password"));
        assertNull(app.getSharedPreferences("UserInfo", 0).getString("isLogin", null));
    }
}
