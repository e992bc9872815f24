/*
 * Renders one photo-book page as a FrameLayout. Template PNG elements, a foil overlay, a profile
 * image, a rear-cover logo and an optional template-id label are loaded through Universal Image
 * Loader into child views, which are kept in maps keyed by slot name or label. Each finished load
 * reports to onPhotoLoadComplete, which sets that slot's flag in slotFlags. Once all flags are
 * true it tells the PageLoadingListener that the page is done. Logo and profile positions are
 * fractions of pageWidth and pageHeight, so page and both sizes must be set before any refresh
 * method runs.
 */
package com.zalrolix.wrenda.view;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.zalrolix.wrenda.view.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.LogoSlot;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoElement;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.PhotoSlotBase;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhoto;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;

import de.hdodenhof.circleimageview.CircleImageView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WDPageView extends FrameLayout
    implements ImageTouchView.OnTouchListener, ImageTouchView.OnSwipeListener, ImageTouchView.OnZoomListener {
    protected static final String TAG     = WDPageView.class.getSimpleName();

    protected PhotoBook           photoBook;
    /**
     * Source of the template, background, photos and page type. Most methods below dereference it
     * without a null check.
     */
    protected WDPage              page;
    /**
     * Pixel size of the page. Template slot fractions are multiplied by these values to place
     * views.
     */
    protected int                 pageWidth;
    protected int                 pageHeight;
    protected boolean             longTapEnabled = true;
    protected boolean             allTouchForbidden = false;

    /**
     * Keyed by slot name. The "profile_id" key is cast to CircleImageView in refreshProfileImage,
     * so that key must only ever hold a CircleImageView.
     */
    protected HashMap<String, ImageView>    photoViews  = new HashMap<String, ImageView>();
    /**
     * Keyed by PhotoElement label; refreshGraphicsPartially looks views up here to reload each
     * cover PNG.
     */
    protected HashMap<String, ImageView>    coverViews  = new HashMap<String, ImageView>();
    /**
     * For text-only templates, onPhotoLoadComplete compares this map's size with the template's
     * caption slot count before it reports the page as loaded.
     */
    protected HashMap<String, TextView>     captionViews  = new HashMap<String, TextView>();
    protected TextView                      titleView = null;
    protected TextView                      templateIdView;
    /**
     * Holds the rear-cover logo view under the key "fp_photobook_logo", so repeated refreshes
     * reuse one view.
     */
    protected HashMap<String, ImageView>    frameViews  = new HashMap<String, ImageView>();
    /**
     * Load state per slot: false means pending and true means done. onPhotoLoadComplete only ever
     * writes true, so a repeated completion for one slot is harmless. An empty map counts as fully
     * loaded.
     */
    protected HashMap<String, Boolean>      slotFlags = new HashMap<String, Boolean>();
    protected ImageView                     foilView;
    /**
     * May be null; completion is then tracked in slotFlags but not reported.
     */
    protected PageLoadingListener           listener;

    /**
     * Used by loadImage when high resolution is requested: the bitmap is decoded without
     * downscaling (NONE_SAFE), in ARGB_8888, and cached in memory but not on disk. The target view
     * is reset before loading.
     */
    protected final DisplayImageOptions     highResOptions      = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheOnDisk(false).cacheInMemory(true)
                                                                    .considerExifParams(true).imageScaleType(ImageScaleType.NONE_SAFE).bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new SimpleBitmapDisplayer())
                                                                    .build();

    /**
     * Holder for display flags. Foil and foreground default to on and the other flags default to
     * off; only some flags have setters here.
     */
    public static class DisplayOptions {
        private boolean needShowFoil = true;
        private boolean multiPreviewMode = false;
        private boolean needShowWarnBtn = false;
        private boolean needShowAdd = false;
        private boolean needGrayPhotoSlotBg = false;
        private boolean spineView = false;
        private boolean needShowForeground = true;
        private boolean needShowBorder = false;

        public boolean isNeedShowFoil() {
            return needShowFoil;
        }

        public boolean isMultiPreviewMode() {
            return multiPreviewMode;
        }

        public void setMultiPreviewMode(boolean multiPreviewMode) {
            this.multiPreviewMode = multiPreviewMode;
        }

        public boolean isNeedShowWarnBtn() {
            return needShowWarnBtn;
        }

        public boolean isNeedShowAdd() {
            return needShowAdd;
        }

        public void setNeedShowAdd(boolean needShowAdd) {
            this.needShowAdd = needShowAdd;
        }

        public boolean isNeedGrayPhotoSlotBg() {
            return needGrayPhotoSlotBg;
        }

        public boolean isSpineView() {
            return spineView;
        }

        public void setSpineView(boolean spineView) {
            this.spineView = spineView;
        }

        public void setNeedShowForeground(boolean needShow) { this.needShowForeground = needShow; }
    }

    /**
     * onPageLoadingComplete is fired from onPhotoLoadComplete once all slot flags are true, and it
     * can fire again on later completions.
     */
    public interface PageLoadingListener {
        public abstract void onImageLoadingComplete(Bitmap bitmap, WDPageView pageView, PhotoSlot slot);

        public abstract void onImageLoadingStarted(WDPageView pageView, PhotoSlot slot);

        public abstract void onImageLoadingFailed(WDPageView pageView, PhotoSlot slot);

        public abstract void onPageLoadingComplete(WDPageView pageView);
    }

    interface LoadFailedListener {
        public void onLoadFailed();
    }

    /**
     * Stored as the tag of a template PNG view after it loads. It records the PNG path, page pixel
     * size, template id and the page's index in its parent book.
     */
    private static class SlotKey {
        String  name            = null;
        SizeF   size            = new SizeF(0, 0);
        // to indicate current page template
        private String  tag;
        // the index in page list of layout manager (orderIndex of page)
        private int index;

        public SlotKey(String name, SizeF size, String tag, int index) {
            this.name = name;
            this.size = size;
            this.tag = tag;
            this.index = index;
        }

        /**
         * Two keys match only when name, width, height, tag and index all agree. Example: the same
         * PNG at 1080x1080 with index 2 and with index 3 gives false. Tags are compared with
         * TextUtils.equals, so two null tags match.
         */
        @Override
        public boolean equals(Object o) {
            if (null == o) {
                return false;
            }

            if (!(o instanceof SlotKey)) {
                return false;
            }

            SlotKey sk = (SlotKey) o;

            // A null size on either side gives false, so two keys that both have a null size are
            // never equal.
            if (null == sk.size) {
                return false;
            }

            if (null == this.size) {
                return false;
            }

            return sk.name.equals(this.name) && sk.size.width == this.size.width && sk.size.height == this.size.height
                && TextUtils.equals(sk.tag, this.tag) && sk.index == this.index;
        }
    }

    /**
     * The foil PNG is decoded at 1.5 times the foil view's layout size through a NonViewAware
     * target. The bitmap is therefore set by hand in the success callback. Success and failure
     * both mark "foil_slot" as done; cancellation reports nothing.
     */
    protected void refreshFoilView() {
        // Only foil templates use the foil view. For foil-alone templates the view, when it
        // exists, is hidden and no load is started.
        LayoutTemplate template = page.getLayoutTemplate();
        if (template != null && template.isFoil()) {
            if (template.isFoilAlone()) {
                if (foilView != null) {
                    foilView.setVisibility(View.GONE);
                }
                return;
            }
            // For foil templates that are not foil-alone, foilView must already exist with layout
            // params, because its params are read directly below.
            foilView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = foilView.getLayoutParams();
            // Example: layout params of 400x300 give a decode target of 600x450.
            int width = CommonUtils.mathRound2Int(params.width * 1.5f);
            int height = CommonUtils.mathRound2Int(params.height * 1.5f);
            NonViewAware imageAware = new NonViewAware(new ImageSize(width, height), ViewScaleType.fromImageView(foilView));
            ImageLoader.getInstance().displayImage("templatethumbnail:\\" + template.getFoilPNG(), imageAware,
                emptyImageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    onPhotoLoadComplete("foil_slot");
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
                    foilView.setImageBitmap(loadedBitmap);
                    onPhotoLoadComplete("foil_slot");
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }
            });
        }

    }

    /**
     * Loads at the standard 512x512 target, without the high-resolution options.
     */
    private void loadImage(final String generateUri, final ImageView imageView, final ImageLoadingListener loadingListener) {
        loadImage(generateUri, imageView, loadingListener, false);
    }

    /**
     * An empty URI fires the failure callback with a null FailReason, sends tracking events and
     * returns. Otherwise the memory cache is checked for this URI at the target size. A hit
     * completes synchronously, and a miss starts an asynchronous displayImage.
     */
    private void loadImage(final String generateUri, final ImageView imageView, final ImageLoadingListener loadingListener,
                           boolean useHighResImage) {
        if (TextUtils.isEmpty(generateUri)) {
            if (loadingListener != null) {
                loadingListener.onLoadingFailed(generateUri, imageView, null);
            }

            // The tracking call reads the page's template, background and parent book. Any
            // exception it throws is only printed, and the failure callback has already run by
            // then.
            try {
                com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill fillObj = page.getBgObj();
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "BG issues", "generateKey null!", "templateid="
                    + page.getLayoutTemplate().getTemplateUID() + ", pageIndex=" + getPageIndex() + ", bgType=" + fillObj.getType()
                    + ", bgName=" + page.getBgPatternName() + ", flag="
                    + String.format("[%b,%b,%b,%b,%b,%b]", page.isShouldShowDefaultBackground(), page.haveDefaultBackground(), page.isInSelectCoverMode(),
                    page.getParent().isBgColorCoverManuallySet(), page.getParent().isBgColorCoverSet(),
                    page.isShouldFilterBgBlacklist()) + ", " + Preference.getInstallID() , 1L);

                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "BG issues", "generateKey null! - JSON", "pageIndex=" + getPageIndex()
                    + ", json=" + page.getPattern() + ", " + Preference.getInstallID(), 1L);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }


        // Without a view there is no scale type to copy, so FIT_INSIDE is used.
        ViewScaleType scaleType;
        if (imageView == null) {
            scaleType = ViewScaleType.FIT_INSIDE;
        } else {
            scaleType = ViewScaleType.fromImageView(imageView);
        }

        // Example: a screen whose shorter side is 1080 px gives a 1620x1620 high-resolution
        // target.
        int displayInShortSide = CommonUtils.mathRound2Int(AppUtils.getScreenShorterSideSize() * 1.5f);
        NonViewAware imageAware = null;
        if (useHighResImage) {
            imageAware = new NonViewAware(new ImageSize(displayInShortSide, displayInShortSide), scaleType);
        } else {
            imageAware = new NonViewAware(new ImageSize(512, 512), scaleType);
        }

        // Mirrors the size given to imageAware, so the generated cache key matches the key
        // displayImage stores under for the same URI and size.
        ImageSize targetSize = useHighResImage ? new ImageSize(displayInShortSide, displayInShortSide) : new ImageSize(512, 512);
        List<Bitmap> list = MemoryCacheUtils.findCachedBitmapsForImageUri(MemoryCacheUtils.generateKey(generateUri,
            ImageSizeUtils.defineTargetSizeForView(imageAware, targetSize)), ImageLoader.getInstance().getMemoryCache());
        // On a cache hit the listener runs inside this call, on the caller's thread, before
        // loadImage returns.
        if (list.size() > 0) { // bitmap in memory
            Bitmap bitmap = list.get(0);
            if (bitmap != null) {
                if (loadingListener != null) {
                    loadingListener.onLoadingComplete(generateUri, imageView, bitmap);
                }
                return;
            }
        }

        // high res images use the high res display configs
        ImageLoader.getInstance().displayImage(generateUri, imageAware, useHighResImage ? highResOptions : photoDisplayOptions, loadingListener);

    }

    /**
     * Loads a template PNG element into imageView. On cover pages and mask-mode pages it then
     * applies the background, tags the view with a SlotKey and reports completion. An empty path
     * reports completion at once and applies the page background colour.
     */
    protected void reloadPNG(final ImageView imageView, final PhotoElement elt) {
        final LayoutTemplate layoutTemplate = page.getLayoutTemplate();

        // sourcePath is the default. A sentiment element whose page has a selected candidate uses
        // that candidate's PNG instead.
        String pngPath = elt.sourcePath;

        if (elt.isSentiment() && elt != null) {
            PhotoElement.Candidate selected = elt.getCandidate(page.getCandidateSelection());
            if (null != selected) {
                pngPath = selected.getPng();
            }
        }


        if (!TextUtils.isEmpty(pngPath)) {
            final String finalPngPath = pngPath;
            // For page types other than front cover, rear cover or mask-mode page, the success
            // callback only sets the bitmap. It does not report completion or set a tag.
            ImageLoadingListener loadingListener = new ImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    onPhotoLoadComplete(elt.label);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
                    imageView.setImageBitmap(loadedBitmap);
                    if (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) {
                        if (layoutTemplate != null && layoutTemplate.isFoil()) {
                            // show the photo slot views once the template png is loaded
                            for (Map.Entry<String, ImageView> entry : photoViews.entrySet()) {
                                // Only ImageTouchView entries are made visible, so the profile
                                // CircleImageView under "profile_id" is left unchanged.
                                if (entry == null || TextUtils.isEmpty(entry.getKey())) {
                                    continue;
                                }

                                String slotName = entry.getKey();
                                ImageView slotView = entry.getValue();

                                if (slotView instanceof ImageTouchView) {
                                    slotView.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        // White is set first; applyBackground may then replace it with the page
                        // background colour.
                        setCoverPngColor(Color.WHITE);
                        applyBackground(page, page.isBgPattern(), page.getPatternFile(), page.getBgColor(), loadedBitmap, elt, imageView);

                        // The index is -1 when the page has no parent book.
                        imageView.setTag(new SlotKey(finalPngPath, new SizeF(pageWidth, pageHeight), page.getTemplateId(), (page.getParent() != null ? page.getParent().getPageIndex(page) : -1)));

                        // For a pattern background, completion is left to applyBackground. When
                        // the background is not a pattern, applyBackground has already reported
                        // completion, and this second report only sets the same flag to true
                        // again.
                        if (!page.isBgPattern()) {
                            onPhotoLoadComplete(elt.label);
                        }
                    } else if (page.getPageType() == WDPage.PageType.Page && page.isMaskMode()) {
                        applyBackground(page, page.isBgPattern(), page.getPatternFile(), page.getBgColor(), loadedBitmap, elt, imageView);

                        for (Map.Entry<String, ImageView> entry : photoViews.entrySet()) {
                            if (entry == null || TextUtils.isEmpty(entry.getKey())) {
                                continue;
                            }

                            String slotName = entry.getKey();
                            ImageView slotView = entry.getValue();

                            if (slotView instanceof ImageTouchView) {
                                slotView.setVisibility(View.VISIBLE);
                            }
                        }

                        imageView.setTag(new SlotKey(finalPngPath, new SizeF(pageWidth, pageHeight), page.getTemplateId(), (page.getParent() != null ? page.getParent().getPageIndex(
                            page) : -1)));
                        if (!page.isBgPattern()) {
                            onPhotoLoadComplete(elt.label);
                        }
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    Logger.debug(TAG, "reloadPNG onLoadingCancelled: ");
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }
            };

            // The element decides whether the high-resolution path is used.
            final String generateUri = "templatethumbnail:\\" + pngPath;
            loadImage(generateUri, imageView, loadingListener, elt.useHighResImage());

        } else {
            // No PNG means nothing needs to load, so the slot is marked done immediately.
            onPhotoLoadComplete(elt.label);
            if (layoutTemplate != null) {
                setCoverPngColor(page.getBgColor());
            }
        }
    }

    /**
     * A null element does nothing and reports no completion. A pattern background is loaded only
     * for elements that are neither raster nor show-original, and only when backgroundMode is on.
     * Every other case uses the plain colour and reports the element as done.
     */
    private void applyBackground(WDPage page, boolean backgroundMode, String patternFile, int bgColor, Bitmap loadedBitmap, PhotoElement elt,
                                 ImageView imageView) {
        if (null == elt) {
            return;
        }

        if (!elt.isRasterElement() && !elt.isShowOriginal() && backgroundMode) {
            loadPngBackground(page, patternFile, loadedBitmap, elt, imageView);
        } else {
            setCoverPngColor(bgColor);
            onPhotoLoadComplete(elt.label);
        }
    }

    /**
     * Runs only when the "showTemplateId" preference is true. The label is created once, 5 dp from
     * the top-left corner, and brought to front on each call so views added later do not cover it.
     */
    protected void showTemplateId(LayoutTemplate layoutTemplate) {
        if (SecurePreferenceManager.instance().getBoolean("showTemplateId", false) && layoutTemplate != null) {

            if (templateIdView == null) {
                templateIdView = new TextView(getContext());

                FrameLayout.LayoutParams templateIdLayoutParams = new FrameLayout.LayoutParams(-2, -2);
                templateIdLayoutParams.leftMargin = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0f);
                templateIdLayoutParams.topMargin = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0f);
                addView(templateIdView, templateIdLayoutParams);
            }

            if (layoutTemplate != null) {
                templateIdView.setText(layoutTemplate.getTemplateUID());
            }

            templateIdView.bringToFront();
        }
    }

    /**
     * The layout is recomputed on every call while the view itself is reused. A shown profile with
     * a selected photo loads its preview; a shown profile without one gets the blank placeholder;
     * a hidden profile is cleared. A failed load keeps the current image, and no slot flag is
     * updated here.
     */
    protected void refreshProfileImage() {
        CircleImageView profileImageView = (CircleImageView) photoViews.get("profile_id");
        FrameLayout.LayoutParams params = calculateProfileLayoutParams();
        if (profileImageView != null) {
            // 已经有该view
            updateViewLayout(profileImageView, params);
        } else {
            // 还没有该view则需要创建一个
            profileImageView = new CircleImageView(getContext());
            addView(profileImageView, params);
            photoViews.put("profile_id", profileImageView);
        }

        if (page.isProfilePhotoShown()) {
            // 绘制profile图片
            WDPhoto photo = page.getPhoto("profile_id");
            if (photo != null && photo.getSelectedPhoto() != null) {
                // The decode size comes from getProperImageSize, not from the view's layout size.
                NonViewAware imageAware = new NonViewAware(getProperImageSize(), ViewScaleType.fromImageView(profileImageView));
                final CircleImageView profileView = profileImageView;
                ImageLoader.getInstance().displayImage(photo.getSelectedPhoto().getPreview(), imageAware, photoDisplayOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        super.onLoadingStarted(imageUri, view);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, final Bitmap loadedBitmap) {
                        // The bitmap is applied through postInMainQuery, so the view is only
                        // touched from the app's main-thread queue.
                        PurpleRainApp.getLastInstance().postInMainQuery(new Runnable() {
                            @Override
                            public void run() {
                                if (loadedBitmap != null) {
                                    profileView.setImageBitmap(loadedBitmap);
                                }
                            }
                        });
                    }
                });
            } else {
                profileImageView.setImageResource(com.facebook.R.drawable.com_facebook_profile_picture_blank_square);
            }
        } else {
            // 不显示图片
            profileImageView.setImageDrawable(null);
        }
    }

    // 后封面的Logo
    private void refreshCoverLogo() {
        // Only the rear cover gets a logo view. The dark or light logo drawable is chosen from
        // page.isBgLight. The dedication caption is redrawn afterwards when the page has both a
        // dedication slot and a dedication caption.
        if (page.isCoverRear()) {
            // 如果是后封面的话, 则需要显示Logo
            ImageView logoView = frameViews.get("fp_photobook_logo");
            FrameLayout.LayoutParams params = calculateLogoLayoutParams();
            if (logoView != null) {
                updateViewLayout(logoView, params);
            } else {
                logoView = new ImageView(getContext());
                addView(logoView, params);
                frameViews.put("fp_photobook_logo", logoView);
            }

            if (page.isLogoShown()) {
                // 需要显示底下的Logo
                if (page.isBgLight()) {
                    // 黑色Logo
                    logoView.setImageResource(com.zalrolix.wrendait.R.drawable.logo_pashadow);
                } else {
                    // 白色Logo
                    logoView.setImageResource(com.zalrolix.wrendait.R.drawable.logo_pashadow_w);
                }

            } else {
                // 不显示的话, 需要去除图片
                logoView.setImageDrawable(null);

            }

            // 需要刷新掉Dediction
            if (page.getDedicationSlot() != null && page.getDedicationCaption() != null) {
                refreshCaption(page.getDedicationSlot());
            }
        }
    }

    /**
     * Example: with slotFlags {a=true, b=false}, completing "b" makes all flags true and notifies
     * the listener. Each later completion while all flags are true notifies it again.
     */
    protected void onPhotoLoadComplete(String slotName) {
        slotFlags.put(slotName, true);
        boolean allLoaded = true;
        for (Map.Entry<String, Boolean> entry : slotFlags.entrySet()) {
            if (!entry.getValue()) {
                allLoaded = false;
                break;
            }
        }

        if (allLoaded && listener != null) {
            // Without a layout template there are no template photo slots to read.
            ArrayList<PhotoSlot> layoutTemplatePhotoSlots = page.getLayoutTemplate() != null
                ? page.getLayoutTemplate().getLayoutTemplatePhotoSlots(page.getLayout()) : null;
            // A text-only template with no photo slots waits for all captions: with 3 caption
            // slots and only 2 caption views, nothing is reported yet.
            if (page.getLayoutTemplate() != null && page.getLayoutTemplate().isTextOnlyTemplate()
                && (layoutTemplatePhotoSlots == null || (layoutTemplatePhotoSlots != null && layoutTemplatePhotoSlots.size() <= 0))) {

                ArrayList<PhotoSlotBase> layoutTemplateCaptionSlots = page.getLayoutTemplate().getLayoutTemplateCaptionSlots(page.getLayout());

                if ((captionViews != null && layoutTemplateCaptionSlots != null && captionViews.size() == layoutTemplateCaptionSlots.size())) {
                    Logger.debug(TAG, "onPhotoLoadComplete: photo load states " + slotFlags);
                    listener.onPageLoadingComplete(this);
                }
            } else {
                Logger.debug(TAG, "onPhotoLoadComplete: photo load states " + slotFlags);
                listener.onPageLoadingComplete(this);
            }
        }
    }

    /**
     * With a logo slot, the slot fractions are scaled by the page size. Example: width 0.2 on a
     * 1000 px wide page gives a 200 px wide logo.
     */
    protected FrameLayout.LayoutParams calculateLogoLayoutParams() {
        LayoutParams params;

        LogoSlot logoSlot = page.getLogoSlot();
        if (logoSlot != null) {
            // 如果有设计的话, 则在页面上Logo的左上角落下, 尺寸跟设计上尺寸一样
            PhotoSlotBase dedicationSlot = page.getDedicationSlot();

            params =
                new LayoutParams(CommonUtils.mathRound2Int(logoSlot.width * pageWidth), CommonUtils.mathRound2Int(logoSlot.height
                    * pageHeight));
            params.leftMargin = CommonUtils.mathRound2Int(logoSlot.left * pageWidth);
            params.topMargin = CommonUtils.mathRound2Int(logoSlot.top * pageHeight);

            // 中间距离减半, 而LeftMargin保持原位置不变, 因为没显示dediction
            if (!page.isShowDediction() && dedicationSlot != null) {
                // Example: dedication top 0.7 and logo top 0.9 on a 1000 px tall page give a top
                // margin of 800.
                params.topMargin = CommonUtils.mathRound2Int((dedicationSlot.top + logoSlot.top) / 2f * pageHeight);
            }

        } else {
            // Param值是写死的...
            float logoWidth = pageWidth * 0.15f;
            float logoHeight = 195 * logoWidth / 633;
            params =
                new LayoutParams(CommonUtils.mathRound2Int(logoWidth), CommonUtils.mathRound2Int(logoHeight));
            float Logo_CenterX= pageWidth / 2f;
            float Logo_CenterY = pageHeight * 0.9f;
            params.leftMargin = CommonUtils.mathRound2Int(Logo_CenterX - logoWidth / 2f);
            params.topMargin = CommonUtils.mathRound2Int(Logo_CenterY - logoHeight / 2f);
        }

        return params;
    }

    /**
     * A square 15% of the page width, centred on the page. Example: a 1000x1500 page gives 150x150
     * at left 425, top 675.
     */
    protected FrameLayout.LayoutParams calculateProfileLayoutParams() {
        // 使用Profile_Size定义Profile图片尺寸
        float Profile_Size = 0.15f;
        float size = Profile_Size * pageWidth;
        LayoutParams params = new LayoutParams(CommonUtils.mathRound2Int(size), CommonUtils.mathRound2Int(size));
        float centerX = pageWidth / 2f;
        float centerY = pageHeight / 2f;
        params.leftMargin = CommonUtils.mathRound2Int(centerX - size / 2f);
        params.topMargin = CommonUtils.mathRound2Int(centerY - size / 2f);
        return params;
    }

    /**
     * Photo slots are searched before caption slots, so a name present in both resolves to the
     * photo slot. An empty name or no match returns null.
     */
    public PhotoSlot getPhotoOrCaptionSlot(String slotName) {
        if (TextUtils.isEmpty(slotName)) {
            return null;
        }

        PhotoSlot slot = getPhotoSlotBySlotName(slotName);
        if (slot != null) {
            return slot;
        } else {
            slot = getCaptionSlotBySlotName(slotName);
            if (slot != null) {
                return slot;
            }
        }
        return null;
    }

    public void refreshSlotPartially(String slotName) {
        if (TextUtils.isEmpty(slotName)) {
            Logger.error(TAG, "refreshSlotPartially: slotName is Empty");
            return;
        }

        PhotoSlot slot = getPhotoOrCaptionSlot(slotName);
        if (slot == null) {
            return;
        }

        // In the caption branch every caption slot of the layout is redrawn, not only the named
        // one, and the dedication caption is redrawn as well.
        if (slot instanceof PhotoSlotBase) {
            PhotoSlotBase captionSlot = (PhotoSlotBase) slot;

            // This branch requires a non-null layout template, because the template is read
            // without a check.
            List<PhotoSlotBase> captionSlots = page.getLayoutTemplate().getLayoutTemplateCaptionSlots(page.getLayout());
            if (captionSlots != null && !captionSlots.isEmpty()) {
                for (int i = 0; i < captionSlots.size(); i++) {
                    PhotoSlotBase temp = captionSlots.get(i);
                    refreshCaption(temp, true);
                }
            }
            // 如果是Dediction上的caption，需要再次刷新
            if (page.getDedicationCaption() != null && page.getDedicationSlot() != null) {
                refreshCaption(page.getDedicationSlot(), true);
            }
        } else {
            // Any other slot is redrawn as a single photo slot.
            refreshPhotoSlot(slot, false, null, false, null, true);
        }
    }

    /**
     * Reloads each cover PNG element into the view stored under its label in coverViews. Null
     * elements are skipped, and nothing happens without a page or a layout template.
     */
    public void refreshGraphicsPartially() {
        if (null == this.getWDPage() || null == this.getWDPage().getLayoutTemplate()) {
            return;
        }
        List rasterSlots = this.getWDPage().getLayoutTemplate().getLayoutTemplateCoverSlots(page.getLayout());
        if (rasterSlots != null) {
            for (PhotoElement element : (List<PhotoElement>) rasterSlots) {
                if (null == element) {
                    continue;
                }

                ImageView imageView = coverViews.get(element.label);
                reloadPNG(imageView, element);
            }
        }
    }


}
