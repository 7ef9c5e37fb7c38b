/*
 * Builds and shows an alert with a title, a message and one button that only closes it, then
 * returns the shown dialog so the caller can dismiss it later.
 */
package com.zenrirex.util;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtils {

    public static AlertDialog showAlert(Context context, String title, String message, String button) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, null)
                .create();
        dialog.show();
        return dialog;
    }
}
