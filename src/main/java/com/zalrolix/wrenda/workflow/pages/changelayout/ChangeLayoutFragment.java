/*
 * Shows a horizontal row of page previews, one per optional layout template from
 * LayoutPageProvider, and commits the tapped one into the current photo book. Sizing comes from
 * the host: setMaxAndMinTopPercent supplies the base height and percent range, updateGridView sets
 * the panel percent, and updateGridViewItemSize turns these into the cell and page-view sizes that
 * TemplatePageAdapter reads while binding. Photo picks and removals arrive through the
 * select-photo updater callbacks, change the provider's photo list and rebind the previews. A tap
 * either finishes the host with the chosen template in the result or opens the text editor and
 * finishes once that editor returns OK.
 */
package com.zalrolix.wrenda.workflow.pages.changelayout;

import android.content.res.TypedArray;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.facedetection.WDFaceResult;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoActivity;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoPicker;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.fplib.FBYActivity;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.facedetect.FacePhotoSaver;
import com.zalrolix.wrenda.helper.AmplitudeValueHelper;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoItem;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.PhotoSlotBase;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.view.pageview.WDPageViewInnerTextOnly;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.WDEditTextActivity;
import com.zalrolix.wrenda.workflow.pages.edit.EditorActivity;
import com.zalrolix.wrendait.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import com.zalrolix.wrenda.workflow.pages.designphotobook.PageViewFactory;

/**
 * Implements the picker callbacks so photos chosen on the same screen update this page's previews,
 * and the editor callback so an edited page can be reused on the next tap.
 */
public class ChangeLayoutFragment extends ChangeLayoutBaseFragment implements SelectPhotoMainFragment.InternalSelectPhotoUpdater, EditorActivity.OnPhotoEditedListener {
    private static final String TAG7 = ChangeLayoutFragment.class.getSimpleName();
    private static final String TAG8 = ChangeLayoutFragment.class.getSimpleName();
    private Source previousSource;
    private Album previousAlbum;
    /**
     * Grid item last tapped; onPhotoEdited looks up the page view inside it to store the edited
     * page as that view's tag.
     */
    private View selectedItemView;

    private TextView declareText;

    private View indicatorBar = null;

    private DeskRootView rootView;
    protected CustomRecyclerView recyclerView = null;
    private GridLayoutManager layoutManager = null;
    protected TemplatePageAdapter adapter;
    protected FakeCircleIndicator indicator;
    protected RelativeLayout declareLayout;
    protected LinearLayout indicatorContainer;

    private PageViewFactory pageHelper;
    private int actionBarHeight = 0;

    private int pageIndex = 0;

    /**
     * Set after any pick or removal and cleared by onPhotoEdited; while it is set, a tap ignores
     * any page stored in a preview's tag and uses the preview's own page.
     */
    protected boolean photoChanged = false;
    /**
     * These four sizes start at -1 until the first sizing pass; the adapter casts them to int
     * pixels, and the first global-layout listener keeps running until itemHeight is positive.
     */
    private float itemWidth = -1;
    private float itemHeight = -1;
    private float pageViewWidth = -1;
    private float pageViewHeight = -1;
    private float pageViewOffsetX = 0.f;
    private ArrayList<LayoutTemplate> templateList = new ArrayList<>();

    /**
     * Height that curPercent is a percentage of; it is set from the maxSrc argument of
     * setMaxAndMinTopPercent, while widthBase takes minSrc.
     */
    private float heightBase = 0;
    private float widthBase = 0;
    private float maxTopPercent;
    private float minTopPercent;
    private float extraOffset = 0.f;

    /**
     * Share of heightBase, in percent, given to the panel; it stays 0 until updateGridView is
     * first called, and the size observer does nothing until then.
     */
    private float curPercent = 0;
    private int titleHeight = 0;
    /**
     * True only when opened with the changlayout argument for an original page that is not an
     * inner-template text-only page; it hides the title text and changes the template-row rule in
     * loadTemplates.
     */
    private boolean changeLayoutMode = false;
    protected boolean jumpToEditPage = false;
    /**
     * True only in portrait while the panel sits exactly at maxTopPercent; it switches the dots
     * indicator on and is passed on to the recycler view.
     */
    private boolean singlePageMode = false;
    private boolean previewOnSelect = false;
    protected LayoutPanelListener updatePanelListener;

    /**
     * Layout mode the previews start from; the adapter sets it to ModeDefault if it is still null
     * at bind time.
     */
    WDPage.LayoutMode layoutMode = null;

    public ChangeLayoutFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.activity = getActivity();
        pageHelper = PageViewFactory.instance();

        activity.setTitle(CountryLocale.getString(R.string.TXT_MENU_CHANGELAYOUT));

        // A jumptoeditpage extra on the launching intent is kept and later added to the result
        // forwarded from the cover editor (request 1007).
        Intent intent = getActivity().getIntent();
        if (intent.getExtras().containsKey("jumptoeditpage")) {
            jumpToEditPage = intent.getBooleanExtra("jumptoeditpage", false);
        }

        // Without arguments changeLayoutMode keeps its default of false.
        if (getArguments() != null) {
            changeLayoutMode = false;
            if (getArguments().getBoolean("changlayout", false) && LayoutPageProvider.instance().getOriginalPage() != null && !LayoutPageProvider.instance().getOriginalPage().isPageInnerTemplateTextOnly()) {
                changeLayoutMode = true;
            }
        }

        // If inflation yields null, the method returns at once and none of the wiring below runs.
        rootView = (DeskRootView) inflater.inflate(R.layout.fragment_template_pager, container, false);
        if (rootView == null) {
            return rootView;
        }
        indicator = (FakeCircleIndicator) rootView.findViewById(R.id.indicator);
        indicatorBar = rootView.findViewById(R.id.indicator_bar);
        declareText = (TextView) rootView.findViewById(R.id.tv_change_layout_declare);
        if (changeLayoutMode) {
            declareText.setVisibility(View.GONE);
        }
        recyclerView = (CustomRecyclerView) rootView.findViewById(R.id.recycler_view);
        declareLayout = (RelativeLayout) rootView.findViewById(R.id.declare);
        indicatorContainer = (LinearLayout) rootView.findViewById(R.id.indicator_container);
        // A one-row grid scrolling horizontally, so items sit side by side and the first visible
        // position can be mapped to an indicator dot.
        layoutManager = new GridLayoutManager(activity, 1, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Runs on each layout pass until item sizes are valid: it refreshes the percent range from
        // the host, recomputes sizes and creates the adapter, then removes itself once itemHeight
        // is positive, so no item binds with the initial -1 sizes.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Logger.error("gridview","global layout observer");
                updateTopPercent();
                updateGridViewItemSize();
                ensureAdapter();
                if (itemHeight > 0) {
                    // removeOnGlobalLayoutListener exists only from API 16, so older releases use
                    // the older method name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });
        // Reports the title height to the panel listener once the title has been measured, then
        // stops listening; setUpdatePanelObserver must have been called by then, since the
        // listener is used here without a null check.
        declareText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (declareText.getMeasuredHeight() > 0) {
                    titleHeight = declareText.getMeasuredHeight();
                    updatePanelListener.onLayoutSizeChanged(titleHeight, declareText.getVisibility() == View.VISIBLE);
                    declareText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Size changes of the root view re-run the sizing once the panel has a percent.
        rootView.setSizeChangedObserver(new SizeChangeObserver());

        // Register the context menu for the root view
        this.registerForContextMenu(rootView);

        // Reads the theme's action bar height in pixels; the typed array is recycled right after
        // reading, as TypedArray requires.
        TypedArray abStyledAttributes = activity.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        actionBarHeight = (int) abStyledAttributes.getDimension(0, 0);
        abStyledAttributes.recycle();

        this.portrait = !(isLandscape());

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The indicator is synced only when a scroll settles, taking the first visible
                // item as the current page.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int position = layoutManager.findFirstVisibleItemPosition();
                    if (indicator != null) {
                        indicator.setCurrentItem(position);
                    }
                }
            }
        });
        // Click handling is wrapped so an exception thrown while committing a layout is printed
        // instead of ending the app.
        recyclerView.setOnItemClickListener(new CustomRecyclerView.ItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                try {
                    onPageItemClicked(position, v);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // On first creation adapter is still null, so nothing binds until ensureAdapter runs from
        // the layout listener above.
        recyclerView.setAdapter(adapter);
        // The indicator and title areas act as drag handles for resizing the panel in portrait.
        indicatorContainer.setOnTouchListener(new PanelTouchListener());
        declareLayout.setOnTouchListener(new PanelTouchListener());
        rootView.findViewById(R.id.indicator_container).setOnTouchListener(new PanelTouchListener());

        // The template list must be read before loadTemplates, which decides visibility from its
        // size.
        templateList = LayoutPageProvider.instance().getOptionalLayoutTemplateList();
        updateTopPercent();
        PhotoBookManager.getInstance().getCurrentPhotoBook();

        // This value is worked out again inside loadTemplates from the template count, photo count
        // and mode.
        boolean showTemplate = false;
        if (LayoutPageProvider.instance().getPageType() == WDPage.PageType.CoverFront || LayoutPageProvider.instance().getPageType() == WDPage.PageType.CoverRear) {
            showTemplate = true;
        } else {
            showTemplate = LayoutPageProvider.instance().getSelectedWDPhotoList().size() > 1 || LayoutPageProvider.instance().getOptionalLayoutTemplateList().size() > 1;
        }
        loadTemplates(showTemplate);
        return rootView;
    }

    /**
     * Large mode means one cell nearly fills the screen width: with a width of 1080 px and
     * itemWidth 1000, 1080 / 1000 = 1.08 < 1.2, so the title is hidden.
     */
    public boolean isLargePageMode() {
        return (itemWidth != 0 && displayMetrics.widthPixels / itemWidth < 1.2f);
    }

    /**
     * Binds one preview per optional template, reading sizes and layout mode from the fragment
     * through a weak reference, so the adapter does not keep the fragment alive; binding stops
     * early once the fragment is gone.
     */
    private static class TemplatePageAdapter extends RecyclerView.Adapter<TemplatePageAdapter.PageViewHolder> {
        private WeakReference<ChangeLayoutFragment> fragment = null;

        public TemplatePageAdapter(ChangeLayoutFragment fragment) {
            super();
            this.fragment = new WeakReference<>(fragment);
        }

        /**
         * Create new view holder
         */
        @Override
        public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Logger.debug("onCreateViewHolder", "  parent:"+ parent);
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wd_pageview_grid_item, parent, false);
            return new PageViewHolder(view);
        }

        /**
         * Bind data to holder
         */
       @Override
        public void onBindViewHolder(PageViewHolder holder, int position) {
            Logger.debug("onBindViewHolder", "  position:" + position);
           if (fragment.get() == null) {
               return;
           }
            // The outer container takes the full cell size, and the page view inside it takes the
            // slightly smaller page size, centred.
            RelativeLayout.LayoutParams params =(RelativeLayout.LayoutParams) holder.itemContainer.getLayoutParams();
            params.width = (int)fragment.get().itemWidth;
            params.height = (int)fragment.get().itemHeight;
            holder.itemContainer.setLayoutParams(params);

            // Positions map straight into the provider's template list, the same list getItemCount
            // counts.
            final LayoutTemplate template = LayoutPageProvider.instance().getOptionalLayoutTemplateList().get(position);

            if (fragment.get().layoutMode == null){
                Logger.error("WDTemplatePagerFragment", "TemplatePageAdapter--->getView--->m_layoutMode==null!");
                fragment.get().layoutMode = WDPage.LayoutMode.ModeDefault;
            }

            // The mode starts from the page's mode; a social template replacing a non-social one
            // converts it through findRelevantLayoutModeByEnlargeShrink unless it is already an
            // enlarge mode, and a mode the template lacks falls back to the template's nearest
            // mode.
            WDPage.LayoutMode tmplayoutMode = fragment.get().layoutMode;
            if (template.isSocialTemplate() && LayoutPageProvider.instance().getOriginalPage() != null){
                LayoutTemplate templateOrig = LayoutPageProvider.instance().getOriginalPage().getLayoutTemplate();
                if ((templateOrig == null || !templateOrig.isSocialTemplate()) && tmplayoutMode != WDPage.LayoutMode.ModeEnlarge && tmplayoutMode != WDPage.LayoutMode.ModeEnlargeCP){
                    tmplayoutMode = LayoutTemplate.findRelevantLayoutModeByEnlargeShrink(tmplayoutMode);
                }
            }
            if (!template.containsLayoutMode(tmplayoutMode)) {
                tmplayoutMode = template.findRelevantLayoutMode(tmplayoutMode);
            }
            WDPageView pv;
            // Cover templates without a preview thumbnail are drawn from the real cover page by
            // createCoverView; every other template goes through the provider's template view.
            if ((LayoutPageProvider.instance().getPageType() == WDPage.PageType.CoverFront
                    || LayoutPageProvider.instance().getPageType() == WDPage.PageType.CoverRear)
                    && !template.havePreviewThumbnail()) {
                pv = ChangeLayoutFragment.createCoverView(fragment.get().getActivity(), template.getTemplateUID(), (int) fragment.get().pageViewWidth, (int) fragment.get().pageViewHeight);
            } else {
                int width= (int) fragment.get().pageViewWidth;
                int height= (int) fragment.get().pageViewHeight;
                pv = (WDPageView) LayoutPageProvider.instance().getViewByTemplate(fragment.get().getActivity()
                        , template, tmplayoutMode, width, height, new WDPageView.ImageLoadingListener() {
                    @Override
                    public void onImageLoadingStarted(WDPageView pageView, PhotoSlot slot) {
                        pageView.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onImageLoadingComplete(Bitmap loadedImage, WDPageView pageView, PhotoSlot slot) {
                    }

                    @Override
                    public void onImageLoadingFailed(WDPageView pageView, PhotoSlot slot) {
                    }

                    @Override
                    public void onPageLoadingComplete(WDPageView pageView) {
                        pageView.setVisibility(View.VISIBLE);
                    }
                });
            }
            pv.updateViewInEditPageMode();
            pv.showCoverBorder();
            // Text-only cover previews still in preview mode get their foreground and background
            // shown.
            if ((LayoutPageProvider.instance().getPageType() == WDPage.PageType.CoverFront
                    || LayoutPageProvider.instance().getPageType() == WDPage.PageType.CoverRear)
                    && pv instanceof WDPageViewInnerTextOnly) {
                WDPageViewInnerTextOnly wd=(WDPageViewInnerTextOnly) pv;
                if (wd.isPreviewMode()) {
                    wd.showFgAndBg();
                }
            }
            // The item view is tagged with the template it shows.
            holder.itemView.setTag(template);
            pv.enableTouch(false);
            pv.removeOnClickSupport();
            // A page view may still sit in an earlier container, and a view can have only one
            // parent, so it is detached before being added here.
            if (pv.getParent() != null) {
                ((ViewGroup)pv.getParent()).removeView(pv);
            }
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int) fragment.get().pageViewWidth, (int) fragment.get().pageViewHeight);
            fl.gravity = Gravity.CENTER;
            // Clearing first keeps a recycled holder from showing an older preview next to the new
            // one.
            holder.itemContainer.removeAllViews();
            holder.itemContainer.addView(pv, fl);
        }

        @Override
        public int getItemCount() {
            // A missing list counts as no items.
            return LayoutPageProvider.instance().getOptionalLayoutTemplateList() == null? 0 : LayoutPageProvider.instance().getOptionalLayoutTemplateList().size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class PageViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout itemContainer = null;

            public PageViewHolder(View view) {
                super(view);
                itemContainer = (LinearLayout) view.findViewById(R.id.item_pageview);
            }
        }
    }

    /**
     * Get called when user clicks on PageView located in the grid.
     *
     * @param position the item index in the grid
     * @param view the item view which is added in the grid
     */
    private void onPageItemClicked(int position, View view) {
        // Lets a WDChangeLayoutActivity host store the last album before this screen may finish.
        if (getActivity() != null && getActivity() instanceof WDChangeLayoutActivity) {
            ((WDChangeLayoutActivity) getActivity()).saveLatesAlbum();
        }
        selectedItemView = view;
        // The clicked view is expected to be a FrameLayout whose first child holds the
        // item_pageview container, with the page view as that container's first child.
        View item = ((FrameLayout) view).getChildAt(0);
        WDPageView pageView = (WDPageView) ((LinearLayout) item.findViewById(R.id.item_pageview)).getChildAt(0);
        if (pageView == null) {
            Logger.error(TAG8, "pageview is null");
            return;
        }

        WDPage page = pageView.getWDPage();
        WDPage pageTag = (WDPage) pageView.getTag();
        // The page stored in the tag by onPhotoEdited is reused only if no photo changed since,
        // and its photo count and template UID (ignoring case) match the preview's page; otherwise
        // the preview's own page is used.
        boolean tagMatched = !photoChanged;
        if (tagMatched) {
            if (pageTag == null) {
                tagMatched = false;
            } else if (page.getAllPhotos().size() != pageTag.getAllPhotos().size()) {
                tagMatched = false;
            } else {
                if (page.getLayoutTemplate().getTemplateUID().compareToIgnoreCase(pageTag.getLayoutTemplate().getTemplateUID()) != 0) {
                    tagMatched = false;
                }
            }
        }

        Intent intent = new Intent();
        WDPage newWdPage = page;
        if (tagMatched) {
            newWdPage = pageTag;
        }

        List<PhotoItem> list = LayoutPageProvider.instance().getSelectedWDPhotoList();
        // With zero or one selected photo, a template whose slot count differs is refused with a
        // message: one photo and a two-slot template shows the dialog, and nothing is committed.
        if ((list.size() == 0 || list.size() == 1) && newWdPage.getLayoutTemplate().getSlotCount() != list.size()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.TXT_CHANGE_LAYOUT_DECLARE_FOR_TITLE);
            builder.setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
            return;
        }

        // Text-only templates need the caption variant of the current layout mode.
        if (newWdPage.isTemplateTextOnly()) {
            newWdPage.setLayout(WDPage.LayoutMode.convertToCaptionMode(newWdPage.getLayout()));
        }

        // Switching to a different inner text-only template clears each caption's line-break info,
        // so no caption keeps breaks from its earlier layout.
        if (!newWdPage.getLayoutTemplate().getTemplateUID().equals(LayoutPageProvider.instance().getOriginalPage().getLayoutTemplate().getTemplateUID())
                && newWdPage.isPageInnerTemplateTextOnly()) {
            List<WDCaption> captionList = newWdPage.getAllCaptions();
            for (WDCaption caption : captionList) {
                caption.clearAllLineBreaksInfos();
            }
        }

        // showLayout sends the user to the text editor: for text-only templates that differ from
        // the original page's and have a default or overflowing caption, and for any cover page
        // whose template is text-only.
        boolean showLayout = newWdPage.isTemplateTextOnly() && (newWdPage.hasDefaultCaption() || newWdPage.hasExceededCaption(getActivity()))
                && !newWdPage.getLayoutTemplate().getTemplateUID().equals(LayoutPageProvider.instance().getOriginalPage().getLayoutTemplate().getTemplateUID());
        if (newWdPage.getPageType() == WDPage.PageType.CoverFront || newWdPage.getPageType() == WDPage.PageType.CoverRear) {
            if (newWdPage.getLayoutTemplate().isTextOnlyTemplate()) {
                showLayout = true;
            }
        }

        // The page is placed into the book, made current and saved before either branch, so the
        // book already holds the choice whether the editor or the result path follows.
        intent.putExtra("page_index",
                LayoutPageProvider.instance().getPageIndex());
        newWdPage.setParent(PhotoBookManager.getInstance().getCurrentPhotoBook());
        newWdPage.resetPhotoParent();
        PhotoBookManager.getInstance().getCurrentPhotoBook().replaceWithNewPage(newWdPage, LayoutPageProvider.instance().getPageIndex());
        PhotoBookManager.getInstance().getCurrentPhotoBook().setCurrentPage(newWdPage);
        PhotoBookManager.getInstance().getCurrentPhotoBook().save();

        if (newWdPage.isPreviewMode()) {
            newWdPage.setPreviewMode(false);
        }

        // The editor's result comes back through onActivityResult as 1007 for covers whose
        // template is not text-only, and as 1011 in every other case.
        if (showLayout) {
            Intent layoutIntent = new Intent(getActivity(), WDEditTextActivity.class);
            layoutIntent.putExtra("page_index",
                    LayoutPageProvider.instance().getPageIndex());
            if (newWdPage.isCover() && !newWdPage.getLayoutTemplate().isTextOnlyTemplate()) {
                layoutIntent.putExtra("from",
                        WDSelectCoverActivity.TAG);
                layoutIntent.putExtra(
                        "jumptoeditpage", true);
                startActivityForResult(layoutIntent,
                        1007);
                getActivity().overridePendingTransition(R.anim.slide_in_down,
                        R.anim.slide_out_up);
            } else {
                layoutIntent.putExtra("from",
                        WDChangeLayoutActivity.TAG);
                startActivityForResult(layoutIntent,
                        1011);
                getActivity().overridePendingTransition(R.anim.slide_in_down,
                        R.anim.slide_out_up);
            }
        } else {
            // The result carries the template UID, the selected slot name if any, jumptoeditpage,
            // and noCaption when no caption was added.
            intent.putExtra("templateID",
                    newWdPage.getLayoutTemplate().getTemplateUID());
            if (pageView.getSelectedPhotoSlot() != null) {
                intent.putExtra("selectedPhotoSlotName", pageView.getSelectedPhotoSlot().name);
            }

            intent.putExtra("jumptoeditpage", true);
            if (!newWdPage.hasCaptionAdded()) {
                intent.putExtra("noCaption", true);//indicate that user not add any Caption
            }
            getActivity().setResult(Activity.RESULT_OK, intent);

            // The picker's updater is cleared before finishing, so it no longer holds this
            // fragment.
            SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);

            getActivity().finish();
        }

        //Send analytics
        AmplitudeValueHelper.pageChangeLayoutScreenLayoutConfirmed(newWdPage.getLayoutTemplate().getTemplateUID());
    }

    /**
     * Scrolls so that the first visible item sits at the start of the row; does nothing before the
     * view is built.
     */
    public void scrollToFirstVisibleItem() {
        if (layoutManager == null || recyclerView == null) {
            return;
        }
        int position = layoutManager.findFirstVisibleItemPosition();
        recyclerView.scrollToPosition(position);
    }

    @Override
    protected void release() {
        super.release();
    }

    /**
     * Re-runs the sizing for the new orientation and rebinds so the previews take the new sizes;
     * the title is hidden in landscape or large mode.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        portrait = (isLandscape() == true);
        updateTopPercent();
        updateGridViewItemSize();
        forceUpdate();
        setTitleVisibility(!isLargePageMode() && !isLandscape());
    }

    public void setPreviousSourceLocation(Source source, Album album) {
        previousSource = source;
        previousAlbum = album;
    }

    /**
     * Chooses between the template row and the explanation panel and sets the title text. In
     * change-layout mode with one photo and three templates the panel is shown; with two photos
     * the row is shown; with no templates the panel is always shown.
     */
    private void loadTemplates(boolean showTemplate) {
        int photoCount = LayoutPageProvider.instance().getSelectedWDPhotoList().size();
        int templateCount = LayoutPageProvider.instance().getOptionalLayoutTemplateList() == null ? 0 :
            LayoutPageProvider.instance().getOptionalLayoutTemplateList().size();
        Logger.debug(TAG8, "showTemplatePreview: photoCount = " + photoCount + " templateCount = " + templateCount);
        // The argument is worked out again here, so the value a caller passes does not change the
        // outcome.
        showTemplate = templateCount > 0 &&  (!changeLayoutMode || photoCount > 1);
        // Title text: the cover message for a cover with no photo, the default message for other
        // pages with no photo, otherwise the change-layout or select-photo prompt.
        String declareTextStr = CountryLocale.getString(R.string.TXT_FAKE_TEXT_TEMPLATE_MSG);
        if (photoCount == 0) {
            if (LayoutPageProvider.instance().getPageType() == WDPage.PageType.CoverFront
                    || LayoutPageProvider.instance().getPageType() == WDPage.PageType.CoverRear) {
                declareTextStr = CountryLocale.getString(R.string.TXT_FAKE_TEXT_TEMPLATE_MSG_COVER);
            }
        } else {
            if (changeLayoutMode) {
                declareTextStr = CountryLocale.getString(R.string.TXT_CHANGE_LAYOUT_DECLARE_FOR_TITLE);
            } else {
                declareTextStr = CountryLocale.getString(R.string.TXT_SELECT_PHOTO_DECLARE_FOR_TITLE);
            }
        }
        declareText.setText(declareTextStr);
        setTitleVisibility(!isLargePageMode() && !isLandscape());
        // The height is read after the next layout pass through post; if the title is still
        // unmeasured, titleHeight keeps its earlier value.
        declareText.post(new Runnable() {
            @Override
            public void run() {
                if (declareText.getMeasuredHeight() > 0) {
                    titleHeight = declareText.getMeasuredHeight();
                    updatePanelListener.onLayoutSizeChanged(titleHeight, declareText.getVisibility() == View.VISIBLE);
                }
            }
        });
        Logger.debug(TAG8, "showTemplatePreview: titleHeight " + titleHeight);
        if (showTemplate) {
            if (recyclerView != null) {
                recyclerView.setVisibility(View.VISIBLE);
            }
            if (indicatorContainer != null) {
                indicatorContainer.setVisibility(View.VISIBLE);
            }
            updateIndicatorVisibility(true);
            if (declareLayout != null) {
                declareLayout.setVisibility(View.GONE);
            }
            rootView.requestLayout();
        } else {
            if (recyclerView != null) {
                recyclerView.setVisibility(View.INVISIBLE);
            }
            if (indicatorContainer != null) {
                indicatorContainer.setVisibility(View.GONE);
            }
            updateIndicatorVisibility(false);
            if (declareLayout != null) {
                declareLayout.setVisibility(View.VISIBLE);
            }
            rootView.requestLayout();
        }
        if (updatePanelListener != null) {
            updatePanelListener.onLayoutSizeChanged(titleHeight, declareText.getVisibility() == View.VISIBLE);
        }
        rootView.requestLayout();
    }

    /**
     * Called by the host with the screen metrics, the base sizes and the percent range the panel
     * may take; these metrics replace the ones read in onCreate.
     */
    public void setMaxAndMinTopPercent(DisplayMetrics metrics, float minSrc, float maxSrc, float maxTopPercent, float minTopPercent) {
        this.displayMetrics = metrics;
        this.heightBase = maxSrc;
        this.widthBase = minSrc;
        this.maxTopPercent = maxTopPercent;
        this.minTopPercent = minTopPercent;
    }

    /**
     * Asks a WDChangeLayoutActivity host to recompute the percent range; other hosts leave the
     * range unchanged.
     */
    private void updateTopPercent() {
        if (getActivity() != null && getActivity() instanceof WDChangeLayoutActivity) {
            ((WDChangeLayoutActivity) getActivity()).calMaxAndMinTopPercent();
        }
    }

    /**
     * Turns the panel percent into pixel sizes: the cell height is the panel height minus title,
     * margin and indicator, the width follows a 4:3 or square ratio, and the page view is 10 dp
     * narrower and centred. With heightBase 2000, curPercent 40, the title hidden, margin 20 and
     * indicator 30, itemHeight is 750 and itemWidth 1000; with 10 dp as 30 px, the page view is
     * 970 x 727.5.
     */
    public void updateGridViewItemSize() {
        if (recyclerView == null) {
            return;
        }
        float margin = PurpleRainApp.getLastInstance().getResources().getDimensionPixelSize(R.dimen.change_layout_declare_top_bottom_margin);
        float indicatorHeight = PurpleRainApp.getLastInstance().getResources().getDimensionPixelSize(R.dimen.change_layout_declare_top_bottom_margin);
        boolean isLandscape = isLandscape();
        // Landscape has no indicator row, so it takes no height.
        if (isLandscape) {
            indicatorHeight = 0;
        } else {
            indicatorHeight = PurpleRainApp.getLastInstance().getResources().getDimensionPixelSize(R.dimen.change_layout_indicator_height);
        }
        float titleOffset = 0;

        // The title takes space only while it is visible.
        if (declareText.getVisibility() == View.VISIBLE) {
            titleOffset += titleHeight + margin;
        }

        //Calculate item width, height
        float ratio = 1.0f * 4 / 3;
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        if (photoBook != null) {
            if (photoBook.isSquare()) {
                ratio = 1;
            }
        }
        itemHeight = heightBase * curPercent / 100 - titleOffset - margin - indicatorHeight;
        itemWidth = itemHeight * ratio;

        pageViewWidth = itemWidth - CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 10);
        pageViewHeight = pageViewWidth / ratio;
        pageViewOffsetX = (itemWidth - pageViewWidth) / 2;
        int unit = 2;
        // offsetY is a quarter of the vertical slack between cell and page view, (750 - 727.5) / 2
        // / 2 = 5.625 in the example above; the title's top margin gets it added, while the grid's
        // top margin works out to margin alone.
        float offsetY = (itemHeight - pageViewHeight) / unit / unit;

        float tmpMargin = margin + offsetY;
        float tmpToGridView = tmpMargin - offsetY;
        RelativeLayout.LayoutParams declareTextParams = (RelativeLayout.LayoutParams) declareText.getLayoutParams();
        declareTextParams.topMargin = (int) tmpMargin;

        declareTextParams.bottomMargin = 0;
        declareText.setLayoutParams(declareTextParams);

        RelativeLayout.LayoutParams gridParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        gridParams.topMargin = (int) tmpToGridView;
        if (isLandscape()) {
            gridParams.bottomMargin = 0;
        } else {
            gridParams.bottomMargin = (int) indicatorHeight;
        }
        recyclerView.setLayoutParams(gridParams);

        Logger.debug(TAG8, " screen width:" + displayMetrics.widthPixels + "   screen height: " + displayMetrics.heightPixels + " mCurPercent:" + curPercent
                + "  minTopPercent:" + minTopPercent + "   maxTopPercent:" + maxTopPercent + " itemHeight " + itemHeight + "  itemWidth:" + itemWidth + "    pageViewHeight" + pageViewHeight + " pageViewWidth:" + pageViewWidth);
    }

    /**
     * Update the size of each item in the grid to match the size of the whole cell.
     * @param percent Percent value of the whole window height.
     */
    public void updateGridView(float percent) {
        curPercent = percent;
        // Exact equality with maxTopPercent means the panel is fully open; only then, and only in
        // portrait, is single-page mode on.
        if (percent == maxTopPercent) {
            singlePageMode = (!isLandscape());
        } else {
            if (recyclerView != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.leftMargin = 0;
                }
            }
            singlePageMode = false;
        }
        updateGridViewItemSize();
        // Rebinding makes each holder take the new cell and page sizes.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            updateIndicatorVisibility(true);
        }
        if (recyclerView != null) {
            recyclerView.setIsSinglePageMode(singlePageMode);
        }
    }

    /**
     * Both are hidden in landscape or when asked; otherwise single-page mode shows the dots and
     * keeps the bar's space, while multi-page mode hides the dots and shows the bar.
     */
    private void updateIndicatorVisibility(boolean visible) {
        if (isLandscape() || !visible) {
            indicator.setVisibility(View.GONE);
            indicatorBar.setVisibility(View.GONE);
        } else {
            if (visible) {
                indicator.setVisibility(singlePageMode ? View.VISIBLE : View.GONE);
                if (indicatorBar != null) {
                    indicatorBar.setVisibility(singlePageMode ? View.INVISIBLE : View.VISIBLE);
                }
            }
        }
    }

    /**
     * Must be set before the title is measured, since the layout listener in onCreateView calls it
     * without a null check.
     */
    public void setUpdatePanelObserver(LayoutPanelListener listener) {
        this.updatePanelListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1003 updates the stored album and source from the returned extras when they are
        // present.
        if (resultCode == Activity.RESULT_OK
                && requestCode == 1003) {
            if (data.getExtras().containsKey("latestAlbum")) {
                previousAlbum = (Album) data.getExtras().get("latestAlbum");
            }

            if (data.getExtras().containsKey("latestSource")) {
                previousSource = (Source) data.getExtras().get("latestSource");
            }
        }
        // Request 1011 is the text editor opened from a tap: OK commits the edited page again at
        // the provider's index and finishes with the same extras as a direct tap; any other result
        // puts the original page back in the book, saves it and rebinds the previews.
        if (requestCode
                == 1011) {
            int pageIndex = LayoutPageProvider.instance().getPageIndex();
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent();
                WDPage page = PhotoBookManager.getInstance().getCurrentPhotoBook().getPage(pageIndex);
                // No page at that index ends handling without setting a result.
                if (page == null) {
                    return;
                }
                if (page.isPreviewMode()) {
                    page.setPreviewMode(false);
                }
                page.setParent(PhotoBookManager.getInstance().getCurrentPhotoBook());
                page.resetPhotoParent();
                PhotoBookManager.getInstance().getCurrentPhotoBook().replaceWithNewPage(page, LayoutPageProvider.instance().getPageIndex());
                PhotoBookManager.getInstance().getCurrentPhotoBook().setCurrentPage(page);
                PhotoBookManager.getInstance().getCurrentPhotoBook().save();
                intent.putExtra("page_index", pageIndex);
                intent.putExtra("templateID", page.getLayoutTemplate().getTemplateUID());
                intent.putExtra("jumptoeditpage", true);
                if (!page.hasCaptionAdded()) {
                    intent.putExtra("noCaption", true);//indicate that user not add any Caption
                }
                getActivity().setResult(Activity.RESULT_OK, intent);
                SelectPhotoMainFragment.setInternalSelectPhotoUpdater(null);
                getActivity().finish();
            } else {
                WDPage originalPage = LayoutPageProvider.instance().getOriginalPage();
                originalPage.setParent(PhotoBookManager.getInstance().getCurrentPhotoBook());
                originalPage.resetPhotoParent();
                PhotoBookManager.getInstance().getCurrentPhotoBook().replaceWithNewPage(originalPage, LayoutPageProvider.instance().getPageIndex());
                PhotoBookManager.getInstance().getCurrentPhotoBook().setCurrentPage(originalPage);
                PhotoBookManager.getInstance().getCurrentPhotoBook().save();
                forceUpdate();
            }
        } else if (requestCode == 1007
                && resultCode == Activity.RESULT_OK) {
            if (jumpToEditPage) {
                data.putExtra("jumptoeditpage", true);
            }
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        // The template list and dot count are refreshed before the base resume invalidates the
        // options menu.
        templateList = LayoutPageProvider.instance().getOptionalLayoutTemplateList();
        if (indicator != null && templateList != null){
            indicator.setmPageCount(templateList.size());
        }
        loadTemplates(false);
        super.onResume();
    }

    /**
     * The title shows only when asked, when at least one template exists, and outside
     * change-layout mode.
     */
    public void setTitleVisibility(boolean visible) {
        if (declareText != null) {
            visible = (LayoutPageProvider.instance().getOptionalLayoutTemplateList() != null
                    && LayoutPageProvider.instance().getOptionalLayoutTemplateList().size() > 0) && visible;
            visible = visible && !changeLayoutMode;
            declareText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public SelectPhotoPicker.PhotoWillSelectReturnType internalPhotoWillSelect(String slotId, Photo photo) {
        List<PhotoItem> photoList = LayoutPageProvider.instance().getSelectedWDPhotoList();
        if (LayoutPageProvider.instance().getPageType() == WDPage.PageType.CoverFront || LayoutPageProvider.instance().getPageType() == WDPage.PageType.CoverRear) {
            return SelectPhotoPicker.PhotoWillSelectReturnType.COVER_CAN_SELECT;
        }
        if (photoList == null) {
            return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
        }
        if (photoList != null && photoList.size() < 6) {
            return SelectPhotoPicker.PhotoWillSelectReturnType.CAN_SELECT;
        } else {
            SelectPhotoPicker.PhotoWillSelectReturnType retType = SelectPhotoPicker.PhotoWillSelectReturnType.CANNOT_SELECT_DIALOG;
            retType.setDialog(String.format(CountryLocale.getString(R.string.TXT_SELECT_COUNT_TITLE), 6), String.format(CountryLocale.getString(R.string.TXT_DLG_MESSAGE_MAX_PHOTO_SELECTED), 6));
            return retType;
        }
    }

    @Override
    public void internalPhotoSelected(View v, String slotId, Photo photo, Album album, WDFaceResult faceResult) {
        if (LayoutPageProvider.instance().getPageType() != WDPage.PageType.CoverFront && LayoutPageProvider.instance().getPageType() != WDPage.PageType.CoverRear) {
            LayoutPageProvider.instance().addPhotoForPhotoSlot(slotId, photo);
            FacePhotoSaver.getInstance().saveFacesDataToPhotoItem(faceResult, photo);
            List<LayoutTemplate> templateList = LayoutPageProvider.instance().getOptionalLayoutTemplateList();
            int templateCount = templateList != null ? templateList.size() : 0;

            // The branches for zero or one template set previewOnSelect and reload; the
            // loadTemplates call after them runs in every case, and loadTemplates works out its
            // own flag.
            if (templateList != null && templateList.size() <= 1) {
                List<PhotoItem> originalPhotoList = LayoutPageProvider.instance().getOriginalWDPhotoList();
                PhotoBook pb = PhotoBookManager.getInstance().getCurrentPhotoBook();
                if (originalPhotoList != null && originalPhotoList.size() == 0 && templateList.size() == 1) {
                    previewOnSelect = true;
                    loadTemplates(true);
                } else if (originalPhotoList != null && originalPhotoList.size() == 1 && templateList.size() == 1) {
                    previewOnSelect = true;
                    if (pb != null && pb.isSocialBook()) {
                        loadTemplates(true);
                    } else {
                        loadTemplates(false);
                    }
                } else {
                    previewOnSelect = false;
                    loadTemplates(false);
                }
            } else {
                previewOnSelect = false;
                if (templateList != null) {
                    previewOnSelect = false;
                    loadTemplates(true);
                }
            }
            loadTemplates(true);
            if (adapter != null) {
                // live update
                adapter.notifyDataSetChanged();
            }
            // Dot count follows the new template count; this expects the provider's list to be
            // non-null here.
            indicator.setmPageCount(LayoutPageProvider.instance().getOptionalLayoutTemplateList().size());
            setPreviousSourceLocation(photo.from, album);
            // Marks any page stored in a tag by an earlier edit as out of date for the next tap.
            photoChanged = true;
            return;
        } else {
            // The rear cover is used for CoverRear pages and the front cover otherwise.
            PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
            WDPage page = photoBook.getPageCoverFront();
            if (LayoutPageProvider.instance().getPageType() == WDPage.PageType.CoverRear) {
                page = photoBook.getPageCoverRear();
            }
            WDPhoto wdPhoto = new WDPhoto();
            wdPhoto.setParent(page);
            wdPhoto.setUseFaceInfo(true);
            PhotoItem photoItem = page.getParent().addPhotoForPhotoSlot(wdPhoto, slotId, photo);
            wdPhoto.setItemID(photoItem.getItemID());
            FacePhotoSaver.getInstance().saveFacesDataToPhotoItem(faceResult, photo);
            // Falls back to the last known activity when the fragment is detached; the result for
            // request 1006 goes to that activity, not to this fragment.
            Activity activity = getActivity();
            if (activity == null) {
                activity = FBYActivity.getLastPossibleActivity();
            }
            Intent intent = new Intent(activity, WDSelectCoverActivity.class);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("page_index", photoBook.getPageIndex(page));
            intent.putExtra("layoutmode", page.getLayout().getValue());
            intent.putExtra("photo", wdPhoto);
            intent.putExtra("jumptoeditpage", true);
            intent.putExtra("coverTemplateListMode", LayoutPageProvider.TemplateFilter.All);
            activity.startActivityForResult(intent, 1006);
            activity.overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
        }
        return;
    }

    @Override
    public void internalPhotoUnselected(View v, String slotId, Photo photo) {
        LayoutPageProvider.instance().removePhotoFromPhotoSlot(slotId, photo);
        List<LayoutTemplate> templateList = LayoutPageProvider.instance().getOptionalLayoutTemplateList();

        if (templateList != null && templateList.size() <= 1) {
            List<PhotoItem> originalPhotoList = LayoutPageProvider.instance().getOriginalWDPhotoList();
            PhotoBook pb = PhotoBookManager.getInstance().getCurrentPhotoBook();
            if (originalPhotoList != null && originalPhotoList.size() == 0 && templateList.size() == 1) {
                previewOnSelect = true;
                loadTemplates(true);
            } else if (originalPhotoList != null && originalPhotoList.size() == 1 && templateList.size() == 1) {
                previewOnSelect = true;
                if (pb != null && pb.isSocialBook()) {
                    loadTemplates(true);
                } else {
                    loadTemplates(false);
                }
            } else {
                previewOnSelect = false;
                loadTemplates(false);
            }
        }

        // Runs after every branch above, so its visibility result is what the screen ends up
        // showing.
        loadTemplates(false);
        if (adapter != null) {
            // live update
            adapter.notifyDataSetChanged();
        }
        indicator.setmPageCount(LayoutPageProvider.instance().getOptionalLayoutTemplateList().size());
        photoChanged = true;
        return;
    }

    /**
     * Rebinds every item when an adapter exists; before the first layout pass it does nothing.
     */
    public void forceUpdate() {
        if (adapter != null) {
            // live update
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public ArrayList<String> getPreviewList() {
        ArrayList<String> previewList = new ArrayList<String>();
        List<PhotoItem> photoList = LayoutPageProvider.instance().getSelectedWDPhotoList();
        for (PhotoItem photo: photoList) {
            String uid = photo.getPhotoId();
            if (TextUtils.isEmpty(uid)) {
                uid = photo.getUri();
                if (!previewList.contains(uid)) {
                    previewList.add(uid);
                }
            } else {
                if (!previewList.contains(uid)) {
                    previewList.add(uid);
                }
            }
        }
        return previewList;
    }

    @Override
    public void onPhotoEdited(WDPage updPage, int editResult) {
        if (editResult == Activity.RESULT_OK || updPage == null || selectedItemView == null) {
            return;
        }
        LinearLayout itemPageView = selectedItemView.findViewById(R.id.item_pageview);
        WDPageView pageView = (WDPageView)itemPageView.getChildAt(0);
        if (pageView != null) {
            pageView.setTag(updPage);
        }
        photoChanged = false;
    }

    private void onOrientationChanged() {

    }

    /**
     * Re-sizes and rebinds when the root view changes size, but only after updateGridView has set
     * a percent.
     */
    private class SizeChangeObserver implements DeskRootView.SizeChangedObserver {
        public SizeChangeObserver() {
            // NOP
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            if (portrait != isLandscape()) {
                // set the portrait flag
                portrait = isLandscape();

                // work with the orientation event
                onOrientationChanged();
            }
            Logger.debug(TAG8, "DeskRootView RootSizeChangedObserver onSizeChanged width:" + w + " height:" + h + "  oldw:" + oldw + " oldh:" + oldh);
            if (curPercent != 0) {
                forceUpdate();
                updateTopPercent();
                updateGridView(curPercent);
            }
        }
    }

    /**
     * Turns vertical drags on the title or indicator areas into panel resizes; in landscape it
     * returns false and leaves touches to other views.
     */
    private class PanelTouchListener implements View.OnTouchListener {
        private boolean panelDragging = false;
        private float touchDownY;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (isLandscape()) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownY = event.getRawY();
                    break;

                case MotionEvent.ACTION_CANCEL:
                    panelDragging = false;
                    break;

                case MotionEvent.ACTION_UP: {
                    // A drag counts once the finger has moved more than 20 px from where it went
                    // down; release passes the total Y change, so down at 500 and up at 560 passes
                    // 60.
                    if (Math.abs(touchDownY - event.getRawY()) > 20 || panelDragging) {
                        if (updatePanelListener != null) {
                            updatePanelListener.finishUpdatePanelView(event.getRawY() - touchDownY);
                        }
                        panelDragging = false;
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Once dragging has started, every move passes the raw screen Y, even inside
                    // the 20 px band; from a press at 500, a move to 515 is ignored and one to 525
                    // starts the drag.
                    if (Math.abs(touchDownY - event.getRawY()) > 20 || panelDragging) {
                        if (updatePanelListener != null) {
                            updatePanelListener.updatePanelView(event.getRawY());
                        }
                        panelDragging = true;
                    }
                    break;
                }
            }
            // Every portrait touch is consumed, so the whole gesture keeps coming to this
            // listener.
            return true;
        }
    }

    /**
     * Creates and attaches the adapter once; later calls do nothing.
     */
    private void ensureAdapter() {
        if (adapter == null) {
            adapter = new TemplatePageAdapter(this);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the mode previews start from; if binding happens before this call, ModeDefault is used.
     */
    public void setLayoutMode(WDPage.LayoutMode layoutMode) {
        this.layoutMode = layoutMode;
    }

    @Override
    public void ProcessingNextOperation(SelectPhotoMainFragment fragment) {
        //no-op
    }

    @Override
    public boolean enterMultiTilesWorkflow() {
        return false;
    }

    @Override
    public void dismissed(Activity activity) {
        //no-op
    }

    @Override
    public void showSaveOrderDialog(SelectPhotoActivity sa) {
        //no-op
    }

    @Override
    public void LaunchLoginViewWithinFlowEvent(Activity activity, Source loginSource) {
        //no-op
    }

    @Override
    public SelectPhotoPicker.PhotoWillSelectReturnType willDismissed() {
        return null;
    }

    @Override
    public void cancelled() {
        //no-op
    }

    @Override
    public String getSelectPhotoTitle(SelectPhotoPicker.PickerMode mode, int currentSelectCount) {
        return null;
    }

    /**
     * Builds a cover preview for templateId from the current cover: a temporary page from the
     * provider, the cover-selection state applied, and a view made for the page's type. A loading
     * listener is attached only when caption overlap, raster color detection or slot overlap needs
     * colors picked after images load; otherwise null is passed.
     */
    public static WDPageView createCoverView(Context context, String templateId, int w, int h) {
        PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
        WDPage coverPage = photoBook.getPageCoverFront();
        if (LayoutPageProvider.instance().getPageType() == WDPage.PageType.CoverRear) {
            coverPage = photoBook.getPageCoverRear();
        }
        WDPage tmpPage = LayoutPageProvider.instance().createPage(templateId, coverPage, null);
        final WDPage page = tmpPage;
        applyCoverSelectState(templateId, page, coverPage);
        WDPageView pv = WDPageView.allocPageViewByPageType(context, page.getPageType());
        boolean captionChanged = hasCaptionOverlap(templateId, coverPage);
        final boolean overlap = captionChanged;
        pv.init_SelectCover(page, w, h, overlap || page.shouldDetectColorForRaster() || page.isSomeSlotOverlap() ? new WDPageView.ImageLoadingListener() {
            @Override
            public void onImageLoadingStarted(WDPageView pageView, PhotoSlot slot) {

            }

            @Override
            public void onImageLoadingFailed(WDPageView pageView, PhotoSlot slot) {

            }

            @Override
            public void onImageLoadingComplete(Bitmap loadedImage, WDPageView pageView, PhotoSlot slot) {

            }

            // After the page loads, caption colors are chosen for overlap cases, and raster colors
            // when detection is needed or slots overlap.
            @Override
            public void onPageLoadingComplete(WDPageView pageView) {
                boolean detectCaptionColor = overlap;
                if (detectCaptionColor || page.isSomeSlotOverlap()) {
                    WDPageView.getProperCaptionColorForCover(pageView, page);
                }
                if (page.shouldDetectColorForRaster() || page.isSomeSlotOverlap()) {
                    WDPageView.getProperRasterColorForCoverPage(pageView, page);
                }
            }
        } : null, false, false);
        return pv;
    }

    /**
     * Shows the template's default background on a cover unless the template fixes its background
     * or the book's cover color was set by hand, and sets select-cover mode when the template
     * differs from the cover's current one or the cover has none.
     */
    private static void applyCoverSelectState(String templateId, WDPage page, WDPage originPage) {
        if (page != null && originPage != null) {
            LayoutTemplate newTemplate = LayoutTemplateManager.getInstance().getLayoutTemplate(templateId);
            LayoutTemplate originTemplate = originPage.getLayoutTemplate();

            if (originPage.isCover() && newTemplate.getDefaultBackground() != null && !newTemplate.isBgFixed()) {
                boolean isColorSet = ((originPage.getParent()).isBgColorCoverManuallySet());
                if (!isColorSet) {
                    page.setShouldShowDefaultBackground(true);
                }
            }
            if (originTemplate == null || !TextUtils.equals(originTemplate.getTemplateUID(), newTemplate.getTemplateUID())) {
                page.setInSelectCoverMode(true);
            }
        }
    }

    /**
     * Decides whether caption colors need detecting: when the cover has no captions but the
     * template's first layout mode has caption slots, or when a caption's text color was never
     * changed, the result is the template's layout-overlap or caption-slot-overlap check for the
     * cover's layout. Any exception, such as from an empty mode list, yields false.
     */
    private static boolean hasCaptionOverlap(String templateId, WDPage originPage) {
        boolean captionChanged = false;
        try {
            LayoutTemplate template = LayoutTemplateManager.getInstance().getLayoutTemplate(templateId);
            List<WDPage.LayoutMode> layoutModeList = template.getLayoutModes();
            ArrayList<PhotoSlotBase> captionSlots = template.getLayoutTemplateCaptionSlots(layoutModeList.get(0));
            if (originPage.getAllCaptions().size() == 0 && captionSlots != null) {
                captionChanged = template.isLayoutOverlap() || template.hasOverlapCaptionSlot(originPage.getLayout());
            } else {
                // Each pass computes the same value, so the loop gives one overlap check whenever
                // the text color is unchanged.
                for (int j = 0; j < originPage.getAllCaptions().size(); j++) {
                    LayoutTemplate originTemplate = originPage.getLayoutTemplate();
                    if (!originPage.hasChangedTextColor()) {
                        captionChanged = template.isLayoutOverlap() || template.hasOverlapCaptionSlot(originPage.getLayout());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return captionChanged;
    }
}
