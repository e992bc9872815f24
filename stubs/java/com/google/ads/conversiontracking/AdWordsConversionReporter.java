// Stand-in for the AdWords conversion tracking SDK (a downloadable jar, never served on a
// registry); no ad network is reached from here, the conversion is only logged.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {

    private AdWordsConversionReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label, String value, boolean isRepeatable) {
        Log.i("AdWordsConversion", conversionId + "/" + label + " value " + value + (isRepeatable ? " (repeatable)" : ""));
    }
}
