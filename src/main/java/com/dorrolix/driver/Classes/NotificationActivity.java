/*
 * Loads the signed-in driver's notifications and lists them, on first open and on every pull to
 * refresh. fetchNotifications sends the user id to the get_notifications service through
 * WebServiceAT, which hands the reply to webserviceResponse. The isFromSwipe string is set by the
 * refresh listener and cleared by the reply, and it decides whether the blocking progress dialog
 * or only the swipe spinner shows.
 */
package com.dorrolix.driver.Classes;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dorrolix.driver.R;
import com.dorrolix.driver.Utilities.Constants;
import com.dorrolix.driver.Utilities.Global;
import com.dorrolix.driver.Utilities.WebServices.WebServiceAT;
import com.dorrolix.driver.Utilities.WebServices.WebserviceInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The third home tab: the driver's notifications from get_notifications, newest first.
 */
public class NotificationActivity extends Activity implements WebserviceInterface {

    ListView listView;
    SwipeRefreshLayout swipeLay;
    /**
     * "yes" only between a pull and its reply; it starts as "no" and every reply sets it back.
     */
    String isFromSwipe = "no";

    /**
     * Wraps the base context for Calligraphy so the screen's text uses its configured fonts.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the chat list layout, which holds the list_view and swipe_lay views this screen
        // looks up.
        setContentView(R.layout.chat_list_activity);

        listView = (ListView) findViewById(R.id.list_view);
        swipeLay = (SwipeRefreshLayout) findViewById(R.id.swipe_lay);
        swipeLay.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isFromSwipe = "yes";
                fetchNotifications();
            }
        });
        fetchNotifications();
    }

    public void fetchNotifications() {
        try {
            if (isFromSwipe.equals("no")) {
                Global.showTransparentProgressDialog(NotificationActivity.this);
            }
            JSONObject jsnobj = new JSONObject();
            // The id comes from the UserInfo preferences that sign-in writes, giving a request
            // body of the form {"user_id": id}.
            jsnobj.accumulate("user_id", getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("userId", null));

            // The parameters are the listener for the reply, the service name and the JSON body,
            // in that order.
            Object[] params = new Object[]{NotificationActivity.this, "get_notifications", jsnobj.toString()};
            new WebServiceAT().execute(params);
        } catch (Exception ex) {
        }
    }

    @Override
    public void webserviceResponse(String webResponse) {
        if (isFromSwipe.equals("no")) {
            Global.hideTransparentProgressDialog();
        }
        // The dialog is hidden and the spinner stopped before any parsing, so neither stays up
        // when the reply is null or malformed.
        isFromSwipe = "no";
        swipeLay.setRefreshing(false);

        if (webResponse != null) {
            try {
                // Expects {"response": {"message", "response_status", "data": [{"message",
                // "created"}]}}; a missing key throws JSONException, which is only printed and
                // leaves the list as it was.
                JSONObject resultObject = new JSONObject(webResponse).getJSONObject("response");
                String message = resultObject.getString("message");

                if (resultObject.getString("response_status").equals("1")) {
                    JSONArray dataArray = resultObject.getJSONArray("data");
                    if (dataArray.length() != 0) {
                        ArrayList<Map<String, String>> notifications = new ArrayList<>();
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject dataObject = dataArray.getJSONObject(i);
                            Map<String, String> notification = new HashMap<>();
                            notification.put("message", dataObject.getString("message"));
                            notification.put("created", dataObject.getString("created"));
                            notifications.add(notification);
                        }
                        // SimpleAdapter copies each map's message and created values into the
                        // message_tv and time_tv views of one notification_list_item row.
                        listView.setAdapter(new SimpleAdapter(this, notifications, R.layout.notification_list_item,
                                new String[]{"message", "created"}, new int[]{R.id.message_tv, R.id.time_tv}));
                    }
                    else {
                        Constants.showToastPopup(NotificationActivity.this, message);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            Constants.showToastPopup(NotificationActivity.this, "No Data Found");
        }
    }
}
