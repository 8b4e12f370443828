/*
 * Shows the login form, fills it from the "UserInfo" preferences when remember is on, checks the
 * input, posts the credentials with a device token as a form request and, on success, stores the
 * user's session data and opens HomeTabActivity. GetDeviceToken writes deviceToken on a background
 * thread while the form is set up, and the login button reads it whenever it is pressed. Location
 * updates start once the permission is granted, restart in onResume and stop in onPause. The
 * server's reply travels from login's listener to webserviceResponse, which parses it and saves
 * the result.
 */
package com.dorrolix.driver.Classes;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorrolix.driver.R;
import com.dorrolix.driver.Utilities.Constants;
import com.dorrolix.driver.Utilities.WebServices.WebserviceInterface;
import com.google.android.gms.iid.InstanceID;

import im.delight.android.location.SimpleLocation;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements WebserviceInterface so that login can hand the raw server reply to
 * webserviceResponse, which does all the parsing.
 */
public class LoginActivity extends Activity implements WebserviceInterface {
	EditText userNameET, passwordET;
	/**
	 * Kept as a field because webserviceResponse runs later and stores this value when remember is
	 * on.
	 */
	String password;
	private static final int INITIAL_REQUEST = 1337;
	private static final int CAMERA_REQUEST = INITIAL_REQUEST + 1;
	private static final int CONTACTS_REQUEST = INITIAL_REQUEST + 2;
	private static final int LOCATION_REQUEST = INITIAL_REQUEST + 3;
	private static final String[] INITIAL_PERMS = { Manifest.permission.ACCESS_FINE_LOCATION };
	private static final String[] LOCATION_PERMS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
	SimpleLocation simpleLoc;
	/**
	 * Written by GetDeviceToken off the main thread; it stays null until that finishes, and stays
	 * null if the fetch throws.
	 */
	String deviceToken;
	/**
	 * Mirrors the remember checkbox; webserviceResponse saves it and uses it to decide whether the
	 * password is stored.
	 */
	boolean isRemember;
	// set once the location permission has been asked for, so that onResume asks no more
	boolean isLocationAsked;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		( new GetDeviceToken() ).execute();
		setInitialElements();
	}

	public void setInitialElements()
	{
		simpleLoc = new SimpleLocation(LoginActivity.this);
		// When location services are off, the system settings screen opens, but the form is still
		// built underneath it.
		if (!simpleLoc.hasLocationEnabled()) {
			SimpleLocation.openSettings(LoginActivity.this);
		}
		// hide last layout
		RelativeLayout lastLay = ( RelativeLayout ) findViewById(R.id.last_lay);
		lastLay.setVisibility(View.GONE);
		userNameET = ( EditText) findViewById(R.id.user_name_et);
		passwordET = ( EditText) findViewById(R.id.password_et);
		final  ImageView rememberBtn = ( ImageView ) findViewById(R.id.remember_check_btn);
		Button signUpBtn = ( Button ) findViewById(R.id.sign_up_btn);
		Button loginBtn = ( Button ) findViewById(R.id.login_btn);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard();
				String userName = userNameET.getText().toString();
				password = passwordET.getText().toString();
				// Username must be non-empty and password at least 5 characters of any kind:
				// "abcd" is rejected, "ab cd" passes.
				if (userName.length() == 0) {
					userNameET.setError("Please enter valid username");
					userNameET.requestFocus();
					return;
				}
				else if (password.length() < 5) {
					passwordET.setError("please enter 5 digit password");
					passwordET.requestFocus();
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.accumulate("username", userName);
					jsonObject.accumulate("password", password);
					// The fixed role "5" is sent again by getParams, which builds the actual body.
					jsonObject.accumulate("role_id", "5");
					jsonObject.accumulate("device_type", "android");
					jsonObject.accumulate("device_id", deviceToken);
					login (jsonObject);

				}
				catch (Exception e) {

				}
			}
		});

		SharedPreferences.Editor editor;
		// get some stuff from sharedPref stored in them at login time
		editor = getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit();
		final SharedPreferences prefs = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		String email = prefs.getString("Email", null);
		String pass = prefs.getString("Password", null);
		// Defaults to true when nothing is stored, so on first launch the box shows checked and
		// the missing email and password leave the fields empty.
		boolean remember = prefs.getBoolean("isRemember", true);
		if (remember) {
			userNameET.setText(email);
			passwordET.setText(pass);
			isRemember = true;
			rememberBtn.setImageResource(R.mipmap.checked);
		}
		else {
			userNameET.setText("");
			passwordET.setText("");
			isRemember = false;
			rememberBtn.setImageResource(R.mipmap.check);
		}

		rememberBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the stored flag, not isRemember; commit writes it before the next tap, so
				// each tap flips it: true, then false, then true.
				boolean rememberPass = prefs.getBoolean("isRemember", true);
				if (rememberPass) {
					rememberBtn.setImageResource(R.mipmap.check);
					isRemember = false;
					editor.putBoolean("isRemember", isRemember);
					editor.commit();
				}
				else {
					rememberBtn.setImageResource(R.mipmap.checked);
					isRemember = true;
					editor.putBoolean("isRemember", isRemember);
					editor.commit();
				}
			}
		});
		// start location updates
		fetchCurrentLoation();
	}

	public void hideSoftKeyboard() {
		// With no focused view there is no window token, so the keyboard is left as it is.
		if (getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
					INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(), 0);
		}
	}

	// start location updates, asking for the permission or the location settings if needed
	public void fetchCurrentLoation ()
	{
		try {
			// Runtime permissions exist only from API 23; on older versions the permission is
			// granted at install, so updates start at once.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (canAccessLocation()) {
					simpleLoc.beginUpdates();
				}
				else {
					// Set before the request, because closing the dialog resumes the activity and
					// onResume would otherwise ask again.
					isLocationAsked = true;
					requestPermissions(LOCATION_PERMS, LOCATION_REQUEST);
				}
			}
			else {
				simpleLoc.beginUpdates();
			}
			// if it's available
			if (!simpleLoc.hasLocationEnabled()) {
				SimpleLocation.openSettings(LoginActivity.this);
			} else {
				// retrieve location
				double latitude = simpleLoc.getLatitude();
				double longitude = simpleLoc.getLongitude();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void webserviceResponse (String result)
	{
		// The dialog is also hidden in login's listener; hiding it here covers any other caller of
		// this method.
		Constants.hideTransparentProgressDialog();
		// A null or empty reply does nothing, leaving the form as it was.
		if (result != null && result.length() > 0)
		{
			try {
				JSONObject obj= new JSONObject(result);
				JSONObject response = obj.getJSONObject("response");
				JSONObject userData;
				String sessionId;
				String carrierId, userName, userId, email, mobileNumber, address, profileImage;
				// A status of 1 means success; any other value shows the server's "message" text
				// instead.
				int status = response.getInt("response_status");
				if (status == 1)
				{
					userData = response.getJSONObject("user_data");
					sessionId = response.getString("session_id");
					// The server's "user_id" is saved as "transporterId", while its "id" is saved
					// as "userId".
					carrierId = userData.getString("user_id");
					userId = userData.getString("id");
					userName = userData.getString("name");
					email = userData.getString("email");
					mobileNumber = userData.getString("mobile_no");
					address = userData.getString("address");
					profileImage = userData.getString("profile_image");
					Constants.showToast(this, "Logged in successfully");
					// set data in sharedPref
					SharedPreferences.Editor editor = getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit();
					editor.putString("sessionId", sessionId);
					editor.putString("userName", userName);
					editor.putString("userId", userId);
					editor.putString("Email", email);
					editor.putString("MobileNumber", mobileNumber);
					editor.putString("transporterId", carrierId);
					editor.putString("Address", address);
					editor.putString("ProfileImage", profileImage);
					// the password is kept only to fill the form while remember me is on
					editor.putString("Password", isRemember ? password : null);
					// The string "YES" under "isLogin" marks a logged-in session in the
					// preferences.
					editor.putString("isLogin", "YES");
					editor.putBoolean("isRemember", isRemember);
					editor.putString("deviceToken", deviceToken);
					// commit writes synchronously, so everything is stored before the next screen
					// starts.
					editor.commit();
					// finish this screen
					finish();
					// Intent to home tab activity
					Intent intent = new Intent (LoginActivity.this, HomeTabActivity.class);
					// finish was called first, so going back from the home screen does not return
					// to this form.
					startActivity(intent);
				}
				// login failed, show the server message
				else
				{
					Constants.showToastPopup(this, response.getString("message"));
				}
			}
			catch (Exception e)
			{
				// Any missing field, such as no "user_data", lands here and is reported as "No
				// Data Found".
				e.printStackTrace();
				Constants.showToastPopup(this, "No Data Found");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (canAccessLocation()) {
					// Updates restart on every resume because onPause ends them each time.
					simpleLoc.beginUpdates();
				}
				// a refusal closes the dialog and resumes this screen: ask no more
				else if (!isLocationAsked) {
					isLocationAsked = true;
					requestPermissions(LOCATION_PERMS, LOCATION_REQUEST);
				}
			}
			else {
				simpleLoc.beginUpdates();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		// Location tracking stops while the screen is not in the foreground.
		simpleLoc.endUpdates();
		super.onPause();
	}

	private boolean canAccessLocation() {
		return(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
	}

	private boolean hasPermission(String perm) {
		// checkSelfPermission exists only from API 23; both callers reach this only after their
		// SDK check.
		return(checkSelfPermission(perm)== PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * The token is assigned to deviceToken inside doInBackground itself, so onPostExecute has
	 * nothing left to do.
	 */
	private class GetDeviceToken extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			String message = null;
			try {
				InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
				// getToken blocks on the network, which is why it runs in doInBackground.
				deviceToken = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
						"GCM", null);
				message = deviceToken;
			}
			// device token fetch was unsuccessfull
			catch (Exception e) {
				e.printStackTrace();
			}
			// null when the fetch threw.
			return message;
		}

		@Override
		protected void onPostExecute(String message) {
		}
	}

	/**
	 * Creates a new queue for each call; whichever listener runs stops it after the single reply.
	 */
	private void login(final JSONObject jsonObject) {
		Log.d("REQUEST_", "dude here");
		Constants.showTransparentProgressDialog(LoginActivity.this);
		final RequestQueue queue = Volley.newRequestQueue(this);
		String url = Constants.webServicesUrl() + "login";
		StringRequest sr = new StringRequest(Request.Method.POST, url , new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d("REQUEST_RESPONSE", response);
				queue.stop();
				Constants.hideTransparentProgressDialog();
				// The raw body goes to webserviceResponse, which hides the dialog again and parses
				// the reply.
				webserviceResponse(response);
			}
		} , new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("RESPONSE_ERROR", String.valueOf(error.getMessage()));
				queue.stop();
				// On a network or HTTP error only the dialog is hidden; the form stays up with no
				// message.
				Constants.hideTransparentProgressDialog();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				try {
					params.put("username", jsonObject.getString("username"));
					params.put("password", jsonObject.getString("password"));
					params.put("role_id", "5");
					params.put("device_type", "android");
					params.put("device_id", jsonObject.getString("device_id"));
					// Only the key names are logged, not the values.
					Log.d("REQUEST_DATA", params.keySet().toString());
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Content-Type", "application/x-www-form-urlencoded");
				return params;
			}
		};
		// add sends asynchronously; both listeners are called back on the main thread.
		queue.add(sr);
	}
}
