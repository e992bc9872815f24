/*
 * Fetches the app user's Facebook custom-audience third-party id through a Graph request on a new
 * thread, unless a non-empty id is already stored in preferences under FB_AppUserID. A fetched id
 * goes to onAppUserIdReceived only when it is present and differs from the stored one. That
 * handler logs an event. The singleton is created lazily on first call.
 */
package com.zalrolix.fplib.c;

import android.os.Bundle;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.tools.AppPreferences;

import org.json.JSONObject;

public class FacebookUserIdManager {
    private static FacebookUserIdManager instance;

    private FacebookUserIdManager() {
        super();
    }

	public static FacebookUserIdManager shareInstance(){
        if (instance == null)
            instance = new FacebookUserIdManager();
		return instance;
	}

	public void checkFacebookAppUserID(){

		try {


			requestAppUserId();

		}
		catch (Exception e){
			e.printStackTrace();
		}


	}


	private void requestAppUserId(){
		// With a stored id, the handler runs on the caller's thread and no request is made.
		if (hasGotAppUserID()){
			onAppUserIdReceived(getAppUserID());
			return;
		}
	    new Thread(new Runnable() {
	    	@Override
			public void run() {
	    	  // a potentially  time consuming task
				try {

					// executeAndWait blocks until the request finishes, so the request is built
					// and run on this new thread rather than the caller's.
					GraphRequest request = GraphRequest.newCustomAudienceThirdPartyIdRequest(null, LibManager.getInstance().getContext().getApplicationContext(),new GraphRequest.Callback() {
						@Override
						public void onCompleted(GraphResponse response) {
							String appUserId = null;
							if (response != null) {
								try {
									JSONObject jsonObject = response.getJSONObject();
									// Any exception while reading the body is swallowed, and a
									// missing field leaves the id null.
									if (jsonObject.has("custom_audience_third_party_id")) {
										appUserId = jsonObject.optString("custom_audience_third_party_id");
									}
								} catch (Exception ex) {
								}
							}

							if (appUserId != null
									//Check if Got AppUserID and Equals
									&& (!hasGotAppUserID() || !getAppUserID().equals(appUserId))) {
								onAppUserIdReceived(appUserId);
							}

							Logger.i("MyApp", "FacebookAppUserID: " + appUserId);
						}});

					Bundle parameters = new Bundle();
					parameters.putString("fields", "custom_audience_third_party_id");
					request.setParameters(parameters);
					request.executeAndWait();

				} catch (Exception e) {
					e.printStackTrace();
				}
	    	}
	    }).start();
	}

    private void onAppUserIdReceived(String retrieved) {
        Logger.s("Action","FB User ID");
    }

	/**
	 * An empty string stored under the key counts as no id.
	 */
	public boolean hasGotAppUserID(){
		boolean hasGot = false;
		if (AppPreferences.instance().contains("FB_AppUserID")){
			String appUserId = AppPreferences.instance().getString("FB_AppUserID", null);
			if (appUserId != null && !appUserId.isEmpty())
			{
				hasGot = true;
			}
		}
		return hasGot;
	}

	public String getAppUserID(){
		return AppPreferences.instance().getString("FB_AppUserID", null);
	}
}
