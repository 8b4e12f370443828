/*
 * Feeds a ListView from a caller-owned list of ChatList rows. getCount and getItem read that list
 * directly, and getView fills a recycled or freshly inflated chat_list_item row. The list is held
 * by reference, so a caller that changes it must call notifyDataSetChanged for the rows to follow.
 */
package com.dorrolix.driver.Adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrolix.driver.Model.ChatList;
import com.dorrolix.driver.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * One row per chat thread: the partner's picture, name and online state, the last message and its
 * time.
 */
public class ChatListAdapter extends BaseAdapter {
    private Activity context;
    private ArrayList<ChatList> chatLists;

    public ChatListAdapter(Activity context, ArrayList<ChatList> chatLists) {
        this.context = context;
        this.chatLists = chatLists;
    }

    @Override
    public int getCount() {
        return chatLists.size();
    }

    @Override
    public Object getItem(int position) {
        return chatLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Android passes a previously used row when it can; only when none is offered is a new one
        // inflated, with attachToRoot false because the ListView adds it itself.
        if (view == null) {
            view = context.getLayoutInflater().inflate(R.layout.chat_list_item, parent, false);
        }
        // Every view is set on each call, so a recycled row keeps nothing from its last thread;
        // only the status string "1" shows the online icon, and any other value, null included,
        // shows the offline one.
        ChatList chatList = chatLists.get(position);
        ((TextView) view.findViewById(R.id.name_tv)).setText(chatList.getName());
        ((TextView) view.findViewById(R.id.message_tv)).setText(chatList.getMessage());
        ((TextView) view.findViewById(R.id.time_tv)).setText(chatList.getTime());
        ((ImageView) view.findViewById(R.id.status_img)).setImageResource(
                "1".equals(chatList.getOnlineStstus()) ? R.mipmap.online : R.mipmap.offline);
        ImageView profileImg = (ImageView) view.findViewById(R.id.profile_img);
        // A null or empty image address falls back to the default picture, which also replaces a
        // picture left on a recycled row.
        if (chatList.getImage() != null && chatList.getImage().length() > 0) {
            Picasso.with(context).load(chatList.getImage()).placeholder(R.mipmap.default_image).into(profileImg);
        } else {
            profileImg.setImageResource(R.mipmap.default_image);
        }
        return view;
    }
}
