/*
 * Models a photo book as an ordered list of WDPage objects plus a Vector of PhotoItem records, and
 * moves it between memory, a per-book JSON file in internal storage, a database of photo items and
 * the server's JSON form. The constructors and loadOnlineBook lay pages out in a fixed order:
 * front cover, its inside, the inner pages, an AddPage entry, the inside of the rear cover, then
 * the rear cover; most index arithmetic here depends on that order. Photos enter through the
 * addPhoto family, which finds or creates a PhotoItem, persists it and points a WDPhoto at its
 * item ID, so pages refer to photos only by ID. Two fills are kept, bookBg for inner pages and
 * pngColor for the covers, and many mutators push them into pages, adjust caption colours and then
 * call save(). Books read from the server fetch any missing layout templates asynchronously and
 * report back through OnLoadCompleteListener.
 */
package com.zalrolix.wrenda.mode;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Environment;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.alnoro.wrenda.commonlibrary.database.JsonFileReader;
import com.alnoro.wrenda.commonlibrary.model.SizeF;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.facedetect.FacePhotoSaver;
import com.zalrolix.wrenda.helper.DimensionHelper;
import com.zalrolix.wrenda.helper.PhotoEditHelperBase;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.tools.CaptionLayoutHelper;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.view.WDPageView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.BackgroundFill;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ColorFill;
import com.zalrolix.wrenda.workflow.pages.MenuBar.PatternMenuItem;
import com.zalrolix.wrenda.workflow.pages.MenuBar.ThemeMenuItem;
import com.zalrolix.wrenda.workflow.pages.changelayout.LayoutPageProvider;
import com.zalrolix.wrenda.workflow.pages.edit.PageEditHelper;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.selectphoto.GalleryFileChecker;
import com.zalrolix.wrendait.R;

import java.io.File;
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
import java.util.UUID;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoBook {

    public static final String TAG = PhotoBook.class.getSimpleName();

    /**
     * Book format version, written as bookClientVersion; load() replaces it from JSON and falls
     * back to "1.6" when neither version key holds a value.
     */
    private String version = "1.6";
    /**
     * Page-dimension version; constructors take the latest one from DimensionHelper for the book's
     * shape, and load() derives "1.0" or "1.1" from the book version when the key is absent.
     */
    private String dimensionVersion = "1.2";

    /**
     * App version code recorded when the book was created; books loaded without that key get "-1".
     */
    private String clientVersion = null;
    private int revision = 0;
    private String locale;

    private String uuid;
    /**
     * Creation time in seconds since the epoch, because initTimestamp divides
     * System.currentTimeMillis() by 1000.
     */
    private long createdTime;
    private String name;
    private String previewUrl;

    /**
     * Fill for inner pages, written as bkgnd_color; it is also what the covers show while
     * bgColorCoverSet is false.
     */
    private BackgroundFill bookBg = null;

    private boolean paid;
    /**
     * True once the covers carry their own fill in pngColor; setBookBg then leaves the covers
     * alone and the non-cover pass of updateCaptionColorByBackgroundColorAndPattern skips them.
     */
    private boolean bgColorCoverSet = false;
    /**
     * Saved as cover_color_manually_set; load() puts bookBg back on the covers only when both this
     * flag and bgColorCoverSet are false.
     */
    private boolean coverColorManuallySet = false;

    /**
     * Ordered page list: CoverFront at 0, CoverFrontBack at 1, the inner pages, AddPage,
     * CoverRearBack, and CoverRear last, so the size minus 5 is the inner page count.
     */
    private ArrayList<WDPage> pages = new ArrayList<>();
    private boolean manualRenamed = false;

    /**
     * ID of the book this one was order-copied from; exportJSONObject sends it only when copyOrder
     * is true, while save() keeps it whenever it is non-empty.
     */
    private String oldBookId;

    private boolean copyOrder = false;
    private boolean tempCoverUploaded = false;

    /**
     * Saved and restored as kBookSortPhotoByWhat; this class stores the value but does not
     * interpret it.
     */
    public int sortType;

    /**
     * Locally held upsell item IDs; getUpsellings prefers a non-empty list from the cart entry for
     * this book over this list.
     */
    private ArrayList<String> upsellings = new ArrayList<>();

    /**
     * -1 means unset; save() omits the "index" key in that case, and load() keeps -1 when the key
     * is missing.
     */
    private int index = -1;

    private int currentPageIndex = -1;

    private boolean postUpsell = false;

    private boolean postUpsellUpgrade = false;

    /**
     * Raw JSON kept from the "upgrade" key and written back unchanged by save().
     */
    private JSONObject upgradeInfo;

    /**
     * Result of isHaveAdditionalPaidBlankPage: TYPE_NONE, or which of three blank-page cases
     * matched for a book with exactly 20 or more than 20 inner pages.
     */
    public enum BlankPageStatus {
        TYPE_NONE,
        TYPE_IS20PAGE_4MOREBLANK,
        TYPE_IS20PAGE_3LESSBLANK,
        TYPE_OVER20PAGE_1MOREBLANK,
    }

    /**
     * Print type code strings; each entry is the value of some PrintType constant, though not
     * every constant's value appears here.
     */
    public static final String[] PRINT_TYPE_CODES = {
            "pb_5x7soft_g",
            "pb_5x7hard_g",
            "pb_8x11hard_g",
            "pb_8x11flat_g",
            "pb_8x11ultraflat_g",
            "pb_5x7hard_m",
            "pb_8x11hard_m",
            "pb_8x11flat_m",
            "pb_8x11hardflat_m",
            "pb_5x7flat_g",
            "pb_5x7flat_m",
            "pb_5x7hard_guv",
            "pb_6x6soft_g",
            "pb_8x8hard_g",
            "pb_12x12hard_g",
            "pb_5x7soft_m",
            "pb_12x12flat_g",
            "pb_12x12ultraflat_g",
            "pb_8x8hard_m",
            "pb_12x12hard_m",
            "pb_12x12flat_m",
            "pb_12x12hardflat_m",
            "pb_6x6soft_guv",
            "pb_8x8hard_guv",
            "pb_12x12hard_guv",
            "pb_6x6soft_muv",
            "pb_8x8hard_muv",
            "pb_12x12hard_muv",
            "pb_8x8flat_g",
            "pb_8x8flat_m",
            "pb_8x8hard_guv",
    };

    /**
     * Binds each print product constant to its code string; JSON stores the code, and fromString
     * turns a code back into a constant.
     */
    public enum PrintType {
        SmallSoft("pb_5x7soft_g"),
        SmallHard("pb_5x7hard_g"),
        LargeHard("pb_8x11hard_g"),
        LargeHardFlat("pb_8x11flat_g"),
        LargeHardUltraFlat("pb_8x11ultraflat_g"),
        SmallHardMatte("pb_5x7hard_m"),
        LargeHardMatte("pb_8x11hard_m"),
        LargeHardFlatMatte("pb_8x11flat_m"),
        LargeHardUltraFlatMatte("pb_8x11hardflat_m"),
        SmallSoftUV("pb_5x7soft_guv"),
        SmallHardUV("pb_5x7hard_guv"),
        LargeHardUV("pb_8x11hard_guv"),
        SmallSoftUVMatte("pb_5x7soft_muv"),
        SmallHardUVMatte("pb_5x7hard_muv"),
        LargeHardUVMatte("pb_8x11hard_muv"),
        SmallHardFlat("pb_5x7flat_g"),
        SmallHardFlatMatte("pb_5x7flat_m"),
        SmallHardGloss("pb_5x7hard_guv"),
        SmallSoftMatte("pb_5x7soft_m"),
        SquareSmallSoft("pb_6x6soft_g"),
        SquareSmallHard("pb_8x8hard_g"),
        SquareLargeHard("pb_12x12hard_g"),
        SquareLargeHardFlat("pb_12x12flat_g"),
        SquareLargeHardUltraFlat("pb_12x12ultraflat_g"),
        SquareSmallHardMatte("pb_8x8hard_m"),
        SquareLargeHardMatte("pb_12x12hard_m"),
        SquareLargeHardFlatMatte("pb_12x12flat_m"),
        SquareLargeHardUltraFlatMatte("pb_12x12hardflat_m"),
        SquareSmallSoftUV("pb_6x6soft_guv"),
        SquareSmallHardUV("pb_8x8hard_guv"),
        SquareLargeHardUV("pb_12x12hard_guv"),
        SquareSmallSoftUVMatte("pb_6x6soft_muv"),
        SquareSmallHardUVMatte("pb_8x8hard_muv"),
        SquareLargeHardUVMatte("pb_12x12hard_muv"),
        SquareSmallHardFlat("pb_8x8flat_g"),
        SquareSmallHardFlatMatte("pb_8x8flat_m"),
        SquareSmallHardGloss("pb_8x8hard_guv"),
        ;

        /**
         * True for the eighteen constants whose names start with Square; loadOnlineBook uses it to
         * mark a book square from its print code.
         */
        public boolean isSquare(){
            return ( this == PrintType.SquareSmallSoft
                    || this == PrintType.SquareSmallHard
                    || this == PrintType.SquareLargeHard
                    || this == PrintType.SquareLargeHardFlat
                    || this == PrintType.SquareLargeHardUltraFlat
                    || this == PrintType.SquareSmallHardMatte
                    || this == PrintType.SquareLargeHardMatte
                    || this == PrintType.SquareLargeHardFlatMatte
                    || this == PrintType.SquareLargeHardUltraFlatMatte
                    || this == PrintType.SquareSmallSoftUV
                    || this == PrintType.SquareSmallHardUV
                    || this == PrintType.SquareLargeHardUV
                    || this == PrintType.SquareSmallSoftUVMatte
                    || this == PrintType.SquareSmallHardUVMatte
                    || this == PrintType.SquareLargeHardUVMatte
                    || this == PrintType.SquareSmallHardFlat
                    || this == PrintType.SquareSmallHardFlatMatte
                    || this == PrintType.SquareSmallHardGloss);
        }

        /**
         * True for the seven constants with SmallSoft in their names, in both the rectangular and
         * the Square families.
         */
        public boolean isSmallSoft(){
            return this == PrintType.SmallSoft
                    || this == PrintType.SmallSoftUV
                    || this == PrintType.SmallSoftUVMatte
                    || this == PrintType.SmallSoftMatte
                    || this == PrintType.SquareSmallSoft
                    || this == PrintType.SquareSmallSoftUV
                    || this == PrintType.SquareSmallSoftUVMatte;
        }

        private String value;

        PrintType(String value) {
            this.value = value;
        }

        public String getValue(){
            return this.value;
        }

        /**
         * Case-insensitive search in declaration order, so the first constant with a matching
         * value wins: "PB_5X7HARD_GUV" returns SmallHardUV, never SmallHardGloss, which carries
         * the same code. Null or unmatched input yields SmallSoft rather than null, so a caller
         * cannot tell an unknown code from a real SmallSoft.
         */
        public static PrintType fromString(String printType) {
            if (printType != null) {
                for (PrintType pt : PrintType.values()) {
                    if (printType.equalsIgnoreCase(pt.value)) {
                        return pt;
                    }
                }
            }
            return PrintType.SmallSoft;
        }
    }

    /**
     * Locally stored print choice, saved under "print"; getPrintType returns the cart entry's type
     * instead whenever the cart holds this book.
     */
    private PrintType printType;
    private int printQuantity;

    private BackgroundFill pngColor;

    private WDPage currentPage;

    /**
     * Recomputed from the front cover template's isFoil whenever load() or loadOnlineBook runs, so
     * a stored value is overwritten by the template.
     */
    private boolean foilCover = false;
    private boolean fromHolidayGiftingPCU = false;

    private boolean selfService = false;
    private String selfServiceEditAction;

    private boolean reorderBook = false;

    private boolean socialBook = false;
    /**
     * Page shape; it selects the dimension set and is saved as isSquare. The bare constructor
     * leaves it false until load() or loadOnlineBook sets it.
     */
    private boolean square = false;

    //<!-- Social book detail info -->
    private boolean socialMetaLikes = true;
    /**
     * Which metadata social captions show; saved in social_book_detail_options only for social
     * books, and isSocialMetaAllDisable checks the all-off case.
     */
    private boolean socialMetaCaption = true;
    private boolean socialMetaLocation = true;
    private boolean socialMetaDate = true;

    /**
     * Host account JSON passed to the social constructor; save() and exportJSONObject write it
     * only when it has at least one key.
     */
    private JSONObject socialBookSource;

    /**
     * A non-empty value marks a premade book for isPremadeBook; loadOnlineBook sets it only when
     * premade is true and clears it otherwise.
     */
    private String premadeBookId;

    private String reorderBookId;

    /**
     * Spine text, font and colour. loadOnlineBook sets it to null when the server sends no spine
     * and neither ss nor the coverSpine flag asks for one, so save(), exportJSONObject and
     * copyBook check for null.
     */
    private WDCoverSpine coverSpine = new WDCoverSpine();

    /**
     * While false, the spine text follows the book name in setName and the constructors.
     */
    private boolean coverSpineSet = false;

    /**
     * Helper bound to this book that allocates pages from JSON and resolves internal page
     * positions to pages.
     */
    private PageAllocator pageFactory = new PageAllocator(this);

    /**
     * Helper bound to this book through which every page addition in this class goes.
     */
    private PageAdder pageAdder = new PageAdder(this);

    /**
     * Every photo record the book knows, whether or not a page uses it. The add paths check for a
     * duplicate ID and append under synchronized(this).
     */
    private Vector<PhotoItem> photoItems = new Vector<>();

    /**
     * Name of the book's JSON file in internal storage: uuid "abc" gives "photobook_abc.json".
     * save() writes and loadWithUUID reads this name.
     */
    public static String getPhotoBookFileName(String uuid) {
        return String.format("photobook_%s.json", uuid);
    }
    /**
     * Per-book cache folder: the app's item cache path, a fixed "1.1" segment, then the uuid.
     * Cover thumbnails are kept here.
     */
    public static String getPhotoBookCacheDir(String uuid) {
        return PurpleRainApp.getLastInstance().getItemCachePath() + File.separator
                + "1.1" + File.separator + uuid;
    }

    /**
     * Bare constructor for loaders and copies: only the timestamp is set, uuid stays null and
     * pages stay empty until load(), loadOnlineBook or copyBook fills them.
     */
    public PhotoBook() {
        initTimestamp();
    }

    /**
     * Builds and saves a social book from a list of photos: front cover with the social cover
     * layout, the cover photo and the book name, one inner page per photo padded up to
     * DeveloperPreferences.pageMinNum(), then AddPage and the two rear pages. Page creation is
     * passed the square field, which this constructor does not assign.
     */
    public PhotoBook(String bookName, List<Photo> photos, JSONObject hostAccount, Photo profilePhoto, Photo coverphoto) {
        initTimestamp();
        version = "1.6";
        dimensionVersion = DimensionHelper.getInstance().getLatestDimension(square).version;
        clientVersion = Preference.getVersionCode();
        revision = 0;
        uuid = UUID.randomUUID().toString();
        name = bookName;

        // coverSpineSet is still false in a new book, so the spine always takes the book name
        // here.
        if(!coverSpineSet) coverSpine.setText(bookName);

        socialBook = true;
        socialMetaLikes = true;
        socialMetaCaption = true;
        socialMetaLocation = true;
        socialMetaDate = true;

        socialBookSource = hostAccount;

        bookBg = new ColorFill(CommonUtils.hexStringForColor(Color.WHITE));
        // Stores white as the cover fill; with no pages yet, applyCoverBg skips its caption-colour
        // pass.
        applyCoverBg(this.bookBg);

        //CoverFront
        WDPage coverFrontPage = addPageInternal(WDPage.PageType.CoverFront, square);
        // The layout template must be set before the layout mode, and the mode before
        // addSlotPhoto, which reads the first photo slot of the page's current layout.
        coverFrontPage.setLayoutTemplateLocal(LayoutTemplateManager.getInstance().getDefaultSocialFrontCoverLayout());
        coverFrontPage.setLayoutLocal(coverFrontPage.getLayoutTemplate().getLayoutModes().get(0));
        addSlotPhoto(coverFrontPage, coverphoto, coverFrontPage.getLayoutTemplate());
        addCaptionsToPage(coverFrontPage, coverFrontPage.getLayoutTemplate(), bookName);

        //CoverFrontBack
        WDPage coverFrontBackPage = addPageInternal(WDPage.PageType.CoverFrontBack, square);

        // Position filter passed to the template lookup: 1 for a square book, 0 otherwise; -1 is
        // passed as the second argument.
        int orientePosition = 0;
        if (isSquare()) {
            orientePosition = 1;
        }
        ArrayList<LayoutTemplate> templates
                = LayoutTemplateManager.getInstance().getSocialBookTemplatesByPosition(orientePosition, -1);

        // Inner page count is the larger of the minimum page count and the photo count: if the
        // minimum were 20 and 7 photos were given, 20 pages would be made and the last 13 left
        // empty.
        int bookPageNum = DeveloperPreferences.pageMinNum() > photos.size() ? DeveloperPreferences.pageMinNum() : photos.size();
        for (int ii = 0; ii < bookPageNum; ii++) {
            WDPage page = addPageInternal(WDPage.PageType.Page, square);
            //add photo and caption
            if (photos.size() > ii) {
                Photo photo = photos.get(ii);
                // Starts from the first template and replaces it by the photo's shape; shape codes
                // 1, 0 and 2 stand for square, portrait and landscape as the inline comments note.
                LayoutTemplate ltp = templates.get(0);

                // Square photos look for a square-shaped template whose position fits the page
                // parity, position 2 for even ii and position 1 for odd ii. Without a parity
                // match, the last square template seen is kept.
                if(photo.isSquare || PageEditHelper.isSelectSuqareSize(new RectF(0f,0f, photo.width, photo.height))){
                    for (LayoutTemplate temp : templates) {
                        if (temp.getPhotoSharp() == 1 ) { //square
                            if ((ii % 2 == 0 && temp.getPosition() == 2) || (ii % 2 == 1 && temp.getPosition() == 1)){
                                ltp = temp;
                                break;
                            }
                            ltp = temp;
                        }
                    }
                }else if (photo.width <= photo.height) {
                    if(photo.width < photo.height){
                        for (LayoutTemplate template : templates) {
                            if (template.getPhotoSharp() == 0) { //portrait
                                if ((ii % 2 == 0 && template.getPosition() == 2) || (ii % 2 == 1 && template.getPosition() == 1)) {
                                    ltp = template;
                                    break;
                                }
                                ltp = template;
                            }
                        }
                    }
                }else{
                    // Landscape photos take the first landscape-shaped template without any parity
                    // check.
                    for (LayoutTemplate template : templates) {
                        if (template.getPhotoSharp() == 2 ) { //landscape
                            ltp = template;
                            break;
                        }
                    }
                }

                page.setLayoutTemplateLocal(ltp);
                page.setLayoutLocal(ltp.getLayoutModes().get(0));

                WDPhoto wdPhoto = addSlotPhoto(page, photo, page.getLayoutTemplate());
                // The PhotoItem is fetched by the new WDPhoto's itemID so the social captions can
                // read its comment, likes and location.
                PhotoItem item = getItemByItemID(wdPhoto.itemID);

                page.addSicialCaptions(wdPhoto, item);
            }
        }
        // AddPage and the rear pages are added only after all inner pages, which keeps the rear
        // cover at the end of the list where getPageCoverRear expects it.
        addPageInternal(WDPage.PageType.AddPage, square);

        //CoverRearBack
        WDPage rearBack = addPageInternal(WDPage.PageType.CoverRearBack, square);
        //CoverRear
        WDPage rear = addPageInternal(WDPage.PageType.CoverRear, square);

        // The optional profile photo goes into the rear cover's "profile_id" slot.
        if(profilePhoto != null) {
            addPhotoToPage(rear, profilePhoto);
        }
        rear.setLayoutTemplate(LayoutTemplateManager.getInstance().getRearLayoutTemplate());

        // Persists the finished book to photobook_<uuid>.json before the constructor returns.
        save();
    }

    /**
     * Builds and saves an empty non-social book of the given version and shape, named after
     * today's date and laid out with the minimum number of blank inner pages.
     */
    public PhotoBook(String version, boolean square) {
        this.square = square;
        this.version = version;
        dimensionVersion = DimensionHelper.getInstance().getLatestDimension(square).version;
        clientVersion = Preference.getVersionCode();
        revision = 0;
        uuid = UUID.randomUUID().toString();
        initTimestamp();

        // Default name format is month name, day, year in US English; when CountryLocale reports
        // one of the listed countries, a day-first pattern in that country's locale is used
        // instead.
        SimpleDateFormat format = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
        if (CountryLocale.isUK()) {
            format = new SimpleDateFormat("dd MMMM yyyy", Locale.UK);
        } else if (CountryLocale.isFR()) {
            format = new SimpleDateFormat("dd MMMM yyyy", Locale.FRANCE);
        } else if (CountryLocale.isDE()) {
            format = new SimpleDateFormat("dd. MMMM yyyy", Locale.GERMANY);
        } else if (CountryLocale.isIT()) {
            format = new SimpleDateFormat("dd MMMM yyyy", Locale.ITALY);
        } else if (CountryLocale.isCA()) {
            format = new SimpleDateFormat("dd MMMM yyyy", Locale.CANADA);
        } else if (CountryLocale.isES()) {
            format = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", new Locale("es", "ES"));
        } else if (CountryLocale.isIE()) {
            format = new SimpleDateFormat("dd MMMM yyyy", new Locale("en", "IE"));
        } else if (CountryLocale.isNL()) {
            format = new SimpleDateFormat("dd MMMM yyyy", new Locale("nl", "NL"));
        } else if (CountryLocale.isPL()) {
            format = new SimpleDateFormat("dd MMMM yyyy", new Locale("pl", "PL"));
        } else if (CountryLocale.isBE()) {
            format = new SimpleDateFormat("dd MMMM yyyy", CountryLocale.getCurrentLocale());
        } else if (CountryLocale.isIN()) {
            format = new SimpleDateFormat("dd MMMM yyyy",new Locale("en", "IN"));
        } else if (CountryLocale.isAT()) {
            format = new SimpleDateFormat("dd. MMMM yyyy",new Locale("de", "AT"));
        }

        name = format.format(new Date());
        if(!coverSpineSet) coverSpine.setText(name);

        bookBg = new ColorFill(CommonUtils.hexStringForColor(Color.WHITE));
        // The list is cleared and refilled in page order: front cover, its inside, the blank inner
        // pages, AddPage, then the two rear pages.
        pages.clear();
        addPageInternal(WDPage.PageType.CoverFront, square);
        addPageInternal(WDPage.PageType.CoverFrontBack, square);
        for (int ii = 0; ii < DeveloperPreferences.pageMinNum(); ii++) {
            addPageInternal(WDPage.PageType.Page, square);
        }
        addPageInternal(WDPage.PageType.AddPage, square);
        addPageInternal(WDPage.PageType.CoverRearBack, square);
        WDPage rearCover = addPageInternal(WDPage.PageType.CoverRear, square);
        // socialBook is still false here, so the rear cover of a book built this way hides its
        // profile photo.
        if (!isSocialBook()) {
            rearCover.setProfilePhotoShown(false);
        }

        // The cover fill is applied only after the pages exist, so the caption-colour pass inside
        // applyCoverBg runs on the covers.
        applyCoverBg(this.bookBg);
        // Reads any photo items the database holds under this book's uuid.
        loadPhotoItems();
        upsellings.clear();
        save();
    }

    public boolean isSquare(){
        return square;
    }

    /**
     * Seconds, not milliseconds, matching the stored book_created_time.
     */
    void initTimestamp() {
        this.createdTime = System.currentTimeMillis() / 1000;
    }

    void refreshLocale() {
        this.locale = CountryLocale.getLocaleString();
    }

    public String getBookLocale() {
        return this.locale;
    }

    /**
     * Creates a WDPhoto for the rear cover's "profile_id" slot, registers the photo as a PhotoItem
     * and attaches it with addPhotoLocal. A DropboxListAll source is rewritten to Dropbox on the
     * caller's Photo object before registering.
     */
    private WDPhoto addPhotoToPage(WDPage rear, Photo profilePhoto) {
        WDPhoto wpPhoto = new WDPhoto();
        wpPhoto.setParent(rear);
        wpPhoto.slotName = "profile_id";

        if (profilePhoto.from == Source.DropboxListAll) {
            profilePhoto.from = Source.Dropbox;
        }
        PhotoItem item = addPhoto(wpPhoto, profilePhoto);

        wpPhoto.itemID = item.getItemID();

        rear.addPhotoLocal(wpPhoto);
        return wpPhoto;
    }

    /**
     * Like addPhotoToPage, but the slot is the first photo slot of the template for the page's
     * current layout, so the layout must already be set; an empty slot list throws
     * IndexOutOfBoundsException.
     */
    private WDPhoto addSlotPhoto(WDPage rear, Photo profilePhoto, LayoutTemplate template) {
        WDPhoto wpPhoto = new WDPhoto();
        wpPhoto.setParent(rear);
        wpPhoto.slotName = template.getLayoutTemplatePhotoSlots(rear.getLayout()).get(0).name;

        if (profilePhoto.from == Source.DropboxListAll) {
            profilePhoto.from = Source.Dropbox;
        }

        PhotoItem item = addPhoto(wpPhoto, profilePhoto);

        wpPhoto.itemID = item.getItemID();

        rear.addPhotoLocal(wpPhoto);
        return wpPhoto;
    }

    /**
     * Puts name into the first caption slot; with no caption slots the page is left without
     * captions. A JSONException on one caption is printed and that caption is skipped.
     */
    private void addCaptionsToPage(WDPage rear, LayoutTemplate template, String name) {
        List<PhotoSlotBase> ary = template.getLayoutTemplateCaptionSlots(rear.getLayout());
        if (ary == null || ary.size() <= 0) {
            return;
        }

        PhotoSlotBase ps = ary.get(0);
        if (ps != null) {
            WDCaption wpCaption = new WDCaption(rear);

            try {
                wpCaption.setSlotName(ps.name);
                wpCaption.setContent(name);

                rear.addCaptionLocal(wpCaption);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for(int i = 1;i < ary.size();i++) {
            PhotoSlotBase captionSlot = ary.get(i);
            if(captionSlot != null){ // remaining caption slots start empty
                WDCaption wpCaption = new WDCaption(rear);
                try {
                    wpCaption.setSlotName(captionSlot.name);
                    wpCaption.setContent("");

                    rear.addCaptionLocal(wpCaption);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads photobook_<uuid>.json from internal storage; returns null when it cannot be read,
     * otherwise load() fills a bare instance.
     */
    public static PhotoBook loadWithUUID(String uuid) {
        String path = getPhotoBookFileName(uuid);
        JSONObject json = JsonFileReader.getJSONFormInternalStorage(PurpleRainApp.getLastInstance(),path);
        if (json == null) return null;

        PhotoBook book = new PhotoBook();
        book.load(json);
        return book;
    }

    /**
     * Builds a book from server JSON. The listener is set before loading because loadOnlineBook
     * ends in fetchTemplates, which may call it at once when no template is missing, or later from
     * network callbacks.
     */
    public static PhotoBook loadWithOnlineJSON(JSONObject json, boolean premade, boolean selfservice, boolean coverspine, OnLoadCompleteListener listener) {
        if (json == null) return null;

        PhotoBook book = new PhotoBook();
        book.setOnlineBookLoadListener(listener);
        book.loadOnlineBook(json, premade, selfservice, coverspine);

        return book;
    }

    /**
     * Variant for a self-service book: it is registered in PhotoBookManager's cache under the
     * given uuid before loading, and loading with ss true then sets uuid from the JSON's
     * photobookID.
     */
    public static PhotoBook loadWithOnlineJSONSelf(String uuid, JSONObject json, OnLoadCompleteListener listener) {
        if (json == null) return null;

        PhotoBook book = new PhotoBook();
        book.uuid = uuid;
        PhotoBookManager.getInstance().addPhotoBookToCache(book);
        book.setOnlineBookLoadListener(listener);

        book.loadOnlineBook(json, false, true, false);

        return book;
    }

    public boolean isCoverSpineSet(){
        return coverSpineSet;
    }

    public void setIsCoverSpineSet(boolean is){
        coverSpineSet = is;
    }

    /**
     * Replaces the spine with a default one; the layout-deleted dialog uses it when loading left
     * the spine null.
     */
    public void newCoverSpine(){
        coverSpine = new WDCoverSpine();
    }

    /**
     * Copies into the existing spine object, so coverSpine must be non-null here; copyBook meets
     * this because a bare PhotoBook starts with a new WDCoverSpine.
     */
    public void setCoverSpine(WDCoverSpine coverSpine){
        this.coverSpine.doCopy(coverSpine);
    }

    public WDCoverSpine getCoverSpine(){
        return coverSpine;
    }

    public String getUUID() {
        return uuid;
    }

    public String getVersion() {
        return version;
    }

    public String getDimensionVersion() {
        return dimensionVersion;
    }

    public int getCurrentPageIndex(){
        return currentPageIndex;
    }

    public void setCurrentPageIndex(int currentPageIndex){
        this.currentPageIndex = currentPageIndex;
    }

    /**
     * Gives the covers their own fill and saves. A front template with a fixed background
     * overrides bg with its fixed colour; if reading that colour throws, bg is used as passed.
     */
    public void setCoverBg(BackgroundFill bg) {
        bgColorCoverSet = true;


        BackgroundFill background = bg;
        if(getPageCoverFront() != null
                && getPageCoverFront().getLayoutTemplate() != null
                && getPageCoverFront().getLayoutTemplate().isBgFixed()){
            try {
                background = new ColorFill(getPageCoverFront().getLayoutTemplate().getFixedBgColor());//封面模板背景使用固定色
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        applyCoverBg(background);
        save();
    }

    /**
     * Only stores the cover fill and restyles the two covers; it neither sets bgColorCoverSet nor
     * saves, so callers decide both. The size check matters because getPageCoverFront throws on an
     * empty list during construction.
     */
    private void applyCoverBg(BackgroundFill bg) {
        pngColor = bg;

        Logger.info("ThemePatternColor", "WDPhotoBook setBookCoverBg " + bg.getColorName());
        if(pages.size() > 0) {
            updateCaptionColorByBackgroundColorAndPattern(true);
        }
    }

    /**
     * Drops both cover flags so the covers follow bookBg again, then saves.
     */
    public void clearCoverBg() {
        bgColorCoverSet = false;
        coverColorManuallySet = false;
        applyCoverBg(bookBg);
        save();
    }

    public void setBgColorCoverManuallySet(boolean coverColorManuallySet){
        this.coverColorManuallySet = coverColorManuallySet;
    }

    public boolean isBgColorCoverManuallySet(){
        return coverColorManuallySet;
    }

    public BackgroundFill getBookBg() {
        return bookBg;
    }

    /**
     * Changes the inner fill; the covers follow only when they have no fill of their own. The
     * false pass then restyles the non-cover pages, or every page when the covers are not
     * separate.
     */
    public void setBookBg(BackgroundFill bg) {
        bookBg = bg;

        if (!bgColorCoverSet) {
            applyCoverBg(bg);
        }

        updateCaptionColorByBackgroundColorAndPattern(false);
        save();
    }

    /**
     * True when the front cover's template dictates its own background, which setCoverBg then
     * forces onto the covers.
     */
    public boolean isCoverBgFixed(){
        if(getPageCoverFront() != null && getPageCoverFront().getLayoutTemplate() != null
                && getPageCoverFront().getLayoutTemplate().isBgFixed()){
            return true;
        }
        return false;
    }

    /**
     * Returns the fixed colour string, or null when the front template has none or reading it
     * throws.
     */
    public String getCoverFixedBg(){
        if(isCoverBgFixed()) {
            try {
                return getPageCoverFront().getLayoutTemplate().getFixedBgColor();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public boolean isBgColorCoverSet() {
        return bgColorCoverSet;
    }

    public String getBgPatternNameRearCover() {
        return getCoverPatternName(false);
    }

    /**
     * Reads the pattern name of the front or rear cover page; null when that cover is missing.
     */
    private String getCoverPatternName(boolean isFront) {
        if (isFront && getPageCoverFront() != null) {
            return getPageCoverFront().getBgPatternName();
        }
        if (!isFront && getPageCoverRear() != null) {
            return getPageCoverRear().getBgPatternName();
        }
        return null;
    }

    public String getName() {
        return name;
    }

    /**
     * The spine, unless set explicitly, takes the full name before truncation, while the stored
     * name is cut to 25 characters, or 24 when CommonUtils reports emoji in it. Example: a plain
     * 30-character name is stored as its first 22 characters plus "...".
     */
    public void setName(String name) {

        if(!coverSpineSet && coverSpine != null) {
            coverSpine.setText(name);
            coverSpine.setReferText(name);
        }

        int maxLen = 25;
        if(CommonUtils.isEmojiString(name))
            maxLen = 24;

        name = name.length() > maxLen ? truncateName(name, maxLen) : name;

        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public void setManualRenamed(boolean isManualRenamed) {
        manualRenamed = isManualRenamed;
    }

    public boolean isManualRenamed() {
        return manualRenamed;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public boolean isFoilCover(){
        return foilCover;
    }

    public void setFoilCover(boolean isFoil){//for print
        foilCover = isFoil;
    }

    public boolean isFromHolidayGiftingPCU(){
        return fromHolidayGiftingPCU;
    }

    public void setFromHolidayGiftingPCU(boolean isFrom){//for print
        fromHolidayGiftingPCU = isFrom;
    }

    public boolean isReorderBook(){
        return reorderBook;
    }

    public void setReorderBook(boolean isReorder){
        reorderBook = isReorder;
    }

    public void setkBookIsSelfService(boolean ss) {
        selfService = ss;
    }

    public boolean isSelfServiceBook() {
        return selfService;
    }

    public String getSelfServiceEditAction() {
        return selfServiceEditAction;
    }

    public void setSelfServiceEditAction(String action){
        selfServiceEditAction = action;
    }

    public boolean isSocialBook() {
        return socialBook;
    }

    /**
     * Any non-empty premade ID counts; loadOnlineBook sets it only for premade loads and stores an
     * empty string otherwise.
     */
    public boolean isPremadeBook(){return TextUtils.isEmpty(premadeBookId) == false;}

    public void setSocialMetaLikes(boolean value) {
        socialMetaLikes = value;
    }

    public boolean isSocialMetaLikes() {
        return socialMetaLikes;
    }

    public void setSocialMetaCaption(boolean value) {
        socialMetaCaption = value;
    }

    public boolean isSocialMetaCaption() {
        return socialMetaCaption;
    }

    public void setSocialMetaLocation(boolean value) {
        socialMetaLocation = value;
    }

    public boolean isSocialMetaLocation() {
        return socialMetaLocation;
    }

    public void setSocialMetaDate(boolean value) {
        socialMetaDate = value;
    }

    public boolean isSocialMetaDate() {
        return socialMetaDate;
    }

    public boolean isTempCoverUploaded() {
        return tempCoverUploaded;
    }

    /**
     * Unlike the other flag setters, this one saves the book immediately.
     */
    public void setTempCoverUploaded(boolean isUploaded){
        tempCoverUploaded = isUploaded;
        save();
    }

    /**
     * The cart's entry for this uuid wins over the locally stored type; without a cart entry the
     * local field is returned, which may be null.
     */
    public PrintType getPrintType(){
        if(PBCart.getInstance().hasPhotoBook(uuid)){
            PBCart.BookItem bookItem = PBCart.getInstance().getBookItem(uuid);
            if(bookItem != null){
                return bookItem.getPrintType();
            }
        }

        return printType;
    }

    /**
     * Same precedence as getPrintType: the cart's quantity first, then the locally stored one.
     */
    public int getPrintQuantity(){
        if(PBCart.getInstance().hasPhotoBook(uuid)){
            PBCart.BookItem bookItem = PBCart.getInstance().getBookItem(uuid);
            if(bookItem != null){
                return bookItem.getQuantity();
            }
        }

        return printQuantity;
    }

    /**
     * Cart data is used only when its list is non-empty; otherwise the local list itself is
     * returned, not a copy, so changes by the caller reach this book.
     */
    public ArrayList<String> getUpsellings(){
        if(PBCart.getInstance().hasPhotoBook(uuid)){
            PBCart.BookItem bookItem = PBCart.getInstance().getBookItem(uuid);
            if(bookItem != null && bookItem.getUpsellingData().size() > 0){
                return bookItem.getUpsellingData();
            }
        }
        return upsellings;
    }

    /**
     * Index 0 is the front cover by the page order. ArrayList.get throws on an empty list, so this
     * must not run before pages exist.
     */
    public WDPage getPageCoverFront() {
        return pages.get(0);
    }

    /**
     * The index counts internal positions as PageAllocator defines them, not raw indices into
     * pages.
     */
    private WDPage getInternalPageAt(int index) {
        return pageFactory.getInternalPage(index);
    }
    /**
     * The rear cover is always last in the page order.
     */
    public WDPage getPageCoverRear() {
        return pages.get(pages.size() - 1);
    }

    /**
     * Subtracts the five fixed entries: CoverFront, CoverFrontBack, AddPage, CoverRearBack and
     * CoverRear. Example: 25 entries give 20 inner pages.
     */
    public int getInternalPageCount() {
        return pages.size() - 5;
    }

    /**
     * Raw index of the last inner page, just before AddPage: with 25 entries, the inner pages sit
     * at 2 to 21 and this returns 21.
     */
    private int getLastInnerPageIndex() {
        return pages.size() - 4;
    }

    /**
     * Pages shown in the UI; with an even inner count one entry is left out. 20 inner pages (25
     * entries) give 24, while 21 inner pages (26 entries) give 26. getPage maps the last two UI
     * indices to the rear pages to make this work.
     */
    public int getAllUIPageCount() {
        return getInternalPageCount() % 2 == 1 ? pages.size() : pages.size() - 1;
    }

    public int getAllUIPageCountWithBlankPage() {
        return pages.size();
    }

    /**
     * Returns the live list, so callers that change it change the book directly.
     */
    public ArrayList<WDPage> getAllPages() {
        return this.pages;
    }

    /**
     * For books with at least 20 inner pages, counts pages at raw indices 21 down to 2, the first
     * 20 inner pages, that have no photo and are not text-only templates. Four or more such pages,
     * or a cover with unfilled slots, give true; books under 20 inner pages always return false.
     */
    public boolean isHaveBlankPhotoSlots() {
        //查看页面上有无空的photo slot
        if (pages == null) {
            Logger.error("WDPhotoBook", "isHaveBlankPhotoSlots: pages == null");
            return false;
        }

        if (getInternalPageCount() >= 20) {
            int countBlankPhotoSlotsPage = 0;
            for (int i = 21; i > 1; i--) {
                if ((pages.get(i) != null && pages.get(i).getAllPhotos() != null && pages.get(i).getPhotoSlotList() != null) && !pages.get(i).isPageInnerTemplateTextOnly()) {
                    int photoCount = 0;
                    int slotCount = 0;
                    photoCount = pages.get(i).getAllPhotos().size();
                    slotCount = pages.get(i).getPhotoSlotList().size();
                    if (photoCount <= 0) {
                        countBlankPhotoSlotsPage++;
                    }
                } else {
                    Logger.error("WDPhotoBook", "isHaveBlankPhotoSlots--->pages.get(i) != null && pages.get(i).getAllPhotos() != null");
                }
            }
            // Below the four-page threshold the covers decide, and that check also records which
            // cover is short in preferences.
            if (countBlankPhotoSlotsPage >= 4) {
                return true;
            }else {
                int i = 0;
                if (isHaveBlankPhotoSlotsOnFrontBackCover()) {
                    i++;
                }
                if (i > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks only multi-slot covers. As a side effect "pageindex_blankslot" is reset to -1, then
     * set to 0 for a short front cover or pages.size()-1 for a short rear cover; if both are
     * short, the rear index overwrites the front.
     */
    public boolean isHaveBlankPhotoSlotsOnFrontBackCover() {
        int countBlankPhotoSlots = 0;

        SecurePreferenceManager.instance().putInt("pageindex_blankslot", -1);

        WDPage pageFront = pages.get(0);
        if (pageFront != null && pageFront.getPageType() == WDPage.PageType.CoverFront) {
            if (pageFront.isMultiSlot()) {
                boolean isNotHaveEnoughPhotoSlots = false;
                int photoCount = 0;
                int slotCount = 0;
                if ((pageFront.getAllPhotos() != null && pageFront.getPhotoSlotList() != null)) {
                    photoCount = pageFront.getAllPhotos().size();
                    slotCount = pageFront.getPhotoSlotList().size();
                    // A cover counts when it has no photos, or has photos and slots in unequal
                    // numbers: three slots with two photos counts, three with three does not.
                    if ( (photoCount > 0 && slotCount > 0 && photoCount != slotCount) || photoCount <= 0) {
                        isNotHaveEnoughPhotoSlots = true;
                        countBlankPhotoSlots += 1;
                    }
                }
                if (isNotHaveEnoughPhotoSlots) {
                    SecurePreferenceManager.instance().putInt("pageindex_blankslot", 0);
                }
            }
        }
        WDPage pageBack = pages.get(pages.size() - 1);
        if(pageBack != null && pageBack.getPageType() == WDPage.PageType.CoverRear){
            if (pageBack.isMultiSlot()) {
                boolean isNotHaveEnoughPhotoSlots = false;
                int photoCount = 0;
                int slotCount = 0;
                if ((pageBack.getAllPhotos() != null && pageBack.getPhotoSlotList() != null)) {
                    photoCount = pageBack.getAllPhotos().size();
                    slotCount = pageBack.getPhotoSlotList().size();

                    if ((photoCount > 0 && slotCount > 0 && photoCount != slotCount) || photoCount <= 0) {
                        isNotHaveEnoughPhotoSlots = true;
                        countBlankPhotoSlots += 1;
                    }

                }
                if (isNotHaveEnoughPhotoSlots) {
                    SecurePreferenceManager.instance().putInt("pageindex_blankslot", pages.size() - 1);
                }
            }
        }
        return countBlankPhotoSlots > 0;
    }

    /**
     * Counts entries from raw index size-4 down to 2 with neither photo nor caption. Exactly 20
     * inner pages: 4 or more blanks give TYPE_IS20PAGE_4MOREBLANK, 1 to 3 give
     * TYPE_IS20PAGE_3LESSBLANK. More than 20 with any blank gives TYPE_OVER20PAGE_1MOREBLANK;
     * fewer than 20, or no blanks, give TYPE_NONE.
     */
    public BlankPageStatus isHaveAdditionalPaidBlankPage() {
        if (pages == null) {
            Logger.error("WDPhotoBook", "isHaveAdditionalPaidBlankPage: pages == null");
            return BlankPageStatus.TYPE_NONE;
        }

        int countBlankPhotoSlotsPage = 0;
        for (int i = pages.size() - 4; i > 1; i--) {
            if (pages.get(i) != null && !pages.get(i).hasPhotoOrCaptionAdded()) {
                countBlankPhotoSlotsPage++;
            }
        }
        if (getInternalPageCount() == 20) {
            if (countBlankPhotoSlotsPage >= 4) {
                return BlankPageStatus.TYPE_IS20PAGE_4MOREBLANK;
            } else if (countBlankPhotoSlotsPage <= 3 && countBlankPhotoSlotsPage > 0) {
                return BlankPageStatus.TYPE_IS20PAGE_3LESSBLANK;
            }
        } else if (getInternalPageCount() > 20 && countBlankPhotoSlotsPage >= 1) {
            return BlankPageStatus.TYPE_OVER20PAGE_1MOREBLANK;
        }
        return BlankPageStatus.TYPE_NONE;
    }

    /**
     * Collects Page-type entries with no photos that are not text-only, scanning from the back,
     * then removes them in that order while the inner count stays above 20. Example: 23 inner
     * pages with 5 such blanks lose the 3 blanks nearest the end.
     */
    public void removeAdditionalPaidBlankPage() {
        if (pages == null) {
            Logger.error("WDPhotoBook", "removeAdditionalPaidBlankPage: pages == null");
            return;
        }

        List<WDPage> blankPages = new ArrayList<WDPage>();
        if (getInternalPageCount() >= 20) {
            for (int i = pages.size() - 4; i > 1; i--) {
                if (pages.get(i) != null && pages.get(i).getPageType() == WDPage.PageType.Page && pages.get(i).getAllPhotos() != null && pages.get(i).getAllPhotos().size() <= 0
                        && !pages.get(i).isPageInnerTemplateTextOnly()) {
                    blankPages.add(pages.get(i));
                }
            }
        }

        if (blankPages.size() > 0) {
            WDPage pBlankPage;
            // The inner count is re-read each round because every removePage call shrinks pages
            // and saves.
            for (int j = 0; j < blankPages.size() && getInternalPageCount() > 20; j++) {
                pBlankPage = blankPages.get(j);

                removePage(pBlankPage);
            }

        }
    }

    /**
     * Takes a UI index. The last UI index maps to the rear cover and the one before it to the
     * second-to-last entry; smaller indices are raw indices. With 20 inner pages (24 UI pages), UI
     * 23 is raw 24 and UI 22 is raw 23, so AddPage at raw 22 is not reachable. Out of range gives
     * null.
     */
    public WDPage getPage(int index) {
        int count = getAllUIPageCount();

        if (index >= count || index < 0) return null;

        if (index == count - 1) return getPageCoverRear();

        if (index == count - 2) return pages.get(pages.size() - 2);

        return pages.get(index);
    }

    /**
     * Delegates to PageAdder, passing the book's shape so the new page gets matching dimensions.
     */
    public WDPage addPageWithType(int index, WDPage.PageType pageType) {
        return pageAdder.addPageWithType(index, pageType, square);
    }

    /**
     * Swaps the entry at index for page and saves. For the rear cover the index is a UI index:
     * with an even inner count the list size is odd and getPageIndex gave size-2, so adding 1
     * reaches the raw last index, e.g. 20 inner pages turn 23 into 24. A type mismatch is tracked
     * and refused; any exception returns false.
     */
    public boolean replaceWithNewPage(WDPage page, int index) {
        try {
            if (pages != null) {
                if (page.getPageType() == WDPage.PageType.CoverRear && pages.size() % 2 == 1) {
                    index += 1;
                }

                if (pages.get(index).getPageType() != page.getPageType()) {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Cover_Page mess", "WDPhotoBook-replaceWithNewPage", "book=" + getUUID() + ", " + Preference.getInstallID(), 1L);
                    return false;
                }

                LayoutTemplate template = pages.get(index).getLayoutTemplate();
                // The replacement page keeps the template it replaces as its last layout template.
                page.setLastLayoutTemplate(template);

                // Removing and re-adding at the same index keeps the list length and every other
                // page's position unchanged.
                pages.remove(index);
                pages.add(index, page);
            }

            doSave();
            return true;
        }catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
    }

    public WDPage allocWDPage(JSONObject pageJSON, PhotoBook book) {
        return PageAllocator.allocWDPage(pageJSON, book);
    }

    public void addPages(PageAdder.PagePosition position, int count, int pageId, ArrayList<String> pageTempIds) {
        pageAdder.addPages(position, count, pageId, pageTempIds, square);
    }
    public void addPages(PageAdder.PagePosition position, int count, int pageId) {
        pageAdder.addPages(position, count, pageId, square);
    }

    public WDPage addPageWithType(WDPage.PageType pageType) {
        return pageAdder.addPageWithType(pageType, square);
    }

    /**
     * Only Page-type entries are removed; covers and AddPage are ignored. Afterwards social
     * layouts and caption colours from the old position to the end are refreshed, because every
     * later page has moved one place and changed parity.
     */
    public void removePage(WDPage page) {
        if (page.getPageType() != WDPage.PageType.Page) return;

        // The index must be read before the removal, while the page is still in the list.
        int pageIndex = getPageIndex(page);
        pages.remove(page);
        refreshPagesToRelatedSocialLayout(pageIndex,pages.size() - 1);
        refreshCaptionColors(pageIndex,pages.size() - 1);
        save();
    }

    /**
     * Used by the builders, which call it in page order with the book's shape.
     */
    private WDPage addPageInternal(WDPage.PageType pageType, boolean square) {
        return pageAdder.doAddPageWithType(pageType, square);
    }

    public WDPage getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(WDPage currentPage) {
        this.currentPage = currentPage;
    }

    /**
     * Returns the raw list index for inner pages, or -1 when neither the page nor its original is
     * found. Cover types ignore the lookup and get fixed UI positions: front 0, front inside 1,
     * rear total-1 and rear inside total-2, where total is getAllUIPageCount.
     */
    public int getPageIndex(WDPage page) {
        int index = this.pages.indexOf(page);

        if ((index == -1) && (page.getOriginalPage() != null)) {
            // may be current page is just a holder, find whether it has an original page and following for its index
            index = this.pages.indexOf(page.getOriginalPage());
        }

        int total = getAllUIPageCount();

        if (page.getPageType() == WDPage.PageType.CoverRearBack) {
            index = total - 2;
        } else if (page.getPageType() == WDPage.PageType.CoverRear) {
            index = total - 1;
        } else if (page.getPageType() == WDPage.PageType.CoverFrontBack) {
            index = 1;
        } else if (page.getPageType() == WDPage.PageType.CoverFront) {
            index = 0;
        }

        return index;
    }

    /**
     * Front cover 0, rear cover total-2, inner pages and AddPage one less than their index,
     * anything else -1; a null page also gives -1. Example with 20 inner pages: the rear cover
     * gives 22 and the first inner page at raw 2 gives 1.
     */
    public int getPageThemeIndex(WDPage page) {
        if (page == null) return -1;

        int ret = -1;
        int total = getAllUIPageCount();
        switch (page.getPageType()) {
            case CoverFront: {
                ret = 0;
            }
            break;
            case CoverRear: {
                ret = total - 2;
            }
            break;
            case AddPage:
            case Page: {
                ret = getPageIndex(page) -1;
            }
            break;
            case CoverRearBack:
                break;
            default:
                break;
        }

        return ret;
    }

    /**
     * fromIndex is a UI index resolved by getPage, while toIndex indexes pages directly; both must
     * be Page-type entries or the move is tracked and refused. Adjacent swaps shift every page in
     * between by one: moving raw 5 to raw 2 turns A,B,C,D at 2 to 5 into D,A,B,C. An out-of-range
     * toIndex returns false.
     */
    public boolean movePage(int fromIndex, int toIndex) {
        WDPage fromPage = getPage(fromIndex);
        if(fromPage == null){
            return false;
        }
        try {
            WDPage toPage = pages.get(toIndex);
            if(toPage.getPageType() != fromPage.getPageType()
                    || fromPage.getPageType() != WDPage.PageType.Page
                    || toPage.getPageType() != WDPage.PageType.Page){
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Cover_Page mess", "WDPhotoBook-movePage", "book=" + getUUID() + ", " + Preference.getInstallID(), 1L);
                return false;
            }

            if (fromIndex < toIndex) {
                for (int ii = fromIndex; ii < toIndex; ii++) {
                    Collections.swap(pages, ii, ii + 1);
                }
            } else if (fromIndex > toIndex) {
                for (int ii = fromIndex; ii > toIndex; ii--) {
                    Collections.swap(pages, ii, ii - 1);
                }
            }
            pages.set(toIndex, fromPage);

            // Parity changes for every page in the span, so social layouts and caption colours are
            // refreshed across it before saving.
            refreshPagesToRelatedSocialLayout(fromIndex,toIndex);//社交书移动内页要将社交页重定位
            refreshCaptionColors(fromIndex,toIndex);

            save();
            return true;
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Restores a book from the local format written by save(). Fills are parsed before pages, the
     * cover fill is applied only after all pages exist so its caption pass has covers to work on,
     * and photo items are read from the database once uuid is known.
     */
    public void load(JSONObject root) {
        //1.fetch basic info
        uuid = root.optString("photobookID");
        if (root.has("isSquare")) {
            square = root.optBoolean("isSquare");
        }
        // isNull is true both for a missing key and for JSON null, so either falls through to the
        // next source of the version.
        if (!root.isNull("bookClientVersion")) {
            version = root.optString("bookClientVersion", "1.6");
        } else if (!root.isNull("bookVersion")) {
            version = root.optString("bookVersion");
        } else {
            version = "1.6";
        }
        if (!root.isNull("dimensionVersion")) {
            dimensionVersion = root.optString("dimensionVersion");
        } else {
            // Without a dimensionVersion the book gets "1.0" when AppUtils.compareBookVersion
            // ranks its version below "1.1", and "1.1" otherwise.
            dimensionVersion = AppUtils.compareBookVersion(this.version, "1.1") < 0 ? "1.0" : "1.1";
        }
        if (!root.isNull("client_log_app_version_photobook_created")) {
            clientVersion = root.optString("client_log_app_version_photobook_created");
        } else {
            clientVersion = "-1";
        }
        revision = root.optInt("revision", 0);
        createdTime = root.optLong("book_created_time", 0);
        // A missing or zero creation time is replaced by the current time.
        if (createdTime == 0) {
            initTimestamp();
        }

        locale = root.optString("locale");

        name = root.optString("book_name");
        manualRenamed = AppUtils.optBoolean(root, "isManualRenamed", false);

        paid = root.optBoolean("PAID");

        foilCover = root.optBoolean("is_foilcover");
        reorderBook = root.optBoolean("is_reorder");
        socialBook = root.optBoolean("is_social_book");

        copyOrder = root.optBoolean("is_copyorder");
        selfService = root.optBoolean("is_selfservice");
        oldBookId = root.optString("photobookIDOld");
        premadeBookId = root.optString("premade_book_id");

        reorderBookId = root.optString("reorder_book_id");
        sortType = root.optInt("kBookSortPhotoByWhat");
        previewUrl = root.optString("book_preview_url");
        tempCoverUploaded = root.optBoolean("is_temp_cover_uploaded");

        // optInt yields 0 when the key is missing, so old saves reopen at index 0 rather than the
        // -1 a new book has.
        currentPageIndex = root.optInt("currentPageIndex");

        JSONObject socialJson = root.optJSONObject("social_book_detail_options");
        if(socialJson != null) {
            // optBoolean defaults to false, so a detail object missing a key turns that item off,
            // unlike the true field defaults.
            socialMetaLikes = socialJson.optBoolean("like");
            socialMetaCaption = socialJson.optBoolean("comments");
            socialMetaLocation = socialJson.optBoolean("location");
            socialMetaDate = socialJson.optBoolean("date");
        }

        // An unparsable or missing book fill falls back to white.
        bookBg = BackgroundFill.parseString(root.optString("bkgnd_color"));
        if (bookBg == null) {
            bookBg = new ColorFill(CommonUtils.hexStringForColor(Color.WHITE));
        }
        //since every page may have different pattern, we do this initialization at first
        BackgroundFill tempCoverBg = BackgroundFill.parseString(root.optString("png_color"));
        if(tempCoverBg == null){
            tempCoverBg = bookBg;
        }
        bgColorCoverSet = root.optBoolean("png_color_set");
        coverColorManuallySet = root.optBoolean("cover_color_manually_set", false);

        JSONArray jsonArray = root.optJSONArray("PAGES");
        pages.clear();

        boolean getPngFromASetOfPage = false; // if find a page having a pattern background, do a pattern refresh

        for (int ii = 0; jsonArray != null && ii < jsonArray.length(); ii++) {
            JSONObject pageJSON = jsonArray.optJSONObject(ii);
            // Each page gets this book as parent right after allocation so it can read the book's
            // fills and settings.
            WDPage page = allocWDPage(pageJSON, this);
            page.setParent(this);
            pages.add(page);

            // The front cover's template decides foilCover; an unknown template gives false.
            if (page.getPageType() == WDPage.PageType.CoverFront) {
                LayoutTemplate template = LayoutTemplateManager.getInstance().getLayoutTemplate(page.getTemplateId());
                setFoilCover(template != null && template.isFoil());
            }

            if (page.getPageType() == WDPage.PageType.Page) {
                if (!getPngFromASetOfPage) {
                    JSONObject obj = jsonArray.optJSONObject(ii);
                    // Any inner page saved without its own png_color key sets the flag, which
                    // triggers a refill of pages below.
                    getPngFromASetOfPage = !obj.has("png_color");
                }
            }
        }

        // The covers first take the saved cover fill, or bookBg when none was saved.
        applyCoverBg(tempCoverBg);
        // When some inner page lacked a stored fill, covers fall back to bookBg unless their fill
        // was set by the user, and the non-cover pages, or all pages, are restyled from the book
        // fills.
        if (getPngFromASetOfPage) {
            if (!bgColorCoverSet && !coverColorManuallySet) {
                applyCoverBg(bookBg);
            }
            updateCaptionColorByBackgroundColorAndPattern(false);
        }

        coverSpineSet = root.optBoolean("is_coverspine_set");
        JSONObject spine = root.optJSONObject("coverSpine");
        if(spine != null) {
            // Falls back to the "Playfair" face when the stored spine has none.
            FontInfo font = FontManager.getInstance().getFont(spine.optString("face", "Playfair"));
            coverSpine.setFont(font);
            coverSpine.setText(spine.optString("str"));
            coverSpine.setReferText(spine.optString("refer_str"));
            coverSpine.setColor(spine.optString("color"));
        }else{
            newCoverSpine();
            coverSpine.setText(name);
            coverSpine.setReferText(name);
        }

        // The print type and quantity are read only when the "print" key exists; otherwise they
        // keep their defaults.
        if(root.has("print")){
            printType = PrintType.fromString(root.optString("print"));
            printQuantity = root.optInt("printQuantity");
        }

        loadPhotoItems();
        upsellings.clear();
        JSONArray ups = root.optJSONArray("upsellings");
        if(ups != null){
            for(int ii = 0;ii < ups.length();ii++){
                String itemId = null;
                try {
                    itemId = ups.getString(ii);
                }catch (JSONException e){
                    e.printStackTrace();
                }
                // Empty or unreadable upsell IDs are skipped.
                if(TextUtils.isEmpty(itemId))
                    continue;
                upsellings.add(itemId);
            }
        }

        socialBookSource = root.optJSONObject("social_book_source");
        if (root.has("index")){
            index = root.optInt("index", -1);
        }

        if(root.has("is_post_upsell")){
            postUpsell = AppUtils.optBoolean(root, "is_post_upsell", false);
        }

        if(root.has("is_post_upsell_upgrade")){
            postUpsellUpgrade = AppUtils.optBoolean(root, "is_post_upsell_upgrade", false);
        }

        if(root.has("upgrade")){
            upgradeInfo = root.optJSONObject("upgrade");
        }

        // Clears the four last-used caption style preferences each time a book is loaded.
        SecurePreferenceManager.instance().remove("last_font");
        SecurePreferenceManager.instance().remove("last_color");
        SecurePreferenceManager.instance().remove("last_align");
        SecurePreferenceManager.instance().remove("last_size");
    }

    /**
     * Builds the book from the server format, where PAGES is an object keyed COVER, BACK and p1,
     * p2 and so on. premade decides whether the server photobookID becomes premadeBookId or
     * reorderBookId; ss keeps it as uuid, otherwise a fresh uuid makes a new local book. A
     * JSONException stops parsing where it happened and is logged; templates are still fetched for
     * the pages built so far.
     */
    private void loadOnlineBook(JSONObject root,boolean premade,boolean ss, boolean coverSpine) {
        try {
            if(premade) {
                premadeBookId = root.optString("photobookID");
                reorderBookId = "";
            }else{
                premadeBookId = "";
                reorderBookId = root.optString("photobookID");
            }
            if(ss) {
                // getString throws when photobookID is missing, which ends the parse in the catch
                // below.
                uuid = root.getString("photobookID");
            }else {
                uuid = UUID.randomUUID().toString();
            }

            // Each key of the print object is a code; the quantity is read under the matched
            // constant's own value, and a square code marks the book square. With
            // {"pb_8x8hard_g":2} the book becomes SquareSmallHard, quantity 2, square. An unknown
            // code becomes SmallSoft, and with several keys the last one iterated wins.
            if(root.optJSONObject("print") != null) {
                JSONObject jsonObj = root.optJSONObject("print");
                Iterator<String> iterator = jsonObj.keys();
                while (iterator.hasNext()) {
                    printType = PrintType.fromString(iterator.next());
                    printQuantity = jsonObj.optInt(printType.getValue());
                    if (printType != null && printType.isSquare()) {
                        square = true;
                    }
                }
            }

            setkBookIsSelfService(ss);
            if (!root.isNull("bookClientVersion")) {
                version = root.optString("bookClientVersion", "1.6");
            } else if (!root.isNull("bookVersion")) {
                version = root.optString("bookVersion");
            } else {
                version = "1.6";
            }
            if (!root.isNull("dimensionVersion")) {
                dimensionVersion = root.optString("dimensionVersion");
            } else {
                dimensionVersion = AppUtils.compareBookVersion(this.version, "1.1") < 0 ? "1.0" : "1.1";
            }
            revision = root.optInt("revision", 0);
            // The creation time is the moment of this load, not a server value.
            initTimestamp();

            name = root.optString("book_name");
            locale = root.optString("locale");
            foilCover = root.optBoolean("is_foilcover");

            manualRenamed = AppUtils.optBoolean(root, "isManualRenamed", false);
            socialBook = root.optBoolean("is_social_book");

            index = root.optInt("index", -1);

            // "#..." becomes a colour fill, a "theme_" prefix a theme and anything else a pattern
            // name; an empty value or a failed lookup gives white.
            String color = root.optString("bkgnd_color");
            if(color == null || color.isEmpty()) {
                bookBg = new ColorFill(CommonUtils.hexStringForColor(Color.WHITE));
            }else{
                if (color.startsWith("#")) {
                    bookBg = new ColorFill(color);
                }else if(color.startsWith("theme_")){
                    bookBg = DeveloperPreferences.getThemeByName(color);
                } else {
                    bookBg = DeveloperPreferences.getPatternByName(color);
                }
                if (bookBg == null) {
                    bookBg = new ColorFill(CommonUtils.hexStringForColor(Color.WHITE));
                }
            }

            // A missing PAGES object throws here and no pages are built.
            JSONObject json = root.getJSONObject("PAGES");
            Iterator<String> iter = json.keys();

            pages.clear();

            color = CommonUtils.hexStringForColor(Color.WHITE);
            BackgroundFill defaultBg = new ColorFill(color);

            JSONObject coverObj = json.getJSONObject("COVER");

            WDPage page = allocWDPage(coverObj, this);
            String template = coverObj.optString("template", null);
            page.setTemplateIdFromOnLine(template);
            LayoutTemplate layout = LayoutTemplateManager.getInstance().getLayoutTemplate(page.getTemplateId());
            setFoilCover(layout != null && layout.isFoil());

            // The cover fill is a hex colour or a pattern name; when the key is absent the covers
            // follow bookBg and are not marked as set.
            String pngColor = coverObj.optString("png_color");
            BackgroundFill coverBg;
            if(pngColor != null && !pngColor.isEmpty()){
                if(pngColor.startsWith("#")){
                    coverBg = new ColorFill(pngColor);
                }else{
                    coverBg = DeveloperPreferences.getPatternByName(pngColor);
                }
                if(coverBg == null)
                    coverBg = new ColorFill(CommonUtils.hexStringForColor(Color.WHITE));

                // For a theme book the cover counts as separately set only when it differs from
                // the theme's own cover fill; otherwise it is compared with bookBg.
                if(bookBg.getType() == BackgroundFill.FillType.THEME){
                    ThemeMenuItem theme = (ThemeMenuItem)bookBg;
                    bgColorCoverSet = !coverBg.equals(theme.getCoverBg());
                }else{
                    bgColorCoverSet = !coverBg.equals(bookBg);
                }
            }else {
                coverBg = bookBg;
                bgColorCoverSet = false;
            }

            // After an online load both cover flags hold the same value.
            coverColorManuallySet = bgColorCoverSet;
            page.setParent(this);
            pages.add(page);
            // The server sends no CoverFrontBack, so it is created right after the front cover.
            addPageInternal(WDPage.PageType.CoverFrontBack, square);

            boolean hasNotPNG = false;
            ArrayList<String> pngKeys = new ArrayList<>();
            while (iter.hasNext()) {
                String key = iter.next();
                pngKeys.add(key);
            }
            // order page keys by length, then by their number ("p1", "p2", ... "p10")
            Collections.sort(pngKeys, new Comparator<String>() {
                @Override
                public int compare(String leftKey, String rightKey) {
                    int len1 = leftKey.length();
                    int len2 = rightKey.length();
                    if (len1 < len2) {
                        return -1;
                    } else if (leftKey.length() == rightKey.length()) {
                        // Among keys of equal length, one without a "p" is placed first; COVER and
                        // BACK are skipped below, so only page keys decide the order.
                        if (!leftKey.contains("p") || !rightKey.contains("p"))
                            return -1;
                        int i = Integer.valueOf(leftKey.replace("p", ""));
                        int j = Integer.valueOf(rightKey.replace("p", ""));
                        return i > j ? 1 : -1;
                    } else {
                        return 1;
                    }
                }
            });

            for (int i = 0; i < pngKeys.size(); i++) {
                String key = pngKeys.get(i);
                // The covers were or will be handled separately, so only page keys become inner
                // pages here.
                if (key.compareToIgnoreCase("COVER") == 0 || key.compareToIgnoreCase("BACK") == 0) continue;

                JSONObject obj = json.getJSONObject(key);
                if (!hasNotPNG) {
                    // Any inner page without its own png_color triggers a caption-colour pass once
                    // the covers are set.
                    hasNotPNG = !obj.has("png_color");
                }
                WDPage pp = allocWDPage(obj, this);
                pp.setParent(this);
                pp.setTemplateIdFromOnLine(obj.optString("template", null));
                pages.add(pp); //add page to the pages list
            }

            // The server sends no AddPage or CoverRearBack, so they are added after the inner
            // pages; CoverRear is created empty and then filled from BACK.
            addPageInternal(WDPage.PageType.AddPage, square);
            addPageInternal(WDPage.PageType.CoverRearBack, square);
            addPageInternal(WDPage.PageType.CoverRear, square);

            WDPage coverPage = getPageCoverRear();
            if (coverPage != null) {
                JSONObject obj = json.getJSONObject("BACK");
                coverPage.load(obj);
                coverPage.setParent(this);
                coverPage.setTemplateIdFromOnLine(obj.optString("template", null));
            }

            // The cover fill is applied only after both covers are in place.
            applyCoverBg(coverBg);
            if (hasNotPNG) {
                updateCaptionColorByBackgroundColorAndPattern(false);
            }

            coverSpineSet = root.optBoolean("is_coverspine_set");
            JSONObject spine = root.optJSONObject("coverSpine");
            if(spine != null) {
                FontInfo font = FontManager.getInstance().getFont(spine.optString("face", "Playfair"));
                this.coverSpine.setFont(font);
                this.coverSpine.setText(spine.optString("str"));
                this.coverSpine.setReferText(spine.optString("refer_str"));
                this.coverSpine.setColor(spine.optString("color"));
            }else{
                // Without a spine in the JSON, self-service loads or callers passing coverSpine
                // get one titled with the book name; otherwise coverSpine becomes null, and the
                // layout-deleted dialog later recreates it with newCoverSpine.
                if(ss || coverSpine) {
                    this.coverSpine.setText(name);
                    this.coverSpine.setReferText(name);
                }else{
                    this.coverSpine = null;
                }
            }

            // Items are registered after the pages, with premade deciding whether the server data
            // is treated as premade.
            loadOnlineItems(root.optJSONArray("items"), premade);
            upsellings.clear();
            JSONArray ups = root.optJSONArray("upsellings");
            if(ups != null){
                for(int ii = 0;ii < ups.length();ii++){
                    // getString throws on a non-string entry here, which ends the parse in the
                    // catch below.
                    String itemId = ups.getString(ii);
                    if(TextUtils.isEmpty(itemId))
                        continue;
                    upsellings.add(itemId);
                }
            }

            JSONObject socialJson = root.optJSONObject("social_book_detail_options");
            if(socialJson != null) {
                socialMetaLikes = socialJson.optBoolean("like");
                socialMetaCaption = socialJson.optBoolean("comments");
                socialMetaLocation = socialJson.optBoolean("location");
                socialMetaDate = socialJson.optBoolean("date");
            }

            socialBookSource = root.optJSONObject("social_book_source");

            if (root.has("index")){
                index = root.optInt("index", -1);
            }

            if(root.has("is_post_upsell")){
                postUpsell = AppUtils.optBoolean(root, "is_post_upsell", false);
            }

            if(root.has("is_post_upsell_upgrade")){
                postUpsellUpgrade = AppUtils.optBoolean(root, "is_post_upsell_upgrade", false);
            }

            if(root.has("upgrade")){
                upgradeInfo = root.optJSONObject("upgrade");
            }

        } catch (JSONException e) {
            PhotoBookLogger.sendExceptionToGA(e);
            e.printStackTrace();
        }

        // A developer preference dumps the raw server JSON to external storage, in a file named
        // from uuid and book name.
        if(SecurePreferenceManager.instance().getBoolean("saveOnlineBookToSDcard", false)){
            String path = Environment.getExternalStorageDirectory() + "/.dev/.online_books";
            String file = path + "/" + uuid + "_" + name + ".json";
            JsonFileReader.saveJSONToFile(file, root);
        }

        // Templates are fetched last so every page's template ID is known; this also triggers the
        // completion listener.
        fetchTemplates();
    }

    /**
     * Turns each server item into a Photo and registers it through addPhoto with premade true, so
     * the server photo_id becomes the item ID and the item counts as uploaded. Gaps in a premade
     * book's data are reported to the tracker but skip only the affected part.
     */
    private void loadOnlineItems(JSONArray items, boolean premadeBook) {
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    Photo photo = new Photo();
                    photo.id = item.optString("photo_id");
                    // save photo_id into PhotoItem.itemID
                    String itemSource = item.optString("itemSource");
                    // facebook and instagram map to their sources by name, ignoring case; anything
                    // else is taken as FreePrints.
                    if ("facebook".equalsIgnoreCase(itemSource)) {
                        photo.from = Source.Facebook;
                    } else if ("instagram".equalsIgnoreCase(itemSource)) {
                        photo.from = Source.Instagram;
                    } else {
                        photo.from = Source.FreePrints;
                    }

                    try {
                        // Non-numeric sizes are printed and leave the Photo's width or height as
                        // they were.
                        photo.width = Integer.valueOf(item.optString("w"));
                        photo.height = Integer.valueOf(item.optString("h"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    JSONObject urls = item.optJSONObject("urls");
                    if (urls != null) {
                        // The "ms" URL serves as both the full and the low-resolution path, and
                        // "s" as the thumbnail.
                        photo.path = urls.optString("ms");
                        photo.lowResPath = urls.optString("ms");
                        photo.thumbPath = urls.optString("s");
                        if(premadeBook) {
                            if (TextUtils.isEmpty(photo.path)) {
                                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),"Premade Book","downloadBook-error","ms urls == null!",1L);

                            } else if (TextUtils.isEmpty(photo.thumbPath)) {
                                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),"Premade Book","downloadBook-error","s urls == null!",1L);
                            }
                        }
                    }else{
                        if(premadeBook) {
                            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Premade Book", "downloadBook-error", "urls == null!", 1L);
                        }
                    }

                    // The creation date comes from kPhotoCreateDate, then photoCreateTime, and is
                    // the current time in milliseconds when both are empty.
                    String kPhotoCreateDate = item.optString("kPhotoCreateDate");
                    if (TextUtils.isEmpty(kPhotoCreateDate)) {
                        kPhotoCreateDate = item.optString("photoCreateTime");
                    }
                    if (TextUtils.isEmpty(kPhotoCreateDate)) {
                        photo.timestamp = System.currentTimeMillis();
                    } else {
                        try {
                            photo.timestamp = AppUtils.getFormatDateTimeStamp(kPhotoCreateDate);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    photo.likesCount = item.optInt("kFBYPhotolikeCount");
                    photo.comment = item.optString("kFBYPhotoCaption");
                    String location = item.optString("kFBYPhotolocation");
                    // The location is stored trimmed.
                    photo.location = location == null ? location : location.trim();
                    photo.latestmodifieditemstamp = System.currentTimeMillis();

                    String slot = item.optString("slot");
                    if (slot != null)
                        addPhoto(true, null, photo, item);
                    else if(premadeBook)
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(),"Premade Book","downloadBook-error","slot == null!",1L);
                } else if(premadeBook) {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Premade Book", "downloadBook-error", "item == null!", 1L);
                }
            }
        } else if(premadeBook) {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Premade Book", "downloadBook-error", "items == null!", 1L);
        }
    }

    public void doSave() {
        save();
    }
    /**
     * Persists the book to internal storage as photobook_<uuid>.json and also returns the JSON.
     * Background fills are stored as a hex colour for COLOR, or by name for PATTERN and THEME.
     * This is the same encoding that BackgroundFill.parseString reads back in load().
     */
    public JSONObject save() {
        JSONObject root = new JSONObject();
        try {
            root.put("photobookID", uuid);

            // Versions, timestamps, locale and name are always written, so load() finds them in
            // every local save.
            root.put("bookClientVersion", version);
            root.put("dimensionVersion", dimensionVersion);
            root.put("client_log_app_version_photobook_created", clientVersion);
            root.put("revision", revision);
            root.put("book_created_time", createdTime);
            root.put("locale", locale);
            root.put("book_name", name);
            root.put("isManualRenamed", manualRenamed);

            root.put("photobookID", uuid);

            // A null bookBg leaves bkgnd_color out, and load() then falls back to white.
            if (bookBg != null) {
                switch (bookBg.getType()) {
                    case COLOR:{
                        ColorFill fill = (ColorFill)this.bookBg;
                        root.put("bkgnd_color", fill.getColorHex());
                        break;
                    }
                    case PATTERN:{
                        PatternMenuItem m = (PatternMenuItem)this.bookBg;
                        root.put("bkgnd_color", m.getName());
                        break;
                    }
                    case THEME:{
                        ThemeMenuItem m = (ThemeMenuItem)this.bookBg;
                        root.put("bkgnd_color", m.getName());
                        break;
                    }
                }
            }

            // pngColor is the cover fill; load() starts the covers with it and falls back to
            // bookBg when it is missing.
            if (pngColor != null) {
                switch (pngColor.getType()) {
                    case COLOR:{
                        ColorFill fill = (ColorFill)pngColor;
                        root.put("png_color", fill.getColorHex());
                        break;
                    }
                    case PATTERN:{
                        PatternMenuItem m = (PatternMenuItem)pngColor;
                        root.put("png_color", m.getName());
                        break;
                    }
                    case THEME:{
                        ThemeMenuItem m = (ThemeMenuItem)pngColor;
                        root.put("png_color", m.getName());
                        break;
                    }
                }
            }

            root.put("png_color_set", bgColorCoverSet);
            root.put("cover_color_manually_set", coverColorManuallySet);

            root.put("PAID", paid);

            root.put("is_foilcover", foilCover);
            root.put("is_reorder", reorderBook);
            root.put("is_social_book", socialBook);

            root.put("is_temp_cover_uploaded", tempCoverUploaded);
            root.put("book_preview_url", previewUrl);
            root.put("is_copyorder", copyOrder);
            root.put("is_selfservice", selfService);
            root.put("currentPageIndex", currentPageIndex);

            if (socialBookSource != null && socialBookSource.length() > 0) {
                root.put("social_book_source", socialBookSource);
            }

            root.put("kBookSortPhotoByWhat", sortType);
            //<!-- Social book detail info -->
            if(socialBook){
                JSONObject meta = new JSONObject();
                meta.put("like", socialMetaLikes);
                meta.put("comments", socialMetaCaption);
                meta.put("location", socialMetaLocation);
                meta.put("date", socialMetaDate);

                root.put("social_book_detail_options", meta);
            }

            // The three related book IDs are written only when non-empty.
            if(!TextUtils.isEmpty(oldBookId))
                root.put("photobookIDOld", oldBookId);

            if(!TextUtils.isEmpty(premadeBookId))
                root.put("premade_book_id", premadeBookId);

            if(!TextUtils.isEmpty(reorderBookId))
                root.put("reorder_book_id", reorderBookId);

            JSONArray jsonArray = new JSONArray();
            // Pages are stored as an array in list order, fixed pages included, which is the order
            // load() re-creates.
            for (WDPage page : pages) {
                JSONObject pageJSON = page.exportJSONObject(true);
                jsonArray.put(pageJSON);
            }

            root.put("PAGES", jsonArray);

            if(printType!=null) {
                root.put("print", printType.getValue());
                root.put("printQuantity", printQuantity);
            }

            root.put("isSquare", square);

            root.put("is_coverspine_set",coverSpineSet);
            JSONObject spine = new JSONObject();
            // No coverSpine key is written while the spine is null.
            if(coverSpine != null) {
                FontInfo font = coverSpine.getFont();
                spine.put("face", font.getFont_name());
                spine.put("str", coverSpine.getText());
                spine.put("refer_str", coverSpine.getReferText());
                spine.put("color", coverSpine.getColor());

                root.put("coverSpine", spine);
            }

            if (upsellings != null && upsellings.size() > 0) {
                JSONArray ups = new JSONArray();
                for (String itemId : upsellings) {
                    ups.put(itemId);
                }

                root.put("upsellings", ups);
            }

            // Optional keys are written only when set, matching the has() checks in load().
            if(index != -1){
                root.put("index", index);
            }

            if(postUpsell){
                root.put("is_post_upsell", postUpsell);
            }

            if(postUpsellUpgrade){
                root.put("is_post_upsell_upgrade", postUpsellUpgrade);
            }

            if(upgradeInfo != null){
                root.put("upgrade", upgradeInfo);
            }

            // A failed write is reported to the tracker, but the JSON is still returned; after a
            // JSONException the method returns whatever was built up to that point.
            if (!JsonFileReader.saveJSONToInternalStorage(PurpleRainApp.getLastInstance(),getMyStorePath(), root)){
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Exception", "PhotoBook", "Save failed", 1L);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Book Save Error", "save", "book = " + uuid + ", account = " + Preference.getInstallID() + ", " + AppUtils.getExceptionLocationInfo(e), 1L);
        }
        return root;
    }

    /**
     * Server export without re-measuring captions.
     */
    public JSONObject exportJSONObject() throws JSONException {
        return exportJSONObject(false);
    }

    /**
     * Builds the server form that loadOnlineBook reads, with PAGES as an object keyed COVER, p1 to
     * pN and BACK. In icap mode, captions on text-only pages are first re-measured against the
     * current screen.
     */
    public JSONObject exportJSONObject(boolean icapMode) throws JSONException {
        if (icapMode)
            recalcCaptionLayouts();
        JSONObject root = new JSONObject();
        root.put("photobookID", uuid);
        switch (bookBg.getType()) {
            case COLOR: {
                ColorFill fill = (ColorFill) this.bookBg;
                root.put("bkgnd_color", fill.getColorHex());
                break;
            }
            case PATTERN: {
                PatternMenuItem m = (PatternMenuItem) this.bookBg;
                root.put("bkgnd_color", m.getName());
                break;
            }
            case THEME: {
                ThemeMenuItem m = (ThemeMenuItem) this.bookBg;
                root.put("bkgnd_color", m.getName());
                break;
            }
        }
        if(pngColor != null) {
            switch (pngColor.getType()) {
                case COLOR: {
                    ColorFill fill = (ColorFill) pngColor;
                    root.put("png_color", fill.getColorHex());
                    break;
                }
                case PATTERN: {
                    PatternMenuItem m = (PatternMenuItem) pngColor;
                    root.put("png_color", m.getName());
                    break;
                }
                case THEME: {
                    ThemeMenuItem m = (ThemeMenuItem) pngColor;
                    root.put("png_color", m.getName());
                    break;
                }
            }
        }
        root.put("book_name", name);
        root.put("isManualRenamed", manualRenamed);
        root.put("bookClientVersion", version);
        root.put("client_log_app_version_photobook_created", clientVersion);
        root.put("dimensionVersion", dimensionVersion);
        root.put("revision", revision);
        root.put("book_created_time", createdTime);
        root.put("locale", locale);

        root.put("is_reorder", reorderBook);
        root.put("is_foilcover",foilCover);
        root.put("is_copyorder", copyOrder);
        // oldBookId is sent only for order copies, unlike save(), which keeps it whenever it is
        // non-empty.
        if (copyOrder && !TextUtils.isEmpty(oldBookId)) {
            root.put("photobookIDOld", oldBookId);
        }

        root.put("is_coverspine_set",coverSpineSet);
        JSONObject spine = new JSONObject();
        if(this.coverSpine != null) {
            FontInfo font = this.coverSpine.getFont();
            spine.put("face", font.getFont_name());
            spine.put("str", this.coverSpine.getText());
            spine.put("refer_str", this.coverSpine.getReferText());
            spine.put("color", this.coverSpine.getColor());

            root.put("coverSpine", spine);
        }

        root.put("is_selfservice", selfService);
        root.put("is_social_book", socialBook);
        if(socialBook) {
            JSONObject metaJson = new JSONObject();
            metaJson.put("like", socialMetaLikes);
            metaJson.put("comments", socialMetaCaption);
            metaJson.put("location", socialMetaLocation);
            metaJson.put("date", socialMetaDate);
            root.put("social_book_detail_options", metaJson);
        }

        if (socialBookSource != null && socialBookSource.length() > 0) {
            root.put("social_book_source", socialBookSource);
        }

        if(!TextUtils.isEmpty(premadeBookId))
            root.put("premade_book_id", premadeBookId);

        if(!TextUtils.isEmpty(reorderBookId))
            root.put("reorder_book_id", reorderBookId);

        root.put("is_temp_cover_uploaded", tempCoverUploaded);
        root.put("kBookSortPhotoByWhat", sortType);

        JSONObject pages = new JSONObject();
        pages.put("COVER", getPageCoverFront().exportJSONObject(false));
        // Keys number internal positions from 1; a skipped AddPage leaves its number unused, so
        // numbering follows positions, not the count of exported pages.
        for (int i = 0; i < getLastInnerPageIndex(); i++) {
            if (getInternalPageAt(i).getPageType() != WDPage.PageType.AddPage)
                pages.put(String.format(Locale.US, "p%d", i + 1), getInternalPageAt(i).exportJSONObject(false));
        }
        pages.put("BACK", getPageCoverRear().exportJSONObject(false));
        root.put("PAGES", pages);

        // The holiday flag is written only when true.
        if (fromHolidayGiftingPCU)
            root.put("is_from_holiday_gifting_pcu", fromHolidayGiftingPCU);

        return root;
    }

    /**
     * Sorts items by creation time, oldest first, under the same lock the add paths use; an empty
     * list is left untouched.
     */
    public void sortPhotoByDate() {
        synchronized (this) {
            if (photoItems == null || photoItems.size() <= 0) {
                return;
            }

            Collections.sort(photoItems, new Comparator<PhotoItem>() {
                @Override
                public int compare(PhotoItem f1, PhotoItem f2) {
                    if((f1.timestampCreated - f2.timestampCreated) > 0) {
                        return 1;
                    } else if((f1.timestampCreated - f2.timestampCreated) < 0) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        }
    }

    /**
     * Places photo item i on internal page i, adding inner pages when there are more items than
     * pages. Each photo takes the first photo slot of its page's layout, has face info on and gets
     * edit info sized from the item; a page without a template gets a photo with no slot name.
     * Saves once at the end.
     */
    public void generateDefaultBook() {
        int innreCount = getInternalPageCount();
        int iconLen = photoItems.size();

        for (int i = 0; i < iconLen; i++) {
            WDPage page;
            if (i < innreCount) {
                page = getInternalPageAt(i);
            } else {
                page = addPageWithType(WDPage.PageType.Page);
            }

            WDPhoto img = new WDPhoto();
            img.setParent(page);

            LayoutTemplate template = page.getLayoutTemplate();
            if (template != null) {
                img.slotName = template.getLayoutTemplatePhotoSlots(page.getLayout()).get(0).name;
            }

            PhotoItem photoItem = photoItems.get(i);
            img.itemID = photoItem.getItemID();
            img.setUseFaceInfo(true);

            page.addPhoto(img);
            page.initEditInfo(img.slotName, img, new PhotoEditHelperBase.BitmapObject(photoItem.getItemID(), photoItem.getImageWidth(), photoItem.getImageHeight()));
        }

        save();
    }

    /**
     * Collects items referenced by any page, each at most once, in page order.
     */
    public List<PhotoItem> getAllUsedPhotoItems(){
        List<PhotoItem> itemList = new ArrayList<>();
        for (int i = 0; i < pages.size(); i++) {
            WDPage page = pages.get(i);
            List<PhotoItem> list = page.getAllPhotoItems();
            for (int j = 0; list != null && j < list.size(); j++) {
                PhotoItem item = list.get(j);
                if (item != null && !itemList.contains(item)){
                    itemList.add(item);
                }
            }
        }
        return itemList;
    }

    public List<PhotoItem> getAllPhotoItems() {
        List<PhotoItem> all = new ArrayList<PhotoItem>();
        all.addAll(photoItems);
        return all;
    }

    /**
     * True only when every item used by a page is non-null and finished uploading; a book using no
     * items counts as done. Any exception gives false.
     */
    public boolean isUploadAllDone() {
        synchronized (this) {
            try {
                List<PhotoItem> itemsToUse = getAllUsedPhotoItems();
                int k = 0;
                for (; k < itemsToUse.size(); k++) {
                    if (itemsToUse.get(k) != null) {
                        if (!itemsToUse.get(k).isUploadCompleted()) {
                            break;
                        }
                    }
                    if (itemsToUse.get(k) == null) {
                        break;
                    }
                }
                if (k == itemsToUse.size()) {
                    return true;
                }
            } catch (Exception e){
                PhotoBookLogger.error(e.toString());
                return false;
            }
            return false;
        }
    }

    /**
     * Resets every item's upload state; with keepCache, each item is written back to its file and
     * database row so the reset is stored too.
     */
    public void clearItemUploadStatus(boolean keepCache) {
        for (PhotoItem item : photoItems) {
            item.ResetStatus();
            if (keepCache) {
                if (item.saveToFile()) {
                    DBManager.getInstance().insertPhotoItem(uuid, item);
                } else {
                    PhotoBookLogger.error("can't create cart item cache file with carititem:" + item.uri);
                }
            }
        }
    }
    /**
     * Routes by source: FreePrints photos use addFreePrintsPhoto, keyed by photo.id, and all
     * others go through addPhoto, with DropboxListAll rewritten to Dropbox. Local photos return
     * before the album name is set, so only non-local items record bucketName.
     */
    public PhotoItem addPhotoForPhotoSlot(WDPhoto target, String bucketName, Photo photo) {
        PhotoItem item;
        if (photo.from == Source.Local) {
            item = addPhoto(target, photo);
            item.setPhotoId(photo.id);
            return item;
        } else if (photo.from == Source.FreePrints) {
            item = addFreePrintsPhoto(target, photo);
        } else if (photo.from == Source.Dropbox || photo.from == Source.DropboxListAll){
            if (photo.from == Source.DropboxListAll) {
                photo.from = Source.Dropbox;
            }
            item = addPhoto(target, photo);
        } else {
            item = addPhoto(target, photo);
        }

        item.setAlbumName(bucketName);
        item.setPhotoId(photo.id);
        return item;
    }

    public PhotoItem addNewPhoto(String bucketName, Photo photo) {
        PhotoItem item = addPhotoForPhotoSlot(null, bucketName, photo);
        return item;
    }

    /**
     * Finds or creates the PhotoItem for a photo and links target to it. An existing item is found
     * by photo ID. A new item takes photo.id as its item ID when premade, otherwise
     * PhotoItem.getItemIDByPhoto, and a hash of the URI when that is empty; it is stored in
     * photoItems, its file and the database unless an item with the same ID, ignoring case, is
     * already held.
     */
    public PhotoItem addPhoto(boolean premade, WDPhoto target, Photo photo, JSONObject item) {
        String uri;
        if (photo.from == Source.Dropbox) {
            uri = !TextUtils.isEmpty(photo.path) ? photo.path : photo.path;//treat the same
        } else {
            uri = photo.path;
        }

        String uriFallback = null;
        // Only remote sources other than Dropbox keep a fallback URI.
        if (photo.from == Source.Local || photo.from == Source.Dropbox || photo.from == Source.DropboxListAll) {
            uriFallback = null;
        } else {
            uriFallback = photo.pathFallBack;
        }

        String preview;
        // Local photos use their file path for the preview and the thumbnail as well.
        if (photo.from == Source.Local) {
            preview = photo.path;//use photo.path instead
        } else {
            preview = photo.lowResPath;
        }

        String thumb;
        if (photo.from == Source.Local) {
            thumb = photo.path;//use photo.path instead
        } else {
            thumb = photo.thumbPath;
        }

        PhotoItem photoItem = getItemByPhotoId(photo.id);
        if (photoItem == null) {
            photoItem = new PhotoItem(version, uuid);

            if(premade)
                photoItem.setItemID(photo.id);
            else
                photoItem.setItemID(PhotoItem.getItemIDByPhoto(photo));

            String photoId = photoItem.getItemID();
            if(photoId == null || TextUtils.isEmpty(photoId)) {
                photoItem.setItemID(HashUtils.getStringHash(uri));
                try {
                    if(TextUtils.isEmpty(photoId)) {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Empty photo id", "WDPhotoBook - addPhoto", "account=" + Preference.getInstallID() + ", cartID=" + PBCart.getInstance().getGuid() + uri, 1L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            photoItem.uri = uri;
            photoItem.uriFallBack = uriFallback;
            photoItem.photoId = photo.id;
            photoItem.source = photo.from;

            photoItem.preview = preview;
            photoItem.thumbnail = thumb;
            photoItem.imageWidth = photo.width;
            photoItem.imageHeight = photo.height;
            photoItem.timestampCreated = photo.timestamp;
            photoItem.fileSize = photo.size;
            photoItem.md5 = photo.checkSum;
            photoItem.photoLatestModified = photo.latestmodifieditemstamp;

            photoItem.orientation = photo.orientation;
            photoItem.clientOrientation = photo.tag_orientation;

            // Premade items are marked uploaded and keep the server's upload time and guid.
            if (premade) {
                photoItem.uploadCompleted = true;//premade photos is all done
                photoItem.uploadTime = item.optString("itemUploadTime");
                photoItem.guid = item.optString("guid");
            }

            // The duplicate check and the add run under the book's lock, so concurrent callers see
            // them as one step.
            synchronized (this) {
                if (!containsItemId(photoItems, photoItem.getItemID())) {
                    photoItems.add(photoItem);

                    if(photoItem.saveToFile()){
                        DBManager.getInstance().insertPhotoItem(uuid, photoItem);
                    }else{
                        PhotoBookLogger.error("can't create cart item cache file with carititem:" + photoItem.uri);
                    }
                }
            }
        }

        // Comment, likes and location are refreshed on every call, new item or existing. Leading
        // newlines are stripped: "\n\nHi" becomes "Hi".
        String comment = photo.comment;
        while(!TextUtils.isEmpty(comment) && comment.startsWith("\n"))
            comment = comment.replaceFirst("\n", "");

        photoItem.comment = comment;
        photoItem.likesCount = photo.likesCount;
        photoItem.location = photo.location;

        if(target != null) {
            target.setItemID(photoItem.getItemID());
        }

        // Every photo passed in is handed to the face saver, whether its item is new or reused.
        FacePhotoSaver.getInstance().addPhoto(photo);

        return photoItem;
    }

    public PhotoItem addPhoto(WDPhoto target, Photo photo) {
        return addPhoto(false, target, photo, null);
    }

    /**
     * Like addPhoto, but the item is looked up and keyed by photo.id directly, the source is
     * forced to FreePrints and no fallback URI is set. When photo.id is empty a hash of the path
     * becomes the ID and the event is tracked; comment, likes and location are not copied.
     */
    public PhotoItem addFreePrintsPhoto(WDPhoto target, Photo photo) {
        PhotoItem photoItem = getItemByItemID(photo.id);
        if (photoItem == null) {
            photoItem = new PhotoItem(version, uuid);//version is internal photobook version
            photoItem.setItemID(photo.id);

            String photoId = photoItem.getItemID();
            if(photoId == null || TextUtils.isEmpty(photoId)) {
                photoId = HashUtils.getStringHash(photo.path);
                photoItem.setItemID(photoId);

                try {
                    if(TextUtils.isEmpty(photo.id)) {
                        TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Empty photo id", "WDPhotoBook - addFreePrintsPhoto", "account=" + Preference.getInstallID() + ", cartID=" + PBCart.getInstance().getGuid() + photo.path, 1L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            photoItem.uri = photo.path;
            photoItem.source = Source.FreePrints;

            photoItem.preview = photo.lowResPath;
            photoItem.thumbnail = photo.thumbPath;
            photoItem.imageWidth = photo.width;
            photoItem.imageHeight = photo.height;
            photoItem.timestampCreated = photo.timestamp;
            photoItem.fileSize = photo.size;
            photoItem.md5 = photo.checkSum;

            synchronized (this) {
                if (!containsItemId(photoItems, photoItem.getItemID())) {
                    photoItems.add(photoItem);

                    if(photoItem.saveToFile()){
                        DBManager.getInstance().insertPhotoItem(uuid, photoItem);
                    }else{
                        PhotoBookLogger.error("can't create cart item cache file with carititem:" + photoItem.uri);
                    }
                }
            }
        }

        if(target != null) {
            target.setItemID(photoItem.getItemID());
        }

        FacePhotoSaver.getInstance().addPhoto(photo);

        return photoItem;
    }

    /**
     * Case-insensitive ID match; a null list or an empty ID never matches.
     */
    private static boolean containsItemId(List<PhotoItem> photoItemList, String itemID) {
        if (photoItemList == null || TextUtils.isEmpty(itemID)) return false;

        for (PhotoItem pi : photoItemList) {
            if (pi.getItemID().equalsIgnoreCase(itemID)) {
                return true;
            }
        }

        return false;
    }
    /**
     * Rebuilds photoItems from the database rows for this uuid, using the first two columns to
     * name each item's file. Rows whose file fails to load or whose ID is already present are
     * skipped, and the cursor is closed even if loading throws.
     */
    private boolean loadPhotoItems() {
        photoItems.clear();
        String selection = "book_uuid = ? ";
        String[] selectionArgs = {uuid};
        Cursor c = DBManager.getInstance().queryPhotoItem(selection, selectionArgs, null);
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    String filename = PhotoItem.getPhotoItemFileName(c.getString(0), c.getString(1));

                    PhotoItem item = new PhotoItem(version, uuid);
                    if (item.loadFromFile(filename)) {
                        if (!containsItemId(photoItems, item.getItemID()))
                            photoItems.add(item);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return false;
    }

    /**
     * Linear scan for an exact photo ID. The size is read once and a failing get is logged, so the
     * scan goes on to the next index instead of aborting.
     */
    public PhotoItem getItemByPhotoId(String photoId) {
        int len = photoItems.size();
        PhotoItem item;
        for (int i = 0; i < len; i++) {
            item = null;
            try {
                item = photoItems.get(i);
            } catch (Exception e) {
                PhotoBookLogger.sendExceptionToGA(e);
            }

            if(item != null && item.photoId != null && item.photoId.equals(photoId))
                return photoItems.get(i);
        }

        return null;
    }

    /**
     * Exact, case-sensitive match on itemID, unlike the case-insensitive containsItemId.
     */
    public PhotoItem getItemByItemID(String itemID) {
        int len = photoItems.size();
        PhotoItem item;
        for (int i = 0; i < len; i++) {
            item = null;
            try {
                item = photoItems.get(i);
            } catch (Exception e) {
                PhotoBookLogger.sendExceptionToGA(e);
            }
            if(item != null && item.itemID != null && item.itemID.equals(itemID))
                return item;
        }
        return null;
    }

    /**
     * Removes the first item with this ID from photoItems only; pages pointing at it are left as
     * they are and nothing is saved.
     */
    public void removePhotoItemDirectly(String itemID){
        if(photoItems == null) return;

        PhotoItem photoItem;
        for(int i = 0;i < photoItems.size();i++){
            photoItem = null;
            try {
                photoItem = photoItems.get(i);
            }catch (Exception e){
                e.printStackTrace();
            }

            if(photoItem != null && photoItem.itemID != null && photoItem.itemID.equals(itemID)){
                photoItems.remove(photoItem);//just find one
                return;
            }
        }
    }

    /**
     * Removes the item from every page that shows it and from the book, then saves. Returns the
     * raw index of the first page that held it, or -1 when no page did; a cover left with neither
     * photo nor caption has its adjusted slots reset.
     */
    public int removePhotoItem(PhotoItem item) {
        int pageFirst = -1;

        for (int i = 0; i < pages.size(); i++) {
            WDPage page = pages.get(i);
            List<WDPhoto> photos = page.getAllPhotos();
            for(int j = 0;j < photos.size();j++) {
                WDPhoto photo = photos.get(j);
                String itemId = photo.getItemID();
                if(itemId == null || !itemId.equals(item.getItemID()))
                    continue;

                page.removePhoto(photos.get(j));

                if((page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) && !page.hasPhotoOrCaptionAdded()){
                    page.resetAdjustSlots();
                }

                if(pageFirst == -1)
                    pageFirst = i;
            }
        }

        photoItems.remove(item);
        doSave();
        return pageFirst;
    }

    /**
     * Refreshes only pages that currently have a view, skipping both inside-cover pages: the
     * background, every caption slot, and on the rear cover every photo slot too.
     */
    public void changeBackgroundForPageViews(BackgroundChangeListener listener) {
        for (WDPage page : pages) {
            WDPageView pageView = page.getPageView();
            if (pageView != null
                    && pageView.getPageType() != WDPage.PageType.CoverFrontBack
                    && pageView.getPageType() != WDPage.PageType.CoverRearBack) {
                pageView.refreshBackGroundColorPartially();
                for(WDCaption caption : page.getAllCaptions()){
                    pageView.refreshSlotPartially(caption.getSlotName());
                }

                if(page.getPageType() == WDPage.PageType.CoverRear){
                    if (page.getPhotoSlotList() != null && !page.getPhotoSlotList().isEmpty()) {
                        for(PhotoSlot photoSlot : page.getPhotoSlotList()){
                            pageView.refreshSlotPartially(photoSlot.name);
                        }
                    }
                }
            }
        }
    }

    /**
     * Message carries the maximum page count, which differs for social and other books.
     */
    public static void showMaximumWarningDialog(Context context, boolean isSocialBook) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(String.format(Locale.US, CountryLocale.getString(R.string.MAXIMUN_PAGE_MSG), DeveloperPreferences.pageMaxNum(isSocialBook)));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Shows a notice that cannot be cancelled. With ignoreAllTemplateFoil, the given pages drop
     * their deleted layouts in the current book; otherwise the first book in books becomes
     * current, its affected pages are recomputed and a missing spine is recreated. Either way
     * failed template IDs are cleared, the book saved and the listener told which pages changed;
     * without the flag the design activity is then started with FLAG_ACTIVITY_CLEAR_TOP.
     */
    public static void showLayoutDeletedDialog(final Context context, final ArrayList<PhotoBook> books, final ArrayList<WDPage> pages, final PageLayoutDeletedListener listener, final boolean ignoreAllTemplateFoil ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(CountryLocale.getString(R.string.TEMPLATE_DELETED_MSG));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ArrayList<WDPage> pageToUse = pages;
                if (ignoreAllTemplateFoil) {
                    if (pageToUse != null && !pageToUse.isEmpty()) {
                        for (WDPage pg : pageToUse) {
                            if (pg != null) {
                                pg.removeDeletedLayout();
                            }
                        }
                    }

                    PhotoBook photoBook = PhotoBookManager.getInstance().getCurrentPhotoBook();
                    photoBook.failedTemplateIds.clear();
                    photoBook.doSave();
                } else {
                    if (books != null && books.size() > 0) {
                        PhotoBook photoBook = books.get(0);

                        PhotoBookManager.getInstance().setCurrentPhotoBook(photoBook);

                        pageToUse = photoBook.checkIfLayoutsDeleted(ignoreAllTemplateFoil);
                        if (pageToUse != null && pageToUse.size() > 0) {
                            for (WDPage pg : pageToUse) {
                                if (pg != null) {
                                    pg.removeDeletedLayout();
                                }
                            }
                        }

                        photoBook.failedTemplateIds.clear();

                        if(photoBook.getCoverSpine() == null)
                            photoBook.newCoverSpine();

                        photoBook.doSave();
                    }
                }

                if ( listener != null ) {
                    listener.onPageLayoutDeleted(pageToUse);
                }

                if (!ignoreAllTemplateFoil) { //add jump to Edit Project Page
                    Intent i = new Intent(context, WDDesignPhotoBookActivity.class);
                    i.putExtra("isBackCausedByLayoutDeleted", true);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(i);
                }
            }
        });
        builder.setCancelable(false);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Makes a saved copy for reordering, with a new uuid, oldBookId set to this book's uuid and
     * copyOrder set; item IDs are then rewritten according to upload state and every page photo is
     * remapped to the new IDs.
     */
    public PhotoBook doCopyOrder(boolean keepChanged){
        String oldGuid = this.uuid;
        PhotoBook copy = copyBook(false, true);
        copy.oldBookId = oldGuid; // new OrderId
        copy.copyOrder = true;

        String oldId;
        String newId;
        Map<String, String> changedId = new HashMap<>();
        for(PhotoItem item : copy.photoItems) {
            oldId = item.getItemID();
            newId = oldId;

            // With keepChanged, local photos whose gallery file changed since upload lose their
            // upload state, so the branches below treat them as not uploaded.
            if(keepChanged && item.source == Source.Local){
                if(GalleryFileChecker.isLocalGalleryFileUpdated(item)){
                    item.uploadCompleted = false;
                    item.uploadAttempts = 0;
                    item.uploadTime = null;
                }
            }

            if (!item.getItemID().startsWith("FREEPRINTS")) {
                if (item.isUploadCompleted()) {
                    // An uploaded item gets a prefixed ID: item "abc" from old book "B1" becomes
                    // "FREEPRINTS:B1:abc.jpg".
                    item.itemID = "FREEPRINTS:" + copy.oldBookId + ":" + item.itemID + ".jpg";
                    newId = item.itemID;
                }
                if(item.saveToFile()){
                    DBManager.getInstance().insertPhotoItem(copy.getUUID(), item);
                }else{
                    PhotoBookLogger.error("can't create cart item cache file with carititem:" + item.uri);
                }
            } else if (!item.isUploadCompleted()) {
                // A prefixed item that is not uploaded reverts to its last ":" segment without
                // ".jpg": "FREEPRINTS:B1:abc.jpg" becomes "abc". Prefixed uploaded items keep
                // their ID and are not re-saved.
                String[] strs = item.itemID.split(":");
                String name = strs[strs.length - 1];
                name = name.replace(".jpg", "");
                item.itemID = name;
                newId = name;
                if(item.saveToFile()){
                    DBManager.getInstance().insertPhotoItem(copy.getUUID(), item);
                }else{
                    PhotoBookLogger.error("can't create cart item cache file with carititem:" + item.uri);
                }
            }

            // Every item is entered in the map, unchanged IDs included, so the page remap below
            // can look up any item the copy holds.
            changedId.put(oldId, newId);
        }

        for(WDPage page : copy.pages) {
            List<WDPhoto> photos = page.getAllPhotos();
            for(WDPhoto photo : photos){
                photo.itemID = changedId.get(photo.itemID);
            }
        }

        copy.save();

        return copy;
    }
    /**
     * A copy with a new uuid, saved along with its items.
     */
    public PhotoBook copy() {

        return doCopy(false);
    }

    public PhotoBook doCopy(boolean keepUUID) {
        return copyBook(keepUUID, false);
    }

    /**
     * Field-by-field copy. keepUUID gives an in-memory twin with the same uuid that is neither
     * saved nor written to the item database; otherwise a new uuid is made and the copy, its items
     * and pages are persisted. orderCopy keeps item upload state.
     */
    private PhotoBook copyBook(boolean keepUUID, boolean orderCopy) {
        PhotoBook copy = new PhotoBook();

        if (keepUUID == false)
            copy.uuid = UUID.randomUUID().toString();
        else
            copy.uuid = this.uuid;

        copy.square = this.square;

        copy.version = this.version;
        copy.createdTime = this.createdTime;
        copy.locale = this.locale;
        copy.dimensionVersion = this.dimensionVersion;
        copy.revision = this.revision;
        // The fill object is shared with the original, not duplicated.
        copy.bookBg = this.bookBg;
        // Called before pages are copied, so only pngColor is set and no caption pass runs.
        copy.applyCoverBg(this.pngColor);
        copy.name = this.name;
        copy.paid = this.paid;

        copy.socialBook = this.socialBook;
        copy.socialMetaLikes = this.socialMetaLikes;
        copy.socialMetaCaption = this.socialMetaCaption;
        copy.socialMetaLocation = this.socialMetaLocation;
        copy.socialMetaDate = this.socialMetaDate;

        copy.foilCover = this.foilCover;
        copy.reorderBook = this.reorderBook;
        copy.oldBookId = this.oldBookId;
        copy.tempCoverUploaded = false;//as new book = false
        copy.previewUrl = this.previewUrl;

        //------------------copied for upsell
        copy.printType = getPrintType();
        if (coverSpine != null) copy.setCoverSpine(coverSpine);
        else copy.coverSpine = null;
        copy.coverSpineSet = coverSpineSet;
        copy.bgColorCoverSet = bgColorCoverSet;
        copy.coverColorManuallySet = coverColorManuallySet;
        //------------------for upsell
        copy.printQuantity = getPrintQuantity();
        // This is the very list getUpsellings returned, so adding codes below also changes that
        // list.
        copy.upsellings = getUpsellings();
        copy.index = this.index;
        copy.postUpsell = postUpsell;
        copy.postUpsellUpgrade = postUpsellUpgrade;
        // If either of the two upgrade codes is present, both are made present.
        if (copy.upsellings.contains("upgrade_sh2sf") || copy.upsellings.contains("upgrade_lh2lf")) {
            if (!copy.upsellings.contains("upgrade_sh2sf")) copy.upsellings.add("upgrade_sh2sf");
            if (!copy.upsellings.contains("upgrade_lh2lf")) copy.upsellings.add("upgrade_lh2lf");
        }
        //------------------

        for (PhotoItem item : photoItems) {
            PhotoItem newItem;
            // Each item is deep-copied through serialization; a null result is skipped.
            newItem = CommonUtils.copySerializable(item);

            if (newItem != null && !containsItemId(copy.photoItems, newItem.getItemID())) {
                newItem.setPhotoBookID(copy.uuid);//photobookid need be same with photobook
                newItem.photoBookVersion = copy.version; // set photoBookVersion to the book's version

                // Upload state is reset unless the uuid is kept, this is an order copy or the
                // source book is self-service.
                if(!keepUUID && !orderCopy && !selfService) newItem.ResetStatus();

                copy.photoItems.add(newItem);

                if(!keepUUID) {//if keepUUID, shall not dup book's photoitems for db store
                    if (newItem.saveToFile()) {
                        DBManager.getInstance().insertPhotoItem(copy.uuid, newItem);
                    } else {
                        PhotoBookLogger.error("can't create cart item cache file with carititem:" + item.uri);
                    }
                }
            }
        }

        for (int i = 0; i < pages.size(); i++) {
            // Pages are copied one by one and reparented to the copy so they read its fills and
            // settings.
            WDPage page = pages.get(i).copy();
            page.setParent(copy);
            copy.pages.add(page);
        }

        if (keepUUID == false)
            copy.save();

        return copy;
    }

    /**
     * Collects pages to fix: pages whose template is flagged deleted, all of them with
     * ignoreAllTemplateFoil and only foil ones otherwise, plus pages with no template or whose
     * server template ID failed to fetch, which are also reported to the tracker.
     */
    public ArrayList<WDPage> checkLayouts(boolean ignoreAllTemplateFoil) {
        ArrayList<WDPage> ary = new ArrayList<WDPage>();

        for (int i = 0; i < pages.size(); i++) {
            WDPage page = pages.get(i);

            LayoutTemplate template = page.getLayoutTemplate();

            if (template != null && template.getDelteFlag()) {
                if(ignoreAllTemplateFoil){
                    ary.add(page);
                } else if (template.isFoil()) {
                    ary.add(page);
                }
            } else if (template == null || failedTemplateIds.contains(page.getTemplateIdFromOnLine())) {
                try {
                    TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Template outOfDate", "WDPage-template error!", "template=" + page.getTemplateId() + ", book=" + getUUID() + ", " + Preference.getInstallID(), 1L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ary.add(page);
            }
        }
        return ary;
    }

    public ArrayList<WDPage> checkIfLayoutsDeleted(boolean ignoreAllTemplateFoil) {
       return checkLayouts(ignoreAllTemplateFoil);
    }

    /**
     * Raw index of the last AddPage entry; 0 when there is none, which is also the front cover's
     * index.
     */
    public int getPageAddPageIndex() {
        for (int i = pages.size() - 1; i >= 0; i--) {
            WDPage page = pages.get(i);
            if (page.getPageType() == WDPage.PageType.AddPage) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Covers and pages whose fill was set by hand keep their fill; every other page gets bookBg
     * and caption colours to match.
     */
    public void updateAllPageBg() {
        for (WDPage page : pages) {
            if (page.isCover()){
                continue;
            }

            if(page.isBgManuallySet())
                continue;

            page.setPageBg(bookBg);
            page.adjustCaptionColorsAccodingBg();
        }
    }

    /**
     * ison true restyles only the two covers with pngColor. Otherwise inner pages get bookBg with
     * their manual flag cleared, and covers get pngColor unless bgColorCoverSet keeps them out of
     * the list.
     */
    public void updateCaptionColorByBackgroundColorAndPattern(boolean ison) {
        ArrayList<WDPage> ary_pages = new ArrayList<>();
        if (ison) {
            ary_pages.add(getPageCoverFront());
            ary_pages.add(getPageCoverRear());
        } else {
            if (bgColorCoverSet) {
                for (WDPage page : pages) {
                    if (page.isCover()) continue;

                    ary_pages.add(page);
                }
            } else {
                ary_pages = pages;
            }
        }

        if (ary_pages == null || ary_pages.isEmpty()) {
            Logger.error("WDPhotoBook", "updateCaptionColorByBackgroundColorAndPattern--->ary_pages==null!");
            return;
        }
        for (int i = 0; i < ary_pages.size(); i++) {

            WDPage page_tmp = ary_pages.get(i);

            if (page_tmp.isCover()) {
                page_tmp.setPageBg(pngColor);
            } else {
                page_tmp.setBgManuallySet(false);
                page_tmp.setPageBg(bookBg);
            }

            // Caption colours follow the new fill unless the page uses a social template, or is a
            // cover whose template overlaps its layout or disables the background menu; a page
            // without a template is always adjusted.
            if(page_tmp.getLayoutTemplate() == null || (!page_tmp.getLayoutTemplate().isSocialTemplate() && (!page_tmp.isCover() || (!page_tmp.getLayoutTemplate().isLayoutOverlap() && !page_tmp.getLayoutTemplate().isBgMenuDisable())))){
                page_tmp.adjustCaptionColorsAccodingBg();
            }
        }
    }

    public String getMyStorePath() {return getPhotoBookFileName(uuid);}

    /**
     * Writes the bitmap as <pageId>.jpg in the book cache folder; an empty result means the write
     * failed, so the tracker is told and any file left at that path is deleted.
     */
    public void saveCoverThumbnail(Bitmap bitmap, String pageId) {
        String filename = CommonUtils.convertBitmapToJpgFile(bitmap,getCoverThumbnailFilePath(pageId));
        if(TextUtils.isEmpty(filename)){
            try {
                TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Cover Losing", "WDPhotoBook-saveCoverThumbnail error!", "book=" + getUUID() + ", " + Preference.getInstallID(), 1L);
                String path = getCoverThumbnailFilePath(pageId);
                File file = new File(path);
                if(file.exists()){
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public File getCoverThumbnailFile(String pageId){
        String path = getCoverThumbnailFilePath(pageId);
        File file = new File(path);
        if(file.exists()){
            return file;
        }else{
            return null;
        }
    }

    /**
     * Building the path also creates the cache folder when it is missing.
     */
    public String getCoverThumbnailFilePath(String pageId){
        String cachePath = ensureCacheDir();
        return cachePath + File.separator + pageId + ".jpg";
    }

    private String ensureCacheDir(){
        String cachePath = getPhotoBookCacheDir(uuid);
        File cacheDir = new File(cachePath);
        if(!cacheDir.exists()){
            cacheDir.mkdirs();
        }
        return cachePath;
    }
    /**
     * Only the front cover is consulted; false when it is missing or not a CoverFront page.
     */
    public  boolean isHasFitInitForCover(){
        boolean isHasFitInit = false;
        WDPage frontpage = getPageCoverFront();
        if(frontpage == null){
            Logger.error("WDPhotoBook", "isFitinitMissing--->page == null!");
            return isHasFitInit;
        }
        if (frontpage.getPageType() == WDPage.PageType.CoverFront) {

            if(frontpage.isHasFitInitForCover()){
                isHasFitInit = true;
            }

        }

        return isHasFitInit;
    }
    public String getPremadeBookID(){
        return premadeBookId;
    }

    public String getReorderBookID(){
        return reorderBookId;
    }

    /**
     * Applies the switch to inner pages only; covers and fixed pages keep their layout.
     */
    public void switchBetweenEnlargeShrink(boolean isEnlarge){
        for(WDPage page : pages){
            if(page.getPageType() == WDPage.PageType.Page)
                page.switchBetweenEnlargeShrink(isEnlarge);
        }
    }

    /**
     * Server template IDs whose download failed; checkLayouts treats their pages as broken and the
     * layout-deleted dialog clears the list.
     */
    private List<String> failedTemplateIds = new ArrayList<>();

    /**
     * Called when template fetching finishes, or directly from fetchTemplates when no template was
     * missing.
     */
    public interface OnLoadCompleteListener{
        void onLoadComplete();
    }

    public interface BackgroundChangeListener {

    }

    /**
     * Receives the pages the layout-deleted dialog changed.
     */
    public interface PageLayoutDeletedListener {
        void onPageLayoutDeleted(ArrayList<WDPage> pages);
    }

    /**
     * Set to 1 on each successful response and 2 after each outcome; idHashMap, not this field,
     * decides when loading ends.
     */
    private int templateFetchState = 0;//0-未开始，1-已开始但未结束，2-结束

    /**
     * Set when fetches start and cleared when no fetch is needed.
     */
    private boolean templatesLoading = false;

    /**
     * Finds front, rear and inner pages whose template ID has no local template and requests each
     * ID from the server. A successful response lists a template JSON URL and image URLs, which
     * LayoutTemplateManager downloads. Each failure path swaps all collected pages for default
     * layouts and records the ID as failed; once no ID is pending, finishTemplateLoad runs.
     */
    private void fetchTemplates() {
        final ArrayList<WDPage> failedPages = new ArrayList<>();

        ArrayList<String> ids = new ArrayList<>();
        final HashMap<String, Integer> idHashMap = new HashMap<>();
        try{
            for(WDPage page : pages){
                if(page.getPageType() == WDPage.PageType.CoverFront){
                    if(!TextUtils.isEmpty(page.getTemplateId()) && page.getLayoutTemplate() == null){
                        failedPages.add(page);
                        ids.add(page.getTemplateId());
                        // 0 marks an ID as pending; onTemplateFetched sets it to 2 whatever the
                        // outcome.
                        idHashMap.put(page.getTemplateId(), 0);
                    }
                }
                if(page.getPageType() == WDPage.PageType.CoverRear){
                    if(!TextUtils.isEmpty(page.getTemplateId()) && page.getLayoutTemplate() == null){
                        failedPages.add(page);
                        ids.add(page.getTemplateId());
                        idHashMap.put(page.getTemplateId(), 0);
                    }
                }
                if(page.getPageType() == WDPage.PageType.Page){
                    if(!TextUtils.isEmpty(page.getTemplateId()) && page.getLayoutTemplate() == null){
                        failedPages.add(page);
                        ids.add(page.getTemplateId());
                        idHashMap.put(page.getTemplateId(), 0);
                    }
                }

            }
        }
        catch(Exception e){

        }


        if(ids.size() > 0){
            templatesLoading = true;
            templateFetchState = 0;
            for(final String templateId : ids){
                PhotoBookAPI.getsInstance().bookFetchTemplate(templateId, new PhotoBookAPI.APICallBack() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        templateFetchState = 1;
                        List<String> urls = new ArrayList<String>();
                        JSONObject jsonData = (JSONObject) jsonObject.opt("data");
                        if(jsonData != null) {
                            String jsonUrl = (String) jsonData.opt("template");
                            if(!TextUtils.isEmpty(jsonUrl)) {
                                urls.add(jsonUrl);
                            }

                            JSONArray pngUrl = jsonData.optJSONArray("images");
                            if(pngUrl != null) {
                                for (int i = 0; i < pngUrl.length(); i++) {
                                    urls.add(pngUrl.optString(i));
                                }
                            }

                            LayoutTemplateManager.getInstance().downloadTemplate(urls, new LayoutTemplateManager.TemplateDownloadListener() {
                                @Override
                                public void onFetchComplete() {
                                    onTemplateFetched(1, idHashMap, templateId);
                                }

                                @Override
                                public void onFetchFailed() {
                                    Logger.error("WDPhotoBook", "fetchTemplateJsonAndPng--->jsonUrl==null || pngUrl==null");
                                    replaceDeletedLayouts(failedPages);
                                    onTemplateFetched(2, idHashMap, templateId);
                                }
                            });

                        }else{
                            Logger.error("WDPhotoBook", "fetchTemplateJsonAndPng--->jsonData==null");

                            replaceDeletedLayouts(failedPages);

                            onTemplateFetched(2, idHashMap, templateId);
                        }
                    }

                    @Override
                    public void onFailed(JSONObject jsonObject) {
                        Logger.error("WDPhotoBook", "bookFetchTemplate--->jsonData==null");
                        replaceDeletedLayouts(failedPages);
                        onTemplateFetched(2, idHashMap, templateId);
                    }
                });
            }
        }else{
            templatesLoading = false;
            if(onLoadCompleteListener != null)
                onLoadCompleteListener.onLoadComplete();
        }
    }

    /**
     * For each page with a default template for its kind and shape, builds a new page from that
     * template and puts it in the old page's place through replaceWithNewPage, which saves.
     */
    private void replaceDeletedLayouts(ArrayList<WDPage> pages){
        if(pages != null && pages.size() > 0){
            for (WDPage pg : pages) {
                LayoutTemplate newTemplate = LayoutTemplateManager.getInstance().getDefaultLayoutTemplate(pg, square);
                if(pg != null && newTemplate != null) {
                    int pgIndex = getPageIndex(pg);
                    WDPage newPage = LayoutPageProvider.instance().createPage(newTemplate.getTemplateUID(), pg, null);
                    replaceWithNewPage(newPage, pgIndex);
                }
            }
        }
    }

    /**
     * State 2 records the ID as failed once; either way the ID is marked finished, and when none
     * remain at 0 the load is finished.
     */
    private void onTemplateFetched(int state, HashMap<String, Integer> idHashMap, String templateId){
        if(state == 2 && !failedTemplateIds.contains(templateId)){
            failedTemplateIds.add(templateId);
        }
        templateFetchState = 2;
        idHashMap.put(templateId, 2);
        boolean fetchFinished = allTemplatesFetched(idHashMap);
        if(fetchFinished){
            finishTemplateLoad();
        }
    }

    /**
     * False while any ID is still 0; an empty map counts as finished.
     */
    private boolean allTemplatesFetched(HashMap<String, Integer> idHashMap){
        for(Map.Entry<String, Integer> entry : idHashMap.entrySet()){
            if(entry.getValue() == 0)
                return false;
        }
        return true;
    }

    /**
     * Attaches the newest local template to each front, rear or inner page still missing one, then
     * saves; the listener is notified in finally so the caller hears back even if this throws.
     */
    private void finishTemplateLoad(){
        try {
            for (WDPage page : pages) {
                if (page.getPageType() == WDPage.PageType.CoverFront) {
                    if (!TextUtils.isEmpty(page.getTemplateId()) && page.getLayoutTemplate() == null) {
                        LayoutTemplate template = LayoutTemplateManager.getInstance().getLatestLayoutTemplate(page.getTemplateId());
                        if(template != null){
                            page.setLayoutTemplate(template);
                        }
                    }
                }
                if (page.getPageType() == WDPage.PageType.CoverRear) {
                    if (!TextUtils.isEmpty(page.getTemplateId()) && page.getLayoutTemplate() == null) {
                        LayoutTemplate template = LayoutTemplateManager.getInstance().getLatestLayoutTemplate(page.getTemplateId());
                        if(template != null){
                            page.setLayoutTemplate(template);
                        }
                    }
                }
                if(page.getPageType() == WDPage.PageType.Page){
                    if(!TextUtils.isEmpty(page.getTemplateId()) && page.getLayoutTemplate() == null){
                        LayoutTemplate template = LayoutTemplateManager.getInstance().getLatestLayoutTemplate(page.getTemplateId());
                        if(template != null){
                            page.setLayoutTemplate(template);
                        }
                    }
                }

            }
            doSave();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        finally {
            if(onLoadCompleteListener != null)
                onLoadCompleteListener.onLoadComplete();
        }
    }

    private OnLoadCompleteListener onLoadCompleteListener;

    public void setOnlineBookLoadListener(OnLoadCompleteListener listener){
        onLoadCompleteListener = listener;
    }

    //---------------For Social Book
    protected void refreshPagesToRelatedSocialLayout(int loc1,int loc2){
        try{
            if(!isSocialBook())
                return;

            int start = Math.min(loc1, loc2);
            int end = Math.max(loc1, loc2);
            for(int i = start;i <= end;i++){
                WDPage page = getPage(i);
                if(page.getPageType() != WDPage.PageType.Page) continue;
                LayoutTemplate tp = page.getLayoutTemplate();
                if(tp.isSocialTemplate()){
                    if((tp.getPosition() == 1 && getPageIndex(page)%2 == 0) || (tp.getPosition() == 2 && getPageIndex(page)%2 == 1)){
                        tp = tp.getRelatedTemplate();
                        if(tp != null){
                            page.setLayoutTemplateLocal(tp);
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Readjusts caption colours for UI indices between the two positions, inclusive; indices
     * getPage cannot resolve are skipped.
     */
    private void refreshCaptionColors(int loc1,int loc2){
        int start = Math.min(loc1, loc2);
        int end = Math.max(loc1, loc2);
        for(int i = start;i <= end;i++){
            WDPage page = getPage(i);
            if(page == null){
                continue;
            }
            page.adjustCaptionColorsAccodingBg();
        }
    }

    public boolean isSocialMetaAllInvalid(WDPage page, PhotoItem item){
        return isSocialMetaAllDisable() || isSocialMetaHidden(page, item);
    }

    /**
     * True only when all four metadata toggles are off.
     */
    public boolean isSocialMetaAllDisable(){
        return !isSocialMetaDate() && !isSocialMetaLikes() && !isSocialMetaLocation() && !isSocialMetaCaption();
    }

    // true when none of the enabled social metadata has anything to show for this photo
    private boolean isSocialMetaHidden(WDPage page, PhotoItem item){
        boolean ret = false;

        if(page == null)
            return ret;

        // Covers and other non-inner pages of a social book, non-social books, missing items and
        // items from non-social sources never count as hidden.
        if((page.getPageType() != WDPage.PageType.Page) && isSocialBook())
            return ret;

        if (!isSocialBook() || item == null || !item.getSource().isSocial()) {
            return ret;
        }else {

            boolean isDateInvalid = !isSocialMetaDate();
            // These reduce to: likes are invalid when the toggle is off or the count is 0, and
            // location when the toggle is off or the text is empty.
            boolean isLikesInvalid = !(isSocialMetaLikes() && (!isSocialMetaLikes() || item.likesCount != 0));
            boolean isLocationInvalid = !(isSocialMetaLocation() && (!isSocialMetaLocation() || !TextUtils.isEmpty(item.location)));
            boolean isCommentInvalid = false;

            // At this point isCommentInvalid records whether a cached social caption for this item
            // has text, in the comment slot or in any slot when no comment slot exists; a failure
            // while looking is printed and leaves it false.
            try {
                HashMap<String, ArrayList<WDCaption>> hashMap = page.getCacheCaptionsSocial();
                if (hashMap != null) {
                    ArrayList<WDCaption> captions = hashMap.get(item.getItemID());
                    if (captions != null) {
                        PhotoSlot photoSlot = page.getSocialTemplateByPhoto(item).getLayoutTemplatePhotoSlots(WDPage.LayoutMode.ModeEnlargeCP).get(0);
                        PhotoSlotBase commentSlot = page.getSocialTemplateByPhoto(item).getTypedCaptionSlot(page.getLayout(), photoSlot.name, PhotoSlotBase.SlotTag.Comments);
                        for (WDCaption wdCaption : captions) {
                            if ((commentSlot == null || wdCaption.getSlotName().equals(commentSlot.name)) && !TextUtils.isEmpty(wdCaption.getContent()))
                                isCommentInvalid = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Comments are invalid when the toggle is off, or when the item has no comment and no
            // cached caption text was found. Example: toggle on, empty comment, cached caption
            // "Hi" gives valid, so the page is not hidden.
            isCommentInvalid = !(isSocialMetaCaption() && (!isSocialMetaCaption() || !TextUtils.isEmpty(item.comment) || isCommentInvalid));

            // Hidden only when all four kinds of metadata are invalid.
            ret = isDateInvalid && isLikesInvalid && isLocationInvalid && isCommentInvalid;
        }

        return ret;
    }

    /**
     * Re-runs template choice for each single-slot inner page from its first photo item and
     * re-applies the rear cover's profile photo setting, then saves. Non-social books are logged
     * and left alone.
     */
    public void refreshAllPagesOfSocialBook() {
        if(!isSocialBook()){
            Logger.error(TAG,"refreshAllPagesOfSocialBook--->not a social book!");
            return;
        }

        for(int i = 0;i < pages.size();i++){
            WDPage wdPage = pages.get(i);
            if(wdPage.getPageType() == WDPage.PageType.Page && !wdPage.isMultiSlot()){
                ArrayList<PhotoItem> photoItems = (ArrayList<PhotoItem>)wdPage.getAllPhotoItems();
                if(photoItems != null && photoItems.size() > 0){
                    PhotoItem photoItem = photoItems.get(0);
                    wdPage.switchTemplateBetweenNormalAndSocial(photoItem, false, wdPage.getLayout());
                }
            }else if(wdPage.getPageType() == WDPage.PageType.CoverRear){
                wdPage.setProfilePhotoShown(wdPage.isProfilePhotoShown());
            }
        }
        save();
    }

    private void recalcCaptionLayouts(){//recalc layout of caption based on current page view(width and height related)
        int screenWidth = 0;
        try {
            screenWidth = ((WindowManager) PurpleRainApp.getLastInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without a screen width nothing is recalculated.
        if(screenWidth <= 0) return;

        float pageRatio = getPageRatio();
        float pageHeight = 0;
        try {
            // Page height is the screen width times the page ratio: 1080 px with a ratio of 0.75
            // gives 810.
            pageHeight = screenWidth * pageRatio;

            for (int i = 0; i < pages.size(); ++i) {
                WDPage wdPage = pages.get(i);
                // Only text-only inner templates are re-measured; every caption on such a page is
                // recalculated.
                if(wdPage.isPageInnerTemplateTextOnly()){
                    ArrayList<WDCaption> captions = wdPage.getAllCaptions();
                    for (WDCaption wdCaption : captions) {
                        CaptionLayoutHelper.getInstance().calcMultiLineCaptionParam(this, wdPage, wdCaption, screenWidth, pageHeight, true, false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Factor from DimensionHelper that recalcCaptionLayouts and getDefaultPageSize multiply a
     * width by to get the page height.
     */
    public float getPageRatio(){
        return DimensionHelper.getInstance().getPageRatio(this);
    }

    /**
     * Full screen width, with the height derived from the page ratio.
     */
    public SizeF getDefaultPageSize() {
        SizeF screenSize = AppUtils.getScreenSize();
        return new SizeF(screenSize.width, screenSize.width * getPageRatio());
    }

    /**
     * Cuts str so it plus "..." fits in truncAt characters. If the two characters before truncAt
     * form an emoji per CommonUtils, the cut falls just before them at truncAt-2, otherwise at
     * truncAt-3. With truncAt 25, a plain name keeps 22 characters plus "...", but an emoji at
     * indices 23 and 24 gives 23 characters plus "...". Empty input gives "".
     */
    private String truncateName(String str, int truncAt) {
        if(TextUtils.isEmpty(str)) {
            return "";
        }
        String substr = null;
        try {
            substr = String.valueOf(new char[]{str.charAt(truncAt - 2), str.charAt(truncAt - 1)});
        }catch (Exception e){
            e.printStackTrace();
        }
        String nstr = new String();
        if(TextUtils.isEmpty(substr) == false && CommonUtils.isEmojiString(substr)){
            nstr = str.substring(0, truncAt - 2);
        }else {
            nstr = str.substring(0, truncAt - 3);
        }
        nstr += "...";
        return nstr;
    }

    /**
     * Clears fit_init on every photo of both covers, then saves.
     */
    public void checkCoverFitinit() {
        for (int i = 0; i < pages.size(); i++) {
            WDPage page = pages.get(i);
            if (page.getPageType() == WDPage.PageType.CoverFront || page.getPageType() == WDPage.PageType.CoverRear) {
                for (WDPhoto photo : page.getAllPhotos()) {
                    if (photo != null && photo.getEditInfo() != null && photo.getEditInfo().fit_init) {
                        photo.getEditInfo().fit_init = false;
                    }
                }
            }
        }
        save();
    }

    /**
     * Matches getPageCoverFront, which reads index 0.
     */
    public int getCoverFrontPageIndex() {
        return 0;
    }
}
