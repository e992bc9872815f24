/*
 * Models one page of a photo book: its page type, layout template and layout mode, the photos and
 * captions placed in the template's slots, its background fill, slot positions the user has moved
 * for each layout mode, and per-photo caption caches. Pages come from the static factories, either
 * empty for a page type or restored from a saved JSON object through load, and exportJSONObject
 * writes the same keys back. For hand-off between components the page is a Parcelable whose read
 * order mirrors writeToParcel, and copy() builds on that. Setters that change visible state call
 * doSave, which only persists when a parent book is attached. Geometry helpers work in
 * page-relative 0..1 coordinates and scale them to a reference page 400dp wide when pixel
 * rectangles are needed for bleed, face detection and raster overlap.
 */
package com.zalrolix.wrenda.mode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.json.GsonProvider;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.BackCoverConfig;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorFill;
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternMenuItem;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageLayout;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import com.zalrolix.wrendait.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base page type; the static factories choose the concrete subclass from a PageType, and the no-op
 * or null-returning hooks near the end give neutral defaults for pages that have no dedication,
 * fixed background or overlapped raster colors.
 */
public class WDPage implements Parcelable {
    private static final String TAG = WDPage.class.getSimpleName();

    /**
     * Rebuilds a plain WDPage through the protected parcel constructor, never one of the page
     * subclasses; allocWDPageByCopy instead picks the CREATOR of the page's own subclass.
     */
    public static final Parcelable.Creator<WDPage> CREATOR = new Parcelable.Creator<WDPage>() {
        @Override
        public WDPage createFromParcel(Parcel source) {
            return new WDPage(source);
        }

        @Override
        public WDPage[] newArray(int size) {
            return new WDPage[size];
        }
    };

    /**
     * Held weakly so a page does not keep a view alive; each getPageView variant replaces it with
     * the view it just built.
     */
    private WeakReference<WDPageView> pageViewRef = null;
    /**
     * Set on copies by allocWDPageByCopy, pointing back to the page the copy was made from; it is
     * weak, so it reads as null once that page is collected.
     */
    private WeakReference<WDPage> originalPageRef = null;
    /**
     * Single raster color kept from older saves; load spreads it over every raster label of the
     * current layout when the JSON has no overlappedRasterColors object.
     */
    protected String rasterColorForNoCaptionTemplate = null;
    /**
     * Raster label to color string; load skips entries with empty colors, and exportJSONObject
     * writes the map only when it is non-empty.
     */
    protected Map<String, String> overlappedRasterColors = new HashMap<>();
    /**
     * Copied from the parent in setParent and read from "is_square" in load; it picks square or
     * non-square templates, patterns and spread sizes.
     */
    protected boolean square = false;
    protected boolean bgManuallySet = false;
    /**
     * Starts as a ColorFill of the -1 color int, the same value getBgColor returns when the fill
     * is not a ColorFill, so an untouched page and a pattern page report the same color number.
     */
    protected BackgroundFill pageBg = new ColorFill(CommonUtils.hexStringForColor(-1));
    protected String templateIdFromOnline = null;
    /**
     * Live list of placed photos; doAddPhoto keeps at most one photo per slot name, compared
     * without case.
     */
    protected ArrayList<WDPhoto> photos = new ArrayList<>();
    protected ArrayList<WDCaption> captions = new ArrayList<>();
    /**
     * Caption colors the user picked, keyed "background_template_slot" as built in
     * saveSelectedCaptionColor; adjustCaptionColorsAccodingBg reads them back when the background
     * changes.
     */
    protected HashMap<String, String> selectedCaptionColors = new HashMap<>();
    /**
     * Adjusted slot geometry for the two no-caption modes, keyed by slotKey, e.g.
     * "p0-normal_nocap"; setPhotoSlot keeps at most one of the two mode keys per slot.
     */
    protected HashMap<String, PhotoSlot> normalModeSlots = new HashMap<>();
    /**
     * Same as normalModeSlots, for the two caption modes, with keys ending "normal_cap" or
     * "bleed_cap".
     */
    protected HashMap<String, PhotoSlot> captionModeSlots = new HashMap<>();
    protected boolean showLogo = true;
    protected boolean showProfilePhoto = true;
    protected WDCaption dedicationCaption = null;
    protected BackCoverConfig backCoverConfig = null;
    protected boolean showDedication = false;
    protected boolean photoEditedOutside = false;
    protected boolean showDefaultBackground = false;
    protected boolean inSelectCoverMode = false;
    protected boolean filterBgBlacklist = false;
    /**
     * Item id to a shallow snapshot of the caption list, saved while the page shows a social
     * template; getCaptionCacheByPhotoItem restores from it.
     */
    protected HashMap<String, ArrayList<WDCaption>> cacheCaptionsSocial = new HashMap<>();
    /**
     * Item id to a caption snapshot saved while the page uses a normal template, the counterpart
     * of cacheCaptionsSocial.
     */
    protected HashMap<String, ArrayList<WDCaption>> cacheCaptionsNormal = new HashMap<>();
    protected boolean defaultSentiment = false;
    /**
     * True only while updateOppositeLayoutModeSlotData runs expandSlotToBleed; it lets that call
     * keep the bottom margin when the source mode is ModeDefaultCP and the target is
     * ModeEnlargeCP.
     */
    private boolean inOppositeUpdate = false;
    /**
     * Overwritten from each cover photo during load and export, so after either pass it holds the
     * value of the last photo in the list.
     */
    private boolean fitInitForCover = true;
    private boolean forceOptionFill = false;
    /**
     * Key resolved through LayoutTemplateManager on every getLayoutTemplate call; assigning it
     * alone does not reset adjusted slots or layout, so setLayoutTemplate and
     * setLayoutTemplateLocal are the routes that keep them in step.
     */
    protected String templateId;
    /**
     * Only updated by setLastLayoutTemplate, and only for templates with exactly one slot.
     */
    protected String lastTemplateId;
    protected LayoutMode layout;
    protected PageType pageType;
    protected WDPhoto currentPhoto;
    protected boolean textColorChanged;
    protected String candidateSelection;
    protected PhotoBook parentBook;

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * made to the other. Parent book, background fill, back-cover config, dedication caption and
     * several flags are not in the parcel and come back as their field defaults, which copy()
     * partly restores.
     */
    protected WDPage(Parcel parcel) {
        templateId = parcel.readString();
        templateIdFromOnline = parcel.readString();
        lastTemplateId = parcel.readString();
        rasterColorForNoCaptionTemplate = parcel.readString();
        overlappedRasterColors = parcel.readHashMap(getClass().getClassLoader());
        int layoutOrdinal = parcel.readInt();
        // Enums travel as ordinals with -1 for null, so reordering the LayoutMode or PageType
        // constants changes what a parcel decodes to.
        layout = layoutOrdinal == -1 ? null : LayoutMode.values()[layoutOrdinal];
        int pageTypeOrdinal = parcel.readInt();
        pageType = pageTypeOrdinal != -1 ? PageType.values()[pageTypeOrdinal] : null;
        parcel.readTypedList(photos = new ArrayList<>(), WDPhoto.CREATOR);
        parcel.readTypedList(captions = new ArrayList<>(), WDCaption.CREATOR);
        // Each cache is written as a count followed by that many key and caption-list pairs.
        int normalCacheCount = parcel.readInt();
        for (int i = 0; i < normalCacheCount; i++) {
            String key = parcel.readString();
            ArrayList<WDCaption> list = new ArrayList<>();
            parcel.readTypedList(list, WDCaption.CREATOR);
            cacheCaptionsNormal.put(key, list);
        }
        int socialCacheCount = parcel.readInt();
        for (int i = 0; i < socialCacheCount; i++) {
            String key = parcel.readString();
            ArrayList<WDCaption> list = new ArrayList<>();
            parcel.readTypedList(list, WDCaption.CREATOR);
            cacheCaptionsSocial.put(key, list);
        }
        // Slot maps travel as serialized HashMaps, so PhotoSlot instances must be serializable for
        // the round trip.
        normalModeSlots = (HashMap<String, PhotoSlot>) parcel.readSerializable();
        captionModeSlots = (HashMap<String, PhotoSlot>) parcel.readSerializable();
        showLogo = parcel.readByte() != 0;
        showProfilePhoto = parcel.readByte() != 0;
        currentPhoto = (WDPhoto) parcel.readParcelable(WDPhoto.class.getClassLoader());
        textColorChanged = parcel.readByte() != 0;
        selectedCaptionColors = parcel.readHashMap(getClass().getClassLoader());
        candidateSelection = parcel.readString();
        defaultSentiment = parcel.readByte() != 0;
        square = parcel.readByte() != 0;
        bgManuallySet = parcel.readByte() != 0;
    }

    /**
     * Empty page of the given type in ModeDefault; templateId stays null until setLayoutTemplate
     * or setLayoutTemplateLocal runs, so getLayoutTemplate returns null until then unless the
     * manager resolves a null id.
     */
    protected WDPage(PageType pageType) {
        this.pageType = pageType;
        layout = LayoutMode.ModeDefault;
        backCoverConfig = DeveloperPreferences.getBackCoverPreference();
    }

    /**
     * The parent is assigned before load because load asks it whether the book is social, uses it
     * to pick replacement templates, and needs it for isBgPattern and for the save that setPageBg
     * triggers.
     */
    protected WDPage(JSONObject object, PhotoBook parentBook) {
        this.parentBook = parentBook;
        load(object);
    }

    /**
     * Maps each cover variant and AddPage to its subclass; Page, and any other value including
     * null, yields WDPageInner.
     */
    public static WDPage allocWDPageByPageType(PageType type, boolean square) {
        return type == PageType.CoverFront ? new WDPageCoverFront(square)
                : type == PageType.CoverFrontBack ? new WDPageCoverFrontBack(square)
                : type == PageType.CoverRear ? new WDPageCoverRear(square)
                : type == PageType.CoverRearBack ? new WDPageCoverRearBack(square)
                : type == PageType.AddPage ? new WDPageAddPage(square) : new WDPageInner(square);
    }

    /**
     * Text-only variants exist for the front and rear cover only; every other type, inner or
     * cover-back, becomes WDPageInnerTextOnly.
     */
    public static WDPage allocWDPageInnerTextOnly(PageType type, boolean square) {
        WDPageAbstractBaseCover cover;
        if (type == PageType.CoverFront) {
            cover = new WDPageCoverFrontTextOnly(square);
        } else {
            if (type != PageType.CoverRear) {
                return new WDPageInnerTextOnly(square);
            }
            cover = new WDPageCoverRearTextOnly(square);
        }
        return cover;
    }

    /**
     * "page_type" must hold a PageType constant name; when it is missing, optString returns null
     * and valueOf throws NullPointerException, and an unknown name throws
     * IllegalArgumentException, before any logging.
     */
    public static WDPage allocWDPageByPageType(JSONObject object, PhotoBook book) {
        PageType type = PageType.valueOf(object.optString("page_type", null));
        Logger.d(TAG, "allocWDPage--->type = " + type.toString());
        return type == PageType.CoverFront ? new WDPageCoverFront(object, book)
                : type == PageType.CoverFrontBack ? new WDPageCoverFrontBack(object, book)
                : type == PageType.CoverRear ? new WDPageCoverRear(object, book)
                : type == PageType.CoverRearBack ? new WDPageCoverRearBack(object, book)
                : type == PageType.AddPage ? new WDPageAddPage(object, book) : new WDPageInner(object, book);
    }

    public boolean isBgManuallySet() {
        return bgManuallySet;
    }

    public void setBgManuallySet(boolean bgManuallySet) {
        this.bgManuallySet = bgManuallySet;
    }

    /**
     * True only for PageType.Page; AddPage and all cover sides report false.
     */
    public boolean isInnerPage() {
        return pageType == PageType.Page;
    }

    public boolean isCoverFront() {
        return pageType == PageType.CoverFront;
    }

    public boolean isCoverFrontBack() {
        return pageType == PageType.CoverFrontBack;
    }

    public boolean isCoverRear() {
        return pageType == PageType.CoverRear;
    }

    public boolean isCoverRearBack() {
        return pageType == PageType.CoverRearBack;
    }

    /**
     * Counts only the outer front and rear covers, not their inside faces, which isCoverBack
     * covers.
     */
    public boolean isCover() {
        return isCoverFront() || isCoverRear();
    }

    public boolean isCoverBack() {
        return isCoverFrontBack() || isCoverRearBack();
    }

    /**
     * Decided by runtime class rather than by the template; isTemplateTextOnly asks the template
     * instead.
     */
    public boolean isTextOnlyInnerPage() {
        return this instanceof WDPageInnerTextOnly;
    }

    public PhotoBook getParent() {
        return parentBook;
    }

    /**
     * Squareness follows the new parent; passing null detaches the page but keeps the previous
     * square value.
     */
    public void setParent(PhotoBook parentBook) {
        if (parentBook != null) {
            square = parentBook.isSquare();
        }
        this.parentBook = parentBook;
    }

    public void setTemplateIdFromOnLine(String templateIdFromOnline) {
        this.templateIdFromOnline = templateIdFromOnline;
    }

    public String getTemplateIdFromOnLine() {
        return templateIdFromOnline;
    }

    /**
     * Points every photo back at this page, needed after photos arrive from a parcel or copy whose
     * parent links refer elsewhere.
     */
    public void resetPhotoParent() {
        for (WDPhoto photo : photos) {
            photo.setParent(this);
        }
    }

    /**
     * Lazily fills an empty selection with the key of the template's default sentiment and caches
     * it, so later calls return the stored value even after a template change unless
     * clearSentimentIfNeeded empties it; with no default it returns the empty or null value
     * unchanged.
     */
    public String getCandidateSelection() {
        if (TextUtils.isEmpty(candidateSelection)) {
            String templateId = getTemplateId();
            LayoutTemplateManager.Sentiment sentimentDefault = LayoutTemplateManager.getInstance().getSentimentDefault(templateId);
            if (sentimentDefault != null) {
                candidateSelection = sentimentDefault.getKey();
            }
        }
        return candidateSelection;
    }

    /**
     * defaultSentiment is recomputed only for a non-empty selection; clearing the selection leaves
     * the previous flag in place.
     */
    public void setCandidateSelection(String selection) {
        candidateSelection = selection;
        if (!TextUtils.isEmpty(selection)) {
            String templateId = getTemplateId();
            defaultSentiment = LayoutTemplateManager.getInstance().isDefaultSentiment(templateId, selection);
        }
    }

    /**
     * Searches the current template's cover slots for the current layout and returns the first one
     * that is a sentiment slot and whose label equals key, or null.
     */
    public PhotoElement getSentimentSlot(String key) {
        ArrayList<PhotoElement> coverSlots = getLayoutTemplate().getLayoutTemplateCoverSlots(getLayout());
        if (coverSlots != null && coverSlots.size() > 0) {
            for (PhotoElement slot : coverSlots) {
                if (TextUtils.equals(slot.label, key) && slot.isSentiment()) {
                    return slot;
                }
            }
        }
        return null;
    }

    /**
     * First sentiment slot among the current layout's cover slots, in template order, or null when
     * there is none.
     */
    public PhotoElement getSentimentSlot() {
        ArrayList<PhotoElement> coverSlots = getLayoutTemplate().getLayoutTemplateCoverSlots(getLayout());
        if (coverSlots != null && coverSlots.size() > 0) {
            for (PhotoElement slot : coverSlots) {
                if (slot.isSentiment()) {
                    return slot;
                }
            }
        }
        return null;
    }

    public WDPhoto getCurrentPhoto() {
        return currentPhoto;
    }

    public void setCurrentPhoto(WDPhoto currentPhoto) {
        this.currentPhoto = currentPhoto;
    }

    public String getTemplateId() {
        return templateId;
    }

    /**
     * Resolves templateId on every call. On a miss it reports a tracking event, fetches the latest
     * version of that template and adopts it via setLayoutTemplate, which rewrites templateId,
     * drops adjusted slots and may change the layout; any exception there is printed and the
     * method may still return null.
     */
    public LayoutTemplate getLayoutTemplate() {
        LayoutTemplate layoutTemplate = LayoutTemplateManager.getInstance().getLayoutTemplate(templateId);
        if (layoutTemplate == null) {
            try {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Template outOfDate", "WDPage-template error!",
                        new StringBuilder().append("template=").append(templateId).append(", book=")
                        .append(parentBook != null ? parentBook.getUUID() : "").append(", ")
                        .append(Preference.getInstallID()).toString(), Long.valueOf(1L));
                // the stored template is no longer available, fall back to its latest version
                layoutTemplate = LayoutTemplateManager.getInstance().getLatestLayoutTemplate(templateId);
                // setLayoutTemplate reaches getLayoutTemplate again through setLayout, and by then
                // templateId already holds the replacement's UID, so the nested call resolves
                // instead of repeating this branch.
                setLayoutTemplate(layoutTemplate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return layoutTemplate;
    }

    /**
     * A null template is ignored. The new id is assigned inside the first call's argument, so
     * clearSentimentIfNeeded, the slot reset and the layout-mode check all work against the new
     * template; moved slots are dropped because they were measured for the old one. Nothing is
     * saved here.
     */
    public void setLayoutTemplate(LayoutTemplate template) {
        if (template == null) {
            return;
        }
        clearSentimentIfNeeded(templateId = template.getTemplateUID());
        resetAdjustSlots();
        ensureSupportedLayoutMode(template);
    }

    /**
     * Keeps the current mode if the template lists it, else takes the first listed mode, else
     * ModeDefault. Example: listed modes ModeEnlarge, ModeEnlargeCP and current ModeDefault lead
     * to setLayout(ModeEnlarge), which findRelevantLayoutMode may adjust again.
     */
    private void ensureSupportedLayoutMode(LayoutTemplate template) {
        List<LayoutMode> layoutModes = template.getLayoutModes();
        if (layoutModes != null && layoutModes.size() > 0) {
            if (!layoutModes.contains(getLayout())) {
                setLayout(template.getLayoutModes().get(0));
            }
        } else {
            setLayout(LayoutMode.ModeDefault);
        }
    }

    /**
     * Remembers only templates with exactly one slot; others, and null, leave lastTemplateId
     * unchanged.
     */
    public void setLastLayoutTemplate(LayoutTemplate template) {
        if (template != null && template.getSlotCount() == 1) {
            lastTemplateId = template.getTemplateUID();
        }
    }

    /**
     * Performs the same steps as setLayoutTemplate: null is ignored, sentiment is checked against
     * the new id, adjusted slots are dropped and the layout mode is brought in line.
     */
    public void setLayoutTemplateLocal(LayoutTemplate template) {
        if (template == null) {
            return;
        }
        clearSentimentIfNeeded(templateId = template.getTemplateUID());
        resetAdjustSlots();
        ensureSupportedLayoutMode(template);
    }

    public boolean hasChangedTextColor() {
        return textColorChanged;
    }

    public void setHasChangedTextColor(boolean textColorChanged) {
        this.textColorChanged = textColorChanged;
    }

    public PageType getPageType() {
        return pageType;
    }

    public LayoutMode getLayout() {
        return layout;
    }

    /**
     * Every mode change goes through setLayoutLocal, so the template can redirect the requested
     * mode.
     */
    public void setLayout(LayoutMode mode) {
        setLayoutLocal(mode);
    }

    /**
     * With a template, the stored mode is whatever findRelevantLayoutMode maps the request to;
     * without one the request is stored as given, null included, and later slot lookups then use
     * that raw value.
     */
    public void setLayoutLocal(LayoutMode layout) {
        LayoutTemplate layoutTemplate = getLayoutTemplate();
        if (layoutTemplate != null) {
            this.layout = layoutTemplate.findRelevantLayoutMode(layout);
        } else {
            this.layout = layout;
        }
    }

    /**
     * Looks at photos only; a page holding captions but no photos reports false.
     */
    public boolean hasPhotoOrCaptionAdded() {
        return photos.size() > 0;
    }

    public boolean hasCaptionAdded() {
        ArrayList<WDCaption> captions = this.captions;
        return captions != null && captions.size() > 0;
    }

    /**
     * Matches a caption to the slot by name without case, but answers false whenever the photo
     * list is empty, whatever captions exist.
     */
    public boolean isCaptionAdded(PhotoSlotBase slot) {
        ArrayList<WDPhoto> photos = this.photos;
        if (photos != null && photos.size() > 0 && slot != null) {
            for (WDCaption caption : captions) {
                if (caption != null && caption.getSlotName() != null
                        && caption.getSlotName().equalsIgnoreCase(slot.name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only a page with exactly two captions can qualify: fewer than two or more than two return
     * false. It also fails when the template merges text slots in this layout, or when any caption
     * after the first in slot order has text. Example: t0 "Hello" and t1 "" give true.
     */
    public boolean isCaptionNeedToCenter() {
        ArrayList<WDCaption> captions = this.captions;
        if (captions != null && (captions.size() <= 1 || this.captions.size() > 2)) {
            return false;
        }
        LayoutTemplate layoutTemplate = getLayoutTemplate();
        if (layoutTemplate != null && layoutTemplate.isNoTextslotMerge(layout)) {
            return false;
        }
        List<WDCaption> allSortedCaptions = getAllSortedCaptions();
        for (int i = 1; i < allSortedCaptions.size(); i++) {
            if (!TextUtils.isEmpty(allSortedCaptions.get(i).getContent())) {
                return false;
            }
        }
        return true;
    }

    public boolean isTemplateTextOnly() {
        LayoutTemplate layoutTemplate = getLayoutTemplate();
        return layoutTemplate != null && layoutTemplate.isTextOnlyTemplate();
    }

    /**
     * Inner-page check delegates to the template test, so any page type with a text-only template
     * answers true.
     */
    public boolean isPageInnerTemplateTextOnly() {
        return isTemplateTextOnly();
    }

    /**
     * Empty slot names and slots missing from the current layout count as single-line.
     */
    public boolean isCaptionMultiLine(String slotName) {
        if (!TextUtils.isEmpty(slotName)) {
            PhotoSlotBase captionSlot = getCaptionSlot(slotName);
            if (captionSlot != null) {
                return captionSlot.multiLines;
            }
        }
        return false;
    }

    /**
     * Uses the first two caption slots in template order and returns the top y that centres the
     * first slot over the span from the first slot's top to the second slot's bottom. Example:
     * first y 0.7 height 0.1, second y 0.8 height 0.1: span 0.7 to 0.9, centre 0.8, result 0.8 -
     * 0.05 = 0.75. With fewer than two slots it returns -1.
     */
    public float getSortedCaptionSlotsCenterY() {
        ArrayList<PhotoSlotBase> captionSlots = getLayoutTemplate().getLayoutTemplateCaptionSlots(layout);
        if (captionSlots != null && captionSlots.size() > 1) {
            PhotoSlotBase first = captionSlots.get(0);
            PhotoSlotBase second = captionSlots.get(1);
            return (first.y + second.y + second.height) / 2.0F - first.height / 2.0F;
        }
        return -1.0F;
    }

    /**
     * Rejects null photos and empty slot names with a log, and silently skips a photo whose slot
     * is already taken, compared without case, so the first photo placed in a slot wins.
     */
    private void doAddPhoto(WDPhoto photo) {
        if (photo == null) {
            Logger.e("WDPage", "doAddPhoto--->photo==null!");
            return;
        }
        String slotName = photo.getSlotName();
        if (TextUtils.isEmpty(slotName)) {
            Logger.e("WDPage", "doAddPhoto--->slotName==null!");
            return;
        }
        boolean slotTaken = false;
        for (WDPhoto existing : photos) {
            String existingSlotName = existing.getSlotName();
            if (!TextUtils.isEmpty(existingSlotName) && existingSlotName.equalsIgnoreCase(slotName)) {
                slotTaken = true;
                break;
            }
        }
        if (!slotTaken) {
            photos.add(photo);
        }
    }

    /**
     * The parent link is set even when doAddPhoto skipped the photo as a duplicate.
     */
    public void addPhoto(WDPhoto photo) {
        doAddPhoto(photo);
        photo.setParent(this);
    }

    /**
     * Performs the same steps as addPhoto; both add through doAddPhoto and then set the parent.
     */
    public void addPhotoLocal(WDPhoto photo) {
        doAddPhoto(photo);
        photo.setParent(this);
    }

    /**
     * Removal happens first and stands even if building the tracking event throws, for example
     * when the page has no parent book; the exception is only printed.
     */
    public void removePhoto(WDPhoto photo) {
        photos.remove(photo);
        try {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Pages Empty", "WDPhotoBook-removePhoto(WDPhoto)!",
                    "item id=" + photo.getItemID() + ", book=" + parentBook.getUUID() + ", " + Preference.getInstallID(),
                    Long.valueOf(1L));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The tracking event goes out before the list is cleared; a failure there is printed and does
     * not stop the clear.
     */
    public void clearPhotos() {
        try {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Pages Empty", "WDPage-clearPhotos!",
                    "book=" + parentBook.getUUID() + ", " + Preference.getInstallID(), Long.valueOf(1L));
        } catch (Exception e) {
            e.printStackTrace();
        }
        photos.clear();
    }

    /**
     * Performs the same removal and tracking as removePhoto(WDPhoto), with a different event
     * label.
     */
    public void removePhotoLocal(WDPhoto photo) {
        photos.remove(photo);
        try {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Pages Empty",
                    "WDPhotoBook-removePhotoLocal(WDPhoto)!",
                    "item id=" + photo.getItemID() + ", book=" + parentBook.getUUID() + ", " + Preference.getInstallID(),
                    Long.valueOf(1L));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every photo whose item id matches without case, reporting one event per removal.
     * Stepping i back after a removal re-checks the element that shifted into the freed index;
     * with A, B, B and id B, index 1 is tested twice and both B entries go.
     */
    public void removePhoto(String itemId) {
        if (photos != null) {
            for (int i = 0; i < photos.size(); i++) {
                WDPhoto photo = photos.get(i);
                if (photo.getItemID() != null && photo.getItemID().equalsIgnoreCase(itemId)) {
                    photos.remove(photo);
                    i--;
                    try {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Pages Empty",
                                "WDPhotoBook-removePhoto(String)!",
                                "item id=" + itemId + ", book=" + parentBook.getUUID() + ", " + Preference.getInstallID(),
                                Long.valueOf(1L));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns the live list, so callers that modify it change the page directly and bypass
     * doAddPhoto's duplicate check.
     */
    public List<WDPhoto> getAllPhotos() {
        return photos;
    }

    /**
     * Collects distinct item ids in first-seen order, then resolves each through the parent book;
     * without a parent, or for ids the book does not know, nothing is added, so the result can be
     * shorter than the photo list.
     */
    public List<PhotoItem> getAllPhotoItems() {
        ArrayList<String> itemIds = new ArrayList<>();
        ArrayList<PhotoItem> items = new ArrayList<>();
        for (WDPhoto photo : photos) {
            if (!itemIds.contains(photo.getItemID())) {
                itemIds.add(photo.getItemID());
            }
        }
        for (String itemId : itemIds) {
            if (getParent() != null) {
                PhotoItem item = getParent().getItemByItemID(itemId);
                if (item != null) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * Exact, case-sensitive match on the slot field, unlike doAddPhoto which compares without
     * case; a null name finds nothing.
     */
    public WDPhoto getPhoto(String slotName) {
        for (int i = 0; i < photos.size(); i++) {
            WDPhoto photo = photos.get(i);
            if (slotName != null && slotName.equals(photo.slotName)) {
                return photo;
            }
        }
        return null;
    }

    /**
     * Orders captions by the names of the current layout's caption slots. A caption whose slot is
     * not in that list is left out, and several captions on one slot all follow in list order.
     * Example: slots t1, t0 sort to t0, t1, so captions come out t0 first. Returns a new list, or
     * the live list when there are no captions or no caption slots.
     */
    @Deprecated
    public List<WDCaption> getAllSortedCaptions() {
        ArrayList<WDCaption> captions = this.captions;
        if (captions != null && captions.size() != 0) {
            ArrayList<PhotoSlotBase> captionSlots = getLayoutTemplate().getLayoutTemplateCaptionSlots(layout);
            if (captionSlots != null && captionSlots.size() != 0) {
                ArrayList<PhotoSlotBase> sortedSlots = new ArrayList<>(captionSlots);
                Collections.sort(sortedSlots, new Comparator<PhotoSlotBase>() {
                    @Override
                    public int compare(PhotoSlotBase left, PhotoSlotBase right) {
                        return left.name.compareTo(right.name);
                    }
                });
                ArrayList<WDCaption> sortedCaptions = new ArrayList<>();
                for (int i = 0; i < sortedSlots.size(); i++) {
                    PhotoSlotBase slot = sortedSlots.get(i);
                    for (int j = 0; j < this.captions.size(); j++) {
                        if (this.captions.get(j).getSlotName().equals(slot.name)) {
                            sortedCaptions.add(this.captions.get(j));
                        }
                    }
                }
                return sortedCaptions;
            }
            return this.captions;
        }
        return this.captions;
    }

    /**
     * Sorts by slot name with String.compareTo, so "t10" comes before "t2". The live list is
     * sorted in place only when its order differs from the sorted copy, and the live list is
     * returned, so callers see and share the sorted order.
     */
    public ArrayList<WDCaption> getAllCaptions() {
        ArrayList<WDCaption> captions = this.captions;
        if (captions != null && !captions.isEmpty()) {
            Comparator<WDCaption> bySlotName = new Comparator<WDCaption>() {
                @Override
                public int compare(WDCaption left, WDCaption right) {
                    return left.getSlotName().compareTo(right.getSlotName());
                }
            };
            ArrayList<WDCaption> sortedCaptions = new ArrayList<>(this.captions);
            Collections.sort(sortedCaptions, bySlotName);
            boolean alreadySorted = true;
            for (int i = 0; i < this.captions.size(); i++) {
                try {
                    if (!this.captions.get(i).equals(sortedCaptions.get(i))) {
                        alreadySorted = false;
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!alreadySorted) {
                Collections.sort(this.captions, bySlotName);
            }
        }
        return this.captions;
    }

    /**
     * Rasters marked as keeping their color, and pages without captions, follow the background's
     * default raster color. Otherwise the first caption in slot order drives the color; when
     * neither layout nor raster overlaps a photo, that color must be one of the slot's default
     * caption colors, else the first default is used. Example: defaults A, B and caption B give B;
     * caption C gives A.
     */
    public String getRasterElementColorByRasterKeyConsiderCaptionColor(String rasterKey) {
        LayoutTemplate layoutTemplate = getLayoutTemplate();
        if (layoutTemplate == null) {
            return null;
        }
        PhotoElement rasterSlot = getLayoutTemplate().getRasterSlotWithLayoutMode(layout, rasterKey);
        if (rasterSlot != null && rasterSlot.isRasterElement()) {
            if (rasterSlot.isRasterElementNoColorChange()) {
                return getDefaultRasterColorAccordingPageBg();
            }
            List<WDCaption> allSortedCaptions = getAllSortedCaptions();
            if (allSortedCaptions == null || allSortedCaptions.size() <= 0) {
                return getDefaultRasterColorAccordingPageBg();
            }
            WDCaption caption = allSortedCaptions.get(0);
            if (caption != null) {
                String color = caption.getColor();
                if (!layoutTemplate.isLayoutOverlap() && !rasterSlot.isOverlapOnPhoto()) {
                    int[] defaultCaptionColors = getDefaultCaptionColors(caption.getSlotName());
                    if (defaultCaptionColors != null && defaultCaptionColors.length > 0) {
                        int captionColor = CommonUtils.colorWithHexString(color);
                        for (int defaultColor : defaultCaptionColors) {
                            if (defaultColor == captionColor) {
                                return color;
                            }
                        }
                        return CommonUtils.hexStringForColor(defaultCaptionColors[0]);
                    }
                }
                return color;
            }
        }
        return null;
    }

    /**
     * Looks up the raster color for the current pattern name, or for the hex string of the
     * background color when no pattern is shown.
     */
    public String getDefaultRasterColorAccordingPageBg() {
        if (isBgPattern()) {
            return DeveloperPreferences.getRasterColorForBgPattern(getBgPatternName());
        }
        return DeveloperPreferences.getRasterColorForBgColor(CommonUtils.hexStringForColor(getBgColor()));
    }

    /**
     * Recolors captions after a background change. On templates with rasters in this layout,
     * overlapping layouts with a free background leave every caption alone; otherwise each caption
     * outside photos takes the raster color. Without rasters, captions outside photos get the
     * first default color unless the user changed text color; then a current default color is
     * kept, else a saved choice for this background is reused if it is a default, else the first
     * default applies.
     */
    public void adjustCaptionColorsAccodingBg() {
        if (hasCaptionAdded()) {
            ArrayList<WDCaption> allCaptions = getAllCaptions();
            if (allCaptions != null && allCaptions.size() > 0) {
                LayoutTemplate layoutTemplate = getLayoutTemplate();
                for (int i = 0; i < allCaptions.size(); i++) {
                    WDCaption caption = allCaptions.get(i);
                    PhotoSlotBase captionSlot = getCaptionSlot(caption.getSlotName());
                    if (layoutTemplate != null && layoutTemplate.hasRasterElementWithLayoutMode(getLayout())) {
                        // Returns from the whole method, not just this caption, so once this holds
                        // no caption is recolored.
                        if (shouldDetectColorForRaster()) {
                            return;
                        }
                        ArrayList<PhotoElement> rasterElements = getLayoutTemplate()
                                .getRasterElementWithLayoutMode(getLayout());
                        if (rasterElements != null && rasterElements.size() > 0) {
                            PhotoElement rasterSlot = rasterElements.get(0);
                            if (captionSlot != null && !captionSlot.isOverlapOnPhoto()) {
                                try {
                                    caption.setColor(getRasterElementColorByRasterKeyConsiderCaptionColor(rasterSlot.label));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        int[] defaultCaptionColors = getDefaultCaptionColors(caption.getSlotName());
                        if (defaultCaptionColors != null && defaultCaptionColors.length > 0) {
                            // The user never changed text color, so every caption outside photos
                            // simply resets to the first default for the new background.
                            if (!textColorChanged) {
                                try {
                                    if (captionSlot != null && !captionSlot.isOverlapOnPhoto()) {
                                        caption.setColor(CommonUtils.hexStringForColor(defaultCaptionColors[0]));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // A color that is still one of the new background's defaults is
                                // left as it is.
                                String color = caption.getColor();
                                boolean isDefaultColor = false;
                                if (!TextUtils.isEmpty(color)) {
                                    int captionColor = CommonUtils.colorWithHexString(color);
                                    for (int defaultColor : defaultCaptionColors) {
                                        if (defaultColor == captionColor) {
                                            isDefaultColor = true;
                                            break;
                                        }
                                    }
                                }
                                if (!isDefaultColor) {
                                    String bgKey;
                                    if (isBgPattern()) {
                                        bgKey = getBgPatternName();
                                    } else {
                                        try {
                                            bgKey = CommonUtils.hexStringForColor(getBgColor());
                                        } catch (Exception e) {
                                            bgKey = CommonUtils.hexStringForColor(-1);
                                        }
                                    }
                                    // The key mirrors saveSelectedCaptionColor, so a choice made
                                    // earlier on the same background, template and slot is found
                                    // again.
                                    String savedColor = selectedCaptionColors.get(String.format("%s_%s_%s", bgKey,
                                            templateId, caption.getSlotName()));
                                    // reuse the color the user picked for this background if it is still a default one
                                    boolean savedIsDefault = false;
                                    for (int defaultColor : defaultCaptionColors) {
                                        try {
                                            if (!TextUtils.isEmpty(savedColor)
                                                    && CommonUtils.colorWithHexString(savedColor) == defaultColor) {
                                                savedIsDefault = true;
                                                break;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    try {
                                        if (captionSlot != null && !captionSlot.isOverlapOnPhoto()) {
                                            caption.setColor(savedIsDefault ? savedColor
                                                    : CommonUtils.hexStringForColor(defaultCaptionColors[0]));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the key from background, template and slot; example: pattern "dots", template "T1",
     * slot "t0" give "dots_T1_t0". A null templateId is formatted as the text "null". A background
     * that cannot be read falls back to the -1 color's hex string.
     */
    public void saveSelectedCaptionColor(String slotName, String color) {
        if (selectedCaptionColors == null) {
            selectedCaptionColors = new HashMap<>();
        }
        String bgKey;
        if (isBgPattern()) {
            bgKey = getBgPatternName();
        } else {
            try {
                bgKey = CommonUtils.hexStringForColor(getBgColor());
            } catch (Exception e) {
                bgKey = CommonUtils.hexStringForColor(-1);
            }
        }
        String key = String.format("%s_%s_%s", bgKey, templateId, slotName);
        try {
            selectedCaptionColors.put(key, color);
        } catch (Exception e) {
            selectedCaptionColors.remove(key);
        }
    }

    /**
     * Replaces the list reference as given; the captions' parent links are not touched.
     */
    public void setAllCaptions(ArrayList<WDCaption> captions) {
        this.captions = captions;
    }

    /**
     * No duplicate check, unlike photos, so two captions can share a slot; getAllSortedCaptions
     * then keeps both.
     */
    public void addCaption(WDCaption caption) {
        captions.add(caption);
        caption.setParent(this);
    }

    /**
     * Performs the same steps as addCaption.
     */
    public void addCaptionLocal(WDCaption caption) {
        captions.add(caption);
        caption.setParent(this);
    }

    /**
     * Clears the live list only; a rear cover's dedicationCaption lives in its own field and
     * survives.
     */
    public void removeCaptions() {
        captions.clear();
    }

    /**
     * Clears directly without the tracking event that clearPhotos sends.
     */
    public void removeAllPhotos() {
        ArrayList<WDPhoto> photos = this.photos;
        if (photos != null) {
            photos.clear();
        }
    }

    /**
     * Empties photos and captions and installs the manager's default template for this page and
     * squareness; setLayoutTemplate then drops moved slots and fixes the layout mode.
     */
    public void removeDeletedLayout() {
        removeAllPhotos();
        removeCaptions();
        setLayoutTemplate(LayoutTemplateManager.getInstance().getDefaultLayoutTemplate(this, square));
    }

    /**
     * Performs the same steps as removeDeletedLayout.
     */
    public void resetToDefaultLayout() {
        removeAllPhotos();
        removeCaptions();
        setLayoutTemplate(LayoutTemplateManager.getInstance().getDefaultLayoutTemplate(this, square));
    }

    /**
     * Toggles only from a no-caption mode, so calling it on a caption mode does nothing.
     */
    public void changeToCaptionLayoutMode() {
        if (getLayout() != LayoutMode.ModeDefaultCP && getLayout() != LayoutMode.ModeEnlargeCP) {
            switchCaptionLayoutMode();
        }
    }

    /**
     * Toggles only from a caption mode, the mirror of changeToCaptionLayoutMode.
     */
    public void changeToNoCaptionLayoutMode() {
        if (getLayout() == LayoutMode.ModeDefaultCP || getLayout() == LayoutMode.ModeEnlargeCP) {
            switchCaptionLayoutMode();
        }
    }

    /**
     * From a no-caption mode it switches to the matching caption mode and, if there are no
     * captions, adds an empty one for the first caption slot of the now-current layout. If the
     * template lacks that caption mode the layout stays, and any caption slots of the unchanged
     * layout are used instead. From a caption mode it goes back. The book is saved in every
     * branch.
     */
    public void switchCaptionLayoutMode() {
        if (getLayout() == LayoutMode.ModeDefault) {
            toggleCaptionMode(LayoutMode.ModeDefault);
            if (getAllCaptions().size() == 0) {
                ArrayList<PhotoSlotBase> captionSlots = getLayoutTemplate().getLayoutTemplateCaptionSlots(getLayout());
                if (captionSlots != null && !captionSlots.isEmpty()) {
                    WDCaption caption = new WDCaption(this);
                    try {
                        caption.setSlotName(captionSlots.get(0).name);
                        addCaption(caption);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (getLayout() == LayoutMode.ModeEnlarge) {
            toggleCaptionMode(LayoutMode.ModeEnlarge);
            if (getAllCaptions().size() == 0) {
                ArrayList<PhotoSlotBase> captionSlots = getLayoutTemplate().getLayoutTemplateCaptionSlots(getLayout());
                if (captionSlots != null && !captionSlots.isEmpty()) {
                    WDCaption caption = new WDCaption(this);
                    try {
                        caption.setSlotName(captionSlots.get(0).name);
                        addCaption(caption);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (getLayout() == LayoutMode.ModeDefaultCP) {
            toggleCaptionMode(LayoutMode.ModeDefaultCP);
        } else if (getLayout() == LayoutMode.ModeEnlargeCP) {
            toggleCaptionMode(LayoutMode.ModeEnlargeCP);
        }
        doSave();
    }

    /**
     * Caption modes fall back to their no-caption partner and drop all captions when the template
     * supports it. Without that support clearCaption stays true, so the typed caption (Comments on
     * social templates, Normal otherwise) is emptied instead. A no-caption mode whose caption
     * partner is unsupported changes nothing.
     */
    private void toggleCaptionMode(LayoutMode mode) {
        boolean clearCaption = true;
        if (mode == LayoutMode.ModeDefault) {
            if (getLayoutTemplate().isSupportMode(LayoutMode.ModeDefaultCP)) {
                setLayout(LayoutMode.ModeDefaultCP);
                return;
            }
            clearCaption = false;
        } else if (mode == LayoutMode.ModeEnlarge) {
            if (getLayoutTemplate().isSupportMode(LayoutMode.ModeEnlargeCP)) {
                setLayout(LayoutMode.ModeEnlargeCP);
                return;
            }
            clearCaption = false;
        } else if (mode == LayoutMode.ModeDefaultCP) {
            if (getLayoutTemplate().isSupportMode(LayoutMode.ModeDefault)) {
                setLayout(LayoutMode.ModeDefault);
                removeCaptions();
                return;
            }
        } else if (mode == LayoutMode.ModeEnlargeCP) {
            if (getLayoutTemplate().isSupportMode(LayoutMode.ModeEnlarge)) {
                setLayout(LayoutMode.ModeEnlarge);
                removeCaptions();
                return;
            }
        } else {
            clearCaption = false;
        }
        // the template has no caption-free mode, so empty the caption instead
        if (clearCaption) {
            // Only text and line-break info are reset; the caption keeps its slot, color and font.
            WDCaption typedCaption;
            if (isSocialMode()) {
                typedCaption = getTypedCaption(PhotoSlotBase.SlotTag.Comments);
            } else {
                typedCaption = getTypedCaption(PhotoSlotBase.SlotTag.Normal);
            }
            if (typedCaption != null) {
                try {
                    typedCaption.setContent("");
                    typedCaption.clearAllLineBreaksInfos();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the first caption on that exact slot name; "dedication" falls back to
     * getDedicationCaption, which is null on this base type.
     */
    public WDCaption getCaption(String slotName) {
        for (int i = 0; i < captions.size(); i++) {
            WDCaption caption = captions.get(i);
            if (caption != null && slotName.equals(caption.getSlotName())) {
                return caption;
            }
        }
        if (TextUtils.equals(slotName, "dedication")) {
            return getDedicationCaption();
        }
        return null;
    }

    public boolean isLogoShown() {
        return showLogo;
    }

    /**
     * Saves the book at once; the flag is exported only for rear covers.
     */
    public void setLogoShown(boolean showLogo) {
        this.showLogo = showLogo;
        doSave();
    }

    public boolean isProfilePhotoShown() {
        return showProfilePhoto;
    }

    /**
     * Saves the book at once; like show_logo, it is exported only for rear covers.
     */
    public void setProfilePhotoShown(boolean showProfilePhoto) {
        this.showProfilePhoto = showProfilePhoto;
        doSave();
    }

    /**
     * First entry of the palette that getDefaultCaptionColors picks for the current background.
     */
    public int getDefaultCaptionColorForSlot(String slotName) {
        return getDefaultCaptionColors(slotName)[0];
    }

    /**
     * The background key comes from the page's fill only when a book is reachable, either the
     * parent or the manager's current book; otherwise the -1 color's hex is used. Since
     * isBgPattern needs a parent, a detached page always uses the color palette. A missing palette
     * falls back to the global default caption colors.
     */
    public int[] getDefaultCaptionColors(String slotName) {
        String bgKey;
        if ((parentBook == null ? PhotoBookManager.getInstance().getCurrentPhotoBook() : getParent()) != null) {
            if (isBgPattern()) {
                bgKey = getBgPatternName();
            } else {
                bgKey = CommonUtils.hexStringForColor(getBgColor());
            }
        } else {
            bgKey = CommonUtils.hexStringForColor(-1);
        }
        int[] captionColors;
        if (isBgPattern()) {
            captionColors = DeveloperPreferences.getPatternCatptionColors(bgKey);
        } else {
            captionColors = DeveloperPreferences.getCatptionColors(bgKey);
        }
        return captionColors == null ? DeveloperPreferences.getDefaultCaptionColors() : captionColors;
    }

    /**
     * Non-Normal slots such as likes, comments, location or date get an empty default. Normal
     * slots named with "t0" at the start, and a null slot, get the main default text; other Normal
     * slots get the secondary default.
     */
    public String getDefaultCaptionText(PhotoSlotBase slot) {
        if (slot != null && slot.slotTag != PhotoSlotBase.SlotTag.Normal) {
            return "";
        }
        if (slot != null) {
            if (slot.name.startsWith("t0")) {
                return PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_DEFAULT_CAPTION);
            }
            return PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_DEFAULT_CAPTION_OTHERS);
        }
        return PurpleRainApp.getLastInstance().getResources().getString(R.string.TXT_DEFAULT_CAPTION);
    }

    /**
     * Without a parent book nothing is written; every setter that calls this is then only an
     * in-memory change.
     */
    public void doSave() {
        PhotoBook parentBook = this.parentBook;
        if (parentBook != null) {
            parentBook.save();
        }
    }

    /**
     * Restores the page from the object exportJSONObject produces. Keys absent from the JSON
     * mostly fall to null or false rather than to the field initializers, and some steps depend on
     * earlier ones: sentiment and raster handling need templateId and layout, and the placeholder
     * captions need the caption lists. Ending with setPageBg means loading into a page with a
     * parent saves the book.
     */
    public void load(JSONObject object) {
        LayoutTemplate replacementTemplate = null;
        // optString with a null fallback leaves missing keys as null instead of the empty string.
        templateId = object.optString("template", null);
        templateIdFromOnline = object.optString("template_id_from_online", null);
        lastTemplateId = object.optString("last_template", null);
        // An unrecognized layout string makes fromString return null, so layout can be null after
        // loading.
        layout = LayoutMode.fromString(object.optString("layout", LayoutMode.ModeDefault.getValue()));
        pageType = PageType.valueOf(object.optString("page_type", null));
        // Only front covers carry sentiment data. When the template cannot be resolved,
        // isSentimentTemplate falls back to whether candidateSelection is already set, which for a
        // freshly constructed page it is not.
        if (isCoverFront() && isSentimentTemplate(templateId)) {
            candidateSelection = object.optString("candidate_selection", null);
            // A stored false is re-checked against the manager when a selection exists, so older
            // saves without the flag still get it right.
            if (!(defaultSentiment = AppUtils.optBoolean(object, "is_default_sentiment", false))
                    && !TextUtils.isEmpty(candidateSelection)) {
                String templateId = getTemplateId();
                defaultSentiment = LayoutTemplateManager.getInstance().isDefaultSentiment(templateId, candidateSelection);
            }
        }
        rasterColorForNoCaptionTemplate = object.optString("rasterColorForNoCaptionTemplate", null);
        // A saved map wins; otherwise the legacy single color is copied to every raster label of
        // the current layout. Example: raster labels r0 and r1 with a legacy color give two map
        // entries with that color.
        JSONObject rasterColorsObject = object.optJSONObject("overlappedRasterColors");
        if (rasterColorsObject != null) {
            Iterator<String> iterator = rasterColorsObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String color = rasterColorsObject.optString(key);
                if (!TextUtils.isEmpty(color)) {
                    overlappedRasterColors.put(key, color);
                }
            }
        } else if (!TextUtils.isEmpty(rasterColorForNoCaptionTemplate)) {
            LayoutTemplate layoutTemplate = getLayoutTemplate();
            if (layoutTemplate != null) {
                ArrayList<PhotoElement> rasterElements = layoutTemplate.getRasterElementWithLayoutMode(layout);
                if (rasterElements != null) {
                    for (PhotoElement rasterSlot : rasterElements) {
                        overlappedRasterColors.put(rasterSlot.label, rasterColorForNoCaptionTemplate);
                    }
                }
            }
        }
        // The square flag is read from the JSON here because this.square is only assigned further
        // down in this method.
        if (pageType == PageType.CoverRear) {
            try {
                if (TextUtils.isEmpty(templateId)) {
                    LayoutTemplate defaultBackCoverLayout = LayoutTemplateManager.getInstance()
                            .getDefaultBackCoverLayout(object.optBoolean("is_square"));
                    if (defaultBackCoverLayout != null) {
                        templateId = defaultBackCoverLayout.getTemplateUID();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The existing list is cleared only when the JSON has a photos array; each photo goes
        // through doAddPhoto, so a second photo on an already taken slot is dropped.
        JSONArray photosArray = object.optJSONArray("photos");
        if (photosArray != null) {
            photos.clear();
            for (int i = 0; i < photosArray.length(); i++) {
                JSONObject photoObject = photosArray.optJSONObject(i);
                if (photoObject != null) {
                    WDPhoto photo = new WDPhoto(photoObject, getPageType());
                    photo.setParent(this);
                    // Only front and rear covers take this flag from their photos, and the last
                    // such photo decides it.
                    if (getPageType() == PageType.CoverFront || getPageType() == PageType.CoverRear) {
                        fitInitForCover = photo.isHasFitInitForCover();
                    }
                    doAddPhoto(photo);
                }
            }
        }
        // On rear covers the caption on slot "dedication" is held apart in dedicationCaption
        // instead of the caption list.
        JSONArray textsArray = object.optJSONArray("texts");
        if (textsArray != null) {
            captions.clear();
            for (int i = 0; i < textsArray.length(); i++) {
                JSONObject textObject = textsArray.optJSONObject(i);
                if (textObject != null) {
                    WDCaption caption = new WDCaption(textObject);
                    caption.setParent(this);
                    if (pageType == PageType.CoverRear && TextUtils.equals(caption.getSlotName(), "dedication")) {
                        dedicationCaption = caption;
                    } else {
                        captions.add(caption);
                    }
                }
            }
        }
        // The map is cleared even when the JSON has no colors, so earlier in-memory choices never
        // survive a load.
        JSONObject captionColorsObject = object.optJSONObject("selected_caption_colors");
        if (selectedCaptionColors == null) {
            selectedCaptionColors = new HashMap<>();
        }
        selectedCaptionColors.clear();
        if (captionColorsObject != null) {
            Iterator<String> iterator = captionColorsObject.keys();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    selectedCaptionColors.put(key, captionColorsObject.optString(key));
                }
            }
        }
        // In caption modes every caption slot that still has no caption gets an empty one, so
        // later code can rely on one caption per slot. Captions on social layouts keep their own
        // defaults; others get the slot's alignment, the Playfair font and the slot's first
        // default color.
        if (getLayout() == LayoutMode.ModeDefaultCP || getLayout() == LayoutMode.ModeEnlargeCP) {
            ArrayList<PhotoSlotBase> captionSlots;
            if (getLayoutTemplate() != null) {
                captionSlots = getLayoutTemplate().getLayoutTemplateCaptionSlots(getLayout());
            } else {
                captionSlots = null;
            }
            if (captionSlots != null && captionSlots.size() > 0) {
                for (PhotoSlotBase slot : captionSlots) {
                    if (slot != null && getCaption(slot.name) == null) {
                        try {
                            WDCaption caption = new WDCaption(this);
                            // Reads as social template, or a front or rear cover in a social book,
                            // because && binds tighter than ||.
                            boolean isSocial = getLayoutTemplate() != null && getLayoutTemplate().isSocialTemplate()
                                    || (getPageType() == PageType.CoverFront || getPageType() == PageType.CoverRear)
                                    && this.parentBook != null && this.parentBook.isSocialBook();
                            try {
                                caption.setSlotName(slot.name);
                                caption.setContent("");
                                if (!isSocial) {
                                    caption.setAlgin(slot.align);
                                    caption.setFont(FontManager.getInstance().getFont("Playfair"));
                                    caption.setColor(CommonUtils.hexStringForColor(getDefaultCaptionColorForSlot(slot.name)));
                                }
                            } catch (Exception e) {
                                // A styling failure is reported but the caption is still added
                                // below, unstyled.
                                PhotoBookLogger.sendExceptionToGA(e);
                            }
                            captions.add(caption);
                            caption.setParent(this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Each saved slot is filed under the layout loaded above, so geometry saved in one mode is
        // never applied to another. Missing coordinates come back as NaN from optDouble.
        try {
            JSONObject layoutDataObject = object.optJSONObject("layoutData");
            if (layoutDataObject != null) {
                normalModeSlots.clear();
                captionModeSlots.clear();
                Iterator<String> iterator = layoutDataObject.keys();
                while (iterator.hasNext()) {
                    String slotName = iterator.next();
                    // The rear cover's logo entry is skipped because exportJSONObject writes it
                    // afresh from getLogoSlot every time.
                    if (isCoverRear() && TextUtils.equals("fp_photobook_logo", slotName)) {
                        continue;
                    }
                    JSONObject slotObject = layoutDataObject.optJSONObject(slotName);
                    if (slotObject != null) {
                        PhotoSlot slot = new PhotoSlot();
                        slot.name = slotName;
                        slot.x = (float) slotObject.optDouble("x");
                        slot.y = (float) slotObject.optDouble("y");
                        slot.width = (float) slotObject.optDouble("w");
                        slot.height = (float) slotObject.optDouble("h");
                        if (layout != LayoutMode.ModeDefault && layout != LayoutMode.ModeEnlarge) {
                            captionModeSlots.put(slotKey(slotName, layout), slot);
                            continue;
                        }
                        normalModeSlots.put(slotKey(slotName, layout), slot);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Social caption caches are rebuilt with parent links set to this page; they are written
        // only for social books, so other books load an empty cache.
        try {
            cacheCaptionsSocial.clear();
            JSONObject cacheObject = object.optJSONObject("cache_caption_social");
            if (cacheObject != null) {
                Iterator<String> iterator = cacheObject.keys();
                while (iterator.hasNext()) {
                    String itemId = iterator.next();
                    JSONArray cachedArray = cacheObject.optJSONArray(itemId);
                    if (cachedArray != null) {
                        ArrayList<WDCaption> list = new ArrayList<>();
                        for (int i = 0; i < cachedArray.length(); i++) {
                            JSONObject captionObject = cachedArray.optJSONObject(i);
                            if (captionObject != null) {
                                WDCaption caption = new WDCaption(captionObject);
                                caption.setParent(this);
                                list.add(caption);
                            }
                        }
                        cacheCaptionsSocial.put(itemId, list);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Normal caption caches are restored with parent links set to this page; exportJSONObject
        // writes them only for social books.
        try {
            cacheCaptionsNormal.clear();
            JSONObject cacheObject = object.optJSONObject("cache_caption_normal");
            if (cacheObject != null) {
                Iterator<String> iterator = cacheObject.keys();
                while (iterator.hasNext()) {
                    String itemId = iterator.next();
                    JSONArray cachedArray = cacheObject.optJSONArray(itemId);
                    if (cachedArray != null) {
                        ArrayList<WDCaption> list = new ArrayList<>();
                        for (int i = 0; i < cachedArray.length(); i++) {
                            JSONObject captionObject = cachedArray.optJSONObject(i);
                            if (captionObject != null) {
                                WDCaption caption = new WDCaption(captionObject);
                                caption.setParent(this);
                                list.add(caption);
                            }
                        }
                        cacheCaptionsNormal.put(itemId, list);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // optBoolean defaults to false, so pages whose JSON lacks these keys, which
        // exportJSONObject writes only for rear covers, load showLogo and showProfilePhoto as
        // false despite the true initializers.
        showLogo = object.optBoolean("show_logo");
        showProfilePhoto = object.optBoolean("show_profile");
        showDedication = object.optBoolean("show_dedication");
        this.square = object.optBoolean("is_square");
        bgManuallySet = object.optBoolean("bgManuallySet");
        textColorChanged = object.optBoolean("has_changed_text_color");
        // A saved profile id becomes a photo on slot "profile_id", added through the normal
        // duplicate check.
        String profileId = object.optString("profile_id");
        if (!TextUtils.isEmpty(profileId)) {
            WDPhoto photo = new WDPhoto();
            photo.slotName = "profile_id";
            photo.itemID = profileId;
            addPhotoLocal(photo);
        }
        // In a non-social book, a template id with this prefix is swapped for the first typed
        // template whose id lacks it, or for the manager's rear template when the typed list is
        // empty; the layout becomes ModeDefault and the slots loaded from layoutData are dropped.
        PhotoBook parentBook = this.parentBook;
        // templates starting with "99999" are replaced by a regular rear layout in non-social books
        if (parentBook != null && !parentBook.isSocialBook() && !TextUtils.isEmpty(templateId)
                && templateId.startsWith("99999")) {
            int squareFlag = this.square ? 1 : 0;
            List typedTemplates = LayoutTemplateManager.getInstance().getTypedTemplatesBy(squareFlag, 2, 1,
                    LayoutMode.ModeDefault);
            if (typedTemplates != null && typedTemplates.size() > 0) {
                for (Object item : typedTemplates) {
                    LayoutTemplate template = (LayoutTemplate) item;
                    if (template.getTemplateUID() != null && !template.getTemplateUID().startsWith("99999")) {
                        replacementTemplate = template;
                        break;
                    }
                }
            } else {
                replacementTemplate = LayoutTemplateManager.getInstance().getRearLayoutTemplate();
            }
            if (replacementTemplate != null) {
                layout = LayoutMode.ModeDefault;
                templateId = replacementTemplate.getTemplateUID();
                resetAdjustSlots();
            }
        }
        // The back-cover config is read only for rear covers; a parse failure keeps the config
        // that was there before.
        try {
            if (isCoverRear()) {
                JSONObject preferenceObject = object.optJSONObject("backcover_preference");
                if (preferenceObject != null) {
                    backCoverConfig = GsonProvider.getGsonInstance()
                            .fromJson(preferenceObject.toString(), BackCoverConfig.class);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An unparsable or absent value leaves the current fill; otherwise setPageBg stores it and
        // saves through the parent.
        BackgroundFill bg = BackgroundFill.parseString(object.optString("png_color"));
        if (bg != null) {
            setPageBg(bg);
        }
    }

    /**
     * Writes the page in the shape load reads. The caller picks whether patterned covers store the
     * fill's color name instead of the pattern name. Besides writing, it may update
     * defaultSentiment and fitInitForCover, and it resolves the template, which can replace an
     * outdated one. A JSONException stops the remaining writes and the partly filled object is
     * still returned.
     */
    public JSONObject exportJSONObject(boolean useColorNameForCover) {
        String emptyBook = "";
        JSONObject object = new JSONObject();
        try {
            object.put("page_type", pageType.name());
            object.put("template", this.templateId);
            object.put("template_id_from_online", templateIdFromOnline);
            object.put("last_template", lastTemplateId);
            // Computing the flag here can set defaultSentiment for good, not only in the output.
            if (isCoverFront() && isSentimentTemplate(this.templateId)) {
                object.put("candidate_selection", candidateSelection);
                if (!defaultSentiment && !TextUtils.isEmpty(candidateSelection)) {
                    String templateId = getTemplateId();
                    defaultSentiment = LayoutTemplateManager.getInstance().isDefaultSentiment(templateId, candidateSelection);
                }
                object.put("is_default_sentiment", defaultSentiment);
            }
            object.put("layout", layout.getValue());
            object.put("rasterColorForNoCaptionTemplate", rasterColorForNoCaptionTemplate);
            if (overlappedRasterColors != null && !overlappedRasterColors.isEmpty()) {
                object.put("overlappedRasterColors", new JSONObject(overlappedRasterColors));
            }
            // The same last-cover-photo-wins update load does also happens on export.
            JSONArray photosArray = new JSONArray();
            for (WDPhoto photo : photos) {
                photosArray.put(photo.exportJSONObject(getPageType()));
                if (getPageType() != PageType.CoverFront && getPageType() != PageType.CoverRear) {
                    continue;
                }
                fitInitForCover = photo.isHasFitInitForCover();
            }
            object.put("photos", photosArray);
            JSONArray textsArray = new JSONArray();
            for (WDCaption caption : captions) {
                textsArray.put(caption.exportJSONObject());
            }
            // The dedication is written with the slot's geometry. With the logo hidden it is moved
            // halfway towards the logo's y; example: dedication y 0.6, logo y 0.8 give 0.7. The
            // text color is the slot's dark color on light backgrounds and its light color
            // otherwise.
            if (isCoverRear() && dedicationCaption != null) {
                JSONObject dedicationObject = dedicationCaption.exportJSONObject();
                DedicationSlot dedicationSlot = getDedicationSlot();
                if (dedicationSlot != null) {
                    LogoSlot logoSlot = getLogoSlot();
                    float y = dedicationSlot.y;
                    // without a logo the dedication moves to the middle between both slots
                    float dedicationY = !showLogo && logoSlot != null ? (y + logoSlot.y) / 2.0F : y;
                    try {
                        dedicationObject.put("slot", "dedication");
                        dedicationObject.put("x", dedicationSlot.x);
                        dedicationObject.put("y", dedicationY);
                        dedicationObject.put("w", dedicationSlot.width);
                        dedicationObject.put("h", dedicationSlot.height);
                        dedicationObject.put("max_h", dedicationSlot.maxHeight);
                        dedicationObject.put("color",
                                isBgLight() ? dedicationSlot.getDarkColor() : dedicationSlot.getLightColor());
                        textsArray.put(dedicationObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            object.put("texts", textsArray);
            if (selectedCaptionColors != null) {
                JSONObject captionColorsObject = new JSONObject();
                for (Map.Entry<String, String> entry : selectedCaptionColors.entrySet()) {
                    captionColorsObject.put(entry.getKey(), entry.getValue());
                }
                object.put("selected_caption_colors", captionColorsObject);
            }
            // Only the map for the current mode family is considered, and within it only keys for
            // the exact current mode.
            HashMap<String, PhotoSlot> adjustedSlots = null;
            if (layout != LayoutMode.ModeDefault && layout != LayoutMode.ModeEnlarge) {
                if (captionModeSlots != null && captionModeSlots.size() > 0) {
                    adjustedSlots = captionModeSlots;
                }
            } else if (normalModeSlots != null && normalModeSlots.size() > 0) {
                adjustedSlots = normalModeSlots;
            }
            JSONObject layoutDataObject = new JSONObject();
            if (adjustedSlots != null) {
                for (String key : adjustedSlots.keySet()) {
                    // contains() tells the modes apart because "normal_nocap" does not contain
                    // "normal_cap" and "bleed_nocap" does not contain "bleed_cap".
                    if (layout == LayoutMode.ModeDefault && !key.contains("normal_nocap")) {
                        continue;
                    }
                    if (layout == LayoutMode.ModeDefaultCP && !key.contains("normal_cap")) {
                        continue;
                    }
                    if (layout == LayoutMode.ModeEnlarge && !key.contains("bleed_nocap")) {
                        continue;
                    }
                    if (layout == LayoutMode.ModeEnlargeCP && !key.contains("bleed_cap")) {
                        continue;
                    }
                    PhotoSlot slot = adjustedSlots.get(key);
                    if (slot != null) {
                        JSONObject slotObject = new JSONObject();
                        slotObject.put("x", slot.x);
                        slotObject.put("y", slot.y);
                        slotObject.put("w", slot.width);
                        slotObject.put("h", slot.height);
                        // The slot type is stored as an ordinal, 1 for SlotTypePhoto, so
                        // reordering SlotType changes saved files.
                        slotObject.put("slotType", SlotType.SlotTypePhoto.ordinal());
                        // The mode suffix is removed so load can re-key the slot for whatever
                        // layout it reads; example: "p0-bleed_cap" is written as "p0".
                        if (key.contains("normal_nocap")) {
                            key = key.replace("-normal_nocap", "");
                        } else if (key.contains("normal_cap")) {
                            key = key.replace("-normal_cap", "");
                        } else if (key.contains("bleed_nocap")) {
                            key = key.replace("-bleed_nocap", "");
                        } else if (key.contains("bleed_cap")) {
                            key = key.replace("-bleed_cap", "");
                        }
                        layoutDataObject.put(key, slotObject);
                    }
                }
            }
            // Logo geometry is written only while the logo is shown. For non-legacy slots with the
            // dedication hidden the logo is moved halfway to the dedication's y, the mirror of the
            // dedication rule above; example: logo 0.8, dedication 0.6 give 0.7.
            if (isCoverRear() && showLogo) {
                LogoSlot logoSlot = getLogoSlot();
                DedicationSlot dedicationSlot = getDedicationSlot();
                if (logoSlot != null) {
                    float y = logoSlot.y;
                    float logoY = !logoSlot.legacy && dedicationSlot != null && !isShowDediction()
                            ? (y + dedicationSlot.y) / 2.0F : y;
                    JSONObject logoObject = new JSONObject();
                    logoObject.put("x", logoSlot.x);
                    logoObject.put("y", logoY);
                    logoObject.put("w", logoSlot.width);
                    logoObject.put("h", logoSlot.height);
                    layoutDataObject.put("fp_photobook_logo", logoObject);
                }
            }
            // An empty layoutData object is left out, so load keeps whatever slot maps the page
            // already held.
            if (layoutDataObject.length() > 0) {
                object.put("layoutData", layoutDataObject);
            }
            // Caption caches go out only for social books; for other books they are not saved at
            // all.
            if (this.parentBook != null && this.parentBook.isSocialBook()) {
                try {
                    JSONObject cacheObject = new JSONObject();
                    for (String itemId : cacheCaptionsSocial.keySet()) {
                        ArrayList<WDCaption> list = cacheCaptionsSocial.get(itemId);
                        JSONArray cachedArray = new JSONArray();
                        for (WDCaption caption : list) {
                            cachedArray.put(caption.exportJSONObject());
                        }
                        cacheObject.put(itemId, cachedArray);
                    }
                    object.put("cache_caption_social", cacheObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject cacheObject = new JSONObject();
                    for (String itemId : cacheCaptionsNormal.keySet()) {
                        ArrayList<WDCaption> list = cacheCaptionsNormal.get(itemId);
                        JSONArray cachedArray = new JSONArray();
                        for (WDCaption caption : list) {
                            cachedArray.put(caption.exportJSONObject());
                        }
                        cacheObject.put(itemId, cachedArray);
                    }
                    object.put("cache_caption_normal", cacheObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A pattern is written by name, except that a cover exported with useColorNameForCover
            // stores the fill's color name; plain colors are written as a hex string.
            if (isBgPattern()) {
                object.put("png_color", useColorNameForCover && isCover() ? pageBg.getColorName() : getBgPatternName());
            } else {
                object.put("png_color", CommonUtils.hexStringForColor(getBgColor()));
            }
            object.put("has_changed_text_color", textColorChanged);
            try {
                // These flags are written only for rear covers, and a social book also writes its
                // first photo's item id as the profile id.
                if (getPageType() == PageType.CoverRear) {
                    object.put("show_logo", showLogo);
                    object.put("show_dedication", showDedication);
                    object.put("show_profile", showProfilePhoto);
                    if (this.parentBook != null && this.parentBook.isSocialBook() && photos != null
                            && photos.size() > 0) {
                        object.put("profile_id", photos.get(0).getItemID());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            object.put("is_square", square);
            object.put("bgManuallySet", bgManuallySet);
            // Rasters that overlap neither layout nor photo get the caption-driven color;
            // overlapping ones use getOverlappedRasterColor, which returns null on this base type,
            // so they are left out. Empty colors are skipped, and load does not read "rasters"
            // back.
            try {
                LayoutTemplate layoutTemplate = getLayoutTemplate();
                if (layoutTemplate != null && layoutTemplate.hasRasterElementWithLayoutMode(layout)) {
                    JSONObject rastersObject = new JSONObject();
                    ArrayList<PhotoElement> rasterElements = getLayoutTemplate().getRasterElementWithLayoutMode(layout);
                    if (rasterElements != null && rasterElements.size() > 0) {
                        for (PhotoElement rasterSlot : rasterElements) {
                            if (!layoutTemplate.isLayoutOverlap() && !rasterSlot.isOverlapOnPhoto()) {
                                if (!TextUtils.isEmpty(getRasterElementColorByRasterKeyConsiderCaptionColor(rasterSlot.label))) {
                                    rastersObject.put(rasterSlot.label,
                                            getRasterElementColorByRasterKeyConsiderCaptionColor(rasterSlot.label));
                                }
                                continue;
                            }
                            String overlappedRasterColor = getOverlappedRasterColor(rasterSlot.label);
                            if (!TextUtils.isEmpty(overlappedRasterColor)) {
                                rastersObject.put(rasterSlot.label, overlappedRasterColor);
                            }
                        }
                    }
                    object.put("rasters", rastersObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isCoverRear() && backCoverConfig != null) {
                object.put("backcover_preference",
                        new JSONObject(GsonProvider.getGsonInstance().toJson(backCoverConfig)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            PurpleRainApp lastInstance = PurpleRainApp.getLastInstance();
            StringBuilder builder = new StringBuilder().append("book = ");
            PhotoBook parentBook = this.parentBook;
            TrackerHelper.sendEvent(lastInstance, "Book Save Error", "save - WDPage Export",
                    builder.append(parentBook != null ? parentBook.getUUID() : emptyBook).append(", account = ")
                    .append(Preference.getInstallID()).append(", ")
                    .append(AppUtils.getExceptionLocationInfo(e)).toString(), Long.valueOf(1L));
        }
        return object;
    }

    /**
     * A moved slot for the current mode wins, and it may be derived on the fly from the opposite
     * bleed mode; otherwise the template's slot of that name for the current layout is used, or
     * null.
     */
    public PhotoSlot getPhotoSlot(String slotName) {
        PhotoSlot adjustedPhotoSlot = getAdjustedPhotoSlot(slotName);
        if (adjustedPhotoSlot == null) {
            ArrayList<PhotoSlot> photoSlots = getLayoutTemplate().getLayoutTemplatePhotoSlots(layout);
            for (int i = 0; photoSlots != null && i < photoSlots.size(); i++) {
                if (photoSlots.get(i).name.equals(slotName)) {
                    return photoSlots.get(i);
                }
            }
            return adjustedPhotoSlot;
        }
        return adjustedPhotoSlot;
    }

    /**
     * Searches the current layout's caption slots; on rear covers an unknown "dedication" name
     * falls back to the back-cover dedication slot. Without a template the answer is null.
     */
    public PhotoSlotBase getCaptionSlot(String slotName) {
        LayoutTemplate layoutTemplate = getLayoutTemplate();
        PhotoSlotBase found = null;
        if (layoutTemplate == null) {
            return null;
        }
        ArrayList<PhotoSlotBase> captionSlots = layoutTemplate.getLayoutTemplateCaptionSlots(layout);
        for (int i = 0; captionSlots != null && i < captionSlots.size(); i++) {
            if (captionSlots.get(i).name.equals(slotName)) {
                found = captionSlots.get(i);
                break;
            }
        }
        return found == null && isCoverRear() && TextUtils.equals(slotName, "dedication") ? getDedicationSlot() : found;
    }

    /**
     * Looks up the moved slot for the current mode. When only the opposite bleed mode of the same
     * caption family has one, it is converted, grown to the bleed for enlarge modes or shrunk to
     * the margins for default modes, and stored for the current mode, which removes the opposite
     * entry. Example: ModeEnlarge with only "p0-normal_nocap" stored yields an expanded
     * "p0-bleed_nocap".
     */
    protected PhotoSlot getAdjustedPhotoSlot(String slotName) {
        String key = slotKey(slotName, layout);
        HashMap<String, PhotoSlot> adjustedSlots;
        if (layout != LayoutMode.ModeDefault && layout != LayoutMode.ModeEnlarge) {
            adjustedSlots = this.captionModeSlots;
        } else {
            adjustedSlots = normalModeSlots;
        }
        PhotoSlot slot = adjustedSlots.get(key);
        if (slot == null) {
            // derive the slot from the one adjusted in the opposite bleed mode
            slot = adjustedSlots.get(slotKey(slotName,
                    layout == LayoutMode.ModeDefault ? LayoutMode.ModeEnlarge
                    : layout == LayoutMode.ModeEnlarge ? LayoutMode.ModeDefault
                    : layout == LayoutMode.ModeDefaultCP ? LayoutMode.ModeEnlargeCP : LayoutMode.ModeDefaultCP));
            if (slot != null) {
                LayoutTemplate layoutTemplate = getLayoutTemplate();
                if (layout != LayoutMode.ModeDefault && layout != LayoutMode.ModeDefaultCP) {
                    slot = expandSlotToBleed(slot, layoutTemplate);
                } else {
                    slot = shrinkSlotToMargins(slot, layoutTemplate);
                }
                setPhotoSlot(slotName, slot);
            }
        }
        return slot;
    }

    /**
     * After the user moves a slot in the current mode, stores its counterpart for the opposite
     * bleed mode of the same caption family: enlarge modes shrink to the margins, default modes
     * grow to the bleed. The entry is written directly to the map, so the current mode's entry
     * stays.
     */
    public void updateOppositeLayoutModeSlotData(PhotoSlot slot) {
        if (slot != null) {
            LayoutTemplate layoutTemplate = getLayoutTemplate();
            LayoutMode layout = this.layout;
            LayoutMode defaultMode = LayoutMode.ModeDefault;
            LayoutMode oppositeMode = null;
            PhotoSlot oppositeSlot;
            if (layout != defaultMode && this.layout != LayoutMode.ModeDefaultCP) {
                oppositeSlot = shrinkSlotToMargins(slot, layoutTemplate);
                if (this.layout == LayoutMode.ModeEnlarge) {
                    oppositeMode = LayoutMode.ModeDefault;
                } else if (this.layout == LayoutMode.ModeEnlargeCP) {
                    oppositeMode = LayoutMode.ModeDefaultCP;
                }
            } else {
                // The flag is set only around this call so expandSlotToBleed treats a
                // ModeDefaultCP source like an enlarge-caption target and keeps the bottom margin.
                inOppositeUpdate = true;
                oppositeSlot = expandSlotToBleed(slot, layoutTemplate);
                inOppositeUpdate = false;
                if (this.layout == LayoutMode.ModeDefault) {
                    oppositeMode = LayoutMode.ModeEnlarge;
                } else if (this.layout == LayoutMode.ModeDefaultCP) {
                    oppositeMode = LayoutMode.ModeEnlargeCP;
                }
            }
            try {
                if (oppositeMode != LayoutMode.ModeDefault && oppositeMode != LayoutMode.ModeEnlarge) {
                    captionModeSlots.put(slotKey(oppositeSlot.name, oppositeMode), oppositeSlot);
                } else {
                    normalModeSlots.put(slotKey(oppositeSlot.name, oppositeMode), oppositeSlot);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Trims only the sides that reach past the margin box, using the template's default margins;
     * without margins it returns null. Example: margins 0.05 each and a full-bleed slot 0,0,1,1:
     * left and top move to 0.05 with size 0.95, then the right and bottom edges exceed 0.95,
     * leaving 0.05,0.05,0.9,0.9.
     */
    private PhotoSlot shrinkSlotToMargins(PhotoSlot slot, LayoutTemplate template) {
        RectF margins = template.getDefaultLayoutMargins();
        if (margins == null) {
            return null;
        }
        PhotoSlot result = new PhotoSlot(slot);
        RectF content = new RectF(margins.left, margins.top, 1.0F - margins.right, 1.0F - margins.bottom);
        float x = slot.x;
        float y = slot.y;
        float width = slot.width;
        float height = slot.height;
        if (slot.x < content.left) {
            x = content.left;
            width = slot.width - margins.left;
        }
        if (slot.y < content.top) {
            y = content.top;
            height = slot.height - margins.top;
        }
        float newWidth = slot.x + slot.width > content.width() + margins.left ? width - margins.right : width;
        float newHeight = slot.y + slot.height > content.height() + margins.top ? height - margins.bottom : height;
        result.x = x;
        result.y = y;
        result.width = newWidth;
        result.height = newHeight;
        return result;
    }

    /**
     * Any side lying within 0.02 of the margin box edge is pushed to the page edge; without
     * margins it returns null. The right and bottom tests use the original slot. Example: margins
     * 0.05 and slot 0.05,0.05,0.9,0.9 give 0,0,1,1, and in the enlarge-caption case height loses
     * the bottom margin to 0.95.
     */
    private PhotoSlot expandSlotToBleed(PhotoSlot slot, LayoutTemplate template) {
        RectF margins = template.getDefaultLayoutMargins();
        if (margins == null) {
            return null;
        }
        PhotoSlot result = new PhotoSlot(slot);
        RectF content = new RectF(margins.left, margins.top, 1.0F - margins.right, 1.0F - margins.bottom);
        float x = slot.x;
        float y = slot.y;
        float width = slot.width;
        float height = slot.height;
        if (Math.abs(slot.x - content.left) < 0.02F) {
            float left = margins.left;
            width = slot.width + left;
            x = 0.0F;
        }
        if (Math.abs(slot.y - content.top) < 0.02F) {
            float top = margins.top;
            height = slot.height + top;
            y = 0.0F;
        }
        if (Math.abs(slot.x + slot.width - margins.left - content.width()) < 0.02F) {
            width = 1.0F - x;
        }
        if (Math.abs(slot.y + slot.height - margins.top - content.height()) < 0.02F) {
            height = 1.0F - y;
            // Caption-bleed layouts keep the bottom margin, also when the opposite-mode update
            // starts from ModeDefaultCP.
            if (layout == LayoutMode.ModeEnlargeCP || inOppositeUpdate && layout == LayoutMode.ModeDefaultCP) {
                height -= margins.bottom;
            }
        }
        result.x = x;
        result.y = y;
        result.width = width;
        result.height = height;
        return result;
    }

    /**
     * Removes both mode keys of the current caption family before writing the current one, so each
     * slot has at most one moved version per family; getAdjustedPhotoSlot regenerates the other
     * mode when needed.
     */
    public void setPhotoSlot(String slotName, PhotoSlot slot) {
        if (layout != LayoutMode.ModeDefault && layout != LayoutMode.ModeEnlarge) {
            captionModeSlots.remove(slotKey(slotName, LayoutMode.ModeDefaultCP));
            captionModeSlots.remove(slotKey(slotName, LayoutMode.ModeEnlargeCP));
            captionModeSlots.put(slotKey(slotName, layout), slot);
        } else {
            normalModeSlots.remove(slotKey(slotName, LayoutMode.ModeDefault));
            normalModeSlots.remove(slotKey(slotName, LayoutMode.ModeEnlarge));
            normalModeSlots.put(slotKey(slotName, layout), slot);
        }
    }

    /**
     * Null when the template or its slot list is missing. Single-slot covers get the template's
     * own list without moved slots; other pages get one entry per template slot, swapped for its
     * moved version except on social templates.
     */
    public ArrayList<PhotoSlot> getPhotoSlotList() {
        ArrayList<PhotoSlot> list = new ArrayList<>();
        LayoutTemplate layoutTemplate = getLayoutTemplate();
        if (layoutTemplate == null) {
            Logger.e(TAG, "getPhotoSlotList: template == null");
            return null;
        }
        ArrayList<PhotoSlot> photoSlots = layoutTemplate.getLayoutTemplatePhotoSlots(layout);
        if (photoSlots == null) {
            Logger.e("WDPage", "getPhotoSlotList--->photoSlots==null!");
            return null;
        }
        if (getPageType() != PageType.CoverFront && getPageType() != PageType.CoverRear || photoSlots.size() > 1) {
            for (int i = 0; i < photoSlots.size(); i++) {
                PhotoSlot adjustedPhotoSlot;
                if (!layoutTemplate.isSocialTemplate()) {
                    adjustedPhotoSlot = getAdjustedPhotoSlot(photoSlots.get(i).name);
                } else {
                    adjustedPhotoSlot = null;
                }
                if (adjustedPhotoSlot == null) {
                    adjustedPhotoSlot = photoSlots.get(i);
                }
                list.add(adjustedPhotoSlot);
            }
            return list;
        }
        return photoSlots;
    }

    /**
     * Counts the entries getPhotoSlotList returns, so a page without a template counts as
     * single-slot.
     */
    public boolean isMultiSlot() {
        ArrayList<PhotoSlot> photoSlotList = getPhotoSlotList();
        return photoSlotList != null && photoSlotList.size() > 1;
    }

    /**
     * Joins slot name and mode value, e.g. "p0" and ModeEnlargeCP give "p0-bleed_cap";
     * exportJSONObject strips this suffix again.
     */
    private static String slotKey(String slotName, LayoutMode mode) {
        return String.format("%s-%s", slotName, mode.getValue());
    }

    /**
     * Builds a view class chosen by page type, initializes it with this page and remembers it
     * weakly; each call makes a new view.
     */
    public WDPageView getPageView(Context context, int width, int height, WDPageView.ImageLoadingListener listener,
            WDPageView.DisplayOptions config) {
        WDPageView view = WDPageView.allocPageViewByPageType(context, getPageType());
        view.init(this, width, height, listener, config);
        pageViewRef = new WeakReference<>(view);
        return view;
    }

    /**
     * Same construction with the view's older init signature taking one flag; the second flag is
     * passed as false.
     */
    @Deprecated
    public WDPageView getPageView(Context context, int width, int height, WDPageView.ImageLoadingListener listener,
            boolean flag) {
        WDPageView view = WDPageView.allocPageViewByPageType(context, getPageType());
        view.init(this, width, height, listener, flag, false);
        pageViewRef = new WeakReference<>(view);
        return view;
    }

    /**
     * Same construction, forwarding two flags to the older init signature.
     */
    @Deprecated
    public WDPageView getPageView(Context context, int width, int height, WDPageView.ImageLoadingListener listener,
            boolean flag, boolean flag1) {
        WDPageView view = WDPageView.allocPageViewByPageType(context, getPageType());
        view.init(this, width, height, listener, flag, flag1);
        pageViewRef = new WeakReference<>(view);
        return view;
    }

    /**
     * Same construction, forwarding four flags to the view's init.
     */
    @Deprecated
    public WDPageView getPageView(Context context, int width, int height, WDPageView.ImageLoadingListener listener,
            boolean flag, boolean flag1, boolean flag2, boolean flag3) {
        WDPageView view = WDPageView.allocPageViewByPageType(context, getPageType());
        view.init(this, width, height, listener, flag, flag1, flag2, flag3);
        pageViewRef = new WeakReference<>(view);
        return view;
    }

    /**
     * Forwards to the two-flag variant with both flags false.
     */
    @Deprecated
    public WDPageView getPageView(Context context, int width, int height, WDPageView.ImageLoadingListener listener) {
        return getPageView(context, width, height, listener, false, false);
    }

    /**
     * Null when no view was built yet or the last one has been collected.
     */
    protected WDPageView getPageView() {
        WeakReference<WDPageView> reference = pageViewRef;
        return reference == null ? null : reference.get();
    }

    public WDPage getOriginalPage() {
        WeakReference<WDPage> reference = originalPageRef;
        return reference == null ? null : reference.get();
    }

    public void setOriginalPage(WDPage page) {
        originalPageRef = new WeakReference<>(page);
    }

    /**
     * Write order must match the parcel constructor field for field. Each cache entry is written
     * as key then list, so the map's iteration order does not matter.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(templateId);
        parcel.writeString(templateIdFromOnline);
        parcel.writeString(lastTemplateId);
        parcel.writeString(rasterColorForNoCaptionTemplate);
        parcel.writeMap(overlappedRasterColors);
        LayoutMode layout = this.layout;
        parcel.writeInt(layout == null ? -1 : layout.ordinal());
        PageType pageType = this.pageType;
        parcel.writeInt(pageType != null ? pageType.ordinal() : -1);
        parcel.writeTypedList(photos);
        parcel.writeTypedList(captions);
        parcel.writeInt(cacheCaptionsNormal.size());
        if (cacheCaptionsNormal.size() > 0) {
            for (Map.Entry<String, ArrayList<WDCaption>> entry : cacheCaptionsNormal.entrySet()) {
                parcel.writeString(entry.getKey());
                parcel.writeTypedList(entry.getValue());
            }
        }
        parcel.writeInt(cacheCaptionsSocial.size());
        if (cacheCaptionsSocial.size() > 0) {
            for (Map.Entry<String, ArrayList<WDCaption>> entry : cacheCaptionsSocial.entrySet()) {
                parcel.writeString(entry.getKey());
                parcel.writeTypedList(entry.getValue());
            }
        }
        parcel.writeSerializable(normalModeSlots);
        parcel.writeSerializable(captionModeSlots);
        parcel.writeByte(showLogo ? (byte) 1 : (byte) 0);
        parcel.writeByte(showProfilePhoto ? (byte) 1 : (byte) 0);
        parcel.writeParcelable(currentPhoto, flags);
        parcel.writeByte(textColorChanged ? (byte) 1 : (byte) 0);
        parcel.writeMap(selectedCaptionColors);
        parcel.writeString(candidateSelection);
        parcel.writeByte(defaultSentiment ? (byte) 1 : (byte) 0);
        parcel.writeByte(square ? (byte) 1 : (byte) 0);
        parcel.writeByte(bgManuallySet ? (byte) 1 : (byte) 0);
    }

    /**
     * Copies through the CREATOR of the first matching subclass; the text-only check sits before
     * WDPageInner, so the order of these checks decides which CREATOR a page passing both uses.
     * The copy remembers this page as its original.
     */
    protected WDPage allocWDPageByCopy() {
        WDPage page;
        if (this instanceof WDPageCoverFront) {
            page = CommonUtils.copy((WDPageCoverFront) this, WDPageCoverFront.CREATOR);
        } else if (this instanceof WDPageCoverFrontBack) {
            page = CommonUtils.copy((WDPageCoverFrontBack) this, WDPageCoverFrontBack.CREATOR);
        } else if (this instanceof WDPageCoverRear) {
            page = CommonUtils.copy((WDPageCoverRear) this, WDPageCoverRear.CREATOR);
        } else if (this instanceof WDPageCoverRearBack) {
            page = CommonUtils.copy((WDPageCoverRearBack) this, WDPageCoverRearBack.CREATOR);
        } else if (this instanceof WDPageAddPage) {
            page = CommonUtils.copy((WDPageAddPage) this, WDPageAddPage.CREATOR);
        } else if (this instanceof WDPageInnerTextOnly) {
            page = CommonUtils.copy((WDPageInnerTextOnly) this, WDPageInnerTextOnly.CREATOR);
        } else if (this instanceof WDPageInner) {
            page = CommonUtils.copy((WDPageInner) this, WDPageInner.CREATOR);
        } else {
            page = null;
        }
        page.setOriginalPage(this);
        return page;
    }

    /**
     * Sets parent and background on the copy, neither of which writeToParcel carries; because
     * setPageBg saves, making a copy of a page with a parent saves the book. All photos, the
     * current photo, captions and a rear cover's dedication are then pointed at the copy.
     * getAllCaptions also sorts the copy's caption list.
     */
    public WDPage copy() {
        WDPage page = allocWDPageByCopy();
        page.setParent(parentBook);
        page.setPageBg(pageBg);
        ArrayList<WDPhoto> allPhotos = (ArrayList<WDPhoto>) page.getAllPhotos();
        if (allPhotos != null) {
            for (int i = 0; i < allPhotos.size(); i++) {
                allPhotos.get(i).setParent(page);
            }
        }
        WDPhoto currentPhoto = page.currentPhoto;
        if (currentPhoto != null) {
            currentPhoto.setParent(page);
        }
        ArrayList<WDCaption> allCaptions = page.getAllCaptions();
        if (allCaptions != null) {
            for (int i = 0; i < allCaptions.size(); i++) {
                allCaptions.get(i).setParent(page);
            }
        }
        if (page.isCoverRear()) {
            WDCaption dedicationCaption = page.getDedicationCaption();
            if (dedicationCaption != null) {
                dedicationCaption.setParent(page);
            }
        }
        return page;
    }

    /**
     * Drops every moved slot in both families, returning all slots to template geometry.
     */
    public void resetAdjustSlots() {
        HashMap<String, PhotoSlot> normalModeSlots = this.normalModeSlots;
        if (normalModeSlots != null && normalModeSlots.size() > 0) {
            this.normalModeSlots.clear();
        }
        HashMap<String, PhotoSlot> captionModeSlots = this.captionModeSlots;
        if (captionModeSlots != null && captionModeSlots.size() > 0) {
            this.captionModeSlots.clear();
        }
    }

    public boolean isFullBleedLayout() {
        return layout == LayoutMode.ModeEnlarge || layout == LayoutMode.ModeEnlargeCP;
    }

    /**
     * Maps a raster text area onto the photo shown in slot and returns the overlap as fractions of
     * the displayed photo, or null when slot is missing or nothing overlaps. The area is copied
     * first, so the caller's object is not changed. Full-bleed layouts add bleed from the book
     * dimensions: front covers use cover values, every other type rear values.
     */
    public RectF findTextAreaOnPhoto(int viewWidth, int viewHeight, RasterArea area, PhotoSlot slot) {
        RasterArea textArea = CommonUtils.copySerializable(area);
        float printPageWidth = DimensionHelper.getInstance().getPrintPageWidth(getParent());
        float printPageHeight = DimensionHelper.getInstance().getPrintPageHeight(getParent());
        float bleedHeight;
        float bleedLeft;
        float bleedWidth;
        float bleedTop;
        if (isFullBleedLayout()) {
            PhotoBook parent = getParent();
            DimensionHelper.DimensionModel dimension;
            if (parent != null) {
                dimension = DimensionHelper.getInstance().getDimension(parent.getDimensionVersion(), parent.isSquare());
            } else {
                dimension = null;
            }
            if (pageType == PageType.CoverFront) {
                bleedLeft = dimension.bleedCoverLeft;
            } else {
                bleedLeft = dimension.bleedRearLeft;
            }
            float bleedRight = pageType == PageType.CoverFront ? dimension.bleedCoverRight : dimension.bleedRearRight;
            if (pageType == PageType.CoverFront) {
                bleedTop = dimension.bleedCoverTop;
            } else {
                bleedTop = dimension.bleedRearTop;
            }
            bleedHeight = (pageType == PageType.CoverFront ? dimension.bleedCoverBottom : dimension.bleedRearBottom)
                    + bleedTop;
            bleedWidth = bleedRight + bleedLeft;
        } else {
            bleedHeight = 0.0F;
            bleedLeft = 0.0F;
            bleedWidth = 0.0F;
            bleedTop = 0.0F;
        }
        if (slot == null) {
            return null;
        }
        // Slot size in print units; everything below is measured in these units until the final
        // division.
        float slotWidth = printPageWidth * slot.width;
        float slotHeight = printPageHeight * slot.height;
        // A text area starting before the slot is clamped to the slot's start and given the slot's
        // full size on that axis.
        if (textArea.x < slot.x) {
            textArea.x = slot.x;
            textArea.width = slot.width;
        }
        if (textArea.y < slot.y) {
            textArea.y = slot.y;
            textArea.height = slot.height;
        }
        RectF textRatio = new RectF();
        textRatio.left = (textArea.x - slot.x) / slot.width;
        textRatio.top = (textArea.y - slot.y) / slot.height;
        textRatio.right = textArea.width / slot.width + textRatio.left;
        textRatio.bottom = textArea.height / slot.height + textRatio.top;
        // Rotation turns the ratio box about its top-left corner and mapRect replaces it with the
        // bounding box of the result.
        if (Float.compare(textArea.rotation, 0.0F) != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(textArea.rotation, textRatio.left, textRatio.top);
            matrix.mapRect(textRatio);
        }
        // only the middle half of the text area is considered
        float width = textRatio.width();
        // Example: ratio left 0.2 and right 0.6, width 0.4, become left 0.3 and right 0.5.
        textRatio.left += width / 4.0F;
        textRatio.right = textRatio.left + width / 2.0F;
        Logger.d("FindTextRect", "textSlotRatio:" + textRatio.toString());
        RectF textRect = new RectF();
        textRect.left = textRatio.left * slotWidth;
        textRect.top = textRatio.top * slotHeight;
        textRect.right = textRect.left + textRatio.width() * slotWidth;
        textRect.bottom = textRect.top + textRatio.height() * slotHeight;
        // The photo's own fit flag wins; without edit info the slot's default is used.
        WDPhoto photo = getPhoto(slot.name);
        boolean fitInit;
        if (photo != null && photo.getEditInfo() != null) {
            fitInit = photo.getEditInfo().fit_init;
        } else {
            Logger.d("WDPage",
                    "findTextAreaOnPhoto--->currentPhoto==null || currentPhoto.getEditInfo()==null!");
            fitInit = slot.isFitInit();
        }
        PhotoItem selectedPhoto;
        if (photo != null) {
            selectedPhoto = photo.getSelectedPhoto();
        } else {
            selectedPhoto = null;
        }
        // Computes how the image is scaled into the slot plus bleed at view size, then places it
        // with the page's anchor, giving the photo rectangle in the same print units.
        PhotoEditHelperBase.ProperRectOption properScaleOption = PageEditHelper.getProperScaleOption(this,
                slotWidth, slotHeight, viewWidth, viewHeight, isFullBleedLayout(),
                pageType == PageType.CoverFront || pageType == PageType.CoverRear, false, fitInit,
                selectedPhoto != null ? selectedPhoto.getPreview() : null,
                new SizeF(selectedPhoto != null ? selectedPhoto.getImageWidth() : 0.0F,
                selectedPhoto != null ? selectedPhoto.getImageHeight() : 0.0F));
        RectF photoRect = PageEditHelper.calcProperRect(
                new RectF(0.0F, 0.0F, slotWidth + bleedWidth, slotHeight + bleedHeight),
                new RectF(0.0F, 0.0F, viewWidth, viewHeight), properScaleOption,
                PageEditHelper.getAnchor(this, fitInit));
        float photoWidth;
        // A non-positive left means the image overflows horizontally: the overflow plus left bleed
        // becomes the offset and the window is one slot wide. A positive left means the image is
        // inset, so it is negated to a leftward offset.
        if (photoRect.left <= 0.0F) {
            photoWidth = photoRect.width();
            photoRect.left = Math.abs(photoRect.left - bleedLeft);
            photoRect.right = photoRect.left + slotWidth;
        } else {
            photoRect.left *= -1.0F;
            photoWidth = photoRect.width();
        }
        float photoHeight;
        // Vertical counterpart of the horizontal case: overflow plus top bleed becomes the offset,
        // an inset becomes a negative offset.
        if (photoRect.top <= 0.0F) {
            photoHeight = photoRect.height();
            photoRect.top = Math.abs(photoRect.top - bleedTop);
            photoRect.bottom = photoRect.top + slotHeight;
        } else {
            photoRect.top *= -1.0F;
            photoHeight = photoRect.height();
        }
        // The user's pan offsets are fractions of the displayed photo size and shift the visible
        // window further.
        if (photo != null && photo.getEditInfo() != null) {
            PhotoEditHelperBase.ImageMeta editInfo = photo.getEditInfo();
            float offsetX = editInfo.offsetX * photoWidth;
            float offsetY = editInfo.offsetY * photoHeight;
            photoRect.left -= offsetX;
            photoRect.top -= offsetY;
            photoRect.right = photoRect.left + slotWidth;
            photoRect.bottom = photoRect.top + slotHeight;
        }
        RectF textOnPhoto = new RectF();
        textOnPhoto.left = photoRect.left + textRect.left;
        textOnPhoto.top = photoRect.top + textRect.top;
        textOnPhoto.right = textOnPhoto.left + textRect.width();
        textOnPhoto.bottom = textOnPhoto.top + textRect.height();
        if (photoRect.left < 0.0F) {
            photoRect.left = 0.0F;
        }
        if (photoRect.top < 0.0F) {
            photoRect.top = 0.0F;
        }
        // Only overlapping rectangles get a result; the window is intersected with the text box
        // and divided by the photo size, giving 0..1 coordinates in the photo.
        if (!(textOnPhoto.right <= photoRect.left) && !(textOnPhoto.bottom <= photoRect.top)
                && !(textOnPhoto.left >= photoRect.right) && !(textOnPhoto.top >= photoRect.bottom)) {
            if (photoRect.intersect(textOnPhoto)) {
                RectF result = new RectF();
                result.left = photoRect.left / photoWidth;
                result.top = photoRect.top / photoHeight;
                result.right = result.left + photoRect.width() / photoWidth;
                result.bottom = result.top + photoRect.height() / photoHeight;
                Logger.d("FindTextRect", "TextRect:" + result.toString());
                return result;
            }
            return null;
        }
        return null;
    }

    /**
     * Reports the value last taken from a cover photo by load or exportJSONObject, true if neither
     * has set it.
     */
    public boolean isHasFitInitForCover() {
        return fitInitForCover;
    }

    /**
     * Finds the template's caption slot with this tag tied to the first photo slot of the current
     * layout, then returns the caption on that slot name, or null.
     */
    public WDCaption getTypedCaption(PhotoSlotBase.SlotTag type) {
        ArrayList<PhotoSlot> photoSlots = getLayoutTemplate().getLayoutTemplatePhotoSlots(getLayout());
        if (photoSlots != null && !photoSlots.isEmpty()) {
            PhotoSlotBase typedCaptionSlot = getLayoutTemplate()
                    .getTypedCaptionSlot(getLayout(), photoSlots.get(0).name, type);
            if (typedCaptionSlot != null) {
                ArrayList<WDCaption> captions = this.captions;
                if (captions != null && captions.size() > 0) {
                    for (WDCaption caption : this.captions) {
                        if (caption != null && !TextUtils.isEmpty(caption.getSlotName())
                                && caption.getSlotName().equals(typedCaptionSlot.name)) {
                            return caption;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * True only when a template resolves and is social.
     */
    public boolean isSocialMode() {
        return getLayoutTemplate() != null && getLayoutTemplate().isSocialTemplate();
    }

    /**
     * Picks a social template for a single-slot page of a social book holding a social photo.
     * Wider-than-tall photos take the first template of shape 2; taller-than-wide prefer shape 0
     * and squarish ones shape 1, each preferring position 2 on even page indexes and position 1 on
     * odd ones. Example: page index 3, portrait: first shape-0 template at position 1. Otherwise
     * the last template of the right shape, else the first template.
     */
    public LayoutTemplate getSocialTemplateByPhoto(PhotoItem item) {
        if (item == null) {
            Logger.e("WDPage", "getSocialTemplateByPhoto--->photo==null");
            return null;
        }
        if (!parentBook.isSocialBook()) {
            Logger.e("WDPage", "getSocialTemplateByPhoto--->not a Social book");
            return null;
        }
        if (isMultiSlot()) {
            Logger.e("WDPage", "getSocialTemplateByPhoto--->not a single slot");
            return null;
        }
        if (!item.getSource().isSocial()) {
            Logger.e("WDPage", "getSocialTemplateByPhoto--->not a Social photo");
            return null;
        }
        int squareFlag = this.square ? 1 : 0;
        ArrayList<LayoutTemplate> templates = LayoutTemplateManager.getInstance().getSocialBookTemplatesByPosition(squareFlag, -1);
        if (templates != null && templates.size() > 0) {
            LayoutTemplate fallback = templates.get(0);
            int pageIndex = parentBook.getPageIndex(this);
            if (!PageEditHelper.isSelectSuqareSize(new RectF(0.0F, 0.0F,
                    item.getImageWidth(), item.getImageHeight()))) {
                if (item.getImageWidth() > item.getImageHeight()) {
                    for (LayoutTemplate template : templates) {
                        if (template.getPhotoSharp() == 2) {
                            return template;
                        }
                    }
                    return fallback;
                }
                // Equal width and height without passing the square-size test falls through to the
                // first template.
                if (item.getImageWidth() < item.getImageHeight()) {
                    for (LayoutTemplate template : templates) {
                        if (template.getPhotoSharp() == 0) {
                            int parity = pageIndex % 2;
                            // prefer the template placed for this page's side
                            if (parity == 0 && template.getPosition() == 2 || parity == 1 && template.getPosition() == 1) {
                                return template;
                            }
                            fallback = template;
                        }
                    }
                    return fallback;
                }
                return fallback;
            }
            for (LayoutTemplate template : templates) {
                if (template.getPhotoSharp() == 1) {
                    int parity = pageIndex % 2;
                    if (parity == 0 && template.getPosition() == 2 || parity == 1 && template.getPosition() == 1) {
                        return template;
                    }
                    fallback = template;
                }
            }
            return fallback;
        }
        Logger.e("WDPage", "getSocialTemplateByPhoto--->templates==null");
        return null;
    }

    /**
     * Only the null and multi-slot checks look at the photo; the result is the manager's default
     * template for this page's squareness.
     */
    public LayoutTemplate getNormalTemplateByPhoto(PhotoItem item) {
        if (item == null) {
            Logger.e("WDPage", "getNormalTemplateByPhoto--->photo==null");
            return null;
        }
        if (isMultiSlot()) {
            Logger.e("WDPage", "getNormalTemplateByPhoto--->not a single slot");
            return null;
        }
        return LayoutTemplateManager.getInstance().getDefaultLayoutTemplate(square);
    }

    /**
     * Chooses a social template when the photo is social and the book still has valid social data
     * for it, else a normal one. Crossing between the two kinds clears caption caches that hold
     * nothing for this item. The mode is then mapped: social to normal drops caption variants,
     * normal to social turns default into enlarge. Cached captions are restored, and in social
     * books that step already saves whatever save says.
     */
    public boolean switchTemplateBetweenNormalAndSocial(PhotoItem item, boolean save, LayoutMode mode) {
        if (item == null) {
            Logger.e("WDPage", "switchTemplateBetweenNormalAndSocial--->photo==null");
            return false;
        }
        LayoutTemplate layoutTemplate = getLayoutTemplate();
        LayoutTemplate newTemplate;
        if (!parentBook.isSocialMetaAllInvalid(this, item) && item.getSource().isSocial()) {
            newTemplate = getSocialTemplateByPhoto(item);
        } else {
            newTemplate = getNormalTemplateByPhoto(item);
        }
        if (newTemplate == null) {
            Logger.e("WDPage", "switchTemplateBetweenNormalAndSocial--->template==null");
            return false;
        }
        if (layoutTemplate.isSocialTemplate() && !newTemplate.isSocialTemplate()
                || !layoutTemplate.isSocialTemplate() && newTemplate.isSocialTemplate()) {
            if (!cacheCaptionsSocial.containsKey(item.getItemID())) {
                cacheCaptionsSocial.clear();
            }
            if (!cacheCaptionsNormal.containsKey(item.getItemID())) {
                cacheCaptionsNormal.clear();
            }
        }
        setLayoutTemplateLocal(newTemplate);
        if (layoutTemplate.isSocialTemplate() && !newTemplate.isSocialTemplate()) {
            if (mode == LayoutMode.ModeDefaultCP) {
                mode = LayoutMode.ModeDefault;
            } else if (mode == LayoutMode.ModeEnlargeCP) {
                mode = LayoutMode.ModeEnlarge;
            }
        }
        if (!layoutTemplate.isSocialTemplate() && newTemplate.isSocialTemplate()) {
            if (mode == LayoutMode.ModeDefault) {
                mode = LayoutMode.ModeEnlarge;
            } else if (mode == LayoutMode.ModeDefaultCP) {
                mode = LayoutMode.ModeEnlargeCP;
            }
        }
        setLayoutLocal(mode);
        getCaptionCacheByPhotoItem(item);
        if (save) {
            getParent().save();
        }
        return true;
    }

    /**
     * Rebuilds the captions from the photo's social metadata for each typed slot the template ties
     * to this photo's slot. Each caption is added before its text is set, so it already has a
     * parent while the text is applied.
     */
    public void addSicialCaptions(WDPhoto photo, PhotoItem item) {
        removeCaptions();
        LayoutTemplate layoutTemplate = getLayoutTemplate();
        PhotoSlotBase likeSlot = layoutTemplate.getTypedCaptionSlot(getLayout(), photo.getSlotName(),
                PhotoSlotBase.SlotTag.Like);
        if (likeSlot != null) {
            WDCaption caption = new WDCaption(this, likeSlot);
            try {
                caption.setSlotName(likeSlot.name);
                addCaptionLocal(caption);
                // No likes leaves the like caption empty instead of showing a zero count.
                caption.setContent(item.likesCount > 0 ? caption.formatSocialLikeContent(item.likesCount) : "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        PhotoSlotBase commentsSlot = layoutTemplate.getTypedCaptionSlot(getLayout(), photo.getSlotName(),
                PhotoSlotBase.SlotTag.Comments);
        if (commentsSlot != null) {
            WDCaption caption = new WDCaption(this, commentsSlot);
            try {
                caption.setSlotName(commentsSlot.name);
                addCaptionLocal(caption);
                caption.setContent(item.comment);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        PhotoSlotBase locationSlot = layoutTemplate.getTypedCaptionSlot(getLayout(), photo.getSlotName(),
                PhotoSlotBase.SlotTag.Location);
        if (locationSlot != null) {
            WDCaption caption = new WDCaption(this, locationSlot);
            try {
                caption.setSlotName(locationSlot.name);
                addCaptionLocal(caption);
                String location = item.location;
                caption.setContent(location == null ? null : location.trim());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        PhotoSlotBase dateSlot = layoutTemplate.getTypedCaptionSlot(getLayout(), photo.getSlotName(),
                PhotoSlotBase.SlotTag.Date);
        if (dateSlot != null) {
            WDCaption caption = new WDCaption(this, dateSlot);
            try {
                caption.setSlotName(dateSlot.name);
                addCaptionLocal(caption);
                try {
                    // Day-first pattern for UK, Ireland, India, France and French-speaking
                    // Belgium, month-first elsewhere; UTC formatting keeps the shown day
                    // independent of the device time zone.
                    SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
                    if (!CountryLocale.isUK() && !CountryLocale.isIE() && !CountryLocale.isIN()) {
                        if (CountryLocale.isFR() || CountryLocale.isBE() && CountryLocale.isLaunguageFR()) {
                            format = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
                        }
                    } else {
                        format = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
                    }
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    caption.setContent(format.format(new Date(item.photoLatestModified)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Non-social books get the live captions back untouched. Otherwise, on a cache hit the
     * captions become a shallow clone of the cached list, so the same caption objects are shared
     * with the cache, and a normal template in a no-caption mode is moved to its social
     * counterpart. On a miss the captions are cleared and rebuilt only when photo and template are
     * both social. The book is saved at the end.
     */
    public ArrayList<WDCaption> getCaptionCacheByPhotoItem(PhotoItem item) {
        PhotoBook parentBook = this.parentBook;
        if (parentBook != null && !parentBook.isSocialBook()) {
            Logger.e("WDPage", "getCaptionCacheByPhotoItem--->not a social book");
            return this.captions;
        }
        if (item == null) {
            Logger.e("WDPage", "getCaptionCacheByPhotoItem--->photo==null");
            return null;
        }
        if (isMultiSlot()) {
            Logger.e("WDPage", "getCaptionCacheByPhotoItem--->isMultiSlot");
            return null;
        }
        ArrayList<WDCaption> cached;
        if (!this.parentBook.isSocialMetaAllInvalid(this, item) && item.getSource().isSocial() && isSocialMode()) {
            cached = cacheCaptionsSocial.get(item.getItemID());
        } else {
            cached = cacheCaptionsNormal.get(item.getItemID());
        }
        if (cached != null) {
            ArrayList<WDCaption> captions = this.captions;
            if (captions != null) {
                captions.clear();
            }
            for (WDCaption caption : this.captions = (ArrayList<WDCaption>) cached.clone()) {
                if (caption.getParent() != this) {
                    caption.setParent(this);
                }
            }
            if (!getLayoutTemplate().isSocialTemplate()
                    && (getLayout() == LayoutMode.ModeDefault || getLayout() == LayoutMode.ModeEnlarge)) {
                setLayoutLocal(LayoutTemplate.convertNormalModeToSocialMode(getLayout()));
            }
        } else {
            ArrayList<WDCaption> captions = this.captions;
            if (captions != null) {
                captions.clear();
            }
            List<WDPhoto> allPhotos = getAllPhotos();
            List<PhotoItem> allPhotoItems = getAllPhotoItems();
            LayoutTemplate layoutTemplate = getLayoutTemplate();
            if (item.isSocialPhoto() && layoutTemplate.isSocialTemplate()) {
                addSicialCaptions(allPhotos.get(0), allPhotoItems.get(0));
            }
        }
        doSave();
        return this.captions;
    }

    public HashMap<String, ArrayList<WDCaption>> getCacheCaptionsSocial() {
        return cacheCaptionsSocial;
    }

    public void setCacheCaptionsSocial(HashMap<String, ArrayList<WDCaption>> cache) {
        cacheCaptionsSocial = cache;
    }

    public HashMap<String, ArrayList<WDCaption>> getCacheCaptionsNormal() {
        return cacheCaptionsNormal;
    }

    public void setCacheCaptionsNormal(HashMap<String, ArrayList<WDCaption>> cache) {
        cacheCaptionsNormal = cache;
    }

    /**
     * Stores a shallow snapshot of the current captions under the item id, choosing the social or
     * normal cache by the same rule getCaptionCacheByPhotoItem reads with; the caption objects
     * themselves are shared, not copied.
     */
    public void setCaptionCacheByPhotoItem(PhotoItem item) {
        PhotoBook parentBook = this.parentBook;
        if (parentBook != null && !parentBook.isSocialBook()) {
            Logger.e("WDPage", "setCaptionCacheByPhotoItem--->not a social book");
            return;
        }
        if (item == null) {
            Logger.e("WDPage", "setCaptionCacheByPhotoItem--->photo==null");
            return;
        }
        if (isMultiSlot()) {
            Logger.e("WDPage", "setCaptionCacheByPhotoItem--->isMultiSlot");
            return;
        }
        ArrayList<WDCaption> snapshot = (ArrayList<WDCaption>) captions.clone();
        if (!this.parentBook.isSocialMetaAllInvalid(this, item) && item.getSource().isSocial() && isSocialMode()) {
            cacheCaptionsSocial.put(item.getItemID(), snapshot);
        } else {
            cacheCaptionsNormal.put(item.getItemID(), snapshot);
        }
    }

    /**
     * Computes the starting crop of a photo from face data. It needs a slot name, a photo and a
     * bitmap with non-zero size, and leaves edit info that is not at its defaults unless force is
     * set. Example: pageWidth 800 and ratio 1.25 give pageHeight 1000, and a slot 0.5 wide and 0.4
     * tall gets a 400×400 frame. After fitting and face placement the no-blank limit runs, the
     * result is stored, and raster overlap is checked last.
     */
    public void initEditInfo_IgnoreOffset(String slotName, WDPhoto photo, PhotoEditHelperBase.BitmapObject bitmap,
            boolean ignoreOffset, boolean force) {
        if (!TextUtils.isEmpty(slotName) && bitmap != null && photo != null && bitmap.getWidth() != 0
                && bitmap.getHeight() != 0) {
            if (!force && photo.getEditInfo() != null && !photo.getEditInfo().isDefaultValue(ignoreOffset)) {
                Logger.e("face_detect",
                        "initEditInfo--->Do face detection! photo.getEditInfo()!=null && !photo.getEditInfo().isDefaultValue()");
                return;
            }
            photo.clearEditInfo();
            Logger.d(TAG, "initEditInfo--->Do face detection!");
            // the page is measured at a reference width of 400dp
            float pageRatio = getPageRatio();
            float pageWidth = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400.0F);
            float pageHeight = pageRatio * pageWidth;
            PhotoSlot photoSlot = getPhotoSlot(slotName);
            if (photoSlot == null) {
                Logger.e("face_detect", "initEditInfo--->Do face detection! photoSlot==null");
                return;
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    CommonUtils.mathRound2Int(photoSlot.width * pageWidth),
                    CommonUtils.mathRound2Int(photoSlot.height * pageHeight));
            params.leftMargin = CommonUtils.mathRound2Int(photoSlot.x * pageWidth);
            params.topMargin = CommonUtils.mathRound2Int(photoSlot.y * pageHeight);
            PageEditHelper helper = new PageEditHelper();
            helper.setWDPage(this);
            helper.setViewSize(new SizeF(params.width, params.height));
            helper.setBleeding(generateBleeding(slotName, new SizeF(pageWidth, pageHeight), false));
            helper.setFrameSize(new SizeF(params.width, params.height));
            helper.setBitmap(bitmap);
            helper.setUrl(photo.getSelectedPhoto().getPreview());
            helper.setBitmapOrgSize(new SizeF(photo.getSelectedPhoto().getImageWidth(),
                    photo.getSelectedPhoto().getImageHeight()));
            PhotoItem selectedPhoto = photo.getSelectedPhoto();
            if (selectedPhoto != null && selectedPhoto.hasEyePosition()) {
                helper.setTotalFace(selectedPhoto.totalFace);
                helper.setEyeCenter(new PointF((float) selectedPhoto.eyeCenterX, (float) selectedPhoto.eyeCenterY));
            } else {
                Logger.e("face_detect", "initEditInfo--->no face data!");
            }
            updatePhotoEditHelperFitInit(photoSlot, photo, helper);
            helper.doFaceDetect(selectedPhoto.getItemID());
            updatePhotoEditHelperFitInit(photoSlot, photo, helper);
            helper.applyNoBlankLimit();
            photo.setEditInfo(helper.getRelativeMeta());
            photo.setPhotoEditHelper(helper);
            initEditInfo_checkRasterOverlapped(helper, photo);
            return;
        }
        Logger.e("face_detect",
                "initEditInfo--->Do face detection! TextUtils.isEmpty(slotName) || bitmap==null || photo==null");
    }

    /**
     * Normal entry point: offsets count when judging edit info as default, and existing edits are
     * respected.
     */
    public void initEditInfo(String slotName, WDPhoto photo, PhotoEditHelperBase.BitmapObject bitmap) {
        initEditInfo_IgnoreOffset(slotName, photo, bitmap, false, false);
    }

    /**
     * Runs face placement even when the photo already has non-default edit info.
     */
    public void forceEditInfoDoFaceDetection(String slotName, WDPhoto photo, PhotoEditHelperBase.BitmapObject bitmap,
            boolean ignoreOffset) {
        initEditInfo_IgnoreOffset(slotName, photo, bitmap, false, true);
    }

    /**
     * Builds the same helper as initEditInfo_IgnoreOffset but without face detection, and answers
     * true when the stored edit info equals that plain fit exactly. Missing inputs or an unknown
     * slot give false.
     */
    public boolean checkNeedDoFaceDetectAgain(String slotName, WDPhoto photo, PhotoEditHelperBase.BitmapObject bitmap) {
        if (!TextUtils.isEmpty(slotName) && bitmap != null && photo != null && bitmap.getWidth() != 0
                && bitmap.getHeight() != 0) {
            float pageRatio = getPageRatio();
            float pageWidth = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400.0F);
            float pageHeight = pageRatio * pageWidth;
            PhotoSlot photoSlot = getPhotoSlot(slotName);
            if (photoSlot == null) {
                Logger.e(TAG, "checkNeedDoFaceDetectAgain: photoSlot == null");
                return false;
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    CommonUtils.mathRound2Int(photoSlot.width * pageWidth),
                    CommonUtils.mathRound2Int(photoSlot.height * pageHeight));
            params.leftMargin = CommonUtils.mathRound2Int(photoSlot.x * pageWidth);
            params.topMargin = CommonUtils.mathRound2Int(photoSlot.y * pageHeight);
            PageEditHelper helper = new PageEditHelper();
            helper.setWDPage(this);
            helper.setViewSize(new SizeF(params.width, params.height));
            helper.setBleeding(generateBleeding(slotName, new SizeF(pageWidth, pageHeight), false));
            helper.setFrameSize(new SizeF(params.width, params.height));
            helper.setBitmap(bitmap);
            helper.setUrl(photo.getSelectedPhoto().getPreview());
            helper.setBitmapOrgSize(new SizeF(photo.getSelectedPhoto().getImageWidth(),
                    photo.getSelectedPhoto().getImageHeight()));
            PhotoEditHelperBase.ImageMeta metaWithoutFaceDetection = helper.getMetaWithoutFaceDetection();
            Logger.d("face_detect",
                    "checkNeedDoFaceDetectAgain--->" + photo.getEditInfo() + ", ---- " + metaWithoutFaceDetection);
            if (helper.isMetaFullEqual(photo.getEditInfo(), metaWithoutFaceDetection)) {
                return true;
            }
            Logger.d("face_detect",
                    new StringBuilder().append("checkNeedDoFaceDetectAgain--->bRet = ").append(false).toString());
            return false;
        }
        Logger.e("face_detect",
                "checkNeedDoFaceDetect--->Do face detection! TextUtils.isEmpty(slotName) || bitmap==null || photo==null");
        return false;
    }

    /**
     * Only checks its inputs and logs which is null; it changes no state.
     */
    public void updatePhotoEditHelperFitInit(PhotoSlot photoSlot, WDPhoto photo, PageEditHelper helper) {
        if (photoSlot == null) {
            Logger.e(TAG, "setWDPhotoFitInit--->photoSlot==null!");
            return;
        }
        if (helper == null) {
            Logger.e(TAG, "setWDPhotoFitInit--->photoEditHelper==null!");
        }
    }

    /**
     * Recomputes face-based crops for every photo after a layout change. Edit info at defaults is
     * marked as not user-edited, and ignoreOffset true lets a photo whose only change is a pan
     * still count as default and be placed again. The bitmap passed is built from the item id and
     * image size.
     */
    public void updateAllPhotoFaceDetectEditInfo_IgnoreOffset() {
        for (WDPhoto photo : getAllPhotos()) {
            photo.setUseFaceInfo(true);
            PhotoEditHelperBase.ImageMeta editInfo = photo.getEditInfo();
            if (editInfo != null && editInfo.isDefaultValue(false)) {
                photo.setImageEdited(false);
            }
            if (photo.getSelectedPhoto() != null) {
                initEditInfo_IgnoreOffset(photo.getSlotName(), photo,
                        new PhotoEditHelperBase.BitmapObject(photo.getSelectedPhoto().getItemID(),
                        photo.getSelectedPhoto().getImageWidth(), photo.getSelectedPhoto().getImageHeight()), true,
                        false);
            }
        }
    }

    private float getPageRatio() {
        return DimensionHelper.getInstance().getPageRatio(getParent());
    }

    private boolean isEnlargeLayout() {
        return getLayout() == LayoutMode.ModeEnlarge || getLayout() == LayoutMode.ModeEnlargeCP;
    }

    /**
     * Returns bleed insets in pixels of size, negative so they push a frame outward; no-enlarge
     * layouts get all zeros. Covers use cover values and all other pages use page values by index
     * parity, with even indexes taking the odd-page figures. Example: left bleed 3 on a print
     * width of 200 and a 400-pixel size give -6.
     */
    public RectF generateBleeding(String slotName, SizeF size, boolean withSpine) {
        float right;
        float top;
        float bottom;
        float left;
        if (isEnlargeLayout()) {
            PageType pageType = getPageType();
            DimensionHelper.DimensionModel model = null;
            PhotoBook parent = getParent();
            if (parent != null) {
                model = DimensionHelper.getInstance().getDimension(parent.getDimensionVersion(), parent.isSquare());
            }
            float coverLeft;
            if (pageType == PageType.CoverFront) {
                coverLeft = model.bleedCoverLeft;
            } else {
                coverLeft = model.bleedRearLeft;
            }
            float coverRight;
            if (pageType == PageType.CoverFront) {
                coverRight = model.bleedCoverRight;
            } else {
                coverRight = model.bleedRearRight;
            }
            float coverTop = pageType == PageType.CoverFront ? model.bleedCoverTop : model.bleedRearTop;
            float coverBottom = pageType == PageType.CoverFront ? model.bleedCoverBottom : model.bleedRearBottom;
            float spineOffset;
            // The spine share is the spread width over the divisor; it narrows the cover's left
            // bleed and widens its right.
            if (withSpine) {
                float spreadWidth;
                int divisor;
                if (square) {
                    spreadWidth = model.printPageWidth * ArrangePageLayout.squareSpreadRatio;
                    divisor = ArrangePageLayout.squareSpreadDivisor;
                } else {
                    spreadWidth = model.printPageWidth * ArrangePageLayout.spreadRatio;
                    divisor = ArrangePageLayout.spreadDivisor;
                }
                spineOffset = spreadWidth / divisor;
                coverLeft -= spineOffset;
                coverRight += spineOffset;
            } else {
                spineOffset = 0.0F;
            }
            float pageLeft;
            float pageRight;
            float pageTop;
            float pageBottom;
            if (getParent().getPageIndex(this) % 2 == 0) {
                pageLeft = model.bleedOddPageLeft;
                pageRight = model.bleedOddPageRight;
                pageTop = model.bleedOddPageTop;
                pageBottom = model.bleedOddPageBottom;
            } else {
                pageLeft = model.bleedEvenPageLeft;
                pageRight = model.bleedEvenPageRight;
                pageTop = model.bleedEvenPageTop;
                pageBottom = model.bleedEvenPageBottom;
            }
            // Falls back to the helper's print size when the dimension model gives zero, so the
            // ratios below never divide by zero.
            SizeF printSize = new SizeF(model.printPageWidth, model.printPageHeight);
            if (model.printPageWidth == 0.0F || model.printPageHeight == 0.0F) {
                printSize = new SizeF(DimensionHelper.getInstance().getPrintPageWidth(getParent()),
                        DimensionHelper.getInstance().getPrintPageHeight(getParent()));
            }
            boolean isCoverPage = pageType == PageType.CoverFront || pageType == PageType.CoverRear;
            float bleedTop = !isCoverPage ? pageTop : coverTop;
            float bleedBottom = !isCoverPage ? pageBottom : coverBottom;
            float bleedLeft = !isCoverPage ? pageLeft : coverLeft;
            float rightRatio = (!isCoverPage ? pageRight : coverRight) / printSize.width;
            float topRatio = bleedTop / printSize.height;
            float bottomRatio = bleedBottom / printSize.height;
            float leftRatio = bleedLeft / printSize.width;
            float rightPixels = rightRatio * size.getWidth();
            float topPixels = topRatio * size.getHeight();
            float bottomPixels = bottomRatio * size.getHeight();
            left = leftRatio * size.getWidth() * -1.0F;
            right = rightPixels * -1.0F;
            top = topPixels * -1.0F;
            float fullBottom = bottomPixels * -1.0F;
            float spinePixels;
            if (isCoverPage && withSpine) {
                spinePixels = -1.0F * (spineOffset / printSize.width * size.getWidth());
            } else {
                spinePixels = 0.0F;
            }
            // From version 1.5 on, a side farther than exceedRatio from its page edge gets no
            // bleed, apart from the spine shift on covers with spine. The bottom ends at full
            // bleed only when the slot's bottom reaches the page bottom. Older books and unknown
            // slots keep all four full bleeds.
            PhotoSlot photoSlot = getPhotoSlot(slotName);
            // from book version 1.5 on, only slots touching the page edge bleed
            if (photoSlot != null && AppUtils.compareBookVersion(PhotoBookManager.getBookVersion(this), "1.5") >= 0) {
                if (Math.abs(photoSlot.x - 0.0F) >= model.exceedRatio) {
                    if (isCoverPage && withSpine) {
                        left = 0.0F - spinePixels;
                    } else {
                        left = 0.0F;
                    }
                }
                if (Math.abs(photoSlot.y - 0.0F) >= model.exceedRatio) {
                    top = 0.0F;
                }
                if (Math.abs(photoSlot.x + photoSlot.width - 1.0F) >= model.exceedRatio) {
                    if (isCoverPage && withSpine) {
                        bottom = 0.0F;
                        right = spinePixels + 0.0F;
                    } else {
                        bottom = 0.0F;
                        right = 0.0F;
                    }
                } else {
                    bottom = 0.0F;
                }
                if (!(Math.abs(photoSlot.y + photoSlot.height - 1.0F) >= model.exceedRatio)) {
                    bottom = fullBottom;
                }
            } else {
                bottom = fullBottom;
            }
        } else {
            bottom = 0.0F;
            left = 0.0F;
            right = 0.0F;
            top = 0.0F;
        }
        return new RectF(left, top, right, bottom);
    }

    public boolean isPhotoEditedOutside() {
        return photoEditedOutside;
    }

    public void setPhotoEditedOutside(boolean photoEditedOutside) {
        this.photoEditedOutside = photoEditedOutside;
    }

    /**
     * Picks the direction from the current mode: default modes enlarge, enlarge modes shrink.
     */
    public void switchBetweenEnlargeShrink() {
        if (getLayout() != LayoutMode.ModeDefault && getLayout() != LayoutMode.ModeDefaultCP) {
            switchBetweenEnlargeShrink(false);
        } else {
            switchBetweenEnlargeShrink(true);
        }
    }

    /**
     * Mask templates never switch, and the template must list the opposite bleed mode of the same
     * caption family. Enlarging first restores a comment caption that was cut to fit, saving that
     * change. After the switch every photo's face-based crop is recomputed, then the book is
     * saved.
     */
    public void switchBetweenEnlargeShrink(boolean enlarge) {
        if (isMaskMode()) {
            Logger.e(TAG, "switchBetweenEnlargeShrink: is mask mode, need not switch");
            return;
        }
        LayoutTemplate layoutTemplate = getLayoutTemplate();
        if (layoutTemplate == null) {
            Logger.e(TAG, "switchBetweenEnlargeShrink--->template==null!");
            return;
        }
        boolean canSwitch = false;
        for (LayoutMode mode : layoutTemplate.getLayoutModes()) {
            if (mode == LayoutMode.ModeDefault && getLayout() == LayoutMode.ModeEnlarge
                    || mode == LayoutMode.ModeDefaultCP && getLayout() == LayoutMode.ModeEnlargeCP
                    || mode == LayoutMode.ModeEnlarge && getLayout() == LayoutMode.ModeDefault
                    || mode == LayoutMode.ModeEnlargeCP && getLayout() == LayoutMode.ModeDefaultCP) {
                canSwitch = true;
                break;
            }
        }
        if (!canSwitch) {
            Logger.e(TAG, "switchBetweenEnlargeShrink--->cannot do this!");
            return;
        }
        if (enlarge) {
            if (getLayout() != LayoutMode.ModeDefault && getLayout() != LayoutMode.ModeDefaultCP) {
                return;
            }
            try {
                WDCaption typedCaption = getTypedCaption(PhotoSlotBase.SlotTag.Comments);
                if (typedCaption != null) {
                    typedCaption.clearAllLineBreaksInfos();
                    if (typedCaption.isTextCut()) {
                        typedCaption.setIsTextCut(false);
                        typedCaption.setContent(typedCaption.getOriginalContent());
                        doSave();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            enlarge();
        } else {
            if (getLayout() != LayoutMode.ModeEnlarge && getLayout() != LayoutMode.ModeEnlargeCP) {
                return;
            }
            shrink();
        }
        updateAllPhotoFaceDetectEditInfo_IgnoreOffset();
        doSave();
    }

    /**
     * Any mode other than ModeDefault becomes ModeEnlargeCP; switchBetweenEnlargeShrink calls this
     * only for the two default modes.
     */
    public void enlarge() {
        if (getLayout() == LayoutMode.ModeDefault) {
            applyLayoutMode(LayoutMode.ModeEnlarge);
        } else {
            applyLayoutMode(LayoutMode.ModeEnlargeCP);
        }
    }

    /**
     * Any mode other than ModeEnlarge becomes ModeDefaultCP; switchBetweenEnlargeShrink calls this
     * only for the two enlarge modes.
     */
    public void shrink() {
        if (getLayout() == LayoutMode.ModeEnlarge) {
            applyLayoutMode(LayoutMode.ModeDefault);
        } else {
            applyLayoutMode(LayoutMode.ModeDefaultCP);
        }
    }

    /**
     * After the mode change, social templates drop the comment caption's stored line-break info.
     */
    private void applyLayoutMode(LayoutMode mode) {
        setLayout(mode);
        if (getLayoutTemplate().isSocialTemplate()) {
            WDCaption typedCaption = getTypedCaption(PhotoSlotBase.SlotTag.Comments);
            if (typedCaption != null) {
                typedCaption.clearAllLineBreaksInfos();
            }
        }
    }

    public boolean isMaskMode() {
        return getLayoutTemplate().isMask();
    }

    /**
     * A pattern is looked up only when the page has a parent and its fill is a pattern.
     */
    public PatternMenuItem getPattern() {
        String bgPatternName = getBgPatternName();
        if (parentBook != null && !TextUtils.isEmpty(bgPatternName)) {
            return DeveloperPreferences.getPatternByName(getBgPatternName());
        }
        return null;
    }

    /**
     * Asks the pattern for the file matching this page's squareness; null without a pattern.
     */
    public String getPatternFile() {
        PatternMenuItem pattern = getPattern();
        if (pattern != null) {
            return pattern.getPatternFile(square);
        }
        return null;
    }

    /**
     * Non-color fills and a null fill report -1.
     */
    public int getBgColor() {
        BackgroundFill pageBg = this.pageBg;
        return pageBg != null && pageBg instanceof ColorFill ? ((ColorFill) pageBg).getColorInt() : -1;
    }

    public BackgroundFill getBgObj() {
        return pageBg;
    }

    /**
     * False without a parent book and for fixed backgrounds even when the fill is a pattern;
     * getBgPatternName alone ignores both conditions.
     */
    public boolean isBgPattern() {
        if (parentBook == null) {
            return false;
        }
        if (isBgFixed()) {
            return false;
        }
        return !TextUtils.isEmpty(getBgPatternName());
    }

    /**
     * Looks the pattern up by name; a missing parent or unknown pattern counts as dark.
     */
    public boolean isBgPatternLight() {
        PhotoBook parentBook = this.parentBook;
        if (parentBook == null) {
            return false;
        }
        PatternMenuItem pattern = DeveloperPreferences.getPatternByName(getBgPatternName());
        return pattern != null && pattern.isLightColor();
    }

    /**
     * Decided by the fill's type, then cast to PatternMenuItem to read the name.
     */
    public String getBgPatternName() {
        BackgroundFill pageBg = this.pageBg;
        return pageBg != null && pageBg.getType() == BackgroundFill.FillType.PATTERN
                ? ((PatternMenuItem) this.pageBg).getName() : null;
    }

    /**
     * Patterns use their own light flag; colors are judged by the color value.
     */
    public boolean isBgLight() {
        if (isBgPattern()) {
            return isBgPatternLight();
        }
        return CommonUtils.isLightColor(getBgColor());
    }

    public boolean isShouldShowDefaultBackground() {
        return showDefaultBackground;
    }

    public void setShouldShowDefaultBackground(boolean showDefaultBackground) {
        this.showDefaultBackground = showDefaultBackground;
    }

    public boolean isShouldFilterBgBlacklist() {
        return filterBgBlacklist;
    }

    public void setShouldFilterBgBlacklist(boolean filterBgBlacklist) {
        this.filterBgBlacklist = filterBgBlacklist;
    }

    /**
     * When the template has a background blacklist and a menu exists, the result is the first menu
     * fill not on the blacklist, whatever the current background is; when every menu fill is
     * listed, or there is no blacklist, the current background is returned.
     */
    public BackgroundFill getBgAfterFilterBlacklist() {
        BackgroundFill bgObj = getBgObj();
        LayoutTemplate layoutTemplate = getLayoutTemplate();
        if (layoutTemplate != null) {
            List<BackgroundFill> backgroundBlackList = layoutTemplate.getBackgroundBlackList();
            BackgroundFill[] menuList = DeveloperPreferences.getMenuList(square);
            if (backgroundBlackList != null && backgroundBlackList.size() > 0 && getBgObj() != null && menuList != null
                    && menuList.length > 0) {
                for (BackgroundFill fill : menuList) {
                    if (!backgroundBlackList.contains(fill)) {
                        return fill;
                    }
                }
                return bgObj;
            }
        }
        return bgObj;
    }

    /**
     * True when the current template defines a default background of its own.
     */
    public boolean haveDefaultBackground() {
        return getLayoutTemplate() != null && getLayoutTemplate().getDefaultBackground() != null;
    }

    /**
     * True when the layout overlaps photos, the background is not fixed and rasters exist in this
     * layout, the case in which adjustCaptionColorsAccodingBg leaves captions alone.
     */
    public boolean shouldDetectColorForRaster() {
        return getLayoutTemplate() != null && getLayoutTemplate().isLayoutOverlap() && !getLayoutTemplate().isBgFixed()
                && getLayoutTemplate().hasRasterElementWithLayoutMode(getLayout());
    }

    /**
     * Copies the selected photo's face data onto the photo, maps each face rectangle from slot to
     * reference-page pixels and, only if a face meets a raster area of the current layout, moves
     * the image of this one photo to clear it.
     */
    protected void initEditInfo_checkRasterOverlapped(PageEditHelper helper, WDPhoto photo) {
        ArrayList<RasterArea> rasterAreas = getLayoutTemplate().getRasterAreasWithLayoutMode(getLayout());
        HashMap<String, ArrayList<RectF>> faceMap = new HashMap<>();
        PhotoItem selectedPhoto = photo.getSelectedPhoto();
        if (selectedPhoto != null) {
            photo.setmEyeCenter(new PointF((float) selectedPhoto.eyeCenterX, (float) selectedPhoto.eyeCenterY));
            photo.setFaces(selectedPhoto.faces);
            photo.setTotalFace(selectedPhoto.totalFace);
        }
        helper.initFaceRect(photo);
        ArrayList<RectF> faceRects = (ArrayList<RectF>) helper.getFaceRects();
        if (faceRects == null) {
            Logger.e("Better sort", "initEditInfo_checkRasterOverlapped--->faceRects==null");
            return;
        }
        ArrayList<RectF> pageFaceRects = new ArrayList<>();
        for (RectF faceRect : faceRects) {
            pageFaceRects.add(mapRectFtoPage(faceRect, this, photo.getSlotName()));
        }
        if (pageFaceRects.size() > 0) {
            faceMap.put(photo.getSlotName(), pageFaceRects);
        }
        if (isHitBetweenRastFace(this, faceMap, rasterAreas)) {
            moveFaceToAvoidOverlapWithRaster(this, faceMap, rasterAreas, photo);
        }
    }

    /**
     * Rebuilds a helper from the photo's stored edit info without face detection, applies the
     * no-blank limit and attaches it to the photo. The page ratio comes from this page while the
     * slot and bleed come from page; a missing slot or selected photo returns null.
     */
    public PageEditHelper initPhotoEditHelperForCalcFaceRects(WDPage page, WDPhoto photo) {
        float pageRatio = getPageRatio();
        float pageWidth = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400.0F);
        float pageHeight = pageRatio * pageWidth;
        PhotoSlot photoSlot = page.getPhotoSlot(photo.getSlotName());
        if (photoSlot == null) {
            Logger.e("Better sort", "initPhotoEditHelperForCalcFaceRects--->photoSlot==null");
            return null;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                CommonUtils.mathRound2Int(photoSlot.width * pageWidth),
                CommonUtils.mathRound2Int(photoSlot.height * pageHeight));
        params.leftMargin = CommonUtils.mathRound2Int(photoSlot.x * pageWidth);
        params.topMargin = CommonUtils.mathRound2Int(photoSlot.y * pageHeight);
        if (photo.getSelectedPhoto() == null) {
            return null;
        }
        PageEditHelper helper = new PageEditHelper();
        helper.setWDPage(page);
        helper.setViewSize(new SizeF(params.width, params.height));
        helper.setBleeding(page.generateBleeding(photo.getSlotName(), new SizeF(pageWidth, pageHeight), false));
        helper.setFrameSize(new SizeF(params.width, params.height));
        helper.setBitmap(new PhotoEditHelperBase.BitmapObject(photo.getSelectedPhoto().getItemID(),
                photo.getSelectedPhoto().getImageWidth(), photo.getSelectedPhoto().getImageHeight()));
        helper.setUrl(photo.getSelectedPhoto().getPreview());
        helper.setBitmapOrgSize(new SizeF(photo.getSelectedPhoto().getImageWidth(),
                photo.getSelectedPhoto().getImageHeight()));
        helper.setRelativeMeta(photo.getEditInfo());
        helper.applyNoBlankLimit();
        photo.setEditInfo(photo.getEditInfo());
        photo.setPhotoEditHelper(helper);
        return helper;
    }

    /**
     * Only translates by the slot's origin on the reference page; the rectangle must already be in
     * reference-page pixels at slot scale. Example: slot x 0.5 and pageWidth 800 add 400 to left
     * and right.
     */
    public RectF mapRectFtoPage(RectF rect, WDPage page, String slotName) {
        PhotoSlot photoSlot = page.getPhotoSlot(slotName);
        RectF mapped = new RectF(rect.left, rect.top, rect.right, rect.bottom);
        float pageRatio = getPageRatio();
        float pageWidth = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400.0F);
        float pageHeight = pageRatio * pageWidth;
        mapped.left += photoSlot.x * pageWidth;
        mapped.top += photoSlot.y * pageHeight;
        mapped.right += pageWidth * photoSlot.x;
        mapped.bottom += pageHeight * photoSlot.y;
        return mapped;
    }

    /**
     * Scales the slot's fractions to the reference page: x and width by pageWidth, y and height by
     * pageHeight.
     */
    public RectF mapPhotoSlottoPage(PhotoSlot slot) {
        RectF rect = new RectF();
        float pageRatio = getPageRatio();
        float pageWidth = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400.0F);
        float pageHeight = pageRatio * pageWidth;
        rect.left = slot.x * pageWidth;
        rect.top = slot.y * pageHeight;
        rect.right = rect.left + pageWidth * slot.width;
        rect.bottom = rect.top + pageHeight * slot.height;
        return rect;
    }

    /**
     * True as soon as any slot's face list meets a raster area.
     */
    public boolean isHitBetweenRastFace(WDPage page, HashMap<String, ArrayList<RectF>> faceMap,
            ArrayList<RasterArea> rasterAreas) {
        for (Map.Entry<String, ArrayList<RectF>> entry : faceMap.entrySet()) {
            if (isHitBetweenRastFace(page, entry.getValue(), rasterAreas)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Raster areas are page fractions scaled to the reference page; each test intersects a copy of
     * the face rectangle because RectF.intersect overwrites its receiver.
     */
    public boolean isHitBetweenRastFace(WDPage page, ArrayList<RectF> faceRects, ArrayList<RasterArea> rasterAreas) {
        float pageRatio = getPageRatio();
        float pageWidth = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400.0F);
        float pageHeight = pageRatio * pageWidth;
        if (rasterAreas != null && rasterAreas.size() != 0) {
            for (RasterArea area : rasterAreas) {
                RectF rasterRect = new RectF(area.x * pageWidth, area.y * pageHeight, (area.x + area.width) * pageWidth,
                        (area.y + area.height) * pageHeight);
                for (RectF faceRect : faceRects) {
                    if (new RectF(faceRect.left, faceRect.top, faceRect.right, faceRect.bottom).intersect(rasterRect)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * One fiftieth of the larger side; example: a 1000×600 image steps 20 pixels.
     */
    protected float getStepDistance(RectF rect) {
        float width = rect.width();
        float height = rect.height();
        return (!(width > height) ? height : width) / 50.0F;
    }

    /**
     * Moves each face-bearing photo so that no face meets a raster area while the image still
     * covers its slot and faces stay inside it. When photo is given only that photo is handled.
     * Photos without eye data, helper or faces, or already clear, are skipped. Positions are tried
     * ring by ring, up to 50 steps out; if none works the crop is recomputed from face detection,
     * unless the user edited the image, and the face map is refreshed.
     */
    public void moveFaceToAvoidOverlapWithRaster(WDPage page, HashMap<String, ArrayList<RectF>> faceMap,
            ArrayList<RasterArea> rasterAreas, WDPhoto photo) {
        ArrayList<WDPhoto> allPhotos = (ArrayList<WDPhoto>) page.getAllPhotos();
        if (photo != null) {
            allPhotos = new ArrayList<>();
            allPhotos.add(photo);
        }
        for (WDPhoto current : allPhotos) {
            if (!current.hasEyePosition()) {
                continue;
            }
            PageEditHelper photoEditHelper = current.getPhotoEditHelper();
            if (photoEditHelper == null) {
                Logger.d("Better sort",
                        "moveFaceToAvoidOverlapWithRaster--->photoEditHelper == null! tid = "
                        + page.getLayoutTemplate().getTemplateUID());
                continue;
            }
            if (!faceMap.containsKey(current.getSlotName())) {
                Logger.d("Better sort",
                        "moveFaceToAvoidOverlapWithRaster--->no face in this photo! tid = "
                        + page.getLayoutTemplate().getTemplateUID());
                continue;
            }
            ArrayList<RectF> faceRects = faceMap.get(current.getSlotName());
            RectF imageRect = photoEditHelper.getImageRect();
            RectF totalFaceRect = photoEditHelper.getTotalFaceRect();
            if (faceRects.size() > 0 && !photoEditHelper.isPhotoExceedEdge(imageRect)
                    && !photoEditHelper.isTotalfaceExceedSlotEdge(totalFaceRect)
                    && !isHitBetweenRastFace(page, faceRects, rasterAreas)) {
                continue;
            }
            CollisionSide startSide = CollisionSide.eCollisionSideLeft;
            float stepDistance = getStepDistance(imageRect);
            boolean moved = false;
            // walk square rings of growing size around the original position
            for (int ring = 1; ring <= 50 && !moved; ring++) {
                // Each ring starts at (-r·d, r·d) and walks left, top, right and bottom sides with
                // 2r points each. Ring 1 visits (-d,d), (-d,0), (-d,-d), (0,-d), (d,-d), (d,0),
                // (d,d), (0,d), each once.
                float start = -stepDistance * ring;
                PointF offset = new PointF(start, -start);
                CollisionSide side = CollisionSide.eCollisionSideLeft;
                for (int sideIndex = 0; sideIndex < CollisionSide.values().length && !moved; sideIndex++) {
                    int steps = ring * 2;
                    for (int step = 0; step < steps; step++) {
                        if (step != 0) {
                            offset = movePointBySideDirection(side, offset, stepDistance);
                        }
                        RectF movedImage = new RectF(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom);
                        movedImage.offset(offset.x, offset.y);
                        if (!photoEditHelper.isPhotoExceedEdge(movedImage)) {
                            RectF movedTotalFace = new RectF(totalFaceRect.left, totalFaceRect.top, totalFaceRect.right,
                                    totalFaceRect.bottom);
                            movedTotalFace.offset(offset.x, offset.y);
                            if (!photoEditHelper.isTotalfaceExceedSlotEdge(movedTotalFace)) {
                                ArrayList<RectF> movedFaces = new ArrayList<>();
                                for (RectF faceRect : faceRects) {
                                    RectF movedFace = new RectF(faceRect.left, faceRect.top, faceRect.right,
                                            faceRect.bottom);
                                    movedFace.offset(offset.x, offset.y);
                                    movedFaces.add(movedFace);
                                }
                                // The first clear position wins: the helper moves there, the new
                                // edit info is stored and the moved faces replace the old ones in
                                // the map.
                                if (!isHitBetweenRastFace(page, movedFaces, rasterAreas)) {
                                    photoEditHelper.offset(offset.x, offset.y);
                                    current.setEditInfo(photoEditHelper.getRelativeMeta());
                                    faceMap.remove(current.getSlotName());
                                    faceMap.put(current.getSlotName(), movedFaces);
                                    moved = true;
                                    break;
                                }
                            }
                        }
                    }
                    // Advancing past the last point of a side lands on the next corner, which the
                    // next side tests as its first point.
                    offset = movePointBySideDirection(side, offset, stepDistance);
                    // next() reads the constant after the current one, so it is not called after
                    // the last side, where there is none.
                    if (sideIndex < CollisionSide.values().length - 1) {
                        side = side.next();
                    }
                }
            }
            if (!moved) {
                if (!current.isImageEdited()) {
                    photoEditHelper.doFaceDetect(current.getItemID());
                }
                photoEditHelper.applyNoBlankLimit();
                current.setEditInfo(photoEditHelper.getRelativeMeta());
                photoEditHelper.initFaceRect(current);
                ArrayList<RectF> pageFaceRects = new ArrayList<>();
                if (photoEditHelper.getFaceRects() != null) {
                    for (RectF faceRect : photoEditHelper.getFaceRects()) {
                        pageFaceRects.add(mapRectFtoPage(faceRect, this, current.getSlotName()));
                    }
                }
                if (pageFaceRects.size() > 0) {
                    faceMap.remove(current.getSlotName());
                    faceMap.put(current.getSlotName(), pageFaceRects);
                }
            }
        }
    }

    /**
     * Moves the point in place, clockwise in screen coordinates, and returns the same object.
     * Coordinates closer than 0.1 to zero are set to exactly zero.
     */
    protected PointF movePointBySideDirection(CollisionSide side, PointF point, float distance) {
        switch (side) {
            case eCollisionSideTop:
                point.x += distance;
                break;
            case eCollisionSideRight:
                point.y += distance;
                break;
            case eCollisionSideBottom:
                point.x -= distance;
                break;
            case eCollisionSideLeft:
                point.y -= distance;
                break;
            default:
                break;
        }
        if (Math.abs(point.x) < 0.1F) {
            point.x = 0.0F;
        }
        if (Math.abs(point.y) < 0.1F) {
            point.y = 0.0F;
        }
        return point;
    }

    public void setForceOptionFill(boolean forceOptionFill) {
        this.forceOptionFill = forceOptionFill;
    }

    public boolean isForceOptionFill() {
        return forceOptionFill;
    }

    public boolean isInSelectCoverMode() {
        return inSelectCoverMode;
    }

    public void setInSelectCoverMode(boolean inSelectCoverMode) {
        this.inSelectCoverMode = inSelectCoverMode;
    }

    /**
     * Replaces the fill and saves the book, so load and copy, which both call this, save too when
     * a parent is set.
     */
    public void setPageBg(BackgroundFill pageBg) {
        this.pageBg = pageBg;
        doSave();
    }

    /**
     * Any index outside the sorted caption list yields "#000000" instead of an exception.
     */
    public String getCaptionColor(int index) {
        List<WDCaption> allCaptions = getAllCaptions();
        try {
            return allCaptions.get(index).getColor();
        } catch (Exception e) {
            e.printStackTrace();
            return "#000000";
        }
    }

    /**
     * Out-of-range indexes fall back to WDCaption.Alignment.CERTER.
     */
    public WDCaption.Alignment getCaptionAlgin(int index) {
        List<WDCaption> allCaptions = getAllCaptions();
        try {
            return allCaptions.get(index).getAlgin();
        } catch (Exception e) {
            e.printStackTrace();
            return WDCaption.Alignment.CERTER;
        }
    }

    /**
     * Out-of-range indexes fall back to the FontManager font named "Slabo".
     */
    public FontInfo getCaptionFont(int index) {
        List<WDCaption> allCaptions = getAllCaptions();
        try {
            return allCaptions.get(index).getFont();
        } catch (Exception e) {
            e.printStackTrace();
            return FontManager.getInstance().getFont("Slabo");
        }
    }

    /**
     * Out-of-range indexes fall back to WDCaption.FontSize.SMALL.
     */
    public WDCaption.FontSize getCaptionSize(int index) {
        List<WDCaption> allCaptions = getAllCaptions();
        try {
            return allCaptions.get(index).getSize();
        } catch (Exception e) {
            e.printStackTrace();
            return WDCaption.FontSize.SMALL;
        }
    }

    /**
     * The template decides when it resolves; an empty or unknown id falls back to whether a
     * selection is already set.
     */
    private boolean isSentimentTemplate(String templateId) {
        boolean hasCandidate = !TextUtils.isEmpty(candidateSelection);
        if (TextUtils.isEmpty(templateId)) {
            return hasCandidate;
        }
        LayoutTemplate layoutTemplate = LayoutTemplateManager.getInstance().getLayoutTemplate(templateId);
        if (layoutTemplate == null) {
            return hasCandidate;
        }
        return layoutTemplate.isSentiment();
    }

    /**
     * An empty id leaves the selection as it is; a template that is not a sentiment one clears
     * both selection and flag.
     */
    private void clearSentimentIfNeeded(String templateId) {
        if (TextUtils.isEmpty(templateId)) {
            return;
        }
        if (!isSentimentTemplate(templateId)) {
            candidateSelection = null;
            defaultSentiment = false;
        }
    }

    /**
     * An unknown slot name counts as not overlapped.
     */
    public boolean isPhotoSlotOverlaped(String slotName) {
        PhotoSlot photoSlot = getPhotoSlot(slotName);
        if (photoSlot != null) {
            return isPhotoSlotOverlaped(photoSlot);
        }
        return false;
    }

    /**
     * Delegates to the template for the current layout; false without a template.
     */
    public boolean isPhotoSlotOverlaped(PhotoSlot slot) {
        LayoutTemplate layoutTemplate = getLayoutTemplate();
        if (layoutTemplate != null) {
            return layoutTemplate.isPhotoSlotOverlaped(slot, layout);
        }
        return false;
    }

    /**
     * Asks the template whether any slot of the current layout overlaps another; false without a
     * template.
     */
    public boolean isSomeSlotOverlap() {
        LayoutTemplate layoutTemplate = getLayoutTemplate();
        if (layoutTemplate != null) {
            return layoutTemplate.isSomeSlotOverlap(layout);
        }
        return false;
    }

    /**
     * Without a back-cover config there is no dedication slot, which also disables dedication
     * export and lookups.
     */
    public DedicationSlot getDedicationSlot() {
        BackCoverConfig config = backCoverConfig;
        if (config != null) {
            return DedicationSlot.getDedicationSlot(config);
        }
        return null;
    }

    /**
     * Without a back-cover config the older fixed logo slot is used.
     */
    public LogoSlot getLogoSlot() {
        BackCoverConfig config = backCoverConfig;
        if (config != null) {
            return LogoSlot.getLogoSlot(config);
        }
        return LogoSlot.getOldLogoSlot();
    }

    public boolean isShowDediction() {
        return showDedication;
    }

    /**
     * Saves the book; the flag shifts the logo's exported y when hidden.
     */
    public void setShowDediction(boolean showDedication) {
        this.showDedication = showDedication;
        doSave();
    }

    /**
     * Stores the rear-cover dedication caption outside the caption list and saves the book.
     */
    public void setDedicationCaption(WDCaption dedicationCaption) {
        this.dedicationCaption = dedicationCaption;
        doSave();
    }

    /**
     * Unlike the other back-cover setters this one does not save.
     */
    public void setBackCoverConfig(BackCoverConfig config) {
        backCoverConfig = config;
    }

    /**
     * True when the caption's slot name matches the dedication slot from the back-cover config;
     * false without a config or caption.
     */
    public boolean isDedicationCaption(WDCaption caption) {
        DedicationSlot dedicationSlot = getDedicationSlot();
        if (caption != null && dedicationSlot != null) {
            return TextUtils.equals(caption.getSlotName(), dedicationSlot.name);
        }
        return false;
    }

    public boolean isSquare() {
        return square;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns null on this base type, so getCaption("dedication") and copy's dedication relinking
     * find nothing unless a subclass returns a caption.
     */
    public WDCaption getDedicationCaption() {
        return null;
    }

    public String getFixedBgColor() {
        return null;
    }

    /**
     * Returns null here, which makes exportJSONObject omit colors for overlapping rasters.
     */
    public String getOverlappedRasterColor(String rasterKey) {
        return null;
    }

    public boolean hasDefaultCaption() {
        return false;
    }

    public boolean hasExceededCaption(Activity activity) {
        return false;
    }

    public boolean hasOverlappedRasterColor() {
        return false;
    }

    public boolean isBgFixed() {
        return false;
    }

    public boolean isPreviewMode() {
        return false;
    }

    /**
     * Does nothing on this base type, so getOverlappedRasterColor still returns null afterwards.
     */
    public void setOverlappedRasterColor(String rasterKey, int color) {}

    /**
     * Does nothing on this base type; isPreviewMode keeps returning false.
     */
    public void setPreviewMode(boolean previewMode) {}

    /**
     * Constant order drives the ring walk in moveFaceToAvoidOverlapWithRaster; the first side
     * walked is left.
     */
    public enum CollisionSide {
        eCollisionSideLeft,
        eCollisionSideTop,
        eCollisionSideRight,
        eCollisionSideBottom;

        /**
         * The last constant has no successor and throws ArrayIndexOutOfBoundsException here.
         */
        public CollisionSide next() {
            return values()[ordinal() + 1];
        }
    }

    /**
     * Ordinals are written to saved layout data, so the order is part of the file format.
     */
    public enum SlotType {
        SlotTypeText,
        SlotTypePhoto,
        SlotTypeGraphic
    }

    /**
     * Each value string is written to JSON and used as the suffix of slot keys; the CP variants
     * show captions, the Enlarge ones extend photos into the bleed.
     */
    public enum LayoutMode {
        ModeDefault("normal_nocap"),
        ModeDefaultCP("normal_cap"),
        ModeEnlarge("bleed_nocap"),
        ModeEnlargeCP("bleed_cap");

        private String value;

        LayoutMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches value strings without case; null or unknown text returns null.
         */
        public static LayoutMode fromString(String text) {
            if (text != null) {
                for (LayoutMode mode : values()) {
                    if (text.equalsIgnoreCase(mode.value)) {
                        return mode;
                    }
                }
            }
            return null;
        }

        /**
         * Keeps the bleed choice and adds captions; null maps to ModeDefaultCP.
         */
        public static LayoutMode convertToCaptionMode(LayoutMode mode) {
            if (mode == null) {
                return ModeDefaultCP;
            }
            switch (mode) {
                case ModeDefault:
                case ModeDefaultCP:
                    return ModeDefaultCP;
                case ModeEnlarge:
                case ModeEnlargeCP:
                    return ModeEnlargeCP;
                default:
                    return ModeDefaultCP;
            }
        }

        /**
         * Swaps default and enlarge while keeping the caption choice; null stays null.
         */
        public static LayoutMode findOppositeMode(LayoutMode mode) {
            if (mode == null) {
                return null;
            }
            switch (mode) {
                case ModeDefault:
                    return ModeEnlarge;
                case ModeDefaultCP:
                    return ModeEnlargeCP;
                case ModeEnlarge:
                    return ModeDefault;
                case ModeEnlargeCP:
                    return ModeDefaultCP;
                default:
                    return mode;
            }
        }
    }

    /**
     * Names go to JSON under "page_type" and ordinals into parcels, so renaming or reordering
     * constants breaks saved data or parcels respectively.
     */
    public enum PageType {
        CoverFront,
        CoverFrontBack,
        Page,
        CoverRearBack,
        CoverRear,
        AddPage
    }
}
