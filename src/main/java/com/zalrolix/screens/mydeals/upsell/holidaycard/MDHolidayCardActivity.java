/*
 * Runs the holiday card upsell flow: it waits until both the price table and the layout templates
 * are ready, then swaps fragments for the card editor, personalization, envelope and
 * returning-address screens, and finally routes on to stamps, photo upload or checkout. Readiness
 * arrives through two callbacks, priceReadyNow from PriceTable and the template observer, and
 * either one may open the editor once both report ready while autoOpenEditor is still true. A cart
 * guid and cookie are created in the background when missing, and personalization waits for them.
 * Error dialogs offer a retry that refetches only what is not ready, or exitFlow, which records
 * the outcome and leaves according to the static comeFrom placement.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.MyDealsNavigator;
import com.zalrolix.dialog.OrderCompleteDialog;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.fplib.LocaleUtils;
import com.zalrolix.resources.AppResources;
import com.zalrolix.retrofit.FreePrintsHolidayApi;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellPlacement;
import com.zalrolix.screens.mydeals.upsell.base.MDBaseUpsellActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.sync.PriceTable;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.upload.PhotoUploadScheduler;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.MDSelfInkStampActivity;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;

import java.io.Serializable;

import org.json.JSONObject;

public class MDHolidayCardActivity extends MDBaseUpsellActivity implements PriceTable.PriceListener {
	private static final String TAG4 = MDHolidayCardActivity.class.getSimpleName();

	/**
	 * Static, so it outlives this activity and is shared with getComeFrom callers; when a later
	 * launch carries no INTENT_PARAM_FROM extra, the previous placement (or CHECKOUT) stays in
	 * effect.
	 */
	private static UpsellPlacement comeFrom = UpsellPlacement.CHECKOUT;
	/**
	 * True while the editor screen is the target; the readiness callbacks only open the editor
	 * when it is set, so a late callback cannot pull the user off personalize or envelope screens,
	 * which clear it.
	 */
	private boolean autoOpenEditor = true;
	private HolidayCardFragment2 cardEditorFragment;
	private HolidayCardPersonalizeFragment templateFragment;
	private ReturningAddressFragment envelopeFragment;
	private ReturningAddressFragment2 returningAddressFragment;
	private MDHolidayCardTemplateManager.IHolidayCardTemplateObserver templateObserver;
	/**
	 * Remembered so the create-card retry button can call jumpToPersonalize again with the same
	 * template.
	 */
	private String lastTemplateId;
	private ProgressDialog loadingDialog;
	private Handler uiHandler = new Handler();
	private boolean hasScreen0 = false;
	/**
	 * Built once and reused, so repeated price or template failures update one dialog instead of
	 * stacking several.
	 */
	private AlertDialog priceErrorDialog = null;
	private boolean edited = false;
	/**
	 * Counts failed background createCard calls; reset to 0 before each new series.
	 */
	private int cardRetryCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// For these six countries the activity closes right away, before any layout, upload or
		// cart work starts.
		if (AppConfig.getCountry() == Country.COUNTRY_DE ||
				AppConfig.getCountry() == Country.COUNTRY_AT ||
				AppConfig.getCountry() == Country.COUNTRY_FR ||
				AppConfig.getCountry() == Country.COUNTRY_IT ||
				AppConfig.getCountry() == Country.COUNTRY_ES ||
				AppConfig.getCountry() == Country.COUNTRY_BE) {
			finish();
			return;
		}
		setContentView(AppResources.Layout2.md_activity_holidaycard);
		setmToolbar(AppResources.Id.holidaycardbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);


		PhotoUploadScheduler.sharedInstance().start();

		Intent intent = getIntent();
		// Only overwrite the static placement when the extra is present.
		Serializable cf = intent.getSerializableExtra("INTENT_PARAM_FROM");
		if(cf != null) {
			comeFrom = (UpsellPlacement) cf;
		}
		hasScreen0 = getIntent().getBooleanExtra("INTENT_PARAM_HAS_SCREEN_0", false);
		// Upsell mode is entered only when the flow was launched from checkout.
		if( comeFrom != null && comeFrom == UpsellPlacement.CHECKOUT ) {
			MyDealsUpsellManager.getInstance().enterUpsellMode();
		}
		MDCardCacheManager.getInstance().setPCUShown(true);
		MDCardCacheManager.getInstance().setLastClicked(MDHolidayCardTemplateManager.getHolidayId(), 4);
		MDCardCacheManager.getInstance().trackHolidayCardView(MDHolidayCardTemplateManager.getHolidayId());


		// A cart needs both a guid and a cookie; if either is empty a new one is requested in the
		// background, with up to three retries.
		if (TextUtils.isEmpty(MDHolidayCardCart.getInstance().getGuid()) || TextUtils.isEmpty(MDHolidayCardCart.getInstance().getCookie())) {
			resetCardRetryAndCreate();
		}

		loadingDialog = new ProgressDialog(this);

		// Clears stamp card items and the selected card's internal item id so this visit starts
		// without leftovers from an earlier pass.
		InkStampUpsellManager.clearCardItems();
		MDHolidayCardCart.CardItem item = MDHolidayCardCart.getInstance().getSelectedCardItem();
		if (item != null) {
			item.setInternalItemId(null);
		}

		cardEditorFragment = new HolidayCardFragment2();

		templateObserver = new MDHolidayCardTemplateManager.IHolidayCardTemplateObserver() {
			@Override
			public void LayoutTemplateSucceeded() {
				Logger.d("zzzzz", "HolidayCardActivity--->LayoutTemplateUpdated, TemplateReady!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				hideProgress();

				// Template success alone is not enough: the editor opens only if prices are ready
				// too. If prices are ready but the template manager still reports not ready, the
				// activity finishes instead of waiting.
				if( PriceTable.isReady() && MDHolidayCardTemplateManager.getInstance().isReady() ) {
					Logger.d("zzzzz", "HolidayCardActivity--->LayoutTemplateUpdated, TemplateReady, isPirceReady!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					if( autoOpenEditor ) {
						showFragment(cardEditorFragment);
					}
				}
				else if( PriceTable.isReady() ) {
					finish();
				}
			}

			@Override
			public void LayoutTemplateFailed(String msg) {
				showPriceErrorIfNotReady(msg);
			}
		};

		// The observer is registered before resetCachedData and any updateFromServer call so that
		// no template result is missed.
		MDHolidayCardTemplateManager.getInstance().addObserver(templateObserver);
		MDHolidayCardTemplateManager.getInstance().resetCachedData();


		// Fast path: when both are already cached the editor opens at once; otherwise a blocking
		// progress dialog is shown and only the missing piece is fetched.
		if( PriceTable.isReady() && MDHolidayCardTemplateManager.isReady()) {
			Logger.d("zzzzz", "HolidayCardActivity--->onCreate, TemplateReady, isPirceReady!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			showFragment(cardEditorFragment);
		}
		else {
			showProgress(LocaleUtils.getString(AppResources.DialogTextId.DLG_TITLE_CONNTECTING_TO_SERVER),
					LocaleUtils.getString(AppResources.DialogTextId.TXT_GETTING_HISTORY_MSG));
			if (!PriceTable.isReady()) {
				registerAndUpdatePrices();
			}
			if (!MDHolidayCardTemplateManager.isReady()) {
				refreshTemplateFromServer();
			}
		}
		
		// The order-complete window appears only for a checkout entry without screen 0 and while
		// the activity is not already finishing.
		if( comeFrom == UpsellPlacement.CHECKOUT && !hasScreen0 && !finishing ) {
			OrderCompleteDialog.showWindow(this);
		}

		//holdiaycard_notice
		String notice = SecurePrefs.instance().getString("holidaycard_notice", null);
		// Outside the left drawer the notice flag is set to true only when no value was read; a
		// left-drawer entry always sets it to false.
		if(notice == null && comeFrom != UpsellPlacement.LEFT_DRAWER){
			SecurePrefs.instance().putBoolean("holidaycard_notice", true);
		}
		if(comeFrom == UpsellPlacement.LEFT_DRAWER){
			SecurePrefs.instance().putBoolean("holidaycard_notice", false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the edit flag while cardEditorFragment is still set, so the editor's bottom text
		// refresh still runs.
		setHasEdited(false);

		if (templateObserver != null) {
			// Both listeners are removed so later price or template notifications do not reach
			// this destroyed activity.
			MDHolidayCardTemplateManager.getInstance().removeObserver(templateObserver);
		}

		PriceTable.unregListener(this);
		cardEditorFragment = null;
		templateFragment = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses the progress dialog so it is not left attached to a window that is going away.
		hideProgress();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every attached fragment gets the result; each one is left to ignore request codes that
		// are not its own.
		if( cardEditorFragment != null ) {
			cardEditorFragment.onActivityResult(requestCode, resultCode, data);
		}
		if( templateFragment != null ) {
			templateFragment.onActivityResult(requestCode, resultCode, data);
		}
		if( envelopeFragment != null ) {
			envelopeFragment.onActivityResult(requestCode, resultCode, data);
		}
		if (returningAddressFragment != null) {
			returningAddressFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {

		// Back walks the screens in reverse: returning address goes to envelope, envelope to
		// personalize, personalize to the editor; from the editor a checkout entry asks for
		// confirmation and any other entry exits directly.
		if( returningAddressFragment != null && returningAddressFragment.isAdded() ){
			jumpToReturningAddress(returningAddressFragment.getCurrentTemplateID());
		}
		else if (envelopeFragment != null && envelopeFragment.isAdded()) {
			jumpToPersonalize(templateFragment.templateId);
		}
		else if ( templateFragment != null && templateFragment.isAdded()) {
			jumpToHolidayCard();
		}
		else {
			if (comeFrom == UpsellPlacement.CHECKOUT) {
				confirmCancelUpsell();
			}
			else {
				exitFlow();
			}
		}

	}

	public void jumpToHolidayCard() {
		ActionBar actionBar = getSupportActionBar();
		// The editor screen has no action bar and shows the branding image instead of the toolbar
		// title, the reverse of the envelope screens.
		if (actionBar != null && actionBar.isShowing()) {
			actionBar.hide();
		}
		autoOpenEditor = true;

		TextView titleView = (TextView)findViewById(TOOLBAR_TITLE);
		if (titleView != null) {
			titleView.setVisibility(View.GONE);
		}
		ImageView imageView = (ImageView) findViewById(AppResources.Id.welcome_action_bar_branding);
		if (imageView != null) {
			imageView.setVisibility(View.VISIBLE);
		}

		// The editor is shown 260 ms later, after the action bar and title changes have been
		// applied.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showFragment(cardEditorFragment);
			}
		}, 260);
	}

	public void jumpToPersonalize(String templateId){
		lastTemplateId = templateId;
		MDHolidayCardCart.getInstance().setLastEditTemplateId(templateId);

		// Personalization needs a cart, so without guid and cookie it first creates one, showing
		// progress, and only opens the template screen on success.
		if (TextUtils.isEmpty(MDHolidayCardCart.getInstance().getGuid()) || TextUtils.isEmpty(MDHolidayCardCart.getInstance().getCookie())) {
			showProgress(LocaleUtils.getString(AppResources.DialogTextId.DLG_TITLE_CONNTECTING_TO_SERVER),
					LocaleUtils.getString(AppResources.DialogTextId.TXT_GETTING_HISTORY_MSG));

			FreePrintsHolidayApi.getInstance().createCard(new FreePrintsHolidayApi.HolidayApiCallback() {
				@Override
				public void onSuccess(JSONObject response) {
					// If the response has no true "result", the progress dialog closes and the
					// error dialog is shown.
					if (response != null && response.optBoolean("result")) {
						String cartId = response.optString("cart_id");
						String cookie = response.optString("cart_cookie");
						MDHolidayCardCart.getInstance().setCartGUID(cartId, cookie);

						// Uses the field rather than the parameter so the newest template chosen
						// while the request ran is the one opened.
						showTemplateFragment(lastTemplateId);
						hideProgress();
					}
					else {
						hideProgress();
						showCreateCardErrorDialog();
					}
				}

				@Override
				public void onFailed(JSONObject errorResponse) {
					showCreateCardErrorDialog();
				}
			});
		}
		else {
			showTemplateFragment(templateId);
		}
	}

	private void showTemplateFragment(String templateId) {
		// Clearing autoOpenEditor keeps pending readiness callbacks from replacing this screen
		// with the editor; the fragment is created once and reused.
		autoOpenEditor = false;
		if (templateFragment == null) {
			templateFragment = new HolidayCardPersonalizeFragment();
		}
		templateFragment.setTemplateID(templateId);
		showFragment(templateFragment);
	}


	public void popupReturningAddressDialog(){
		// Decision order: with returning addresses enabled the overlay asks whether to add one
		// (yes opens the envelope; no clears the selection and goes to the stamp overlay or the
		// cart); otherwise the stamp flow or the cart is used directly.
		if( PriceTable.isHCRAEnableSwitch()) {
			AddAnotherDialog dialog = new AddAnotherDialog(this, new AddAnotherDialog.AddAnotherListener() {
				@Override
				public String getUrl() {
					return PriceTable.getRaOverlayUrl();
				}

				@Override
				public void addAnother(boolean b) {
					if( b ) {
						showEnvelopeFragment(null);
					}
					else {
						clearStampSelection();
						if( PriceTable.isHCStampEnableSwitch() ) {
							jumpToStampOverlay();
						}
						else {
							jumpToShoppingCart();
						}
					}
				}
			});

			dialog.show();
		}
		else if( PriceTable.isHCStampEnableSwitch()) {
			clearStampSelection();
			jumpToStampActivity();
		}
		else {
			jumpToShoppingCart();
		}
	}

	public void jumpToShoppingCart(){
		String templateID;
		// The template id comes from the personalize screen when it exists, else from the cart's
		// selected card item.
		if(templateFragment != null ) {
			templateID = templateFragment.getTemplateID();
		}
		else {
			templateID = MDHolidayCardCart.getInstance().getSelectedCardItem().getTemplateId();
		}
		// Checkout is reached only after all photos for the template are uploaded; otherwise the
		// upload activity is started with request code 0 and its result comes back through
		// onActivityResult.
		if(!MDHolidayCardCart.getInstance().isUploadDone_CurrentTemplate(templateID)) {
			Intent intent = new Intent();
			intent.setClass(this, MDHolidayCardUploadActivity.class);
			intent.putExtra("templateID", MDHolidayCardCart.getInstance().getSelectedCardItem().getTemplateId());
			startActivityForResult(intent, 0);
			overridePendingTransition(AppResources.AnimResources.fade_in, AppResources.AnimResources.no_animation);
		}
		else{
			MyDealsNavigator.myDealsCheckOut(false);
		}
	}

	public void jumpToStampActivity() {
		// The stamp flow inherits the holiday card's source and is told it comes after a holiday
		// card, not from My Deals or screen 0.
		InkStampUpsellManager.getInstance().setSource(MDCardCacheManager.getInstance().getHolidaySource());
		Intent i = new Intent(this, MDSelfInkStampActivity.class);
		i.putExtra("INTENT_PARAM_FROM", UpsellPlacement.POST_HOLIDAY_CARD);
		i.putExtra("INTENT_PARAM_HAS_SCREEN_0", false);
		i.putExtra("INTENT_PARAM_FROM_MYDEALS", false);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		startActivity(i);
	}

	public void jumpToStampOverlay() {
		if( PriceTable.isHCStampEnableSwitch() ) {
			AddAnotherDialog dialog = new AddAnotherDialog(this, new AddAnotherDialog.AddAnotherListener() {
				@Override
				public String getUrl() {
					return PriceTable.getStampOverlayUrl();
				}

				@Override
				public void addAnother(boolean b) {
					if (b) {
						jumpToStampActivity();
					}
					else {
						// Declining stamps writes the same "-1" selection as clearStampSelection
						// and shows a processing dialog before moving to the cart.
						showProgress(LocaleUtils.getString(AppResources.DialogTextId.TXT_PAYMENT_PROCESSING), "");
						MDSelfInkStampCart.getInstance().setSelectedCardItem("-1");
						jumpToShoppingCart();
					}
				}
			});

			dialog.show();
		}
		else {
			showProgress(LocaleUtils.getString(AppResources.DialogTextId.TXT_PAYMENT_PROCESSING), "");
			MDSelfInkStampCart.getInstance().setSelectedCardItem("-1");
			jumpToShoppingCart();
		}
	}

	public void jumpToReturningAddress(String templateId) {
		lastTemplateId = templateId;
		showEnvelopeFragment(templateId);
	}

	public void jumpToEditReturningAddresss(String templateId) {
		lastTemplateId = templateId;

		showReturningAddressFragment(templateId);
	}

	/**
	 * A new ReturningAddressFragment2 is built on each call, unlike the reused envelope and
	 * personalize fragments, so it always starts from the given template id.
	 */
	private void showReturningAddressFragment(String templateId) {
		autoOpenEditor = false;

		returningAddressFragment = new ReturningAddressFragment2(templateId);
		returningAddressFragment.setTemplateID(templateId);

		TextView titleView = (TextView)findViewById(TOOLBAR_TITLE);
		if (titleView != null) {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(LocaleUtils.getString(AppResources.DialogTextId.TXT_HC_PERSONALIZEMYENVELOPE));
		}
		ImageView imageView = (ImageView) findViewById(AppResources.Id.welcome_action_bar_branding);
		if (imageView != null) {
			imageView.setVisibility(View.GONE);
		}

		showFragment(returningAddressFragment);
	}

	private void clearStampSelection() {
		// Drops any returning address and resets the stamp selection so neither add-on is carried
		// into checkout after the user declines.
		if( MDHolidayCardCart.getInstance().getReturningAddressJSON() != null ) {
			MDHolidayCardCart.getInstance().putReturningAddressJSON(null);
		}
		MDSelfInkStampCart.getInstance().setSelectedCardItem("-1");
	}

	private void showEnvelopeFragment(String templateId){
		autoOpenEditor = false;

		// The envelope fragment is created once and reused; the template id argument is not passed
		// to it here.
		if (envelopeFragment == null) {
			envelopeFragment = new ReturningAddressFragment();
		}

		TextView titleView = (TextView)findViewById(TOOLBAR_TITLE);
		if (titleView != null) {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(LocaleUtils.getString(AppResources.DialogTextId.TXT_HC_MAKE_MY_ENVELOPE));
		}
		ImageView imageView = (ImageView) findViewById(AppResources.Id.welcome_action_bar_branding);
		if (imageView != null) {
			imageView.setVisibility(View.GONE);
		}

		showFragment(envelopeFragment);
	}

	void exitFlow() {
		// Records the exit for the current holiday: 2 when the card was edited, 1 otherwise
		// (onCreate records 4 on entry).
		if(hasEdited()) {
			MDCardCacheManager.getInstance().setLastClicked(MDHolidayCardTemplateManager.getHolidayId(), 2);
		}
		else{
			MDCardCacheManager.getInstance().setLastClicked(MDHolidayCardTemplateManager.getHolidayId(), 1);
		}


		// Photo uploads started in onCreate stop once the flow is left.
		PhotoUploadScheduler.sharedInstance().stop();


		// Exit target: a left-drawer entry finishes and opens the no-thanks page; when the
		// inherited finishing flag is set, the banner is hidden and the screen either just
		// finishes or opens no-thanks; otherwise the My Deals page or the back navigation is used.
		if( getComeFrom() == UpsellPlacement.LEFT_DRAWER ) {
			finish();
			MyDealsNavigator.myDealsNoThanks(this);
		}
		else if( finishing ) {
			MyDealsUpsellManager.getInstance().setShowMyDealsBanner(false);
			if( MyDealsUpsellManager.getInstance().isMyDealsEnable() && MyDealsUpsellManager.getInstance().isMydealsShowAfterPcuNoThanks() ) {
				finish();
			}
			else {
				MyDealsNavigator.myDealsNoThanks(this);
			}
		}
		else {
			if (MyDealsUpsellManager.getInstance().isMyDealsEnable() && MyDealsUpsellManager.getInstance().isMydealsShowAfterPcuNoThanks()) {
				gotoMyDealsPage();
			}
			else {
				try {
					MyDealsNavigator.myDealsBack(MyDealsNavigator.MyDealsEntryPoint.PCU, null);
				}catch (Exception e){

				}
			}
		}
	}


	private void showFragment(Fragment frag) {
		if( frag == null ) {
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// An already attached fragment is only shown; a new one replaces the container's content
		// with fade animations.
		if( frag.isAdded() ) {
			transaction.show(frag);
		} else {
			transaction.setCustomAnimations(AppResources.AnimResources.fade_in, AppResources.AnimResources.fade_out, AppResources.AnimResources.fade_in, AppResources.AnimResources.fade_out);
			transaction.replace(AppResources.Id.layout_fragment, frag);
		}
		// commitAllowingStateLoss lets callbacks arriving after state is saved still switch
		// screens; the catch keeps a failing commit from crashing.
		try {
			transaction.commitAllowingStateLoss();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read by other screens to learn where this flow was entered from.
	 */
	public static UpsellPlacement getComeFrom() {
		return comeFrom;
	}

	/**
	 * from PriceListener
	 */
	@Override
	public void priceReadyNow() {
		// The check runs 300 ms after the notification on the main-thread handler, which lets this
		// callback come from any thread. Prices that are still not ready at that point produce the
		// default error dialog.
		try {
			Runnable jumpTask = new Runnable() {
				@Override
				public void run() {
					hideProgress();

					if (PriceTable.isReady()) {
						Logger.d("zzzzz", "HolidayCardActivity--->priceReadyNow, isPirceReady!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						if (MDHolidayCardTemplateManager.getInstance().isReady()) {
							Logger.d("zzzzz", "HolidayCardActivity--->priceReadyNow, TemplateReady, isPirceReady!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
							if (autoOpenEditor) {
								showFragment(cardEditorFragment);
							}
						}
					} else {
						showDefaultPriceError();
					}
				}
			};

			uiHandler.postDelayed(jumpTask, 300);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void showDefaultPriceError() {
		showPriceErrorDialog(null);
	}

	/**
	 * Template failures only produce a dialog while prices or templates are still missing, so a
	 * late failure after both are ready is ignored.
	 */
	private void showPriceErrorIfNotReady(String errorMsg) {
		if (!PriceTable.isReady() || !MDHolidayCardTemplateManager.isReady()) {
			showPriceErrorDialog(errorMsg);
		}
	}


	private void registerAndUpdatePrices() {
		// The listener is registered before update so that priceReadyNow is not missed.
		PriceTable.regListener(this);
		PriceTable.update();
	}


	private void refreshTemplateFromServer() {
		MDHolidayCardTemplateManager.getInstance().updateFromServer();
	}


	private void showPriceErrorDialog(String errorMsg) {
		try {
			// With no message given, the text is chosen by connectivity: a network error when
			// offline, a server error otherwise.
			if (TextUtils.isEmpty(errorMsg)) {
				if (!CommonUtils.isNetworkAvailable(AppConfig.getApplication())) {
					errorMsg = LocaleUtils.getString(AppResources.DialogTextId.DLG_TEXT_PAYPAL_NETWORK_ERROR);
				}
				else {
					errorMsg = LocaleUtils.getString(AppResources.DialogTextId.DLG_TEXT_FREEPRINTS_SERVER_ERROR);
				}
			}


			if ( priceErrorDialog == null ) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(AppResources.DialogTextId.strGetPriceErrorTitle).setMessage(errorMsg).setNegativeButton(
						AppResources.DialogTextId.strGetPriceErrorLater, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						exitFlow();
					}

				}).setPositiveButton(AppResources.DialogTextId.strGetPriceErrorAgain, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retry waits 300 ms, shows progress again and refetches only whatever is
						// still not ready.
						Runnable jumpTask = new Runnable() {
							@Override
							public void run() {
								showProgress(LocaleUtils.getString(AppResources.DialogTextId.DLG_TITLE_CONNTECTING_TO_SERVER),
										LocaleUtils.getString(AppResources.DialogTextId.TXT_GETTING_HISTORY_MSG));
								if (!PriceTable.isReady()) {
									registerAndUpdatePrices();
								}
								if (!MDHolidayCardTemplateManager.getInstance().isReady()) {
									refreshTemplateFromServer();
								}
							}
						};

						uiHandler.postDelayed(jumpTask, 300);
					}
				}
				);

				priceErrorDialog = builder.create();
			}

			// A showing dialog is left as is; otherwise its message is replaced by the newest
			// error before it is shown.
			if( !priceErrorDialog.isShowing() ) {
				priceErrorDialog.setMessage(errorMsg);
				priceErrorDialog.show();
			}
		}
		catch (Exception ex) {
		}
	}

	private void showCreateCardErrorDialog() {
		try {
			String msg;

			if (!CommonUtils.isNetworkAvailable(AppConfig.getApplication())) {
				msg = LocaleUtils.getString(AppResources.DialogTextId.DLG_TEXT_PAYPAL_NETWORK_ERROR);
			}
			else {
				msg = LocaleUtils.getString(AppResources.DialogTextId.DLG_TEXT_FREEPRINTS_SERVER_ERROR);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(AppResources.DialogTextId.strGetPriceErrorTitle).setMessage(msg).setNegativeButton(
					AppResources.DialogTextId.strGetPriceErrorLater, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							exitFlow();
						}
					}
			).setPositiveButton(AppResources.DialogTextId.strGetPriceErrorAgain, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Retry goes through jumpToPersonalize with the remembered template, which
					// creates the cart again if it is still missing.
					jumpToPersonalize(lastTemplateId);
				}
			}
			);

			AlertDialog dialog = builder.create();
			dialog.show();
		}
		catch (Exception ex) {
		}
	}

	public void showProgress(String title, String msg) {
		try {
			loadingDialog.setTitle(title);
			loadingDialog.setMessage(msg);
			// Not cancelable, so the user cannot dismiss it while the server work is running.
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		} catch (Exception e) {
		}
	}

	public void hideProgress() {
		try {
			// loadingDialog is created in onCreate, but callbacks may call this before that or
			// after the window is gone, hence the null check and the catch.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	private void confirmCancelUpsell() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Yes exits the flow, No just closes the dialog and stays on the editor.
			builder.setMessage(AppResources.DialogTextId.DLG_TEXT_CANCEL_UPSELL)
					.setPositiveButton(AppResources.DialogTextId.TXT_YES, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							exitFlow();
						}
					})
					.setNegativeButton(AppResources.DialogTextId.TXT_NO, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			builder.show();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void resetCardRetryAndCreate() {
		cardRetryCount = 0;
		createCardWithRetry();
	}

	private void createCardWithRetry() {
		FreePrintsHolidayApi.getInstance().createCard(new FreePrintsHolidayApi.HolidayApiCallback() {
			@Override
			public void onSuccess(JSONObject response) {
				if (response != null && response.optBoolean("result")) {
					String cartId = response.optString("cart_id");
					String cookie = response.optString("cart_cookie");
					MDHolidayCardCart.getInstance().setCartGUID(cartId, cookie);
				}
			}

			@Override
			public void onFailed(JSONObject errorResponse) {
				// Failures are retried at most three times: count 0 fails → 1 and retry, … count 3
				// fails → stop, so four attempts in total. A success whose result is not true is
				// not retried.
				if (cardRetryCount < 3) {
					cardRetryCount++;
					createCardWithRetry();
				}
			}
		});
	}

	public void showSaveForLaterConfirmDlg() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Title and message come from format strings filled with texts from PreferenceManager;
			// Exit leaves the flow, Continue only closes the dialog.
			builder.setTitle(getString(AppResources.DialogTextId.TXT_TITLE_SAVE_FOR_LATER, PreferenceManager.getDialogTitleForHCPCU()))
					.setMessage(getString(AppResources.DialogTextId.TXT_MSG_SAVE_FOR_LATER, PreferenceManager.getDialogMessageForHCPCU()))
					.setNegativeButton(AppResources.DialogTextId.TXT_BUTTON_EXIT, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							exitFlow();
						}
					})
					.setPositiveButton(AppResources.DialogTextId.TXT_BUTTON_CONTINUE, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			builder.create().show();
		}
		catch (Exception e) {
		}
	}


	public boolean hasEdited(){
		return edited;
	}

	/**
	 * Also refreshes the editor's bottom text so it reflects the new edit state, when the editor
	 * exists.
	 */
	public void setHasEdited(boolean b){
		edited = b;

		if(cardEditorFragment != null){
			cardEditorFragment.refreshBottomText();
		}
	}
}
