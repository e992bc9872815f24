/*
 * Requests an in-app review flow from Play and, when the request succeeds, launches it over the
 * given activity. The review manager is created lazily on first use and reused for both steps; a
 * failed request shows nothing.
 */
package com.alnoro.wrenda.commonlibrary.update;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;

public class ReviewHelper {
    private static ReviewManager reviewManager;

    /**
     * Builds the manager from AppConfig's application on the first call and returns the same
     * instance afterwards.
     */
    private static ReviewManager getReviewManager() {
        if(reviewManager == null)
            reviewManager = ReviewManagerFactory.create(AppConfig.getApplication());
        return reviewManager;
    }

    public static void checkoutAppReview(final Activity activity) {
        ReviewManager reviewManager = getReviewManager();
        Task<ReviewInfo> reviewInfoTask = reviewManager.requestReviewFlow();
        reviewInfoTask.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(final Task<ReviewInfo> task) {
                if(task.isSuccessful()) {
                    launchReview(task.getResult(), activity);
                }
            }
        });
    }

    private static void launchReview(ReviewInfo mReviewInfo, Activity activity) {
        // Launching needs the ReviewInfo from the completed request, so this runs only inside that
        // callback.
        Task<Void> reviewTask = getReviewManager().launchReviewFlow(activity, mReviewInfo);
        reviewTask.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // The outcome is not used; success and failure lead to the same state.
                if(task.isSuccessful()) {

                }
            }
        });
    }
}
