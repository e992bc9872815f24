/*
 * Holds printed photo-book dimension models and supplies page sizes, layout values and drawable
 * choices derived from them. The lazily created singleton keeps two maps keyed by version string,
 * one for rectangle books and one for square books. load() fills both maps from JSON, then caches
 * the lexically greatest key of each map as its "latest" model. getDimension() looks up a version,
 * falls back to that latest model, and finally to hard-coded defaults, so callers always receive a
 * model. updateBGValue() writes pixel layout values into static ArrangePageAdapter fields, and
 * getDrawableID() builds a resource name; both use the same slot-width bucket.
 */
package com.zalrolix.wrenda.helper;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.PhotoSlotBase;
import com.zalrolix.wrenda.mode.PhotoSlotScaled;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDOrder;
import com.zalrolix.wrenda.workflow.pages.designphotobook.arrangepage.ArrangePageAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.json.JSONObject;

/**
 * The Class DimensionHelper.
 */
public class DimensionHelper {

    /**
     * Log tag used by every Logger call in this class.
     */
    private static final String TAG = DimensionHelper.class.getSimpleName();

    /** The instance. */
    private static DimensionHelper mInstance = null;
    /** The dimensions. */
    private HashMap<String, DimensionModel> mRectangleDimensions = new HashMap<>();
    /** The square dimensions. */
    private HashMap<String, DimensionModel> mSquareDimensions = new HashMap<>();
    /** The latest dimension. */
    private DimensionModel mRectangleLatestDimension = null;
    /** The square latest dimension. */
    private DimensionModel mSquareLatestDimension = null;
    /** The metrics. */
    private DisplayMetrics metrics = new DisplayMetrics();

    /**
     * Instantiates a new dimension helper.
     */
    private DimensionHelper() {
        ((WindowManager) PurpleRainApp.getLastInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getMetrics(metrics);
    }

    /**
     * Gets the single instance of DimensionHelper.
     *
     * @return single instance of DimensionHelper
     */
    public static DimensionHelper getInstance() {
        // Created on the first call. The constructor fills the display metrics through
        // PurpleRainApp.getLastInstance(), so the application instance must already exist by then.
        if (mInstance == null) {
            mInstance = new DimensionHelper();
        }
        return mInstance;
    }

    /** A flag used to whether turn on/off test mode. */
    public static final boolean IS_TEST = false;

    /**
     * Version string stamped on every model built by getDefaultDimension().
     */
    public static final String VERSION_DEFAULT = "1.2";

    /**
     * Load.
     *
     * @param json the json
     */
    public void load(JSONObject json) {
        // A null argument logs an error and leaves the previous maps and cached latest models
        // untouched.
        if (json == null) {
            Logger.error(TAG, "load--->json==null!");
            return;
        }
        // Both maps are cleared before parsing, so a reload replaces the earlier data rather than
        // merging with it; a version missing from the new JSON disappears.
        mRectangleDimensions.clear();
        mSquareDimensions.clear();
        DimensionModel model;
        // Key order does not matter here, because the latest version is chosen later by sorting.
        Iterator<?> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next().toString();
            // Values that are not JSON objects give null here and are skipped.
            JSONObject jsonObject = json.optJSONObject(key);
            if (jsonObject != null) {
                // Rectangle
                if (jsonObject.optJSONObject("rectangle") != null) {
                    // One version key can yield both a rectangle and a square model; each is a
                    // separate object with its own fields.
                    model = getDimensionModel(key, jsonObject.optJSONObject("rectangle"));
                    // Check if the exceedRatio is existed, if not, then use
                    // default value.
                    model.exceedRatio = (float)jsonObject.optDouble("exceedRatio", 0.05);
                    mRectangleDimensions.put(key, model);
                }
                // Square
                if (jsonObject.optJSONObject("square") != null) {
                    model = getDimensionModel(key, jsonObject.optJSONObject("square"));
                    // Check if the exceedRatio is existed, if not, then use
                    // default value.
                    model.exceedRatio = (float)jsonObject.optDouble("exceedRatio", 0.05);
                    mSquareDimensions.put(key, model);
                }
            }
        }
        // Recomputed after every non-null load. If no entry had a usable shape, both cached models
        // become null and getLatestDimension() falls back to defaults.
        initLatestDimension();

    }

    /**
     * Gets the dimension model.
     *
     * @param version the version
     * @param jsonObject the json object
     * @return the dimension model
     */
    private DimensionModel getDimensionModel(final String version, final JSONObject jsonObject) {
        // Each numbered sub-object ("1", "2", "4", "8", "16") fills one group of fields. A group
        // whose block is missing keeps the float default of 0, except the spine group, which has
        // its own defaults. exceedRatio is not set here; load() assigns it afterwards.
        DimensionModel model = new DimensionModel();
        model.version = version;
        JSONObject ccJSON;

        // CC_1// _______________________________________________
        ccJSON = jsonObject.optJSONObject("1");
        if (ccJSON != null) {
            // Each bleed is the sum of its named parts. org.json's optDouble(name) gives NaN for a
            // missing key, so one absent part makes the whole sum NaN. The cover adds "s" on its
            // left edge, for example s=0.5, lw=0.2, lb=0.14 gives 0.84.
            model.bleedCoverLeft = (float)(ccJSON.optDouble("s") + ccJSON.optDouble("lw") + ccJSON.optDouble("lb"));
            model.bleedCoverRight = (float)(ccJSON.optDouble("rw") + ccJSON.optDouble("rb"));
            model.bleedCoverTop = (float)(ccJSON.optDouble("tw") + ccJSON.optDouble("tb"));
            model.bleedCoverBottom = (float)(ccJSON.optDouble("bw") + ccJSON.optDouble("bb"));
            // Page width and height come only from block "1". Without that block both stay 0, and
            // the ratio getters divide by that width.
            model.printPageWidth = (float)ccJSON.optDouble("pw");
            model.printPageHeight = (float)ccJSON.optDouble("ph");
        }

        // CC_2 // _______________________________________________
        ccJSON = jsonObject.optJSONObject("2");
        if (ccJSON != null) {
            // Odd-page bleeds come from block "2" and have no "s" term.
            model.bleedOddPageLeft = (float)(ccJSON.optDouble("lw") + ccJSON.optDouble("lb"));
            model.bleedOddPageRight = (float)(ccJSON.optDouble("rw") + ccJSON.optDouble("rb"));
            model.bleedOddPageTop = (float)(ccJSON.optDouble("tw") + ccJSON.optDouble("tb"));
            model.bleedOddPageBottom = (float)(ccJSON.optDouble("bw") + ccJSON.optDouble("bb"));
        }

        // CC_4 // _______________________________________________
        ccJSON = jsonObject.optJSONObject("4");
        if (ccJSON != null) {
            // Even-page bleeds come from block "4", with the same parts as odd pages.
            model.bleedEvenPageLeft = (float)(ccJSON.optDouble("lw") + ccJSON.optDouble("lb"));
            model.bleedEvenPageRight = (float)(ccJSON.optDouble("rw") + ccJSON.optDouble("rb"));
            model.bleedEvenPageTop = (float)(ccJSON.optDouble("tw") + ccJSON.optDouble("tb"));
            model.bleedEvenPageBottom = (float)(ccJSON.optDouble("bw") + ccJSON.optDouble("bb"));
        }

        // CC_8 // _______________________________________________
        ccJSON = jsonObject.optJSONObject("8");
        if (ccJSON != null) {
            model.bleedRearLeft = (float)(ccJSON.optDouble("lw") + ccJSON.optDouble("lb"));
            // The rear adds "s" on its right edge, mirroring the cover, which adds it on the left.
            model.bleedRearRight = (float)(ccJSON.optDouble("s") + ccJSON.optDouble("rw") + ccJSON.optDouble("rb"));
            model.bleedRearTop = (float)(ccJSON.optDouble("tw") + ccJSON.optDouble("tb"));
            model.bleedRearBottom = (float)(ccJSON.optDouble("bw") + ccJSON.optDouble("bb"));
        }

        // CC_16 (spine slot) // _______________________________________________
        ccJSON = jsonObject.optJSONObject("16");
        if (ccJSON != null) {
            // Each spine key falls back on its own, so a partial block mixes parsed values with
            // defaults. The default ratio here is 0.0917, while getDefaultDimension() uses 0.135.
            model.spineFace = ccJSON.optString("face", "playfairdisplay-regular");
            model.spineRatio = (float)ccJSON.optDouble("r", 0.0917f);
            model.spineX = (float)ccJSON.optDouble("x", 0.041f);
            model.spineY = (float)ccJSON.optDouble("y", 0.25f);
            model.spineW = (float)ccJSON.optDouble("w", 0.918f);
            model.spineH = (float)ccJSON.optDouble("h", 0.5f);
        } else {
            // The same defaults as the per-key fallbacks above, used when block "16" is absent.
            model.spineFace = "playfairdisplay-regular";
            model.spineRatio = 0.0917f;
            model.spineX = 0.041f;
            model.spineY = 0.25f;
            model.spineW = 0.918f;
            model.spineH = 0.5f;
        }

        return model;
    }



    /**
     * Gets the dimension.
     *
     * @param version the version
     * @param square the square
     * @return the dimension
     */
    public DimensionModel getDimension(final String version, final boolean square) {
        // Looks the version up in the map for the requested shape; a null or unknown version gives
        // null from the HashMap. Because getLatestDimension() never returns null, this method
        // never does either.
        try {
            DimensionModel model = square ? mSquareDimensions.get(version) : mRectangleDimensions.get(version);
            if (model != null) {
                return model;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If no matched model was found in the dimensions, then get the
        // latest dimension.
        return getLatestDimension(square);
    }

    /**
     * Gets the latest dimension.
     *
     * @param square the square
     * @return the latest dimension
     */
    public DimensionModel getLatestDimension(final boolean square) {
        // Returns the cached model when present. Otherwise a new default object is built on each
        // call, so changes a caller makes to it are not kept.
        DimensionModel model = square ? mSquareLatestDimension : mRectangleLatestDimension;
        if (model == null) {
            // Get default dimension when no dimension was loaded.
            return getDefaultDimension(square);
        }
        // Reads the same field as model, so this equals returning model.
        return square ? mSquareLatestDimension : mRectangleLatestDimension;
    }

    /**
     * Inits the latest dimension.
     */
    private void initLatestDimension() {
        // The latest model is chosen separately per shape, so the square and rectangle versions
        // can differ.
        mSquareLatestDimension = getLatestDimensionModel(mSquareDimensions);
        mRectangleLatestDimension = getLatestDimensionModel(mRectangleDimensions);
    }

    /**
     * Gets the latest dimension.
     *
     * @param map the map
     * @return the latest dimension
     */
    private DimensionModel getLatestDimensionModel(HashMap<String, DimensionModel> map) {
        // An empty map gives null, which getLatestDimension() turns into a default model.
        if (map == null || map.size() <= 0) {
            return null;
        }
        DimensionModel dimensionModel = null;
        // A single entry is returned directly without sorting.
        if (map.size() == 1) {
            for (Entry<String, DimensionModel> entry : map.entrySet()) {
                return entry.getValue();
            }
        }
        // Sort by key desc
        List<Entry<String, DimensionModel>> list = new ArrayList<Entry<String, DimensionModel>>(map.entrySet());
        Collections.sort(list, new Comparator<Entry<String, DimensionModel>>() {
            @Override
            public int compare(Entry<String, DimensionModel> leftData, Entry<String, DimensionModel> rightData) {
                return rightData.getKey().compareTo(leftData.getKey());
            }
        });
        // The loop returns on its first element; the map is non-empty here, so the trailing null
        // return is not reached.
        for (Iterator<Entry<String, DimensionModel>> iterator = list.iterator(); iterator.hasNext();) {
            Entry<String, DimensionModel> entry = iterator.next();
            // Choose the first model of list, which is latest version
            Logger.debug(TAG, "getLatestDimension--->" + entry.getKey() + " : " + entry.getValue());
            return entry.getValue();
        }
        return dimensionModel;
    }
    /**
     * Gets current book's page's height/width ration.
     *
     * @return the current book page ratio
     */
    public float getCurrentBookPageRatio() {
        // The current book comes from PhotoBookManager; when it is null, getPageRatio() uses the
        // rectangle default.
        return getPageRatio(PhotoBookManager.getInstance().getCurrentPhotoBook());
    }

    /**
     * Gets the page ratio.
     *
     * @param pb the pb
     * @return the page ratio
     */
    public float getPageRatio(PhotoBook pb) {
        // Height divided by width of the resolved model: the rectangle default gives 6/8 = 0.75
        // and the square default gives 6/6 = 1.0.
        DimensionModel dm;
        if (pb == null) {
            dm = DimensionHelper.getInstance().getDefaultDimension(false);
        } else {
            dm = DimensionHelper.getInstance().getDimension(pb.getDimensionVersion(), pb.isSquare());
        }
        float ratio = dm.printPageHeight / dm.printPageWidth;
        return ratio;
    }

    /**
     * Gets the page ratio.
     *
     * @param pb the pb
     * @return the page ratio
     */
    public float getPageRatio(WDOrder.PurchasedBook pb) {
        // Same resolution and ratio as the PhotoBook overload, applied to a purchased book's
        // version and shape.
        DimensionModel dm;
        if (pb == null) {
            dm = DimensionHelper.getInstance().getDefaultDimension(false);
        } else {
            dm = DimensionHelper.getInstance().getDimension(pb.getDimensionVersion(), pb.isSquare());
        }
        float ratio = dm.printPageHeight / dm.printPageWidth;
        return ratio;
    }

    /**
     * Gets the page ratio by version.
     *
     * @param isSquare the is square
     * @param dimensionVersion the dimension version
     * @return the page ratio by version
     */
    public float getPageRatioByVersion(boolean isSquare, String dimensionVersion) {
        // There is no null branch because getDimension() handles unknown or null versions by
        // falling back to the latest model.
        DimensionModel dm;
        dm = DimensionHelper.getInstance().getDimension(dimensionVersion, isSquare);
        float ratio = dm.printPageHeight / dm.printPageWidth;
        return ratio;
    }

    /**
     * Gets current book's page's width.
     *
     * @return the current book print page width
     */
    public float getCurrentBookPrintPageWidth() {
        // Delegates to getPrintPageWidth() with the book from PhotoBookManager.
        return getPrintPageWidth(PhotoBookManager.getInstance().getCurrentPhotoBook());
    }

    /**
     * Gets the print page width.
     *
     * @param pb the pb
     * @return the print page width
     */
    public float getPrintPageWidth(PhotoBook pb) {
        // A null book gives the rectangle default width of 8.0; otherwise the book's version and
        // shape are resolved through getDimension().
        DimensionModel dm;
        if (pb == null) {
            dm = DimensionHelper.getInstance().getDefaultDimension(false);
        } else {
            dm = DimensionHelper.getInstance().getDimension(pb.getDimensionVersion(), pb.isSquare());
        }
        return dm.printPageWidth;
    }



    /**
     * Gets the print page height.
     *
     * @param pb the pb
     * @return the print page height
     */
    public float getPrintPageHeight(PhotoBook pb) {
        // Resolved the same way as getPrintPageWidth(); both defaults give 6.0.
        DimensionModel dm;
        if (pb == null) {
            dm = DimensionHelper.getInstance().getDefaultDimension(false);
        } else {
            dm = DimensionHelper.getInstance().getDimension(pb.getDimensionVersion(), pb.isSquare());
        }
        return dm.printPageHeight;

    }

    /**
     * Gets current book's page's height.
     *
     * @return the current book print page height
     */
    public float getCurrentBookPrintPageHeight() {
        // Delegates to getPrintPageHeight() with the book from PhotoBookManager.
        return getPrintPageHeight(PhotoBookManager.getInstance().getCurrentPhotoBook());
    }



    /**
     * New reset dimension.
     *
     * @param isSquare the is square
     * @return the dimension model
     */
    public DimensionModel getDefaultDimension(boolean isSquare) {
        // A new model is built on every call. The square and rectangle branches differ only in
        // printPageWidth, 6.0 versus 8.0; every other value is identical.
        DimensionModel model = new DimensionModel();
        if (isSquare) {// square
            model.printPageWidth = 6.0f;
            model.printPageHeight = 6.0f;
            model.bleedCoverTop = 0.9f;
            // The cover left bleed depends on the locale at call time: 1.08 when CountryLocale
            // reports UK or IE, otherwise 0.84.
            model.bleedCoverLeft = (CountryLocale.isUK() || CountryLocale.isIE()) ? 1.08f : 0.84f;
            model.bleedCoverBottom = 0.9f;
            model.bleedCoverRight = 0.95f;
            model.bleedRearTop = 0.9f;
            model.bleedRearLeft = 0.95f;
            model.bleedRearBottom = 0.9f;
            model.bleedRearRight = 0.2f;
            model.bleedOddPageTop = 0.2f;
            model.bleedOddPageLeft = 0.4f;
            model.bleedOddPageBottom = 0.2f;
            // Odd and even pages mirror each other: odd pages take 0.4 on the left and 0.26667 on
            // the right, and even pages the reverse.
            model.bleedOddPageRight = 0.26667f;
            model.bleedEvenPageTop = 0.2f;
            model.bleedEvenPageLeft = 0.26667f;
            model.bleedEvenPageBottom = 0.2f;
            model.bleedEvenPageRight = 0.4f;
            model.spineFace = "playfairdisplay-regular";
            model.spineRatio = 0.135f;
            model.spineX = 0.041f;
            model.spineY = 0.25f;
            model.spineW = 0.918f;
            model.spineH = 0.5f;

            model.version = VERSION_DEFAULT;
        } else {// rectangle
            model.printPageWidth = 8.0f;
            model.printPageHeight = 6.0f;
            model.bleedCoverTop = 0.9f;
            // Same locale rule for the cover left bleed as in the square branch.
            model.bleedCoverLeft = (CountryLocale.isUK() || CountryLocale.isIE()) ? 1.08f : 0.84f;
            model.bleedCoverBottom = 0.9f;
            model.bleedCoverRight = 0.95f;
            model.bleedRearTop = 0.9f;
            model.bleedRearLeft = 0.95f;
            model.bleedRearBottom = 0.9f;
            model.bleedRearRight = 0.2f;
            model.bleedOddPageTop = 0.2f;
            model.bleedOddPageLeft = 0.4f;
            model.bleedOddPageBottom = 0.2f;
            model.bleedOddPageRight = 0.26667f;
            model.bleedEvenPageTop = 0.2f;
            model.bleedEvenPageLeft = 0.26667f;
            model.bleedEvenPageBottom = 0.2f;
            model.bleedEvenPageRight = 0.4f;
            model.spineFace = "playfairdisplay-regular";
            model.spineRatio = 0.135f;
            model.spineX = 0.041f;
            model.spineY = 0.25f;
            model.spineW = 0.918f;
            model.spineH = 0.5f;

            model.version = VERSION_DEFAULT;

        }
        // Matches the fallback load() uses when a version has no exceedRatio.
        model.exceedRatio = 0.05f;

        return model;
    }


    /** The Constant DRAWABLE_S. */
    public static final int DRAWABLE_S = 1;
    /** The Constant DRAWABLE_M. */
    public static final int DRAWABLE_M = 2;
    /** The Constant DRAWABLE_L. */
    public static final int DRAWABLE_L = 3;
    /** The Constant DRAWABLE_XL. */
    public static final int DRAWABLE_XL = 4;

    /**
     * Gets the drawable id.
     *
     * @param context the context
     * @param baseName the base name
     * @param slotWidth the slot width
     * @param isSquare the is square
     * @return the drawable id
     */
    public int getDrawableID(Context context, String baseName, int slotWidth, boolean isSquare) {
        // A null context gives -1. Resources.getIdentifier returns 0 when no resource has the
        // built name, so callers see two different "not found" values.
        if (context == null) {
            Logger.error(TAG, "getDrawableID--->context==null!");
            return -1;
        }
        StringBuilder drawableName = new StringBuilder(baseName);
        // The suffix is the bucket's scale times 100. For example, base "frame" with an L-bucket
        // width on a square book becomes "frame_100_square".
        int scale = getDrawableSize(slotWidth);
        if (scale == DRAWABLE_S) {
            drawableName.append("_50");
        } else if (scale == DRAWABLE_M) {
            drawableName.append("_75");
        } else if (scale == DRAWABLE_L) {
            drawableName.append("_100");
        } else {
            drawableName.append("_150");
        }

        if (isSquare) {
            drawableName.append("_square");
        }

        return context.getResources().getIdentifier(drawableName.toString(), "drawable", context.getPackageName());
    }

    /**
     * Gets the drawable scale.
     *
     * @param slotWidth the slot width
     * @return the drawable scale
     */
    public int getDrawableSize(int slotWidth) {
        // slotWidth is compared against 125, 250 and 400 dp converted through
        // CommonUtils.dipToPixels. Each bound is exclusive, so a width exactly at the 125 dp value
        // already falls in M, and anything at or above the 400 dp value is XL.
        if (slotWidth < CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 125)) {
            return DRAWABLE_S;
        } else if (slotWidth < CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 250)) {
            return DRAWABLE_M;
        } else if (slotWidth < CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 400)) {
            return DRAWABLE_L;
        } else {
            return DRAWABLE_XL;
        }
    }

    /**
     * Update background value.
     *
     * @param isSquare the is square
     * @param slotWidth the slot width
     * @param versin the versin
     */
    public void updateBGValue(boolean isSquare, int slotWidth, String versin) {
        // Defaults to auto-scaling, so the layout values follow the slot-width bucket.
        updateBGValue(isSquare, slotWidth, versin, true);
    }

    /**
     * Update background value.
     *
     * @param isSquare the is square
     * @param slotWidth the slot width
     * @param versin the versin
     * @param isAutoScale the is auto scale
     */
    public void updateBGValue(boolean isSquare, int slotWidth, String versin, boolean isAutoScale) {
        // The bucket maps to 0.5, 0.75, 1.0 or 1.5, matching the _50/_75/_100/_150 drawable
        // suffixes. With isAutoScale false the factor stays 1.0.
        float scaleFactor = 1.0f;
        if (isAutoScale) {
            int ds = getDrawableSize(slotWidth);
            if (ds == DRAWABLE_S) {
                scaleFactor = 0.5f;
            } else if (ds == DRAWABLE_M) {
                scaleFactor = 0.75f;
            } else if (ds == DRAWABLE_L) {
                scaleFactor = 1.0f;
            } else {
                scaleFactor = 1.5f;
            }
        }


        // default value
        if (isSquare) {// square
            // These are static fields, so every ArrangePageAdapter reads whatever the last call
            // wrote. Cover values are the same for both shapes; only the page, facing-page and
            // preview values differ.
            ArrangePageAdapter.coverMarginH = 35;
            ArrangePageAdapter.coverMarginV = 28;
            ArrangePageAdapter.coverSpacing = 12;
            ArrangePageAdapter.coverLeft = 75;
            ArrangePageAdapter.coverTop = 30;
            ArrangePageAdapter.coverRight = 47;
            ArrangePageAdapter.coverBottom = 28;
            ArrangePageAdapter.coverWidth = 507;
            ArrangePageAdapter.coverHeight = 348;
            // Content sizes are derived before any scaling: cover content is 507-75-47 = 385 wide
            // and 348-30-28 = 290 high.
            ArrangePageAdapter.coverContentWidth = ArrangePageAdapter.coverWidth - ArrangePageAdapter.coverLeft - ArrangePageAdapter.coverRight;
            ArrangePageAdapter.coverContentHeight = ArrangePageAdapter.coverHeight - ArrangePageAdapter.coverTop - ArrangePageAdapter.coverBottom;

            ArrangePageAdapter.pageLeft = 38;
            ArrangePageAdapter.pageTop = 31;
            ArrangePageAdapter.pageRight = 41;
            ArrangePageAdapter.pageBottom = 27;
            ArrangePageAdapter.pageWidth = 467;
            ArrangePageAdapter.pageHeight = 446;
            // Square page content is 467-38-41 = 388 wide and 446-31-27 = 388 high.
            ArrangePageAdapter.pageContentWidth = ArrangePageAdapter.pageWidth - ArrangePageAdapter.pageLeft - ArrangePageAdapter.pageRight;
            ArrangePageAdapter.pageContentHeight = ArrangePageAdapter.pageHeight - ArrangePageAdapter.pageTop - ArrangePageAdapter.pageBottom;

            ArrangePageAdapter.facingPageLeft = 42;
            ArrangePageAdapter.facingPageTop = 41;
            ArrangePageAdapter.facingPageRight = 38;
            ArrangePageAdapter.facingPageBottom = 38;
            ArrangePageAdapter.facingPageWidth = 467;
            ArrangePageAdapter.facingPageHeight = 467;
            // Square facing-page content is 467-42-38 = 387 wide and 467-41-38 = 388 high.
            ArrangePageAdapter.facingPageContentWidth = ArrangePageAdapter.facingPageWidth - ArrangePageAdapter.facingPageLeft - ArrangePageAdapter.facingPageRight;
            ArrangePageAdapter.facingPageContentHeight = ArrangePageAdapter.facingPageHeight - ArrangePageAdapter.facingPageTop - ArrangePageAdapter.facingPageBottom;


            ArrangePageAdapter.previewOffset = 52;
            ArrangePageAdapter.previewLeft = 10;
            ArrangePageAdapter.previewTop = 7;
            ArrangePageAdapter.previewRight = 10;
            ArrangePageAdapter.previewBottom = 13;
            ArrangePageAdapter.previewWidth = 552;
            ArrangePageAdapter.previewHeight = 552;


        } else {// rectangle
            ArrangePageAdapter.coverMarginH = 35;
            ArrangePageAdapter.coverMarginV = 28;
            ArrangePageAdapter.coverSpacing = 12;
            ArrangePageAdapter.coverLeft = 75;
            ArrangePageAdapter.coverTop = 30;
            ArrangePageAdapter.coverRight = 47;
            ArrangePageAdapter.coverBottom = 28;
            ArrangePageAdapter.coverWidth = 507;
            ArrangePageAdapter.coverHeight = 348;
            ArrangePageAdapter.coverContentWidth = ArrangePageAdapter.coverWidth - ArrangePageAdapter.coverLeft - ArrangePageAdapter.coverRight;
            ArrangePageAdapter.coverContentHeight = ArrangePageAdapter.coverHeight - ArrangePageAdapter.coverTop - ArrangePageAdapter.coverBottom;

            ArrangePageAdapter.pageLeft = 38;
            ArrangePageAdapter.pageTop = 30;
            ArrangePageAdapter.pageRight = 39;
            ArrangePageAdapter.pageBottom = 28;
            ArrangePageAdapter.pageWidth = 465;
            ArrangePageAdapter.pageHeight = 348;
            // Rectangle page content is 465-38-39 = 388 wide and 348-30-28 = 290 high.
            ArrangePageAdapter.pageContentWidth = ArrangePageAdapter.pageWidth - ArrangePageAdapter.pageLeft - ArrangePageAdapter.pageRight;
            ArrangePageAdapter.pageContentHeight = ArrangePageAdapter.pageHeight - ArrangePageAdapter.pageTop - ArrangePageAdapter.pageBottom;

            ArrangePageAdapter.facingPageLeft = 40;
            ArrangePageAdapter.facingPageTop = 30;
            ArrangePageAdapter.facingPageRight = 37;
            ArrangePageAdapter.facingPageBottom = 28;
            ArrangePageAdapter.facingPageWidth = 465;
            ArrangePageAdapter.facingPageHeight = 348;
            // Rectangle facing-page content is 465-40-37 = 388 wide and 348-30-28 = 290 high.
            ArrangePageAdapter.facingPageContentWidth = ArrangePageAdapter.facingPageWidth - ArrangePageAdapter.facingPageLeft - ArrangePageAdapter.facingPageRight;
            ArrangePageAdapter.facingPageContentHeight = ArrangePageAdapter.facingPageHeight - ArrangePageAdapter.facingPageTop - ArrangePageAdapter.facingPageBottom;


            ArrangePageAdapter.previewOffset = 52;
            ArrangePageAdapter.previewLeft = 7;
            ArrangePageAdapter.previewTop = 4;
            ArrangePageAdapter.previewRight = 7;
            ArrangePageAdapter.previewBottom = 10;
            ArrangePageAdapter.previewWidth = 550;
            ArrangePageAdapter.previewHeight = 417;
        }


        try {
            // A factor of exactly 1.0 (the L bucket, or no auto-scale) keeps the base values just
            // written. Resetting them at the start of every call is what stops repeated calls from
            // compounding the scale.
            if (Float.compare(scaleFactor, 1.0f) == 0) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each field is scaled and truncated on its own, and content sizes are not recomputed, so
        // they can drift by a pixel. At 0.75, coverWidth 507 becomes 380, left 75 becomes 56 and
        // right 47 becomes 35 (380-56-35 = 289), while coverContentWidth 385 becomes 288.
        ArrangePageAdapter.coverMarginH = (int) (ArrangePageAdapter.coverMarginH * scaleFactor);
        ArrangePageAdapter.coverMarginV = (int) (ArrangePageAdapter.coverMarginV * scaleFactor);
        ArrangePageAdapter.coverSpacing = (int) (ArrangePageAdapter.coverSpacing * scaleFactor);
        ArrangePageAdapter.coverLeft = (int) (ArrangePageAdapter.coverLeft * scaleFactor);
        ArrangePageAdapter.coverTop = (int) (ArrangePageAdapter.coverTop * scaleFactor);
        ArrangePageAdapter.coverRight = (int) (ArrangePageAdapter.coverRight * scaleFactor);
        ArrangePageAdapter.coverBottom = (int) (ArrangePageAdapter.coverBottom * scaleFactor);
        ArrangePageAdapter.coverWidth = (int) (ArrangePageAdapter.coverWidth * scaleFactor);
        ArrangePageAdapter.coverHeight = (int) (ArrangePageAdapter.coverHeight * scaleFactor);
        ArrangePageAdapter.coverContentWidth = (int) (ArrangePageAdapter.coverContentWidth * scaleFactor);
        ArrangePageAdapter.coverContentHeight = (int) (ArrangePageAdapter.coverContentHeight * scaleFactor);
        ArrangePageAdapter.pageLeft = (int) (ArrangePageAdapter.pageLeft * scaleFactor);
        ArrangePageAdapter.pageTop = (int) (ArrangePageAdapter.pageTop * scaleFactor);
        ArrangePageAdapter.pageRight = (int) (ArrangePageAdapter.pageRight * scaleFactor);
        ArrangePageAdapter.pageBottom = (int) (ArrangePageAdapter.pageBottom * scaleFactor);
        ArrangePageAdapter.pageWidth = (int) (ArrangePageAdapter.pageWidth * scaleFactor);
        ArrangePageAdapter.pageHeight = (int) (ArrangePageAdapter.pageHeight * scaleFactor);
        ArrangePageAdapter.pageContentWidth = (int) (ArrangePageAdapter.pageContentWidth * scaleFactor);
        ArrangePageAdapter.pageContentHeight = (int) (ArrangePageAdapter.pageContentHeight * scaleFactor);
        ArrangePageAdapter.facingPageLeft = (int) (ArrangePageAdapter.facingPageLeft * scaleFactor);
        ArrangePageAdapter.facingPageTop = (int) (ArrangePageAdapter.facingPageTop * scaleFactor);
        ArrangePageAdapter.facingPageRight = (int) (ArrangePageAdapter.facingPageRight * scaleFactor);
        ArrangePageAdapter.facingPageBottom = (int) (ArrangePageAdapter.facingPageBottom * scaleFactor);
        ArrangePageAdapter.facingPageWidth = (int) (ArrangePageAdapter.facingPageWidth * scaleFactor);
        ArrangePageAdapter.facingPageHeight = (int) (ArrangePageAdapter.facingPageHeight * scaleFactor);
        ArrangePageAdapter.facingPageContentWidth = (int) (ArrangePageAdapter.facingPageContentWidth * scaleFactor);
        ArrangePageAdapter.facingPageContentHeight = (int) (ArrangePageAdapter.facingPageContentHeight * scaleFactor);
        ArrangePageAdapter.previewOffset = (int) (ArrangePageAdapter.previewOffset * scaleFactor);
        ArrangePageAdapter.previewLeft = (int) (ArrangePageAdapter.previewLeft * scaleFactor);
        ArrangePageAdapter.previewTop = (int) (ArrangePageAdapter.previewTop * scaleFactor);
        ArrangePageAdapter.previewRight = (int) (ArrangePageAdapter.previewRight * scaleFactor);
        ArrangePageAdapter.previewBottom = (int) (ArrangePageAdapter.previewBottom * scaleFactor);
        ArrangePageAdapter.previewWidth = (int) (ArrangePageAdapter.previewWidth * scaleFactor);
        ArrangePageAdapter.previewHeight = (int) (ArrangePageAdapter.previewHeight * scaleFactor);

    }


    /**
     * Gets the spine slot.
     *
     * @return the spine slot
     */
    public PhotoSlotScaled getSpineSlot() {
        // Uses the current book's version and shape. With no current book, the slot's x, y, width,
        // height, extraScale and face are left as PhotoSlotScaled sets them.
        PhotoBook currentPB = PhotoBookManager.getInstance().getCurrentPhotoBook();
        DimensionModel dimensionModel = null;
        if (currentPB != null) {
            dimensionModel = DimensionHelper.getInstance().getDimension(currentPB.getDimensionVersion(),
                    currentPB.isSquare());
        }
        PhotoSlotScaled slot = new PhotoSlotScaled();
        slot.name = "spine_slot";
        if (dimensionModel != null) {
            // With the default geometry the slot spans x from 0.041 to 0.959 and y from 0.25 to
            // 0.75.
            slot.x = dimensionModel.spineX;
            slot.y = dimensionModel.spineY;
            slot.width = dimensionModel.spineW;
            slot.height = dimensionModel.spineH;

            // spineRatio is passed to the slot as its extra scale, alongside the spine font face.
            slot.extraScale = dimensionModel.spineRatio;
            slot.face = dimensionModel.spineFace;
        }
        // These properties are fixed regardless of the model or of whether a book is open.
        slot.placeHolder = "#ffffff";
        slot.maxHeight = 1.0f;
        slot.align = WDCaption.Alignment.LEFT;
        slot.verticalAlign = WDCaption.VerticalAlign.TOP;
        slot.slotTag = PhotoSlotBase.SlotTag.Normal;
        slot.hasBackground = false;

        return slot;
    }

    /**
     * The Class DimensionModel.
     */
    public static class DimensionModel {

        /** The print page width. */
        public float printPageWidth;

        /** The print page height. */
        public float printPageHeight;

        /** The bleed cover left. */
        public float bleedCoverLeft;

        /** The bleed cover right. */
        public float bleedCoverRight;

        /** The bleed cover top. */
        public float bleedCoverTop;

        /** The bleed cover bottom. */
        public float bleedCoverBottom;

        /**
         * Rear-cover bleeds, each summed from block "8"; the right edge also includes "s".
         */
        public float bleedRearLeft;
        public float bleedRearRight;
        public float bleedRearTop;
        public float bleedRearBottom;

        /** The bleed odd page left. */
        public float bleedOddPageLeft;

        /** The bleed odd page right. */
        public float bleedOddPageRight;

        /** The bleed odd page top. */
        public float bleedOddPageTop;

        /** The bleed odd page bottom. */
        public float bleedOddPageBottom;

        /** The bleed even page left. */
        public float bleedEvenPageLeft;

        /** The bleed even page right. */
        public float bleedEvenPageRight;

        /** The bleed even pageTop. */
        public float bleedEvenPageTop;

        /** The bleed even pageBottom. */
        public float bleedEvenPageBottom;

        /**
         * Read from key "r" in block "16". Parsed models default to 0.0917, while
         * getDefaultDimension() sets 0.135.
         */
        public float spineRatio; // .135f;
        /**
         * Font face for the spine caption, copied into the spine slot's face.
         */
        public String spineFace; // "playfairdisplay-regular";
        /**
         * Spine position and size, copied into the spine slot's x, y, width and height.
         */
        public float spineX;
        public float spineY;
        public float spineW;
        public float spineH;
        /**
         * Starts at 0.05; load() overwrites it with the version object's own value when that value
         * is present.
         */
        public float exceedRatio = 0.05f;

        /**
         * The JSON key for parsed models, or VERSION_DEFAULT for models built by
         * getDefaultDimension().
         */
        public String version;
    }
}
