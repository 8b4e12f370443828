/*
 * Shows a two-page tab pager and keeps device location updating while the screen is visible.
 * onCreate links the pager to its tab strip and adds a listener that writes the current page into
 * the shared Global application object; the saved flag then picks page 0 or 1 as the start page.
 * setInitialElements creates the SimpleLocation that fetchCurrentLoation, onResume and onPause all
 * use, so it must run first. On API 23 and later, location updates start only once
 * ACCESS_FINE_LOCATION is granted, and isLocationAsked limits the permission prompt to one request
 * per activity instance.
 */
package com.dorrolix.driver.Classes;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.dorrolix.driver.Adapter.PagerAdapter;
import com.dorrolix.driver.R;
import com.dorrolix.driver.Utilities.ApplicationLifeCycleHandler;
import com.dorrolix.driver.Utilities.Global;

import im.delight.android.location.SimpleLocation;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DashboardActivity extends FragmentActivity {


    private static final int INITIAL_REQUEST=1337;
    private static final int CAMERA_REQUEST=1338;
    private static final int CONTACTS_REQUEST=1339;
    private static final int LOCATION_REQUEST=1340;
    private static final String[] INITIAL_PERMS={Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * This is the permission list sent with LOCATION_REQUEST; the only permission named in it is
     * ACCESS_FINE_LOCATION.
     */
    private static final String[] LOCATION_PERMS={
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };



    View header;

    /**
     * Created in setInitialElements; onResume and onPause use it without a null check, so creation
     * must happen in onCreate.
     */
    private  SimpleLocation simpleLoc;

    // set once the location permission has been asked for, so that onResume asks no more
    boolean isLocationAsked;

    /**
     * Set only by fetchCurrentLoation when location is enabled; until then both stay 0.0.
     */
    double latitude, longitude;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to every view this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_activity);
        final Global gb=(Global)getApplicationContext();
        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter(getSupportFragmentManager()));

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(pager);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {

                // The flag records the page now shown; its value when this activity is next
                // created picks the start page below.
                gb.setIsFromToday(pager.getCurrentItem() == 0);
            }

            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                // During a drag this is the leftmost visible page, so swiping from page 0 toward 1
                // stores 0 until the scroll settles on 1.
                gb.setFragmentIndex(position);
            }

            public void onPageSelected(int position) {
            }
        });

        // The value comes from the Global object, so it survives this activity being recreated:
        // true opens page 0, false opens page 1.
        boolean isFromToday=gb.getIsFromToday();
        if(isFromToday){
            pager.setCurrentItem(0);
        }else{
            pager.setCurrentItem(1);
        }

        // setInitialElements must come first, because fetchCurrentLoation calls methods on the
        // simpleLoc it creates.
        setInitialElements();
        fetchCurrentLoation();

    }

    public void setInitialElements()
    {
        ApplicationLifeCycleHandler.isInBackground = false;
        simpleLoc = new SimpleLocation(this);
        // When the device location provider is off, the system settings screen opens before any
        // permission check.
        if(!simpleLoc.hasLocationEnabled()) {
            SimpleLocation.openSettings(this);
        }
    }

    public void fetchCurrentLoation()
    {
        try
        {


            // Runtime permissions exist only from API 23; on older versions the permission is
            // granted at install, so updates start at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // only for marshmallow and newer versions
                if (canAccessLocation())
                {
                    simpleLoc.beginUpdates();
                }
                else
                {
                    // Set before the request because closing the dialog resumes the activity, and
                    // onResume then skips a second prompt.
                    isLocationAsked = true;
                    requestPermissions(LOCATION_PERMS, LOCATION_REQUEST);
                }
            }
            else {
                simpleLoc.beginUpdates();
            }


            // Coordinates are copied only when location is enabled; otherwise settings open and
            // the fields keep their previous values.
            if (!simpleLoc.hasLocationEnabled())
            {
                // ask the user to enable location access
                SimpleLocation.openSettings(this);
            }
            else
            {
                // we have the location
                latitude = simpleLoc.getLatitude();
                longitude = simpleLoc.getLongitude();
            }
        }
        catch(Exception e)
        {
            // Any exception from the location calls is printed and dropped, so onCreate still
            // completes.
            e.printStackTrace();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            // Runs on every resume, restarting the updates that onPause ended.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // only for marshmallow and newer versions
                if (canAccessLocation())
                {
                    simpleLoc.beginUpdates();
                }
                // a refusal closes the dialog and resumes this screen: ask no more
                else if (!isLocationAsked)
                {
                    isLocationAsked = true;
                    requestPermissions(LOCATION_PERMS, LOCATION_REQUEST);
                }
            }
            else {
                simpleLoc.beginUpdates();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // stop location updates (saves battery)
        simpleLoc.endUpdates();
        // Ending updates here pairs with the beginUpdates in onResume.
        super.onPause();
    }

    private boolean canAccessLocation() {
        return(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    }


    /**
     * checkSelfPermission exists only from API 23; both callers of canAccessLocation reach it only
     * inside an SDK_INT >= M check.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String perm) {
        return(PackageManager.PERMISSION_GRANTED==checkSelfPermission(perm));
    }





}
