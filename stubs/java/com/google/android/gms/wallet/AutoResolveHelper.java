// Stand-in for Google Pay's AutoResolveHelper (play-services-wallet is not served on Maven
// Central): when a payment task ends, the activity gets the result through onActivityResult,
// RESULT_OK with the payment data or RESULT_CANCELED (unpaid).
package com.google.android.gms.wallet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class AutoResolveHelper {

    private static final String EXTRA_STATUS_CODE = "com.google.android.gms.wallet.EXTRA_STATUS_CODE";

    private AutoResolveHelper() {
    }

    public static <T> void resolveTask(Task<T> task, final Activity activity, final int requestCode) {
        task.addOnCompleteListener(done -> {
            Intent data = new Intent();
            int resultCode = Activity.RESULT_CANCELED;
            if (done.isSuccessful() && done.getResult() instanceof PaymentData) {
                data.putExtra(PaymentData.EXTRA_PAYMENT_DATA, ((PaymentData) done.getResult()).toJson());
                resultCode = Activity.RESULT_OK;
            } else if (done.getException() instanceof ApiException) {
                data.putExtra(EXTRA_STATUS_CODE, ((ApiException) done.getException()).getStatusCode());
            }
            try {
                activity.createPendingResult(requestCode, data, PendingIntent.FLAG_ONE_SHOT).send(activity, resultCode, data);
            } catch (PendingIntent.CanceledException e) {
                // the activity is gone; nobody waits for the result
            }
        });
    }

    /** The status a failed payment request ended with, or null. */
    public static Status getStatusFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_STATUS_CODE)) {
            return null;
        }
        return new Status(data.getIntExtra(EXTRA_STATUS_CODE, Status.RESULT_CANCELED.getStatusCode()));
    }
}
