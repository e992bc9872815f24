/*
 * Builds one entry of the photo book size picker as a LinearLayout. The mode comes from the key of
 * the map passed to newInstance. Every mode inflates the same item layout and reveals one section
 * of it: stacked book images with a scaled cover preview (1), a badge with a page indicator (2 and
 * 5), a selectable size row (3) or a quantity row (4). The stored viewType then gates the public
 * setters and getters, so each acts only in the modes it belongs to. Badge, price colour and book
 * image depend on the cart, the account, price rules and an active promo overlay, all read through
 * singletons.
 */
package com.zalrolix.wrenda.workflow.pages.chooseyourphotobook;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.Price;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.utilities.networking.PromoOverlayManager;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.changelayout.SelectLayoutViewGroup;
import com.zalrolix.wrendait.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Instances meant for display come from newInstance. The public constructors leave viewType at 0
 * and inflate nothing, so getQuantity returns 0, getPrintType and setIndicator return null, and
 * both listener setters ignore their argument.
 */
public class ChooseYourPhotoBookSizeView extends LinearLayout {

    public final static String logTag = ChooseYourPhotoBookSizeView.class.getSimpleName();
    /**
     * Static metrics shared by every instance; this class only reads them. setupImageItems divides
     * by baseWidth, baseHeight, landscapeWidth and landscapeHeight, so they must hold nonzero
     * values before a mode 1 view is built. With zeros the float divisions give Infinity or NaN
     * sizes.
     */
    public static class BookSizeMetrics {
        public static float baseWidth;
        public static float baseHeight;
        public static float landscapeWidth;
        public static float landscapeHeight;
        public static float scale;
        public static float pageWidth;
    }

    /**
     * Set only by setupFreeBadge, so updateNewSticker has an item to work with only in modes 2 and
     * 5.
     */
    private BookSizeInfo photoBookItem;
    private Context context;
    /**
     * Index i of the stacked images, of each rect table and of this array line up, so the image at
     * index i reports printTypes[i] when clicked. newInstance replaces this default with the
     * square or non-square trio.
     */
    private PhotoBook.PrintType[] printTypes={PhotoBook.PrintType.SmallSoft,PhotoBook.PrintType.SmallHard, PhotoBook.PrintType.LargeHard};
    private boolean square=false;
    /**
     * Position 0 renders the book's front cover into each row's preview. A positive position in
     * landscape switches the image matrix to portrait scaling.
     */
    private int position;
    /**
     * Null or empty means the current book in PhotoBookManager; any other id is looked up in
     * PBCart (see findPhotoBook).
     */
    private String photoBookId;
    private boolean landscape;
    /**
     * Stays 0 until newInstance sets it to the map key 1 to 5. It is assigned before the setup
     * call because the setup methods read it.
     */
    private int viewType;
    /**
     * Set only in setupBookItem, so it stays null in modes 1, 2 and 5.
     */
    private PhotoBook.PrintType printType;
    /**
     * Reference points in the same coordinate space as the rect tables below. setupImageItems uses
     * x as the reference width and y as the reference bottom edge when converting a rect into
     * pixels. The large points serve portrait and the small points landscape.
     */
    private final static PointF defaultCenterPoint=new PointF(935,875);
    private final static PointF squareCenterPoint=new PointF(935,875);
    /**
     * Three cover outlines for non-square books in portrait, one per stacked image, indexed like
     * printTypes.
     */
    private final static RectF[] defaultRects={
            new RectF(228, 259, 719, 616),
            new RectF(220, 256, 723, 631),
            new RectF(144, 210, 832, 718)
    };
    /**
     * Square-book outlines for portrait, indexed like printTypes.
     */
    private final static RectF rects[]={
            new RectF(289, 347, 658, 716),
            new RectF(217, 243, 709, 733),
            new RectF(136, 112, 799, 778)
    };
    private final static PointF defaultSmallCenter=new PointF(375,230);
    private final static PointF squareSmallCenter=new PointF(375,230);
    /**
     * Non-square outlines for landscape, paired with the small reference point.
     */
    private final static RectF smallRects[]={
            new RectF(88, 47, 283, 191),
            new RectF(74, 25, 297, 192),
            new RectF(57, 12, 332, 218)
    };
    /**
     * Square outlines for landscape, paired with the small reference point.
     */
    private final static RectF squareSmallRects[]={
            new RectF(131, 87, 243, 197),
            new RectF(112, 59, 259, 204),
            new RectF(86, 14, 288, 216)
    };

    /**
     * Filled in mode 1 only, one slot per image id. itemGroups holds the SelectLayoutViewGroup
     * border, not the FrameLayout that wraps it.
     */
    private ImageView[] itemImages;
    private FrameLayout[] itemGroups;
    private TextView descText;
    /**
     * The badge image in modes 2 and 5, later shown or hidden by updateNewSticker.
     */
    private ImageView bestValueBadge;
    /**
     * Radio-style selection icon used by mode 3; mode 4 hides it.
     */
    private ImageView selectedIndicator;
    /**
     * Quantity counter for mode 4. Its text must stay a plain integer because getQuantity and the
     * click handler parse it with Integer.parseInt.
     */
    private TextView quantityText;
    private CirclePageIndicator pageIndicator;
    private OnBookImageClickListener viewPagerListener;
    private OnQuantityClickListener contentItemListener;
    /**
     * Stays null unless a small hardcover branch in setupFreeBadge, setupBookItem or
     * updateNewSticker assigns it. getSmallHardType exposes it.
     */
    private UpgradeBadgeType badgeType = null;

    /**
     * FREE means a small hardcover whose price text contains the localized free string. AGAIN
     * means the account's last order was that small hardcover. NORMAL means the most-popular
     * burst.
     */
    public enum UpgradeBadgeType {
        NORMAL, FREE, AGAIN
    }

    public ChooseYourPhotoBookSizeView(Context context) {
        super(context);
    }

    public ChooseYourPhotoBookSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChooseYourPhotoBookSizeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Landscape picks the small point. The returned object is the shared static instance, so
     * callers must not change it.
     */
    public static PointF getsOriginalDrawable(boolean landscape, boolean square){
        if (square) {
            if (landscape)      return squareSmallCenter;
            else                return squareCenterPoint;
        } else {
            if (landscape)      return defaultSmallCenter;
            else                return defaultCenterPoint;
        }
    }

    /**
     * Picks the rect table that pairs with getsOriginalDrawable's point for the same arguments;
     * the rects are measured against that point. The arrays are shared statics, so entries must
     * not be mutated.
     */
    public static RectF[] getsOriginalDrawableRects(boolean landscape, boolean square){
        if (square) {
            if (landscape)      return squareSmallRects;
            else                return rects;
        } else {
            if (landscape)      return smallRects;
            else                return defaultRects;
        }
    }

    public int getViewType() {
        return viewType;
    }

    /**
     * The value under the key must have the type the mode expects: int[] for 1, BookSizeInfo
     * otherwise; any other type fails the cast with ClassCastException. A null or empty map, or a
     * key outside 1 to 5, yields an empty view with viewType 0. The id, position, orientation,
     * shape and print types are assigned first because the setup methods read them.
     */
    public static ChooseYourPhotoBookSizeView newInstance(Context context, HashMap<Integer,Object> viewObject, String id, int position, boolean square)
    {
        ChooseYourPhotoBookSizeView view = new ChooseYourPhotoBookSizeView(context);

        view.photoBookId=id;
        view.position=position;
        // Orientation is captured once at build time; a later rotation does not update this field.
        view.landscape=context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        view.square=square;
        if (square) {
            view.printTypes=new PhotoBook.PrintType[]{PhotoBook.PrintType.SquareSmallSoft,PhotoBook.PrintType.SquareSmallHard, PhotoBook.PrintType.SquareLargeHard};
        } else {
            view.printTypes=new PhotoBook.PrintType[]{PhotoBook.PrintType.SmallSoft,PhotoBook.PrintType.SmallHard, PhotoBook.PrintType.LargeHard};
        }

        // Only the first key returned by the HashMap iteration is used and any other entries are
        // ignored. With several keys the pick follows hash order, not insertion order.
        if (viewObject!=null && viewObject.size()>0) {
            int type = 0;
            for (Integer key : viewObject.keySet()) {
                type = key;
                break;
            }
            // Modes 2 and 5 share setupFreeBadge, and modes 3 and 4 share setupBookItem. viewType
            // is set before each call because the setup methods branch on it; for example, modes 5
            // and 4 show the non-free price.
            switch (type) {
                case 1: {    //ViewPager
                    view.viewType = 1;
                    int[] items = (int []) viewObject.get(1);
                    view.setupImageItems(context, items);
                    break;
                }
                case 2: {
                    view.viewType = 2;
                    view.setupFreeBadge(context, (BookSizeInfo)viewObject.get(2));
                    break;
                }
                case 3: {
                    view.viewType = 3;
                    view.setupBookItem(context, (BookSizeInfo)viewObject.get(3));
                    break;
                }
                case 4: {
                    view.viewType = 4;
                    view.setupBookItem(context, (BookSizeInfo)viewObject.get(4));
                    break;
                }
                case 5: {
                    view.viewType = 5;
                    view.setupFreeBadge(context, (BookSizeInfo)viewObject.get(5));
                    break;
                }
            }
        }
        return view;
    }

   /**
    * For example, a null or "" id returns PhotoBookManager's current book, while any other id is
    * resolved through PBCart.
    */
   private PhotoBook findPhotoBook(String photoBookId) {
        PhotoBook photoBook = null;
        if (photoBookId == null || ("").equals(photoBookId)) {
            photoBook=PhotoBookManager.getInstance().getCurrentPhotoBook();
        }
        else {
            photoBook= PBCart.getInstance().getPhotoBook(photoBookId);
        }
        return photoBook;
    }

    /**
     * Stacks one weighted row per image id, each holding a border view sized from the reference
     * rects with the image on top. The rect tables and printTypes have three entries each. More
     * than three ids raise an exception that the outer catch swallows, leaving the first three
     * rows in place.
     */
    private void setupImageItems(Context cxt, int[] imageIds) {
        try {
            this.context = cxt;

            // With attachToRoot true, inflate adds the layout to this view and returns this view,
            // so later lookups through viewPager search the whole entry.
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View viewPager = layoutInflater.inflate(R.layout.item_choose_your_photo_book, this, true);

            itemImages = new ImageView[imageIds.length];
            itemGroups = new FrameLayout[imageIds.length];

            int i = 0;

            LinearLayout itemLayout1 = (LinearLayout) viewPager.findViewById(R.id.viewpager_item);
            itemLayout1.setVisibility(View.VISIBLE);

            PointF defaultCenterXY = ChooseYourPhotoBookSizeView.getsOriginalDrawable(landscape, square);
            RectF[] rects = ChooseYourPhotoBookSizeView.getsOriginalDrawableRects(landscape, square);
            float pageWidth = BookSizeMetrics.pageWidth;
            float scaleX;
            float scaleY;
            float widthRatio;
            float heightRatio;
            // In portrait, scaleX = scale / baseWidth and widthRatio = baseWidth / center.x, so
            // their product, used below as borderScale, reduces to scale / center.x. Likewise
            // scaleY * heightRatio reduces to pageWidth / center.y. Landscape does the same with
            // the landscape metrics and the small reference point.
            if (!landscape) {
                scaleX = BookSizeMetrics.scale / BookSizeMetrics.baseWidth;
                scaleY = pageWidth / BookSizeMetrics.baseHeight;
                widthRatio = BookSizeMetrics.baseWidth / defaultCenterXY.x;
                heightRatio = BookSizeMetrics.baseHeight / defaultCenterXY.y;
            } else {
                scaleX = BookSizeMetrics.scale / BookSizeMetrics.landscapeWidth;
                scaleY = pageWidth / BookSizeMetrics.landscapeHeight;
                widthRatio = BookSizeMetrics.landscapeWidth / defaultCenterXY.x;
                heightRatio = BookSizeMetrics.landscapeHeight / defaultCenterXY.y;
            }
            float offsetY = 0;
            for (i = 0; i < imageIds.length; i++) {
                FrameLayout frameLayout = new FrameLayout(context);
                // Height 0 with weight 1 gives each row an equal share of the vertical space.
                LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
                // Worked example, portrait and non-square: with scale 467.5, borderScale is 467.5
                // / 935 = 0.5. The first rect (228 to 719, width 491) then gives a 245.5 px border
                // with a 114 px left margin. If pageWidth is 875, the bottom margin is 875 / 875 *
                // (875 - 616) = 259 px. In landscape with a positive position, rows after the
                // first use the portrait scaleX reassigned below.
                float borderScale = scaleX * widthRatio;
                float borderWidth = borderScale * rects[i].width();
                // Height follows the book's page aspect ratio from DimensionHelper rather than the
                // rect's own height, so the border takes the selected book's page shape.
                // findPhotoBook runs again for each row.
                float borderHeight = DimensionHelper.getInstance().getPageRatio(findPhotoBook(photoBookId)) * borderWidth;
                SelectLayoutViewGroup borderView = new SelectLayoutViewGroup(context);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) borderWidth, (int) borderHeight);
                // Gravity BOTTOM with bottomMargin places the border from the bottom of the row,
                // at the rect's distance from the reference y.
                lp.gravity = Gravity.BOTTOM;
                lp.leftMargin = (int) (borderScale * rects[i].left);
                lp.bottomMargin = (int) (scaleY * heightRatio * (defaultCenterXY.y - rects[i].bottom));

                // Only position 0 renders a live cover: the book's front cover page view is drawn
                // at the rounded-up border size, without the add control. Any exception here is
                // logged, and the row keeps an empty border.
                if (position == 0) {
                    try {
                        PhotoBook photoBook = findPhotoBook(photoBookId);
                        WDPageView.DisplayOptions dp = new WDPageView.DisplayOptions();
                        dp.setMultiPreviewMode(false);
                        WDPage coverPage = photoBook.getPageCoverFront();

                        WDPageView pageView = coverPage.getPageView(context, (int) Math.ceil(borderWidth), (int) Math.ceil(borderHeight), null, dp);
                        pageView.enableShowAdd(false);
                        pageView.refresh();
                        borderView.addView(pageView);
                    } catch (Exception e) {
                        Log.e(logTag+"_Error", e.getMessage());
                        e.printStackTrace();
                    }

                }
                ImageView imageView = new ImageView(context);
                Matrix matrix = new Matrix();
                // the portrait scaling set here also applies to the following items
                if (position > 0 && landscape) {
                    scaleX = (BookSizeMetrics.scale / BookSizeMetrics.baseWidth);
                    scaleY = (BookSizeMetrics.pageWidth / BookSizeMetrics.baseHeight);
                    offsetY = (BookSizeMetrics.baseHeight * scaleX - BookSizeMetrics.pageWidth);
                }
                // Scales uniformly by scaleX, then shifts up by offsetY. offsetY is zero unless
                // the landscape branch above computed it as baseHeight * scaleX - pageWidth.
                matrix.postScale(scaleX, scaleX);
                matrix.postTranslate(0, -offsetY);
                imageView.setImageMatrix(matrix);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                imageView.setImageResource(imageIds[i]);
                // index is copied to a final local so each listener reports the print type of its
                // own row. A click is dropped while no listener is set, and setViewPagerListener
                // accepts one only in mode 1.
                final int index = i;
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != viewPagerListener) {
                            viewPagerListener.onClickImage(printTypes[index]);
                        }
                    }
                });

                // The border is added first and the image second, so the image is drawn above the
                // cover preview and receives the clicks.
                frameLayout.addView(borderView, lp);
                frameLayout.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                itemLayout1.addView(frameLayout, fl);

                itemImages[i] = imageView;
                itemGroups[i] = borderView;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mode 2 and 5 setup: reveals the indicator section and picks the badge from the item's type
     * and price. The checks run in order, so a free small hardcover wins over a repeat purchase,
     * which wins over the plain most-popular burst. Large hardcovers get a remote upgrade image
     * only when the price rules advertise it. Other types leave the badge as the layout defines
     * it.
     */
    private void setupFreeBadge(Context cxt, BookSizeInfo item) {
        this.context = cxt;
        this.photoBookItem = item;

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View viewItem = layoutInflater.inflate(R.layout.item_choose_your_photo_book, this, true);

        FrameLayout indicatorLayout = (FrameLayout) viewItem.findViewById(R.id.indicator_item);
        pageIndicator = (CirclePageIndicator) viewItem.findViewById(R.id.indicator);
        indicatorLayout.setVisibility(View.VISIBLE);

        // Mode 5 formats bookNoFreePrice through CountryLocale instead of using the item's own
        // price string. The FREE test below reads whichever text is chosen here.
        String price = (viewType == 5) ? CountryLocale.getRegionPrice(item.bookNoFreePrice) : item.getPriceString();
        ImageView imageView = (ImageView) viewItem.findViewById(R.id.free_upgrade_1);
        bestValueBadge = imageView;
        // The FREE case keeps the badge's layout image and only makes it visible.
        if ((item.bookType == PhotoBook.PrintType.SmallHard || item.bookType == PhotoBook.PrintType.SquareSmallHard) && price.contains(PurpleRainApp.getLastInstance().getString(R.string.strFREE)))
        {
            imageView.setVisibility(View.VISIBLE);
            badgeType = UpgradeBadgeType.FREE;
        }
        else if ((item.bookType == PhotoBook.PrintType.SmallHard && Account.isLastOrderSmallHard(PhotoBook.PrintType.SmallHard)) ||
                (item.bookType == PhotoBook.PrintType.SquareSmallHard && Account.isLastOrderSmallHard(PhotoBook.PrintType.SquareSmallHard))) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.burst_your_last_purchase);
            badgeType = UpgradeBadgeType.AGAIN;
        } else if (item.bookType == PhotoBook.PrintType.SmallHard || item.bookType == PhotoBook.PrintType.SquareSmallHard){
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.burst_most_popular);
            badgeType = UpgradeBadgeType.NORMAL;
        }
        else if (item.bookType == PhotoBook.PrintType.LargeHard || item.bookType == PhotoBook.PrintType.SquareLargeHard) {
            PhotoBook photoBook = findPhotoBook(photoBookId);
            boolean showHardCover = Price.getPrintBookAdvertise(photoBook,item.bookType);
            if(showHardCover){
                // When isBookMonthFree is true, the Only10 upgrade URL is used instead of the
                // 10Off one; mode 5 always uses the 10Off URL.
                boolean isShowActive = Price.isBookMonthFree(photoBookId);
                if(viewType == 5){
                    isShowActive = false;
                }
                imageView.setVisibility(View.VISIBLE);
                loadThumbnail(imageView,isShowActive ? DeveloperPreferences.getHardCoverUpgrade_Only10():DeveloperPreferences.getHardCoverUpgrade_10Off());
            }

        }

        // In mode 2, an active promo overlay may then replace the badge image chosen above.
        if (viewType != 5) {
            loadBadgeImage(imageView,item);
        }

    }

    /**
     * Mode 3 and 4 setup: fills the title, size, price, description and discount of one size row.
     * It then turns the row into a quantity row (mode 4) or marks a foil-blocked selection (mode
     * 3). Plain findViewById calls on this view find the inflated views because the layout was
     * inflated into it.
     */
    private void setupBookItem(Context cxt, BookSizeInfo item) {
        this.context = cxt;

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View viewItem = layoutInflater.inflate(R.layout.item_choose_your_photo_book, this, true);

        RelativeLayout itemLayout = (RelativeLayout) viewItem
                .findViewById(R.id.content_item);
        ImageView imgview = (ImageView) viewItem.findViewById(R.id.image_confetti);
        ImageView imageView = (ImageView) viewItem.findViewById(R.id.free_upgrade);

        ImageView selectImageView=(ImageView) viewItem.findViewById(R.id.selected);
        LinearLayout descLayout = (LinearLayout) viewItem.findViewById(R.id.desclayout);
        LinearLayout countlayout = (LinearLayout) viewItem.findViewById(R.id.countlayout);
	 	LinearLayout freeUpdatelayout=(LinearLayout) viewItem.findViewById(R.id.freeupdatelayout);
        TextView tvDiscount = (TextView) findViewById(R.id.bookdiscount);
        TextView tvfreeUpdate = (TextView) viewItem.findViewById(R.id.txt_free_upgrade);

        selectedIndicator=selectImageView;
        printType=item.bookType;
        itemLayout.setVisibility(View.VISIBLE);
        TextView tvType = (TextView) findViewById(R.id.booktype);
        if (null != tvType && null != item.bookTitle) {
            tvType.setText(item.bookTitle);
        }
        TextView tvSize = (TextView) findViewById(R.id.booksize);
        if (null != tvSize && null != item.bookSize) {
            tvSize.setText(item.bookSize);
        }

        TextView tvPrice = (TextView) findViewById(R.id.bookprice);
        String price = "";
        if (null != tvPrice) {
            // Mode 4 shows the region price of the non-free amount, later prefixed with the
            // localized "only" text. Other modes use the item's price string. This text drives
            // both the badge branch and the FREE colour.
            price = (viewType == 4) ? CountryLocale.getRegionPrice(item.bookNoFreePrice) : item.getPriceString();
            // Same ordered badge choice as in setupFreeBadge, but here it also sets the row
            // background. The colours are the free-upgrade colour, white smoke, or the
            // hardcover-upgrade colour for an advertised large hardcover.
            if ((item.bookType == PhotoBook.PrintType.SmallHard || item.bookType == PhotoBook.PrintType.SquareSmallHard) && price.contains(PurpleRainApp.getLastInstance().getString(R.string.strFREE)))
            {
                itemLayout.setBackgroundColor(ContextCompat.getColor(context,R.color.free_upgrade_background));
                badgeType = UpgradeBadgeType.FREE;
            }
            else if ((item.bookType == PhotoBook.PrintType.SmallHard && Account.isLastOrderSmallHard(PhotoBook.PrintType.SmallHard)) ||
                    (item.bookType == PhotoBook.PrintType.SquareSmallHard && Account.isLastOrderSmallHard(PhotoBook.PrintType.SquareSmallHard))) {
                imageView.setImageResource(R.drawable.burst_your_last_purchase);
                itemLayout.setBackgroundColor(ContextCompat.getColor(context,R.color.clr_white_smoke));
                badgeType = UpgradeBadgeType.AGAIN;
            } else if (item.bookType == PhotoBook.PrintType.SmallHard || item.bookType == PhotoBook.PrintType.SquareSmallHard){
                imageView.setImageResource(R.drawable.burst_most_popular);
                itemLayout.setBackgroundColor(ContextCompat.getColor(context,R.color.clr_white_smoke));
                badgeType = UpgradeBadgeType.NORMAL;
            }
            else if (item.bookType == PhotoBook.PrintType.LargeHard || item.bookType == PhotoBook.PrintType.SquareLargeHard) {
                PhotoBook photoBook = findPhotoBook(photoBookId);
                boolean showHardCover = Price.getPrintBookAdvertise(photoBook,item.bookType);
                if(showHardCover){
                    boolean isShowActive = Price.isBookMonthFree(photoBookId);
                    if(viewType == 4){
                        isShowActive = false;
                    }
                    int color = R.color.selectbooksize_hardcoverupgrade_color;
                    loadThumbnail(imageView,isShowActive ? DeveloperPreferences.getHardCoverUpgrade_Only10():DeveloperPreferences.getHardCoverUpgrade_10Off());

                    itemLayout.setBackgroundColor(ContextCompat.getColor(context,color));
                }
            }

            // In mode 3, the promo overlay may then override both the badge image and the
            // background set above.
            if (viewType != 4) {
                loadBadgeImage(imageView,item);
                applyBackgroundColor(itemLayout,item);
            }
            
            // The confetti image is hidden in mode 4. In other modes it becomes visible only if a
            // promo image loads; see loadBookImage.
            loadBookImage(imgview,item);

            // For example, a price text of 9.99 is shown in mode 4 as the localized "only" word, a
            // space, then 9.99.
            if(viewType == 4){
                price = String.format("%s %s", PurpleRainApp.getLastInstance().getString(R.string.only),price);
            }
            tvPrice.setText(price);

            // Free prices are red unless both the free_text_experiment_v2 and free_text_experiment
            // variations are at baseline. Only in that case do they use the normal text colour.
            if(price.contains(PurpleRainApp.getLastInstance().getString(R.string.strFREE))) {
                if (!Account.isActiveVariationBaseline("free_text_experiment_v2")) {
                    tvPrice.setTextColor(getResources().getColor(R.color.clrRed));
                } else {
                    if (!Account.isActiveVariationBaseline("free_text_experiment")) {
                        tvPrice.setTextColor(getResources().getColor(R.color.clrRed));
                    } else {
                        tvPrice.setTextColor(getResources().getColor(R.color.select_book_text));
                    }
                }
            } else {
                tvPrice.setTextColor(getResources().getColor(R.color.select_book_text));
            }
        }

        descText = (TextView) findViewById(R.id.bookDesc);
        if (null != descText && null != item.bookDesc) {
            // For a free small hardcover, the description is split on "|". The first part becomes
            // the description, and the second, if present, goes into the free-upgrade line with
            // separators removed. For example, "Great size|Upgrade, now" shows "Great size" and,
            // in portrait, "Upgrade now"; landscape removes only the ",\r\n" sequence.
            if ((item.bookType == PhotoBook.PrintType.SmallHard || item.bookType == PhotoBook.PrintType.SquareSmallHard)&& price.contains(PurpleRainApp.getLastInstance().getString(R.string.strFREE))) {
                StringTokenizer token = new StringTokenizer(item.bookDesc, "|");
                descText.setText(token.nextToken());
                freeUpdatelayout.setVisibility(View.VISIBLE);
                tvfreeUpdate.setVisibility(View.VISIBLE);
                if (token.hasMoreTokens()) {
                    if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        tvfreeUpdate.setText(token.nextToken().replace(",", ""));
                    } else {
                        tvfreeUpdate.setText(token.nextToken().replace(",\r\n", ""));
                    }
                }
            } else {
                // When the current book would be free at this print type, the already-in-cart
                // message is shown if the account's free count is positive and no larger than the
                // number of book items in the cart. For example, a free count of 1 with 1 item in
                // the cart shows the message; with 0 items it shows bookDesc.
                if (PhotoBookManager.getInstance().getCurrentPhotoBook()!=null&&Price.isFreeBook(PhotoBookManager.getInstance().getCurrentPhotoBook(), printType, 1)) {
                    if (Account.getFreeCount() > 0 && Account.getFreeCount() <= PBCart.getInstance().getBookItemList().size()) {
                        // show already in cart
                        descText.setText(R.string.TXT_FREE_BOOK_ALREADY_IN_CART);
                    } else {
                        descText.setText(item.bookDesc);
                    }
                } else {
                    descText.setText(item.bookDesc);
                }

            }
        }

        TextView tSideInfo=(TextView)findViewById(R.id.noSpineSupport);
        if(null != tSideInfo){
            tSideInfo.setVisibility(View.GONE);
        }

        // An empty description collapses its container so the row keeps no blank space.
        if(TextUtils.isEmpty(descText.getText().toString())) {
           descLayout.setVisibility(GONE);
        }

        // The 0.001 tolerance absorbs float rounding. For example, 19.99 against 29.99 shows the
        // original price struck through, while equal prices leave the discount view as the layout
        // defines it.
        if (Math.abs(item.bookPrice - item.bookOriginalPrice)>0.001f) {
            if (tvDiscount != null) {
                tvDiscount.setVisibility(View.VISIBLE);
                String strPrice = item.getOriginalPriceString();
                SpannableString spannableString = new SpannableString(strPrice);
                spannableString.setSpan(new StrikethroughSpan(), 0, strPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvDiscount.setText(spannableString);
            }
        }

        // Quantity mode hides the description, selection icon, badge and free-upgrade texts and
        // shows the count. The struck-through price stays visible only for advertised large
        // hardcovers.
        if(viewType == 4){
            descLayout.setVisibility(View.GONE);
            countlayout.setVisibility(View.VISIBLE);
            selectImageView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            tvDiscount.setVisibility(((item.bookType == PhotoBook.PrintType.LargeHard || item.bookType == PhotoBook.PrintType.SquareLargeHard)&& Price.getPrintBookAdvertise(findPhotoBook(photoBookId),item.bookType)) ? View.VISIBLE:View.GONE);
            tvfreeUpdate.setVisibility(View.GONE);
            freeUpdatelayout.setVisibility(View.GONE);

            quantityText = (TextView) findViewById(R.id.bookCount);
            if (null != quantityText) {
                // Only the non-square LargeHard type is checked. With the size switch off, a
                // foil-cover book gets the disabled counter background, though the counter still
                // reacts to clicks.
                if (printType == PhotoBook.PrintType.LargeHard && !DeveloperPreferences.SWITCH_ENABLE_8_11) {
                    PhotoBook book = PhotoBookManager.getInstance().getPhotoBook(photoBookId);
                    if (book == null) {
                        book = PhotoBookManager.getInstance().getCurrentPhotoBook();
                    }
                    if (book != null && book.isFoilCover()) {
                        quantityText.setBackgroundResource(R.drawable.holidaycard_fontcolor_box_disable);
                    }
                }
                // The counter starts at 0; setQuantity changes it and getQuantity parses it back.
                quantityText.setText(String.format(Locale.getDefault(),"%d",0));
                // The outer view is captured because this inside the anonymous listener refers to
                // the listener itself.
                final View _this = this;
                quantityText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For a foil-blocked LargeHard book, the alert from AppUtils may consume
                        // the click. Otherwise the listener receives this view, the print type and
                        // the current count.
                        if (printType == PhotoBook.PrintType.LargeHard && !DeveloperPreferences.SWITCH_ENABLE_8_11) {
                            boolean isShow = AppUtils.showFoilAlertDlg((Activity)context, findPhotoBook(photoBookId).getUUID(), false, null, null);
                            if (isShow) {
                                return;
                            }
                        }
                        contentItemListener.onClickCount(_this, printType, Integer.parseInt(((TextView)v).getText().toString()));
                    }
                });
            }

        } else {
            // In mode 3 the call is made for its side effect of showing the disabled selection
            // icon; its result is not used.
            isFoilCoverBlocked();
        }
    }

    /**
     * Replaces the badge with the promo burst for the item's size family (small soft, small hard
     * or large hard, each with its square twin). This happens only when the overlay is active and
     * isSizeAllowed returns false. Empty URLs leave the badge as it is.
     */
    private void loadBadgeImage(ImageView imageView,BookSizeInfo bookSizeInfo) {
        if (isPromoOverlayActive()) {
            PromoOverlayManager.PromoBookBackgrounds promoBookBackgrounds = PromoOverlayManager.getInstance().getSelectBookBK();
            if (promoBookBackgrounds == null) {
                return;
            }
            if (!isSizeAllowed(bookSizeInfo)) {
                if (bookSizeInfo.bookType == PhotoBook.PrintType.SmallSoft || bookSizeInfo.bookType == PhotoBook.PrintType.SquareSmallSoft) {
                    if (!TextUtils.isEmpty(promoBookBackgrounds.bk57Burst)) {
                        ImageCacheManager.getInstance().loadImage(promoBookBackgrounds.bk57Burst, imageView, null);
                    }
                } else if (bookSizeInfo.bookType == PhotoBook.PrintType.SmallHard || bookSizeInfo.bookType == PhotoBook.PrintType.SquareSmallHard) {
                    if (!TextUtils.isEmpty(promoBookBackgrounds.bk68Burst)) {
                        ImageCacheManager.getInstance().loadImage(promoBookBackgrounds.bk68Burst, imageView, null);
                    }
                } else if (bookSizeInfo.bookType == PhotoBook.PrintType.LargeHard || bookSizeInfo.bookType == PhotoBook.PrintType.SquareLargeHard) {
                    if (!TextUtils.isEmpty(promoBookBackgrounds.bk811Burst)) {
                        ImageCacheManager.getInstance().loadImage(promoBookBackgrounds.bk811Burst, imageView, null);
                    }
                }
            }
        }
    }

    /**
     * Same gating as loadBadgeImage, but applies the promo's hex colour for the size family. A
     * string that makes CommonUtils throw IllegalArgumentException is logged, and the background
     * stays unchanged.
     */
    private void applyBackgroundColor(RelativeLayout relativeLayout,BookSizeInfo bookSizeInfo) {
        if (isPromoOverlayActive()) {
            PromoOverlayManager.PromoBookBackgrounds promoBookBackgrounds = PromoOverlayManager.getInstance().getSelectBookBK();
            if (promoBookBackgrounds == null) {
                return;
            }
            if (!isSizeAllowed(bookSizeInfo)) {
                if (bookSizeInfo.bookType == PhotoBook.PrintType.SmallSoft || bookSizeInfo.bookType == PhotoBook.PrintType.SquareSmallSoft) {
                    if (!TextUtils.isEmpty(promoBookBackgrounds.bk57Color)) {
                        try {
                            int bkColor = CommonUtils.colorWithHexString(promoBookBackgrounds.bk57Color);
                            relativeLayout.setBackgroundColor(bkColor);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (bookSizeInfo.bookType == PhotoBook.PrintType.SmallHard || bookSizeInfo.bookType == PhotoBook.PrintType.SquareSmallHard) {
                    if (!TextUtils.isEmpty(promoBookBackgrounds.bk68Color)) {
                        try {
                            int bkColor = CommonUtils.colorWithHexString(promoBookBackgrounds.bk68Color);
                            relativeLayout.setBackgroundColor(bkColor);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (bookSizeInfo.bookType == PhotoBook.PrintType.LargeHard || bookSizeInfo.bookType == PhotoBook.PrintType.SquareLargeHard) {
                    if (!TextUtils.isEmpty(promoBookBackgrounds.bk811Color)) {
                        try {
                            int bkColor = CommonUtils.colorWithHexString(promoBookBackgrounds.bk811Color);
                            relativeLayout.setBackgroundColor(bkColor);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * The image ends up visible only when a promo image loads. Every other path leaves it
     * invisible: mode 4, no active overlay, missing backgrounds, or isSizeAllowed returning true.
     * It is hidden before the load starts and made visible by fitBitmapToView afterwards.
     * Landscape picks the H variant and portrait the V variant.
     */
    private void loadBookImage(ImageView imageView, BookSizeInfo bookSizeInfo) {
        if (bookSizeInfo == null) {
            return;
        }
        if (viewType == 4) {
            imageView.setVisibility(INVISIBLE);
            return;
        }
        if (isPromoOverlayActive()) {
            PromoOverlayManager.PromoBookBackgrounds promoBookBackgrounds = PromoOverlayManager.getInstance().getSelectBookBK();
            if (promoBookBackgrounds == null) {
                imageView.setVisibility(INVISIBLE);
                return;
            }
            imageView.setVisibility(INVISIBLE);
            if (isSizeAllowed(bookSizeInfo)) {
                return;
            }
            if (bookSizeInfo.bookType == PhotoBook.PrintType.SmallSoft || bookSizeInfo.bookType == PhotoBook.PrintType.SquareSmallSoft) {
                String smallSoftCover = landscape ? promoBookBackgrounds.bk57H : promoBookBackgrounds.bk57V;

                if (!TextUtils.isEmpty(smallSoftCover)) {
                    ImageCacheManager.getInstance().loadImage(smallSoftCover, imageView, new ImageCacheManager.ImageLoadListener() {
                        @Override
                        public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                            fitBitmapToView(imageView, loadedImage);
                        }
                    });
                }
            } else if (bookSizeInfo.bookType == PhotoBook.PrintType.SmallHard || bookSizeInfo.bookType == PhotoBook.PrintType.SquareSmallHard) {
                String smallHardCover = landscape ? promoBookBackgrounds.bk68H : promoBookBackgrounds.bk68V;

                if (!TextUtils.isEmpty(smallHardCover)) {
                    ImageCacheManager.getInstance().loadImage(smallHardCover, imageView, new ImageCacheManager.ImageLoadListener() {
                        @Override
                        public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                            fitBitmapToView(imageView, loadedImage);
                        }
                    });
                }
            } else if (bookSizeInfo.bookType == PhotoBook.PrintType.LargeHard || bookSizeInfo.bookType == PhotoBook.PrintType.SquareLargeHard) {
                String LargeHardCover = landscape ? promoBookBackgrounds.bk811H : promoBookBackgrounds.bk811V;

                if (!TextUtils.isEmpty(LargeHardCover)) {
                    ImageCacheManager.getInstance().loadImage(LargeHardCover, imageView, new ImageCacheManager.ImageLoadListener() {
                        @Override
                        public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                            fitBitmapToView(imageView, loadedImage);
                        }
                    });
                }
            }
        } else {
            imageView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Returns true and swaps in the disabled radio icon only for a mode 3 non-square LargeHard
     * foil-cover book while the size switch is off. The book comes from PhotoBookManager by id,
     * falling back to the current book. It returns false when the indicator is null.
     */
    private boolean isFoilCoverBlocked() {
        if (printType == PhotoBook.PrintType.LargeHard && !DeveloperPreferences.SWITCH_ENABLE_8_11) {
            PhotoBook book = PhotoBookManager.getInstance().getPhotoBook(photoBookId);
            if (book == null) {
                book = PhotoBookManager.getInstance().getCurrentPhotoBook();
            }
            if (book != null && book.isFoilCover() && viewType == 3) {
                if (selectedIndicator != null) {
                    selectedIndicator.setImageResource(R.drawable.ic_toggle_radio_button_disable);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Acts in mode 3 only. A foil-blocked row keeps the disabled icon whatever b says.
     */
    public void selectedContentView(boolean b) {
        if (viewType == 3 && (selectedIndicator != null)) {
            if (isFoilCoverBlocked()) {
                return;
            }
            if (b) {
                selectedIndicator.setImageResource(R.drawable.ic_checkbox_marked_blue);
            } else {
                selectedIndicator.setImageResource(R.drawable.ic_toggle_radio_button_off);
            }
        }
    }

    /**
     * Scales the loaded image to the view's measured width and pins it to the top. The work waits
     * for the next global layout so measurements exist, then a further 300 ms on a Handler bound
     * to the thread running that callback. The listener removes itself, so this runs once per
     * call. For example, a 600 px wide view and a 300x400 drawable give fScale 2 and a 600x800
     * image drawn from the top, cropped if the view is shorter; transX is (600 - 600) / 2 = 0.
     */
    private void fitBitmapToView(ImageView imageView, Bitmap bitmap) {
        if (imageView == null) {
            return;
        }
        ViewTreeObserver vto = imageView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (imageView != null) {
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            int marginWidth = imageView.getMeasuredWidth();
                            int marginHeight = imageView.getMeasuredHeight();
                            Drawable drawable = imageView.getDrawable();
                            if (drawable != null) {
                                int nWidth = drawable.getIntrinsicWidth();
                                int nHeight = drawable.getIntrinsicHeight();

                                float fScale = marginWidth / (float) nWidth;

                                Matrix matrix = new Matrix();
                                matrix.setScale(fScale, fScale);
                                float transX = (marginWidth - fScale * nWidth) / 2.0f;
                                matrix.postTranslate(transX, 0);
                                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                                imageView.setImageMatrix(matrix);
                            }
                            imageView.setVisibility(VISIBLE);
                        }
                    }, 300);
                }

                ViewTreeObserver vto = imageView.getViewTreeObserver();
                vto.removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * True only when the overlay can be applied and has not been applied yet, neither the current
     * one nor one on this launch. Its upgrade type must also parse to a PrintType, and a price
     * table key must be set.
     */
    private boolean isPromoOverlayActive() {
        return PromoOverlayManager.getInstance().isActiveForApply()
                && !PromoOverlayManager.getInstance().hasAppliedCurrentPromoOverlay()
                && !PromoOverlayManager.getInstance().hasAppliedPromoOverlayOnCurrentLaunch()
                && PhotoBook.PrintType.fromString(PromoOverlayManager.getInstance().getUpgate()) != null
                && !TextUtils.isEmpty(PromoOverlayManager.getInstance().getPriceTableKey());
    }

    /**
     * Acts in mode 3 only. INVISIBLE keeps the space the description occupies.
     */
    public void setTvdescVisibility(boolean show){
        if (viewType == 3 && null != descText) {
            if (!show) {
                descText.setVisibility(INVISIBLE);
            } else {
                descText.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Acts for returning users in modes 2 and 5 only, since photoBookItem and bestValueBadge are
     * set only in setupFreeBadge. Hiding uses GONE. Showing sets the most-popular burst for small
     * hardcovers or the best-value burst for large hardcovers; the latter sends a best_value
     * tracking event on each such call. Other types are left unchanged.
     */
    public void updateNewSticker(boolean show) {
        if (!Account.isReturningUser()) return;
        if (null != photoBookItem && null != bestValueBadge) {
            photoBookItem.getPriceString();
            ImageView imageView = bestValueBadge;
            if (!show) {
                imageView.setVisibility(View.GONE);
            }else{
                BookSizeInfo item=photoBookItem;
                if (item.bookType == PhotoBook.PrintType.SmallHard || item.bookType == PhotoBook.PrintType.SquareSmallHard)
                {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.burst_most_popular);
                    badgeType = UpgradeBadgeType.NORMAL;
                }
                else if(item.bookType == PhotoBook.PrintType.LargeHard || item.bookType == PhotoBook.PrintType.SquareLargeHard){
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.burst_bestvalue);
                    PhotoBookAPI.getsInstance().trackCustomEvent("best_value", null, null);
                }
            }
        }
    }

    /**
     * In modes 2 and 5, binds the pager to the indicator without a page listener and returns the
     * indicator. Returns null in other modes or when the layout has no indicator.
     */
    public CirclePageIndicator setIndicator(ViewPager viewPager ){
        if(viewType == 2||viewType==5){
            if (null != pageIndicator) {
                pageIndicator.setViewPagerWithoutListener(viewPager);
                return pageIndicator;
            }
        }
       return null;
    }

    /**
     * Returns null outside modes 3 and 4, where no print type is recorded.
     */
    public PhotoBook.PrintType getPrintType() {
        if (viewType == 3 || viewType == 4) {
            return printType;
        }
        return null;
    }

    public interface OnBookImageClickListener {
        public void onClickImage(PhotoBook.PrintType printType);
    }

    /**
     * Must be called after newInstance. The listener is stored only in mode 1 and silently dropped
     * otherwise.
     */
    public void setViewPagerListener(OnBookImageClickListener listener) {
        if (viewType == 1) {
            this.viewPagerListener = listener;
        }
    }

    public interface OnQuantityClickListener {
        public void onClickCount(View view, PhotoBook.PrintType printType, int value);
    }

    /**
     * Stored only in mode 4. The quantity click handler calls it without a null check, so it must
     * be set before the user taps the counter.
     */
    public void setContentItemListener(OnQuantityClickListener listener) {
        if (viewType == 4) {
            this.contentItemListener = listener;
        }
    }

    /**
     * Parses the counter text; returns 0 outside mode 4 or when there is no counter.
     */
    public int getQuantity() {
        if (viewType == 4) {
            if (null != quantityText) {
                return Integer.parseInt(quantityText.getText().toString());
            }
        }
        return 0;
    }

    public void setQuantity(int quantity) {
        if (viewType == 4) {
            if (null != quantityText) {
                quantityText.setText(String.valueOf(quantity));
            }
        }
    }

    /**
     * Returns null unless a small hardcover branch assigned a badge type, so other print types
     * report null.
     */
    public UpgradeBadgeType getSmallHardType() {
        return badgeType;
    }

    /**
     * Loads the remote image through Universal Image Loader with the app's thumbnail options.
     * Nothing happens for an empty URL or a null view, and the listener overrides only call the
     * default implementations.
     */
    private void loadThumbnail(final ImageView imageView, String imageUrl){
        if(!TextUtils.isEmpty(imageUrl) && null != imageView){
            ImageLoader loader = ImageLoader.getInstance();
            loader.displayImage(imageUrl, imageView, PurpleRainApp.getThumbnailDisplayOptions(false), new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                }
            });
        }
    }

    /**
     * Returns false only when the promo may decorate the item. That requires its size to be
     * supported (or no size list to exist), and one of these: the cart has no first book, that
     * book's UUID equals item.bookName, or Price allows an extra price table entry for this view's
     * book. Every other case returns true, which suppresses the promo images and colours.
     */
    private boolean isSizeAllowed(BookSizeInfo item) {
        boolean isChange = false;
        PhotoBook book = PBCart.getInstance().getFirstPhotoBook(true);
        if ((book == null || book.getUUID().equals(item.bookName))) {
            if (isSupportedSize(item)) {
                isChange = false;
            } else {
                isChange = true;
            }
        } else {
            if (Price.useExtraPriceTableEntry(findPhotoBook(photoBookId))) {
                if (isSupportedSize(item)) {
                    isChange = false;
                } else {
                    isChange = true;
                }
            } else {
                isChange = true;
            }
        }
        return isChange;
    }

    /**
     * A null list from PromoOverlayManager counts as supporting every size. Otherwise the item's
     * PrintType value string must appear in the list.
     */
    private boolean isSupportedSize(BookSizeInfo item) {
        boolean isSupport = true;
        List<String> sizes = PromoOverlayManager.getInstance().getSupportSizes();
        if (sizes == null) {
            return isSupport;
        }

        String bookSize = item.bookType.getValue();
        isSupport = sizes.contains(bookSize);
        return isSupport;
    }

}
