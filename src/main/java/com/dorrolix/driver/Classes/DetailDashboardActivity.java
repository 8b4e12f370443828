/*
 * Shows one consignment from values passed as Intent extras and lets the driver move it to status
 * "3". setInitialElements fills the views, chooses the status label, colour and button state, and
 * opens TrackNowFragmentActivity with the loading and delivery coordinates. The pickup button
 * calls makeBidInTransit, which shows a progress dialog and runs WebServiceAT with this activity
 * as the first parameter. The result arrives in webserviceResponse, which hides the dialog and
 * checks the response status. On success it sends notifications, finishes and opens
 * HomeTabActivity; otherwise it shows the server message. The ids read in makeBidInTransit are
 * kept in fields so that the callback can use them.
 */
package com.dorrolix.driver.Classes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrolix.driver.R;
import com.dorrolix.driver.Utilities.CommonFunction;
import com.dorrolix.driver.Utilities.Constants;
import com.dorrolix.driver.Utilities.Global;
import com.dorrolix.driver.Utilities.WebServices.WebServiceAT;
import com.dorrolix.driver.Utilities.WebServices.WebserviceInterface;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DetailDashboardActivity extends Activity implements WebserviceInterface {


    /**
     * Read from the "UserInfo" preferences in makeBidInTransit and used again in
     * webserviceResponse; both are null until that method runs.
     */
    String userId, transporterId;

    /**
     * Both come from the launching Intent: bidId goes into the request body and consumerId
     * addresses the consumer notification.
     */
    String consumerId,bidId;
    /**
     * Cleared after the first successful response, so the two notifications are sent at most once
     * per activity instance.
     */
    boolean isNotification=true;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_dashboard_item);
        setInitialElements();
    }

    public void setInitialElements(){
        Intent intent = getIntent();
        String itemTitle = intent.getStringExtra("itemTitle");
        String weight = intent.getStringExtra("weight");
        String loadType = intent.getStringExtra("loadType");
        // This extra must be present, because equals is called on it below and a null would throw
        // NullPointerException. It is compared with codes "2", "3" and "4" and with "Awaiting" and
        // "In Transit".
        final String status = intent.getStringExtra("status");
        String pickupLocation = intent.getStringExtra("pickupLocation");
        String destinationLocation = intent.getStringExtra("destinationLocation");
        bidId = intent.getStringExtra("bidId");
        String postedDate=intent.getStringExtra("postedDate");
        String moreDetail= intent.getStringExtra("moreDetail");
        // The coordinates stay as strings and are passed unchanged to the tracking screen.
        final String loadingLatitude= intent.getStringExtra("loadingLatitude");
        final String loadingLongitude= intent.getStringExtra("loadingLongitude");
        final String deliveryLatitude= intent.getStringExtra("deliveryLatitude");
        final String deliveryLongitude= intent.getStringExtra("deliveryLongitude");
        consumerId=intent.getStringExtra("consumerId");

        RelativeLayout findMyWayLay=(RelativeLayout) findViewById(R.id.find_my_way_lay);

        TextView title=(TextView) findViewById(R.id.title_tv);
        TextView itemTitleTV = (TextView) findViewById(R.id.item_title);
        TextView weightTV = (TextView) findViewById(R.id.item_weight_tv);
        TextView loadTypeTV = (TextView) findViewById(R.id.load_type_tv);
        TextView postedDateTV = (TextView) findViewById(R.id.date_tv);
        TextView statusTV = (TextView) findViewById(R.id.status_tv);
        TextView pickupLocTV = (TextView) findViewById(R.id.pickup_location_tv);
        TextView destinationLocTV = (TextView) findViewById(R.id.destination_location_tv);
        TextView moreDetailTV = (TextView) findViewById(R.id.more_detail_tv);
        TextView findWayTV= (TextView) findViewById(R.id.find_way_tv);
        ImageView arrowImg=(ImageView) findViewById(R.id.arrow_img);
        final Button pickupBtn= (Button) findViewById(R.id.confirm_pickup_btn);

        //status 2 pending pickup
        //status 3 transit
        //status 4 delivered

        if(status.equals("2")){
            statusTV.setText("Pending Pickup");
        }else if(status.equals("3")){
            statusTV.setText("In Transit");
        }else if(status.equals("4")){
            statusTV.setText("Delivered");
        }

        title.setText("DETAIL");
        itemTitleTV.setText(itemTitle);
        weightTV.setText(weight + "KG");
        loadTypeTV.setText(loadType);
        pickupLocTV.setText(pickupLocation);
        destinationLocTV.setText(destinationLocation);
        moreDetailTV.setText(moreDetail);
        // postedDate holds epoch seconds as text; if it is missing or not numeric, Long.valueOf
        // throws NumberFormatException and setup stops here.
        postedDateTV.setText("Posted On: " + getDate(Long.valueOf(postedDate)));

        findMyWayLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Intent intent = new Intent(DetailDashboardActivity.this, TrackNowFragmentActivity.class);
                intent.putExtra("loadingLatitude", loadingLatitude );
                intent.putExtra("loadingLongitude", loadingLongitude);
                intent.putExtra("deliveryLatitude", deliveryLatitude );
                intent.putExtra("deliveryLongitude", deliveryLongitude);
                intent.putExtra("consignmentStatus", status);
                startActivity(intent);
            }
        });

        // This second chain sets the colours and button state. "3" hides the pickup button, and
        // "4" also hides the arrow. Status "2" matches no branch, so its button keeps the text and
        // visibility the layout gives it.
        if(status.equals("3")){
            statusTV.setBackgroundResource(R.drawable.light_green_btn);
            findWayTV.setText("Route Delivery");
            pickupBtn.setVisibility(View.GONE);
        }else if(status.equals("Awaiting")){
            statusTV.setBackgroundResource(R.drawable.blue_btn);
            findWayTV.setText("Route Delivery");
        }else if(status.equals("4")){
            statusTV.setBackgroundResource(R.drawable.dark_blue_btn);
            findWayTV.setText("Delivered to 10 August 2016 10:30 PM to Jhon De");
            arrowImg.setVisibility(View.GONE);
            pickupBtn.setVisibility(View.GONE);
        }else if(status.equals("In Transit")){
            statusTV.setBackgroundResource(R.drawable.purpal_btn);
            findWayTV.setText("Route Delivery");
            pickupBtn.setText("Mark Delivered");
        }


        Button backBtn = (Button) findViewById(R.id.nav_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            finish();
            }
        });


        // The button requests the change to "3" whatever the current status is, whenever it is
        // visible.
        pickupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               makeBidInTransit();
            }
        });
    }

    /**
     * Seconds become milliseconds, e.g. 1000000000 becomes 1000000000000. The GMT offset added
     * next is always 0, so the instant is unchanged. SimpleDateFormat then formats it in the
     * device time zone, giving "09 Sep 2001 01:46 AM" on a device set to GMT.
     */
    private String getDate(long time) {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("GMT");
        cal.setTimeInMillis(time * 1000L);
        cal.add(Calendar.MILLISECOND, tz.getOffset(cal.getTimeInMillis()));
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mm a");
        return sdf.format(cal.getTime());
    }

    public void makeBidInTransit(){

        try {
            // The dialog shown here is hidden in webserviceResponse when the task reports back.
            Global.showTransparentProgressDialog(this);
            SharedPreferences preferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            userId = preferences.getString("userId", null);
            transporterId = preferences.getString("transporterId", null);

            JSONObject jsonObject = new JSONObject();
            // Each key is added once to a new object, so accumulate acts like put. user_id carries
            // transporterId, not userId, and the image and note fields are sent empty.
            jsonObject.accumulate("bid_id", bidId);
            jsonObject.accumulate("user_id", transporterId);
            jsonObject.accumulate("delivery_image1","");
            jsonObject.accumulate("delivery_image2","");
            jsonObject.accumulate("delivery_image3","");
            jsonObject.accumulate("delivery_note","");
            jsonObject.accumulate("status","3"); //To change status to in transit

            // The parameter order is the callback activity, the service method name, then the JSON
            // body as a string.
            Object[] params = new Object[3];
            params[0] = this;
            params[1] = "change_bid_status";
            params[2] = jsonObject.toString();
            WebServiceAT wsAT = new WebServiceAT();
            wsAT.execute(params);

        } catch (Exception e) {}

    }

    @Override
    public void webserviceResponse(String result) {
        Global.hideTransparentProgressDialog();
        // A null result means no response body, and the user is told "No Data Found".
        if (result!=null){
            try {
                JSONObject jsonObject = new JSONObject(result);
                // The reply must have the form {"response":{"response_status":..,"message":..}}. A
                // missing key throws JSONException, which is printed, and nothing else happens.
                JSONObject responseObj = jsonObject.getJSONObject("response");
                String status = responseObj.getString("response_status");
                String message = responseObj.getString("message");
                if (status.equals("1")){
                    // Each receiver id is wrapped in brackets, so an id of 42 becomes "[42]".
                    String receiverIdCon = "["+consumerId+"]";
                    String receiverIdTrans = "["+transporterId+"]";
                    if(isNotification) {
                        isNotification=false;
                        // The consumer and the transporter each get the same text from sender
                        // userId, but with a different type argument.
                        CommonFunction.sendNotification(DetailDashboardActivity.this,receiverIdCon,userId,"2","Load has been loaded");
                        CommonFunction.sendNotification(DetailDashboardActivity.this,receiverIdTrans,userId,"3","Load has been loaded");
                    }
                    // finish only marks the activity to close, so the Toast and startActivity that
                    // follow still run.
                    finish();
                    final Intent intent = new Intent(DetailDashboardActivity.this, HomeTabActivity.class);
                    Toast.makeText(getApplicationContext(),
                            message, Toast.LENGTH_SHORT).show();
                    startActivity(intent);
                }
                else {
                    Constants.showToastPopup(DetailDashboardActivity.this, message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            Constants.showToastPopup(DetailDashboardActivity.this, "No Data Found");

        }
    }
}
