/*
 * Turns four coordinate extras into a Google Maps directions request and hands it to whichever app
 * handles ACTION_VIEW.
 */
package com.dorrolix.driver.Classes;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Shows the route from the loading point to the delivery point by handing it to the device's map
 * application, then closes.
 */
public class TrackNowFragmentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Each pair is joined as "latitude,longitude"; for example, extras "52.52" and "13.405"
        // give the origin "52.52,13.405".
        String origin = intent.getStringExtra("loadingLatitude") + "," + intent.getStringExtra("loadingLongitude");
        String destination = intent.getStringExtra("deliveryLatitude") + "," + intent.getStringExtra("deliveryLongitude");

        Uri route = Uri.parse("https://www.google.com/maps/dir/?api=1&origin=" + origin + "&destination=" + destination);
        startActivity(new Intent(Intent.ACTION_VIEW, route));
        // Finishing at once means back returns to the calling screen rather than to this screen,
        // which has no layout.
        finish();
    }
}
