/*
 * Shows pillow templates in a horizontal carousel under a product banner, and opens the design
 * screen for the template the user picks. onCreateView reads the product and the template ids
 * sorted by sort index, then loadBanner shows either an image banner or a JSON-driven live banner;
 * the banner paths then call setupPager. setupPager wires the adapter, layout manager, snap
 * helper, spacing and tap handling, and the adapter maps its very large position range onto the
 * template list by modulo. currentPosition, updated when scrolling stops, is shared with
 * PillowSnapHelper, which moves at most one item per fling. The host activity must be an
 * MDUpsellTemplateActivity, because the click handlers cast to it.
 */
package com.zalrolix.screens.mydeals.upsell.product.pillow.fragment;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.TemplateMenuScreen;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.base.UpsellFragment;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateManager;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuManager;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.McDreamyManager;
import com.zalrolix.screens.mydeals.upsell.product.McDreamy.model.DreamyItemCache;
import com.zalrolix.screens.mydeals.upsell.product.pillow.model.PillowItemCache;
import com.zalrolix.screens.mydeals.upsell.product.pillow.template.PillowLayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.pillow.view.PillowView;
import com.zalrolix.screens.mydeals.upsell.product.pillow.view.PillowViewFactory;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.ItemClickSupport2;
import com.zalrolix.views.LiveBannerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment screen for the pillow upsell step. The state set up in onCreateView and setupPager is
 * dropped again in release().
 */
public class PillowUpsellFragment2 extends TemplateMenuScreen {
    private final static String TAG = PillowUpsellFragment2.class.getSimpleName();
    /**
     * Runs the delayed snap-helper attach and the reveal of the pager. release() sets it to null,
     * and setupPager creates a new one if it finds null.
     */
    private Handler handler = new Handler();

    protected View rootView;
    protected RelativeLayout bannerLayout;
    protected ImageView bannerImage;
    protected RecyclerView pagerView;
    protected PillowAdapter pagerAdapter;
    /**
     * Template ids in ascending sort-index order. The adapter keeps this same list instance, so
     * clearing or refilling it changes what the adapter shows.
     */
    protected ArrayList<String> templateIds = new ArrayList<String>();
    private AppCompatButton btnPurchase;
    private TextView tvNoThanks;
    private ProgressDialog progressDialog;

    private LinearLayoutManager layoutManager;
    private LinearSnapHelper snapHelper;
    /**
     * Adapter position of the centered item, refreshed each time scrolling goes idle.
     * PillowSnapHelper uses it as the starting point for the next fling target.
     */
    private int currentPosition;

    private List<com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku> skuList;
    private com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku sku;

    /**
     * When the fragment is shown again, the centered item is rebound so its overlay and pillow
     * preview are rebuilt. Any exception, including one thrown when the pager has not been set up
     * yet, is printed and ignored.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            try {
                View view = snapHelper.findSnapView(layoutManager);
                PillowViewHolder viewHolder = (PillowViewHolder) pagerView.findContainingViewHolder(view);
                //avoid Fucking NPE
                if (viewHolder == null)
                    return;

                // notifyItemChanged makes onBindViewHolder run again for this position, which
                // reloads the overlay and rebuilds the PillowView.
                pagerAdapter.notifyItemChanged(viewHolder.getLayoutPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * loadProductInfo must run before loadBanner, because every loadBanner path that builds the
     * pager reads templateIds. On the JSON path the pager is built later, in a network callback.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.Layout2.fragment_upsell_pillow_viewpager, container, false);
        rootView.setBackgroundColor(Color.WHITE);

        bannerLayout = (RelativeLayout) rootView.findViewById(AppResources.Id.banner_layout);
        bannerImage = (ImageView) rootView.findViewById(AppResources.Id.image_banner);
        pagerView = (RecyclerView) rootView.findViewById(AppResources.Id.pager);
        btnPurchase = (AppCompatButton) rootView.findViewById(AppResources.Id.button_purchase);
        tvNoThanks = (TextView) rootView.findViewById(AppResources.Id.txt_nothanks);

        progressDialog = new ProgressDialog(getActivity());
        loadProductInfo();
        loadBanner();
        // The underline is set through the paint flags, so the text itself stays plain.
        tvNoThanks.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvNoThanks.getPaint().setAntiAlias(true);

        tvNoThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click does something only when the label still reads the no-thanks text. For
                // any other label it does nothing.
                if (getString(AppResources.DialogTextId.TXT_NO_THANKS).equals(
                        PillowUpsellFragment2.this.tvNoThanks.getText().toString())) {
                    // If a cart item is already selected, the user is asked to confirm cancelling.
                    // Otherwise the upsell is refused straight away.
                    if (MyDealsUpsellManager.getInstance().getSelectedCartItem() != null) {
                        ((MDUpsellTemplateActivity) getActivity()).showCancelDlg();
                    } else {
                        ((MDUpsellTemplateActivity) getActivity()).refuseUpsell();
                    }
                }
            }
        });

        btnPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Uses the view the inherited snap logic treats as centered and reduces its
                    // position modulo the template count. For example, with 3 templates, layout
                    // position 15001 gives index 1, and that template id is passed to the
                    // activity.
                    View curView = snapHelper.findSnapView(layoutManager);
                    int position = pagerAdapter.getRawPosition(pagerView.findContainingViewHolder(curView));
                    ((MDUpsellTemplateActivity) getActivity()).setTemplateId(templateIds.get(position));
                    ((MDUpsellTemplateActivity) getActivity()).jumpToDesign(templateIds.get(position));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return rootView;
    }

    /**
     * Keeps the first SKU of the product, if there is one, and rebuilds templateIds from the saved
     * pillow templates. If the saved map is empty, the list stays empty and the carousel has no
     * items.
     */
    private void loadProductInfo() {
        com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Product mProduct = MyDealsUpsellManager.getInstance().getProductInfo();
        if (mProduct != null) {
            skuList = mProduct.getSkus();
        }
        templateIds.clear();
        if (skuList != null && skuList.size() > 0)
            sku = skuList.get(0);

        // Clearing before adding means calling this again refills the list instead of adding
        // duplicates.
        templateIds.clear();
        Map<String, PillowLayoutTemplate> pillowTemplates = PreferenceManager.getInstance().getPillowTemplates();
        if (pillowTemplates.size() > 0) {
            List<Map.Entry<String, PillowLayoutTemplate>> infos =
                    new ArrayList<Map.Entry<String, PillowLayoutTemplate>>(pillowTemplates.entrySet());

            Collections.sort(infos, new Comparator<Map.Entry<String, PillowLayoutTemplate>>() {
                public int compare(Map.Entry<String, PillowLayoutTemplate> o1,
                                   Map.Entry<String, PillowLayoutTemplate> o2) {
                    // Sorts ascending by sort index. For indexes 2 and 5 the result is -3, so the
                    // template with index 2 comes first.
                    return o1.getValue().getSort_index() - o2.getValue().getSort_index();
                }
            });
            for (Map.Entry<String, PillowLayoutTemplate> s : infos) {
                templateIds.add(s.getKey());
            }
        }
    }

    /**
     * Only in the McMenu workflow: relabels the purchase button and records a template view event.
     */
    @Override
    protected void trackView() {
        if (McMenuManager.getInstance().isMcMenuWorkFlow(MyDealsUpsellManager.getInstance()
                .getMdUpsellFrom(), McMenuManager.getInstance().getActiveDeepLink())) {
            btnPurchase.setText(AppResources.DialogTextId.TXT_PERSONALIZE_CUSHION);
            McMenuTracker.trackMcMenuTemplateView("template_mcdreamy");
        }
    }

    /**
     * Decides how to show the banner from the banner URL. An image URL is loaded into bannerImage;
     * any other non-empty URL is fetched as JSON. An empty URL skips straight to building the
     * pager. If there is no product info at all, this returns before the pager is set up.
     */
    private void loadBanner() {
        MyDealsProductFactory.Product mProduct = MyDealsUpsellManager.getInstance().getProductInfo();
        if (mProduct == null) {
            return;
        }
        UpsellFragment.initBannerTopMargin(mProduct ,bannerImage);
        final String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        if (!TextUtils.isEmpty(bannerUrl)) {
            // The extension check is case-sensitive, so a URL ending in "JPG" takes the JSON path.
            if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(bannerUrl, bannerImage, new ImageCacheManager.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        if (loadedImage != null && getActivity() != null) {
                            int width = CommonUtils.getScreenWidth(getActivity());
                            // Keeps the image's aspect ratio at full screen width. A 600x300 image
                            // on a 1080-pixel-wide screen gets height 1080*300/600 = 540.
                            int height = CommonUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                            relParams.width = width;
                            relParams.height = height;
                        }
                        // The layout params are applied even when no bitmap arrived. In that case
                        // they keep their earlier size.
                        view.setLayoutParams(relParams);
                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                        setupPager();
                    }
                });
            } else {
                // A URL that is not an image is treated as a JSON banner description. Its "value"
                // object supplies the banner title.
                ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(bannerUrl),
                        new ApiObserver<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject bannerInfo) {
                                if (getContext() != null) {
                                    RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.MATCH_PARENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);

                                    LiveBannerView bannerView = new LiveBannerView(getContext());
                                    if (bannerInfo != null) {
                                        JSONObject title = bannerInfo.optJSONObject("value");
                                        if (title != null) {
                                            // When both "add_another" and "free" are present and
                                            // not null, the title is chosen by the add-another
                                            // workflow flag. Otherwise the whole "value" object is
                                            // used as the title.
                                            if (!title.isNull("add_another") && !title.isNull("free")) {
                                                if (McDreamyManager.getInstance().isAddAnotherWorkflow()) {
                                                    bannerView.updateBannerTitle(title.optJSONObject("add_another"));
                                                } else {
                                                    bannerView.updateBannerTitle(title.optJSONObject("free"));
                                                }
                                            } else {
                                                bannerView.updateBannerTitle(title);
                                            }

                                            bannerView.setLayoutParams(relParams);
                                            // The live banner is added only when the response has
                                            // a "value" object. Without one, the banner area stays
                                            // empty.
                                            bannerLayout.addView(bannerView);
                                        }
                                    }
                                }
                                // The pager is built after a success whether or not a banner was
                                // added, and onFailure builds it too.
                                setupPager();
                            }

                            @Override
                            public void onFailure(String message) {
                                setupPager();
                            }

                            @Override
                            public void onFinish() {

                            }
                        });
            }
        } else {
            setupPager();
        }
    }

    /**
     * Builds the carousel. Two or more templates start near the middle of the adapter's range. The
     * pager stays invisible until the snap helper is attached. Taps either open the centered
     * template or first center the tapped one.
     */
    private void setupPager() {
        pagerAdapter = new PillowAdapter(this, templateIds);

        pagerView.setAdapter(pagerAdapter);

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        pagerView.setLayoutManager(layoutManager);
        String lastEditTemplateId = TemplateManager.getInstance().getLastEditTemplateId();

        // start far from both ends so the looping carousel can be scrolled either way
        if (templateIds.size() > 1) {
            if (templateIds.contains(lastEditTemplateId)){
                // Lands on the last edited template, far from position 0. For example, with 4
                // templates and the last edited one at index 2, the start is 4*5000+2 = 20002, and
                // 20002 % 4 = 2.
                currentPosition = templateIds.size() * 5000 + templateIds.indexOf(lastEditTemplateId);
                pagerView.scrollToPosition(currentPosition);
            } else {
                currentPosition = templateIds.size() * 5000;
                pagerView.scrollToPosition(currentPosition);
            }
        }
        // Stays hidden until the delayed tasks below attach the snap helper (after 100 ms) and
        // then show the pager (200 ms after that).
        pagerView.setVisibility(View.INVISIBLE);

        pagerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE){
                    View view = snapHelper.findSnapView(layoutManager);
                    // Records the position of the item the inherited center-based snap logic
                    // picks, once the scroll has settled.
                    currentPosition = pagerView.getChildAdapterPosition(view);
                }
            }
        });

        // Created after the scroll listener is added. The listener reads snapHelper only when a
        // scroll goes idle, so it is set by then.
        snapHelper = new PillowSnapHelper();
        if (handler == null) {
            handler = new Handler();
        }
        // Both posted tasks check for null, because release() may clear snapHelper and handler
        // before they run.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (snapHelper != null){
                    snapHelper.attachToRecyclerView(pagerView);
                }
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pagerView.setVisibility(View.VISIBLE);
                        }
                    }, 200);
                }
            }
        },100);


        // 定义2个item之间的间隔
        RecyclerView.ItemDecoration itemDecoration = new ItemSpacingDecoration(-10);
        // The negative spacing gives every item negative left and right offsets. Neighbouring
        // cells are pulled together and overlap, instead of being separated by a gap.
        pagerView.addItemDecoration(itemDecoration);
        ItemClickSupport2.addTo(pagerView).setOnItemClickListener(new ItemClickSupport2.ItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, final int position, final View v) {
                // Turns the very large adapter position into an index into templateIds. A result
                // of -1 means there are no templates.
                final int templateIndex = getTemplateIndex(position);
                if (templateIndex < 0)
                    return;
                View child = layoutManager.findViewByPosition(position);
                int[] distances = snapHelper.calculateDistanceToFinalSnap(layoutManager, child);
                // A zero distance on both axes means the tapped item is already centered, so its
                // design opens immediately.
                if (distances[0] == 0 && distances[1] == 0) {
                    ((MDUpsellTemplateActivity) getActivity()).setTemplateId(templateIds.get(templateIndex));
                    ((MDUpsellTemplateActivity) getActivity()).jumpToDesign(templateIds.get(templateIndex));
                } else {
                    // Otherwise the tapped item is scrolled to the center first, and the design
                    // opens 200 ms later with the index captured at tap time.
                    pagerView.smoothScrollBy(distances[0], distances[1]);
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((MDUpsellTemplateActivity) getActivity()).setTemplateId(templateIds.get(templateIndex));
                            ((MDUpsellTemplateActivity) getActivity()).jumpToDesign(templateIds.get(templateIndex));
                        }
                    }, 200);
                }

            }
        });
    }

    /**
     * Maps an adapter position to a template index by modulo. Returns -1 when the list is null or
     * empty.
     */
    private int getTemplateIndex(int adapterPosition) {
        if (templateIds == null || templateIds.size() == 0)
            return -1;
        return adapterPosition % templateIds.size();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns the same pillow overlay drawable for every template; the templateId argument is not
     * used.
     */
    private String getOverlayUri(String templateId) {
        return "drawable://" + AppResources.DiecutResources.pcu_overlay_pillow;
    }

    /**
     * Drops the pager objects and the handler. The delayed tasks in setupPager check for these
     * nulls before using them.
     */
    @Override
    protected void release() {
        pagerAdapter = null;
        layoutManager = null;
        snapHelper = null;
        handler = null;
        System.gc();
    }

    /**
     * A nav bar change can change the pager height, and onBindViewHolder reads that height into
     * each cell. So every item is rebound.
     */
    @Override
    public void onNavBarStateChanged(boolean show) {
        super.onNavBarStateChanged(show);
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds one carousel cell. The cell starts square at the parent's height and is narrowed to at
     * most four fifths of the screen width. For example, with parent height 900 on a 1080-wide
     * screen the limit is 864, so the cell is 864 wide and 900 high.
     */
    private static class PillowViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public FrameLayout templateContainer;
        public ProgressBar loadingBar;
        public ImageView photoOverlay;
        public RelativeLayout photoViewLayout;
        public PillowView pillowView;

        public int cellWidth;
        public int cellHeight;
        public int cellPadding;


        PillowViewHolder(View v, ViewGroup parent) {
            super(v);
            itemView = v;
            templateContainer = (FrameLayout) v.findViewById(AppResources.Id.template_container);

            loadingBar = (ProgressBar) v.findViewById(AppResources.Id.loading);
            photoOverlay = (ImageView) v.findViewById(AppResources.Id.photo_overlay);

            photoViewLayout = (RelativeLayout) v.findViewById(AppResources.Id.photo_view_layout);

            cellWidth = cellHeight = parent.getHeight();

            int tempW = (int) (CommonUtils.getScreenWidth((FragmentActivity) parent.getContext()) / 5f * 4f);

            if (cellWidth > tempW)
                cellWidth = tempW;

            // With zero padding, the item's width equals cellWidth.
            cellPadding = 0;
            v.getLayoutParams().width = cellWidth + cellPadding;
            v.setPadding(cellPadding, 0, 0, 0);

            templateContainer.getLayoutParams().width = cellWidth;
        }
    }

    /**
     * Serves a virtual list that loops over the template ids once there are two or more. Each bind
     * loads the template's item cache, then the overlay image, and only after that builds the
     * pillow preview.
     */
    protected class PillowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<String> templateList;
        private Fragment fragment;

        public PillowAdapter(Fragment fragment, ArrayList<String> templateIds) {
            this.fragment = fragment;
            this.templateList = templateIds;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PillowViewHolder(LayoutInflater.from(fragment.getActivity()).inflate(
                    AppResources.Layout2.item_upsell_template, parent, false), parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Uses the holder's layout position, not the position argument. A negative result only
            // happens when the template list is empty.
            if (getRawPosition(holder) < 0) {
                return;
            }
            final PillowViewHolder viewHolder = (PillowViewHolder) holder;
            final PillowLayoutTemplate pillowTemplate = PreferenceManager.getInstance().getPillowTemplate(templateList.get(getRawPosition(viewHolder)));
            // Loads the saved item for this template into the Dreamy cache or the pillow cache,
            // depending on the Dreamy mode flag.
            if (McDreamyManager.getInstance().isMcDreamy()) {
                DreamyItemCache.getInstance().loadDreamyItemFromFile(pillowTemplate.getTemplateId());
            } else {
                PillowItemCache.getInstance().loadPillowItemFromFile(pillowTemplate.getTemplateId());
            }
            // Takes the cell height from the pager at bind time, so later pager height changes
            // reach the cell when it is rebound.
            viewHolder.cellHeight = pagerView.getHeight();
            viewHolder.templateContainer.setTag(templateList.get(getRawPosition(viewHolder)));
            viewHolder.loadingBar.setVisibility(View.VISIBLE);
            // Clears the overlay left from this recycled holder's previous template while the new
            // one loads.
            viewHolder.photoOverlay.setImageBitmap(null);
            viewHolder.photoOverlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
            final String photoOverlay = ((PillowUpsellFragment2) fragment).getOverlayUri(templateList.get(getRawPosition(viewHolder)));

            // The overlay is requested at a fixed target size. Nothing further happens until it
            // has loaded.
            ImageCacheManager.getInstance().loadImage(photoOverlay, new com.nostra13.universalimageloader.core.assist.ImageSize(911, 887), new ImageCacheManager.ImageLoadListener() {
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    // Only a loaded bitmap hides the spinner and builds the preview. If loading
                    // fails, the spinner stays visible.
                    if (loadedImage != null) {
                        viewHolder.loadingBar.setVisibility(View.GONE);
                        viewHolder.photoOverlay.setImageBitmap(loadedImage);

                        bindPillowView(viewHolder);
                    }
                }
            });
        }

        /**
         * Fewer than two templates gives the real count, so there is no looping. Otherwise the
         * count is Integer.MAX_VALUE, which makes scrolling effectively endless, and positions are
         * reduced modulo the list size.
         */
        @Override
        public int getItemCount() {
            if (templateList.size() < 2) {
                return templateList.size();
            }
            return Integer.MAX_VALUE;
        }

        /**
         * Reduces the holder's layout position modulo the template count. Returns -1 for an empty
         * list.
         */
        public int getRawPosition(RecyclerView.ViewHolder holder) {
            if (!templateList.isEmpty()) {
                return holder.getLayoutPosition() % templateList.size();
            }
            return -1;
        }

        /**
         * Puts a new, non-interactive PillowView into the cell, sized and placed by
         * buildLayoutParams. Nothing is built when no params can be made or the fragment has lost
         * its activity.
         */
        private void bindPillowView(PillowViewHolder viewHolder){
            FrameLayout.LayoutParams params = buildLayoutParams(viewHolder);
            if(params == null){
                return;
            }

            try {
                PillowLayoutTemplate template = PreferenceManager.getInstance().getPillowTemplate(templateList.get(getRawPosition(viewHolder)));
                if (template != null && fragment.getActivity() != null) {
                    PillowView pillowView = PillowViewFactory.getInstance().getView(fragment.getActivity(), template, params.width, params.height, new PillowView.ViewFlags(false, false, false, false), null);
                    // The holder is recycled, so the previous template's view is removed before
                    // the new one is added.
                    viewHolder.photoViewLayout.removeAllViews();
                    pillowView.setEditable(false);
                    pillowView.setEnabled(false);
                    pillowView.enableTouch(false);
                    viewHolder.photoViewLayout.addView(pillowView);
                    viewHolder.pillowView = pillowView;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Fits the upsell template into the cell, centered, and places photoViewLayout over the
         * template's crop rectangle in cell pixels. Returns null when the list is empty or the
         * template has no crop rectangle.
         */
        private FrameLayout.LayoutParams buildLayoutParams(PillowViewHolder viewHolder){
            SizeTypeController.SizeDescription sizeDesc = SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1, 1, 105);

            int pos= getRawPosition(viewHolder);
            if (pos == -1) return null;

            String templateId = templateList.get(pos);
            PillowLayoutTemplate layoutTemplate = PreferenceManager.getInstance().getPillowTemplate(templateId);

            final UpsellTemplate template = UpsellTemplate.createUpsellTemplate(null, sizeDesc, MyDealsUpsellManager.getInstance().getProductInfo().getType());

            if (template == null || template.cropRect == null) {
                return null;
            }

            // The same factor scales the template's size, its crop rectangle and the full-bleed
            // margin, so they stay in proportion inside the cell.
            float scale = CommonUtils.getScaleForFitCenter(viewHolder.cellWidth, viewHolder.cellHeight,template.widthValue,template.heightValue);

            // full-bleed templates are previewed with an extra edge around the print area
            float fullBleedPreviewWidth = 0f;
            float fullBleedPreviewHeight = 0f;

            if(layoutTemplate != null){
                if(layoutTemplate.isFullBleedTemplate()){
                    // Full-bleed templates grow the preview by a fixed fraction of the crop width
                    // and height.
                    fullBleedPreviewWidth = template.cropRect.width() * 0.08571429f;
                    fullBleedPreviewHeight = template.cropRect.height() * 0.08571429f;
                }
            }

             float centerxOffset =((float) viewHolder.cellWidth - scale * (float) template.widthValue) / 2;
             // Centering offsets for the scaled template. For example, an 864x900 cell holding a
             // 1000x1000 template at scale 0.864 gives offsets 0 and 18.
             float centeryOffset =((float) viewHolder.cellHeight - scale * (float) template.heightValue)/ 2;

            if (template.cropRect == null){
                return null;
            }
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (scale * (template.cropRect.width() + fullBleedPreviewWidth)),(int) (scale * (template.cropRect.height() + fullBleedPreviewHeight)));
            // Half the full-bleed margin is taken off each side, so the enlarged area stays
            // centered on the crop rectangle. In the example above, a crop left of 50 with no
            // bleed gives leftMargin (int)(43.2 + 0) = 43.
            params.leftMargin = (int) (scale * (template.cropRect.left - fullBleedPreviewWidth / 2) + centerxOffset);
            params.topMargin = (int) (scale * (template.cropRect.top - fullBleedPreviewHeight / 2) + centeryOffset);
            params.gravity = Gravity.LEFT | Gravity.TOP;
            // The params are set on the holder's layout here and also returned, so bindPillowView
            // can size the PillowView to match.
            viewHolder.photoViewLayout.setLayoutParams(params);
            return  params;

        }
    }

    /**
     * Gives every item the same offset on both sides, converted from dp to pixels once, when the
     * decoration is created.
     */
    public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        int spacingPx;

        public ItemSpacingDecoration(int spacingDp) {
            spacingPx = CommonUtils.dipToPixels(AppConfig.getApplication(), spacingDp);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.right = spacingPx;
            outRect.left = spacingPx;
        }
    }

    /**
     * Snap helper that moves the carousel by exactly one item per fling, counted from
     * currentPosition. Distances are measured between item centers.
     */
    public class PillowSnapHelper extends LinearSnapHelper {

        private OrientationHelper mVerticalHelper;
        private OrientationHelper mHorizontalHelper;


        /**
         * A forward fling targets the edge view plus the visible child count minus one. That
         * target is accepted only if it is exactly one step from currentPosition; otherwise
         * currentPosition ± 1 is used. For example, with currentPosition 15000 and three visible
         * children starting at 15000, a forward fling computes 15002 and returns 15001.
         */
        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX,
                                          int velocityY) {
            if (layoutManager.getItemCount() == 0) {
                return RecyclerView.NO_POSITION;
            }

            View view;
            if (layoutManager.canScrollVertically()) {
                view = findSnapView(layoutManager, getVerticalHelper(layoutManager));
            } else if (layoutManager.canScrollHorizontally()) {
                view = findSnapView(layoutManager, getHorizontalHelper(layoutManager));
            } else {
                return RecyclerView.NO_POSITION;
            }

            if (view == null) {
                return RecyclerView.NO_POSITION;
            }


            int position = layoutManager.getPosition(view);
            if (position == RecyclerView.NO_POSITION) {
                return RecyclerView.NO_POSITION;
            }

            // Direction comes from the velocity on the scrolling axis. Zero velocity counts as
            // backward.
            final boolean forwardDirection = layoutManager.canScrollHorizontally() ? velocityX > 0 : velocityY > 0;
            if (forwardDirection) {
                position += layoutManager.getChildCount() - 1;
            }
            if (forwardDirection) {
                if (currentPosition - position == -1) {
                    return position;
                } else {
                    return currentPosition + 1;
                }
            } else {
                if (currentPosition - position == 1) {
                    return position;
                } else {
                    return currentPosition - 1;
                }
            }
        }


        /**
         * Picks the child with the smallest decorated start, which is the leftmost edge for this
         * horizontal list. The inherited one-argument findSnapView, used elsewhere in this class,
         * instead picks the child nearest the center.
         */
        private View findSnapView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {

            int childCount = layoutManager.getChildCount();
            if (childCount == 0) {
                return null;
            }

            View closestChild = null;
            // Smallest start seen so far. Integer.MAX_VALUE lets the first child always replace
            // it.
            int closestChild10 = Integer.MAX_VALUE;

            for (int i = 0; i < childCount; i++) {
                final View child = layoutManager.getChildAt(i);
                int childStart = helper.getDecoratedStart(child);

                if (childStart < closestChild10) {
                    closestChild = child;
                    closestChild10 = childStart;
                }
            }

            return closestChild;
        }


        /**
         * Returns how far to scroll so the target's center meets the container's center. The axis
         * that cannot scroll gets 0.
         */
        @Override
        public int[] calculateDistanceToFinalSnap(
                RecyclerView.LayoutManager layoutManager, View targetView) {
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


        /**
         * A positive result means the child's center is past the container center. For example,
         * with a 1080 space and no padding the center is 540, so a child starting at 100 with
         * width 864 has center 532 and gives -8.
         */
        private int distanceToCenter(RecyclerView.LayoutManager layoutManager,
                                     View targetView, OrientationHelper helper) {
            final int childCenter = helper.getDecoratedStart(targetView)
                    + (helper.getDecoratedMeasurement(targetView) / 2);
            final int containerCenter;
            if (layoutManager.getClipToPadding()) {
                containerCenter = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
            } else {
                // When padding is not clipped, half of the helper's end position is used as the
                // center.
                containerCenter = helper.getEnd() / 2;
            }
            return childCenter - containerCenter;
        }


        /**
         * Created on first use and then reused on later calls, whatever layoutManager those calls
         * pass.
         */
        private OrientationHelper getVerticalHelper(
                RecyclerView.LayoutManager layoutManager) {
            if (mVerticalHelper == null) {
                mVerticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
            }
            return mVerticalHelper;
        }


        /**
         * Cached in the same way as the vertical helper: built once from the first layout manager
         * it is given.
         */
        private OrientationHelper getHorizontalHelper(
                RecyclerView.LayoutManager layoutManager) {
            if (mHorizontalHelper == null) {
                mHorizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
            }
            return mHorizontalHelper;
        }

    }
}
