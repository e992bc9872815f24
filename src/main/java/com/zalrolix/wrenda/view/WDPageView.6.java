/*
 * Renders one page of a photo book as a FrameLayout whose child views (photos, captions, separator
 * lines, text-wrap images) are kept in maps keyed by slot name. Slot geometry is stored as
 * fractions of the page, and the layout helpers turn it into pixel FrameLayout.LayoutParams by
 * multiplying by pageWidth and pageHeight. Those fields, page and photoBook must therefore be set
 * before any helper runs. On social-template pages of a social book, the caption and line helpers
 * show, hide and slide the metadata captions and separator line to match the book's meta flags.
 * The class is declared as a listener for ImageTouchView image-change, tap and photo-edit events.
 */
package com.zalrolix.wrenda.view;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.PhotoSlotBase;
import com.zalrolix.wrenda.mode.PhotoElement;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.ElementTransform;
import com.zalrolix.wrenda.mode.LogoSlot;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoSlot;
import com.zalrolix.wrenda.mode.PhotoSlotScaled;
import com.zalrolix.wrenda.mode.RasterArea;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageAdapter;
import com.zalrolix.wrenda.workflow.pages.edit.ImageTouchView;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WDPageView extends FrameLayout implements ImageTouchView.ImageChangeListener, ImageTouchView.ImageTapListener, ImageTouchView.PhotoEditListener {
    protected PhotoBook photoBook;
    protected int pageWidth;
    protected int pageHeight;
    protected WDPage page;
    protected boolean longTapEnabled = true;
    protected boolean allTouchForbidden = false;
    protected WDSlotBorderView slotBorderView;

    /**
     * Layout helpers read the spineView flag straight from this object; a null value means no
     * spine offset is applied.
     */
    protected DisplayOptions displayOptions;
    /**
     * Photo image views keyed by photo slot name; getDefaultImageLayoutParam looks these names up
     * again in the page.
     */
    protected HashMap<String, ImageView> photoViews = new HashMap<String, ImageView>();
    protected HashMap<String, TextView> captionViews = new HashMap<String, TextView>();//社交书caption滑块
    protected TextView titleView = null;
    protected HashMap<String, ImageView> lineViews = new HashMap<String, ImageView>();//分隔线
    protected HashMap<String, ImageView> textWrapViews = new HashMap<String, ImageView>();
    /**
     * Padding of 5dp, converted to pixels, that formatCaptionsLayoutParams adds around each
     * caption view on every side.
     */
    public float captionPadding = CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5.0F);
    /**
     * Both start at 0 and are only handed out by the two getters further down.
     */
    protected int maxLines = 0;
    protected float captionFontSize = 0;

    /**
     * Single callback for reporting that a load did not succeed.
     */
    interface LoadFailedListener {
        void onLoadFailed();
    }

    /**
     * Display switches for a page; each one starts with the default given on its field.
     */
    public static class DisplayOptions {
        private boolean needShowFoil = true;
        private boolean multiPreviewMode = false;
        private boolean needShowWarnBtn = false;
        private boolean needShowAdd = false;
        private boolean needGrayPhotoSlotBg = false;
        private boolean spineView = false;
        private boolean needShowForeground = true;
        private boolean extraOption = false;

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

        public void setNeedShowForeground(boolean needShowForeground) {
            this.needShowForeground = needShowForeground;
        }
    }

    /**
     * Cuts s so that it ends in "..." at about limit characters. A null or empty s gives "". For s
     * = "abcdefgh" and limit 6, lastText is "ef". That is not emoji, so the first 3 chars "abc"
     * are kept and the result is "abc...", 6 chars long. When the last two chars form an emoji,
     * limit - 2 chars are kept instead so the pair is not split.
     */
    protected String addEllipsize(String s, int limit) {
        if (TextUtils.isEmpty(s)) {
            return "";
        }
        String lastText = null;
        String newText = new String();
        // If limit is above s.length() or below 2, charAt throws and the exception is caught.
        // lastText then stays null and only "..." is returned; the same result comes when limit is
        // 3 or less.
        try {
            lastText = String.valueOf(new char[]{s.charAt(limit - 2), s.charAt(limit - 1)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (limit > 3 && lastText != null) {
            if (!TextUtils.isEmpty(lastText) && CommonUtils.isEmojiString(lastText)) {
                newText = s.substring(0, limit - 2);
            } else {
                newText = s.substring(0, limit - 3);
            }
        }
        newText += "...";
        return newText;
    }

    /**
     * Applies the matching book meta flag to the caption view of a Date, Like, Location or
     * Comments slot. Slots with any other tag keep their current visibility, and content is not
     * checked here. Nothing happens outside a social book on a social template.
     */
    public void refreshSocialCaptionVisibility(PhotoSlotBase slot) {
        if (photoBook.isSocialBook() && page.getLayoutTemplate().isSocialTemplate()) {
            TextView view = captionViews.get(slot.name);
            if (slot.slotTag == PhotoSlotBase.SlotTag.Date) {
                view.setVisibility(photoBook.isSocialMetaDate() ? View.VISIBLE : View.GONE);
            } else if (slot.slotTag == PhotoSlotBase.SlotTag.Like) {
                view.setVisibility(photoBook.isSocialMetaLikes() ? View.VISIBLE : View.GONE);
            } else if (slot.slotTag == PhotoSlotBase.SlotTag.Location) {
                view.setVisibility(photoBook.isSocialMetaLocation() ? View.VISIBLE : View.GONE);
            } else if (slot.slotTag == PhotoSlotBase.SlotTag.Comments) {
                view.setVisibility(photoBook.isSocialMetaCaption() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Returns new params grown by captionPadding on all sides and leaves p untouched. With padding
     * 10px, margins 50/80 and size 200x40 the result has margins 40/70 and size 220x60.
     */
    protected FrameLayout.LayoutParams formatCaptionsLayoutParams(FrameLayout.LayoutParams p) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(p.width, p.height);
        layoutParams.leftMargin = (int) (p.leftMargin - captionPadding);
        layoutParams.topMargin = (int) (p.topMargin - captionPadding);
        layoutParams.width = (int) (p.width + captionPadding * 2);
        layoutParams.height = (int) (p.height + captionPadding * 2);
        return layoutParams;
    }

    /**
     * Closes the gaps left by hidden meta captions by moving the views below or beside them. The
     * four typed captions, their views, their slots and the first line slot are used without null
     * checks, so all must exist on the page.
     */
    protected void refreshSocialCtrlsPosition() {
        if (photoBook.isSocialBook() && page.getLayoutTemplate().isSocialTemplate()) {
            WDCaption likeCaption = page.getTypedCaption(PhotoSlotBase.SlotTag.Like);
            WDCaption dateCaption = page.getTypedCaption(PhotoSlotBase.SlotTag.Date);
            WDCaption locationCaption = page.getTypedCaption(PhotoSlotBase.SlotTag.Location);
            WDCaption commentsCaption = page.getTypedCaption(PhotoSlotBase.SlotTag.Comments);
            TextView likeView = captionViews.get(likeCaption.getSlotName());
            TextView dateView = captionViews.get(dateCaption.getSlotName());
            TextView locationView = captionViews.get(locationCaption.getSlotName());
            TextView commentsView = captionViews.get(commentsCaption.getSlotName());
            // A caption counts as hidden when its meta flag is off or when the flag is on but its
            // content is empty.
            boolean hiddenDate = (photoBook.isSocialMetaDate() == false || (photoBook.isSocialMetaDate() && TextUtils.isEmpty(dateCaption.getContent()))) ? true : false;
            boolean hiddenLike = photoBook.isSocialMetaLikes() == false || (photoBook.isSocialMetaLikes() && TextUtils.isEmpty(likeCaption.getContent())) ? true : false;
            boolean hiddenLocation = photoBook.isSocialMetaLocation() == false || (photoBook.isSocialMetaLocation() && TextUtils.isEmpty(locationCaption.getContent())) ? true : false;
            boolean hiddenContent = photoBook.isSocialMetaCaption() == false || (photoBook.isSocialMetaCaption() && TextUtils.isEmpty(commentsCaption.getContent())) ? true : false;
            PhotoSlotBase dateSlot = page.getCaptionSlot(dateCaption.getSlotName());
            PhotoSlotBase likeSlot = page.getCaptionSlot(likeCaption.getSlotName());
            PhotoSlotBase locationSlot = page.getCaptionSlot(locationCaption.getSlotName());
            PhotoSlotBase commentsSlot = page.getCaptionSlot(commentsCaption.getSlotName());
            FrameLayout.LayoutParams dateViewParams = formatCaptionsLayoutParams(getLayoutParamsBySlot(dateSlot));
            FrameLayout.LayoutParams likeViewParams = formatCaptionsLayoutParams(getLayoutParamsBySlot(likeSlot));
            FrameLayout.LayoutParams locationViewParams = formatCaptionsLayoutParams(getLayoutParamsBySlot(locationSlot));
            FrameLayout.LayoutParams commentsViewParams = formatCaptionsLayoutParams(getLayoutParamsBySlot(commentsSlot));
            // The separator takes its left and top from offsetX and offsetY, is |scaleX - offsetX|
            // of the page wide and is a fixed 1dp high.
            ElementTransform lineSlot = (ElementTransform) page.getLayoutTemplate().getLayoutTemplateLineSlots(page.getLayout()).get(0);
            ImageView lineView = lineViews.get(lineSlot.name);
            FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams((int) (this.pageWidth * Math.abs(lineSlot.scaleX - lineSlot.offsetX)), CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.0F));
            lineParams.leftMargin = (int) (this.pageWidth * lineSlot.offsetX);
            lineParams.topMargin = (int) (this.pageHeight * lineSlot.offsetY);
            int photoSharp = page.getLayoutTemplate().getPhotoSharp();
            // captions are stacked vertically unless the photo shape is 2, where they sit side by side
            if (photoSharp != 2) {
                // Shifts add up from top to bottom. With pageHeight 1000, date top 0.60 and like
                // top 0.65, a hidden date moves like, location, comments and the line up by 50px.
                // A hidden like then moves the views below it up again by the like-to-location
                // gap.
                if (hiddenDate) {
                    float deltaTop = (likeSlot.top - dateSlot.top) * this.pageHeight;
                    likeViewParams.topMargin = (int) (likeViewParams.topMargin - deltaTop);
                    locationViewParams.topMargin = (int) (locationViewParams.topMargin - deltaTop);
                    commentsViewParams.topMargin = (int) (commentsViewParams.topMargin - deltaTop);
                    lineParams.topMargin = (int) (lineParams.topMargin - deltaTop);
                }
                if (hiddenLike) {
                    float deltaTop = (locationSlot.top - likeSlot.top) * this.pageHeight;
                    locationViewParams.topMargin = (int) (locationViewParams.topMargin - deltaTop);
                    commentsViewParams.topMargin = (int) (commentsViewParams.topMargin - deltaTop);
                    lineParams.topMargin = (int) (lineParams.topMargin - deltaTop);
                }
                if (hiddenLocation) {
                    // Location's gap runs down to the separator line's offsetY rather than to the
                    // comments slot.
                    float deltaTop = (float) ((lineSlot.offsetY - locationSlot.top) * this.pageHeight);
                    commentsViewParams.topMargin = (int) (commentsViewParams.topMargin - deltaTop);
                    lineParams.topMargin = (int) (lineParams.topMargin - deltaTop);
                }
            }else {
                // Side by side, only like and location move left; comments and the line keep their
                // template positions.
                if (hiddenDate) {
                    float deltaLeft = (likeSlot.left - dateSlot.left) * this.pageWidth;
                    likeViewParams.leftMargin = (int) (likeViewParams.leftMargin - deltaLeft);
                    locationViewParams.leftMargin = (int) (locationViewParams.leftMargin - deltaLeft);
                }
                if (hiddenLike) {
                    float deltaLeft = (locationSlot.left - likeSlot.left) * this.pageWidth;
                    locationViewParams.leftMargin = (int) (locationViewParams.leftMargin - deltaLeft);
                }
            }
            // When the comments caption is the only one showing, it takes the date caption's
            // unshifted top margin, so it moves to the top of the block.
            if (hiddenContent == false && hiddenLike && hiddenLocation && hiddenDate) {
                commentsViewParams.topMargin = dateViewParams.topMargin;
                likeView.setVisibility(View.GONE);
                dateView.setVisibility(View.GONE);
                locationView.setVisibility(View.GONE);
            }else{
                // In this branch visibility follows the meta flags alone. An enabled caption with
                // empty content stays VISIBLE even though the views after it have already closed
                // its gap.
                likeView.setVisibility(photoBook.isSocialMetaLikes() ? View.VISIBLE : View.GONE);
                dateView.setVisibility(photoBook.isSocialMetaDate() ? View.VISIBLE : View.GONE);
                locationView.setVisibility(photoBook.isSocialMetaLocation() ? View.VISIBLE : View.GONE);
            }
            updateViewLayout(likeView, likeViewParams);
            updateViewLayout(dateView, dateViewParams);
            updateViewLayout(locationView, locationViewParams);
            updateViewLayout(commentsView, commentsViewParams);
            updateViewLayout(lineView, lineParams);
        }
    }

    /**
     * Applies one visibility to every separator line view. A caption counts as present only when
     * its meta flag is on, the caption exists and its content is non-empty.
     */
    protected void refreshLineSlotVisibility() {
        if (photoBook.isSocialBook() && page.getLayoutTemplate().isSocialTemplate()) {
            WDCaption likeCaption = page.getTypedCaption(PhotoSlotBase.SlotTag.Like);
            WDCaption dateCaption = page.getTypedCaption(PhotoSlotBase.SlotTag.Date);
            WDCaption locationCaption = page.getTypedCaption(PhotoSlotBase.SlotTag.Location);
            WDCaption commentsCaption = page.getTypedCaption(PhotoSlotBase.SlotTag.Comments);
            boolean hasLike = (photoBook.isSocialMetaLikes()) && (likeCaption != null) && !TextUtils.isEmpty(likeCaption.getContent());
            boolean hasDate = (photoBook.isSocialMetaDate()) && (dateCaption != null) && !TextUtils.isEmpty(dateCaption.getContent());
            boolean hasLocation = (photoBook.isSocialMetaLocation()) && (locationCaption != null) && !TextUtils.isEmpty(locationCaption.getContent());
            boolean hasComments = (photoBook.isSocialMetaCaption()) && (commentsCaption != null) && !TextUtils.isEmpty(commentsCaption.getContent());
            // the separator line is shown only between meta captions and comments
            boolean visible = (hasLike || hasDate || hasLocation);
            if (visible) {
                visible = hasComments;
            }
            if ((lineViews != null) && (lineViews.size() > 0)) {
                Set<String> slotNames = lineViews.keySet();
                for (String key: slotNames) {
                    ImageView imageView = lineViews.get(key);
                    imageView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Returns the stored maxLines field; it reads 0 unless some other code sets it.
     */
    public int getSocialCaptionCommentsMaxLineCount() {
        return maxLines;
    }

    public float getSocialCaptionCommentsFontSize() {
        return captionFontSize;
    }

    /**
     * Returns the params of whichever photo view the HashMap iterator yields first; HashMap order
     * is unspecified. Returns null when the page has no photo slots or no photo views. That view's
     * name is passed to page.getPhotoSlot, which must resolve it.
     */
    public FrameLayout.LayoutParams getDefaultImageLayoutParam() {
        if (page != null && page.getPhotoSlotList() != null && page.getPhotoSlotList().size() > 0) {
            Iterator<Map.Entry<String, ImageView>> it = photoViews.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ImageView> entry = it.next();
                PhotoSlot photoSlot = page.getPhotoSlot(entry.getKey());
                return getLayoutParamsBySlot(photoSlot);
            }
        }
        return null;
    }

    /**
     * Sizes a spine slot against the height of the page. The container is pageHeight tall and
     * pageHeight * extraScale wide. Width scales the slot width by the container height, and
     * height scales the slot height by the container width. With pageHeight 800, extraScale 0.05,
     * width 0.5 and height 0.9 the result is 400 x 36 at margin 0,0.
     */
    protected FrameLayout.LayoutParams getLayoutParamsBySpineSlot(PhotoSlotScaled photoSlotScaled) {
        int containerWidth = (int) (this.pageHeight * photoSlotScaled.extraScale);
        int containerHeight = this.pageHeight;
        int width = CommonUtils.mathRound2Int(containerHeight * photoSlotScaled.width);
        int height = CommonUtils.mathRound2Int(containerWidth * photoSlotScaled.height);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        return layoutParams;
    }

    /**
     * Turns a fractional area into pixel params. Rear-cover dedication slots and front-cover spine
     * views get the adjustments below.
     */
    protected FrameLayout.LayoutParams getLayoutParamsBySlot(RasterArea rasterArea) {
        // carry the rounding remainders of size and offset into the size
        int width = CommonUtils.mathRound2Int(rasterArea.width * this.pageWidth);
        // The rounding leftover of the size is added to that of the offset, so the right edge
        // lands where the unrounded edge would. For example, if 333.3 rounds to 333 and a left of
        // 100.4 rounds to 100, the leftovers 0.3 + 0.4 = 0.7 reach 0.5 and the width becomes 334.
        float widthFloat = (rasterArea.width * this.pageWidth - width) + (rasterArea.left * this.pageWidth - CommonUtils.mathRound2Int(rasterArea.left * this.pageWidth));
        if (widthFloat >= 0.5f) {
            width = width + 1;
        }
        int height = CommonUtils.mathRound2Int(rasterArea.height * this.pageHeight);
        float heightFloat = (rasterArea.height * this.pageHeight - height) + (rasterArea.top * this.pageHeight - CommonUtils.mathRound2Int(rasterArea.top * this.pageHeight));
        if (heightFloat >= 0.5f) {
            height = height + 1;
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.leftMargin = CommonUtils.mathRound2Int(rasterArea.left * this.pageWidth);
        layoutParams.topMargin = CommonUtils.mathRound2Int(rasterArea.top * this.pageHeight);
        // On a rear cover with the logo hidden, a slot named "dedication" moves to the midpoint of
        // the logo and dedication tops. With tops 0.8 and 0.6 and pageHeight 1000, its top margin
        // becomes 700.
        if (page.isLogoShown() == false && page.isCoverRear() && rasterArea instanceof PhotoSlotBase && TextUtils.equals(((PhotoSlotBase) rasterArea).name, "dedication")) {
            LogoSlot logoSlot = page.getLogoSlot();
            PhotoSlotBase dedicationSlot = page.getDedicationSlot();
            if (logoSlot != null && dedicationSlot != null) {

                layoutParams.topMargin = CommonUtils.mathRound2Int((logoSlot.top + dedicationSlot.top) / 2 * this.pageHeight);
            }
        } else if (page.isCoverFront() && displayOptions != null && displayOptions.spineView) {
            if (rasterArea instanceof PhotoSlotBase) {
                layoutParams.leftMargin = (int) (layoutParams.leftMargin + this.pageWidth * (page.isSquare() ? ArrangePageAdapter.refRatioSquare : ArrangePageAdapter.refRatioStandard));
            }
        }
        return layoutParams;
    }

    /**
     * Rounds size and offset independently, without the remainder carry of getLayoutParamsBySlot.
     * The spine shift here depends only on spineView, not on the page being a front cover.
     */
    protected FrameLayout.LayoutParams getLayoutParamsGraphicBySlot(PhotoElement photoElement) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(CommonUtils.mathRound2Int(photoElement.width * this.pageWidth), CommonUtils.mathRound2Int(photoElement.height * this.pageHeight));
        layoutParams.leftMargin = CommonUtils.mathRound2Int(photoElement.left * this.pageWidth);
        if (displayOptions != null && displayOptions.spineView) {
            layoutParams.leftMargin = (int) (layoutParams.leftMargin + this.pageWidth * (page.isSquare() ? ArrangePageAdapter.refRatioSquare : ArrangePageAdapter.refRatioStandard));
        }
        layoutParams.topMargin = CommonUtils.mathRound2Int(photoElement.top * this.pageHeight);
        return layoutParams;
    }

    /**
     * Case-insensitive lookup of a photo slot among the template's slots for the page's current
     * layout. The first match wins. Returns null for a null or empty list or when nothing matches;
     * name must be non-null.
     */
    protected PhotoSlot getPhotoSlotBySlotName(String name, LayoutTemplate template) {
        List<PhotoSlot> slotList = template.getLayoutTemplatePhotoSlots(page.getLayout());
        if (slotList == null || slotList.size() <= 0) {
            return null;
        }
        for (PhotoSlot s : slotList) {
            if (name.equalsIgnoreCase(s.name)) {
                return s;
            }
        }
        return null;
    }
}
