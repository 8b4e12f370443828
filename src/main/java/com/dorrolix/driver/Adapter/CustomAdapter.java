/*
 * Supplies a ViewPager with one slider_item page per address in the caller's list, each loaded by
 * Picasso. instantiateItem adds the page to the container and returns that same view as the page
 * key. isViewFromObject compares that key by identity, and destroyItem removes it.
 */
package com.dorrolix.driver.Adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorrolix.driver.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The delivered-photo slider: one page per photo address.
 */
public class CustomAdapter extends PagerAdapter {
    private Activity context;
    private ArrayList<String> urls;

    public CustomAdapter(Activity context, ArrayList<String> urls) {
        this.context = context;
        this.urls = urls;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = context.getLayoutInflater().inflate(R.layout.slider_item, container, false);
        // Pages are not recycled: each call inflates a new one, and the loading drawable shows
        // until Picasso finishes or fails.
        Picasso.with(context).load(urls.get(position)).placeholder(R.drawable.loading)
                .into((ImageView) page.findViewById(R.id.slider_img));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
