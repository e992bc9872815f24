// Stand-in for the feedback-first variant of the "rate this app" dialog library (not served on any
// registry); it behaves as RateUsDialog and has its own listener type, as the app names it.
package com.rating.dialog;

import android.app.Activity;

public class RateFeedbackDialog extends RateUsDialog {

    public interface AdditionalListener extends RateUsDialog.AdditionalListener {
    }

    public RateFeedbackDialog(Activity activity, boolean askFeedbackFirst) {
        super(activity, askFeedbackFirst);
    }
}
