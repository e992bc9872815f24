/*
 * Turns the query parameters of a deep link into a DeepLinkItem, and later acts on the active link
 * by opening screens. getDeeplinkItem walks the parameter map. Some keys only set side state, such
 * as the photo reminder flag, the referral or the invite code; others set the item's type, overlay
 * data or subJump. The item is returned only if some recognized key marked it as having content.
 * processDeepLinkJump acts only when its URL equals the active deep link. It dispatches on the
 * active type and checks login, address or cart state before starting activities, some of them
 * after a 500 ms delay on the main queue.
 */
package com.zalrolix.wrenda;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.alnoro.freeprints.OrderManager;
import com.alnoro.freeprints.PrintCart;
import com.alnoro.freeprints.config.AppConfig;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.freeprints.workflow.pages.home.PAHomeFragment;
import com.alnoro.freeprints.workflow.pages.home.PAStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.helper.PremadeBooksHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrenda.workflow.pages.uploading.FBYUploadingProgressActivity;
import com.zalrolix.wrendait.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class DeepLinkHandler extends DeepLinkController {
    private final static String logTag = DeepLinkHandler.class.getSimpleName();

    public DeepLinkHandler(){
        super();
        // load() from DeepLinkController runs at construction, before any link is parsed.
        load();
    }

    @Override
    protected DeepLinkItem getDeeplinkItem(String url_str, HashMap<String, String> paramsCollection){
        DeepLinkItem deepLinkItem = new DeepLinkItem();
        deepLinkItem.deepLinkUrl = url_str;
        // Starts false. Only keys whose branch sets it to true make the method return the item
        // instead of null.
        deepLinkItem.hasContent = false;

        // HashMap keys come in no fixed order, and each key is handled by the first branch it
        // matches, because every branch ends with continue. If two keys both set a type, for
        // example overlay_url and jump, the key visited last decides.
        for (String key : paramsCollection.keySet()){
            if (key.compareToIgnoreCase("promo") == 0){
                deepLinkItem.promoCode = paramsCollection.get(key);
                // The promo is kept as not yet applied, so it remains pending until something
                // marks it applied.
                deepLinkItem.applied = false;
                deepLinkItem.hasContent = true;
                continue;
            }
            if (key.compareToIgnoreCase("ten_photo_overlay") == 0){
                // A value of "1", in any case, gives true and anything else gives false. The flag
                // is stored globally at once rather than in the item.
                boolean remindDeepLink = paramsCollection.get(key).equalsIgnoreCase("1");
                AppConfig.setRemind10PhotosDeeplink(remindDeepLink);
                deepLinkItem.hasContent = true;
                continue;
            }
            if (key.compareToIgnoreCase("referral") == 0){
                String referralCode = paramsCollection.get(key);
                // The referral is stored on the controller, not in the item; the item only gains
                // content.
                this.setDeepLinkReferral(referralCode);
                deepLinkItem.hasContent = true;
                continue;
            }
            if (key.compareToIgnoreCase("overlay_url") == 0) {
                // Both overlay_url and override_newuser make the link an overlay link; each fills
                // in its own field.
                deepLinkItem.type = DEEPLINK_TYPE_OVERLAY;
                deepLinkItem.overlayUrl = paramsCollection.get(key);
                deepLinkItem.hasContent = true;
                continue;
            }
            if (key.compareToIgnoreCase("override_newuser") == 0) {
                deepLinkItem.type = DEEPLINK_TYPE_OVERLAY;
                // Here the match is exact, so only "1" turns the override on.
                deepLinkItem.overrideNewUser = paramsCollection.get(key).equals("1");
                deepLinkItem.hasContent = true;
                continue;
            }
            if (key.compareToIgnoreCase("user_source") == 0) {
                // The user source is recorded but hasContent is left unchanged, so a link carrying
                // only user_source returns null.
                deepLinkItem.userSource = paramsCollection.get(key);
                continue;
            }
            // The jump branches test the value with contains, so the branch order decides
            // overlapping values. The text after the first "|" becomes subJump: "signup|promo"
            // gives type SIGNUP and subJump "promo", and "a|b|c" gives "b". A value with no "|"
            // leaves subJump unchanged.
            if (key.equalsIgnoreCase("jump") && paramsCollection.get(key).contains("signup")) {
                // Note, this deep link should only open the sign up page if the user did not log in
                deepLinkItem.type = DEEPLINK_TYPE_SIGNUP;
                String[] items = paramsCollection.get(key).split("\\|");
                if (items.length > 1){
                    deepLinkItem.subJump = items[1];
                }
                deepLinkItem.hasContent = true;
                continue;
            }
            if (key.equalsIgnoreCase("jump") && paramsCollection.get(key).contains("signin")) {
                // Note, this deep link should only open the sign in page if the user did not log in
                deepLinkItem.type = DEEPLINK_TYPE_SIGNIN;
                String[] items = paramsCollection.get(key).split("\\|");
                if (items.length > 1){
                    deepLinkItem.subJump = items[1];
                }
                deepLinkItem.hasContent = true;
                continue;
            }
            if (key.equalsIgnoreCase("jump") && paramsCollection.get(key).contains("shoppingcart")) {
                // Note, this deep link should only open the shopping cart page if the user log in
                deepLinkItem.type = DEEPLINK_TYPE_SHOPPING_CART;
                String[] items = paramsCollection.get(key).split("\\|");
                if (items.length > 1){
                    deepLinkItem.subJump = items[1];
                }
                deepLinkItem.hasContent = true;
                continue;
            }
            // "orderhistory" and "my_books" both lead to the MY_BOOKS type.
            if (key.compareToIgnoreCase("jump") == 0 && paramsCollection.get(key).contains("orderhistory")) {
                deepLinkItem.type = DeepLinkController.DEEPLINK_TYPE_MY_BOOKS;
                String[] items = paramsCollection.get(key).split("\\|");
                if (items.length > 1){
                    deepLinkItem.subJump = items[1];
                }
                deepLinkItem.hasContent = true;
                continue;
            }
            if (key.compareToIgnoreCase("jump") == 0 && paramsCollection.get(key).contains("invite_and_earn")) {
                deepLinkItem.type = DEEPLINK_TYPE_INVITE_AND_EARN;
                String[] items = paramsCollection.get(key).split("\\|");
                if (items.length > 1){
                    deepLinkItem.subJump = items[1];
                }
                deepLinkItem.hasContent = true;
                continue;
            }
            if (key.compareToIgnoreCase("jump") == 0 && paramsCollection.get(key).contains("earn_bonus_prints")) {
                deepLinkItem.type = DEEPLINK_TYPE_EARN_BONUS_PRINTS;
                String[] items = paramsCollection.get(key).split("\\|");
                if (items.length > 1){
                    deepLinkItem.subJump = items[1];
                }
                deepLinkItem.hasContent = true;
                continue;
            }
            if (key.compareToIgnoreCase("jump") == 0 && paramsCollection.get(key).contains("contact_us")) {
                // Note, this deep link should only contact us
                deepLinkItem.type = DEEPLINK_TYPE_CONTACT_US;
                String[] items = paramsCollection.get(key).split("\\|");
                if (items.length > 1){
                    deepLinkItem.subJump = items[1];
                }
                deepLinkItem.hasContent = true;
                continue;
            }
            // Sets only the type and subJump; processDeepLinkJump takes no action for MY_DEALS.
            if (key.compareToIgnoreCase("jump") == 0 && paramsCollection.get(key).contains("mydeals")) {
                deepLinkItem.type = DEEPLINK_TYPE_MY_DEALS;
                String[] items = paramsCollection.get(key).split("\\|");
                if (items.length > 1){
                    deepLinkItem.subJump = items[1];
                }
                deepLinkItem.hasContent = true;
                continue;
            }
            if (key.compareToIgnoreCase("jump") == 0 && paramsCollection.get(key).contains("account_settings")) {
                // Note, this deep link should only show account settings
                deepLinkItem.type = DEEPLINK_TYPE_ACCOUNT_SETTINGS;
                String[] items = paramsCollection.get(key).split("\\|");
                if (items.length > 1){
                    deepLinkItem.subJump = items[1];
                }
                deepLinkItem.hasContent = true;
                continue;
            }
            // The invite code and the link URL are stored only when the code is non-empty, but the
            // item counts as having content either way.
            if (key.equalsIgnoreCase("friend")){
                String inviteCode = paramsCollection.get(key);
                if (!TextUtils.isEmpty(inviteCode)) {
                    this.setDeepLinkInviteCode(inviteCode);
                    this.setDeepLinkUrl(url_str);
                }
                deepLinkItem.hasContent = true;
                continue;
            }
            if (key.compareToIgnoreCase("jump") == 0 && paramsCollection.get(key).contains("my_books")) {
                deepLinkItem.type = DeepLinkController.DEEPLINK_TYPE_MY_BOOKS;
                String[] items = paramsCollection.get(key).split("\\|");
                if (items.length > 1){
                    deepLinkItem.subJump = items[1];
                }
                deepLinkItem.hasContent = true;
                continue;
            }
            if (key.compareToIgnoreCase("jump") == 0 && paramsCollection.get(key).contains("social_book")) {
                deepLinkItem.type = DeepLinkController.DEEPLINK_TYPE_SOCIAL_BOOK;
                String[] items = paramsCollection.get(key).split("\\|");
                if (items.length > 1){
                    deepLinkItem.subJump = items[1];
                }
                deepLinkItem.hasContent = true;
                continue;
            }
            if (key.compareToIgnoreCase("jump") == 0 && paramsCollection.get(key).contains("contact_us")) {
                deepLinkItem.type = DeepLinkController.DEEPLINK_TYPE_CONTACT_US;
                String[] items = paramsCollection.get(key).split("\\|");
                if (items.length > 1){
                    deepLinkItem.subJump = items[1];
                }
                deepLinkItem.hasContent = true;
                continue;
            }
            // processDeepLinkJump later reads the subJump here to choose the FP or PB photo
            // picker.
            if (key.compareToIgnoreCase("jump") == 0 && paramsCollection.get(key).contains("select_photo")) {
                // Note, this deep link should only open the select photo page
                deepLinkItem.type = DeepLinkController.DEEPLINK_TYPE_SELECT_PHOTO;
                String[] items = paramsCollection.get(key).split("\\|");
                if (items.length > 1){
                    deepLinkItem.subJump = items[1];
                }
                deepLinkItem.hasContent = true;
                continue;
            }
            // "~advertising_partner_name" is matched case-insensitively, while "utm" is a
            // case-sensitive substring, so "utm_source" counts. These keys add content without
            // setting a type.
            if (key.equalsIgnoreCase("~advertising_partner_name") || key.contains("utm")) {
                deepLinkItem.hasContent = true;
                continue;
            }
        }

        // For example, "?user_source=x" alone, or a jump value that matches no branch, ends here
        // as null.
        if (!deepLinkItem.hasContent) {
            return null;
        }

        return deepLinkItem;
    }

    @Override
    public void processDeepLinkJump(final Activity activity,  String url) {
        if (this.isActiveDeepLinkEqualTo(url)) {
            if (this.getActiveDeepLinkType() == DeepLinkController.DEEPLINK_TYPE_MY_BOOKS) {
                // Opening My Books waits 500 ms on the main queue. The activity is null-checked
                // inside the runnable, where it is actually used.
                PurpleRainApp.getLastInstance().postInMainQueryDelay(new Runnable() {
                    @Override
                    public void run() {
                        if (activity == null) {
                            com.alnoro.wrenda.commonlibrary.tools.Logger.e(logTag, "activity is null");
                            return;
                        }
                        Intent intent;
                        if (com.zalrolix.wrenda.info.Account.hasLogin()) {
                            // open my photobooks page directly

                            intent = new Intent(NavigationHelper.getCurrentContext(), WDMyProjectsActivity.class);

                            // subJump is taken from the shared controller's first unapplied link
                            // and is added only when it is non-empty.
                            DeepLinkItem deepLinkItem = DeepLinkController.sharedController().getFirstUnAppliedDeepLink();
                            if (deepLinkItem != null) {
                                if (deepLinkItem.subJump != null && !deepLinkItem.subJump.isEmpty()) {
                                    intent.putExtra("subjump", deepLinkItem.subJump);
                                }
                            }

                            // show_premadebook_tab is always set, to true or to false, depending
                            // on whether premade books exist.
                            if (PremadeBooksHelper.getInstance().hasPremadeBooks()) {
                                intent.putExtra("show_premadebook_tab", true);
                            } else {
                                intent.putExtra("show_premadebook_tab", false);
                            }
                        } else {
                            // open login page first
                            intent = new Intent(NavigationHelper.getCurrentContext(), SigninActivity.class);
                            // Logged-out users go to sign-in, with WDMyProjectsActivity named in
                            // the ForwardPage extra.
                            intent.putExtra("ForwardPage", "WDMyProjectsActivity");
                        }
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        activity.startActivity(intent);

                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    }
                }, 500);
            } else if (this.getActiveDeepLinkType() == DeepLinkController.DEEPLINK_TYPE_SIGNUP) {
                // Sign-up is skipped for logged-in users. SelectPage 0 is used here, while the
                // sign-in branch below uses 1.
                if (Account.hasLogin()) {
                    return;
                }

                Intent intent = new Intent(activity, SigninActivity.class);
                intent.putExtra("SelectPage", 0);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else if (this.getActiveDeepLinkType() == DeepLinkController.DEEPLINK_TYPE_SIGNIN) {
                if (Account.hasLogin()) {
                    return;
                }

                Intent intent = new Intent(activity, SigninActivity.class);
                intent.putExtra("SelectPage", 1);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            } else if (this.getActiveDeepLinkType() == DeepLinkController.DEEPLINK_TYPE_SHOPPING_CART) {
                // The cart link needs a logged-in user with an address and a non-empty print cart.
                // Otherwise it returns without opening anything.
                if (!com.zalrolix.wrenda.info.Account.hasLogin() || !com.zalrolix.wrenda.info.Account.hasAddress()) {
                    return;
                }

                List<PrintCart.CartItem> cartItemList = PrintCart.getInstance().getItems();
                if (cartItemList == null || cartItemList.size() <= 0) {
                    return;
                }
                // The address is pre-selected before either screen opens. Pending uploads lead to
                // the upload progress screen, and otherwise the cart opens.
                Account.setPreSelectedAddress();
                if (!OrderManager.getInstance().isUploadAllDone()) {
                    // jump to upload page
                    activity.startActivity(new Intent(activity, FBYUploadingProgressActivity.class));
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                } else {
                    activity.startActivity(new Intent(activity, ShoppingCartActivity.class));
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }
            } else if (this.getActiveDeepLinkType() == DeepLinkController.DEEPLINK_TYPE_INVITE_AND_EARN) {
                if (!Account.hasLogin()) {
                    return;
                }
                String perkName = urlGetParameters(url).get("perk_name");
            } else if (this.getActiveDeepLinkType() == DeepLinkController.DEEPLINK_TYPE_EARN_BONUS_PRINTS) {
                if (!Account.hasLogin()) {
                    return;
                }
            } else if (this.getActiveDeepLinkType() == DeepLinkController.DEEPLINK_TYPE_CONTACT_US) {
                // Only a BaseStartActivity can show the feedback fragment. For any other activity
                // the cast throws, the exception is printed and nothing opens.
                try {
                    final BaseStartActivity baseActivity = (BaseStartActivity) activity;
                    PurpleRainApp.getLastInstance().postInMainQueryDelay(new Runnable() {
                        @Override
                        public void run() {
                            baseActivity.showFeedBackFragment();
                        }
                    }, 500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (this.getActiveDeepLinkType() == DEEPLINK_TYPE_MY_DEALS) {
            } else if (this.getActiveDeepLinkType() == DEEPLINK_TYPE_ACCOUNT_SETTINGS) {
                // A logged-in user's account is refreshed first, and settings open only on
                // success; a failed refresh opens nothing. Logged-out users get sign-in with
                // SelectPage 1.
                if (Account.hasLogin()) {
                    Account.requestUpdate(new PhotoBookAPI.APICallBack() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            openAccountSettings(activity);
                        }

                        @Override
                        public void onFailed(JSONObject result) {
                        }
                    });
                } else {
                    Intent intent = new Intent(activity, SigninActivity.class);
                    intent.putExtra("SelectPage", 1);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    activity.startActivity(intent);
                }
            } else if (this.getActiveDeepLinkType() == DeepLinkController.DEEPLINK_TYPE_SELECT_PHOTO) {
                // Only a subJump of "fp" or "pb", in any case, starts photo selection. Both use
                // FBYActivity.getLastPossibleActivity() after 500 ms instead of the activity
                // passed in.
                DeepLinkItem deepLinkItem = DeepLinkController.sharedController().getFirstUnAppliedDeepLink();
                if (deepLinkItem != null && !TextUtils.isEmpty(deepLinkItem.subJump)) {
                    if ("fp".equalsIgnoreCase(deepLinkItem.subJump)) {
                        PurpleRainApp.getLastInstance().postInMainQueryDelay(new Runnable() {
                            @Override
                            public void run() {
                                // The product type is set before the picker starts, so the picker
                                // opens for the chosen product.
                                PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.FP);
                                PAHomeFragment.startSelectPhoto_FP(FBYActivity.getLastPossibleActivity());
                            }
                        }, 500);
                    }
                    else if ("pb".equalsIgnoreCase(deepLinkItem.subJump)) {
                        PurpleRainApp.getLastInstance().postInMainQueryDelay(new Runnable() {
                            @Override
                            public void run() {
                                PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.PB);
                                PAHomeFragment.startSelectPhoto(FBYActivity.getLastPossibleActivity());
                            }
                        }, 500);
                    }
                }
            }
        }
    }

    private void openAccountSettings(Activity activity) {
        // An activity that is already a PAStartActivity switches to settings in place. Any other
        // activity starts PAStartActivity with CLEAR_TOP and a JUMP_TO_PAGE of 1.
        if (activity instanceof PAStartActivity) {
            ((PAStartActivity) activity).jumpToAccountSettings();
        } else {
            Intent intent = new Intent(activity, PAStartActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("JUMP_TO_PAGE", 1);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }
}
