/*
 * Shows a horizontal carousel of product templates as read-only previews and opens the designer
 * for the template the user taps or confirms with the purchase button. onCreateView builds the
 * list of template ids, then sets up the banner, purchase button and no-thanks link; when the
 * banner is enabled, the list is built only once loadBanner resolves (image loaded, bundled banner
 * JSON found, network reply or failure, or no url). With more than one template, the adapter
 * reports Integer.MAX_VALUE items and maps each virtual position to a real index by modulo,
 * starting near size*5000 so the user can swipe both ways. CarouselSnapHelper moves a fling one
 * card away from currentPosition, which the scroll listener updates each time scrolling goes idle.
 * The snap helper is attached 100 ms after list setup and the list is revealed 200 ms after that;
 * when uiCell is null, none of the banner, button or list setup runs.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.page;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.alnoro.wrenda.commonlibrary.tracking.AnalyticsTracker;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.system.DeviceUtils;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.TemplateMenuScreen;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.base.UpsellFragment;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateManager;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicPcuBuilder;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicProductConfig;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.DynamicUpsellState;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.DynamicUiConfig;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.ImageInfo;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Layout2;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Template;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.view.MaskLiveBannerView;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.ItemClickSupport2;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Screen hosted by MDUpsellTemplateActivity; each route out (designer, cancel dialog, PCA back,
 * refusal) is a call on that activity.
 */
public class TemplateCarouselFragment extends TemplateMenuScreen {
    private static final String TAG = TemplateCarouselFragment.class.getSimpleName();

    protected View rootView;

    protected RecyclerView recyclerView;
    protected TemplateAdapter adapter;
    private LinearLayoutManager layoutManager;
    private LinearSnapHelper snapHelper;
    /**
     * Virtual adapter position of the card last settled under the snap point. It is set when the
     * list starts and on every idle scroll state, and CarouselSnapHelper reads it as the anchor
     * for the next fling.
     */
    private int currentPosition;
    private MDUpsellTemplateActivity activity;
    /**
     * Posts the delayed attach and reveal steps. release() nulls it, so setupRecyclerView
     * recreates it before posting.
     */
    private Handler handler = new Handler();
    /**
     * The adapter keeps a reference to this same list, and the layout manager's scroll check reads
     * it too. loadTemplateIds refills it in place rather than replacing it.
     */
    protected ArrayList<String> templateIds = new ArrayList<>();
    protected RelativeLayout bannerLayout;
    protected ImageView bannerImage;
    private AppCompatButton purchaseButton;
    private TextView noThanksText;
    private ProgressDialog progressDialog;
    /**
     * Read once, when the fragment instance is constructed. onCreateView skips all of its UI setup
     * when this is null, and the adapter's socks-description code reads its styles map.
     */
    private DynamicUiConfig uiCell = DynamicProductConfig.getInstance().getUiCell("select_template");

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // When the fragment becomes visible again, rebinding the centered card rebuilds its
        // preview, because onBindViewHolder reloads the item from file. Before setupRecyclerView
        // has run, snapHelper and layoutManager are still null; the resulting exception is caught
        // and printed.
        if (!hidden) {
            try {
                View snapView = snapHelper.findSnapView(layoutManager);
                TemplateViewHolder holder = (TemplateViewHolder) recyclerView.findContainingViewHolder(snapView);
                if (holder == null) {
                    return;
                }
                adapter.notifyItemChanged(holder.getLayoutPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // The host must be an MDUpsellTemplateActivity, or this cast throws ClassCastException.
        activity = (MDUpsellTemplateActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.Layout2.fragment_upsell_dynamic_viewpager, container, false);
        rootView.setBackgroundColor(Color.WHITE);

        bannerLayout = rootView.findViewById(AppResources.Id.banner_layout);
        bannerImage = (ImageView) rootView.findViewById(AppResources.Id.image_banner);
        recyclerView = (RecyclerView) rootView.findViewById(AppResources.Id.pager);
        purchaseButton = (AppCompatButton) rootView.findViewById(AppResources.Id.button_purchase);
        noThanksText = (TextView) rootView.findViewById(AppResources.Id.txt_nothanks);

        progressDialog = new ProgressDialog(getActivity());

        // Must run before the banner and list setup, because the adapter, the start position and
        // the scroll lock all read templateIds.
        loadTemplateIds();

        // When the banner is enabled, list setup is deferred to loadBanner's completion paths;
        // otherwise the image view is removed and the list is built at once.
        if (uiCell != null) {
            if (uiCell.bannerStyle.enabled) {
                loadBanner();
            } else {
                bannerImage.setVisibility(View.GONE);
                setupRecyclerView();
            }

            if (uiCell.ctaButtonStyle.enabled) {
                purchaseButton.setVisibility(View.VISIBLE);
                purchaseButton.setText(uiCell.ctaButtonStyle.text);
                if (!TextUtils.isEmpty(uiCell.ctaButtonStyle.color)) {
                    // Tints only when a color string is given; otherwise the button keeps its
                    // theme background.
                    ViewCompat.setBackgroundTintList(purchaseButton, ColorStateList.valueOf(CommonUtils.colorWithHexString(uiCell.ctaButtonStyle.color)));
                }
                // Opens the designer for the card currently centered, not for the one last tapped.
                purchaseButton.setOnClickListener(v -> jumpToCurrentTemplate(v));
            } else {
                purchaseButton.setVisibility(View.GONE);
            }

            if (uiCell.noThanksStyle.enabled) {
                noThanksText.setVisibility(View.VISIBLE);
                noThanksText.setTextColor(CommonUtils.colorWithHexString(uiCell.noThanksStyle.color));
                noThanksText.setText(uiCell.noThanksStyle.text);
                noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
                noThanksText.getPaint().setAntiAlias(true);//抗锯齿
                noThanksText.setOnClickListener(v -> onNoThanksClicked(v));
            } else {
                // INVISIBLE keeps the link's layout space, whereas a disabled purchase button is
                // GONE and frees its space.
                noThanksText.setVisibility(View.INVISIBLE);
            }
        }

        return  rootView;
    }

    /**
     * With zero or one template, position stays 0. With more, the snapped view is mapped to a real
     * index: for example, with 3 templates a layout position of 15002 gives 15002 % 3 = 2. If no
     * snap view is found, it falls back to index 0.
     */
    private void jumpToCurrentTemplate(View v) {
        int position = 0;
        if (templateIds.size() > 1) {
            // Returns silently while the list is not built yet (the banner is still loading) or
            // after release() has cleared these fields.
            if (snapHelper == null || adapter == null || recyclerView == null) {
                return;
            }

            View snapView = snapHelper.findSnapView(layoutManager);
            if (snapView != null) {
                RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(snapView);
                position = adapter.getRawPosition(holder);
            }
        }

        if (activity != null) {
            activity.setTemplateId(templateIds.get(position));
            activity.jumpToDesign(templateIds.get(position));
        }
    }

    private void onNoThanksClicked(View v) {
        if (activity == null) {
            return;
        }

        // A selected cart item or any added order items means work could be lost, so the user is
        // asked to confirm. Otherwise the first SKU's PCA flag decides between going back from PCA
        // and refusing the upsell.
        if (MyDealsUpsellManager.getInstance().getSelectedCartItem() != null || DynamicItemManager.getInstance().getAddedOrderItems().size() > 0) {
            activity.showCancelDlg();
        } else {
            MyDealsProductFactory.Product productInfo = MyDealsUpsellManager.getInstance().getProductInfo();
            if (productInfo != null && productInfo.getSkus() != null && productInfo.getSkus().size() > 0 &&
                productInfo.getSkus().get(0) != null && productInfo.getSkus().get(0).isIs_pca()) {
                activity.backFromPCA();
            } else {
                activity.refuseUpsell();
            }
        }
    }

    /**
     * Fills templateIds from the configured carousel ids in their given order. When there are
     * none, it uses every template in the config, ordered by sort index.
     */
    private void loadTemplateIds() {
        templateIds.clear();

        ArrayList<String> carouselIds = DynamicProductConfig.getInstance().getCarouselIds();
        if (carouselIds != null && carouselIds.size() > 0) {
            templateIds.addAll(carouselIds);
        } else {
            Map<String, Template> templateMap = DynamicProductConfig.getInstance().getTemplates();
            if (templateMap.size() > 0) {
                List<Map.Entry<String, Template>> list = new ArrayList<Map.Entry<String, Template>>(templateMap.entrySet());
                // Sorts in ascending sort_index. For example, templates with indexes 3 and 1
                // compare as 3 - 1 = 2, so the one with index 1 comes first.
                Collections.sort( list, (o1, o2) -> compareBySortIndex(o1, o2));
                for (Map.Entry<String, Template> entry : list ) {
                    templateIds.add(entry.getKey());
                }
            }
        }
    }

    /**
     * Negative when the first entry's sort index is smaller, zero when equal, positive otherwise.
     */
    private static int compareBySortIndex(Map.Entry<String, Template> obj1, Map.Entry<String, Template> obj2) {
        return obj1.getValue().getSort_index() - obj2.getValue().getSort_index();
    }

    /**
     * Picks a banner url and decides how to render it: urls ending in an image suffix load into
     * bannerImage, and anything else is treated as banner JSON. Each path ends in
     * setupRecyclerView. Product info must be present, since it is dereferenced directly.
     */
    private void loadBanner() {
        UpsellFragment.initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductInfo(), bannerImage);

        String url = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        DynamicUiConfig config = DynamicProductConfig.getInstance().getUiCell("designer");
        // A non-empty designBanner in the designer UI cell overrides the product's own banner url.
        if (config != null && !TextUtils.isEmpty(config.bannerStyle.designBanner)) {
            url = config.bannerStyle.designBanner;
        }
        if (!TextUtils.isEmpty(url)) {
            // The suffix match is case-sensitive and needs no dot, so any url ending in those
            // letters takes the image path.
            if (url.endsWith("jpg") || url.endsWith("jpeg") || url.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(url, bannerImage, new ImageCacheManager.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String tag, View view, Bitmap loadedImage) {
                        // Scales the banner to full screen width while keeping its aspect ratio.
                        // For example, on a 1080 px screen a 750x300 bitmap gets height
                        // 1080*300/750 = 432, with integer division truncating. A null bitmap
                        // keeps the old params, and the list is built either way.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        if (loadedImage != null) {
                            params.width = CommonUtils.getScreenWidth(getActivity());
                            params.height = (CommonUtils.getScreenWidth(getActivity()) * loadedImage.getHeight())/loadedImage.getWidth();
                        }
                        view.setLayoutParams(params);
                        ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_XY);

                        setupRecyclerView();
                    }
                });
            } else {
                // A bundled banner JSON is chosen by workflow, and the url suffix is rewritten for
                // the network fallback. For example, in the free-product flow "x_designer.json"
                // becomes "x_free.json"; the add-another flow takes precedence over the free
                // check.
                JSONObject bannerJson = null;
                if (DynamicUpsellState.getInstance().isAddAnotherWorkflow()) {
                    bannerJson = DynamicProductConfig.getInstance().getBannerJsons().get("normal");
                    url = url.replace("_designer", "");
                } else if (DynamicUpsellState.getInstance().isFreeProduct()) {
                    bannerJson = DynamicProductConfig.getInstance().getBannerJsons().get("free");
                    url = url.replace("_designer", "_free");
                } else {
                    bannerJson = DynamicProductConfig.getInstance().getBannerJsons().get("normal");
                    // In the normal flow, urls containing giftblanket keep their "_designer"
                    // suffix.
                    if (!url.contains("giftblanket")) {
                        url = url.replace("_designer", "");
                    }
                }

                // A bundled JSON banner replaces the image view with a MaskLiveBannerView and
                // skips the network request.
                if (bannerJson != null) {
                    RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    MaskLiveBannerView bannerView = new MaskLiveBannerView(getContext());
                    bannerImage.setVisibility(View.GONE);
                    bannerView.updateBannerTitle(bannerJson);
                    bannerView.setLayoutParams(bannerParams);
                    bannerLayout.addView(bannerView);

                    setupRecyclerView();
                } else {
                    // 从网络加载
                    ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(url), new ApiObserver<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            // Builds the banner only while the fragment is still attached and the
                            // reply carries a "value" object. setupRecyclerView below runs even
                            // when no banner is added.
                            if (getContext() != null) {
                                RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                MaskLiveBannerView bannerView = new MaskLiveBannerView(getContext());
                                if (result != null) {
                                    JSONObject value = result.optJSONObject("value");
                                    if (value != null) {
                                        bannerImage.setVisibility(View.GONE);
                                        bannerView.updateBannerTitle(value);
                                        bannerView.setLayoutParams(bannerParams);
                                        bannerLayout.addView(bannerView);
                                    }
                                }
                            }

                            setupRecyclerView();
                        }

                        @Override
                        public void onFailure(String msg) {
                            // A failed request still builds the list, so the carousel appears
                            // without a banner.
                            setupRecyclerView();
                        }

                        @Override
                        public void onFinish() {

                        }
                    });
                }
            }
        } else {
            // With no banner url, there is nothing to wait for, and the list is built immediately.
            setupRecyclerView();
        }
    }

    private void setupRecyclerView() {
        // A new adapter is created over the shared templateIds list each time this runs.
        adapter = new TemplateAdapter(this, templateIds);
        recyclerView.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public boolean canScrollHorizontally() {
                // With a single template, horizontal scrolling is disabled, so that card cannot be
                // swiped away.
                return templateIds.size() > 1;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        String lastEditTemplateId = "";
        // The last edited template is looked up only when the config asks for caching; otherwise
        // the empty id is used.
        if (DynamicProductConfig.getInstance().isNeedCache()) {
            lastEditTemplateId = TemplateManager.getInstance().getLastEditTemplateId();
        }
        // Start far into the looping list so the carousel can scroll both ways
        if (templateIds.size() > 1) {
            if (templateIds.contains(lastEditTemplateId)) {
                int index = templateIds.indexOf(lastEditTemplateId);
                // Starting on a multiple of size keeps the modulo mapping aligned. For example,
                // with 4 templates and the last edit at index 2, the start is 4*5000+2 = 20002,
                // and 20002 % 4 = 2. The 5000 rounds leave plenty of room to scroll backwards.
                currentPosition = templateIds.size() * 5000 + index;
                recyclerView.scrollToPosition(currentPosition);
            } else {
                currentPosition = templateIds.size() * 5000;
                recyclerView.scrollToPosition(currentPosition);
            }
        }
        // Kept hidden until the snap helper is attached and the delays have passed, so the jump to
        // the start position is not seen.
        recyclerView.setVisibility(View.INVISIBLE);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only the idle state is recorded, so the anchor changes once per settle and not
                // on every intermediate frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View centerView = snapHelper.findSnapView(layoutManager);
                    currentPosition = recyclerView.getChildAdapterPosition(centerView);
                }
            }
        });

        // Created here but attached only after the delay. The scroll listener, onItemClicked and
        // jumpToCurrentTemplate use it from then on.
        snapHelper = new CarouselSnapHelper();
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(() -> attachSnapHelper(), 100);

        ItemClickSupport2.addTo(recyclerView).setOnItemClickListener(
                (recyclerView, position, v) -> onItemClicked(recyclerView, position, v));
    }

    /**
     * Attaches the snap helper and then schedules the reveal 200 ms later. The null checks skip
     * work after release() has cleared the fields.
     */
    private void attachSnapHelper() {
        if (snapHelper != null) {
            snapHelper.attachToRecyclerView(recyclerView);
        }
        if (handler != null) {
            handler.postDelayed(() -> showRecycler(), 200);
        }
    }

    private void showRecycler() {
        recyclerView.setVisibility(View.VISIBLE);
    }

    private void onItemClicked(RecyclerView recyclerView, int position, View v) {
        // Computed once, so the delayed runnable opens the template that was tapped even if the
        // list keeps moving.
        final int p = toRawPosition(position);
        if (p < 0) {
            return;
        }
        int[] distances = snapHelper.calculateDistanceToFinalSnap(layoutManager, layoutManager.findViewByPosition(position));
        // A zero distance on both axes means the tapped card is already centered, so the designer
        // opens immediately. Otherwise the card is first scrolled to the center, for example with
        // smoothScrollBy(120, 0) when its center is 120 px right of the container's center.
        if (distances[0] == 0 && distances[1] == 0) {
            if (activity != null) {
                activity.setTemplateId(templateIds.get(p));
                activity.jumpToDesign(templateIds.get(p));
            }
        } else {
            this.recyclerView.smoothScrollBy(distances[0], distances[1]);

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (activity != null) {
                        activity.setTemplateId(templateIds.get(p));
                        activity.jumpToDesign(templateIds.get(p));
                    }
                }
            };
            // Posted on the tapped view, so it runs on the main thread 200 ms later whether or not
            // the smooth scroll has finished.
            v.postDelayed(runnable, 200);
        }
    }

    @Override
    protected void trackView() {
        // Logs the menu view first. The enter-screen event below takes its configuration and key
        // from the first SKU when one exists, and nulls otherwise.
        McMenuTracker.trackMcMenuTemplateView("template_dynamic");

        MyDealsProductFactory.Product productInfo = MyDealsUpsellManager.getInstance().getProductInfo();
        MyDealsProductFactory.Sku sku = null;
        if (productInfo != null && productInfo.getSkus() != null && productInfo.getSkus().size() > 0) {
            sku = productInfo.getSkus().get(0);
        }
        String extras = AnalyticsTracker.getInstance().getTrackParams(MyDealsUpsellManager.getInstance().getTrackingSource()
                , MyDealsUpsellManager.getInstance().getOriginalOrderId(),
                sku != null ? sku.getConfiguration() : null,
                sku != null ? sku.getKey() : null);
        AnalyticsTracker.getInstance().trackEvent(AnalyticsTracker.EventType.EnterScreen.value,
                "dynamic_template_carousel", extras, null);
    }

    /**
     * 真实位置(数据所在位置)
     *
     * @param position 虚拟位置
     * @return 真实位置
     */
    private int toRawPosition(int position) {
        // Returns -1 for an empty list. For example, with 3 templates a virtual position of 15004
        // maps to 15004 % 3 = 1.
        if (templateIds == null || templateIds.size() == 0) {
            return -1;
        }
        return position % templateIds.size();
    }

    /**
     * Binds each virtual position to a read-only PCUView preview of the template at the
     * modulo-mapped index.
     */
    protected class TemplateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Fragment fragment;
        private ArrayList<String> templateIds;
        private float sizeScale;
        private float blankMargin;

        public TemplateAdapter(Fragment fragment, ArrayList<String> templateIds) {
            this.fragment = fragment;
            this.templateIds = templateIds;

            // Without a dynamic PCU config, sizeScale and blankMargin stay 0. That disables the
            // aspect clamp in TemplateViewHolder and removes the blank-margin term from the card
            // margin.
            DynamicProductConfig.PcuConfig pcuCfg = DynamicProductConfig.getInstance().getDynamicPCU();
            if (pcuCfg != null) {
                sizeScale = pcuCfg.overlaySizeScale;
                blankMargin = pcuCfg.overlayBlankMargin;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(fragment.getActivity()).inflate(AppResources.Layout2.item_upsell_template, parent, false);
            // The parent is passed so the card is sized from the RecyclerView's measured size at
            // creation time.
            return new TemplateViewHolder(itemView, parent, templateIds.size(), sizeScale, blankMargin);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // getRawPosition returns -1 only for an empty list, and then nothing is bound.
            if (getRawPosition(holder) < 0) {
                return;
            }

            TemplateViewHolder viewHolder = (TemplateViewHolder)holder;
            String templateId = templateIds.get(getRawPosition(viewHolder));
            // Loads the stored item for this template into the manager before reading it back, on
            // every bind.
            DynamicItemManager.getInstance().loadDynamicItemFromFile(templateId);
            DynamicItem dynamicItem = DynamicItemManager.getInstance().getDynamicItemByTemplateId(templateId);
            Template template = DynamicProductConfig.getInstance().getTemplate(dynamicItem.getTemplateId());
            Layout2 layout = DynamicProductConfig.getInstance().getLayout(dynamicItem.getTemplateId(), dynamicItem.getLayoutId());

            final int width = template.getWidth();
            final int height = template.getHeight();
            viewHolder.templateContainer.setTag(templateIds.get(getRawPosition(viewHolder)));
            // Recycled holders still hold the previous template's PCUView, so the container is
            // emptied before a new one is added.
            viewHolder.templateContainer.removeAllViews();

            ImageInfo overlay = null;
            // The overlay is chosen by the layout's overlay name when one is set, and otherwise by
            // the template's width and height. Without an overlay, the card stays empty.
            if (!TextUtils.isEmpty(layout.getOverlay())) {
                overlay = DynamicProductConfig.getInstance().getOverlay(layout.getOverlay());
            } else {
                overlay = DynamicProductConfig.getInstance().getOverlay(width, height);
            }
            if (overlay == null) {
                return;
            }

            // Must run before the preview is measured, because the description row's height is
            // subtracted from the card height below.
            addSocksOverlayDesc(viewHolder);

            String overlayUrl = overlay.url;
            // A sample image takes precedence over the overlay's regular url.
            if (!TextUtils.isEmpty(overlay.sampleUrl)) {
                overlayUrl = overlay.sampleUrl;
            }

            UpsellTemplate upsellTemplate = new UpsellTemplate();
            upsellTemplate.widthValue = (int) overlay.width;
            upsellTemplate.heightValue = (int) overlay.height;
            upsellTemplate.cropRect = new RectF(overlay.left, overlay.top, overlay.right, overlay.bottom);
            upsellTemplate.extras = overlay.margins;

            HashMap<String, PCUView.ViewParams> viewParamsMap = DynamicPcuBuilder.getInstance().getViewParamsMap(dynamicItem.getTemplateId(), overlayUrl,
                    viewHolder.width, viewHolder.height - viewHolder.descLayout.getLayoutParams().height, upsellTemplate);

            ArrayList<String> pictureSlots = DynamicPcuBuilder.getInstance().getPhotoSlotIdList(dynamicItem.getTemplateId(), dynamicItem.getLayoutId());
            ArrayList<String> captionSlots = DynamicPcuBuilder.getInstance().getCaptionSlotIdList(dynamicItem.getTemplateId(), dynamicItem.getLayoutId());
            PCUView.TemplateFlags templateFlags = new PCUView.TemplateFlags(true, false, false, false);
            viewHolder.pcuView = DynamicPcuBuilder.getInstance().initView(fragment.getActivity(),
                    templateIds.get(getRawPosition(viewHolder)), viewParamsMap, pictureSlots, captionSlots, templateFlags, new PCUView.PCUViewListener() {
                @Override
                public void onLoadingStarted(PCUView pcuView) {
                    // Editing, enabling and touch are all switched off as soon as loading starts,
                    // so the card acts purely as a preview.
                    pcuView.setEditable(false);
                    pcuView.setEnabled(false);
                    pcuView.enableTouch(false);
                }

                @Override
                public void onLoadingComplete(PCUView pcuView) {
                    // The socks description row stays hidden until the preview has finished
                    // loading.
                    showSocksBackDesc(viewHolder);
                }

                @Override
                public void onLoadingFailed(PCUView pcuView) {

                }

                @Override
                public void onClickPhoto(PCUView pcuView, String tag) {

                }

                @Override
                public void onClickCaption(PCUView pcuView, String tag) {

                }

                @Override
                public void onImageChanged(PCUView pcuView, String s, MDPhotoEditHelper mdPhotoEditHelper) {

                }

            });
            viewHolder.templateContainer.addView(viewHolder.pcuView);
        }

        @Override
        public int getItemCount() {
            // Zero or one template gives the real count, and then no looping happens. From two up,
            // the list is effectively endless: for example, 3 templates starting at 15000 still
            // leave about 715 million rounds forward.
            if (templateIds.size() < 2) {
                return templateIds.size();
            }
            // Effectively endless list so the carousel loops
            return Integer.MAX_VALUE;
        }

        /**
         * 真实位置(数据所在位置)
         *
         * @param holder
         * @return 真实位置
         */
        public int getRawPosition(RecyclerView.ViewHolder holder) {
            // Uses the layout position, so the result follows where the card currently sits in the
            // layout.
            if (templateIds.isEmpty()) {
                return -1;
            } else {
                return holder.getLayoutPosition() % templateIds.size();
            }
        }

        private void addSocksOverlayDesc(TemplateViewHolder viewHolder) {
            // Builds two equal-width columns, front and back, each with a bold title and a 12 sp
            // description, inside the 36 dp description row. The row is rebuilt on every bind
            // after removeAllViews, so rows never pile up, and it starts invisible.
            if (uiCell.styles.containsKey("socks_overlay_desc") && uiCell.styles.get("socks_overlay_desc").enabled) {
                LinearLayout descLayout = viewHolder.descLayout;
                descLayout.getLayoutParams().height = DeviceUtils.dp2px(36);
                descLayout.removeAllViews();
                descLayout.setGravity(Gravity.CENTER);

                LinearLayout horizontalLayout = new LinearLayout(getContext());
                horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);

                LinearLayout frontLayout = new LinearLayout(getContext());
                frontLayout.setOrientation(LinearLayout.VERTICAL);
                frontLayout.setGravity(Gravity.CENTER);
                TextView frontTitleView = new TextView(getContext());
                frontTitleView.setText(AppResources.DialogTextId.TXT_SOCKS_FRONT);
                frontTitleView.setIncludeFontPadding(false);
                frontTitleView.setTypeface(null, Typeface.BOLD);
                frontTitleView.setGravity(Gravity.CENTER);
                TextView frontDescView = new TextView(getContext());
                frontDescView.setTextSize(12);
                frontDescView.setText(AppResources.DialogTextId.TXT_SOCKS_BACK_DESC);
                frontDescView.setIncludeFontPadding(false);
                frontDescView.setGravity(Gravity.CENTER);
                // The front column repeats the back description but hides it, so both columns
                // reserve the same height and the titles line up.
                frontDescView.setVisibility(View.INVISIBLE);
                LinearLayout.LayoutParams frontTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                frontTitleParams.bottomMargin = DeviceUtils.dp2px(2);
                frontLayout.addView(frontTitleView, frontTitleParams);
                frontLayout.addView(frontDescView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                LinearLayout backLayout = new LinearLayout(getContext());
                backLayout.setOrientation(LinearLayout.VERTICAL);
                backLayout.setGravity(Gravity.CENTER);
                TextView backTitleView = new TextView(getContext());
                backTitleView.setText(AppResources.DialogTextId.TXT_SOCKS_BACK);
                backTitleView.setIncludeFontPadding(false);
                backTitleView.setTypeface(null, Typeface.BOLD);
                backTitleView.setGravity(Gravity.CENTER);
                TextView backDescView = new TextView(getContext());
                backDescView.setTextSize(12);
                backDescView.setIncludeFontPadding(false);
                backDescView.setText(AppResources.DialogTextId.TXT_SOCKS_BACK_DESC);
                backDescView.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams backTitleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                backTitleParams.bottomMargin = DeviceUtils.dp2px(2);
                backLayout.addView(backTitleView, backTitleParams);
                backLayout.addView(backDescView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // Zero width with weight 1 on both columns splits the row evenly.
                horizontalLayout.addView(frontLayout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                horizontalLayout.addView(backLayout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                descLayout.addView(horizontalLayout, layoutParams);

                descLayout.setVisibility(View.INVISIBLE);
            }
        }

        private void showSocksBackDesc(TemplateViewHolder viewHolder) {
            // Shows the row only when the same style check that built it passes.
            if (uiCell.styles.containsKey("socks_overlay_desc") && uiCell.styles.get("socks_overlay_desc").enabled) {
                viewHolder.descLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fixes the card's width and side margins once, when the holder is created; later binds reuse
     * these sizes.
     */
    private static class TemplateViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public FrameLayout templateContainer;
        public ProgressBar loadingBar;
        public RelativeLayout photoViewLayout;
        public PCUView pcuView;
        public ImageView photoOverlay;
        public int width;
        public int height;
        public LinearLayout descLayout;

        TemplateViewHolder(View view, ViewGroup p, int size, float sizeScale, float blankMargin) {
            super(view);

            itemView = view;
            templateContainer = (FrameLayout) view.findViewById(AppResources.Id.template_container);
            loadingBar = (ProgressBar) view.findViewById(AppResources.Id.loading);
            photoOverlay = (ImageView) view.findViewById(AppResources.Id.photo_overlay);
            photoViewLayout = (RelativeLayout)view.findViewById(AppResources.Id.photo_view_layout);
            descLayout = (LinearLayout)view.findViewById(AppResources.Id.desc_layout);

            // Starts from the parent's size at creation. With one template, that full width is
            // kept.
            width = p.getWidth();
            height = p.getHeight();
            int screenWidth = DeviceUtils.getScreenWidth();
            // With several templates, the width is clamped to 78% of the screen, then to
            // height*sizeScale. For example, with a 1080 px screen and a 1080x1400 parent,
            // 0.78*1080 gives 842, then 1400*0.6 = 840 with sizeScale 0.6.
            if (size > 1) {
                if (width > (screenWidth * 0.78f)) {
                    width = (int)(screenWidth * 0.78f);
                }
                if (sizeScale > 0) {
                    if (width > height * sizeScale) {
                        width = (int) (height * sizeScale);
                    }
                }
            }

            int pageSpace = (screenWidth - width) / 2;
            // For example, with width 840 on a 1080 screen: pageSpace = 120, max(72, 70) = 72, and
            // with blankMargin 0 the margin is (120-72)/2 = 24. With blankMargin 0.05 it becomes
            // (120-114)/2 = 3.
            int margin = (pageSpace - (int) (Math.max(pageSpace * 0.6f, (int) (screenWidth * 0.065f)) + width * blankMargin)) / 2;

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) templateContainer.getLayoutParams();
            lp.width = width;
            lp.leftMargin = margin;
            lp.rightMargin = margin;
            // The item wraps the card plus its margins, so neighboring cards show at the sides.
            itemView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            templateContainer.setLayoutParams(lp);

            ViewGroup.MarginLayoutParams descParams = (ViewGroup.MarginLayoutParams) descLayout.getLayoutParams();
            descParams.width = width;
            descParams.leftMargin = margin;
            descParams.rightMargin = margin;
            descLayout.setLayoutParams(descParams);

            loadingBar.setVisibility(View.GONE);
            photoOverlay.setVisibility(View.GONE);
            photoViewLayout.setVisibility(View.GONE);
            // Overlay, loading and photo views are never shown here. The description row stays
            // hidden unless the socks style builds and reveals it.
            descLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Snap helper that moves one card per fling and centers the target card on the container's
     * center.
     */
    public class CarouselSnapHelper extends LinearSnapHelper {
        private OrientationHelper verticalHelper, horizontalHelper;

        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
            int itemCount = layoutManager.getItemCount();
            if (itemCount == 0) {
                return RecyclerView.NO_POSITION;
            }

            View currentView = null;
            int currentPosition = RecyclerView.NO_POSITION;
            if (layoutManager.canScrollVertically()) {
                // findCenterView actually returns the child with the smallest decorated start,
                // which is the leftmost or topmost attached child.
                currentView = findCenterView(layoutManager, getVerticalHelper(layoutManager));
            } else if (layoutManager.canScrollHorizontally()) {
                currentView = findCenterView(layoutManager, getHorizontalHelper(layoutManager));
            }

            // Returning NO_POSITION leaves the fling unhandled by the snap logic.
            if (currentView == null) {
                return RecyclerView.NO_POSITION;
            }

            currentPosition = layoutManager.getPosition(currentView);
            if (currentPosition == RecyclerView.NO_POSITION) {
                return RecyclerView.NO_POSITION;
            }

            boolean forwardDirection = false;
            if (layoutManager.canScrollHorizontally()) {
                forwardDirection = velocityX > 0;
            } else {
                forwardDirection = velocityY > 0;
            }

            if (forwardDirection) {
                // A forward fling moves the candidate from the first attached child to the last
                // one.
                currentPosition += (layoutManager.getChildCount() - 1);
            }

            // Move at most one item away from the last settled position
            if (forwardDirection) {
                // The local currentPosition shadows the field, hence the qualified reference. Both
                // branches resolve to one step from the anchor: for example, with anchor 15000, a
                // forward fling gives 15001 and any other fling gives 14999; zero velocity counts
                // as backward.
                currentPosition = (TemplateCarouselFragment.this.currentPosition - currentPosition == -1) ? currentPosition : TemplateCarouselFragment.this.currentPosition + 1;
            } else {
                currentPosition = (TemplateCarouselFragment.this.currentPosition - currentPosition == 1) ? currentPosition : TemplateCarouselFragment.this.currentPosition - 1;
            }

            return currentPosition;
        }

        private View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
            int childCount = layoutManager.getChildCount();
            if (childCount == 0) {
                return null;
            }

            // The loop keeps the first child seen with the smallest start, so ties go to the lower
            // child index.
            View closestView = null;
            int startest = Integer.MAX_VALUE;

            for (int i = 0; i < childCount; i++) {
                final View child = layoutManager.getChildAt(i);
                int childStart = helper.getDecoratedStart(child);

                if (childStart < startest) {
                    startest = childStart;
                    closestView = child;
                }
            }
            return closestView;
        }

        @Override
        public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
            // Used by the attached snap helper and by onItemClicked. An axis the layout manager
            // cannot scroll gets 0.
            int[] out = new int[2];
            if (layoutManager.canScrollHorizontally()) {
                out[0] = distanceToCenter(layoutManager, targetView, getHorizontalHelper(layoutManager));
            } else {
                out[0] = 0;
            }

            if (layoutManager.canScrollVertically()) {
                out[1] = distanceToCenter(layoutManager, targetView, getVerticalHelper(layoutManager));
            } else {
                out[1] = 0;
            }
            return out;
        }

        private int distanceToCenter(RecyclerView.LayoutManager layoutManager, View targetView, OrientationHelper helper) {

            // A negative result means the child's center lies before the container's center. For
            // example, start 100 and width 840 give 520 against a container center of 540, so the
            // result is -20.
            int childCenter = helper.getDecoratedStart(targetView) + (helper.getDecoratedMeasurement(targetView) / 2);
            int containerCenter;
            if (layoutManager.getClipToPadding()) {
                containerCenter = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
            } else {
                // When the layout manager does not clip to padding, half of the helper's end
                // position is used as the container's center.
                containerCenter = helper.getEnd() / 2;
            }
            return childCenter - containerCenter;
        }

        private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
            // Helpers are created lazily and cached for the first layout manager passed in;
            // setupRecyclerView makes a new snap helper, so the cache starts fresh.
            if (verticalHelper == null) {
                verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
            }
            return verticalHelper;
        }

        private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
            if (horizontalHelper == null) {
                horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
            }
            return horizontalHelper;
        }
    }

    @Override
    protected void release() {
        // After this, jumpToCurrentTemplate returns early, delayed attaches are skipped, and no
        // new delayed reveal is posted, because each of them checks for these nulls.
        adapter = null;
        layoutManager = null;
        snapHelper = null;
        handler = null;
        System.gc();
    }

    @Override
    public void onNavBarStateChanged(boolean visible) {
        super.onNavBarStateChanged(visible);

        // Rebinds every visible card, rebuilding its preview; cards keep the sizes fixed when
        // their holders were created.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
