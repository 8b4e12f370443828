/*
 * Shows the signed-in user's loads in a pull-to-refresh list and opens a detail screen for the
 * tapped load. Creating the view wires up the list and the refresh gesture. fetchDashboardData
 * then posts a request to the "loads" service through the inner AsyncTask, which calls the server
 * off the main thread and parses the reply back on it. The reply is filtered by a filter type held
 * in the application-wide Global object. The loads that pass become both the adapter's rows and
 * the pickupModels list that the click handler indexes. The isFromSwipe flag is shared by the
 * refresh listener, the fetch and the reply handler to decide whether the progress dialog is shown
 * and hidden.
 */
package com.dorrolix.driver.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorrolix.driver.Adapter.PickupAdapter;
import com.dorrolix.driver.Classes.DetailDashboardActivity;
import com.dorrolix.driver.Classes.DetailDeliveredActivity;
import com.dorrolix.driver.Model.Bid;
import com.dorrolix.driver.Model.DriverModel;
import com.dorrolix.driver.Model.PickupModel;
import com.dorrolix.driver.R;
import com.dorrolix.driver.Utilities.Constants;
import com.dorrolix.driver.Utilities.Global;
import com.dorrolix.driver.Utilities.WebServices.WebServiceCall;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickupTomorrowFragment extends Fragment
{
    View rootView;
    ListView listView;
    /**
     * Loads from the last successful reply, in the same order as the adapter's rows. It stays null
     * until that first reply, when the list also has no adapter and so no rows to tap.
     */
    ArrayList<PickupModel> pickupModels;
    PickupAdapter pickupAdapter;
    /**
     * Holds "yes" while a pull-to-refresh fetch is in flight and "no" otherwise; only these two
     * values are ever written.
     */
    String isFromSwipe = "no";
    SwipeRefreshLayout swipeLay;

    /**
     * Android re-creates fragments through a public no-argument constructor, so this one must
     * stay.
     */
    public PickupTomorrowFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout must be inflated before setInitialElements looks up its views.
        // setInitialElements must run before the fetch so listView and swipeLay are set when the
        // reply arrives.
        rootView = inflater.inflate(R.layout.pickup_today_fragment, container, false);

        setInitialElements();
        fetchDashboardData();
        return rootView;
    }

    /**
     * Finds the list and the refresh layout inside rootView and attaches their listeners, so
     * rootView must already be inflated.
     */
    public void setInitialElements(){

        listView = (ListView)rootView.findViewById(R.id.pickup_list);
        swipeLay = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_lay);
        swipeLay.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Marking the fetch as a swipe skips the progress dialog, since the refresh layout
                // shows its own indicator; onPostExecute clears the flag and stops that indicator.
                isFromSwipe = "yes";
                fetchDashboardData();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes pickupModels directly, which holds because the adapter was
                // built from that same list.
                PickupModel pickupModel = pickupModels.get(position);
                ArrayList<Bid> bids = pickupModel.getBids();

                // bidId defaults to an empty string, but the delivery fields default to the text
                // "null", which is what the detail screen receives when no bid matches.
                String bidId = "", deliveryImage1 = "null", deliveryImage2 = "null", deliveryImage3 = "null", transporterId = "null", companyName = "null";

                // Load status "3" or "4" opens DetailDeliveredActivity with the delivery images of
                // the matching bid; any other status opens DetailDashboardActivity with map
                // coordinates instead.
                if (pickupModel.getStatus().equals("3")) {

                    // The loop never breaks, so when several bids share the status the last one
                    // supplies every field; bids with statuses 2, 3, 3 give the third bid's id,
                    // images and company.
                    for (int i = 0; i < bids.size(); i++)
                    {
                        Bid bid = bids.get(i);
                        String bidStatus = bid.getStatus();

                        if (bidStatus.equals("3")) {

                            bidId = bid.getId();
                            deliveryImage1 = bid.getDeliveryImg1();
                            deliveryImage2 = bid.getDeliveryImg2();
                            deliveryImage3 = bid.getDeliveryImg3();
                            transporterId = bid.getTransporterId();
                            companyName = bid.getCompanyName();
                        }
                    }
                    String weight = pickupModel.getWeight();
                    String loadType= pickupModel.getLoadType();
                    String status = pickupModel.getStatus();


                    Intent intent = new Intent(getActivity(), DetailDeliveredActivity.class);
                    intent.putExtra("itemTitle", pickupModel.getTitle());
                    intent.putExtra("weight", weight);
                    intent.putExtra("loadType", loadType);
                    intent.putExtra("status", status);
                    intent.putExtra("pickupLocation", pickupModel.getPickupAddress());
                    intent.putExtra("destinationLocation", pickupModel.getDestinationAddress());
                    intent.putExtra("postedDate", pickupModel.getPostedDate());
                    intent.putExtra("bidId", bidId);
                    intent.putExtra("moreDetail", pickupModel.getDescription());
                    intent.putExtra("deliveryImage1", deliveryImage1);
                    intent.putExtra("deliveryImage2", deliveryImage2);
                    intent.putExtra("deliveryImage3", deliveryImage3);
                    intent.putExtra("transporterId", transporterId);
                    intent.putExtra("consumerId", pickupModel.getConsumerId());
                    intent.putExtra("companyName", companyName);
                    startActivity(intent);

                } else if (pickupModel.getStatus().equals("4")) {

                    for (int i = 0; i < bids.size(); i++)
                    {
                        Bid bid = bids.get(i);
                        String bidStatus = bid.getStatus();

                        if (bidStatus.equals("4"))
                        {
                            bidId = bid.getId();
                            deliveryImage1 = bid.getDeliveryImg1();
                            deliveryImage2 = bid.getDeliveryImg2();
                            deliveryImage3 = bid.getDeliveryImg3();
                            transporterId = bid.getTransporterId();
                            companyName = bid.getCompanyName();
                        }
                    }
                    String weight = pickupModel.getWeight();
                    String loadType= pickupModel.getLoadType();
                    String status = pickupModel.getStatus();


                    Intent intent = new Intent(getActivity(), DetailDeliveredActivity.class);
                    intent.putExtra("itemTitle", pickupModel.getTitle());
                    intent.putExtra("weight", weight);
                    intent.putExtra("loadType", loadType);
                    intent.putExtra("status", status);
                    intent.putExtra("pickupLocation", pickupModel.getPickupAddress());
                    intent.putExtra("destinationLocation", pickupModel.getDestinationAddress());
                    intent.putExtra("postedDate", pickupModel.getPostedDate());
                    intent.putExtra("bidId", bidId);
                    intent.putExtra("moreDetail", pickupModel.getDescription());
                    intent.putExtra("deliveryImage1", deliveryImage1);
                    intent.putExtra("deliveryImage2", deliveryImage2);
                    intent.putExtra("deliveryImage3", deliveryImage3);
                    intent.putExtra("transporterId", transporterId);
                    intent.putExtra("consumerId", pickupModel.getConsumerId());
                    intent.putExtra("companyName", companyName);
                    startActivity(intent);

                } else {

                    // Only a bid with status "2" is looked for, and only its id is passed on; with
                    // no such bid the "bidId" extra is an empty string.
                    for (int i = 0; i < bids.size(); i++)
                    {
                        Bid bid = bids.get(i);
                        String bidStatus = bid.getStatus();

                        if (bidStatus.equals("2")) {

                            bidId = bid.getId();
                        }
                    }
                    String weight = pickupModel.getWeight();
                    String loadType = pickupModel.getLoadType();
                    String status = pickupModel.getStatus();

                    // Coordinates are passed on as the strings read from the reply, with no
                    // parsing here.
                    String loadingLatitude = pickupModel.getLoadingLatitude();
                    String loadingLongitude = pickupModel.getLoadingLongitude();
                    String deliveryLatitude = pickupModel.getDeliveryLatitude();
                    String deliveryLongitude = pickupModel.getDeliveryLongitude();

                    Intent intent = new Intent(getActivity(), DetailDashboardActivity.class);
                    intent.putExtra("itemTitle", pickupModel.getTitle());
                    intent.putExtra("weight", weight);
                    intent.putExtra("loadType", loadType);
                    intent.putExtra("status", status);
                    intent.putExtra("pickupLocation", pickupModel.getPickupAddress());
                    intent.putExtra("destinationLocation", pickupModel.getDestinationAddress());
                    intent.putExtra("postedDate", pickupModel.getPostedDate());
                    intent.putExtra("bidId", bidId);
                    intent.putExtra("moreDetail", pickupModel.getDescription());

                    intent.putExtra("loadingLatitude", loadingLatitude);
                    intent.putExtra("loadingLongitude", loadingLongitude);
                    intent.putExtra("deliveryLatitude", deliveryLatitude);
                    intent.putExtra("deliveryLongitude", deliveryLongitude);
                    intent.putExtra("consumerId", pickupModel.getConsumerId());
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Sends the load request for the stored user. It runs once when the view is created and again
     * on each pull-to-refresh.
     */
    public void fetchDashboardData(){

        try {
            // The dialog is shown only for fetches that are not swipes; onPostExecute hides it
            // under the same condition, so each show is paired with one hide.
            if (isFromSwipe.equals("no")) {
                Global.showTransparentProgressDialog(getActivity());
            }

            // Reads the stored user id from the "UserInfo" preferences, falling back to null when
            // none is stored; getActivity() must be non-null at this point.
            String userId = getActivity().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("userId", null);
            JSONObject jsonObject = new JSONObject();

            // The body sends an empty load_id, the user id and a fixed role_id of "5".
            jsonObject.accumulate("load_id", "");
            jsonObject.accumulate("user_id", userId);
            jsonObject.accumulate("role_id", "5");

            // Three arguments are passed, but callWebService reads only the first two: the
            // method name and the JSON body.
            WebService task = new WebService();
            // execute returns at once: doInBackground runs on a background thread and
            // onPostExecute later runs on the main thread.
            task.execute("loads", jsonObject.toString(), null);
        }catch (Exception e){

        }
    }

    /**
     * An AsyncTask instance can be executed only once, so each fetch creates a new one. Its
     * parameters arrive as Objects, and its result is the raw reply text or null.
     */
    public class WebService extends AsyncTask< Object, Integer, String > {

        @Override
        protected String doInBackground( Object... params ) {

            // result stays null when the call throws, and onPostExecute turns that null into the
            // "No Data Found" toast.
            String result = null;

            try {
                result = callWebService( params );
            } catch( Exception e ) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate( Integer... progress ) {
            super.onProgressUpdate( progress );
        }

        /**
         * Builds the URL by appending the method name to the base from Constants.webServicesUrl().
         * params[0] and params[1] must be Strings; otherwise the cast throws a ClassCastException,
         * which doInBackground catches, so the task yields null.
         */
        public String callWebService(Object... params) throws IOException, JSONException {

            WebServiceCall webServiceCall = new WebServiceCall();
            String methodName = (String) params[0];
            String url = Constants.webServicesUrl() + methodName;
            String jsonDetail = (String) params[1];

            return webServiceCall.callWSWithToken(url, null,jsonDetail);
        }

        @Override
        protected void onPostExecute(String result) {

            // Uses the same test as fetchDashboardData, so the dialog is hidden only when it was
            // shown.
            if (isFromSwipe.equals("no")) {
                Global.hideTransparentProgressDialog();
            }

            // The flag is reset on any reply, so the next fetch that is not a swipe shows the
            // dialog again.
            if (isFromSwipe.equals("yes")) {
                isFromSwipe = "no";
                swipeLay.setRefreshing(false);
            }
            // The user may have left the screen before the reply came.
            if (getActivity() == null) {
                return;
            }

            // A null result means the call failed or threw in doInBackground.
            if (result != null) {

                try {

                    // Any JSONException below, such as a missing key read with getString, aborts
                    // the whole reply and jumps to the catch. The previous list then stays on
                    // screen.
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject responseObj = jsonObject.getJSONObject("response");

                    // Only "1" updates the list; any other status leaves the list as it was and
                    // shows no message.
                    String status = responseObj.getString("response_status");
                    responseObj.getString("message");

                    // The cast assumes the application object is a Global, which holds the filter
                    // type and the today flag shared across screens.
                    Global gb = (Global) getActivity().getApplicationContext();
                    String filterType = gb.getFilterType();

                    if (status.equals("1")) {

                        // Flips the shared flag on every successful reply, so two successes in a
                        // row restore its earlier value.
                        if (gb.getIsFromToday()) {
                            gb.setIsFromToday(false);
                        } else {
                            gb.setIsFromToday(true);
                        }
                        JSONArray dataArr = responseObj.getJSONArray("data");

                        // A fresh list is built on each success so loads from an earlier fetch are
                        // dropped. It is kept only when whole, so the rows shown and the list
                        // tapped agree.
                        ArrayList<PickupModel> pickupModels = new ArrayList<PickupModel>();

                        for (int i = 0; i < dataArr.length(); i++) {

                            // New bid and driver lists are made for each load so that no two loads
                            // share them.
                            ArrayList<Bid> bids = new ArrayList<Bid>();
                            ArrayList<DriverModel> driverModels = new ArrayList<DriverModel>();

                            JSONObject obj = dataArr.getJSONObject(i);

                            JSONObject consignmentObj = obj.getJSONObject("Consignment");
                            JSONObject packagingTypeObj = obj.getJSONObject("PackagingType");
                            // The drivers and Bid arrays are parsed for every load, even for loads
                            // the filter later drops. A malformed bid in a dropped load therefore
                            // still aborts the reply.
                            JSONArray driverArr = obj.getJSONArray("drivers");
                            JSONArray bidArr = obj.getJSONArray("Bid");


                            for (int k = 0; k < driverArr.length(); k++)
                            {
                                JSONObject driverObj = driverArr.getJSONObject(k);
                                // Only each driver's load_date is kept.
                                DriverModel driverModel = new DriverModel(driverObj.getString("load_date"));
                                driverModels.add(driverModel);
                            }

                            for (int j = 0; j < bidArr.length(); j++) {

                                JSONObject bidObj = bidArr.getJSONObject(j);
                                Bid bid = new Bid(bidObj.getString("id"), bidObj.getString("consignment_id"),
                                        bidObj.getString("transporter_id"), bidObj.getString("bid_amount"),
                                        bidObj.getString("description"), bidObj.getString("photo1"),
                                        bidObj.getString("photo2"), bidObj.getString("photo3"),
                                        bidObj.getString("driver_id"), bidObj.getString("expected_delivery_days"),
                                        bidObj.getString("status"), bidObj.getString("created"),
                                        bidObj.getString("delivery_image1"), bidObj.getString("delivery_image2"),
                                        bidObj.getString("delivery_image3"), bidObj.getString("company_name"));
                                bids.add(bid);
                            }

                            // The consignment's status is compared against the filter type below
                            // to decide whether the load is kept.
                            String filterStatus = consignmentObj.getString("status");

                            // "all" keeps every load; "confirmed", "inTransit" and "delivered"
                            // keep status "2", "3" and "4"; any other filter keeps none. With
                            // filter "inTransit" and loads of status 2, 3 and 4, only the second
                            // is kept.
                            if (filterType.equals("all")) {
                                // optString yields an empty string for a missing key, while
                                // getString throws. A missing description, coordinate or user_id
                                // aborts the reply, whereas a missing address becomes empty.
                                PickupModel pickupModel = new PickupModel(consignmentObj.optString("id"),
                                        consignmentObj.optString("carrier_id"), consignmentObj.optString("weight"),
                                        packagingTypeObj.optString("packaging_type"), consignmentObj.optString("status"),
                                        consignmentObj.optString("loading_address"), consignmentObj.optString("delivery_address"),
                                        consignmentObj.optString("created"), bids, consignmentObj.getString("description"),
                                        consignmentObj.getString("loading_latitude"), consignmentObj.getString("loading_longitude"),
                                        consignmentObj.getString("delivery_latitude"), consignmentObj.getString("delivery_longitude"),
                                        consignmentObj.getString("user_id"), driverModels);
                                pickupModels.add(pickupModel);

                            } else if(filterType.equals("confirmed")){
                                if (filterStatus.equals("2")) {
                                    PickupModel pickupModel = new PickupModel(consignmentObj.optString("id"),
                                            consignmentObj.optString("carrier_id"), consignmentObj.optString("weight"),
                                            packagingTypeObj.optString("packaging_type"), consignmentObj.optString("status"),
                                            consignmentObj.optString("loading_address"), consignmentObj.optString("delivery_address"),
                                            consignmentObj.optString("created"), bids, consignmentObj.getString("description"),
                                            consignmentObj.getString("loading_latitude"), consignmentObj.getString("loading_longitude"),
                                            consignmentObj.getString("delivery_latitude"), consignmentObj.getString("delivery_longitude"),
                                            consignmentObj.getString("user_id"), driverModels);
                                    pickupModels.add(pickupModel);
                                }
                            }else if(filterType.equals("inTransit")){
                                if (filterStatus.equals("3")) {
                                    PickupModel pickupModel = new PickupModel(consignmentObj.optString("id"),
                                            consignmentObj.optString("carrier_id"), consignmentObj.optString("weight"),
                                            packagingTypeObj.optString("packaging_type"), consignmentObj.optString("status"),
                                            consignmentObj.optString("loading_address"), consignmentObj.optString("delivery_address"),
                                            consignmentObj.optString("created"), bids, consignmentObj.getString("description"),
                                            consignmentObj.getString("loading_latitude"), consignmentObj.getString("loading_longitude"),
                                            consignmentObj.getString("delivery_latitude"), consignmentObj.getString("delivery_longitude"),
                                            consignmentObj.getString("user_id"), driverModels);
                                    pickupModels.add(pickupModel);
                                }
                            }else if(filterType.equals("delivered")){
                                if (filterStatus.equals("4")) {
                                    PickupModel pickupModel = new PickupModel(consignmentObj.optString("id"),
                                            consignmentObj.optString("carrier_id"), consignmentObj.optString("weight"),
                                            packagingTypeObj.optString("packaging_type"), consignmentObj.optString("status"),
                                            consignmentObj.optString("loading_address"), consignmentObj.optString("delivery_address"),
                                            consignmentObj.optString("created"), bids, consignmentObj.getString("description"),
                                            consignmentObj.getString("loading_latitude"), consignmentObj.getString("loading_longitude"),
                                            consignmentObj.getString("delivery_latitude"), consignmentObj.getString("delivery_longitude"),
                                            consignmentObj.getString("user_id"), driverModels);
                                    pickupModels.add(pickupModel);
                                }
                            }
                        }

                        // Qualified because the local list shadows the field. The field and the
                        // adapter are set together, so click positions match the rows shown.
                        PickupTomorrowFragment.this.pickupModels = pickupModels;
                        // A new adapter is built from the new list on each success, replacing all
                        // rows at once.
                        pickupAdapter = new PickupAdapter(getActivity(), pickupModels);
                        listView.setAdapter(pickupAdapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Shown when the reply is not valid JSON or lacks a required key.
                    Constants.showToastPopup(getActivity(), "No Data Found");
                }
            }
            else {
                // Shown when the request produced no reply text.
                Constants.showToastPopup(getActivity(), "No Data Found");
            }
        }
    }
}
