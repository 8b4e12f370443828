/*
 * Gives a ViewPager its two fragment pages; the titles array sets both the page count and the tab
 * labels.
 */
package com.dorrolix.driver.Adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dorrolix.driver.Fragments.PickupTodayFragment;
import com.dorrolix.driver.Fragments.PickupTomorrowFragment;

/**
 * The dashboard's two pages: today's pickups, then every load of the driver.
 */
public class PagerAdapter extends FragmentPagerAdapter {

    private static final String[] TITLES = {"Today's Pickups", "All Loads"};

    public PagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only for a page it has not kept yet; every position
        // other than 0 gets a PickupTomorrowFragment.
        return position == 0 ? new PickupTodayFragment() : new PickupTomorrowFragment();
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }
}
