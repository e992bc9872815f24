/*
 * Builds, for a chosen upsell product, a template that places a photo on that product's preview
 * card. createUpsellTemplate turns the photo's orientation, as reported by the inherited
 * checkPhotoSize, into an index from 0 to 2. It then copies the matching entries from this class's
 * parallel static tables into the template's crop rectangle, width, height, margin array and,
 * where the product has one, an overlay image URI. Each product owns a group of arrays that must
 * stay aligned by index, and some groups split further by region through RegionUtils or by the
 * deluxe flag of McRibDeluxeManager. Photo bundles bypass the tables and take their size in inches
 * from the size description, and blankets pick one of two table groups by the ratio parsed from
 * the size label.
 */
package com.zalrolix.screens.mydeals.upsell.template;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;

import com.alnoro.wrenda.commonlibrary.c.RegionUtils;
import com.zalrolix.resources.AppResources.drawable;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController.SizeDescription;
import com.zalrolix.screens.mydeals.upsell.product.McBlanket.template.TemplateManager;
import com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe.McRibDeluxeManager;

/**
 * UpsellTemplate defines a class for an upsell product template
 */
public class UpsellTemplate extends PhotoSizeChecker {
    public String imageUri;

    /**
     * Builds a template from the photo size alone, with no bitmap, crop rectangle or margins.
     * Width and height are the inch sizes cast to int, which truncates, so 5.5 by 7.9 becomes 5 by
     * 7. A null size gives 4 by 6.
     */
    private static UpsellTemplate createPhotoBundle(SizeDescription sizeDescription) {
        UpsellTemplate template = new UpsellTemplate();
        template.widthValue = (sizeDescription == null ? 4 : (int)sizeDescription.widthInches);
        template.heightValue = (sizeDescription == null ? 6 : (int)sizeDescription.heightInches);
        return template;
    }

    /**
     * Create UpSell template for the certain product
     * @param product product type @see ProductType
     * @param defaultPhotoSize If bitmap is null, defaultPhotoSize is used for providing image format
     * @param bitmap opt image bitmap (can be null)
     * @return the template, or null for a blanket without a photo size
     */
    public static UpsellTemplate createUpsellTemplate(Bitmap bitmap,
                                                      SizeDescription defaultPhotoSize,
                                                      ProductType product) {
        // Works in three steps: find the orientation index, pick the product's tables with that
        // index, then copy the entries into this new template. The index stays 0 when there is
        // neither a bitmap nor a default size.
        UpsellTemplate template = new UpsellTemplate();
        // The bitmap is set only in the bitmap branch below, so a template built from a default
        // size alone carries no image.
        template.bitmap = null;
        int descriptionIndex = 0;

        if (bitmap != null) {
            // do a size check
            PhotoOrientation photoType = UpsellTemplate.checkPhotoSize(defaultPhotoSize, bitmap);
            // The ordinal is used directly as the table index, so the three-entry tables must list
            // entries in PhotoOrientation's declaration order. Reordering those constants reads
            // the wrong entry, and a fourth constant would index past every three-entry array.
            descriptionIndex = photoType.ordinal();
            template.bitmap = bitmap;
        } else if (defaultPhotoSize != null) {
            // With no bitmap, the one-argument overload decides the orientation from the size
            // description alone.
            PhotoOrientation photoType = UpsellTemplate.checkPhotoSize(defaultPhotoSize);
            descriptionIndex = photoType.ordinal();
        }

        // Switching on a null product throws NullPointerException before any table is read. A
        // product value without a case here falls through and returns a template with only the
        // bitmap and the enabled default set.
        switch (product) {
            case CANVAS_SHIP:
                // The deluxe flag is read from the shared manager on every call, so the same photo
                // gets different tables once that flag changes between calls.
                if (McRibDeluxeManager.getInstance().isDeluxe()) {
                    // These assignments share the table's RectF and margin array rather than
                    // copying them. Any change made through a template therefore alters the entry
                    // that every later template for that product and index receives. The same
                    // holds for every case below.
                    template.cropRect = CanvasDeluxeRects[descriptionIndex];
                    template.widthValue = CanvasDeluxeWidths[descriptionIndex];
                    template.heightValue = CanvasDeluxeHeights[descriptionIndex];
                    template.extras = CanvasDeluxeMargins[descriptionIndex];
                } else {
                    template.cropRect = CanvasRects[descriptionIndex];
                    template.widthValue = CanvasWidths[descriptionIndex];
                    template.heightValue = CanvasHeights[descriptionIndex];
                    template.extras = CanvasMargins[descriptionIndex];
                }
                break;
            case PLATE:
                // All three plate entries are identical, so a plate looks the same whatever the
                // orientation index.
                template.imageUri = "drawable://" + PlateOverlays[descriptionIndex];
                template.cropRect = PlateRects[descriptionIndex];
                template.widthValue = PlateWidths[descriptionIndex];
                template.heightValue = PlateHeights[descriptionIndex];
                template.extras = PlateMargins[descriptionIndex];
                break;
            case MUG:
                template.cropRect = MugRects[descriptionIndex];
                template.widthValue = MugWidths[descriptionIndex];
                template.heightValue = MugHeights[descriptionIndex];
                template.extras = MugMargins[descriptionIndex];
                break;
            case ORNAMENT:
                template.imageUri = "drawable://" + OrnamentOverlays[descriptionIndex];
                template.cropRect = OrnamentRects[descriptionIndex];
                template.widthValue = OrnamentWidths[descriptionIndex];
                template.heightValue = OrnamentHeights[descriptionIndex];
                template.extras = OrnamentMargins[descriptionIndex];
                break;
            case TOTE:
                // isUS() is read once per field here, and all five reads must agree so that every
                // tote field comes from the same group. Every region other than the US uses the Uk
                // tables.
                template.imageUri = "drawable://" + (RegionUtils.isUS() ? ToteUsOverlays[descriptionIndex] : ToteUkOverlays[descriptionIndex]);
                template.cropRect = (RegionUtils.isUS() ? ToteUsRects[descriptionIndex] : ToteUkRects[descriptionIndex]);
                template.widthValue = (RegionUtils.isUS() ? ToteUsWidths[descriptionIndex] : ToteUkWidths[descriptionIndex]);
                template.heightValue = (RegionUtils.isUS() ? ToteUsHeights[descriptionIndex] : ToteUkHeights[descriptionIndex]);
                template.extras = (RegionUtils.isUS() ? ToteUsMargins[descriptionIndex] : ToteUkMargins[descriptionIndex]);
                break;
            case WALLFRAME:
                template.cropRect = WallFrameRects[descriptionIndex];
                template.widthValue = WallFrameWidths[descriptionIndex];
                template.heightValue = WallFrameHeights[descriptionIndex];
                template.extras = WallFrameMargins[descriptionIndex];
                break;
            case EASEL:
                template.imageUri = "drawable://" + EaselOverlays[descriptionIndex];
                template.cropRect = EaselRects[descriptionIndex];
                template.widthValue = EaselWidths[descriptionIndex];
                template.heightValue = EaselHeights[descriptionIndex];
                template.extras = EaselMargins[descriptionIndex];
                break;
            case JOURNAL:
                template.cropRect = JournalRects[descriptionIndex];
                template.widthValue = JournalWidths[descriptionIndex];
                template.heightValue = JournalHeights[descriptionIndex];
                template.extras = JournalMargins[descriptionIndex];
                break;
            case POSTER:
                template.imageUri = "drawable://" + PosterOverlays[descriptionIndex];
                template.cropRect = PosterRects[descriptionIndex];
                template.widthValue = PosterWidths[descriptionIndex];
                template.heightValue = PosterHeights[descriptionIndex];
                template.extras = PosterMargins[descriptionIndex];
                break;
            case PILLOW:
                template.imageUri = "drawable://" + PillowOverlays[descriptionIndex];
                template.cropRect = PillowRects[descriptionIndex];
                template.widthValue = PillowWidths[descriptionIndex];
                template.heightValue = PillowHeights[descriptionIndex];
                template.extras = PillowMargins[descriptionIndex];
                break;
            case TSHIRT:
                // The T-shirt splits on isUK instead of isUS. Only the UK gets the taller rects
                // (bottom 793 against 724), and every other region, the US included, gets the Us
                // rects. Widths, heights and margins are shared by both regions.
                if (RegionUtils.isUK()) {// UK
                    template.cropRect = TShirtUkRects[descriptionIndex];
                } else {
                    template.cropRect = TShirtUsRects[descriptionIndex];
                }
                template.widthValue = TShirtWidths[descriptionIndex];
                template.heightValue = TShirtHeights[descriptionIndex];
                template.extras = TShirtMargins[descriptionIndex];
                break;
            case PHOTOBUNDLE:
                // Returns a different object, so the template built above is dropped along with
                // any bitmap. The photo bundle's size comes from defaultPhotoSize, not from the
                // orientation index.
                return createPhotoBundle(defaultPhotoSize);
            case GROCERY:
                template.imageUri = "drawable://" + GroceryOverlays[descriptionIndex];
                template.cropRect = GroceryRects[descriptionIndex];
                template.widthValue = GroceryWidths[descriptionIndex];
                template.heightValue = GroceryHeights[descriptionIndex];
                template.extras = GroceryMargins[descriptionIndex];
                break;
            case MAGNET:
                template.imageUri = "drawable://" + MagnetOverlays[descriptionIndex];
                template.cropRect = MagnetRects[descriptionIndex];
                template.widthValue = MagnetWidths[descriptionIndex];
                template.heightValue = MagnetHeights[descriptionIndex];
                template.extras = MagnetMargins[descriptionIndex];
                break;
            case PUZZLE:
                // With no bitmap and index 0, the puzzle uses index 2 instead. In both puzzle
                // groups, index 2 repeats index 0's landscape overlay, rect and size, while index
                // 1 is the portrait entry.
                if (bitmap == null && descriptionIndex == 0) {
                    descriptionIndex = 2;
                }
                // isUS() picks the US puzzle group; every other region uses the plain Puzzle
                // tables.
                template.imageUri = "drawable://" + (RegionUtils.isUS() ? PuzzleUsOverlays[descriptionIndex] : PuzzleOverlays[descriptionIndex]);
                template.cropRect = (RegionUtils.isUS() ? PuzzleUsRects[descriptionIndex] : PuzzleRects[descriptionIndex]);
                template.widthValue = (RegionUtils.isUS() ? PuzzleUsWidths[descriptionIndex] : PuzzleWidths[descriptionIndex]);
                template.heightValue = (RegionUtils.isUS() ? PuzzleUsHeights[descriptionIndex] : PuzzleHeights[descriptionIndex]);
                template.extras = (RegionUtils.isUS() ? PuzzleUsMargins[descriptionIndex] : PuzzleMargins[descriptionIndex]);
                break;
            case BLANKET:
                // A blanket needs the size label to choose its tables, so without a default size
                // the caller gets null, even when a bitmap was given.
                if (defaultPhotoSize == null) {
                    return null;
                }

                // The ratio is looked up by the sides of the plain label (the blanket's inches in
                // every region; widthInches is that divided by 2.5 in the metric countries).
                String[] blanketSize = defaultPhotoSize.plainLabel.split("\u00D7");
                TemplateManager.RatioType type =
                        TemplateManager.getRatioType(Integer.parseInt(blanketSize[0]), Integer.parseInt(blanketSize[1]));
                // Any ratio type other than the three listed reaches default, which leaves the
                // rect, size, margins and imageUri unset but still returns the template.
                switch (type) {
                    // 30x40 and 60x80 share one table group because both sides scale by two: 30/40
                    // and 60/80 are both 0.75.
                    case ratio_30x40:
                    case ratio_60x80:
                        template.imageUri = "drawable://" + Blanket30x40Overlays[descriptionIndex];
                        template.cropRect = Blanket30x40Rects[descriptionIndex];
                        template.widthValue = Blanket30x40Widths[descriptionIndex];
                        template.heightValue = Blanket30x40Heights[descriptionIndex];
                        template.extras = Blanket30x40Margins[descriptionIndex];
                        break;
                    case ratio_50x60:
                        template.imageUri = "drawable://" + Blanket50x60Overlays[descriptionIndex];
                        template.cropRect = Blanket50x60Rects[descriptionIndex];
                        template.widthValue = Blanket50x60Widths[descriptionIndex];
                        template.heightValue = Blanket50x60Heights[descriptionIndex];
                        template.extras = Blanket50x60Margins[descriptionIndex];
                        break;
                    default:
                        break;
                }
                break;
            case WOODENHEART:
                template.imageUri = "drawable://" + WoodenHeartOverlays[descriptionIndex];
                template.cropRect = WoodenHeartRects[descriptionIndex];
                template.widthValue = WoodenHeartWidths[descriptionIndex];
                template.heightValue = WoodenHeartHeights[descriptionIndex];
                template.extras = WoodenHeartMargins[descriptionIndex];
                break;
            case TILE:
                // Tile ignores the orientation index and always reads entry 0, the only entry in
                // each tile table. Passing the computed ordinal could run past those one-element
                // arrays.
                template.imageUri = "drawable://" + TileOverlays[0];
                template.cropRect = TileRects[0];
                template.widthValue = TileWidths[0];
                template.heightValue = TileHeights[0];
                template.extras = TileMargins[0];
                break;
        }

        // Returned even when the switch set nothing but the bitmap.
        return template;
    }

    ///
    /// Photo position & size data for upsell cards
    ///
    public boolean enabled = true;   // enable or disable the card

    // Templates with no entry for the first photo size
    public static final RectF[]  PortraitLandscapeRects = new RectF[] {new RectF(0, 0, 0, 0),
                                                                         new RectF(148, 137, 708, 965),
                                                                         new RectF(179, 115, 956, 703),};
    /**
     * Every margin row in this class holds eight ints. A row is handed to the template as extras
     * without being changed.
     */
    public static final int[][]  PortraitLandscapeMargins = new int[][] {new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                                         new int[] {0, 14, -22, 0, 0, -20, 30, 10},
                                                                         new int[] {0, 20, -12, 0, 0, -44, 20, 0},};
    /**
     * Index 1 is taller than wide (814 by 1100) and index 2 wider than tall (1100 by 812),
     * matching the rects: 560 by 828 and 777 by 588.
     */
    public static final int[]    PortraitLandscapeWidths = new int[] {0, 814, 1100};
    public static final int[]    PortraitLandscapeHeights = new int[] {0, 1100, 812};

    public static final RectF[]  PortraitLandscapeLargeRects = new RectF[] {new RectF(0, 0, 0, 0),
                                                                              new RectF(399, 349, 1075, 1339),
                                                                              new RectF(281, 343, 1227, 1040),};
    public static final int[][]  PortraitLandscapeLargeMargins = new int[][] {new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                                              new int[] {0, 21, -32, 0, 0, -34, 36, 0},
                                                                              new int[] {0, 36, -22, 0, 0, -63, 24, 0},};
    /**
     * The large rects measure 676 by 990 for index 1 and 946 by 697 for index 2, each inside the
     * card size at the same index.
     */
    public static final int[]    PortraitLandscapeLargeWidths = new int[] {0, 1465, 1500};
    public static final int[]    PortraitLandscapeLargeHeights = new int[] {0, 1691, 1394};

    public static final RectF[]  PortraitLandscapeMediumRects = new RectF[] {new RectF(0, 0, 0, 0),
                                                                               new RectF(193, 189, 1082, 1301),
                                                                               new RectF(157, 293, 1353, 1178),};
    public static final int[][]  PortraitLandscapeMediumMargins = new int[][] {new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                                               new int[] {0, 20, -60, 0, 0, -24, 28, 0},
                                                                               new int[] {0, 20, -62, 0, 0, -44, 45, 0},};
    /**
     * The medium rects measure 889 by 1112 for index 1 and 1196 by 885 for index 2.
     */
    public static final int[]    PortraitLandscapeMediumWidths = new int[] {0, 1283, 1500};
    public static final int[]    PortraitLandscapeMediumHeights = new int[] {0, 1508, 1485};

    // [Easel]
    public static final int[]    EaselOverlays = new int[] {drawable.pcu_overlay_easel_portrait,
                                                             drawable.pcu_overlay_easel_portrait,
                                                             drawable.pcu_overlay_easel_landscape, };
    /**
     * RectF takes left, top, right and bottom. The portrait entry therefore spans 793 by 1105
     * inside a 1034 by 1142 card, and the landscape entry spans 1068 by 763 inside 1256 by 1034.
     */
    public static final RectF[]  EaselRects = new RectF[] {new RectF(126, 19, 919, 1124),
                                                             new RectF(126, 19, 919, 1124),
                                                             new RectF(160, 137, 1228, 900),};
    /**
     * Rows 0 and 1 are identical, like the overlays and rects at those indexes; only row 2, the
     * landscape one, differs.
     */
    public static final int[][]  EaselMargins = new int[][] {new int[] {0,  18, -50,  18, 0, -50, 31, -10},
                                                             new int[] {0,  18, -50,  18, 0, -50, 31, -10},
                                                             new int[] {0,   0, -28,   0, 0, -20, 10, 0},};
    /**
     * Indexes 0 and 1 share one card size, and index 2 has its own, wider-than-tall card.
     */
    public static final int[]    EaselWidths = new int[] {1034, 1034, 1256};
    public static final int[]    EaselHeights = new int[] {1142, 1142, 1034};

    // [Canvas]
    public static final RectF[]  CanvasRects = new RectF[] {new RectF(122, 23, 497, 544),
                                                              new RectF(122, 23, 497, 544),
                                                              new RectF(86, 41, 652, 491),};
    /**
     * Canvas margins are non-zero in positions 2, 4 and 5, and positions 2 and 4 hold the same
     * value in each row.
     */
    public static final int[][]  CanvasMargins = new int[][] {new int[] {0, 0, -44, 0, -44, -30, 0, 0},
                                                              new int[] {0, 0, -44, 0, -44, -30, 0, 0},
                                                              new int[] {0, 0, -76, 0, -76, -21, 0, 0},};
    /**
     * The portrait rect is 375 by 521 inside a 600 by 560 card, and the landscape rect is 566 by
     * 450 inside 650 by 522.
     */
    public static final int[]    CanvasWidths = new int[] {600, 600, 650};
    public static final int[]    CanvasHeights = new int[] {560, 560, 522};

    // [Canvas Deluxe]
    public static final RectF[]  CanvasDeluxeRects = new RectF[] {new RectF(230, 152, 912, 1148),
                                                                   new RectF(230, 152, 912, 1148),
                                                                   new RectF(116, 272, 1032, 1026),};
    /**
     * Deluxe rows also carry a positive value in position 3 (27 portrait, 40 landscape), which the
     * plain canvas rows keep at 0.
     */
    public static final int[][]  CanvasDeluxeMargins = new int[][] {new int[] {0, 0, -56, 27, -56, -30, 0, 0},
                                                                     new int[] {0, 0, -56, 27, -56, -30, 0, 0},
                                                                     new int[] {0, 0, -70, 40, -70, -42, 0, 0},};
    /**
     * The deluxe card stays 1100 by 1300 at every index. Only the rect and margins follow
     * orientation: 682 by 996 portrait against 916 by 754 landscape.
     */
    public static final int[]    CanvasDeluxeWidths = new int[] {1100, 1100, 1100};
    public static final int[]    CanvasDeluxeHeights = new int[] {1300, 1300, 1300};

    // [T-Shirt] non-UK version
    public static final RectF[]  TShirtUsRects = new RectF[] {new RectF(345, 310, 760, 724),
                                                                new RectF(345, 310, 760, 724),
                                                                new RectF(345, 310, 760, 724),};
    // [T-Shirt] UK version
    public static final RectF[]  TShirtUkRects = new RectF[] {new RectF(345, 310, 760, 793),
                                                                new RectF(345, 310, 760, 793),
                                                                new RectF(345, 310, 760, 793),};

    /**
     * T-shirt margins are all zero and shared by both regional rect sets.
     */
    public static final int[][]  TShirtMargins = new int[][] {new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                               new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                               new int[] {0, 0, 0, 0, 0, 0, 0, 0},};
    /**
     * The US rects are 415 by 414 and the UK rects 415 by 483, both inside this one 1096 by 1145
     * card.
     */
    public static final int[]    TShirtWidths = new int[] {1096, 1096, 1096};
    public static final int[]    TShirtHeights = new int[] {1145, 1145, 1145};

    // [Pillow]
    public static final int[]    PillowOverlays = new int[] {drawable.pcu_overlay_pillow,
                                                              drawable.pcu_overlay_pillow,
                                                              drawable.pcu_overlay_pillow, };
    /**
     * One 716 by 716 square rect inside a 911 by 887 card at every index, so pillow orientation
     * changes nothing.
     */
    public static final RectF[]  PillowRects = new RectF[] {new RectF(98, 85, 814, 801),
                                                             new RectF(98, 85, 814, 801),
                                                             new RectF(98, 85, 814, 801),};
    public static final int[][]  PillowMargins = new int[][] {new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                               new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                               new int[] {0, 0, 0, 0, 0, 0, 0, 0},};
    public static final int[]    PillowWidths = new int[] {911, 911, 911};
    public static final int[]    PillowHeights = new int[] {887, 887, 887};

    // [Plate]
    public static final int[]    PlateOverlays = new int[] {drawable.pcu_overlay_plate,
                                                             drawable.pcu_overlay_plate,
                                                             drawable.pcu_overlay_plate, };
    /**
     * A near-square 821 by 820 rect centred in a square 1040 card, repeated at every index.
     */
    public static final RectF[]  PlateRects = new RectF[] {new RectF(106, 105, 927, 925),
                                                            new RectF(106, 105, 927, 925),
                                                            new RectF(106, 105, 927, 925),};
    public static final int[][]  PlateMargins = new int[][] {new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                              new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                              new int[] {0, 0, 0, 0, 0, 0, 0, 0},};
    public static final int[]    PlateWidths = new int[] {1040, 1040, 1040};
    public static final int[]    PlateHeights = new int[] {1040, 1040, 1040};

    // [WallFrame]
    public static final RectF[]  WallFrameRects = new RectF[] {new RectF(118, 148, 407, 509),
                                                                new RectF(118, 148, 407, 509),
                                                                new RectF(163, 117, 526, 407),};
    /**
     * Wall frame margins are all zero; only the rect and card size follow orientation.
     */
    public static final int[][]  WallFrameMargins = new int[][] {new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                                  new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                                  new int[] {0, 0, 0, 0, 0, 0, 0, 0},};
    /**
     * The card sides swap between portrait (533 by 664) and landscape (663 by 533). The rects
     * measure 289 by 361 and 363 by 290.
     */
    public static final int[]    WallFrameWidths = new int[] {533, 533, 663};
    public static final int[]    WallFrameHeights = new int[] {664, 664, 533};

    // [Poster]
    public static final int[]    PosterOverlays = new int[] {drawable.pcu_overlay_poster_portrait,
                                                              drawable.pcu_overlay_poster_portrait,
                                                              drawable.pcu_overlay_poster_landscape, };
    /**
     * Both poster orientations sit in the same square 900 card, with rects of 590 by 876 and 877
     * by 587.
     */
    public static final RectF[]  PosterRects = new RectF[] {new RectF(158, 16, 748, 892),
                                                             new RectF(158, 16, 748, 892),
                                                             new RectF(15, 159, 892, 746),};
    public static final int[][]  PosterMargins = new int[][] {new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                               new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                               new int[] {0, 0, 0, 0, 0, 0, 0, 0},};
    public static final int[]    PosterWidths = new int[] {900, 900, 900};
    public static final int[]    PosterHeights = new int[] {900, 900, 900};

    // [Tote Us]
    public static final int[]    ToteUsOverlays = new int[] {drawable.pcu_overlay_tote_us,
                                                               drawable.pcu_overlay_tote_us,
                                                               drawable.pcu_overlay_tote_us, };
    /**
     * The US tote rect is a near-square 690 by 692 placed from top 302 in a 700 by 1008 card.
     */
    public static final RectF[]  ToteUsRects = new RectF[] {new RectF(4, 302, 694, 994),
                                                             new RectF(4, 302, 694, 994),
                                                             new RectF(4, 302, 694, 994),};
    public static final int[][]  ToteUsMargins = new int[][] {new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                               new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                               new int[] {0, 0, 0, 0, 0, 0, 0, 0},};
    public static final int[]    ToteUsWidths = new int[] {700, 700, 700};
    public static final int[]    ToteUsHeights = new int[] {1008, 1008, 1008};
    // [Tote non-US]
    public static final int[]    ToteUkOverlays = new int[] {drawable.pcu_overlay_tote_uk,
                                                               drawable.pcu_overlay_tote_uk,
                                                               drawable.pcu_overlay_tote_uk, };
    /**
     * The non-US tote rect is 822 by 739 inside an 840 by 1030 card, at the same entry for every
     * index.
     */
    public static final RectF[]  ToteUkRects = new RectF[] {new RectF(8, 343, 830, 1082),
                                                             new RectF(8, 343, 830, 1082),
                                                             new RectF(8, 343, 830, 1082),};
    public static final int[][]  ToteUkMargins = new int[][] {new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                               new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                               new int[] {0, 0, 0, 0, 0, 0, 0, 0},};
    public static final int[]    ToteUkWidths = new int[] {840, 840, 840};
    public static final int[]    ToteUkHeights = new int[] {1030, 1030, 1030};

    // [Mug]
    public static final RectF[]  MugRects = new RectF[] {new RectF(77, 147, 862, 1053),
                                                          new RectF(77, 147, 862, 1053),
                                                          new RectF(77, 147, 862, 1053),};
    /**
     * Mug margins are zero; the 785 by 906 rect is reused at every index inside a 1362 by 1196
     * card.
     */
    public static final int[][]  MugMargins = new int[][] {new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                            new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                            new int[] {0, 0, 0, 0, 0, 0, 0, 0},};
    public static final int[]    MugWidths = new int[] {1362, 1362, 1362};
    public static final int[]    MugHeights = new int[] {1196, 1196, 1196};

    // [Ornament]
    public static final int[]    OrnamentOverlays = new int[] {drawable.pcu_overlay_ornament,
                                                                drawable.pcu_overlay_ornament,
                                                                drawable.pcu_overlay_ornament, };
    /**
     * A square 408 by 408 rect that starts at top 689, in the lower part of the 1100 by 1300 card.
     */
    public static final RectF[]  OrnamentRects = new RectF[] {new RectF(344, 689, 752, 1097),
                                                               new RectF(344, 689, 752, 1097),
                                                               new RectF(344, 689, 752, 1097),};
    public static final int[][]  OrnamentMargins = new int[][] {new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                                 new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                                 new int[] {0, 0, 0, 0, 0, 0, 0, 0},};
    public static final int[]    OrnamentWidths = new int[] {1100, 1100, 1100};
    public static final int[]    OrnamentHeights = new int[] {1300, 1300, 1300};

    // [Journal]
    public static final RectF[]  JournalRects = new RectF[] {new RectF(226, 206, 1980, 2644),
                                                               new RectF(226, 206, 1980, 2644),
                                                               new RectF(226, 206, 1980, 2644),};
    /**
     * Journal margins are zero and every index is the same, so a journal ignores orientation.
     */
    public static final int[][]  JournalMargins = new int[][] {new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                                new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                                new int[] {0, 0, 0, 0, 0, 0, 0, 0},};
    /**
     * The journal rect is 1754 by 2438 inside a 2180 by 2850 card, the largest card in this class.
     */
    public static final int[]    JournalWidths = new int[] {2180, 2180, 2180};
    public static final int[]    JournalHeights = new int[] {2850, 2850, 2850};

    // [Grocery]
    public static final int[]    GroceryOverlays = new int[] {drawable.pcu_overlay_grocery,
                                                               drawable.pcu_overlay_grocery,
                                                               drawable.pcu_overlay_grocery, };
    /**
     * A 794 by 880 rect inside a 904 by 1200 card, repeated at every index.
     */
    public static final RectF[]  GroceryRects = new RectF[] {new RectF(57, 259, 851, 1139),
                                                              new RectF(57, 259, 851, 1139),
                                                              new RectF(57, 259, 851, 1139),};
    public static final int[][]  GroceryMargins = new int[][] {new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                                new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                                new int[] {0, 0, 0, 0, 0, 0, 0, 0},};
    public static final int[]    GroceryWidths = new int[] {904, 904, 904};
    public static final int[]    GroceryHeights = new int[] {1200, 1200, 1200};

    // [Puzzle non-US]
    public static final int[] PuzzleOverlays = new int[]{drawable.pcu_overlay_puzzle_landscape,
            drawable.pcu_overlay_puzzle_portrait,
            drawable.pcu_overlay_puzzle_landscape,};
    /**
     * The non-US puzzle rects extend past the card. The landscape entry spans 1161 by 914 from top
     * -21, which exceeds the 869 card height at both top and bottom. The portrait entry starts at
     * left -22.
     */
    public static final RectF[] PuzzleRects = new RectF[]{new RectF(17, -21, 1178, 893),
            new RectF(-22, 19, 891, 1179),
            new RectF(17, -21, 1178, 893),};
    public static final int[][] PuzzleMargins = new int[][]{new int[]{0, 0, 0, 0, 0, 0, 0, 0},
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},};
    /**
     * Widths and heights swap between the landscape entries (0 and 2) and the portrait entry (1).
     */
    public static final int[] PuzzleWidths = new int[]{1200, 869, 1200};
    public static final int[] PuzzleHeights = new int[]{869, 1200, 869};
    /**
     * An origin and six corner points. The magnet pair further down holds the same seven
     * coordinates as separate objects, so editing one set does not change the other.
     */
    public static final Point puzzleOrigin = new Point(106, 106);
    public static final Point[] puzzleCorners = new Point[]{
            new Point(1027, 818),
            new Point(1088, 692),
            new Point(1088, 817),
            new Point(1027, 561),
            new Point(1148, 563),
            new Point(1148, 499),};
    // [Puzzle US]
    public static final int[] PuzzleUsOverlays = new int[]{drawable.pcu_overlay_puzzle_landscape_us,
            drawable.pcu_overlay_puzzle_portrait_us,
            drawable.pcu_overlay_puzzle_landscape_us,};
    /**
     * The US puzzle rects stay inside the card: 1184 by 877 within 1211 by 906 for landscape, and
     * the transpose for portrait.
     */
    public static final RectF[] PuzzleUsRects = new RectF[]{new RectF(11, 13, 1195, 890),
            new RectF(13, 11, 890, 1195),
            new RectF(11, 13, 1195, 890),};
    public static final int[][] PuzzleUsMargins = new int[][]{new int[]{0, 0, 0, 0, 0, 0, 0, 0},
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},
            new int[]{0, 0, 0, 0, 0, 0, 0, 0},};
    public static final int[] PuzzleUsWidths = new int[]{1211, 906, 1211};
    public static final int[] PuzzleUsHeights = new int[]{906, 1211, 906};
    /**
     * Same values as puzzleOrigin and puzzleCorners, kept in separate Point objects.
     */
    public static final Point magnetOrigin = new Point(106, 106);
    public static final Point[] magnetCorners = new Point[]{
            new Point(1027, 818),
            new Point(1088, 692),
            new Point(1088, 817),
            new Point(1027, 561),
            new Point(1148, 563),
            new Point(1148, 499),};

    // [Magnet]
    public static final int[]    MagnetOverlays = new int[] {drawable.pcu_overlay_magnet_portrait,
                                                               drawable.pcu_overlay_magnet_portrait,
                                                               drawable.pcu_overlay_magnet_landscape, };
    /**
     * The portrait magnet rect is 655 by 986 and the landscape rect 981 by 644, matching the
     * overlays.
     */
    public static final RectF[]  MagnetRects = new RectF[] {new RectF(40, 60, 695, 1046),
                                                             new RectF(40, 60, 695, 1046),
                                                             new RectF(60, 40, 1041, 684),};
    public static final int[][]  MagnetMargins = new int[][] {new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                               new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                               new int[] {0, 0, 0, 0, 0, 0, 0, 0},};
    /**
     * Card sides swap with orientation: 737 by 1100 at indexes 0 and 1, and 1100 by 737 at index
     * 2.
     */
    public static final int[]    MagnetWidths = new int[] {737, 737, 1100};
    public static final int[]    MagnetHeights = new int[] {1100, 1100, 737};

    // [Tile]
    public static final int[]    TileOverlays = new int[] {drawable.pcu_overlay_tile};
    /**
     * Tile tables have a single entry each, which is why the tile case reads index 0 directly.
     */
    public static final RectF[]  TileRects = new RectF[] {new RectF(56, 62, 437, 440)};
    public static final int[][]  TileMargins = new int[][] {new int[] {0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * The tile rect measures 381 by 378 inside a 500 by 506 card.
     */
    public static final int[]    TileWidths = new int[] {500};
    public static final int[]    TileHeights = new int[] {506};

    // [Blanket 30x40]
    public static final int[]    Blanket30x40Overlays = new int[] {-1,
					                                                -1,
					                                                -1};
    /**
     * These rects keep the 30 to 40 shape: 1158 by 1544 portrait is exactly 0.75, and 1161 by 871
     * landscape is close to it.
     */
    public static final RectF[]  Blanket30x40Rects = new RectF[] {new RectF(42, 50, 1200, 1594),
                                                                    new RectF(42, 50, 1200, 1594),
                                                                    new RectF(41, 34, 1202, 905),};
    public static final int[][]  Blanket30x40Margins = new int[][] {new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                                      new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                                      new int[] {0, 0, 0, 0, 0, 0, 0, 0},};
    /**
     * The width stays 1242 at every index while the height drops from 1643 to 939 for the
     * landscape entry.
     */
    public static final int[]    Blanket30x40Widths = new int[] {1242, 1242, 1242};
    public static final int[]    Blanket30x40Heights = new int[] {1643, 1643, 939};

    // [Blanket 50x60]
    public static final int[]    Blanket50x60Overlays = new int[] {-1,
					                                                -1,
					                                                -1};
    /**
     * These rects keep the 50 to 60 shape: 1130 by 1356 portrait and 1132 by 943 landscape, both
     * close to 0.833.
     */
    public static final RectF[]  Blanket50x60Rects = new RectF[] {new RectF(56, 63, 1186, 1419),
                                                                    new RectF(56, 63, 1186, 1419),
                                                                    new RectF(54, 50, 1186, 993),};
    public static final int[][]  Blanket50x60Margins = new int[][] {new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                                      new int[] {0, 0, 0, 0, 0, 0, 0, 0},
                                                                      new int[] {0, 0, 0, 0, 0, 0, 0, 0},};
    /**
     * Same 1242 width as the 30x40 group; only the heights differ, 1481 portrait and 1042
     * landscape.
     */
    public static final int[]    Blanket50x60Widths = new int[] {1242, 1242, 1242};
    public static final int[]    Blanket50x60Heights = new int[] {1481, 1481, 1042};

    // [Wooden Heart]
    public static final int[]    WoodenHeartOverlays = new int[] {drawable.pcu_overlay_woodenheart,
                                                                    drawable.pcu_overlay_woodenheart,
                                                                    drawable.pcu_overlay_woodenheart, };
    /**
     * One 1164 by 1069 rect inside a 1242 by 1216 card at every index.
     */
    public static final RectF[]  WoodenHeartRects = new RectF[] {new RectF(53, 71, 1217, 1140),
                                                                   new RectF(53, 71, 1217, 1140),
                                                                   new RectF(53, 71, 1217, 1140),};
    /**
     * The only margin rows in this class with a non-zero first value. The same row repeats for all
     * three indexes.
     */
    public static final int[][]  WoodenHeartMargins = new int[][] {new int[] {-8, 8, -43, -81, 107, -55, 123, 100},
                                                                     new int[] {-8, 8, -43, -81, 107, -55, 123, 100},
                                                                     new int[] {-8, 8, -43, -81, 107, -55, 123, 100},};
    /**
     * The card size does not change with orientation, so a wooden heart ignores the photo's shape.
     */
    public static final int[]    WoodenHeartWidths = new int[] {1242, 1242, 1242};
    public static final int[]    WoodenHeartHeights = new int[] {1216, 1216, 1216};
}
