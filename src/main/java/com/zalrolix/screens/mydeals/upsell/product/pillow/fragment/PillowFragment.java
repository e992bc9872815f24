/*
 * Runs the pillow upsell screen: a two-page ViewPager (a front design page and a back thumbnail
 * page), a row of size options, and a purchase button. State for each design lives in
 * DreamyItemCache under templateId. refreshCartItem copies the cached cart item into MDCart and
 * the upsell manager, and selectCurrentOption highlights the cached SKU. The cache is written to
 * file whenever the fragment pauses or is hidden. Adding an order goes through doAddOrder, which
 * shows a warning dialog when the caption is still the default, and then procDoAddOrder. A removal
 * request from the manager is only recorded and is carried out on the next resume or show.
 */
package com.zalrolix.screens.mydeals.upsell.product.pillow.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.c.RegionUtils;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.resources.AppResources.ColorRes;
import com.zalrolix.resources.AppResources.DiecutResources;
import com.zalrolix.resources.AppResources.DialogTextId;
import com.zalrolix.resources.AppResources.Id;
import com.zalrolix.resources.AppResources.Layout2;
import com.zalrolix.screens.DesignMenuScreen;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.base.UpsellFragment.PhotoPagerAdapter;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.McDreamyManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyItemCache;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyItem;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowCaption;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItem;
import com.zalrolix.screens.mydeals.upsell.product.pillow.template.PillowLayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.pillow.view.PillowView;
import com.zalrolix.screens.mydeals.upsell.product.pillow.view.PillowViewFactory;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.StaggeredRecyclerViewContainer;
import com.zalrolix.views.dialog.BaseRecyclerAdapter;
import com.zalrolix.views.dialog.deals.DealsItemHolder;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONException;

/**
 * Fields such as viewPager, pagerAdapter, rootView, selectedCartItem and skuInfo are not declared
 * here and are inherited from DesignMenuScreen. The clean-listener interface lets
 * MyDealsUpsellManager ask this screen to drop its order.
 */
public class PillowFragment extends DesignMenuScreen implements MyDealsUpsellManager.CleanUpsellListener {
    private static final String TAG = PillowFragment.class.getSimpleName();
    /**
     * Set to true by procDoAddOrder and back to false by doRemoveOrder. While it is true,
     * updateAddButtonState leaves the purchase button as it is.
     */
    private boolean orderAdded = false;

    private Button purchaseButton;

    private RadioGroup radioGroup;
    private RadioButton frontRadioButton;
    private RadioButton backRadioButton;

    /**
     * Display entities from McDreamyManager. Their list index is the adapter position, and
     * positions 0 and 1 also pick the pager scale.
     */
    private List<DealsItemHolder> options;
    private LinearLayout recyclerContainer;
    private PillowOptionAdapter optionAdapter;

    /**
     * Key for DreamyItemCache, for the pillow layout template in PreferenceManager and for the
     * pager adapter. setTemplateId is expected before onCreate, because onCreate already reads it.
     */
    private String templateId;
    private List<Sku> skus;
    /**
     * Set by cleanSelectedUpsellItem. It is consumed and cleared by the next onResume or
     * onHiddenChanged(false).
     */
    private boolean removeOrderPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Syncs the cart before any view exists, so selectedCartItem is ready when onResume calls
        // updateAddButtonState.
        refreshCartItem();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the cached item for this template so that edits survive the pause.
        DreamyItemCache.getInstance().saveDreamyItemToFile(templateId);
    }

    @Override
    protected void release() {
        super.release();
        // Drops the adapter reference once the base class has released its resources.
        pagerAdapter = null;
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Button state is computed from the selectedCartItem set in onCreate. A pending removal is
        // applied afterwards and may change what the cart holds.
        updateAddButtonState();

        // cleanSelectedUpsellItem only sets the flag. The removal happens here, and the flag is
        // cleared so it runs once.
        if (removeOrderPending) {
            doRemoveOrder();
            removeOrderPending = false;
        }

        // Each pager child holds a photo_view_layout. Only a page whose first child is a
        // PillowView (the front page built in initOverlayControls) gets refreshTemplate. The back
        // page's layout is emptied there, so it is skipped.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            ViewGroup viewParent = (ViewGroup) viewPager.getChildAt(i);
            RelativeLayout photoViewLayout = (RelativeLayout) viewParent.findViewById(Id.photo_view_layout);
            if (photoViewLayout.getChildCount() > 0) {
                View itemView = photoViewLayout.getChildAt(0);
                if (null != itemView && itemView instanceof PillowView) {
                    ((PillowView) itemView).refreshTemplate(templateId);
                }
            }
        }

        selectCurrentOption();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Any exception in the show or hide work is printed, and the remaining steps are skipped.
        try {
            if (!hidden) {
                for (int i = 0; i < viewPager.getChildCount(); i++) {
                    ViewGroup viewParent = (ViewGroup) viewPager.getChildAt(i);
                    RelativeLayout photoViewLayout = (RelativeLayout) viewParent.findViewById(Id.photo_view_layout);
                    if (photoViewLayout.getChildCount() > 0) {
                        View itemView = photoViewLayout.getChildAt(0);
                        if (null != itemView && itemView instanceof PillowView) {
                            // Builds a fresh template for the current product type from a fixed
                            // 1*1 size description. computeLayoutParams then turns it and the
                            // page's current size into the width and height given to
                            // refreshAfterScreenRotate. It also re-applies those params to
                            // photoViewLayout.
                            SizeTypeController.SizeDescription sizeDescription = SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1f, 1f, 0x69);
                            UpsellTemplate template = UpsellTemplate.createUpsellTemplate(null, sizeDescription, MyDealsUpsellManager.getInstance().getProductInfo().getType());
                            FrameLayout.LayoutParams layoutParams = computeLayoutParams(viewParent.getWidth(), viewParent.getHeight(), template, photoViewLayout);
                            ((PillowView) itemView).refreshAfterScreenRotate(layoutParams.width, layoutParams.height, templateId);
                        }
                    }
                }

                // Same sync as onResume: cart item, option highlight, button state, then any
                // pending removal.
                refreshCartItem();
                selectCurrentOption();
                updateAddButtonState();

                if (removeOrderPending) {
                    doRemoveOrder();
                    removeOrderPending = false;
                }
            } else {
                // On hide, the cache is saved and the front radio is rechecked. When
                // setupRadioButtons has attached its listener and the front radio was not already
                // checked, this moves the pager back to page 0.
                DreamyItemCache.getInstance().saveDreamyItemToFile(templateId);
                frontRadioButton.setChecked(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the shared mcdreamy layout. The pager, radio group, purchase button and option
        // container are all looked up from it below.
        rootView = inflater.inflate(Layout2.fragment_upsell_mcdreamy, container, false);
        rootView.setBackgroundColor(Color.WHITE);

        skus = MyDealsUpsellManager.getInstance().getProductInfo().getSkus();

        radioGroup = rootView.findViewById(Id.radio_button_layout);
        frontRadioButton = rootView.findViewById(Id.front_radio_button);
        backRadioButton = rootView.findViewById(Id.back_radio_button);

        viewPager = rootView.findViewById(Id.pager);
        purchaseButton = rootView.findViewById(Id.button_purchase);
        recyclerContainer = rootView.findViewById(Id.LinearLayout_recyclerview_container);

        // Needs viewPager assigned first. The adapter is created with the current templateId.
        initPageView();
        // Only outside the US is the radio group made visible and wired. Otherwise it keeps the
        // visibility set in the layout.
        if (!RegionUtils.isUS()) {
            // support front and back of pillow
            setupRadioButtons();
        }

        loadOptions();

        // doAddOrder returns false when it shows the warning dialog instead. The dialog's proceed
        // button then adds the order and calls GotoNext itself.
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (doAddOrder()) {
                    ((MDUpsellTemplateActivity) getActivity()).GotoNext();
                }
            }
        });

        return rootView;
    }

    @Override
    protected void trackView() {
        McMenuTracker.trackMcMenuDesignSizeView("design_mcdreamy_size");
    }

    protected void initPageView() {
        // The page transformer and DurationScroller are nested classes of PillowUpsellFragment,
        // reused here.
        PillowUpsellFragment.BasePageTransformer pagerTransformer = new PillowUpsellFragment.BasePageTransformer();

        pagerAdapter = new PhotoPagerAdapter(this, templateId);
        viewPager.setAdapter(pagerAdapter);
        // 0xff0000 has a zero alpha byte, and the following setBackgroundResource replaces that
        // background anyway.
        viewPager.setBackgroundColor(0xff0000);
        viewPager.setBackgroundResource(DiecutResources.empty);

        viewPager.setPageTransformer(true, pagerTransformer);
        // Slows page changes to 500 ms through the reflective scroller swap.
        setPagerScrollDuration(viewPager, 500);
    }

    private void setupRadioButtons() {
        radioGroup.setVisibility(View.VISIBLE);
        frontRadioButton.setChecked(true);

        // Maps the front radio to page 0 and the back radio to page 1. Page 1 shows the back
        // thumbnail.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == Id.front_radio_button) {
                    viewPager.setCurrentItem(0);
                } else if (checkedId == Id.back_radio_button) {
                    viewPager.setCurrentItem(1);
                }
            }
        });
    }

    private void loadOptions() {
        // The column count comes from a second convertToDisplayEntities call and equals its size,
        // so three entities give three columns.
        options = McDreamyManager.getInstance().convertToDisplayEntities();

        StaggeredRecyclerViewContainer container = new StaggeredRecyclerViewContainer(getContext());
        optionAdapter = new PillowOptionAdapter(getContext(), options);
        container.setColumns(McDreamyManager.getInstance().convertToDisplayEntities().size());
        container.setAdapter(optionAdapter);

        recyclerContainer.addView(container);

        // Runs after optionAdapter exists, because the highlight is set through it.
        selectCurrentOption();
    }

    // select current option just for UI
    private void selectCurrentOption() {
        // With no cached item for templateId, the current selection is left as it is.
        DreamyItem dreamyItem = DreamyItemCache.getInstance().getDreamyItem(templateId);
        if (dreamyItem == null) {
            return;
        }
        // Finds the first option whose SKU key equals the cached one. For example, with options
        // [A, B] and the cached key equal to B's, position 1 is selected and the pager scale
        // becomes 1. Index 0 gives 0.8, and any later index leaves the scale unchanged.
        for (int i = 0; i < options.size(); i++) {
            DealsItemHolder dealsItemHolder = options.get(i);

            if (TextUtils.equals(dealsItemHolder.getSkuInfo().getKey(), dreamyItem.getSkuKey())) {
                optionAdapter.setSelectPosition(i);

                // set scale for current position
                if (i == 0) {
                    viewPager.setScaleX(0.8f);
                    viewPager.setScaleY(0.8f);
                } else if (i == 1) {
                    viewPager.setScaleX(1f);
                    viewPager.setScaleY(1f);
                }

                break;
            }
        }
    }

    // adjust the scroll speed of ViewPager
    private void setPagerScrollDuration(final ViewPager viewpager, final int duration) {
        try {
            // Replaces ViewPager's private mScroller with a DurationScroller that uses an
            // AccelerateInterpolator. If the field is missing or inaccessible, the trace is
            // printed and the default scroller stays.
            final Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            PillowUpsellFragment.DurationScroller scroller = new PillowUpsellFragment.DurationScroller(viewpager.getContext(), new AccelerateInterpolator());
            mScroller.set(viewpager, scroller);
            // The duration is set on the installed scroller instance, so it applies to later page
            // scrolls.
            scroller.setDuration(duration);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void updateAddButtonState() {
        // Once an order is added, the button is left alone. Otherwise it is enabled only when a
        // cart item is selected.
        if (!orderAdded) {
            purchaseButton.setEnabled(selectedCartItem != null);
        }
    }

    /**
     * Three cases. With no cached item, the manager selection and selectedCartItem are cleared and
     * the method returns without touching the temp item. With a cached item but no cart item at
     * index 0, both are cleared and null is passed to addTempItem. Otherwise the cached cart item
     * replaces any MDCart entry with the same item ID, becomes the manager's selected item, and is
     * registered as the temp item.
     */
    private void refreshCartItem() {
        PillowItem dreamyItem = DreamyItemCache.getInstance().getDreamyItem(templateId);
        if (dreamyItem == null) {
            MyDealsUpsellManager.getInstance().cleanSelectedItem();
            selectedCartItem = null;
            return;
        } else {
            MDCart.MDCartItem tempItem = dreamyItem.getCartItem(0);
            if (tempItem == null) {
                MyDealsUpsellManager.getInstance().cleanSelectedItem();
                selectedCartItem = null;
            } else {
                MDCart.MDCartItem cartItem = MDCart.getInstance().getItemByItemID(tempItem.getItemID());
                if (null != cartItem) {
                    // Deleting the existing entry before addItem keeps a single cart entry for
                    // this item ID.
                    MDCart.getInstance().deleteItem(cartItem);
                }
                MDCart.getInstance().addItem(tempItem);
                MyDealsUpsellManager.getInstance().setSelectedCartItem(tempItem);

                // Reads the selection back from the manager and falls back to tempItem if the
                // manager returns null.
                selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
                if (selectedCartItem == null) {
                    selectedCartItem = tempItem;
                }
            }
        }

        MDCart.getInstance().addTempItem(selectedCartItem);
    }

    private String getPlaceholderUri() {
        return "drawable://" + DiecutResources.pcu_overlay_pillow;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    private void showWarningDialog() {
        try {
            // Proceed adds the order with the default caption and moves on. Back opens the text
            // editor for the template at the pager's current page.
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(DialogTextId.TXT_PILLOW_WARNING_TXT_EDIT)
                    .setPositiveButton(DialogTextId.TXT_PROCEED, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            dialog.dismiss();
                            procDoAddOrder();

                            ((MDUpsellTemplateActivity) getActivity()).GotoNext();
                        }
                    })
                    .setNegativeButton(DialogTextId.TXT_BACK, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            ((MDUpsellTemplateActivity) getActivity()).jumpToTextEdit(templateId, viewPager.getCurrentItem());
                            dialog.dismiss();
                        }
                    }).create();
            alertDialog.show();

            // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. getButton returns
            // the buttons only once the dialog is shown, which is why the colors are set after
            // show().
            alertDialog.getButton(-1).setTextColor(getResources().getColor(ColorRes.colorPrimary));
            alertDialog.getButton(-2).setTextColor(getResources().getColor(ColorRes.colorPrimary));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void procDoAddOrder() {
        // Works on selectedCartItem, which refreshCartItem set from the cached item's first cart
        // item.
        MDCart.MDCartItem item = selectedCartItem;
        DreamyItem dreamyItem = DreamyItemCache.getInstance().getDreamyItem(templateId);
        // Does nothing unless a cached item with a default photo exists. In that case orderAdded
        // stays false and no listener is registered.
        if (dreamyItem != null && dreamyItem.getDefaultPhoto() != null) {
            // Reads the quantity for the current SKU key, and the same value is written back
            // further down.
            int quantity = dreamyItem.getQuantity(dreamyItem.getSkuKey());
            DreamyItemCache.getInstance().setCurrentTemplateID(templateId);

            PillowCaption pillowCaption = dreamyItem.getDefaultCaption();
            // Only an existing caption that is not locally edited and has empty content receives
            // the template's default caption slot content.
            if (null != pillowCaption && !pillowCaption.isLocalEdited() && TextUtils.isEmpty(pillowCaption.getContent())) {
                PillowLayoutTemplate pillowLayoutTemplate = PreferenceManager.getInstance().getPillowTemplate(templateId);
                if (pillowLayoutTemplate != null) {
                    try {
                        pillowCaption.setContent(pillowLayoutTemplate.getDefaultCaptionSlot().imageUrl);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            dreamyItem.setQuantity(dreamyItem.getSkuKey(), quantity);
            // Stores the count and the default photo's edit info under the SKU key on the cart
            // item. doRemoveOrder later deletes them by the key of skuInfo.
            item.setPCUCountAndEditInfo(dreamyItem.getSkuKey(), quantity, dreamyItem.getDefaultPhoto().getEditInfo());

            // Remembered so that doRemoveOrder knows which SKU key to remove.
            skuInfo = dreamyItem.getSkuInfo();
            orderAdded = true;
            updateAddToOrderButton();
            updateNothanksContinueButton();

            // Registers this screen so the manager can later request removal through
            // cleanSelectedUpsellItem.
            MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(this);
        }
    }

    @Override
    public boolean doAddOrder() {

        // Requires a cached item for templateId, since the lookup result is used directly. A
        // caption at index 0 that is still the default diverts to the dialog, and false stops the
        // click handler from navigating.
        boolean isDefaultText = DreamyItemCache.getInstance().getDreamyItem(templateId).isDefualtCaption(0);
        if (isDefaultText) {
            showWarningDialog();
            return false;
        }

        procDoAddOrder();

        return true;
    }

    public void doRemoveOrder() {
        // If no item is selected yet, the cart is synced first so there is an item to edit.
        if (selectedCartItem == null) {
            refreshCartItem();
        }
        MDCart.MDCartItem item = selectedCartItem;

        try {
            // The edit info is removed only when procDoAddOrder recorded a SKU and a cart item
            // exists. The flag reset and listener removal run in either case.
            if (null != skuInfo && null != item) {
                item.deletePCUCountAndEditInfo(skuInfo.getKey());
            }
            orderAdded = false;
            updateAddToOrderButton();
            updateNothanksContinueButton();

            // Unregisters so the manager stops routing removal requests here until the next add.
            MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cleanSelectedUpsellItem() {
        // Only records the request. doRemoveOrder runs on the next onResume or when the fragment
        // is shown again.
        removeOrderPending = true;
    }

    @Override
    public void checkoutEnable(boolean enable) {

    }

    @Override
    public void initOverlayControls(
            final ViewGroup viewParent,
            UpsellTemplate template, int widthValue, int heightValue, final int pagePos) {
        final ViewGroup imageLayout = viewParent;
        // After this check photoViewHeight always equals imageLayout.getHeight(). The stored
        // preference is rewritten whenever it is zero or differs from that height.
        int photoViewHeight = SecurePrefs.instance().getInt(TAG + " - photoViewHeight", 0);
        if (0 == photoViewHeight || photoViewHeight != imageLayout.getHeight()) {
            photoViewHeight = imageLayout.getHeight();
            SecurePrefs.instance().putInt(TAG + " - photoViewHeight", photoViewHeight);
        }
        int photoViewWidth = viewParent.getWidth();

        final FrameLayout _templateContainer = (FrameLayout) viewParent.findViewById(Id.template_container);
        // The progress bar is taken as the page's child at index 1.
        ProgressBar progressView = (ProgressBar) viewParent.getChildAt(1);
        final ImageView overlay = (ImageView) viewParent.findViewById(Id.photo_overlay);
        final RelativeLayout photoViewLayout = (RelativeLayout) viewParent.findViewById(Id.photo_view_layout);

        // The template container stays hidden with the spinner shown until the overlay bitmap
        // arrives. If the loaded bitmap is null, neither changes.
        _templateContainer.setVisibility(View.INVISIBLE);
        _templateContainer.getLayoutParams().height = photoViewHeight;

        progressView.setVisibility(View.VISIBLE);

        overlay.setImageBitmap(null);
        overlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final String overlayUri = getPlaceholderUri();
        // The tag is compared when loading finishes, so a result is applied only while the overlay
        // still carries this URI.
        overlay.setTag(overlayUri);

        // Requests the overlay at the template's own width and height.
        com.nostra13.universalimageloader.core.assist.ImageSize targetSize = new com.nostra13.universalimageloader.core.assist.ImageSize(template.widthValue, template.heightValue);
        ImageCacheManager.ImageLoadListener listener;

        ImageCacheManager.getInstance().loadImage(overlayUri, targetSize, listener = new ImageCacheManager.ImageLoadListener(){

            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                if (null != loadedImage && overlayUri.equals(overlay.getTag().toString())) {
                    _templateContainer.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                    overlay.setImageBitmap(loadedImage);
                }
            }
        });

        // Page 0 builds the editable front PillowView. Page 1 shows the back thumbnail. Other
        // positions get only the overlay load above.
        switch (pagePos) {
            case 0:
                FrameLayout.LayoutParams layoutParams = computeLayoutParams(photoViewWidth, photoViewHeight, template, photoViewLayout);
                // Without a saved pillow template for templateId, page 0's photo layout keeps
                // whatever it held before.
                PillowLayoutTemplate pillowLayoutTemplate = PreferenceManager.getInstance().getPillowTemplate(templateId);

                if (null != pillowLayoutTemplate) {
                    PillowView pillowView = PillowViewFactory.getInstance().getView(getActivity(), pillowLayoutTemplate, layoutParams.width, layoutParams.height,
                            new PillowView.ViewFlags(true, true, true, true), new PillowView.ImageLoadingCallback() {
                                @Override
                                public void onImageLoadingStarted(PillowView view) {
                                    // Touch is enabled as soon as loading starts, before the click
                                    // listeners are attached on completion.
                                    view.enableTouch(true);
                                }

                                @Override
                                public void onImageLoadingComplete(PillowView view) {
                                    // Tapping the photo area opens the single-choice photo picker
                                    // for this page. The loading callbacks passed to it are empty.
                                    view.addPhotoClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, viewParent, view, templateId, "",new PillowView.PhotoLoadingCallback(){

                                                @Override
                                                public void onPhotoLoadingStarted(PillowView view) {

                                                }

                                                @Override
                                                public void onPhotoLoadingFailed(PillowView view) {

                                                }

                                                @Override
                                                public void onPhotoLoadingComplete(PillowView view) {

                                                }
                                            });
                                        }
                                    });

                                    // Adds the same picker action through ImageTouchView's own
                                    // click listener type, so taps on the touch view also open it.
                                    view.addPhotoClickListener(new ImageTouchView.OnImageClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, viewParent, view, templateId, "", new PillowView.PhotoLoadingCallback(){

                                                @Override
                                                public void onPhotoLoadingStarted(PillowView view) {

                                                }

                                                @Override
                                                public void onPhotoLoadingFailed(PillowView view) {

                                                }

                                                @Override
                                                public void onPhotoLoadingComplete(PillowView view) {

                                                }
                                            });
                                        }
                                    });

                                    view.addCaptionClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Before a photo is added, a caption tap opens the
                                            // photo picker. After that, it opens the text editor
                                            // for the pager's current page.
                                            if (!view.isPhotoAdded()) {
                                                selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, viewParent, view, templateId, "", new PillowView.PhotoLoadingCallback(){

                                                    @Override
                                                    public void onPhotoLoadingStarted(PillowView view) {

                                                    }

                                                    @Override
                                                    public void onPhotoLoadingFailed(PillowView view) {

                                                    }

                                                    @Override
                                                    public void onPhotoLoadingComplete(PillowView view) {

                                                    }
                                                });
                                            } else {
                                                ((MDUpsellTemplateActivity) getActivity()).jumpToTextEdit(templateId, viewPager.getCurrentItem());
                                            }
                                        }
                                    });

                                    // Done after loading completes, when the touch view from
                                    // getImageTouchView can be passed in with the container.
                                    enlargeTouchArea(_templateContainer, view.getImageTouchView());
                                }

                                @Override
                                public void onImageLoadingFailed(PillowView view) {

                                }

                            });

                    pillowView.setEditable(true);
                    pillowView.enableTouch(true);
                    pillowView.setEnabled(true);
                    pillowView.setTag(pagePos);
                    // Clears the layout so the PillowView is its only child, and therefore child
                    // 0, which is where onResume and onHiddenChanged look for it.
                    photoViewLayout.removeAllViews();
                    photoViewLayout.addView(pillowView);
                }
                break;
            case 1:
                // The back page has no PillowView, so the layout and its background are cleared
                // and the overlay shows the back thumbnail resource.
                photoViewLayout.removeAllViews();
                photoViewLayout.setBackground(null);
                overlay.setImageResource(DiecutResources.pcu_pillow_back_thumbnail);
                break;
        }
    }

    private FrameLayout.LayoutParams computeLayoutParams(int photoViewWidth, int photoViewHeight, UpsellTemplate template, RelativeLayout photoViewLayout) {
        // Requires a saved pillow template for templateId, because it is dereferenced without a
        // check.
        PillowLayoutTemplate pillowLayoutTemplate = PreferenceManager.getInstance().getPillowTemplate(templateId);

        // Full-bleed templates add this fraction of the crop width and height as padding. Other
        // templates get no padding.
        float factor = 0.08571429f;
        float paddingX = 0f;
        float paddingY = 0f;

        if(pillowLayoutTemplate.isFullBleedTemplate() ){
            paddingX = template.cropRect.width() * factor;
        }

        if(pillowLayoutTemplate.isFullBleedTemplate() ){
            paddingY = template.cropRect.height() * factor;
        }

        // Copies the template's crop rect before it is used for the size and margins.
        RectF cropRect = new RectF( template.cropRect );

        // x0 and y0 center the scaled template in the photo view. Example: width 1000, template
        // width 1000 and scale 0.5 give x0 = (1000 - 500) / 2 = 250.
        float _scale = CommonUtils.getScaleForFitCenter( photoViewWidth, photoViewHeight, template.widthValue, template.heightValue );
        float x0 = photoViewWidth - template.widthValue * _scale;
        x0 = x0 / 2;
        float y0 = photoViewHeight - template.heightValue * _scale;
        y0 = y0 / 2;

        // The size is the crop plus padding, scaled. Example: a full-bleed crop 700 wide gives
        // padding of about 60, so the width is (700 + 60) * 0.5 = 380.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) ((cropRect.width()+paddingX) * _scale), (int) ((cropRect.height()+paddingY) * _scale));

        // Shifting by half the padding grows the box evenly on both sides. With crop left 151,
        // (151 - 30) * 0.5 truncates to 60, and adding x0 250 gives a margin of 310.
        layoutParams.leftMargin = (int)((cropRect.left - paddingX/2) * _scale) + (int)(x0);
        layoutParams.topMargin = (int)((cropRect.top - paddingY/2) * _scale) + (int)(y0);
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        // Side effect: the params are applied to photoViewLayout here, and the size is also stored
        // in SecurePrefs.
        photoViewLayout.setLayoutParams(layoutParams);

        SecurePrefs.instance().putInt("pillow_base_width", layoutParams.width);
        SecurePrefs.instance().putInt("pillow_base_height", layoutParams.height);

        return layoutParams;
    }

    @Override
    public void displayPhoto(Sku sku, Bitmap photoBitmap, ViewGroup viewParent, ViewGroup.LayoutParams lp, ImageTouchView touchView, boolean recordHistory) {

    }

    /**
     * Called by procDoAddOrder and doRemoveOrder. The body is empty, so those calls change nothing
     * on screen.
     */
    public void updateAddToOrderButton() {
    }

    public void updateNothanksContinueButton() {

    }

    /**
     * Binds one size option: a selected or unselected border, the price, the size text and the
     * option image.
     */
    class PillowOptionViewHolder extends BaseRecyclerAdapter.BaseViewHolder<DealsItemHolder> {
        private TextView priceView;
        private TextView sizeView;
        private TextView descView;
        private ImageView backgroundView;
        private ImageView innerView;

        public PillowOptionViewHolder(View itemView) {
            super(itemView);

            priceView = itemView.findViewById(Id.TextView_price);
            sizeView = itemView.findViewById(Id.TextView_size);
            backgroundView = itemView.findViewById(Id.ImageView_background);
            innerView = itemView.findViewById(Id.ImageView_inner);
            descView = itemView.findViewById(Id.TextView_Des);

        }

        @Override
        public void bindView(final int position, final DealsItemHolder data) {
            // The lambda captures the bind-time position. setSelectPosition calls
            // notifyDataSetChanged, which rebinds every row, so positions stay in step.
            itemView.setOnClickListener(v -> onOptionClicked(position, data, v));

            bindOption(position, data);
        }

        private void onOptionClicked(int position, DealsItemHolder data, View view) {
            // The highlight moves even when the option has no SKU, but the SKU, cache and scale
            // updates below run only when it has one.
            optionAdapter.setSelectPosition(position);

            Sku skuInfo = data.getSkuInfo();
            if (null != skuInfo) {
                McDreamyManager.getInstance().setCurrentSkuInfo(skuInfo);

                // Writes the chosen SKU key into the cached item, which must exist for templateId.
                // procDoAddOrder and selectCurrentOption later read this key.
                DreamyItemCache.getInstance().getDreamyItem(templateId).setSkuKey(skuInfo.getKey());
                DreamyItemCache.getInstance().setCurrentTemplateID(templateId);

                // set scale for current position
                if (position == 0) {
                    // Same scale mapping as selectCurrentOption: position 0 gives 0.8, position 1
                    // gives 1, and other positions leave the scale unchanged.
                    viewPager.setScaleX(0.8f);
                    viewPager.setScaleY(0.8f);
                } else if (position == 1) {
                    viewPager.setScaleX(1f);
                    viewPager.setScaleY(1f);
                }
            }
        }

        private void bindOption(int position, DealsItemHolder data) {
            // The selected border goes only to the row matching the adapter's selectPosition.
            int resId = position == optionAdapter.getSelectPosition() ? DiecutResources.img_item_border_selected : DiecutResources.img_item_border_unselected;
            backgroundView.setBackgroundResource(resId);

            bindPrice(data);

            sizeView.setText(data.getProperty());
            innerView.setBackgroundResource(data.getResId());
        }

        private void bindPrice(DealsItemHolder data) {
            priceView.setText(data.getPrice());

            // A price equal to the localized free string is drawn in the free color and bold. Any
            // other price uses the shopping-cart title color and normal weight.
            priceView.setTextColor(TextUtils.equals(data.getPrice(), getString(DialogTextId.free))
                    ? ContextCompat.getColor(priceView.getContext(), ColorRes.color_new_style_free)
                    : ContextCompat.getColor(priceView.getContext(), ColorRes.mcrib_deluxe_txt_shoppingcart_title));

            priceView.setTypeface(priceView.getTypeface(), TextUtils.equals(data.getPrice(), getString(DialogTextId.free)) ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    class PillowOptionAdapter extends BaseRecyclerAdapter<DealsItemHolder, PillowOptionViewHolder> {
        /**
         * Starts at 0, so the first option is highlighted until selectCurrentOption or a click
         * changes it.
         */
        private int selectPosition = 0;

        public PillowOptionAdapter(Context context, List<DealsItemHolder> list) {
            super(context, list);
        }

        @Override
        public PillowOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PillowOptionViewHolder(inflate(Layout2.adapter_options, parent, false));
        }

        public int getSelectPosition() {
            return selectPosition;
        }

        public void setSelectPosition(int selectPosition) {
            this.selectPosition = selectPosition;

            // Rebinds all rows, so the previous highlight is cleared and the new one drawn.
            notifyDataSetChanged();
        }
    }

}
