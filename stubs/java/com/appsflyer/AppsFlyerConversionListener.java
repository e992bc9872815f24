// Stand-in for the AppsFlyer SDK's conversion listener (see AppsFlyerLib): the answers the app
// receives about the install's attribution.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {

    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String error);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String error);
}
