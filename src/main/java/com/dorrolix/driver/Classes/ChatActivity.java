/*
 * Runs a one-to-one chat with the user given by the receiverId extra, sending text and photo
 * messages to a web service and polling it for the conversation. A sent message is first added to
 * the shown list through displayMessage and then posted as send_chat_message, with type "0" for
 * text and "1" for photos. Photos come from the camera or gallery in onActivityResult and are
 * JPEG-compressed and Base64-encoded in imageConvertIntoString. History is requested as
 * get_chat_messages at creation and by a timer that runs from onResume to onPause. A reply with
 * status "1" replaces the list and adapter and sets the peer's online icon. The send methods read
 * the shared fields msg, imageMsg and messageType, so callers set those first.
 */
package com.dorrolix.driver.Classes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrolix.driver.Adapter.ChatAdapter;
import com.dorrolix.driver.Model.ChatMessage;
import com.dorrolix.driver.R;
import com.dorrolix.driver.Utilities.Constants;
import com.dorrolix.driver.Utilities.Global;
import com.dorrolix.driver.Utilities.WebServices.WebServiceAT;
import com.dorrolix.driver.Utilities.WebServices.WebserviceInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ChatActivity extends Activity implements WebserviceInterface {

    /**
     * receiverId comes from the launching intent and is sent as receiver_id in every request.
     * imageMsg holds the Base64 text of the last photo for sendMediaMessage and
     * sendChatMediaMessage.
     */
    String receiverId,imageMsg;
    private Bitmap chatImgBitmap;
    ArrayList<ChatMessage> chatArr;
    ChatAdapter chatAdapter;
    ListView chatHistry;
    Timer timer;
    /**
     * Set to chatArr at start and, on each history reply, to the new list the new adapter
     * receives, so displayMessage adds to the rows on screen.
     */
    private ArrayList<ChatMessage> chatMessages;
    /**
     * isFromTimer starts as "no", so only the first history request, from setInitialElements,
     * shows the progress dialog. The first timer tick sets it to "yes" and nothing sets it back.
     */
    String msg, formattedDate, isMe = "yes", isFromTimer = "no", messageType;
    SimpleDateFormat df;

    ArrayList<String> docArr = new ArrayList<>();

    /**
     * Request codes for the permission dialog; CONTACTS_REQUEST and WRITE_REQUEST work out to 1339
     * and 1340.
     */
    private static final int CAMERA_REQUEST = 1338;
    private static final int INITIAL_REQUEST = 1337;
    private static final int CONTACTS_REQUEST = CAMERA_REQUEST + 1;
    private static final int WRITE_REQUEST =  CAMERA_REQUEST + 2;

    private static final String[] LOCATION_PERMS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Requested together when external-storage writing is not yet granted, so location is asked in
     * the same dialog.
     */
    private static final String[] INITIAL_PERMS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Wraps the base context with the Calligraphy library so this screen's text uses the library's
     * configured fonts.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    private boolean canAccessWritePermission() {
        return(hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    /**
     * checkSelfPermission is the Activity method added in API 23, which is why onCreate reaches
     * this only on M and later.
     */
    private boolean hasPermission(String perm) {
        return(PackageManager.PERMISSION_GRANTED==checkSelfPermission(perm));
    }

    Uri imageUri;
    /**
     * Codes for startActivityForResult: a camera result returns as TAKE_PICTURE (1) and a gallery
     * pick as SELECT_PDF (2). onActivityResult tells them apart by these values.
     */
    public static final int SELECT_PICTURE = 0;
    public static final int TAKE_PICTURE = 1;
    public static final int REQUEST_CAMERA = 1;
    public static final int SELECT_PDF = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity);

        // Below M, permissions are granted at install. Only a missing write grant triggers the
        // request, so a granted write with location denied asks for nothing.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
        {
            if (!canAccessWritePermission()) {
                requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
            }
        }

        setInitialElements();
    }

    public void setInitialElements() {

        Intent intent = getIntent();
        String onlineStatus = intent.getStringExtra("onlineStatus");
        String name = intent.getStringExtra("name");
        receiverId = intent.getStringExtra("receiverId");

        TextView title = (TextView) findViewById(R.id.title_tv);
        title.setText(name);

        ImageButton sendBtn = (ImageButton) findViewById(R.id.send_btn);
        ImageButton mediaBtn = (ImageButton) findViewById(R.id.send_media_btn);

        final EditText msgEt = (EditText) findViewById(R.id.msg_et);
        chatHistry = (ListView) findViewById(R.id.chat_list);

        Button backBtn = (Button) findViewById(R.id.nav_btn);

        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        chatArr = new ArrayList<>();
        // Messages sent before the history loads go into the list the adapter shows
        chatMessages = chatArr;

        chatAdapter = new ChatAdapter(ChatActivity.this, chatArr);
        chatHistry.setAdapter(chatAdapter);

        // Each message sent from this screen carries its send time, written in UTC, the form
        // ChatAdapter reads.
        df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        sendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The text and type go into fields because sendChatMessage reads msg and
                // messageType instead of taking arguments. An empty box sends nothing.
                msg = msgEt.getText().toString();
                messageType = "0";
                if (!TextUtils.isEmpty(msg)) {

                    SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                    String userId = sharedPreferences.getString("userId", null);
                    formattedDate = df.format(Calendar.getInstance().getTime());

                    ChatMessage chatMessage = new ChatMessage(true, "", msg, messageType,
                            formattedDate, userId);
                    chatMessage.setIsMe(true);
                    chatMessage.setMsgType(messageType);
                    chatMessage.setMessage(msg);
                    // The message is shown before any request is made, so it appears at once. The
                    // box is then cleared, and the post uses the msg field, not the box.
                    displayMessage(chatMessage);

                    msgEt.setText("");
                    sendChatMessage();
                }
            }
        });

        mediaBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                selectImage();
            }
        });

        // Loads the conversation once at creation behind the dialog. onResume then starts polling,
        // whose first run also fetches at once.
        fetchChatHistory();
    }



    /**
     * Reached from imageConvertIntoString once imageMsg holds the encoded photo. It shows the
     * message locally with imageMsg as its text and type "1", then posts it through
     * sendChatMediaMessage, which reads the same fields.
     */
    public void sendMediaMessage() {
        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String userId = sharedPreferences.getString("userId", null);
        messageType = "1";
        formattedDate = df.format(Calendar.getInstance().getTime());

        ChatMessage chatMessage = new ChatMessage(true, "", msg, messageType,
                formattedDate, userId);
        chatMessage.setIsMe(true);
        chatMessage.setMsgType(messageType);
        chatMessage.setMessage(imageMsg);
        displayMessage(chatMessage);

        sendChatMediaMessage();
    }

    //Function to send message to functionality
    public void displayMessage(ChatMessage message) {
        // Appends to the list the current adapter holds, redraws, and moves to the new last row.
        chatMessages.add(message);
        chatAdapter.notifyDataSetChanged();
        scroll();
    }

    //Function to scroll
    private void scroll() {
        // Selecting the last index brings the newest message into view, e.g. index 9 when there
        // are 10 messages.
        chatHistry.setSelection(chatMessages.size()-1);
    }

    private void selectImage() {
        final CharSequence[] options = { "Take Photo", "Choose from Gallery","Cancel" };

        AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
        builder.setTitle("Add Photo");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                // Options are matched by label text, so renaming a label in the array needs the
                // same change in these comparisons.
                if (options[item].equals("Take Photo"))
                {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The destination is chosen here and kept in imageUri because the camera
                    // writes the full image to EXTRA_OUTPUT and onActivityResult reads it back
                    // from this field. The current time in milliseconds keeps file names apart.
                    imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "fname_"
                            + String.valueOf(System.currentTimeMillis()) + ".jpg"));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(intent, TAKE_PICTURE);
                }
                else if (options[item].equals("Choose from Gallery"))
                {
                    Intent intent = new Intent(
                            Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                    startActivityForResult(intent, SELECT_PDF);
                }
                else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any failure, such as a missing file or a decode error, is printed, no image is sent and
        // the user is told.
        try {
            // A cancelled capture or pick returns another result code and changes nothing.
            if (resultCode == Activity.RESULT_OK)
            {
                if (requestCode == TAKE_PICTURE)
                {
                    Bitmap thumbnail = null, submit = null;
                    final Uri selectedImage = imageUri;
                    // The camera's full-size file is what is sent: submit is read from imageUri
                    // and becomes chatImgBitmap without scaling.
                    thumbnail = MediaStore.Images.Media.getBitmap(getContentResolver(),
                            selectedImage);
                    submit = MediaStore.Images.Media.getBitmap(getContentResolver(),
                            selectedImage);
                    Bitmap scaleThumbnail = Bitmap.createScaledBitmap(thumbnail, 200, 200, false);

                    chatImgBitmap = submit;
                    imageConvertIntoString();

                }
                else if (requestCode == SELECT_PDF)
                {
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Bitmap bitmap = null;
                    Bitmap scaledBitmap = null, submit = null;
                    // A gallery reply without a data URI is ignored. A null data intent throws
                    // here and ends in the toast below.
                    if (data.getData() != null)
                    {
                        Uri mImageCaptureUri = data.getData();

                        String[] filePath = {MediaStore.Images.Media.DATA};
                        // The DATA column gives the file path that is logged below. The cursor is
                        // closed in finally even when reading it fails.
                        Cursor c = getContentResolver().query(mImageCaptureUri, filePath, null, null, null);
                        String picturePath;
                        try {
                            c.moveToFirst();

                            int columnIndex = c.getColumnIndex(filePath[0]);
                            picturePath = c.getString(columnIndex);
                        } finally {
                            c.close();
                        }
                        bitmap = BitmapFactory.decodeFile(picturePath);
                        Log.w("path of image is ", picturePath+"");

                        bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mImageCaptureUri);

                        scaledBitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
                        // Gallery images are stretched to 500 by 800 pixels whatever their shape,
                        // e.g. a 1000x1000 photo becomes half as wide and 80% as tall.
                        submit = Bitmap.createScaledBitmap(bitmap, 500, 800, false);

                        chatImgBitmap = submit;
                        imageConvertIntoString();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Constants.showToastPopup(ChatActivity.this, "The photo could not be read");
        }
    }

    /**
     * Turns chatImgBitmap into text for the JSON body: JPEG at quality 30, then Base64 with
     * DEFAULT flags, which wrap lines. Only a non-null bitmap leads to sendMediaMessage; otherwise
     * imageMsg is cleared and nothing is sent.
     */
    public void imageConvertIntoString() {
        if (chatImgBitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            chatImgBitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
            byte[] b = baos.toByteArray();
            imageMsg = Base64.encodeToString(b, Base64.DEFAULT);
            sendMediaMessage();
        } else {
            imageMsg = "";
        }
    }


    public void fetchChatMessages() {
        // Cancelling the old timer first stops repeated onResume calls from stacking pollers. A
        // cancelled Timer cannot be scheduled again, so a new one is made.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Fires at once and then every 50,000 ms (50 seconds). With the fetch in
        // setInitialElements, opening the screen issues two history requests.
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                try {
                    // A TimerTask runs on the timer's own thread, so the fetch and the flag change
                    // are posted to the UI thread.
                    ChatActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            isFromTimer = "yes";
                            fetchChatHistory();
                        }
                    });
                } catch (Exception ex) {

                }
            }
        }, 0, 50000);
    }



    @Override
    public void onPause() {
        super.onPause();
        // Stops polling while the screen is hidden; onResume builds a fresh timer.
        if (timer != null) {
            timer.cancel();
        }
    }


    public void sendChatMediaMessage() {

        try {
            // Unlike a text send, a photo send shows the progress dialog, which webserviceResponse
            // hides when a reply comes back.
            Global.showTransparentProgressDialog(ChatActivity.this);

            SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            String userId = sharedPreferences.getString("userId", null);

            JSONObject jsnobj = new JSONObject();

            // On a new JSONObject, accumulate stores each key as put would. The body holds the two
            // ids, type "1" and the Base64 photo as message.
            jsnobj.accumulate("sender_id", userId);
            jsnobj.accumulate("receiver_id", receiverId);
            jsnobj.accumulate("message_type", messageType);
            jsnobj.accumulate("message", imageMsg);

            // The params are the activity, which implements WebserviceInterface, the service name
            // and the JSON body.
            Object[] params = new Object[]{ChatActivity.this, "send_chat_message", jsnobj.toString()};
            WebServiceAT webService = new WebServiceAT();
            webService.execute(params);


        } catch (Exception ex) {

        }
    }


    /**
     * Posts the text held in msg with messageType "0" and shows no dialog. Exceptions while
     * building or starting the request are ignored.
     */
    public void sendChatMessage() {

        try {
            SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            String userId = sharedPreferences.getString("userId", null);

            JSONObject jsnobj = new JSONObject();

            jsnobj.accumulate("sender_id", userId);
            jsnobj.accumulate("receiver_id", receiverId);
            jsnobj.accumulate("message_type", messageType);
            jsnobj.accumulate("message", msg);

            Object[] params = new Object[]{ChatActivity.this, "send_chat_message", jsnobj.toString()};
            WebServiceAT webService = new WebServiceAT();
            webService.execute(params);


        } catch (Exception ex) {

        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        fetchChatMessages();
    }

    /**
     * Requests the whole conversation between the saved user and receiverId. The dialog appears
     * only while isFromTimer is "no", so polls refresh without it.
     */
    public void fetchChatHistory() {

        try {

            if (isFromTimer.equals("no"))
            {
                Global.showTransparentProgressDialog(ChatActivity.this);
            }

            SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            String userId = sharedPreferences.getString("userId", null);

            JSONObject jsnobj = new JSONObject();

            jsnobj.accumulate("sender_id", userId);
            jsnobj.accumulate("receiver_id", receiverId);

            Object[] params = new Object[]{ChatActivity.this, "get_chat_messages", jsnobj.toString()};
            WebServiceAT webService = new WebServiceAT();
            webService.execute(params);


        } catch (Exception ex) {

        }
    }

    @Override
    public void webserviceResponse(String webResponse) {
        // Hidden on every reply, whether or not a dialog was shown for that request.
        Global.hideTransparentProgressDialog();

        if (webResponse!=null) {
            try {
                JSONObject jobj = new JSONObject(webResponse);
                JSONObject resultObject = jobj.getJSONObject("response");
                String statusId = resultObject.getString("response_status");
                String message = resultObject.getString("message");

                // Only status "1" updates the screen; any other status leaves it as it was.
                if (statusId.equals("1")) {

                    JSONArray dataArray = resultObject.getJSONArray("data");
                    SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                    String userId = sharedPreferences.getString("userId", null);

                    // Defaults to offline. Across the loop, the last message involving the saved
                    // user decides, using the status of the other side. For example, if the last
                    // message came from the peer and its Sender online_status is "1", the online
                    // icon shows.
                    String openStatus="0";

                    // A fresh list replaces the shown one, so each reply rebuilds the whole
                    // history rather than merging. Rows added locally since the last reply give
                    // way to the server's list.
                    chatMessages = new ArrayList<>();

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject dataObject = dataArray.getJSONObject(i);
                        JSONObject chatObj = dataObject.getJSONObject("ChatMessage");
                        JSONObject senderObj = dataObject.getJSONObject("Sender");
                        JSONObject receiverObj = dataObject.getJSONObject("Receiver");

                        String id = chatObj.getString("id");
                        String msg = chatObj.getString("message");
                        String msgType = chatObj.getString("message_type");
                        String date = chatObj.getString("created");
                        String senderId = chatObj.getString("sender_id");


                        String senId = senderObj.getString("id");
                        String receiverId = receiverObj.getString("id");

                        if (userId.equals(senId)) {
                            openStatus = receiverObj.getString("online_status");
                        }
                        else if (userId.equals(receiverId)) {
                            openStatus = senderObj.getString("online_status");
                        }

                        // Server rows pass false as the first constructor argument, where local
                        // sends pass true.
                        ChatMessage chatMessage = new ChatMessage(false, id, msg, msgType, date, senderId);
                        chatMessages.add(chatMessage);

                    }

                    ImageView statusImg = (ImageView) findViewById(R.id.status_img);

                    if (openStatus.equals("0")) {
                        statusImg.setImageResource(R.mipmap.offline);
                    }
                    else {
                        statusImg.setImageResource(R.mipmap.online);
                    }

                    // A new adapter is set over the new list that chatMessages already points at,
                    // so later displayMessage calls add to these rows.
                    chatAdapter = new ChatAdapter(ChatActivity.this, chatMessages);
                    chatHistry.setAdapter(chatAdapter);
                    chatAdapter.notifyDataSetChanged();
                    scroll();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            // A null reply is reported as no data in a toast.
            Constants.showToastPopup(ChatActivity.this, "No Data Found");
        }
    }
}
