/*
 * Shows the mug templates of the current product's first SKU in a horizontal carousel that scrolls
 * without end, and passes the chosen template id to the hosting MDUpsellTemplateActivity so the
 * design screen can open. onCreateView reads the template names and starts the banner load. The
 * image, JSON and no-banner paths each call setupCarousel, so the carousel is built after the
 * banner area is sized. The adapter maps its very large positions back to a template by modulo.
 * CenterSnapHelper and the scroll listener share currentPosition so each fling moves one item.
 * Each bind loads the template's overlay and then draws a read-only MugView into it.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug.fragment;

import android.app.ProgressDialog;
import android.content.ContextWrapper;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.base.UpsellFragment;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateManager;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuManager;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuTracker;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Product;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory.Sku;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItem;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItemCache;
import com.zalrolix.screens.mydeals.upsell.product.mug.slot.LayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.mug.view.MugView;
import com.zalrolix.screens.mydeals.upsell.product.mug.view.MugViewFactory;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.ItemClickSupport2;
import com.zalrolix.views.LiveBannerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MugTemplateFragment extends TemplateMenuScreen {
    private static final String TAG = MugTemplateFragment.class.getSimpleName();

    protected View rootView;
    protected ImageView bannerImage;
    protected RecyclerView carousel;
    /**
     * The adapter gets this same list by reference, so clearing or refilling it here changes what
     * the adapter shows.
     */
    protected ArrayList<String> templateNames = new ArrayList<>();
    protected TemplateAdapter adapter;
    private Handler handler = new Handler();

    private LinearLayoutManager layoutManager;
    private LinearSnapHelper snapHelper;
    /**
     * Adapter position of the item last snapped to rest. The scroll listener writes it, and
     * CenterSnapHelper reads it to pick the next target one step away.
     */
    private int currentPosition;

    private TextView noThanksText;
    private ProgressDialog progressDialog;
    private Button purchaseButton;

    /**
     * Kept across calls to loadTemplateNames. If the product info is later null, the earlier list
     * stays in place.
     */
    private List<Sku> skus;
    private Sku currentSku;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs only when the screen is shown again. Hiding it needs no refresh.
        if (!hidden) {
            try {
                // The carousel item snapped into place is the one whose cell is refreshed.
                View select = snapHelper.findSnapView(layoutManager);
                TemplateViewHolder holder = (TemplateViewHolder) carousel.findContainingViewHolder(select);
                if (holder == null) {
                    return;
                }
                // Collapses duplicate ids. With 2 or fewer distinct templates, the same template
                // fills many positions on screen, so the whole visible set is rebound rather than
                // one cell.
                Set<String> set = new LinkedHashSet<>();
                set.addAll(templateNames);
                if (set.size() > 2) {
                    adapter.notifyItemChanged(holder.getLayoutPosition());
                } else {
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                // A snap helper or layout manager that is not yet set up, or that release cleared,
                // ends up here, and nothing is refreshed.
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds every view reference before loadTemplateNames and loadBanner run. The banner
        // callbacks and setupCarousel use bannerImage, carousel and purchaseButton.
        rootView = inflater.inflate(AppResources.Layout2.fragment_upsell_mug_viewpager, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        UpsellFragment.trackEvent("enter_screen", "mug_template_select_view");

        bannerImage = (ImageView) rootView.findViewById(AppResources.Id.image_banner);
        carousel = (RecyclerView) rootView.findViewById(AppResources.Id.pager);
        purchaseButton = (Button) rootView.findViewById(AppResources.Id.button_purchase);
        noThanksText = (TextView) rootView.findViewById(AppResources.Id.txt_nothanks);
        progressDialog = new ProgressDialog(getActivity());
        loadTemplateNames();
        loadBanner();

        noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksText.getPaint().setAntiAlias(true);
        noThanksText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while the link shows the no-thanks text. Any other text on this view
                // makes the tap do nothing.
                if (getString(AppResources.DialogTextId.TXT_NO_THANKS).equals(noThanksText.getText().toString())) {
                    // If a cart item is already selected, the user is asked to confirm cancelling.
                    // With no selection, the upsell is declined at once.
                    if (MyDealsUpsellManager.getInstance().getSelectedCartItem() != null) {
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
                try {
                    // Uses the snapped item, not the one last tapped, as the purchase choice.
                    View select = snapHelper.findSnapView(layoutManager);
                    RecyclerView.ViewHolder holder = carousel.findContainingViewHolder(select);
                    // A null holder gives -1 here, and templateNames.get then throws. The catch
                    // below swallows it, so the tap has no effect until an item is snapped.
                    int position = adapter.getRawPosition(holder);
                    ((MDUpsellTemplateActivity) getActivity()).setTemplateId(templateNames.get(position));
                    ((MDUpsellTemplateActivity) getActivity()).jumpToDesign(templateNames.get(position));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return rootView;
    }

    @Override
    protected void trackView() {
        // Tracks the view only inside the Mc menu workflow. It checks this with the upsell origin
        // and the active deep link.
        if (McMenuManager.getInstance().isMcMenuWorkFlow(MyDealsUpsellManager.getInstance().getMdUpsellFrom(), McMenuManager.getInstance().getActiveDeepLink())) {
            String activity = "template";
            McMenuManager.trackEvents("enter_screen", activity, McMenuManager.getInstance().getMcActivityName());
            McMenuTracker.ampTrackMcMenuCarouselView();
        }
    }

    private void loadTemplateNames() {
        // Load template
        Product product = MyDealsUpsellManager.getInstance().getProductInfo();
        if (product != null) {
            skus = product.getSkus();
        }
        // Cleared before refilling so a second call does not append duplicates. With no SKU or no
        // template names, the list stays empty and the carousel shows nothing.
        templateNames.clear();
        if (skus != null && skus.size() > 0) {
            currentSku = skus.get(0);
            String[] templates = currentSku.getTemplateNames();

            if (templates != null) {
                Collections.addAll(templateNames, templates);
            }
        }
    }

    private void loadBanner() {
        String bannerUrl = null;
        Product product = MyDealsUpsellManager.getInstance().getProductInfo();
        if (product != null) {
            UpsellFragment.initBannerTopMargin(product, bannerImage);
            // The banner URL is read only when product info exists. Otherwise bannerUrl stays null
            // and the no-banner path runs.
            bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        }

        if (!TextUtils.isEmpty(bannerUrl)) {
            // The URL ending picks the renderer. Image files go to the image loader, and any other
            // URL is fetched as JSON for a LiveBannerView.
            if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(bannerUrl, bannerImage, new ImageCacheManager.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        // The carousel is initialized after the banner is loaded.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        // With no bitmap the layout params stay unchanged, but the carousel is
                        // still set up.
                        if (loadedImage != null) {
                            layoutParams.width = CommonUtils.getScreenWidth(getActivity());
                            layoutParams.height = CommonUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                        }
                        view.setLayoutParams(layoutParams);
                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                        setupCarousel();
                    }
                });
            } else {
                ApiStores api = ApiClient.getService(ApiStores.class);
                ApiClient.request(api.getJSONFromUrl(bannerUrl), new ApiObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The fragment may already be detached when the response arrives. The
                        // banner view is built only with a live context, yet setupCarousel runs
                        // either way.
                        if (getContext() != null) {
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            LiveBannerView bannerView = new LiveBannerView(getContext());
                            if (response != null) {
                                JSONObject value = response.optJSONObject("value");
                                // The "value" object holds the banner content. Without it, the
                                // static image stays visible and nothing is added.
                                if (value != null) {
                                    // The image view is hidden so that only the live banner takes
                                    // space in banner_layout.
                                    bannerImage.setVisibility(View.GONE);
                                    bannerView.updateBannerTitle(value);
                                    bannerView.setLayoutParams(layoutParams);
                                    ((ViewGroup) (rootView.findViewById(AppResources.Id.banner_layout))).addView(bannerView);
                                }
                            }
                        }
                        setupCarousel();
                    }

                    @Override
                    public void onFailure(String reason) {
                        // initializes the carousel here
                        setupCarousel();
                    }

                    @Override
                    public void onFinish() {

                    }
                });
            }


        } else {
            // no banner is set, initializes the carousel here
            setupCarousel();
        }

    }

    private void setupCarousel() {
        // Called once, from whichever banner path finishes, and only then are the adapter and
        // layout manager created. Until then, snapHelper and layoutManager are null for the click
        // handlers.
        adapter = new TemplateAdapter(this, templateNames);
        carousel.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        carousel.setLayoutManager(layoutManager);

        String lastEditTemplateId = TemplateManager.getInstance().getLastEditTemplateId();
        // Starts far into the virtual list so the user can scroll left as well as right. Example:
        // 3 templates with the last edited at index 1 gives 3*5000+1 = 15001, and 15001 % 3 = 1
        // shows that template first. Without a match, 15000 maps to index 0.
        if (templateNames.size() > 1) {
            if (templateNames.contains(lastEditTemplateId)) {
                int multiPos = templateNames.size() * 5000 + templateNames.indexOf(lastEditTemplateId);
                carousel.scrollToPosition(multiPos);
            } else {
                carousel.scrollToPosition(templateNames.size() * 5000);
            }
        }

        // Hidden until the snap helper is attached.
        carousel.setVisibility(View.INVISIBLE);
        carousel.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Reacts only once scrolling has stopped, so a fling updates the button once
                // instead of on every frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View select = snapHelper.findSnapView(layoutManager);
                    if (select == null) {
                        return;
                    }

                    // Skip views that are no longer attached.
                    if (select.getParent() == null) {
                        return;

                    }
                    int position = carousel.getChildAdapterPosition(select);
                    // The same item snapped again needs no button text change.
                    if (currentPosition == position) {
                        return;
                    } else {
                        // Stored before the button update, because CenterSnapHelper measures its
                        // next one-step target from this value.
                        currentPosition = position;
                    }
                    if (adapter != null) {
                        RecyclerView.ViewHolder holder = carousel.getChildViewHolder(select);

                        int rawPos = adapter.getRawPosition(holder);
                        String templateId = templateNames.get(rawPos);

                        LayoutTemplate template = PreferenceManager.getInstance().getMugTemplate(templateId);
                        // Text-only templates get a different button label. A missing template
                        // falls back to the label for photo templates.
                        if (template != null && template.isTextOnly()) {
                            purchaseButton.setText(AppResources.DialogTextId.TXT_MAKE_MY_MUG_3);
                        } else {
                            purchaseButton.setText(AppResources.DialogTextId.TXT_MAKE_MY_MUG_2);
                        }
                    }
                }
            }
        });
        // Created before the delayed attach so the click and scroll handlers can call findSnapView
        // in the meantime. Attaching is postponed 100 ms, and the carousel is shown 200 ms after
        // that, so the first snap is not seen.
        snapHelper = new CenterSnapHelper();
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // release may have nulled snapHelper or handler before these runnables run. The
                // checks skip the attach and the reveal in that case.
                if (snapHelper != null) {
                    snapHelper.attachToRecyclerView(carousel);
                }
                if (handler != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            carousel.setVisibility(View.VISIBLE);
                        }
                    }, 200);
                }
            }
        }, 100);

        // A negative spacing of 25 dp on both sides of each item draws neighbours 50 dp closer, so
        // the side cells peek in and overlap the centre one.
        ItemSpacingDecoration itemDecoration = new ItemSpacingDecoration(-25);
        carousel.addItemDecoration(itemDecoration);
        ItemClickSupport2.addTo(carousel).setOnItemClickListener(new ItemClickSupport2.ItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, final int position, View v) {
                // Maps the tapped adapter position to a template index. -1 means the list is
                // empty.
                final int realPosition = wrapPosition(position);
                if (realPosition < 0) {
                    return;
                }
                // Zero offsets on both axes mean the tapped item is already snapped, so the design
                // screen opens at once.
                int[] offsets = snapHelper.calculateDistanceToFinalSnap(layoutManager, layoutManager.findViewByPosition(position));
                if (offsets[0] == 0 && offsets[1] == 0) {
                    ((MDUpsellTemplateActivity) getActivity()).setTemplateId(templateNames.get(realPosition));
                    ((MDUpsellTemplateActivity) getActivity()).jumpToDesign(templateNames.get(realPosition));
                } else {
                    // Otherwise the item is first scrolled to centre. The jump waits 200 ms so the
                    // scroll can play before leaving the screen.
                    carousel.smoothScrollBy(offsets[0], offsets[1]);
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((MDUpsellTemplateActivity) getActivity()).setTemplateId(templateNames.get(realPosition));
                            ((MDUpsellTemplateActivity) getActivity()).jumpToDesign(templateNames.get(realPosition));
                        }
                    }, 200);
                }
            }
        });
    }

    /**
     * Same modulo mapping as getRawPosition, but from a raw adapter position. Example: position
     * 15004 with 3 templates gives index 1. An empty list returns -1.
     */
    private int wrapPosition(int position) {
        if (templateNames == null || templateNames.size() == 0) {
            return -1;
        }
        return position % templateNames.size();
    }

    /**
     * Holds one carousel cell and its size numbers. cellWidth and cellHeight are used later by
     * computeLayoutParams to place the mug preview.
     */
    private static class TemplateViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public FrameLayout templateContainer;
        public ProgressBar loadingBar;
        public ImageView photoOverlay;
        public RelativeLayout photoViewLayout;
        public MugView mugView;
        public int cellWidth;
        public int cellHeight;
        public int cellPadding;

        TemplateViewHolder(View itemView, ViewGroup parent) {
            super(itemView);
            root = itemView;
            templateContainer = (FrameLayout) itemView.findViewById(AppResources.Id.template_container);
            loadingBar = (ProgressBar) itemView.findViewById(AppResources.Id.loading);
            photoOverlay = (ImageView) itemView.findViewById(AppResources.Id.photo_overlay);
            photoViewLayout = (RelativeLayout) itemView.findViewById(AppResources.Id.photo_view_layout);

            // given height, calculate the width based on the max width
            cellWidth = parent.getHeight();
            cellHeight = parent.getHeight();
            // Example: a carousel 600 px tall on a 1080 px screen gives a maxWidth of 720, so
            // cellWidth stays 600. The padding is then 100 and the item width is 700.
            int maxWidth = (int) (CommonUtils.getScreenWidth((FragmentActivity) parent.getContext()) / 3.0f * 2);
            if (cellWidth > maxWidth) {
                cellWidth = maxWidth;
            }
            cellPadding = (int) (cellWidth * 1.0f / 6.0f);
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.width = cellWidth + cellPadding;
            // The left padding puts one sixth of the cell width before the template, and the item
            // width grows by the same amount so the template keeps its full cellWidth.
            itemView.setPadding(cellPadding, 0, 0, 0);
            templateContainer.getLayoutParams().width = cellWidth;
        }
    }

    /**
     * Built over the fragment's template list. Each adapter position maps to list index position %
     * size.
     */
    protected class TemplateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<String> templateNames;
        private Fragment fragment;

        public TemplateAdapter(Fragment fragment, ArrayList<String> templateNames) {
            this.fragment = fragment;
            this.templateNames = templateNames;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The parent is passed to the holder because cell sizes come from the carousel's
            // current height.
            View view = LayoutInflater.from(fragment.getActivity()).inflate(AppResources.Layout2.item_upsell_template, parent, false);
            return new TemplateViewHolder(view, parent);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final TemplateViewHolder viewHolder = (TemplateViewHolder) holder;

            int rawPos = getRawPosition(holder);
            if (rawPos < 0) {
                return;
            }
            LayoutTemplate template = PreferenceManager.getInstance().getMugTemplate(templateNames.get(rawPos));
            MugItemCache.getInstance().loadMugItemFromFile(template == null ? null : template.getTemplateId());

            // Reset on every bind, so a carousel height change after creation, such as after a nav
            // bar change, takes effect on rebind.
            viewHolder.cellHeight = carousel.getHeight();

            try {
                MugItem mugItem = MugItemCache.getInstance().getMugItem(templateNames.get(rawPos));
                // A mug item with no photos gets its template's default colour. A missing item or
                // template throws, and the catch lets the bind go on.
                if (mugItem.getPhotos() == null || mugItem.getPhotos().size() <= 0) {
                    // set default clr
                    mugItem.setColor(mugItem.getLayoutTemplate().getColorDefault());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The container is tagged with the template id it now shows, since recycled holders
            // get a new template on each bind.
            viewHolder.templateContainer.setTag(templateNames.get(rawPos));

            // The old overlay is cleared and the spinner shown, so a recycled cell does not show
            // the previous template while loading.
            viewHolder.loadingBar.setVisibility(View.VISIBLE);
            viewHolder.photoOverlay.setImageBitmap(null);
            viewHolder.photoOverlay.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // The overlay depends on the mug item's colour. resolveOverlayUrl may also set a
            // colour on the item when none is chosen yet.
            String url = ((MugTemplateFragment) fragment).resolveOverlayUrl(templateNames.get(rawPos));
            ImageCacheManager.getInstance().loadImage(url, new com.nostra13.universalimageloader.core.assist.ImageSize(1362, 1196), new ImageCacheManager.ImageLoadListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    // The MugView is drawn only after the overlay bitmap arrives, so a failed load
                    // leaves the spinner showing.
                    if (loadedImage != null) {
                        viewHolder.loadingBar.setVisibility(View.GONE);
                        viewHolder.photoOverlay.setImageBitmap(loadedImage);
                        renderMugView(viewHolder);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Duplicates the large list, implementing unlimited scrolling
            if (templateNames.size() < 2) {
                return templateNames.size();
            }
            return Integer.MAX_VALUE;
        }

        /**
         * Uses the holder's layout position modulo the list size. Example: layout position 15002
         * with 3 templates gives 2. It returns -1 for an empty list or a null holder, and callers
         * check this or catch the resulting exception.
         */
        public int getRawPosition(RecyclerView.ViewHolder holder) {
            if (templateNames.isEmpty() || holder == null) {
                return -1;
            }
            return holder.getLayoutPosition() % templateNames.size();
        }

        /**
         * Builds the preview MugView inside photoViewLayout at the size and offset from
         * computeLayoutParams. It does nothing without layout params, a template or an attached
         * activity.
         */
        private void renderMugView(TemplateViewHolder holder) {
            FrameLayout.LayoutParams lp = computeLayoutParams(holder);
            if (lp == null) {
                return;
            }

            try {
                LayoutTemplate template = PreferenceManager.getInstance().getMugTemplate(templateNames.get(getRawPosition(holder)));
                if (template == null) {
                    return;
                }

                if (fragment.getActivity() == null) {
                    return;
                }

                MugView mugView = MugViewFactory.getInstance().getView(fragment.getActivity(), template, lp.width, lp.height,
                        new MugView.LayoutOptions(false, false, false, false), null);
                // Earlier views are removed first so a recycled holder never stacks two previews.
                holder.photoViewLayout.removeAllViews();
                // The preview is read-only. Editing, enabling and touch are all turned off so taps
                // reach the carousel click listener.
                mugView.setEditable(false);
                mugView.setEnabled(false);
                mugView.enableTouch(false);
                holder.photoViewLayout.addView(mugView);
                holder.mugView = mugView;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private FrameLayout.LayoutParams computeLayoutParams(TemplateViewHolder holder) {
            // Every mug preview is sized from one fixed 1*1 size description. Templates do not
            // change this size.
            SizeTypeController.SizeDescription sizeDescription = SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1, 1, 105);
            UpsellTemplate upTemplate = null;
            if (MyDealsUpsellManager.getInstance().getProductInfo() == null) {
                return null;
            }
            upTemplate = UpsellTemplate.createUpsellTemplate(null, sizeDescription, MyDealsUpsellManager.getInstance().getProductInfo().getType());
            if (upTemplate == null) {
                return null;
            }

            // Fits the template size into the cell and centres it. Example: cellWidth 600 with a
            // template width of 1000 and a scale of 0.5 gives offsetX = (600 - 500)/2 = 50.
            float scale = CommonUtils.getScaleForFitCenter(holder.cellWidth, holder.cellHeight, upTemplate.widthValue, upTemplate.heightValue);
            float offsetX = (holder.cellWidth - upTemplate.widthValue * scale) / 2;
            float offsetY = (holder.cellHeight - upTemplate.heightValue * scale) / 2;

            if (upTemplate.cropRect == null) {
                return null;
            }

            // The crop rectangle is scaled the same way and shifted by the centring offsets. The
            // photo area then lines up with where the template is drawn in the cell.
            int width = (int) (upTemplate.cropRect.width() * scale);
            int height = (int) (upTemplate.cropRect.height() * scale);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width,
                    height);
            lp.leftMargin = (int) (upTemplate.cropRect.left * scale + offsetX);
            lp.topMargin = (int) (upTemplate.cropRect.top * scale + offsetY);
            lp.gravity = Gravity.LEFT | Gravity.TOP;
            // The layout params are applied to photoViewLayout here and also returned, so
            // renderMugView can size the MugView to the same width and height.
            holder.photoViewLayout.setLayoutParams(lp);
            return lp;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns the overlay image URL for a template's mug colour. With no mug item or no overlays,
     * it returns the current SKU's frame URL.
     */
    private String resolveOverlayUrl(String templateId) {
        final String defaultUrl = currentSku.getFrameLUrl();
        String url = defaultUrl;

        MugItem mugItem = MugItemCache.getInstance().getMugItem(templateId);
        Map<String, String> overlays = PreferenceManager.getInstance().getMugOverlays();

        if (mugItem != null && overlays != null && overlays.size() > 0) {
            // With no colour chosen, the first entry with a non-empty key is used, and that colour
            // is saved on the mug item so later binds pick the same overlay.
            if (TextUtils.isEmpty(mugItem.getColor())) {
                // No color chosen yet: take the first overlay with a color key
                for (Map.Entry<String, String> entry : overlays.entrySet()) {
                    if (!TextUtils.isEmpty(entry.getKey())) {
                        url = overlays.get(entry.getKey());
                        mugItem.setColor(entry.getKey());
                        break;
                    }
                }
            } else {
                url = overlays.get(mugItem.getColor());
            }

            // A colour with no overlay entry falls back to the SKU frame URL.
            if (TextUtils.isEmpty(url)) {
                url = currentSku.getFrameLUrl();
            }
        }
        return url;
    }

    /**
     * Adds the same horizontal offset on both sides of every item. The value is converted from dp
     * to pixels once, at construction.
     */
    public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        int spacing;

        public ItemSpacingDecoration(int spacing) {
            ContextWrapper context;
            // Falls back to the application context when the fragment has no activity yet, so the
            // conversion can still run. Without any context, spacing stays 0.
            if (getActivity() == null) {
                context = AppConfig.getApplication();
            } else {
                context = getActivity();
            }
            if (context != null) {
                this.spacing = CommonUtils.dipToPixels(context, spacing);
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Add spacing between all items
            outRect.right = spacing;
            outRect.left = spacing;
        }
    }

    // Snaps to the item nearest the start, moving at most one position away from the current one.
    public class CenterSnapHelper extends LinearSnapHelper {
        private OrientationHelper verticalHelper;
        private OrientationHelper horizontalHelper;

        /**
         * Picks the position to settle on after a fling, always one step from currentPosition in
         * the fling direction. Example: currentPosition 15000, a rightward fling and
         * centerPosition 15002 give 15001. A leftward fling with centerPosition 14999 also returns
         * 14999.
         */
        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
            // An empty list has no target, so -1 is returned.
            if (layoutManager.getItemCount() == 0) {
                return -1;
            }

            View mCenterView = null;
            if (layoutManager.canScrollVertically()) {
                mCenterView = findClosestView(layoutManager, getVerticalHelper(layoutManager));
            } else if (layoutManager.canScrollHorizontally()) {
                mCenterView = findClosestView(layoutManager, getHorizontalHelper(layoutManager));
            }

            if (mCenterView == null) {
                return RecyclerView.NO_POSITION;
            }
            int centerPosition = layoutManager.getPosition(mCenterView);
            if (centerPosition == RecyclerView.NO_POSITION) {
                return RecyclerView.NO_POSITION;
            }

            boolean toRight = false;
            if (layoutManager.canScrollHorizontally()) {
                // Fling direction is read from the axis the layout scrolls on. A positive velocity
                // counts as moving forward.
                toRight = velocityX > 0;
            } else {
                toRight = velocityY > 0;
            }

            if (toRight) {
                // When moving forward, the position is shifted by the number of visible children
                // minus one, so it points past the leftmost view. The check below accepts it only
                // when it sits exactly one step ahead.
                centerPosition += (layoutManager.getChildCount() - 1);
            }
            if (toRight) {
                return currentPosition - centerPosition != -1 ? currentPosition + 1 : centerPosition;
            } else {
                return currentPosition - centerPosition != 1 ? currentPosition - 1 : centerPosition;
            }
        }

        /**
         * Returns the child with the smallest decorated start, which is the one nearest the start
         * edge. On a tie the earlier child is kept, and with no children it returns null.
         */
        private View findClosestView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
            int childCount = layoutManager.getChildCount();
            if (childCount == 0) {
                return null;
            }

            View mCenterView = null;
            int minLeft = Integer.MAX_VALUE;

            for (int i = 0; i < childCount; i++) {
                final View child = layoutManager.getChildAt(i);
                int childLeft = helper.getDecoratedStart(child);

                if (childLeft < minLeft) {
                    minLeft = childLeft;
                    mCenterView = child;
                }
            }
            return mCenterView;
        }

        /**
         * Returns the x and y scroll needed to centre targetView. Each axis is measured only if
         * the layout scrolls on it and is 0 otherwise.
         */
        @Override
        public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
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

        // Distance from the child's center to the container's center, offset by 10dp when clipping to padding.
        private int distanceToCenter(RecyclerView.LayoutManager layoutManager, View targetView, OrientationHelper helper) {
            // Example: a decorated start of 400 and a width of 700 give a childCenter of 750. With
            // padding start 0, a total space of 1080 and 10 dp equal to 30 px, the containerCenter
            // is 570, so the distance is 180.
            final int childCenter = helper.getDecoratedStart(targetView) + (helper.getDecoratedMeasurement(targetView) / 2);
            final int containerCenter;
            if (layoutManager.getClipToPadding()) {

                containerCenter = helper.getStartAfterPadding() + helper.getTotalSpace() / 2 + CommonUtils.dipToPixels(getActivity(), 10);
            } else {

                // Without clipping to padding, the plain half of the end edge is used, with no 10
                // dp shift.
                containerCenter = helper.getEnd() / 2;
            }

            return childCenter - containerCenter;
        }

        /**
         * Created on first use and cached. Later calls return the helper built for the first
         * layout manager passed in.
         */
        private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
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
        adapter = null;
        layoutManager = null;
        snapHelper = null;
        handler = null;
        System.gc();
    }

    @Override
    public void onNavBarStateChanged(boolean visible) {
        super.onNavBarStateChanged(visible);
        // A nav bar change can resize the carousel, so all cells are rebound to pick up the new
        // height.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
