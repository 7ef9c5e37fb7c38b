/*
 * Offers six fixed donation amounts and an other-amount option, each of which opens a donation URL
 * built from activity.cachedData.donateUrl. onViewLoaded finds the views, labels each amount
 * button with the currency symbol and stores its bare amount as the view tag. It then renders the
 * optional HTML message with tappable links. DonateClickListener takes the tag, or the amount
 * typed in a dialog, substitutes it for AMTTOPAY in the URL, and opens the result only when
 * activity.ensureInternet() returns true.
 */
package com.lorlazo.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrirex.app.managed.ManagedFragment;
import com.zenrirex.util.IntentUtils;
import com.lorlazo.app5968.R;

public class DonateFragment extends BaseFragment {

    private TextView sponsorView;
    private LinearLayout button18;
    private LinearLayout button36;
    private LinearLayout button50;
    private LinearLayout button100;
    private LinearLayout button180;
    private LinearLayout button360;
    private LinearLayout otherAmountButton;

    private void initViews() {
        sponsorView = (TextView) findView(R.id.tvSponsor);
        button18 = (LinearLayout) findView(R.id.layout18);
        button36 = (LinearLayout) findView(R.id.layout36);
        button50 = (LinearLayout) findView(R.id.layout50);
        button100 = (LinearLayout) findView(R.id.layout100);
        button180 = (LinearLayout) findView(R.id.layout180);
        button360 = (LinearLayout) findView(R.id.layout360);
        otherAmountButton = (LinearLayout) findView(R.id.layoutOtherAmount);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.donate);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_donate, container, false);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onViewLoaded(Bundle savedInstanceState, ManagedFragment.LoadState loadState) {
        super.onViewLoaded(savedInstanceState, loadState);

        // Unlike the contact screen, views, listeners and labels are set up on every load,
        // restored or not.
        initViews();

        DonateClickListener dcl = new DonateClickListener();
        button18.setOnClickListener(dcl);
        button36.setOnClickListener(dcl);
        button50.setOnClickListener(dcl);
        button100.setOnClickListener(dcl);
        button180.setOnClickListener(dcl);
        button360.setOnClickListener(dcl);
        otherAmountButton.setOnClickListener(dcl);

        // The order of amts matches the buttons below: index 0 labels button18, index 5 labels
        // button360. Each label is the currency symbol followed by the amount, so a symbol of $
        // with 18 gives "$18", while the tag keeps the bare "18" for the URL. getChildAt(0)
        // assumes each button's first child is its TextView.
        String[] amts = new String[]{"18", "36", "50", "100", "180", "360"};

        ((TextView) button18.getChildAt(0)).setText(activity.cachedData.info.currencySymbol + amts[0]);
        button18.setTag(amts[0]);

        ((TextView) button36.getChildAt(0)).setText(activity.cachedData.info.currencySymbol + amts[1]);
        button36.setTag(amts[1]);

        ((TextView) button50.getChildAt(0)).setText(activity.cachedData.info.currencySymbol + amts[2]);
        button50.setTag(amts[2]);

        ((TextView) button100.getChildAt(0)).setText(activity.cachedData.info.currencySymbol + amts[3]);
        button100.setTag(amts[3]);

        ((TextView) button180.getChildAt(0)).setText(activity.cachedData.info.currencySymbol + amts[4]);
        button180.setTag(amts[4]);

        ((TextView) button360.getChildAt(0)).setText(activity.cachedData.info.currencySymbol + amts[5]);
        button360.setTag(amts[5]);

        // When the message is empty this whole block is skipped, and the sponsor view keeps
        // whatever its layout defines.
        if (!TextUtils.isEmpty(activity.cachedData.info.donateMessageHtml)) {
            String html = String.format("<div style=\"font-family:Helvetica;color:white\">%s</div>", activity.cachedData.info.donateMessageHtml);
            Spanned message = Html.fromHtml(html);
            // BufferType.SPANNABLE makes getText() return a Spannable, which the cast in the loop
            // below depends on.
            sponsorView.setText(message, TextView.BufferType.SPANNABLE);
            Linkify.addLinks(sponsorView, Linkify.ALL);
            // Linkify drops the links the HTML made, so they are put back
            for (URLSpan link : message.getSpans(0, message.length(), URLSpan.class)) {
                ((Spannable) sponsorView.getText()).setSpan(link, message.getSpanStart(link), message.getSpanEnd(link), 0);
            }
            // LinkMovementMethod makes the link spans respond to taps.
            sponsorView.setMovementMethod(LinkMovementMethod.getInstance());
        }

    }

    @NonNull
    @Override
    public String getScreenName() {
        return "FragmentDonate";
    }

    private class DonateClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // layoutOtherAmount opens the dialog; every other registered view is one of the six
            // fixed-amount buttons, whose tag is always set.
            if (v.getId() == R.id.layoutOtherAmount) {
                showOtherAmountDialog();
            } else {
                // the button's tag holds its amount
                String url = activity.cachedData.donateUrl.replace("AMTTOPAY", (String) v.getTag());
                // When ensureInternet returns false, nothing is opened here.
                if (activity.ensureInternet()) {
                    IntentUtils.openUrl(activity, url);
                }
            }
        }

        /**
         * Builds a dialog with a single amount field. OK substitutes the typed text for AMTTOPAY
         * exactly as entered and opens the result under the same internet check. Cancel just
         * closes the dialog.
         */
        private void showOtherAmountDialog() {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(R.string.other_amount);
            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogView = inflater.inflate(R.layout.dialog_other_amount, null, false);
            dialog.setView(dialogView);
            final EditText amountInput = (EditText) dialogView.findViewById(R.id.etAmt);
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String amountToPay = amountInput.getText().toString();
                    String otherAmountUrl = activity.cachedData.donateUrl.replace("AMTTOPAY", amountToPay);
                    if (activity.ensureInternet()) {
                        IntentUtils.openUrl(activity, otherAmountUrl);
                    }
                }
            });
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.create().show();

            // The keyboard request is posted so it runs after the dialog has been shown and the
            // field is attached. requestFocus comes before showSoftInput so the keyboard targets
            // this field.
            amountInput.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        amountInput.requestFocus();
                        imm.showSoftInput(amountInput, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });
        }
    }
}
