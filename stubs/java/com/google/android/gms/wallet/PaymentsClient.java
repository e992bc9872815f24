// Stand-in for Google Pay's PaymentsClient (play-services-wallet is not served on Maven Central).
// No Google Pay account can be reached here, so it answers unpaid: not ready to pay, and a payment
// request ends canceled. Only a test's own call (setPaymentDataForTest) can make it pay.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {

    private static PaymentData paymentDataForTest;

    PaymentsClient() {
    }

    /** For tests only: the payment data the next payment requests end with; null = unpaid. */
    public static void setPaymentDataForTest(PaymentData data) {
        paymentDataForTest = data;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(paymentDataForTest != null);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        if (paymentDataForTest == null) {
            return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
        }
        return Tasks.forResult(paymentDataForTest);
    }
}
