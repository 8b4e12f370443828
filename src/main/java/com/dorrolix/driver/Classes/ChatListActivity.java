/*
 * Lists the saved user's chat threads from the get_chat_threads service and opens ChatActivity for
 * a tapped thread, passing its online status, name and receiver id as extras. The list loads once
 * at creation behind a progress dialog and again on each pull-to-refresh without one. isFromSwipe
 * tells webserviceResponse which indicator to clear. A successful reply with threads replaces
 * chatLists and the adapter together, so taps index the rows shown.
 */
package com.dorrolix.driver.Classes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorrolix.driver.Adapter.ChatListAdapter;
import com.dorrolix.driver.Model.ChatList;
import com.dorrolix.driver.R;
import com.dorrolix.driver.Utilities.Constants;
import com.dorrolix.driver.Utilities.Global;
import com.dorrolix.driver.Utilities.WebServices.WebServiceAT;
import com.dorrolix.driver.Utilities.WebServices.WebserviceInterface;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ChatListActivity extends Activity implements WebserviceInterface {

    ChatListAdapter chatListAdapter;
    ArrayList<ChatList> chatLists;

    ListView listView;
    SwipeRefreshLayout swipeLay;
    View header;

    /**
     * "yes" only between a swipe and its reply; it decides whether the progress dialog or the
     * swipe spinner is in use.
     */
    String isFromSwipe = "no";

    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_list_activity);

        setInitialElements();
    }

    public void setInitialElements() {

        swipeLay = (SwipeRefreshLayout) findViewById(R.id.swipe_lay);

        // Setup refresh listener which triggers new data loading
        swipeLay.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Set before the request so fetchChatThread skips the dialog and the reply stops
                // the spinner.
                isFromSwipe = "yes";
                fetchChatThread();
            }
        });

        listView = (ListView) findViewById(R.id.list_view);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                // pos indexes chatLists, which matches the shown adapter because both are replaced
                // together. The thread's receiver id becomes ChatActivity's receiverId.
                ChatList chatList = chatLists.get(pos);

                String onlineStatus = chatList.getOnlineStstus();
                String name = chatList.getName();
                String receiverId = chatList.getReceiverId();

                Intent intent = new Intent(ChatListActivity.this, ChatActivity.class);
                intent.putExtra("onlineStatus", onlineStatus);
                intent.putExtra("name", name);
                intent.putExtra("receiverId", receiverId);
                startActivity(intent);
            }
        });

        // The first load runs with isFromSwipe "no", so it shows the progress dialog.
        fetchChatThread();

    }


    public void fetchChatThread() {

        try {
            // The body carries only user_id from the saved UserInfo preferences. Exceptions while
            // building the request are ignored.
            if (isFromSwipe.equals("no"))
            {
                Global.showTransparentProgressDialog(ChatListActivity.this);
            }

            SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            String userId = sharedPreferences.getString("userId", null);

            JSONObject jsnobj = new JSONObject();

            jsnobj.accumulate("user_id", userId);

            Object[] params = new Object[]{ChatListActivity.this, "get_chat_threads", jsnobj.toString()};
            WebServiceAT webService = new WebServiceAT();
            webService.execute(params);


        } catch (Exception ex) {

        }
    }

    @Override
    public void webserviceResponse(String webResponse) {

        // The dialog is hidden only when it was shown, that is, for requests not started by a
        // swipe. A swipe's state is cleared and its spinner stopped, whatever the reply.
        if (isFromSwipe.equals("no"))
        {
            Global.hideTransparentProgressDialog();
        }
        else {
            isFromSwipe = "no";
            swipeLay.setRefreshing(false);
        }

        if (webResponse!=null) {
            try {
                JSONObject jobj = new JSONObject(webResponse);
                JSONObject resultObject = jobj.getJSONObject("response");
                String statusId = resultObject.getString("response_status");
                String message = resultObject.getString("message");


                SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                String userId = sharedPreferences.getString("userId", null);

                // Only status "1" updates the list; any other status leaves it unchanged without a
                // message.
                if (statusId.equals("1")) {
                    JSONArray dataArray = resultObject.getJSONArray("data");

                    // Built apart, so chatLists stays the list the shown adapter holds until a new
                    // adapter takes this one.
                    ArrayList<ChatList> threads = new ArrayList<>();

                    // An empty data array keeps the current list and shows the server's message
                    // instead.
                    if (dataArray.length()!=0) {
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject dataObject = dataArray.getJSONObject(i);

                            String user_id = dataObject.getString("user_id");
                            String status = dataObject.getString("online_status");
                            String img = dataObject.getString("profile_image");
                            String name = dataObject.getString("name");
                            String time = dataObject.getString("created");
                            String msg = dataObject.getString("message");
                            String senderId = dataObject.getString("user_id");

                            ChatList chatList = new ChatList(user_id, status, img, name, time, msg, senderId);
                            threads.add(chatList);
                        }

                        chatLists = threads;
                        chatListAdapter = new ChatListAdapter(ChatListActivity.this, chatLists);
                        listView.setAdapter(chatListAdapter);
                    }
                    else {
                        Constants.showToastPopup(ChatListActivity.this, message);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            // A null reply is reported as no data; the dialog or spinner has already been cleared
            // above.
            Constants.showToastPopup(ChatListActivity.this, "No Data Found");
        }
    }
}
