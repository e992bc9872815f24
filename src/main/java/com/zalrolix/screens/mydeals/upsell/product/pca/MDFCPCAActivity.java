/*
 * Shows a full-screen upsell page for the first SKU of the product held by MyDealsUpsellManager,
 * with a banner, an optional badge, a background picture, a call-to-action button and a "no
 * thanks" link. onCreate moves the flow on with goNext(true) when there is no product or SKU.
 * Otherwise it reads colors and URLs from the SKU and starts three image loads whose callbacks
 * size and place their views against the real screen size. It then wires the two controls, each of
 * which posts a choice. Static design dimensions, picked once by device type, feed the banner
 * margin and the background decode size.
 */
package com.zalrolix.screens.mydeals.upsell.product.pca;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.api.client.util.Base64;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.account.SessionManager;
import com.zalrolix.resources.AppResources;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.base.MDBasePCUActivity;

public class MDFCPCAActivity extends com.zalrolix.screens.mydeals.upsell.base.MDBasePCUActivity {

	private ImageView imageNavigation;
	private ImageView imageFullScreen;

	/**
	 * These are the default design canvas and banner offset. The static block below replaces them
	 * once, when the class loads, for 3x4 tablets and 1x2 phones.
	 */
	private static float designWidth = 750f;
	private static float designHeight = 1334f;
	private static float bannerTopOffset = 20.f;
	static {
		if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
			designWidth = 1536f;
			designHeight = 2048f;
			bannerTopOffset = 0f;
		} else if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PHONE_1x2) {
			designWidth = 1440f;
			designHeight = 2960f;
			bannerTopOffset = 52f;
		}
	}
	private ImageView imageBadge;
	private String welcomeCtaButtonColor;
	private String welcomeCtaButtonTextColor;
	private String noThanksColor;
	private String externalUrl;
	private String snipeUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(AppResources.Layout2.md_activity_upsell_fc_pca);
				
		MyDealsProductFactory.Product productInfo = MyDealsUpsellManager.getInstance().getProductInfo();
		if (productInfo == null) {
			goNext(true);
			return;
		}
		// Only the first SKU drives this page, and a null entry moves the flow on just as a
		// missing product does.
		MyDealsProductFactory.Sku sku = productInfo.getSkus().get(0);
		if (sku == null) {
			goNext(true);
			return;
		}
		welcomeCtaButtonColor = sku.getWelcomeCTAButtonColor();
		welcomeCtaButtonTextColor = sku.getWelcomeCTAButtonTextColor();
		noThanksColor = sku.getNoThanksColor();
		externalUrl = sku.getExternalUrl();
		snipeUrl = sku.getSnipeUrl();

		// 添加顾客的信息
		if (!TextUtils.isEmpty(externalUrl) && externalUrl.contains("%@") && !TextUtils.isEmpty(SessionManager.getInstance().getAccount().email)) {
			externalUrl = externalUrl.replace("%@", Base64.encodeBase64String(SessionManager.getInstance().getAccount().email.getBytes()));
		}
		
		imageBadge = (ImageView) findViewById(AppResources.Id.image_badge);
		imageFullScreen = (ImageView) findViewById(AppResources.Id.image_full_screen);
		imageNavigation = (ImageView) findViewById(AppResources.Id.image_navigation);
		
		// The badge stays invisible unless a snipe URL exists and its load callback runs, which
		// then shows it stretched to its laid-out bounds.
		imageBadge.setVisibility(View.INVISIBLE);
		if (!TextUtils.isEmpty(snipeUrl)) {
			// 下载Badge
			ImageCacheManager.getInstance().loadImage(snipeUrl, imageBadge, new ImageCacheManager.ImageLoadListener() {
				
				@Override
				public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageBadge.getLayoutParams();
					imageBadge.setLayoutParams(lp);
					imageBadge.setScaleType(ImageView.ScaleType.FIT_XY);
					imageBadge.setVisibility(View.VISIBLE);
				}
			});
		}

		// 以下计算将显示的导航全屏图的对齐
		final SizeF screenSize = CommonUtils.getRealScreenSize(AppConfig.getApplication());
		ImageCacheManager.getInstance().loadImage(MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl(), imageNavigation,
				new ImageCacheManager.ImageLoadListener() {

					@Override
					public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageNavigation.getLayoutParams();
						// The top margin is either the product's own value or the design offset
						// scaled to the real screen height. With the defaults on a screen 1334
						// pixels tall, it is 1334 * 20 / 1334 = 20.
						if (productInfo.useSmartTopmargin()) {
							lp.topMargin = productInfo.getBannerTopMargin();
						} else {
							lp.topMargin = (int) (screenSize.height * bannerTopOffset / designHeight);
						}
						// Stretches the banner to the full screen width and keeps the image's
						// aspect ratio using integer math. For example, a 750x300 bitmap on a
						// screen 1080 wide gets a height of 1080 * 300 / 750 = 432.
						if (loadedImage != null) {
							lp.width = (int) screenSize.width;
							lp.height = lp.width * loadedImage.getHeight() / loadedImage.getWidth();
						}
						imageNavigation.setLayoutParams(lp);
						imageNavigation.setScaleType(ImageView.ScaleType.FIT_XY);
					}
				});

		ImageCacheManager.getInstance().loadImage(sku.getFramePUrl(), new ImageSize((int)designWidth, (int)designHeight), imageFullScreen, -1, new ImageCacheManager.ImageLoadListener() {

			@Override
			public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
				if (loadedImage != null) {
					if (loadedImage.getWidth() > 0 && loadedImage.getHeight() > 0) {
						// imageView长和宽是屏幕尺寸
						float scale = Math.max(screenSize.width / loadedImage.getWidth(), screenSize.height / loadedImage.getHeight());
						float x = -(loadedImage.getWidth() * scale - screenSize.width) / 2.f;
						float y = -(loadedImage.getHeight() * scale - screenSize.height) / 2.f;
						Matrix matrix = new Matrix();
						matrix.postScale(scale, scale);
						matrix.postTranslate(x, y);
						imageFullScreen.setImageBitmap(loadedImage);
						imageFullScreen.setScaleType(ImageView.ScaleType.MATRIX);
						imageFullScreen.setImageMatrix(matrix);
					}
				}
			}
		});
		
		Button buttonPersonalize = (Button) findViewById(AppResources.Id.button_personalize);
		buttonPersonalize.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(welcomeCtaButtonColor)) {
			ViewCompat.setBackgroundTintList(buttonPersonalize, ColorStateList.valueOf(CommonUtils.colorWithHexString(welcomeCtaButtonColor)));
		}
		if (!TextUtils.isEmpty(welcomeCtaButtonTextColor)) {
			buttonPersonalize.setTextColor(ColorStateList.valueOf(CommonUtils.colorWithHexString(welcomeCtaButtonTextColor)));
		}
		if (!TextUtils.isEmpty(sku.getButtonName())) {
			buttonPersonalize.setText(sku.getButtonName());
		}
		buttonPersonalize.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AmplitudeTracker.PCAGetOurNewFreeAppButtonTapped();
				// Records the store choice and moves the flow on before opening the link. The step
				// therefore advances even when no app can handle the intent, in which case only a
				// log line results.
				MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "VIEWINSTORE");
				goNext(false);
				
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
				    startActivity(intent);
				} catch (ActivityNotFoundException e) {
				    Logger.error(MDActivity.TAG, "openweb--->no FreePrints web found!");
				}
			}
		});

		// 设置“不用了，谢谢”
		TextView textNoThanks = (TextView) findViewById(AppResources.Id.txt_nothanks);
		textNoThanks.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		textNoThanks.getPaint().setAntiAlias(true);
		if (!TextUtils.isEmpty(noThanksColor)) {
			// A color string that fails to parse is caught here, and the text keeps its layout
			// color.
			try {
				textNoThanks.setTextColor(CommonUtils.colorWithHexString(noThanksColor));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		textNoThanks.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AmplitudeTracker.PCANoThanksButtonTapped();

				// When the page was opened from My Deals, declining hides the deals banner and
				// closes the page without posting a choice. Otherwise it posts NOTHANKS and moves
				// the flow on.
				if (fromMyDeals) {
					MyDealsUpsellManager.getInstance().setShowMyDealsBanner(false);
					finish();
				} else {
					MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "NOTHANKS");
					goNext(true);
				}
			}
		});
		
		// 记录用户已经看过该页面
		MDBasePCUActivity.postChoice(MyDealsUpsellManager.getInstance().getProductInfo().getType(), "SEEN");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		MyDealsProductFactory.Product productInfo = MyDealsUpsellManager.getInstance().getProductInfo();
		if (productInfo == null) return;
		// Reports the display, tagged with the first SKU's key, each time the activity becomes
		// visible. Nothing is sent when there is no product or the SKU is null.
		MyDealsProductFactory.Sku sku = productInfo.getSkus().get(0);
		if (sku != null) {
			AmplitudeTracker.PCADisplayed("FP Cards", sku.getKey());
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Pairs with the display event sent in onStart.
		AmplitudeTracker.PCAHidden();
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hides the status bar on each resume so that it does not cover the full-screen picture,
		// which is sized to the real screen.
		CommonUtils.hideStatusBar(this);
	}
}
