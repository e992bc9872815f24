/*
 * Checks the price line of BookSizeInfo.getPriceString for three cases. When price and original
 * price are equal, the line shows the "only" label, a space and the regional price. A zero price
 * shows the "free" label, and a price below the original shows the regional price alone.
 */
package com.zalrolix.wrenda.workflow.pages.chooseyourphotobook;

import static org.junit.Assert.assertEquals;

import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrendait.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The price line of a book size: "only" with the price when there is no discount, "free" for a
 * free book, else the discounted price.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurpleRainApp.class)
public class BookSizeInfoTest {

    /**
     * Builds a size with price as the fourth and seventh argument and original as the sixth; the
     * other arguments stay fixed. The "\\n" in the strings is a backslash followed by n, not a
     * line break.
     */
    private static BookSizeInfo size(float price, float original) {
        return new BookSizeInfo("name", "Small\\nsoftcover", "5x7", price, "line1\\nline2", original, price, "5x7",
                PhotoBook.PrintType.SmallSoft, null);
    }

    @Test
    public void priceLine() {
        String only = PurpleRainApp.getLastInstance().getString(R.string.only);
        // 12.99 against 12.99 means no discount, so the line is "only", a space and
        // CountryLocale's regional form of 12.99.
        assertEquals(only + " " + CountryLocale.getRegionPrice_EvendollarToInt(12.99f), size(12.99f, 12.99f).getPriceString());
        // A price of 0 gives the "free" label whatever the original price.
        assertEquals(PurpleRainApp.getLastInstance().getString(R.string.free), size(0f, 12.99f).getPriceString());
        // 9.99 against 12.99 is a discount, so the line is just the regional form of 9.99.
        assertEquals(CountryLocale.getRegionPrice_EvendollarToInt(9.99f), size(9.99f, 12.99f).getPriceString());
    }
}
