/*
 * Robolectric tests of the driver's load workflow: confirming pickup, confirming delivery with up
 * to three photos and a note, viewing delivered photos, chatting about a load, and handing a route
 * to a map app. Most tests open My Consignments, click a row to reach a detail screen, and drive
 * its dialogs, activity results and clicks. They then check both the screen and the backend
 * records: bid and load status, stored photos and notifications. Photos are made at known square
 * sizes, so the width read back from the server shows which photo landed in which slot. The bid
 * status seen moves from 2 before pickup to 3 after pickup and 4 after delivery.
 */
package com.dorrolix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrolix.driver.Classes.ChatActivity;
import com.dorrolix.driver.Classes.DetailDashboardActivity;
import com.dorrolix.driver.Classes.DetailDeliveredActivity;
import com.dorrolix.driver.Classes.HomeTabActivity;
import com.dorrolix.driver.Classes.MyConsignmentActivity;
import com.dorrolix.driver.Classes.TrackNowFragmentActivity;
import com.dorrolix.driver.Utilities.WebServices.WebServiceCall;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

/** Jobs 10, 11 and 12: confirming pickup and delivery, delivered photos, the route. */
public class DeliveryTest extends BackendTestBase {

    /** My Consignments of driver 1: rows 101, 102, 103, 104. */
    private ListView consignments() throws Exception {
        signInDriver1();
        ListView list = Robolectric.buildActivity(MyConsignmentActivity.class).setup().get()
                .findViewById(R.id.consignment_list);
        // The list gets its adapter only after the consignment reply is handled.
        idleUntil(() -> list.getAdapter() != null);
        return list;
    }

    private <T extends Activity> T open(int row, Class<T> screen) throws Exception {
        ListView list = consignments();
        // The click goes by position alone, so no row view is needed. The detail activity it
        // starts is then taken from the started intents as the expected class.
        list.performItemClick(null, row, row);
        return startNext(screen);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String alert() {
        // This is the latest dialog of the whole test, so it must be read right after the action
        // that raised it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static byte[] image(int size, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A black size-by-size image; only its width is checked.
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    /** Taps a photo slot and takes a size x size photo with the camera or from the gallery. */
    private void addPhoto(Activity screen, boolean camera, int size) throws Exception {
        // Slot img3 is tapped each time, yet photos fill slots in order from the first, as the
        // delivery test's stored images show.
        screen.findViewById(R.id.img3).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(camera ? 0 : 1);
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, asked.getAction());
        // A camera photo goes to the EXTRA_OUTPUT file the activity chose. A gallery photo gets a
        // content address ending in its size, so each pick has its own address.
        Uri photo = camera ? asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)
                : Uri.parse("content://media/external/images/media/" + size);
        // Bitmaps decoded from this address report size by size.
        ShadowBitmapFactory.provideWidthAndHeightHints(photo, size, size);
        if (camera) {
            new File(photo.getPath()).getParentFile().mkdirs();
            Files.write(new File(photo.getPath()).toPath(), image(size, "png"));
        } else {
            shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(image(size, "png")));
        }
        // The camera result carries no data intent; the gallery result carries the picked address.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, camera ? null : new Intent().setData(photo));
    }

    /** The width of the photo the backend serves at that bid field, or 0 when it holds none. */
    private int served(String bid, String field) throws Exception {
        String address = record("bids", bid).getString(field);
        // An empty field means the bid holds no photo in that slot.
        if (address.isEmpty()) return 0;
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        assertEquals(200, c.getResponseCode());
        // The served bytes are decoded only to read the width back.
        return ImageIO.read(c.getInputStream()).getWidth();
    }

    /** Waits for the notification to the receiver; the sender is driver 11. */
    private void notified(String receiver, String type, String message) throws Exception {
        idleUntil(() -> {
            synchronized (backend.data) {
                JSONArray all = backend.data.optJSONArray("notifications");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject n = all.optJSONObject(i);
                    // A notification matches when its receiver, type, message and sender 11,
                    // joined into one string, equal the expected values joined the same way.
                    if ((receiver + type + message + "11").equals(n.optString("receiver_id") + n.optString("type")
                            + n.optString("message") + n.optString("sender_id"))) return true;
                }
                return false;
            }
        });
    }

    private void wentHome(Activity screen) throws Exception {
        // The screen must finish itself and start the home tab.
        idleUntil(screen::isFinishing);
        assertEquals(HomeTabActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void confirmPickupPutsTheLoadInTransitNotifiesAndGoesHomeOrShowsTheRefusal() throws Exception {
        // Row 0 is load 101, whose bid 201 is pending pickup.
        DetailDashboardActivity screen = open(0, DetailDashboardActivity.class);
        assertEquals("800KG", text(screen, R.id.item_weight_tv));
        assertEquals("Cartons", text(screen, R.id.load_type_tv));
        assertEquals("Pending Pickup", text(screen, R.id.status_tv));
        // created is in seconds, so it is multiplied by 1000 before formatting (created 90 becomes
        // 90000 ms), and it is shown in the default zone.
        assertEquals("Posted On: " + new SimpleDateFormat("dd MMM yyyy hh:mm a")
                .format(new Date(record("loads", "101").getLong("created") * 1000)), text(screen, R.id.date_tv));

        // With transporter id 22 the server refuses bid 201. The status stays 2 and the screen
        // stays open.
        app.getSharedPreferences("UserInfo", 0).edit().putString("transporterId", "22").commit();
        screen.findViewById(R.id.confirm_pickup_btn).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("This bid does not belong to this transporter", alert());
        assertEquals("2", record("bids", "201").getString("status"));
        assertFalse(screen.isFinishing());

        // After signing in again as driver 1, the same click succeeds.
        signInDriver1();
        screen.findViewById(R.id.confirm_pickup_btn).performClick();
        wentHome(screen);
        assertEquals("3", record("bids", "201").getString("status"));
        assertEquals("3", record("loads", "101").getString("status"));
        // Pickup notifies partner 31 with type 2 and partner 21 with type 3, both sent by driver
        // 11.
        notified("31", "2", "Load has been loaded");
        notified("21", "3", "Load has been loaded");
    }

    @Test
    public void confirmDeliveryNeedsAPhotoThenSendsPhotosAndNoteNotifiesAndGoesHome() throws Exception {
        // Row 1 is load 102, with bid 202 in transit.
        DetailDeliveredActivity screen = open(1, DetailDeliveredActivity.class);
        assertEquals("In Transit", text(screen, R.id.status_tv));
        screen.findViewById(R.id.confirm_delivery).performClick();
        // With no photo the screen shows this alert and sends nothing.
        assertEquals("You have to select at least one photo", alert());

        addPhoto(screen, false, 40);
        // The 40-pixel gallery photo takes slot 1 and the 50-pixel camera photo takes slot 2.
        addPhoto(screen, true, 50);
        // The plus button reveals the note field whose text is sent as delivery_note.
        screen.findViewById(R.id.plus_btn).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.description_lay).getVisibility());
        ((TextView) screen.findViewById(R.id.desc_et)).setText("Left with the guard");
        screen.findViewById(R.id.confirm_delivery).performClick();
        wentHome(screen);
        assertEquals("4", record("bids", "202").getString("status"));
        assertEquals("4", record("loads", "102").getString("status"));
        assertEquals("Left with the guard", record("bids", "202").getString("delivery_note"));
        assertEquals(40, served("202", "delivery_image1"));
        assertEquals(50, served("202", "delivery_image2"));
        // Only two photos were added, so slot 3 stays empty.
        assertEquals(0, served("202", "delivery_image3"));
        notified("32", "2", "Load has been delivered");
        notified("21", "3", "Load has been delivered");
    }

    @Test
    public void aFourthPhotoIsRefusedAndDeletingMarkedPhotosMovesTheRestForward() throws Exception {
        DetailDeliveredActivity screen = open(1, DetailDeliveredActivity.class);
        // Three photos fill the slots in order with widths 30, 60 and 90.
        addPhoto(screen, false, 30);
        addPhoto(screen, false, 60);
        addPhoto(screen, true, 90);
        // Every slot is full, so any further tap is refused.
        screen.findViewById(R.id.img1).performClick();
        assertEquals("You can select only 3 photos", alert());
        // The refused confirm keeps the photos on screen for the rest of the test.
        app.getSharedPreferences("UserInfo", 0).edit().putString("transporterId", "22").commit();
        screen.findViewById(R.id.confirm_delivery).performClick();
        idleUntil(() -> alert().equals("This bid does not belong to this transporter"));
        signInDriver1();

        // A long click toggles a slot's mark: img2 is marked, and img1 is marked and then
        // unmarked, so only slot 2 is deleted.
        screen.findViewById(R.id.img2).performLongClick();
        screen.findViewById(R.id.img1).performLongClick();
        screen.findViewById(R.id.img1).performLongClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.selected_img2).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.selected_img1).getVisibility());
        // Deleting slot 2 moves the 90-pixel photo from slot 3 up to slot 2, and slot 3 goes back
        // to the default image.
        screen.findViewById(R.id.delete_btn).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.selected_img2).getVisibility());
        assertEquals(R.mipmap.default_image,
                shadowOf(((ImageView) screen.findViewById(R.id.img3)).getDrawable()).getCreatedFromResId());

        screen.findViewById(R.id.confirm_delivery).performClick();
        wentHome(screen);
        // The stored slots then hold widths 30 and 90, with nothing in slot 3.
        assertEquals(30, served("202", "delivery_image1"));
        assertEquals(90, served("202", "delivery_image2"));
        assertEquals(0, served("202", "delivery_image3"));
    }

    @Test
    public void deliveredLoadShowsItsPhotosInTheSliderAndChatsWithTheTransporter() throws Exception {
        // A 20-pixel JPEG encoded as Base64, the form change_bid_status takes images in.
        String photo = Base64.getEncoder().encodeToString(image(20, "jpg"));
        // Bid 203 is marked delivered with two photos through the web service before its screen is
        // opened.
        new WebServiceCall().callWSWithToken(backend.baseUrl() + "change_bid_status", null, new JSONObject()
                .put("bid_id", "203").put("user_id", "21").put("status", "4")
                .put("delivery_image1", photo).put("delivery_image2", photo).toString());
        DetailDeliveredActivity screen = open(2, DetailDeliveredActivity.class);
        assertEquals("Delivered", text(screen, R.id.status_tv));
        // A delivered load hides the photo picker, the note field and the confirm button.
        for (int hidden : new int[]{R.id.image_lay, R.id.desc_lay, R.id.confirm_delivery}) {
            assertEquals(View.GONE, screen.findViewById(hidden).getVisibility());
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.deliverd_image_lay).getVisibility());
        View slider = screen.findViewById(R.id.slider_layout);
        // Slot 3 has no photo, so tapping it leaves the slider hidden.
        screen.findViewById(R.id.image3).performClick();
        assertEquals(View.GONE, slider.getVisibility());
        screen.findViewById(R.id.image2).performClick();
        // Tapping slot 2 opens the slider on page index 1 of a two-page pager.
        assertEquals(View.VISIBLE, slider.getVisibility());
        ViewPager pager = screen.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        ((ViewGroup) slider).getChildAt(1).performClick();
        assertTrue(slider.getVisibility() != View.VISIBLE);

        screen.findViewById(R.id.chat_btn).performClick();
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat opens with transporter 21.
        assertEquals("21|Swift Haulage", chat.getStringExtra("receiverId") + "|" + chat.getStringExtra("name"));
    }

    @Test
    public void aDeliveredLoadOpenedOnTheDetailScreenOffersNoPickup() throws Exception {
        // The status extra "4" alone hides the pickup button; postedDate "0" only gives the date
        // line something to format.
        DetailDashboardActivity screen = Robolectric.buildActivity(DetailDashboardActivity.class,
                new Intent(app, DetailDashboardActivity.class).putExtra("status", "4").putExtra("postedDate", "0")).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.confirm_pickup_btn).getVisibility());
    }

    /** The map application is asked for the route from load 101's loading point to its delivery point. */
    private void routeShown() throws Exception {
        // The track screen hands the route to a map app with ACTION_VIEW and then finishes itself.
        Activity track = startNext(TrackNowFragmentActivity.class);
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The data string is passed as the assertion message, so a failure prints the whole route
        // request.
        assertTrue(map.getDataString(), map.getDataString().contains("origin=-37.8136,144.9631&destination=-38.1499,144.3617"));
        assertTrue(track.isFinishing());
    }

    @Test
    public void findMyWayAndTrackHandTheRouteToTheMap() throws Exception {
        ListView list = consignments();
        // The track button sits on the list row itself, so a row is built straight from the
        // adapter.
        list.getAdapter().getView(0, null, list).findViewById(R.id.track_btn).performClick();
        routeShown();
        list.performItemClick(null, 0, 0);
        // The same route comes from the find-my-way area on the detail screen of load 101.
        startNext(DetailDashboardActivity.class).findViewById(R.id.find_my_way_lay).performClick();
        routeShown();
    }
}
