/*
 * Shows a horizontally swiping, endlessly looping carousel of blanket layout templates whose size
 * matches the selected SKU, under a banner, with purchase and decline actions. onCreateView fills
 * templateIds through loadTemplates, then setupBanner loads either a plain image banner or a
 * JSON-described live banner, and calls setupPager once the banner request settles. The adapter
 * maps its very large virtual positions back to template indices by modulo, and the pager starts
 * near index size*5000 so it can be swiped both ways. The shared selection is BlanketManager's
 * current template id: taps write it, and onHiddenChanged reads it to decide between rebinding one
 * card and rebuilding the list. Choosing a card, by tap or by the purchase button, passes its
 * template id to the hosting MDUpsellTemplateActivity.
 */
package com.zalrolix.screens.mydeals.upsell.product.McBlanket;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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

import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.resources.R;
import com.zalrolix.screens.TemplateMenuScreen;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.base.UpsellFragment;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuManager;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketItem;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.model.BlanketManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.LayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.TemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.view.BlanketViewFactory;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.ItemClickSupport2;
import com.zalrolix.views.LiveBannerView;
import com.zalrolix.views.pcuview.PCUView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Carousel screen for blanket templates; the nested adapter, snap helper and decoration read this
 * fragment's fields directly.
 */
public class UpsellBlanketFragment extends TemplateMenuScreen {
    private static final String TAG = UpsellBlanketFragment.class.getSimpleName();
    protected View rootView;
    protected RelativeLayout bannerContainer;
    protected ImageView bannerImage;
    protected RecyclerView pager;
    private AppCompatButton purchaseButton;
    private TextView noThanksText;
    protected TemplateAdapter adapter;
    private ProgressDialog progressDialog;
    private LinearLayoutManager layoutManager;
    private LinearSnapHelper snapHelper;
    /**
     * Adapter position of the snapped card. It is set when scrolling goes idle and when
     * onHiddenChanged rebuilds the list, and TemplateSnapHelper steps one card from it on each
     * fling.
     */
    private int currentPosition;

    /**
     * Runs the delayed snap-helper attach and reveal in setupPager; release nulls it and
     * setupPager recreates it if needed.
     */
    private Handler handler = new Handler();

    /**
     * Set by loadTemplates; its width and height choose which templates are listed, and
     * onHiddenChanged compares its key with the SKU resolved on return.
     */
    private MyDealsProductFactory.Sku currentSku;


    /**
     * The adapter keeps this same list object, so loadTemplates clearing and refilling it changes
     * what the adapter shows; the adapter must be notified afterwards.
     */
    protected ArrayList<String> templateIds = new ArrayList<>();

    /**
     * On becoming visible, the SKU of the current template is resolved again. If its key matches
     * currentSku, only the snapped card is rebound; otherwise the template list is rebuilt for the
     * new size. Any exception, such as a null lookup, is caught and printed, and the pager is left
     * as it was.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){

            try{
                String currentTemplateId = BlanketManager.getInstance().getCurrentTemplateID();
                LayoutTemplate layoutTemplate = TemplateManager.getInstance().get(currentTemplateId);
                BlanketItem blanketItem = BlanketManager.getInstance().getBlanketItem(layoutTemplate.getGroupIdentifer());
                MyDealsProductFactory.Sku sku = McBlanketManager.getInstance().getSkuInfo(blanketItem.getSkuKey());
                // currentSku still holds the previous SKU here, because loadTemplates has not run
                // yet on this path.
                if(TextUtils.equals(sku.getKey() , currentSku.getKey())){
                    View view = snapHelper.findSnapView(layoutManager);
                    TemplateViewHolder holder = (TemplateViewHolder) pager.findContainingViewHolder(view);
                    // No card is snapped, so there is nothing to rebind.
                    if (holder == null) return;
                    adapter.notifyItemChanged(holder.getLayoutPosition());

                } else {
                    // Refills templateIds in place, which the adapter shares, before the data-set
                    // notification.
                    loadTemplates();
                    adapter.notifyDataSetChanged();
                    if (templateIds.size() > 1) {
                        String newTemplateId = BlanketManager.getInstance().getCurrentTemplateID();
                        // Example: 3 templates with the current id at index 2 give 15002, and
                        // 15002 % 3 = 2 binds that template. An id missing from the list gives
                        // indexOf -1, which Math.max turns into index 0 (position 15000).
                        currentPosition = templateIds.size()*5000 + Math.max(0, templateIds.indexOf(newTemplateId));
                        pager.scrollToPosition(currentPosition);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The order matters: loadTemplates must fill templateIds before setupBanner, because
     * setupPager is reached from the banner callbacks or directly, and it builds the adapter from
     * that list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_upsell_blanket_viewpager, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        bannerContainer = (RelativeLayout) rootView.findViewById(R.id.banner_layout);
        bannerImage = (ImageView) rootView.findViewById(R.id.image_banner);
        pager = (RecyclerView) rootView.findViewById(R.id.pager);
        purchaseButton = rootView.findViewById(R.id.button_purchase);
        noThanksText = (TextView) rootView.findViewById(R.id.txt_nothanks);
        progressDialog = new ProgressDialog(getActivity());
        loadTemplates();
        setupBanner();

        noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksText.getPaint().setAntiAlias(true);
        noThanksText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap only acts while the label reads the no-thanks string. With a selected
                // cart item it asks for confirmation through showCancelDlg; otherwise it refuses
                // the upsell right away.
                if(getString(R.string.TXT_NO_THANKS).equals(noThanksText.getText().toString())){
                    if(MyDealsUpsellManager.getInstance().getSelectedCartItem() != null){
                        ((MDUpsellTemplateActivity) getActivity()).showCancelDlg();
                    } else {
                        ((MDUpsellTemplateActivity) getActivity()).refuseUpsell();

                    }
                }

            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // The snapped card's layout position is mapped to a template index, and that
                    // id goes to the activity. Any exception on the way is caught and printed, so
                    // the tap does nothing. This includes a null snapHelper before setupPager has
                    // run, or index -1 from an empty list.
                    try{
                        View view = snapHelper.findSnapView(layoutManager);
                        RecyclerView.ViewHolder holder = pager.findContainingViewHolder(view);
                        int position = adapter.getRawPosition(holder);

                        ((MDUpsellTemplateActivity) getActivity()).setTemplateId(templateIds.get(position));
                        ((MDUpsellTemplateActivity) getActivity()).jumpToItemView(templateIds.get(position));

                    } catch (Exception e){
                        e.printStackTrace();
                    }

            }
        });

        return rootView;
    }

    @Override
    protected void trackView() {
        // Tracking fires only when the upsell source and active deep link place the user in the
        // McMenu workflow.
        if (McMenuManager.getInstance().isMcMenuWorkFlow(MyDealsUpsellManager.getInstance().getMdUpsellFrom(), McMenuManager.getInstance().getActiveDeepLink())) {
            McMenuTracker.trackMcMenuTemplateView("template_mcblanket");
        }
    }

    /**
     * Resolves the current SKU and collects the ids of the templates matching its size
     */
    private void loadTemplates() {
        // The SKU is resolved in one of four ways. With no current template id, the default SKU is
        // used. With an id whose template is unknown, the default is also used. With a blanket
        // item whose SKU is unknown, the default is used and its key is written back onto the
        // item, so later lookups agree. Otherwise the blanket item's own SKU is used. restoreItems
        // is fed the templates for the current id before the item is looked up.
        String currentTemplateId = BlanketManager.getInstance().getCurrentTemplateID();

        if (TextUtils.isEmpty(currentTemplateId)) {
            String defaultSkuMetaData = McBlanketManager.getInstance().getDefaultSkuKey();
            currentSku = McBlanketManager.getInstance().getSkuInfo(defaultSkuMetaData);
        } else {
            ArrayList<LayoutTemplate> templateIdList= TemplateManager.getInstance().getTemplatesByTemplateId(currentTemplateId);
            BlanketManager.getInstance().restoreItems(templateIdList);
            LayoutTemplate layoutTemplate = TemplateManager.getInstance().get(currentTemplateId);
            if(layoutTemplate == null ){
                String defaultSkuKey = McBlanketManager.getInstance().getDefaultSkuKey();
                currentSku = McBlanketManager.getInstance().getSkuInfo(defaultSkuKey);
            } else {
                BlanketItem blanketItem = BlanketManager.getInstance().getBlanketItem(layoutTemplate.getGroupIdentifer());
                currentSku = McBlanketManager.getInstance().getSkuInfo(blanketItem.getSkuKey());
                if(currentSku == null){
                    String defaultSkuKey = McBlanketManager.getInstance().getDefaultSkuKey();
                    currentSku = McBlanketManager.getInstance().getSkuInfo(defaultSkuKey);
                    blanketItem.setSkuKey(defaultSkuKey);
                }

            }
        }


        // The SKU stores its size as strings. They are parsed here and select the templates of
        // exactly that width and height.
        int width = Integer.parseInt(currentSku.getSizeWidth());
        int height =Integer.parseInt(currentSku.getSizeHeight());
        ArrayList<LayoutTemplate> templates = new ArrayList<>(TemplateManager.getInstance().getTemplates(width,height));
        // The list is cleared in place rather than replaced, because the adapter holds this same
        // object. When no template matches, the list stays empty and the carousel shows nothing.
        templateIds.clear();
        if(!templates.isEmpty()){
            for(LayoutTemplate layoutTemplate : templates){
                templateIds.add(layoutTemplate.getTemplateId());
            }
        }
    }

    /**
     * Pager setup waits on the banner. It runs after an image banner finishes loading, after the
     * JSON request succeeds or fails, or at once when there is no banner URL.
     */
    private void setupBanner()
    {
        UpsellFragment.initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductInfo(), bannerImage);

        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        if (!TextUtils.isEmpty(bannerUrl)) {
            // URLs ending in jpg, jpeg or png are loaded as images; any other URL is fetched as
            // JSON describing a live banner.
            if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(bannerUrl, bannerImage, new ImageCacheManager.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        if (loadedImage != null) {
                            params.width = CommonUtils.getScreenWidth(getActivity());
                            // The height keeps the image's aspect ratio at full screen width.
                            // Example: screen 1080 and image 1200x400 give 1080*400/1200 = 360.
                            // Multiplying first keeps integer precision.
                            params.height = CommonUtils.getScreenWidth(getActivity()) * loadedImage.getHeight()/loadedImage.getWidth();
                        }
                        view.setLayoutParams(params);
                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                        setupPager();
                    }
                });
            } else {

                ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(bannerUrl),
                        new ApiObserver<JSONObject>() {
                            @Override
                            public void onSuccess(JSONObject model) {
                                // A detached fragment has no context, so the live banner is
                                // skipped, but setupPager below still runs.
                                if (getContext() != null) {

                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    LiveBannerView bannerView = new LiveBannerView(getContext());

                                    if (model != null) {
                                        JSONObject bannerObj = model.optJSONObject("value");
                                        if(bannerObj != null) {
                                            // The static image is hidden only when the response
                                            // has a "value" object; otherwise it stays as it was.
                                            bannerImage.setVisibility(View.GONE);
                                            // The "add_another" entry is used in the add-another
                                            // workflow and the "free" entry otherwise.
                                            bannerView.updateBannerTitle(bannerObj.optJSONObject(McBlanketManager.getInstance().isAddAnotherWorkflow() ? "add_another":"free"));
                                            bannerView.setLayoutParams(params);
                                            bannerContainer.addView(bannerView);
                                        }
                                    }
                                }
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
     * The adapter, layout manager, snap helper, scroll listener, spacing decoration and item-click
     * handling are all installed on the pager here. Within this file, setupBanner from
     * onCreateView is the only caller, and it reaches this method once on each banner path.
     */
    private void setupPager() {
        adapter = new TemplateAdapter(this, templateIds);
        pager.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        pager.setLayoutManager(layoutManager);

        String currentTemplateId = BlanketManager.getInstance().getCurrentTemplateID();
        TemplateManager.getInstance().getTemplatesByTemplateId(currentTemplateId);

        // With zero or one template the adapter does not loop, so the pager stays at position 0.
        if (templateIds.size() > 1) {

            // start far into the endless list so it can be scrolled both ways
            if(templateIds.contains(currentTemplateId)){
                // Example: 4 templates with the current id at index 1 start at 20001, and 20001 %
                // 4 = 1. Thousands of copies lie on either side.
                pager.scrollToPosition(templateIds.size()*5000 + templateIds.indexOf(currentTemplateId));
            } else {
                pager.scrollToPosition(templateIds.size()*5000);
            }

        }

        // The pager stays invisible for about 300 ms. The snap helper is attached after 100 ms,
        // and the pager is shown 200 ms after that.
        pager.setVisibility(View.INVISIBLE);
        pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // currentPosition changes only once scrolling stops, so during a fling it still
                // holds the card the gesture started from.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View view = snapHelper.findSnapView(layoutManager);
                    currentPosition = pager.getChildAdapterPosition(view);
                }
            }
        });
        snapHelper = new TemplateSnapHelper();
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The null checks let these delayed runnables do nothing when release has already
                // cleared the fields.
                if (snapHelper != null) {
                    snapHelper.attachToRecyclerView(pager);

                }
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pager.setVisibility(View.VISIBLE);
                        }
                    }, 200);

                }
            }
        }, 100);

        // A negative -10 dp is applied on both sides of every item, so neighbouring cards overlap
        // by 20 dp in total.
        ItemSpacingDecoration decoration = new ItemSpacingDecoration(-10);
        pager.addItemDecoration(decoration);

        ItemClickSupport2.addTo(pager).setOnItemClickListener(new ItemClickSupport2.ItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Maps the virtual adapter position to a template index; -1 means the list is
                // empty.
                final int p = getWrappedPosition(position);
                if(p < 0) return;

                // The selection is recorded before any scrolling, so onHiddenChanged later finds
                // this template.
                BlanketManager.getInstance().setCurrentTemplateID(templateIds.get(p));
                // An off-center card is first scrolled to the center and handed to the activity
                // 200 ms later. A card that is already centered, with both distances zero, is
                // handed over at once.
                int[] distances = snapHelper.calculateDistanceToFinalSnap(layoutManager,layoutManager.findViewByPosition(position));
                if((distances[0] == 0 && distances[1] == 0) == false){
                    pager.smoothScrollBy(distances[0],distances[1]);
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((MDUpsellTemplateActivity) getActivity()).setTemplateId(templateIds.get(p));
                            ((MDUpsellTemplateActivity) getActivity()).jumpToItemView(templateIds.get(p));

                        }
                    },200);
                } else {
                    ((MDUpsellTemplateActivity) getActivity()).setTemplateId(templateIds.get(p));
                    ((MDUpsellTemplateActivity) getActivity()).jumpToItemView(templateIds.get(p));

                }


            }
        });


    }

    /**
     * Reduces a virtual position to a template index. Example: 20002 with 4 templates gives 2. An
     * empty or null list gives -1.
     */
    private int getWrappedPosition(int n) {
        if (templateIds == null || templateIds.size() == 0) return -1;
        return n % templateIds.size();
    }

    @Override
    public void onResume()
    {
        super.onResume();


    }


    /**
     * Drops the adapter, layout manager, snap helper and handler; pending runnables check the last
     * two for null. System.gc only asks the runtime to collect.
     */
    @Override
    protected void release()
    {
        adapter = null;
        layoutManager = null;
        snapHelper = null;
        handler = null;
        System.gc();
    }

    /**
     * Rebinding every card recomputes card widths from the pager's current size.
     */
    @Override
    public void onNavBarStateChanged(boolean isVisible) {
        super.onNavBarStateChanged(isVisible);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Holds one carousel card. The constructor sizes it as a square based on the parent's height,
     * capped at four fifths of the screen width. Example: parent height 900 and screen 1080 give a
     * cap of 864, so the width is 864. onBindViewHolder later recomputes the width from the pager.
     */
    private static class TemplateViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        public FrameLayout container;
        public PCUView pcuView;
        public ProgressBar loadingBar;
        public ImageView overlayImage;
        public RelativeLayout photoViewLayout;
        public int width;
        public int height;


        TemplateViewHolder(View v, ViewGroup parentView) {
            super(v);
            itemView = v;
            container = (FrameLayout) v.findViewById(R.id.template_container);
            loadingBar = (ProgressBar) v.findViewById(R.id.loading);
            overlayImage = (ImageView) v.findViewById(R.id.photo_overlay);
            photoViewLayout = (RelativeLayout)v.findViewById(R.id.photo_view_layout);

            width =parentView.getHeight();
            height =parentView.getHeight();
            int containerWidth = (int) (CommonUtils.getScreenWidth((FragmentActivity) parentView.getContext()) / 5.0f * 4);
            width = width > containerWidth ? containerWidth : width;
            v.getLayoutParams().width = width;
            container.getLayoutParams().width = width;

            // Loading, overlay and photo-view parts start hidden, because the carousel only shows
            // the template preview.
            loadingBar.setVisibility(View.GONE);
            overlayImage.setVisibility(View.GONE);
            photoViewLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Reads the fragment's templateIds through a shared reference, so changes to that list show up
     * on the next notify.
     */
    protected class TemplateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Fragment fragment;
        private ArrayList<String> templateIds;

        public TemplateAdapter(Fragment fragment, ArrayList<String> templates) {
            this.fragment = fragment;
            this.templateIds = templates;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TemplateViewHolder(LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_upsell_template, parent, false),parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
            if(getRawPosition(v) < 0) return;
            TemplateViewHolder holder = (TemplateViewHolder) v;
            String templateId = templateIds.get(getRawPosition(holder));
            LayoutTemplate layoutTemplate = TemplateManager.getInstance().get(templateIds.get(getRawPosition(holder)));

            // Width is recomputed from the pager at bind time and capped at four fifths of the
            // screen. Templates wider than tall get 12 dp margins each side and lose 24 dp of
            // width; all others get 4 dp margins and lose 8 dp. Example: pager 1000 and screen
            // 1080 give a cap of 864, so a landscape card is 864 px minus 24 dp.
            holder.width = pager.getWidth();
            holder.height = pager.getHeight();
            int containerWidth = (int) (CommonUtils.getScreenWidth((FragmentActivity) getContext()) / 5.0f * 4);
            holder.width = holder.width > containerWidth ? containerWidth : holder.width;

            int templateWidth = layoutTemplate.getWidth();
            int templateHeight = layoutTemplate.getHeight();


            if(templateWidth > templateHeight){
                holder.width = holder.width- CommonUtils.dipToPixels(getActivity(),24);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.container.getLayoutParams();
                params.width = holder.width;
                params.leftMargin = CommonUtils.dipToPixels(getActivity(),12);
                params.rightMargin = CommonUtils.dipToPixels(getActivity(),12);

            } else {
                holder.width = pager.getWidth();
                holder.width = holder.width > containerWidth ? containerWidth : holder.width;

                holder.width = holder.width - CommonUtils.dipToPixels(getActivity(),8);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.container.getLayoutParams();
                params.width = holder.width;
                params.leftMargin = CommonUtils.dipToPixels(getActivity(),4);
                params.rightMargin = CommonUtils.dipToPixels(getActivity(),4);
            }

            // The container is tagged with its template id and emptied, so a recycled holder does
            // not keep the previous card's PCUView.
            holder.container.setTag(templateIds.get(getRawPosition(holder)));
            holder.container.removeAllViews();
            String photoGroupIdentifer =TemplateManager.getInstance().getOverlay(templateWidth,templateHeight);
            // The size description is built from the template's own dimensions: name "WxH", area
            // W*H, and the width and height passed twice, along with 105.
            UpsellTemplate upsellTemplate = UpsellTemplate.createUpsellTemplate(null,
                    SizeTypeController.createSizeDescription(
                            templateWidth + "x" + templateHeight,
                            templateWidth*templateHeight,
                            templateWidth,
                            templateHeight,
                            templateWidth,
                            templateHeight,
                            105),
                    MyDealsUpsellManager.getInstance().getProductInfo().getType());

            HashMap<String, PCUView.ViewParams> layouts = BlanketViewFactory.getInstance().getViewParamsMap(templateId,photoGroupIdentifer,holder.width,holder.height,upsellTemplate);
            ArrayList<String> photoSlotList = BlanketViewFactory.getInstance().getPhotoSlotIdList(templateId);
            ArrayList<String> captionSlotList = BlanketViewFactory.getInstance().getCaptionSlotIdList(templateId);
            // The card is built with all four flags false and is then made non-editable, disabled
            // and untouchable, so it serves as a read-only preview.
            PCUView.TemplateFlags templateFlags = new PCUView.TemplateFlags(false, false, false, false);
            holder.pcuView = BlanketViewFactory.getInstance().initView(fragment.getActivity(), templateIds.get(getRawPosition(holder)), layouts, photoSlotList, captionSlotList, templateFlags, null);
            holder.pcuView.setEditable(false);
            holder.pcuView.setEnabled(false);
            holder.pcuView.enableTouch(false);
            holder.container.addView(holder.pcuView);
        }

        /**
         * With 0 or 1 templates the real count is returned and nothing loops. With 2 or more,
         * Integer.MAX_VALUE positions repeat the list by modulo.
         */
        @Override
        public int getItemCount() {

            // with more than one template the list loops endlessly
            return templateIds.size() < 2 ? templateIds.size() : Integer.MAX_VALUE;
        }

        /**
         * Returns -1 for an empty list; otherwise the holder's layout position modulo the list
         * size.
         */
        public int getRawPosition(RecyclerView.ViewHolder v){
            return templateIds.isEmpty()?-1:v.getLayoutPosition() % templateIds.size();
        }
    }

    /**
     * Moves a fling at most one card from currentPosition and centers the target card rather than
     * aligning its start.
     */
    public class TemplateSnapHelper extends LinearSnapHelper {
        private OrientationHelper verticalHelper;
        private OrientationHelper horizontalHelper;

        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
            if (layoutManager.getItemCount() == 0) return RecyclerView.NO_POSITION;

            View snap = null;
            if (layoutManager.canScrollVertically())
                snap = findStartView(layoutManager, getVerticalHelper(layoutManager));
            else if (layoutManager.canScrollHorizontally())
                snap = findStartView(layoutManager, getHorizontalHelper(layoutManager));

            if (snap == null) return RecyclerView.NO_POSITION;
            int position = layoutManager.getPosition(snap);
            if (position == RecyclerView.NO_POSITION) return RecyclerView.NO_POSITION;
            final boolean forwardDirection = layoutManager.canScrollHorizontally() ? velocityX > 0 : velocityY > 0;

            if (forwardDirection) {
                // Moves from the first visible child to the last visible one, using the children's
                // count.
                position = position + layoutManager.getChildCount() - 1;

            }

            return forwardDirection ? (currentPosition - position != -1 ? currentPosition + 1 : position) : (currentPosition - position != 1 ? currentPosition - 1 : position);
        }

        /**
         * Returns the child with the smallest decorated start, which is the leftmost or topmost
         * one, or null when there are no children. With ties, the earlier child wins because the
         * comparison is strict.
         */
        private View findStartView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
            final int childCount = layoutManager.getChildCount();
            if (childCount == 0) return null;

            View start = null;
            int min = Integer.MAX_VALUE;

            for (int i = 0; i < childCount; i++) {
                final View child = layoutManager.getChildAt(i);
                int level = helper.getDecoratedStart(child);

                if (level < min) {
                    min = level;
                    start = child;
                }
            }

            return start;
        }


        @Override
        public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
            int[] out = new int[2];

            if (layoutManager.canScrollHorizontally())
                out[0] = distanceToCenter(layoutManager, targetView, getHorizontalHelper(layoutManager));
            else out[0] = 0;

            if (layoutManager.canScrollVertically())
                out[1] = distanceToCenter(layoutManager, targetView, getVerticalHelper(layoutManager));
            else out[1] = 0;

            return out;
        }

        private int distanceToCenter(RecyclerView.LayoutManager layoutManager, View targetView, OrientationHelper helper) {
            // Example: child start 100 and width 600 give a center of 400. With padding 0 and
            // total space 1000 the container center is 500, so the result is -100, a scroll back
            // by 100 px. Without clip-to-padding, half of the end edge is used instead.
            final int childCenter = helper.getDecoratedStart(targetView) + (helper.getDecoratedMeasurement(targetView) / 2);
            final int containerCenter;
            if (layoutManager.getClipToPadding())
                containerCenter = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
            else
                containerCenter = helper.getEnd() / 2;
            return (childCenter - containerCenter);
        }

        private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
            // Created on first use and then cached, so it stays bound to the first layout manager
            // passed in.
            if (verticalHelper == null) verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
            return verticalHelper;
        }

        private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
            if (horizontalHelper == null)
                horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
            return horizontalHelper;
        }


    }

    /**
     * Converts the dp spacing to pixels once, at construction, using the fragment's activity, so
     * it must be built while attached; the same offset is applied to the left and right of every
     * item.
     */
    public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        int spacing;

        public ItemSpacingDecoration(int spacing) {
            this.spacing = CommonUtils.dipToPixels(getActivity(), spacing);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.right = spacing;
            outRect.left = spacing;
        }
    }


}
