/*
 * Robolectric tests of the home tab host: titles and the filter button per tab, saving the
 * driver's position, the location permission request, side-menu navigation, log out, and the
 * dashboard filter across its two list pages. Before each test, async tasks are set to run inline
 * and driver 1 is signed in. Many menu and filter actions finish the home activity and start a new
 * one. reopened therefore checks that the old one is finishing, takes the new instance and gives
 * it window focus before the asserts.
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
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrolix.driver.Classes.ChatListActivity;
import com.dorrolix.driver.Classes.DashboardActivity;
import com.dorrolix.driver.Classes.HomeTabActivity;
import com.dorrolix.driver.Classes.LoginActivity;
import com.dorrolix.driver.Classes.MyConsignmentActivity;
import com.dorrolix.driver.Classes.NotificationActivity;
import com.dorrolix.driver.Fragments.PickupTodayFragment;
import com.dorrolix.driver.Fragments.PickupTomorrowFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class HomeTest extends BackendTestBase {

    @Before
    public void signedInWithTasksInline() {
        // tasks run on the calling thread: each reply is handled at the next idle
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        signInDriver1();
    }

    private HomeTabActivity open() {
        // setup() does not deliver window focus, so it is sent here, as reopened does for each new
        // instance.
        return Robolectric.buildActivity(HomeTabActivity.class).setup().windowFocusChanged(true).get();
    }

    /** Title, filter button shown, class of the screen in the tab. */
    private static void assertTab(HomeTabActivity home, String title, boolean filter, Class<?> screen) {
        // The main looper is idled first so the tab change has been handled before the title is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(title, ((TextView) home.findViewById(R.id.title_tv)).getText().toString());
        assertEquals(filter, home.findViewById(R.id.filter_btn).getVisibility() == View.VISIBLE);
        // Each tab's content is an activity hosted by the local activity manager.
        assertEquals(screen, home.getLocalActivityManager().getCurrentActivity().getClass());
    }

    private void menu(HomeTabActivity home, String entry) {
        ListView list = (ListView) home.findViewById(R.id.left_menu_list_view);
        // The entry is found by its shown title, spelled as on screen. An unknown title fails with
        // an AssertionError that names it.
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.menu_title_tv)).getText().toString().equals(entry)) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError(entry);
    }

    private HomeTabActivity reopened(HomeTabActivity home) throws Exception {
        assertTrue(home.isFinishing());
        HomeTabActivity next = startNext(HomeTabActivity.class);
        next.onWindowFocusChanged(true);
        return next;
    }

    @Test
    public void homeOpensOnDashboardTabsRetitleAndPositionIsSaved() throws Exception {
        HomeTabActivity home = open();
        assertTab(home, "Dashboard", true, DashboardActivity.class);
        // On opening, the last known fix is saved to user 11's record.
        assertEquals(String.valueOf(LAT), record("users", "11").getString("lat"));
        assertEquals(String.valueOf(LON), record("users", "11").getString("lon"));
        assertFalse(home.isFinishing());
        // No other activity is started, and the session flag stays YES.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("YES", app.getSharedPreferences("UserInfo", 0).getString("isLogin", null));

        home.getTabWidget().getChildTabViewAt(1).performClick();
        assertTab(home, "Chats", false, ChatListActivity.class);
        home.getTabWidget().getChildTabViewAt(2).performClick();
        assertTab(home, "Notifications", false, NotificationActivity.class);
        home.getTabWidget().getChildTabViewAt(0).performClick();
        assertTab(home, "Dashboard", true, DashboardActivity.class);
    }

    @Test
    public void withNoFixYetNoPositionIsSavedAndUpdatesEndWithHome() throws Exception {
        // A null last-known GPS location means no fix yet.
        shadowOf(app.getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        ActivityController<HomeTabActivity> home = Robolectric.buildActivity(HomeTabActivity.class).setup();
        assertTab(home.get(), "Dashboard", true, DashboardActivity.class);
        // Without a fix nothing is saved, and listeners wait for one. Destroying the screen
        // removes them all.
        assertFalse(record("users", "11").has("lat"));
        assertTrue(locationListeners() > 0);
        home.pause().stop().destroy();
        assertEquals(0, locationListeners());
    }

    @Test
    public void dashboardAsksForLocationOnceWhenRefused() throws Exception {
        // Denying fine location makes the dashboard inside the tab ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<HomeTabActivity> home = Robolectric.buildActivity(HomeTabActivity.class).setup();
        Activity dash = home.get().getLocalActivityManager().getCurrentActivity();
        ShadowActivity.PermissionsRequest asked = shadowOf(dash).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // the refusal closes the dialog and resumes the screen, which asks no more
        home.pause().resume();
        // The same request object means no new request was made after the resume.
        assertSame(asked, shadowOf(dash).getLastRequestedPermission());
    }

    @Test
    public void sideMenuShowsDriverAndOpensEachScreen() throws Exception {
        HomeTabActivity home = open();
        // The drawer header shows the driver's name but is not visible until the nav button opens
        // the drawer.
        TextView drawer = (TextView) home.findViewById(R.id.title);
        assertEquals("Driver One", drawer.getText().toString());
        assertFalse(drawer.isShown());
        home.findViewById(R.id.nav_btn).performClick();
        assertTrue(drawer.isShown());

        // My Consignments opens on top of home, which stays open.
        menu(home, "My Consigments");
        assertEquals(MyConsignmentActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(home.isFinishing());
        // The other entries finish home and start a new one on the chosen tab.
        menu(home, "Chats");
        home = reopened(home);
        assertTab(home, "Chats", false, ChatListActivity.class);
        menu(home, "Notifications");
        home = reopened(home);
        assertTab(home, "Notifications", false, NotificationActivity.class);
        menu(home, "Dashboard");
        home = reopened(home);
        assertTab(home, "Dashboard", true, DashboardActivity.class);
    }

    @Test
    public void logOutEndsSessionAndOpensLogin() throws Exception {
        // A non-empty session id is set so that log out clearing it can be seen.
        record("users", "11").put("session_id", "session-11");
        HomeTabActivity home = open();
        menu(home, "Log Out");
        idleUntil(home::isFinishing);
        assertEquals("", record("users", "11").getString("session_id"));
        assertEquals("NO", app.getSharedPreferences("UserInfo", 0).getString("isLogin", null));
        startNext(LoginActivity.class);
    }

    private static ViewPager pager(HomeTabActivity home) {
        return (ViewPager) home.getLocalActivityManager().getCurrentActivity().findViewById(R.id.pager);
    }

    /** Weight and status label of each row of the page's list. */
    private static List<String> rows(HomeTabActivity home, Class<? extends Fragment> page) throws Exception {
        FragmentActivity dash = (FragmentActivity) home.getLocalActivityManager().getCurrentActivity();
        // Uses the first fragment of the requested class among the dashboard's fragments; if there
        // is none, it fails with the class name.
        for (Fragment f : dash.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                ListView list = (ListView) f.getView().findViewById(R.id.pickup_list);
                idleUntil(() -> list.getAdapter() != null);
                ListAdapter adapter = list.getAdapter();
                List<String> out = new ArrayList<>();
                for (int i = 0; i < adapter.getCount(); i++) {
                    View row = adapter.getView(i, null, list);
                    // Each row becomes its weight and status label joined by a space, for example
                    // "800 KG Pending Pickup".
                    out.add(((TextView) row.findViewById(R.id.item_weight_tv)).getText() + " "
                            + ((TextView) row.findViewById(R.id.status_tv)).getText());
                }
                return out;
            }
        }
        throw new AssertionError(page);
    }

    private HomeTabActivity filter(HomeTabActivity home, int item) throws Exception {
        home.findViewById(R.id.filter_btn).performClick();
        // Choosing a popup item reopens home, which reopened checks.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        return reopened(home);
    }

    private static void assertLists(HomeTabActivity home, int page, List<String> today, List<String> all)
            throws Exception {
        assertTab(home, "Dashboard", true, DashboardActivity.class);
        assertEquals(page, pager(home).getCurrentItem());
        assertEquals(today, rows(home, PickupTodayFragment.class));
        assertEquals(all, rows(home, PickupTomorrowFragment.class));
    }

    @Test
    public void filterReopensShownPageAndBothListsKeepOnlyItsStatus() throws Exception {
        // The delivered filter on page 0 leaves the today list empty, while the other list keeps
        // its one delivered load.
        HomeTabActivity home = filter(open(), R.id.delivered_bid_tv);
        assertLists(home, 0, Arrays.asList(), Arrays.asList("150 KG Delivered"));

        // Page 1 is shown before filtering, and home reopens on that page.
        pager(home).setCurrentItem(1, false);
        home = filter(home, R.id.in_transit_bid_tv);
        assertLists(home, 1, Arrays.asList("2500 KG In Transit"), Arrays.asList("2500 KG In Transit"));

        home = filter(home, R.id.confirm_bid_tv);
        assertLists(home, 1, Arrays.asList("800 KG Pending Pickup"),
                Arrays.asList("800 KG Pending Pickup", "1000 KG Pending Pickup"));

        pager(home).setCurrentItem(0, false);
        // The all filter brings back every row: two for today and four in the other list, in the
        // server's order.
        home = filter(home, R.id.all_bid_tv);
        assertLists(home, 0, Arrays.asList("800 KG Pending Pickup", "2500 KG In Transit"), Arrays.asList(
                "800 KG Pending Pickup", "2500 KG In Transit", "150 KG Delivered", "1000 KG Pending Pickup"));
    }
}
