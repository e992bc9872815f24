/*
 * Runs a mug upsell screen with three linked parts: a two-page pager for the mug's front and back
 * (index 0 and 1), a pair of small read-only mug previews above it, and a row of colour buttons. A
 * quantity picker and a continue button sit below these. All of it reads and writes one MugItem in
 * the MugItemCache singleton, keyed by templateId, along with the selection held by
 * MyDealsUpsellManager and the MDCart cart. setTemplateId must be called before onCreate, because
 * recovering the selection there already looks up templateId. Overlay bitmaps load asynchronously
 * and are stored in an LRU cache keyed by overlay URL, page index and caller. The back side's
 * bitmap is mirrored. Choosing a colour re-resolves the overlay URL and rebuilds both pager pages
 * and both previews.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.CountryUtils;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.DesignMenuScreen;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.base.UpsellFragment.PhotoPagerAdapter;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.mask.view.WDCircleColorButton;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugCaption;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItem;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItemCache;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugPhoto;
import com.zalrolix.screens.mydeals.upsell.product.mug.slot.LayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mug.slot.MugColorOption;
import com.zalrolix.screens.mydeals.upsell.product.mug.view.MugView;
import com.zalrolix.screens.mydeals.upsell.product.mug.view.MugViewFactory;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.ValuePickerDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the manager's clean listener only to raise removeOrderPending. The removal itself
 * waits until the screen is resumed or shown again.
 */
public class MugUpsellFragment extends DesignMenuScreen implements MyDealsUpsellManager.CleanUpsellListener {
    private static final String TAG = MugUpsellFragment.class.getSimpleName();
    /**
     * Key for MugItemCache, the mug templates in PreferenceManager, and the saved mug file. Nearly
     * every method looks up the mug item and template through it.
     */
    protected String templateId;

    protected RelativeLayout frontLayout, backLayout;
    protected LinearLayout frontMugLayout, backMugLayout;
    protected ViewGroup frontViewStub, backViewStub;

    protected LinearLayout quantityLayout;
    protected RadioGroup frameButtonGroup;
    protected TextView quantityView;
    protected TextView quantityTextView;
    protected TextView quantityNameView;
    protected AppCompatButton purchaseButton;
    protected TextView frontTextView, backTextView;
    protected LinearLayout chooseBackLayout;
    protected LinearLayout colorLayout;
    protected LinearLayout patternLayout;

    // Sku features
    protected List<MyDealsProductFactory.Sku> skuList;
    /**
     * Set once the mug is in the order, either by procDoAddOrder or when the screen opens from My
     * Deals with a mug already in the cart. While it is true, isEnableButton leaves the controls
     * of photo templates as they are.
     */
    protected boolean upsellAdded = false;
    /**
     * Raised by cleanSelectedUpsellItem and consumed, then cleared, by onResume or
     * onHiddenChanged, which call doRemoveOrder at that point.
     */
    protected boolean removeOrderPending = false;

    /**
     * The two small previews above the pager, built by initTopMugView. They are separate from the
     * editable MugViews inside the pager pages, so each photo change has to refresh them
     * explicitly.
     */
    protected MugView frontMugView, backMugView;
    /**
     * One-shot switch. Photo and caption clicks clear it before leaving the screen, so the next
     * resume or show keeps the current page and highlight and then sets the flag back to true.
     */
    protected boolean allowPageHighlight = true;
    /**
     * One-shot switch like allowPageHighlight. A caption click or the dialog's back button clears
     * it, so the next show skips refreshRadioButton once and then re-arms it.
     */
    protected boolean allowRadioRefresh = true;
    /**
     * Rebuilt on every initColorButton call. onColorSelected walks this list to deselect every
     * button except the one tapped.
     */
    protected List<WDCircleColorButton> colorButtons = new ArrayList<>();

    /**
     * Overridable layout id. A replacement layout must contain every view id that onCreateView
     * looks up, because the casts there assume they exist.
     */
    protected int getContentView() {
        return AppResources.Layout2.fragment_upsell_mug;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the view exists, so selectedCartItem is already set when onCreateView and
        // the first isEnableButton use it.
        recoverSelectItem();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes the cached mug item for this template to file whenever the fragment pauses, so
        // edits made so far are kept.
        MugItemCache.getInstance().saveMugItemToFile(templateId);
    }

    @Override
    protected void release() {
        super.release();
        // Nulls the pager adapter and both previews. Later photo callbacks check frontMugView and
        // backMugView for null and skip whichever is gone.
        pagerAdapter = null;
        frontMugView = null;
        backMugView = null;
        System.gc();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluates which quantity and continue controls are enabled before any pending removal
        // changes upsellAdded.
        isEnableButton();

        // A removal requested while the screen was away is carried out here, once, and the flag is
        // cleared so it does not run again.
        if (removeOrderPending) {
            doRemoveOrder();
            removeOrderPending = false;
        }
        // Each pager child is expected to hold a photo_view_layout whose first child is its
        // MugView. An empty layout yields null from getChildAt, which is why the null check is
        // there.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            ViewGroup subView = (ViewGroup) viewPager.getChildAt(i);
            MugView mugView = ((MugView) ((RelativeLayout) subView.findViewById(AppResources.Id.photo_view_layout)).getChildAt(0));
            if (mugView != null) {
                mugView.refreshTemplate(templateId);
            }
        }
        // Outlines the preview that matches the visible page: page 0 outlines the front and page 1
        // the back. When the flag was cleared before leaving, the outline is left unchanged this
        // time and the flag is reset.
        if (allowPageHighlight) {
            switch (viewPager.getCurrentItem()) {
                case 0:
                    frontMugLayout.setBackgroundResource(AppResources.DiecutResources.holidaycard_fontcolor_box);
                    backMugLayout.setBackground(null);
                    break;
                case 1:
                    frontMugLayout.setBackground(null);
                    backMugLayout.setBackgroundResource(AppResources.DiecutResources.holidaycard_fontcolor_box);
                    break;
            }
        } else {
            allowPageHighlight = true;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Handles the fragment being hidden or shown through fragment transactions, which do not
        // go through onResume. The whole body sits in one try block, so any failure is printed and
        // the rest of the step is skipped.
        super.onHiddenChanged(hidden);
        try {
            if (!hidden) {
                for (int i = 0; i < viewPager.getChildCount(); i++) {
                    ViewGroup subView = (ViewGroup) viewPager.getChildAt(i);
                    MugView mugView = ((MugView) ((RelativeLayout) subView.findViewById(AppResources.Id.photo_view_layout)).getChildAt(0));
                    mugView.refreshTemplate(templateId);
                }

                // The previews are not pager children, so they need their own template refresh.
                frontMugView.refreshTemplate(templateId);
                backMugView.refreshTemplate(templateId);

                // recover select item state
                {
                    // Repeats the onCreate and onResume steps, because showing a hidden fragment
                    // skips those callbacks.
                    recoverSelectItem();
                    isEnableButton();
                    if (removeOrderPending) {
                        doRemoveOrder();
                        removeOrderPending = false;
                    }
                }

                // The label chooses between singular and plural by quantity, with _2 variants for
                // text-only templates. For example, quantity 3 on a text-only template gives
                // TXT_MUGS_2, and quantity 1 on a photo template gives TXT_MUG.
                MugItem mugItem = MugItemCache.getInstance().getMugItem(templateId);
                LayoutTemplate template = mugItem.getLayoutTemplate();
                quantityTextView.setText(mugItem.getQuantity(skuInfo.getKey()) > 1 ? (template.isTextOnly() ? AppResources.DialogTextId.TXT_MUGS_2 : AppResources.DialogTextId.TXT_MUGS) :
                        (template.isTextOnly() ? AppResources.DialogTextId.TXT_MUG_2 : AppResources.DialogTextId.TXT_MUG));
                // A stored quantity of 0 is displayed as 1, so the picker and procDoAddOrder never
                // start from zero.
                quantityView.setText(String.valueOf(mugItem.getQuantity(skuInfo.getKey()) == 0 ? 1 : mugItem.getQuantity(skuInfo.getKey())));

                // Rebuilds the colour buttons, pager overlays and previews, unless a caption edit
                // asked to skip this once.
                if (allowRadioRefresh)
                    refreshRadioButton();
                else
                    allowRadioRefresh = true;
            } else {
                // On hide, after 300 ms the pager returns to the front page and the front preview
                // is outlined, unless a photo or text edit suppressed it. The posted task has its
                // own try block because the views may be gone by then.
                if (allowPageHighlight)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                frontMugLayout.setBackgroundResource(AppResources.DiecutResources.holidaycard_fontcolor_box);
                                backMugLayout.setBackground(null);
                                viewPager.setCurrentItem(0);
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 300);
                else
                    allowPageHighlight = true;

                // Saves the mug item on every hide, as onPause does.
                MugItemCache.getInstance().saveMugItemToFile(templateId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wiring runs in order: look up views, size the overlay cache, build the pager, colour
        // buttons and previews, pick the SKU, then set up the quantity and continue controls. The
        // early return for a missing template leaves those last controls without listeners.
        rootView = inflater.inflate(getContentView(), container, false);
        rootView.setBackgroundColor(Color.WHITE);

        frontLayout = (RelativeLayout) rootView.findViewById(AppResources.Id.front_layout);
        backLayout = (RelativeLayout) rootView.findViewById(AppResources.Id.back_layout);
        frontMugLayout = (LinearLayout) rootView.findViewById(AppResources.Id.front_mug_layout);
        backMugLayout = (LinearLayout) rootView.findViewById(AppResources.Id.back_mug_layout);
        frontViewStub = (ViewGroup) rootView.findViewById(AppResources.Id.front_view_stub);
        backViewStub = (ViewGroup) rootView.findViewById(AppResources.Id.back_view_stub);

        quantityLayout = (LinearLayout)rootView.findViewById(AppResources.Id.choose_quantity_layout);
        viewPager = (ViewPager) rootView.findViewById(AppResources.Id.pager);
        frameButtonGroup = (RadioGroup) rootView.findViewById(AppResources.Id.layout_frame_buttons);
        quantityView = (TextView) rootView.findViewById(AppResources.Id.choose_quantity);
        quantityTextView = (TextView) rootView.findViewById(AppResources.Id.choose_quantity_text);
        quantityNameView = rootView.findViewById(AppResources.Id.choose_quantity_name);
        purchaseButton = (AppCompatButton) rootView.findViewById(AppResources.Id.button_purchase);
        frontTextView = (TextView) rootView.findViewById(AppResources.Id.front_txt);
        backTextView = (TextView) rootView.findViewById(AppResources.Id.back_txt);

        chooseBackLayout = rootView.findViewById(AppResources.Id.choose_back_layout);
        colorLayout = rootView.findViewById(AppResources.Id.select_color_layout);
        patternLayout = rootView.findViewById(AppResources.Id.select_pattern_layout);

        // Each overlay URL can occupy up to four cache entries: pages 0 and 1, each with the
        // preview key and with the pager key. So the cache holds four per configured colour
        // overlay. For example, 3 overlays give 12 entries, and none gives 10.
        int cacheSize = PreferenceManager.getInstance().getMugOverlays().size() > 0 ? (PreferenceManager.getInstance().getMugOverlays().size() * 4) : 10;
        overlayCache = new LruCache<>(cacheSize);
        // The page and colour setup and the posted preview builds all read templateId and, through
        // getOverlayUrl, skuInfo, which is chosen further down. The preview builds are posted, so
        // they run after this method returns.
        initPageView();
        initColorButton();
        initTopButton();

        MyDealsUpsellManager.getInstance().getProductInfo();
        // Get skus
        skuList = MyDealsUpsellManager.getInstance().getProductInfo().getSkus();

        String key;
        // When the screen opens from My Deals and the cart already holds a mug upsell, that first
        // cart item becomes the selection. Its first upsell key picks the SKU, its stored count
        // fills the quantity, and the order counts as already added. Otherwise the manager's
        // default key is used.
        if(fromMyDeals && MDCart.getInstance().getUpsellItems(ProductType.MUG) !=null &&  MDCart.getInstance().getUpsellItems(ProductType.MUG).size()> 0){
            selectedCartItem = MDCart.getInstance().getUpsellItems(ProductType.MUG).get(0);
            MyDealsUpsellManager.getInstance().setSelectedCartItem(selectedCartItem);
            key = selectedCartItem.getFrameUpsellList(ProductType.MUG).get(0);
            quantityView.setText(selectedCartItem.getFrameUpsellQuantity(key) + "");
            upsellAdded = true;
            updateAddToOrderButton();
            updateNothanksContinueButton();
        } else {
            key = MyDealsUpsellManager.getInstance().getDefKey();
        }

        // Keeps the last SKU whose key equals the chosen key. If none matches, or the key is null
        // or empty, skuInfo keeps whatever value it already had.
        for (Sku sku : skuList) {
            if (key != null && !key.isEmpty() && key.equals(sku.getKey())) {
                skuInfo = sku;
            }
        }

        // Deep-link entry hides the quantity row and its spacer, so the order quantity stays at
        // the displayed value.
        if (UpsellMode.isFromDeeplink(MyDealsUpsellManager.getInstance().getMdUpsellFrom())) {
            quantityLayout.setVisibility(View.GONE);
            rootView.findViewById(AppResources.Id.space_view).setVisibility(View.GONE);
        } else {
            rootView.findViewById(AppResources.Id.space_view).setVisibility(View.VISIBLE);
            quantityLayout.setVisibility(View.VISIBLE);
        }

        // With no mug template for this id, the screen stays inert: no quantity picker and no
        // continue handler.
        LayoutTemplate template = PreferenceManager.getInstance().getMugTemplate(templateId);
        if (template == null)
            return rootView;

        MugItem mugItem = MugItemCache.getInstance().getMugItem(templateId);
        if (mugItem != null) {
            quantityTextView.setText(mugItem.getQuantity(skuInfo.getKey()) > 1 ? (template.isTextOnly() ? AppResources.DialogTextId.TXT_MUGS_2 : AppResources.DialogTextId.TXT_MUGS) :
                    (template.isTextOnly() ? AppResources.DialogTextId.TXT_MUG_2 : AppResources.DialogTextId.TXT_MUG));
            // Shows the stored quantity for the selected SKU, with 0 displayed as 1. With no
            // cached item, it falls back to the singular label and 1.
            quantityView.setText(String.valueOf(mugItem.getQuantity(skuInfo.getKey()) != 0 ? mugItem.getQuantity(skuInfo.getKey()) : 1));
        } else {
            quantityTextView.setText(template.isTextOnly() ? AppResources.DialogTextId.TXT_MUG_2 : AppResources.DialogTextId.TXT_MUG);
            quantityView.setText(String.valueOf(1));
        }

        // Opens a count picker seeded with the displayed number. The result updates the label and
        // the mug item's quantity for the current SKU. The cart itself is only updated later by
        // procDoAddOrder.
        quantityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValuePickerDialog valuePicker = new ValuePickerDialog();
                valuePicker.setResultListener(new ValuePickerDialog.ResultListener() {
                    @Override
                    public void onResult(int result, String pickerType) {
                        // Updates the number and picks the plural or singular label from the new
                        // result. For example, choosing 2 on a photo template shows "2" with
                        // TXT_MUGS.
                        quantityView.setText("" + result);
                        if (result > 1) {
                            quantityTextView.setText(template.isTextOnly() ? AppResources.DialogTextId.TXT_MUGS_2 : AppResources.DialogTextId.TXT_MUGS);
                        } else {
                            quantityTextView.setText(template.isTextOnly() ? AppResources.DialogTextId.TXT_MUG_2 : AppResources.DialogTextId.TXT_MUG);
                        }

                        MugItem mugItem = MugItemCache.getInstance().getMugItem(templateId);
                        mugItem.setQuantity(skuInfo.getKey(), result);
                    }
                });
                Bundle args = new Bundle();
                // Seeds the picker from the number currently displayed, so it opens on the last
                // value chosen.
                int quantity = Integer.parseInt(quantityView.getText().toString());
                args.putInt("count", quantity);

                args.putString("type", "count");
                valuePicker.setArguments(args);
                valuePicker.setDialogTitle(getString(AppResources.DialogTextId.TXT_UPSELL_QUANTITY));
                valuePicker.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });
        purchaseButton.setText(AppResources.DialogTextId.commmon_continue);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // doAddOrder returns false when every caption is still default and a warning
                // dialog is shown instead. Only a true result moves the host activity to its next
                // step.
                if (doAddOrder()) {
                    ((MDUpsellTemplateActivity) getActivity()).GotoNext();
                }
            }
        });
        return rootView;
    }

    protected void initPageView() {
        // Uses the base class's PhotoPagerAdapter, which builds the front and back pages for this
        // template.
        pagerAdapter = new PhotoPagerAdapter(this, templateId);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setBackgroundColor(0xFF0000);
        // The background resource set here replaces the colour set on the line before.
        viewPager.setBackgroundResource(AppResources.DiecutResources.empty);
        viewPager.setPageTransformer(true, new FadeSlideTransformer());

        // Selects the front page shortly after setup, skipping the call if the pager reference is
        // gone by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (viewPager != null)
                    viewPager.setCurrentItem(0);
            }
        }, 10);

        // On each page change, the outline moves to the matching preview, and only the MugView
        // tagged with the new page index reloads its photo.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        frontMugLayout.setBackgroundResource(AppResources.DiecutResources.holidaycard_fontcolor_box);
                        backMugLayout.setBackground(null);
                        break;
                    case 1:
                        frontMugLayout.setBackground(null);
                        backMugLayout.setBackgroundResource(AppResources.DiecutResources.holidaycard_fontcolor_box);
                        break;
                }

                refreshViewPagerItemView(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Replaces the pager's scroller so a page switch animates over 500 ms whatever duration
        // the pager asks for.
        setViewPagerScrollSpeed(viewPager, 500);
    }

    protected void initTopButton() {
        // Building the previews is posted so the stubs have been measured. initTopMugView sizes
        // everything from the stub's width and height.
        frontViewStub.post(new Runnable() {
            @Override
            public void run() {
                frontMugView = initTopMugView(frontViewStub, 0);
            }
        });

        frontTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        frontTextView.getPaint().setAntiAlias(true);

        backViewStub.post(new Runnable() {
            @Override
            public void run() {
                backMugView = initTopMugView(backViewStub, 1);
            }
        });

        backTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        backTextView.getPaint().setAntiAlias(true);

        // Tapping a preview switches the pager to that side: front is page 0 and back is page 1.
        frontLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
    }

    @Override
    public Bitmap getPreviewBitmap(View clickedView) {
        // The preview bitmap is always taken from the adapter's front view, whichever view was
        // clicked.
        View currentView = ((PhotoPagerAdapter) pagerAdapter).getFrontView();
        return super.getPreviewBitmap(currentView);
    }

    /**
     * Builds one read-only preview mug inside the given stub, with index 0 for the front and 1 for
     * the back. It places the overlay, then sizes and positions the photo area from the template's
     * crop rectangle and inserts a non-editable MugView. It returns null when no mug template
     * exists.
     */
    protected MugView initTopMugView(ViewGroup viewStub, int index) {
        UpsellTemplate template = UpsellTemplate.createUpsellTemplate(null, SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1f, 1f, 105), MyDealsUpsellManager.getInstance().getProductInfo().getType());

        final FrameLayout templateContainer = (FrameLayout) viewStub.findViewById(AppResources.Id.template_container);
        // The progress bar is expected to be the stub's second child.
        final ProgressBar progressBar = (ProgressBar) viewStub.getChildAt(1);
        final ImageView templateOverlay = (ImageView) viewStub.findViewById(AppResources.Id.photo_overlay);
        final RelativeLayout photoViewLayout = (RelativeLayout) viewStub.findViewById(AppResources.Id.photo_view_layout);

        templateContainer.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        // Sizes the overlay image to the container's current size before any bitmap is set.
        templateOverlay.getLayoutParams().width = templateContainer.getWidth();
        templateOverlay.getLayoutParams().height = templateContainer.getHeight();
        templateOverlay.setImageBitmap(null);
        templateOverlay.setScaleType(ScaleType.FIT_CENTER);

        // handle slow connection: check overlay loaded or not
        final String overlayUrl = getOverlayUrl();
        // The "+=+" separator keeps the scaled preview bitmaps apart from the pager's unscaled
        // ones, which use "+++", even though both share the same URL and index.
        final String overlayUrlWithIndex = overlayUrl + "+=+" + index;
        // Tags the overlay with the URL it expects. A load that finishes after a newer call has
        // retagged the view, for example after a colour change, is dropped by the tag check in the
        // callback.
        templateOverlay.setTag(overlayUrl);
        Bitmap overlaybmp = overlayCache.get(overlayUrlWithIndex);
        if(overlaybmp == null) {
            ImageCacheManager.getInstance().loadImage(overlayUrl, new com.nostra13.universalimageloader.core.assist.ImageSize(template.widthValue, template.heightValue),
                    new ImageCacheManager.ImageLoadListener() {
                        @Override
                        public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                            if (loadedImage == null || !overlayUrl.equals(templateOverlay.getTag().toString())) return; // handle slow connection

                            templateContainer.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);

                            // The back preview is mirrored and both sides are scaled to 60% of the
                            // loaded size, so a 1000x800 overlay becomes 600x480. The photo area
                            // behind it is black for the back and white for the front. If the
                            // transform throws, the same transform is tried once more after a GC
                            // request.
                            try {
                                if (index == 1) {
                                    Matrix matrix = new Matrix();
                                    matrix.postScale(-1, 1);
                                    matrix.postScale(0.6f, 0.6f);
                                    loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);
                                    photoViewLayout.setBackgroundColor(Color.BLACK);
                                } else {
                                    Matrix matrix = new Matrix();
                                    matrix.postScale(0.6f, 0.6f);
                                    loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);
                                    photoViewLayout.setBackgroundColor(Color.WHITE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                System.gc();
                                if (index == 1) {
                                    Matrix matrix = new Matrix();
                                    matrix.postScale(-1, 1);
                                    matrix.postScale(0.6f, 0.6f);
                                    loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);
                                    photoViewLayout.setBackgroundColor(Color.BLACK);
                                } else {
                                    Matrix matrix = new Matrix();
                                    matrix.postScale(0.6f, 0.6f);
                                    loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);
                                    photoViewLayout.setBackgroundColor(Color.WHITE);
                                }
                            }

                            // The transformed bitmap is cached under its index key, so the next
                            // build for this colour skips the load.
                            templateOverlay.setImageBitmap(loadedImage);
                            if (overlayCache != null)
                                overlayCache.put(overlayUrlWithIndex, loadedImage);
                        }
                    });
        } else {
            templateContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            templateOverlay.setImageBitmap(overlaybmp);
        }

        // Widens the crop by 6 on the left, 2 on the top, 6 on the right and 12 on the bottom. For
        // example, (100,50,300,250) becomes (94,48,306,262). For the back, the rectangle is
        // mirrored across the template width: with widthValue 500 it becomes left 500-306=194 and
        // right 194+212=406.
        RectF cropRect = new RectF(template.cropRect);
        {
            // widen the crop area around the mug
            int MUG_PADDINGLEFT = 6;
            int MUG_PADDINGTOP = 2;
            int MUG_PADDINGRIGHT = 6;
            int MUG_PADDINGBOTTOM = 12;

            cropRect.left -= MUG_PADDINGLEFT;
            cropRect.top -= MUG_PADDINGTOP;
            cropRect.right += MUG_PADDINGRIGHT;
            cropRect.bottom += MUG_PADDINGBOTTOM;

            RectF temp = new RectF(cropRect);
            if (index == 1) {
                cropRect.left = template.widthValue - temp.right;
                cropRect.right = cropRect.left + temp.width();
            }
        }

        // Fits the template into the stub, centres it with equal margins, then maps the crop
        // rectangle through the same scale. For example, with a ratio of 1, a 600-wide stub and a
        // 500-wide template, the margin is 50, so the back's left edge sits at 194+50=244.
        int screenWidth = viewStub.getWidth();
        int screenHeight = viewStub.getHeight();
        float ratio = CommonUtils.getScaleForFitCenter(screenWidth, screenHeight, template.widthValue, template.heightValue);
        float marginXRatio = (screenWidth - template.widthValue * ratio) / 2;
        float marginYRatio = (screenHeight - template.heightValue * ratio) / 2;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(cropRect.width() * ratio), (int)(cropRect.height() * ratio));
        params.leftMargin = (int) (cropRect.left * ratio + marginXRatio);
        params.topMargin = (int) (cropRect.top * ratio + marginYRatio);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        photoViewLayout.setLayoutParams(params);

        MugView topMugView = null;
        LayoutTemplate mugTemplate = PreferenceManager.getInstance().getMugTemplate(templateId);
        if(mugTemplate != null) {
            // The preview is given the scaled crop size and no loading listener. Editing, touch
            // and enabling are all turned off, so it only mirrors the pager's content.
            topMugView = MugViewFactory.getInstance().getView(getActivity(), mugTemplate,
                    params.width,
                    params.height,
                    new MugView.LayoutOptions(false, true, false, false),
                    null);

            topMugView.setEditable(false);
            topMugView.enableTouch(false);
            topMugView.setEnabled(false);

            // Clears any earlier preview from this layout, so repeated builds after colour changes
            // never stack views.
            photoViewLayout.removeAllViews();
            photoViewLayout.addView(topMugView);
        }

        return topMugView;
    }

    protected String getOverlayUrl() {
        // Starts from the selected SKU's frame URL, so skuInfo must already be set.
        String overlayUrl = skuInfo.getFrameLUrl();

        MugItem mugItem = MugItemCache.getInstance().getMugItem(templateId);
        if (mugItem != null) {
            String key = mugItem.getColor();
            // A colour-specific overlay URL from preferences, keyed by the mug item's colour id,
            // replaces the SKU frame. A missing or empty entry, or a null colour, keeps the SKU
            // frame.
            String colorOverlayUrl = PreferenceManager.getInstance().getMugOverlays().get(key);
            overlayUrl = TextUtils.isEmpty(colorOverlayUrl) ? skuInfo.getFrameLUrl() : colorOverlayUrl;
        }

        return overlayUrl;
    }

    protected void initColorButton() {
        // The colour description starts hidden and is shown only when the template has more than
        // one colour option and a cached mug item exists.
        rootView.findViewById(AppResources.Id.text_color_mug_desc).setVisibility(View.GONE);

        LayoutTemplate template = PreferenceManager.getInstance().getMugTemplate(templateId);
        if (template == null)
            return;

        // Clears both rows and the button list before rebuilding, so calling this again after a
        // show does not duplicate buttons.
        colorButtons.clear();

        chooseBackLayout.setVisibility(View.VISIBLE);
        colorLayout.removeAllViews();
        patternLayout.removeAllViews();
        colorLayout.setVisibility(View.GONE);

        // A template with no colour options, or only one, gets no colour row.
        ArrayList<MugColorOption> colorOptions = template.getColorOptions();
        if (colorOptions == null || colorOptions.size() <= 1)
            return;

        MugItem mugItem = MugItemCache.getInstance().getMugItem(templateId);
        if (mugItem == null)
            return;

        rootView.findViewById(AppResources.Id.text_color_mug_desc).setVisibility(View.VISIBLE);
        // Each option becomes a vertical cell tagged with its colour id, holding a circular colour
        // button above an optional price label.
        for (MugColorOption option : colorOptions) {
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setGravity(Gravity.CENTER);

            // Cell width is one sixth of the screen width minus 100 dp. For example, on a 1080 px
            // screen at density 3 that is (1080-300)/6=130 px. Tablets use a fixed 60 dp button.
            // PHONE_1x2 screens make the button fill the cell, and other phones use 90% of the
            // cell, which is 117 px here.
            int screenWidth = CommonUtils.getScreenWidth(getActivity()) - CommonUtils.dipToPixels(getActivity(), 100);
            LinearLayout.LayoutParams layoutParam = null;
            LinearLayout.LayoutParams params = null;
            int colorRadius = (screenWidth) / 6;

            if (CommonUtils.isPossibleTabletDevice(AppConfig.getApplication())) {
                int size = CommonUtils.dipToPixels(getActivity(), 60);
                layoutParam = new LinearLayout.LayoutParams(colorRadius, LinearLayout.LayoutParams.WRAP_CONTENT);
                params = new LinearLayout.LayoutParams(size, size);
            } else if(CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PHONE_1x2) {
                layoutParam = new LinearLayout.LayoutParams(colorRadius, LinearLayout.LayoutParams.WRAP_CONTENT);
                params = new LinearLayout.LayoutParams(colorRadius, colorRadius);
            } else {
                colorRadius = (screenWidth) / 6;
                layoutParam = new LinearLayout.LayoutParams(colorRadius, LinearLayout.LayoutParams.WRAP_CONTENT);
                colorRadius *= 0.9f;
                params = new LinearLayout.LayoutParams(colorRadius, colorRadius);
            }

            layout.setOrientation(LinearLayout.VERTICAL);
            // initPrice reads this tag to find the price difference for this colour.
            layout.setTag(option.colorId);
            TextView price = initPrice(layout);

            String color = option.displayColor;
            WDCircleColorButton newColorButton = new WDCircleColorButton(getContext(), CommonUtils.colorWithHexString(color));
            newColorButton.setTag(option);
            // Each button's click handler captures its own price label and the mug item as it was
            // when the row was built.
            newColorButton.setOnClickListener(v -> onColorSelected(price, mugItem, v));

            colorButtons.add(newColorButton);
            layout.addView(newColorButton, params);
            if (price != null) {
                layout.addView(price);
            }

            // The first six cells go into the pattern row. The seventh and later go into the
            // colour row, which is shown only then. For example, 8 options give 6 plus 2.
            if(colorButtons.size() < 7) {
                patternLayout.addView(layout, layoutParam);
            }
            else {
                colorLayout.setVisibility(View.VISIBLE);
                colorLayout.addView(layout, layoutParam);
            }

            // Pre-selects the button matching the mug item's saved colour. Its price is revealed
            // only when the item already has at least one photo.
            if (mugItem.getColor() != null && TextUtils.equals(mugItem.getColor(), option.colorId)) {
                newColorButton.setSelected(true);
                if (showDefaultPriceText() && price != null) {
                    if (mugItem.getPhotos().size() > 0) {
                        price.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        if (colorButtons.size() <= 1) {
            patternLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Selects the tapped colour, shows its price, and deselects every other button while hiding
     * its price label, which is child 1 of that button's cell. It then stores the colour id on the
     * mug item and rebuilds the pager pages and both previews, so the overlay URL resolves to the
     * new colour.
     */
    private void onColorSelected(TextView price, MugItem mugItem, View v) {
        try {
            WDCircleColorButton v1 = (WDCircleColorButton) v;
            v1.setSelected(true);

            if (price != null) {
                price.setVisibility(View.VISIBLE);
            }

            for (WDCircleColorButton button : colorButtons) {
                if (v != button) {
                    button.setSelected(false);
                    if (button.getParent() != null && ((ViewGroup) button.getParent()).getChildAt(1) != null)
                        ((ViewGroup) button.getParent()).getChildAt(1).setVisibility(View.INVISIBLE);
                }
            }

            MugColorOption mugColorOption = (MugColorOption) v1.getTag();
            mugItem.setColor(mugColorOption.colorId);

            // Rebuilds the pager pages first, then the previews. Both read the colour just stored
            // through getOverlayUrl.
            updateCurrentOverlay(true);

            frontMugView = initTopMugView(frontViewStub, 0);
            backMugView = initTopMugView(backViewStub, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a single-line label that auto-sizes between 8 and 18 sp and starts invisible. Its
     * text comes from the first SKU's price-difference JSON under "price_" plus the cell's colour
     * id.
     */
    protected TextView initPrice(ViewGroup layout) {
        TextView price = new AppCompatTextView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        price.setMaxLines(1);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(price, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(price, 8, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        price.setGravity(Gravity.CENTER);
        price.setVisibility(View.INVISIBLE);
        price.setLayoutParams(params);

        String color = (String) layout.getTag();
        JSONObject colorPrices = MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0).getPriceDiff();
        if (colorPrices != null) {
            // A missing key yields -1, which shows no text. A value of 0 shows nothing for normal
            // deals and drawer deals, and otherwise shows the FREE label. A positive value shows a
            // "+" followed by the regional price, for example "+" plus the formatted value of 300.
            int priceValue = colorPrices.optInt("price_" + color, -1);
            if (priceValue == 0) {
                if (MyDealsUpsellManager.getInstance().getMdUpsellFrom() == UpsellMode.NORMAL_DEALS
                        || MyDealsUpsellManager.getInstance().getMdUpsellFrom() == UpsellMode.DEALS_FROM_DRAWER) {
                    price.setText("");
                } else {
                    price.setText(AppResources.DialogTextId.TXT_FREE);
                    price.setTextColor(ContextCompat.getColor(getActivity(), AppResources.ColorRes.shamrock_black_price));
                }
            } else if (priceValue < 0) {
                price.setText("");
            } else {
                price.setText("+" + CountryUtils.getRegionPrice(priceValue));
                price.setTextColor(ContextCompat.getColor(getActivity(), AppResources.ColorRes.shamrock_black_price));
            }
        }

        return price;
    }

    /**
     * Hook that lets a subclass stop the pre-selected colour from revealing its price label.
     */
    protected boolean showDefaultPriceText() {
        return true;
    }

    /**
     * Rebuilds the colour row, the pager overlays and both previews, in that order, from the mug
     * item's current colour.
     */
    protected void refreshRadioButton() {
        initColorButton();
        updateCurrentOverlay(true);
        frontMugView = initTopMugView(frontViewStub, 0);
        backMugView = initTopMugView(backViewStub, 1);
    }

    /**
     * Restores the cart selection from the mug item's first cart item. If there is no mug item, or
     * no such cart item, the manager's selection is cleared. A missing mug item returns before the
     * temp-item and sample-image steps.
     */
    protected void recoverSelectItem() {
        // recover select item state
        MugItem mugItem = MugItemCache.getInstance().getMugItem(templateId);
        if(mugItem == null) {
            MyDealsUpsellManager.getInstance().cleanSelectedItem();
            selectedCartItem = null;
            return;
        }

        MDCart.MDCartItem cartItem = mugItem.getCartItem(0);
        if(cartItem == null) {
            MyDealsUpsellManager.getInstance().cleanSelectedItem();
            selectedCartItem = null;
        } else {
            // If the manager hands back null after being given the item, the local cartItem is
            // used, so selectedCartItem is non-null on this path.
            MyDealsUpsellManager.getInstance().setSelectedCartItem(cartItem);
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
            if(selectedCartItem == null)
                selectedCartItem = cartItem;
            // The recovered cart item is added to the main cart, and the resulting selection,
            // which may be null, is then registered as a temp item.
            MDCart.getInstance().addItem(cartItem);
        }

        MDCart.getInstance().addTempItem(selectedCartItem);
        // For text-only templates this may create a cart item from the sample image, which
        // replaces selectedCartItem.
        loadSampleImage();
    }

    /**
     * Warns that captions are still at their defaults, with wording that depends on whether the
     * template is text-only. Proceed places the order anyway and moves on. The other button
     * returns to text editing without triggering the refresh or highlight reset.
     */
    protected void showNoEditWarnDlg() {
        LayoutTemplate mugTemplate = PreferenceManager.getInstance().getMugTemplate(templateId);
        if (mugTemplate == null)
            return;

        int textId = mugTemplate.isTextOnly() ? AppResources.DialogTextId.TXT_MUG_TEXT_ONLY_WARNING_TXT_EDIT : AppResources.DialogTextId.TXT_MUG_WARNING_TXT_EDIT;
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setMessage(textId)
                    .setPositiveButton(AppResources.DialogTextId.TXT_PROCEED, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The proceed path calls procDoAddOrder directly, skipping the
                            // default-caption check in doAddOrder, so the order goes through with
                            // default captions.
                            procDoAddOrder();
                            ((MDUpsellTemplateActivity) getActivity()).GotoNext();
                        }
                    })
                    .setNegativeButton(mugTemplate.isTextOnly()? AppResources.DialogTextId.TXT_OK : AppResources.DialogTextId.TXT_BACK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Suppresses the colour refresh and the page reset so that returning
                            // from text editing lands on the same page in the same state.
                            allowRadioRefresh = false;
                            allowPageHighlight = false;
                            MugItem mugItem = MugItemCache.getInstance().getMugItem(templateId);
                            LayoutTemplate template = PreferenceManager.getInstance().getMugTemplate(templateId);
                            String value = "";
                            if (mugItem != null && template != null && template.getCaptionSlots().size() > 0) {
                                // Opens the editor at the first caption not yet edited locally. If
                                // every caption has been edited, or the template has no caption
                                // slots, the slot name passed is empty.
                                for (MugCaption caption : mugItem.getTexts()) {
                                    if (!caption.isLocalEdited()) {
                                        value = caption.getSlotName();
                                        ((MDUpsellTemplateActivity) getActivity()).jumpToTextEdit(templateId, viewPager.getCurrentItem(), value);
                                        dialog.dismiss();
                                        return;
                                    }
                                }
                            }
                            ((MDUpsellTemplateActivity) getActivity()).jumpToTextEdit(templateId, viewPager.getCurrentItem(), value);
                            dialog.dismiss();
                        }
                    }).create();

            alertDialog.show();

            // AlertDialog creates its buttons when it is shown, so their colours can only be set
            // after show().
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(AppResources.ColorRes.colorPrimary));
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(AppResources.ColorRes.colorPrimary));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the pager's slide into a cross-fade. Every page is shifted back by its own offset so
     * all pages sit in place, and opacity falls with distance from the centre. Pages at or beyond
     * one full page away are made invisible.
     */
    public static class FadeSlideTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position) {
            onPreTransform(view, position);
            onTransform(view, position);
            onPostTransform(view, position);
        }

        /**
         * With this returning true, every page this transformer touches is disabled as well as
         * faded when offscreen.
         */
        protected boolean hideOffscreenPages() {
            return true;
        }

        protected boolean isPagingEnabled() {
            return false;
        }

        /**
         * Clears any rotation, scale, pivot or vertical shift before the fade is applied. When
         * paging is disabled, which is the default here, the horizontal translation cancels the
         * pager's own movement.
         */
        protected void onPreTransform(View view, float position) {
            final float width = view.getWidth();

            view.setRotationX(0);
            view.setRotationY(0);
            view.setRotation(0);
            view.setScaleX(1);
            view.setScaleY(1);
            view.setPivotX(0);
            view.setPivotY(0);
            view.setTranslationY(0);
            view.setTranslationX(isPagingEnabled() ? 0f : -width * position);

            if (hideOffscreenPages()) {
                // Pages a full position or more away become fully transparent.
                view.setAlpha(position <= -1f || position >= 1f ? 0f : 1f);
                view.setEnabled(false);
            } else {
                view.setEnabled(true);
                view.setAlpha(1f);
            }
        }

        protected void onTransform(View view, float position) {
            // Sets the same cancelling translation again. For example, at position 0.25 on a 1000
            // px page the view moves -250 px and gets alpha 0.75.
            view.setTranslationX(view.getWidth() * -position);

            if(position <= -1f || position >= 1f) {
                view.setAlpha(0f);
            } else if( position == 0f ) {
                view.setAlpha(1f);
            } else {
                // position is between -1.0F & 0.0F OR 0.0F & 1.0F
                view.setAlpha(1f - Math.abs(position));
            }
        }

        protected void onPostTransform(View view, float position) {
            // Pages within 0.99 of the centre stay visible, so a page that has nearly left is
            // hidden just before its offset reaches 1.
            if (position > -0.99f && position < 0.99f) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Finds the first pager child whose MugView tag equals the page index and reloads its photo.
     * initOverlayControls sets that tag. A child without a MugView, or with a non-numeric tag,
     * raises an error that is printed, ending the search.
     */
    public void refreshViewPagerItemView(int index) {
        try {
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                ViewGroup subView = (ViewGroup) viewPager.getChildAt(i);
                RelativeLayout layout = (RelativeLayout) subView.findViewById(AppResources.Id.photo_view_layout);
                MugView mugView = (MugView) layout.getChildAt(0);
                if (mugView.getTag() != null && Integer.parseInt(mugView.getTag().toString()) == index) {
                    mugView.refreshPhoto(false, null);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    /**
     * Text-only templates unlock the quantity row, the continue button and checkout once any
     * caption has been edited locally. Photo templates unlock them only when a cart item is
     * selected, and only until the order has been added. Nothing changes when the mug item or
     * template is missing.
     */
    protected void isEnableButton(){
        LayoutTemplate mugTemplate = PreferenceManager.getInstance().getMugTemplate(templateId);
        MugItem mugItem = MugItemCache.getInstance().getMugItem(templateId);
        if (mugItem == null || mugTemplate == null)
            return;

        boolean editted = false;
        for (MugCaption caption : mugItem.getTexts()) {
            if (caption.isLocalEdited()) {
                editted = true;
                break;
            }
        }

        if (mugTemplate.isTextOnly()) {
            quantityView.setEnabled(editted);
            quantityTextView.setEnabled(editted);
            quantityNameView.setEnabled(editted);
            quantityLayout.setEnabled(editted);
            purchaseButton.setEnabled(editted);
            callbacks.checkoutEnable(editted);
        } else {
            if(!upsellAdded) {
                quantityView.setEnabled(selectedCartItem != null);
                quantityTextView.setEnabled(selectedCartItem != null);
                quantityNameView.setEnabled(selectedCartItem != null);
                quantityLayout.setEnabled(selectedCartItem != null);
                purchaseButton.setEnabled(selectedCartItem != null);
                callbacks.checkoutEnable(selectedCartItem != null);
            }
        }
    }

    protected void setViewPagerScrollSpeed(ViewPager viewPager, int duration) {
        try {
            // Reaches the pager's private scroller field by reflection. If the field is absent or
            // inaccessible, the error is printed and the default scroller is kept.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            DurationScroller durationScroller = new DurationScroller(viewPager.getContext(), new AccelerateInterpolator());
            field.set(viewPager, durationScroller);
            // Setting the duration after installing the scroller is enough, because the duration
            // is only read when a scroll starts.
            durationScroller.setDuration(duration);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scroller whose two startScroll overloads both ignore the requested duration and use the
     * stored one instead. The stored duration is 0 until setDuration is called.
     */
    public class DurationScroller extends Scroller {
        protected int duration;

        public DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, duration);
        }
    }

    @Override
    public boolean doAddOrder() {
        MugItem mugItem = MugItemCache.getInstance().getMugItem(templateId);
        // When every caption is still default, the order is held back and the warning dialog takes
        // over. With no cached mug item, procDoAddOrder returns early, yet this method still
        // reports true.
        if (mugItem != null && mugItem.isAllDefaultCaption()) {
            showNoEditWarnDlg();
            return false;
        }

        procDoAddOrder();
        return true;
    }

    /**
     * Only text-only templates take this path. The template's sample image stands in as the
     * order's photo, cached as a JPEG in a shared_prefs folder next to the app's files directory.
     */
    private void loadSampleImage() {
        LayoutTemplate mugTemplate = PreferenceManager.getInstance().getMugTemplate(templateId);
        if (mugTemplate == null || !mugTemplate.isTextOnly())
            return;

        File dir = new File(AppConfig.getApplication().getBaseContext().getFilesDir().getParent() + "/shared_prefs/");
        if (!dir.exists())
            dir.mkdir();

        // The file name combines the template id with the sample URL stripped of slashes. For
        // example, template "t1" with sample "a/b.png" gives t1_ab.png.jpg.
        final String filePath = dir.getPath() + "/" + mugTemplate.getTemplateId() + "_" + mugTemplate.getSampleUrl().replace("/", "") + ".jpg";

        File file = new File(filePath);
        // An existing file is reused at once. Otherwise the sample is loaded at 100x100 and saved
        // first.
        if (file.exists()) {
            addLocalPhotoToCart(file);
            return;
        }

        ImageCacheManager.getInstance().loadImage(mugTemplate.getSampleUrl(), new com.nostra13.universalimageloader.core.assist.ImageSize(100, 100),
                (imageUri, view, loadedImage) -> saveSampleBitmap(filePath, file, imageUri, view, loadedImage));
    }

    /**
     * Writes the bitmap as a quality-100 JPEG and adds it to the cart only if compression
     * succeeds. A null bitmap or a write error leaves saved false, so the partial file is deleted
     * and the next call downloads again.
     */
    private void saveSampleBitmap(String filePath, File file, String imageUri, View view, Bitmap loadedImage) {
        FileOutputStream out = null;
        boolean saved = false;
        try {
            out = new FileOutputStream(filePath);
            if (loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                saved = true;
                addLocalPhotoToCart(file);
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!saved) {
                file.delete();
            }
        }
    }

    private void addLocalPhotoToCart(File file) {
        // Builds a local Photo from the file's path, timestamps and byte length, and records its
        // dimensions as 100x100 to match the requested load size.
        String path = "file://" + file.getPath();
        Photo photo = new Photo();
        photo.id = file.getPath();
        photo.path = path;
        photo.from = Source.Local;
        photo.width = 100;
        photo.height = 100;
        photo.timestamp = file.lastModified();
        photo.lastmodified = file.lastModified();
        photo.size = ""+ file.length();
        // The returned cart item becomes both the local and the manager's selection. It is flagged
        // as upsell-only, and its item id is recorded as a MugPhoto on the mug item.
        selectedCartItem = MDCart.getInstance().addPhotoforPCU(path, null, path, photo, false);
        selectedCartItem.setJustForUpsell(true);

        MyDealsUpsellManager.getInstance().setSelectedCartItem(selectedCartItem);
        // The mug item is looked up again here. Its existence was checked in recoverSelectItem
        // before the sample image was loaded.
        MugItem mugItem = MugItemCache.getInstance().getMugItem(templateId);
        MugPhoto mugPhoto = new MugPhoto();
        mugPhoto.setItemID(MyDealsUpsellManager.getInstance().getSelectedCartItem().getItemID());
        mugItem.addPhoto(mugPhoto);
        mugItem.addCartItem(selectedCartItem);
    }

    /**
     * Commits the displayed quantity to the order. Empty, unedited captions get the default
     * caption slot's value, and the count and crop info go onto the selected cart item under the
     * SKU key. The mug item is then stored in the cart and marked as added. A quantity of 0 or
     * less skips all of this but still updates the continue button and registers the clean
     * listener.
     */
    public void procDoAddOrder() {
        MDCart.MDCartItem cItem = selectedCartItem;
        Sku selectedSku = skuInfo;
        int newqty = Integer.parseInt(quantityView.getText().toString());
        if (newqty > 0) {
            MugItem mugItem = MugItemCache.getInstance().getMugItem(templateId);
            if(mugItem == null)
                return;

            for (MugCaption caption : mugItem.getTexts()) {
                // Fills only captions that are non-null, unedited and empty, and only when the
                // template's matching slot is not itself marked as locally edited.
                if (caption != null && !caption.isLocalEdited() && TextUtils.isEmpty(caption.getContent())) {
                    LayoutTemplate template = PreferenceManager.getInstance().getMugTemplate(templateId);
                    if (template != null && !template.getCaptionSlot(caption.getSlotName()).localEdited) {
                        try {
                            caption.setContent(template.getDefaultCaptionSlot().imageUrl);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // crop info save in cartitem
            cItem.setPCUCountAndEditInfo(selectedSku.getKey(), newqty, mugItem.getDefaultPhoto() == null? null : mugItem.getDefaultPhoto().getEditInfo());
            // Keeps the mug item's own quantity in step with the count just written to the cart
            // item.
            mugItem.setQuantity(selectedSku.getKey(), newqty);

            MDCart.getInstance().setMugItem(mugItem);

            // update
            upsellAdded = true;
            updateAddToOrderButton();
        }
        updateNothanksContinueButton();

        // Registering here lets the manager later request removal through cleanSelectedUpsellItem.
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(this);
    }

    public void doRemoveOrder() {
        // A missing selection is recovered first, because the removal needs a cart item.
        if(selectedCartItem == null) {
            recoverSelectItem();
        }

        // If no cart item can be recovered, the call below throws before upsellAdded is reset. The
        // error is printed and the state is left unchanged.
        MDCart.MDCartItem cItem = selectedCartItem;
        try {
            if(skuInfo != null)
                cItem.deletePCUCountAndEditInfo(skuInfo.getKey());

            // update
            upsellAdded = false;

            updateAddToOrderButton();
            updateNothanksContinueButton();

            MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one editable pager page for the given side inside the base class's page container. It
     * places the overlay, sizes the photo area from the crop rectangle, and inserts an editable
     * MugView whose photo and caption taps open the picker or the text editor. It is skipped when
     * the fragment is not attached.
     */
    @Override
    public void initOverlayControls(final ViewGroup viewStub, final UpsellTemplate template, final int horizontalPadding, final int verticalPadding, final int index) {
        if (!isAdded()) return;

        String key = TAG + " - photoViewHeight";
        int cacheHeight = SecurePrefs.instance().getInt(key, 0);
        int viewHeight = 0;
        // The stored height is overwritten whenever it differs from the stub's current height, so
        // viewHeight always ends up equal to that height.
        if (cacheHeight == 0 || cacheHeight != viewStub.getHeight()) {
            cacheHeight = viewStub.getHeight();
            SecurePrefs.instance().putInt(key, cacheHeight);
        }
        viewHeight = cacheHeight;
        // The usable width excludes the navigation margin, which becomes a left margin on the
        // front page and a right margin on the back page.
        int screenWidth = viewStub.getWidth() - getResources().getDimensionPixelOffset(AppResources.DimenRes.upsell_navigation_margintop);
        int screenHeight = viewHeight;

        final FrameLayout templateContainer = (FrameLayout) viewStub.findViewById(AppResources.Id.template_container);
        final ProgressBar progressBar = (ProgressBar) viewStub.getChildAt(1);
        final ImageView templateOverlay = (ImageView) viewStub.findViewById(AppResources.Id.photo_overlay);
        final RelativeLayout photoViewLayout = (RelativeLayout) viewStub.findViewById(AppResources.Id.photo_view_layout);

        templateContainer.setVisibility(View.INVISIBLE);
        templateContainer.getLayoutParams().height = viewHeight;
        switch (index){
            case 0:
                ((ViewGroup.MarginLayoutParams) templateContainer.getLayoutParams()).leftMargin = getResources().getDimensionPixelOffset(AppResources.DimenRes.upsell_navigation_margintop);
                break;
            case 1:
                ((ViewGroup.MarginLayoutParams) templateContainer.getLayoutParams()).rightMargin = getResources().getDimensionPixelOffset(AppResources.DimenRes.upsell_navigation_margintop);
                break;
        }
        progressBar.setVisibility(View.VISIBLE);
        templateOverlay.setImageBitmap(null);
        templateOverlay.setScaleType(ScaleType.FIT_CENTER);

        // handle slow connection: check overlay loaded or not
        final String overlayUrl = getOverlayUrl();
        // Uses the "+++" separator, which keeps this page's unscaled bitmap apart from the
        // preview's scaled one for the same URL and side.
        final String overlayUrlWithIndex = overlayUrl + "+++" + index;
        templateOverlay.setTag(overlayUrl);
        Bitmap bmp = overlayCache.get(overlayUrlWithIndex);
        if(bmp == null) {
            ImageCacheManager.getInstance().loadImage(overlayUrl, new com.nostra13.universalimageloader.core.assist.ImageSize(template.widthValue, template.heightValue),
                new ImageCacheManager.ImageLoadListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    // Drops results that are null or belong to a URL that has since been replaced
                    // on this view.
                    if(loadedImage == null || !overlayUrl.equals(templateOverlay.getTag().toString())) return; // handle slow connection

                    templateContainer.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);

                    try {
                        // Only the back page is mirrored, and neither page is scaled, unlike the
                        // previews. If the mirror throws, it is tried once more after a GC
                        // request.
                        if (index == 1) {
                            Matrix matrix = new Matrix();
                            matrix.postScale(-1, 1);
                            loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.gc();
                        if (index == 1) {
                            Matrix matrix = new Matrix();
                            matrix.postScale(-1, 1);
                            loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), matrix, true);
                        }
                    }

                    templateOverlay.setImageBitmap(loadedImage);
                    if(overlayCache != null)
                        overlayCache.put(overlayUrlWithIndex, loadedImage);
                }
            });
        } else {
            templateContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            templateOverlay.setImageBitmap(bmp);
        }

        // Mirrors the crop rectangle for the back without the preview's padding. For example,
        // widthValue 500 and crop (100,50,300,250) give a back rectangle from 200 to 400.
        RectF cropRect = new RectF(template.cropRect);
        {
            if (index == 1) {
                cropRect.left = template.widthValue - template.cropRect.right;
                cropRect.right = cropRect.left + template.cropRect.width();
            }
        }

        float ratio = CommonUtils.getScaleForFitCenter(screenWidth, screenHeight, template.widthValue, template.heightValue);
        // The centring margins are cut to whole pixels before being added to the scaled crop
        // position.
        int marginXRatio = (int) ((screenWidth - template.widthValue * ratio) / 2);
        int marginYRatio = (int) ((screenHeight - template.heightValue * ratio) / 2);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (cropRect.width() * ratio), (int) (cropRect.height() * ratio));
        params.leftMargin = (int) (cropRect.left * ratio);
        params.leftMargin += marginXRatio;

        params.topMargin = (int) (cropRect.top * ratio);
        params.topMargin += marginYRatio;

        params.gravity = Gravity.TOP | Gravity.LEFT;


        photoViewLayout.setLayoutParams(params);

        LayoutTemplate mugTemplate = PreferenceManager.getInstance().getMugTemplate(templateId);
        if(mugTemplate != null) {
            // Records the photo area's size in SecurePrefs, but only when it is positive.
            if (params.width > 0) {
                SecurePrefs.instance().putInt("mug_base_width", params.width);
            }

            if(params.height > 0) {
                SecurePrefs.instance().putInt("mug_base_height", params.height);
            }

            final RelativeLayout finalLayout = photoViewLayout;
            // The editable page MugView turns on touch when its image starts loading. When loading
            // completes, it wires photo taps, for both plain views and ImageTouchView, to the
            // single-choice photo picker, and caption taps to the text editor. It then enlarges
            // the touch area of the image inside the photo layout.
            final MugView topMugView = MugViewFactory.getInstance().getView(getActivity(), mugTemplate,
                    params.width,
                    params.height,
                    new MugView.LayoutOptions(true, true, true, true),
                    new MugView.ImageLoadingListener() {
                        @Override
                        public void onImageLoadingStarted(MugView mugView) {
                            mugView.enableTouch(true);
                        }

                        @Override
                        public void onImageLoadingFailed(MugView mugView) {

                        }

                        @Override
                        public void onImageLoadingComplete(MugView mugView) {
                            mugView.addPhotoClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Keeps the current page and highlight when the screen returns
                                    // from the photo picker.
                                    allowPageHighlight = false;
                                    selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, viewStub, mugView, templateId, "", new MugView.PhotoLoadingListener() {
                            @Override
                            public void onPhotoLoadingStarted(MugView mugView) {

                            }

                            @Override
                            public void onPhotoLoadingFailed(MugView mugView) {

                            }

                            @Override
                            public void onPhotoLoadingComplete(MugView mugView) {
                                // Refreshes the previews after a new photo loads on a page,
                                // skipping any preview that has been released.
                                if(frontMugView != null)
                                    frontMugView.refresh();
                                if(backMugView != null)
                                    backMugView.refresh();
                            }
                        });
                                }
                            });
                            mugView.addPhotoClickListener(new ImageTouchView.OnImageClickListener() {
                                @Override
                                public void onClick(View view) {
                                    allowPageHighlight = false;
                                    selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, viewStub, mugView, templateId, "", new MugView.PhotoLoadingListener() {
                            @Override
                            public void onPhotoLoadingStarted(MugView mugView) {

                            }

                            @Override
                            public void onPhotoLoadingFailed(MugView mugView) {

                            }

                            @Override
                            public void onPhotoLoadingComplete(MugView mugView) {
                                if(frontMugView != null)
                                    frontMugView.refresh();
                                if(backMugView != null)
                                    backMugView.refresh();
                            }
                        });
                                }
                            });
                            mugView.addCaptionClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Both one-shot flags are cleared, so returning from the
                                    // editor skips the colour rebuild and the page reset. The
                                    // caption view's tag, if present, names the slot to edit.
                                    allowRadioRefresh = false;
                                    allowPageHighlight = false;
                                    ((MDUpsellTemplateActivity) getActivity()).jumpToTextEdit(templateId, viewPager.getCurrentItem(), (view.getTag() == null ? "" : view.getTag().toString()));
                                }
                            });
                            enlargeTouchArea(finalLayout, mugView.getImageTouchView());
                        }
                    });

            topMugView.setEditable(true);
            topMugView.enableTouch(true);
            topMugView.setEnabled(true);

            // page index, matched in refreshViewPagerItemView
            topMugView.setTag(index);
            // Any photo change on a page reloads the photos in both previews, so they follow the
            // edit.
            topMugView.setPhotoChangedListener(new MugView.PhotoChangeListener() {
                @Override
                public void imageChanged(View view) {
                    if(frontMugView != null)
                        frontMugView.refreshPhoto(false, null);
                    if(backMugView != null)
                        backMugView.refreshPhoto(false, null);
                }
            });

            // Replaces any earlier MugView in this page, so rebuilding after a colour change
            // leaves exactly one.
            photoViewLayout.removeAllViews();
            photoViewLayout.addView(topMugView);
        }
    }

    public void updateCurrentOverlay(boolean refresh) {
        // Finds each page's container by the tag "select_size_image_container" plus its index and
        // posts a rebuild, so the container has its measured size. The loop stops at the first
        // page whose container is not found, so later pages are not rebuilt in that call.
        for (int index = 0; index < pagerAdapter.getCount(); index++) {
            final ViewGroup selectSizeImageContainer = (ViewGroup) viewPager.findViewWithTag("select_size_image_container" + index);
            if (selectSizeImageContainer == null)
                return;

            final UpsellTemplate upsellTemplate = UpsellTemplate.createUpsellTemplate(null, SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1f, 1f, 105), MyDealsUpsellManager.getInstance().getProductInfo().getType());
            final int position = index;
            selectSizeImageContainer.post(new Runnable() {
                @Override
                public void run() {
                    initOverlayControls(selectSizeImageContainer, upsellTemplate, horizontalPadding, verticalPadding, position);
                }
            });
        }
    }

    @Override
    public void cleanSelectedUpsellItem() {
        // Only records the request. doRemoveOrder runs on the next resume or show.
        removeOrderPending = true;
    }

    @Override
    public void displayPhoto(MyDealsProductFactory.Sku selectedSku, Bitmap bitmap, ViewGroup longShotStub, ViewGroup.LayoutParams longShotParams, ImageTouchView imageView, boolean hasPhoto) {
    }

    @Override
    public void checkoutEnable(boolean enabled) {
    }

    /**
     * No-op in this class. procDoAddOrder, doRemoveOrder and onCreateView call it after the order
     * state changes, so a subclass can override it to react.
     */
    public void updateAddToOrderButton() {
    }

    /**
     * No-op in this class. It is called after every add and remove, and in onCreateView when an
     * existing cart mug is restored.
     */
    public void updateNothanksContinueButton() {
    }
}
