/*
 * Builds ProductTemplate objects that say where a photo goes on a product overlay: the product
 * type, the rectangle used for cropping, an eight-value crop offset row, the overlay size, and
 * string resource ids. The label-based factory combines a product label with the photo's
 * orientation from checkPhotoSize to pick a ProductType, then reads each per-type table at that
 * type's ordinal. The overlay-list factory copies the geometry from one overlay entry instead.
 * Because those tables are indexed by ordinal, the enum's declaration order must stay in step with
 * every one of them.
 */
package com.zalrolix;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.alnoro.wrenda.commonlibrary.c.RegionUtils;
import com.zalrolix.resources.R;
import com.zalrolix.screens.mydeals.MDPhotoEditHelper;
import com.zalrolix.screens.mydeals.list.OverlayList;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.ImageInfo;

/**
 * Instances are plain holders filled in by the static factories below; callers can read or
 * reassign any public field.
 */
public class ProductTemplate {
    // product codes mapped to self service product resources
    public static final androidx.collection.ArrayMap<Integer, Integer> productIdsByCode = new androidx.collection.ArrayMap<>();

    static {
        productIdsByCode.put(5, R.string.self_service_print);
        productIdsByCode.put(16, R.string.self_service_frame);
        productIdsByCode.put(2, R.string.self_service_canvas);
        productIdsByCode.put(10, R.string.self_service_easel);
        // The region is checked once, when the class initialises, so a later region change does
        // not update this entry.
        productIdsByCode.put(19, RegionUtils.isUS() ? R.string.self_service_shirt_us : R.string.self_service_shirt_uk);
        productIdsByCode.put(20, R.string.self_service_pillow);
        productIdsByCode.put(21, R.string.self_service_plate);
        productIdsByCode.put(23, R.string.self_service_wallframe);
        productIdsByCode.put(-10, R.string.self_service_poster);
        productIdsByCode.put(25, R.string.self_service_mug);
        productIdsByCode.put(30, R.string.self_service_ornament);
        productIdsByCode.put(29, R.string.self_service_journal);
        productIdsByCode.put(31, R.string.self_service_grocery);
        productIdsByCode.put(32, R.string.self_service_puzzle);
        productIdsByCode.put(37, R.string.self_service_magnet);
        productIdsByCode.put(27, R.string.self_service_blanket);
        productIdsByCode.put(48, R.string.self_service_mask);
        productIdsByCode.put(49, R.string.self_service_popsocket);
        productIdsByCode.put(42, R.string.self_service_woodenheart);
        productIdsByCode.put(47, R.string.self_service_photobundle);
        productIdsByCode.put(13, R.string.pcu_deals_self_ink_stamp);
        productIdsByCode.put(18, R.string.self_service_giftbox_uk);
        productIdsByCode.put(24, R.string.self_service_tote_uk);
        productIdsByCode.put(35, R.string.self_service_tiles);
        // Codes 35 and 41 both map to self_service_tiles, so a resource id does not identify a
        // single code.
        productIdsByCode.put(36, R.string.self_service_tiles_magiclevel);
        productIdsByCode.put(41, R.string.self_service_tiles);
    }

    /**
     * Returned by checkPhotoSize. It picks the suffix the label factory appends and the overlay
     * entry the list factory chooses.
     */
    public enum PhotoOrientation {
        PHOTO_SQUARE, PHOTO_VERTICAL, PHOTO_HORIZONTAL
    }

    /**
     * Each constant's ordinal indexes printAreas, cropOffsets, pcuProductIds and
     * selfServiceProductIds. A new constant therefore needs an entry at the same position in all
     * four arrays, and reordering constants shifts every lookup.
     */
    public enum ProductType {
        PRINT("print"),
        HOLIDAY_CARD("holidaycard"),
        SELF_INK_STAMP("stamp"),
        WOODEN_HEART("woodenheart"),
        PHOTOBUNDLE("photobundle"),
        BOX("giftbox"),
        BOX_UK("giftbox_uk"),
        CANVAS("canvas"),
        EASEL("easel"),
        FRAME_LANDSCAPE("frame_landscape"),
        FRAME_PORTRAIT("frame_portrait"),
        SHIRT_US("tshirt_us"),
        SHIRT_UK("tshirt_uk"),
        PILLOW("pillow"),
        MASK("mask"),
        PLATE("plate"),
        WALLFRAME_LANDSCAPE("wallframe_landscape"),
        WALLFRAME_PORTRAIT("wallframe_portrait"),
        POSTER_LANDSCAPE("poster_landscape"),
        POSTER_PORTRAIT("poster_portrait"),
        TOTE_US("tote_us"),
        TOTE_UK("tote_uk"),
        MUG("mug"),
        ORNAMENT("ornament"),
        JOURNAL("journal"),
        GROCERY("grocery"),
        PUZZLE("puzzle"),
        MAGNET("magnet"),
        BLANKET("blanket"),
        POPSOCKET("popsocket"),
        DYNAMIC("dynamic"),
        PHOTO_TILE("phototiles"),
        INK_CARDS("inkcards"),
        FC("fc"),
        GIFT("gift"),
        PHOTO_BOOK("photobook");

        /**
         * This is the text fromString compares against; it is also the suffixed name the label
         * factory aims to build.
         */
        private String value;

        ProductType(String v) {
            this.value = v;
        }

        public String getValue() {
            return this.value;
        }

        /**
         * Walks the constants in declaration order and returns the first whose value equals the
         * input ignoring case, or is a case-sensitive prefix of it. For example, canvas_landscape
         * returns CANVAS because canvas is a prefix and no earlier value matches. When several
         * values fit, declaration order decides the winner. Null input, or input with no match,
         * yields null, which the label factory turns into PRINT.
         */
        public static ProductType fromString(String str) {
            if (str != null) {
                for (ProductType item : ProductType.values()) {
                    if (str.equalsIgnoreCase(item.value) ||
                            str.startsWith(item.value)) {
                        return item;
                    }
                }
            }
            return null;
        }
    }

    // indexed by ProductType ordinal
    public static final RectF[] printAreas = new RectF[]{
            // left, top, right, bottom
            new RectF(24, 75, 658, 546),      // PRINT -                0
            new RectF(0, 0, 0, 0),            // HOLIDAY_CARD -         1
            new RectF(0, 0, 0, 0),            // SELF_INK_STAMP -       2
            new RectF(117, 191, 566, 613),    // WOODEN_HEART -         3
            new RectF(0, 0, 0, 0),            // PHOTOBUNDLE -          4
            new RectF(38, 338, 463, 524),     // BOX -                  5
            new RectF(48, 322, 446, 587),     // BOX_UK -               6
            new RectF(172, 47, 513, 475),     // CANVAS -               7
            new RectF(181, 71, 497, 494),     // EASEL -                8
            new RectF(135, 201, 578, 539),    // FRAME_LANDSCAPE -      9
            new RectF(200, 111, 515, 574),    // FRAME_PORTRAIT -       10
            new RectF(204, 160, 488, 448),    // SHIRT_US - front -     11
            new RectF(205, 160, 488, 495),    // SHIRT_UK - front -     12
            new RectF(46, 75, 642, 630),      // PILLOW -               13
            new RectF(0, 0, 0, 0),            // MASK -                 14
            new RectF(92, 102, 579, 588),     // PLATE -                15
            new RectF(158, 198, 519, 482),    // WALLFRAME_LANDSCAPE -  16
            new RectF(193, 153, 478, 516),    // WALLFRAME_PORTRAIT -   17
            new RectF(115, 143, 614, 477),    // POSTER_LANDSCAPE -     18
            new RectF(177, 59, 514, 560),     // POSTER_PORTRAIT -      19
            new RectF(148, 248, 540, 642),    // TOTE_US -              20
            new RectF(61, 104, 618, 606),     // TOTE_UK -              21
            new RectF(358, 196, 627, 483),    // MUG -                  22
            new RectF(289, 280, 489, 566),    // ORNAMENT -             23
            new RectF(149, 60, 548, 604),     // JOURNAL -              24
            new RectF(160, 278, 494, 648),    // GROCERY -              25
            new RectF(0, 0, 0, 0),            // PUZZLE -               26
            new RectF(173, 197, 382, 484),    // MAGNET -               27
            new RectF(0, 0, 0, 0),            // BLANKET -              28
            new RectF(0, 0, 0, 0),            // POPSOCKET -            29
            new RectF(0, 0, 0, 0),            // DYNAMIC                30
            new RectF(0, 0, 0, 0),            // PHOTOTILE -            31
            new RectF(0, 0, 0, 0),            // INK_CARDS -            32
            new RectF(0, 0, 0, 0),            // FC -                   33
            new RectF(0, 0, 0, 0),            // GIFT -                 34
            new RectF(76, 164, 611, 492)      // PHOTO_BOOK -           35
    };

    /**
     * One row of eight ints per ProductType constant, 36 rows in enum order like printAreas. Many
     * rows carry no label, so position alone ties a row to its type. The chosen row is assigned to
     * cropOffset by reference.
     */
    public static final int[][] cropOffsets = new int[][]{
            new int[]{0, 101, -68, 0, 0, -96, 74, 0},
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},      // HOLIDAY_CARD
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},      // WOODEN_HEART
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},
            new int[]{20, 0, 0, 0, 0, 0, 0, 0},
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},
            new int[]{0, 5, -14, 0, 0, -15, 14, 0},
            new int[]{0, 13, -5, 0, 0, -29, 9, 0},
            new int[]{0, 3, -14, 0, 0, -23, 18, 0},
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},      // SHIRT_US - front
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},      // SHIRT_UK - front
            new int[]{96, 0, 0, 20, -49, 0, 0, -58},
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},      // MASK
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},      // PLATE
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},      // WALLFRAME_LANDSCAPE
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},      // WALLFRAME_PORTRAIT
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},      // POSTER_LANDSCAPE
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},      // POSTER_PORTRAIT
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},      // TOTE_US
            new int[]{0, 100, -114, 0, 0, -94, 112, 0}, //TOTE_UK
            new int[]{0, 8, -31, 0, 0, -58, 31, -32},   //MUG
            new int[]{31, 0, 0, 21, -25, 0, 0, -22},
            new int[]{0, 0, -14, 11, -14, 0, 0, -8},
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},      // GROCERY
            new int[]{0, 28, -30, 0, 0, -20, 38, 0},//PUZZLE
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},      // MAGNET
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},      // BLANKET
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},      // POPSOCKET
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},      // DYNAMIC
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},      // PHOTOTILE
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},      // INK_CARDS
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},      // FC
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},      // GIFT
            new int[]{0, 0, 0, 0, 0, 0, 0, 0}       // PHOTO_BOOK
    };

    /**
     * Four photo tile regions. Row i here pairs with row i of phototileOffsets, and both are
     * assigned together when the working label starts with the photo tile prefix.
     */
    public static final RectF[] phototileAreas = new RectF[]{
            // left, top, right, bottom
            new RectF(113, 48, 361, 315),
            new RectF(374, 73, 589, 319),
            new RectF(117, 332, 363, 592),
            new RectF(376, 340, 596, 585)
    };
    /**
     * Must keep the same row count and order as phototileAreas, because the factory hands the two
     * over as one pair.
     */
    public static final int[][] phototileOffsets = new int[][]{
            new int[]{5, 0, 2, -57, -3, -3, 0, 21},
            new int[]{0, 1, 2, -4, -1, -2, -1, 19},
            new int[]{1, 0, 4, 0, -2, -10, -4, 7},
            new int[]{2, 3, 5, -1, -2, -8, -4, 3}
    };

    /**
     * Only index 0 is read, so every label-based template gets an overlay 684 px wide (672 + 12).
     * defaultHeights gives the same 684 px height.
     */
    public static final int[] defaultWidths = new int[]{
            672 + 12
    };
    public static final int[] defaultHeights = new int[]{
            672 + 12
    };

    /* product resources in the order of enum ProductType */
    public static final int[] pcuProductIds = new int[]{
            R.string.normal_print,                  // PRINT -                        0
            R.string.pcu_deals_holiday_card,        // HOLIDAY_CARD -                 1
            R.string.pcu_deals_self_ink_stamp,      // SELF_INK_STAMP -
            R.string.pcu_deals_woodenheart_default, // WOODEN_HEART -                 3
            R.string.self_service_photobundle,         // PHOTOBUNDLE -
            R.string.pcu_deals_box,                 // BOX                            5
            R.string.pcu_deals_box_uk,              // BOX_UK -
            R.string.pcu_deals_canvas,              // CANVAS -                       7
            R.string.pcu_deals_easel,               // EASEL -
            R.string.pcu_deals_frame_landscape_black,   // FRAME_LANDSCAPE -
            R.string.pcu_deals_frame_portrait_black,    // FRAME_PORTRAIT -
            R.string.pcu_deals_shirt_us,            // SHIRT_US -                     11
            R.string.pcu_deals_shirt_uk,            // SHIRT_UK -
            R.string.pcu_deals_pillow,              // PILLOW -                       13
            R.string.self_service_mask,                // MASK -
            R.string.pcu_deals_plate,               // PLATE -                        15
            R.string.pcu_deals_wallframe_landscape, // WALLFRAME_LANDSCAPE -
            R.string.pcu_deals_wallframe_portrait,  // WALLFRAME_PORTRAIT -
            R.string.pcu_deals_poster_landscape,    // POSTER_LANDSCAPE -             18
            R.string.pcu_deals_poster_portrait,     // POSTER_PORTRAIT -
            R.string.pcu_deals_tote_us,             // TOTE_US -                      20
            R.string.pcu_deals_tote_uk,             // TOTE_UK -
            R.string.pcu_deals_mug,                 // MUG -                          22
            R.string.pcu_deals_ornament,            // ORNAMENT -
            R.string.pcu_deals_journal,             // JOURNAL -                      24
            R.string.pcu_deals_grocery,             // GROCERY -
            R.string.self_service_puzzle,              // PUZZLE -                       26
            R.string.pcu_deals_magnet,              // MAGNET -
            R.string.self_service_blanket,             // BLANKET -
            R.string.self_service_popsocket,           // POPSOCKET -
            R.string.normal_print,                  // DYNAMIC                        30
            R.string.pcu_deals_photo_tiles,         // PHOTOTILE -
            R.string.pcu_deals_inkcards,            // INKCARDS -
            R.string.pcu_deals_fc,                  // FC -
            R.string.self_deals_fg,                 // GIFT
            R.string.pcu_deals_fppb_hardcover       //PHOTO_BOOK
    };

    //This must be consistent with ProductType
    public static final int[] selfServiceProductIds = new int[]{
            R.string.self_service_print,                    // PRINT -                        0
            R.string.self_deals_holiday_card,               // HOLIDAY_CARD -
            R.string.pcu_deals_self_ink_stamp,              // SELF_INK_STAMP -
            R.string.self_service_woodenheart,              // WOODEN_HEART -
            R.string.self_service_photobundle,              // PHOTOBUNDLE -
            R.string.self_service_giftbox,                  // BOX                            5
            R.string.self_service_giftbox_uk,               // BOX_UK -
            R.string.self_service_canvas,                   // CANVAS -                       7
            R.string.self_service_easel,                    // EASEL -
            R.string.self_service_frame,                    // FRAME_LANDSCAPE -
            R.string.self_service_frame,                    // FRAME_PORTRAIT -
            R.string.self_service_shirt_us,                 // SHIRT_US -                     11
            R.string.self_service_shirt_uk,                 // SHIRT_UK -
            R.string.self_service_pillow,                   // PILLOW -                       13
            R.string.self_service_mask,                     // MASK -
            R.string.self_service_plate,                    // PLATE -                        15
            R.string.self_service_wallframe,                // WALLFRAME_LANDSCAPE -
            R.string.self_service_wallframe,                // WALLFRAME_PORTRAIT -
            R.string.self_service_poster,                   // POSTER_LANDSCAPE -             18
            R.string.self_service_poster,                   // POSTER_PORTRAIT -
            R.string.self_service_tote_us,                  // TOTE_US -                      20
            R.string.self_service_tote_uk,                  // TOTE_UK -
            R.string.self_service_mug,                      // MUG -                          22
            R.string.self_service_ornament,                 // ORNAMENT -
            R.string.self_service_journal,                  // JOURNAL -                      24
            R.string.self_service_grocery,                  // GROCERY -
            R.string.self_service_puzzle,                   // PUZZLE                         26
            R.string.self_service_magnet,                   // MAGNET -
            R.string.self_service_blanket,                  // BLANKET -
            R.string.self_service_popsocket,                // POPSOCKET -
            R.string.normal_print,                          // DYNAMIC                        30
            R.string.self_service_tiles,                    // PHOTOTILE -
            R.string.self_service_inkcards,                 // INKCARDS -
            R.string.pcu_deals_fc,                          // FC -
            R.string.self_deals_fg,                         // GIFT -
            R.string.self_service_print                     // PHOTO_BOOK -
    };

    /**
     * Three standalone rectangles outside the ordinal tables. RectF takes them as left, top,
     * right, bottom.
     */
    public static final RectF squareArea = new RectF(394, 97, 630, 333);
    public static final RectF wideArea = new RectF(92, 508, 932, 985);
    public static final RectF bannerArea = new RectF(107, 279, 1484, 465);
    /**
     * Three mug regions, assigned with mugOffsets when the working label starts with the mug
     * prefix. Index i of both arrays belongs to the same region.
     */
    public static final RectF[] mugAreas = new RectF[]{
            new RectF(62, 52, 201, 211),
            new RectF(239, 131, 417, 321),
            new RectF(85, 93, 183, 274)
    };

    /**
     * Three magnet regions, assigned with magnetOffsets when the working label starts with the
     * magnet prefix. Each index pairs with the same index in magnetOffsets.
     */
    public static final RectF[] magnetAreas = new RectF[]{
            // left, top, right, bottom
            new RectF(185, 190, 362, 438),
            new RectF(385, 89, 619, 257),
            new RectF(397, 312, 572, 550)
    };
    /**
     * Row count and order must match mugAreas, since the two are assigned as a pair.
     */
    public static final int[][] mugOffsets = new int[][]{
            new int[]{0, 17, 103, 18, -1, -8, 14, 0},
            new int[]{0, 66, -75, 0, 0, -66, 72, 0},
            new int[]{34, 0, 0, 29, -32, 0, 0, -35}
    };
    /**
     * Row count and order must match magnetAreas, since the two are assigned as a pair.
     */
    public static final int[][] magnetOffsets = new int[][]{
            new int[]{0, 23, -29, 0, -3, -3, 0, 21},
            new int[]{18, 0, 0, 22, -19, 0, 0, -31},
            new int[]{0, 35, 0, 24, -40, 0, 0, -28}
    };

    /**
     * Never null once the label factory returns, because of its PRINT fallback. The overlay
     * factory always sets DYNAMIC.
     */
    public ProductType productType;
    /**
     * For label-based templates this is the shared static RectF from printAreas, not a copy.
     * Changing it would change what every later template of that type receives.
     */
    public RectF printArea;                       // real area for photo cropping
    /**
     * For label-based templates this is the shared cropOffsets row. For overlay templates it is
     * the overlay's margins array itself.
     */
    public int[] cropOffset;                // photo cropping offset
    public int overlayWidth;                      // width in px of overlay
    public int overlayHeight;                     // height in px of overlay
    /**
     * Left at 0 by the overlay factory, which sets only selfServiceProductId.
     */
    public int pcuProductId;                      // PCU product resource
    public int selfServiceProductId;              // Self Service product resource
    /**
     * Set only by the overlay factory, from the overlay entry's url; overlayKey comes from its
     * sampleUrl.
     */
    public String overlayLabel;                   // overlay label
    public String overlayKey;                     // overlay key
    public Bitmap photo;                          // photo bitmap as user-generated product picture
    /**
     * Stays null unless the working label starts with the photo tile, mug or magnet prefix. In
     * those cases areaOffsets is set alongside it.
     */
    public RectF[] areas;                         // for mug / phototile / magnet
    public int[][] areaOffsets;                   // for mug / phototile / magnet
    public ProductTemplate.PhotoOrientation photoOrientation;

    /**
     * An instance field, so every template allocates its own four rectangles rather than sharing
     * one static array.
     */
    public final RectF photoAreas[] = {
            // left, top, right, bottom
            new RectF(89, 78, 430, 327),
            new RectF(311, 243, 673, 546),
            new RectF(159, 324, 344, 559),
            new RectF(32, 355, 202, 587)
    };

    /**
     * One eight-int row per photoAreas rectangle, in the same order.
     */
    public final int[][] photoOffsets = {
            new int[]{24, 0, 0, 14, -14, 0, 0, -16},
            new int[]{0, 64, -52, 0, -2, -69, 49, 0},
            new int[]{0, 31, -45, 0, 0, -30, 45, 0},
            new int[]{0, 29, -45, 0, 0, -29, 37, 0}
    };

    /**
     * Returns null for a null or empty label. Otherwise it returns a template with every
     * ordinal-indexed field filled. The bitmap decides orientation when present; otherwise the
     * given width and height do.
     */
    public static ProductTemplate createTemplate(Bitmap bitmap, int width, int height, String productLabel) {

        if (productLabel == null || productLabel.isEmpty()) {
            return null;
        }

        ProductTemplate template = new ProductTemplate();
        // Orientation must be known before the label is mapped, since it picks the _landscape,
        // _portrait or _square suffix.
        template.photoOrientation = checkPhotoSize(bitmap, width, height);
        String workLabel = productLabel;

        // A label equal to or starting with the BOX value, or the literal exp_shipping_up, maps
        // straight to BOX_UK with no orientation suffix. workLabel keeps the caller's text for the
        // area checks below.
        if (workLabel.equals(ProductType.BOX.getValue()) || workLabel.startsWith(ProductType.BOX.getValue()) || workLabel.equals("exp_shipping_up")) {
            template.productType = ProductType.BOX_UK;
        } else if (workLabel.equals("gift")) {
            template.productType = ProductType.GIFT;
        } else {
            // The large-print prefix depends on region. A matching label is swapped for the poster
            // label before the suffix step, so it then follows the poster rules.
            if (workLabel.startsWith(RegionUtils.isUS() ? "print_20x30m" : "print_24x36m")) {
                // large prints are handled as posters
                workLabel = com.zalrolix.screens.mydeals.upsell.ProductType.POSTER.getValue();
            }

            // according to the work label to find the correct template
            String newType;
            // Builds a candidate name from the text before the first underscore plus a suffix.
            // Splitting a label with no underscore returns the whole label, so canvas with a
            // horizontal photo becomes canvas_landscape.
            switch (template.photoOrientation) {
                case PHOTO_HORIZONTAL:
                    // "card_landscape"
                    newType = workLabel.split("_")[0] + "_landscape";
                    break;
                case PHOTO_VERTICAL:
                    // "box_portrait"
                    newType = workLabel.split("_")[0] + "_portrait";
                    break;
                // Square photos keep most labels whole. A tshirt gets _square, and wall frames and
                // posters take _portrait because no square variant exists in the enum.
                case PHOTO_SQUARE:
                    // shirt is treated specially
                    if (workLabel.startsWith(com.zalrolix.screens.mydeals.upsell.ProductType.TSHIRT.getValue())) {
                        newType = workLabel.split("_")[0] + "_square";
                    } else if (workLabel.startsWith(com.zalrolix.screens.mydeals.upsell.ProductType.WALLFRAME.getValue())
                            || workLabel.startsWith(com.zalrolix.screens.mydeals.upsell.ProductType.POSTER.getValue())) {
                        newType = workLabel.split("_")[0] + "_portrait";
                    } else {
                        newType = "" + workLabel;
                    }
                    break;
                // Not reached in practice, because checkPhotoSize only returns one of the three
                // constants.
                default:
                    newType = "" + workLabel;
                    break;
            }

            // Tote and tshirt names are replaced outright by the region variant, discarding any
            // suffix added above. The new strings equal the TOTE_US, TOTE_UK, SHIRT_US and
            // SHIRT_UK values exactly.
            if (newType.startsWith(com.zalrolix.screens.mydeals.upsell.ProductType.TOTE.getValue())) {
                newType = RegionUtils.isUS() ? "tote_us" : "tote_uk";
            } else if (newType.startsWith(com.zalrolix.screens.mydeals.upsell.ProductType.TSHIRT.getValue())) {
                newType = RegionUtils.isUS() ? "tshirt_us" : "tshirt_uk";
            }

            // From here on workLabel holds the derived name, so the area prefix checks below test
            // it, not the caller's original label.
            workLabel = newType;
            template.productType = ProductType.fromString(workLabel);
        }

        template.photo = bitmap;
        // An unmatched label becomes PRINT, so it takes index 0 in every table below.
        if (template.productType == null) {
            // fall back to print if there is no product type
            template.productType = ProductType.PRINT;
        }
        // All four lookups use the same ordinal. Each array needs an entry for every constant, or
        // this throws ArrayIndexOutOfBoundsException.
        template.printArea = printAreas[template.productType.ordinal()];
        template.cropOffset = cropOffsets[template.productType.ordinal()];
        // Label-based templates always take the single default overlay size rather than a per-type
        // one.
        template.overlayWidth = defaultWidths[0];
        template.overlayHeight = defaultHeights[0];
        template.pcuProductId = pcuProductIds[template.productType.ordinal()];
        template.selfServiceProductId = selfServiceProductIds[template.productType.ordinal()];
        // The checks run in this order and only the first match assigns areas. The photo tile
        // value is lower-cased before comparing, while the mug and magnet values are used as they
        // are.
        if (workLabel.startsWith(com.zalrolix.screens.mydeals.upsell.ProductType.PHOTOTILE.getValue().toLowerCase())) {
            template.areas = phototileAreas;
            template.areaOffsets = phototileOffsets;
        } else if (workLabel.startsWith(com.zalrolix.screens.mydeals.upsell.ProductType.MUG.getValue())) {
            template.areas = mugAreas;
            template.areaOffsets = mugOffsets;
        } else if (workLabel.startsWith(com.zalrolix.screens.mydeals.upsell.ProductType.MAGNET.getValue())) {
            template.areas = magnetAreas;
            template.areaOffsets = magnetOffsets;
        }
        return template;
    }

    /**
     * Builds a DYNAMIC template from an overlay list. It returns null when the list or its
     * overlays are null or empty, after already creating a partial template that is then
     * discarded.
     */
    public static ProductTemplate createTemplate(Bitmap bitmap, int width, int height, OverlayList overlayList) {
        ProductTemplate template = new ProductTemplate();
        template.photoOrientation = checkPhotoSize(bitmap, width, height);
        template.photo = bitmap;
        template.productType = ProductType.DYNAMIC;
        template.selfServiceProductId = R.string.self_service_print;

        if (overlayList == null || overlayList.getOverlays() == null || overlayList.getOverlays().isEmpty()) {
            return null;
        }

        ImageInfo overlay = overlayList.getDefaultOverlay();
        // Orientation only matters when exactly two overlays exist. Horizontal photos take the
        // landscape entry, and vertical and square photos take portrait; any other count keeps the
        // default overlay.
        if (overlayList.getOverlays().size() == 2) {
            switch (template.photoOrientation) {
                case PHOTO_HORIZONTAL:
                    overlay = overlayList.getOverlay("landscape");
                    break;
                case PHOTO_VERTICAL:
                case PHOTO_SQUARE:
                    overlay = overlayList.getOverlay("portrait");
                    break;
                default:
                    break;
            }
        }

        // A missing "landscape" or "portrait" entry falls back to the default overlay.
        if (overlay == null) {
            overlay = overlayList.getDefaultOverlay();
        }
        // The int cast drops any fractional part of the overlay's width and height.
        template.overlayWidth = (int) overlay.width;          // width in px
        template.overlayHeight = (int) overlay.height;        // height in px
        //x1 & y1 -- upper left coordinates
        //x2 & y2 -- lower right coordinates.
        template.printArea = new RectF(overlay.left, overlay.top, overlay.right, overlay.bottom);
        // The margins array is shared, not copied, so a change made through cropOffset also shows
        // up in the overlay entry.
        template.cropOffset = overlay.margins;       // photo cropping offset
        template.overlayLabel = overlay.url;              // overlay label name
        template.overlayKey = overlay.sampleUrl;

        return template;
    }

    /**
     * Determines the photo orientation from the bitmap, or from the given size when there is no bitmap.
     */
    public static PhotoOrientation checkPhotoSize(Bitmap bitmap, int width, int height) {
        // Without a bitmap the given size decides: equal sides mean square, a larger height means
        // vertical, and anything else is horizontal. For example, width 600 and height 800 gives
        // PHOTO_VERTICAL.
        if (bitmap == null) {
            return width == height ? PhotoOrientation.PHOTO_SQUARE : height > width ? PhotoOrientation.PHOTO_VERTICAL : PhotoOrientation.PHOTO_HORIZONTAL;
        } else {
            // With a bitmap, the width and height arguments are ignored. The helper's near-square
            // test runs first, so a bitmap that passes it counts as square even if its sides
            // differ.
            return MDPhotoEditHelper.isAlmostSquareBitmap(bitmap) ? PhotoOrientation.PHOTO_SQUARE : bitmap.getHeight() > bitmap.getWidth() ? PhotoOrientation.PHOTO_VERTICAL : PhotoOrientation.PHOTO_HORIZONTAL;
        }
    }
}
