// Stand-in for the "rate me" prompt task of a rating library (not served on any registry); only the
// members the app calls. run() counts the times it was asked; from the third time on it shows the
// rating question (RateUsDialog) until the user rates or declines, "later" asks again next time;
// while its question is up over the same screen, another ask shows nothing.
package com.rateme.dialog;

import android.app.Activity;
import android.content.SharedPreferences;

import com.rating.dialog.RateUsDialog;

public class RateMeTask implements Runnable {

    private static final String PREFS = "rateme_task";
    private static final int RUNS_BEFORE_PROMPT = 3;

    private final Activity activity;
    private final boolean askFeedbackFirst;
    private static RateMeTask asking;
    private RateUsDialog dialog;

    public RateMeTask(Activity activity, boolean askFeedbackFirst) {
        this.activity = activity;
        this.askFeedbackFirst = askFeedbackFirst;
    }

    @Override
    public void run() {
        if (activity == null || activity.isFinishing())
            return;
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        if (prefs.getBoolean("answered", false))
            return;
        if (asking != null && asking.activity == activity && asking.dialog.isShowing())
            return;
        int runs = prefs.getInt("runs", 0) + 1;
        prefs.edit().putInt("runs", runs).apply();
        if (runs < RUNS_BEFORE_PROMPT)
            return;
        asking = this;
        dialog = new RateUsDialog(activity, askFeedbackFirst);
        dialog.setDialogTitle("Rate this app");
        dialog.setDialogMessage("If you enjoy the app, would you rate it?");
        dialog.setPositiveBtn("Rate");
        dialog.setNegativeBtn("No, thanks");
        dialog.setNeutralBtn("Later");
        dialog.setAdditionalListener(new RateUsDialog.AdditionalListener() {
            @Override
            public void handleFeedBackPositive() {
                answered(prefs);
            }

            @Override
            public void handleFeedBackNegative() {
                answered(prefs);
            }

            @Override
            public void handleNeutral() {
            }

            @Override
            public void handlePositive() {
                answered(prefs);
            }

            @Override
            public void handleNegative() {
                answered(prefs);
            }
        });
        dialog.showInitFeedbackDialog();
    }

    private static void answered(SharedPreferences prefs) {
        prefs.edit().putBoolean("answered", true).apply();
    }
}
