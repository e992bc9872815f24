/*
 * Shows mask design templates in a horizontally snapping carousel, with a banner above it, a
 * purchase button and a No thanks link, and hands the chosen template id to the hosting
 * MDUpsellTemplateActivity to open its design step. onCreateView loads the template ids from
 * MaskConfig, builds the RecyclerView in setupRecyclerView and then loads the banner. The adapter,
 * the snap helper and the click handlers all share templateIds and currentPosition. With two or
 * more templates the adapter reports Integer.MAX_VALUE items, and each position is mapped back to
 * a template by taking it modulo the list size, so the list scrolls both ways from a start far
 * from either end. Leaving goes through goBack, which picks between an exit dialog, a cancel
 * dialog and refusing the upsell.
 */
package com.zalrolix.screens.mydeals.upsell.product.mask.upsell;

import android.app.ProgressDialog;
import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.CountryUtils;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.MyDealsNavigator;
import com.zalrolix.resources.AppResources;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.LocaleUtils;
import com.zalrolix.fplib.workflow.selectphoto.common.ItemClickSupport;
import com.zalrolix.screens.TemplateMenuScreen;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.base.UpsellFragment;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuManager;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.mask.mc.McMaskManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.model.MaskItemManager;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskConfig;
import com.zalrolix.screens.mydeals.upsell.product.mask.template.MaskTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mask.view.MaskLiveBannerView;
import com.zalrolix.screens.mydeals.upsell.product.mask.view.McMaskView;
import com.zalrolix.views.TextCapWordsButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MaskCarouselFragment extends TemplateMenuScreen {

    protected View rootView;
    protected ImageView bannerImage;
    protected RelativeLayout bannerLayout;
    protected RecyclerView pager;
    protected MaskTemplateAdapter adapter;
    private AppCompatButton purchaseButton;
    private ProgressDialog progressDialog;
    private LinearLayoutManager layoutManager;
    private LinearSnapHelper snapHelper;
    /**
     * Adapter position of the centred card. It is set to the middle start in setupRecyclerView,
     * updated each time scrolling comes to rest, and read by CenterSnapHelper to limit a fling to
     * one card.
     */
    private int currentPosition;
    /**
     * Width of one card in pixels, two thirds of the screen width: a 1080 px screen gives 720. It
     * is also used as the pager height, so the cards are square.
     */
    private int itemWidth;
    /**
     * Posts the delayed snap-helper attach and reveal steps. release sets it to null, and the
     * delayed runnables check for that before they continue.
     */
    private Handler handler = new Handler();
    private TextView noThanksText;

    // A list of template ids to be displayed horizontally
    protected ArrayList<String> templateIds = new ArrayList<String>();
    // Skus of the upsell product.
    private List<MyDealsProductFactory.Sku> skus;

    /**
     * When the fragment is shown again, reloads the banner, whose URL depends on the current mask
     * cart state, and rebinds every card so it shows the latest mask items. If nothing sits at the
     * snap point yet, as before the first layout, it returns without rebinding. The resetPosition
     * argument also moves the carousel back to the middle start.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            try {
                loadBanner();

                // Looking up the holder of the snapped view checks that the carousel already has
                // laid-out children. The cast relies on the adapter creating only
                // TemplateViewHolder instances.
                TemplateViewHolder holder = (TemplateViewHolder) pager.findContainingViewHolder(snapHelper.findSnapView(layoutManager));
                if (holder == null) {
                    return;
                }

                adapter.notifyDataSetChanged();

                Bundle bundle = getArguments();
                if (bundle != null && bundle.getBoolean("resetPosition")) {
                    if (templateIds.size() > 1) {
                        // This is the same middle start as in setupRecyclerView: 3 templates give
                        // 15000, a multiple of the size, so the first template is centred again.
                        // The offset of a quarter card width is one sixth of the screen, which
                        // leaves equal space on both sides of the card.
                        currentPosition = templateIds.size() * 5000;
                        layoutManager.scrollToPositionWithOffset(currentPosition, itemWidth / 4);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the screen in a fixed order: views, card width, templates, carousel, banner.
     * setupRecyclerView needs itemWidth and templateIds, and the click listeners below use
     * snapHelper and adapter, which exist only after setup.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(AppResources.Layout2.fragment_upsell_mask_viewpager, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        bannerLayout = (RelativeLayout) rootView.findViewById(AppResources.Id.banner_layout);
        bannerImage = (ImageView) rootView.findViewById(AppResources.Id.image_banner);
        pager = (RecyclerView) rootView.findViewById(AppResources.Id.pager);
        purchaseButton = (AppCompatButton) rootView.findViewById(AppResources.Id.button_purchase);
        noThanksText = (TextView) rootView.findViewById(AppResources.Id.txt_nothanks);
        progressDialog = new ProgressDialog(getActivity());
        // The screen width is split into sixths and four of them are kept: 1080 / 6f * 4 = 720 px.
        itemWidth = (int) (CommonUtils.getScreenWidth(getActivity()) / 6f * 4);

        // Leaving starts here, but building continues. For the calls that follow, loadBanner
        // returns early without product info and loadTemplateIds leaves skus unset.
        if (MyDealsUpsellManager.getInstance().getProductInfo() == null) {
            // no product info, leave the upsell
            MyDealsNavigator.myDealsNoThanks(getActivity());
        }
        loadTemplateIds();
        setupRecyclerView();
        loadBanner();

        // Set up No thanks button
        noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksText.getPaint().setAntiAlias(true);

        noThanksText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link acts only while it shows the localized No Thanks text. With any other
                // text on it, clicks do nothing.
                if (LocaleUtils.getString(AppResources.DialogTextId.TXT_NO_THANKS).equals(noThanksText.getText().toString())) {
                    // "No Thanks"
                    goBack();
                }
            }
        });

        // For France the button keeps the case of its text. The cast requires the purchase button
        // in the layout to be a TextCapWordsButton.
        if (CountryUtils.isFR()) {
            ((TextCapWordsButton) purchaseButton).setTextCapWords(false);
        }

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Navigate to design page
                try {
                    // The card under the snap point is the one the user sees in the centre.
                    // getRawPosition then turns its layout position into an index into
                    // templateIds.
                    View centerView = snapHelper.findSnapView(layoutManager);
                    int position = adapter.getRawPosition(pager.findContainingViewHolder(centerView));
                    ((MDUpsellTemplateActivity)getActivity()).setTemplateId(templateIds.get(position));
                    ((MDUpsellTemplateActivity)getActivity()).jumpToDesign(templateIds.get(position));
                } catch (Exception e) {
                    // Any exception in the lookup or the navigation is printed, and the click has
                    // no further effect.
                    e.printStackTrace();
                }

            }
        });


        return rootView;
    }

    /**
     * Chooses how to leave in priority order. Masks already in the cart get the mask exit dialog.
     * Otherwise a selected cart item, or a mask being edited, gets the activity's cancel dialog.
     * If none of these holds, the upsell is refused directly.
     */
    public void goBack() {
        if (MaskItemManager.getInstance().getMaskCartItemCount() > 0) {
            showMaskExitDialog();
        } else if (MyDealsUpsellManager.getInstance().getSelectedCartItem()
                != null) {
            ((MDUpsellTemplateActivity)getActivity()).showCancelDlg();
        } else if( MaskItemManager.getInstance().hasEditMask()
        ) {
            ((MDUpsellTemplateActivity)getActivity()).showCancelDlg();
        } else {
            ((MDUpsellTemplateActivity)getActivity()).refuseUpsell();
        }
    }

    /**
     * Load template ids from the configuration
     */
    private void loadTemplateIds() {
        // skus is assigned only when product info exists. Only the first sku's add-another image
        // is cached ahead of use.
        MyDealsProductFactory.Product product = MyDealsUpsellManager.getInstance().getProductInfo();
        if (product != null) {
            skus = product.getSkus();
        }
        if (skus != null && skus.size() > 0) {
            MyDealsProductFactory.Sku sku = skus.get(0);
            ImageCacheManager.getInstance().cacheImageWithUIL(sku.getAddAnotherPo());
        }

        // The list is cleared and refilled in place rather than replaced, because the adapter
        // keeps a reference to this same object. The ids follow the key order of the map that
        // MaskConfig returns.
        templateIds.clear();
        Map<String, MaskTemplate> maskTemplates = MaskConfig.getMaskTemplates();
        templateIds.addAll(maskTemplates.keySet());
    }

    /**
     * Picks the banner URL from the product info and the mask cart state. It then shows the URL as
     * a width-scaled image, or, for any URL not ending in jpg, jpeg or png, as a live banner built
     * from JSON fetched from that URL.
     */
    private void loadBanner() {
        MyDealsProductFactory.Product product = MyDealsUpsellManager.getInstance().getProductInfo();
        if (product == null) {
            return;
        }

        UpsellFragment.initBannerTopMargin(product, bannerImage);
        // The variants below are made by replacing the _designer part of this URL. If that part is
        // absent, the URL stays unchanged.
        String url = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        // In the mask workflow, the free variant is used when no mask is in the cart or the mask
        // item is to be removed on back, and the pcu variant otherwise. For example,
        // banner_designer.json becomes banner_free_pcu_deeplink.json in the free case.
        if (McMaskManager.getInstance().isMcMask()) {
            if (MaskItemManager.getInstance().isMaskItemNeedToRemoveWhenBack()
                    || MaskItemManager.getInstance().getMaskCartItemCount() <= 0) {
                //design free
                url = url.replace("_designer", "_free_pcu_deeplink");
            } else {
                //design pcu
                url = url.replace("_designer", "_pcu_deeplink");
            }
        } else {
            // Outside that workflow, only an upsell opened from My Deals with no kept mask item
            // switches to the free designer banner. Otherwise the base URL stays.
            if (MyDealsUpsellManager.getInstance().isFromMyDeals() && (MaskItemManager.getInstance().isMaskItemNeedToRemoveWhenBack()
                    || MaskItemManager.getInstance()
                    .getMaskCartItemCount() == 0)) {
                // designFree
                url = url.replace("_designer", "_free_designer");
            }
        }

        if (!TextUtils.isEmpty(url)) {
            // a url that is not an image points to a live banner json
            if (!url.endsWith("jpg") && !url.endsWith("jpeg") && !url.endsWith("png")) {
                // Copied to a final local so the callback can use it as the storage key.
                final String bannerKey = url;
                ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(url), new ApiObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {

                        // The request may finish after the fragment has lost its context. In that
                        // case the result is dropped.
                        if (getContext() != null) {
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            MaskLiveBannerView bannerView = new MaskLiveBannerView(getContext());

                            if (jsonObject != null) {
                                JSONObject bannerJsonObject = jsonObject.optJSONObject("value");
                                if (bannerJsonObject != null) {
                                    String data = bannerJsonObject.toString();
                                    // The raw value object is stored under the hash code of the
                                    // URL, so each banner URL has its own entry.
                                    SecurePrefs.instance().putString("" + bannerKey.hashCode(), data);
                                    bannerImage.setVisibility(View.GONE);
                                    // If either the add_another or the free section is missing or
                                    // null, the whole value object serves as the title data. Only
                                    // when both are present is one chosen, by the add-another
                                    // workflow flag.
                                    if (bannerJsonObject.isNull("add_another") || bannerJsonObject.isNull("free")) {
                                        bannerView.updateBannerTitle(bannerJsonObject);
                                    } else {
                                        if (McMaskManager.getInstance().isAddAnotherWorkflow()) {
                                            bannerView.updateBannerTitle(bannerJsonObject.optJSONObject("add_another"));
                                        } else {
                                            bannerView.updateBannerTitle(bannerJsonObject.optJSONObject("free"));
                                        }
                                    }
                                    bannerView.setLayoutParams(lp);
                                    // The banner layout is emptied before the live banner is
                                    // added, so repeated loads don't stack views.
                                    bannerLayout.removeAllViews();
                                    bannerLayout.addView(bannerView);
                                }
                            }
                        }

                    }

                    @Override
                    public void onFailure(String message) {

                    }

                    @Override
                    public void onFinish() {

                    }
                });
            } else {
                // Images are scaled to the full screen width with their aspect ratio kept: a
                // 1200x400 image on a 1080 px screen gets 1080 x 360. Multiplying before dividing
                // keeps the int result from losing the ratio.
                ImageCacheManager.getInstance().loadImage(url, bannerImage, new ImageCacheManager.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {

                        // When no bitmap arrived, the existing layout params are set back
                        // unchanged. FIT_XY then fills bounds that already match the image's
                        // ratio.
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        if (loadedImage != null) {
                            lp.width = CommonUtils.getScreenWidth(getActivity());
                            lp.height = CommonUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                        }
                        view.setLayoutParams(lp);
                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                });
            }
        }
    }

    /**
     * Wires the adapter, the horizontal layout, the start position, the snap helper, the spacing,
     * the pager height and item clicks, all of which rely on itemWidth and templateIds being set
     * first.
     */
    private void setupRecyclerView() {
        adapter = new MaskTemplateAdapter(this, templateIds);
        pager.setAdapter(adapter);

        //horizontal layout manager
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        pager.setLayoutManager(layoutManager);

        // start in the middle of the endless list so it can be scrolled both ways
        if(templateIds.size() > 1) {
            // With 4 templates the start is 20000. That is a multiple of 4, so the first template
            // is shown first, and 20000 positions remain before it for scrolling backward.
            currentPosition = 5000 * templateIds.size();
            pager.scrollToPosition(currentPosition);
        }

        //hide until the snap helper is attached
        pager.setVisibility(View.INVISIBLE);

        pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    //this is only save last view item position
                    View centerView = snapHelper.findSnapView(layoutManager);
                    // The centred position is stored only once scrolling has stopped.
                    // findTargetSnapPosition measures each fling from this value.
                    currentPosition = pager.getChildAdapterPosition(centerView);
                }
            }
        });

        //set up snaphelper and decoration to center views
        snapHelper = new CenterSnapHelper();
        // release clears the handler, so a new one is made if setup runs again after that.
        if (handler == null) {
            handler = new Handler();
        }
        // The snap helper is attached after 100 ms, and the pager becomes visible 200 ms later.
        // Attaching a SnapHelper snaps the current view, so the starting card is centred before
        // the list appears.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                //snap helper attach pager
                if (snapHelper != null) {
                    snapHelper.attachToRecyclerView(pager);
                }
                //set pager to visible
                if (handler != null) {
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            pager.setVisibility(View.VISIBLE);
                        }
                    }, 200L);
                }
            }
        }, 100L);

        // The value is in dip and becomes pixels inside ItemSpacingDecoration. At 0 the cards
        // touch each other.
        ItemSpacingDecoration itemDecoration = new ItemSpacingDecoration(0);
        pager.addItemDecoration(itemDecoration);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pager.getLayoutParams();
        // The existing layout params object is changed in place, so the pager is exactly as tall
        // as a card is wide.
        lp.height = itemWidth;
        // A click on the centred card opens the design step at once. A click on a side card first
        // scrolls that card to the centre and opens design 200 ms later.
        ItemClickSupport.addTo(pager).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, final int position, final View v) {

                // The adapter position modulo the template count gives the template index:
                // position 20001 with 4 templates is index 1.
                int rawPosition = wrapPosition(position);
                if (rawPosition < 0) {
                    return;
                }

                // The shift is measured for the clicked card. Zero on both axes means it already
                // sits in the centre.
                final int[] shift = snapHelper.calculateDistanceToFinalSnap(layoutManager, layoutManager.findViewByPosition(position));
                if (shift[0] ==0 && shift[1] == 0 ) {
                    ((MDUpsellTemplateActivity) getActivity()).setTemplateId(templateIds.get(rawPosition));
                    ((MDUpsellTemplateActivity) getActivity()).jumpToDesign(templateIds.get(rawPosition));
                } else {
                    pager.smoothScrollBy(shift[0],shift[1]);
                    // The delayed jump uses the rawPosition computed above, not whichever card
                    // ends up centred.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((MDUpsellTemplateActivity)getActivity()).setTemplateId(templateIds.get(rawPosition));
                            ((MDUpsellTemplateActivity)getActivity()).jumpToDesign(templateIds.get(rawPosition));
                        };
                    }, 200);
                }
            }
        });
    }

    /**
     * Returns -1 for an empty list, which callers treat as no template, and the index into
     * templateIds otherwise.
     */
    private int wrapPosition(int strangePosition) {
        return (templateIds == null || templateIds.size() == 0) ? -1 : strangePosition % templateIds.size();
    }

    /**
     * Tracks entering this screen when it is part of the MC menu workflow.
     */
    @Override
    protected void trackView() {
        if(McMenuManager.getInstance().isMcMenuWorkFlow(MyDealsUpsellManager.getInstance().getMdUpsellFrom(), McMenuManager.getInstance().getActiveDeepLink())) {
            McMenuManager.trackEvents("enter_screen", "template", McMenuManager.getInstance().getMcActivityName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Drops the adapter, layout manager, snap helper and handler. The delayed runnables in
     * setupRecyclerView check snapHelper and handler for null, so they stop after this.
     */
    @Override
    protected void release() {
        adapter = null;
        layoutManager = null;
        snapHelper = null;
        handler = null;
        System.gc();
    }

    /**
     * Rebinds every card when the navigation bar state changes. The null check covers an adapter
     * already cleared by release.
     */
    @Override
    public void onNavBarStateChanged(boolean isNavBarBack) {
        super.onNavBarStateChanged(isNavBarBack);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds the views of one card. The card is sized to itemWidth plus padding, which is 0 here,
     * and its template container gets the same width.
     */
    private class TemplateViewHolder extends RecyclerView.ViewHolder {
        public View cardView;
        public FrameLayout templateContainer;
        public ProgressBar loadingBar;
        public ImageView photoOverlay;
        public McMaskView maskView;
        public RelativeLayout photoViewLayout;
        public TextView hintText;
        public int padding;
        public int maskWidth;

        TemplateViewHolder(View view, ViewGroup container) {
            super(view);
            this.cardView = view;
            this.templateContainer = (FrameLayout) view.findViewById(AppResources.Id.template_container);
            this.loadingBar = (ProgressBar) view.findViewById(AppResources.Id.loading);
            this.photoOverlay = (ImageView) view.findViewById(AppResources.Id.photo_overlay);
            this.photoViewLayout = (RelativeLayout) view.findViewById(AppResources.Id.photo_view_layout);
            this.hintText = (TextView) view.findViewById(AppResources.Id.tv_hint);
            this.maskWidth = itemWidth;
            this.padding = 0;
            view.getLayoutParams().width = maskWidth + padding;
            view.setPadding(this.padding, 0, 0, 0);
            this.templateContainer.getLayoutParams().width = maskWidth;
        }
    }

    /**
     * Maps each adapter position to a template id through getRawPosition. It holds its own
     * reference to the fragment's templateIds list.
     */
    protected class MaskTemplateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<String> templateIds;
        private Fragment fragment;

        public MaskTemplateAdapter(Fragment fragment, ArrayList<String> data) {
            this.fragment = fragment;
            this.templateIds = data;

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(fragment.getActivity()).inflate(AppResources.Layout2.item_upsell_template_mask, parent, false);
            TemplateViewHolder holder = new TemplateViewHolder(view, parent);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // With no templates, nothing is bound.
            if (getRawPosition(holder) < 0) {
                return;
            }

            TemplateViewHolder templateHolder = (TemplateViewHolder) holder;
            // Holders are kept out of the recycle pool, so each bound card keeps the McMaskView
            // built for it and is not reused for another position.
            templateHolder.setIsRecyclable(false);
            templateHolder.templateContainer.setTag(templateIds.get(getRawPosition(templateHolder)));
            templateHolder.loadingBar.setVisibility(View.GONE);

            bindMaskView(templateHolder);

        }

        // with more than one template the list is endless
        @Override
        public int getItemCount() {
            // With 0 or 1 template the real count is used, so a single template gives one card
            // that cannot scroll.
            if (templateIds.size() < 2) {
                return templateIds.size();
            } else {
                return Integer.MAX_VALUE;
            }
        }

        /**
         * Uses the layout position modulo the size: 15002 with 3 templates maps to index 2. An
         * empty list gives -1.
         */
        public int getRawPosition(RecyclerView.ViewHolder holder) {
            if (!templateIds.isEmpty()) {
                return holder.getLayoutPosition() % templateIds.size();
            }
            return -1;
        }

        /**
         * Builds a new square McMaskView for the holder's template and fills it with the last mask
         * item stored for that template id. It then sets the hint by mask type: none for types 2
         * and 5, the add-selfie hint for 6, and for other types the more-colors hint only when
         * more than one background colour exists.
         */
        private void bindMaskView(TemplateViewHolder holder) {
            try {
                MaskTemplate maskTemplate = MaskConfig.getMaskTemplate(templateIds.get(getRawPosition(holder)));
                if (maskTemplate != null && fragment.getActivity() != null) {
                    McMaskView maskView = new McMaskView(getActivity());
                    maskView.maskWidth = holder.maskWidth;
                    maskView.maskHeight = maskView.maskWidth;
                    // Read-only, with no warnings and touch turned off, so the card acts only as a
                    // preview.
                    maskView.isReadOnly = true;
                    maskView.showWarnings = false;
                    maskView.updateData(maskTemplate.getMask_type(), MaskItemManager.getInstance().getLastMaskItem(templateIds.get(getRawPosition(holder))), maskTemplate);
                    maskView.touchEnabled = false;
                    if (maskTemplate.getMask_type() == 2 || maskTemplate.getMask_type() == 5) {
                        holder.hintText.setVisibility(View.GONE);
                    } else if (maskTemplate.getMask_type() == 6) {
                        holder.hintText.setVisibility(View.VISIBLE);
                        holder.hintText.setText(AppResources.DialogTextId.TXT_ADD_SELFIE);
                    } else {
                        if (maskTemplate.getMaskColorBgs() != null && !maskTemplate.getMaskColorBgs().isEmpty() && maskTemplate.getMaskColorBgs().size() > 1) {
                            holder.hintText.setVisibility(View.VISIBLE);
                            holder.hintText.setText(AppResources.DialogTextId.TXT_MORE_COLORS);
                        } else {
                            holder.hintText.setVisibility(View.GONE);
                        }
                    }
                    // Earlier mask views are removed first, so a rebind replaces the preview
                    // instead of adding a second one.
                    holder.photoViewLayout.removeAllViews();
                    holder.photoViewLayout.addView(maskView);
                    holder.maskView = maskView;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Snaps the card nearest the list's centre to that centre and limits a fling to one card away
     * from the last resting position.
     */
    public class CenterSnapHelper extends LinearSnapHelper
    {
        private OrientationHelper verticalHelper;
        private OrientationHelper horizontalHelper;

        // a fling moves at most one item from the last settled position
        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY)
        {
            if (layoutManager.getItemCount() == 0) {return -1;}

            View currentView = null;

            if (layoutManager.canScrollVertically()) {
                // For this horizontal list, findEdgeChild returns the leftmost attached card.
                currentView = findEdgeChild(layoutManager, getVerticalHelper(layoutManager));
            } else if (layoutManager.canScrollHorizontally()) {
                currentView = findEdgeChild(layoutManager,getHorizontalHelper(layoutManager));
            }

            if (currentView == null) {return -1;}

            int position = layoutManager.getPosition(currentView);
            if (position == -1) {return -1;}

            final boolean forwardDirection;
            if (layoutManager.canScrollHorizontally()) {
                // A positive velocity is a fling toward higher positions.
                forwardDirection = velocityX > 0;
            } else {
                forwardDirection = velocityY > 0;
            }
            if(forwardDirection)
            {
                // Moving forward, position becomes that of the last attached child, the trailing
                // edge.
                position += layoutManager.getChildCount() - 1;
            }

            if (forwardDirection) {
                // Both branches give the same number. If the trailing-edge position is one past
                // currentPosition, it is returned, and otherwise currentPosition + 1. For example,
                // currentPosition 12000 with three children starting at 11999 gives 12001 either
                // way.
                return currentPosition - position != -1 ? currentPosition + 1 : position;
            }
            // Moving backward, the answer is currentPosition - 1 unless the leading-edge position
            // is exactly one behind it. With a single template currentPosition stays 0, so this
            // can return -1.
            return currentPosition - position != 1 ? currentPosition - 1 : position;
        }

        /**
         * Scans the attached children for the smallest decorated start. On a tie the first child
         * found is kept, and with no children it returns null.
         */
        private View findEdgeChild(RecyclerView.LayoutManager layoutManager, OrientationHelper helper)
        {
            int childCount = layoutManager.getChildCount();
            if (childCount == 0) {return null;}

            View closestView = null;
            int startest = Integer.MAX_VALUE;

            for (int i = 0; i < childCount; i++)
            {
                View child = layoutManager.getChildAt(i);
                int childStart = helper.getDecoratedStart(child);
                if (childStart < startest)
                {
                    startest = childStart;
                    closestView = child;
                }
            }

            return closestView;
        }

        /**
         * Returns the signed pixel distance from the target card's centre to the list's centre for
         * each scrollable axis, and 0 for the other axis. The item click listener treats 0 on both
         * axes as already centred.
         */
        @Override
        public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView)
        {
            int[] out = new int[2];
            if (layoutManager.canScrollHorizontally())
            {
                out[0] = distanceToCenter(layoutManager, targetView, getHorizontalHelper(layoutManager));
            } else {
                out[0] = 0;
            }

            if (layoutManager.canScrollVertically())
            {
                out[1] = distanceToCenter(layoutManager, targetView, getVerticalHelper(layoutManager));
            } else {
                out[1] = 0;
            }

            return out;
        }

        private int distanceToCenter(RecyclerView.LayoutManager layoutManager, View targetView, OrientationHelper helper)
        {
            // A 720 px card starting at 900 has its centre at 1260. In a 1080 px list the
            // container centre is 540, so the shift is 720, one card width forward.
            int childCenter = helper.getDecoratedStart(targetView) + (helper.getDecoratedMeasurement(targetView) / 2);
            int containerCenter;

            // With clipToPadding, the centre of the space inside the padding is used. Otherwise it
            // is half of the end coordinate.
            if (layoutManager.getClipToPadding())
            {
                containerCenter = helper.getStartAfterPadding() + (helper.getTotalSpace() / 2);
            } else {
                containerCenter = helper.getEnd() / 2;
            }

            return childCenter - containerCenter;
        }

        /**
         * Created once and then reused, tied to the layout manager passed on first use.
         */
        private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager)
        {
            if (verticalHelper == null)
            {
                verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
            }
            return verticalHelper;
        }

        private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager)
        {
            if (horizontalHelper == null)
            {
                horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
            }
            return horizontalHelper;
        }
    }

    /**
     * Adds the same horizontal inset on both sides of every card. The dip value is turned into
     * pixels once, in the constructor.
     */
    public class ItemSpacingDecoration extends RecyclerView.ItemDecoration
    {
        int spacing;

        public ItemSpacingDecoration(int space)
        {
            this.spacing = CommonUtils.dipToPixels(AppConfig.getApplication(), space);
        }


        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.right = spacing;
            outRect.left = spacing;
        }
    }

    /**
     * Offers three ways out when masks are in the cart. Discard removes the mask upsell items from
     * the cart, clears the stored mask items, then refuses the upsell. Continue only closes the
     * dialog. Checkout goes to checkout with the masks kept.
     */
    public void showMaskExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(AppResources.DialogTextId.TXT_MASK_EXIT_TITLE);
        builder.setMessage(AppResources.DialogTextId.TXT_MASK_EXIT_MSG);
        builder.setPositiveButton(AppResources.DialogTextId.TXT_MASK_EXIT_BUTTON, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                MDCart.getInstance().removeUpsellItems(ProductType.MASK);
                MaskItemManager.getInstance().clearMaskItems();

                ((MDUpsellTemplateActivity)getActivity()).refuseUpsell();

            }
        });
        builder.setNegativeButton(AppResources.DialogTextId.TXT_MASK_EXIT_CONTINUE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setNeutralButton(AppResources.DialogTextId.TXT_MASK_EXIT_CHECKOUT, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MyDealsNavigator.myDealsCheckOut(true);
            }
        });
        final AlertDialog dialog = builder.create();
        // getButton has buttons to return only once the dialog is shown, so the tinting runs in
        // the show listener.
        dialog.setOnShowListener(dialogInterface -> tintDialogButtons(dialog, dialogInterface));
        dialog.show();
    }

    private void tintDialogButtons(AlertDialog dialog, DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(MaskCarouselFragment.this.getResources().getColor(AppResources.Colors.colorPrimary));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(MaskCarouselFragment.this.getResources().getColor(AppResources.Colors.colorPrimary));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(MaskCarouselFragment.this.getResources().getColor(AppResources.Colors.colorPrimary));
    }
}
