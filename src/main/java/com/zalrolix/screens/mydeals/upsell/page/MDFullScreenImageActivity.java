/*
 * Shows a full-screen welcome page after an order. The page is either a holiday-card welcome image
 * or a mock-up of one product with the customer's own photo laid into it, plus a call-to-action
 * button and an underlined no-thanks link. onCreate reads the screen type from the intent, wires
 * both controls and hands off to one setup method per product. Each setup method picks a template
 * canvas size and slot geometry for the device class, sizes the background view to the screen
 * width, and loads the banner and background images. When the background arrives, loadPhotoView
 * decodes a cart photo, fits it to the slot using the sku's safe area, and for the puzzle cuts
 * extra pieces from it. The canvas size, slot rectangles, offsets and rotation live in fields that
 * a setup method must fill before the background callback reads them.
 */
package com.zalrolix.screens.mydeals.upsell.page;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.tracking.AnalyticsTracker;
import com.alnoro.wrenda.commonlibrary.tracking.AnalyticsTracker.SourceScreen;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.c.RegionUtils;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.tools.system.DeviceUtils;
import com.zalrolix.ActivityStackManager;
import com.zalrolix.MyDealsNavigator;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.common.ImageCacheManager.ImageLoadListener;
import com.zalrolix.common.MDCart;
import com.zalrolix.dialog.OrderCompleteDialog;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.list.MyDealsListActivity;
import com.zalrolix.screens.mydeals.upsell.CheckoutTypes;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController.SizeDescription;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.UpsellPlacement;
import com.zalrolix.screens.mydeals.upsell.base.MDBasePCUActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.MDHolidayCardActivity;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDCardCacheManager;
import com.zalrolix.screens.mydeals.upsell.holidaycard.sync.PriceTable;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.CustomPhotoView;
import com.zalrolix.views.LiveBannerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Activity behind every welcome page. All template rectangles below are in pixels of a fixed
 * canvas. They reach the screen multiplied by a scale of screen width divided by canvas width,
 * because the background view is always given the screen width.
 */
public class MDFullScreenImageActivity extends MDActivity {

    /**
     * Sent as the "PayMethod" extra by gotoMyDealsPage when the deals list is opened.
     */
    protected CheckoutTypes.PaymentMethod paymentMethod;
    /**
     * Background view. Each setup method and applyCanvasSize set its width to the screen width and
     * its height to match the canvas aspect ratio. On photo pages, the completion of its load is
     * what starts placing the cart photo.
     */
    private ImageView fullScreenImage;

    // banner layout
    private ImageView bannerImage;
    /**
     * Second banner view. The t-shirt, mug, journal, grocery, puzzle, tile and blanket pages load
     * into it instead of bannerImage.
     */
    private ImageView bannerImageNoTopMargin;
    /**
     * Container that receives a LiveBannerView from loadLiveBanner when the banner URL is not an
     * image file.
     */
    private FrameLayout bannerLayout;
    /**
     * Underlined link. Its click handler differs between the holiday-card welcome and the product
     * pages, and each branch of onCreate sets its own.
     */
    TextView noThanksText;
    /**
     * The one view that shows the cart photo inside the main slot. It starts hidden. The magnet,
     * tile, blanket and gift-blanket pages keep it hidden.
     */
    private CustomPhotoView photoView;
    /**
     * Holds CustomPhotoViews built at run time: the three magnet photos and the puzzle pieces.
     * Each new view is added here before it is placed, so it already has FrameLayout parameters.
     */
    private FrameLayout pieceFrameLayout;
    /**
     * Created lazily by showProgressDialog. dismissProgressDialog sets it back to null, so a later
     * show builds a fresh dialog.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Overwritten in onCreate from the intent, where a missing extra yields -1. Click handlers and
     * loadPhotoView read it later; in loadPhotoView the value 15 triggers the puzzle pieces.
     */
    private int screenType = 0;

    /**
     * On the holiday-card welcome it is replaced only when the "INTENT_PARAM_FROM" extra is
     * present, so CHECKOUT remains when the extra is absent.
     */
    private UpsellPlacement upsellPlacement = UpsellPlacement.CHECKOUT;

    /**
     * True when opened from the deals list. It decides whether no-thanks simply finishes and
     * whether the order-complete dialog shows, and it is forwarded to the next screen.
     */
    protected boolean fromMyDeals = false;

    /**
     * Template canvas size chosen for the device class by applyCanvasSize or a setup method.
     * loadBackground and the magnet and frame setups compute the photo scale as layout width
     * divided by canvasWidth, so it must be set before they run.
     */
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Main photo slot in canvas pixels for single-photo products. loadBackground passes the field
     * itself into its callback, so the value read is the one held when the background finishes
     * loading.
     */
    private Rect slotRect;
    /**
     * Eight canvas-pixel values. loadPhotoView multiplies each by the scale and hands them to
     * CustomPhotoView.processPhoto. For example, -59 at scale 0.75 becomes -44.25.
     */
    private int[] slotOffsets;
    /**
     * Multi-slot layout. The magnet tables have three entries and the puzzle tables seven. Only
     * setupMagnet and setupPuzzle assign it.
     */
    private Rect[] slotRects;

    // Template canvas sizes
    private static int defaultWidth = 750;
    private static int defaultHeight = 1334;
    /**
     * Canvas sizes follow CommonUtils.checkDeviceType: PAD_3x4 takes the pad pair, PHONE_1x2 the
     * phone pair, and any other result the default pair. For example, a 1080-pixel-wide phone gets
     * a background view 1080 × 2960 / 1440 = 2220 pixels tall.
     */
    private static int padWidth = 1536;
    private static int padHeight = 2048;
    private static int phoneWidth = 1440;
    private static int phoneHeight = 2960;
    /**
     * Taller phone canvas, used only by the magnet and gift-blanket pages.
     */
    private static int phoneAltWidth = 1440;
    private static int phoneAltHeight = 3200;

    // T-shirt template sizes and photo areas
    private static int tshirtPhoneWidth = 1440;
    private static int tshirtPhoneHeight = 2400;
    private static int tshirtPadWidth = 936;
    private static int tshirtPadHeight = 1046;
    private static int tshirtDefaultWidth = 750;
    private static int tshirtDefaultHeight = 1110;
    /**
     * T-shirt slots for the US region, picked by RegionUtils.isUS() in setupTshirt. These
     * rectangles pair with the tshirt canvas sizes above, not with the shared canvas sizes. Every
     * t-shirt offset table is all zeros.
     */
    public static final Rect defaultUsRect = new Rect(224, 454, 535, 765);
    public static final int[] defaultOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect padUsRect = new Rect(292, 416, 635, 760);
    public static final int[] padOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect phoneUsRect = new Rect(392, 912, 1040, 1560);
    public static final int[] phoneOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * T-shirt slots for any region other than the US. They use the same zero offsets as the US
     * set.
     */
    public static final Rect defaultRect = new Rect(224, 454, 535, 818);
    public static final Rect padRect = new Rect(294, 416, 638, 817);
    public static final Rect phoneRect = new Rect(422, 896, 1004, 1702);

    /**
     * The pillow has its own pad canvas but shares the phone and default canvases. Unlike most
     * products, its offsets are non-zero on all three device classes.
     */
    private static int padWidthPillow = 1536;
    private static int padHeightPillow = 2048;
    /**
     * Default pillow slot, 720 × 670 canvas pixels. On a 720-pixel-wide screen the scale is 0.96,
     * so before any safe-area growth it becomes 691 × 643 on screen.
     */
    public static final Rect pillowDefaultRect = new Rect(20, 430, 740, 1100);
    public static final int[] pillowDefaultOffsets = new int[]{116, 0, 0, 26, -59, 0, 0, -70};
    public static final Rect pillowPadRect = new Rect(205, 755, 1256, 1725);
    public static final int[] pillowPadOffsets = new int[]{180, 0, 0, 40, -87, 0, 0, -99};
    public static final Rect pillowPhoneRect = new Rect(10, 944, 1450, 2384);
    public static final int[] pillowPhoneOffsets = new int[]{230, 84, 0, 136, -144, 0, 0, -146};

    /**
     * Plate pad canvas. Its rectangles and offsets are used only by setupPlate.
     */
    private static int platePadWidth = 1592;
    private static int platePadHeight = 2123;
    public static final Rect plateDefaultRect = new Rect(127, 534, 624, 1031);
    public static final int[] plateDefaultOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect platePadRect = new Rect(342, 821, 1241, 1722);
    public static final int[] platePadOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect platePhoneRect = new Rect(256, 1158, 1210, 2112);
    public static final int[] platePhoneOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Frame pad canvas. setupFrame loads its background itself instead of through loadBackground.
     */
    private static int framePadWidth = 1592;
    private static int framePadHeight = 2123;
    public static final Rect frameDefaultRect = new Rect(216, 558, 524, 950);
    public static final int[] frameDefaultOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect framePadRect = new Rect(544, 890, 1030, 1509);
    public static final int[] framePadOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect framePhoneRect = new Rect(460, 1212, 1014, 1905);
    public static final int[] framePhoneOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};


    /**
     * Pad canvas shared by the poster and mug pages. setupMug reuses the poster rectangles and
     * offsets on all three device classes.
     */
    private static int posterMugPadWidth = 1536;
    private static int posterMugPadHeight = 2048;
    public static final Rect posterDefaultRect = new Rect(206, 338, 565, 874);
    public static final int[] posterDefaultOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect posterPadRect = new Rect(452, 460, 1128, 1464);
    public static final int[] posterPadOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect posterPhoneRect = new Rect(354, 828, 1110, 1962);
    public static final int[] posterPhoneOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Tote tables are split by region. RegionUtils.isUS() picks this set and any other region gets
     * the toteUk set. On phones and defaults both sets use the shared canvases.
     */
    private static int toteUsPadWidth = 1536;
    private static int toteUsPadHeight = 2048;
    public static final Rect toteUsDefaultRect = new Rect(94, 420, 692, 1021);
    public static final int[] toteUsDefaultOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect toteUsPadRect = new Rect(338, 646, 1256, 1570);
    public static final int[] toteUsPadOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect toteUsPhoneRect = new Rect(225, 878, 1317, 2165);
    public static final int[] toteUsPhoneOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

    private static int toteUkPadWidth = 1536;
    private static int toteUkPadHeight = 2048;
    public static final Rect toteUkDefaultRect = new Rect(65, 352, 684, 909);
    public static final int[] toteUkDefaultOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect toteUkPadRect = new Rect(346, 733, 1172, 1476);
    public static final int[] toteUkPadOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect toteUkPhoneRect = new Rect(126, 966, 1256, 1983);
    public static final int[] toteUkPhoneOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};


    /**
     * Easel tables. The offsets are non-zero and are scaled with the slot in loadPhotoView.
     */
    private static int easelPadWidth = 1536;
    private static int easelPadHeight = 2048;
    public static final Rect easelDefaultRect = new Rect(190, 365, 598, 936);
    public static final int[] easelDefaultOffsets = new int[]{0, 6, -18, 0, 0, -49, 20, -29};
    public static final Rect easelPadRect = new Rect(486, 559, 1109, 1431);
    public static final int[] easelPadOffsets = new int[]{0, 11, -26, 0, 0, -70, 27, -40};
    public static final Rect easelPhoneRect = new Rect(310, 810, 1214, 2076);
    public static final int[] easelPhoneOffsets = new int[]{0, 12, -42, 0, 0, -104, 42, -60};


    private static int canvasPadWidth = 1536;
    private static int canvasPadHeight = 2048;
    public static final Rect canvasDefaultRect = new Rect(153, 335, 580, 867);
    public static final int[] canvasDefaultOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect canvasPadRect = new Rect(444, 514, 1098, 1331);
    public static final int[] canvasPadOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect canvasPhoneRect = new Rect(242, 730, 1204, 1938);
    public static final int[] canvasPhoneOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};


    /**
     * Ornament tables. loadPhotoView treats the ornament like the journal and wooden heart,
     * handing the edit helper on-screen pixel sizes instead of the sku size in inches.
     */
    private static int ornamentPadWidth = 1536;
    private static int ornamentPadHeight = 2048;
    public static final Rect ornamentDefaultRect = new Rect(317, 741, 523, 1035);
    public static final int[] ornamentDefaultOffsets = new int[]{0, 6, -33, 0, 0, -59, 31, -36};
    public static final Rect ornamentPadRect = new Rect(688, 1111, 1012, 1573);
    public static final int[] ornamentPadOffsets = new int[]{0, 11, -52, 0, 0, -93, 48, -58};
    public static final Rect ornamentPhoneRect = new Rect(633, 1530, 1061, 2141);
    public static final int[] ornamentPhoneOffsets = new int[]{0, 16, -66, 0, 0, -115, 62, -66};


    /**
     * Wooden-heart tables, handled like the ornament in loadPhotoView.
     */
    private static int woodenHeartPadWidth = 1536;
    private static int woodenHeartPadHeight = 2048;
    public static final Rect woodenHeartDefaultRect = new Rect(84, 550, 657, 1081);
    public static final int[] woodenHeartDefaultOffsets = new int[]{9, 4, 9, 4, -38, 4, -41, 4};
    public static final Rect woodenHeartPadRect = new Rect(320, 804, 1221, 1638);
    public static final int[] woodenHeartPadOffsets = new int[]{16, 8, 16, 8, -56, 8, -58, 8};
    public static final Rect woodenHeartPhoneRect = new Rect(150, 1263, 1280, 2318);
    public static final int[] woodenHeartPhoneOffsets = new int[]{19, 4, 25, 4, -78, 4, -71, 4};


    /**
     * Journal, grocery, magnet, puzzle, tile, blanket and gift blanket have no pad canvas of their
     * own. Their setups use padWidth and padHeight.
     */
    public static final Rect journalDefaultRect = new Rect(120, 440, 600, 1092);
    public static final int[] journalDefaultOffsets = new int[]{-37, 0, 0, -25, 30, 0, 0, 28};
    public static final Rect journalPadRect = new Rect(350, 650, 1116, 1694);
    public static final int[] journalPadOffsets = new int[]{-60, 0, 0, -45, 50, 0, 0, 44};
    public static final Rect journalPhoneRect = new Rect(209, 983, 1204, 2339);
    public static final int[] journalPhoneOffsets = new int[]{-74, 0, 0, -52, 64, 0, 0, 57};


    /**
     * Grocery tables, loaded by setupGrocery with the first portrait cart item.
     */
    public static final Rect groceryDefaultRect = new Rect(171, 699, 532, 1131);
    public static final int[] groceryDefaultOffsets = new int[]{0, 0, -27, 13, -15, -12, 0, -29};
    public static final Rect groceryPadRect = new Rect(417, 1043, 1092, 1790);
    public static final int[] groceryPadOffsets = new int[]{0, 0, -48, 21, -48, -24, 0, -51};
    public static final Rect groceryPhoneRect = new Rect(260, 1516, 1108, 2456);
    public static final int[] groceryPhoneOffsets = new int[]{0, 0, -40, 24, -40, 0, 0, -56};


    /**
     * Rotation in degrees per puzzle slot, aligned by index with the puzzle slot arrays.
     * addPuzzlePieces uses entry 0 for the large piece and entries 1 to n for cut pieces, so it
     * needs at least one more entry than UpsellTemplate.puzzleCorners has.
     */
    public static final float puzzleRotations[] = new float[]{19.0f, -68.0f, 53.0f, -18.0f, 0, -51.5f, 50.5f};
    /**
     * Main puzzle photo slot, drawn by loadPhotoView at the puzzle's photoRotation of -12 degrees.
     * A left edge of -1 starts it one canvas pixel past the left side.
     */
    public static final Rect puzzleDefaultRect = new Rect(-1, 648, 604, 1122);
    public static final int[] puzzleDefaultOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Slot 0 is the large piece. Slots 1..6 take the pieces cut from the photo, in
     * UpsellTemplate.puzzleCorners order.
     */
    public static final Rect puzzleDefaultSlots[] = new Rect[]{
            new Rect(431, 529, 756, 775),
            new Rect(421, 1092, 475, 1144),
            new Rect(533, 1077, 587, 1129),
            new Rect(637, 1031, 691, 1083),
            new Rect(687, 1006, 741, 1058),
            new Rect(646, 964, 700, 1016),
            new Rect(656, 911, 710, 963),
    };
    /**
     * Pad puzzle slot on the pad canvas. The seven pad piece slots follow in the same order as the
     * default ones.
     */
    public static final Rect puzzlePadRect = new Rect(288, 1013, 1140, 1680);
    public static final int[] puzzlePadOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect puzzlePadSlots[] = new Rect[]{
            new Rect(907, 838, 1348, 1190),
            new Rect(888, 1640, 963, 1721),
            new Rect(1045, 1617, 1120, 1689),
            new Rect(1192, 1553, 1267, 1625),
            new Rect(1260, 1519, 1335, 1591),
            new Rect(1205, 1457, 1280, 1529),
            new Rect(1219, 1382, 1294, 1454),
    };
    /**
     * Phone puzzle slot on the 1440 × 2960 phone canvas.
     */
    public static final Rect puzzlePhoneRect = new Rect(29, 1416, 1158, 2303);
    public static final int[] puzzlePhoneOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect puzzlePhoneSlots[] = new Rect[]{
            new Rect(842, 1190, 1440, 1665),
            new Rect(819, 2251, 928, 2356),
            new Rect(1028, 2217, 1137, 2322),
            new Rect(1224, 2129, 1333, 2234),
            new Rect(1317, 2083, 1426, 2188),
            new Rect(1238, 2003, 1347, 2108),
            new Rect(1257, 1905, 1366, 2010),
    };

    // photoRotation is only set by the puzzle right now.
    private float photoRotation = 0;

    /**
     * One rotation per magnet. setupMagnet loops over this length and indexes slotRects with the
     * same counter, so each magnet slot array needs at least three rectangles.
     */
    public static final float magnetRotations[] = new float[]{-7.2f, 8.6f, 6.1f};
    public static final int[] magnetDefaultOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect magnetDefaultSlots[] = new Rect[]{
            new Rect(259, 440, 474, 765),
            new Rect(567, 610, 776, 908),
            new Rect(217, 844, 520, 1046),
    };
    public static final int[] magnetPadOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect magnetPadSlots[] = new Rect[]{
            new Rect(553, 565, 906, 1090),
            new Rect(1015, 616, 1358, 1114),
            new Rect(503, 1192, 1107, 1531),
    };
    public static final int[] magnetPhoneOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    public static final Rect magnetPhoneSlots[] = new Rect[]{
            new Rect(417, 788, 903, 1510),
            new Rect(993, 987, 1456, 1668),
            new Rect(373, 1750, 1064, 2216),
    };

    /**
     * Photos of the current order: the cart's items, or the normal-order items when the cart list
     * is null or empty. Every cart-item picker below reads this list.
     */
    private List<MDCart.MDCartItem> cartItems = null;

    /**
     * Back control, shown with a click handler only in the before-checkout mode.
     */
    private LinearLayout backLayout;

    DisplayImageOptions displayOptions;

    /**
     * Holds the call-to-action button and the no-thanks link. Both branches of onCreate look them
     * up inside it.
     */
    private View controlsLayout;
    /**
     * Assigned only in the product branch of onCreate, before the setup switch, because every
     * product setup except gift blanket and the one case with no setup sets its text or tint.
     */
    Button nextButton;

    /**
     * Filled once in onCreate before any sizing. Its widthPixels is the width given to the
     * background view.
     */
    DisplayMetrics displayMetrics = new DisplayMetrics();


    /**
     * Reads the screen type and placement from the intent, then builds one of three pages. Screen
     * 0 is the holiday-card welcome. A listed product type gets a product mock-up. Any other value
     * only sizes the canvas and makes the controls invisible. After that it sets up the back
     * control and records an item-view event.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.Layout2.activity_holidaycard_fullscreen_image);

        View rootView = findViewById(AppResources.Id.root_content);
        // Re-hides the status bar whenever a finger goes down on the page. Returning false leaves
        // the touch unconsumed, so child views still receive it.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ((event.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                    Logger.debug(TAG, "onBackground image touch DOWN");
                    DeviceUtils.hideStatusBar(MDFullScreenImageActivity.this);
                }
                return false;
            }
        });


        Intent intent = getIntent();
        // A missing extra yields -1, which matches neither screen 0 nor the product list and so
        // falls to the last branch.
        screenType =  getIntent().getIntExtra("INTENT_PARAM_SRCEEN", -1);
        fromMyDeals = getIntent().getBooleanExtra("INTENT_PARAM_FROM_MYDEALS", false);
        // Falls back to the normal-order items so a page can still find a photo when the cart
        // itself holds none.
        cartItems = MDCart.getInstance().getItems();
        if (cartItems == null || cartItems.isEmpty()) {
            cartItems = MDCart.getInstance().getNormalOrderItems();
        }
        fullScreenImage = (ImageView) findViewById(AppResources.Id.image_full_screen);
        bannerImage = (ImageView) findViewById(AppResources.Id.image_banner);
        bannerImageNoTopMargin = (ImageView) findViewById(AppResources.Id.image_banner_nomargintop);
        bannerLayout = (FrameLayout)findViewById(AppResources.Id.banner_layout);
        photoView = (CustomPhotoView) findViewById(AppResources.Id.image_photo);
        bannerImage.setVisibility(View.GONE);
        photoView.setVisibility(View.GONE);
        controlsLayout = findViewById(AppResources.Id.layout_ctrls);
        pieceFrameLayout = (FrameLayout) findViewById(AppResources.Id.piece_frame_layout);
        backLayout = (LinearLayout) findViewById(AppResources.Id.back_layout);

        // Must run before any sizing, since applyCanvasSize and every setup read widthPixels.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Options used only for the cart photo in loadPhotoView. Memory and disk caching are off
        // and EXIF orientation is applied. Decoding uses RGB_565, at half the bytes per pixel of
        // ARGB_8888, and power-of-two subsampling toward the slot size.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(AppResources.DiecutResources.ic_empty)
                .showImageOnFail(AppResources.DiecutResources.ic_error)
                .resetViewBeforeLoading(true).cacheInMemory(false)
                .cacheOnDisk(false).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();


        // Holiday-card welcome page. Its image URL and colors come from PriceTable rather than
        // from product info.
        if (screenType == 0) {
            // The serialized placement is cast directly, so the sender must put an UpsellPlacement
            // under this key.
            Serializable upsell = getIntent().getSerializableExtra("INTENT_PARAM_FROM");
            if (upsell != null) {
                upsellPlacement = (UpsellPlacement) upsell;
            }
            // The notice flag is written true only when no string is stored under the key and the
            // page was not opened from the left drawer. Opening from the drawer always writes
            // false.
            if (SecurePrefs.instance().getString("holidaycard_notice", null) == null && UpsellPlacement.LEFT_DRAWER != upsellPlacement) {
                SecurePrefs.instance().putBoolean("holidaycard_notice", true);
            }
            if (UpsellPlacement.LEFT_DRAWER == upsellPlacement) {
                SecurePrefs.instance().putBoolean("holidaycard_notice", false);
            }
            // Upsell mode starts here only for the checkout placement. The product branch enters
            // it unconditionally.
            if (upsellPlacement != null &&
                    upsellPlacement == UpsellPlacement.CHECKOUT) {
                MyDealsUpsellManager.getInstance().enterUpsellMode();
            }
            // Marks the welcome as shown and records 4 as the last click for the current holiday
            // id. The generic no-thanks path records 1 instead.
            MDCardCacheManager.getInstance().setPCUShown(true);
            MDCardCacheManager.getInstance().setLastClicked(MDHolidayCardTemplateManager.getHolidayId(), 4);
            // Sets canvasWidth and canvasHeight from the shared tables. They are copied into
            // locals so the price listener can capture them.
            applyCanvasSize();
            int w = canvasWidth;
            int h = canvasHeight;


            // Controls stay hidden until setupWelcomeButton has applied the price-table colors.
            controlsLayout.setVisibility(View.GONE);
            final Button personalizeButton = (Button) controlsLayout.findViewById(AppResources.Id.button_personalize);
            // When prices are not loaded yet, the listener is registered before update() starts
            // the refresh, and setupWelcomeButton runs from priceReadyNow.
            if (!PriceTable.isReady()) {
                showProgressDialog();
                PriceTable.regListener(new PriceTable.PriceListener() {
                    @Override
                    public void priceReadyNow() {
                        setupWelcomeButton(personalizeButton, w, h);
                    }
                });
                PriceTable.update();
            }
            else {
                // The progress dialog is shown in both branches. setupWelcomeButton's image
                // callback dismisses it.
                showProgressDialog();
                setupWelcomeButton(personalizeButton, w, h);
            }
            // Opens the holiday-card editor with the placement, fromMyDeals and a flag saying
            // screen 0 was shown. It then finishes this page so back does not return to it.
            personalizeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MDFullScreenImageActivity.this, MDHolidayCardActivity.class);
                    intent.putExtra("INTENT_PARAM_FROM", upsellPlacement);
                    intent.putExtra("INTENT_PARAM_HAS_SCREEN_0", true);
                    intent.putExtra("INTENT_PARAM_FROM_MYDEALS", fromMyDeals);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                    finish();
                }
            });

			/* ==== No Thanks Link ==== */
            noThanksText = (TextView) controlsLayout.findViewById(AppResources.Id.txt_nothanks);
            // The link keeps its layout color when the price table gives no no-thanks color.
            if (!TextUtils.isEmpty(PriceTable.getPcu_welcome_no_thanks_color()))
                noThanksText.setTextColor(CommonUtils.colorWithHexString(PriceTable.getPcu_welcome_no_thanks_color()));
            // setFlags replaces every paint flag with underline alone, which also clears
            // anti-aliasing. The setAntiAlias call that follows turns it back on.
            noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            noThanksText.getPaint().setAntiAlias(true);
            // No-thanks on the welcome page has three outcomes. From the drawer it just closes.
            // With deals enabled and set to show after no-thanks, it closes when opened from the
            // deals list and otherwise opens that list. In every other case it records the choice
            // and navigates back through MyDealsNavigator.
            noThanksText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if(upsellPlacement == UpsellPlacement.LEFT_DRAWER) {
                            finish();
                        }else if (MyDealsUpsellManager.getInstance().isMyDealsEnable() && MyDealsUpsellManager.getInstance().isMydealsShowAfterPcuNoThanks()) {
                            if (fromMyDeals) {
                                finish();
                            } else {
                                gotoMyDealsPage();
                            }
                        }else{
                            // Records 1 as the last click, sets the notice flag under the same
                            // rule as onCreate, and returns through the PCU entry point.
                            MDCardCacheManager.getInstance().setLastClicked(MDHolidayCardTemplateManager.getHolidayId(), 1);
                            if (SecurePrefs.instance().getString("holidaycard_notice", null) == null
                                    && upsellPlacement != UpsellPlacement.LEFT_DRAWER) {
                                SecurePrefs.instance().putBoolean("holidaycard_notice", true);
                            }
                            MyDealsNavigator.myDealsBack(MyDealsNavigator.MyDealsEntryPoint.PCU, null);
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            });

            // add show order complete dialog if this is from checkout
            if (!fromMyDeals && upsellPlacement != UpsellPlacement.LEFT_DRAWER) {
                // runOnUiThread runs the Runnable at once, because onCreate already runs on the UI
                // thread. The dialog therefore opens while the page is being created.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OrderCompleteDialog.showWindow(MDFullScreenImageActivity.this);
                    }
                });
            }

        } else if (screenType == 2 || screenType == 3 || screenType == 4 || screenType == 5 || screenType == 6 || screenType == 8 || screenType == 9 || screenType == 10
                || screenType == 11 || screenType == 12 || screenType == 20 || screenType == 13 || screenType == 14 || screenType == 15 || screenType == 16 || screenType == 18
                || screenType == 7 || screenType == 17 || screenType == 24) {
            // =========== Post PCU Template

            if (MyDealsUpsellManager.getInstance().getProductInfo() == null) {
                // Without product info no mock-up can be built. The page finishes and returns
                // before any listener, upsell mode, back control or tracking is set up.
                finish();
                return;
            }

            findViewById(AppResources.Id.frame_layout).setBackgroundColor(0xFDFDFE);

            // The call-to-action reuses the personalize button id. It must be assigned before the
            // setup switch, since the setups call setText on it.
            nextButton = (Button) controlsLayout.findViewById(AppResources.Id.button_personalize);
            // Opens the product's editor, forwards this intent's order extras, records an item
            // click, and in most modes closes this page.
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String shippingMethod = MDCart.getInstance().getShippingMethod();
                    Intent intent = null;
                    // Pillow, mug, journal and gift blanket (3, 10, 13, 24) go to the template
                    // editor. Every other product goes to MDUpsellActivity.
                    if (screenType == 3 || screenType == 10 || screenType == 13 || screenType == 24) {
                        intent = new Intent(MDFullScreenImageActivity.this, MDUpsellTemplateActivity.class);
                    } else {
                        intent = new Intent(MDFullScreenImageActivity.this, MDUpsellActivity.class);

                    }

                    // These extras are copied unchanged from the intent that opened this page.
                    // Missing ones travel on as null.
                    intent.putExtra("orderInfo", MDFullScreenImageActivity.this.getIntent().getStringExtra("orderInfo"));
                    intent.putExtra("OrderSummary", MDFullScreenImageActivity.this.getIntent().getSerializableExtra("OrderSummary"));
                    intent.putExtra("ShippingMethod", shippingMethod);
                    intent.putExtra("INTENT_PARAM_FROM_MYDEALS", fromMyDeals);
                    intent.putExtra("PayMethod", MDFullScreenImageActivity.this.getIntent().getSerializableExtra("PayMethod"));
                    intent.putExtra("INTENT_PARAM_PRODUCT", MDFullScreenImageActivity.this.getIntent().getSerializableExtra("INTENT_PARAM_PRODUCT"));

                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                    // Tracking runs after startActivity. The sku key is the first sku's key, or
                    // null when the product has no skus.
                    MyDealsProductFactory.Product product = MyDealsUpsellManager.getInstance().getProductInfo();
                    String skuKey = null;
                    if (product.getSkus() != null && product.getSkus().size() > 0) {
                        skuKey = product.getSkus().get(0).getKey();
                        // The gift-blanket choice is posted only for screen 24 when the first
                        // sku's configuration is "giftblanket".
                        if (screenType == 24 && "giftblanket".equals(product.getSkus().get(0).getConfiguration())) {
                            // gift blanket here
                            MDBasePCUActivity.postChoice(product.getType(), "VIEWINSTORE");
                        }
                    }
                    trackEvent(AnalyticsTracker.EventType.ItemClick, product.getType().getValue(), skuKey);
                    // In the before-checkout mode this page stays under the editor, so back from
                    // the editor returns here. In other modes it finishes.
                    if (UpsellMode.POST_PCU_BEFORE_CHECKOUT != MyDealsUpsellManager.getInstance().getMdUpsellFrom()) {
                        finish();
                    }
                }
            });

            /* ==== No Thanks Link ==== */
            noThanksText = (TextView) controlsLayout.findViewById(AppResources.Id.txt_nothanks);
            // The link color comes from the first sku and is applied only when that sku exists and
            // gives a non-empty color.
            if (MyDealsUpsellManager.getInstance().getProductInfo().getSkus() != null && MyDealsUpsellManager.getInstance().getProductInfo().getSkus().size() > 0 && !TextUtils.isEmpty(MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0).getNoThanksColor())) {
                noThanksText.setTextColor(CommonUtils.colorWithHexString(MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0).getNoThanksColor()));
            }
            noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            noThanksText.getPaint().setAntiAlias(true);
            // No-thanks on a product page. Unlike the welcome page, it opens the deals list
            // whenever deals are enabled and set to show after no-thanks, whatever fromMyDeals
            // holds.
            noThanksText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The mug no-thanks event is sent without waiting. Its result or failure
                        // message is only logged.
                        if (screenType == 10) {
                            AnalyticsTracker.getInstance().trackMugs("no_thanks", new ApiObserver<JSONObject>() {
                                @Override
                                public void onSuccess(JSONObject result) {
                                    Logger.debug("trackMugs", "result = " + result);
                                }

                                @Override
                                public void onFailure(String msg) {
                                    Logger.debug("trackMugs", "result = " + msg);
                                }

                                @Override
                                public void onFinish() {

                                }
                            });
                        }
                        if (MyDealsUpsellManager.getInstance().isMyDealsEnable() && MyDealsUpsellManager.getInstance().isMydealsShowAfterPcuNoThanks()) {
                            gotoMyDealsPage();
                        } else {
                            // Lets MyDealsNavigator decide where this page goes when the deals
                            // list is not shown.
                            MyDealsNavigator.myDealsNoThanks(MDFullScreenImageActivity.this);
                            switch (MyDealsUpsellManager.getInstance().getMdUpsellFrom().getMode()) {
                                case "drawer":
                                    break;
                            }
                        }
                        // The gift blanket also posts a NOTHANKS choice, after navigation has
                        // started, when its first sku is configured as "giftblanket".
                        if (screenType == 24) {
                            MyDealsProductFactory.Product product = MyDealsUpsellManager.getInstance().getProductInfo();
                            if (product.getSkus() != null && product.getSkus().size() > 0) {
                                if ("giftblanket".equals(product.getSkus().get(0).getConfiguration())) {
                                    // gift blanket here
                                    MDBasePCUActivity.postChoice(product.getType(), "NOTHANKS");
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });

            // Each case fills the canvas and slot fields for its product and starts the banner and
            // background loads. The photo is placed later, from the background callback.
            switch (screenType) {
                case 2: {
                    setupTshirt();
                    break;
                }
                case 3: {
                    setupPillow();
                    break;
                }
                case 4: {
                    setupPlate();
                    break;
                }
                case 5: {
                    setupFrame();
                    break;
                }
                case 6: {
                    setupPoster();
                    break;
                }
                case 7: {
                    setupTote();
                    break;
                }
                case 8: {
                    setupEasel();
                    break;
                }
                case 9: {
                    setupCanvas();
                    break;
                }
                case 10: {
                    setupMug();
                    break;
                }
                case 11: {
                    break;
                }
                case 12: {
                    setupOrnament();
                    break;
                }
                case 20: {
                    setupWoodenHeart();
                    break;
                }
                case 13: {
                    setupJournal();
                    break;
                }
                case 14: {
                    setupGrocery();
                    break;
                }
                case 15: {
                    setupPuzzle();
                    break;
                }
                case 16: {
                    setupMagnet();
                    break;
                }
                case 17: {
                    setupTile();
                    break;
                }
                case 18: {
                    setupBlanket();
                    break;
                }
                case 24: {
                    // The gift blanket shows the order-complete dialog and posts a SEEN choice
                    // only when its first sku is configured as "giftblanket".
                    setupGiftBlanket();
                    MyDealsProductFactory.Product product = MyDealsUpsellManager.getInstance().getProductInfo();
                    if (product.getSkus() != null && product.getSkus().size() > 0) {
                        if ("giftblanket".equals(product.getSkus().get(0).getConfiguration())) {
                            // gift blanket here
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    OrderCompleteDialog.showWindow(MDFullScreenImageActivity.this);
                                }
                            });
                            MDBasePCUActivity.postChoice(product.getType(), "SEEN");
                        }
                    }
                    break;
                }
                default: {
                    applyCanvasSize();
                }
            }
            // Runs after the setup switch, so a non-empty sku tint or label replaces what the
            // setup set, such as the ornament's red tint or the mug's sku button name. The t-shirt
            // (2) keeps its own text and tint.
            if (MyDealsUpsellManager.getInstance().getProductInfo().getSkus() != null && MyDealsUpsellManager.getInstance().getProductInfo().getSkus().size() > 0) {
                if (screenType != 2) {
                    String buttonColor = MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0).getWelcomeCTAButtonColor();
                    if (!TextUtils.isEmpty(buttonColor)) {
                        int color = CommonUtils.colorWithHexString(buttonColor);
                        ViewCompat.setBackgroundTintList(nextButton, ColorStateList.valueOf(color));
                    }
                    String buttonTitle = MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0).getWelcomeCTAButtonText();
                    if (!TextUtils.isEmpty(buttonTitle)) {
                        nextButton.setText(buttonTitle);
                    }
                }
            }

            // Every product page enters upsell mode. On the welcome page this happens only from
            // checkout.
            MyDealsUpsellManager.getInstance().enterUpsellMode();
        } else {
            // Unknown screen type: the background is sized, but no image is loaded and the
            // controls are made invisible.
            applyCanvasSize();
            controlsLayout.setVisibility(View.INVISIBLE);
        }

        // Shows the back control only in the before-checkout mode, matching the only mode in which
        // onBackPressed does anything.
        if (UpsellMode.POST_PCU_BEFORE_CHECKOUT == MyDealsUpsellManager.getInstance().getMdUpsellFrom()) {
            backLayout.setVisibility(View.VISIBLE);
            backLayout.setOnClickListener(this::onBackClick);
        } else {
            backLayout.setVisibility(View.GONE);
        }
        //====  Track the PCU view event.
        MyDealsProductFactory.Product product = MyDealsUpsellManager.getInstance().getProductInfo();
        String entryMethod = null;
        if (product != null && product.getSkus() != null && product.getSkus().size() > 0) {
            entryMethod = product.getSkus().get(0).getKey();
        }
        // The product type goes in as trackEvent's second argument and the first sku key as the
        // third. In the welcome and fallback branches, product can be null, and then both go as
        // null.
        trackEvent(AnalyticsTracker.EventType.ItemView, product != null ? product.getType().getValue() : null, entryMethod);
    }

    /**
     * Routes the on-screen back control through onBackPressed, so it behaves exactly like the
     * system back key.
     */
    private void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * Loads the price-table info image at canvas size into the background view, dismissing the
     * progress dialog when the load completes. It then applies the optional button colors and
     * reveals the controls without waiting for the image.
     */
    private void setupWelcomeButton(Button personalizeButton, final int w, final int h) {
        ImageCacheManager.getInstance().loadImage(PriceTable.getPcu_infoImageUrl(), new ImageSize(w, h), fullScreenImage, -1, new ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                dismissProgressDialog();
            }
        });

        // Each color is applied only when the price table gives a non-empty hex string, so the
        // layout's own colors remain otherwise.
        if (!TextUtils.isEmpty(PriceTable.getPcu_welcome_btn_color())) {
            ViewCompat.setBackgroundTintList(personalizeButton, ColorStateList.valueOf(CommonUtils.colorWithHexString(PriceTable.getPcu_welcome_btn_color())));
        }
        if (!TextUtils.isEmpty(PriceTable.getPcu_welcome_btn_text_color()))
            personalizeButton.setTextColor(CommonUtils.colorWithHexString(PriceTable.getPcu_welcome_btn_text_color()));
        controlsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the new intent and recreates the activity, so onCreate rebuilds the page from the new
     * extras instead of the old ones.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        recreate();
    }

    /**
     * Picks the shared canvas for the device class and resizes the background view to screen width
     * with the canvas aspect ratio. It sets no slot fields, so callers needing only the welcome
     * image or a bare page use it.
     */
    private void applyCanvasSize() {
        switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
            case PAD_3x4:
                canvasWidth = padWidth;
                canvasHeight = padHeight;
                break;
            case PHONE_1x2:
                canvasWidth = phoneWidth;
                canvasHeight = phoneHeight;
                break;
            default:
                canvasWidth = defaultWidth;
                canvasHeight = defaultHeight;
                break;

        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        // Integer arithmetic truncates. For example, a 720-pixel-wide default device gets 720 ×
        // 1334 / 750 = 1280.64, which becomes 1280 pixels.
        params.height = params.width  * canvasHeight / canvasWidth;
        fullScreenImage.setLayoutParams(params);
    }

    /**
     * Decodes the item's preview near the on-screen slot size. It then sizes and positions the
     * photo view to the slot, widened by the sku's extra area around its safe area, and lets
     * CustomPhotoView fit the bitmap with the given rotation and scaled offsets. For the puzzle it
     * goes on to cut the extra pieces.
     */
    private void loadPhotoView(MDCart.MDCartItem item, final CustomPhotoView photo, final float scale, Rect rect, int[] offsets, final float rotation) {
        // The decode target is the slot in screen pixels. For example, the 756 × 1134 poster phone
        // slot at scale 0.75 asks for 567 × 850.
        ImageSize targetImageSize = new ImageSize((int) (rect.width() * scale),
                (int) (rect.height() * scale));

        // NonViewAware delivers the bitmap only to the listener and not to any view. The callback
        // places it into the photo view itself.
        NonViewAware photoAware = new NonViewAware(targetImageSize, ViewScaleType.fromImageView(photo));

        ImageLoader.getInstance().displayImage(item.getPreview(), photoAware, displayOptions, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String arg0, View arg1, Bitmap loadedImage) {
                // A failed or empty decode leaves the photo view exactly as it was laid out.
                if (loadedImage == null) {
                    return;
                }

                // Requires at least one sku. Its size and safe area drive the layout below.
                MyDealsProductFactory.Sku sku = MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0);

                // The sku gives its size as strings. Float.parseFloat throws on any non-numeric
                // value.
                float width = Float.parseFloat(sku.getSizeWidth());
                float height = Float.parseFloat(sku.getSizeHeight());
                float achorw = (float) sku.getSafe_area_rectangle_w();
                float achorh = (float) sku.getSafe_area_rectangle_h();
                // The safe-area x and y are doubled because the extra area lies on both sides of
                // the safe area.
                float extraW = (float) (sku.getSafe_area_rectangle_x() * 2.0);
                float extraH = (float) (sku.getSafe_area_rectangle_y() * 2.0);

                // Swap the safe area when the slot and the sku differ in orientation.
                if ((rect.width() > rect.height() && achorw < achorh) || (rect.width() < rect.height() && achorw > achorh)) {
                    // For example, a portrait slot of 756 × 1134 with a landscape safe area of 10
                    // × 8 swaps to 8 × 10, together with the sku size and the extras. A square
                    // slot or a square safe area never swaps.
                    float tmp = achorw;
                    achorw = achorh;
                    achorh = tmp;
                    tmp = width;
                    width = height;
                    height = tmp;

                    // The extra w and h need to be swapped as well.
                    tmp = extraW;
                    extraW = extraH;
                    extraH = tmp;
                }

                // Offsets that make room for the extra area around the safe area.
                float xOffset = achorw == 0 ? 0 : rect.width() / achorw * extraW;
                // Growth equals the slot size per safe-area unit times the extra margin. For a
                // slot width of 756, a safe width of 8 and an x of 0.25, that is 756 / 8 × 0.5 =
                // 47.25 canvas pixels. A zero safe size gives no growth instead of dividing by
                // zero.
                float yOffset = achorh == 0 ? 0 : rect.height() / achorh * extraH;

                // Reuses the view's own parameters. New ones are built only when the view has none
                // yet.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) photo.getLayoutParams();
                if (params == null)
                    params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // The view grows by the extra area and shifts left and up by half of it, keeping
                // the safe area on the slot. For example, (756 + 47.25) × 0.75 gives 602 wide, and
                // (354 − 23.625) × 0.75 gives a left margin of 247.
                params.width = (int) ((rect.width() + xOffset) * scale);
                params.height = (int) ((rect.height() + yOffset) * scale);
                params.leftMargin = (int) (((float) rect.left - xOffset / 2f) * scale);
                params.topMargin = (int) (((float) rect.top - yOffset / 2f) * scale);
                photo.setLayoutParams(params);

                // The size description comes from the possibly swapped sku size. Its width and
                // height in inches feed the edit helper for most products.
                SizeDescription size = SizeTypeController.createSizeDescription(sku.getSize(),
                        (int) (width * height), Math.round(width),
                        Math.round(height), width, height, 105);

                float w = size.widthInches;
                float h = size.heightInches;

                MDPhotoEditHelper editHelper = null;
                // Journal, ornament and wooden heart pass the on-screen view size for both sizes.
                // Every other product passes the sku size in inches as the first size.
                if (MyDealsUpsellManager.getInstance().getProductInfo().getType() == ProductType.JOURNAL || MyDealsUpsellManager.getInstance().getProductInfo().getType() == ProductType.ORNAMENT || MyDealsUpsellManager.getInstance().getProductInfo().getType() == ProductType.WOODENHEART) {
                    editHelper = item.initEditInfo_PCU(size.sizeKey, new SizeF(params.width, params.height), new SizeF(params.width, params.height), new MDPhotoEditHelper.BitmapSize(loadedImage.getWidth(), loadedImage.getHeight()), false);
                } else {
                    editHelper = item.initEditInfo_PCU(size.sizeKey, new SizeF(w, h), new SizeF(params.width, params.height), new MDPhotoEditHelper.BitmapSize(loadedImage.getWidth(), loadedImage.getHeight()), false);
                }
                // Offsets are given in canvas pixels, so they are scaled like the slot before
                // reaching the view.
                float[] scaledOffset = new float[offsets.length];
                for (int i = 0; i < offsets.length; i++) {
                    scaledOffset[i] = offsets[i] * scale;
                }

                photo.processPhoto(editHelper, loadedImage, new RectF(0, 0, params.width, params.height), rotation, scaledOffset, CustomPhotoView.Mode.FRAME_MODE);

                // Runs after processPhoto and reads the edit helper's current meta and matrix. It
                // receives the growth in canvas pixels, which addPuzzlePieces scales itself.
                if (screenType == 15) { // puzzle
                    addPuzzlePieces(item, editHelper, new PointF(xOffset, yOffset), scale, loadedImage);
                }
            }
        });
    }

    /**
     * Places the whole photo again as the large piece in slot 0. It then crops the part visible in
     * the main slot out of the original bitmap through the edit helper's matrix, and cuts one
     * piece per template corner into slots 1 and up, each rotated by its own entry.
     */
    private void addPuzzlePieces(MDCart.MDCartItem item, MDPhotoEditHelper editHelper, final PointF offset, final float scale, final Bitmap origBitmap) {
        pieceFrameLayout.setVisibility(View.VISIBLE);

        //--------- first piece
        CustomPhotoView photo = new CustomPhotoView(this);
        // Adding the view first gives it FrameLayout parameters, which placePhotoSlot then edits.
        pieceFrameLayout.addView(photo);

        boolean noBoundAdjust = false;
        // The large piece keeps the sku size adjustment and the same growth as the main photo, but
        // uses slot 0's own rotation.
        placePhotoSlot(item, photo, scale, slotRects[0], new int[]{0, 0, 0, 0, 0, 0, 0, 0}, puzzleRotations[0], offset, origBitmap, noBoundAdjust);

        //--------- output other pieces
        MDPhotoEditHelper.MDImageMeta meta = editHelper.getCurrentMeta();
        // Copies the helper's matrix, so the crop below works on its own instance.
        Matrix matrix = new Matrix(editHelper.getMatrix(meta));

        // The view width minus the scaled growth is the slot's on-screen width. Dividing by zoom
        // turns it into bitmap pixels. For example, a slot 846 pixels wide at zoom 0.5 gives cW =
        // 1692.
        int cW = (int) ((photoView.getLayoutParams().width - offset.x * scale) / meta.zoom);
        int cH = (int) ((photoView.getLayoutParams().height - offset.y * scale) / meta.zoom);
        int cX = (int) Math.abs((meta.offsetX - offset.x * scale / 2.0f) / meta.zoom);
        // The start point is the view's pan offset corrected by half the growth, in bitmap pixels,
        // taken as a positive value. For example, with a 1500-pixel-wide bitmap, cX = 300 and cW =
        // 1692, the clamp in the crop call below reduces the width to 1200.
        int cY = (int) Math.abs((meta.offsetY - offset.y * scale / 2.0f) / meta.zoom);

        // Keep the crop area inside the original bitmap.
        Bitmap photoBitmap = Bitmap.createBitmap(origBitmap,
                cX > origBitmap.getWidth() ? 0 : cX,
                cY > origBitmap.getHeight() ? 0 : cY,
                cX + cW > origBitmap.getWidth() ? origBitmap.getWidth() - cX : cW,
                cY + cH > origBitmap.getHeight() ? origBitmap.getHeight() - cY : cH,
                matrix, true);

        // Cut image to pieces
        float deltaWidth = (UpsellTemplate.PuzzleRects[2].width() - UpsellTemplate.PuzzleWidths[2]);
        // The template puzzle rectangle is larger than the puzzle's own size by these deltas. Half
        // of each delta, less half the origin, shifts every corner into the cropped image.
        float deltaHight = (UpsellTemplate.PuzzleRects[2].height() - UpsellTemplate.PuzzleHeights[2]);
        // The template origin, scaled by imageScale, also serves as the width and height of every
        // piece.
        float baseX = UpsellTemplate.puzzleOrigin.x; // get the first corner
        float baseY = UpsellTemplate.puzzleOrigin.y;
        // Factor from template units to pixels of the cropped photo, taken from the template
        // rectangle's width.
        float imageScale = photoBitmap.getWidth() / UpsellTemplate.PuzzleRects[2].width(); // total scale to get image for the desired screen size.
        // The loop counter starts at 1 because slot 0 and rotation 0 belong to the large piece, so
        // corner i − 1 goes to slot i.
        for (int i = 1; i <= UpsellTemplate.puzzleCorners.length; i++) {
            float x = UpsellTemplate.puzzleCorners[i - 1].x;
            float y = UpsellTemplate.puzzleCorners[i - 1].y;

            int bx = (int) (baseX * imageScale); // this is image coord
            int by = (int) (baseY * imageScale);
            // Corner position in cropped-photo pixels, taken as a positive value.
            int cx = (int) Math.abs((x + (deltaWidth - baseX) / 2f) * imageScale);
            int cy = (int) Math.abs((y + (deltaHight - baseY) / 2f) * imageScale);
            // A start past the bitmap edge resets to 0 rather than failing the cut.
            int left = cx > photoBitmap.getWidth() ? 0 : cx;
            int top = cy > photoBitmap.getHeight() ? 0 : cy;

            // Narrows the piece when it would run past the right edge. For example, with a
            // 600-pixel-wide photo, cx = 550 and bx = 80, bx becomes 50.
            if ((bx + cx) > photoBitmap.getWidth()) {
                bx = photoBitmap.getWidth() - cx;
            }

            if ((by + cy) > photoBitmap.getHeight()) {
                by = photoBitmap.getHeight() - cy;
            }
            // Cuts the piece without a matrix. The rotation is applied later by the piece's own
            // view.
            Bitmap piece = Bitmap.createBitmap(photoBitmap, left, top, bx, by);

            CustomPhotoView teamPhoto = new CustomPhotoView(this);
            pieceFrameLayout.addView(teamPhoto);
            // Pieces skip the sku size adjustment and get no growth or offsets, so each view
            // exactly covers its slot times the scale.
            boolean noBoundAdjust2 = true;
            placePhotoSlot(item, teamPhoto, scale, slotRects[i], new int[]{0, 0, 0, 0, 0, 0, 0, 0}, puzzleRotations[i], new PointF(0, 0), piece, noBoundAdjust2);

        }
    }

    /**
     * Positions a photo view on a slot, widened by the given growth, and fits an already decoded
     * bitmap into it. When noDefaultAdjust is false, the sku size feeds the edit helper. When it
     * is true, a fixed 1 by 1 size description is used instead.
     */
    private void placePhotoSlot(MDCart.MDCartItem item, final CustomPhotoView photo, final float scale, Rect rect, int[] offsets, final float rotation, final PointF offset, final Bitmap bitmap, final boolean noDefaultAdjust) {

        // Requires at least one sku, just as loadPhotoView does.
        MyDealsProductFactory.Sku sku = MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) photo.getLayoutParams();
        if (params == null)
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Same layout rule as loadPhotoView: grow by the offset, shift by half of it, then scale
        // everything to screen pixels.
        params.width = (int) ((rect.width() + offset.x) * scale);
        params.height = (int) ((rect.height() + offset.y) * scale);
        params.leftMargin = (int) (((float) rect.left - offset.x / 2f) * scale);
        params.topMargin = (int) (((float) rect.top - offset.y / 2f) * scale);
        photo.setLayoutParams(params);

        SizeDescription size;
        // Parses the sku's width and height strings into a size description. Float.valueOf throws
        // on a non-numeric string.
        if (!noDefaultAdjust) {
            size = SizeTypeController.createSizeDescription(sku.getSize(),
                    (int) (Float.valueOf(sku.getSizeWidth()) * Float
                            .valueOf(sku.getSizeHeight())),
                    Math.round(Float.valueOf(sku.getSizeWidth())),
                    Math.round(Float.valueOf(sku.getSizeHeight())), Float
                            .valueOf(sku.getSizeWidth()), Float.valueOf(sku
                            .getSizeHeight()), 105);
        } else {
            size = SizeTypeController.createSizeDescription("",
                    1, "1",
                    "1", 1, 1, 105);
        }
        float w = size.widthInches;
        float h = size.heightInches;
        // The edit helper gets the size in inches from the description, the view's screen size and
        // the bitmap's own size.
        MDPhotoEditHelper editHelper = item.initEditInfo_PCU(size.sizeKey, new SizeF(w, h), new SizeF(params.width, params.height), new MDPhotoEditHelper.BitmapSize(bitmap.getWidth(), bitmap.getHeight()), false);
        float[] scaledOffset = new float[offsets.length];
        for (int i = 0; i < offsets.length; i++) {
            scaledOffset[i] = offsets[i] * scale;
        }
        // Offsets are scaled to screen pixels, and the bitmap is drawn in frame mode with the
        // slot's rotation.
        photo.processPhoto(editHelper, bitmap, new RectF(0, 0, params.width, params.height), rotation, scaledOffset, CustomPhotoView.Mode.FRAME_MODE);
    }


    /**
     * Hides the status bar 200 ms after the activity resumes. The Handler is built on the UI
     * thread, so the Runnable runs there.
     */
    @Override
    protected void onResume() {
        super.onResume();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                hideStatusBar();

            }


        }, 200);
    }

    private void hideStatusBar() {
        /* Hide the status bar so that it does not cover the full screen image. */
        DeviceUtils.hideStatusBar(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Canvas page. The pad canvas and slots are its own, while the phone and default canvases are
     * shared. The banner is always loaded as an image, and the photo is the first portrait cart
     * item.
     */
    private void setupCanvas() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String backgroundUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
            case PAD_3x4:
                canvasWidth = canvasPadWidth;
                canvasHeight = canvasPadHeight;
                slotRect = canvasPadRect;
                slotOffsets = canvasPadOffsets;
                break;
            case PHONE_1x2:
                canvasWidth = phoneWidth;
                canvasHeight = phoneHeight;
                slotRect = canvasPhoneRect;
                slotOffsets = canvasPhoneOffsets;
                break;
            default:
                canvasWidth = defaultWidth;
                canvasHeight = defaultHeight;
                slotRect = canvasDefaultRect;
                slotOffsets = canvasDefaultOffsets;
                break;

        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width  * canvasHeight / canvasWidth;
        fullScreenImage.setLayoutParams(params);

        final int w = canvasWidth;
        final int h = canvasHeight;
        // On pads the background is center-cropped to fill the view rather than being letterboxed.
        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        bannerImage.setVisibility(View.VISIBLE);
        // This page has no extension check, so a live-banner URL is also handed to the image
        // loader.
        ImageCacheManager.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImage, -1, new ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                AdjustBannerLayoutParam(view, loadedImage);
            }
        });

        photoView.setVisibility(View.VISIBLE);
        // The slot fields set above must already hold the canvas values, because the background
        // callback reads them when it fires.
        loadBackground(backgroundUrl, w, h, getPortraitCartItem(), params);
        nextButton.setText(AppResources.DialogTextId.TXT_CREATE_MY_CANVAS);
    }

    /**
     * Easel page. It uses the easel pad canvas and the shared phone and default canvases. The
     * banner is an image or a live banner depending on the URL ending.
     */
    private void setupEasel() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String backgroundUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
            case PAD_3x4:
                canvasWidth = easelPadWidth;
                canvasHeight = easelPadHeight;
                slotRect = easelPadRect;
                slotOffsets = easelPadOffsets;
                break;
            case PHONE_1x2:
                canvasWidth = phoneWidth;
                canvasHeight = phoneHeight;
                slotRect = easelPhoneRect;
                slotOffsets = easelPhoneOffsets;
                break;
            default:
                canvasWidth = defaultWidth;
                canvasHeight = defaultHeight;
                slotRect = easelDefaultRect;
                slotOffsets = easelDefaultOffsets;
                break;

        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width  * canvasHeight / canvasWidth;
        fullScreenImage.setLayoutParams(params);

        final int w = canvasWidth;
        final int h = canvasHeight;
        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // Only lower-case jpg, jpeg or png endings count as an image. Any other URL, including one
        // with an upper-case extension, is fetched as JSON by loadLiveBanner.
        if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
            bannerImage.setVisibility(View.VISIBLE);
            ImageCacheManager.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImage, -1, new ImageLoadListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    onEaselBannerLoaded(imageUri, view, loadedImage);
                }
            });
        } else {
            bannerImage.setVisibility(View.GONE);
            loadLiveBanner(bannerUrl);

        }

        photoView.setVisibility(View.VISIBLE);
        loadBackground(backgroundUrl, w, h, getPortraitCartItem(), params);
        nextButton.setText(AppResources.DialogTextId.TXT_CREATE_MY_EASEL);
    }

    private void onEaselBannerLoaded(String imageUri, View view, Bitmap loadedImage) {
        AdjustBannerLayoutParam(view, loadedImage);
    }

    /**
     * Fetches the banner URL as JSON. When the reply has a "value" object, it hides the static
     * banner and adds a LiveBannerView built from that object to bannerLayout. Failures leave the
     * page without a banner.
     */
    private void loadLiveBanner(String bannerUrl) {
        // TextUtils.isEmpty also covers null, so no request is made without a URL.
        if (TextUtils.isEmpty(bannerUrl))
            return;
        ApiClient.request(ApiClient.getService(ApiStores.class)
                .getJSONFromUrl(bannerUrl), new ApiObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                // The view is built before the reply is checked, and it is dropped when the reply
                // has no "value" object.
                LiveBannerView bannerView = new LiveBannerView(MDFullScreenImageActivity.this);
                if (result != null) {
                    JSONObject value_object = result.optJSONObject("value");
                    if (value_object != null) {
                        // Each successful reply adds one more view to bannerLayout.
                        bannerImage.setVisibility(View.GONE);
                        bannerView.updateBannerTitle(value_object);
                        bannerView.setLayoutParams(lp);
                        bannerLayout.addView(bannerView);
                    }
                }
            }

            @Override
            public void onFailure(String msg) {

            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Tote page. It picks US or other-region geometry and places the cart item preferred for the
     * region rather than a portrait one.
     */
    private void setupTote() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String backgroundUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        // US gets the toteUs tables. Every other region gets the toteUk tables, whose pad canvas
        // has the same size.
        if (RegionUtils.isUS()) {
            switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
                case PAD_3x4:
                    canvasWidth = toteUsPadWidth;
                    canvasHeight = toteUsPadHeight;
                    slotRect = toteUsPadRect;
                    slotOffsets = toteUsPadOffsets;
                    break;
                case PHONE_1x2:
                    canvasWidth = phoneWidth;
                    canvasHeight = phoneHeight;
                    slotRect = toteUsPhoneRect;
                    slotOffsets = toteUsPhoneOffsets;
                    break;
                default:
                    canvasWidth = defaultWidth;
                    canvasHeight = defaultHeight;
                    slotRect = toteUsDefaultRect;
                    slotOffsets = toteUsDefaultOffsets;
                    break;

            }
        } else {
            switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
                case PAD_3x4:
                    canvasWidth = toteUkPadWidth;
                    canvasHeight = toteUkPadHeight;
                    slotRect = toteUkPadRect;
                    slotOffsets = toteUkPadOffsets;
                    break;
                case PHONE_1x2:
                    canvasWidth = phoneWidth;
                    canvasHeight = phoneHeight;
                    slotRect = toteUkPhoneRect;
                    slotOffsets = toteUkPhoneOffsets;
                    break;
                default:
                    canvasWidth = defaultWidth;
                    canvasHeight = defaultHeight;
                    slotRect = toteUkDefaultRect;
                    slotOffsets = toteUkDefaultOffsets;
                    break;
            }
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width  * canvasHeight / canvasWidth;
        fullScreenImage.setLayoutParams(params);

        final int w = canvasWidth;
        final int h = canvasHeight;


        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        bannerImage.setVisibility(View.VISIBLE);
        ImageCacheManager.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImage, -1, new ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                AdjustBannerLayoutParam(view, loadedImage);
            }
        });


        photoView.setVisibility(View.VISIBLE);
        // getPreferredCartItem picks a landscape photo in the UK, a square one elsewhere, and
        // otherwise the first item.
        loadBackground(backgroundUrl, w, h, getPreferredCartItem(), params);
        nextButton.setText(AppResources.DialogTextId.TXT_MAKE_MY_TOTE);
    }

    /**
     * Poster page. It uses the poster tables and the first portrait cart item. On the live-banner
     * path both image banners are hidden.
     */
    private void setupPoster() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String backgroundUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
            case PAD_3x4:
                canvasWidth = posterMugPadWidth;
                canvasHeight = posterMugPadHeight;
                slotRect = posterPadRect;
                slotOffsets = posterPadOffsets;
                break;
            case PHONE_1x2:
                canvasWidth = phoneWidth;
                canvasHeight = phoneHeight;
                slotRect = posterPhoneRect;
                slotOffsets = posterPhoneOffsets;
                break;
            default:
                canvasWidth = defaultWidth;
                canvasHeight = defaultHeight;
                slotRect = posterDefaultRect;
                slotOffsets = posterDefaultOffsets;
                break;

        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width  * canvasHeight / canvasWidth;
        fullScreenImage.setLayoutParams(params);

        final int w = canvasWidth;
        final int h = canvasHeight;


        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
            bannerImage.setVisibility(View.VISIBLE);
            ImageCacheManager.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImage, -1, new ImageLoadListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    onPosterBannerLoaded(imageUri, view, loadedImage);
                }
            });
        } else {
            bannerImage.setVisibility(View.GONE);
            bannerImageNoTopMargin.setVisibility(View.GONE);
            loadLiveBanner(bannerUrl);
        }

        photoView.setVisibility(View.VISIBLE);
        loadBackground(backgroundUrl, w, h, getPortraitCartItem(), params);
        nextButton.setText(AppResources.DialogTextId.TXT_MAKE_MY_POSTER);
    }

    private void onPosterBannerLoaded(String imageUrl, View view, Bitmap bitmap) {
        AdjustBannerLayoutParam(view, bitmap);
    }

    /**
     * Frame page. It loads the background itself with its own options instead of calling
     * loadBackground, then places the first portrait cart item in the frame slot once the
     * background completes.
     */
    private void setupFrame() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String backgroundUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
            case PAD_3x4:
                canvasWidth = framePadWidth;
                canvasHeight = framePadHeight;
                slotRect = framePadRect;
                slotOffsets = framePadOffsets;
                break;
            case PHONE_1x2:
                canvasWidth = phoneWidth;
                canvasHeight = phoneHeight;
                slotRect = framePhoneRect;
                slotOffsets = framePhoneOffsets;
                break;
            default:
                canvasWidth = defaultWidth;
                canvasHeight = defaultHeight;
                slotRect = frameDefaultRect;
                slotOffsets = frameDefaultOffsets;
                break;

        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width  * canvasHeight / canvasWidth;
        fullScreenImage.setLayoutParams(params);

        final int w = canvasWidth;
        final int h = canvasHeight;

        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        bannerImage.setVisibility(View.VISIBLE);
        ImageCacheManager.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImage, -1, new ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                AdjustBannerLayoutParam(view, loadedImage);
            }
        });

        photoView.setVisibility(View.VISIBLE);
        MDCart.MDCartItem cartItem = getPortraitCartItem();
        // Computed here because this page does not go through loadBackground, which normally works
        // out the scale.
        final float scale = 1f * params.width / this.canvasWidth;

        // Unlike displayOptions for the photo, the background here uses ARGB_8888,
        // ImageScaleType.NONE and no disk cache.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true).cacheOnDisk(false)
                .imageScaleType(ImageScaleType.NONE)
                .bitmapConfig(Bitmap.Config.ARGB_8888).considerExifParams(true)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
        // Asks for 1.5 times the canvas size, for example 2160 × 4440 on the 1440 × 2960 phone
        // canvas.
        ImageCacheManager.getInstance().loadImage(backgroundUrl, new ImageSize((int) (w * 1.5f), (int) (h * 1.5f)), fullScreenImage, -1, options, new ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                // With no cart item, only the background is shown.
                if (cartItem != null) {
                    loadPhotoView(cartItem, photoView, scale, slotRect, slotOffsets, photoRotation);
                }
            }
        });

        nextButton.setText(getString(AppResources.DialogTextId.TXT_FRAME_MY_PHOTO));
    }

    /**
     * Stretches a banner view to screen width with the bitmap's aspect ratio and fills it exactly.
     * For example, a 1500 × 311 bitmap on a 1080-pixel screen gets 1080 × 311 / 1500 = 223 pixels
     * of height. The view must be an ImageView whose parameters are margin parameters.
     */
    public void AdjustBannerLayoutParam(View view, Bitmap srcBitmap) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (srcBitmap != null) {
            params.width = CommonUtils.getScreenWidth(this);
            params.height = CommonUtils.getScreenWidth(this) * srcBitmap.getHeight() / srcBitmap.getWidth();
            // The product can replace the layout's top margin with its own value when its smart
            // top margin is on.
            if (MyDealsUpsellManager.getInstance().getProductInfo() != null && MyDealsUpsellManager.getInstance().getProductInfo().useSmartTopmarginWelcome()) {
                params.topMargin = MyDealsUpsellManager.getInstance().getProductInfo().getBannerTopMarginWelcome();
            }
        }
        // With a null bitmap the size and margin stay unchanged. The parameters are re-applied and
        // FIT_XY is still set.
        view.setLayoutParams(params);
        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
    }

    /**
     * Plate page. It uses the plate tables and the first cart item whatever its orientation. An
     * empty banner URL means no banner at all. An image banner becomes visible only after it has
     * loaded.
     */
    private void setupPlate() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String backgroundUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
            case PAD_3x4:
                canvasWidth = platePadWidth;
                canvasHeight = platePadHeight;
                slotRect = platePadRect;
                slotOffsets = platePadOffsets;
                break;
            case PHONE_1x2:
                canvasWidth = phoneWidth;
                canvasHeight = phoneHeight;
                slotRect = platePhoneRect;
                slotOffsets = platePhoneOffsets;
                break;
            default:
                canvasWidth = defaultWidth;
                canvasHeight = defaultHeight;
                slotRect = plateDefaultRect;
                slotOffsets = plateDefaultOffsets;
                break;

        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width  * canvasHeight / canvasWidth;
        fullScreenImage.setLayoutParams(params);

        final int w = canvasWidth;
        final int h = canvasHeight;

        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        if (!TextUtils.isEmpty(bannerUrl)) {
            if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImage, -1, new ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        // Shown only on completion, so a banner that never completes stays at its
                        // current visibility.
                        bannerImage.setVisibility(View.VISIBLE);
                        AdjustBannerLayoutParam(view, loadedImage);
                    }
                });
            } else {
                ApiClient.request(ApiClient.getService(ApiStores.class)
                        .getJSONFromUrl(bannerUrl), new ApiObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);
                        LiveBannerView bannerView = new LiveBannerView(MDFullScreenImageActivity.this);
                        if (result != null) {
                            JSONObject value_object = result.optJSONObject("value");
                            if (value_object != null) {
                                // Unlike loadLiveBanner, this path adds the live banner to
                                // frame_layout instead of bannerLayout.
                                bannerImage.setVisibility(View.GONE);
                                bannerView.updateBannerTitle(value_object);
                                bannerView.setLayoutParams(lp);
                                ((ViewGroup) findViewById(AppResources.Id.frame_layout)).addView(bannerView);
                            }
                        }
                    }

                    @Override
                    public void onFailure(String msg) {

                    }

                    @Override
                    public void onFinish() {

                    }
                });
            }
        }

        photoView.setVisibility(View.VISIBLE);
        // The plate uses the first cart item whatever its orientation.
        loadBackground(backgroundUrl, w, h, getFirstCartItem(), params);
        nextButton.setText(getString(AppResources.DialogTextId.TXT_MAKE_MY_PLATE));
    }

    /**
     * Pillow page. It uses the pillow pad canvas, non-zero offsets on all devices, an image banner
     * and the first cart item.
     */
    private void setupPillow() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String backgroundUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
            case PAD_3x4:
                canvasWidth = padWidthPillow;
                canvasHeight = padHeightPillow;
                slotRect = pillowPadRect;
                slotOffsets = pillowPadOffsets;
                break;
            case PHONE_1x2:
                canvasWidth = phoneWidth;
                canvasHeight = phoneHeight;
                slotRect = pillowPhoneRect;
                slotOffsets = pillowPhoneOffsets;
                break;
            default:
                canvasWidth = defaultWidth;
                canvasHeight = defaultHeight;
                slotRect = pillowDefaultRect;
                slotOffsets = pillowDefaultOffsets;
                break;

        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width  * canvasHeight / canvasWidth;
        fullScreenImage.setLayoutParams(params);

        final int w = canvasWidth;
        final int h = canvasHeight;

        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        bannerImage.setVisibility(View.VISIBLE);
        ImageCacheManager.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImage, -1, new ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                AdjustBannerLayoutParam(view, loadedImage);
            }
        });

        photoView.setVisibility(View.VISIBLE);
        loadBackground(backgroundUrl, w, h, getFirstCartItem(), params);
        nextButton.setText(getString(AppResources.DialogTextId.TXT_MAKE_MY_PILLOW));
    }

    /**
     * T-shirt page. It uses the t-shirt canvas sizes, which differ from the shared ones, and slots
     * chosen by region. An image banner goes into the no-margin view.
     */
    private void setupTshirt() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String backgroundUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
            case PAD_3x4:
                canvasWidth = tshirtPadWidth;
                canvasHeight = tshirtPadHeight;
                // The slot depends on the region, while the offsets depend only on the device
                // class.
                slotRect = RegionUtils.isUS() ? padUsRect : padRect;
                slotOffsets = padOffsets;
                break;
            case PHONE_1x2:
                canvasWidth = tshirtPhoneWidth;
                canvasHeight = tshirtPhoneHeight;
                slotRect = RegionUtils.isUS() ? phoneUsRect : phoneRect;
                slotOffsets = phoneOffsets;
                break;
            default:
                canvasWidth = tshirtDefaultWidth;
                canvasHeight = tshirtDefaultHeight;
                slotRect = RegionUtils.isUS() ? defaultUsRect : defaultRect;
                slotOffsets = defaultOffsets;
                break;

        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width  * canvasHeight / canvasWidth;
        fullScreenImage.setLayoutParams(params);

        final int w = canvasWidth;
        final int h = canvasHeight;

        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // Both banner views are made visible, but only the no-margin view receives the image.
        if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
            bannerImage.setVisibility(View.VISIBLE);
            bannerImageNoTopMargin.setVisibility(View.VISIBLE);
            ImageCacheManager.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImageNoTopMargin, -1, new ImageLoadListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    onTshirtBannerLoaded(imageUri, view, loadedImage);
                }
            });
        } else {
            bannerImage.setVisibility(View.GONE);
            bannerImageNoTopMargin.setVisibility(View.GONE);
            loadLiveBanner(bannerUrl);
        }

        photoView.setVisibility(View.VISIBLE);
        loadBackground(backgroundUrl, w, h, getPortraitCartItem(), params);
        nextButton.setText(getString(AppResources.DialogTextId.TXT_MAKE_MY_TSHIRT));
    }

    private void onTshirtBannerLoaded(String imageUrl, View view, Bitmap bitmap) {
        AdjustBannerLayoutParam(view, bitmap);
    }

    /**
     * Mug page. It sends a welcome-page mug event, then lays the photo out on the poster geometry.
     * The button label comes from the first sku when there is one.
     */
    private void setupMug() {
        AnalyticsTracker.getInstance().trackMugs("welcome_page", new ApiObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                Logger.debug("trackMugs", "result = " + result);
            }

            @Override
            public void onFailure(String msg) {
                Logger.debug("trackMugs", "result = " + msg);
            }

            @Override
            public void onFinish() {

            }
        });
        fullScreenImage.setVisibility(View.VISIBLE);
        String backgroundUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
            case PAD_3x4:
                canvasWidth = posterMugPadWidth;
                canvasHeight = posterMugPadHeight;
                slotRect = posterPadRect;
                slotOffsets = posterPadOffsets;
                break;
            case PHONE_1x2:
                canvasWidth = phoneWidth;
                canvasHeight = phoneHeight;
                slotRect = posterPhoneRect;
                slotOffsets = posterPhoneOffsets;
                break;
            default:
                canvasWidth = defaultWidth;
                canvasHeight = defaultHeight;
                slotRect = posterDefaultRect;
                slotOffsets = posterDefaultOffsets;
                break;

        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width  * canvasHeight / canvasWidth;
        fullScreenImage.setLayoutParams(params);

        final int w = canvasWidth;
        final int h = canvasHeight;

        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // The mug shows its image banner only in the no-margin view.
        if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
            bannerImage.setVisibility(View.GONE);
            bannerImageNoTopMargin.setVisibility(View.VISIBLE);
            ImageCacheManager.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImageNoTopMargin, -1, new ImageLoadListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    onMugBannerLoaded(imageUri, view, loadedImage);
                }
            });
        } else {
            bannerImage.setVisibility(View.GONE);
            bannerImageNoTopMargin.setVisibility(View.GONE);
            loadLiveBanner(bannerUrl);
        }

        photoView.setVisibility(View.VISIBLE);
        loadBackground(backgroundUrl, w, h, getPortraitCartItem(), params);
        // The first sku's button name wins over the default mug text. onCreate's sku label,
        // applied after this, can still replace it.
        List<MyDealsProductFactory.Sku> skus = MyDealsUpsellManager.getInstance().getProductInfo().getSkus();
        if (skus != null && skus.size() > 0) {
            nextButton.setText(skus.get(0).getButtonName());
        } else {
            nextButton.setText(AppResources.DialogTextId.TXT_MAKE_MY_MUG);
        }
    }

    private void onMugBannerLoaded(String imageUrl, View view, Bitmap bitmap) {
        AdjustBannerLayoutParam(view, bitmap);
    }

    /**
     * Ornament page. It uses the ornament tables, the first portrait cart item and a red button
     * tint that a sku color in onCreate can replace.
     */
    private void setupOrnament() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String backgroundUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();


        switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
            case PAD_3x4:
                canvasWidth = ornamentPadWidth;
                canvasHeight = ornamentPadHeight;
                slotRect = ornamentPadRect;
                slotOffsets = ornamentPadOffsets;
                break;
            case PHONE_1x2:
                canvasWidth = phoneWidth;
                canvasHeight = phoneHeight;
                slotRect = ornamentPhoneRect;
                slotOffsets = ornamentPhoneOffsets;
                break;
            default:
                canvasWidth = defaultWidth;
                canvasHeight = defaultHeight;
                slotRect = ornamentDefaultRect;
                slotOffsets = ornamentDefaultOffsets;
                break;

        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width  * canvasHeight / canvasWidth;
        fullScreenImage.setLayoutParams(params);

        final int w = canvasWidth;
        final int h = canvasHeight;
        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
            bannerImage.setVisibility(View.VISIBLE);
            ImageCacheManager.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImage, -1, new ImageLoadListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    onOrnamentBannerLoaded(imageUri, view, loadedImage);
                }
            });
        } else {
            bannerImage.setVisibility(View.GONE);
            bannerImageNoTopMargin.setVisibility(View.GONE);
            loadLiveBanner(bannerUrl);
        }

        photoView.setVisibility(View.VISIBLE);
        loadBackground(backgroundUrl, w, h, getPortraitCartItem(), params);
        nextButton.setText(AppResources.DialogTextId.TXT_MAKE_MY_ORNAMENT);
        // Set after the text. onCreate applies any sku tint later, which overrides this one.
        ViewCompat.setBackgroundTintList(nextButton, ContextCompat.getColorStateList(this, AppResources.ColorRes.btn_ornament_red_color));
    }

    private void onOrnamentBannerLoaded(String imageUrl, View view, Bitmap bitmap) {
        AdjustBannerLayoutParam(view, bitmap);
    }


    /**
     * Wooden-heart page, laid out like the ornament page but with a blue tint and its own tables.
     */
    private void setupWoodenHeart() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String backgroundUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
            case PAD_3x4:
                canvasWidth = woodenHeartPadWidth;
                canvasHeight = woodenHeartPadHeight;
                slotRect = woodenHeartPadRect;
                slotOffsets = woodenHeartPadOffsets;
                break;
            case PHONE_1x2:
                canvasWidth = phoneWidth;
                canvasHeight = phoneHeight;
                slotRect = woodenHeartPhoneRect;
                slotOffsets = woodenHeartPhoneOffsets;
                break;
            default:
                canvasWidth = defaultWidth;
                canvasHeight = defaultHeight;
                slotRect = woodenHeartDefaultRect;
                slotOffsets = woodenHeartDefaultOffsets;
                break;

        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width  * canvasHeight / canvasWidth;
        fullScreenImage.setLayoutParams(params);

        final int w = canvasWidth;
        final int h = canvasHeight;
        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
            bannerImage.setVisibility(View.VISIBLE);
            ImageCacheManager.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImage, -1, new ImageLoadListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    onWoodenHeartBannerLoaded(imageUri, view, loadedImage);
                }
            });
        } else {
            bannerImage.setVisibility(View.GONE);
            bannerImageNoTopMargin.setVisibility(View.GONE);
            loadLiveBanner(bannerUrl);
        }

        photoView.setVisibility(View.VISIBLE);
        loadBackground(backgroundUrl, w, h, getPortraitCartItem(), params);
        nextButton.setText(AppResources.DialogTextId.TXT_MAKE_MY_WOODEN_HEART);
        ViewCompat.setBackgroundTintList(nextButton, ContextCompat.getColorStateList(this, AppResources.ColorRes.btn_woodenheart_blue_color));
    }

    private void onWoodenHeartBannerLoaded(String imageUrl, View view, Bitmap bitmap) {
        AdjustBannerLayoutParam(view, bitmap);
    }

    /**
     * Journal page. The banner is always loaded into the no-margin view as an image, without any
     * live-banner path.
     */
    private void setupJournal() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String backgroundUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
            case PAD_3x4:
                canvasWidth = padWidth;
                canvasHeight = padHeight;
                slotRect = journalPadRect;
                slotOffsets = journalPadOffsets;
                break;
            case PHONE_1x2:
                canvasWidth = phoneWidth;
                canvasHeight = phoneHeight;
                slotRect = journalPhoneRect;
                slotOffsets = journalPhoneOffsets;
                break;
            default:
                canvasWidth = defaultWidth;
                canvasHeight = defaultHeight;
                slotRect = journalDefaultRect;
                slotOffsets = journalDefaultOffsets;
                break;

        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width  * canvasHeight / canvasWidth;
        fullScreenImage.setLayoutParams(params);

        final int w = canvasWidth;
        final int h = canvasHeight;


        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        bannerImage.setVisibility(View.GONE);
        bannerImageNoTopMargin.setVisibility(View.VISIBLE);
        ImageCacheManager.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImageNoTopMargin, -1, new ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                AdjustBannerLayoutParam(view, loadedImage);
            }
        });


        photoView.setVisibility(View.VISIBLE);
        loadBackground(backgroundUrl, w, h, getPortraitCartItem(), params);
        nextButton.setText(AppResources.DialogTextId.TXT_MAKE_MY_JOURNAL);
    }

    /**
     * Grocery page, built like the journal page but with the grocery tables.
     */
    private void setupGrocery() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String backgroundUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
            case PAD_3x4:
                canvasWidth = padWidth;
                canvasHeight = padHeight;
                slotRect = groceryPadRect;
                slotOffsets = groceryPadOffsets;
                break;
            case PHONE_1x2:
                canvasWidth = phoneWidth;
                canvasHeight = phoneHeight;
                slotRect = groceryPhoneRect;
                slotOffsets = groceryPhoneOffsets;
                break;
            default:
                canvasWidth = defaultWidth;
                canvasHeight = defaultHeight;
                slotRect = groceryDefaultRect;
                slotOffsets = groceryDefaultOffsets;
                break;

        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width  * canvasHeight / canvasWidth;
        fullScreenImage.setLayoutParams(params);

        final int w = canvasWidth;
        final int h = canvasHeight;

        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        bannerImage.setVisibility(View.GONE);
        bannerImageNoTopMargin.setVisibility(View.VISIBLE);
        ImageCacheManager.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImageNoTopMargin, -1, new ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                AdjustBannerLayoutParam(view, loadedImage);
            }
        });


        photoView.setVisibility(View.VISIBLE);
        loadBackground(backgroundUrl, w, h, getPortraitCartItem(), params);
        nextButton.setText(AppResources.DialogTextId.TXT_MAKE_MY_GROCERY);
    }


    /**
     * Magnet page. It sets three slots instead of one main slot. Once the background has loaded,
     * it adds one photo view per magnet to pieceFrameLayout and fills each from a cart item chosen
     * by pickCartItems.
     */
    private void setupMagnet() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String backgroundUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
            // Only slotRects is set here. slotRect keeps its earlier value, since magnets never
            // use it.
            case PAD_3x4:
                canvasWidth = padWidth;
                canvasHeight = padHeight;
                slotOffsets = magnetPadOffsets;
                slotRects = magnetPadSlots;
                break;
            case PHONE_1x2:
                canvasWidth = phoneAltWidth;
                canvasHeight = phoneAltHeight;
                slotOffsets = magnetPhoneOffsets;
                slotRects = magnetPhoneSlots;
                break;
            default:
                canvasWidth = defaultWidth;
                canvasHeight = defaultHeight;
                slotOffsets = magnetDefaultOffsets;
                slotRects = magnetDefaultSlots;
                break;

        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width  * canvasHeight / canvasWidth;
        fullScreenImage.setLayoutParams(params);

        final int w = canvasWidth;
        final int h = canvasHeight;

        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
            bannerImage.setVisibility(View.VISIBLE);

            ImageCacheManager.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImage, -1, new ImageLoadListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    onMagnetBannerLoaded(imageUri, view, loadedImage);
                }
            });
        } else {
            bannerImage.setVisibility(View.GONE);
            loadLiveBanner(bannerUrl);
        }

        // Computed now from the canvas chosen above, because loadBackground is not used for
        // magnets.
        float scale = 1f * params.width / this.canvasWidth;
        // The single photo view stays hidden, and all three magnets live in pieceFrameLayout.
        photoView.setVisibility(View.GONE);
        pieceFrameLayout.setVisibility(View.VISIBLE);
        ImageCacheManager.getInstance().loadImage(backgroundUrl, new ImageSize(w, h), fullScreenImage, -1, new ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                for (int i = 0; i < magnetRotations.length; i++) {
                    // Recomputed on every pass. It reads only cartItems, so each pass gets the
                    // same list.
                    List<MDCart.MDCartItem> items = pickCartItems();
                    if (items == null || items.size() == 0) {
                        items = cartItems;
                    }
                    if (items.size() > 0) {
                        // pickCartItems returns three items whenever the cart holds any item. When
                        // the cart is empty the fallback is empty too, so no magnet is placed.
                        MDCart.MDCartItem item = (i < items.size() ? items.get(i) : items.get(items.size() - 1));
                        final CustomPhotoView teamPhoto = new CustomPhotoView(MDFullScreenImageActivity.this);
                        // Added before loadPhotoView so the view already has FrameLayout
                        // parameters to edit.
                        pieceFrameLayout.addView(teamPhoto);
                        MyDealsProductFactory.Sku sku = MyDealsUpsellManager.getInstance().getProductInfo().getSkus().get(0);
                        // Each magnet decodes its own preview, so the three appear independently
                        // and in any order.
                        loadPhotoView(item, teamPhoto, scale, slotRects[i], slotOffsets, magnetRotations[i]);

                    }
                }
            }
        });

        nextButton.setText(AppResources.DialogTextId.TXT_MAKE_MY_MAGNET);
        // Orange default tint. onCreate replaces it when the first sku gives a color.
        ViewCompat.setBackgroundTintList(nextButton, ContextCompat.getColorStateList(this, AppResources.ColorRes.btn_default_orange_color));
    }

    private void onMagnetBannerLoaded(String imageUrl, View view, Bitmap bitmap) {
        AdjustBannerLayoutParam(view, bitmap);
    }

    /**
     * Picks three photos for the magnets from a copy of cartItems, repeating the last one as
     * needed. All portraits gives [P1, P2, P2] for two items. All landscapes works the same way. A
     * mix gives two portraits and then the first landscape, so [P1, L1, P2] becomes [P1, P2, L1],
     * and a single portrait in a mix is repeated.
     */
    private List<MDCart.MDCartItem> pickCartItems() {
        List<MDCart.MDCartItem> portraits = new ArrayList<MDCart.MDCartItem>();
        List<MDCart.MDCartItem> landscapes = new ArrayList<MDCart.MDCartItem>();
        List<MDCart.MDCartItem> items = new ArrayList<>();
        items.addAll(cartItems);
        for (int i = 0; i < items.size(); i++) {
            MDCart.MDCartItem item = items.get(i);
            if (!item.isLandscape()) {
                portraits.add(item);
            } else {
                landscapes.add(item);
            }
        }
        List<MDCart.MDCartItem> list = new ArrayList<MDCart.MDCartItem>();
        // Orientation comes from isLandscape only, so square items count as portraits here.
        if (!portraits.isEmpty() && landscapes.isEmpty()) {
            for (int i = 0; i < 3; i++) {
                list.add(portraits.get(i < portraits.size() ? i : portraits.size() - 1));
            }
        } else if (portraits.isEmpty() && !landscapes.isEmpty()) {
            for (int i = 0; i < 3; i++) {
                list.add(landscapes.get(i < landscapes.size() ? i : landscapes.size() - 1));
            }
        } else if (!portraits.isEmpty() && !landscapes.isEmpty()) {
            for (int i = 0; i < 2; i++) {
                list.add(portraits.get(i < portraits.size() ? i : portraits.size() - 1));
            }
            list.add(landscapes.get(0));
        }
        // An empty cart gives an empty list.
        return list;
    }


    /**
     * Puzzle page. It sets the main slot, a -12 degree photo rotation and the seven piece slots.
     * Once the first cart item has been placed, loadPhotoView sees screenType 15 and cuts the
     * pieces.
     */
    private void setupPuzzle() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String backgroundUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
            case PAD_3x4:
                canvasWidth = padWidth;
                canvasHeight = padHeight;
                slotRect = puzzlePadRect;
                slotOffsets = puzzlePadOffsets;
                // The same rotation applies to every device class. It is the only setup that sets
                // photoRotation, so other pages keep 0.
                photoRotation = -12.0f;
                slotRects = puzzlePadSlots;
                break;
            case PHONE_1x2:
                canvasWidth = phoneWidth;
                canvasHeight = phoneHeight;
                slotRect = puzzlePhoneRect;
                slotOffsets = puzzlePhoneOffsets;
                photoRotation = -12.0f;
                slotRects = puzzlePhoneSlots;
                break;
            default:
                canvasWidth = defaultWidth;
                canvasHeight = defaultHeight;
                slotRect = puzzleDefaultRect;
                slotOffsets = puzzleDefaultOffsets;
                photoRotation = -12.0f;
                slotRects = puzzleDefaultSlots;
                break;

        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width  * canvasHeight / canvasWidth;
        fullScreenImage.setLayoutParams(params);

        final int w = canvasWidth;
        final int h = canvasHeight;

        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        bannerImage.setVisibility(View.GONE);
        bannerImageNoTopMargin.setVisibility(View.VISIBLE);
        ImageCacheManager.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImageNoTopMargin, -1, new ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                AdjustBannerLayoutParam(view, loadedImage);
            }
        });


        photoView.setVisibility(View.VISIBLE);
        // Uses the first cart item. Its bitmap is also the source of every cut piece.
        loadBackground(backgroundUrl, w, h, getFirstCartItem(), params);
        nextButton.setText(AppResources.DialogTextId.TXT_MAKE_MY_PUZZLE);
    }

    /**
     * Tile page. It shows only a background and a banner, with no photo or slot, and uses a light
     * default button tint.
     */
    private void setupTile() {
        fullScreenImage.setVisibility(View.VISIBLE);

        String backgroundUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
            case PAD_3x4:
                canvasWidth = padWidth;
                canvasHeight = padHeight;
                break;
            case PHONE_1x2:
                canvasWidth = phoneWidth;
                canvasHeight = phoneHeight;
                break;
            default:
                canvasWidth = defaultWidth;
                canvasHeight = defaultHeight;
                break;

        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width  * canvasHeight / canvasWidth;
        fullScreenImage.setLayoutParams(params);

        final int w = canvasWidth;
        final int h = canvasHeight;


        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        bannerImage.setVisibility(View.GONE);
        bannerImageNoTopMargin.setVisibility(View.VISIBLE);
        ImageCacheManager.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImageNoTopMargin, -1, new ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                AdjustBannerLayoutParam(view, loadedImage);
            }
        });


        photoView.setVisibility(View.GONE);
        // With a null listener nothing follows the background load.
        ImageCacheManager.getInstance().loadImage(backgroundUrl, new ImageSize(w, h), fullScreenImage, -1, null);

        nextButton.setText(AppResources.DialogTextId.TXT_GET_MY_FREE_TILE);
        ViewCompat.setBackgroundTintList(nextButton, ContextCompat.getColorStateList(this, AppResources.ColorRes.md_btn_default_holo_light_color));
    }


    /**
     * Blanket page. It shows only a background and a banner on the shared canvases, with no photo.
     */
    private void setupBlanket() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String backgroundUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        switch (CommonUtils.checkDeviceType(AppConfig.getApplication())) {
            case PAD_3x4:
                canvasWidth = padWidth;
                canvasHeight = padHeight;
                break;
            case PHONE_1x2:
                canvasWidth = phoneWidth;
                canvasHeight = phoneHeight;
                break;
            default:
                canvasWidth = defaultWidth;
                canvasHeight = defaultHeight;
                break;

        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width  * canvasHeight / canvasWidth;
        fullScreenImage.setLayoutParams(params);

        final int w = canvasWidth;
        final int h = canvasHeight;


        if (CommonUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        bannerImage.setVisibility(View.GONE);
        bannerImageNoTopMargin.setVisibility(View.VISIBLE);
        ImageCacheManager.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImageNoTopMargin, -1, new ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                AdjustBannerLayoutParam(view, loadedImage);
            }
        });


        photoView.setVisibility(View.GONE);
        ImageCacheManager.getInstance().loadImage(backgroundUrl, new ImageSize(w, h), fullScreenImage, -1, null);

        nextButton.setText(AppResources.DialogTextId.TXT_MAKE_BLANKET);
    }


    /**
     * Gift-blanket page. It shows a background only, on the taller phone canvas for PHONE_1x2. It
     * sets no button text itself, so only a sku label from onCreate can change it.
     */
    private void setupGiftBlanket() {
        fullScreenImage.setVisibility(View.VISIBLE);
        String backgroundUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBackgroundUrl();
        String bannerUrl = MyDealsUpsellManager.getInstance().getProductInfo().getWelcomeBannerUrl();

        switch (DeviceUtils.checkDeviceType(AppConfig.getApplication())) {
            case PAD_3x4:
                canvasWidth = padWidth;
                canvasHeight = padHeight;
                break;
            case PHONE_1x2:
                canvasWidth = phoneAltWidth;
                canvasHeight = phoneAltHeight;
                break;
            default:
                canvasWidth = defaultWidth;
                canvasHeight = defaultHeight;
                break;

        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fullScreenImage.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = params.width  * canvasHeight / canvasWidth;
        fullScreenImage.setLayoutParams(params);

        if (DeviceUtils.checkDeviceType(AppConfig.getApplication()) == CommonUtils.ScreenType.PAD_3x4) {
            fullScreenImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        if (bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
            bannerImage.setVisibility(View.VISIBLE);
            ImageCacheManager.getInstance().loadImage(bannerUrl, new ImageSize(1500, 311), bannerImage, -1, new ImageLoadListener() {
                @Override
                public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                    onGiftBlanketBannerLoaded(imageUri, view, loadedImage);
                }
            });
        } else {
            bannerImage.setVisibility(View.GONE);
            loadLiveBanner(bannerUrl);
        }


        // The background is requested at the canvas size chosen above.
        int imageWidth = canvasWidth;
        int imageHeight = canvasHeight;

        photoView.setVisibility(View.GONE);
        ImageCacheManager.getInstance().loadImage(backgroundUrl, new ImageSize(imageWidth, imageHeight), fullScreenImage, -1, null);
    }

    private void onGiftBlanketBannerLoaded(String imageUrl, View view, Bitmap bitmap) {
        AdjustBannerLayoutParam(view, bitmap);
    }

    /**
     * Switches upsell mode to normal deals, then opens the deals list for the original order with
     * TSHIRT as the product, fading in over this page.
     */
    public final void gotoMyDealsPage() {
        // Must be set before the list starts, because onBackPressed and trackEvent read this mode.
        MyDealsUpsellManager.getInstance().setMdUpsellFrom(UpsellMode.NORMAL_DEALS);
        Intent intent = new Intent(this, MyDealsListActivity.class);
        intent.putExtra("INTENT_PARAM_PRODUCT", ProductType.TSHIRT);
        intent.putExtra("INTENT_PARAM_ORDER_ID", MyDealsUpsellManager.getInstance().getOriginalOrderId());
        intent.putExtra("INTENT_PARAM_CHECKOUT_WAY", CheckoutTypes.CartStage.UPSELL);
        intent.putExtra("PayMethod", paymentMethod);
        // CLEAR_TOP removes any activities above an existing deals list in the task instead of
        // stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(AppResources.Anim.fade_in_short, AppResources.Anim.no_animation);
    }

    /**
     * super is never called. Outside the before-checkout mode the system back key and the back
     * control do nothing here.
     */
    @Override
    public void onBackPressed() {
        // Back only leaves this screen in the before-checkout flow.
        if (UpsellMode.POST_PCU_BEFORE_CHECKOUT == MyDealsUpsellManager.getInstance().getMdUpsellFrom()) {
            // Navigation back is triggered first. Then the managed activity stack is exited, and
            // this page finishes last.
            MyDealsNavigator.myDealsBack(MyDealsNavigator.MyDealsEntryPoint.BC_WELCOME, null);
            ActivityStackManager.getInstance().exit();
            finish();
        }
    }

    /**
     * Reuses one dialog and shows it only if it is not already showing. It cannot be cancelled by
     * the user. Any Throwable from showing it is ignored.
     */
    private void showProgressDialog() {
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.setMessage(getString(AppResources.DialogTextId.TXT_LOADING));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Dismisses only a dialog that is showing, then drops the reference. Errors are ignored like
     * in showProgressDialog.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null for a null or empty cart. Callers then skip placing a photo.
     */
    private MDCart.MDCartItem getFirstCartItem() {
        if (cartItems != null && cartItems.size() > 0) {
            return cartItems.get(0);
        }
        return null;
    }

    // First item that is neither landscape nor square, else the first item.
    private MDCart.MDCartItem getPortraitCartItem() {
        // For example, [landscape A, square B, portrait C] gives C, and [A, B] gives A. A null or
        // empty cart gives null.
        if (cartItems != null && cartItems.size() > 0) {
            MDCart.MDCartItem item = cartItems.get(0);
            for (MDCart.MDCartItem cartItem : cartItems) {
                if (!cartItem.isLandscape() && !cartItem.isSquare()) {
                    item = cartItem;
                    break;
                }
            }
            return item;
        }
        return null;
    }

    // UK prefers a landscape item, other regions a square one; else the first item.
    private MDCart.MDCartItem getPreferredCartItem() {
        // For example, in the UK [square S, landscape L] gives L, and elsewhere it gives S. A null
        // or empty cart gives null.
        if (cartItems != null && cartItems.size() > 0) {
            MDCart.MDCartItem item = cartItems.get(0);
            if (RegionUtils.isUK()) {
                for (MDCart.MDCartItem cartItem : cartItems) {
                    if (cartItem.isLandscape()) {
                        return cartItem;
                    }
                }
            } else {
                for (MDCart.MDCartItem cartItem : cartItems) {
                    if (cartItem.isSquare()) {
                        return cartItem;
                    }
                }
            }
            return item;
        }
        return null;
    }

    /**
     * Loads the background into the full-screen view at the requested size. When it completes and
     * a cart item exists, it places the item with the slot, offsets and rotation fields as they
     * stand at that moment.
     */
    private void loadBackground(String backgroundUrl, final int imageWidth, final int imageHeight, final MDCart.MDCartItem cartItem, FrameLayout.LayoutParams layoutParams) {

        // Layout width over canvas width. For example, 1080 / 1440 = 0.75 on the shared phone
        // canvas. It is computed here, before the load, from the parameters just set.
        final float scale = 1f * layoutParams.width / this.canvasWidth;

        ImageCacheManager.getInstance().loadImage(backgroundUrl, new ImageSize(imageWidth, imageHeight), fullScreenImage, -1, new ImageLoadListener() {
            @Override
            public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                if (cartItem != null) {
                    loadPhotoView(cartItem, photoView, scale, slotRect, slotOffsets, photoRotation);
                }
            }
        });

    }


    /**
     * Records a PCU event for the original order. In the before-checkout mode the source screen
     * changes and the event type becomes EnterScreen whatever the caller passed.
     */
    public void trackEvent(AnalyticsTracker.EventType eventType, String entryMethod, String optional) {
        String params = AnalyticsTracker.getInstance().getTrackParams("pcu", MyDealsUpsellManager.getInstance().getOriginalOrderId(), entryMethod, optional);
        SourceScreen mResourceScreen = SourceScreen.PCU_Welcome;
        // This override also turns onCreate's item-view event into an enter-screen event.
        if (UpsellMode.POST_PCU_BEFORE_CHECKOUT == MyDealsUpsellManager.getInstance().getMdUpsellFrom()) {
            mResourceScreen = SourceScreen.My_Deals_BC_v2;
            eventType = AnalyticsTracker.EventType.EnterScreen;
        }
        AnalyticsTracker.getInstance().trackEvent(eventType, mResourceScreen, params, null);
    }

}
