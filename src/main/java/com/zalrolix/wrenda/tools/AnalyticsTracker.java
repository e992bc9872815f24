/*
 * Reports analytics events to the PhotoBookAPI backend for three flows: purchase-funnel progress,
 * cart ID changes and the screen a live chat starts from. Funnel progress is kept on PBCart, so
 * each step is sent once and only in forward order. Cart changes are staged in
 * SecurePreferenceManager by saveCartChangedParams and sent later by trackCartIDChangedReason,
 * once the cart GUID differs from the staged one. For live chat, getLiveChatScreenIndex maps a
 * screen name to a LiveChatScreen, and trackLiveChatScreen sends it unless the last chat session
 * is still within its timeout. Server replies are only logged.
 */
package com.zalrolix.wrenda.tools;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.account.CreateAccountFragment;
import com.zalrolix.wrenda.workflow.pages.account.LoginFragment;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDChangeLayoutActivity;
import com.zalrolix.wrenda.workflow.pages.changelayout.WDSelectCoverActivity;
import com.zalrolix.wrenda.workflow.pages.chooseyourphotobook.WDChooseYourPhotoBookAcitivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PhotoBookFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageFragment;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditPageFragment;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;
import com.zalrolix.wrenda.workflow.pages.replacephoto.WDReplacePhotoActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingbasket.WDShoppingBasketActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartFragment;

import org.json.JSONObject;

public class AnalyticsTracker {

	private final static String logTag = AnalyticsTracker.class.getSimpleName();
	
	private static AnalyticsTracker instance = null;
	
	private AnalyticsTracker(){
	}
	
	/**
	 * Creates the single shared instance on the first call; every later call returns that same
	 * object.
	 */
	public static AnalyticsTracker getInstance(){
		if(instance == null){
			instance = new AnalyticsTracker();
		}
		return instance;
	}
	
	/**
	 * Funnel steps in the order they may be reported. trackScreen compares ordinals, so reordering
	 * these constants changes which calls are skipped.
	 */
	public static enum PurchaseStep{
		INDEX_INVALID("invalid"),
		INDEX_SHOPPINGCART("shoppingcart"),
		INDEX_CHECKOUT("checkout"),
		INDEX_PAYMENT("payment");
		
		private String value;
		 
		private PurchaseStep(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return this.value;
		}
		
		/**
		 * Matches text against each step's value string, ignoring case, so "Checkout" gives
		 * INDEX_CHECKOUT; null or an unknown string gives null.
		 */
		public static PurchaseStep fromString(String text) {
			if (text != null) {
				for (PurchaseStep step : PurchaseStep.values()) {
					if (text.equalsIgnoreCase(step.value)) {
						return step;
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * Sends a step only when it is later than the step already saved on PBCart. Example: with
	 * CHECKOUT (ordinal 2) saved, SHOPPINGCART (1) or CHECKOUT again returns at once, while
	 * PAYMENT (3) is sent. Both index and the saved step must be non-null for the ordinal compare.
	 */
	public void trackScreen(PurchaseStep index){
		// 当前的步骤我们已经记录过了！
		if(PBCart.getInstance().getMarketCollectScreen().ordinal() >= index.ordinal()){
			Logger.debug("Market Collect Tracker", "trackScreen--->screen has already been recorded! savedIndex = " 
								+ PBCart.getInstance().getMarketCollectScreen() + ", currentIndex = " + index);
			return;
		}
		
		Logger.debug("Market Collect Tracker", "trackScreen--->Index = " + index);
		
		// The step is saved before the request is made and is not undone in onFailed, so a later
		// call does not resend a step whose request failed.
		PBCart.getInstance().setMarketCollectScreen(index);
		
		// The step is reported under the current cart GUID; the callback only logs the response or
		// the error.
		PhotoBookAPI.getsInstance().trackMarketCollectScreen(PBCart.getInstance().getGuid(), index, new PhotoBookAPI.APICallBack() {
			
			@Override
			public void onSuccess(JSONObject response) {
				Logger.info("trackMarketCollectScreen-onSuccess", (response == null) ? "" : response.toString());
			}
			
			@Override
			public void onFailed(JSONObject error) {
				Logger.info("trackMarketCollectScreen-onFailed", (error == null) ? "" : error.toString());
			}
		});
	}
	
	//////////////////////////////////////////////////////////////
	// CartID Changed
	//////////////////////////////////////////////////////////////
	public enum CartChangeReason{
		/**
		 * Each value string is what saveCartChanged_Reason writes to preferences and what
		 * fromString reads back, so editing a string stops previously saved reasons from parsing.
		 */
		REASON_NEW_CART("New FPCart"),
        REASON_PURCHASED("Order Purchased"),
        REASON_SESSIONEXPIRED("Session Key expired"),
        REASON_DUPLICATED("Duplicated Order"),
        REASON_UPSELL_SPLITORDER("Upsell Split Order"),
        REASON_UPSELL_HOLIDAYGIFTING("Upsell Holiday Gifting"),
        REASON_DEEPLINK_JUMPFROM_ORDERSUMMARY("Deeplink Jump From Order Summary"),
        REASON_REORDER("Reorder"),
        REASON_COPYORDER("Copyorder"),
        REASON_FP_STARTOVER("FP Start Over"),
        REASON_FP_LOGOUT("FP Logout"),
        REASON_FP_UPSELL_CLEAR_UNFINISHED_ORDER("FP Upsell Clear Unfinished Order"),
        REASON_FP_MUG_PURCHASED("FP Mug Purchased"),
        REASON_FP_MYDEAL_PURCHASED("FP My Deals Purchased"),
        REASON_FP_MYDEAL_NOTHANKS("FP My Deals NoThanks"),
        REASON_FP_ENABLE_FACEDETECTION("FP Enable Face Detection"),
        REASON_FP_SELFSERVICE_FORCE_TO_HOME("FP SelfService Force to Home"),
        REASON_FP_SELFSERVICE_DONE("FP SelfService Done"),
        REASON_FP_SELFSERVICE_REPRINT("FP SelfService Reprint"),
        REASON_FP_INVITEEARN_BACK_TO_HOME("FP InviteEarn Back to Home"),
        REASON_FP_LOGOUT_LOCALE("FP Logout by Locale Changed");
		
		private String value;
		 
		private CartChangeReason(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return this.value;
		}
		
		/**
		 * Looks up a reason by its value string, ignoring case; null or an unmatched string gives
		 * null, and trackCartIDChangedReason passes that null on as the reason.
		 */
		public static CartChangeReason fromString(String text) {
			if (text != null) {
				for (CartChangeReason reason : CartChangeReason.values()) {
					if (text.equalsIgnoreCase(reason.value)) {
						return reason;
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * Sends the staged cart change once the current GUID differs from the saved old one. Every
	 * early return leaves the staged values in place, so a call made before the GUID changes keeps
	 * them for a later call; only the path that sends clears them.
	 */
	public void trackCartIDChangedReason(){
		String cartID = PBCart.getInstance().getGuid();
		if(TextUtils.isEmpty(cartID)){
			Logger.error("Market Collect Tracker", "trackCartIDChangedReason--->cartID is null!");
			return;
		}
		
		String cartID_old = SecurePreferenceManager.instance().getString("old_cartid", null);
		String reasonString = SecurePreferenceManager.instance().getString("change_cart_reason", null);
		// Both values come from saveCartChangedParams or the two single setters; if either was
		// never saved or has already been cleared, nothing is sent.
		if(TextUtils.isEmpty(cartID_old) || TextUtils.isEmpty(reasonString)){
			Logger.error("Market Collect Tracker", "trackCartIDChangedReason--->cartID_old || reason is null!");
			return;
		}
		
		// 新的和老的cartID不同的时候我们才记录！
		if(cartID_old.equalsIgnoreCase(cartID)){
			Logger.error("Market Collect Tracker", "trackCartIDChangedReason--->cartID is same!");
			return;
		}
		
		// old cartID may have been saved as "Null"
		if(cartID_old.equalsIgnoreCase("Null")){
			// A saved literal "Null" in any case is sent as an empty old ID. This check runs after
			// the equality test, so it cannot make the two IDs compare equal.
			cartID_old = "";
		}
		
		CartChangeReason reason = CartChangeReason.fromString(reasonString);
		
		Logger.debug("Market Collect Tracker", "trackCartIDChangedReason--->Reason = " 
							+ reason + ", cartID = (" + cartID_old + ", " + cartID + ")");
		PhotoBookAPI.getsInstance().trackMarketCollectScreen(cartID_old, cartID, reason, new PhotoBookAPI.APICallBack() {

			@Override
			public void onSuccess(JSONObject response) {
				Logger.info("trackCartIDChangedReason-onSuccess", (response == null) ? "" : response.toString());
			}
			
			@Override
			public void onFailed(JSONObject error) {
				Logger.info("trackCartIDChangedReason-onSuccess", (error == null) ? "" : error.toString());
			}
		});
		
		// Clearing runs as soon as the API call returns, not inside the callback, so a staged
		// change is sent at most once whether or not the request succeeds.
		clearCartChangeParams();
	}
	
	public void saveCartChanged_OldCartID(String cartID_old){
		SecurePreferenceManager.instance().putString("old_cartid", cartID_old);
	}
	
	/**
	 * reason must be non-null, because getValue is called on it.
	 */
	public void saveCartChanged_Reason(CartChangeReason reason){
		SecurePreferenceManager.instance().putString("change_cart_reason", reason.getValue());
	}
	
	/**
	 * Pass the GUID that is being replaced; trackCartIDChangedReason later compares it with the
	 * new GUID.
	 */
	public void saveCartChangedParams(String cartID_old, CartChangeReason reason){
		saveCartChanged_OldCartID(cartID_old);
		saveCartChanged_Reason(reason);
	}
	
	private void clearCartChangeParams(){
		SecurePreferenceManager.instance().remove("old_cartid");
		SecurePreferenceManager.instance().remove("change_cart_reason");
	}
	
	//////////////////////////////////////////////////////////////
	// LiveChat Screen Tracking
	//////////////////////////////////////////////////////////////
	public enum LiveChatScreen{
		/**
		 * Screens a live chat can be tied to; Index_Invalid is what getLiveChatScreenIndex returns
		 * when no name matches.
		 */
		Index_Invalid("invalid"),
		
		Index_SignUp("SignUp"),
		Index_LogIn("LogIn"),
		
		Index_SelectPhoto("SelectPhoto"),
		
		Index_ReplacePhoto("ReplacePhoto"),
		
        Index_DesignBook("DesignBook"),
		
        Index_SelectCover("SelectCover"),
		
		Index_EditPage("EditPage"),
		
		Index_ChangeLayout("ChangeLayout"),
		
		Index_ChooseBook("ChooseBook"),
		
		Index_ShoppingBasket("ShoppingBasket"),
		Index_ShoppingCart("ShoppingCart"),
		Index_Payment("Payment");
		
		private String value;
		 
		private LiveChatScreen(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return this.value;
		}
	}
	
	/**
	 * Maps a screen's simple class name, plus the sub-screen name stored under
	 * "livechat_track_param", to a LiveChatScreen, ignoring case. For SigninActivity the stored
	 * name alone decides: LoginFragment gives Index_LogIn, and an empty or other name gives
	 * Index_Invalid. For SelectPhotoMainFragment and the design-book fragments a stored name can
	 * override the default, e.g. WDReplacePhotoActivity turns Index_SelectPhoto into
	 * Index_ReplacePhoto. curActivityName must be non-null.
	 */
	public LiveChatScreen getLiveChatScreenIndex(String curActivityName){
		LiveChatScreen index = LiveChatScreen.Index_Invalid;
		
		String screenName = SecurePreferenceManager.instance().getString("livechat_track_param", null);
		
		Logger.debug("trackLiveChatScreen", "getLiveChatScreenIndex--->in = " 
				+ curActivityName + ", " + screenName);
		
		if(curActivityName.equalsIgnoreCase(SigninActivity.class.getSimpleName())){
			if(!TextUtils.isEmpty(screenName)){
				if(screenName.equalsIgnoreCase(CreateAccountFragment.class.getSimpleName())){
					index = LiveChatScreen.Index_SignUp;
				}
				else if(screenName.equalsIgnoreCase(LoginFragment.class.getSimpleName())){
					index = LiveChatScreen.Index_LogIn;
				}
			}
		}
		else if(curActivityName.equalsIgnoreCase(SelectPhotoMainFragment.class.getSimpleName())){
			index = LiveChatScreen.Index_SelectPhoto;
			
			if(!TextUtils.isEmpty(screenName)){
				if(screenName.equalsIgnoreCase(WDChangeLayoutActivity.class.getSimpleName())){
					// WDChangeLayoutActivity
					index = LiveChatScreen.Index_ChangeLayout;
				}
				else if(screenName.equalsIgnoreCase(WDReplacePhotoActivity.class.getSimpleName())){
					// WDReplacePhotoActivity
					index = LiveChatScreen.Index_ReplacePhoto;
				}
			}
		}
		else if(curActivityName.equalsIgnoreCase(ArrangePageFragment.class.getSimpleName())
				|| curActivityName.equalsIgnoreCase(PhotoBookFragment.class.getSimpleName())){
			index = LiveChatScreen.Index_DesignBook;
			
			if(!TextUtils.isEmpty(screenName)){
				if(screenName.equalsIgnoreCase(WDEditPageFragment.class.getSimpleName())){
					index = LiveChatScreen.Index_EditPage;
				}
			}
		}
		else if(curActivityName.equalsIgnoreCase(WDSelectCoverActivity.class.getSimpleName())){
			index = LiveChatScreen.Index_SelectCover;
		}
		else if(curActivityName.equalsIgnoreCase(WDEditPageFragment.class.getSimpleName())){
			index = LiveChatScreen.Index_EditPage;
		}
		else if(curActivityName.equalsIgnoreCase(WDChooseYourPhotoBookAcitivity.class.getSimpleName())){
			index = LiveChatScreen.Index_ChooseBook;
		}
		else if(curActivityName.equalsIgnoreCase(WDShoppingBasketActivity.class.getSimpleName())){
			index = LiveChatScreen.Index_ShoppingBasket;
		}
		else if(curActivityName.equalsIgnoreCase(ShoppingCartFragment.class.getSimpleName())){
			index = LiveChatScreen.Index_ShoppingCart;
		}
		else if(curActivityName.contains(PaymentActivity.class.getSimpleName())){
			index = LiveChatScreen.Index_Payment;
		}
		
		Logger.debug("trackLiveChatScreen", "getLiveChatScreenIndex--->name = " 
						+ index);
		
		return index;
	}
	
	/**
	 * Skips sending while the previous chat session is inside its timeout. With a 300-second
	 * timeout and a finish time 120000 ms ago, 120000 < 300000, so it sets the canset flag to
	 * false and returns. A stored finish time of 0, or none, always sends.
	 */
	public void trackLiveChatScreen(LiveChatScreen index){
		long finishTime = SecurePreferenceManager.instance().getLong("livechat_last_finish_time", 0);
		if(finishTime > 0 
				&& (System.currentTimeMillis() - finishTime) < DeveloperPreferences.live_chat_session_timeout * 1000){
			// 上次的会话还没失效！
			Logger.debug("trackLiveChatScreen", "trackLiveChatScreen--->return, timediff = " 
						+ ((System.currentTimeMillis() - finishTime) / 1000));
			SecurePreferenceManager.instance().putBoolean("livechat_last_finish_time_canset", false);
			return;
		}
		
		Logger.debug("trackLiveChatScreen", "trackLiveChatScreen--->Index = " 
						+ index);
		
		PhotoBookAPI.getsInstance().trackLiveChatScreen(index, new PhotoBookAPI.APICallBack() {
			
			@Override
			public void onSuccess(JSONObject response) {
				Logger.info("trackLiveChatScreen-onSuccess", (response == null) ? "" : response.toString());
			}
			
			@Override
			public void onFailed(JSONObject error) {
				Logger.info("trackLiveChatScreen-onFailed", (error == null) ? "" : error.toString());
			}
		});
		
		// remove current track when calling trackLiveChatScreen
		SecurePreferenceManager.instance().remove("livechat_track_param");
		
		// After a send the stored sub-screen name is removed, so the next getLiveChatScreenIndex
		// falls back to each screen's default, and the canset flag is set to true.
		SecurePreferenceManager.instance().putBoolean("livechat_last_finish_time_canset", true);
	}
}
