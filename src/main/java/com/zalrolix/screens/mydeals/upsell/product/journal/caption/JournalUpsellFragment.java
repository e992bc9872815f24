/*
 * Shows a journal upsell as a two-page ViewPager, with the front on page 0 and the back on page 1,
 * plus two small read-only previews in the front and back stubs. Tapping a preview switches the
 * pager, and the matching mug layout gets a highlight box. The editable pager pages are built in
 * initOverlayControls, and the previews are built in createPageView. Both load the same overlay
 * image into one shared LruCache. The quantity picker writes into the JournalStore item for
 * templateId. The purchase button runs doAddOrder, which may first show a warning; procDoAddOrder
 * then copies the sku, quantity and photo edit info into the selected cart item. The
 * skipNextResume and skipNextHiddenChange flags let onResume and onHiddenChanged skip their page
 * reset or preview rebuild once, after the user leaves for the photo picker or the text editor.
 */
package com.zalrolix.screens.mydeals.upsell.product.journal.caption;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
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
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.collection.LruCache;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.resources.R;
import com.zalrolix.screens.DesignMenuScreen;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.base.UpsellFragment.PhotoPagerAdapter;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateManager;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.journal.layout.JournalLayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalCaption;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalItem;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalStore;
import com.zalrolix.screens.mydeals.upsell.product.journal.view.JournalView;
import com.zalrolix.screens.mydeals.upsell.product.journal.view.JournalViewFactory;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.ImageTouchView;
import com.zalrolix.views.ValuePickerDialog;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONException;

/**
 * Implements CleanUpsellListener so the upsell manager can flag the journal selection for removal.
 * The removal itself is deferred until the fragment is next resumed or shown again.
 */
public class JournalUpsellFragment extends DesignMenuScreen implements MyDealsUpsellManager.CleanUpsellListener {
    /**
     * Also forms the key under which SecurePrefs stores the last measured pager frame height.
     */
    private static final String TAG = JournalUpsellFragment.class.getSimpleName();

    /**
     * Read-only preview of the back page, returned by createPageView. It is null when no journal
     * layout template exists, and it is cleared in release.
     */
    private JournalView backView;

    /**
     * Read-only preview of the front page. Photo callbacks in initOverlayControls refresh it so it
     * follows edits made on the pager.
     */
    private JournalView frontView;

    /**
     * Tapping frontLayout shows pager page 0 and tapping backLayout shows page 1. The two stubs
     * below receive the preview views.
     */
    private RelativeLayout frontLayout;
    private RelativeLayout backLayout;
    private ViewGroup frontViewStub;
    private ViewGroup backViewStub;
    /**
     * The mug layouts carry the highlight box for the selected page: onPageSelected, onResume and
     * the delayed reset in onHiddenChanged set it on one and clear it on the other.
     */
    private LinearLayout frontMugLayout;
    private LinearLayout backMugLayout;

    private LinearLayout quantityLayout;
    private TextView quantityLabel;
    private TextView quantityValue;
    private AppCompatButton purchaseButton;

    private TextView quantityNameText;
    private TextView frontText;
    private TextView backText;

    /**
     * Read in onCreate through restoreCartSelection, so setTemplateId must be called before the
     * fragment is created. It keys the JournalStore item, the layout template lookup and the pager
     * adapter.
     */
    private String templateId;

    /**
     * Filled in onCreateView from the product info and scanned once to choose skuInfo by the
     * default key.
     */
    private List<Sku> skus;

    /**
     * Makes pages cross-fade in place instead of sliding. Each page's translation cancels the
     * pager's scroll offset, and alpha falls off with the distance from the centre.
     */
    public static class FadePageTransformer implements ViewPager.PageTransformer {

        /**
         * 创建动画的关键方法
         */
        protected void onTransform(View page, float position) {
            // Shifting by width times minus position cancels the pager's own offset. For example,
            // at position 0.3 a 400 px page gets translationX -120, so it stays put while its
            // alpha becomes 0.7.
            page.setTranslationX(page.getWidth() * -position);
            if(position <= -1.0F || position >= 1.0F) {
                page.setAlpha(0.0F);
            } else if( position == 0.0F ) {
                page.setAlpha(1.0F);
            } else {
                // position is between -1.0F & 0.0F OR 0.0F & 1.0F
                page.setAlpha(1.0F - Math.abs(position));
            }
        }

        @Override
        public void transformPage(View page, float position) {
            // The order matters: onPreTransform resets rotation, scale and pivot, onTransform sets
            // the fade, and onPostTransform hides pages that are nearly off screen.
            onPreTransform(page, position);
            onTransform(page, position);
            onPostTransform(page, position);
        }

        /**
         * 针对动画作用的view的偏移量进行了不同的设置
         */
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
            // isPagingEnabled returns false, so this already applies the same in-place translation
            // that onTransform sets again.
            page.setTranslationX(isPagingEnabled() ? 0f : -width * position);

            // hideOffscreenPages returns true, so pages at or beyond ±1 get alpha 0, and every
            // page passed through here is set disabled.
            if (hideOffscreenPages()) {
                page.setAlpha(position <= -1f || position >= 1f ? 0f : 1f);
                page.setEnabled(false);
            } else {
                page.setEnabled(true);
                page.setAlpha(1f);
            }
        }

        protected boolean isPagingEnabled() {
            return false;
        }

        protected void onPostTransform(View page, float position) {
            // The 0.99 bound hides a page slightly before it reaches the ±1 edge. For example,
            // position 0.995 makes the page INVISIBLE even though onTransform gave it alpha 0.005.
            if (position > -0.99f && position < 0.99f) {
                page.setVisibility(View.VISIBLE);
            } else {
                page.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * 是否隐藏掉滑动屏幕中屏幕外的view
         */
        protected boolean hideOffscreenPages() {
            return true;
        }
    }

    /**
     * Once true, updateButtonsEnabled stops changing the enabled state of the quantity and
     * purchase controls. It is set by procDoAddOrder and by the MyDeals restore in onCreateView,
     * and cleared by doRemoveOrder.
     */
    private boolean orderAdded = false;
    /**
     * Set by cleanSelectedUpsellItem and consumed by doRemoveOrder on the next onResume or on the
     * next time the fragment is shown.
     */
    private boolean cleanSelectedPending = false;
    /**
     * True means the normal behaviour: onResume re-syncs the highlight and hiding resets the pager
     * to the front. Photo and caption clicks set it false, so the next resume or hide skips that
     * work once and sets it back to true.
     */
    private boolean skipNextResume = true;
    /**
     * True means showing the fragment rebuilds both previews. The caption click and the warning's
     * back button set it false, so one return from text editing keeps the existing previews.
     */
    private boolean skipNextHiddenChange = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // restoreCartSelection reads the JournalStore item for templateId, so templateId has to be
        // set before this point.
        restoreCartSelection();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Persists the journal item for templateId whenever the fragment pauses. Hiding the
        // fragment does the same.
        JournalStore.getInstance().saveJournalItemToFile(templateId);
    }

    @Override
    protected void release() {
        super.release();

        // Drops the adapter and both previews so their views and bitmaps can be collected.
        pagerAdapter = null;
        frontView = null;
        backView = null;

        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs before any pending removal, so it still sees orderAdded as it was before
        // doRemoveOrder clears it.
        updateButtonsEnabled();

        if (cleanSelectedPending) {
            doRemoveOrder();

            cleanSelectedPending = false;
        }

        // Each pager child is expected to contain photo_view_layout. Empty frames are skipped, and
        // only a JournalView child is refreshed against the current template.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            ViewGroup pageView = (ViewGroup)viewPager.getChildAt(i);
            RelativeLayout frame = (RelativeLayout) pageView.findViewById(R.id.photo_view_layout);
            if (frame.getChildCount() > 0) {
                View view = frame.getChildAt(0);
                if (view != null && view instanceof JournalView) {
                    JournalView template = (JournalView) view;
                    template.refreshTemplate(templateId);
                }
            }
        }

        // With skipNextResume true, the highlight is matched to the page now showing. With false,
        // set just before the photo picker or text editor opened, this pass leaves it alone and
        // re-arms the flag.
        if (skipNextResume) {
            int currValue = viewPager.getCurrentItem();
            switch (currValue) {
                case 0:
                    frontMugLayout.setBackgroundResource(R.drawable.holidaycard_fontcolor_box);
                    backMugLayout.setBackground(null);
                    break;
                case 1:
                    frontMugLayout.setBackground(null);
                    backMugLayout.setBackgroundResource(R.drawable.holidaycard_fontcolor_box);
                    break;
                default:
                    break;
            }
        } else {
            skipNextResume = true;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // An exception anywhere in either branch is printed, and the remaining steps of that
        // branch do not run.
        try {
            if (!hidden) {
                // Every pager page is refreshed against the template before anything else, so
                // edits made while hidden show up.
                for (int i = 0; i < viewPager.getChildCount(); i++) {
                    ViewGroup pageView = (ViewGroup)viewPager.getChildAt(i);
                    RelativeLayout frame = (RelativeLayout) pageView.findViewById(R.id.photo_view_layout);
                    JournalView template = (JournalView) frame.getChildAt(0);
                    template.refreshTemplate(templateId);
                }

                // Reloads the cart selection from the stored journal item each time the fragment
                // becomes visible.
                restoreCartSelection();

                updateButtonsEnabled();

                if (cleanSelectedPending) {
                    doRemoveOrder();

                    cleanSelectedPending = false;
                }

                JournalItem item = JournalStore.getInstance().getJournalItem(templateId);
                // The label uses the plural string only above 1, and a stored quantity of 0 is
                // displayed as 1. For example, quantity 0 shows "1" with the singular label, and
                // quantity 3 shows "3" with the plural label.
                quantityLabel.setText(item.getQuantity() > 1 ? R.string.TXT_JOURNALS : R.string.TXT_JOURNAL);
                quantityValue.setText(String.valueOf(item.getQuantity() == 0 ? 1 : item.getQuantity()));

                // Rebuilds both previews unless the previous exit was to the text editor, which
                // set this flag false.
                if (skipNextHiddenChange) {
                    frontView = createPageView(frontViewStub, 0);
                    backView = createPageView(backViewStub, 1);
                } else {
                    skipNextHiddenChange = true;
                }
            } else {
                // On hide, the pager returns to the front page and its highlight after 300 ms,
                // unless the user left for the photo picker or text editor. In that case the flag
                // is re-armed instead.
                if(skipNextResume) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                frontMugLayout.setBackgroundResource(R.drawable.holidaycard_fontcolor_box);
                                backMugLayout.setBackground(null);
                                viewPager.setCurrentItem(0);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, 300);
                } else {
                    skipNextResume = true;
                }

                // Saves the journal item when hidden, as onPause does.
                JournalStore.getInstance().saveJournalItemToFile(templateId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_upsell_journal, container, false);
        rootView.setBackgroundColor(Color.WHITE);

        frontLayout = (RelativeLayout) rootView.findViewById(R.id.front_layout);
        backLayout = (RelativeLayout) rootView.findViewById(R.id.back_layout);
        frontMugLayout = (LinearLayout) rootView.findViewById(R.id.front_mug_layout);
        backMugLayout = (LinearLayout) rootView.findViewById(R.id.back_mug_layout);
        frontViewStub = (ViewGroup) rootView.findViewById(R.id.front_view_stub);
        backViewStub = (ViewGroup) rootView.findViewById(R.id.back_view_stub);
        quantityLayout = (LinearLayout) rootView.findViewById(R.id.choose_quantity_layout);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        quantityValue = (TextView) rootView.findViewById(R.id.choose_quantity);
        quantityLabel = (TextView) rootView.findViewById(R.id.choose_quantity_text);
        quantityNameText = (TextView) rootView.findViewById(R.id.choose_quantity_name);
        purchaseButton = (AppCompatButton) rootView.findViewById(R.id.button_purchase);
        frontText = (TextView) rootView.findViewById(R.id.front_txt);
        backText = (TextView) rootView.findViewById(R.id.back_txt);

        // Allows four entries per TemplateManager overlay, or 10 when there are none. For example,
        // 3 overlays give a 12-entry cache. It must exist before setupClickListeners, whose posted
        // preview builds read it.
        overlayCache = new LruCache<>(TemplateManager.getInstance().getOverlays().size() > 0 ?
                4 * TemplateManager.getInstance().getOverlays().size() : 10);

        // Sets the adapter, transformer, page listener and scroller before the previews are
        // posted.
        initPageView();

        setupClickListeners();

        MyDealsUpsellManager.getInstance().getProductInfo();

        // Defaults to the first sku; the loop below replaces it when a sku matches defKey.
        skuInfo = MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0);

        String defKey = MyDealsUpsellManager.getInstance().getDefKey();
        // When opened from MyDeals with a journal upsell already in the cart, the first such cart
        // item becomes the selection. Its first frame key replaces defKey, its quantity is shown,
        // and the order counts as added.
        if (fromMyDeals && MDCart.getInstance().getUpsellItems(ProductType.JOURNAL) != null &&
                MDCart.getInstance().getUpsellItems(ProductType.JOURNAL).size() > 0 ) {
            MyDealsUpsellManager.getInstance().setSelectedCartItem(MDCart.getInstance().getUpsellItems(ProductType.JOURNAL).get(0));
            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();
            defKey = selectedCartItem.getFrameUpsellList(ProductType.JOURNAL).get(0);
            quantityValue.setText(selectedCartItem.getFrameUpsellQuantity(defKey) + "");
            orderAdded = true;
            updateAddToOrderButton();
            updateNothanksContinueButton();
        }

        skus = MyDealsUpsellManager.getInstance().getProductInfo().getSkus();
        // The last sku whose key equals defKey wins, and a null or empty defKey keeps the first
        // sku. For example, with keys A and B and defKey "B", skuInfo becomes sku B.
        for (Sku sku : skus) {
            if (defKey != null && !defKey.isEmpty()) {
                if (defKey.equals(sku.getKey())) {
                   skuInfo = sku;
                }
            }
        }

        // This runs after the cart branch above, so a stored journal item's quantity overwrites
        // the quantity written there. With no stored item, the display falls back to 1 and the
        // singular label.
        JournalItem item = JournalStore.getInstance().getJournalItem(templateId);
        if (item != null) {
            quantityLabel.setText(item.getQuantity() > 1 ? R.string.TXT_JOURNALS : R.string.TXT_JOURNAL);
            quantityValue.setText(String.valueOf(item.getQuantity() == 0 ? 1 : item.getQuantity()));
        } else {
            quantityLabel.setText(R.string.TXT_JOURNAL);
            quantityValue.setText(String.valueOf(1));
        }

        // Opens the count picker seeded with the displayed number. That text is always written
        // from an int, so parseInt can read it. The result updates the label and the stored item's
        // quantity.
        quantityLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValuePickerDialog valuePickerDialog = new ValuePickerDialog();
                valuePickerDialog.setResultListener(new ValuePickerDialog.ResultListener() {
                    @Override
                    public void onResult(int num, String size) {
                        quantityValue.setText("" + num);
                        if (num > 1) {
                            quantityLabel.setText(R.string.TXT_JOURNALS);
                        } else {
                            quantityLabel.setText(R.string.TXT_JOURNAL);
                        }

                        JournalItem item = JournalStore.getInstance().getJournalItem(templateId);
                        item.setQuantity(num);
                    }
                });
                Bundle args = new Bundle();
                args.putInt("count", Integer.parseInt(quantityValue.getText().toString()));
                args.putString("type", "count");

                valuePickerDialog.setArguments(args);
                valuePickerDialog.setDialogTitle(getString(R.string.TXT_UPSELL_QUANTITY));


                valuePickerDialog.show(getFragmentManager(), "SizeAndCountPickerDialog");
            }
        });

        // The activity advances only when doAddOrder returns true. On false, the warning dialog's
        // proceed button does the add and the advance itself.
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (doAddOrder()) {
                    ((MDUpsellTemplateActivity)getActivity()).GotoNext();
                }
            }
        });

        return rootView;
    }

    protected void initPageView() {
        // The adapter gets this fragment and the template id. Pager pages are filled by
        // initOverlayControls, which reads templateId as well.
        pagerAdapter = new PhotoPagerAdapter(this, templateId);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setBackgroundColor(0xFF0000);
        viewPager.setBackgroundResource(R.drawable.empty);

        // The true argument draws pages in reverse order while FadePageTransformer cross-fades
        // them.
        viewPager.setPageTransformer(true, new FadePageTransformer());
        // Selects the front page 10 ms later, after the adapter has attached. It checks viewPager
        // for null when the runnable fires.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(viewPager != null) {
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
                // Same highlight switch as in onResume, then only the selected page's photo is
                // refreshed.
                switch (position) {
                    case 0:
                        frontMugLayout.setBackgroundResource(R.drawable.holidaycard_fontcolor_box);
                        backMugLayout.setBackground(null);
                        break;
                    case 1:
                        frontMugLayout.setBackground(null);
                        backMugLayout.setBackgroundResource(R.drawable.holidaycard_fontcolor_box);
                        break;
                    default:
                        break;
                }

                refreshViewPagerItemView(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Makes every page change, including programmatic setCurrentItem calls from the preview
        // taps, take 500 ms.
        setScrollDuration(viewPager, 500);
    }

    /**
     * Finds the pager child whose JournalView tag equals position. initOverlayControls stores the
     * tag as an Integer, and it is read back here through toString and parseInt. The loop
     * refreshes only the first match. Any exception is printed and ends the search.
     */
    public void refreshViewPagerItemView(int position){
        try{
            for(int i = 0 ; i < viewPager.getChildCount() ; i++){
                ViewGroup pageView = (ViewGroup)viewPager.getChildAt(i);
                RelativeLayout frame = (RelativeLayout) pageView.findViewById(R.id.photo_view_layout);
                JournalView view = (JournalView) frame.getChildAt(0);

                if( view.getTag() != null && Integer.parseInt(view.getTag().toString()) == position ){
                    view.refreshPhoto(false, null);
                    break;
                }
            }
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void setupClickListeners() {
        // Posting delays each build until after layout, because createPageView sizes the overlay
        // and photo area from the stub's measured width and height.
        frontViewStub.post(new Runnable() {
            @Override
            public void run() {
                frontView = createPageView(frontViewStub, 0);
            }
        });
        // setFlags replaces all paint flags with underline alone, so anti-aliasing is switched
        // back on in the next call.
        frontText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        frontText.getPaint().setAntiAlias(true);
        backViewStub.post(new Runnable() {
            @Override
            public void run() {
                backView = createPageView(backViewStub, 1);
            }
        });
        backText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        backText.getPaint().setAntiAlias(true);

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
    public Bitmap getPreviewBitmap(View pageView) {
        // Always renders the adapter's front view and ignores the pageView argument.
        return super.getPreviewBitmap(((PhotoPagerAdapter) pagerAdapter).getFrontView());
    }

    // a read-only journal view for each page
    private JournalView createPageView(ViewGroup pageView, final int position) {
        // This template supplies the canvas size and cropRect used below to load the overlay and
        // to place the preview's photo area.
        UpsellTemplate upsellTemplate = UpsellTemplate.createUpsellTemplate(
                null,
                SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1.0f, 1.0f, 105),
                MyDealsUpsellManager.getInstance().getProductInfo().getType());
        //init overLay control
        final ViewGroup frame = pageView;
        final FrameLayout templateControl = (FrameLayout) frame.findViewById(R.id.template_container);
        // The progress bar is taken as the stub's second child by index rather than by id.
        final ProgressBar loadingProgressBar = (ProgressBar) frame.getChildAt(1);
        final RelativeLayout parentView = (RelativeLayout) frame.findViewById(R.id.photo_view_layout);
        templateControl.setVisibility(View.INVISIBLE);
        loadingProgressBar.setVisibility(View.VISIBLE);
        final ImageView overlay = (ImageView) frame.findViewById(R.id.photo_overlay);
        // Uses the container's current size, which is only meaningful once the stub has been laid
        // out.
        overlay.getLayoutParams().width = templateControl.getWidth();
        overlay.getLayoutParams().height = templateControl.getHeight();
        overlay.setImageBitmap(null);
        overlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Tagging the overlay with its URI lets the load callback drop results meant for a
        // different request on this view.
        final String overlayUri = buildOverlayUri(position);
        overlay.setTag(overlayUri);

        // The "+=+" separator keeps preview entries apart from the "+++" keys used by the pager
        // pages, even though both share overlayCache and the same URI.
        if (overlayCache.get(overlayUri + "+=+" + position) == null) {
            ImageCacheManager.getInstance().loadImage(overlayUri,
                    new com.nostra13.universalimageloader.core.assist.ImageSize(upsellTemplate.widthValue, upsellTemplate.heightValue), new ImageCacheManager.ImageLoadListener() {
                        @Override
                        public void onLoadingCompleted(String imageUrl, View view, Bitmap loadedImage) {
                            if (loadedImage == null) return;

                            // If the bitmap is null, or the tag has changed since the request, the
                            // container stays invisible and the spinner keeps showing.
                            if (overlayUri.equals(overlay.getTag().toString())) {
                                templateControl.setVisibility(View.VISIBLE);
                                loadingProgressBar.setVisibility(View.GONE);
                                overlay.setImageBitmap(loadedImage);
                                if (overlayCache != null) {
                                    overlayCache.put(overlayUri + "+=+" + position, loadedImage);
                                }
                            }
                        }
                    });
        } else {
            templateControl.setVisibility(View.VISIBLE);
            loadingProgressBar.setVisibility(View.GONE);
            overlay.setImageBitmap(overlayCache.get(overlayUri + "+=+" + position));
        }

        // Pads the crop area by 6 on each side, 2 on top and 12 at the bottom. For example,
        // cropRect (100,50,300,250) becomes (94,48,306,262), which is 212 wide and 214 tall.
        RectF photoRect = new RectF(upsellTemplate.cropRect);
        photoRect.left -= 6f;
        photoRect.top -= 2f;
        photoRect.right += 6f;
        photoRect.bottom += 6 * 2f;

        RectF backCropRect = new RectF(photoRect);
        // For the back page the padded rect is mirrored across the canvas width. With widthValue
        // 500 and the rect above, left becomes 500-306 = 194 and right becomes 194+212 = 406.
        if (position == 1) {
            photoRect.left = upsellTemplate.widthValue - backCropRect.right;
            photoRect.right = photoRect.left + backCropRect.width();
        }

        // The offsets centre the scaled canvas in the frame. For example, a 270 px frame with
        // widthValue 500 and a scale of 0.5 gives offsetX (270-250)/2 = 10, so a left of 194 maps
        // to a left margin of 0.5*194+10 = 107.
        float baseScale = CommonUtils.getScaleForFitCenter(frame.getWidth(), frame.getHeight(), upsellTemplate.widthValue, upsellTemplate.heightValue);
        float baseOffsetX = (frame.getWidth() - baseScale * upsellTemplate.widthValue) / 2;
        float baseOffsetY = (frame.getHeight() - baseScale * upsellTemplate.heightValue) / 2;

        FrameLayout.LayoutParams photoViewParams = new FrameLayout.LayoutParams((int) (baseScale * photoRect.width()), (int)(baseScale * photoRect.height()));
        photoViewParams.leftMargin = (int)(baseScale * photoRect.left + baseOffsetX);
        photoViewParams.topMargin = (int)(baseScale * photoRect.top + baseOffsetY);
        photoViewParams.gravity = Gravity.TOP | Gravity.LEFT;

        // The photo area is resized even when no layout template exists and the method returns
        // null.
        parentView.setLayoutParams(photoViewParams);

        JournalView journalView = null;
        // A view is built only when TemplateManager holds a template for templateId; otherwise
        // this returns null.
        JournalLayoutTemplate layoutTemplate = (JournalLayoutTemplate)(TemplateManager.getInstance().getTemplate(templateId));
        if (layoutTemplate != null) {

            JournalViewFactory journalViewFactory = JournalViewFactory.getInstance();
            journalView = journalViewFactory.getView(getActivity(), layoutTemplate,
                    photoViewParams.width, photoViewParams.height,
                    new JournalView.DisplayOptions(
                            false,
                            true,
                            false,
                            false,
                            position == 0 ? 0 : 1
                    ),
                    null);

            // Previews are display-only. Editing, touch and the enabled state are all switched
            // off.
            journalView.setEditable(false);
            journalView.enableTouch(false);
            journalView.setEnabled(false);


            // Clearing first means a rebuild from onHiddenChanged replaces the old preview instead
            // of stacking a second one.
            parentView.removeAllViews();
            parentView.addView(journalView);
        }

        return journalView;
    }

    public void updateAddToOrderButton() {

    }

    public void updateNothanksContinueButton() {

    }

    /**
     * While no order has been added, the quantity controls and the purchase button are enabled
     * exactly when a cart item is selected.
     */
    private void updateButtonsEnabled() {
        if (!orderAdded) {
            quantityValue.setEnabled(selectedCartItem != null);
            quantityLabel.setEnabled(selectedCartItem != null);
            quantityLayout.setEnabled(selectedCartItem != null);

            purchaseButton.setEnabled(selectedCartItem != null);
        }
    }

    // restore the cart selection from the stored journal item
    private void restoreCartSelection() {
        // Without a stored journal item, the manager's selection is cleared and the method returns
        // before touching the cart.
        JournalItem item = JournalStore.getInstance().getJournalItem(templateId);
        if (item == null) {
            MyDealsUpsellManager.getInstance().cleanSelectedItem();

            selectedCartItem = null;
            return;
        }

        // Only the item's first cart item is considered. If it is missing, the selection is
        // cleared but the code still falls through to addTempItem.
        MDCart.MDCartItem cartItem = item.getCartItem(0);
        if (cartItem == null) {
            MyDealsUpsellManager.getInstance().cleanSelectedItem();

            selectedCartItem = null;
        } else {
            MyDealsUpsellManager.getInstance().setSelectedCartItem(cartItem);

            selectedCartItem = MyDealsUpsellManager.getInstance().getSelectedCartItem();

            // Falls back to the item's own cart item when the manager hands back nothing.
            if (selectedCartItem == null) {
                selectedCartItem = cartItem;
            }

            MDCart.getInstance().addItem(cartItem);
        }

        // Reached on both branches once a journal item exists, so it receives null when that item
        // has no cart item.
        MDCart.getInstance().addTempItem(selectedCartItem);
    }

    private String buildOverlayUri(int pageIndex) {
        String url = "drawable://" + (
                pageIndex == 0? R.drawable.pcu_overlay_journal_front: R.drawable.pcu_overlay_journal_back
        );

        return url;
    }


    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    // control the scroller between two pages
    public class FixedDurationScroller extends Scroller {
        private int duration;

        public FixedDurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }

    private void setScrollDuration(ViewPager viewPager, int duration){
        // replace the ViewPager's private mScroller with a fixed duration one

        Field scrollerField = null;
        try {
            // Swaps ViewPager's private mScroller field through reflection. If the field is
            // missing or inaccessible, the exception is printed and the pager keeps its own
            // scroller.
            scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            FixedDurationScroller scroller = new FixedDurationScroller(viewPager.getContext(),
                    new AccelerateInterpolator());
            scrollerField.set(viewPager, scroller);
            // Setting the duration after installing the scroller still works, because the duration
            // is only read when a scroll starts.
            scroller.setDuration(duration);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void showWarningDialog() {
        try {
            // Proceed adds the order with the caption as it is, then advances. Back sets the skip
            // flags and opens the text editor on the page now showing.
            AlertDialog dialog = new AlertDialog.Builder(this.getActivity())
                    .setMessage(R.string.TXT_JOURNAL_WARNING_TXT_EDIT)
                    .setPositiveButton(R.string.TXT_PROCEED, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            procDoAddOrder();

                            ((MDUpsellTemplateActivity)getActivity()).GotoNext();
                        }
                    })
                    .setNegativeButton(R.string.TXT_BACK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            skipNextHiddenChange = false;   // don't redraw the views
                            // Stops the next onResume or hide from resetting the page and
                            // highlight after text editing.
                            skipNextResume = false;
                            ((MDUpsellTemplateActivity)getActivity()).jumpToTextEdit(templateId, viewPager.getCurrentItem());

                            dialog.dismiss();
                        }
                    }).create();

            // Styling happens in the show listener because AlertDialog only creates its buttons
            // once it is shown; before that getButton returns null.
            dialog.setOnShowListener((dialogInterface) -> styleDialogButtons(dialog, dialogInterface));

            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void styleDialogButtons(AlertDialog dialog, DialogInterface dialogInterface) {
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(getResources().getColor(R.color.colorPrimary));

        button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        button.setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    /**
     * The order is written only for a positive displayed quantity and a chosen sku. A missing
     * journal item returns at once, skipping the button update and the listener registration
     * below.
     */
    public void procDoAddOrder() {
        final MDCart.MDCartItem cartItem = selectedCartItem;
        final Sku sku = skuInfo;
        int actQty = Integer.parseInt(quantityValue.getText().toString());
        if (actQty > 0 && sku != null) {

            final JournalItem journalItem = JournalStore.getInstance().getJournalItem(templateId);
            if (journalItem == null) return;

            //set default text when it is empty
            JournalCaption journalCaption = journalItem.getDefaultCaption();
            // A caption that is still empty and was never edited locally gets its content from the
            // template's default caption slot. A JSONException there is printed and the order
            // continues.
            if (journalCaption != null && !journalCaption.isLocalEdited() && TextUtils.isEmpty(journalCaption.getContent())) {
                JournalLayoutTemplate layoutTemplate = (JournalLayoutTemplate)TemplateManager.getInstance().getTemplate(templateId);
                if (layoutTemplate != null) {
                    try {
                        journalCaption.setContent(layoutTemplate.getDefaultCaptionSlot().imageUrl);
                    } catch (JSONException jex) {
                        jex.printStackTrace();
                    }
                }
            }

            // Stores the sku key, the quantity and the default photo's edit info on the selected
            // cart item.
            cartItem.setPCUCountAndEditInfo(sku.getKey(), actQty, journalItem.getDefaultPhoto().getEditInfo());

            journalItem.setQuantity(actQty);
            journalItem.setColor(sku.getColor());
            // The journal item carries the same quantity and the sku colour before it is handed to
            // MDCart.
            MDCart.getInstance().setJournalItem(journalItem);

            orderAdded = true;

            updateAddToOrderButton();
        }

        updateNothanksContinueButton();

        // From here on the manager can call cleanSelectedUpsellItem on this fragment. This
        // registration happens even when the quantity or sku check above failed.
        MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(this);
    }

    @Override
    public boolean doAddOrder() {
        JournalItem journalItem = JournalStore.getInstance().getJournalItem(templateId);
        // When caption 0 is still the default, the warning dialog takes over and false tells the
        // caller not to advance yet.
        boolean defaultCaption = journalItem.isDefualtCaption(0);
        if (defaultCaption) {
            showWarningDialog();

            return false;
        } else {
            procDoAddOrder();
        }

        return true;
    }

    public void doRemoveOrder() {
        // Tries to reselect the cart item from JournalStore first, so the deletion has an item to
        // act on.
        if (selectedCartItem == null) {
            restoreCartSelection();
        }

        final MDCart.MDCartItem cartItem = selectedCartItem;

        try {
            if (skuInfo != null) {
                // Removes only the entry for the current skuInfo key. A null skuInfo skips the
                // deletion but still resets the order state.
                cartItem.deletePCUCountAndEditInfo(skuInfo.getKey());
            }

            orderAdded = false;

            updateAddToOrderButton();
            updateNothanksContinueButton();

            // Unregistering stops further clean requests until procDoAddOrder registers the
            // listener again.
            MyDealsUpsellManager.getInstance().setCleanChoseUpsellListener(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void initOverlayControls(final ViewGroup frame, UpsellTemplate upsellTemplate, int displayWidth, int displayHeight, final int position) {
        // After this check photoViewHeight always equals the frame's current height. The pref only
        // records the latest measured value, keyed by TAG.
        int photoViewHeight = SecurePrefs.instance().getInt(TAG + " - photoViewHeight", 0);
        if (photoViewHeight == 0 || photoViewHeight != frame.getHeight()) {
            photoViewHeight = frame.getHeight();

            SecurePrefs.instance().putInt(TAG + " - photoViewHeight", photoViewHeight);
        }

        int templateContainerWidth = frame.getWidth();

        final FrameLayout templateControl = (FrameLayout) frame.findViewById(R.id.template_container);
        final ProgressBar loadingProgressBar = (ProgressBar) frame.getChildAt(1);
        final RelativeLayout parentView = (RelativeLayout) frame.findViewById(R.id.photo_view_layout);
        templateControl.setVisibility(View.INVISIBLE);
        // Forces the template container to that measured height before the overlay and photo area
        // are placed.
        templateControl.getLayoutParams().height = photoViewHeight;
        loadingProgressBar.setVisibility(View.VISIBLE);
        final ImageView overlay = (ImageView) frame.findViewById(R.id.photo_overlay);
        overlay.setImageBitmap(null);
        overlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final String overlayUri = buildOverlayUri(position);
        overlay.setTag(overlayUri);
        // The "+++" keys separate pager-page entries from the preview entries in the shared cache.
        // The load callback below uses the same tag check as createPageView.
        if (overlayCache.get(overlayUri + "+++" + position) == null) {
            ImageCacheManager.getInstance().loadImage(overlayUri,
                    new com.nostra13.universalimageloader.core.assist.ImageSize(upsellTemplate.widthValue, upsellTemplate.heightValue), new ImageCacheManager.ImageLoadListener() {
                        @Override
                        public void onLoadingCompleted(String imageUrl, View view, Bitmap loadedImage) {
                            if (loadedImage == null) return;

                            if (overlayUri.equals(overlay.getTag().toString())) {
                                templateControl.setVisibility(View.VISIBLE);
                                loadingProgressBar.setVisibility(View.GONE);
                                overlay.setImageBitmap(loadedImage);
                                if (overlayCache != null) {
                                    overlayCache.put(overlayUri + "+++" + position, loadedImage);
                                }
                            }
                        }
                    });
        } else {
            templateControl.setVisibility(View.VISIBLE);
            loadingProgressBar.setVisibility(View.GONE);
            overlay.setImageBitmap(overlayCache.get(overlayUri + "+++" + position));
        }

        // Besides returning the size, this resizes parentView and records the width and height in
        // SecurePrefs.
        FrameLayout.LayoutParams params = computeLayoutParams(templateContainerWidth, photoViewHeight, upsellTemplate, parentView, position);


        JournalLayoutTemplate layoutTemplate = (JournalLayoutTemplate)(TemplateManager.getInstance().getTemplate(templateId));
        if (layoutTemplate != null) {
            JournalViewFactory journalViewFactory = JournalViewFactory.getInstance();
            // Only the front page gets its first, third and fourth display flags set and an
            // image-loading listener. The back page therefore never gets the photo and caption
            // click handlers set below.
            JournalView journalView = journalViewFactory.getView(getActivity(), layoutTemplate,
                    params.width, params.height,
                    new JournalView.DisplayOptions(
                            position == 0,
                            true,
                            position == 0,
                            position == 0,
                            position == 0 ? 0 : 1
                    ),
                            position == 0 ? new JournalView.ImageLoadingListener(){
                                @Override
                                public void onImageLoadingStarted(final JournalView journalView) {
                                    // Touch is turned on as soon as loading starts, before the
                                    // click handlers exist.
                                    journalView.enableTouch(true);
                                }

                                @Override
                                public void onImageLoadingComplete(final JournalView journalView) {
                                    // The same picker action is registered for both click listener
                                    // types the view accepts. After a photo loads, the front
                                    // preview is refreshed to match.
                                    journalView.addPhotoClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            skipNextResume = false;     // don't recover the pages

                                            selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, frame, journalView,
                                                    templateId, "",
                                                    new JournalView.PhotoLoadingListener() {
                                                        @Override
                                                        public void onPhotoLoadingComplete(JournalView journalView) {
                                                            if (frontView != null) {
                                                                frontView.refresh();
                                                            }
                                                        }

                                                        @Override
                                                        public void onPhotoLoadingStarted(JournalView journalView) {
                                                        }

                                                        @Override
                                                        public void onPhotoLoadingFailed(JournalView journalView) {
                                                        }
                                                    });
                                        }
                                    });
                                    journalView.addPhotoClickListener(new ImageTouchView.OnImageClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            skipNextResume = false;

                                            selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, frame, journalView,
                                                    templateId, "",
                                                    new JournalView.PhotoLoadingListener() {
                                                        @Override
                                                        public void onPhotoLoadingComplete(JournalView journalView) {
                                                            if (frontView != null) {
                                                                frontView.refresh();
                                                            }
                                                        }

                                                        @Override
                                                        public void onPhotoLoadingStarted(JournalView journalView) {
                                                        }

                                                        @Override
                                                        public void onPhotoLoadingFailed(JournalView journalView) {
                                                        }
                                                    });
                                        }
                                    });

                                    // A caption tap first asks for a photo if none has been added,
                                    // and otherwise opens text editing on the current page. Both
                                    // skip flags are cleared first so returning keeps the pages as
                                    // they are.
                                    journalView.addCaptionClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            skipNextHiddenChange = false;   // don't redraw the views
                                            skipNextResume = false;

                                            if (journalView.isPhotoAdded() == false) {
                                                selectPhoto(getActivity(), SelectPhotoPicker.PickerMode.MODE_SINGLECHOICE, frame, journalView,
                                                        templateId, "",
                                                        new JournalView.PhotoLoadingListener() {
                                                            @Override
                                                            public void onPhotoLoadingComplete(JournalView journalView) {
                                                                if (frontView != null) {
                                                                    frontView.refresh();
                                                                }
                                                            }

                                                            @Override
                                                            public void onPhotoLoadingStarted(JournalView journalView) {
                                                            }

                                                            @Override
                                                            public void onPhotoLoadingFailed(JournalView journalView) {
                                                            }
                                                        });
                                            } else {
                                                ((MDUpsellTemplateActivity)getActivity()).jumpToTextEdit(templateId, viewPager.getCurrentItem());
                                            }
                                        }
                                    });

                                    // Widens the image touch view's hit area using the template
                                    // container.
                                    enlargeTouchArea(templateControl, journalView.getImageTouchView());
                                }

                                @Override
                                public void onImageLoadingFailed(JournalView journalView) {
                                }
                            } : null);

            // Pager pages are editable on both positions, unlike the previews.
            journalView.setEditable(true);
            journalView.enableTouch(true);
            journalView.setEnabled(true);

            // refreshViewPagerItemView matches this tag against the selected page index.
            journalView.setTag(position);

            // Any photo change on either page refreshes the front preview's photo.
            journalView.setPhotoChangedListener(new JournalView.PhotoChangedListener() {
                @Override
                public void imageChanged(View journalView) {
                    if (frontView != null) {
                        frontView.refreshPhoto(false, null);
                    }
                }
            });

            parentView.removeAllViews();
            parentView.addView(journalView);
        }
    }

    /**
     * Unlike createPageView, this uses the crop rect without padding, and it shifts the back page
     * 24 units left instead of mirroring it. For example, left 100 and right 300 become 76 and
     * 276.
     */
    private FrameLayout.LayoutParams computeLayoutParams(int clipWidth, int clipHeight, UpsellTemplate upsellTemplate, RelativeLayout parentView, int position) {
        RectF photoRect = new RectF(upsellTemplate.cropRect);
        if (position == 1) {
            photoRect.left = upsellTemplate.cropRect.left - 24f;
            photoRect.right = upsellTemplate.cropRect.right - 24f;
        }

        float baseScale = CommonUtils.getScaleForFitCenter(clipWidth, clipHeight, upsellTemplate.widthValue, upsellTemplate.heightValue);
        // The offsets are truncated to int before being added to the scaled margins.
        int baseOffsetX = (int) ((clipWidth - baseScale * upsellTemplate.widthValue) / 2);
        int baseOffsetY = (int) ((clipHeight - baseScale * upsellTemplate.heightValue) / 2);

        FrameLayout.LayoutParams photoViewParams = new FrameLayout.LayoutParams((int) (baseScale * (photoRect.width() + 0)), (int) (baseScale * (photoRect.height() + 0)));
        photoViewParams.leftMargin = (int) (baseScale * (photoRect.left - 0)) + baseOffsetX;
        photoViewParams.topMargin = (int) (baseScale * (photoRect.top - 0)) + baseOffsetY;
        photoViewParams.gravity = Gravity.TOP | Gravity.LEFT;

        parentView.setLayoutParams(photoViewParams);

        // Each call overwrites these prefs, so they hold the size from whichever page was laid out
        // last.
        SecurePrefs.instance().putInt("journal_base_width", photoViewParams.width);
        SecurePrefs.instance().putInt("journal_base_height", photoViewParams.height);

        return photoViewParams;
    }

    @Override
    public void cleanSelectedUpsellItem() {
        // Only records the request; doRemoveOrder runs on the next onResume or on the next time
        // the fragment is shown.
        cleanSelectedPending = true;
    }

    @Override
    public void displayPhoto(Sku sku, Bitmap bmp, ViewGroup frame, ViewGroup.LayoutParams params, ImageTouchView photoControl, boolean needRotate) {
    }

    @Override
    public void checkoutEnable(boolean addOrder) { }


}
