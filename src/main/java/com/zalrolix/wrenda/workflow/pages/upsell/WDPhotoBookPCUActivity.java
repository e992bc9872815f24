/*
 * Shows the more-books offer and forwards the user's answer. onCreate reads UpsellManager's
 * product info and, with no SKU to show, leaves upsell mode right away. Otherwise the banner and
 * the first SKU's image are shown. The main button posts the choice, copies the cart's first book
 * off the UI thread and then opens the size choice with this page's checkout state. The underlined
 * no-thanks link either closes the page or declines the offer.
 */
package com.zalrolix.wrenda.workflow.pages.upsell;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrendait.R;

/**
 * Post-purchase offer of more copies of the ordered photo book in other sizes (UPSELL_MORE_BOOKS
 * and UPSELL_SQUARE_MORE_BOOKS): the offer image of the first SKU under the banner. Yes copies the
 * ordered book for the size choice (WDAddMoreSizeUpsellAcitivity); no thanks leaves upsell mode.
 */
public class WDPhotoBookPCUActivity extends BaseUpsellPaymentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photobook_pcu);

		UpsellSkuManager.UpsellProduct productInfo = UpsellManager.getInstance().getProductInfo();
		// Without a SKU there is nothing to offer; the return stops onCreate before any view below
		// is touched.
		if (productInfo == null || productInfo.getSkus() == null || productInfo.getSkus().size() == 0) {
			UpsellManager.getInstance().leaveUpsellModeAndNotifyServer(this);
			return;
		}
		UpsellSkuManager.UpsellSku sku = productInfo.getSkus().get(0);
		// Only the banner and the full-screen image are used; the four smaller image views stay
		// hidden.
		findViewById(R.id.image_view_1).setVisibility(View.GONE);
		findViewById(R.id.image_view_2).setVisibility(View.GONE);
		findViewById(R.id.image_view_3).setVisibility(View.GONE);
		findViewById(R.id.image_view_4).setVisibility(View.GONE);
		ImageCacheManager.getInstance().loadImage(productInfo.getBannerUrl(), (ImageView) findViewById(R.id.image_navigation), null);
		ImageCacheManager.getInstance().loadImage(sku.getFramePUrl(), (ImageView) findViewById(R.id.image_full_screen), null);

		Button button = (Button) findViewById(R.id.button_personalize);
		// The SKU's button name wins, with the add-more-books text when it is empty.
		button.setText(TextUtils.isEmpty(sku.getButtonName()) ? getString(R.string.TXT_PCU_ADD_MORE_BOOKS) : sku.getButtonName());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The choice is posted before the copies are made, so it is recorded even if the
				// user leaves while they are prepared.
				UpsellManager.getInstance().postChoice("VIEWINSTORE");
				startAddMoreSizeUpsell();
			}
		});
		TextView noThanks = (TextView) findViewById(R.id.txt_nothanks);
		noThanks.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		noThanks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opened from My Deals, the page only closes, posting no choice and staying in
				// upsell mode.
				if (fromMyDeals) {
					finish();
				} else {
					UpsellManager.getInstance().postChoice("NOTHANKS");
					UpsellManager.getInstance().leaveUpsellModeAndNotifyServer(WDPhotoBookPCUActivity.this);
				}
			}
		});
	}

	/**
	 * The copies of the ordered book (the cart's first) are made off the UI thread; the size
	 * choice opens when they are ready.
	 */
	private void startAddMoreSizeUpsell() {
		// Only the cart's first book is copied; with an empty cart the tap does nothing and no
		// progress shows.
		final List<String> bookIds = PBCart.getInstance().getBookIds();
		if (bookIds.isEmpty()) {
			return;
		}
		// The progress shown here is dismissed on the main thread once the copies exist.
		processPreExecute();
		PurpleRainApp.getLastInstance().postInUrgentQuery(new Runnable() {
			public void run() {
				// Runs on the urgent background queue; it must finish before the size page starts,
				// since that page reads getMoreSizeBooks in its onCreate.
				UpsellManager.getInstance().initMoreSizeBooks(bookIds.get(0));
				PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
					public void run() {
						prograssDlgDismiss();
						// The extras pass on this page's product, order id, checkout way,
						// new-order flag and pay method under the same keys.
						Intent intent = new Intent(WDPhotoBookPCUActivity.this, WDAddMoreSizeUpsellAcitivity.class);
						intent.putExtra("INTENT_PARAM_PRODUCT", product);
						intent.putExtra("INTENT_PARAM_ORDER_ID", originalId);
						intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", checkout);
						intent.putExtra("INTENT_PARAM_HAS_PROCEED_AS_NEW_ORDER", isUpsellProceededAsNewOrder);
						intent.putExtra("PayMethod", _paymentMethod);
						startActivity(intent);
					}
				});
			}
		});
	}

	/**
	 * Back is swallowed: the offer is left by one of its two buttons.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * Nothing to release on this page.
	 */
	@Override
	protected void release() {
	}
}
