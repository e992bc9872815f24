/*
 * Shows journal layout templates in a horizontal carousel that snaps one item at a time, with a
 * banner above it, a purchase button and an underlined "no thanks" link. Template ids are read
 * from TemplateManager and sorted by sort index. With two or more templates the adapter reports
 * Integer.MAX_VALUE items and maps every adapter position back onto the list modulo its size, so
 * the carousel appears endless. Each bound cell loads a shared overlay image and then builds a
 * non-editable JournalView. A tap on the centred cell, or on the purchase button, hands the chosen
 * template id to the hosting MDUpsellTemplateActivity.
 */
package com.zalrolix.screens.mydeals.upsell.product.journal.caption;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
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
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.TemplateMenuScreen;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.base.UpsellFragment;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateManager;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuManager;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;
import com.zalrolix.screens.mydeals.upsell.product.journal.layout.JournalLayoutTemplate;
import com.zalrolix.screens.mydeals.upsell.product.journal.model.JournalStore;
import com.zalrolix.screens.mydeals.upsell.product.journal.view.JournalView;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.ItemClickSupport2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpsellJournalFragment extends TemplateMenuScreen {

    private static final String TAG = UpsellJournalFragment.class.getSimpleName();

    protected View rootView;
    protected ImageView bannerView;
    protected RecyclerView pager;
    protected TemplateAdapter adapter;
    protected ArrayList<String> templateIds = new ArrayList<>();
    private AppCompatButton purchaseButton;
    private TextView noThanksText;
    private ProgressDialog progressDialog;
    private List<MyDealsProductFactory.Sku> skus;
    private MyDealsProductFactory.Sku selectedSku;
    private LinearLayoutManager layoutManager;
    /**
     * Adapter position of the item that last came to rest at the snap point. It is seeded in
     * setupRecycler and updated when scrolling goes idle, and findTargetSnapPosition moves exactly
     * one step away from it.
     */
    private int currentPosition;
    private LinearSnapHelper snapHelper;
    private Handler handler = new Handler();


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden) {
            try {
                View target = snapHelper.findSnapView(layoutManager);
                TemplateViewHolder holder = (TemplateViewHolder) pager.findContainingViewHolder(target);
                if (holder == null) return;
                adapter.notifyItemChanged(holder.getLayoutPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(AppResources.Layout2.fragment_upsell_journal_viewpager, container, false);
        rootView.setBackgroundColor(0xffffffff);
        bannerView = (ImageView) rootView.findViewById(AppResources.Id.image_banner);
        pager = (RecyclerView) rootView.findViewById(AppResources.Id.pager);
        purchaseButton = (AppCompatButton) rootView.findViewById(AppResources.Id.button_purchase);
        noThanksText = (TextView) rootView.findViewById(AppResources.Id.txt_nothanks);
        progressDialog = new ProgressDialog(getActivity());

        // Template ids must be loaded before setupRecycler, because the adapter and the starting
        // scroll position are both built from templateIds.
        loadTemplateIds();

        // Manage banner image top margin
        UpsellFragment.initBannerTopMargin(MyDealsUpsellManager.getInstance().getProductInfo(), bannerView);

        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getBannerUrl();
        ImageCacheManager.getInstance().loadImage(bannerUrl, bannerView, new ImageCacheManager.ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, final View view, Bitmap loadedImage) {
                // Stretches the banner to the full screen width and scales its height to keep the
                // image's aspect ratio, for example 1080 px screen, 750x200 image gives
                // 1080*200/750 = 288 px; with no bitmap the existing params are reapplied
                // unchanged.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                if (loadedImage != null) {
                    params.width = CommonUtils.getScreenWidth(getActivity());
                    // Make the height proportional to the width
                    params.height = CommonUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                }
                view.setLayoutParams(params);
                ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                if (params.height > 10) {
                    int offset = Math.abs(bannerView.getHeight() - params.height);
                }
            }
        });
        setupRecycler();

        noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksText.getPaint().setAntiAlias(true);
        noThanksText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link only acts while it shows the standard no-thanks text. With a selected
                // cart item the activity's cancel dialog is shown; otherwise the upsell is refused
                // directly.
                if (getString(AppResources.DialogTextId.TXT_NO_THANKS).equals(noThanksText.getText().toString())) {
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
                    // The purchase target is the item LinearSnapHelper finds nearest the centre,
                    // reduced modulo the list size; if there is no child or no holder, the
                    // exception is caught and nothing happens.
                    View target = snapHelper.findSnapView(layoutManager);
                    RecyclerView.ViewHolder holder = pager.findContainingViewHolder(target);
                    int pos = adapter.getRawPosition(holder);
                    ((MDUpsellTemplateActivity) getActivity()).setTemplateId(templateIds.get(pos));
                    ((MDUpsellTemplateActivity) getActivity()).jumpToDesign(templateIds.get(pos));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return rootView;
    }

    @Override
    protected void trackView() {
        // The enter-screen event is sent only inside the Mc menu workflow, tagged with that
        // workflow's activity name.
        if (McMenuManager.getInstance().isMcMenuWorkFlow(MyDealsUpsellManager.getInstance().getMdUpsellFrom(), McMenuManager.getInstance().getActiveDeepLink()))
            McMenuManager.trackEvents("enter_screen", "template", McMenuManager.getInstance().getMcActivityName());
    }

    private void loadTemplateIds() {
        // The first SKU, when there is any, becomes the selected one; a null or empty SKU list
        // leaves selectedSku unset.
        skus = MyDealsUpsellManager.getInstance().getProductInfo().getSkus();
        templateIds.clear();

        if(skus != null && skus.size() > 0)
            selectedSku = skus.get(0);

        templateIds.clear();

        HashMap<String, JournalLayoutTemplate> templateMap = TemplateManager.getInstance().getTemplates();
        if (templateMap.size() > 0) {
            List<Map.Entry<String, JournalLayoutTemplate>> templates = new ArrayList<>(templateMap.entrySet());
            // Orders entries ascending by sort_index through integer subtraction, so the carousel
            // order follows sort_index rather than map order; an empty map leaves templateIds
            // empty.
            Collections.sort(templates, new Comparator<Map.Entry<String, JournalLayoutTemplate>>() {
                @Override
                public int compare(Map.Entry<String, JournalLayoutTemplate> o1, Map.Entry<String, JournalLayoutTemplate> o2) {
                    return o1.getValue().getSort_index() - o2.getValue().getSort_index();
                }
            });
            for (Map.Entry<String, JournalLayoutTemplate> item : templates) {
                templateIds.add(item.getKey());
            }
        }
    }

    private void setupRecycler() {
        adapter = new TemplateAdapter(this, templateIds);
        pager.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        pager.setLayoutManager(layoutManager);

        String lastRecognizedTemplateId = TemplateManager.getInstance().getLastEditTemplateId();
        // For two or more templates, the start position is placed deep inside the virtual range so
        // the user can scroll a long way backward, while still landing on the last edited
        // template. Example: 4 templates with the last edited one at index 2 gives 4*5000+2 =
        // 20002, and 20002 % 4 = 2. An unknown id starts at index 0.
        if(templateIds.size() > 1) {
            if(templateIds.contains(lastRecognizedTemplateId))
                currentPosition = templateIds.size() * 5000 + templateIds.indexOf(lastRecognizedTemplateId);
            else
                currentPosition = templateIds.size() * 5000;
            pager.scrollToPosition(currentPosition);
        }

        // The list stays hidden until the snap helper is attached: 100 ms later the helper is
        // attached, and 200 ms after that the list is shown. The null checks skip these steps if
        // release() has already cleared snapHelper or handler.
        pager.setVisibility(View.INVISIBLE);
        pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only an idle state records the new position, so currentPosition always names the
                // item that actually settled at the snap point.
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View view = snapHelper.findSnapView(layoutManager);
                    currentPosition = pager.getChildAdapterPosition(view);
                }
            }
        });
        snapHelper = new UpsellJournalFragment.CenterSnapHelper();
        if (handler == null) handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (snapHelper != null) snapHelper.attachToRecyclerView(pager);
                if (handler != null)
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pager.setVisibility(View.VISIBLE);
                        }
                    }, 200);
            }
        }, 100);

        // Negative horizontal offsets pull neighbouring cells into the gaps beside the centred
        // one: -10 dp on the PHONE_1x2 screen type and -20 dp on every other type, converted to
        // pixels by the decoration.
        SpacingDecoration spacingDecoration = new SpacingDecoration(CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PHONE_1x2 ? -10 : -20 );
        pager.addItemDecoration(spacingDecoration);
        ItemClickSupport2.addTo(pager).setOnItemClickListener(
                new ItemClickSupport2.ItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, final int position, final View v) {
                        // Tapped adapter positions are virtual, so they are reduced modulo the
                        // list size before indexing templateIds; an empty list yields -1 and the
                        // tap is ignored.
                        final int wrapped = wrapPosition(position);
                        if(wrapped < 0) return;

                        int[] distance = snapHelper.calculateDistanceToFinalSnap(layoutManager, layoutManager.findViewByPosition(position));
                        // A tap on the already centred cell (zero distance on both axes) opens the
                        // design at once. Any other cell is first smooth-scrolled to the centre,
                        // and the design opens 200 ms later with the tapped template's id.
                        if(distance[0] == 0 && distance[1] == 0) {
                            ((MDUpsellTemplateActivity)getActivity()).setTemplateId(templateIds.get(wrapped));
                            ((MDUpsellTemplateActivity)getActivity()).jumpToDesign(templateIds.get(wrapped));
                        } else {
                            pager.smoothScrollBy(distance[0], distance[1]);
                            v.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ((MDUpsellTemplateActivity) getActivity()).setTemplateId(templateIds.get(wrapped));
                                    ((MDUpsellTemplateActivity) getActivity()).jumpToDesign(templateIds.get(wrapped));
                                }
                            }, 200);
                        }
                    }
                }
        );
    }

    /**
     * Same modulo mapping as TemplateAdapter.getRawPosition, but applied to a raw position; for
     * example position 20005 with 4 templates gives 1.
     */
    private int wrapPosition(int position) {
        if(templateIds == null || templateIds.size() == 0)
            return -1;
        position %= templateIds.size();
        return position;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Applies the same spacing, given in dp, to the left and right of every cell; the constructor
     * converts it to pixels once, using the fragment's activity.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
            this.spacing = CommonUtils.dipToPixels(getActivity(), this.spacing);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.right = spacing;
            outRect.left = spacing;
        }

    }

    /**
     * Snap helper that makes a fling move exactly one item from currentPosition and measures snap
     * distance from the container centre. Orientation helpers are created lazily and cached for
     * reuse.
     */
    public class CenterSnapHelper extends LinearSnapHelper {
        private OrientationHelper verticalHelper;
        private OrientationHelper horizontalHelper;
        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
            // Returning -1 tells RecyclerView that no snap target exists, so it falls back to its
            // default fling.
            if (layoutManager.getItemCount() == 0) {
                return -1;
            }
            View centeredView = null;
            if (layoutManager.canScrollVertically()) {
                centeredView = findSnapView(layoutManager, getVerticalHelper(layoutManager));
            } else if (layoutManager.canScrollHorizontally()) {
                centeredView = findSnapView(layoutManager, getHorizontalHelper(layoutManager));
            }
            if (centeredView == null) {
                return -1;
            }

            int position = layoutManager.getPosition(centeredView);
            if (position == -1) {
                return -1;
            }
            boolean forwardDirection = false;
            if (layoutManager.canScrollHorizontally()) {
                forwardDirection = velocityX > 0;
            } else {
                forwardDirection = velocityY > 0;
            }
            // In the forward direction the last visible child is the candidate. Both branches then
            // settle on currentPosition plus or minus one: if the candidate is already that
            // neighbour it is kept, otherwise it is replaced by it. For example, currentPosition
            // 20002 with a forward fling gives 20003 whatever the velocity.
            if (forwardDirection) {
                position += layoutManager.getChildCount() - 1;
            }
            if(forwardDirection) {
                if(currentPosition - position != -1)
                    position = currentPosition + 1;
            } else {
                if(currentPosition - position != 1)
                    position = currentPosition - 1;
            }
            return position;
        }

        /**
         * Returns the child with the smallest decorated start, which is the leftmost child in a
         * horizontal list rather than the most centred one, or null when no children are laid out.
         */
        private View findSnapView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
            int childCount = layoutManager.getChildCount();
            if (childCount == 0) {
                return null;
            }
            View closestChild = null;
            int startest = Integer.MAX_VALUE;

            for (int i = 0; i < childCount; i++) {
                final View child = layoutManager.getChildAt(i);
                final int childStart = helper.getDecoratedStart(child);

                if (childStart < startest) {
                    startest = childStart;
                    closestChild = child;
                }
            }
            return closestChild;
        }

        @Override
        public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
            // Index 0 is the horizontal distance and index 1 the vertical one; the axis the layout
            // cannot scroll stays 0, so only the x value is non-zero in this horizontal carousel.
            int[] out = new int[2];
            if (layoutManager.canScrollHorizontally()) {
                out[0] = distanceFromCenter(layoutManager, targetView, getHorizontalHelper(layoutManager));
            } else {
                out[0] = 0;
            }

            if (layoutManager.canScrollVertically()) {
                out[1] = distanceFromCenter(layoutManager, targetView, getVerticalHelper(layoutManager));
            } else {
                out[1] = 0;
            }
            return out;
        }

        /**
         * Signed distance from the child's centre to the container's centre. A negative value
         * means the child sits before the centre. Example: start 100 and width 600 put the child's
         * centre at 400; with padding start 0 and total space 1000 the container centre is 500,
         * giving -100.
         */
        private int distanceFromCenter(RecyclerView.LayoutManager layoutManager, View targetView, OrientationHelper helper) {
            int childStart = helper.getDecoratedStart(targetView);
            int childSize = helper.getDecoratedMeasurement(targetView);
            int containerCenter;
            if (layoutManager.getClipToPadding()) {
                containerCenter = helper.getStartAfterPadding() + helper.getTotalSpace() / 2;
            } else {
                containerCenter = helper.getEnd() / 2;
            }
            int childCenter = childStart + childSize/2;
            return childCenter - containerCenter;
        }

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

    /**
     * Each cell is sized once at creation: square at the parent's height, but no wider than four
     * fifths of the screen. Example: parent 900 px high on a 1080 px screen caps the width at 864
     * px. offset is always 0, so the root width equals cellWidth and the left padding is zero.
     */
    private static class TemplateViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout templateContainer;
        public int offset;
        public View rootView;
        public RelativeLayout photoLayout;
        public ImageView overlayView;
        public JournalView journalView;
        public ProgressBar loadingBar;
        public int cellWidth;
        public int cellHeight;

        TemplateViewHolder(View root, ViewGroup parent) {
            super(root);
            rootView = root;
            templateContainer = (FrameLayout) root.findViewById(AppResources.Id.template_container);
            loadingBar = (ProgressBar) root.findViewById(AppResources.Id.loading);
            overlayView = (ImageView) root.findViewById(AppResources.Id.photo_overlay);
            photoLayout = (RelativeLayout) root.findViewById(AppResources.Id.photo_view_layout);

            int cellHeight = parent.getHeight();
            cellWidth = cellHeight;
            this.cellHeight = cellHeight;
            int maxCellWidth = (int)(CommonUtils.getScreenWidth((FragmentActivity) parent.getContext()) / 5f * 4);
            if(cellWidth > maxCellWidth)
                cellWidth = maxCellWidth;

            offset = 0;
            root.getLayoutParams().width = cellWidth + offset;
            root.setPadding(offset, 0, 0, 0);
            templateContainer.getLayoutParams().width = cellWidth;
        }
    }

    /**
     * Holds the same list object as the fragment's templateIds, so the two always see the same
     * order; virtual positions are reduced modulo its size.
     */
    protected class TemplateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Fragment fragment;
        private ArrayList<String> templateIds;

        public TemplateAdapter(Fragment f, ArrayList<String> tids) {
            fragment = f;
            templateIds = tids;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final TemplateViewHolder viewHolder = new TemplateViewHolder((LayoutInflater
                    .from(fragment.getActivity()).inflate(AppResources.Layout2.item_upsell_template, parent, false)), parent);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            int pos = getRawPosition(holder);

            if(pos < 0)
                return;

            final TemplateViewHolder viewHolder = (TemplateViewHolder) holder;

            // Before any drawing, the template is looked up by its raw id and its journal item is
            // loaded from file; cellHeight is refreshed from the pager's current height because it
            // may differ from the height seen at creation.
            JournalLayoutTemplate template = (JournalLayoutTemplate) TemplateManager.getInstance().getTemplate(templateIds.get(getRawPosition(viewHolder)));
            JournalStore.getInstance().loadJournalItemFromFile(template.getTemplateId());

            viewHolder.cellHeight = pager.getHeight();
            viewHolder.templateContainer.setTag(templateIds.get(getRawPosition(viewHolder)));

            // The loading bar is shown and any previous overlay bitmap is cleared, because
            // recycled holders may still show another template's image.
            viewHolder.loadingBar.setVisibility(View.VISIBLE);
            viewHolder.overlayView.setImageBitmap(null);
            viewHolder.overlayView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageCacheManager.getInstance().loadImage(((UpsellJournalFragment) fragment).getOverlayImageUri(templateIds.get(getRawPosition(viewHolder))), new com.nostra13.universalimageloader.core.assist.ImageSize(1725, 2405), new ImageCacheManager.ImageLoadListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {

                    // Only a decoded bitmap hides the loading bar and triggers the journal view
                    // build; a null bitmap leaves the spinner visible and no journal view is
                    // added.
                    if (loadedImage != null) {
                        viewHolder.loadingBar.setVisibility(View.GONE);
                        viewHolder.overlayView.setImageBitmap(loadedImage);
                        loadJournalView(viewHolder);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Zero or one template gives the real count, so a single template does not repeat; two
            // or more give Integer.MAX_VALUE to make the carousel seem endless.
            if(templateIds.size() < 2 )
                return templateIds.size();
            return Integer.MAX_VALUE;
        }

        /**
         * Returns -1 for an empty list; callers use that to skip binding and tap handling.
         */
        public int getRawPosition(RecyclerView.ViewHolder holder) {
            if(!templateIds.isEmpty())
                return holder.getLayoutPosition() % templateIds.size();
            return -1;
        }

        private void loadJournalView(final TemplateViewHolder viewHolder) {
            FrameLayout.LayoutParams params = buildLayoutParams(viewHolder);

            // A null from buildLayoutParams means there is no template geometry, so the photo area
            // is left as it is.
            if (params == null) {
                return;
            }
            JournalLayoutTemplate template = null;
            try {
                template = (JournalLayoutTemplate) com.zalrolix.screens.mydeals.upsell.base.basetemplate.TemplateManager.getInstance().getTemplate(templateIds.get(getRawPosition(viewHolder)));
                if (template != null && fragment.getActivity() != null) {
                    // Builds the view at exactly the photo rectangle's pixel size, then replaces
                    // any previous child and disables editing, enabling and touch so the carousel
                    // shows a preview only; any failure is caught and the cell keeps just its
                    // overlay.
                    JournalView view = com.zalrolix.screens.mydeals.upsell.product.journal.view.JournalViewFactory.getInstance().getView(fragment.getActivity(), template, params.width, params.height,
                            new JournalView.DisplayOptions(false, false, false, false, 0), null);
                    viewHolder.photoLayout.removeAllViews();
                    view.setEditable(false);
                    view.setEnabled(false);
                    view.enableTouch(false);
                    viewHolder.photoLayout.addView(view);
                    viewHolder.journalView = view;
                }

            }catch(Exception e) {
                e.printStackTrace();
            }

        }

        private FrameLayout.LayoutParams buildLayoutParams( final TemplateViewHolder viewHolder) {
            // The upsell template comes from a fixed "1*1" size description for the current
            // product type; its width, height and crop rectangle set where the photo sits inside
            // the cell.
            UpsellTemplate ut = UpsellTemplate.createUpsellTemplate(null, com.zalrolix.screens.mydeals.upsell.SizeTypeController.createSizeDescription("1*1", 1, 1, 1, 1, 1, 105), MyDealsUpsellManager.getInstance().getProductInfo().getType());
            if (ut == null) {
                return null;
            }

            // The template is fit-centred into the cell, and the leftover space is split evenly
            // into margins. Example: cell 800 px wide, template 1000 units wide and a scale of 0.5
            // give (800-500)/2 = 150 px of left margin.
            float containerScale = CommonUtils.getScaleForFitCenter(viewHolder.cellWidth,
                    viewHolder.cellHeight, ut.widthValue, ut.heightValue);
            float containerMarginLeft = (viewHolder.cellWidth - ut.widthValue * containerScale) / 2;
            float containerMarginTop = (viewHolder.cellHeight - ut.heightValue * containerScale) / 2;
            //	so here we need to load template width and height, get photo info from template
            RectF templatePhotoRect = ut.cropRect;
            if (templatePhotoRect == null) {
                return null;
            }

            float borderRight = 0f;
            float borderBottom = 0f;
            float borderTop = 0f;
            float borderLeft = 0f;

            // All borders are zero, so the photo box is just the crop rectangle scaled. With scale
            // 0.5, a crop left of 100 and the 150 px margin above, the left margin becomes
            // 100*0.5+150 = 200 px.
            float width = templatePhotoRect.width() + borderLeft + borderRight;
            float height = templatePhotoRect.height() + borderTop + borderBottom;

            width *= containerScale;
            height *= containerScale;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) width,
                    (int) height);
            params.leftMargin = (int) ((templatePhotoRect.left - borderLeft) * containerScale + containerMarginLeft);
            params.topMargin = (int) ((templatePhotoRect.top - borderTop) * containerScale + containerMarginTop);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            // The params are also applied to photoLayout here, so callers get the size to pass to
            // the journal view already in place.
            viewHolder.photoLayout.setLayoutParams(params);

            return params;
        }
    }

    private String getOverlayImageUri(String templateId) {

        return "drawable://" + AppResources.DiecutResources.pcu_overlay_journal_front;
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
    public void onNavBarStateChanged(boolean show) {
        // A change in navigation bar visibility rebinds every cell, so sizes taken from the
        // pager's height are recalculated.
        super.onNavBarStateChanged(show);
        adapter.notifyDataSetChanged();
    }
}
