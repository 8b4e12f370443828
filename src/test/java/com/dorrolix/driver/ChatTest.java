/*
 * Robolectric tests of the chat list, a single conversation screen and the notification list, run
 * against the backend the base class provides. Each test signs in driver 1 (user 11 in the
 * assertions), builds an activity, then waits with idleUntil until replies have filled the
 * adapters before checking the rendered rows. To simulate traffic from partners, helpers change
 * backend.data under its lock, and they write small PNG files to serve as pictures. The chat
 * controller is kept in a field so that the @After hook can tear it down even when an assertion
 * fails.
 */
package com.dorrolix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrolix.driver.Classes.ChatActivity;
import com.dorrolix.driver.Classes.ChatListActivity;
import com.dorrolix.driver.Classes.NotificationActivity;
import com.dorrolix.driver.Model.ChatMessage;
import com.dorrolix.driver.Utilities.CommonFunction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;

public class ChatTest extends BackendTestBase {

    /**
     * Set only by openChat; stays null in tests that never open a chat, which closeChat checks
     * before teardown.
     */
    private ActivityController<ChatActivity> chat;

    @After
    public void closeChat() {
        // Running pause, stop and destroy in lifecycle order lets the activity end any polling it
        // began on resume, so it does not run into the next test.
        if (chat != null) chat.pause().stop().destroy();
    }

    private ChatActivity openChat(String partnerId, String name) {
        // setup() runs create, start and resume, so the screen has already issued its first fetch
        // for this receiverId when the method returns.
        chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("name", name).putExtra("receiverId", partnerId).putExtra("onlineStatus", "0")).setup();
        return chat.get();
    }

    private static View row(ListView list, int i) {
        // Passing null as convertView makes the adapter build a new row, so each call shows a
        // fresh layout rather than a reused one.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int image(View v, int id) {
        // The shadow reports which resource id the drawable was loaded from, so it can be compared
        // with mipmap ids.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** "L" or "R": the bubble's alignment rule(s) in its row. */
    private static String side(View row) {
        // getRules is indexed by verb, and a nonzero entry means the rule is set. A row with both
        // rules gives "LR" and a row with neither gives "", so checking for exactly "L" or "R"
        // also catches a rule left behind on a reused row.
        int[] r = ((RelativeLayout.LayoutParams) row.findViewById(R.id.content).getLayoutParams()).getRules();
        return (r[RelativeLayout.ALIGN_PARENT_LEFT] != 0 ? "L" : "") + (r[RelativeLayout.ALIGN_PARENT_RIGHT] != 0 ? "R" : "");
    }

    private static String margins(View row) {
        // The info line's side margins are compared between fresh and reused rows, because they
        // must follow the bubble's side too.
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) row.findViewById(R.id.txtInfo).getLayoutParams();
        return p.leftMargin + "," + p.rightMargin;
    }

    private void addMessage(String id, String from, String to, String text) throws Exception {
        // Times are written in UTC in the same pattern as the seeded records' created field.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The backend answers requests on another thread, so every read and write of backend.data
        // in these tests holds its lock.
        synchronized (backend.data) {
            // Type "0" marks a text message; pictures are checked later as type "1". created is
            // the current time plus 60000 ms, so a call at 10:15:30 UTC stores 10:16:30, one
            // minute ahead of any message sent during the test.
            backend.data.getJSONArray("messages").put(new JSONObject().put("id", id).put("sender_id", from)
                    .put("receiver_id", to).put("message_type", "0").put("message", text)
                    .put("created", f.format(new Date(System.currentTimeMillis() + 60000))));
        }
    }

    private int count(String table) {
        synchronized (backend.data) {
            // The table must already exist, because optJSONArray gives null for a missing key.
            return backend.data.optJSONArray(table).length();
        }
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The width of 40 lets the chat list test tell the loaded profile photo apart from a
        // default image.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static File writePng(File file) throws Exception {
        // Creates the cache folder or the camera's output folder before the file is opened for
        // writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png());
        }
        return file;
    }

    @Test
    public void chatListShowsThreadsRefreshesAndOpensChat() throws Exception {
        signInDriver1();
        File picture = writePng(new File(app.getCacheDir(), "swift.png"));
        // Points partner 21's profile image at a local file URI, so the photo loads without any
        // network.
        record("users", "21").put("profile_image", Uri.fromFile(picture).toString());
        ChatListActivity activity = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        // The list has no adapter until the thread reply is handled; the empty-list test shows it
        // stays null when there are no threads.
        idleUntil(() -> list.getAdapter() != null);
        // Driver 11 has two threads: row 0 is partner 31, whose last message is record 304, and
        // row 1 is partner 21.
        assertEquals(2, list.getAdapter().getCount());
        View carla = row(list, 0), swift = row(list, 1);
        assertEquals("Carla Stone", text(carla, R.id.name_tv));
        assertEquals("Thanks, see you then.", text(carla, R.id.message_tv));
        // The list shows the stored created string unchanged, unlike the chat bubble, which
        // reformats it.
        assertEquals(record("messages", "304").getString("created"), text(carla, R.id.time_tv));
        assertEquals(R.mipmap.offline, image(carla, R.id.status_img));
        assertEquals(R.mipmap.default_image, image(carla, R.id.profile_img));
        assertEquals("Swift Haulage", text(swift, R.id.name_tv));
        assertEquals("Will do, on my way.", text(swift, R.id.message_tv));
        assertEquals(R.mipmap.online, image(swift, R.id.status_img));
        ImageView face = swift.findViewById(R.id.profile_img);
        idleUntil(() -> { // Picasso hands photos over in batches 200 ms apart on the looper clock
            // Each poll moves the looper clock 300 ms, more than one batch interval. The width
            // check of 40 confirms the decoded file is shown and not a placeholder.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return face.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth() == 40;
        });

        // Pull to refresh: a new partner's message comes first, the spinner stops.
        addMessage("306", "32", "11", "Gate code is 4711");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_lay);
        pullToRefresh(swipe);
        idleUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("Omar Reyes", text(row(list, 0), R.id.name_tv));
        assertEquals("Gate code is 4711", text(row(list, 0), R.id.message_tv));
        assertFalse(swipe.isRefreshing());

        // Row 2 now belongs to partner 21, so the click must start a chat that carries that
        // partner's name and id.
        list.performItemClick(row(list, 2), 2, 2);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Swift Haulage", next.getStringExtra("name"));
        assertEquals("21", next.getStringExtra("receiverId"));
    }

    @Test
    public void emptyChatListShowsServerMessage() throws Exception {
        signInDriver1();
        synchronized (backend.data) {
            // Replacing the table with an empty array makes the thread request return nothing, and
            // the server's reply text is shown in an alert.
            backend.data.put("messages", new JSONArray());
        }
        ChatListActivity activity = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No chats found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(((ListView) activity.findViewById(R.id.list_view)).getAdapter());
    }

    @Test
    public void emptyRefreshStopsSpinnerAndKeepsRowsTappable() throws Exception {
        signInDriver1();
        ChatListActivity activity = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        idleUntil(() -> list.getAdapter() != null);
        // The table is emptied only after the first load, so the refresh is what comes back empty.
        synchronized (backend.data) {
            backend.data.put("messages", new JSONArray());
        }
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_lay);
        pullToRefresh(swipe);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(swipe.isRefreshing());
        // Rows from the first load are kept after an empty refresh and still open chats; row 1 is
        // partner 21.
        list.performItemClick(row(list, 1), 1, 1);
        assertEquals("21", shadowOf(app).getNextStartedActivity().getStringExtra("receiverId"));
    }

    @Test
    public void chatShowsConversationAndSendsTextButNotEmpty() throws Exception {
        signInDriver1();
        ChatActivity activity = openChat("21", "Swift Haulage");
        ListView list = activity.findViewById(R.id.chat_list);
        View screen = activity.getWindow().getDecorView();
        assertEquals("Swift Haulage", text(screen, R.id.title_tv));
        // The conversation with partner 21 holds two seeded messages: 301 from the partner and
        // then one from driver 11.
        idleUntil(() -> list.getAdapter().getCount() == 2);
        View theirs = row(list, 0), mine = row(list, 1);
        assertEquals("Pick up load 101 first, please.", text(theirs, R.id.txtMessage));
        // The partner's bubbles align left and the driver's own bubbles align right.
        assertEquals("L", side(theirs));
        assertEquals("Will do, on my way.", text(mine, R.id.txtMessage));
        assertEquals("R", side(mine));
        // A row recycled from the other side's message is laid out as a fresh row.
        for (int i = 0; i < 2; i++) {
            // The other message's row is passed as convertView: for i = 0 the right-aligned row is
            // reused to draw a left bubble, and for i = 1 the reverse. Any rule or margin that is
            // not reset on reuse would then differ from the fresh row.
            View fresh = row(list, i), recycled = list.getAdapter().getView(i, row(list, 1 - i), list);
            assertEquals(side(fresh), side(recycled));
            assertEquals(margins(fresh), margins(recycled));
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The bubble reads created as UTC and shows it in the default zone as weekday and 12-hour
        // time. For example, a Monday 13:05:00 UTC shows as "Monday 01:05 PM" when the default
        // zone is UTC.
        assertEquals(new SimpleDateFormat("EEEE hh:mm a").format(utc.parse(record("messages", "301").getString("created"))),
                text(theirs, R.id.txtInfo));
        assertEquals(R.mipmap.online, image(screen, R.id.status_img));

        EditText field = activity.findViewById(R.id.msg_et);
        // Pressing send with an empty field adds no row.
        activity.findViewById(R.id.send_btn).performClick();
        assertEquals(2, list.getAdapter().getCount());
        field.setText("Loaded, leaving now");
        Thread.sleep(1000); // sent a while after the screen opened: the bubble carries the send time
        // sentAt is taken after the sleep and before the click, so the new row's timestamp must
        // not be earlier. Plain string comparison works because the fixed-width pattern sorts in
        // time order.
        String sentAt = utc.format(new Date());
        activity.findViewById(R.id.send_btn).performClick();
        // The sent message appears at once from local state. Keeping this adapter lets the later
        // wait notice when the server's reload replaces it.
        ListAdapter local = list.getAdapter();
        assertEquals(3, local.getCount());
        assertTrue(((ChatMessage) local.getItem(2)).getTimeStamp().compareTo(sentAt) >= 0);
        assertEquals("Loaded, leaving now", text(row(list, 2), R.id.txtMessage));
        assertEquals("R", side(row(list, 2)));
        assertEquals("", field.getText().toString());
        // A new adapter that still has three rows means the reloaded conversation contains the
        // sent message exactly once.
        idleUntil(() -> list.getAdapter() != local && list.getAdapter().getCount() == 3);
        JSONObject sent = record("messages", "306");
        assertEquals("11", sent.getString("sender_id"));
        assertEquals("21", sent.getString("receiver_id"));
        assertEquals("0", sent.getString("message_type"));
        assertEquals("Loaded, leaving now", sent.getString("message"));
        // The send adds exactly one stored record, 306.
        assertEquals(6, count("messages"));
    }

    @Test
    public void pollingStopsWhenPausedAndFetchesAgainOnResume() throws Exception {
        signInDriver1();
        ChatActivity activity = openChat("31", "Carla Stone");
        ListView list = activity.findViewById(R.id.chat_list);
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(R.mipmap.offline, image(activity.getWindow().getDecorView(), R.id.status_img));

        // Timer.schedule throws IllegalStateException on a cancelled timer, so this proves pause
        // cancelled the screen's timer and did not only skip its tasks.
        chat.pause();
        // Reads the activity's private field named timer through reflection.
        Field field = ChatActivity.class.getDeclaredField("timer");
        field.setAccessible(true);
        Timer timer = (Timer) field.get(activity);
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 60000));

        // The message is stored while the screen is paused, so only the fetch on resume can bring
        // it in.
        addMessage("306", "31", "11", "Use gate B");
        chat.resume();
        idleUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("Use gate B", text(row(list, 2), R.id.txtMessage));
        // An incoming message from the partner aligns left.
        assertEquals("L", side(row(list, 2)));
    }

    private Intent pickPhoto(ChatActivity activity, int option) {
        // The media button opens a chooser dialog: item 0 starts the camera and item 1 the
        // gallery, as the asserted actions show. The intent returned is the one started for a
        // result, which the test answers later with receiveResult.
        activity.findViewById(R.id.send_media_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Waits until the row is the server's stored photo, sent as type 1 by the driver. */
    private void assertPictureRow(ListView list, int i, String id) throws Exception {
        // Until its message starts with http, the row is treated as the local copy. The wait ends
        // once the row holds the address the server stored.
        idleUntil(() -> list.getAdapter().getCount() == i + 1
                && ((ChatMessage) list.getAdapter().getItem(i)).getMessage().startsWith("http"));
        JSONObject sent = record("messages", id);
        assertEquals("1", sent.getString("message_type"));
        assertEquals("11", sent.getString("sender_id"));
        assertEquals(sent.getString("message"), ((ChatMessage) list.getAdapter().getItem(i)).getMessage());
        View row = row(list, i);
        // A picture message is drawn with a media image view instead of text.
        assertTrue(row.findViewById(R.id.media_image) != null);
        assertEquals("R", side(row));
    }

    @Test
    public void galleryAndCameraPhotosAreSentAsPictures() throws Exception {
        signInDriver1();
        ChatActivity activity = openChat("21", "Swift Haulage");
        ListView list = activity.findViewById(R.id.chat_list);
        idleUntil(() -> list.getAdapter().getCount() == 2);

        // The cursor reports this file's path as the picture's data column.
        File file = writePng(new File(app.getCacheDir(), "picked.png"));
        // A gallery app's content address (no provider: Robolectric's resolver answers it).
        Uri picked = Uri.parse("content://gallery.test/images/7");
        // The cursor answers a query on the content address with the file path, and the registered
        // stream answers a direct open, so the activity can read the picture either way.
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][]{{file.getPath()}});
        shadowOf(activity.getContentResolver()).setCursor(picked, cursor);
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png()));
        Intent gallery = pickPhoto(activity, 1);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The gallery result carries the picked address as its data, and the upload becomes record
        // 306.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        assertPictureRow(list, 2, "306");

        Intent camera = pickPhoto(activity, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent's EXTRA_OUTPUT names where the photo must be saved. The PNG is written
        // there, and RESULT_OK is returned with no data intent.
        writePng(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // The second picture becomes record 307 in the next row.
        assertPictureRow(list, 3, "307");
    }

    @Test
    public void notificationsListStoredAndSentNotifications() throws Exception {
        signInDriver1();
        // This call stores a third notification. The test waits for the table to hold three before
        // it opens the screen, so the screen's first load includes it.
        CommonFunction.sendNotification(app, "[11]", "31", "5", "Load 102 picked up");
        idleUntil(() -> count("notifications") == 3);
        NotificationActivity tab = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        ListView list = tab.findViewById(R.id.list_view);
        idleUntil(() -> list.getAdapter() != null);
        // Newest first: the notification just sent, 403, comes before the two seeded ones.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Load 102 picked up", text(row(list, 0), R.id.message_tv));
        assertEquals(record("notifications", "403").getString("created"), text(row(list, 0), R.id.time_tv));
        assertEquals("Load 103 has been received", text(row(list, 1), R.id.message_tv));
        assertEquals("You have been assigned load 104", text(row(list, 2), R.id.message_tv));
    }
}
