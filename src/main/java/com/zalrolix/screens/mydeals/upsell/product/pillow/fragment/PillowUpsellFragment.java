/*
 * Runs a two-page pillow upsell screen. A ViewPager shows the front page, where the user edits a
 * photo and caption in a PillowView, and the back page, which shows a chosen color or a fixed back
 * thumbnail depending on region. Radio buttons, color swatches built from the product's SKUs, a
 * quantity picker and a purchase button sit around the pager. Choices are kept in the PillowItem
 * cached under templateId and copied into the MDCart item when the order is added. setTemplateId
 * must run before onCreate, because loadCartItem there already reads the cache by that id;
 * onCreateView then wires the pager, radio group and swatches in that order. The flags
 * removeOrderPending and ignoreNextResume carry state from listeners and dialogs into the next
 * onResume or onHiddenChanged.
 */
package com.zalrolix.screens.mydeals.upsell.product.pillow.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.alnoro.wrenda.commonlibrary.c.RegionUtils;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.DesignMenuScreen;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.base.UpsellFragment.PhotoPagerAdapter;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Product;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowCaption;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItem;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItemCache;
import com.zalrolix.screens.mydeals.upsell.product.pillow.template.PillowLayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.pillow.view.PillowView;
import com.zalrolix.screens.mydeals.upsell.product.pillow.view.PillowViewFactory;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.ValuePickerDialog;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONException;

/**
 * Registers itself as the upsell manager's clean listener each time procDoAddOrder runs and
 * unregisters in doRemoveOrder. A clean request therefore only marks a removal, which is carried
 * out on the next resume or show.
 */
public class PillowUpsellFragment extends DesignMenuScreen implements MyDealsUpsellManager.CleanUpsellListener {
    /**
     * Besides naming the class, it prefixes the SecurePrefs key under which the page height is
     * remembered.
     */
    private static final String TAG = PillowUpsellFragment.class.getSimpleName();

    /**
     * Prepares one pager page. It loads the pillow overlay image and sizes the photo area from the
     * template's crop rect. Position 0 then places an editable PillowView, and position 1 shows
     * either a color or a back thumbnail.
     */
    @Override
    public void initOverlayControls(final ViewGroup parent, final UpsellTemplate upsellTemplate, final int count, final int skuKey, final int position) {
        // Zero stands for "nothing stored yet". When the stored height is zero or differs from the
        // parent's current height, it is replaced, so after this block photoViewHeight always
        // equals parent.getHeight(). For example, a stored 1100 with a parent of 1200 rewrites the
        // pref to 1200.
        int photoViewHeight = SecurePrefs.instance().getInt(TAG + " - photoViewHeight", 0); // 0 represents default value
        if (0 == photoViewHeight || photoViewHeight != parent.getHeight()) {
            photoViewHeight = parent.getHeight();
            SecurePrefs.instance().putInt(TAG + " - photoViewHeight", photoViewHeight);
        }

        final int photoViewWidth = parent.getWidth();
        final FrameLayout templateContainer = parent.findViewById(AppResources.Id.template_container);
        // The progress bar is taken by child index 1 rather than by id, so the page layout must
        // keep it at that position.
        final ProgressBar progressBar = (ProgressBar) parent.getChildAt(1);
        final ImageView imageOverlay = parent.findViewById(AppResources.Id.photo_overlay);
        final RelativeLayout photoViewLayout = parent.findViewById(AppResources.Id.photo_view_layout);

        // The template stays invisible, with the spinner shown, until the overlay bitmap arrives
        // in the listener below.
        templateContainer.setVisibility(View.INVISIBLE);
        ViewGroup.LayoutParams layoutParams = templateContainer.getLayoutParams();
        layoutParams.height = photoViewHeight;
        progressBar.setVisibility(View.VISIBLE);
        imageOverlay.setImageBitmap(null);
        imageOverlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final String overlayUriToPassInListener = getOverlayUri();
        // The URI is stored as the view's tag so the completion callback can tell whether this
        // view still expects this image.
        imageOverlay.setTag(overlayUriToPassInListener);
        ImageCacheManager.getInstance().loadImage(overlayUriToPassInListener,
                new ImageSize(upsellTemplate.widthValue, upsellTemplate.heightValue), new ImageCacheManager.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        // A load is applied only if it produced a bitmap and the view's tag still
                        // holds this URI. A late result for a view that has since been given
                        // another URI is ignored, and the spinner keeps running.
                        if (loadedImage != null && overlayUriToPassInListener.equals(imageOverlay.getTag().toString())) {
                            templateContainer.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            imageOverlay.setImageBitmap(loadedImage);
                        }
        }});
        // Besides returning the params, computeLayoutParams applies them to photoViewLayout and
        // saves the resulting size in SecurePrefs.
        final FrameLayout.LayoutParams photoLayoutParmas = computeLayoutParams(photoViewWidth, photoViewHeight, upsellTemplate, photoViewLayout);

        switch (position) {
            case 0:
                // Without a stored template for templateId, the front page gets no PillowView and
                // only shows the overlay.
                PillowLayoutTemplate pillowLayoutTemplate = PreferenceManager.getInstance().getPillowTemplate(templateId);
                if (null != pillowLayoutTemplate) {
                    PillowView pillowView = PillowViewFactory.getInstance().getView(getActivity(), pillowLayoutTemplate, photoLayoutParmas.width,
                            photoLayoutParmas.height, new PillowView.ViewFlags(true, true, true, true),
                            new PillowView.ImageLoadingCallback() {
                                @Override
                                public void onImageLoadingStarted(PillowView view) {
                                    // Touch is turned on as soon as loading starts, not only after
                                    // it completes.
                                    view.enableTouch(true);
                                }

                                @Override
                                public void onImageLoadingComplete(PillowView view) {
                                    // Clearing ignoreNextResume before opening the picker makes
                                    // the following onResume leave the radio buttons alone and
                                    // just re-arm the flag.
                                    view.addPhotoClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ignoreNextResume = false;
                                            selectPhoto(getActivity(),
                                                    SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE,
                                                    parent,
                                                    view,
                                                    templateId,
                                                    "",
                                                    new PillowView.PhotoLoadingCallback() {
                                                        @Override
                                                        public void onPhotoLoadingStarted(PillowView view) {
                                                        }

                                                        @Override
                                                        public void onPhotoLoadingComplete(PillowView view) {
                                                        }

                                                        @Override
                                                        public void onPhotoLoadingFailed(PillowView view) {
                                                        }
                                                    });
                                        }
                                    });
                                    // A second registration through the ImageTouchView click
                                    // listener type, doing the same picker launch as the plain
                                    // View listener above.
                                    view.addPhotoClickListener(new ImageTouchView.OnImageClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ignoreNextResume = false;
                                            selectPhoto(getActivity(),
                                                    SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE,
                                                    parent,
                                                    view,
                                                    templateId,
                                                    "",
                                                    new PillowView.PhotoLoadingCallback() {
                                                        @Override
                                                        public void onPhotoLoadingStarted(PillowView view) {
                                                        }

                                                        @Override
                                                        public void onPhotoLoadingComplete(PillowView view) {
                                                        }

                                                        @Override
                                                        public void onPhotoLoadingFailed(PillowView view) {
                                                        }
                                                    });
                                        }
                                    });
                                    view.addCaptionClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            ignoreNextResume = false;
                                            // A caption tap with no photo yet opens the photo
                                            // picker first. Once a photo is present, it jumps to
                                            // text editing for the page currently shown in the
                                            // pager.
                                            if (!view.isPhotoAdded()){
                                                selectPhoto(getActivity(),
                                                        SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE,
                                                        parent,
                                                        view,
                                                        templateId,
                                                        "",
                                                        new PillowView.PhotoLoadingCallback() {
                                                            @Override
                                                            public void onPhotoLoadingStarted(PillowView view) {
                                                            }

                                                            @Override
                                                            public void onPhotoLoadingComplete(PillowView view) {
                                                            }

                                                            @Override
                                                            public void onPhotoLoadingFailed(PillowView view) {
                                                            }
                                                        });
                                            }else{
                                                ((MDUpsellTemplateActivity)getActivity()).jumpToTextEdit(templateId, viewPager.getCurrentItem());
                                            }
                                        }
                                    });
                                    // Widens the tappable area of the photo's touch view within
                                    // the template container once the image has loaded.
                                    enlargeTouchArea(templateContainer, view.getImageTouchView());
                                }

                                @Override
                                public void onImageLoadingFailed(PillowView view) {
                                }
                            });
                    pillowView.setEditable(true);
                    pillowView.enableTouch(true);
                    pillowView.setEnabled(true);
                    // The tag holds the page position. refreshViewPagerItemView parses it back to
                    // find the PillowView for a selected page.
                    pillowView.setTag(position);
                    // Clearing first keeps exactly one child in the layout, which onResume and
                    // onHiddenChanged rely on when they inspect child 0.
                    photoViewLayout.removeAllViews();
                    photoViewLayout.addView(pillowView);
                }
                break;
            case 1:
                // Only the US region lets the user pick a back color. Elsewhere the back is a
                // fixed thumbnail.
                if (RegionUtils.isUS()) {
                    PillowItem pillowItem = PillowItemCache.getInstance().getPillowItem(templateId);
                    // An empty color means none was chosen yet, so a centered prompt replaces the
                    // page content.
                    if (pillowItem.getColor().isEmpty()) {
                        TextView selectColorText = new TextView(getActivity());
                        selectColorText.setText(AppResources.DialogTextId.TXT_SELECT_COLOR);
                        selectColorText.setGravity(Gravity.CENTER);
                        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        textViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                        photoViewLayout.removeAllViews();
                        photoViewLayout.addView(selectColorText, textViewParams);
                    } else {
                        photoViewLayout.removeAllViews();
                        // The saved color string must be in a form Color.parseColor accepts, such
                        // as "#RRGGBB", or it throws IllegalArgumentException.
                        photoViewLayout.setBackground(new ColorDrawable(Color.parseColor(pillowItem.getColor())));
                    }
                } else {
                    // Outside the US the background is cleared, and the overlay image itself is
                    // swapped for the back thumbnail resource.
                    photoViewLayout.removeAllViews();
                    photoViewLayout.setBackground(null);
                    imageOverlay.setImageResource(AppResources.DiecutResources.pcu_pillow_back_thumbnail);
                }
                break;
        }
    }

    @Override
    public void cleanSelectedUpsellItem() {
        // Only flags the removal. doRemoveOrder runs on the next onResume or when the fragment is
        // shown again, and the flag is then reset.
        removeOrderPending = true;
    }

    @Override
    public void checkoutEnable(boolean enabled) {

    }

    /**
     * Maps the template's crop rect, in template units, onto the photo view using a single scale
     * plus centering margins. Full-bleed templates grow the rect by 0.08571429 of its size, split
     * evenly on both sides. Example: view 1080x1200, template 1000x1000, scale 1.08, crop 700 wide
     * at left 150. Then offsetX is 60, the width is (700+60)*1.08 = 820, the centering margin is
     * 0, and leftMargin is (150-30)*1.08 = 129.
     */
    private FrameLayout.LayoutParams computeLayoutParams(int photoViewWidth, int photoViewHeight, UpsellTemplate upsellTemplate, RelativeLayout photoViewLayout) {
        PillowLayoutTemplate pillowLayoutTemplate = PreferenceManager.getInstance().getPillowTemplate(templateId);
        float offsetX = 0.0f;
        float offsetY = 0.0f;
        if (pillowLayoutTemplate.isFullBleedTemplate()) {
            offsetX = 0.08571429f * upsellTemplate.cropRect.width();
        }
        if (pillowLayoutTemplate.isFullBleedTemplate()) {
            offsetY = 0.08571429f * upsellTemplate.cropRect.height();
        }
        final RectF templateRect = new RectF(upsellTemplate.cropRect);
        final float photoViewReverseScale = CommonUtils.getScaleForFitCenter(photoViewWidth, photoViewHeight,
                upsellTemplate.widthValue, upsellTemplate.heightValue);
        // Half the unused width after scaling the whole template. For example, (1080 -
        // 1000*1.08)/2 gives 0, and the same formula for height gives (1200 - 1080)/2 = 60.
        final int photoViewInChopMarginLeft = (int) ((photoViewWidth - upsellTemplate.widthValue * photoViewReverseScale) / 2);
        final int photoViewInChopMarginTop = (int) ((photoViewHeight - upsellTemplate.heightValue * photoViewReverseScale) / 2);
        final FrameLayout.LayoutParams photoLayoutParmas = new FrameLayout.LayoutParams((int) ((templateRect.width() + offsetX) * photoViewReverseScale),
                (int) ((templateRect.height() + offsetY) * photoViewReverseScale));
        // Half of each offset is subtracted from the origin so the enlarged rect stays centered on
        // the original crop.
        photoLayoutParmas.leftMargin = (int) ((templateRect.left - offsetX / 2) * photoViewReverseScale)
                + photoViewInChopMarginLeft;
        photoLayoutParmas.topMargin = (int) ((templateRect.top - offsetY / 2) * photoViewReverseScale) + photoViewInChopMarginTop;
        // Adding the two gravity constants gives the same result as OR-ing them, because they
        // share no bits.
        photoLayoutParmas.gravity = Gravity.TOP + Gravity.LEFT;
        photoViewLayout.setLayoutParams(photoLayoutParmas);

        // The final pixel size is saved under fixed keys, so each call overwrites what the
        // previous call stored.
        SecurePrefs.instance().putInt("pillow_base_width", photoLayoutParmas.width);
        SecurePrefs.instance().putInt("pillow_base_height", photoLayoutParmas.height);
        return photoLayoutParmas;
    }

    /**
     * Returns false and shows a warning while caption 0 still holds its default text; otherwise it
     * adds the order and returns true. The purchase button advances only on true, and the
     * warning's Proceed button adds the order and advances by itself.
     */
    @Override
    public boolean doAddOrder() {
        // get text caption of PillowItem
        final PillowItem pillowItem = PillowItemCache.getInstance().getPillowItem(templateId);
        if (pillowItem.isDefualtCaption(0)) {
            showEditWarning();
            return false;
        } else {
            procDoAddOrder();
        }
        return true;
    }

    private String getOverlayUri() {
        int overlayRes = AppResources.DiecutResources.pcu_overlay_pillow;
        return "drawable://" + overlayRes;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the cache by templateId, so setTemplateId must already have been called.
        loadCartItem();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the cached PillowItem to file whenever the fragment pauses, so edits made on this
        // screen survive leaving it.
        PillowItemCache.getInstance().savePillowItemToFile(templateId);
    }

    @Override
    protected void release() {
        super.release();

        // Drops the adapter reference, then asks the VM for a collection.
        pagerAdapter = null;

        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending removal is applied after controls are re-enabled, and templates are refreshed
        // on every page the pager currently holds.
        updateControlsEnabled();
        if (removeOrderPending) {
            doRemoveOrder();
            removeOrderPending = false;
        }
        // Iterates only the page views the ViewPager has attached, not every adapter position.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            ViewGroup screenView = (ViewGroup) viewPager.getChildAt(i);
            RelativeLayout photoViewLayout = (RelativeLayout) screenView.findViewById(AppResources.Id.photo_view_layout);
            if (photoViewLayout.getChildCount() > 0) {
                View view = photoViewLayout.getChildAt(0);
                if (view != null && view instanceof PillowView) {
                    PillowView pillowView = ((PillowView)view);
                    pillowView.refreshTemplate(templateId);
                }
            }
        }

        // On a normal resume the radio button is synced to the current page. After a picker or
        // text-edit trip, the flag was cleared, so the sync is skipped once and the flag is
        // re-armed.
        if (ignoreNextResume) {
            int index = viewPager.getCurrentItem();
            switch (index) {
                case 0:
                    frontRadioButton.setChecked(true);
                    break;
                case 1:
                    backRadioButton.setChecked(true);
                    break;
            }
        } else {
            ignoreNextResume = true;
        }
    }

    /**
     * When shown, it re-lays out each PillowView for the current screen size, refreshes the back
     * color page, reloads the cart item, applies any pending removal and restores the quantity
     * label. When hidden, it resets to the front button or re-arms the flag, then saves the
     * PillowItem. Any exception is only printed, so a failure part-way skips the remaining steps.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        try {
            if (!hidden) {
                for (int index = 0; index < viewPager.getChildCount(); index++) {
                    ViewGroup screenView = (ViewGroup) viewPager.getChildAt(index);
                    RelativeLayout photoViewLayout = (RelativeLayout) screenView.findViewById(AppResources.Id.photo_view_layout);

                    if (photoViewLayout.getChildCount() > 0) {
                        View view = photoViewLayout.getChildAt(0);
                        if (view != null && view instanceof PillowView) {
                            PillowView pillowView = ((PillowView) view);
                            // A template is built here from a fixed size description, because this
                            // path has no template from initOverlayControls. Its crop rect and
                            // size feed computeLayoutParams just as the original one did.
                            UpsellTemplate upsellTemplate = UpsellTemplate.createUpsellTemplate(null,
                                    SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1.0f, 1.0f, 105),
                                    MyDealsUpsellManager.getInstance().getProductInfo().getType());
                            FrameLayout.LayoutParams photoLayoutParmas = computeLayoutParams(screenView.getWidth(), screenView.getHeight(),
                                    upsellTemplate, photoViewLayout);
                            pillowView.refreshAfterScreenRotate(photoLayoutParmas.width, photoLayoutParmas.height, templateId);
                        }

                        // A TextView child means the select-color prompt is showing, so the back
                        // page is rebuilt from the current cached color.
                        if (view != null && view instanceof TextView) {
                            /**
                             * Refresh color layout
                             */
                            refreshColorLayout(photoViewLayout);
                        }
                    } else if (RegionUtils.isUS()) {
                        /**
                         * Refresh color layout
                         */
                        refreshColorLayout(photoViewLayout);
                    }
                }


                // reload cart item
                loadCartItem();

                // update controls' enable
                updateControlsEnabled();

                if (removeOrderPending) {
                    doRemoveOrder();
                    removeOrderPending = false;
                }

                // Falls back to the first SKU when no color has been selected.
                if (skus != null && skus.size() > 0 && selectedSku == null) {
                    selectedSku = skus.get(0);
                }

                //refresh quantity
                PillowItem pillowItem = PillowItemCache.getInstance().getPillowItem(templateId);
                int quantity = pillowItem.getQuantity(selectedSku.getKey());
                // A stored quantity of 0 is shown as 1. For example, getQuantity returning 0 gives
                // a label of "1", and 3 gives "3".
                quantityLabel.setText(String.valueOf(quantity != 0 ? quantity: 1));

            } else {
                // Hiding mirrors onResume: either the front button is rechecked, or the flag
                // cleared by a picker trip is re-armed.
                if (ignoreNextResume) {
                    frontRadioButton.setChecked(true);
                } else {
                    ignoreNextResume = true;
                }

                PillowItemCache.getInstance().savePillowItemToFile(templateId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the back page and the swatch highlights from the cached color. With no color it
     * shows the prompt and clears every highlight. Otherwise it paints the layout and highlights
     * the swatch whose SKU color matches, making that SKU the selection. colorViews must have one
     * entry per SKU, as buildColorSwatches creates.
     */
    private void refreshColorLayout(RelativeLayout photoViewLayout) {
        PillowItem pillowItem = PillowItemCache.getInstance().getPillowItem(templateId);
        if (pillowItem.getColor().isEmpty()) {
            TextView selectColorText = new TextView(getActivity());
            selectColorText.setText(AppResources.DialogTextId.TXT_SELECT_COLOR);
            selectColorText.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            textViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            photoViewLayout.removeAllViews();
            photoViewLayout.addView(selectColorText, textViewParams);
            photoViewLayout.setBackground(null);
            // Walks colorViews by the same index as skus, so both arrays must be the same length.
            for (int colorIndex = 0; colorIndex < skus.size(); colorIndex++) {
                selectedSku = null;
                ((View) colorViews[colorIndex].getParent()).setBackground(null);
            }
        } else {
            photoViewLayout.removeAllViews();
            photoViewLayout.setBackground(new ColorDrawable(Color.parseColor(pillowItem.getColor())));
            for (int colorIndex = 0; colorIndex < skus.size(); colorIndex++) {
                // SKU colors are matched by exact string equality, so "#FFFFFF" and "#ffffff"
                // count as different.
                if (skus.get(colorIndex).getColor().equals(pillowItem.getColor())) {
                    selectedSku = skus.get(colorIndex);
                    ((View) colorViews[colorIndex].getParent())
                            .setBackgroundResource(AppResources.DiecutResources.btn_radio_checked_holo_light_noradius);
                } else {
                    ((View) colorViews[colorIndex].getParent()).setBackground(null);
                }
            }
        }
    }

    /**
     * Key into PillowItemCache, PreferenceManager's stored pillow templates, and the pager
     * adapter.
     */
    private String templateId;

    private RadioGroup radioGroup;
    private RadioButton frontRadioButton;
    /**
     * The SKU whose key indexes the quantity and whose color is written to the PillowItem when the
     * order is added.
     */
    private Sku selectedSku;
    private RadioButton backRadioButton;

    private TextView quantityLabel;
    private TextView quantityView;
    private LinearLayout chooseQuantityLayout;
    private LinearLayout chooseBackLayout;
    private LinearLayout selectPatternLayout;
    private LinearLayout selectColorLayout;
    /**
     * Swatch images in the same order as skus. Each one sits inside a frame whose background shows
     * the selection.
     */
    private ImageView[] colorViews = null;

    private Button purchaseButton;

    private List<Sku> skus;

    /**
     * Once an order has been added, updateControlsEnabled stops changing enabled states until
     * doRemoveOrder resets this.
     */
    private boolean orderAdded = false;

    /**
     * Set by cleanSelectedUpsellItem and consumed by onResume or onHiddenChanged.
     */
    private boolean removeOrderPending = false;
    /**
     * Cleared before launching the photo picker or text edit, so the resume that follows skips the
     * radio-button sync once.
     */
    private boolean ignoreNextResume = true;

    /**
     * Runs three steps for each page. With the default hooks, the translation undoes the pager's
     * slide, so pages stay in place and cross-fade by their distance from center. Pages at or
     * beyond one page away are hidden.
     */
    public static class BasePageTransformer implements ViewPager.PageTransformer {


        @Override
        public void transformPage(View page, float position) {
            onPreTransform(page, position);
            onTransform(page, position);
            onPostTransform(page, position);
        }

        protected void onPreTransform(View page, float position) {
            final float width = page.getWidth();

            page.setRotationX(0);
            page.setRotationY(0);
            page.setRotation(0);
            page.setScaleX(1);
            page.setScaleY(1);
            page.setPivotX(0);
            page.setPivotY(0);
            page.setTranslationY(0);
            // With paging disabled, shifting by -width*position cancels the pager's own offset.
            // For example, position 0.25 on a 1000px page moves it back by 250px.
            page.setTranslationX(isPagingEnabled() ? 0f : -width * position);

            if (hideOffscreenPages()) {
                // Fully off-screen pages (|position| >= 1) start fully transparent, and the rest
                // start opaque.
                page.setAlpha(position <= -1f || position >= 1f ? 0f : 1f);
                page.setEnabled(false);
            } else {
                page.setEnabled(true);
                page.setAlpha(1f);
            }
        }

        protected void onTransform(View page, float position) {
            // Alpha falls off linearly. For example, position 0.25 gives alpha 0.75, position -0.5
            // gives 0.5, and position 1 or more gives 0.
            page.setTranslationX(page.getWidth() * -position);
            if (position <= -1f || position >= 1f) {
                page.setAlpha(0f);
            } else if (position == 0f) {
                page.setAlpha(1f);
            } else {
                // position is between -1.0F & 0.0F OR 0.0F & 1.0F
                page.setAlpha(1f - Math.abs(position));
            }
        }

        /**
         * Hides the page when it is outside the visible range.
         */
        protected void onPostTransform(View page, float position) {
            // The 0.99 bound hides a page just before it reaches a full page away, not only at
            // exactly one.
            if (position > -0.99F && position < 0.99F)
                page.setVisibility(View.VISIBLE);
            else
                page.setVisibility(View.INVISIBLE);
        }

        /**
         * If the pages should be hidden when it is outside the viewable area.
         * By default pages are hidden.
         */
        protected boolean hideOffscreenPages() {
            return true;
        }

        /**
         * Indicates if the default animations of the view pager should be used.
         * By default animations are disabled.
         */
        protected boolean isPagingEnabled() {
            return false;
        }
    }

    /**
     * Replaces the ViewPager's private mScroller field by reflection, so page changes animate over
     * the given duration with an accelerating curve. If the field is missing or inaccessible, the
     * error is printed and the pager keeps its own scroller.
     */
    private void setScrollDuration(ViewPager viewPager, int scrollDuratin) {
        try {
            Field mField = ViewPager.class.getDeclaredField("mScroller");
            mField.setAccessible(true);

            DurationScroller scroller = new DurationScroller(viewPager.getContext(), new AccelerateInterpolator());
            mField.set(viewPager, scroller);
            // The duration may be set after installing the scroller, because it is read only when
            // a scroll starts.
            scroller.setDuration(scrollDuratin);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forces every scroll to use the stored duration. That duration is 0 until setDuration is
     * called.
     */
    public static class DurationScroller extends Scroller {
        private int duration;

        public DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The caller's duration is ignored in favor of the stored one, so the pager's own
            // timing never applies.
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }

    @Override
    public Bitmap getPreviewBitmap(View v) {
        // The preview is always drawn from the adapter's front page, whatever view is passed in.
        return super.getPreviewBitmap(((PhotoPagerAdapter) pagerAdapter).getFrontView());
    }

    protected void initPageView() {
        pagerAdapter = new PhotoPagerAdapter(this, templateId);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setBackgroundColor(0x00FF0000);
        viewPager.setBackgroundResource(AppResources.DiecutResources.empty);
        // Passing true draws pages in reverse order while the transformer fades them in place.
        viewPager.setPageTransformer(true, new BasePageTransformer());

        // Selects page 0 after a 10 ms delay. The null check covers the view pager being gone by
        // the time the post runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (viewPager != null) {
                    viewPager.setCurrentItem(0);
                }

            }
        }, 10);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Syncs the radio buttons to a swipe. Checking a button also triggers
                // setupRadioGroup's listener, which asks the pager for the same page.
                switch (position) {
                    case 0:
                        frontRadioButton.setChecked(true);
                        break;
                    case 1:
                        backRadioButton.setChecked(true);
                        break;
                }

                refreshViewPagerItemView(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        setScrollDuration(viewPager, 500);
    }

    /**
     * Refreshes the photo of the PillowView whose tag equals the page index and stops at the first
     * match. In the code here only position 0 places a PillowView, so index 1 finds nothing to
     * refresh.
     */
    public void refreshViewPagerItemView(int index) {
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            ViewGroup screenView = (ViewGroup) viewPager.getChildAt(i);
            RelativeLayout photoViewLayout = screenView.findViewById(AppResources.Id.photo_view_layout);
            if (photoViewLayout.getChildCount() > 0) {
                View view = photoViewLayout.getChildAt(0);
                if (view != null && view instanceof PillowView) {
                    PillowView pillowView = (PillowView) view;
                    // The tag was stored as an Integer, and its string form is parsed back for the
                    // comparison.
                    if (pillowView.getTag() != null && Integer.parseInt(pillowView.getTag().toString()) == index) {
                        pillowView.refreshPhoto(false, null);
                        break;
                    }
                }
            }
        }
    }

    private void setupRadioGroup() {
        // US users move between pages by swiping or through code-driven checks, since the group
        // itself is hidden.
        if (RegionUtils.isUS()) {
            radioGroup.setVisibility(View.GONE);
        }

        // Checked before the listener is attached, so this initial selection does not trigger a
        // page change.
        frontRadioButton.setChecked(true);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == AppResources.Id.front_radio_button) {
                    chooseQuantityLayout.setVisibility(View.VISIBLE);
                    chooseBackLayout.setVisibility(View.INVISIBLE);

                    viewPager.setCurrentItem(0);
                } else if (checkedId == AppResources.Id.back_radio_button) {
                    // Only the US swaps the quantity row for the back-color chooser. Elsewhere the
                    // layouts are left unchanged on the back page.
                    if (RegionUtils.isUS()) {
                        chooseQuantityLayout.setVisibility(View.INVISIBLE);
                        chooseBackLayout.setVisibility(View.VISIBLE);
                    }

                    viewPager.setCurrentItem(1);
                }
            }
        });
    }

    /**
     * Creates one swatch per SKU, each inside a padded frame whose background marks the selection.
     * It pre-selects the swatch matching the cached color. The first eight go to
     * selectPatternLayout and the rest to selectColorLayout; for example, with 10 SKUs, indices 8
     * and 9 land in the second row.
     */
    private void buildColorSwatches() {
        if (skus != null)
            colorViews = new ImageView[skus.size()];

        // Both rows are cleared first, so a rebuild does not duplicate swatches.
        selectPatternLayout.removeAllViews();
        selectColorLayout.removeAllViews();

        PillowItem pillowItem = PillowItemCache.getInstance().getPillowItem(templateId);
        for (int colorIndex = 0; colorIndex < skus.size(); colorIndex++) {
            colorViews[colorIndex] = new ImageView(getContext());

            // Color.parseColor gives -1 for opaque white, and that swatch uses the white radio
            // drawable instead of a plain color fill.
            Drawable dr = -1 == Color.parseColor(skus.get(colorIndex).getColor()) ?
                    ContextCompat.getDrawable(getActivity(), AppResources.DiecutResources.btn_radio_white)
                    : new ColorDrawable(Color.parseColor(skus.get(colorIndex).getColor()));
            colorViews[colorIndex].setImageDrawable(dr);
            // The SKU travels on the view's tag so the shared click logic knows which swatch was
            // tapped.
            colorViews[colorIndex].setTag(skus.get(colorIndex));
            colorViews[colorIndex].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // set new color to pillowItem
                        PillowItem pillowItem = PillowItemCache.getInstance().getPillowItem(templateId);
                        //remove old pattern background
                        Sku selectedSku = (Sku) v.getTag();
                        // Tapping the color already saved does nothing. Otherwise the new frame is
                        // highlighted, the old matching frame cleared, and the current page
                        // painted. Then the PillowItem and the field selectedSku are updated.
                        if (!selectedSku.getColor().equals(pillowItem.getColor())) {
                            ((View) v.getParent()).setBackgroundResource(AppResources.DiecutResources.btn_radio_checked_holo_light_noradius);
                            for (int colorIndex = 0; colorIndex < skus.size(); colorIndex++) {
                                if (skus.get(colorIndex).getColor().equals(pillowItem.getColor())) {
                                    ((View) colorViews[colorIndex].getParent()).setBackground(null);
                                    break;
                                }
                            }

                            // Paints whichever page the adapter reports as current, which is the
                            // back page when swatches are used there.
                            View photoView = ((PhotoPagerAdapter) pagerAdapter).getCurrentView();
                            RelativeLayout layout = photoView.findViewById(AppResources.Id.photo_view_layout);
                            layout.removeAllViews();
                            layout.setBackgroundColor(Color.parseColor(selectedSku.getColor()));
                            pillowItem.setColor(selectedSku.getColor());
                            // The local selectedSku shadows the field, so the field is set through
                            // the outer instance.
                            PillowUpsellFragment.this.selectedSku = selectedSku;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            RelativeLayout colorLayout = new RelativeLayout(getActivity());

            colorLayout.setPadding(getResources().getDimensionPixelOffset(AppResources.DimenRes.pillow_color_padding), getResources().getDimensionPixelOffset(AppResources.DimenRes.pillow_color_padding), getResources().getDimensionPixelOffset(AppResources.DimenRes.pillow_color_padding), getResources().getDimensionPixelOffset(AppResources.DimenRes.pillow_color_padding));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelOffset(AppResources.DimenRes.pillow_color), getResources().getDimensionPixelOffset(AppResources.DimenRes.pillow_color));
            layoutParams.setMargins(getResources().getDimensionPixelOffset(AppResources.DimenRes.pillow_color_margin), getResources().getDimensionPixelOffset(AppResources.DimenRes.pillow_color_margin), getResources().getDimensionPixelOffset(AppResources.DimenRes.pillow_color_margin), getResources().getDimensionPixelOffset(AppResources.DimenRes.pillow_color_margin));

            // Pre-selects the SKU matching a non-empty cached color, so the field reflects a color
            // chosen in an earlier session.
            if (pillowItem != null && skus != null && skus.get(colorIndex) != null && pillowItem != null && pillowItem.getColor() != null && !pillowItem.getColor().isEmpty() &&
                    TextUtils.equals(pillowItem.getColor(), skus.get(colorIndex).getColor())) {
                selectedSku = skus.get(colorIndex);
                colorLayout.setBackgroundResource(AppResources.DiecutResources.btn_radio_checked_holo_light_noradius);
            }

            RelativeLayout.LayoutParams colorLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            colorLayout.addView(colorViews[colorIndex], colorLayoutParams);

            // Index 0 to 7 fill the first row, and any later SKU goes to the second.
            if (colorIndex < 8) {
                selectPatternLayout.addView(colorLayout, layoutParams);
            } else {
                selectColorLayout.addView(colorLayout, layoutParams);
            }
        }
    }

    /**
     * Before an order is added, the quantity controls and purchase button are enabled exactly when
     * a cart item is selected.
     */
    private void updateControlsEnabled() {
        if (!orderAdded) {
            quantityLabel.setEnabled(null != selectedCartItem);
            quantityView.setEnabled(null != selectedCartItem);
            chooseQuantityLayout.setEnabled(null != selectedCartItem);
            purchaseButton.setEnabled(null != selectedCartItem);
        }
    }

    /**
     * Finds the cart item for this template's PillowItem and makes it the selection in both the
     * manager and this fragment. If the item or its cart item is missing, the selection is
     * cleared. An existing item is also added to the cart, and the selection, possibly null, is
     * added as a temporary item. The early return on a missing PillowItem skips that temporary
     * add.
     */
    private void loadCartItem() {
        PillowItem pillowItem = PillowItemCache.getInstance().getPillowItem(templateId);
        if (null == pillowItem) {
            MyDealsUpsellManager.getInstance().cleanSelectedItem();
            selectedCartItem = null;
            return;
        }

        MDCart.MDCartItem cartItem = pillowItem.getCartItem(0);
        if (null == cartItem) {
            MyDealsUpsellManager.getInstance().cleanSelectedItem();
            selectedCartItem = null;
        } else {
            MyDealsUpsellManager.getInstance().setSelectedCartItem(cartItem);
            // Prefers the manager's stored selection and falls back to the item just passed when
            // the manager returns null.
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
            if (selectedCartItem == null) {
                selectedCartItem = cartItem;
            }

            MDCart.getInstance().addItem(cartItem);
        }

        MDCart.getInstance().addTempItem(selectedCartItem);
    }

    public void setTemplateId(String templateId) {
        // Must be called before onCreate, because loadCartItem and every cache lookup use this id.
        this.templateId = templateId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without valid product info no view is created, and none of the fields below get
        // assigned.
        if (hasValidProductInfo() == false) {
            return null;
        }

        rootView = inflater.inflate(AppResources.Layout.fragment_upsell_pillow, container, false);
        rootView.setBackgroundColor(Color.WHITE);

        Product product = MyDealsUpsellManager.getInstance().getProductInfo();

        skus = MyDealsUpsellManager.getInstance().getProductInfo().getSkus();
        MyDealsUpsellManager.getInstance().getDefKey();

        if (skus != null && skus.size() > 0) {
            // Defaults to the first SKU; buildColorSwatches may replace it with the SKU matching
            // the cached color.
            selectedSku = skus.get(0);
        }

        radioGroup = (RadioGroup) rootView.findViewById(AppResources.Id.radio_button_layout);
        frontRadioButton = (RadioButton) rootView.findViewById(AppResources.Id.front_radio_button);
        backRadioButton = (RadioButton) rootView.findViewById(AppResources.Id.back_radio_button);

        chooseQuantityLayout = (LinearLayout) rootView.findViewById(AppResources.Id.choose_quantity_layout);
        chooseBackLayout = (LinearLayout) rootView.findViewById(AppResources.Id.choose_back_layout);
        selectPatternLayout = (LinearLayout) rootView.findViewById(AppResources.Id.select_pattern_layout);
        selectColorLayout = (LinearLayout) rootView.findViewById(AppResources.Id.select_color_layout);
        viewPager = (ViewPager) rootView.findViewById(AppResources.Id.pager);
        quantityLabel = (TextView) rootView.findViewById(AppResources.Id.choose_quantity);
        quantityView = (TextView) rootView.findViewById(AppResources.Id.choose_quantity_text);

        purchaseButton = (Button) rootView.findViewById(AppResources.Id.button_purchase);

        // Pager first, then radio group, then swatches: the radio listener and swatch clicks use
        // the pager and adapter set up here.
        initPageView();
        setupRadioGroup();
        buildColorSwatches();
        // When coming from the deals list with a pillow already in the cart, that cart entry
        // becomes the selection, and its first upsell key gives the quantity.
        if (fromMyDeals && MDCart.getInstance().getUpsellItems(ProductType.PILLOW) != null && MDCart.getInstance().getUpsellItems(ProductType.PILLOW).size() > 0) {
            // synch with cart data
            MyDealsUpsellManager.getInstance().setSelectedCartItem(MDCart.getInstance().getUpsellItems(ProductType.PILLOW).get(0));
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
            String key = selectedCartItem.getFrameUpsellList(ProductType.PILLOW).get(0);
            quantityLabel.setText("" + selectedCartItem.getFrameUpsellQuantity(key));
        }

        PillowItem pillowItem = PillowItemCache.getInstance().getPillowItem(templateId);
        int quantity = pillowItem.getQuantity(product.getDefKey());
        // The label ends up showing the cached quantity for the product's default key, with 0
        // shown as 1.
        quantityLabel.setText(String.valueOf(quantity != 0 ? quantity : 1));

        // Opens a number picker seeded with the label's value. The result is written to the label
        // and, when a SKU is selected, to the PillowItem for that SKU's key. The label must hold
        // plain digits for parseInt.
        chooseQuantityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValuePickerDialog pickerDialog = new ValuePickerDialog();
                pickerDialog.setResultListener(new ValuePickerDialog.ResultListener() {
                    @Override
                    public void onResult(int resultNum, String resultType) {
                        quantityLabel.setText("" + resultNum);
                        if (selectedSku != null) {
                            PillowItemCache.getInstance().getPillowItem(templateId).setQuantity(selectedSku.getKey(), resultNum);
                        }
                    }
                });
                Bundle bundle = new Bundle();
                int quantity1 = Integer.parseInt(quantityLabel.getText().toString());
                bundle.putInt("count", quantity1);
                bundle.putString("type", "count");

                pickerDialog.setArguments(bundle);
                pickerDialog.setDialogTitle(getString(AppResources.DialogTextId.TXT_UPSELL_QUANTITY));
                pickerDialog.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PillowItem pillowItem = PillowItemCache.getInstance().getPillowItem(templateId);

                // Outside the US no color choice is offered, so the first SKU's color and SKU are
                // applied before checking.
                if (!RegionUtils.isUS()) {
                    pillowItem.setColor(skus.get(0).getColor());
                    selectedSku = skus.get(0);
                }

                // Ordering needs a color except in the US. Without one, the user is sent to the
                // back page and told to pick a color.
                if (RegionUtils.isUS() || !pillowItem.getColor().isEmpty()) {
                    if (doAddOrder()) {
                        ((MDUpsellTemplateActivity) getActivity()).GotoNext();
                    }
                } else {
                    backRadioButton.setChecked(true);

                    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                    final AlertDialog dialog = dialogBuilder.setTitle(AppResources.DialogTextId.PILLOW_DIALOG_TITLE)
                            .setMessage(AppResources.DialogTextId.PILLOW_DIALOG_TEXT)
                            .setPositiveButton(AppResources.DialogTextId.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialogBuilder.create().dismiss();
                                }
                            })
                            .create();
                    // The button color is set in onShow because AlertDialog creates its buttons
                    // only when the dialog is shown; getButton returns null before that.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface arg0) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                                    getResources().getColor(AppResources.ColorRes.md_clr_text_discount));
                        }
                    });

                    dialog.show();
                }
            }
        });

        return rootView;
    }

    @Override
    public void displayPhoto(final Sku sku,
                             final Bitmap bitmap,
                             ViewGroup photoOperationView,
                             ViewGroup.LayoutParams params,
                             com.zalrolix.views.ImageTouchView canvas, boolean aspectFill) {

    }

    public void updateAddToOrderButton() {
    }

    public void updateNothanksContinueButton() {
    }

    /**
     * Commits the current quantity and SKU to the selected cart item. It needs a positive label
     * value and a selected SKU. An unedited, empty default caption is first filled from the
     * template's default slot. After the cart item is updated, the PillowItem and MDCart are
     * updated and orderAdded is set. The listener registration at the end runs even when nothing
     * was added.
     */
    public void procDoAddOrder() {
        final MDCart.MDCartItem cartItem = selectedCartItem;
        final Sku sku = selectedSku;
        final int qunatity = Integer.parseInt(quantityLabel.getText().toString());
        if (qunatity > 0 && sku != null) {
            final PillowItem pillowItem = PillowItemCache.getInstance().getPillowItem(templateId);

            if (pillowItem == null)
                return;

            PillowCaption caption = null;
            caption = pillowItem.getDefaultCaption();
            if (null != caption && !caption.isLocalEdited() && TextUtils.isEmpty(caption.getContent())) {
                PillowLayoutTemplate pillowLayoutTemplate = PreferenceManager.getInstance().getPillowTemplate(templateId);
                if (null != pillowLayoutTemplate) {
                    try {
                        // A JSON failure reading the default slot is only printed, so the caption
                        // stays empty.
                        caption.setContent(pillowLayoutTemplate.getDefaultCaptionSlot().content);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Photo edit info is stored on the cart item under the SKU key, together with the
            // count.
            cartItem.setPCUCountAndEditInfo(sku.getKey(), qunatity, pillowItem.getDefaultPhoto().getEditInfo());

            pillowItem.setQuantity(sku.getKey(), qunatity);
            pillowItem.setColor(sku.getColor());

            MDCart.getInstance().setPillowItem(pillowItem);
            orderAdded = true;
            updateAddToOrderButton();
        }

        updateNothanksContinueButton();
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(this);
    }

    /**
     * Loads the cart item if none is selected, then deletes this SKU's count and edit info from
     * it. It then resets orderAdded, so controls follow the cart selection again, and unregisters
     * as clean listener. Errors are printed and ignored.
     */
    public void doRemoveOrder() {
        if (selectedCartItem == null)
            loadCartItem();
        try {
            final MDCart.MDCartItem cartItem = selectedCartItem;
            final Sku sku = selectedSku;
            if (sku != null && cartItem != null) {
                cartItem.deletePCUCountAndEditInfo(sku.getKey());
            }

            orderAdded = false;
            updateAddToOrderButton();
            updateNothanksContinueButton();
            MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks whether to keep the default caption. Proceed adds the order and moves to the next step.
     * Back clears ignoreNextResume and opens text editing on the current page. The button colors
     * can only be set after show(), when the buttons exist.
     */
    private void showEditWarning() {
        try {
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(AppResources.DialogTextId.TXT_PILLOW_WARNING_TXT_EDIT)
                    .setPositiveButton(AppResources.DialogTextId.TXT_PROCEED, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            procDoAddOrder();
                            ((MDUpsellTemplateActivity) getActivity()).GotoNext();
                        }
                    })
                    .setNegativeButton(AppResources.DialogTextId.TXT_BACK, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ignoreNextResume = false;
                            ((MDUpsellTemplateActivity) getActivity()).jumpToTextEdit(templateId, viewPager.getCurrentItem());
                            dialog.dismiss();
                        }
                    })
                    .show();

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(
                    getResources().getColor(AppResources.ColorRes.colorPrimary));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                    getResources().getColor(AppResources.ColorRes.colorPrimary));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
