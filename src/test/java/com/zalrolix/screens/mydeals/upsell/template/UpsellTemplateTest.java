/*
 * UpsellTemplate.createUpsellTemplate picks a row from per-product static tables, where 0 is
 * square, 1 portrait and 2 landscape. assertSame checks that the very table element was taken. The
 * photo's shape picks the row unless the product size is square or no photo is given, in which
 * case the size decides. Blankets choose a table by size ratio, and the photo bundle keeps inch
 * values instead of table values.
 */
package com.zalrolix.screens.mydeals.upsell.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController;
import com.zalrolix.screens.mydeals.upsell.SizeTypeController.SizeDescription;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Where a product card puts the photo: the photo's orientation picks the square, portrait or
 * landscape row of the product's crop and overlay tables.
 */
@RunWith(RobolectricTestRunner.class)
public class UpsellTemplateTest {

    @Before
    public void setUp() {
        AppConfig.setCountry(Country.COUNTRY_US);
    }

    private static Bitmap photo(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    private static SizeDescription size(float width, float height) {
        // Takes the size both as ints, truncated so 8.5 becomes 8, and as floats.
        return SizeTypeController.createSizeDescription("s", 1, (int) width, (int) height, width, height, 10);
    }

    private static UpsellTemplate create(Bitmap bitmap, SizeDescription size, ProductType product) {
        return UpsellTemplate.createUpsellTemplate(bitmap, size, product);
    }

    @Test
    public void photoOrientationPicksTheRow() {
        // A 300x400 photo is portrait and takes row 1; a 400x300 photo takes row 2.
        UpsellTemplate portrait = create(photo(300, 400), size(11, 14), ProductType.POSTER);
        assertSame(UpsellTemplate.PosterRects[1], portrait.cropRect);
        assertSame(UpsellTemplate.PosterRects[2], create(photo(400, 300), size(11, 14), ProductType.POSTER).cropRect);
        // within 10% of square counts as square; a square product is square whatever the photo
        assertSame(UpsellTemplate.PosterRects[0], create(photo(400, 420), size(11, 14), ProductType.POSTER).cropRect);
        assertSame(UpsellTemplate.PosterRects[0], create(photo(300, 400), size(12, 12), ProductType.POSTER).cropRect);

        // without a photo the size alone decides
        UpsellTemplate landscape = create(null, size(14, 11), ProductType.POSTER);
        assertSame(UpsellTemplate.PosterRects[2], landscape.cropRect);
        assertEquals("drawable://" + UpsellTemplate.PosterOverlays[2], landscape.imageUri);
        assertNull(landscape.bitmap);
    }

    @Test
    public void blanketFollowsItsRatioAndTheBundleKeepsInches() {
        // A blanket with no size gives no template at all.
        assertNull(create(photo(300, 400), null, ProductType.BLANKET));
        // 60x80 shares the 30x40 card
        UpsellTemplate large = create(photo(400, 300), size(80, 60), ProductType.BLANKET);
        assertSame(UpsellTemplate.Blanket30x40Rects[2], large.cropRect);
        assertEquals(939, large.heightValue);
        // 50x60 has its own table, and a portrait photo takes row 1.
        assertSame(UpsellTemplate.Blanket50x60Rects[1], create(photo(300, 400), size(50, 60), ProductType.BLANKET).cropRect);

        // The bundle keeps the truncated size ints, 8 and 11, and drops the bitmap even when a
        // photo is given.
        UpsellTemplate bundle = create(photo(300, 400), size(8.5f, 11), ProductType.PHOTOBUNDLE);
        assertEquals(8, bundle.widthValue);
        assertEquals(11, bundle.heightValue);
        assertNull(bundle.bitmap);
        // With neither photo nor size, the bundle's height is 6.
        assertEquals(6, create(null, null, ProductType.PHOTOBUNDLE).heightValue);
    }
}
