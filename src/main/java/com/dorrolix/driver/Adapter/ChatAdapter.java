/*
 * Binds a list of ChatMessage objects to chat rows in a ListView and picks one of three row
 * layouts from each message's type string. getView inflates a row or reuses a recycled one, and it
 * keeps the row's child views in a holder stored as the view's tag. It formats the message time,
 * then marks the message as the user's own by comparing its sender id with the id saved in the
 * "UserInfo" preferences. That flag drives a set*Alignment helper, which puts the bubble on the
 * left or right and picks its background. The message list is shared with the caller: add appends
 * to it and update replaces it.
 */
package com.dorrolix.driver.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrolix.driver.Model.ChatMessage;
import com.dorrolix.driver.R;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ChatAdapter extends BaseAdapter {
	/**
	 * Row kinds returned by getItemViewType. Any value it returns must stay below
	 * getViewTypeCount, because ListView uses these values as indexes into its pools of recycled
	 * rows.
	 */
	public static final int TEXT_VIEW = 0;
	public static final int MEDIA_VIEW = 1;
	public static final int DOC_VIEW = 2;
	public static final int UNREAD_VIEW = 3;

	/**
	 * Extensions that isDocType accepts, written without a leading dot; the constructor fills this
	 * list.
	 */
	ArrayList<String> docArr = new ArrayList<>();

	private ArrayList<ChatMessage> chatMessages;
	private Activity context;

	/**
	 * Keeps a reference to the caller's list rather than a copy, so changes the caller makes to it
	 * appear after the next refresh.
	 */
	public ChatAdapter(Activity context, ArrayList<ChatMessage> chatMessages) {
		this.context = context;
		this.chatMessages = chatMessages;
		docArr.add("doc");
		docArr.add("docx");
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return chatMessages != null ? chatMessages.size() : 0;
	}

	@Override
	public int getItemViewType(int position) {
		ChatMessage chatMessage = getItem(position);
		// "0" is text and "1" is media. Any other string, such as "pdf", falls through to the
		// document layout. The type must not be null.
		return chatMessage.getMsgType().equals("0") ? TEXT_VIEW : chatMessage.getMsgType().equals("1") ? MEDIA_VIEW : DOC_VIEW;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType returns. ListView then hands a
		// recycled row only to a position of the same kind, which is what lets the tag casts below
		// hold.
		return 3;
	}

	@Override
	public ChatMessage getItem(int position) {
		return chatMessages != null ? chatMessages.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only the holder matching itemType gets assigned; the other two stay null for this call.
		ViewHolder holder = null;
		MediaViewHolder mediaHolder = null;
		DocViewHolder docHolder = null;

		int itemType = getItemViewType(position);

		ChatMessage chatMessage = getItem(position);

		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated and its children are looked up once. The holder goes into the tag,
		// so a reused row skips findViewById.
		if (convertView == null) {
			if (itemType == TEXT_VIEW) {
				convertView = vi.inflate(R.layout.list_item_chat_messages, null);
				holder = createViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				if (itemType == MEDIA_VIEW) {
					convertView = vi.inflate(R.layout.list_item_chat_media_message, null);
					mediaHolder = createMediaViewHolder(convertView);
					convertView.setTag(mediaHolder);
				} else {
					convertView = vi.inflate(R.layout.list_item_doc_message, null);
					docHolder = createDocViewHolder(convertView);
					convertView.setTag(docHolder);
				}
			}
		} else {
			// A recycled convertView always comes from the same view type, so its tag is that
			// type's holder.
			if(itemType == TEXT_VIEW) {
				holder = (ViewHolder) convertView.getTag();
			} else if(itemType == MEDIA_VIEW) {
				mediaHolder = (MediaViewHolder) convertView.getTag();
			} else {
				docHolder = (DocViewHolder) convertView.getTag();
			}
		}

		// destiStr stays empty if parsing fails, which leaves the time label blank.
		String sourceStr = "";
		String destiStr = "";
		try {
			// Timestamps arrive in UTC and are shown in the device's time zone
			sourceStr = chatMessage.getTimeStamp();

			// Reads 24-hour time; the output is the weekday plus 12-hour time and AM/PM, so a UTC
			// time of 14:05:00 becomes "07:35 PM" after the weekday in a UTC+5:30 zone.
			SimpleDateFormat sourceDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sourceDF.setTimeZone(TimeZone.getTimeZone("UTC"));

			Date date = sourceDF.parse(sourceStr);

			SimpleDateFormat destiDF = new SimpleDateFormat(
					"EEEE hh:mm a");

			destiDF.setTimeZone(TimeZone.getDefault());
			destiStr = destiDF.format(date);

		} catch (ParseException e) {
			e.printStackTrace();
		}

		// The user's id is read for every row. It must be saved before the list is drawn, because
		// the equals call below runs on it.
		SharedPreferences prefs = this.context.getSharedPreferences(
				"UserInfo", Context.MODE_PRIVATE);
		String userId = prefs.getString("userId", null);
		if(userId.equals(chatMessage.getSenderId())) {
			// The flag is written onto the shared message object, so it also stays set in the
			// caller's list.
			chatMessage.setIsMe(true);
		} else {
			chatMessage.setIsMe(false);
		}

		if (itemType == TEXT_VIEW) {
			boolean myMsg = chatMessage.getIsMe();
			setAlignment(holder, myMsg);

			holder.txtMessage.setText(chatMessage.getMessage());
			holder.txtInfo.setText(destiStr);

			if(myMsg) {
				// Both branches set the colour because a recycled row keeps its previous text
				// colour.
				holder.txtMessage.setTextColor(Color.parseColor("#FFFFFF"));
			} else {
				holder.txtMessage.setTextColor(Color.parseColor("#000000"));
			}
		} else  if(itemType == MEDIA_VIEW) {
			boolean myMsg = chatMessage.getIsMe();
			setMediaAlignment(mediaHolder, myMsg);

			mediaHolder.txtInfo.setText(destiStr);

			if(chatMessage.getMessage() != null && chatMessage.getMessage().length() > 0) {
				// The message text is used as the image URL. Picasso shows the loading drawable
				// until the image arrives, then scales it to 100 by 100 pixels.
				Picasso.with(this.context).load(chatMessage.getMessage()).placeholder(R.drawable.loading).resize(100, 100).into(mediaHolder.mediaImage);
			} else {
				// Resetting the image on an empty URL stops a recycled row from showing another
				// message's picture.
				mediaHolder.mediaImage.setImageResource(R.drawable.loading);
			}

		} else {

			boolean myMsg = chatMessage.getIsMe();
			setDocAlignment(docHolder, myMsg);

			docHolder.txtInfo.setText(destiStr);
			// "pdf" gets its own icon; every other type gets the layout's document icon, also on a
			// recycled row.
			if(chatMessage.getMsgType().equals("pdf")) {
				docHolder.doctImgView.setImageResource(R.drawable.upload_pdf);
			} else {
				docHolder.doctImgView.setImageResource(R.drawable.doc_file);
			}
		}

		return convertView;
	}

	public void add(ChatMessage msg) {
		// Does not call notifyDataSetChanged, so the caller must refresh before the new row
		// appears.
		chatMessages.add(msg);
	}

	public void update(ArrayList<ChatMessage> chatMessages) {
		// Swaps in the new list reference and redraws every row.
		this.chatMessages = chatMessages;
		notifyDataSetChanged();
	}

	/**
	 * Received messages go left on the receive background and own messages go right on the send
	 * background. Each branch sets the same margin fields, so a recycled row keeps no margin from
	 * the other side. Margins are raw pixels, not dp.
	 */
	private void setAlignment(ViewHolder holder, boolean isMe) {
		if (!isMe){
			holder.contentWithBG.setBackgroundResource(R.mipmap.chat_recive);

			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
			layoutParams.gravity = Gravity.LEFT;
			holder.contentWithBG.setLayoutParams(layoutParams);

			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)holder.content.getLayoutParams();
			// Clears the opposite rule first. A recycled row may still carry it.
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			holder.content.setLayoutParams(rlp);

			layoutParams = (LinearLayout.LayoutParams) holder.txtMessage.getLayoutParams();
			layoutParams.gravity = Gravity.LEFT;
			layoutParams.topMargin = 18;
			layoutParams.leftMargin = 105;
			layoutParams.rightMargin = 10;
			holder.txtMessage.setLayoutParams(layoutParams);

			layoutParams = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
			layoutParams.gravity = Gravity.LEFT;
			layoutParams.leftMargin = 100;
			layoutParams.rightMargin = 0;
			holder.txtInfo.setLayoutParams(layoutParams);
		}
		else{
			holder.contentWithBG.setBackgroundResource(R.mipmap.chat_send);

			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
			layoutParams.gravity = Gravity.RIGHT;
			holder.contentWithBG.setLayoutParams(layoutParams);

			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)holder.content.getLayoutParams();
			rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.content.setLayoutParams(rlp);

			layoutParams = (LinearLayout.LayoutParams) holder.txtMessage.getLayoutParams();
			layoutParams.gravity = Gravity.RIGHT;
			layoutParams.topMargin = 18;
			layoutParams.rightMargin = 120;
			layoutParams.leftMargin = 0;
			holder.txtMessage.setLayoutParams(layoutParams);

			layoutParams = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
			layoutParams.gravity = Gravity.RIGHT;
			layoutParams.rightMargin = 110;
			layoutParams.leftMargin = 0;
			holder.txtInfo.setLayoutParams(layoutParams);

		}
	}

	/**
	 * Same side and background logic for image bubbles. The image margins are raw pixels: 80 on
	 * the left for received images, and 100 right with 20 left for the user's own.
	 */
	private void setMediaAlignment(MediaViewHolder holder, boolean isMe) {
		if (!isMe){
			holder.contentWithBG.setBackgroundResource(R.mipmap.chat_recive);

			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
			layoutParams.gravity = Gravity.LEFT;
			holder.contentWithBG.setLayoutParams(layoutParams);

			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)holder.content.getLayoutParams();
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			holder.content.setLayoutParams(rlp);

			layoutParams = (LinearLayout.LayoutParams) holder.mediaImage.getLayoutParams();
			layoutParams.leftMargin = 80;

			// Setting the edited params object back on the image is what applies the margin change
			// made through the LinearLayout cast above.
			ViewGroup.MarginLayoutParams lpimgFooter = (ViewGroup.MarginLayoutParams) holder.mediaImage.getLayoutParams();
			holder.mediaImage.setLayoutParams(lpimgFooter);

			layoutParams = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
			layoutParams.gravity = Gravity.LEFT;
			holder.txtInfo.setLayoutParams(layoutParams);
		}else{
			holder.contentWithBG.setBackgroundResource(R.mipmap.chat_send);

			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
			layoutParams.gravity = Gravity.RIGHT;
			holder.contentWithBG.setLayoutParams(layoutParams);

			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)holder.content.getLayoutParams();
			rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.content.setLayoutParams(rlp);

			layoutParams = (LinearLayout.LayoutParams) holder.mediaImage.getLayoutParams();
			layoutParams.rightMargin = 100;
			layoutParams.leftMargin = 20;

			ViewGroup.MarginLayoutParams lpimgFooter = (ViewGroup.MarginLayoutParams) holder.mediaImage.getLayoutParams();
			holder.mediaImage.setLayoutParams(lpimgFooter);

			layoutParams = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
			layoutParams.gravity = Gravity.RIGHT;
			holder.txtInfo.setLayoutParams(layoutParams);

		}
	}

	/**
	 * Document bubbles change only their side, background and info-label gravity; getView sets the
	 * file icon.
	 */
	private void setDocAlignment(DocViewHolder holder, boolean isMe) {
		if (!isMe){
			holder.contentWithBG.setBackgroundResource(R.mipmap.chat_recive);

			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
			layoutParams.gravity = Gravity.LEFT;
			holder.contentWithBG.setLayoutParams(layoutParams);

			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)holder.content.getLayoutParams();
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			holder.content.setLayoutParams(rlp);


			layoutParams = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
			layoutParams.gravity = Gravity.LEFT;

			holder.txtInfo.setLayoutParams(layoutParams);
		}
		else{
			holder.contentWithBG.setBackgroundResource(R.mipmap.chat_send);

			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
			layoutParams.gravity = Gravity.RIGHT;
			holder.contentWithBG.setLayoutParams(layoutParams);

			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)holder.content.getLayoutParams();
			rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.content.setLayoutParams(rlp);

			layoutParams = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
			layoutParams.gravity = Gravity.RIGHT;

			holder.txtInfo.setLayoutParams(layoutParams);
		}
	}

	/**
	 * The ids must exist in the text layout with these widget types, or the casts fail.
	 */
	private ViewHolder createViewHolder(View v) {
		ViewHolder holder = new ViewHolder();
		holder.txtMessage = (TextView) v.findViewById(R.id.txtMessage);
		holder.content = (LinearLayout) v.findViewById(R.id.content);
		holder.contentWithBG = (LinearLayout) v.findViewById(R.id.contentWithBackground);
		holder.txtInfo = (TextView) v.findViewById(R.id.txtInfo);
		return holder;
	}

	/**
	 * getView and setMediaAlignment read only mediaImage, txtInfo, content and contentWithBG from
	 * this holder.
	 */
	private MediaViewHolder createMediaViewHolder(View v) {
		MediaViewHolder holder = new MediaViewHolder();
		holder.mediaImage = (ImageView) v.findViewById(R.id.media_image);
		holder.txtInfo = (TextView) v.findViewById(R.id.txtInfo);
		holder.content = (LinearLayout) v.findViewById(R.id.content);
		holder.doctImgView = (ImageView) v.findViewById(R.id.doc_type_image);
		holder.contentWithBG = (LinearLayout) v.findViewById(R.id.contentWithBackground);
		return holder;
	}

	private DocViewHolder createDocViewHolder(View v) {
		DocViewHolder holder = new DocViewHolder();
		holder.txtInfo = (TextView) v.findViewById(R.id.txtInfo);
		holder.content = (LinearLayout) v.findViewById(R.id.content);
		holder.doctImgView = (ImageView) v.findViewById(R.id.doc_type_image);
		holder.contentWithBG = (LinearLayout) v.findViewById(R.id.contentWithBackground);
		return holder;
	}

	/**
	 * Treats timeStamp as seconds, so 60 becomes 60000 ms. The GMT offset added is zero, so the
	 * instant is unchanged, and the result is formatted in the device's default zone as weekday
	 * plus 12-hour time.
	 */
	private String getDate(long timeStamp){

		Calendar mCalendar = Calendar.getInstance();
		TimeZone mTimeZone = TimeZone.getTimeZone("GMT");

		mCalendar.setTimeInMillis(timeStamp * 1000);
		mCalendar.add(Calendar.MILLISECOND, mTimeZone.getOffset(mCalendar.getTimeInMillis()));

		SimpleDateFormat sdf = new SimpleDateFormat("EEEE hh:mm a");

		return sdf.format(mCalendar.getTime());
	}

	/**
	 * "doc" and "docx" match without a dot, but ".txt" and ".pdf" match only with one, so "pdf"
	 * alone returns false. Matching is case-sensitive, and fileType must not be null.
	 */
	public boolean isDocType(String fileType) {
		if(docArr.contains(fileType) || fileType.equals(".txt") || fileType.equals(".pdf")) {
			return true;
		}

		return false;
	}


	@SuppressWarnings("deprecation")
	private void setClipboard(Context context, String text) {
		// Before Honeycomb only the older text clipboard exists. Later versions store a ClipData
		// labelled "Copied Text".
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData
					.newPlainText("Copied Text", text);
			clipboard.setPrimaryClip(clip);
		}
	}

	/**
	 * Views of one text row, cached in the row's tag.
	 */
	private static class ViewHolder {
		public TextView txtMessage;
		public TextView txtInfo;
		public LinearLayout content;
		public LinearLayout contentWithBG;
	}

	private static class UnReadHolder {
		public TextView unreadMsgTV;
	}

	private static class MediaViewHolder {
		public ImageView mediaImage;
		public TextView txtInfo;
		public TextView fileNameTV;
		public TextView fileSizeTV;
		public LinearLayout content;
		public LinearLayout contentWithBG;
		public ImageView doctImgView;
	}

	/**
	 * Views of one document row, cached in the row's tag.
	 */
	private static class DocViewHolder {
		public ImageView doctImgView;
		public TextView txtInfo;
		public LinearLayout content;
		public LinearLayout contentWithBG;
	}
}
