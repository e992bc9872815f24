/*
 * Holds one push notification's fields and converts them to and from a JSON string. toJSONString
 * writes non-empty text fields under short keys and every boolean under its own key.
 * fromJsonString reads those same keys back, so both must keep matching spellings such as
 * "holidycard" and "ts". Messages are compared by message ID alone, ignoring case.
 */
package com.zalrolix.wrenda.gcm;

import android.text.TextUtils;

import com.zalrolix.wrenda.tools.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessage {

    public String message; // push message
    public String msgId; // message id
    public String taskId;
    public String customerId;
    /**
     * Defaults to true and is the only flag that fromJsonString sets even when its key is absent.
     */
    public boolean showDialog = true;
    public boolean launchedByNotification = false; // launched from notification
    public String type = "";
    public String orderId = "";
    public boolean holidayCard = false;
    public String notificationPromo = "";
    public String pushUri = ""; // push URL
    /**
     * Unlike the other text fields, this one starts as null; TextUtils.isEmpty treats null as
     * empty, so toJSONString skips it.
     */
    public String updateAddressUrl = null;
    public String richImageUrl = "";
    public String timestamp = "";
    public String source = "";
    public String mc = "";
    public String extra = "";
    public String expireTime = "";
    public String messageShowActivity = "";
    public boolean applied = false;
    public boolean fromLastPush = false;
    public boolean feedbackServerSucceed = false;
    
    public boolean isEqual(PushMessage p)
	{
    	// A null p or a null p.msgId throws inside the try and ends as false, and a null
    	// this.msgId gives false through equalsIgnoreCase(null).
    	try {
    		//check msgId only 
    		if(p.msgId.equalsIgnoreCase(this.msgId)){
    			return true;
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
    
    public boolean isEqual(String msgID)
 	{
     	// A null this.msgId throws and is caught, giving false, so two messages without IDs never
     	// match here.
     	try {
     		if(this.msgId.equalsIgnoreCase(msgID)){
     			return true;
     		}
 		} catch (Exception e) {
 			e.printStackTrace();
 		}
 		return false;
 	}
    
    public String toJSONString() {
    	JSONObject json = new JSONObject();
  
    	try {
    		if (!TextUtils.isEmpty(message))
				json.put("message", message);
    		if(!TextUtils.isEmpty(msgId))
    		json.put("msg_id", msgId);
    		// taskId is written whenever it is non-null, so an empty task ID still appears as
    		// "task_id": "".
    		if(taskId != null)
				json.put("task_id", taskId);
    		if(!TextUtils.isEmpty(customerId))
				json.put("customer_id", customerId);
    		if(!TextUtils.isEmpty(expireTime))
				json.put("expire_time", expireTime);
			if(!TextUtils.isEmpty(type))
				json.put("type", type);
			if(!TextUtils.isEmpty(orderId))
				json.put("order_id", orderId);
			if(!TextUtils.isEmpty(notificationPromo))
				json.put("notificationPromo", notificationPromo);
			if(!TextUtils.isEmpty(pushUri))
				json.put("push_uri", pushUri);  //push url
    		if(!TextUtils.isEmpty(updateAddressUrl))
    		json.put("update_address_url", updateAddressUrl);
    		if(!TextUtils.isEmpty(richImageUrl))
    		json.put("rich_image_url", richImageUrl);
			if(!TextUtils.isEmpty(timestamp))
				json.put("ts", timestamp);
			if(!TextUtils.isEmpty(mc))
				json.put("mc", mc);
			if(!TextUtils.isEmpty(source))
				json.put("src", source);
			if(!TextUtils.isEmpty(messageShowActivity))
				json.put("message_show_activity",messageShowActivity);
			
			// The booleans are written unconditionally, so a round trip restores each one.
			json.put("isLaunchedByNotification", launchedByNotification);
			json.put("holidycard", holidayCard);
			
			json.put("bApplied", applied); //is it already applied?
			json.put("dlg", showDialog);
			json.put("bFromLastPush", fromLastPush);
			json.put("bFeedbackServerSucceed", feedbackServerSucceed);
  		
			}
		catch (Exception e) {
			e.printStackTrace();
		}
    	return json.toString();
    }
    
    public static PushMessage fromJsonString(String jsonString){
    	try {
    		PushMessage ret = new PushMessage();
    		JSONObject json = new JSONObject(jsonString);
    		// optString returns an empty string for a missing key, so these fields become ""
    		// rather than null when their keys are absent; taskId ends up as "" either way.
    		if (json.optString("message") != null)
                ret.message = json.optString("message");
            if (json.optString("msg_id") != null)
                ret.msgId = json.optString("msg_id");
    		if (json.optString("task_id") == null)
            	ret.taskId = "";
            else
            	ret.taskId = json.optString("task_id");
    		if (json.optString("customer_id") != null)
                ret.customerId = json.optString("customer_id"); 
    		if (json.optString("expire_time") != null)
                ret.expireTime = json.optString("expire_time");
            // The has() guards keep the field initializers as defaults for absent keys.
            if(json.has("type"))
            	ret.type = json.getString("type");
            if(json.has("order_id"))
            	ret.orderId = json.getString("order_id");
            
            if(json.has("notificationPromo"))
            	ret.notificationPromo = json.getString("notificationPromo");
            if(json.has("push_uri"))
            	ret.pushUri = json.getString("push_uri");
            if(json.has("update_address_url"))
            	ret.updateAddressUrl = json.getString("update_address_url");
            if(json.has("rich_image_url"))
            	ret.richImageUrl = json.getString("rich_image_url");
            if(json.has("ts"))
            	ret.timestamp = json.getString("ts");
            if(json.has("mc"))
            	ret.mc = json.getString("mc");
            if(json.has("src"))
            	ret.source = json.getString("src");
            if(json.has("message_show_activity"))
            	ret.messageShowActivity = json.getString("message_show_activity");
            
            // Each flag is read only when its key is present, with false passed as the default to
            // AppUtils.optBoolean.
            if(json.has("isLaunchedByNotification"))
            	ret.launchedByNotification = AppUtils.optBoolean(json,"isLaunchedByNotification", false);
            if(json.has("holidycard"))
            	ret.holidayCard = AppUtils.optBoolean(json,"holidycard", false);
            if(json.has("bApplied"))
            	ret.applied = AppUtils.optBoolean(json,"bApplied", false);
            if(json.has("bFromLastPush"))
            	ret.fromLastPush = AppUtils.optBoolean(json,"bFromLastPush", false);
            if(json.has("bFeedbackServerSucceed"))
            	ret.feedbackServerSucceed = AppUtils.optBoolean(json,"bFeedbackServerSucceed", false);
            	// This line is read without a has() guard, with true as the default, matching the
            	// field's initial value.
            	ret.showDialog = AppUtils.optBoolean(json, "dlg",true);
                    
            return ret;
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return null;
    }
}
