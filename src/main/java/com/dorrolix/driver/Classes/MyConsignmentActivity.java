/*
 * Lists the logged-in user's consignments by posting the stored userId with role 5 to the "loads"
 * endpoint through WebServiceAT, then keeping only consignments with status 2, 3 or 4 together
 * with their bids. Tapping a row opens DetailDeliveredActivity for status 3 or 4, passing the
 * delivery images of the matching bid, or DetailDashboardActivity otherwise, passing coordinates
 * and the id of the bid in status 2. Pull-to-refresh runs the same fetch again. isFromSwipe
 * decides whether the transparent dialog or the swipe spinner shows loading, and
 * webserviceResponse resets it once a reply arrives.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrolix.driver.Adapter.MyConsignmentAdapter;
import com.dorrolix.driver.Model.Bid;
import com.dorrolix.driver.Model.Consignment;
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

public class MyConsignmentActivity extends Activity implements WebserviceInterface {
	/**
	 * Replaced only after a full parse succeeds, and the adapter gets the same list, so row
	 * positions index into it. It stays null until the first success.
	 */
	ArrayList<Consignment> consignments;
	SwipeRefreshLayout swipeLay;
	ListView listView;
	MyConsignmentAdapter adapter;
	/**
	 * Holds "yes" only while a swipe refresh is in flight; every other time it holds "no".
	 */
	String isFromSwipe = "no";
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_consignment_activity);
		setInitialElements();
	}

	public void setInitialElements ()
	{
		listView =  (ListView ) findViewById(R.id.consignment_list);
		swipeLay = ( SwipeRefreshLayout ) findViewById(R.id.swipe_lay);
		Button backBtn = ( Button ) findViewById(R.id.nav_btn);
		TextView titleTV = ( TextView ) findViewById(R.id.title_tv);
		titleTV.setText("My Consignment");
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		swipeLay.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Set before the fetch so that no progress dialog is shown, because the swipe
				// spinner is already visible.
				isFromSwipe = "yes";
				fetchDashboardData();

			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Consignment consignment = consignments.get(position);
				ArrayList<Bid> bids = consignment.getBids();
				String bidStatus = "";
				String bidId = "";
				String status = "";
				// The text "null" is passed on as the value of each field when no bid has the
				// wanted status.
				String deliveryImage1 = "null";
				String deliveryImage2 = "null";
				String deliveryImage3 = "null";
				String transporterId = "null";
				String companyName = "null";
				// For status 3, the loop takes its fields from the bid in status 3. The loop never
				// breaks, so the last match wins: with bid statuses 1, 3, 3 the third bid is used.
				if (consignment.getStatus().equals("3")) {
					for (int i = 0; i <bids.size(); i ++)
					{
						Bid bid = bids.get(i);
						bidStatus = bid.getStatus();
						if (bidStatus.equals("3")) {
							bidId = bid.getId();
							deliveryImage1 = bid.getDeliveryImg1();
							deliveryImage2 = bid.getDeliveryImg2();
							deliveryImage3 = bid.getDeliveryImg3();
							transporterId = bid.getTransporterId();
							companyName = bid.getCompanyName();
						}
					}
					String weight = consignment.getWeight();
					String loadType = consignment.getPackagingType();
					status = consignment.getStatus();
					String consumerId = consignment.getConsumerId();
					Intent intent = new Intent(MyConsignmentActivity.this, DetailDeliveredActivity.class);
					intent.putExtra("itemTitle", consignment.getCarrierId());
					intent.putExtra("weight", weight);
					intent.putExtra("loadType", loadType);
					intent.putExtra("status", status);
					intent.putExtra("pickupLocation", consignment.getLastLocation());
					intent.putExtra("destinationLocation", consignment.getFinalLocation());
					intent.putExtra("postedDate", consignment.getPostedDate());
					intent.putExtra("bidId", bidId);
					intent.putExtra("moreDetail", consignment.getDescription());
					intent.putExtra("deliveryImage1", deliveryImage1);
					intent.putExtra("deliveryImage2", deliveryImage2);
					intent.putExtra("deliveryImage3", deliveryImage3);
					intent.putExtra("consumerId", consumerId);
					intent.putExtra("transporterId", transporterId);
					intent.putExtra("companyName", companyName);
					startActivity(intent);

				}
				else if (consignment.getStatus().equals("4")) {
					// This is the same lookup for status 4, matching the bid whose status is also
					// 4.
					for (int i = 0; i <bids.size(); i ++)
					{
						Bid bid = bids.get(i);
						bidStatus = bid.getStatus();
						if (bidStatus.equals("4")) {
							bidId = bid.getId();
							deliveryImage1 = bid.getDeliveryImg1();
							deliveryImage2 = bid.getDeliveryImg2();
							deliveryImage3 = bid.getDeliveryImg3();
							transporterId = bid.getTransporterId();
							companyName = bid.getCompanyName();
						}
					}
					String weight = consignment.getWeight();
					String loadType = consignment.getPackagingType();
					status = consignment.getStatus();
					String consumerId = consignment.getConsumerId();
					Intent intent = new Intent(MyConsignmentActivity.this, DetailDeliveredActivity.class);
					intent.putExtra("itemTitle", consignment.getCarrierId());
					intent.putExtra("weight", weight);
					intent.putExtra("loadType", loadType);
					intent.putExtra("status", status);
					intent.putExtra("pickupLocation", consignment.getLastLocation());
					intent.putExtra("destinationLocation", consignment.getFinalLocation());
					intent.putExtra("postedDate", consignment.getPostedDate());
					intent.putExtra("bidId", bidId);
					intent.putExtra("moreDetail", consignment.getDescription());
					intent.putExtra("deliveryImage1", deliveryImage1);
					intent.putExtra("deliveryImage2", deliveryImage2);
					intent.putExtra("deliveryImage3", deliveryImage3);
					intent.putExtra("consumerId", consumerId);
					intent.putExtra("transporterId", transporterId);
					intent.putExtra("companyName", companyName);
					startActivity(intent);

				}
				else {
					// Only status 2 reaches here, since the list holds only 2, 3 and 4. bidId
					// stays "" when no bid is in status 2.
					for (int i = 0; i < bids.size(); i++) {
						Bid bid = bids.get(i);
						bidStatus = bid.getStatus();
						if (bidStatus.equals("2")) {
							bidId = bid.getId();
						}
					}
					String weight = consignment.getWeight();
					String loadType = consignment.getPackagingType();
					status = consignment.getStatus();
					String loadingLatitude = consignment.getLoadingLatitude();
					String loadingLongitude = consignment.getLoadingLongitude();
					String deliveryLatitude = consignment.getDeliveryLatitude();
					String deliveryLongitude = consignment.getDeliveryLongitude();
					// This screen gets the loading and delivery coordinates instead of the
					// delivery images and transporter.
					Intent intent = new Intent(MyConsignmentActivity.this, DetailDashboardActivity.class);
					intent.putExtra("itemTitle", consignment.getCarrierId());
					intent.putExtra("weight", weight);
					intent.putExtra("loadType", loadType);
					intent.putExtra("status", status);
					intent.putExtra("pickupLocation", consignment.getLastLocation());
					intent.putExtra("destinationLocation", consignment.getFinalLocation());
					intent.putExtra("postedDate", consignment.getPostedDate());
					intent.putExtra("bidId", bidId);
					intent.putExtra("moreDetail", consignment.getDescription());
					intent.putExtra("loadingLatitude", loadingLatitude);
					intent.putExtra("loadingLongitude", loadingLongitude);
					intent.putExtra("deliveryLatitude", deliveryLatitude);
					intent.putExtra("deliveryLongitude", deliveryLongitude);
					intent.putExtra("consumerId", consignment.getConsumerId());
					startActivity(intent);
				}
			}
		});
		fetchDashboardData();
	}

	public void fetchDashboardData ()
	{
		try {
			// A swipe already shows its own spinner, so the dialog is only for the first load.
			if (isFromSwipe.equals("no")) {
				Global.showTransparentProgressDialog(MyConsignmentActivity.this);
			}
			SharedPreferences prefs = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
			String userId = prefs.getString("userId", null);
			JSONObject jsonObject = new JSONObject();
			jsonObject.accumulate("load_id", "");
			jsonObject.accumulate("user_id", userId);
			jsonObject.accumulate("role_id", "5");
			// Passed as an Object array in this order: this activity, which implements
			// WebserviceInterface, then the endpoint name, then the JSON body as text.
			Object[] params = new Object[3];
			params[0] = MyConsignmentActivity.this;
			params[1] = "loads";
			params[2] = jsonObject.toString();
			WebServiceAT task = new WebServiceAT();
			task.execute(params);
		}
		catch (Exception e) {

		}
	}

	@Override
	public void webserviceResponse(String result) {
		// The flag is read here before being reset below, so exactly one of the dialog or the
		// spinner is dismissed.
		if (isFromSwipe.equals("no")) {
			Global.hideTransparentProgressDialog();
		}
		if (isFromSwipe.equals("yes")) {
			isFromSwipe = "no";
			swipeLay.setRefreshing(false);
		}
		// A null reply shows both a Toast and a popup with the same text.
		if (result != null) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				JSONObject responseObj = jsonObject.getJSONObject("response");
				// The status is compared as the string "1". Any other value leaves the current
				// list as it is, with no message.
				String status = responseObj.getString("response_status");
				responseObj.getString("message");
				if (status.equals("1")) {
					JSONArray dataArr = responseObj.getJSONArray("data");
					// Built apart and kept only when whole, so the rows shown and the list tapped agree.
					ArrayList<Consignment> consignments = new ArrayList<Consignment>();
					for (int i = 0; i < dataArr.length(); i++) {
						ArrayList<Bid> bids = new ArrayList<Bid>();
						JSONObject obj = dataArr.getJSONObject(i);
						JSONObject consignmentObj = obj.getJSONObject("Consignment");
						JSONObject packObj = obj.getJSONObject("PackagingType");
						JSONArray bidArr = obj.getJSONArray("Bid");
						String bidStatus = consignmentObj.getString("status");
						// Other statuses are dropped with their bids. For example, five entries
						// with statuses 1 to 5 give three rows.
						if (bidStatus.equals("2") || bidStatus.equals("3") || bidStatus.equals("4")) {
							for (int j = 0; j < bidArr.length(); j++) {
								JSONObject bidObj = bidArr.getJSONObject(j);
								// getString throws if any bid key is absent, which abandons the
								// whole parse into the catch and leaves the old list on screen.
								bids.add(new Bid(bidObj.getString("id"), bidObj.getString("consignment_id"), bidObj.getString("transporter_id"), bidObj.getString("bid_amount"), bidObj.getString("description"),
										bidObj.getString("photo1"), bidObj.getString("photo2"), bidObj.getString("photo3"), bidObj.getString("driver_id"), bidObj.getString("expected_delivery_days"),
										bidObj.getString("status"), bidObj.getString("delivery_expected_date"), bidObj.getString("delivery_image1"),
										bidObj.getString("delivery_image2"), bidObj.getString("delivery_image3"), bidObj.getString("company_name")));

							}
							// Most fields use optString and become "" when absent, but
							// description, the four coordinates and user_id use getString and
							// throw instead.
							consignments.add(new Consignment(consignmentObj.optString("id"), consignmentObj.optString("carrier_id"), consignmentObj.optString("loading_address"),
									consignmentObj.optString("delivery_address"), consignmentObj.optString("rate_offered"),
									consignmentObj.optString("created"), consignmentObj.optString("payment_status"), consignmentObj.optString("status"), consignmentObj.optString("weight"),
									packObj.optString("packaging_type"), bids, consignmentObj.getString("description"), consignmentObj.getString("loading_latitude"), consignmentObj.getString("loading_longitude"),
									consignmentObj.getString("delivery_latitude"), consignmentObj.getString("delivery_longitude"), consignmentObj.getString("user_id")));
						}
					}
					this.consignments = consignments;
					// A fresh adapter is built on every reply rather than refreshing the old one.
					adapter = new MyConsignmentAdapter(MyConsignmentActivity.this, consignments);
					listView.setAdapter(adapter);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// The message shown is the same whether the JSON is malformed or a single field is
				// missing.
				Constants.showToastPopup(this, "No Data Found");
			}
		}
		else
		{
			Toast.makeText(getApplicationContext(), "No Data Found", Toast.LENGTH_LONG).show();
			Constants.showToastPopup(this, "No Data Found");
		}
	}
}
