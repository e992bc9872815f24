/*
 * WDPageView is a FrameLayout that lays a page's slots out as child views and keeps those views in
 * maps keyed by slot name, so that later refreshes reuse them instead of adding duplicates.
 * refreshCaption does most of the work. It places the caption view from the slot's geometry, picks
 * the view class from the caption kind, and applies the caption's text, typeface, colour and
 * alignment. It then chooses a font size through TextFitter or CaptionParamCalculator, computes
 * line breaks or shortens text for social captions, and starts an optional foil image load. page,
 * pageWidth and pageHeight must be set before any refresh, because every step reads them.
 * captionFontSize and lastTouchAction receive values from the most recent refresh.
 */
package com.zalrolix.wrenda.view;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.LogUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.FontManager;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDCaptionSlot;
import com.zalrolix.wrenda.mode.WDDedicationSlot;
import com.zalrolix.wrenda.mode.WDFont;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.WDPhotoBook;
import com.zalrolix.wrenda.mode.WDPhotoSlot;
import com.zalrolix.wrenda.tools.CaptionParamCalculator;
import com.zalrolix.wrenda.tools.FoilUtils;
import com.zalrolix.wrenda.tools.MyTextView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.editpage.TextFitter;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;

// Maintains the components and UI behavior for displaying a page.
public class WDPageView extends FrameLayout implements ImageTouchView.TouchCallback, ImageTouchView.SlotCallback, ImageTouchView.EditCallback {

    protected static final String TAG = WDPageView.class.getSimpleName();

    protected ImageView backgroundView;
    /**
     * Slot geometry is stored as fractions of the page, so refreshCaption multiplies slot width
     * and height by these pixel values.
     */
    protected int pageWidth, pageHeight; // 页面尺寸
    /**
     * refreshCaption reads this page model at every step, so it must be set before any caption is
     * refreshed.
     */
    protected com.zalrolix.wrenda.mode.WDPage page;
    /**
     * This may be null. Default caption text is then skipped, but it is still passed to the
     * multi-line calculator.
     */
    protected WDPhotoBook photoBook;
    protected boolean longTapEnabled = true;
    // Whether caption slots can be modified.
    protected boolean captionEditable = true;
    protected HashMap<String, ImageView> photoViews = new HashMap<String, ImageView>();
    /**
     * Keyed by caption slot name. The dedication caption is kept in titleView instead and is never
     * put here.
     */
    protected HashMap<String, TextView> captionViews = new HashMap<String, TextView>();
    protected TextView titleView = null;
    protected HashMap<String, RelativeLayout> relativeLayoutViews = new HashMap<String, RelativeLayout>();
    /**
     * Wrapper layouts keyed by caption slot name. They are created and stored only while
     * captionLayoutsEnabled is true.
     */
    protected HashMap<String, LinearLayout> captionLayouts = new HashMap<String, LinearLayout>();
    protected HashMap<String, Boolean> slotFlags = new HashMap<String, Boolean>();
    /**
     * When true, each caption wrapper is reset to the raw slot bounds and given a border drawable,
     * which overrides any wrap margin.
     */
    protected boolean showCaptionBorder = false;
    /**
     * Enables a LinearLayout wrapper behind each caption view, sized from the slot and rotated
     * with it.
     */
    protected boolean captionLayoutsEnabled = false;
    /**
     * When true, captions keep their own y instead of moving to the shared centre, and multi-line
     * sizing is run in compact mode.
     */
    protected boolean compactCaptions = false;
    /**
     * In refreshCaption this is used only to work out the font width and height that are written
     * to the debug log.
     */
    protected TextFitter captionRenderer = new TextFitter();
    /**
     * Pixel padding that grows each caption view beyond its slot. On 3x4 pads refreshCaption
     * recomputes it from pageWidth on every call.
     */
    public float captionPadding = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.f);
    /**
     * Subtracted from captionPadding to give the text insets of multi-line captions. For example,
     * padding 10 and border 3 give a 7 px inset.
     */
    public float borderWidth = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.5f);
    /**
     * Extra margin added on every side of a caption wrapper whose slot has hasWrapMargin set.
     */
    public float captionPaddingLarge = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.5f);
    /**
     * When true, the fitted content is always shown for single-line normal captions, even if a
     * differing refer content exists.
     */
    protected boolean referContentDisabled = false;
    /**
     * Fetched lazily the first time a comments caption needs the display width.
     */
    protected WindowManager windowManager;

    /**
     * refreshCaption stores the line count of the last multi-line or comments caption here. For
     * comments, counts above 18 are reduced by one.
     */
    protected int lastTouchAction = 0;
    /**
     * Font size in pixels of the last multi-line or comments caption, also stored scaled up as a
     * line-break parameter.
     */
    protected float captionFontSize = 0;


    /**
     * Value key combining a slot name, size, tag and index. equals compares every field, using
     * exact float comparison for the size.
     */
    private static class SlotKey {

        public SlotKey(String name, SizeF size, String tag, int index) {
            this.name = name;
            this.size = size;
            this.tag = tag;
            this.index = index;
        }

        public String name = null;
        public SizeF size = new SizeF(0, 0);

        private int index;

        private String tag;

        @Override
        public boolean equals(Object o) {
            // A null or non-SlotKey argument is never equal.
            if (o == null) {
                return false;
            }

            if (!(o instanceof SlotKey)) {
                return false;
            }

            SlotKey other = (SlotKey) o;

            // A null size on either side makes the keys unequal, even when the key is compared
            // with itself.
            if (other.size == null) {
                return false;
            }

            if (this.size == null) {
                return false;
            }

            // The tag is compared with TextUtils.equals, so two null tags match, while name and
            // size must match exactly.
            return other.name.equals(this.name) && other.size.width == this.size.width && other.size.height == this.size.height
                    && TextUtils.equals(other.tag, tag) && other.index == index;
        }
    }

    /**
     * Rendering switches for a page. By default the foil and foreground are shown, and the other
     * options start off.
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

        public void setMultiPreviewMode(boolean isMultiPreviewMode) {
            this.multiPreviewMode = isMultiPreviewMode;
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

        public void setSpineView(boolean isSpineView) {
            this.spineView = isSpineView;
        }

        public void setNeedShowForeground(boolean isNeedShowForeground) {
            this.needShowForeground = isNeedShowForeground;
        }
    }

    //当本页面需要向其他地方传递一些数据时，通过调用 Listener 持有的方法来实现。
    public interface ImageLoadingListener {
        /**
         * Called with the view itself so that one listener can serve several page views.
         */
        public void onPageLoadingComplete(WDPageView theView);

        /**
         * The per-slot callbacks identify the slot by its model object, not by its name.
         */
        public void onImageLoadingStarted(WDPageView theView, WDPhotoSlot photoSlot);

        public void onImageLoadingComplete(Bitmap bmp, WDPageView theView, WDPhotoSlot photoSlot);

        public void onImageLoadingFailed(WDPageView theView, WDPhotoSlot photoSlot);
    }

    interface LoadFailedListener {
        public void onLoadFailed();
    }

    /**
     * Rebuilds one caption slot's view. It positions the view, reuses or replaces the cached view,
     * fills in the model's text and style, fits the font size, handles social line breaks or
     * truncation, starts any foil load, and finally updates social caption visibility. The model
     * caption may be changed here (default text, shortened content, line-break parameters).
     */
    protected void refreshCaption(WDCaptionSlot slot, boolean isMultiPreviewMode) {
        // The dedication slot is matched by its name and is routed to titleView instead of
        // captionViews.
        boolean isMyDedication = TextUtils.equals(slot.name, "dedication");

        // If caption is set to center and no compact necessary, work on a copy moved to the shared center
        float centerY = page.isCaptionNeedToCenter() && !compactCaptions ? page.getSortedCaptionSlotsCenterY() : 0.0f;
        // A positive centerY means centring is on. Working on a copy leaves the shared model
        // slot's y unchanged, so with centerY 0.4 only the copy's y becomes 0.4.
        WDCaptionSlot captionSlot = centerY > 0.0f ? CommonUtils.copySerializable(slot) : null;
        if (captionSlot != null) {
            captionSlot.y = centerY;
        } else {
            captionSlot = slot;
        }

        // 7 dp in pixels is divided by 839 and scaled by the page width. For example, 14 px with
        // pageWidth 1678 gives a padding of 28 px.
        if (CommonUtils.checkDeviceType(PurpleRainApp.getLastInstance()) == CommonUtils.DeviceType.PAD_3x4) {
            captionPadding = (CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 7.0f) / 839) * pageWidth;
        }

        // The params are grown by captionPadding on every side, and the float is truncated into
        // the int fields. With padding 10 and a slot at left 100 and width 200, the result is left
        // 90 and width 220.
        FrameLayout.LayoutParams params = getLayoutParamsBySlot(captionSlot);
        // Expand the boundaries of the text view to make text slightly bigger than slot
        params.leftMargin -= captionPadding;
        params.topMargin -= captionPadding;
        params.width += captionPadding * 2;
        params.height += captionPadding * 2;

        // The dedication's cached view comes from titleView instead of the map lookup.
        TextView captionView = captionViews.get(captionSlot.name);
        if (isMyDedication) {
            captionView = titleView;
        }

        LinearLayout linearLayout = captionLayouts.get(captionSlot.name);

        // Drop a cached view whose class no longer matches the caption kind:
        // single-line normal captions use MyTextView, all others a plain TextView.
        if (page.isCaptionMultiLine(captionSlot.name) || captionSlot.type == WDCaptionSlot.Type.Comments || captionSlot.type == WDCaptionSlot.Type.Date ||
                captionSlot.type == WDCaptionSlot.Type.Like || captionSlot.type == WDCaptionSlot.Type.Location) {
            // When wrappers are enabled, the wrapper is discarded along with the stale view so
            // that a matching pair is rebuilt below.
            if (captionView instanceof MyTextView) {
                captionViews.remove(captionSlot.name);
                removeView(captionView);
                if (captionLayoutsEnabled) {
                    captionLayouts.remove(captionSlot.name);
                    removeView(linearLayout);
                    captionView = null;
                    linearLayout = null;
                } else {
                    captionView = null;
                }
            }
        } else {
            if (!(captionView instanceof MyTextView)) {
                captionViews.remove(captionSlot.name);
                removeView(captionView);
                if (captionLayoutsEnabled) {
                    captionLayouts.remove(captionSlot.name);
                    removeView(linearLayout);
                    captionView = null;
                    linearLayout = null;
                } else {
                    captionView = null;
                }
            }
        }

        // A reused view is only repositioned. MyTextView's offset is refreshed because
        // captionPadding may have changed since the view was created.
        boolean update = (captionView != null);
        if (update) {
            if (captionView instanceof MyTextView) {
                ((MyTextView) captionView).setCaptionOffset(captionPadding);
            }
            updateViewLayout(captionView, params);
        } else {
            // The multi-line check comes first, so a multi-line slot of any type gets a plain
            // TextView inset by captionPadding minus borderWidth.
            if (page.isCaptionMultiLine(captionSlot.name)) {
                captionView = new TextView(getContext());
                captionView.setPadding((int) (captionPadding - borderWidth), (int) (captionPadding - borderWidth), (int) (captionPadding - borderWidth), (int) (captionPadding - borderWidth));
            } else if (captionSlot.type == WDCaptionSlot.Type.Comments) {
                captionView = new TextView(getContext());
                captionView.setPadding((int) captionPadding, (int) captionPadding, 0, 0);
            } else if (captionSlot.type == WDCaptionSlot.Type.Date) {
                captionView = new TextView(getContext());
                captionView.setPadding((int) captionPadding, 0, (int) captionPadding, 0);
            } else if (captionSlot.type != WDCaptionSlot.Type.Like && captionSlot.type != WDCaptionSlot.Type.Location) {
                captionView = new MyTextView(getContext());
                ((MyTextView) captionView).setCaptionOffset(captionPadding);
            } else {
                captionView = new TextView(getContext());
                captionView.setPadding((int) captionPadding, 0, (int) captionPadding, 0);
            }
            // The new view is added to the layout before it is registered, so the next refresh
            // finds it in titleView or captionViews.
            addView(captionView, params);
            if (isMyDedication) {
                titleView = captionView;
            } else {
                captionViews.put(captionSlot.name, captionView);
            }
        }
        // The back-cover dedication is shown or hidden according to the page flag on every
        // refresh.
        if (page.isCoverRear() && TextUtils.equals(captionSlot.name, "dedication")) {
            captionView.setVisibility(page.isShowDediction() ? View.VISIBLE : View.GONE);
        }
        if (captionLayoutsEnabled) {
            FrameLayout.LayoutParams captionParams = getLayoutParamsBySlot(captionSlot);
            // Wrappers of slots with hasWrapMargin extend captionPaddingLarge past the slot on
            // each side, for example 2.5 dp converted to pixels.
            if (captionSlot.hasWrapMargin)
            {
                captionParams.leftMargin -= captionPaddingLarge;
                captionParams.topMargin -= captionPaddingLarge;
                captionParams.width += captionPaddingLarge * 2;
                captionParams.height += captionPaddingLarge * 2;
            }
            // A missing wrapper is created and added. An existing one is made visible again and
            // resized.
            if (linearLayout == null) {
                linearLayout = new LinearLayout(getContext());
                linearLayout.setContentDescription("m_captionWraperView");
                linearLayout.setVisibility(View.VISIBLE);
                addView(linearLayout, captionParams);
            } else {
                linearLayout.setVisibility(View.VISIBLE);
                updateViewLayout(linearLayout, captionParams);
            }
            linearLayout.setGravity(Gravity.LEFT | Gravity.TOP);

            // This replaces the wrap-margin params set just above with the plain slot bounds.
            if (showCaptionBorder) {
                updateViewLayout(linearLayout, getLayoutParamsBySlot(captionSlot));
                linearLayout.setBackgroundResource(com.zalrolix.wrendait.R.drawable.border_text_slot);
            }
            // Put again on every call, so a newly created wrapper replaces any stale entry.
            captionLayouts.put(captionSlot.name, linearLayout);
        }
        // The text view pivots at (captionPadding, captionPadding), the slot's original top-left
        // corner inside the grown view, and the wrapper pivots at its own corner.
        if (captionView != null) {
            applyRotationAndPivot(captionView, captionSlot.rotation, captionPadding, captionPadding);
            if (linearLayout != null) {
                applyRotationAndPivot(linearLayout, captionSlot.rotation, 0, 0);
            }

            // Editability follows captionEditable. Bringing the view to the front keeps the
            // caption above the page's other children.
            captionView.setEnabled(captionEditable);
            captionView.setBackground(null);
            captionView.bringToFront();
        }
        // If the page has no caption for this slot, the content and style steps are skipped, but
        // font sizing below still runs.
        WDCaption caption = page.getCaption(captionSlot.name);
        if (caption != null) {
            // Default text is used only for non-social books, when content is null, or when
            // content is empty on a regular page whose template is not text-only.
            if (photoBook != null && !photoBook.isSocialBook()) {
                if (caption.getContent() == null || (page.getPageType() == WDPage.PageType.Page && !page.isPageInnerTemplateTextOnly() && caption.getContent().isEmpty())) {
                    // Fill in the template's default text for a missing or empty caption.
                    try {
                        caption.setContent(page.getDefaultCaptionText(captionSlot));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            boolean isNewCaption = captionView instanceof MyTextView;
            if (isNewCaption) {
                ((MyTextView) captionView).setText(caption.getContent());
                ((MyTextView) captionView).setCaptionSlot(captionSlot);
                captionView.setTypeface(caption.getFont().getTypeface());
                captionView.setTextColor(CommonUtils.colorWithHexString(caption.getColor()));
            } else if (captionView != null) {
                // Normal captions use their own font. The social types use a fixed font, and Like
                // and Location get a leading space before their content.
                if (captionSlot.type == WDCaptionSlot.Type.Normal) {
                    captionView.setTypeface(caption.getFont().getTypeface());
                    captionView.setText(caption.getContent());
                } else {
                    captionView.setTypeface(FontManager.getInstance().getFont("Hind Medium").getTypeface());
                    if (captionSlot.type == WDCaptionSlot.Type.Like) {
                        captionView.setText(String.format("%s%s", " ", caption.getContent()));
                    } else if (captionSlot.type == WDCaptionSlot.Type.Location) {
                        captionView.setText(String.format("%s%s", " ", caption.getContent()));
                    } else {
                        captionView.setText(caption.getContent());
                    }
                }
                captionView.setTextColor(CommonUtils.colorWithHexString(caption.getColor()));
            }
            // A dedication uses the slot's dark colour on a light background and its light colour
            // otherwise, overriding the caption colour.
            if (isMyDedication && captionSlot instanceof WDDedicationSlot) {
                boolean isBgLight = page.isBgLight();
                captionView.setTextColor(CommonUtils.colorWithHexString(isBgLight ? ((WDDedicationSlot) captionSlot).getDarkColor() : ((WDDedicationSlot) captionSlot).getLightColor()));
            }
            setCaptionTracking(captionView, captionSlot, caption);
            // MyTextView alignment flags: 1, 16 or 4096 for left, right or otherwise; 256 or 65536 for centered or top
            int horizontalAlign = caption.getAlgin() == WDCaption.Alignment.LEFT ? 1 : (caption.getAlgin() == WDCaption.Alignment.RIGHT ? 16 : 4096);
            // With a null vertical alignment, the front cover uses the top flag 65536 because the
            // value is not CENTER, while the back cover uses the centred flag 256 because it is
            // not TOP.
            if (page.getPageType() == WDPage.PageType.CoverFront && isNewCaption) {
                ((MyTextView) captionView).setTextAlign((caption.getVerticalAlign() != WDCaption.VerticalAlign.CENTER ? 65536 : 256) | horizontalAlign);
            } else if (page.isCoverRear() && isNewCaption) {
                captionView.setSingleLine(true);
                WDCaption.VerticalAlign verticalAlign = caption.getVerticalAlign();
                ((MyTextView) captionView).setTextAlign((verticalAlign != null && verticalAlign == WDCaption.VerticalAlign.TOP ? 65536 : 256) | horizontalAlign);
            } else {
                int gravity =
                        caption.getVerticalAlign() == WDCaption.VerticalAlign.CENTER ? Gravity.CENTER_VERTICAL : Gravity.TOP;
                // A right-aligned multi-line caption has no left inset, so its text can reach the
                // slot's left edge.
                if (page.isCaptionMultiLine(captionSlot.name)) {
                    if (caption.getAlgin() == WDCaption.Alignment.RIGHT) {
                        captionView.setPadding(0, (int) (captionPadding - borderWidth), (int) (captionPadding - borderWidth), (int) (captionPadding - borderWidth));
                    } else {
                        captionView.setPadding((int) (captionPadding - borderWidth), (int) (captionPadding - borderWidth), (int) (captionPadding - borderWidth), (int) (captionPadding - borderWidth));
                    }
                    captionView.setSingleLine(false);
                    int horizontalGravity = (caption.getAlgin() == WDCaption.Alignment.LEFT ? Gravity.LEFT : (caption.getAlgin() == WDCaption.Alignment.RIGHT ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL));
                    // The vertical gravity is combined only when the caption has a vertical
                    // alignment. Otherwise only the horizontal gravity is set.
                    captionView.setGravity(caption.getVerticalAlign() != null ? horizontalGravity | gravity : horizontalGravity);
                } else if (captionSlot.type == WDCaptionSlot.Type.Comments) {
                    captionView.setSingleLine(false);
                    captionView.setGravity(Gravity.LEFT | Gravity.TOP);
                } else if (captionSlot.type == WDCaptionSlot.Type.Like || captionSlot.type == WDCaptionSlot.Type.Location || captionSlot.type == WDCaptionSlot.Type.Date) {
                    captionView.setSingleLine(true);
                    captionView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                } else {
                    // The cast relies on the class choice above: a single-line normal caption is
                    // always a MyTextView.
                    captionView.setSingleLine(true);
                    ((MyTextView) captionView).setTextAlign(horizontalAlign | 256);
                }
            }
        }

        if (captionSlot.type == WDCaptionSlot.Type.Normal) {
            if (page.isCaptionMultiLine(captionSlot.name)) {
                // The calculator returns the font size, line spacing, broken text, longest line
                // and line count for the whole caption.
                TextFitter.RenderParam result = CaptionParamCalculator.getInstance().calcMultiLineCaptionParam(
                        photoBook, page, caption, pageWidth, pageHeight, true, compactCaptions);
                captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, result.fontSize);
                captionView.setLineSpacing(result.lineSpace, 1.f);

                // On inner pages the view is widened evenly on both sides when the longest line
                // does not fit. With width 300 and 7 px insets, the room is 286; a 310 px line
                // gives an excess of 24, so leftMargin moves by -12 and width becomes 324.
                if (page.isInnerPage()) {
                    int measureTextWidth = (int) (captionView.getPaint().measureText(result.longestLine));
                    int textSlotWidth = params.width - captionView.getPaddingLeft() - captionView.getPaddingRight();
                    if (measureTextWidth > textSlotWidth) {
                        params.leftMargin -= (measureTextWidth - textSlotWidth) / 2;
                        params.width = params.width + measureTextWidth - textSlotWidth;
                    }
                }

                captionView.setText(result.text);

                captionFontSize = result.fontSize;
                lastTouchAction = result.lineCount;
            } else {
                // Find a good font size.
                TextFitter.FitResult captionAndTextSize =
                        refreshCaptionContentAndFontSize(captionSlot, captionView);

                // The pixel font size comes from refreshCaptionContentAndFontSize, which also
                // returns the fitted content and width ratio used below.
                captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, captionAndTextSize.fontSize);

                String referContent = null;
                if (caption != null) {
                    referContent = caption.getReferContent();
                }

                // The refer content is shown only when both texts are non-empty, they differ
                // ignoring case, and the feature is enabled. For example, fitted "HELLO" with
                // refer "hello" shows "HELLO".
                String newContent = captionAndTextSize.content;
                if (TextUtils.isEmpty(newContent)
                        || TextUtils.isEmpty(referContent)
                        || newContent.equalsIgnoreCase(referContent)
                        || referContentDisabled) {
                    ((MyTextView) captionView).setText(newContent);
                } else {
                    ((MyTextView) captionView).setText(referContent);
                }
                // A front-cover caption counts as on top only when the page has at least two
                // captions, this slot is the topmost one, and its export font name is Niconne.
                if (page.getPageType() == WDPage.PageType.CoverFront) {
                    boolean isOnTop = false;
                    if (page.getAllCaptions().size() >= 2) {
                        String topViewSlotName = getToppestCaptionView();
                        String currentSlotName = captionSlot.name;
                        WDCaption CurrentCaption = page.getCaption(currentSlotName);
                        if (CurrentCaption != null) {
                            WDFont font = CurrentCaption.getFont();
                            if (currentSlotName.equalsIgnoreCase(topViewSlotName) && font.getFont_export_name().equalsIgnoreCase("Niconne")) {
                                isOnTop = true;
                            }
                        }
                    }

                    if (caption != null) {
                        float widthRatio = captionAndTextSize.widthRatio;
                        ((MyTextView) captionView).contentSizeToFit(widthRatio, caption.getFont(), isOnTop);
                    }
                }

                // Logs the fitted text box and the slot box in pixels, for comparing the two while
                // debugging.
                if (caption != null) {
                    LogUtils.d("WDTextFontSizeCalculator", "refreshCaption--->textSize = " +
                            new RectF(0f, 0f, captionRenderer.getFontWidth(captionAndTextSize.fontSize, caption), captionRenderer.getFontHeight(captionAndTextSize.fontSize, caption)));
                    LogUtils.d("WDTextFontSizeCalculator", "refreshCaption--->slot = " + new RectF(0f, 0f, pageWidth * captionSlot.width, pageHeight * captionSlot.height));
                }

            }
        } else {

            // For social caption, calculateFont first
            TextFitter.RenderParam result = refreshSocialCaptionContentAndFontSize(captionSlot, captionView);
            // Social captions take both font size and line spacing from the social calculation
            // before any type-specific adjustment.
            captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, result.fontSize);
            captionView.setLineSpacing(result.lineSpace, 1.f);

            if (captionSlot.type == WDCaptionSlot.Type.Comments) {
                captionFontSize = result.fontSize;
                lastTouchAction = result.lineCount > 18 ? (result.lineCount - 1) : result.lineCount;//社交类型的评论桥梁文本 暂时不能显示19行
                // This is true only when the stored count is exactly 17, which happens only for a
                // raw line count of 17.
                boolean isOver18Lines = (lastTouchAction == 17);
                boolean dynamicLineSpaceRequired = false;
                if (windowManager == null) {
                    windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                }
                // In portrait, on a page narrower than half the display width, spacing grows by 10
                // percent and is rounded. For example, 12 becomes 13.2 and then 13.
                if (isOver18Lines && !isLandScape()
                        && pageWidth < windowManager.getDefaultDisplay().getWidth() / 2) {
                    dynamicLineSpaceRequired = true;
                }
                if (dynamicLineSpaceRequired) {
                    captionView.setLineSpacing(Math.round(result.lineSpace * 1.1f), 1.f);
                }

                if (caption != null) {
                    //换行
                    String lineBreaks = null;
                    String temp = caption.getContent();
                    Rect rect = new Rect();
                    ArrayList<Integer> useClipLineBreak = caption.getLineBreaks();
                    // Stored line breaks are recomputed with false. Otherwise the current
                    // parameters are saved first and the computation runs with true.
                    if (useClipLineBreak != null && useClipLineBreak.size() > 0) {
                        result = caption.refreshSocialCommentsLinebreaks(
                                false, rect, false);
                    } else {
                        // Line-break parameters are stored at five times the on-screen size
                        try {
                            caption.setLineBreaks_CaptionMaxLineCount(lastTouchAction);
                            caption.setLineBreaks_CaptionLineSpace((result.lineSpace) * 5);
                            caption.setLineBreaks_CaptionWidth((captionSlot.width) * getPageWidth() * 5);
                            caption.setLineBreaks_CaptionHeight((captionSlot.height) * getPageHeight() * 5);
                            caption.setLineBreaks_CaptionFontSize((captionFontSize) * 5);
                            // The slot width is stored unscaled. The Location branch compares this
                            // ratio with the slot width to decide whether to recompute.
                            caption.setLineBreaks_CaptionSlotPageRatio(captionSlot.width);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        result = caption.refreshSocialCommentsLinebreaks(
                                true, rect, false);
                    }
                    // When no result comes back, the full content is used as the broken text, so
                    // no truncation happens.
                    lineBreaks = (result != null) ? result.lineBreakText : caption.getContent();

                    // If the broken text is shorter than the content, the content is cut to that
                    // length by addEllipsize. The original is kept and the caption is flagged as
                    // cut.
                    if (!TextUtils.isEmpty(caption.getContent()) &&
                            !TextUtils.isEmpty(lineBreaks) &&
                            caption.getContent().length() > lineBreaks.length()) {

                        //换掉显示文本
                        LogUtils.d(TAG, "refreshCaption--->social comments: showEllipsize");
                        String tmpStr = addEllipsize(caption.getContent(), lineBreaks.length());
                        try {
                            caption.setOriginalContent(caption.getContent());
                            caption.setContent(tmpStr);
                            caption.setIsTextCut(true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }


                    // The line-broken text uses the U+00A4 character as a break marker, and each
                    // marker is turned into a newline for display.
                    captionView.setText(caption.addWhiteSpaceWithLineBreaks().replaceAll("\\u00A4", "\n"));
                }
            } else if (captionSlot.type == WDCaptionSlot.Type.Location) {
                // Location handling needs the model caption and stops the refresh early without
                // it. The foil load and the visibility update are then skipped.
                if (caption == null) {
                    LogUtils.e(TAG, "refreshCaption: caption == null");
                    return;
                }
                float slotRatio = caption.getLineBreaks_CaptionSlotPageRatio();
                // The slot counts as the same when a ratio was stored and is within 0.01 of the
                // width, for example 0.45 against 0.455. Text is re-fitted when the slot changed
                // or the content does not already end in "...".
                boolean sameSlot = (slotRatio > 0 && Math.abs(slotRatio - captionSlot.width) < 0.01f);
                if (!sameSlot || (caption != null && caption.getContent() != null && !caption.getContent().endsWith("..."))) {
                    // Shorten a location text that does not fit on one line
                    String locationText = caption.getContent().trim();
                    // Measuring uses the same five-times scale as the comment parameters, with the
                    // font size rounded up by 0.5 before scaling.
                    TextPaint titlePaint = TextFitter.initCommentsTextPaint((result.fontSize + 0.5f) * 5, TextFitter.initCaptionTracking(page, captionSlot.name));
                    TextFitter.LineResult twoLineResult = TextFitter.validateSingleLine(
                            locationText,
                            titlePaint,
                            (int) (captionSlot.width * pageWidth * 5.0f), result.lineSpace * 5);
                    try {
                        caption.setLineBreaks_CaptionSlotPageRatio(captionSlot.width);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (twoLineResult != null && !TextUtils.isEmpty(twoLineResult.text) && !twoLineResult.text.equalsIgnoreCase(locationText)) {
                        // The last four characters of the fitted text are replaced with "...",
                        // which assumes it has at least four. For example, "Central Park, New"
                        // becomes "Central Park,...".
                        String showText = twoLineResult.text.substring(0, (twoLineResult.text.length() - 4)) + "...";
                        if (captionView instanceof MyTextView) {
                            ((MyTextView) captionView).setText(" " + showText);
                        } else {
                            captionView.setText(String.format(Locale.getDefault(), " %s", showText));
                        }
                        try {
                            // Storing the shortened text makes it end in "...", so later refreshes
                            // on the same slot skip re-fitting.
                            if (showText != null && !showText.trim().isEmpty()) {
                                caption.setContent(showText);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // The foil texture is loaded off-view at up to 1024x768. Completion, cancellation and
        // failure each report the slot through onPhotoLoadComplete.
        if (!TextUtils.isEmpty(captionSlot.foilImage)) {
            NonViewAware imageViewAware = new NonViewAware(new ImageSize(1024, 768), ViewScaleType.FIT_INSIDE);
            // Final copies let the anonymous listener use the slot and view after this method
            // returns.
            final WDCaptionSlot foilSlot = captionSlot;
            final TextView foilView = captionView;
            ImageLoader.getInstance().displayImage("templatethumbnail:\\" + captionSlot.foilImage, imageViewAware, loadImageOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Posting queues the paint change on the caption view's message queue.
                    foilView.post(new Runnable() {

                        @Override
                        public void run() {
                            // MyTextView draws with its own paint, so the foil must go on that
                            // paint rather than on the standard one.
                            TextPaint paint = null;
                            if (foilView instanceof MyTextView) {
                                paint = ((MyTextView) foilView).getMyPaint();
                            } else {
                                paint = foilView.getPaint();
                            }
                            FoilUtils.addFoilToPaint(foilView, paint, loadedImage);
                            onPhotoLoadComplete(foilSlot.name);
                        }
                    });

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    onPhotoLoadComplete(foilSlot.name);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    onPhotoLoadComplete(foilSlot.name);
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }
            });
        }
        // Runs last, after the content and size are settled. It is reached only if the Location
        // branch did not return early.
        refreshSocialCaptionVisibility(captionSlot);
    }

    /**
     * Ignores a null view. The pivot is set before the rotation in degrees, so the view turns
     * about the given point.
     */
    private void applyRotationAndPivot(View view, float degree, float pivotX, float pivotY) {
        if (view != null) {
            view.setPivotX(pivotX);
            view.setPivotY(pivotY);
            view.setRotation(degree);
        }
    }

}
