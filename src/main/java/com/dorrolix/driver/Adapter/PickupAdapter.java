/*
 * Binds a list of pickup records to list rows for an AdapterView. Each row inflates
 * list_item_picup once and keeps its six text views in a ViewHolder stored as the view's tag. On
 * every bind it fills the title, the weight with a " KG" suffix, the load type, the two labelled
 * addresses and a coloured status label chosen by the record's status code.
 */
package com.dorrolix.driver.Adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorrolix.driver.Model.PickupModel;
import com.dorrolix.driver.R;

import java.util.ArrayList;

public class PickupAdapter extends BaseAdapter{
    private ProgressDialog pDialog;
    private int index;
    private Activity context;
    private ArrayList<PickupModel> pickupModels;

    /**
     * Holds the caller's list by reference, so row count and contents follow later changes to it
     * once notifyDataSetChanged is called. The Activity supplies the layout inflater.
     */
    public PickupAdapter(Activity context, ArrayList<PickupModel> pickupModels) {
        this.context = context;
        this.pickupModels = pickupModels;
    }

    @Override
    public int getCount() {
        return pickupModels.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        final ViewHolder holder;
        // A null view means no recycled row is offered, so the layout is inflated with
        // attachToRoot false, since the ListView adds the row itself, and the views are looked up
        // once. A recycled row takes its holder back from the tag and skips findViewById.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_picup, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) view.findViewById(R.id.item_title);
            holder.weight = (TextView) view.findViewById(R.id.item_weight_tv);
            holder.loadType = (TextView) view.findViewById(R.id.load_type_tv);
            holder.status = (TextView) view.findViewById(R.id.status_tv);
            holder.pickupAdd = (TextView) view.findViewById(R.id.pickup_address_tv);
            holder.destAdd = (TextView) view.findViewById(R.id.destination_address_tv);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        PickupModel pickupModel = pickupModels.get(position);
        holder.title.setText(pickupModel.getTitle());
        holder.weight.setText(pickupModel.getWeight()+" KG");
        holder.loadType.setText(pickupModel.getLoadType());
        holder.pickupAdd.setText("Pickup: "+pickupModel.getPickupAddress());
        holder.destAdd.setText("Destination: "+pickupModel.getDestinationAddress());

        // Status strings "0" to "4" each pick a label and colour, e.g. "3" shows "In Transit" in
        // #4930CA. The test compares strings, not numbers.
        if (pickupModel.getStatus().equals("0")){
            holder.status.setText("Pending");
            holder.status.setTextColor(Color.parseColor("#D92C38"));
        }
        else if (pickupModel.getStatus().equals("1")){
            holder.status.setText("Awaiting");
            holder.status.setTextColor(Color.parseColor("#1F71E0"));
        }
        else if (pickupModel.getStatus().equals("2")){
            holder.status.setText("Pending Pickup");
            holder.status.setTextColor(Color.parseColor("#43BC53"));
        }
        else if (pickupModel.getStatus().equals("3")){
            holder.status.setText("In Transit");
            holder.status.setTextColor(Color.parseColor("#4930CA"));
        }
        else if (pickupModel.getStatus().equals("4")){
            holder.status.setText("Delivered");
            holder.status.setTextColor(Color.parseColor("#063561"));
        }

        return view;
    }

    /**
     * Caches one row's text views so rebinding a recycled row needs no lookups; the fields are
     * package-visible for getView.
     */
    public static class ViewHolder {
        TextView title,weight,loadType,status,pickupAdd,destAdd;
    }
}
