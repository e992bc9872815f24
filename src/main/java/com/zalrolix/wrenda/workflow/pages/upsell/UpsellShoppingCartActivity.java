/*
 * Shows the upsell shopping cart and drives its checkout. onCreate flags upgrade products, binds
 * the buttons and labels through fetchBtToken, then calls requestOrderInfo(false).
 * setupShoppingCartItems turns a server response into _orderinfo and then either opens the payment
 * page, when orderInfoRequested is set, or fills in the summary. Each submit path branches on the
 * MyDeals, pay-again and isUpsellProceededAsNewOrder flags, held in the UpsellManager singleton
 * and in inherited fields. Declining the upsell puts book sizes and quantities back to their
 * pre-upgrade values and tells the server the upsell was left.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnoro.freeprints.BaseCart;
import com.alnoro.freeprints.OrderManager;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.view.LiveText;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.PromoOverlayDialog;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.payment.IForceUpdatePrice;
import com.zalrolix.wrenda.workflow.pages.payment.PromoCodeDialog;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implementing IForceUpdatePrice lets this activity be handed to PromoCodeDialog as its
 * m_iforceUpdate.
 */
public class UpsellShoppingCartActivity extends BaseUpsellPaymentActivity implements IForceUpdatePrice
{
	protected Button    continueButton;
    protected Button submitOrderButton;

    protected LinearLayout checkoutContainer;
    protected TextView     shippingHandleLabel;
    private LinearLayout taxLayout;

    private LiveText titleBanner;
    private PromoOverlayDialog urlDialog;
    private MenuItem submitMenuItem;

	/**
	 * Set in onCreate for the four hardcover upgrade products; startOrderConfirmActivity reads it
	 * to cancel the UpsellTimer.
	 */
	private boolean  isUpgradeProduct   = false;

	@Override
	public void onCreate(android.os.Bundle aSavedInstanceState)
	{
		super.onCreate(aSavedInstanceState);

		setContentView(R.layout.activity_upsell_shoppingcart);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setTitle(R.string.TITLE_UPSELL_SHOPPING_CART);

			// The same four upgrade products are checked again in fetchBtToken, and setupPromoCode
			// checks them together with the two more-books products.
			if (product == ProductCheckoutManager.PRODUCT.UPSELL_SMALLHARD_UPGRADE || product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_SMALLHARD_UPGRADE
					|| product == ProductCheckoutManager.PRODUCT.UPSELL_LARGEHARD_UPGRADE 
					|| product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_LARGEHARD_UPGRADE
					)
			{
				isUpgradeProduct = true;
			}

			// Buttons and taxLayout are bound here, before requestOrderInfo, because
			// populateOrderSummary uses taxLayout without a null check.
			fetchBtToken();

		CommonUtils.setContentWidth(findViewById(R.id.checkout_container), this);

		requestOrderInfo(false);

        // titleBanner is bound only after requestOrderInfo; showNonceError returns early while it
        // is still null, so no banner is shown for a response handled before this line.
        titleBanner = (LiveText) findViewById(R.id.shoppingCartTitleBanner);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Binds the checkout views and picks which action button is shown. For upgrade products it
	 * also adds the "no thanks" link, and it ends by setting up the promo code row.
	 */
	private void fetchBtToken()
	{

			continueButton = (Button) findViewById(R.id.btnContinue);
			continueButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View arg0)
				{
					proceedToNext();
				}
			});

            submitOrderButton = (Button) findViewById(R.id.btnSubmitOrder);
            submitOrderButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View arg0)
                {
                    submitOrder();
                }
            });

            // In pay-again mode both buttons read "continue", matching the TXT_NEXT menu title
            // chosen in onCreateOptionsMenu.
            if(UpsellManager.getInstance().isPayAgain()) {

                submitOrderButton.setText(R.string.commmon_continue);
                continueButton.setText(R.string.commmon_continue);
            }

            shippingHandleLabel = (TextView) findViewById(R.id.lblshippinghandle);
            checkoutContainer = (LinearLayout) findViewById(R.id.checkout_container);

            checkoutContainer.setVisibility(View.VISIBLE);
            taxLayout = (LinearLayout) findViewById(R.id.lblTaxLinearLayout);
            taxLayout.setVisibility(View.GONE);

        // UK and Ireland use their own shipping-and-handling label text; every other locale gets
        // the generic one.
        if (CountryLocale.isUK() || CountryLocale.isIE())
        {
            setLabelText(R.id.lblshippinghandle, getResources().getString(R.string.strUKShingping));

        }
        else
        {
            setLabelText(R.id.lblshippinghandle, getResources().getString(R.string.strShipping));
        }

            // Only one of the two buttons is visible: continue runs proceedToNext without MyDeals,
            // and submit runs submitOrder when MyDeals is enabled.
            if(!UpsellManager.getInstance().isMyDealsEnable()){
                continueButton.setVisibility(View.VISIBLE);
                submitOrderButton.setVisibility(View.GONE);
            }else{
                continueButton.setVisibility(View.GONE);
                submitOrderButton.setVisibility(View.VISIBLE);
            }

			if (product == ProductCheckoutManager.PRODUCT.UPSELL_SMALLHARD_UPGRADE || product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_SMALLHARD_UPGRADE
					|| product == ProductCheckoutManager.PRODUCT.UPSELL_LARGEHARD_UPGRADE || product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_LARGEHARD_UPGRADE)
			{
				continueButton.setText(R.string.TXT_UPGRADE_NOW);

				// Declining restores each book's pre-upgrade print type and quantity before
				// refuseUpsell notifies the server, so the cart no longer holds the upgrade.
				TextView nothanks = (TextView) findViewById(R.id.txt_nothanks);
				nothanks.setVisibility(View.VISIBLE);
				nothanks.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				nothanks.getPaint().setAntiAlias(true);
				nothanks.setOnClickListener(new Button.OnClickListener()
				{
					public void onClick(View arg0)
					{
						restoreBookItems();
						refuseUpsell();
					}
				});
			}

			setupPromoCode();
		
	}
	
	/**
	 * Binds the promo code link, which opens PromoCodeDialog with the current order summary, and
	 * decides whether the promo row is shown.
	 */
	private void setupPromoCode()
	{
		mContainerPromoCode = (ViewGroup) findViewById(R.id.container_promo_code);
		
		mPromoCodeEdt = (TextView) findViewById(R.id.text_promo_code);
		mPromoCodeEdt.getPaint().setAntiAlias(true);
		if (mPromoCodeEdt != null) {
			mPromoCodeEdt.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
	        mPromoCodeEdt.getPaint().setAntiAlias(true);
	        mPromoCodeEdt.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                try {
	                    PromoCodeDialog pcDialog = new PromoCodeDialog();
	                    pcDialog.m_iforceUpdate = UpsellShoppingCartActivity.this;
	                    Bundle bundle = new Bundle();
	                    bundle.putSerializable("OrderSummary", _orderinfo);
	                    boolean hasPromoCode = false;

	                    // hasPromoCode is true only when OrderManager holds a promo code whose
	                    // code string is not empty.
	                    BaseCart.PromoCode pc = OrderManager.getInstance().getPromoCode();
	                    if (pc != null) {
	                        String tmpCode = pc.getCode();
	                        tmpCode.trim();
	                        if (!tmpCode.isEmpty())
	                            hasPromoCode = true;
	                    }

	                    bundle.putBoolean("hasPromoCode", hasPromoCode);
	                    pcDialog.setArguments(bundle);

	                    pcDialog.show(getSupportFragmentManager(), "PromoCodeDialog");

	                } catch (Exception e) {
	                    // Any exception while building or showing the dialog is printed, and no
	                    // dialog appears.
	                    e.printStackTrace();
	                }
	            }
	        });
		}
		if(mContainerPromoCode != null){
			
			// In restricted mode the row is made visible only when the MyDeals upsell came from a
			// deeplink or the drawer; otherwise its visibility is left unchanged. Outside
			// restricted mode a developer toggle decides.
			if(PurpleRainApp.isRestrictedMode){
                if(UpsellMode.isFromDeeplink(MyDealsUpsellManager.getInstance().getMdUpsellFrom()) || UpsellMode.isFromDrawer(MyDealsUpsellManager.getInstance().getMdUpsellFrom()))
                    mContainerPromoCode.setVisibility(View.VISIBLE);
            }else{
				mContainerPromoCode.setVisibility(DeveloperPreferences.getTogglePromoCode() ? View.VISIBLE : View.GONE);
			}
			
			// For the more-books and upgrade products the promo row is always hidden, overriding
			// the choice made just above.
			if (product == ProductCheckoutManager.PRODUCT.UPSELL_SMALLHARD_UPGRADE || product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_SMALLHARD_UPGRADE || 
					product == ProductCheckoutManager.PRODUCT.UPSELL_MORE_BOOKS || product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_MORE_BOOKS ||
					product == ProductCheckoutManager.PRODUCT.UPSELL_LARGEHARD_UPGRADE || product == ProductCheckoutManager.PRODUCT.UPSELL_SQUARE_LARGEHARD_UPGRADE)
			{
				mContainerPromoCode.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Only with MyDeals enabled and more than one deal does this go beyond proceedToNext. A
     * new-order upsell switches to NORMAL checkout in pay-again mode. An existing pay-again
     * refetches order info for checkout. Otherwise the first upsell posts an UPDATE_CART. For
     * example, MyDeals enabled with exactly one deal fails the size check and falls through to
     * proceedToNext.
     */
    private void submitOrder() {

            //The whole upsell progress is triggered by MyDeals
            if (UpsellManager.getInstance().isMyDealsEnable() && UpsellManager.getInstance().getMyDeals().size() > 1) {
                if (isUpsellProceededAsNewOrder || UpsellManager.getInstance().isPayAgain()) {
                    if(isUpsellProceededAsNewOrder){
                        //Proceed as a new order, checked out through pay again
                        checkout = ProductCheckoutManager.CHECKOUT.NORMAL;
                        UpsellManager.getInstance().setPayAgain(true);
                        gotoPaymentPage();
                    }else{
                        requestOrderInfo(true);
                    }
                } else {
                    //First upsell which post to update_cart
                    orderInfoRequested = true;
                    checkout = ProductCheckoutManager.CHECKOUT.UPDATE_CART;

                    handleDiffLocaleUpdateCart();
                }
            } else {            //Normal checkout without upsell
                proceedToNext();
            }


    }
	@Override
	protected void onResume() {
		super.onResume();
	}


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id doubles as the menu item id, which onOptionsItemSelected matches
        // to call submitOrder.
        String title = (UpsellManager.getInstance().isPayAgain() ? getString(R.string.TXT_NEXT) : getString(R.string.SS_SELF_SERVICE_SUBMIT));

        MenuItem mItem = menu.add(Menu.NONE, R.string.SS_SELF_SERVICE_SUBMIT, 0, title);
        mItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        submitMenuItem = mItem;
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem arg0)
	{
		// Returns true for every item, including ids not matched below, so no item is passed on to
		// the superclass.
		if (arg0.getItemId() == android.R.id.home)
		{
			// Respond to the action bar's Up/Home button
			onBackPressed();
		}
		else if (arg0.getItemId() == R.string.TXT_FINALIZEORDER)
		{
			proceedToNext();
		}
        else if(arg0.getItemId() == R.string.SS_SELF_SERVICE_SUBMIT)
        {
            submitOrder();
        }
		return true;
	}

	/**
	 * Sets the MyDeals overlay to show and the banner to hide before the checkout continues in
	 * GotoNext.
	 */
	private void proceedToNext()
	{
		UpsellManager.getInstance().setShowMyDealsOverlay(true);
		UpsellManager.getInstance().setShowMyDealsBanner(false);
		GotoNext();
	}
	
	/**
	 * Runs the base cancellation first, then rolls back any upgrade and leaves upsell mode, the
	 * same as tapping "no thanks".
	 */
	@Override
	protected void cancelOrder() {
		super.cancelOrder();
		restoreBookItems();
		refuseUpsell();
	}
	
	public void refuseUpsell()
	{
		UpsellManager.getInstance().leaveUpsellModeAndNotifyServer(this);
	}

	/**
	 * A new-order upsell goes straight to the payment page with NORMAL checkout and pay-again on.
	 * Pay-again alone refetches order info for checkout. Otherwise checkout becomes UPSELL, and
	 * processCheckout runs here only when the payment method is a credit card.
	 */
	public void GotoNext()
	{
		if(isUpsellProceededAsNewOrder){
			//Proceed as a new order, checked out through pay again
			checkout = ProductCheckoutManager.CHECKOUT.NORMAL;
			UpsellManager.getInstance().setPayAgain(true);
			gotoPaymentPage();
		}else if(UpsellManager.getInstance().isPayAgain()){
            requestOrderInfo(true);
        }else{
            orderInfoRequested = true;
            checkout = ProductCheckoutManager.CHECKOUT.UPSELL;
            if(_paymentMethod == ProductCheckoutManager.PAYMENTMETHOD.CREDIT_CARD)
            {
                processCheckout();
            }
		}
	}

	
	/**
	 * Reached with a price response; askForServerCalc's success callback is one caller. The
	 * response is first merged into _orderinfo, and the banner is refreshed from the same
	 * response.
	 */
	@Override
	protected void setupShoppingCartItems(JSONObject aResponse)
	{
		CartSummary.convertResponseToOrderInfo(aResponse, _orderinfo);

        showNonceError(aResponse);

        // When the order info was requested for checkout, go on to the payment page; otherwise show the summary
        if (orderInfoRequested) {
            // A new-order upsell is checked out as a NORMAL order; any other requested checkout
            // uses UPSELL pricing.
            if(isUpsellProceededAsNewOrder) {
                checkout = ProductCheckoutManager.CHECKOUT.NORMAL;
            }else{
                checkout = ProductCheckoutManager.CHECKOUT.UPSELL;
            }
            gotoPaymentPage();
		}else{
            populateOrderSummary();
		}

		// The progress dialog is dismissed after both branches, so a summary refresh closes it as
		// well.
		prograssDlgDismiss();
	}

    /**
     * Feeds the "banners_on_shopping_cart" object, which is null when absent, to the title banner
     * under the emergency_banner_v2 key, and routes banner link taps to handleLinkClick.
     */
    private void showNonceError(JSONObject aResponse) {
        if(titleBanner == null)
            return;

        JSONObject jObjBanner= aResponse.optJSONObject("banners_on_shopping_cart");
        titleBanner.setData(jObjBanner,"emergency_banner_v2");
        titleBanner.setOnLinkClickListener((url, type) -> {
            handleLinkClick(url,type);
        });


    }

    /**
     * Appends the client id and locale to the tapped URL, starting the query with "?" or
     * continuing it with "&" depending on whether the URL already has one. Promo-overlay links
     * open in PromoOverlayDialog, web links open through an ACTION_VIEW intent, and any other type
     * does nothing.
     */
    private void handleLinkClick(String url, LiveText.LinkType linkType) {
        String realUrl;
        if(url.contains("?")){
            realUrl = url + "&_app=" + Preference.getClientID() + "&_language=" + CountryLocale.getLocaleString();
        }else{
            realUrl = url + "?_app=" + Preference.getClientID() + "&_language=" + CountryLocale.getLocaleString();
        }

        if(linkType == LiveText.LinkType.TYPE_PO){
                urlDialog = new PromoOverlayDialog(this){
                    @Override
                    protected String getUrl() {
                        return realUrl;
                    }
                };
                urlDialog.setCancelable(true);
                urlDialog.show();
        }else if(linkType == LiveText.LinkType.TYPE_WEB){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(realUrl));
            startActivity(intent);
        }
    }

    @Override
	protected void release() {
		
	}

    /**
     * Logs the new-order tracking event with originalId, then asks the server to price the cart
     * again.
     */
    @Override
    protected void processAfterUpsellReplay(ProductCheckoutManager.CHECKOUT checkout) {
        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance().getApplicationContext(), "UpsellPayment", "AsNewOrder1", "As a new order to checkout, _orderId"+originalId, 1L);
        askForServerCalc();

        if(isUpsellProceededAsNewOrder && UpsellManager.getInstance().isPayAgain()){
            // The relabeling is posted to the UI thread so it also works when this callback runs
            // off the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UpsellShoppingCartActivity.this.submitOrderButton.setText(R.string.commmon_continue);
                    UpsellShoppingCartActivity.this.continueButton.setText(R.string.commmon_continue);
                    UpsellShoppingCartActivity.this.submitMenuItem.setTitle(R.string.TXT_NEXT);
                }
            });

        }
    }

    /**
     * Upgrade products stop the UpsellTimer. The confirmation screen from the superclass opens
     * only when MyDeals is disabled.
     */
    @Override
    public void startOrderConfirmActivity(final JSONObject resultJSONObject, String sOrderID) {
        if (isUpgradeProduct) {
            UpsellTimer.getInstance().cancelTimer();
        }

        if(!UpsellManager.getInstance().isMyDealsEnable()) {
            super.startOrderConfirmActivity(resultJSONObject, sOrderID);
        }
    }

    /**
     * Fills the cart rows and the price labels from _orderinfo; the tax row is shown only in the
     * US, since fetchBtToken hides it first.
     */
    private void populateOrderSummary() {
        LinearLayout list = (LinearLayout)this.findViewById(R.id.cart_items_datail);

        if(_orderinfo != null && _orderinfo.books != null) {
            // Each call appends a new block of book rows to the list.
            list.addView(CartSummary.convertResponseToLinearLayout(this, _orderinfo.books, true));
        }

        setTextById(R.id.lblSubtotal, CountryLocale.getRegionPrice(_orderinfo.subtotal));
        if (CountryLocale.isUS()) {
            taxLayout.setVisibility(View.VISIBLE);
        }

        setLabelText(R.id.lblTax, CountryLocale.getRegionPrice(_orderinfo.tax));
        ((TextView) findViewById(R.id.lblGrandtotal)).setText(CountryLocale.getRegionPrice(_orderinfo.total));

        // Shipping within 0.0001 of zero counts as free. For example, 0.00005 shows the FREE text
        // in red and hides the handling row; 4.99 shows the formatted price in black.
        if (Math.abs(_orderinfo.shipping) <= 0.0001f) {
            setLabelText(R.id.lblShipping, getResources().getString(R.string.strFREE));
            ((TextView) findViewById(R.id.lblShipping)).setTextColor(getResources().getColor(R.color.clrRed));
            findViewById(R.id.linear_shipping_handle).setVisibility(View.GONE);
        } else {
            setLabelText(R.id.lblShipping, CountryLocale.getRegionPrice(_orderinfo.shipping));
            ((TextView) findViewById(R.id.lblShipping)).setTextColor(getResources().getColor(R.color.clrBlack));
            findViewById(R.id.linear_shipping_handle).setVisibility(View.VISIBLE);
        }

        // The discount row appears only when originalTotal exceeds total by at least 0.001 and the
        // computed discount is also at least 0.001. For example, 20.00 against 18.00 goes on to
        // compute the discount.
        if (_orderinfo.originalTotal - _orderinfo.total < 0.001f) {
            findViewById(R.id.layout_discount).setVisibility(View.GONE);
        } else {
            final float discount = CartSummary.getDisocunt(_orderinfo);
            if (discount < 0.001f) {
                findViewById(R.id.layout_discount).setVisibility(View.GONE);
            } else {
                findViewById(R.id.layout_discount).setVisibility(View.VISIBLE);
                // Posting the discount text defers it to a later pass of this thread's message
                // loop instead of setting it inline.
                Handler handler = new Handler();
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        setTextById(R.id.lblDiscounttotal, "-" + CountryLocale.getRegionPrice(discount));

                    }
                });
            }
        }
        // A non-empty code is trimmed and shown in the promo link, and the row is made visible.
        // The inner else runs only when trimming leaves nothing, as with a whitespace-only code.
        // In that case the invite-code prompt is chosen when the account has neither an invite
        // code nor a last order number.
        String strCode = null;
        //Display promo code
        if (OrderManager.getInstance().getPromoCode() != null) {
            strCode = OrderManager.getInstance().getPromoCode().getCode();
        }

        if (!TextUtils.isEmpty(strCode)) {
            strCode = strCode.trim();

            if(mPromoCodeEdt != null && !TextUtils.isEmpty(strCode)) {
                mPromoCodeEdt.setText(strCode);
                mContainerPromoCode.setVisibility(View.VISIBLE);
            } else {
                if (mPromoCodeEdt != null) {
                    if(getShallShowPromoCode()) {
                        mContainerPromoCode.setVisibility(View.VISIBLE);
                        mPromoCodeEdt.setText(TextUtils.isEmpty(Account.getInviteCode()) && TextUtils.isEmpty(Account.getLastOrderNo()) ? R.string.str_shoppingcart_promo_invite_code:R.string.str_shoppingcart_promo_code);
                    } else {
                        mContainerPromoCode.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private void setTextById(int lblSubtotal, final String region) {
        TextView view = (TextView) findViewById(lblSubtotal);
        view.setText(region);
    }


    private void setLabelText(int id, final String string)
    {
        TextView view = (TextView) findViewById(id);
        view.setText(string);
    }


	/**
	 * Prices the cart for the current product file under the account email. Success runs
	 * setupShoppingCartItems, which dismisses the progress dialog itself, so it is dismissed
	 * twice. Failure shows the server's "message" text, an empty string if absent, in a long
	 * toast.
	 */
	public void askForServerCalc() {
        String user_id = Account.getEmail();
        String filePath = OrderManager.getInstance().toJSONFilePath(product);
        PhotoBookAPI.getsInstance().getPrice(user_id, false, PhotoBookAPI.FROM_WHERE.OTHERS, filePath,new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject aResponse) {
                setupShoppingCartItems(aResponse);
                prograssDlgDismiss();
            }

            @Override
            public void onFailed(JSONObject aResponse) {
                String strMessage = aResponse.optString("message");
                SafeToast.makeText(UpsellShoppingCartActivity.this, strMessage, Toast.LENGTH_LONG).show();
                prograssDlgDismiss();
            }
        });
	}
	
	/**
	 * Any book whose print type or quantity differs from its pre-upgrade values gets both reset
	 * together. For example, a book raised from quantity 1 to 3 returns to 1 with its earlier
	 * print type, and unchanged books are skipped.
	 */
	private void restoreBookItems() {
		ArrayList<PBCart.BookItem> currentBookList = (ArrayList<PBCart.BookItem>) PBCart.getInstance().getBookItemList();
		if(currentBookList != null && currentBookList.size() > 0){
			for (PBCart.BookItem bookItem : currentBookList) {
				String appId = bookItem.getBookId();
				if (bookItem.getPrintType() != bookItem.getPrintType_beforeUpgrade() || bookItem.getQuantity_beforeUpgrade() != bookItem.getQuantity()) {
					PBCart.getInstance().setPhotoBookSizeAndCount(appId, bookItem.getPrintType_beforeUpgrade(), bookItem.getQuantity_beforeUpgrade());
				}
			}
		}
		
		
	}
}
