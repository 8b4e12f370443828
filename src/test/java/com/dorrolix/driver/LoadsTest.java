/*
 * Robolectric tests for the dashboard's two pages and the My Consignments screen, run against the
 * test backend. Each test signs in driver 1 and builds a screen, then waits until its list gets an
 * adapter. It compares rows flattened to text by shown() with the expected values, then edits
 * backend records and pulls to refresh to see the change. tap() then checks which detail screen a
 * row starts and with which extras. pull() and idleUntil() need the helpers' order: a row is only
 * read after its list has an adapter, and after a refresh only once a new adapter object is in
 * place.
 */
package com.dorrolix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrolix.driver.Classes.ChatActivity;
import com.dorrolix.driver.Classes.DashboardActivity;
import com.dorrolix.driver.Classes.DetailDashboardActivity;
import com.dorrolix.driver.Classes.DetailDeliveredActivity;
import com.dorrolix.driver.Classes.MyConsignmentActivity;
import com.dorrolix.driver.Fragments.PickupTodayFragment;
import com.dorrolix.driver.Fragments.PickupTomorrowFragment;
import com.dorrolix.driver.Model.Consignment;
import com.dorrolix.driver.Utilities.WebServices.WebServiceCall;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs 8, 9 and 16: the two dashboard pages and My Consignments. */
public class LoadsTest extends BackendTestBase {

    /**
     * Load 101 flattened as shown() prints it: every visible TextView's text followed by a bar. It
     * is the first row on both dashboard pages.
     */
    private static final String ROW_101 = "21|800 KG|Cartons|Pending Pickup|Pickup: 22 Market Street, Riverton|"
            + "Destination: 5 Harbour Road, Bayview|";

    /** The list of the dashboard page of that class, once its first load arrived. */
    private ListView page(Class<? extends Fragment> type) throws Exception {
        signInDriver1();
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // A one-element array, because the lambda may only capture effectively final locals and
        // still has to hand out the list it found.
        ListView[] list = new ListView[1];
        idleUntil(() -> {
            for (Fragment f : dash.getSupportFragmentManager().getFragments()) {
                // Both pages use the id pickup_list, so the fragment's class, not the id, picks
                // the page; a fragment whose view is not created yet is skipped.
                if (type.isInstance(f) && f.getView() != null) list[0] = f.getView().findViewById(R.id.pickup_list);
            }
            // The adapter stays null until the page's first reply has been bound, so waiting on it
            // waits for the load.
            return list[0] != null && list[0].getAdapter() != null;
        });
        return list[0];
    }

    private void change(String table, String id, String key, String value) throws Exception {
        // The lock is the same data object the backend's request handler locks, so this edit
        // cannot interleave with a request that is reading the records.
        synchronized (backend.data) {
            record(table, id).put(key, value);
        }
    }

    private static View row(ListView list, int position) {
        // Passing null as the convertView makes the adapter build a fresh row from its current
        // data. Every call is a bind, and the chat check in the consignments test relies on the
        // order of these calls.
        return list.getAdapter().getView(position, null, list);
    }

    /** The texts that a view shows, in layout order. */
    private static String shown(View v) {
        // Hidden views add nothing, so a button that is invisible or gone drops out of the string.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Buttons are TextViews, so their labels such as Track and Chat appear in the string too.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        // Walks children depth-first in index order; a view that is neither a group nor a TextView
        // adds nothing.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(shown(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    /** Pulls to refresh and waits for the new list, which has that many rows. */
    private void pull(View screen, ListView list, int rows) throws Exception {
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_lay);
        // A refresh binds a new adapter object, so the wait compares by identity with the one held
        // before the pull.
        Object before = list.getAdapter();
        pullToRefresh(swipe);
        // Also waits for the spinner to stop, so the next pull starts from an idle layout.
        idleUntil(() -> list.getAdapter() != before && !swipe.isRefreshing());
        assertEquals(rows, list.getAdapter().getCount());
    }

    /** Taps the row, builds the screen that it opened and returns the named extras that it got. */
    private String tap(ListView list, int position, Class<? extends Activity> screen, String... keys) throws Exception {
        // The freshly built row stands in for the clicked view; position and id are both the row's
        // position.
        list.performItemClick(row(list, position), position, position);
        Intent intent = startNext(screen).getIntent();
        StringBuilder s = new StringBuilder();
        // A missing extra appends "null" and an empty one appends nothing between bars. For
        // example, "203|4|21||" means deliveryImage1 was empty.
        for (String key : keys) s.append(intent.getStringExtra(key)).append('|');
        return s.toString();
    }

    @Test
    public void todayPageListsTodaysLoadsRefreshesAndOpensTheDetailTheStatusPicks() throws Exception {
        ListView list = page(PickupTodayFragment.class);
        // Only loads dated today appear: two of the driver's loads.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(ROW_101, shown(row(list, 0)));
        assertEquals("21|2500 KG|Pallets|In Transit|Pickup: 5 Mill Road, Lakeside|Destination: 80 Station Street, Hillford|",
                shown(row(list, 1)));
        // The status colour follows the status: green for Pending Pickup, another colour for In
        // Transit.
        assertEquals(Color.parseColor("#43BC53"), ((TextView) row(list, 0).findViewById(R.id.status_tv)).getCurrentTextColor());
        assertEquals(Color.parseColor("#4930CA"), ((TextView) row(list, 1).findViewById(R.id.status_tv)).getCurrentTextColor());

        // Giving load 104 load 101's date makes it a today load, so the refreshed page has three
        // rows and 104 is third.
        change("loads", "104", "load_date", record("loads", "101").getString("load_date"));
        pull((View) list.getParent(), list, 3);
        assertEquals("1000 KG|", shown(row(list, 2).findViewById(R.id.item_weight_tv)));

        // A Pending Pickup row (bid status 2) opens the dashboard detail with the load's
        // coordinates, while an In Transit row (status 3) opens the delivered detail with the
        // transporter and company name.
        assertEquals("201|2|31|-37.8136|144.9631|-38.1499|144.3617|", tap(list, 0, DetailDashboardActivity.class,
                "bidId", "status", "consumerId", "loadingLatitude", "loadingLongitude", "deliveryLatitude", "deliveryLongitude"));
        assertEquals("202|3|32|21|Swift Haulage|", tap(list, 1, DetailDeliveredActivity.class,
                "bidId", "status", "consumerId", "transporterId", "companyName"));
    }

    @Test
    public void secondPageListsEveryLoadOfTheDriverRefreshesAndOpensDelivered() throws Exception {
        ListView list = page(PickupTomorrowFragment.class);
        // This page ignores the date and lists all four loads that have a bid of this driver.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(ROW_101, shown(row(list, 0)));
        assertEquals("21|150 KG|Loose|Delivered|Pickup: 22 Market Street, Riverton|Destination: 3 Quarry Lane, Stonebridge|",
                shown(row(list, 2)));
        assertEquals("Pending Pickup|", shown(row(list, 3).findViewById(R.id.status_tv)));

        // The row's label follows the load record's status, so setting it to 3 turns row 3 from
        // Pending Pickup into In Transit.
        change("loads", "104", "status", "3");
        pull((View) list.getParent(), list, 4);
        assertEquals("In Transit|", shown(row(list, 3).findViewById(R.id.status_tv)));

        // A Delivered row (status 4) also opens the delivered detail; no photos were sent, so
        // deliveryImage1 is empty.
        assertEquals("203|4|21||", tap(list, 2, DetailDeliveredActivity.class,
                "bidId", "status", "transporterId", "deliveryImage1"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void myConsignmentsListLoadsInStatus2To4WithLabelsRefreshAndOpenDetailTrackAndChat() throws Exception {
        // Status 1 is outside the 2 to 4 range this screen lists, so load 104 drops out and three
        // rows remain.
        change("loads", "104", "status", "1");
        // Moving bid 201 to transporter 22 shows that Chat targets the bid's transporter and its
        // name, not the driver's own transporter.
        change("bids", "201", "transporter_id", "22");
        signInDriver1();
        MyConsignmentActivity screen = Robolectric.buildActivity(MyConsignmentActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.consignment_list);
        idleUntil(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        View first = row(list, 0), delivered = row(list, 2);
        // Status 2 reads Awaiting Pickup and payment status 0 reads Pending; Track and Chat are
        // visible buttons.
        assertEquals("ID: 101|Carrier ID: 21|Last Location: 22 Market Street, Riverton|Final Location: 5 Harbour Road, Bayview|"
                + "Payment: 450|Delivery Expected: " + record("bids", "201").getString("delivery_expected_date")
                + "|Awaiting Pickup|Pending|Track|Chat|", shown(first));
        assertEquals("ID: 103|Carrier ID: 21|Last Location: 22 Market Street, Riverton|Final Location: 3 Quarry Lane, Stonebridge|"
                + "Payment: 300|Delivery Expected: " + record("bids", "203").getString("delivery_expected_date")
                + "|Delivered|Collected|Track|Chat|", shown(delivered));
        assertEquals(View.VISIBLE, first.findViewById(R.id.track_btn).getVisibility());
        // A delivered row hides Track but keeps its space (INVISIBLE, not GONE) and shows the
        // disabled button in its place.
        assertEquals(View.INVISIBLE, delivered.findViewById(R.id.track_btn).getVisibility());
        assertEquals(View.VISIBLE, delivered.findViewById(R.id.disable_track_btn).getVisibility());
        assertEquals("In Transit|", shown(row(list, 1).findViewById(R.id.status_tv)));

        first.findViewById(R.id.chat_btn).performClick();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("22|Northline Freight", chat.getStringExtra("receiverId") + "|" + chat.getStringExtra("name"));
        // A row with no bids, bound after one with bids, has no transporter to chat with.
        Field field = MyConsignmentActivity.class.getDeclaredField("consignments");
        // The consignments field is private, so reflection must make it accessible before it can
        // be read.
        field.setAccessible(true);
        ((ArrayList<Consignment>) field.get(screen)).get(1).getBids().clear();
        // Binding row 0 first makes the previous bind one with bids, the case the comment above
        // describes.
        row(list, 0);
        row(list, 1).findViewById(R.id.chat_btn).performClick();
        assertNull(shadowOf(app).getNextStartedActivity().getStringExtra("receiverId"));

        // Payment status 1 shows as Collected after the refresh.
        change("loads", "101", "payment_status", "1");
        pull(screen.getWindow().getDecorView(), list, 3);
        assertEquals("Collected|", shown(row(list, 0).findViewById(R.id.payment_status_tv)));

        assertEquals("201|2|-37.8136|", tap(list, 0, DetailDashboardActivity.class, "bidId", "status", "loadingLatitude"));
        assertEquals("202|3|", tap(list, 1, DetailDeliveredActivity.class, "bidId", "status"));
        assertEquals("203|4|21|", tap(list, 2, DetailDeliveredActivity.class, "bidId", "status", "transporterId"));
    }

    @Test
    public void aPullWhoseReplyLacksAFieldStopsTheSpinnerAndTheShownRowsStillOpenTheirLoads() throws Exception {
        // page() is called twice, so two dashboards are built, each after its own sign-in.
        ListView today = page(PickupTodayFragment.class), all = page(PickupTomorrowFragment.class);
        ListView mine = Robolectric.buildActivity(MyConsignmentActivity.class).setup().get().findViewById(R.id.consignment_list);
        idleUntil(() -> mine.getAdapter() != null);
        // From here on the app's address answers with the loads reply, load 102 lacking its description.
        JSONObject reply = new JSONObject(new WebServiceCall().callWSWithToken(backend.baseUrl() + "loads", null,
                new JSONObject().put("load_id", "").put("user_id", "11").put("role_id", "5").toString()));
        reply.getJSONObject("response").getJSONArray("data").getJSONObject(1).getJSONObject("Consignment").remove("description");
        byte[] body = reply.toString().getBytes("UTF-8");
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets the same fixed body, whatever service the app asks for.
        server.createContext("/", ex -> { ex.sendResponseHeaders(200, body.length); ex.getResponseBody().write(body); ex.close(); });
        server.start();
        System.setProperty("webservices.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        for (ListView list : new ListView[]{today, all, mine}) {
            // On each screen the list's direct parent is its SwipeRefreshLayout.
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
            pullToRefresh(swipe);
            // Only the spinner is awaited, not a new adapter as in pull(), since a reply that
            // fails to bind may leave the old adapter in place.
            idleUntil(() -> !swipe.isRefreshing());
            // Row 1 still opens bid 202, so the rows shown before the pull keep working.
            assertEquals("202|", tap(list, 1, DetailDeliveredActivity.class, "bidId"));
        }
        server.stop(0);
    }

    @Test
    public void leavingTheDashboardBeforeItsLoadsArriveDoesNotCrash() throws Exception {
        // The pages' requests are held until the dashboard is gone.
        List<Runnable> held = new ArrayList<>();
        // Tasks are queued in held instead of run, so no reply can arrive while the dashboard is
        // alive.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        signInDriver1();
        ActivityController<DashboardActivity> dash = Robolectric.buildActivity(DashboardActivity.class).setup();
        dash.pause().stop().destroy();
        // One request per page.
        assertEquals(2, held.size());
        // The queued requests run only after destroy, and idling the main looper then delivers
        // their results to the destroyed pages; the test passes if nothing throws.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
