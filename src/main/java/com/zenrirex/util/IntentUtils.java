package com.zenrirex.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Hands a link, a share, a message or a call to the other apps on the device.
 */
public class IntentUtils {

    /**
     * Starts the activity, or shows the message when no app can take the intent.
     */
    public static boolean startActivitySafe(Context context, Intent intent, String failMessage) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.error("IntentUtils", e);
            if (failMessage != null) {
                Toast.makeText(context, failMessage, Toast.LENGTH_LONG).show();
            }
            return false;
        }
    }

    public static boolean openUrl(Context context, String url) {
        if (url == null) {
            return false;
        }
        return startActivitySafe(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "No application found to open " + url);
    }

    public static boolean share(Context context, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return startActivitySafe(context, Intent.createChooser(intent, "Share"), "No application found to share with");
    }

    /**
     * Directions to the coordinates in a maps app, with the label when given; mode is a maps
     * travel mode ("d", "w", "b", "r") or null for the app's own choice.
     */
    public static boolean openDirections(Context context, String latitude, String longitude, String label, String mode) {
        String destination = latitude + "," + longitude;
        if (label != null) {
            destination += "(" + label + ")";
        }
        String uri = "google.navigation:q=" + Uri.encode(destination);
        if (mode != null) {
            uri += "&mode=" + mode;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        return startActivitySafe(context, intent, "No application found for directions");
    }

    public static boolean sendEmail(Context context, String[] recipients, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return startActivitySafe(context, intent, "No email application found");
    }

    public static boolean callPhone(Context context, String phone) {
        return startActivitySafe(context, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)), "No phone application found");
    }
}
