/*
 * Shows a wooden-heart upsell screen: a banner, a pager of cart-item previews, a photo slot laid
 * over a product template, and a quantity picker with add-to-order and no-thanks controls.
 * Creating the view loads the banner, and every banner branch ends in initPageView, which builds
 * the pager from the cart items returned by initDatas. doAddOrder stores the quantity and photo
 * edit info on the selected cart item under the chosen SKU key, and doRemoveOrder deletes it. The
 * add and remove paths each refresh the button states and register or unregister this fragment as
 * the manager's clean listener. A clean request from the manager only sets a flag, and the removal
 * runs on the next onResume.
 */
package com.zalrolix.screens.mydeals.upsell.product;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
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
import com.zalrolix.screens.DesignMenuScreen;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController.SizeDescription;
import com.zalrolix.screens.mydeals.upsell.base.UpsellViewCallback;
import com.zalrolix.screens.mydeals.upsell.base.UpsellFragment.UpsellPagerAdapter;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuManager;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.CustomPhotoView;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.LiveBannerView;
import com.zalrolix.views.ValuePickerDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WoodenHeartUpsellFragment extends DesignMenuScreen implements MyDealsUpsellManager.CleanUpsellListener {

	private static final String logTag = OrnamentUpsellFragment.class.getSimpleName();

	protected RelativeLayout bannerLayout;

	private ImageView bannerImage;

	private Button purchaseButton;

	private TextView noThanksText;

	private TextView quantityText;

	private TextView quantityLabel;

	private LinearLayout quantityLayout;

	private List<MyDealsProductFactory.Sku> skuList;

	/**
	 * True once an upsell quantity is stored on the selected item; while set, updateButtonsEnabled
	 * leaves the controls alone and updateAddToOrderButton disables them.
	 */
	private boolean addedToOrder = false;

	/**
	 * Set by cleanSelectedUpsellItem and consumed once in onResume, so the order is removed only
	 * when the screen is visible again.
	 */
	private boolean removeOnResume = false;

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

		// Runs before the deferred removal, so doRemoveOrder's updateAddToOrderButton call has the
		// last say on the enabled state of the controls.
		updateButtonsEnabled();
		
		// process delay clear upsell order choice
		if (removeOnResume) {
			doRemoveOrder();
			removeOnResume = false;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(AppResources.Layout2.fragment_upsell_woodenheart, null);
		rootView.setBackgroundColor(Color.WHITE);

		// When validation fails, the activity is finished but the bare inflated view is still
		// returned, because onCreateView must return a view.
		if (!checkProductValidation()) {
			if (getActivity() != null) {
				getActivity().finish();
			}
			return rootView;
		}

		quantityLayout = (LinearLayout) rootView.findViewById(AppResources.Id.choose_quantity_layout);
		bannerLayout = (RelativeLayout) rootView.findViewById(AppResources.Id.banner_layout);
		viewPager = (ViewPager) rootView.findViewById(AppResources.Id.pager);

		quantityText = (TextView) rootView.findViewById(AppResources.Id.choose_quantity);
		quantityLabel = (TextView) rootView.findViewById(AppResources.Id.choose_quantity_text);
		purchaseButton = (Button) rootView.findViewById(AppResources.Id.button_purchase);
		noThanksText = (TextView) rootView.findViewById(AppResources.Id.txt_nothanks);
		bannerImage = (ImageView) rootView.findViewById(AppResources.Id.image_banner);
		loadBanner();
		
		skuList = MyDealsUpsellManager.getInstance().getProductInfo().getSkus();

		// Defaults to the first SKU, so an empty SKU list fails here; the loop below replaces it
		// only when a SKU key equals defKey.
		skuInfo = skuList.get(0);

		String defKey = null;

		// Coming back from My Deals with a wooden-heart upsell already in the cart restores its
		// first frame-upsell key and quantity and marks the order as added.
		if (fromMyDeals && MDCart.getInstance().getUpsellItems(ProductType.WOODENHEART) != null &&
				MDCart.getInstance().getUpsellItems(ProductType.WOODENHEART).size() > 0) {
			// recover the selected item
			MyDealsUpsellManager.getInstance().setSelectedCartItem(MDCart.getInstance().getUpsellItems(ProductType.WOODENHEART).get(0));

			defKey = selectedCartItem.getFrameUpsellList(ProductType.WOODENHEART).get(0);

			quantityText.setText("" + selectedCartItem.getFrameUpsellQuantity(defKey));
			addedToOrder = true;

			updateAddToOrderButton();
			updateNothanksContinueButton();
		} else {
			// Otherwise the manager's default key picks the SKU; a null or empty key keeps the
			// first SKU.
			defKey = MyDealsUpsellManager.getInstance().getDefKey();

		}

		// No break, so if several SKUs share the key, the last match wins.
		for (Sku sku : skuList) {
			if ((defKey != null) && !defKey.isEmpty()) {
				if (defKey.equals(sku.getKey())) {
					skuInfo = sku;
				}
			}
		}
		// Set number value
		quantityLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ValuePickerDialog dlg = new ValuePickerDialog();
				dlg.setResultListener(new ValuePickerDialog.ResultListener() {
					@Override
					public void onResult(int value, String type) {
						quantityText.setText("" + value);
					}
				});

				Bundle option = new Bundle();
				// Seeds the picker with the current quantity; Integer.parseInt throws
				// NumberFormatException if the quantity text is not a plain integer.
				int quantity = Integer.parseInt(quantityText.getText().toString());
				option.putInt("count", quantity);
				option.putString("type", "count");
				dlg.setArguments(option);
				dlg.setDialogTitle(getString(AppResources.DialogTextId.TXT_UPSELL_QUANTITY));
				dlg.show(getFragmentManager(), "SizeAndCountPickerDialog");
			}
		});

		// In the mc workflow the quantity row is hidden, and doAddOrder then always orders a count
		// of 1.
		if (McMenuManager.getInstance().isMcWorkflow(MyDealsUpsellManager.getInstance().getMdUpsellFrom())) {
			quantityLayout.setVisibility(View.GONE);
		} else {
			quantityLayout.setVisibility(View.VISIBLE);
		}

		// No thanks/continue shopping button listener
		noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		noThanksText.getPaint().setAntiAlias(true);

		noThanksText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The link's text decides its action: while it reads the no-thanks string it
				// cancels the flow, with a dialog if an item is selected and a direct refusal
				// otherwise; any other text removes the stored order.
				if (getString(AppResources.DialogTextId.TXT_NO_THANKS).equals(noThanksText.getText().toString())) {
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
				// Stores the order first, then asks the hosting activity to move on, if it
				// implements UpsellViewCallback.
				doAddOrder();
				if (getActivity() instanceof UpsellViewCallback) {
					((UpsellViewCallback) getActivity()).GotoNext();
				}
			}
		});

		return rootView;
	}

	private void updateButtonsEnabled() {
		// Only applies before anything is added: the quantity and purchase controls are usable
		// only once a cart item is selected.
		if (!addedToOrder) {
			quantityText.setEnabled(selectedCartItem!=null);
			quantityLabel.setEnabled(selectedCartItem!=null);
			quantityLayout.setEnabled(selectedCartItem!=null);
			purchaseButton.setEnabled(selectedCartItem!=null);
		}
	}

	private void loadBanner() {
		initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductInfo(), bannerImage);
		String bannerPath = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
		if (!TextUtils.isEmpty(bannerPath)) {
			// load with image cache from url
			if (bannerPath.endsWith("jpg") || bannerPath.endsWith("jpeg") || bannerPath.endsWith("png")) {

				ImageCacheManager.getInstance().loadImage(bannerPath, bannerImage, new ImageCacheManager.ImageLoadListener() {
					@Override
					public void onLoadingCompleted(String imageUri, View view, Bitmap loadedBitmap) {
						RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) view.getLayoutParams();
						if (loadedBitmap != null && getActivity() != null) {
							param.width = CommonUtils.getScreenWidth(getActivity());
							// Keeps the bitmap's aspect ratio at full screen width, e.g. screen
							// width 1080 and a 600x200 bitmap give a height of 1080*200/600 = 360.
							param.height = CommonUtils.getScreenWidth(getActivity()) * loadedBitmap.getHeight() / loadedBitmap.getWidth();
						}
						view.setLayoutParams(param);
						((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);

						initPageView();
					}
				});

			} else {
				ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(bannerPath),
						new ApiObserver<JSONObject>() {
					@Override
					public void onSuccess(JSONObject result) {
						// The context check skips view work after the fragment has detached, but
						// initPageView still runs below.
						if ((getContext() != null)) {
							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

							LiveBannerView bannerText = new LiveBannerView(getContext());
							if (result != null) {
								// Only a "value" object in the response replaces the image banner
								// with a LiveBannerView; otherwise the image view stays as it is.
								JSONObject bannerObj = result.optJSONObject("value");
								if (bannerObj != null) {
									bannerImage.setVisibility(View.GONE);
									bannerText.updateBannerTitle(bannerObj);
									bannerText.setLayoutParams(params);
									bannerLayout.addView(bannerText);
								}
							}
						}
						initPageView();
					}

					@Override
					public void onFailure(String msg) {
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

	protected void initPageView() {
		// Resets to the first page when the saved page index is past the end, e.g. index 3 with a
		// 2-item cart, or any index with an empty cart.
		if (currentPage >= cartItems.size()) {
			setCurrentItem(0);
		}
		setupPager();
	}

	private void setupPager() {
		List<String> previewUrls = new ArrayList<>();
		List<MDCartItem> products = cartItems;

		// One preview URL per cart item, in cart order, so pager positions match cartItems
		// indices.
		for (int i = 0; i < products.size(); i++) {
			MDCartItem item = products.get(i);
			String previewUrl = item.getPreview();
			previewUrls.add(previewUrl);
		}

		viewPager.setAdapter(new UpsellPagerAdapter(previewUrls));
		viewPager.setCurrentItem(currentPage);

		viewPager.setBackgroundColor(0xff0000);
		viewPager.setBackgroundResource(AppResources.DiecutResources.empty);
	}
	
	@Override
	protected List<MDCartItem> initDatas() {
		// Refreshes the shared cartItems field, which initPageView and setupPager then read.
		cartItems = MDCart.getInstance().getItems();
		return cartItems;
	}

	@Override
	public boolean doAddOrder() {
		MDCartItem selectedItem = selectedCartItem;
		Sku sku = skuInfo;

		int count = 0;

		// A hidden quantity row means a fixed count of 1; otherwise the visible quantity text is
		// parsed.
		if (quantityLayout.getVisibility() != View.VISIBLE) {
			count = 1;
		} else {
			count = Integer.parseInt(quantityText.getText().toString());
		}

		// A count of zero stores nothing but still refreshes the no-thanks link and registers the
		// clean listener.
		if (count > 0) {
			// The photo slot built by initOverlayControls supplies the mask helper, so this needs
			// slotLayouts[0] to exist.
			ImageTouchView imageTouchView = (ImageTouchView) slotLayouts[0].findViewById(AppResources.Id.select_size_tshirt_add_image);

			//save count and editInfo
			selectedItem.setPCUCountAndEditInfo(sku.getKey(), count, imageTouchView.getMaskHelper());

			addedToOrder = true;
			updateAddToOrderButton();
		}

		updateNothanksContinueButton();

		// Registering lets the manager later call cleanSelectedUpsellItem on this fragment.
		MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(this);

		// Returns true whether or not a count above zero was stored.
		return true;
	}

	public void doRemoveOrder() {
		// Falls back to the manager's selected item when the fragment has none, e.g. when the
		// removal runs from onResume.
		if (selectedCartItem == null) {
			selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
		}
		MDCartItem selectedItem = selectedCartItem;
		Sku sku = skuInfo;

		// With no SKU chosen, nothing is deleted, but the flags and buttons are still reset.
		if (sku != null) {
			selectedItem.deletePCUCountAndEditInfo(sku.getKey());
		}

		addedToOrder = false;
		updateAddToOrderButton();
		updateNothanksContinueButton();

		// Unregisters this fragment so the manager no longer asks it to clean up.
		MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(null);
	}

	public void updateNothanksContinueButton() {
		MDCartItem selectedItem = selectedCartItem;

		int count = 0;

		if (selectedItem != null) {
			// Adds up the stored quantities over every SKU, e.g. 2 on one key and 0 on another
			// give 2, which enables checkout.
			for (Sku sku : skuList) {
				count += selectedItem.getFrameUpsellQuantity(sku.getKey());
			}
		}

		if (count > 0) {
			noThanksText.setVisibility(View.VISIBLE);
			callbacks.checkoutEnable(true);
		} else {
			// Resetting the text to the no-thanks string also switches the link's click handling
			// back to the cancel path.
			noThanksText.setText(AppResources.DialogTextId.TXT_NO_THANKS);
			noThanksText.setVisibility(View.VISIBLE);
			callbacks.checkoutEnable(false);
		}
	}

	public void updateAddToOrderButton() {
		MDCartItem selectedItem = selectedCartItem;

		if (!addedToOrder) {
			purchaseButton.setEnabled(true);
			quantityText.setEnabled(true);
			quantityLabel.setEnabled(true);
			quantityLayout.setEnabled(true);
			// slotLayouts is null or empty until initOverlayControls has run, so the slot toggling
			// is guarded and failures only print a stack trace.
			try {
				slotLayouts[0].setEnabled(true);
				slotLayouts[0].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			purchaseButton.setEnabled(false);
			quantityText.setEnabled(false);
			quantityLabel.setEnabled(false);
			quantityLayout.setEnabled(false);
			try {
				slotLayouts[0].setEnabled(false);
				slotLayouts[0].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void initOverlayControls(ViewGroup rootView, UpsellTemplate t, int margin_H, int margin_V, final int index) {
		if (rootView == null) {
			return;
		}

		final ViewGroup selectSizeBox = (ViewGroup) rootView.findViewById(AppResources.Id.select_size_box);
		final ProgressBar loadimage = (ProgressBar) rootView.findViewById(AppResources.Id.loading);
		final FrameLayout bgBox = (FrameLayout) selectSizeBox.findViewById(AppResources.Id.temp_bg_frame);

		// Uses the measured size, so this must run after the root view has been laid out.
		int appWidth = rootView.getMeasuredWidth();
		int appHeigth = rootView.getMeasuredHeight();

		// Both margins are taken twice on each axis, e.g. width 1000, margin_H 20 and margin_V 10
		// give 1000 - 40 - 20 = 940.
		int maxWidth = appWidth - margin_H * 2 - margin_V * 2;
		int maxHeight = appHeigth - margin_H * 2 - margin_V * 2;

		float utWidth = t.widthValue;
		float utHeight = t.heightValue;
		float scale = CommonUtils.getScaleForFitCenter(maxWidth, maxHeight, (int) utWidth, (int) utHeight);

		// The template's size at the fit scale, e.g. a 500x400 template at scale 1.5 gives a
		// 750x600 box, and 770x620 once the margin_V padding is added below.
		float boxWidth = utWidth * scale;
		float boxHeight = utHeight * scale;

		// Remove old image from container
		for (int i = 0; i < bgBox.getChildCount(); i++) {
			View child = bgBox.getChildAt(i);
			if (child.getClass().equals(CustomPhotoView.class)) {
				bgBox.removeView(child);
				break;
			}
		}

		final FrameLayout.LayoutParams bgBoxLP = (FrameLayout.LayoutParams) selectSizeBox.getLayoutParams();

		bgBoxLP.width = (int) (boxWidth + margin_V * 2);
		bgBoxLP.height = (int) (boxHeight + margin_V * 2);

		selectSizeBox.setLayoutParams(bgBoxLP);

		final ImageView bgView = (ImageView) rootView.findViewById(AppResources.Id.select_size_tshirt_bg);
		// The box stays hidden behind the spinner until the background bitmap loads; if it comes
		// back null, the box stays hidden.
		selectSizeBox.setVisibility(View.GONE);
		loadimage.setVisibility(View.VISIBLE);

		if (slotLayouts == null) {
			// The array has a single slot, so index must be 0.
			slotLayouts = new LinearLayout[1];
		}

		String imageUrl = t.imageUri;

		ImageCacheManager.getInstance().loadImage(imageUrl, bgView, new ImageCacheManager.ImageLoadListener() {
			@Override
			public void onLoadingCompleted(String imageUri, View view, Bitmap loadedBitmap) {
				Matrix matrix = new Matrix();
				if (loadedBitmap != null) {
					// Stretches the bitmap to exactly the box size computed above, ignoring its
					// own aspect ratio.
					matrix.postScale(bgBoxLP.width * 1.0f / loadedBitmap.getWidth(), bgBoxLP.height * 1.0f / loadedBitmap.getHeight());
					selectSizeBox.setVisibility(View.VISIBLE);
					loadimage.setVisibility(View.GONE);
				}
				bgView.setImageMatrix(matrix);
			}
		});

		bgView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		//photo
		int addWidth = (int) (t.cropRect.width() * scale);
		int addHeight = (int) (t.cropRect.height() * scale);
		final FrameLayout.LayoutParams layouts = new FrameLayout.LayoutParams(addWidth, addHeight);
		layouts.leftMargin = (int) (t.cropRect.left * scale);
		layouts.topMargin = (int) (t.cropRect.top * scale);
		layouts.gravity = Gravity.TOP | Gravity.LEFT;

		bgBox.setVisibility(View.GONE);

		final ImageTouchView addImageView = (ImageTouchView) rootView.findViewById(AppResources.Id.select_size_tshirt_add_image);
		addImageView.setVisibility(View.VISIBLE);
		addImageView.setSrcRect(new RectF(0, 0, t.cropRect.width() * scale, t.cropRect.height() * scale));

		final float[] dstMargins = new float[t.extras.length];

		// Each extra template value is scaled the same way and passed to the touch view as
		// destination margins.
		for (int i = 0; i < t.extras.length; i++) {
			dstMargins[i] = t.extras[i] * scale;
		}

		addImageView.setDstMargins(dstMargins);

		slotLayouts[index] = (LinearLayout) addImageView.getParent();

		slotLayouts[index].setVisibility(View.VISIBLE);
		slotLayouts[index].setLayoutParams(layouts);

		// With an item already selected, the slot is locked so the photo cannot be replaced.
		if (selectedCartItem != null) {
			slotLayouts[index].setEnabled(false);
			slotLayouts[index].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(false);
		} else {
			slotLayouts[index].setEnabled(true);
			slotLayouts[index].findViewById(AppResources.Id.select_size_tshirt_add_image).setEnabled(true);
		}

		if (index == 0) {
			// With no selection, the slot shows the add-photo placeholder and opens a
			// single-choice picker; otherwise the selected item's photo is loaded into the slot.
			if (selectedCartItem == null) {
				LinearLayout sui = (LinearLayout) addImageView.getParent();
				sui.setBackgroundColor(Color.TRANSPARENT);
				addImageView.setImageResource(AppResources.DiecutResources.pcu_add_photo_ornament);
				sui.findViewById(AppResources.Id.txt_add_image).setVisibility(View.INVISIBLE);
				((TextView) sui.findViewById(AppResources.Id.txt_add_image)).setText("");
				slotLayouts[0].setEnabled(true);
				slotLayouts[0].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, rootView, addImageView, layouts);
					}
				});

				rootView.findViewById(AppResources.Id.txt_add_image).setVisibility(View.VISIBLE);
			} else {
				ProgressBar addImageViewLoading = (ProgressBar) rootView.findViewById(AppResources.Id.loading2);
				loadingSelectedPhoto(rootView, addImageView, addImageViewLoading, layouts, false);
			}
		}
	}

	@Override
	public void displayPhoto(Sku sku, Bitmap previewBitmap, ViewGroup rootView, ViewGroup.LayoutParams lp, ImageTouchView itv, boolean reset) {
		// Sizes come from the SKU's width and height strings parsed as floats, e.g. "4.5" and "4"
		// give an area of 18 and rounded sizes 5 and 4; Float.valueOf throws on non-numeric
		// strings.
		SizeDescription sd = SizeTypeController.createSizeDescription("OrnamentSize", (int) (Float.valueOf(sku.getSizeWidth()) * Float.valueOf(sku.getSizeHeight())), Math.round(Float.valueOf(sku.getSizeWidth())), Math.round(Float.valueOf(sku.getSizeHeight())), Float.valueOf(sku.getSizeWidth()), Float.valueOf(sku.getSizeHeight()), 300);
		// Needs a selected cart item; the edit info links the print size, the slot size on screen
		// and the preview bitmap size.
		MDPhotoEditHelper editInfo = selectedCartItem.initEditInfo_PCU(sd.sizeKey, new SizeF(sd.widthInches, sd.heightInches), new SizeF(lp.width, lp.height), new MDPhotoEditHelper.BitmapSize(previewBitmap.getWidth(), previewBitmap.getHeight()), false);
		itv.enableSkewMode(true);
		configureImageView(itv, editInfo, rootView, lp);
		View slotContainer = rootView.findViewById(AppResources.Id.select_size_box);
		// Widens the touch area of the photo view to the whole select-size box.
		enlargeTouchArea(slotContainer, itv);
	}

	@Override
	public void cleanSelectedUpsellItem() {
		// the upsell order is cleared on the next resume
		removeOnResume = true;
	}

	@Override
	public void checkoutEnable(boolean enable) {

	}
}
