/*
 * Static helpers: today's date as text, and a notification send that goes through WebServiceAT
 * with no listener.
 */
package com.dorrolix.driver.Utilities;

import android.content.Context;

import com.dorrolix.driver.Utilities.WebServices.WebServiceAT;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class CommonFunction {

    /**
     * Today in the device's time zone as yyyy-MM-dd, the form of the backend's load_date.
     */
    public static String getDateCurrentTimeZone() {
        // Builds a new formatter on each call, using the device's default time zone and locale;
        // the result has a four-digit year and a two-digit month and day.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * Sends the message to the receivers, a bracketed id list such as "[17]", through the
     * send_notification service; nobody waits for the reply.
     */
    public static void sendNotification(Context context, String receiverIds, String senderId, String type, String message) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("receiver_id", receiverIds);
            jsonObject.accumulate("sender_id", senderId);
            jsonObject.accumulate("type", type);
            jsonObject.accumulate("message", message);
            // The first parameter, which carries the reply's listener elsewhere, is null here; a
            // JSON error while building the body is only printed.
            new WebServiceAT().execute(new Object[]{null, "send_notification", jsonObject.toString()});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
