/*
 * Hosts the home screen as three tabs (dashboard, chats, notifications) under a TabHost, with a
 * slide-out left menu, a dashboard filter popup, a location upload and logout. Tab choice and
 * filter changes pass between runs through flags on the Global application object: the menu or
 * popup sets a flag, starts this activity again and finishes the current one, and onCreate reads
 * and clears the flag to pick the starting tab. Both server requests go to WebServiceAT with this
 * activity, and replies are handled in webserviceResponse, where the isForlocation field tells a
 * logout reply from a location reply. The filter popup is placed at the filter button's screen
 * position, which onWindowFocusChanged records in p.
 */
package com.dorrolix.driver.Classes;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrolix.driver.Adapter.LeftMenuAdapter;
import com.dorrolix.driver.Model.LeftMenu;
import com.dorrolix.driver.R;
import com.dorrolix.driver.Utilities.Global;
import com.dorrolix.driver.Utilities.WebServices.WebServiceAT;
import com.dorrolix.driver.Utilities.WebServices.WebserviceInterface;
import com.navdrawer.SimpleSideDrawer;

import im.delight.android.location.SimpleLocation;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HomeTabActivity extends TabActivity implements WebserviceInterface
{
    TextView titleTV;
    SimpleSideDrawer slide;
    View cluster;
    Button navBtn;
    ListView leftMenuLV;
    /**
     * Holds "yes" after a location request and "no" after a logout request; webserviceResponse
     * only logs the user out when it is "no".
     */
    String isForlocation;
    ImageButton filterBtn;
    PopupWindow popup;
    /**
     * Copies of the Global tab flags, read once in onCreate.
     */
    boolean isDashMenu,isChatMenu,isNotiMenu;
    /**
     * Screen coordinates of the filter button, written in onWindowFocusChanged and used as the
     * popup anchor when the filter button is clicked.
     */
    Point p;
    String filterType="all";
    SimpleLocation simpleLoc;
    /**
     * Stay 0 until fetchCurrentLoation reads coordinates from simpleLoc.
     */
    double latitude,longitude;
    /**
     * Wraps the base context with the Calligraphy wrapper so views inflated by this activity get
     * its font handling.
     */
    @Override
    protected void attachBaseContext(Context newBase)
    { super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase)); }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_tab_activity);

        titleTV=(TextView)findViewById(R.id.title_tv);
        filterBtn=(ImageButton)findViewById(R.id.filter_btn);

        TabHost tabHost = getTabHost();
        tabHost.getTabWidget().setDividerDrawable(null);
        //Dashboard tab
        LayoutInflater dashInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each tab uses an inflated custom view as its indicator and an Intent as its content, so
        // each tab runs its own activity inside this one.
        View dashTab = dashInflater.inflate(R.layout.dashboard_tab, null);
        TabHost.TabSpec deshSpec = tabHost.newTabSpec("");
        deshSpec.setIndicator(dashTab);
        Intent dashIntent = new Intent(this,DashboardActivity.class);
        deshSpec.setContent(dashIntent);
        //Chat tab
        LayoutInflater chatInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View chatTab = chatInflater.inflate(R.layout.chat_tab, null);
        TabHost.TabSpec chatSpec = tabHost.newTabSpec("");
        chatSpec.setIndicator(chatTab);
        Intent chatIntent = new Intent(this,ChatListActivity.class);
        chatSpec.setContent(chatIntent);
        //Notification tab
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View notiTab = inflater.inflate(R.layout.notification_tab, null);
        // The notification count badge starts hidden and nothing here makes it visible again.
        TextView notiCountTV=(TextView)notiTab.findViewById(R.id.noti_count_tv);
        notiCountTV.setVisibility(View.GONE);
        TabHost.TabSpec notiSpec = tabHost.newTabSpec("");
        notiSpec.setIndicator(notiTab);
        Intent notiIntent = new Intent(this,NotificationActivity.class);
        notiSpec.setContent(notiIntent);

        // The order of addTab fixes the indices 0 = dashboard, 1 = chats, 2 = notifications, which
        // the change listener and the flag checks below depend on.
        tabHost.addTab(deshSpec);
        tabHost.addTab(chatSpec);
        tabHost.addTab(notiSpec);

        titleTV.setText("Dashboard");
        // All three specs share the empty tag, so the listener tells tabs apart by current index;
        // the filter button is shown only on tab 0.
        getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId)
            {
                int i = getTabHost().getCurrentTab();
                if (i == 0)
                { titleTV.setText("Dashboard"); filterBtn.setVisibility(View.VISIBLE); }
                else if (i == 1)
                { titleTV.setText("Chats"); filterBtn.setVisibility(View.GONE);}
                else if (i == 2)
                { titleTV.setText("Notifications"); filterBtn.setVisibility(View.GONE);}
            }
        });

        //Get boolean of current selected tab
        Global gb = (Global)getApplicationContext();
        // Flags are checked in order dashboard, chat, notification; the first true one picks the
        // tab and is reset so a later plain launch opens the dashboard. Example: menu item 3 sets
        // isChatMenu true and isDashMenu false, so tab 1 opens and isChatMenu goes back to false.
        isDashMenu=gb.getIsDashMenu();
        isChatMenu=gb.getIsChatMenu();
        isNotiMenu=gb.getIsNotiMenu();
        if(isDashMenu)
        { tabHost.setCurrentTab(0);  gb.setIsDashMenu(false); }
        else if(isChatMenu)
        { tabHost.setCurrentTab(1); gb.setIsChatMenu(false); }
        else if(isNotiMenu)
        { tabHost.setCurrentTab(2);  gb.setIsNotiMenu(false); }
        else
        { tabHost.setCurrentTab(0); }

        // Uses p, so it depends on onWindowFocusChanged having run before the click.
        filterBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            { showFilterPopup(HomeTabActivity.this,p); }
        });
        setInitialElements();
    }
    //Find out current latitude and longitude
    public void fetchCurrentLoation()
    {
        //Fetch Current User Location
        try
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            { simpleLoc.beginUpdates(); }
            else
            { simpleLoc.beginUpdates(); }

            if (!simpleLoc.hasLocationEnabled())
            { SimpleLocation.openSettings(this); }
            else
            { latitude=simpleLoc.getLatitude(); longitude=simpleLoc.getLongitude();}
        }
        catch (Exception e)
        { e.printStackTrace(); }
    }
    //Set initial elements
    public void setInitialElements()
    {
        // Creates the location helper that fetchCurrentLoation starts and onDestroy stops; it must
        // exist before either runs.
        simpleLoc=new SimpleLocation(this);
        // The drawer puts the left_menu layout behind the content; cluster is that menu view.
        slide= new SimpleSideDrawer(this);
        slide.setLeftBehindContentView(R.layout.left_menu);

        cluster= slide.getLeftBehindView();
        // A clickable view takes the touches itself, so taps on empty menu space do not reach the
        // screen underneath.
        cluster.setClickable(true);

        final Global gb = (Global) getApplicationContext();

        SharedPreferences preferences=getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // Null when no name has been stored, in which case the TextView shows empty text.
        final String userName=preferences.getString("userName",null);

        leftMenuLV=(ListView)cluster.findViewById(R.id.left_menu_list_view);

        TextView userNameTV=(TextView)cluster.findViewById(R.id.title);
        TextView welcomeTV=(TextView)cluster.findViewById(R.id.welcome_tv);
        navBtn=(Button)findViewById(R.id.nav_btn);

        Typeface boldFont= Typeface.createFromAsset(getAssets(), "HelveticaNeueBold_2.ttf");
        Typeface lightFont= Typeface.createFromAsset(getAssets(), "HelveticaNeueLight_2.ttf");

        userNameTV.setTypeface(boldFont);
        welcomeTV.setTypeface(lightFont);

        userNameTV.setText(userName);

        // List positions map to the switch in the item click listener: 0 dashboard, 1
        // consignments, 2 notifications, 3 chats, 4 logout. The entry at position 5 has an empty
        // label and no case, so tapping it does nothing.
        final ArrayList<LeftMenu>leftList=new ArrayList<LeftMenu>();
        leftList.add(new LeftMenu("Dashboard"));
        leftList.add(new LeftMenu("My Consigments"));
        leftList.add(new LeftMenu("Notifications"));
        leftList.add(new LeftMenu("Chats"));
        leftList.add(new LeftMenu("Log Out"));
        leftList.add(new LeftMenu(""));
        LeftMenuAdapter menuAdapter=new LeftMenuAdapter(this,leftList);
        leftMenuLV.setAdapter(menuAdapter);

        navBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) { slide.toggleLeftDrawer(); }
        });

        leftMenuLV.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Cases 0, 2 and 3 set a Global flag, restart this activity and finish the current
                // one so onCreate opens the matching tab. Case 1 opens a separate activity on top
                // and keeps this one. Case 4 does not close the drawer.
                switch (i)
                {
                    case 0:
                        slide.closeLeftSide();
                        Intent dashIntent=new Intent(HomeTabActivity.this,HomeTabActivity.class);
                        gb.setIsDashMenu(true); gb.setIsFromToday(true);
                        startActivity(dashIntent); finish();
                        break;

                    case 1:
                        slide.closeLeftSide();
                        Intent intent=new Intent(HomeTabActivity.this,MyConsignmentActivity.class);
                        startActivity(intent);
                        break;

                    case 2:
                        slide.closeLeftSide();
                        Intent notiIntent=new Intent(HomeTabActivity.this,HomeTabActivity.class);
                        // isDashMenu is cleared as well, because onCreate checks it first and
                        // would otherwise open the dashboard.
                        gb.setIsNotiMenu(true); gb.setIsDashMenu(false); gb.setIsFromToday(false);
                        startActivity(notiIntent); finish();
                        break;

                    case 3:
                        slide.closeLeftSide();
                        Intent chatIntent=new Intent(HomeTabActivity.this,HomeTabActivity.class);
                        gb.setIsChatMenu(true); gb.setIsDashMenu(false); gb.setIsFromToday(false);
                        startActivity(chatIntent); finish();
                        break;

                    case 4:
                        sendLogOutRequest();
                        break;
                }
            }
        });
        // The location is fetched first so that sendUserLocation sends the fresh coordinates;
        // with location off or no fix yet there is none to send.
        fetchCurrentLoation();
        // A position of exactly 0,0 counts as no fix and is not sent; a latitude of 0 with a
        // longitude of 12.5 is still sent.
        if (latitude != 0 || longitude != 0)
        { sendUserLocation(); }
    }
    @Override
    protected void onDestroy()
    {
        // Stops the updates that fetchCurrentLoation began.
        simpleLoc.endUpdates();
        super.onDestroy();
    }
    /**
     * Sends logged_id and device_id, both taken from the "UserInfo" preferences, to the "logout"
     * action. On a new JSONObject, accumulate simply puts the value, and a null id leaves its key
     * out of the body.
     */
    public void sendLogOutRequest()
    {
        try
        {
            Global.showTransparentProgressDialog(this);
            SharedPreferences preferences=getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            String userId=preferences.getString("userId",null);
            String deviceToken=preferences.getString("deviceToken",null);

            JSONObject jsonObject =new JSONObject();
            jsonObject.accumulate("logged_id",userId);
            jsonObject.accumulate("device_id",deviceToken);

            // Set before the task starts because webserviceResponse reads it when the reply
            // arrives.
            isForlocation="no";

            // The array handed to WebServiceAT holds this activity, the action name and the JSON
            // body as a string.
            Object[] params = new Object[] { HomeTabActivity.this, "logout", jsonObject.toString() };

            WebServiceAT task = new WebServiceAT();
            task.execute(params);
        }
        catch (Exception ex)
        { }
    }
    /**
     * Sends user_id with the current latitude and longitude (as JSON numbers) to
     * "save_user_location", and marks the request as a location request.
     */
    public void sendUserLocation()
    {
        try
        {
            Global.showTransparentProgressDialog(this);
            SharedPreferences preferences=getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            String userId=preferences.getString("userId",null);

            JSONObject jsonObject =new JSONObject();
            jsonObject.accumulate("user_id",userId);
            jsonObject.accumulate("lat",latitude);
            jsonObject.accumulate("lon",longitude);

            isForlocation="yes";

            Object[] params = new Object[] { HomeTabActivity.this, "save_user_location", jsonObject.toString() };

            WebServiceAT task = new WebServiceAT();
            task.execute(params);
        }
        catch (Exception ex)
        { }
    }
    @Override
    public void webserviceResponse(String result)
    {
        // The progress dialog is hidden for every reply, including a null one.
        Global.hideTransparentProgressDialog();
        if (result != null)
        {
            try
            {
                // Expects a body shaped like {"response": {"response_status": ..., "message":
                // ...}}; if either key is missing, a JSONException is thrown, printed and nothing
                // else happens.
                JSONObject responseObj=new JSONObject(result).getJSONObject("response");
                String status=responseObj.getString("response_status");
                String message=responseObj.getString("message");

                // A location reply is parsed but causes no action. A logout reply with status "1"
                // writes isLogin = "NO" with a synchronous commit before LoginActivity is started
                // and this activity finishes.
                if (status.equals("1") && isForlocation.equals("no"))
                {
                    SharedPreferences.Editor editor=getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit();
                    editor.putString("isLogin","NO");
                    editor.commit();

                    Intent logIntent=new Intent(HomeTabActivity.this,LoginActivity.class);
                    startActivity(logIntent);
                    finish();
                }
            }
            catch (JSONException e)
            { e.printStackTrace(); }
        }
        else
        { Toast.makeText(getApplicationContext(),"No Data Found",Toast.LENGTH_LONG).show(); }
    }

    //PopUp Creation for filters

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Runs on both gaining and losing focus; each time it stores the filter button's current
        // position on screen in p.
        int[] location = new int[2];
        filterBtn=(ImageButton) findViewById(R.id.filter_btn);

        filterBtn.getLocationOnScreen(location);
        //Initialize the Point with x, and y positions
        p = new Point();
        p.x = location[0];
        p.y = location[1];

    }
    /**
     * Shared by the four filter labels; the tag picks the filter: 1 "all", 2 "confirmed", 3
     * "inTransit", 4 "delivered". Each branch sets isDashMenu so the restarted activity opens the
     * dashboard, sets isFromToday true only when the Global fragment index is 0, then restarts
     * this activity.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // popup is the window created by the most recent showFilterPopup call, which is the
            // one holding the clicked label.
            popup.dismiss();
            Global gb=(Global) getApplication();
            if(((Integer)v.getTag())==1)
            {
                finish();
                gb.setIsDashMenu(true); gb.setFilterType("all");
                if(gb.getFragmentIndex()==0)
                { gb.setIsFromToday(true); }
                else
                { gb.setIsFromToday(false); }
                Intent intent = new Intent(HomeTabActivity.this, HomeTabActivity.class);
                startActivity(intent);
            }
            else if(((Integer)v.getTag())==2)
            {
                finish();
                gb.setIsDashMenu(true); gb.setFilterType("confirmed");
                if(gb.getFragmentIndex()==0)
                { gb.setIsFromToday(true); }
                else
                { gb.setIsFromToday(false); }
                Intent intent = new Intent(HomeTabActivity.this, HomeTabActivity.class);
                startActivity(intent);
            }
            else if(((Integer)v.getTag())==3)
            {
                finish();
                gb.setIsDashMenu(true); gb.setFilterType("inTransit");
                if(gb.getFragmentIndex()==0)
                { gb.setIsFromToday(true); }
                else
                { gb.setIsFromToday(false); }
                Intent intent = new Intent(HomeTabActivity.this, HomeTabActivity.class);
                startActivity(intent);
            }
            else if(((Integer)v.getTag())==4)
            {
                finish();
                gb.setIsDashMenu(true); gb.setFilterType("delivered");
                if(gb.getFragmentIndex()==0)
                { gb.setIsFromToday(true); }
                else
                { gb.setIsFromToday(false); }
                Intent intent = new Intent(HomeTabActivity.this, HomeTabActivity.class);
                startActivity(intent);
            }
        }
    };
    /**
     * Sizes the popup from the display: half its width and its height divided by 3.2. On a 1080 x
     * 1920 display that gives 540 x 600 pixels. The popup is placed at the button's position and
     * 65 pixels below it.
     */
    private void showFilterPopup(Activity context, Point p)
    {
        // If the activity layout has no view with this id, viewGroup is null and inflate returns
        // the popup layout's own root view.
        RelativeLayout viewGroup = (RelativeLayout) context.findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.dash_filter_popup, viewGroup);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int phoneWidth = size.x;
        int phoneHeight = size.y;
        int width = (int) (phoneWidth/2.0);
        int height = (int) (phoneHeight/3.2);

        popup = new PopupWindow(context);
        popup.setContentView(layout);
        popup.setWidth(width);
        popup.setHeight(height);
        popup.setFocusable(true);

        int OFFSET_X = 0;
        int OFFSET_Y = 65;

        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(layout, Gravity.NO_GRAVITY, p.x + OFFSET_X, p.y + OFFSET_Y);

        TextView allBidTV=(TextView)layout.findViewById(R.id.all_bid_tv);
        TextView confirmedBidTV=(TextView)layout.findViewById(R.id.confirm_bid_tv);
        TextView inTransitBidTV=(TextView)layout.findViewById(R.id.in_transit_bid_tv);
        TextView deliveredBidTV=(TextView)layout.findViewById(R.id.delivered_bid_tv);

        // The tags 1 to 4 are what clickListener switches on, so they must match its branches.
        allBidTV.setTag(1);confirmedBidTV.setTag(2);inTransitBidTV.setTag(3);deliveredBidTV.setTag(4);

        allBidTV.setOnClickListener(clickListener);
        confirmedBidTV.setOnClickListener(clickListener);
        inTransitBidTV.setOnClickListener(clickListener);
        deliveredBidTV.setOnClickListener(clickListener);
    }
}
