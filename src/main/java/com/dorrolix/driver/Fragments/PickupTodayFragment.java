/*
 * Shows the driver's pickups whose load date is today, fetched from the "loads" endpoint when the
 * view is created and again on each swipe refresh. The request runs in the WebService task, whose
 * onPostExecute runs on the main thread and filters the reply by today's date and the app-wide
 * filter type. It then swaps a freshly built list and adapter into the fragment's fields. Those
 * fields, together with isFromSwipe and swipeLay, are shared between the UI listeners and that
 * callback. A tap reads pickupModels and opens one of two detail screens depending on the row's
 * status, so it depends on a successful reply having set the list first.
 */
package com.dorrolix.driver.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.dorrolix.driver.Utilities.CommonFunction;
import com.dorrolix.driver.Utilities.Constants;
import com.dorrolix.driver.Utilities.Global;
import com.dorrolix.driver.Utilities.WebServices.WebServiceCall;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickupTodayFragment extends Fragment {

    View rootView;
    ListView listView;
    /**
     * Holds exactly the rows the current adapter shows; it stays null until the first successful
     * reply and is replaced as a whole, never edited in place.
     */
    ArrayList<PickupModel> pickupModels;
    PickupAdapter pickupAdapter;
    SwipeRefreshLayout swipeLay;
    /**
     * Only ever "no" or "yes"; it decides whether the progress dialog or the swipe spinner tracks
     * the request in flight.
     */
    String isFromSwipe = "no";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pickup_today_fragment, container, false);
        // Order matters: setInitialElements looks its views up in rootView, and the reply handled
        // after fetchDashboardData writes into listView, so inflation must come first and the
        // views must be found before the request is sent.
        setInitialElements();
        fetchDashboardData();
        return rootView;
    }

    /**
     * Finds the list and swipe layout and wires the refresh and row-tap listeners; the tap
     * listener only builds an Intent from the tapped model and starts a screen, and it never
     * changes the list.
     */
    public void setInitialElements() {

        listView = (ListView) rootView.findViewById(R.id.pickup_list);
        
        swipeLay = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_lay);
        swipeLay.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // "yes" suppresses both showing and hiding the progress dialog, so a swipe refresh
                // uses only the swipe spinner. onPostExecute sets the flag back to "no" on any reply.
                isFromSwipe = "yes";
                fetchDashboardData();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes pickupModels directly, which holds because the adapter on
                // screen was built from this same list object in onPostExecute.
                final PickupModel pickupModel = pickupModels.get(position);
                ArrayList<Bid> bids = pickupModel.getBids();

                // bidId starts empty and the other bid fields start as the text "null"; they keep
                // these values when no bid has the status being looked for.
                String bidId = "";
                String deliveryImage1 = "null";
                String deliveryImage2 = "null";
                String deliveryImage3 = "null";
                String transporterId = "null";
                String companyName = "null";
                // The model's status picks both the screen and the bid status to search for: "3"
                // and "4" lead to the delivered detail screen with the matching bid's images, and
                // any other value leads to the dashboard detail screen with the bid in status "2".
                if (pickupModel.getStatus().equals("3")) {

                    // Every matching bid overwrites the one before it, so the last match in list
                    // order wins; for bids with statuses "2", "3", "3", the third bid's id,
                    // images, transporter and company are sent.
                    for (int i = 0; i < bids.size(); i++) {

                        Bid bid = bids.get(i);
                        String bidStatus = bid.getStatus();
                        if (bidStatus.equals("3")) {

                            bidId = bid.getId();
                            deliveryImage1 = bid.getDeliveryImg1();
                            deliveryImage2 = bid.getDeliveryImg2();
                            deliveryImage3 = bid.getDeliveryImg3();
                            transporterId = bid.getTransporterId();
                            companyName  = bid.getCompanyName();
                        }
                    }
                    String weight = pickupModel.getWeight();
                    String loadType = pickupModel.getLoadType();
                    String status = pickupModel.getStatus();
                    String consumerId = pickupModel.getConsumerId();

                    // The "3" and "4" branches send the same extra keys, so a change to one key
                    // list must be made in both.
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
                    intent.putExtra("consumerId", consumerId);
                    intent.putExtra("transporterId", transporterId);
                    intent.putExtra("companyName", companyName);
                    startActivity(intent);
                }
                else if (pickupModel.getStatus().equals("4")) {

                    // Same last-match-wins selection as above, but for bid status "4".
                    for (int i = 0; i < bids.size(); i++) {

                        Bid bid = bids.get(i);
                        String bidStatus = bid.getStatus();
                        if (bidStatus.equals("4")) {

                            bidId = bid.getId();
                            deliveryImage1 = bid.getDeliveryImg1();
                            deliveryImage2 = bid.getDeliveryImg2();
                            deliveryImage3 = bid.getDeliveryImg3();
                            transporterId = bid.getTransporterId();
                            companyName = bid.getCompanyName();
                        }
                    }
                    String weight = pickupModel.getWeight();
                    String loadType = pickupModel.getLoadType();
                    String status = pickupModel.getStatus();
                    String consumerId = pickupModel.getConsumerId();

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
                    intent.putExtra("consumerId", consumerId);
                    intent.putExtra("transporterId", transporterId);
                    intent.putExtra("companyName", companyName);
                    startActivity(intent);
                }
                else {

                    // Only the bid id is taken here, from the last bid in status "2"; if none
                    // exists, bidId is sent as empty text.
                    for (int i = 0; i < bids.size(); i++) {

                        Bid bid = bids.get(i);
                        String bidStatus = bid.getStatus();
                        if (bidStatus.equals("2")) {

                            bidId = bid.getId();
                        }
                    }
                    String weight = pickupModel.getWeight();
                    String loadType = pickupModel.getLoadType();
                    String status = pickupModel.getStatus();
                    String loadingLatitude = pickupModel.getLoadingLatitude();
                    String loadingLongitude = pickupModel.getLoadingLongitude();
                    String deliveryLatitude = pickupModel.getDeliveryLatitude();
                    String deliveryLongitude = pickupModel.getDeliveryLongitude();
                    String consumerId = pickupModel.getConsumerId();

                    // Unlike the delivered screen, this one gets the four coordinates and no
                    // delivery images, transporter or company.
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
                    intent.putExtra("consumerId", consumerId);
                    startActivity(intent);
                }

            }
        });
    }

    /**
     * Called from onCreateView and from the swipe listener; it returns at once, and the reply is
     * handled later in WebService.onPostExecute.
     */
    public void fetchDashboardData () {

        try {

            if (isFromSwipe.equals("no")) {

                Global.showTransparentProgressDialog(getActivity());
            }
            // getActivity() must be attached here; userId is null when the preference was never
            // stored.
            SharedPreferences prefs = getActivity().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            String userId = prefs.getString("userId", null);

            JSONObject jsonObject = new JSONObject();
            // Each key is new on this fresh object, so accumulate stores the value under it just
            // as put would.
            jsonObject.accumulate("load_id", "");
            jsonObject.accumulate("user_id", userId);
            jsonObject.accumulate("role_id", "5");

            // A new task is made for each call because an AsyncTask instance can be executed only
            // once.
            WebService task = new WebService();
            // Argument order matters: callWebService reads params[0] as the endpoint path and
            // params[1] as the JSON request body.
            task.execute("loads", jsonObject.toString());
        }
        catch (Exception e) {

        }
    }

    /**
     * Runs the request off the main thread and handles the reply back on it; as an inner class it
     * reads and writes the fragment's fields directly.
     */
    public class WebService extends AsyncTask<Object, Integer, String> {
        @Override
        protected String doInBackground(Object... params) {

            String result = null;
            try {

                // Any failure in the call is printed and leaves result null, which onPostExecute
                // reports as "No Data Found".
                result = callWebService(params);
            } catch (Exception e) {

                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

            super.onProgressUpdate(progress);
        }

        public String callWebService(Object... params) throws IOException, JSONException {

            // The path in params[0] is appended to the base URL, giving base + "loads" for this
            // fragment; both params must be Strings, or the casts throw and the result becomes
            // null.
            String url = Constants.webServicesUrl() + (String) params[0];
            String request = (String) params[1];
            WebServiceCall webServiceCall = new WebServiceCall();
            return webServiceCall.callWSWithToken(url, null, request);
        }

        @Override
        protected void onPostExecute(String result) {

            // The flag is read here before it is reset below, so a swipe request never hides a
            // dialog it did not show.
            if (isFromSwipe.equals("no")) {

                Global.hideTransparentProgressDialog();
            }
            // The swipe spinner is stopped here, whatever the reply holds.
            if (isFromSwipe.equals("yes")) {

                isFromSwipe = "no";
                swipeLay.setRefreshing(false);
            }
            // The user may have left the screen before the reply came.
            if (getActivity() == null) {

                return;
            }
            if (result != null) {

                try {

                    // Each getString and getJSONObject call throws JSONException when its key is
                    // missing, sending the whole reply to the catch below; "message" is read only
                    // so that its absence counts as a bad reply.
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject responseObj = jsonObject.getJSONObject("response");
                    String status = responseObj.getString("response_status");
                    responseObj.getString("message");

                    // The application object must be a Global; its filter type chooses which
                    // consignment statuses are kept.
                    String filterType = ((Global)getActivity().getApplicationContext()).getFilterType();

                    // Any other response_status leaves the current list and adapter untouched and
                    // shows no toast.
                    if (status.equals("1")) {

                        final JSONArray dataArr = responseObj.getJSONArray("data");
                        // A new list is built on each successful response rather than appended to,
                        // and kept only when whole, so the rows shown and the list tapped agree.
                        ArrayList<PickupModel> pickupModels = new ArrayList<PickupModel>();

                        for (int i = 0; i < dataArr.length(); i++) {

                            ArrayList<Bid> bids = new ArrayList<Bid>();
                            ArrayList<DriverModel> driverModels = new ArrayList<DriverModel>();
                            JSONObject obj = dataArr.getJSONObject(i);
                            // Consignment, PackagingType, drivers and Bid are all required in
                            // every item, even ones later dropped by the date test.
                            JSONObject consignmentObj = obj.getJSONObject("Consignment");
                            JSONObject packagingTypeObj = obj.getJSONObject("PackagingType");
                            JSONArray driverArr = obj.getJSONArray("drivers");
                            JSONArray bidArr = obj.getJSONArray("Bid");

                            // The current date text is read again for each item and compared as
                            // plain text below.
                            String currentDate = CommonFunction.getDateCurrentTimeZone();
                            String pickupDate = "";
                            // Every driver's load_date goes into driverModels, but pickupDate ends
                            // as the last driver's date, and only that one is tested.
                            for (int k = 0; k < driverArr.length(); k++) {

                                JSONObject driverObj = driverArr.getJSONObject(k);
                                driverModels.add(new DriverModel(driverObj.getString("load_date")));
                                pickupDate = driverObj.getString("load_date");
                            }
                            String filterStatus = consignmentObj.getString("status");

                            // Exact string equality, so the server's load_date must be in the same
                            // text form as CommonFunction's date; an equal date written in another
                            // format drops the item.
                            if (pickupDate.equals(currentDate)) {

                                // Bids are parsed only for items that pass the date test, and
                                // every bid field is required.
                                for (int j = 0; j < bidArr.length(); j++) {

                                    JSONObject bidObj = bidArr.getJSONObject(j);
                                    bids.add(new Bid(
                                            bidObj.getString("id"),
                                            bidObj.getString("consignment_id"),
                                            bidObj.getString("transporter_id"),
                                            bidObj.getString("bid_amount"),
                                            bidObj.getString("description"),
                                            bidObj.getString("photo1"),
                                            bidObj.getString("photo2"),
                                            bidObj.getString("photo3"),
                                            bidObj.getString("driver_id"),
                                            bidObj.getString("expected_delivery_days"),
                                            bidObj.getString("status"),
                                            bidObj.getString("created"),
                                            bidObj.getString("delivery_image1"),
                                            bidObj.getString("delivery_image2"),
                                            bidObj.getString("delivery_image3"),
                                            bidObj.getString("company_name")));
                                }

                                // "all" keeps every item dated today; "confirmed", "inTransit" and
                                // "delivered" keep only consignment status "2", "3" and "4"
                                // respectively. Any other filter value keeps nothing, so the list
                                // ends empty.
                                if (filterType.equals("all")) {
                                    // The optString fields fall back to empty text when missing,
                                    // while description, the four coordinates and user_id use
                                    // getString and must be present.
                                    pickupModels.add(new PickupModel(
                                            consignmentObj.optString("id"),
                                            consignmentObj.optString("carrier_id"),
                                            consignmentObj.optString("weight"),
                                            packagingTypeObj.optString("packaging_type"),
                                            consignmentObj.optString("status"),
                                            consignmentObj.optString("loading_address"),
                                            consignmentObj.optString("delivery_address"),
                                            consignmentObj.optString("created"),
                                            bids,
                                            consignmentObj.getString("description"),
                                            consignmentObj.getString("loading_latitude"),
                                            consignmentObj.getString("loading_longitude"),
                                            consignmentObj.getString("delivery_latitude"),
                                            consignmentObj.getString("delivery_longitude"),
                                            consignmentObj.getString("user_id"),
                                            driverModels));
                                } else if (filterType.equals("confirmed")) {

                                    if (filterStatus.equals("2")) {

                                        pickupModels.add(new PickupModel(
                                                consignmentObj.optString("id"),
                                                consignmentObj.optString("carrier_id"),
                                                consignmentObj.optString("weight"),
                                                packagingTypeObj.optString("packaging_type"),
                                                consignmentObj.optString("status"),
                                                consignmentObj.optString("loading_address"),
                                                consignmentObj.optString("delivery_address"),
                                                consignmentObj.optString("created"),
                                                bids,
                                                consignmentObj.getString("description"),
                                                consignmentObj.getString("loading_latitude"),
                                                consignmentObj.getString("loading_longitude"),
                                                consignmentObj.getString("delivery_latitude"),
                                                consignmentObj.getString("delivery_longitude"),
                                                consignmentObj.getString("user_id"),
                                                driverModels));
                                    }
                                } else if (filterType.equals("inTransit")) {

                                    if (filterStatus.equals("3")) {

                                        pickupModels.add(new PickupModel(
                                                consignmentObj.optString("id"),
                                                consignmentObj.optString("carrier_id"),
                                                consignmentObj.optString("weight"),
                                                packagingTypeObj.optString("packaging_type"),
                                                consignmentObj.optString("status"),
                                                consignmentObj.optString("loading_address"),
                                                consignmentObj.optString("delivery_address"),
                                                consignmentObj.optString("created"),
                                                bids,
                                                consignmentObj.getString("description"),
                                                consignmentObj.getString("loading_latitude"),
                                                consignmentObj.getString("loading_longitude"),
                                                consignmentObj.getString("delivery_latitude"),
                                                consignmentObj.getString("delivery_longitude"),
                                                consignmentObj.getString("user_id"),
                                                driverModels));
                                    }

                                } else if (filterType.equals("delivered")) {

                                    if (filterStatus.equals("4")) {

                                        pickupModels.add(new PickupModel(
                                                consignmentObj.optString("id"),
                                                consignmentObj.optString("carrier_id"),
                                                consignmentObj.optString("weight"),
                                                packagingTypeObj.optString("packaging_type"),
                                                consignmentObj.optString("status"),
                                                consignmentObj.optString("loading_address"),
                                                consignmentObj.optString("delivery_address"),
                                                consignmentObj.optString("created"),
                                                bids,
                                                consignmentObj.getString("description"),
                                                consignmentObj.getString("loading_latitude"),
                                                consignmentObj.getString("loading_longitude"),
                                                consignmentObj.getString("delivery_latitude"),
                                                consignmentObj.getString("delivery_longitude"),
                                                consignmentObj.getString("user_id"),
                                                driverModels));
                                    }
                                }
                            }
                        }

                        // The field is replaced only after the loop ends, and a new adapter is set
                        // rather than the old one being notified, so a tap always indexes the list
                        // on screen.
                        PickupTodayFragment.this.pickupModels = pickupModels;
                        pickupAdapter = new PickupAdapter(getActivity(), pickupModels);
                        listView.setAdapter(pickupAdapter);
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                    // A malformed reply keeps the previous list on screen and only shows the
                    // toast.
                    Constants.showToastPopup(getActivity(), "No Data Found");
                }
            } else {

                // A null result comes from a failure caught in doInBackground; the list on screen
                // is left as it was.
                Constants.showToastPopup(getActivity(), "No Data Found");
            }
        }
    }
}
