/*
 * Shows a list of consignments as rows with id, carrier, locations, payment, expected delivery and
 * status, and connects each row's buttons to other screens. getView reuses rows through a tagged
 * holder and reads transporter details from the consignment's last bid. It also turns numeric
 * status and payment-status strings into labels. The track button opens the tracking screen with
 * the loading and delivery coordinates; the chat button opens a chat addressed to that row's
 * transporter.
 */
package com.dorrolix.driver.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorrolix.driver.Classes.ChatActivity;
import com.dorrolix.driver.Classes.TrackNowFragmentActivity;
import com.dorrolix.driver.Model.Bid;
import com.dorrolix.driver.Model.Consignment;
import com.dorrolix.driver.R;

import java.util.ArrayList;

public class MyConsignmentAdapter extends BaseAdapter {

    ArrayList<Consignment> consignments;
    Activity context;
    /**
     * Working fields that every getView call overwrites. Each row copies them into final locals so
     * that its chat listener doesn't see a later row's values.
     */
    String transporterId, transporterName;

    public MyConsignmentAdapter(Activity context, ArrayList<Consignment> consignments) {
        this.consignments = consignments;
        this.context = context;
    }

    @Override
    public int getCount() {
        return consignments.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the Consignment; callers who need the data must index
        // the list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with the parent but without attaching lets the row root keep its layout
            // params while the ListView adds the row itself.
            convertView = inflater.inflate(R.layout.my_consignment_list_item, parent, false);
            holder = new ViewHolder();
            holder.idTV = (TextView) convertView.findViewById(R.id.id_tv);
            holder.carrierIdTV = (TextView) convertView.findViewById(R.id.carrier_id_tv);
            holder.lastLocationTV = (TextView) convertView.findViewById(R.id.last_location_tv);
            holder.finalLocationTV = (TextView) convertView.findViewById(R.id.final_location_tv);
            holder.paymentTV = (TextView) convertView.findViewById(R.id.payment_tv);
            holder.deliveryTV = (TextView) convertView.findViewById(R.id.delivery_time_tv);
            holder.statusTV = (TextView) convertView.findViewById(R.id.status_tv);
            holder.trackNow = (TextView) convertView.findViewById(R.id.track_btn);
            holder.paymentStatusTV = (TextView) convertView.findViewById(R.id.payment_status_tv);
            holder.disableTrackBtn = (TextView) convertView.findViewById(R.id.disable_track_btn);
            holder.chatBtn = (TextView) convertView.findViewById(R.id.chat_btn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Consignment consignment = consignments.get(position);

        String deliver="";
        // Reset for each row so a consignment with no bids doesn't inherit the previous row's
        // transporter.
        transporterId = null;
        transporterName = null;
        ArrayList<Bid> bids=consignment.getBids();
        // The last bid wins: the delivery date, transporter id and name all come from the final
        // entry. With no bids, the delivery text stays empty and the row has no transporter.
        for(int i=0; i<bids.size(); i++)
        {
            Bid bid=bids.get(i);
            deliver=bid.getDate();
            transporterId = bid.getTransporterId();
            transporterName = bid.getCompanyName();
        }
        // Keep this row's transporter for its chat button
        final String rowTransporterId = transporterId;
        final String rowTransporterName = transporterName;

        holder.idTV.setText("ID: " + consignment.getId());
        holder.carrierIdTV.setText("Carrier ID: " + consignment.getCarrierId());
        holder.lastLocationTV.setText("Last Location: " + consignment.getLastLocation());
        holder.finalLocationTV.setText("Final Location: " + consignment.getFinalLocation());
        holder.paymentTV.setText("Payment: " + consignment.getPayment());
        holder.deliveryTV.setText("Delivery Expected: " + deliver);

        // Status "4" swaps the track button for the disabled one. INVISIBLE keeps the button's
        // space, so the row layout doesn't shift.
        if(consignment.getStatus().equals("4")) {
            holder.trackNow.setVisibility(View.INVISIBLE);
            holder.disableTrackBtn.setVisibility(View.VISIBLE);
        } else {
            holder.trackNow.setVisibility(View.VISIBLE);
            holder.disableTrackBtn.setVisibility(View.INVISIBLE);
        }

        // Only "0" and "1" set a label; any other value leaves the text unchanged.
        if(consignment.getPaymentStatus().equals("0")) {
            holder.paymentStatusTV.setText("Pending");
        } else if(consignment.getPaymentStatus().equals("1")) {
            holder.paymentStatusTV.setText("Collected");
        }

        // Status codes "0" to "4" give five labels in order; "4" also drives the track button swap
        // above.
        if(consignment.getStatus().equals("0")) {
            holder.statusTV.setText("Pending");
        } else if(consignment.getStatus().equals("1")) {
            holder.statusTV.setText("Awarded");
        } else if(consignment.getStatus().equals("2")) {
            holder.statusTV.setText("Awaiting Pickup");
        } else if(consignment.getStatus().equals("3")) {
            holder.statusTV.setText("In Transit");
        } else if(consignment.getStatus().equals("4")) {
            holder.statusTV.setText("Delivered");
        }

        // Each bind sets a new listener that replaces the one on the recycled view and uses the
        // final consignment captured for this position.
        holder.trackNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String loadLat = consignment.getLoadingLatitude();
                String loadLong = consignment.getLoadingLongitude();
                String deliveryLat = consignment.getDeliveryLatitude();
                String deliveryLong = consignment.getDeliveryLongitude();
                String consignmentStatus = consignment.getStatus();

                // The coordinates are passed as the strings the model holds, without parsing.
                Intent trackingIntent = new Intent(context, TrackNowFragmentActivity.class);
                trackingIntent.putExtra("loadingLatitude", loadLat);
                trackingIntent.putExtra("loadingLongitude", loadLong);
                trackingIntent.putExtra("deliveryLatitude", deliveryLat);
                trackingIntent.putExtra("deliveryLongitude", deliveryLong);
                trackingIntent.putExtra("consignmentStatus", consignmentStatus);
                context.startActivity(trackingIntent);
            }
        });

        holder.disableTrackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        holder.chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the values captured for this row; both are null when the consignment has no
                // bids.
                Intent chatIntnet = new Intent(context, ChatActivity.class);
                chatIntnet.putExtra("receiverId", rowTransporterId);
                chatIntnet.putExtra("name", rowTransporterName);
                context.startActivity(chatIntnet);
            }
        });


        return convertView;
    }

    /**
     * Row views looked up once when the row is inflated and reused through the tag.
     */
    public static class ViewHolder {
        TextView idTV, carrierIdTV, lastLocationTV, finalLocationTV, paymentTV, deliveryTV, statusTV, paymentStatusTV;
        TextView trackNow, disableTrackBtn, chatBtn;
    }
}
