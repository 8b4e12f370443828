/*
 * Shows one delivery job from the values passed in the launching intent and lets the driver
 * confirm delivery with up to three photos and a note. setInitialElements fills the screen and
 * wires every button. Photos come back through onActivityResult into the first free of three
 * slots, and they are tracked both by per-slot flags and by bitMapArr, which the confirm and
 * delete buttons rely on. Confirming runs makeBidDelivered, which encodes the slot bitmaps to
 * Base64, posts them with status "4" to the change_bid_status service, and handles the reply in
 * webserviceResponse. On a reply with response_status "1" it sends two notifications and returns
 * to HomeTabActivity.
 */
package com.dorrolix.driver.Classes;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrolix.driver.Adapter.CustomAdapter;
import com.dorrolix.driver.R;
import com.dorrolix.driver.Utilities.CommonFunction;
import com.dorrolix.driver.Utilities.Constants;
import com.dorrolix.driver.Utilities.Dialog;
import com.dorrolix.driver.Utilities.Global;
import com.dorrolix.driver.Utilities.WebServices.WebServiceAT;
import com.dorrolix.driver.Utilities.WebServices.WebserviceInterface;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Passes itself as the first parameter of the WebServiceAT task in makeBidDelivered, and
 * implements webserviceResponse from WebserviceInterface to parse a JSON reply string.
 */
public class DetailDeliveredActivity extends Activity implements WebserviceInterface
{
    /**
     * Cleared the first time a success reply is handled, so the two delivery notifications go out
     * at most once for this activity instance.
     */
    boolean isNotification = true;
    /**
     * True when the matching slot holds a picked photo. onActivityResult fills the first slot
     * whose flag is false, the delete button recomputes all three, and all three being true blocks
     * new picks.
     */
    private boolean selectedImg1 = false,selectedImg2 = false,
            selectedImg3 = false;
    /**
     * Set on any RESULT_OK pick and checked by imageConvertIntoString before it encodes anything.
     */
    boolean imagesSelected = false;
    ImageView img1,img2,img3;
    int itemIndex;
    Bitmap imgBitmap;
    /**
     * Long-press marks for deletion. The Selected and Checked flags are always changed together by
     * the long-press listeners, and the delete button acts on the Checked ones.
     */
    boolean img1Selected = false,img2Selected = false,
            img3Selected = false;
    boolean img1Checked = false,img2Checked = false,
            img3Checked = false;
    ImageView rightTickImg1,rightTickImg2,rightTickImg3;
    /**
     * Set in selectImage just before the camera starts, and passed as EXTRA_OUTPUT so the camera
     * writes the photo there. onActivityResult reads it back for request code 1.
     */
    Uri imageUri;
    /**
     * Full-size decoded bitmaps, one per slot, which are the ones compressed for upload. The slot
     * views only ever show scaled copies.
     */
    private Bitmap img1Bitmap,img2Bitmap,img3Bitmap;
    EditText itemDescription;
    boolean descVisible = false;
    /**
     * Read from itemDescription only when confirm is tapped, so the note text at that moment is
     * what gets sent.
     */
    String deliveryNote;
    /**
     * Holds the picked photos in slot order and is the single source the delete button refills
     * slots from. Confirm refuses to send while it is empty.
     */
    ArrayList<Bitmap>bitMapArr = new ArrayList<>();
    /**
     * Delivered-photo links taken from the intent, in image1, image2, image3 order, with null,
     * "null" and empty values left out. It backs the full-screen slider.
     */
    ArrayList<String> urls = new ArrayList<>();
    ImageView deliveryImage1,deliveryImage2,deliveryImage3;
    ViewPager viewPager;
    CustomAdapter adapter;
    /**
     * Base64 JPEG text for each slot, sent as delivery_image1 to delivery_image3. Each stays null
     * until imageConvertIntoString encodes a filled slot.
     */
    String stringImage1,stringImage2,stringImage3;
    /**
     * The transporterId field is only filled by makeBidDelivered from the UserInfo preferences.
     * setInitialElements reads a local of the same name from the intent for the chat screen.
     */
    String consumerId, transporterId, bidId, userId;

    RelativeLayout deliveryImageLay,sliderLayout;
    //=====Application permissions
    private static final String[] INITIAL_PERMS={android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * INITIAL_REQUEST tags the storage-permission request made in onCreate.
     */
    private static final int INITIAL_REQUEST=1337, CAMERA_REQUEST=1338, CONTACTS_REQUEST=1339,
            WRITE_REQUEST=1340;


    /**
     * Uses checkSelfPermission, which exists only from API 23. onCreate tests SDK_INT first, and
     * the short-circuiting && keeps this call off older devices.
     */
    private boolean canAccessWritePermission(){
        return(hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }
    private boolean hasPermission(String perm){
        return(PackageManager.PERMISSION_GRANTED==checkSelfPermission(perm));
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font settings apply to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_delivered_activity);

        // Asks for write access to external storage, where the camera output file is placed. The
        // request does not block, so setInitialElements runs whether or not access is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canAccessWritePermission()){
            requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
        }
        setInitialElements();
    }

    /**
     * Reads the job from intent extras, fills the views and attaches every listener. status and
     * postedDate must be present: status.equals and Long.valueOf would throw on null. postedDate
     * must also be a decimal count of seconds.
     */
    public void setInitialElements(){
        final Intent intent = getIntent();
        String itemTitle = intent.getStringExtra("itemTitle");
        String weight = intent.getStringExtra("weight");
        String loadType = intent.getStringExtra("loadType");
        String status = intent.getStringExtra("status");
        String pickupLocation = intent.getStringExtra("pickupLocation");
        String destinationLocation = intent.getStringExtra("destinationLocation");
        bidId = intent.getStringExtra("bidId");
        final String postedDate = intent.getStringExtra("postedDate");
        String moreDetail = intent.getStringExtra("moreDetail");
        String deliveryImg1 = intent.getStringExtra("deliveryImage1");
        String deliveryImg2 = intent.getStringExtra("deliveryImage2");
        String deliveryImg3 = intent.getStringExtra("deliveryImage3");
        consumerId = intent.getStringExtra("consumerId");
        final String transporterId = intent.getStringExtra("transporterId");
        final String companyName  =intent.getStringExtra("companyName");

        // Keeps only usable links while preserving their order. For example, if only image2 and
        // image3 are set, urls becomes [image2, image3], so image2 is page 0 of the slider.
        if(deliveryImg1!=null&&!deliveryImg1.equals("null")&&deliveryImg1.length()!= 0)
            urls.add(deliveryImg1);

        if(deliveryImg2!=null&&!deliveryImg2.equals("null")&&deliveryImg2.length()!= 0)
            urls.add(deliveryImg2);

        if(deliveryImg3!=null&&!deliveryImg3.equals("null")&&deliveryImg3.length()!= 0)
            urls.add(deliveryImg3);


        final RelativeLayout descLay = (RelativeLayout)findViewById(R.id.description_lay);
        RelativeLayout addDescLay = (RelativeLayout)findViewById(R.id.desc_lay);
        deliveryImageLay = (RelativeLayout)findViewById(R.id.deliverd_image_lay);
        sliderLayout = (RelativeLayout)findViewById(R.id.slider_layout);


        // The note panel starts hidden and is toggled by the plus button below.
        descLay.setVisibility(View.GONE);

        // With no usable delivered-photo link, the whole delivered-images section is hidden.
        if(urls.size() == 0)
            deliveryImageLay.setVisibility(View.GONE);

        final RelativeLayout imageLay = (RelativeLayout)findViewById(R.id.image_lay);
        TextView title = (TextView)findViewById(R.id.title_tv);
        TextView itemTitleTV = (TextView)findViewById(R.id.item_title);
        TextView weightTV = (TextView)findViewById(R.id.item_weight_tv);
        TextView loadTypeTV = (TextView)findViewById(R.id.load_type_tv);
        TextView postedDateTV = (TextView)findViewById(R.id.date_tv);
        final TextView statusTV = (TextView)findViewById(R.id.status_tv);
        TextView pickupLocTV = (TextView)findViewById(R.id.pickup_location_tv);
        TextView destinationLocTV = (TextView)findViewById(R.id.destination_location_tv);
        TextView moreDetailTV = (TextView)findViewById(R.id.more_detail_tv);
        itemDescription = (EditText)findViewById(R.id.desc_et);
        ImageButton chatBtn = (ImageButton)findViewById(R.id.chat_btn);
        deliveryImage1 = (ImageView)findViewById(R.id.image1);
        deliveryImage2 = (ImageView)findViewById(R.id.image2);
        deliveryImage3 = (ImageView)findViewById(R.id.image3);
         img1 = (ImageView)findViewById(R.id.img1);
        img2 = (ImageView)findViewById(R.id.img2);
        img3= (ImageView)findViewById(R.id.img3);
        rightTickImg1 = (ImageView)findViewById(R.id.selected_img1);
        rightTickImg2 = (ImageView)findViewById(R.id.selected_img2);
        rightTickImg3 = (ImageView)findViewById(R.id.selected_img3);

        rightTickImg1.setVisibility(View.GONE);
        rightTickImg2.setVisibility(View.GONE);
        rightTickImg3.setVisibility(View.GONE);

        Button confirmDeliveryBtn = (Button)findViewById(R.id.confirm_delivery);
        Button deleteBtn = (Button)findViewById(R.id.delete_btn);
        Button backBtn = (Button)findViewById(R.id.nav_btn);
        final ImageButton addBtn = (ImageButton)findViewById(R.id.plus_btn);

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // descVisible mirrors the panel state, and the button icon swaps between cross
                // (panel open) and plus (panel closed).
                if(!descVisible)
                {
                    descLay.setVisibility(View.VISIBLE);
                    descVisible = true;
                    addBtn.setBackgroundResource(R.mipmap.cross_img);
                }
                else if(descVisible)
                {
                    descLay.setVisibility(View.GONE);
                    descVisible = false;
                    addBtn.setBackgroundResource(R.mipmap.plus_btn);
                }
            }
        });

        //======Delivered Image ======//
        if(deliveryImg1!=null&&deliveryImg1.length()!= 0 ) {
            // fit() scales the image to the view's measured size, so the load waits until layout.
            // The placeholder shows until then.
            Picasso.with(this).load(deliveryImg1).fit().placeholder(R.drawable.no_img_available).into(deliveryImage1);
        }
        else{
            // A missing link shows the same no-image drawable that serves as the placeholder.
            deliveryImage1.setImageResource(R.drawable.no_img_available);
        }

        if(deliveryImg2!=null&&deliveryImg2.length()!= 0) {
            Picasso.with(this).load(deliveryImg2).fit().placeholder(R.drawable.no_img_available).into(deliveryImage2);
        }
        else{
            deliveryImage2.setImageResource(R.drawable.no_img_available);
        }

        if(deliveryImg3!=null&&deliveryImg3.length()!= 0) {
            Picasso.with(this).load(deliveryImg3).fit().placeholder(R.drawable.no_img_available).into(deliveryImage3);
        }
        else{
            deliveryImage3.setImageResource(R.drawable.no_img_available);
        }

        //======Set Status ======//
        if(status.equals("4")) {
            // The code treats status "4" as delivered: it shows the label "Delivered" and hides
            // the confirm button, photo slots and note section. Any other value shows "In Transit"
            // with those parts visible.
            confirmDeliveryBtn.setVisibility(View.GONE);
            imageLay.setVisibility(View.GONE);
            addDescLay.setVisibility(View.GONE);
            statusTV.setText("Delivered");
            statusTV.setBackgroundResource(R.drawable.dark_blue_btn);
        }
        else{
            confirmDeliveryBtn.setVisibility(View.VISIBLE);
            imageLay.setVisibility(View.VISIBLE);
            addDescLay.setVisibility(View.VISIBLE);
            statusTV.setText("In Transit");
            statusTV.setBackgroundResource(R.drawable.purpal_btn);
        }


        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        title.setText("DETAIL");
        itemTitleTV.setText(itemTitle);
        // The unit is appended with no space, so weight "12" displays as "12KG".
        weightTV.setText(weight+"KG");
        loadTypeTV.setText(loadType);
        pickupLocTV.setText(pickupLocation);
        destinationLocTV.setText(destinationLocation);
        moreDetailTV.setText(moreDetail);
        // postedDate is seconds since the epoch and is turned into text by getDate.
        postedDateTV.setText("Posted On: "+getDate(Long.valueOf(postedDate)));

        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat is opened with the intent's companyName as the title name and the
                // intent's transporterId as the receiver.
                Intent intent = new Intent(DetailDeliveredActivity.this, ChatActivity.class);
                intent.putExtra("name", companyName);
                intent.putExtra("receiverId", transporterId);
                startActivity(intent);
            }
        });

        confirmDeliveryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The note is captured before the photo check, so it is stored even when the check
                // fails.
                deliveryNote = itemDescription.getText().toString();
                // At least one photo is required, and bitMapArr size is the test. The slot flags
                // are not consulted here.
                if(bitMapArr.size()==0){
                    Constants.showToastPopup(DetailDeliveredActivity.this, "You have to select at least one photo");
                }else{
                    makeBidDelivered();
                }
            }
        });

        //======Delete Image ======//
        img1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // A long press only acts on a filled slot, toggling its tick. Returning false when
                // unmarking leaves the long press unconsumed, so Android also delivers the
                // ordinary click when the finger lifts.
                if(selectedImg1)
                {
                    if(img1Selected ==true)
                    {
                        rightTickImg1.setVisibility(View.GONE);
                        img1Selected =false;
                        img1Checked = false;
                        return false;
                    }

                    else
                    {
                        rightTickImg1.setVisibility(View.VISIBLE);
                        img1Selected =true;
                        img1Checked = true;
                    }
                }
                // Marking a slot, or long-pressing an empty one, consumes the event, so no click
                // follows.
                return true;
            }
        });

        img2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Same toggle as slot 1, for the second slot and its tick.
                if(selectedImg2)
                {
                    if(img2Selected ==true)
                    {
                        rightTickImg2.setVisibility(View.GONE);
                        img2Selected =false;
                        img2Checked = false;
                        return false;
                    }
                    else
                    {
                        rightTickImg2.setVisibility(View.VISIBLE);
                        img2Selected =true;
                        img2Checked = true;
                    }
                }
                return true;
            }
        });

        img3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Same toggle as slot 1, for the third slot and its tick.
                if(selectedImg3)
                {
                    if(img3Selected ==true)
                    {
                        rightTickImg3.setVisibility(View.GONE);
                        img3Selected =false;
                        img3Checked = false;
                        return false;
                    }
                    else
                    {
                        rightTickImg3.setVisibility(View.VISIBLE);
                        img3Selected =true;
                        img3Checked = true;
                    }
                }
                return true;
            }
        });

        // Removes every marked photo and then redraws all three slots from what is left, so the
        // remaining photos shift left. For example, with A, B and C picked and B marked, bitMapArr
        // becomes [A, C]: slot 1 shows A, slot 2 shows C, and slot 3 is freed.
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(img1Checked == true)
                {
                    // ArrayList.remove(Object) drops the first element equal to this bitmap. That
                    // removal is what actually deletes the photo, since the slots are rebuilt from
                    // the list afterwards.
                    bitMapArr.remove(img1Bitmap);
                    img1.setImageDrawable(getResources().getDrawable(R.mipmap.default_image));
                    img1Bitmap = null;

                    img1Selected =false;
                    img1Checked = false;

                    selectedImg1 =false;
                    rightTickImg1.setVisibility(View.GONE);
                }

                if(img2Checked == true)
                {
                    bitMapArr.remove(img2Bitmap);
                    img2.setImageDrawable(getResources().getDrawable(R.mipmap.default_image));
                    img2Bitmap = null;

                    img2Selected =false;
                    img2Checked = false;

                    selectedImg2 =false;
                    rightTickImg2.setVisibility(View.GONE);
                }

                if(img3Checked == true)
                {
                    bitMapArr.remove(img3Bitmap);
                    img3.setImageDrawable(getResources().getDrawable(R.mipmap.default_image));
                    img3Bitmap = null;

                    img3Selected =false;
                    img3Checked = false;

                    selectedImg3 =false;
                    rightTickImg3.setVisibility(View.GONE);
                }

                // Every slot is reset to the default image regardless of marks, because the loop
                // below redraws only as many slots as there are remaining photos.
                img1.setImageResource(R.mipmap.default_image);
                img2.setImageResource(R.mipmap.default_image);
                img3.setImageResource(R.mipmap.default_image);

                // The encoded photos go too; confirm encodes the refilled slots again.
                stringImage1 = stringImage2 = stringImage3 = null;
                // All slot flags are cleared so that the loop sets exactly one per remaining
                // photo, keeping the flags in step with bitMapArr.
                selectedImg1=false;
                img1Checked=false;

                selectedImg2=false;
                img2Checked=false;

                selectedImg3=false;
                img3Checked = false;

                // Re-fill the slots from the remaining bitmaps
                for(int i=0;i<bitMapArr.size();i++)
                {
                    // List index 0, 1 and 2 map to slots 1, 2 and 3. Redrawn thumbnails are 100 by
                    // 100, ignoring aspect ratio.
                    if(i==0)
                    {
                        selectedImg1=true;
                        img1Bitmap = bitMapArr.get(i);
                        Bitmap thumbnail = Bitmap.createScaledBitmap(img1Bitmap, 100, 100, false);
                        img1.setImageBitmap(thumbnail);
                    }

                    if(i==1)
                    {
                        selectedImg2=true;
                        img2Bitmap = bitMapArr.get(i);
                        Bitmap thumbnail = Bitmap.createScaledBitmap(img2Bitmap, 100, 100, false);
                        img2.setImageBitmap(thumbnail);
                    }

                    if(i==2)
                    {
                        selectedImg3=true;
                        img3Bitmap = bitMapArr.get(i);
                        Bitmap thumbnail = Bitmap.createScaledBitmap(img3Bitmap, 100, 100, false);
                        img3.setImageBitmap(thumbnail);
                    }

                    if(bitMapArr.size() == 0)
                        imagesSelected = false;
                }

            }
        });

        // All three slots open the same chooser. The photo lands in the first free slot chosen by
        // onActivityResult, not necessarily the slot that was tapped.
        img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With all three slots filled, an alert is shown instead of the chooser.
                if(selectedImg1 && selectedImg2 && selectedImg3)
                {
                    Dialog.showAlertDialog(DetailDeliveredActivity.this,"FTM","You can select only 3 photos",false);
                }else{
                    selectImage();
                }
            }
        });

        img2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedImg1 && selectedImg2 && selectedImg3)
                {
                    Dialog.showAlertDialog(DetailDeliveredActivity.this,"FTM","You can select only 3 photos",false);
                }else{
                    selectImage();
                }
            }
        });

        img3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedImg1 && selectedImg2 && selectedImg3)
                {
                    Dialog.showAlertDialog(DetailDeliveredActivity.this,"FTM","You can select only 3 photos",false);
                }else{
                    selectImage();
                }
            }
        });

    }

    /**
     * Opens the full-screen slider on the tapped delivered photo. Ids image1 to image3 map to 0 to
     * 2, and that number picks the matching intent extra. For example, tapping image3 when urls is
     * [image2, image3] looks up deliveryImage3 and finds it at index 1.
     */
    public void imageClicked(View view){

        if (view.getId()==R.id.image1)
        {
            itemIndex=0;
        }
        else if(view.getId() ==R.id.image2)
        {
            itemIndex=1;
        }
        else if(view.getId() ==R.id.image3)
        {
            itemIndex=2;
        }
        else
            itemIndex  = 3;
        // urls leaves out the missing images, so the tapped image's place in it is looked up.
        itemIndex = urls.indexOf(getIntent().getStringExtra("deliveryImage" + (itemIndex + 1)));

        // Other ids and images not in urls give -1, so the slider stays closed. The adapter is
        // rebuilt on every tap.
        if(urls.size()>0 && itemIndex >= 0) {
            sliderLayout.setVisibility(View.VISIBLE);
            if (urls.size() > 0) {
                viewPager = (ViewPager) findViewById(R.id.pager);
                adapter = new CustomAdapter(DetailDeliveredActivity.this, urls);
                viewPager.setAdapter(adapter);
                // The first call jumps straight to the page on the new adapter. The second call
                // requests a smooth scroll to that same page.
                viewPager.setCurrentItem(itemIndex);
                viewPager.setCurrentItem(itemIndex, true);
            }
        }
    }

    public void closeClicked(View view){
        // INVISIBLE hides the slider but keeps its layout space, unlike GONE.
        sliderLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Offers three choices: camera, which uses request code 1; gallery, which uses request code 2;
     * or dismissing the dialog. onActivityResult dispatches on those codes.
     */
    private void selectImage() {
        final CharSequence[] options = { "Take Photo", "Choose from Gallery","Cancel" };

        AlertDialog.Builder builder = new AlertDialog.Builder(DetailDeliveredActivity.this);
        builder.setTitle("Add Photo");

        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Take Photo"))
                {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The current time in milliseconds goes into the file name, so each capture
                    // writes a new file in the external storage root.
                    imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                            "fname_"+String.valueOf(System.currentTimeMillis())+".jpg"));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(intent, 1);
                }
                else if (options[item].equals("Choose from Gallery"))
                {
                    Intent intent = new   Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 2);
                }
                else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    // time is given in seconds
    private String getDate(long time) {
        // Multiplies by 1000 because Calendar expects milliseconds. The pattern uses hh for the
        // 12-hour clock and a for the AM/PM marker, and is formatted in the device's default time
        // zone and locale.
        Calendar cal = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("GMT");
        cal.setTimeInMillis(time * 1000L);
        cal.add(Calendar.MILLISECOND, tz.getOffset(cal.getTimeInMillis()));
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mm a");
        return sdf.format(cal.getTime());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Holds the undecorated decoded bitmap that is stored in the slot for upload. The
        // displayed copy is scaled separately.
        Bitmap submitThumbnail=null;
        try {
            // A cancelled picker leaves every slot untouched.
            if(resultCode==Activity.RESULT_OK) {

                if(requestCode==1)
                {
                    imagesSelected = true;
                    // The captured file is decoded twice: one copy is squashed to 200 by 200 for
                    // display, and the other is kept full size for upload.
                    Bitmap thumbnail = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    submitThumbnail = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);

                    thumbnail = Bitmap.createScaledBitmap(thumbnail, 200, 200, false);
                    imgBitmap=thumbnail;

                    // Slots are tried in order 1, 2, 3. If all three were already full, the photo
                    // is decoded but nothing is stored. The slot click handlers prevent reaching
                    // this point with three photos.
                    if(selectedImg1==false)
                    {
                        ImageView img1  = (ImageView)findViewById(R.id.img1);
                        img1.setImageBitmap(thumbnail);
                        img1Bitmap  = submitThumbnail;
                        selectedImg1=true;
                        bitMapArr.add(img1Bitmap);
                    }
                    else  if(selectedImg2==false)
                    {
                        ImageView img2  = (ImageView)findViewById(R.id.img2);
                        img2.setImageBitmap(thumbnail);
                        img2Bitmap  = submitThumbnail;
                        selectedImg2=true;
                        bitMapArr.add(img2Bitmap);
                    }
                    else  if(selectedImg3==false)
                    {
                        ImageView img3  = (ImageView)findViewById(R.id.img3);
                        img3.setImageBitmap(thumbnail);
                        img3Bitmap  = submitThumbnail;
                        selectedImg3=true;
                        bitMapArr.add(img3Bitmap);
                    }
                }

                else if (requestCode==2)
                {
                    imagesSelected = true;
                    // The gallery hands back a content URI in data. That URI is decoded once, and
                    // the full bitmap is kept for upload.
                    Uri selectedImage = data.getData();
                    String[] filePath = { MediaStore.Images.Media.DATA };
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);

                    Bitmap thumbnail = bitmap;
                    int height = thumbnail.getHeight();
                    int width = thumbnail.getWidth();
                    submitThumbnail = bitmap;

                    // The display copy is first forced to 800 by 800 and then to 100 by 100, so
                    // the aspect ratio is lost. For example, a 4000 by 3000 picture is squashed to
                    // a square.
                    thumbnail=Bitmap.createScaledBitmap(thumbnail, 800, 800, false);
                    imgBitmap=thumbnail;
                    thumbnail=Bitmap.createScaledBitmap(thumbnail,100,100,false);

                    if(selectedImg1==false) {
                        ImageView img1  = (ImageView)findViewById(R.id.img1);
                        img1.setImageBitmap(thumbnail);
                        img1Bitmap  = submitThumbnail;
                        selectedImg1=true;
                        bitMapArr.add(img1Bitmap);


                    }
                    else  if(selectedImg2==false)
                    {
                        ImageView img2  = (ImageView)findViewById(R.id.img2);
                        img2.setImageBitmap(thumbnail);
                        img2Bitmap  = submitThumbnail;
                        selectedImg2=true;
                        bitMapArr.add(img2Bitmap);
                    }
                    else  if(selectedImg3==false)
                    {
                        ImageView img3  = (ImageView)findViewById(R.id.img3);
                        img3.setImageBitmap(thumbnail);
                        img3Bitmap  = submitThumbnail;
                        selectedImg3=true;
                        bitMapArr.add(img3Bitmap);
                    }
                }

            }
        }
        catch (Exception e)
        {
            // Any decode failure is logged and told to the user. imagesSelected may already be true
            // even though no slot changed.
            e.printStackTrace();
            Constants.showToastPopup(DetailDeliveredActivity.this, "The photo could not be read");
        }
    }

    /**
     * Relies on each selectedImg flag being true only when the matching imgBitmap is set. Both
     * onActivityResult and the delete button set the flag and the bitmap together.
     */
    public void imageConvertIntoString(){
        if(imagesSelected){
            // Only filled slots are encoded: JPEG at quality 30, then Base64 with DEFAULT flags,
            // which insert line breaks in the output.
            if(selectedImg1) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                img1Bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
                byte[] byteArray = stream.toByteArray();
                stringImage1 = Base64.encodeToString(byteArray, Base64.DEFAULT);
            }

            if(selectedImg2) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                img2Bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
                byte[] byteArray = stream.toByteArray();
                stringImage2 = Base64.encodeToString(byteArray, Base64.DEFAULT);

            }

            if(selectedImg3) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                img3Bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
                byte[] byteArray = stream.toByteArray();
                stringImage3 = Base64.encodeToString(byteArray, Base64.DEFAULT);
            }
        }
    }

    public void makeBidDelivered(){
        try {
            // Encoding happens before the progress dialog appears. A large bitmap therefore delays
            // the dialog rather than running behind it.
            imageConvertIntoString();
            Global.showTransparentProgressDialog(this);

            SharedPreferences prefs = getSharedPreferences("UserInfo", MODE_PRIVATE);
            // Both ids come from the UserInfo preferences and default to null when absent. userId
            // becomes the notification sender in webserviceResponse.
            userId = prefs.getString("userId", null);
            // This overwrites the transporterId field, which is sent as user_id and later used as
            // the second notification receiver.
            transporterId  =  prefs.getString("transporterId", null);

            JSONObject jsonObject = new JSONObject();
            // On a fresh object, accumulate behaves like put. Putting a null value stores nothing,
            // so the key of an empty photo slot is left out of the body.
            jsonObject.accumulate("bid_id", bidId);
            jsonObject.accumulate("user_id", transporterId);
            jsonObject.accumulate("delivery_image1", stringImage1);
            jsonObject.accumulate("delivery_image2", stringImage2);
            jsonObject.accumulate("delivery_image3", stringImage3);
            jsonObject.accumulate("delivery_note",deliveryNote);
            jsonObject.accumulate("status", "4");

            // The task receives this activity, the service name change_bid_status, and the JSON
            // body as text.
            Object[] params = new Object[]{DetailDeliveredActivity.this, "change_bid_status", jsonObject.toString()};
            WebServiceAT task = new WebServiceAT();
            task.execute(params);

        } catch (Exception ex) {
        }
    }

    @Override
    public void webserviceResponse(String result) {
        // The progress dialog from makeBidDelivered is hidden first, so it closes for null replies
        // and unparsable replies as well.
        Global.hideTransparentProgressDialog();
        if (result != null) {
            try {
                JSONObject json = new JSONObject(result);
                // Expects a reply shaped like {"response": {"response_status": ..., "message":
                // ...}}. A missing key throws JSONException, which is only printed, so the user
                // sees no message in that case.
                JSONObject jsonObject = json.getJSONObject("response");

                String status  = jsonObject.getString("response_status");
                String message  = jsonObject.getString("message");


                if(status.equals("1"))
                {
                    // Receiver ids are sent wrapped in brackets. For example, consumerId "15"
                    // becomes "[15]".
                    String receiverIdCon = "[" + consumerId + "]";
                    String receiverIdTran = "[" + transporterId + "]";

                    if (isNotification) {
                        isNotification = false;
                        CommonFunction.sendNotification(this, receiverIdCon, userId, "2", "Load has been delivered");
                        // The consumer notification uses type "2" and the transporter notification
                        // uses type "3", both with the same text.
                        CommonFunction.sendNotification(this, receiverIdTran, userId, "3", "Load has been delivered");
                    }
                    // This activity finishes before HomeTabActivity starts. The toast uses the
                    // application context so it is not tied to this closing activity.
                    finish();
                    Intent intent = new Intent(this, HomeTabActivity.class);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    startActivity(intent);
                }
                else{
                    // On any status other than "1", the server's message is shown and the screen
                    // stays open for another attempt.
                    Constants.showToastPopup(this,message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        else{
            // A null result, with no reply text at all, shows a fixed message instead.
            Constants.showToastPopup(this,"No Data Found");
        }
    }
}
