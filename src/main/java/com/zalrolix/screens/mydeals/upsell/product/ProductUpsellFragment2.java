/*
 * Runs a photo-bundle upsell screen that attaches one SKU to a selected cart item and shows every
 * cart item's preview in a pager. onCreateView checks the product and binds the views. It then
 * chooses the SKU: the one matching the selected item's existing bundle key when the screen opens
 * from My Deals with a bundle in the cart, otherwise the manager's default key, otherwise the
 * first SKU. Each branch of loadBanner, whether it loads an image banner, fetches a JSON live
 * banner or has no URL, ends in initPageView, which fills the pager. Adding writes the SKU count,
 * per-size quantities, finish and edit meta into MDCart, and removing deletes them by SKU key;
 * orderAdded tracks which of the two happened last, and pendingRemove holds a removal asked for by
 * the manager until the next onResume.
 */
package com.zalrolix.screens.mydeals.upsell.product;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.common.MDCart.MDCartItem;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.resources.AppResources;
import com.zalrolix.resources.AppResources.Id;
import com.zalrolix.screens.DesignMenuScreen;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper.BitmapSize;
import com.zalrolix.screens.mydeals.UpsellPhotoHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController.SizeDescription;
import com.zalrolix.screens.mydeals.upsell.base.UpsellFragment;
import com.zalrolix.screens.mydeals.upsell.base.UpsellViewCallback;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.CustomPhotoView;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.LiveBannerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Registers itself with MyDealsUpsellManager as the clean listener only while an order is added;
 * doRemoveOrder unregisters it.
 */
public class ProductUpsellFragment2 extends DesignMenuScreen implements MyDealsUpsellManager.CleanUpsellListener {
	/**
	 * Product SKUs from the upsell manager; onCreateView reads index 0 as the fallback SKU, and
	 * updateNothanksContinueButton sums quantities over all of them.
	 */
	private List<Sku> skus;
	private ImageView bannerImage;
	private Button purchaseButton;
	private TextView nothanksText;

	/**
	 * Shrinks the fit-center scale in initOverlayControls to 80%, so the overlay never fills the
	 * whole container.
	 */
	final float fitScale = 0.8f;
	/**
	 * True once the SKU is on the selected cart item, either after doAddOrder or when opening from
	 * My Deals with a bundle already present; it decides whether the purchase button and photo
	 * slot are enabled.
	 */
	private boolean orderAdded = false;
	/**
	 * Set by cleanSelectedUpsellItem and consumed in onResume, so several requests before a resume
	 * lead to a single removal.
	 */
	private boolean pendingRemove = false;

	protected RelativeLayout bannerLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Button state is refreshed before any pending removal runs, and doRemoveOrder then
		// re-applies its own button update.
		updateBuyButton();
		if (pendingRemove) {
			doRemoveOrder();
			pendingRemove = false;
		}
	}

	@Override
	public void checkoutEnable(boolean enabled) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(AppResources.Layout2.layout_school_photo, null);
		rootView.setBackgroundColor(Color.WHITE);


		// When validation fails, the activity is finished but a view must still be returned, so
		// the bare inflated root comes back and the view fields stay unset.
		if (!checkProductValidation()) {
			if (getActivity() != null) {
				getActivity().finish();
			}
			return rootView;
		}

		((RelativeLayout) rootView.findViewById(AppResources.Id.layout_pager)).setVisibility(View.VISIBLE);
		((RelativeLayout) rootView.findViewById(AppResources.Id.layout_content)).setVisibility(View.GONE);

		bannerLayout = ((RelativeLayout) rootView.findViewById(AppResources.Id.banner_layout));
		viewPager = ((ViewPager) rootView.findViewById(AppResources.Id.pager));
		purchaseButton = rootView.findViewById(AppResources.Id.button_purchase);
		nothanksText = ((TextView) rootView.findViewById(AppResources.Id.txt_nothanks));
		bannerImage = ((ImageView) rootView.findViewById(AppResources.Id.image_banner));

		loadBanner();

		// Requires a non-empty SKU list, because get(0) throws on an empty one.
		skus = MyDealsUpsellManager.getInstance().getProductInfo().getSkus();
		skuInfo = skus.get(0);

		String selectedKey = null;
		// Opening from My Deals with bundle items in the cart makes the first such item the
		// selected one, and its first bundle key becomes the key to match.
		if (fromMyDeals && MDCart.getInstance().getUpsellItems(ProductType.PHOTOBUNDLE) != null && MDCart.getInstance().getUpsellItems(ProductType.PHOTOBUNDLE).size() > 0) {
			MyDealsUpsellManager.getInstance().setSelectedCartItem(MDCart.getInstance().getUpsellItems(ProductType.PHOTOBUNDLE).get(0));
			selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
			selectedKey = selectedCartItem.getFrameUpsellList(ProductType.PHOTOBUNDLE).get(0);
			orderAdded = true;
			updateAddToOrderButton();
			updateNothanksContinueButton();
		} else {
			selectedKey = MyDealsUpsellManager.getInstance().getDefKey();
		}

		// The SKU whose key equals selectedKey replaces the fallback. For example, with keys A, B,
		// C and selected key B, B is used; with key X, or a null or empty key, A stays.
		for (Sku sku : skus) {
			if (selectedKey != null && !TextUtils.isEmpty(selectedKey) && selectedKey.equals(sku.getKey())) {
				skuInfo = sku;
			}
		}

		nothanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		nothanksText.getPaint().setAntiAlias(true);
		nothanksText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The label doubles as two actions: while it reads "No thanks" it cancels (a
				// dialog if an item is selected, otherwise a plain refusal); with any other text
				// it removes the added order.
				if (getString(AppResources.DialogTextId.TXT_NO_THANKS).equals(nothanksText.getText().toString())) {
					if (selectedCartItem != null) {
						if (getActivity() instanceof UpsellViewCallback) {
							((UpsellViewCallback) getActivity()).showCancelDlg();
						}
					} else {
						if (getActivity() instanceof UpsellViewCallback) {
							((UpsellViewCallback) getActivity()).refuseUpsell();
						}
					}
				} else {
					doRemoveOrder();
				}
			}
		});

		purchaseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The order is written to the cart before the host activity moves on to the next
				// step.
				doAddOrder();
				if (getActivity() instanceof UpsellViewCallback) {
					((UpsellViewCallback) getActivity()).GotoNext();
				}
			}
		});

		return rootView;
	}

	/**
	 * Only narrows the enabled state while nothing is added: a purchase needs a selected cart
	 * item, even though updateAddToOrderButton enables the button unconditionally.
	 */
	private void updateBuyButton() {
		if (!orderAdded) {
			purchaseButton.setEnabled(selectedCartItem != null);

		}
	}

	private void loadBanner() {
		initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductInfo(), bannerImage);

		String url = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
		if (!TextUtils.isEmpty(url)) {
			// The suffix test is case-sensitive; any other URL is fetched as JSON for a live
			// banner.
			if (url.endsWith("jpg") || url.endsWith("jpeg") || url.endsWith("png")) {
				ImageCacheManager.getInstance().loadImage(url, bannerImage, (imageKey, view, bitmap) -> {
					ProductUpsellFragment2.this.onBannerLoaded(imageKey, view, bitmap);
				});
			} else {
				// Non-image banner URLs return a JSON description for a live banner
				String boxURL = url;
				ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(boxURL), new ApiObserver<JSONObject>() {
					@Override
					public void onSuccess(JSONObject response) {
						// The response arrives asynchronously, so the view is built only while the
						// fragment still has a context; the pager is filled in either case.
						if (getContext() != null) {
							RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							LiveBannerView liveBannerView = new LiveBannerView(getContext());
							if (response != null) {
								// Only a response carrying a "value" object hides the static image
								// and adds the live banner to banner_layout.
								JSONObject jsonObject = response.optJSONObject("value");
								if (response != null && jsonObject != null) {
									bannerImage.setVisibility(View.GONE);
									liveBannerView.updateBannerTitle(jsonObject);
									liveBannerView.setLayoutParams(layoutParams);

									((RelativeLayout) rootView.findViewById(AppResources.Id.banner_layout)).addView(liveBannerView);
								}
							}
						}

						initPageView();
					}

					@Override
					public void onFailure(String msg) {
						// A failed banner fetch still fills the pager, so the screen never waits
						// on the banner.
						initPageView();
					}

					@Override
					public void onFinish() {

					}
				});
			}
		} else {
			initPageView();
		}
	}

	/**
	 * Stretches the banner to screen width and keeps the bitmap's aspect ratio with integer
	 * division; for example, a 1080-pixel screen and a 600x300 bitmap give a height of
	 * 1080*300/600 = 540. With a null bitmap the params are left as they are.
	 */
	private void onBannerLoaded(String imageKey, View imageView, Bitmap bitmap) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		if (bitmap != null) {
			params.width = CommonUtils.getScreenWidth(getActivity());
			params.height = (CommonUtils.getScreenWidth(getActivity()) * bitmap.getHeight()) / bitmap.getWidth();
		}
		imageView.setLayoutParams(params);
		((ImageView) imageView).setScaleType(ImageView.ScaleType.FIT_XY);

		initPageView();
	}

	/**
	 * Expects cartItems to be filled by initDatas. An out-of-range page, for example 3 after the
	 * cart shrank to 2 items, falls back to page 0 before the pager is filled.
	 */
	protected void initPageView() {
		if (currentPage >= cartItems.size())
			setCurrentItem(0);

		fillPager();
	}

	private void fillPager() {
		// Previews are collected in cart order, so pager position equals cart item index, and
		// currentPage indexes both.
		List<String> bitmaps = new ArrayList<>();
		List<MDCartItem> list = cartItems;
		for (int i = 0; i < list.size(); i++) {
			MDCartItem item = list.get(i);
			bitmaps.add(item.getPreview());
		}
		viewPager.setAdapter(new UpsellFragment.UpsellPagerAdapter(bitmaps));
		viewPager.setCurrentItem(currentPage);
		viewPager.setBackgroundColor(0xFF0000);
		viewPager.setBackgroundResource(AppResources.DiecutResources.empty);
	}

	@Override
	protected List<MDCartItem> initDatas() {
		cartItems = MDCart.getInstance().getItems();
		return cartItems;
	}

	@Override
	public boolean doAddOrder() {
		MDCartItem selectedItem = selectedCartItem;
		Sku sku = skuInfo;

		boolean success = true;
		selectedItem.setPCUCountAndEditInfo(sku.getKey(), 1, ((ImageTouchView) slotLayouts[0].findViewById(Id.select_size_tshirt_add_image)).getMaskHelper());

		// Any checked id other than the matte button, including none, stores GLOSSY.
		boolean isMatte = ((RadioGroup) rootView.findViewById(Id.layout_frame_buttons)).getCheckedRadioButtonId() == Id.btnMatte;

		HashMap<String, Sku.SkuSize> skuSizeMap = sku.getSizes();
		// HashMap keys come in no fixed order, so the sizes of one SKU are written in an
		// unspecified sequence.
		for (String key : skuSizeMap.keySet()) {
			Sku.SkuSize skuSize = skuSizeMap.get(key);
			addSizeToCart(skuSize, key, 1, (isMatte ? MDCart.MATTE : MDCart.GLOSSY), ((ImageTouchView) slotLayouts[0].findViewById(Id.select_size_tshirt_add_image)).getMaskHelper().getRelativeMeta());
		}

		orderAdded = true;
		updateAddToOrderButton();
		updateNothanksContinueButton();

		// From here on the manager can call cleanSelectedUpsellItem to ask for this order's
		// removal.
		MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(this);

		return success;
	}

	/**
	 * Writes one size of the SKU onto the selected item. Quantity, edit meta and finish are
	 * written to the cart entry looked up by the selected item's ID, while the edit helper is
	 * built from the selected item and seeded with the given image meta.
	 */
	private void addSizeToCart(Sku.SkuSize skuSize, String key, int qty, String finish, MDPhotoEditHelper.MDImageMeta imageMeta) {
		ImageTouchView imageView = slotLayouts[0].findViewById(Id.select_size_tshirt_add_image);
		MDCartItem cartItem = selectedCartItem;
		BitmapSize bitmapSize = imageView.getMaskHelper().getBitmap();


		List<MDCartItem> items = new ArrayList<>();
		items.add(cartItem);

		if (!items.isEmpty()) {
			for (MDCartItem selected : items) {
				MDCartItem item = MDCart.getInstance().getItemByItemID(selected.getItemID());

				item.setQuantity(key, qty, true);
				// For a size of 8 by 10 this gives area 80, rounded dimensions 8 and 10, and inch
				// values 8.0 and 10.0.
				SizeDescription desc = SizeTypeController.createSizeDescription("14.65x11.5",
						(int) (Float.valueOf(skuSize.getWidth()) * Float.valueOf(skuSize.getHeight())),
						Math.round(Float.valueOf(skuSize.getWidth())),
						Math.round(Float.valueOf(skuSize.getHeight())),
						Float.valueOf(skuSize.getWidth()),
						Float.valueOf(skuSize.getHeight()),
						300
				);

				// Square items always take the longer side as width. Otherwise the orientation
				// follows the image view: an 8x10 size in a 400x600 view becomes 8 wide and 10
				// high, and in a 600x400 view, or a square view, it becomes 10 by 8.
				float realW, realH;
				if (selectedCartItem.isSquare()) {
					realW = Math.max(desc.widthInches, desc.heightInches);
					realH = Math.min(desc.widthInches, desc.heightInches);
				} else {
					if (imageView.getHeight() > imageView.getWidth()) {
						realW = Math.min(desc.widthInches, desc.heightInches);
						realH = Math.max(desc.widthInches, desc.heightInches);
					} else {
						realW = Math.max(desc.widthInches, desc.heightInches);
						realH = Math.min(desc.widthInches, desc.heightInches);
					}
				}

				UpsellPhotoHelper helper = new UpsellPhotoHelper(desc.sizeKey,
						new SizeF(realW, realH),
						new SizeF(imageView.getWidth(), imageView.getHeight()),
						new RectF(0, 0, 0, 0),
						new BitmapSize(bitmapSize.getWidth(), bitmapSize.getHeight())
				);
				helper.setUpsellType(ProductType.PHOTOBUNDLE);
				MDPhotoEditHelper itemEditHelper = selectedCartItem.initEditInfo_PCU(helper, new BitmapSize(bitmapSize.getWidth(), bitmapSize.getHeight()), false);
				itemEditHelper.setRelativeMeta(imageMeta);
				// The no-blank limit is applied before the meta is read back, so the stored edit
				// info is the adjusted one.
				itemEditHelper.applyNoBlankLimit();
				item.setEditInfo(key, itemEditHelper.getRelativeMeta());

				item.setFinish(key, finish);
				// Keep the previously selected size as the item's last selection
				String orgSize = item.getLastSelectSize();
				item.setLastSelectSize(key);
				item.setLastSelectSize(orgSize);
			}
		}
	}

	/**
	 * Falls back to the manager's selected item when none is set locally, deletes the count and
	 * edit info stored under the current SKU key, and stops listening for clean requests. It runs
	 * from the label click and from onResume.
	 */
	public void doRemoveOrder() {
		if (selectedCartItem == null)
			selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();

		MDCartItem selectedItem = selectedCartItem;
		Sku sku = skuInfo;
		if (sku != null) {
			selectedItem.deletePCUCountAndEditInfo(sku.getKey());
		}

		orderAdded = false;
		updateAddToOrderButton();
		updateNothanksContinueButton();

		MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(null);
	}

	public void updateNothanksContinueButton() {
		// Sums the selected item's bundle quantities over every SKU, so any SKU of this product
		// keeps checkout enabled; with no selected item the count stays 0.
		int count = 0;
		MDCartItem selectedItem = selectedCartItem;
		if (selectedItem != null) {
			for (Sku sku : skus) {
				count += selectedItem.getFrameUpsellQuantity(sku.getKey());
			}
		}

		if (count > 0) {
			nothanksText.setVisibility(View.VISIBLE);
			callbacks.checkoutEnable(true);
		} else {
			// With nothing added, the label is reset to "No thanks", which makes its click handler
			// cancel or refuse instead of remove.
			nothanksText.setText(getString(AppResources.DialogTextId.TXT_NO_THANKS));
			nothanksText.setVisibility(View.VISIBLE);
			callbacks.checkoutEnable(false);
		}
	}

	/**
	 * Enabled and disabled states mirror orderAdded: an added order locks both the purchase button
	 * and the photo slot. The guarded block covers calls made before initOverlayControls has
	 * filled slotLayouts, and the button state is still set in that case.
	 */
	public void updateAddToOrderButton() {
		MDCartItem selectedItem = selectedCartItem;
		if (!orderAdded) {
			purchaseButton.setEnabled(true);
			try {
				slotLayouts[0].setEnabled(true);
				slotLayouts[0].findViewById(Id.select_size_tshirt_add_image).setEnabled(true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			purchaseButton.setEnabled(false);
			try {
				slotLayouts[0].setEnabled(false);
				slotLayouts[0].findViewById(Id.select_size_tshirt_add_image).setEnabled(false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void initOverlayControls(final ViewGroup imageContainer, UpsellTemplate upsellTemplate, int scrollPaddingX, int scrollPaddingY, int size_index) {
		if (imageContainer == null) return;
		ViewGroup wrapper = imageContainer.findViewById(Id.select_size_box);
		final ProgressBar loadingBar = imageContainer.findViewById(Id.loading);
		final FrameLayout tempbg = wrapper.findViewById(Id.temp_bg_frame);
		imageContainer.findViewById(Id.select_size_shadow_bg).setVisibility(View.VISIBLE);
		imageContainer.findViewById(Id.select_size_shadow_bg).setBackgroundDrawable(getResources().getDrawable(AppResources.DiecutResources.photo_bundle_border));

		// Both paddings come off each dimension: a 1000x900 container with paddings 20 and 30
		// leaves 900 by 800.
		int w = imageContainer.getMeasuredWidth() - scrollPaddingX * 2 - scrollPaddingY * 2;
		int h = imageContainer.getMeasuredHeight() - scrollPaddingX * 2 - scrollPaddingY * 2;

		float width = upsellTemplate.widthValue;
		float height = upsellTemplate.heightValue;
		// A square item always uses the template in landscape, with the longer side as width.
		if (selectedCartItem != null && selectedCartItem.isSquare()) {
			width = Math.max(upsellTemplate.widthValue, upsellTemplate.heightValue);
			height = Math.min(upsellTemplate.widthValue, upsellTemplate.heightValue);
		}

		float scale = CommonUtils.getScaleForFitCenter(w, h, (int) width, (int) height) * fitScale;

		final float overlay_w = width * scale;
		final float overlay_h = height * scale;

		// Only the first child whose class is exactly CustomPhotoView is removed; subclasses are
		// not matched.
		for (int k = 0; k < tempbg.getChildCount(); k++) {
			View view = tempbg.getChildAt(k);
			if (view.getClass().equals(CustomPhotoView.class)) {
				tempbg.removeView(view);
				break;
			}
		}

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) wrapper.getLayoutParams();
		// The wrapper adds the vertical padding on every side of the overlay, for example a
		// 400x300 overlay with padding 30 gives 460 by 360.
		lp.width = (int) (overlay_w + scrollPaddingY * 2);
		lp.height = (int) (overlay_h + scrollPaddingY * 2);
		wrapper.setLayoutParams(lp);

		final ImageView productBG = imageContainer.findViewById(Id.select_size_tshirt_bg);

		loadingBar.setVisibility(View.GONE);
		wrapper.setVisibility(View.VISIBLE);
		productBG.setVisibility(View.GONE);

		// A single slot is allocated, so size_index must be 0; updateCurrentOverlay passes 0.
		if (slotLayouts == null)
			slotLayouts = new LinearLayout[1];

		productBG.setScaleType(ImageView.ScaleType.FIT_CENTER);

		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) overlay_w, (int) overlay_h);
		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

		tempbg.setVisibility(View.GONE);

		final ImageTouchView imageView = imageContainer.findViewById(Id.select_size_tshirt_add_image);
		imageView.setVisibility(View.VISIBLE);

		// The slot is the image view's parent, which must be a LinearLayout for this cast.
		slotLayouts[size_index] = (LinearLayout) imageView.getParent();
		slotLayouts[size_index].setVisibility(View.VISIBLE);
		slotLayouts[size_index].setLayoutParams(layoutParams);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			slotLayouts[size_index].findViewById(Id.select_size_tshirt_add_image).setElevation(10);

		// A selected item locks the slot, so its photo cannot be replaced here; without one, the
		// slot stays tappable for picking a photo.
		if (selectedCartItem != null) {
			slotLayouts[size_index].setEnabled(false);
			slotLayouts[size_index].findViewById(Id.select_size_tshirt_add_image).setEnabled(false);
		} else {
			slotLayouts[size_index].setEnabled(true);
			slotLayouts[size_index].findViewById(Id.select_size_tshirt_add_image).setEnabled(true);
		}

		if (size_index == 0) {
			if (selectedCartItem == null) {
				final LinearLayout ph = (LinearLayout) imageView.getParent();
				ph.setBackgroundColor(Color.TRANSPARENT);
				imageView.setImageResource(AppResources.DiecutResources.pcu_add_photo_ornament);
				ph.findViewById(Id.txt_add_image).setVisibility(View.INVISIBLE);
				((TextView) ph.findViewById(Id.txt_add_image)).setText("");

				slotLayouts[0].setEnabled(true);
				slotLayouts[0].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, imageContainer, imageView, layoutParams);
					}
				});

				imageContainer.findViewById(Id.txt_add_image).setVisibility(View.VISIBLE);
			} else {
				loadingSelectedPhoto(imageContainer, imageView, imageContainer.findViewById(Id.loading2), layoutParams, false);
			}
		}
	}

	/**
	 * Rebuilds the overlay of the page shown now, found by its "select_size_image_container" tag
	 * plus currentPage; a page not yet created returns early. The size with index 0 is used (the
	 * last one seen if several match), and with no selected item a null size description is passed
	 * on.
	 */
	public void updateCurrentOverlay(final boolean upsellSelected) {
		ViewGroup imageContainer = (ViewGroup) viewPager.findViewWithTag("select_size_image_container" + currentPage);
		if (imageContainer == null) return;

		Sku skuInfo = this.skuInfo;

		Sku.SkuSize skuSize = null;
		HashMap<String, Sku.SkuSize> skuSizeMap = skuInfo.getSizes();
		for (String key : skuSizeMap.keySet()) {
			Sku.SkuSize candidate = skuSizeMap.get(key);
			if (candidate != null && candidate.getIndex() == 0) {
				skuSize = candidate;
			}
		}
		if (skuSize == null)
			return;


		// w is the longer side and h the shorter, so a 10x8 size gives key "10*8" for a landscape
		// item and "8*10" otherwise.
		int w = Math.max(skuSize.getHeight(), skuSize.getWidth());
		int h = Math.min(skuSize.getHeight(), skuSize.getWidth());

		SizeDescription size = null;
		if (selectedCartItem != null) {
			if (selectedCartItem.isLandscape()) {
				size = SizeTypeController.createSizeDescription(TextUtils.concat(String.valueOf(w), "*", String.valueOf(h)).toString(), w * h, w, h, w, h, 100 + 5);
			} else {
				size = SizeTypeController.createSizeDescription(TextUtils.concat(String.valueOf(h), "*", String.valueOf(w)).toString(), h * w, h, w, h, w, 100 + 5);
			}
		}

		final UpsellTemplate upsellTemplate = UpsellTemplate.createUpsellTemplate(null, size, MyDealsUpsellManager.getInstance().getProductInfo().getType());

		initOverlayControls(imageContainer, upsellTemplate, horizontalPadding, verticalPadding, 0);
	}

	@Override
	public void displayPhoto(Sku sku, Bitmap photo, final ViewGroup imageContainer, ViewGroup.LayoutParams lp, final ImageTouchView imageView, final boolean resetScale) {
		if (resetScale) {
			updateCurrentOverlay(true);

		} else {

			Sku.SkuSize skuSize = null;
			HashMap<String, Sku.SkuSize> skuSizeMap = sku.getSizes();
			for (String key : skuSizeMap.keySet()) {
				Sku.SkuSize candidate = skuSizeMap.get(key);
				if (candidate != null && candidate.getIndex() == 0) {
					skuSize = candidate;
				}
			}
			if (skuSize == null)
				return;

			SizeDescription desc = SizeTypeController.createSizeDescription("1.438x1.438",
					(int) (Float.valueOf(skuSize.getWidth()) * Float.valueOf(skuSize.getHeight())),
					Math.round(Float.valueOf(skuSize.getWidth())),
					Math.round(Float.valueOf(skuSize.getHeight())),
					Float.valueOf(skuSize.getWidth()),
					Float.valueOf(skuSize.getHeight()),
					300
			);
			int viewW, viewH;
			float realW, realH;
			// For non-square items the physical size follows the view: a view wider than tall
			// takes the longer side as width. When width equals height, neither comparison holds,
			// so both sides take the shorter value, for example 8 and 8 for an 8x10 size.
			if (selectedCartItem != null && selectedCartItem.isSquare()) {
				viewW = Math.max(lp.height, lp.width);
				viewH = Math.min(lp.height, lp.width);
				realW = Math.max(desc.widthInches, desc.heightInches);
				realH = Math.min(desc.widthInches, desc.heightInches);
			} else {
				viewW = lp.width;
				viewH = lp.height;
				if (viewW > viewH) {
					realW = Math.max(desc.widthInches, desc.heightInches);
				} else {
					realW = Math.min(desc.widthInches, desc.heightInches);
				}
				if (viewH > viewW) {
					realH = Math.max(desc.widthInches, desc.heightInches);
				} else {
					realH = Math.min(desc.widthInches, desc.heightInches);
				}
			}

			UpsellPhotoHelper helper = new UpsellPhotoHelper(desc.sizeKey,
					new SizeF(realW, realH),
					new SizeF(viewW, viewH),
					new RectF(0, 0, 0, 0),
					new BitmapSize(photo.getWidth(), photo.getHeight())
			);
			helper.setUpsellType(ProductType.PHOTOBUNDLE);

			// The edit helper comes from the selected cart item, so the photo placement is tied to
			// that item's stored edit info.
			MDPhotoEditHelper itemEditHelper = selectedCartItem.initEditInfo_PCU(helper, new BitmapSize(photo.getWidth(), photo.getHeight()), false);
			configureImageView(imageView, itemEditHelper, imageContainer, lp);
			enlargeTouchArea(imageContainer.findViewById(Id.select_size_box), imageView);
		}

	}

	@Override
	public void cleanSelectedUpsellItem() {
		// Removal is deferred until the screen is resumed
		pendingRemove = true;
	}
}
