// Stand-in for a "rate this app" dialog library (not served on any registry); only the members the
// app calls, and isShowing for the rate-me task. With the feedback step it first asks whether the
// user enjoys the app: yes leads to the rating question (the app's title, message and buttons;
// "rate" opens the store page), no asks for feedback instead. Each answer is reported to the
// AdditionalListener.
package com.rating.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class RateUsDialog {

    public interface AdditionalListener {
        void handleFeedBackPositive();

        void handleFeedBackNegative();

        void handleNeutral();

        void handlePositive();

        void handleNegative();
    }

    private final Activity activity;
    private final boolean askFeedbackFirst;
    private AdditionalListener listener;
    private String title;
    private String message;
    private String positive;
    private String negative;
    private String neutral;
    private AlertDialog shown;

    public RateUsDialog(Activity activity, boolean askFeedbackFirst) {
        this.activity = activity;
        this.askFeedbackFirst = askFeedbackFirst;
    }

    public void setAdditionalListener(AdditionalListener listener) {
        this.listener = listener;
    }

    public void setDialogTitle(String title) {
        this.title = title;
    }

    public void setDialogMessage(String message) {
        this.message = message;
    }

    public void setPositiveBtn(String text) {
        positive = text;
    }

    public void setNegativeBtn(String text) {
        negative = text;
    }

    public void setNeutralBtn(String text) {
        neutral = text;
    }

    public void showInitFeedbackDialog() {
        if (!askFeedbackFirst) {
            showRateDialog();
            return;
        }
        shown = new AlertDialog.Builder(activity)
                .setMessage("Enjoying the app?")
                .setPositiveButton("Yes", (d, w) -> showRateDialog())
                .setNegativeButton("Not really", (d, w) -> showFeedbackDialog())
                .show();
    }

    private void showFeedbackDialog() {
        shown = new AlertDialog.Builder(activity)
                .setMessage("Would you tell us what to improve?")
                .setPositiveButton("OK", (d, w) -> {
                    if (listener != null) {
                        listener.handleFeedBackPositive();
                    }
                })
                .setNegativeButton("No, thanks", (d, w) -> {
                    if (listener != null) {
                        listener.handleFeedBackNegative();
                    }
                })
                .show();
    }

    private void showRateDialog() {
        shown = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, (d, w) -> {
                    openStorePage();
                    if (listener != null) {
                        listener.handlePositive();
                    }
                })
                .setNegativeButton(negative, (d, w) -> {
                    if (listener != null) {
                        listener.handleNegative();
                    }
                })
                .setNeutralButton(neutral, (d, w) -> {
                    if (listener != null) {
                        listener.handleNeutral();
                    }
                })
                .show();
    }

    /** Whether its last question is still up. */
    public boolean isShowing() {
        return shown != null && shown.isShowing();
    }

    private void openStorePage() {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            // no store on this device
        }
    }
}
