/*
 * Static helpers shared by all screens. The progress dialog lives in one static field, so every
 * show and hide in the app acts on the same dialog. Popups go to the tab host's window when the
 * caller sits inside a tab.
 */
package com.dorrolix.driver.Utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * The backend's address, the one progress dialog and the toasts and popups every screen uses.
 */
public class Constants {

    private static android.app.Dialog progressDialog;

    /**
     * The backend's base address; the JVM property webservices.url points the app at another one.
     */
    public static String webServicesUrl() {
        // The property is read on every call, so setting it before a request takes effect without
        // a restart.
        return System.getProperty("webservices.url", "https://www.fleet-portal.example/users/webservices/");
    }

    /**
     * A screen inside a tab has no window of its own, so its dialogs go on the tab host's.
     */
    private static Context windowContext(Context context) {
        if (context instanceof Activity && ((Activity) context).getParent() != null) {
            return ((Activity) context).getParent();
        }
        return context;
    }

    public static void showTransparentProgressDialog(Activity activity) {
        // A second show while one is up is ignored, so nested loads keep a single dialog, and the
        // first hide closes it.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        progressDialog = new android.app.Dialog(windowContext(activity));
        progressDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog is not cancelable, so the back key cannot close it; only
        // hideTransparentProgressDialog does.
        progressDialog.setContentView(new ProgressBar(activity));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void hideTransparentProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The field is cleared even when nothing was showing, so the next show always builds a
        // fresh dialog.
        progressDialog = null;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToastPopup(Context context, String message) {
        new AlertDialog.Builder(windowContext(context))
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
