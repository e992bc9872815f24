/*
 * Runs the self-inking stamp upsell screen. On create it enters upsell mode for checkout launches,
 * records tracking and starts cart creation. It then waits until both the price table and the
 * template cache are ready before showing the template list fragment, with a progress dialog up in
 * the meantime. Readiness arrives through two listeners, the template cache observer and
 * priceReadyNow, and each checks both flags, so whichever finishes last shows the list. Picking a
 * template goes through jumpToPersonalize, which first makes sure a cart GUID and cookie exist.
 * Back presses and error dialogs lead into exitUpsell, which picks the exit route from the static
 * comeFrom placement. In the five countries checked in onCreate, the activity finishes at once
 * instead.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.CountryUtils;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsHelper;
import com.zalrolix.MyDealsNavigator;
import com.zalrolix.dialog.OrderCompleteDialog;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.resources.AppResources;
import com.zalrolix.retrofit.FreePrintsHolidayApi;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellPlacement;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardUploadActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.layout.InkStampTemplateCache;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.pricing.PriceTable;

import org.json.JSONObject;

public class MDSelfInkStampActivity extends MDBaseUpsellActivity implements PriceTable.PriceListener{
    private static final String TAG = MDSelfInkStampActivity.class.getSimpleName();
    /**
     * show the bottom ui once prices and templates are ready
     */
    private boolean showBottomOnReady = true;

    /**
     * Created once in onCreate and reused by every showProgress call; it stays null when onCreate
     * finishes early for an excluded country, hence the null check in hideProgress.
     */
    private ProgressDialog progressDialog;

    /**
     * The template list; created in onCreate and set to null in onDestroy, so showFragment and
     * setHasEdited must tolerate null.
     */
    private InkStampTemplateListFragment bottomFragment;
    /**
     * Created on the first showPersonalizeFragment and reused after that; whether it is added
     * decides what back does.
     */
    private InkStampDesignFragment personalizeFragment;
    /**
     * Kept so onDestroy can remove the same observer that onCreate added to the shared template
     * cache.
     */
    private InkStampTemplateCache.TemplateCallback layoutListener;

    /**
     * Bound to the looper of the thread that constructs the activity; used to delay price results
     * and retries by 300 ms.
     */
    private Handler handler = new Handler();

    /**
     * set when launched with screen 0 shown before
     */
    private boolean fromScreenZero = false;

    /**
     * Built on the first error and reused afterward; its message is replaced each time it is
     * shown.
     */
    private AlertDialog errorDialog = null;

    /**
     * mark if any edit of card is made
     */
    private boolean edited = false;

    /**
     * record current templateID
     */
    private String templateId;

    /**
     * Static, so it outlives this instance and is exposed through getComeFrom; a launch without
     * the extra keeps the previous launch's value, and it starts as CHECKOUT.
     */
    private static UpsellPlacement comeFrom = UpsellPlacement.CHECKOUT;

    /**
     * number of cart creation retries, up to 3
     */
    private int cardRetryCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If any of these five country checks is true, the whole setup is skipped and the activity
        // finishes.
        if(!CountryUtils.isDE() && !CountryUtils.isFR()
                && !CountryUtils.isIT() && !CountryUtils.isES() && !CountryUtils.isBE()) {
            // layout
            setContentView(AppResources.Layout2.md_activity_ink_stamp);
            setmToolbar(AppResources.Id.holidaycardbar);
            // toolbar
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            ActionBar ab = getSupportActionBar();
            if(ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);

                getSupportActionBar().show();
            }
            setHomeAsUp(AppResources.DiecutResources.ic_action_arrow_left, false);

            // get params
            UpsellPlacement from = (UpsellPlacement) getIntent().getSerializableExtra("INTENT_PARAM_FROM");

            if (from != null) {
                // Only a non-null extra overwrites the static placement.
                comeFrom = from;
            }
            // add a value pass in
            fromScreenZero = getIntent().getBooleanExtra("INTENT_PARAM_HAS_SCREEN_0", false);

            // check the from key, enter upsell mode if from checkout
            if (comeFrom != null && comeFrom == UpsellPlacement.CHECKOUT) {
                // Only checkout launches enter upsell mode; other placements leave the mode as it
                // was.
                MyDealsUpsellManager.getInstance().enterUpsellMode();
            }

            // notify, PCU shown
            InkStampUpsellManager.getInstance().setPCUShown(true);
            // Marks the screen as shown, then records and tracks it under the holiday id taken
            // from the template cache.
            InkStampUpsellManager.getInstance().setLastClicked(InkStampTemplateCache.getHolidayId(), 4);
            InkStampUpsellManager.getInstance().trackInkStamp(InkStampTemplateCache.getHolidayId());

            // init cart
            if (TextUtils.isEmpty(MDSelfInkStampCart.getInstance().getGuid())
                    || TextUtils.isEmpty(MDSelfInkStampCart.getInstance().getCookie())) {
                // Cart creation runs in the background and nothing waits for it; jumpToPersonalize
                // checks the GUID and cookie again before the design step, so a late or failed
                // creation is handled there.
                createCartIfNeeded();
            }

            // init progress
            progressDialog = new ProgressDialog(this);

            // Created before the listener and the readiness check, because both may show it.
            bottomFragment = new InkStampTemplateListFragment();

            // get the list
            layoutListener = new InkStampTemplateCache.TemplateCallback() {

                @Override
                public void LayoutTemplateSucceeded() {
                    Logger.debug("zzzzz", "SelfInkStampActivity--->LayoutTemplateUpdated, TemplateReady!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                    // Progress is hidden on every template success. The list appears only if
                    // prices are ready too and showBottomOnReady is still set. If prices are ready
                    // but templates are not, the screen finishes. If prices are not ready, the
                    // screen keeps waiting for priceReadyNow.
                    hideProgress();
                    if (PriceTable.isReady() && InkStampTemplateCache.isReady()) {
                        Logger.debug("zzzzz", "SelfInkStampActivity--->LayoutTemplateUpdated, TemplateReady, isPirceReady!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        if (showBottomOnReady) {
                            showFragment(bottomFragment);
                        }
                    } else {
                        if (PriceTable.isReady()) {
                            finish();
                        }
                    }
                }

                @Override
                public void LayoutTemplateFailed(String msg) {

                    // Template failures use the shared retry dialog with this message, or a
                    // default text when the message is empty.
                    showError(msg);
                }
            };
            // Registered before the readiness check, so a load that completes afterward still
            // reaches the listener.
            InkStampTemplateCache.getInstance().addObserver(layoutListener);

            // decide if the bottom card has to be show here
            if (PriceTable.isReady() && InkStampTemplateCache.isReady()) {
                Logger.debug("zzzzz", "SelfInkStampActivity--->onCreate, TemplateReady, isPirceReady!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                // Both are already cached, for example from an earlier visit, so the list shows at
                // once with no progress dialog.
                showFragment(bottomFragment);
            } else {
                // Otherwise only the missing parts are requested; each reports through its own
                // callback, and the last one to finish shows the list.
                showProgress(CountryUtils.getString(AppResources.DialogTextId.DLG_TITLE_CONNTECTING_TO_SERVER), CountryUtils.getString(AppResources.DialogTextId.TXT_GETTING_HISTORY_MSG));
                if (!PriceTable.isReady()) {
                    // loadPrices registers this activity as a price listener before starting the
                    // update.
                    loadPrices();
                }
                if (!InkStampTemplateCache.isReady()) {
                    refreshFromServer();
                }
            }

            if (comeFrom == UpsellPlacement.CHECKOUT
                    && !fromScreenZero
                    && !finishing) {
                // Shown only for checkout launches that did not pass screen 0, and only when the
                // inherited finishing flag is not set.
                OrderCompleteDialog.showWindow(this);

            }

            // mark the notice flag if it was never set
            if (SecurePrefs.instance().getString(CacheKeys.getInstance().addPrefixForCacheKey("holidaycard_notice"), null) == null
                    && comeFrom != UpsellPlacement.LEFT_DRAWER) {
                // Set to true only when nothing is stored under the prefixed key and the launch is
                // not from the left drawer.
                SecurePrefs.instance().putBoolean(CacheKeys.getInstance().addPrefixForCacheKey("holidaycard_notice"), true);
            }
            //avoid remind if from Mydeals Drawer
            if (comeFrom == UpsellPlacement.LEFT_DRAWER) {
                // Written on every left drawer launch, overriding any earlier value.
                SecurePrefs.instance().putBoolean(CacheKeys.getInstance().addPrefixForCacheKey("holidaycard_notice"), false);
            }
        } else {
            // layoutListener stays null on this path, so onDestroy skips removing it.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // reset edited flag
        setHasEdited(false);
        // Removing the observer and the price listener stops the shared caches from calling into a
        // destroyed activity.
        if (layoutListener != null) {
            InkStampTemplateCache.getInstance().removeObserver(layoutListener);
        }
        PriceTable.unregListener(this);

        // clear caches
        bottomFragment = null;
        // Once these are null, the checks in onActivityResult, showFragment and setHasEdited skip
        // the fragments.
        personalizeFragment = null;
    }

    @Override
    protected void onPause(){
        super.onPause();

    }

    @Override
    protected void onResume(){
        super.onResume();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are passed on by hand to each fragment still referenced, whether or not it is
        // attached.
        if (bottomFragment != null) {
            bottomFragment.onActivityResult(requestCode, resultCode, data);
        }
        // forward the result to the personalize fragment as well
        if (personalizeFragment != null) {
            personalizeFragment.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onBackPressed() {
        // if personalized page shown
        if (personalizeFragment != null && personalizeFragment.isAdded()) {
            // While the design fragment is attached, back returns to the template list instead of
            // leaving.
            jumpToHolidayCard();
        } else {
            // From checkout the user must confirm before leaving; post holiday card launches just
            // close; all other placements go straight to exitUpsell.
            if (comeFrom == UpsellPlacement.CHECKOUT) {
                confirmCancelUpsell();
            } else if (comeFrom == UpsellPlacement.POST_HOLIDAY_CARD){
                finish();
            } else {
                exitUpsell();
            }
        }
    }

    /**
     * back to the list show, just show the fragment again, will NOT call backpressed
     */
    public void jumpToHolidayCard() {
        // Set again so that price or template callbacks arriving later may show the list.
        showBottomOnReady = true;

        // show the list fragment after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 260 ms later on a new Handler; if onDestroy has cleared bottomFragment by
                // then, showFragment returns without doing anything.
                showFragment(bottomFragment);
            }
        }, 260);
    }

    /**
     * save the templateID, and check cartID
     */
    public void jumpToPersonalize(final String templateID) {
        // Saved in the field so the retry dialog can call this method again with the same
        // template.
        this.templateId = templateID;

        // re-initialize cart GUID if not set up yet
        if (TextUtils.isEmpty(MDSelfInkStampCart.getInstance().getGuid())
                || TextUtils.isEmpty(MDSelfInkStampCart.getInstance().getCookie())) {
            // With no GUID or cookie, for example because the creation started in onCreate has not
            // finished or ran out of retries, a cart is created before moving on.
            showProgress(CountryUtils.getString(AppResources.DialogTextId.DLG_TITLE_CONNTECTING_TO_SERVER), CountryUtils.getString(AppResources.DialogTextId.TXT_GETTING_HISTORY_MSG));
            FreePrintsHolidayApi.getInstance().createCard(new FreePrintsHolidayApi.HolidayApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // A null response, or one where "result" is false, hides the progress dialog
                    // and shows the retry dialog, as onFailed does.
                    if (response != null) {
                        // create succesfully
                        if (response.optBoolean("result")) {
                            // save the data
                            String cartGUID =response.optString("cart_id");
                            String cartCookie =response.optString("cart_cookie");
                            // The cart is saved before the design fragment is shown, and progress
                            // is hidden after the transaction is committed.
                            MDSelfInkStampCart.getInstance().setCartGUID(cartGUID, cartCookie);
                            // jump to personalize
                            showPersonalizeFragment(templateId);
                            hideProgress();
                            return;
                        }
                    }
                    // A null response, or one whose result is not true, ends here with the retry
                    // dialog.
                    hideProgress();
                    showCardCreateError();
                }

                @Override
                public void onFailed(JSONObject errorJson) {
                    // Opens the retry dialog; its Try again button calls jumpToPersonalize with
                    // the saved template id.
                    showCardCreateError();
                }
            });
        } else {
            // jump to personalize directly
            showPersonalizeFragment(templateID);
        }
    }

    private void showPersonalizeFragment(String templateID) {
        // Cleared so that a late price or template callback cannot replace the design fragment
        // with the list.
        showBottomOnReady = false;

        if (personalizeFragment == null) {
            personalizeFragment = new InkStampDesignFragment();
        }
        // Set on every call, so a reused fragment receives the newly chosen template.
        personalizeFragment.setTemplateID(templateID);

        showFragment(personalizeFragment);
    }

    /**
     * open the upload screen if the current template is not uploaded yet, else check out
     */
    public void jumpToShoppingCart() {
        // check if still have to upload
        if (!MDHolidayCardCart.getInstance().isUploadDone_CurrentTemplate(MDHolidayCardCart.getInstance().getLastEditTemplateId())) {
            // jump to upload activity
            Intent i = new Intent();
            // The upload screen is started with request code 0 and the template id of the selected
            // card item; its result comes back through onActivityResult to the fragments.
            i.setClass(this, MDHolidayCardUploadActivity.class);
            i.putExtra("templateID", MDHolidayCardCart.getInstance().getSelectedCardItem().getTemplateId());
            startActivityForResult(i, 0);
            overridePendingTransition(AppResources.AnimResources.fade_in, AppResources.AnimResources.no_animation);
        } else {
            // Checkout opens only after the upload for the last edited template is done.
            MyDealsNavigator.myDealsCheckOut(false);
        }
    }

    /**
     * exit upsell,jump to mydeals
     */
    void exitUpsell() {

        // Records the exit against the holiday id, with a different second argument for edited and
        // unedited designs.
        if (hasEdited()) {
            InkStampUpsellManager.getInstance().setLastClicked(InkStampTemplateCache.getHolidayId(), 2);
        } else {
            InkStampUpsellManager.getInstance().setLastClicked(InkStampTemplateCache.getHolidayId(), 1);
        }

        // Left drawer and post holiday card launches just close. Otherwise the inherited finishing
        // flag chooses between the no thanks route and the my deals route.
        if (getComeFrom() == UpsellPlacement.LEFT_DRAWER) {
            finish();
        } else if (getComeFrom() == UpsellPlacement.POST_HOLIDAY_CARD) {

            finish();
        } else if (finishing) {
            // When finishing, the banner is turned off. No thanks navigation runs if my deals is
            // disabled or not set to show after no thanks; otherwise the screen just closes.
            MyDealsUpsellManager.getInstance().setShowMyDealsBanner(false);
            if (!MyDealsHelper.getInstance().isMyDealsEnable() || !MyDealsUpsellManager.getInstance().isMydealsShowAfterPcuNoThanks()) {
                MyDealsNavigator.myDealsNoThanks(this);
            } else {
                finish();
            }
        } else {
            // exit upsell
            if (MyDealsUpsellManager.getInstance().isMyDealsEnable()
                    && MyDealsUpsellManager.getInstance().isMydealsShowAfterPcuNoThanks()) {
                // The my deals page opens only when it is enabled and set to show after no thanks.
                // Otherwise navigation goes back with the PCU entry point, and any exception from
                // that call is ignored.
                gotoMyDealsPage();
            } else {
                try {
                    MyDealsNavigator.myDealsBack(MyDealsNavigator.MyDealsEntryPoint.PCU, null);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * in case of multiple call to the same fragment, won't add twice to the bundle
     */
    private void showFragment(Fragment fragment) {
        // Null occurs after onDestroy clears the fields, for example when the delayed post from
        // jumpToHolidayCard runs late.
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // A fragment that is already added is only shown again, so repeated calls never add it
        // twice. A new one replaces whatever is in the container, with fades in both directions.
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.setCustomAnimations(
                    AppResources.AnimResources.fade_in, AppResources.AnimResources.fade_out,
                    AppResources.AnimResources.fade_in, AppResources.AnimResources.fade_out);
            transaction.replace(AppResources.Id.layout_fragment, fragment);
        }
        try {
            // State loss is allowed because callbacks and delayed posts may run after the activity
            // has saved its state; an IllegalStateException is logged and the switch is dropped.
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the static placement, shared by every instance of this activity.
     */
    public static UpsellPlacement getComeFrom() {
        return comeFrom;
    }

    @Override
    public void priceReadyNow() {
        try {
            // Called by PriceTable after an update; the check runs 300 ms later on the activity
            // handler, then hides progress and acts on the result.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    // If the table is ready but templates are not, nothing happens here and the
                    // template callback shows the list later. If the table is still not ready, the
                    // shared retry dialog opens.
                    if (PriceTable.isReady()) {
                        // success
                        Logger.debug("zzzzz", "SelfInkStampActivity--->priceReadyNow, isPirceReady!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        if (InkStampTemplateCache.isReady()) {
                            Logger.debug("zzzzz", "SelfInkStampActivity--->priceReadyNow, TemplateReady, isPirceReady!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                            if (showBottomOnReady) {
                                showFragment(bottomFragment);
                            }
                        }
                    } else {
                        // show dialog
                        showDefaultError();

                    }
                }
            };
            // avoid dialog popup issue
            handler.postDelayed(runnable, 300);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDefaultError() {
        // A null message makes showErrorDialog choose between the network and server texts.
        showErrorDialog(null);
    }

    private void showError(String message) {
        showErrorDialog(message);
    }

    /**
     * load prices from server
     */
    private void loadPrices() {
        // Registered before update so that even a fast completion reaches priceReadyNow; onDestroy
        // unregisters it.
        PriceTable.regListener(this);
        PriceTable.update();
    }

    private void refreshFromServer() {
        // Results come back through layoutListener, which onCreate added.
        InkStampTemplateCache.getInstance().updateFromServer();
    }

    /**
     * falls back to a network or server error message when the message is empty
     */
    private void showErrorDialog(String message) {
        try {
            String errorMessage = message;
            // Example: a template failure with an empty message and no network shows the network
            // error text; with network available, it shows the server error text.
            if (TextUtils.isEmpty(errorMessage)) {
                if(!CommonUtils.isNetworkAvailable(AppConfig.getApplication())) {
                    errorMessage = CountryUtils.getString(AppResources.DialogTextId.DLG_TEXT_PAYPAL_NETWORK_ERROR);
                } else {
                    errorMessage = CountryUtils.getString(AppResources.DialogTextId.DLG_TEXT_FREEPRINTS_SERVER_ERROR);
                }
            }

            // The buttons are bound only when the dialog is first built; later calls just reuse
            // it.
            if (errorDialog == null) {
                AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
                errorBuilder.setTitle(AppResources.DialogTextId.strGetPriceErrorTitle).setMessage(errorMessage)
                        .setNegativeButton(AppResources.DialogTextId.strGetPriceErrorLater, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // exit holiday
                                exitUpsell();
                            }
                        })
                        .setPositiveButton(AppResources.DialogTextId.strGetPriceErrorAgain, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Try again reopens progress and requests only what is still
                                // missing, 300 ms later on the activity handler.
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        showProgress(CountryUtils.getString(AppResources.DialogTextId.DLG_TITLE_CONNTECTING_TO_SERVER), CountryUtils.getString(AppResources.DialogTextId.TXT_GETTING_HISTORY_MSG));
                                        if (!PriceTable.isReady()) {
                                            loadPrices();
                                        }
                                        if (!InkStampTemplateCache.isReady()) {
                                            refreshFromServer();
                                        }
                                    }
                                };
                                // avoid dialog popup issue
                                handler.postDelayed(runnable, 300);
                            }
                        });
                errorDialog = errorBuilder.create();
            }

            // A dialog that is already showing is left alone, so a second failure while it is open
            // keeps the first message.
            if (!errorDialog.isShowing()) {
                errorDialog.setMessage(errorMessage);
                errorDialog.show();
            }
        } catch (Exception e) {
        }
    }

    private void showCardCreateError() {
        // A new dialog is built on each call; the message depends only on network availability,
        // because no server text is passed in.
        try {
            String errorMessage;
            if(!CommonUtils.isNetworkAvailable(AppConfig.getApplication())) {
                errorMessage = CountryUtils.getString(AppResources.DialogTextId.DLG_TEXT_PAYPAL_NETWORK_ERROR);
            } else {
                errorMessage = CountryUtils.getString(AppResources.DialogTextId.DLG_TEXT_FREEPRINTS_SERVER_ERROR);
            }

            AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
            errorBuilder.setTitle(AppResources.DialogTextId.strGetPriceErrorTitle).setMessage(errorMessage)
                    .setNegativeButton(AppResources.DialogTextId.strGetPriceErrorLater, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // exit holiday
                            exitUpsell();
                        }
                    })
                    .setPositiveButton(AppResources.DialogTextId.strGetPriceErrorAgain, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Tries cart creation again for the template saved in
                            // jumpToPersonalize.
                            jumpToPersonalize(templateId);
                        }
                    });
            AlertDialog errorDialog = errorBuilder.create();
            errorDialog.show();
        } catch (Exception e) {
        }
    }

    public void showProgress(String title, String message) {
        try {
            // The same dialog is reused each time and is not cancelable, so the user cannot
            // dismiss it while a load is pending; any exception is logged.
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideProgress() {
        try {
            // Null when onCreate finished early for an excluded country.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void confirmCancelUpsell() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Yes dismisses the dialog and runs exitUpsell; No only dismisses it and stays on the
            // screen.
            builder.setMessage(AppResources.DialogTextId.DLG_TEXT_CANCEL_UPSELL)
                    .setPositiveButton(AppResources.DialogTextId.TXT_YES, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            exitUpsell();
                        }
                    })
                    .setNegativeButton(AppResources.DialogTextId.TXT_NO, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createCartIfNeeded() {
        // Resets the counter so each new creation attempt gets its own retries.
        cardRetryCount = 0;
        createCartWithRetry();
    }

    private void createCartWithRetry() {
        FreePrintsHolidayApi.getInstance().createCard(new FreePrintsHolidayApi.HolidayApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // A null response, or one whose result is not true, is neither saved nor retried;
                // only onFailed retries.
                if (response != null) {
                    // create succesfully
                    if (response.optBoolean("result")) {
                        // save the data
                        String cartGUID =response.optString("cart_id");
                        String cartCookie =response.optString("cart_cookie");
                        MDSelfInkStampCart.getInstance().setCartGUID(cartGUID, cartCookie);

                    }
                }
            }

            @Override
            public void onFailed(JSONObject errorJson) {
                // The first request plus at most three retries makes four requests: the count goes
                // 0 to 1, 1 to 2 and 2 to 3 with a retry each time, and at 3 it stops without
                // notice.
                if (cardRetryCount < 3) {
                    ++cardRetryCount;

                    createCartWithRetry();
                }
            }
        });
    }

    /**
     * ask to save for later use, exit leaves the upsell screen
     */
    public void showSaveForLaterConfirmDlg() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The title and message are formatted with the PCU texts from PreferenceManager.
            builder.setTitle(getString(AppResources.DialogTextId.TXT_TITLE_SAVE_FOR_LATER, PreferenceManager.getDialogTitleForStampPCU()))
                    .setMessage(getString(AppResources.DialogTextId.TXT_MSG_SAVE_FOR_LATER, PreferenceManager.getDialogMessageForStampPCU()))
                    .setNegativeButton(AppResources.DialogTextId.TXT_BUTTON_EXIT,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    //exit current upsell screen
                                    exitUpsell();

                                }
                            }
                    ).setPositiveButton(AppResources.DialogTextId.TXT_BUTTON_CONTINUE, new DialogInterface.OnClickListener() {
                        // Continue only closes the dialog and keeps the user on the screen.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
        }

    }

    /**
     * Read by exitUpsell to choose what it records.
     */
    public boolean hasEdited() {
        return edited;
    }

    public void setHasEdited(boolean isEdited) {
        // Every call refreshes the list's bottom text when the list exists, including the reset in
        // onDestroy, which runs before bottomFragment is cleared.
        edited = isEdited;

        // edited, the bottom text will be refreshed
        if (bottomFragment != null) {
            bottomFragment.refreshBottomText();
        }
    }
}
