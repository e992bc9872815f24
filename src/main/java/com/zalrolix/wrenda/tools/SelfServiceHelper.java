/*
 * A single shared helper runs the self-service actions for placed orders on Android: cancelling,
 * changing the address, reordering prints and editing purchased photo books. Each network action
 * shows one progress dialog, calls PhotoBookAPI, FreePrintsApi or HeartBeatUtils, and on success
 * opens a confirmation, cart, address or sign-in screen. On failure, processErrorMessage picks a
 * dialog or action from the server's numeric "error" code. The edit flow needs a fixed call order:
 * getOrderInfo stores the order's cart JSON, then showEditTip, beginEdit, resumeOrStartEdit and
 * startEditBooks load each book from that JSON. The shared progress dialog, stored cart and book
 * counter live in fields that every caller of the one instance sees.
 */
package com.zalrolix.wrenda.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.reflect.TypeToken;
import com.alnoro.freeprints.OrderManager;
import com.alnoro.freeprints.PrintCart;
import com.alnoro.freeprints.PrintCart.CartItem;
import com.alnoro.freeprints.utilities.networking.FreePrintsApi;
import com.alnoro.freeprints.workflow.pages.albumphotos.AlbumPhotosLoader;
import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.GsonHolder;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.helper.HttpHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.PAProductManager;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.info.SelfEditParam;
import com.zalrolix.wrenda.info.SelfServiceMenuInfo;
import com.zalrolix.wrenda.mode.BaseOrder;
import com.zalrolix.wrenda.mode.FPOrder;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.SelfServiceCart;
import com.zalrolix.wrenda.mode.WDOrder;
import com.zalrolix.wrenda.mode.WDSelfServiceErrorBroadCastReceiver;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.EditAddressActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.ManageAddressActivity;
import com.zalrolix.wrenda.workflow.pages.addressbook.ReviewAddressActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackCancelOrderQuestionActivity;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackInitScreenActivity;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackQuestionActivity;
import com.zalrolix.wrenda.workflow.pages.home.WebViewActivity;
import com.zalrolix.wrenda.workflow.pages.orderconfirm.SelfServiceOrderConfirmActivity;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.ShippingAddress;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.ShoppingCartActivity;
import com.zalrolix.wrendait.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every caller shares one instance, so its three mutable fields are shared too. Starting a second
 * network flow while one is running replaces the tracked progress dialog, and calling getOrderInfo
 * again replaces the cart that startEditBooks reads.
 */
public class SelfServiceHelper {
    private static final String LOG_TAG = SelfServiceHelper.class.getSimpleName();
    /**
     * Created eagerly when the class loads. The constructor is private, so getInstance always
     * returns this one object.
     */
    private static SelfServiceHelper instance = new SelfServiceHelper();
    /**
     * Tracks only one dialog at a time. showProgress dismisses a visible one before creating the
     * next, and dismissProgress clears the field, so a stale dialog is never dismissed twice.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the "cart" object from the latest getOrderInfo success and is read by startEditBooks.
     * If that response had no "cart" key, optJSONObject leaves this null and startEditBooks
     * returns without loading anything.
     */
    private JSONObject cartJson;
    /**
     * Counts the books that are ready in the current startEditBooks run. It is reset to 0 at the
     * start of each run, and navigation fires when it equals the number of books. Example: with 3
     * books and continueEdit on one of them, that book counts at once (1), then two load callbacks
     * bring it to 3, and the third triggers goTargetScreen.
     */
    private int pendingBookCount = 0;

    private SelfServiceHelper() {

    }

    public static SelfServiceHelper getInstance() {
        return instance;
    }

    /**
     * Dismisses any dialog that is still showing before creating a new one, so only one progress
     * dialog is on screen and the field always points at the visible one. ProgressDialog.show
     * builds and shows the dialog in one call.
     */
    private void showProgress(Context ctx, String title, String text) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(ctx, title, text);
    }

    /**
     * The null check makes extra calls harmless; several callbacks call this even when no dialog
     * is open. Clearing the field stops a later showProgress from dismissing a dialog that is
     * already gone.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    /**
     * Shows a plain dialog with the given title and body and a single OK button that only closes
     * it. A null activity is logged and nothing is shown.
     */
    public void showCannotReprintDialog(final Activity context, final String messageTitle, final String messageBody) {
        if (context == null) {
            Logger.error(LOG_TAG, "showCannotReprintDialog: context == null");
            return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setTitle(messageTitle)
                .setMessage(messageBody)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dialog.create().show();
    }

    /**
     * Chooses the body text from type: 2 gives the cancel-order message, 3 gives the
     * change-address message, and any other value (beginEdit passes 1) gives the edit-book
     * message. The dialog is cancelable and its delete, email and home flags are all false, so OK
     * only closes it. The error JSON is still passed on so the optional error-code prefix can be
     * added.
     */
    public void showVenderUnavailibleAlert(Activity context, JSONObject error, String localId, int type, String orderID){
        showAlertDialog(context, CountryLocale.getString(R.string.DLG_TITLE_UNABLE_TO_CHANGE), type==2?CountryLocale.getString(R.string.DLG_MSG_UNABLE_TO_CHANGE_CANCELORDER):type==3?CountryLocale.getString(R.string.DLG_MSG_UNABLE_TO_CHANGE_CHANGEADDRESS):CountryLocale
                .getString(R.string.DLG_MSG_UNABLE_TO_CHANGE_EDITBOOK), true,error, localId, false,false,false, orderID);
    }
    /**
     * The back-home default is true only when the calling activity is a WDDesignPhotoBookActivity,
     * so pressing OK from the design screen returns home unless the server sends is_need_back_home
     * false. The dialog is not cancelable, so the user must press OK.
     */
    private void showBookErrorDialog(Activity context, JSONObject error, String localId, String orderID){
        showErrorDialogWithOptions(context,false,error,localId,false,false,context instanceof WDDesignPhotoBookActivity,orderID);
    }

    /**
     * Same as showBookErrorDialog, except that returning home is the default whatever the calling
     * activity is. The server can still turn it off with is_need_back_home false.
     */
    private void showBookErrorDialogWithBackHome(Activity context, JSONObject error, String localId, String orderID){
        showErrorDialogWithOptions(context,false,error,localId,false,false,true,orderID);
    }

    /**
     * Server flags take priority over the arguments. optBoolean returns the argument only when the
     * key is missing or not a boolean. Example: an error of {"is_need_email_form":true} with
     * needEmailForm false still opens the feedback form after OK. Title and message come from the
     * error, and optString returns "" when they are absent.
     */
    private void showErrorDialogWithOptions(Activity context, boolean cancelable, JSONObject error,
                                            String localId,
                                            boolean needDeleteInProgress, boolean needEmailForm, boolean needBackHome, String orderID){

        boolean needDelete = error.optBoolean("is_need_delete_inprogress",needDeleteInProgress);
        boolean needBackHomePage = error.optBoolean("is_need_back_home",needBackHome);
        boolean needEmail = error.optBoolean("is_need_email_form",needEmailForm);
        showAlertDialog(context,error.optString("title"),error.optString("message"),cancelable,error,localId,needDelete,needEmail,needBackHomePage, orderID);

    }
    /**
     * The error JSON must not be null here, because it is read for the code prefix and for
     * forceToComposePage. Every caller passes the non-null error that processErrorMessage checked,
     * or the one from showVenderUnavailibleAlert.
     */
    private void showAlertDialog(Activity context, String title, String message, boolean cancelable, JSONObject error, String localId,
                                 final boolean deleteBook, final boolean needEmailForm,
                                 final boolean backToHomePage, final String orderID){
        if (context == null) {
            Logger.error(LOG_TAG, "showAlertDialog--->activity = null");
            return;
        }
        final Activity activity = context;
        // When the developer option is on, the message gets the numeric code in front. Example:
        // error 21 with message "X" becomes "[Error 21] X". A missing code shows as -100.
        if(SecurePreferenceManager.instance().getBoolean("SelfServiceErrorCodeOption",false)){
            message = String.format(Locale.getDefault(), "[Error %d] %s",
                    error.optInt("error",-100),message);
        }
        // A null or empty title, which includes the "" that optString returns for a missing
        // "title", falls back to a default string.
        String alertTitle = TextUtils.isEmpty(title) ? CountryLocale
                .getString(R.string.low_resolution_title) : title;
        // With setCancelable(false), the back key and outside taps cannot close the dialog, so the
        // OK actions always run. With true, closing it that way skips them.
        new AlertDialog.Builder(activity)
                .setTitle(alertTitle)
                .setMessage(message)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The actions run after dismissal in a fixed order: delete the local book,
                        // start the home screen, then open the feedback screen. When both the home
                        // and email flags are set, both activities are started from the same
                        // activity, home first.
                        if(deleteBook) {
                            forceToDeleteBook(activity, localId);
                        }
                        if(backToHomePage) {
                            forceToHome(activity);
                        }
                        if(needEmailForm) {
                            forceToComposePage(activity, error, orderID);
                        }
                    }
                }).setCancelable(cancelable).create().show();
    }

    /**
     * Entry point for server errors from every self-service action. The type argument only matters
     * for code 21, and localId is used by the branches that delete a local book. A null error is
     * only logged.
     */
    public void processErrorMessage(Activity context, JSONObject error,String localId, int type, String orderID) {

        if(error!=null) {
            if (context == null) {
                Logger.error(LOG_TAG, "processErrorMessage: activity = null");
                return;
            }
            // Returns before deleting anything or showing a dialog when the activity is null or
            // already finishing, so errors that arrive after the screen closed have no effect.
            if (context.isFinishing()) {
                Logger.error(LOG_TAG, "processErrorMessage: activity is finishing");
                return;
            }
            // Dispatches on the "error" integer. 20 deletes the book and shows a non-cancelable
            // dialog. 19 does the same but goes home by default. 21 shows the unable-to-change
            // text and keeps the book. 17 deletes the book and shows a dialog whose OK opens
            // feedback. 22 deletes the book and opens feedback at once, with no dialog. Any other
            // value, including 0 when the key is missing, shows a cancelable dialog driven by the
            // server flags.
            if (error.optInt("error")==20) {
                forceToDeleteBook(context, localId);
                showBookErrorDialog(context, error,localId, orderID);
            }else if(error.optInt("error")==19){
                forceToDeleteBook(context, localId);
                showBookErrorDialogWithBackHome(context, error,localId, orderID);
            }else if(error.optInt("error")==21){
                showVenderUnavailibleAlert(context,error,localId,type, orderID);
            }else if(error.optInt("error")==17) {
                forceToDeleteBook(context, localId);
                showAlertDialog(context,error.optString("title"),error.optString("message"),false, error, localId, false,true,false,orderID);
            }else if(error.optInt("error")==22) {
                forceToDeleteBook(context, localId);
                forceToComposePage(context,error,orderID);
            } else {
                showErrorDialogWithOptions(context, true, error,localId,false, false, false, orderID);
            }
        }else {
            Logger.error(LOG_TAG, "processErrorMessage: error json = null");
        }
    }

    /**
     * Does nothing when localId is null or no local book has that id, so it can be called for any
     * error. The book is looked up first so that deletePhotoBook is only called for one that
     * exists.
     */
    public void forceToDeleteBook(Activity activity,String localId){
        if(localId!=null&&PhotoBookManager.getInstance().getPhotoBook(localId) != null){
            PhotoBookManager.getInstance().deletePhotoBook(localId);
        }
    }

    /**
     * The broadcast goes out before the feedback screen starts. The live-chat switch swaps the
     * target to the init screen and also chooses the matching enter animation. orderID and
     * specificOrder are added only when non-empty, so the receiver sees no extra at all rather
     * than an empty string. Request code 1011 lets the calling activity identify the result in
     * onActivityResult.
     */
    public void forceToComposePage(Activity context,boolean fromSelfService,String tag, String orderID, String specificOrder){
        context.sendBroadcast(new Intent(WDSelfServiceErrorBroadCastReceiver.ACTION_NAME));
        Intent intent = new Intent(context,FeedbackQuestionActivity.class);
        if(DeveloperPreferences.SWITCH_ENABLE_LIVE_CHAT) {
            intent.setClass(context, FeedbackInitScreenActivity.class);
        }
        intent.putExtra("title",CountryLocale.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
        intent.putExtra("priority", "High");
        intent.putExtra("subject",CountryLocale.getString(R.string.TXT_ORDER_CHANGE));
        intent.putExtra("type","Other");
        intent.putExtra("is_from_selfservice",fromSelfService);
        intent.putExtra("tag", tag);
        if(!TextUtils.isEmpty(orderID)) {
            intent.putExtra("orderID", orderID);
        }
        if(!TextUtils.isEmpty(specificOrder))
            intent.putExtra("specificOrder",specificOrder);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        context.startActivityForResult(intent, 1011);
        if(DeveloperPreferences.SWITCH_ENABLE_LIVE_CHAT) {
            context.overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
        }else{
            context.overridePendingTransition(R.anim.fade_in,R.anim.no_animation);
        }
    }
    /**
     * Same launch as the fuller overload, but adds no tag, order id or specific-order extras. Only
     * is_from_selfservice comes from the argument.
     */
    public void forceToComposePage(Activity context,boolean fromSelfService){
        context.sendBroadcast(new Intent(WDSelfServiceErrorBroadCastReceiver.ACTION_NAME));
        Intent intent = new Intent(context,FeedbackQuestionActivity.class);
        if(DeveloperPreferences.SWITCH_ENABLE_LIVE_CHAT) {
            intent.setClass(context, FeedbackInitScreenActivity.class);
        }
        intent.putExtra("title",CountryLocale.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
        intent.putExtra("priority", "High");
        intent.putExtra("subject",CountryLocale.getString(R.string.TXT_ORDER_CHANGE));
        intent.putExtra("type","Other");
        intent.putExtra("is_from_selfservice",fromSelfService);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        context.startActivityForResult(intent, 1011);
        if(DeveloperPreferences.SWITCH_ENABLE_LIVE_CHAT) {
            context.overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
        }else{
            context.overridePendingTransition(R.anim.fade_in,R.anim.no_animation);
        }
    }

    /**
     * Used by the error dialogs, by code 22 and by the contact-us buttons. It always sets
     * is_from_selfservice to true and otherwise sends the same fixed title, priority, subject and
     * type extras as the other overloads.
     */
    public void forceToComposePage(Activity context,JSONObject errorJson, String orderID){
        context.sendBroadcast(new Intent(WDSelfServiceErrorBroadCastReceiver.ACTION_NAME));
        Intent intent = new Intent(context,FeedbackQuestionActivity.class);
        if(DeveloperPreferences.SWITCH_ENABLE_LIVE_CHAT) {
            intent.setClass(context, FeedbackInitScreenActivity.class);
        }
        intent.putExtra("title",CountryLocale.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
        intent.putExtra("priority", "High");
        intent.putExtra("subject",CountryLocale.getString(R.string.TXT_ORDER_CHANGE));
        intent.putExtra("type","Other");
        intent.putExtra("is_from_selfservice",true);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        context.startActivityForResult(intent, 1011);
        if(DeveloperPreferences.SWITCH_ENABLE_LIVE_CHAT) {
            context.overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
        }else{
            context.overridePendingTransition(R.anim.fade_in,R.anim.no_animation);
        }
    }

    /**
     * Builds the tracking URL from the carrier and tracking number through Preference and passes
     * it to WebViewActivity as "WebData", with a localized title and DoneActionBar false. A null
     * activity is logged and nothing opens.
     */
    public void toTrackingPage(Activity context,String carrier, String number) {
        if (context == null) {
            Logger.error(LOG_TAG, "toTrackingPage: error activity == null");
            return;
        }
        String data = Preference.getTrackShipmentUrl(carrier, number);

        Intent i = new Intent(context, WebViewActivity.class);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle b = new Bundle();
        b.putString("WebData", data);
        String title = CountryLocale.getString(R.string.TXT_TRACK_SHIPMENT);
        b.putString("Title", title);
        b.putBoolean("DoneActionBar", false);
        i.putExtras(b);
        context.startActivity(i);
        context.overridePendingTransition(R.anim.slide_in_right,R.anim.no_animation);
    }
    /**
     * The static pendingHomeReturn flag is set before the start activity launches, so that
     * activity can read it as it starts or resumes. CLEAR_TOP finishes the activities above an
     * existing instance in the task instead of stacking a new one, and JUMP_TO_PAGE 0 is passed
     * along.
     */
    public void forceToHome(Activity context) {
        BaseStartActivity.pendingHomeReturn = true;
        Intent intent = new Intent(context, BaseStartActivity.getWorkingStartActivity());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("JUMP_TO_PAGE", 0);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.slide_in_left, R.anim.no_animation);
    }

    /**
     * Any local book with the same id is deleted first, so the book is rebuilt from the given
     * JSON. Any exception is printed and swallowed, so callers get no error signal from this
     * method apart from their listener.
     */
    public void addSelfServiceBook(JSONObject json, String bookID,final PhotoBook.OnLoadCompleteListener listener) {
        try {
            PhotoBook existBook = PhotoBookManager.getInstance().getPhotoBook(bookID);
            if(existBook!=null){
                PhotoBookManager.getInstance().deletePhotoBook(bookID);
            }
            PhotoBookManager.getInstance().addSelfServiceBook(json,bookID,listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only opens the address editor in self-service new-address mode with the order id. The
     * original address id is added only when it is non-null. The server change itself happens
     * later in doChangeAddress.
     */
    public void changeAddress(final Activity context, final String orderId, final String addressId) {
        Intent intent = new Intent(context, EditAddressActivity.class);
        intent.setAction(EditAddressActivity.ACTION_SELFSERVICE_NEW_ADDRESS);
        intent.putExtra("orderId",orderId);
        if(addressId!=null) {
            intent.putExtra("selfservice_addressid_original", addressId);
        }
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.slide_in_right,  R.anim.no_animation);
    }

    /**
     * With a non-empty menu list, the user chooses between editing, cancelling or closing. With a
     * null or empty list, the flow goes straight to the cancel confirmation.
     */
    public void cancelOrder(final Activity context, final List<SelfServiceMenuInfo> selfServiceMenuInfoList,
                            final boolean isLocked,
                            final WDOrder.PurchasedBook book, final String orderId,
                            final WDOrder.PurchasedBook[] books, final int orderListCount, final boolean isOrderShipped, final boolean cancelable){

        if(selfServiceMenuInfoList!=null&&selfServiceMenuInfoList.size()>0) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.TXT_CANCEL_ORDER)
                    .setMessage(R.string.TXT_ORDER_CAN_EDIT)
                    .setNegativeButton(R.string.TXT_EDIT_ORDER, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Edit uses the first menu entry that has a sub-page list. It builds
                            // the menu info from that list's first item, so the list is expected
                            // to be non-empty, then hands a new SelfEditParam to showEditTip. If
                            // no entry has a sub-page, pressing Edit does nothing.
                            for (int i = 0; i < selfServiceMenuInfoList.size(); i++) {
                                if (selfServiceMenuInfoList.get(i).getSub_page() != null && selfServiceMenuInfoList.get(i).getSub_page().getList() != null) {
                                    SelfServiceMenuInfo.SubPageBean.ListItemBean itemBean =  selfServiceMenuInfoList.get(i).getSub_page().getList().get(0);
                                    SelfServiceMenuInfo menuInfo = new SelfServiceMenuInfo(itemBean.getId(),itemBean.getOption_title(),itemBean.getTarget_screen(),null,itemBean.getOption_type(),itemBean.getClient_param());
                                    SelfEditParam selfEditParam = new SelfEditParam(menuInfo, book, books, orderId, null, isLocked, true);
                                    SelfServiceHelper.getInstance().showEditTip(context, selfEditParam);
                                    break;
                                }
                            }
                        }
                    })
                    .setNeutralButton(R.string.TXT_CANCEL_IT, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showCancelConfirmDialog(context, orderId, orderListCount, cancelable, isOrderShipped);
                        }
                    })
                    .setPositiveButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }else{
            showCancelConfirmDialog(context, orderId, orderListCount, cancelable, isOrderShipped);
        }
    }

    /**
     * The button labels depend on the country. For IN, the negative button reads No thanks and the
     * positive reads OK; elsewhere they read OK and contact us. In both cases the positive button
     * opens the feedback screen for this order.
     */
    public void showCannotCancelDialog(final Activity context, final String orderId) {

        new AlertDialog.Builder(context).
                setTitle(R.string.TXT_ARE_YOU_SURE).
                setMessage(R.string.DLG_MSG_CANCEL_MIXED_ORDER).
                setNegativeButton(CountryLocale.isIN() ? R.string.BTN_NO_THANKS
                        : R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton( !CountryLocale.isIN() ? R.string.contact_us
                        : R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SelfServiceHelper.getInstance().forceToComposePage(context, null, orderId);
                    }
                }).setCancelable(true).
                create().
                show();
    }

    /**
     * Same dialog, with labels chosen by order type instead of country. An FPOrder gets No thanks
     * and OK; other orders get OK and contact us. The positive button always opens feedback with
     * order.getId().
     */
    public void showCannotCancelDialog(final Activity context, final BaseOrder order) {

        new AlertDialog.Builder(context).
                setTitle(R.string.TXT_ARE_YOU_SURE).
                setMessage(R.string.DLG_MSG_CANCEL_MIXED_ORDER).
                setNegativeButton(order instanceof FPOrder ? R.string.BTN_NO_THANKS
                        : R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton( order instanceof FPOrder ? R.string.TXT_OK
                        : R.string.contact_us, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SelfServiceHelper.getInstance().forceToComposePage(context, null, order.getId());
                    }
                }).setCancelable(true).
                create().
                show();
    }

    /**
     * Passes the order id and the order-list count as extras to the cancel-reason screen and
     * slides it in from the right.
     */
    public void goToFeedbackCancelOrderQuestionActivity(Activity context,String orderId,int listCount){
        Intent intent = new Intent(context, FeedbackCancelOrderQuestionActivity.class);
        intent.putExtra("orderId",orderId);
        intent.putExtra("listCount",listCount);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
    }

    /**
     * The shipped check comes first and overrides cancelable. Example: shipped true and cancelable
     * true still shows the has-shipped dialog. An unshipped, cancelable order gets a confirmation
     * whose OK opens the cancel-reason screen. Otherwise the cannot-cancel dialog is shown.
     */
    private void showCancelConfirmDialog(Activity context,String orderId, int listCount, boolean cancelable, boolean isOrderShipped){
        if(isOrderShipped){
            showHasShippedDialog(context,orderId);
        }else {
            if (cancelable) {
                new AlertDialog.Builder(context).
                        setTitle(R.string.TXT_ARE_YOU_SURE).
                        setMessage(R.string.TXT_CANCEO_ORDER_CONFIRM).
                        setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                goToFeedbackCancelOrderQuestionActivity(context, orderId, listCount);
                            }
                        }).setNegativeButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().
                        show();
            } else {
                showCannotCancelDialog(context,orderId);
            }
        }
    }
    /**
     * Contact us opens the feedback screen for this order, and OK only closes the dialog. A null
     * activity is logged and nothing is shown.
     */
    public void showHasShippedDialog(final Activity context, final String orderId) {
        if (context == null) {
            Logger.error(LOG_TAG, "showCannotMakeChangeDialog: context == null");
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.SS_CANNOT_CANCEL)
                .setMessage(R.string.SS_CANNOT_CANCEL_BODY)
                .setNegativeButton(R.string.contact_us, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SelfServiceHelper.getInstance().forceToComposePage(context, null, orderId);
                    }
                })
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Keeps the progress dialog up until the API answers. Both the success and the failure path
     * dismiss it before doing anything else.
     */
    public void doCancelOrder(final Activity context, final String bookId, final int listCount, String cancelReason, final String orderID,String reasonText) {
        showProgress(context, CountryLocale.getString(R.string.TXT_CANCEL_ORDER), CountryLocale
                .getString(R.string.TXT_GETTING_HISTORY_MSG));
        PhotoBookAPI.getsInstance().cancelOrder(bookId, cancelReason,reasonText, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject data) {
                dismissProgress();
                Logger.debug(LOG_TAG,"cancel order onSuccess: "+data);
                // Success needs a non-null response whose "result" is true. A false or missing
                // result goes to processErrorMessage with type 2, so code 21 shows the
                // cancel-order text, and bookId becomes the local id that code 17, 19, 20 and 22
                // delete.
                if (data != null&& data.optBoolean("result")) {
                    if (context == null) {
                        Logger.error(LOG_TAG, "onSuccess: activity == null");
                        return;
                    }
                    CartSummary cartSummary = new CartSummary();
                    CartSummary.convertResponseToOrderInfo(data, cartSummary);
                    Intent intent = new Intent(context, SelfServiceOrderConfirmActivity.class);
                    // String concatenation turns the JSON into its text, because Intent extras
                    // cannot carry a JSONObject. The parsed CartSummary is sent next to it.
                    intent.putExtra("orderInfo", "" + data);
                    intent.putExtra("OrderSummary", cartSummary);
                    intent.putExtra("ShippingMethod", "");
                    intent.putExtra("PayMethod", "");
                    intent.putExtra("from", "cancel");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    context.startActivity(intent);
                    context.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

                    // Calls Account.setLastOrderNo after starting the confirmation screen, and
                    // only when the caller's order list had at most one entry.
                    if (listCount <= 1) {
                        Account.setLastOrderNo();
                    }
                } else {
                    processErrorMessage(context, data,bookId,2,orderID);
                }
            }

            @Override
            public void onFailed(JSONObject error) {
                dismissProgress();
                processErrorMessage(context, error,bookId,2,orderID);
                Logger.debug(LOG_TAG,"cancel order onFailed: "+error);
            }
        });
    }

    /**
     * Deletes every self-service book except the one whose UUID matches the stored "last_book_id",
     * compared without regard to case. Null entries are skipped, and a book with an empty UUID
     * never matches, so it is deleted. Example: stored "AB12" with books "ab12" and "cd34" deletes
     * only "cd34".
     */
    public void deleteInProgressSelfServiceBook(){
        ArrayList<PhotoBook> selfServiceBooks = PhotoBookManager.getInstance().getAllSelfServiceBooks();
        if(selfServiceBooks!=null&&!selfServiceBooks.isEmpty()){
            for (PhotoBook book : selfServiceBooks) {
                if (book!=null&&!(!TextUtils.isEmpty(book.getUUID())&&book.getUUID().equalsIgnoreCase(SecurePreferenceManager.instance().getString("last_book_id", null)))) {
                    PhotoBookManager.getInstance().deletePhotoBook(book.getUUID());
                }
            }
        }
    }

    /**
     * An empty or null id returns false at once. Otherwise it scans the list from
     * getSelfServiceBooks(false) and compares UUIDs without regard to case, returning on the first
     * match.
     */
    public boolean isSelfServiceBookShownInProgress(String uuid) {
        if(TextUtils.isEmpty(uuid)){
            Logger.error(LOG_TAG, "isSelfServiceBookShownInProgress--->bookID==null!");
            return false;
        }
        ArrayList<PhotoBook> selfServiceBooks = PhotoBookManager.getInstance().getSelfServiceBooks(false);
        if (selfServiceBooks != null && !selfServiceBooks.isEmpty()) {
            for (PhotoBook book : selfServiceBooks) {
                if (book.getUUID().equalsIgnoreCase(uuid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * On success, the chosen address is marked as selected in the local address book before the
     * confirmation screen opens. The screen gets the address id and from "changeAddress", and the
     * response is converted with the self-service converter, not the one doCancelOrder uses.
     */
    public void doChangeAddress(final Activity context, final String orderID,final String addressId) {
        showProgress(context, "", CountryLocale
                .getString(R.string.TXT_GETTING_HISTORY_MSG));
        PhotoBookAPI.getsInstance().selfServiceChangeOrderAddress(orderID, addressId, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject data) {
                dismissProgress();
                Logger.debug(LOG_TAG, "onSuccess: "+data);
                if (data != null&& data.optBoolean("result")) {
                    Account.getAddressBook().setSelectedByID(addressId);

                    CartSummary cartSummary = new CartSummary();
                    CartSummary.selfServiceConvertResponseToOrderInfo(data, cartSummary);
                    Intent intent = new Intent(context, SelfServiceOrderConfirmActivity.class);
                    intent.putExtra("orderInfo", "" + data);
                    intent.putExtra("OrderSummary", cartSummary);
                    intent.putExtra("ShippingMethod", "");
                    intent.putExtra("PayMethod", "");
                    intent.putExtra("addressId", addressId);
                    intent.putExtra("from", "changeAddress");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    context.startActivity(intent);
                    context.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                }else if(data!=null){
                    processErrorMessage(context, data, null, 3, orderID);
                }
            }

            @Override
            public void onFailed(JSONObject error) {
                dismissProgress();
                processErrorMessage(context,error,null,3, orderID);

            }
        });
    }

    /**
     * After confirmation it opens the cancel-reason screen with only the order id; unlike
     * goToFeedbackCancelOrderQuestionActivity, no listCount extra is sent. No thanks only closes
     * the dialog.
     */
    public void fpCancelOrder(final Activity context, final String orderId){
        new AlertDialog.Builder(context).
                setTitle(R.string.TXT_ARE_YOU_SURE).
                setMessage(R.string.TXT_CANCEO_ORDER_CONFIRM).
                setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(context, FeedbackCancelOrderQuestionActivity.class);
                        intent.putExtra("orderId",orderId);
                        context.startActivity(intent);
                        context.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    }
                }).setNegativeButton(R.string.TXT_NO_THANKS, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().
                show();
    }
    /**
     * The defaults replace only null values. An empty string, such as optString returns for a
     * missing key, is shown as it is. OK finishes the activity, but closing the cancelable dialog
     * with back leaves the activity open.
     */
    public void errorMessage(final Activity activity, String title, String message) {
        new AlertDialog.Builder(activity).setTitle(title==null?CountryLocale
                .getString(R.string.DLG_TITLE_FREEPRINTS_SERVER_ERROR):title)
                .setMessage(message==null?CountryLocale
                        .getString(R.string.DLG_TEXT_FREEPRINTS_SERVER_ERROR):message)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.finish();
                    }
                }).create().show();
    }

    /**
     * Replaces the cart with the reordered one, then fetches the order's photos and routes by
     * login and address state. Without a photosKey, the progress dialog is dismissed and no screen
     * opens.
     */
    public void fpReOrder(final Activity context, String reorderID, final String photosKey, final int addressAction, final BaseOrder order) {
        // The same progress dialog stays up through the reorder request and the photo loading. It
        // is dismissed in the photo callback, when photosKey is empty, or when the activity is
        // finishing.
        showProgress(context, CountryLocale.getString(R.string.DLG_TITLE_REORDER), CountryLocale
                .getString(R.string.TXT_GETTING_HISTORY_MSG));
        FreePrintsApi.getsInstance().reorderInfo(reorderID, new FreePrintsApi.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // The warning dialog is shown before the cart is replaced, and the message dialog
                // after it. If both are present they stack, and the message dialog is on top
                // because it is shown later.
                if(data.has("warning") && !data.optString("warning").isEmpty()){
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle(R.string.DLG_TITLE_REORDER);
                    alertDialog.setMessage(data.optString("warning"));
                    alertDialog.setPositiveButton(R.string.TXT_OK,null);
                    alertDialog.show();
                }
                try {
                    // The cart-change reason is saved with the current order guid before the cart
                    // is cleared, then reorderCart is loaded into the cart. An exception is
                    // printed and the flow goes on with whatever cart state it left.
                    JSONObject reorderCart = data.optJSONObject("reorderCart");
                    AnalyticsTracker.getInstance().saveCartChangedParams(OrderManager.getInstance().getGuid(),
                            AnalyticsTracker.CartChangeReason.REASON_REORDER);
                    PrintCart.getInstance().ClearCartItems(PrintCart.CartClearMode.Default);
                    OrderManager.getInstance().getFreePrintsCart().reOrder(reorderCart);
                }catch (Exception e){
                    e.printStackTrace();
                }

                if(data.has("message") && !data.optString("message").isEmpty()){
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle(R.string.DLG_TITLE_REORDER);
                    alertDialog.setMessage(data.optString("message"));
                    alertDialog.setPositiveButton(R.string.TXT_OK,null);
                    alertDialog.show();
                }

                // Stops before photo loading and navigation when the activity is finishing,
                // dismissing the progress dialog so it does not outlive the screen.
                if(context.isFinishing()){
                    dismissProgress();
                    return;
                }
                if (photosKey != null && !photosKey.isEmpty()) {
                    // The listener is registered before getPhotos(photosKey) starts the load. It
                    // fills in the cart items and then routes to the next screen.
                    AlbumPhotosLoader.getInstance().setPhotosListener(new AlbumPhotosLoader.AlbumPhotosListener() {
                        @Override
                        public void OnSuccessGetPhotos(HashMap<String, Photo> photos) {
                            Logger.debug(LOG_TAG, "OnSuccessGetPhotos: ");
                            if (photos != null && photos.size() > 0) {
                                List<CartItem> items = OrderManager.getInstance()
                                        .getFreePrintsCart().getItems();

                                // Cart items are matched to photos by item ID used as the map key.
                                // A matched item gets its URI, preview and size; an unmatched item
                                // keeps its old values. A null or empty map is only logged, and
                                // routing still goes ahead.
                                for (int i = 0; i < items.size(); ++i) {
                                    CartItem cartItem = items.get(i);
                                    String itemID = cartItem.getItemID();
                                    Photo photo = photos.get(itemID);
                                    if (photo != null) {
                                        cartItem.setUri(photo.path, itemID);
                                        cartItem.setPreview(photo.lowResPath);
                                        cartItem.setWidthHeight(photo.width, photo.height);
                                    }
                                }
                            } else {
                                Logger.error(LOG_TAG, "OnSuccessGetPhotos--->error! photos==null!");
                            }
                            dismissProgress();

                            try {
                                Bundle bundle;
                                // Routing: logged in with an address uses addressAction, where 1
                                // selects the order's original address and opens the cart in
                                // duplicate mode, 3 opens the editor for another address, and any
                                // other value opens no screen. Logged in without an address opens
                                // the new-user address editor with isReorder. Not logged in opens
                                // sign-in.
                                if (Account.hasLogin()) {
                                    if (Account.hasAddress()) {
                                        switch (addressAction) {
                                            case 1://reorder use original address
                                                // The order's address id is selected in the address
                                                // book, then the selected address is read back and
                                                // handed to OrderManager as the shipping address
                                                // before the cart opens.
                                                Account.getAddressBook().setSelected(order.getAddress_id());
                                                ShippingAddress address = Account.getAddressBook().getSelected();
                                                OrderManager.getInstance().putShippingAddress(address);
                                                PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType.FP);
                                                Intent intent = new Intent();
                                                intent.setClass(context, ShoppingCartActivity.class);
                                                intent.setAction(ManageAddressActivity.ACTION_DUPLICATE);
                                                context.startActivity(intent);
                                                context.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                                                break;
                                            case 3://reorder use another address
                                                PAProductManager.getInstance().setFreeprintsProductType(PAProductManager.eFreeprints_ProductType
                                                        .FP);
                                                intent = new Intent();
                                                intent.setClass(context, EditAddressActivity.class);
                                                intent.setAction(EditAddressActivity.ACTION_SELFSERVICE_FRIEND_ADDRESS);
                                                context.startActivity(intent);
                                                context.overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                                                break;

                                        }
                                    } else {
                                        Intent intent = new Intent();
                                        intent.setClass(context, EditAddressActivity.class);
                                        intent.putExtra("isReorder", true);
                                        intent.setAction(EditAddressActivity.ACTION_NEW_USER);
                                        context.startActivity(intent);
                                        context.overridePendingTransition(R.anim.fade_in,
                                                R.anim.no_animation);
                                    }
                                } else {
                                    bundle = new Bundle();
                                    bundle.putInt("SelectPage", 1);

                                    Intent i = new Intent(context, SigninActivity.class);
                                    // Passes ReviewAddressActivity's class name as ForwardPage,
                                    // after removing a fixed package prefix from it when present.
                                    i.putExtra("ForwardPage", ReviewAddressActivity.class.getName().replace("com.alnoro.freeprints.", ""));
                                    i.addCategory(Intent.CATEGORY_DEFAULT);
                                    context.startActivity(i);
                                    context.overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);

                                }
                            }catch (Exception e){
                                // An exception anywhere in the routing is reported through
                                // PhotoBookLogger and does not leave the callback.
                                PhotoBookLogger.sendExceptionToGA(e);
                            }
                        }
                    });

                    AlbumPhotosLoader.getInstance().getPhotos(photosKey);
                } else {
                    dismissProgress();
                }
            }

            @Override
            public void onFailed(JSONObject error) {
                // On failure, nothing happens if the activity is finishing. Otherwise the server's
                // title and message are shown, and that dialog's OK finishes the activity.
                if(context.isFinishing()){
                    return;
                }
                Logger.debug("self service reorder fail:",error.toString());
                dismissProgress();
                errorMessage(context,error.optString("title"),error.optString("message"));
            }
        });
    }

    /**
     * A null or empty book locale counts as a match. Otherwise the book's locale must equal the
     * current locale string, ignoring case. Example: a book with no locale always passes.
     */
    public boolean equalsBookLocale(String pbLocale) {
        return TextUtils.isEmpty(pbLocale) || pbLocale.equalsIgnoreCase(CountryLocale.getLocaleString());
    }

    /**
     * Shown by the edit flow when a book's locale differs from the current one. Its OK only closes
     * the dialog.
     */
    private void showOrderShippedDialog(final Activity context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.DLG_TITLE_REORDER_EDIT_OK)
                .setMessage(R.string.TXT_ORDER_HAS_SHIPPED)
                .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true).create().show();
    }
    /**
     * Parses each entry of "reorderBook" in the order the key iterator gives, and returns the
     * locale of the first one that loads as a non-null PhotoBook. It returns null when none loads,
     * and also after a JSONException, which is printed.
     */
    public String getReorderBookLocale(JSONObject orderData) {
        String locale = null;
        try {
            JSONObject reorderBooks = orderData.optJSONObject("reorderBook");
            Iterator<?> iterator = reorderBooks.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                PhotoBook book = PhotoBook.loadWithOnlineJSON((JSONObject) reorderBooks.get(key), false, false, true, null);
                if (book != null) {
                    locale = book.getBookLocale();

                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return locale;
    }

    /**
     * The callback is called only on success, always with a list, which is empty when "pss_list"
     * is missing or cannot be parsed. On failure a toast shows the server message, or nothing when
     * the error is null, so callers must not depend on the callback in that case.
     */
    public void getOrderInfo(Context context, String orderId, String appendUrl, final OrderInfoCallback callback) {
        showProgress(context, CountryLocale.getString(R.string.TXT_GETTING_HISTORY),
                CountryLocale.getString(R.string.TXT_GETTING_HISTORY_MSG));
        PhotoBookAPI.getsInstance().orderInfo(orderId,appendUrl,new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject data) {
                dismissProgress();
                List<SelfServiceMenuInfo> selfServiceMenuInfoList = new ArrayList<>();
                try {
                    // Overwrites the shared cart on every success, with null when there is no
                    // "cart". Calling this for another order before editing therefore changes
                    // which books startEditBooks loads.
                    cartJson = data.optJSONObject("cart");
                    if(data.has("pss_list") && data.optJSONArray("pss_list")!= null){
                        // The anonymous TypeToken subclass keeps the generic element type, so Gson
                        // builds SelfServiceMenuInfo objects instead of plain maps.
                        final Type menuInfoListType = new TypeToken<List<SelfServiceMenuInfo>>(){}.getType();
                        List<SelfServiceMenuInfo> infos = GsonHolder.getGsonInstance().fromJson(data.getJSONArray("pss_list").toString(),menuInfoListType);
                        if(infos!=null){
                            selfServiceMenuInfoList.addAll(infos);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.success(selfServiceMenuInfoList);
            }

            @Override
            public void onFailed(JSONObject data) {
                dismissProgress();
                if(data==null){
                    return;
                }
                SafeToast.makeText(context,data.optString(HttpHelper.kResponseMessage), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * An album that is not ready gets only an informational dialog. Otherwise a warning dialog
     * appears where the negative button, labelled OK, starts the edit, and the positive button,
     * labelled Cancel, only closes it.
     */
    public void showEditTip(final Activity context, final SelfEditParam selfEditParam) {
        if(!selfEditParam.isAlbumReady()) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.DLG_TITLE_GENERATE_REORDER)
                    .setMessage(R.string.DLG_MSG_GENERATE_EDIT)
                    .setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).create().show();
        }else{
            new AlertDialog.Builder(context)
                    .setTitle(R.string.TXT_EDIT_PHOTO_BOOK)
                    .setMessage(R.string.TXT_DELAY_WARNING_MSG)
                    .setNegativeButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            beginEdit(context, selfEditParam);
                        }
                    }).setPositiveButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    /**
     * The progress dialog stays up through the heartbeat call and, on success, into
     * resumeOrStartEdit. On failure it is dismissed and the error goes to processErrorMessage with
     * type 1, the book id as local id and the order id.
     */
    private void beginEdit(final Activity context, final SelfEditParam selfEditParam) {
        showProgress(context,null, CountryLocale
                .getString(R.string.TXT_GETTING_HISTORY_MSG));
        HeartBeatUtils.INSTANCE.startHeartBeat(selfEditParam.getBook().getId(), new HeartBeatUtils.HeartBeatCallback() {
            @Override
            public void onSuccess(JSONObject pBookInfo) {
                resumeOrStartEdit(context, selfEditParam);
            }

            @Override
            public void onFailed(JSONObject error) {
                dismissProgress();
                processErrorMessage(context, error, selfEditParam.getBook().getId(),1, selfEditParam.getOrderId());
            }
        });
    }

    /**
     * If a local copy exists and is shown in progress, the progress dialog is dismissed and the
     * user decides. A locale mismatch shows the shipped dialog. The same menu action as the book's
     * stored edit action, outside "checkout", offers continue or start over. Any other case clears
     * the last edit and reloads. With no local copy shown in progress, it reloads directly with
     * the progress dialog still up.
     */
    private void resumeOrStartEdit(final Activity activity, final SelfEditParam selfEditParam) {
        final PhotoBook existBook = PhotoBookManager.getInstance().getPhotoBook(selfEditParam.getBook().getId());
        if (existBook != null && isSelfServiceBookShownInProgress(selfEditParam.getBook().getId())) {
            dismissProgress();
            if (!equalsBookLocale(existBook.getBookLocale())) {
                showOrderShippedDialog(activity);
            } else {
                if (selfEditParam.getSelfServiceMenuInfo().getId().equals(existBook.getSelfServiceEditAction())&&!"checkout".equals(selfEditParam.getSelfServiceMenuInfo().getOption_type())) {
                    new AlertDialog.Builder(activity).
                            setTitle(R.string.TXT_CONTINUE_EDIT).
                            setMessage(R.string.TXT_BOOK_ALREADY_EDITED).
                            setNegativeButton(R.string.TXT_MAKE_CHANGE_CONTINUE, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Continue keeps the local edits: the last edit is cleared
                                    // with true, the existing book becomes current, is marked
                                    // self-service, gets the order's cover as preview and is
                                    // saved. continueEdit true then makes startEditBooks skip
                                    // reloading this book.
                                    SelfServiceCart.INSTANCE.clearLastEditBook(selfEditParam, true);
                                    PhotoBookManager.getInstance().setCurrentPhotoBook(existBook);
                                    existBook.setkBookIsSelfService(true);
                                    existBook.setPreviewUrl(selfEditParam.getBook().getCover());
                                    existBook.save();

                                    startEditBooks(activity, selfEditParam, true);
                                }
                            }).setNeutralButton(R.string.TXT_MAKE_CHANGE_START_OVER, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Start over clears with false and shows the progress dialog again,
                            // because it was dismissed above and startEditBooks only dismisses it
                            // inside each book's load callback.
                            SelfServiceCart.INSTANCE.clearLastEditBook(selfEditParam, false);
                            showProgress(activity, null, CountryLocale
                                    .getString(R.string.TXT_GETTING_HISTORY_MSG));
                            startEditBooks(activity, selfEditParam, false);
                        }
                    }).setPositiveButton(R.string.TXT_CANCEL, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                } else {
                    SelfServiceCart.INSTANCE.clearLastEditBook(selfEditParam, false);
                    showProgress(activity, null, CountryLocale
                            .getString(R.string.TXT_GETTING_HISTORY_MSG));
                    startEditBooks(activity, selfEditParam, false);
                }
            }
        } else {
            startEditBooks(activity, selfEditParam, false);
        }
    }

    /**
     * Needs cartJson from an earlier getOrderInfo; with none it returns at once. Each book in the
     * order is rebuilt from the "photobooks" entry under its id. A missing entry throws a
     * JSONException that is caught outside the loop, so the books after it are not started.
     */
    private void startEditBooks(final Activity activity, final SelfEditParam selfEditParam, boolean continueEdit) {
        pendingBookCount = 0;
        try {
            if (cartJson == null) {
                return;
            }
            SelfServiceCart.INSTANCE.setCartData(cartJson);
            JSONObject photoBooksJson = cartJson.optJSONObject("photobooks");
            WDOrder.PurchasedBook[] books = selfEditParam.getBooks();
            for (int index = 0; index < books.length; ++index) {
                final String bookId = books[index].getId();
                // In continue mode, the selected book is counted without a reload. Example: an
                // order with one book and continueEdit true reaches 1 of 1 here and calls
                // goTargetScreen with no loading at all.
                if(continueEdit && bookId.equals(selfEditParam.getBook().getId())){
                    ++pendingBookCount;
                    if (pendingBookCount == books.length) {
                        SelfServiceCart.INSTANCE.goTargetScreen(activity, selfEditParam);
                    }
                    continue;
                }
                final int finalIndex = index;
                // Each load is asynchronous; the listener captures the book id and the index so it
                // can find the same book and its cover when it completes.
                addSelfServiceBook((JSONObject) photoBooksJson.get(books[index].getId()), bookId, new PhotoBook.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete() {
                        dismissProgress();
                        try {
                            PhotoBook book = PhotoBookManager.getInstance().getPhotoBook(bookId);
                            // A book whose locale does not match shows the shipped dialog and is
                            // not counted, so goTargetScreen never runs for this edit. Example: 2
                            // books with one mismatch stop at 1 of 2.
                            if (!equalsBookLocale(book.getBookLocale())) {
                                showOrderShippedDialog(activity);
                            } else {
                                book.setPreviewUrl(books[finalIndex].getCover());
                                book.save();
                                // Only the book the user chose to edit becomes the current photo
                                // book. The other books in the order are loaded and saved but not
                                // made current.
                                if (book.getUUID().equals(selfEditParam.getBook().getId())) {
                                    PhotoBookManager.getInstance().setCurrentPhotoBook(book);
                                }
                                // Navigation happens once, when the last ready book brings the
                                // shared counter to the array length, whatever order the loads
                                // finish in.
                                ++pendingBookCount;
                                if (pendingBookCount == books.length) {
                                    SelfServiceCart.INSTANCE.goTargetScreen(activity, selfEditParam);
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by getOrderInfo with the parsed self-service menu entries, and only when the request
     * succeeds.
     */
    public interface OrderInfoCallback{
        void success(List<SelfServiceMenuInfo> selfServiceMenuInfoList);
    }
}
