/*
 * Builds and refreshes one photo-book page as a FrameLayout of child views: internalRefresh reads
 * the page's layout template, repairs page state that does not fit it, drops child views whose
 * slots the template no longer has, then walks the template's z-order labels to create or update
 * photo, caption, text-wrap, line and cover-graphic views, and finally adds the slot border, foil
 * and badge overlays. The label-keyed view maps are fields that survive between refreshes, so a
 * later refresh reuses and re-lays-out existing views instead of rebuilding them. Repairs change
 * the page and persist it with doSave before the slot lists are read again, so later steps always
 * see the repaired template. slotFlags is rebuilt on every refresh as the set of slots still
 * waiting to load.
 */
package com.zalrolix.wrenda.view;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.google.common.collect.Sets;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.BackCoverConfig;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.PhotoSlotBase;
import com.zalrolix.wrenda.mode.BookSpine;
import com.zalrolix.wrenda.mode.PhotoElement;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.ElementTransform;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.PhotoSlotScaled;
import com.zalrolix.wrenda.mode.TemplateMatcher;
import com.zalrolix.wrenda.mode.PhotoSlotData;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Page view that lays out the photo, caption, line, cover and foil views of a WDPage.
public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener, ImageTouchView.ImageTapListener,
        ImageTouchView.PhotoEditListener {

    /**
     * Log tag used by the Logger calls in the refresh; the pagination logs use their own tag.
     */
    protected static final String TAG = WDPageView.class.getSimpleName();

    /** Display options for a page view. */
    public static class DisplayOptions {
        /**
         * Defaults: foil and foreground shown, every other option off. In the refresh shown here
         * only spineView is read: it decides whether spine text is rebuilt and which cover
         * graphics are drawn.
         */
        private boolean needShowFoil = true;
        private boolean multiPreviewMode = false;
        private boolean needShowWarnBtn = false;
        private boolean needShowAdd = false;
        private boolean needGrayPhotoSlotBg = false;
        /**
         * When true, internalRefresh removes and redraws the spine text and draws only the cover
         * graphics flagged is_show_in_spine.
         */
        private boolean spineView = false;
        private boolean needShowForeground = true;
        private boolean needShowBorder = false;

        public boolean isNeedShowFoil() {
            return needShowFoil;
        }

        public boolean isMultiPreviewMode() { return multiPreviewMode; }

        public void setMultiPreviewMode(boolean multiPreviewMode) { this.multiPreviewMode = multiPreviewMode; }

        public boolean isNeedShowWarnBtn() { return needShowWarnBtn; }

        public boolean isNeedShowAdd() {
            return needShowAdd;
        }

        public void setNeedShowAdd(boolean needShowAdd) {
            this.needShowAdd = needShowAdd;
        }

        public boolean isNeedGrayPhotoSlotBg() { return needGrayPhotoSlotBg; }

        public boolean isSpineView() { return spineView; }

        public void setSpineView(boolean spineView) { this.spineView = spineView; }

        public void setNeedShowForeground(boolean needShowForeground) {
            this.needShowForeground = needShowForeground;
        }
    }

    /** Listener for image loading */
    public interface ImageLoadingListener {
        public void onImageLoadingStarted(WDPageView parentPageView, PhotoSlot photoSlot);

        public void onImageLoadingComplete(Bitmap bm, WDPageView parentPageView, PhotoSlot photoSlot);

        public void onImageLoadingFailed(WDPageView parentPageView, PhotoSlot photoSlot);

        /**
         * In internalRefresh this is called directly only for text-only front or rear covers with
         * no photo slots, because no image load will run there to report completion.
         */
        public void onPageLoadingComplete(WDPageView pageView);
    }

    interface LoadFailedListener {
        public void onLoadFailed();
    }

    /**
     * May be null; the square and social checks test it first, and the tracker messages that read
     * its UUID sit inside try/catch, so a failure there only prints a stack trace.
     */
    protected PhotoBook photoBook;
    /**
     * Page model that internalRefresh both reads and mutates (layout mode, template, captions,
     * adjusted slots), persisting each change with doSave.
     */
    protected WDPage page;
    /**
     * Pixel size of the page; used as the size of the full-page overlays (slot border, foil) and
     * inside SlotKey values.
     */
    protected int pageWidth, pageHeight;
    protected boolean longTapEnabled = true;
    protected boolean allTouchForbidden = false;
    /**
     * Photo views keyed by photo slot name; a key missing from the current slot list is removed
     * here together with its photoThumbs and relativeLayoutViews entries.
     */
    protected HashMap<String, ImageView> photoViews = new HashMap<String, ImageView>();
    protected HashMap<String, ImageView> photoThumbs = new HashMap<String, ImageView>();
    /**
     * Cover graphic views keyed by cover element label; kept across refreshes and re-laid-out when
     * their label is still in the template.
     */
    protected HashMap<String, ImageView> coverViews = new HashMap<String, ImageView>();
    /**
     * Caption views keyed by caption slot name; they are dropped all together when the template's
     * caption slot count changes or reaches zero.
     */
    protected HashMap<String, TextView> captionViews = new HashMap<String, TextView>();
    protected TextView titleView = null;
    /**
     * Line and text-wrap views are cleared only when the template has no slots of that kind;
     * otherwise they are reused by refreshLine and refreshTextWrap.
     */
    protected HashMap<String, ImageView> lineViews = new HashMap<String, ImageView>();
    protected HashMap<String, ImageView> textWrapViews = new HashMap<String, ImageView>();
    protected HashMap<String, ImageView> frameViews = new HashMap<String, ImageView>();
    /**
     * Spine text views; every spine-view refresh removes them all before refreshSpine draws the
     * spine again.
     */
    protected HashMap<String, TextView> captionViews2 = new HashMap<String, TextView>();

    /**
     * Created lazily the first time a foil template is shown, then resized on each refresh and
     * hidden when the template is not foil.
     */
    protected ImageView foilView;
    /**
     * Rear cover badge, created lazily and hidden whenever any of its display conditions fails.
     */
    protected ImageView badgeView;

    protected ImageLoadingListener listener;
    protected DisplayOptions displayOptions;

    /**
     * Keyed like photoViews and cleaned up with it when a photo slot leaves the template.
     */
    protected HashMap<String, RelativeLayout> relativeLayoutViews = new HashMap<String, RelativeLayout>();
    /**
     * Wrapper layouts for cover labels, touched only when captionLayoutsEnabled is true; cleared
     * together with captionViews.
     */
    protected HashMap<String, LinearLayout> captionLayouts = new HashMap<String, LinearLayout>();
    /**
     * Full-page overlay created once, on the first refresh that has photo slots, and resized on
     * later ones.
     */
    protected WDSlotBorderView slotBorderView;
    /**
     * Load state per slot, reset on every refresh: each photo slot, each cover slot, each caption
     * slot with a pattern and, for a foil template that is not foil-alone, the key "foil_slot"
     * start as false.
     */
    protected HashMap<String, Boolean> slotFlags = new HashMap<String, Boolean>();

    /**
     * Margins taken from the template's getDefaultLayoutMargins on each refresh that has a
     * template.
     */
    protected RectF bleedRect;

    /**
     * When true, addOnClickSupport runs at the end of every full refresh.
     */
    protected boolean clickSupport = false;
    /**
     * When true, cover caption wrapper layouts get the border_text_slot background.
     */
    protected boolean showCaptionBorder = false;

    protected boolean captionLayoutsEnabled = false;

    // Whether the thumbnail is checked instead of the preview
    protected boolean useThumbnail = false;

    /**
     * Value key built from a source path, page size, template id and page index; two keys are
     * equal only when all four match, for example same name, size 100x200, tag "t" and index 3,
     * while an index of 4 instead makes them unequal.
     */
    private static class SlotKey {

        String name = null;
        SizeF size = new SizeF(0, 0);
        private String tag;
        private int index;

        /**
         * Stores the given values as they are, including the SizeF reference.
         */
        public SlotKey(String name, SizeF size, String tag, int index) {
            this.name = name;
            this.size = size;
            this.tag = tag;
            this.index = index;
        }

        /**
         * Returns false for null, for other types and when either size is null; the name is
         * compared with equals, the tag with TextUtils.equals, so two null tags count as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) return false;
            if (!(o instanceof SlotKey)) return false;
            SlotKey other = (SlotKey) o;
            if (other.size == null) return false;
            if (size == null) return false;
            return other.name.equals(name) && other.size.width == size.width
                    && other.size.height == size.height && TextUtils.equals(other.tag, tag)
                    && other.index == index;
        }

    }

    /**
     * Redraws the page from its template in phases: background and spine, page repair, removal of
     * stale views, per-label drawing in z-order, then overlays. loadImages, useCache, matchResult
     * and targetTemplate are only passed through to refreshPhotoSlot. AddPage pages return early,
     * and the two back-cover page types skip everything after the spine step.
     */
    protected void internalRefresh(boolean loadImages, boolean useCache, TemplateMatcher.TemplateMatchResult matchResult, LayoutTemplate targetTemplate) {
        // Runs first so every page type, including the ones that return early below, gets its
        // foreground and background refreshed.
        refreshFgAndBg();
        // Spine view: remove the spine text views before redrawing the spine
        if (displayOptions != null && displayOptions.isSpineView()) {
            // The spine slot geometry comes from the DimensionHelper singleton, not from the page
            // template.
            PhotoSlotScaled spineSlot = DimensionHelper.getInstance().getSpineSlot();
            // Old spine text views are removed first so refreshSpine does not stack new text on
            // top of old text.
            if (captionViews2 != null && captionViews2.size() > 0) {
                for (Map.Entry<String, TextView> entry : captionViews2.entrySet()) {
                    this.removeView(entry.getValue());
                }
                captionViews2.clear();
            }
            refreshSpine(spineSlot);
        }

        // Back-cover page types only log here; the whole drawing body sits in the else branch, so
        // they end after the spine step.
        if (this.page.getPageType() == WDPage.PageType.CoverFrontBack || this.page.getPageType() == WDPage.PageType.CoverRearBack) {
            Logger.d("pagination", "internalRefresh--->return 1");
        } else if (this.page.getPageType() == WDPage.PageType.AddPage) {
            Logger.d("pagination", "internalRefresh--->return 2");
            return;
        } else {
            LayoutTemplate template = this.page.getLayoutTemplate();

            // We allow captions in a cover view.
            boolean coverTextOnly = (template != null) && template.isTextOnlyTemplate()
                    && (this.page.getPageType() == WDPage.PageType.CoverFront || this.page.getPageType() == WDPage.PageType.CoverRear);

            // An empty page loses its captions: a caption mode (ModeDefaultCP or ModeEnlargeCP) is
            // switched to its no-caption variant, caption views and wrappers are removed, adjusted
            // slots are reset, and the page is saved.
            if (!this.page.hasPhotoOrCaptionAdded() && !coverTextOnly) { // Check condition for caption turn off
                if (this.page.getLayout() == WDPage.PageMode.ModeDefaultCP || this.page.getLayout() == WDPage.PageMode.ModeEnlargeCP) {
                    this.page.changeToNoCaptionLayoutMode();
                }

                // Remove all captions
                if (captionViews != null && captionViews.size() > 0) {
                    for (Map.Entry<String, TextView> entry : captionViews.entrySet()) {
                        this.removeView(entry.getValue());
                    }
                    captionViews.clear();
                    if (captionLayoutsEnabled) {
                        for (Map.Entry<String, LinearLayout> entry : captionLayouts.entrySet()) {
                            this.removeView(entry.getValue());
                        }
                        captionLayouts.clear();
                    }
                    // The page's caption data is removed only when caption views existed, so a
                    // page without caption views keeps its caption data.
                    this.page.removeCaptions();
                }
                this.page.resetAdjustSlots(); // No more adjust slots without photos or captions.
                this.page.doSave();
            }

            // These stay null when the page has no template, which makes each later step that
            // checks them skip its work.
            ArrayList<PhotoSlot> temp_photoSlots = null;
            ArrayList<PhotoSlotBase> temp_captionSlots = null;
            ArrayList<PhotoElement> temp_coverSlots = null;
            ArrayList<String> temp_labels = null;
            ArrayList<ElementTransform> temp_lineSlots = null;
            ArrayList<PhotoSlotData> temp_textWrapSlots = null;

            if (template != null) {

                temp_photoSlots = this.page.getPhotoSlotList();

                // A template with photo slots that produced none for this page counts as broken;
                // only front and rear covers are repaired here.
                if (!template.isTextOnlyTemplate() && (temp_photoSlots == null || temp_photoSlots.size() <= 0)) {
                    // Cover without photo slots: fall back to a default cover template
                    if (this.page.getPageType() == WDPage.PageType.CoverFront || this.page.getPageType() == WDPage.PageType.CoverRear) {
                        this.page.removeCaptions();
                        // Front covers are set to ModeEnlarge and rear covers to ModeDefault. The
                        // template query asks for square (1) or not (0), cover kind 1 for front or
                        // 2 for rear, and ModeEnlarge in both cases; the first result is used, or
                        // else the default template for the book's shape.
                        WDPage.PageMode fixedCoverMode = (this.page.getPageType() == WDPage.PageType.CoverFront ? WDPage.PageMode.ModeEnlarge
                                : WDPage.PageMode.ModeDefault);
                        this.page.setLayout(fixedCoverMode);
                        boolean isSquareType = (photoBook != null) && photoBook.isSquare();
                        List<LayoutTemplate> correctTemplateList = LayoutTemplateManager.getInstance().getTypedTemplatesBy(isSquareType ? 1 : 0,
                                (this.page.getPageType() == WDPage.PageType.CoverFront ? 1 : 2), 1, WDPage.PageMode.ModeEnlarge);
                        LayoutTemplate correctTemplate = ((correctTemplateList != null) && (correctTemplateList.size() > 0) ? correctTemplateList.get(0)
                                : LayoutTemplateManager.getInstance().getDefaultLayoutTemplate(photoBook.isSquare()));
                        // The repair is reported as a tracker event; any exception while building
                        // or sending it is printed and does not stop the repair.
                        try {
                            if (temp_photoSlots != null && temp_photoSlots.size() > 0) {
                                TrackerHelper.sendEvent(
                                        PurpleRainApp.getLastInstance(),
                                        "Cover Losing",
                                        "WDPageView-template error!",
                                        "template=" + correctTemplate.getTemplateUID() + "." + correctTemplate.getCurrentVersion() + ", book="
                                                + photoBook.getUUID() + ", " + Preference.getInstallID(), 1L);
                            } else {
                                TrackerHelper.sendEvent(
                                        PurpleRainApp.getLastInstance(),
                                        "Cover Losing",
                                        "WDPageView-template error-photoSlots null!",
                                        "template=" + correctTemplate.getTemplateUID() + "." + correctTemplate.getCurrentVersion() + ", book="
                                                + photoBook.getUUID() + ", " + Preference.getInstallID(), 1L);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // After the new template is saved, template and photo slots are read again
                        // so every later step uses the replacement.
                        this.page.setLayoutTemplate(correctTemplate);
                        // Force a correct layout template and save it.
                        this.page.doSave();
                        template = this.page.getLayoutTemplate();
                        temp_photoSlots = this.page.getPhotoSlotList();
                    }
                }

                // Social books keep their rear cover template as it is.
                if (photoBook != null && !photoBook.isSocialBook()) {
                    // Rear cover using a 99999 template: replace it with a regular rear template
                    if ((this.page.getPageType() == WDPage.PageType.CoverRear) && (template.getTemplateUID().startsWith("99999"))) {
                        boolean isSquareType = photoBook.isSquare();
                        List<LayoutTemplate> correctTemplateList = LayoutTemplateManager.getInstance().getTypedTemplatesBy(isSquareType ? 1 : 0, 2,
                                1, WDPage.PageMode.ModeDefault);
                        LayoutTemplate correctTemplate = null;
                        if (correctTemplateList != null && correctTemplateList.size() > 0) {
                            // Takes the first candidate with a non-null UID that does not start
                            // with "99999", for example 10021 in the list [99999A, 10021, 10030];
                            // if none qualifies, or the list is empty, the manager's rear layout
                            // template is used.
                            for (LayoutTemplate tmpl : correctTemplateList) {
                                if (!(tmpl.getTemplateUID() == null || tmpl.getTemplateUID().startsWith("99999"))) {
                                    correctTemplate = tmpl;
                                    break;
                                }
                            }
                            if (correctTemplate == null) {
                                correctTemplate = LayoutTemplateManager.getInstance().getRearLayoutTemplate();
                            }
                        } else {
                            correctTemplate = LayoutTemplateManager.getInstance().getRearLayoutTemplate();
                        }
                        try {
                            if (temp_photoSlots != null && temp_photoSlots.size() > 0) {
                                TrackerHelper.sendEvent(
                                        PurpleRainApp.getLastInstance(),
                                        "Rear Cover Losing",
                                        "WDPageView-template error!",
                                        "template=" + correctTemplate.getTemplateUID() + "." + correctTemplate.getCurrentVersion() + ", book="
                                                + photoBook.getUUID() + ", " + Preference.getInstallID(), 1L);
                            } else {
                                TrackerHelper.sendEvent(
                                        PurpleRainApp.getLastInstance(),
                                        "Rear Cover Losing",
                                        "WDPageView-template error-photoSlots null!",
                                        "template=" + correctTemplate.getTemplateUID() + "." + correctTemplate.getCurrentVersion() + ", book="
                                                + photoBook.getUUID() + ", " + Preference.getInstallID(), 1L);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The replacement is applied with ModeDefault and no adjusted slots,
                        // saved, and the template and slots are read again.
                        if (correctTemplate != null) {
                            this.page.setLayout(WDPage.PageMode.ModeDefault);
                            this.page.setLayoutTemplate(correctTemplate);
                            this.page.resetAdjustSlots();
                            this.page.doSave();
                            template = this.page.getLayoutTemplate();
                            temp_photoSlots = this.page.getPhotoSlotList();
                        }
                    }
                }

                // Labels in z-order for the current layout mode; the main drawing loop below walks
                // them in this order.
                temp_labels = template.getZOrderWithLayoutMode(this.page.getLayout());

                // Text-only front cover without any slots: switch to the caption layout mode
                if (template.isTextOnlyTemplate() && this.page.getPageType() == WDPage.PageType.CoverFront) {
                    if ((temp_photoSlots == null || temp_photoSlots.size() <= 0) &&
                            (temp_labels == null || temp_labels.size() <= 0)) {
                        if (this.page.getLayout() == WDPage.PageMode.ModeDefault) {
                            this.page.setLayout(WDPage.PageMode.ModeDefaultCP);
                            this.page.doSave();
                        } else if (this.page.getLayout() == WDPage.PageMode.ModeEnlarge) {
                            this.page.setLayout(WDPage.PageMode.ModeEnlargeCP);
                            this.page.doSave();
                        }
                        temp_labels = template.getZOrderWithLayoutMode(this.page.getLayout());
                        try {
                            TrackerHelper.sendEvent(
                                    PurpleRainApp.getLastInstance(),
                                    "Cover Losing",
                                    "WDPageView-template error 2!",
                                    "book=" + photoBook.getUUID() + ", " + Preference.getInstallID(), 1L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Fix of broken images
                if (temp_labels != null && temp_photoSlots != null) {
                    for (PhotoSlot ps : temp_photoSlots) {
                        if (this.page.getPhoto(ps.name) != null && this.page.getPhoto(ps.name).getSelectedPhoto() != null) {
                            // The scheme is taken from the thumbnail URI when useThumbnail is set,
                            // otherwise from the preview URI.
                            boolean isFileUri = (ImageDownloader.Scheme.ofUri((useThumbnail ? this.page.getPhoto(ps.name).getSelectedPhoto().getThumbnail()
                                    : this.page.getPhoto(ps.name).getSelectedPhoto().getPreview())) == ImageDownloader.Scheme.FILE);
                            // The check runs only when this view lives in
                            // WDDesignPhotoBookActivity and the photo comes from the local source.
                            boolean isBookPageView = (this.getContext() instanceof WDDesignPhotoBookActivity);
                            // Only local file photos, and only inside the design activity
                            if (isFileUri && isBookPageView && (this.page.getPhoto(ps.name).getSelectedPhoto().getSource() == Source.Local)) {
                                // The file may have been deleted
                                try {
                                    String path = this.page.getPhoto(ps.name).getSelectedPhoto().getUri().replaceFirst("file://", "");
                                    File f = new File(path);
                                    // An existing file keeps the photo; the next slot is checked.
                                    if (f != null && f.exists()) {
                                        continue;
                                    } else {
                                        // The photo is removed from its slot without a view to
                                        // update, and then a tracker event is sent.
                                        _removeImage(ps, null, false); // No photo view here, simply report the error.
                                        try {
                                            TrackerHelper.sendEvent(
                                                    PurpleRainApp.getLastInstance(),
                                                    "Cover Losing",
                                                    "WDPageView-file exist error!",
                                                    "filepath=" + path + ", book=" + photoBook.getUUID() + ", " + Preference.getInstallID(), 1L);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any exception while checking the file is only logged and the
                                    // slot keeps its photo.
                                    Logger.d(TAG, e.toString());
                                }
                            }
                        }
                    }
                    // _removeImage can change the page, so the slot list and template are read
                    // again before the remaining slot lists are derived.
                    temp_photoSlots = this.page.getPhotoSlotList();
                    template = this.page.getLayoutTemplate();
                }
                // The caption, cover, line and text-wrap slots all come from the template for the
                // page's current layout mode.
                temp_captionSlots = template.getLayoutTemplateCaptionSlots(this.page.getLayout());
                temp_coverSlots = template.getLayoutTemplateCoverSlots(this.page.getLayout());
                temp_lineSlots = template.getLayoutTemplateLineSlots(this.page.getLayout());
                temp_textWrapSlots = template.getLayoutTemplateTextWrapSlots(this.page.getLayout());
                bleedRect = template.getDefaultLayoutMargins();
            }

            // If not in layout template, remove it now.
            Iterator<String> labelIterator = photoViews.keySet().iterator();
            while (labelIterator.hasNext()) {
                String label = labelIterator.next();
                boolean labelFound = false;
                if (temp_photoSlots != null) {
                    for (int i = 0; i < temp_photoSlots.size(); i++) {
                        if (temp_photoSlots.get(i).name.equals(label)) {
                            labelFound = true;
                            break;
                        }
                    }
                }
                if (!labelFound) {
                    removeView(photoViews.get(label));
                    photoViews.remove(label);
                    // The thumbnail view is only hidden, not removed from this layout.
                    ImageView pt = photoThumbs.remove(label);
                    if (pt != null)
                        pt.setVisibility(View.GONE);
                    relativeLayoutViews.remove(label);
                    // Restart with the changed key set
                    labelIterator = photoViews.keySet().iterator();
                }
            }

            // Caption views are rebuilt wholesale when the template has no caption slots or a
            // different number of them; with the same count they are kept and updated later by
            // refreshCaption.
            if ((captionViews != null) && (captionViews.size() > 0)) {
                boolean needRefreshCaption = false;
                if (temp_captionSlots == null || temp_captionSlots.size() == 0) {
                    needRefreshCaption = true;
                } else if (temp_captionSlots != null) {
                    if (temp_captionSlots.size() > 0) {
                        if (captionViews.size() != temp_captionSlots.size()) {
                            needRefreshCaption = true;
                        }
                    }
                }
                if (needRefreshCaption) {
                    for (String label : captionViews.keySet()) {
                        removeView(captionViews.get(label));

                        if (captionLayoutsEnabled) {
                            removeView(captionLayouts.get(label));
                        }
                    }
                    captionViews.clear();
                    if (captionLayoutsEnabled) {
                        captionLayouts.clear();
                    }
                }
            }

            // hide title
            if (titleView != null && titleView.getParent().equals(this)) {
                titleView.setVisibility(View.GONE);
            }

            // remove textwrap
            if ((textWrapViews != null) && (textWrapViews.size() > 0)) {
                if (temp_textWrapSlots == null || temp_textWrapSlots.size() == 0) {
                    for (String label : textWrapViews.keySet()) {
                        removeView(textWrapViews.get(label));
                    }
                    textWrapViews.clear();
                }
            }

            // Line views follow the same rule: removed only when the template has no line slots.
            if ((lineViews != null) && (lineViews.size() > 0)) {
                if (temp_lineSlots == null || temp_lineSlots.size() == 0) {
                    for (String label : lineViews.keySet()) {
                        removeView(lineViews.get(label));
                    }
                    lineViews.clear();
                }
            }

            // With no cover slots every cover view goes. Otherwise, when the label sets differ,
            // unionSet equals the template's label set, so only views whose label is no longer a
            // cover slot are removed; e.g. present {a, b} with template {b, c} removes a, keeps b,
            // and c is created in the loop below.
            if ((coverViews != null) && (coverViews.size() > 0)) {
                if (temp_coverSlots == null || temp_coverSlots.size() == 0) {
                    for (String label : coverViews.keySet()) {
                        removeView(coverViews.get(label));
                    }
                    coverViews.clear();
                } else if (temp_coverSlots != null) {
                    Set<String> set1 = Sets.newHashSet();
                    for (PhotoElement pe : temp_coverSlots) {
                        set1.add(pe.label);
                    }
                    if (!set1.containsAll(coverViews.keySet()) || !coverViews.keySet().containsAll(set1)) {
                        Set<String> unionSet = Sets.union(set1, Sets.difference(set1, coverViews.keySet()));
                        Set<String> presentSet = new HashSet<String>(coverViews.keySet());
                        for (String key : presentSet) {
                            if (!unionSet.contains(key)) {
                                removeView(coverViews.get(key));
                                coverViews.remove(key);
                            }
                        }
                    }
                }
            }

            // Every slot that will load content starts as not loaded; captions count only when
            // they have a pattern.
            slotFlags.clear();
            if (temp_photoSlots != null) {
                for (PhotoSlot slot : temp_photoSlots) {
                    slotFlags.put(slot.name, false);
                }
            }
            if (temp_coverSlots != null) {
                for (PhotoElement slot : temp_coverSlots) {
                    slotFlags.put(slot.label, false);
                }
            }
            if (temp_captionSlots != null) {
                for (PhotoSlotBase slot : temp_captionSlots) {
                    if (!TextUtils.isEmpty(slot.pattern)) { // Only captions with a pattern
                        slotFlags.put(slot.name, false);
                    }
                }
            }
            Logger.d(TAG, "internal refresh: photo load states " + slotFlags);
            // Main drawing pass: for each z-order label, the matching text-wrap, photo, caption,
            // line and cover slots are refreshed in that order.
            if ((temp_labels != null)) {
                boolean isCoverRear = this.page.getPageType() == WDPage.PageType.CoverRear;
                boolean isCoverFront = this.page.getPageType() == WDPage.PageType.CoverFront;
                for (String label : temp_labels) {
                    // A text-only rear cover without photo slots refreshes its logo once for each
                    // label.
                    if (template.isTextOnlyTemplate() && isCoverRear && (temp_photoSlots == null || temp_photoSlots.size() <= 0)) {
                        refreshCoverLogo();
                    }
                    if (temp_photoSlots != null) {
                        // Each text-wrap slot with this label is refreshed before the photo slot
                        // of the same label.
                        if ((temp_textWrapSlots != null) && (temp_textWrapSlots.size() > 0)) {
                            for (PhotoSlotData data : temp_textWrapSlots) {
                                if (data.label.equals(label)) {
                                    refreshTextWrap(data);
                                }
                            }
                        }
                        for (PhotoSlot ps : temp_photoSlots) {
                            if (ps.name.equals(label)) {
                                // Rear covers refresh their logo and profile image for each photo
                                // slot; with a "99999" template the photo slot itself is skipped.
                                if (isCoverRear) {
                                    refreshCoverLogo(); // Force refresh
                                    refreshProfileImage();
                                    if (template.getTemplateUID().startsWith("99999")) {
                                        // Don't display photo in case of using 99999 applied
                                        break;
                                    }
                                }
                                // True when the slot had no photo view before refreshPhotoSlot,
                                // which means a new photo view is being created now.
                                boolean hasPhotoAdd = photoViews.get(ps.name) == null;
                                refreshPhotoSlot(ps, loadImages, matchResult, useCache, targetTemplate, false);

                                if (hasPhotoAdd) {
                                    // On a normal page in mask mode, creating a new photo view
                                    // makes every ImageTouchView in photoViews invisible.
                                    if (this.page.getPageType() == WDPage.PageType.Page && this.page.isMaskMode()) {
                                        for (Map.Entry<String, ImageView> entry : this.photoViews.entrySet()) {
                                            if (entry == null || TextUtils.isEmpty(entry.getKey())) {
                                                continue;
                                            }
                                            String slotName = entry.getKey();
                                            ImageView val = entry.getValue();
                                            if (val != null && val instanceof ImageTouchView) {
                                                ImageTouchView imageTouchView = (ImageTouchView) val;
                                                imageTouchView.setVisibility(View.INVISIBLE);
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }

                    // The template's caption slots are read again; if none come back,
                    // internalRefresh returns at once, skipping the remaining labels and every
                    // overlay step after the loop.
                    if (temp_captionSlots != null && temp_captionSlots.size() > 0) {
                        if (template != null) {
                            ArrayList<PhotoSlotBase> tmpArr = template.getLayoutTemplateCaptionSlots(this.page.getLayout());
                            if (tmpArr == null || tmpArr.size() <= 0) {
                                Logger.e(TAG, "temp_captionSlots==null!");
                                return;
                            }
                        }
                        for (PhotoSlotBase td : temp_captionSlots) {
                            if (td.name.equals(label)) {
                                refreshCaption(td);
                                break;
                            }
                        }
                    }


                    // Every line slot with this label is refreshed, not just the first.
                    if (temp_lineSlots != null && temp_lineSlots.size() > 0) {
                        for (ElementTransform et : temp_lineSlots) {
                            if (et.name.equals(label)) {
                                refreshLine(et);
                            }
                        }
                    }

                    if (temp_coverSlots != null && temp_coverSlots.size() > 0) {
                        for (PhotoElement ce : temp_coverSlots) {
                            if (ce.label.equals(label)) {
                                // In spine view, cover graphics are drawn only when flagged
                                // is_show_in_spine; outside spine view all of them are drawn.
                                if (displayOptions == null || !displayOptions.isSpineView() || ce.is_show_in_spine()) {
                                    ImageView ive = coverViews.get(ce.label);
                                    FrameLayout.LayoutParams params = null;
                                    // Without a thumbnailPath the graphic uses its own slot
                                    // geometry; otherwise thumbnailPath names a photo slot on the
                                    // page whose layout the graphic takes.
                                    if (TextUtils.isEmpty(ce.thumbnailPath)) {
                                        params = getLayoutParamsGraphicBySlot(ce);
                                    } else {
                                        PhotoSlot ps = this.page.getPhotoSlot(ce.thumbnailPath);
                                        params = getLayoutParamsBySlot(ps);
                                    }

                                    // The wrapper layout takes the same params as the graphic, is
                                    // created on first use and is made visible again on later
                                    // refreshes.
                                    if (captionLayoutsEnabled) {
                                        LinearLayout captionWrapperView = captionLayouts.get(ce.label);
                                        if (captionWrapperView == null) {
                                            captionWrapperView = new LinearLayout(getContext());
                                            captionWrapperView
                                                    .setContentDescription("m_SentimentWraperView");
                                            captionWrapperView.setVisibility(View.VISIBLE);
                                            addView(captionWrapperView, params);
                                        } else {
                                            captionWrapperView.setVisibility(View.VISIBLE);
                                            updateViewLayout(captionWrapperView, params);
                                        }
                                        captionWrapperView.setGravity(Gravity.TOP | Gravity.LEFT);
                                        if (showCaptionBorder) {
                                            captionWrapperView.setBackgroundResource(com.zalrolix.wrendait.R.drawable.border_text_slot);
                                        }
                                        captionLayouts.put(ce.label, captionWrapperView);
                                    }

                                    // An existing cover view is re-laid-out, raised above its
                                    // siblings and has its image reloaded.
                                    if (ive != null) {
                                        updateViewLayout(ive, params);
                                        ive.bringToFront();
                                        Object mySlotKey = ive.getTag();
                                        SlotKey curSlotKey = new SlotKey(ce.sourcePath, new SizeF(pageWidth, pageHeight), page.getTemplateId(),
                                                this.page.getParent() == null ? -1 : this.page.getParent().getPageIndex(page));
                                        reloadPNG(ive, ce);
                                    } else {
                                        // A new cover view stretches its image to the slot with
                                        // FIT_XY.
                                        ive = new ImageView(this.getContext());
                                        ive.setScaleType(ImageView.ScaleType.FIT_XY);
                                        this.addView(ive, params);
                                        this.coverViews.put(ce.label, ive);
                                        reloadPNG(ive, ce);
                                    }
                                    // Only the first cover slot with this label is drawn.
                                    break;
                                }
                            }
                        }
                    }
                }
                // Cover caption positions and social controls are adjusted once, after all labels
                // are drawn.
                if (temp_captionSlots != null && temp_captionSlots.size() > 0) {
                    checkCoverCaptionPosition();
                    refreshSocialCtrlsPosition();
                }
                if (temp_lineSlots != null && temp_lineSlots.size() > 0) {
                    // Hide line views as needed
                    refreshLineSlotVisibility();
                }
                // The slot border overlay covers the whole page and is added only when the page
                // has photo slots.
                if (temp_photoSlots != null && temp_photoSlots.size() > 0) {
                    // Display slots border visually as needed
                    if (this.slotBorderView == null) {
                        this.slotBorderView = new WDSlotBorderView(getContext());
                        this.slotBorderView.init(pageWidth, pageHeight);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pageWidth, pageHeight);
                        this.addView(this.slotBorderView, params);
                    } else {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pageWidth, pageHeight);
                        updateViewLayout(this.slotBorderView, params);
                    }
                }
            }

            if (template != null) {
                // A foil template gets a full-page foil view; a non-foil template hides an
                // existing one.
                if (template.isFoil()) {
                    if (foilView == null) {
                        foilView = new ImageView(getContext());
                        foilView.setScaleType(ImageView.ScaleType.FIT_XY);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pageWidth, pageHeight);
                        this.addView(foilView, params);
                    } else {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pageWidth, pageHeight);
                        updateViewLayout(foilView, params);
                    }
                    // A foil template that is not foil-alone also waits for the foil image,
                    // tracked as "foil_slot".
                    if (!template.isFoilAlone()) {
                        slotFlags.put("foil_slot", false);
                    }
                    refreshFoilView();
                } else {
                    if (foilView != null) {
                        if (foilView.getVisibility() == View.VISIBLE) {
                            foilView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // Add Back Cover Badge
            BackCoverConfig bCoverCfg = DeveloperPreferences.getBackCoverPreference();
            if (this.page.isCoverRear() && bCoverCfg != null && !TextUtils.isEmpty(bCoverCfg.getSnipe())
                    && !SecurePreferenceManager.instance().getBoolean(BookSpine.getKeyRearCoverBadgeClicked(), false)) {
                if (AppUtils.isScreenLandscape(getContext())) {
                    boolean isBookPageFragmentShown = ((getContext() instanceof WDDesignPhotoBookActivity) && ((WDDesignPhotoBookActivity) getContext())
                            .isPhotoBookFragmentShown());
                    if (isBookPageFragmentShown) {
                        int width = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 65f);
                        int height = width;
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                        params.gravity = Gravity.RIGHT | Gravity.TOP;
                        if (badgeView == null) {
                            badgeView = new ImageView(getContext());
                            this.addView(badgeView, params);
                        } else {
                            updateViewLayout(badgeView, params);
                        }

                        // Load badge image from url
                        ImageLoader.getInstance().displayImage(bCoverCfg.getSnipe(), badgeView);
                        badgeView.setVisibility(View.VISIBLE);
                    } else {
                        if (badgeView != null) {
                            badgeView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (badgeView != null) {
                        badgeView.setVisibility(View.GONE);
                    }
                }
            } else {
                if (badgeView != null) {
                    badgeView.setVisibility(View.GONE);
                }
            }

            // After every view is placed, the z-order of the overlays is set and, if enabled,
            // click handling is attached.
            bringViewsToFront();
            if (clickSupport) {
                addOnClickSupport();
            }
            // Text-only covers without photo slots have no image load to report completion, so the
            // listener is told here.
            if ((this.page.isCoverFront() || this.page.isCoverRear()) && template != null && template.isTextOnlyTemplate()) {
                if (temp_photoSlots == null || temp_photoSlots.size() <= 0) {
                    if (listener != null) {
                        listener.onPageLoadingComplete(this);
                    }
                }
            }
            // The template id is shown before the view is invalidated to redraw with the new
            // layout.
            showTemplateId(template);
            invalidate();
        }
    }

}
