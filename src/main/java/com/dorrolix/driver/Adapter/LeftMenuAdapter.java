/*
 * Feeds a ListView from a caller-owned list of LeftMenu entries. It reuses a row Android offers
 * and inflates left_menu_list_item only when none is given. Item ids are the positions, so an
 * entry's id changes when the list is reordered.
 */
package com.dorrolix.driver.Adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorrolix.driver.Model.LeftMenu;
import com.dorrolix.driver.R;

import java.util.ArrayList;

/**
 * One side-menu row per entry, showing its title.
 */
public class LeftMenuAdapter extends BaseAdapter {
    private Activity context;
    private ArrayList<LeftMenu> leftMenus;

    public LeftMenuAdapter(Activity context, ArrayList<LeftMenu> leftMenus) {
        this.context = context;
        this.leftMenus = leftMenus;
    }

    @Override
    public int getCount() {
        return leftMenus.size();
    }

    @Override
    public Object getItem(int position) {
        return leftMenus.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Only the title is set, so the row layout must contain menu_title_tv for the lookup below
        // to find a view.
        if (view == null) {
            view = context.getLayoutInflater().inflate(R.layout.left_menu_list_item, parent, false);
        }
        ((TextView) view.findViewById(R.id.menu_title_tv)).setText(leftMenus.get(position).getTitle());
        return view;
    }
}
