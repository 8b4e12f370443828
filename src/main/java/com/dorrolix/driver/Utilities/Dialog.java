/*
 * Shares its simple name with android.app.Dialog, which is why Constants, in this package, writes
 * the platform class's full name.
 */
package com.dorrolix.driver.Utilities;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A titled alert with an OK button.
 */
public class Dialog {

    public static void showAlertDialog(Context context, String title, String message, boolean cancelable) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton("OK", null)
                .show();
    }
}
