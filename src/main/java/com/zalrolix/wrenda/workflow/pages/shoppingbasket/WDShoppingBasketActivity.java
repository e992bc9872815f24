/*
 * Lists the photo books held in the shared PBCart and keeps the priced summary in orderInfo, which
 * each completed price query replaces. The captions, the totals, the promo code dialog and the
 * payment intent all read orderInfo. A quantity tap changes PBCart, rebuilds the rows and asks for
 * a new price. Continue asks with the checkout origin, and the payment page opens only from
 * afterQueryOrderInfo.
 */
package com.zalrolix.wrenda.workflow.pages.shoppingbasket;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.freeprints.BaseCart;
import com.alnoro.freeprints.OrderManager;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.helper.AskPriceHelper;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoCodeSync;
import com.zalrolix.wrenda.workflow.pages.payment.BasePaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.IForceUpdatePrice;
import com.zalrolix.wrenda.workflow.pages.payment.PaymentActivity;
import com.zalrolix.wrenda.workflow.pages.payment.PromoCodeDialog;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartPhotoBook;
import com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary;
import com.zalrolix.wrendait.R;

/**
 * The photo book basket: one row per book in the cart with its size and a quantity that can be
 * changed or the book removed, the server's prices (AskPriceHelper) and the promo code. Checkout
 * prices the basket once more and opens the payment page. The basket is reached signed in and
 * with a shipping address.
 */
public class WDShoppingBasketActivity extends FBYActivity implements AskPriceHelper.IAskPriceListener, IForceUpdatePrice {

	/** "from" value that pages opened from the basket get. */
	public static final String EXTRA_FROM = "WDShoppingBasketActivity";

	private final AskPriceHelper priceHelper = new AskPriceHelper();
	private final PromoCodeSync promoCodeSync = new PromoCodeSync();
	/**
	 * Starts as an empty summary and is replaced by the helper's summary after each completed
	 * query.
	 */
	private CartSummary orderInfo = new CartSummary();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_basket);
		setTitle(CountryLocale.getString(R.string.title_activity_shopping_basket));
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		findViewById(R.id.text_promo_code).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPromoCodeDialog();
			}
		});
		findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Continue does not open payment itself: it re-prices, and afterQueryOrderInfo
				// opens the payment page once this request succeeds and says to go forward.
				priceHelper.askForServerCalc(false, PhotoBookAPI.FROM_WHERE.CHECKOUT, true);
			}
		});
		// Set before the first request below, so that request's answer can reach this activity.
		priceHelper.setAskPriceListener(this);
		showBooks();
		forceUpdatePrice();
	}

	public void forceUpdatePrice() {
		forceUpdatePrice(true);
	}

	@Override
	public void forceUpdatePrice(boolean forceIt) {
		priceHelper.askForServerCalc(false, PhotoBookAPI.FROM_WHERE.SHOPPING_CART, false);
	}

	private void showBooks() {
		LinearLayout list = (LinearLayout) findViewById(R.id.basket_books);
		// The rows are rebuilt from scratch on each call, so clearing first keeps earlier rows
		// from piling up after a quantity change or a price answer.
		list.removeAllViews();
		int padding = CommonUtils.dipToPixels(this, 8);
		for (final PBCart.BookItem item : PBCart.getInstance().getBookItemList()) {
			PhotoBook book = PBCart.getInstance().getPhotoBook(item.getBookId());
			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setPadding(padding, padding, padding, padding);

			TextView name = new TextView(this);
			// Falls back to the book id when PBCart has no PhotoBook for it; the quantity shows
			// as, for example, "x2".
			name.setText((book != null ? book.getName() : item.getBookId()) + "  " + caption(item) + "  x" + item.getQuantity());
			row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			row.addView(quantityButton("-", item, item.getQuantity() - 1));
			row.addView(quantityButton("+", item, item.getQuantity() + 1));
			list.addView(row);
		}
	}

	/**
	 * The caption of the book's priced line (the product's name, as the cart rows show it); the
	 * print type until the basket is priced.
	 */
	private String caption(PBCart.BookItem item) {
		// The caption is the first item's imagePath of the priced book with the same id. Priced
		// books with no items or an empty path are passed over, and when none match, the print
		// type's value is used.
		for (CartPhotoBook priced : orderInfo.books) {
			if (item.getBookId().equals(priced.getBookID()) && !priced.getItems().isEmpty()
					&& !TextUtils.isEmpty(priced.getItems().get(0).imagePath)) {
				return priced.getItems().get(0).imagePath;
			}
		}
		return item.getPrintType().getValue();
	}

	/**
	 * Sets the book's quantity; at 0 the book leaves the basket.
	 */
	private TextView quantityButton(String label, final PBCart.BookItem item, final int quantity) {
		TextView button = new TextView(this);
		int padding = CommonUtils.dipToPixels(this, 12);
		button.setPadding(padding, 0, padding, 0);
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The quantity was fixed when the row was built. At quantity 1 the minus button
				// holds 0 and deletes the book, while plus holds 2 and keeps the same print type.
				if (quantity <= 0) {
					PBCart.getInstance().deletePhotoBook(item.getBookId());
				} else {
					PBCart.getInstance().setPhotoBookSizeAndCount(item.getBookId(), item.getPrintType(), quantity);
				}
				// Rebuilding gives the new buttons the updated quantity to count from, and the
				// request re-prices the changed cart.
				showBooks();
				forceUpdatePrice();
			}
		});
		return button;
	}

	private void showPromoCodeDialog() {
		PromoCodeDialog dialog = new PromoCodeDialog();
		// The dialog gets this activity as its IForceUpdatePrice, so a code change there can ask
		// for a fresh price.
		dialog.m_iforceUpdate = this;
		Bundle bundle = new Bundle();
		bundle.putSerializable("OrderSummary", orderInfo);
		BaseCart.PromoCode promoCode = OrderManager.getInstance().getPromoCode();
		bundle.putBoolean("hasPromoCode", promoCode != null && !TextUtils.isEmpty(promoCode.getCode()));
		dialog.setArguments(bundle);
		dialog.show(getSupportFragmentManager(), "PromoCodeDialog");
	}

	private void showOrder() {
		setText(R.id.lblSubtotal, CountryLocale.getRegionPrice(orderInfo.subtotal));
		// Shipping within 0.0001 of zero, in either sign, shows the FREE string instead of a
		// price.
		setText(R.id.lblShipping, Math.abs(orderInfo.shipping) <= 0.0001f ? CountryLocale.getString(R.string.strFREE) : CountryLocale.getRegionPrice(orderInfo.shipping));
		setText(R.id.lblTax, CountryLocale.getRegionPrice(orderInfo.tax));
		float discount = CartSummary.getDisocunt(orderInfo);
		// The discount row shows only when both the amount saved and the discount reach 0.001.
		// With originalTotal 20 and total 20, the row stays hidden whatever the discount.
		findViewById(R.id.layout_discount).setVisibility(orderInfo.originalTotal - orderInfo.total < 0.001f || discount < 0.001f ? View.GONE : View.VISIBLE);
		setText(R.id.lblDiscounttotal, "-" + CountryLocale.getRegionPrice(discount));
		setText(R.id.lblGrandtotal, CountryLocale.getRegionPrice(orderInfo.total));
		String code = OrderManager.getInstance().getPromoCode() == null ? null : OrderManager.getInstance().getPromoCode().getCode();
		// A null or empty code leaves the default promo code prompt; otherwise the code is shown
		// trimmed.
		setText(R.id.text_promo_code, TextUtils.isEmpty(code) ? CountryLocale.getString(R.string.str_shoppingcart_promo_code) : code.trim());
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	private void gotoPaymentPage() {
		Intent intent = new Intent(this, PaymentActivity.class);
		// Payment receives the same summary under the same OrderSummary key that the promo dialog
		// gets.
		intent.putExtra("OrderSummary", orderInfo);
		intent.putExtra(BasePaymentActivity.INTENT_PARAM_PRODUCT, ProductCheckoutManager.PRODUCT.NORMAL_CART);
		intent.putExtra(BasePaymentActivity.INTENT_PARAM_CHECKOUT_WAY, ProductCheckoutManager.CHECKOUT.NORMAL);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
	}

	// AskPriceHelper.IAskPriceListener

	@Override
	public void preQueryOrderInfo() {
	}

	@Override
	public void onQueryOrderInfoCompleted() {
		// The summary is replaced first so the rebuilt rows pick up the priced captions.
		orderInfo = priceHelper.getOrderInfo();
		showBooks();
		showOrder();
	}

	@Override
	public void onQueryOrderInfoFailed(int errorCode) {
	}

	@Override
	public void onConnectionChanged(boolean isNoConnection) {
	}

	@Override
	public PromoCodeSync getPromoCodeStrategy() {
		return promoCodeSync;
	}

	@Override
	public void onPromoCodeError() {
	}

	@Override
	public void afterQueryOrderInfo(boolean result, int errorCode, String title, String message, boolean isForwardToNextPage) {
		// A failure with an empty message shows nothing, and a missing title falls back to the
		// cart error title.
		if (!result) {
			if (!TextUtils.isEmpty(message)) {
				new AlertDialog.Builder(this)
						.setTitle(TextUtils.isEmpty(title) ? CountryLocale.getString(R.string.DLG_TITLE_CART_ERROR) : title)
						.setMessage(message)
						.setPositiveButton(R.string.TXT_OK, null)
						.show();
			}
		} else if (isForwardToNextPage) {
			// A successful answer without the forward flag leaves the basket open.
			gotoPaymentPage();
		}
	}

	@Override
	public void freeUpgradeExpShippingResult(int days) {
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	protected void release() {
	}
}
