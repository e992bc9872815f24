/*
 * Checks McRibDeluxeManager's size and depth steps against a fixed US catalogue of four canvas
 * SKUs. setUp saves a preference payload holding the SKUs and a price table, waits up to about
 * five seconds for the SKU map, and selects CANVAS_SHIP with c8x10 as its default key. It then
 * hands the manager a product string, and the tests read the result back through its grouping and
 * conversion methods. The free-canvas test turns the offer on with a menu model stored in
 * SecurePrefs. endOffer therefore removes that entry and clears McMenuManager's cached menuJson
 * field by reflection, so no later test starts with the offer on.
 */
package com.zalrolix.screens.mydeals.upsell.product.McRibDeluxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alnoro.wrenda.commonlibrary.TestApp;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.data.SecurePrefs;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.model.ProductType;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.screens.mydeals.upsell.LineWeight;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.mc.McMenuManager;
import com.zalrolix.views.dialog.DepthOption;
import com.zalrolix.views.dialog.SizeOptionDialog;
import com.zalrolix.wrendait.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

/**
 * The deluxe canvas steps: the product string splits the SKUs into a thin and a thick group, the
 * size and depth steps list them with their prices, and under the free-canvas offer a price is
 * shown as the surcharge over the upsell's default canvas.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class McRibDeluxeManagerTest {

    /**
     * Builds a single-quoted JSON canvas sku whose display size equals its width and height; the
     * assertions expect depth 2 to be labelled 2cm.
     */
    private static String sku(String w, String h, String depth) {
        return "{'type':'canvas','width':'" + w + "','height':'" + h + "','display_width':'" + w
                + "','display_height':'" + h + "','depth':'" + depth + "'}";
    }

    /**
     * Price entry with no free units and one tier for quantities 1 to 100, so every quantity the
     * tests use gets this price.
     */
    private static String price(double price) {
        return "{'freeNum':0,'items':[{'lowNum':1,'highNum':100,'price':" + price + "}]}";
    }

    /**
     * The manager is a singleton, so groups and the current SKU carry from test to test; setUp
     * rebuilds the groups before each one.
     */
    private final McRibDeluxeManager manager = McRibDeluxeManager.getInstance();

    @Before
    public void setUp() throws Exception {
        AppConfig.init((BaseApplication) RuntimeEnvironment.getApplication(), ProductType.PhotoBooks);
        AppConfig.setCountry(Country.COUNTRY_US);
        // The preference payload brings the SKUs and their price table, parsed off the main thread.
        PreferenceManager.getInstance().savePreference(new JSONObject("{'products':{"
                + "'c8x10':" + sku("8", "10", "2") + ",'c11x14':" + sku("11", "14", "2") + ","
                + "'c8x10d':" + sku("8", "10", "4") + ",'c11x14d':" + sku("11", "14", "4") + "},"
                + "'priceTable':{'c8x10':" + price(29.99) + ",'c11x14':" + price(39.99) + ","
                + "'c8x10d':" + price(24.99) + ",'c11x14d':" + price(49.99) + "}}"));
        // Waits at most 500 × 10 ms for the map to be ready and the last SKU, c11x14d, to be
        // present. It does not fail on timeout, so a slow parse shows up only as a later assertion
        // failure.
        for (int i = 0; i < 500 && !(PreferenceManager.getInstance().isSKuMapReady()
                && MyDealsProductFactory.getInstance().getSkuByKey("c11x14d") != null); i++) {
            Thread.sleep(10);
        }
        // c8x10 at 29.99 becomes the upsell's default canvas, the base that free-offer prices are
        // measured against.
        MyDealsUpsellManager.getInstance().setProduct(
                com.zalrolix.screens.mydeals.upsell.ProductType.CANVAS_SHIP, null, "c8x10");
        // Semicolons split groups and bars split keys: the first group is c8x10 and c11x14, the
        // second c8x10d, unknown and c11x14d. The tests expect unknown to be dropped, leaving two
        // SKUs in each group.
        manager.getAllSkuInfos("c8x10|c11x14;c8x10d|unknown|c11x14d");
    }

    @After
    public void endOffer() throws Exception {
        SecurePrefs.instance().remove("key_mc_menu_model");
        Field cached = McMenuManager.class.getDeclaredField("menuJson");
        cached.setAccessible(true);
        cached.set(McMenuManager.getInstance(), null);
    }

    @Test
    public void firstGroupIsThinAndSizesListTheirOwnPrices() {
        // The thick group holds c8x10d and c11x14d. getSkuInfoBySize gathers the 11×14 SKUs across
        // both groups, the thin key first.
        assertEquals(2, manager.getSkuInfoByDepth(LineWeight.THICK).size());
        List<MyDealsProductFactory.Sku> sameSize = manager.getSkuInfoBySize("11", "14");
        assertEquals("c11x14", sameSize.get(0).getKey());
        assertEquals("c11x14d", sameSize.get(1).getKey());

        // Size items keep group order, are labelled width×height plus cm, and each shows its own
        // price: 24.99 for 8×10 and 49.99 for 11×14.
        List<DepthOption> sizes = manager.convertSkuInfoToSizeItems(LineWeight.THICK);
        assertEquals("8\u00d710cm", sizes.get(0).getProperty());
        assertEquals("$24.99", sizes.get(0).getPrice());
        assertEquals("$49.99", sizes.get(1).getPrice());
        assertEquals("c11x14d", sizes.get(1).getSkuInfo().getKey());
    }

    @Test
    public void freeCanvasShowsTheSurchargeOverTheDefaultCanvas() {
        // A stored menu model with has_free true switches the manager to the free-canvas offer;
        // endOffer removes it again.
        SecurePrefs.instance().putString("key_mc_menu_model", "{'activity_name':'deluxe_exp_1904','has_free':true}");
        assertTrue(manager.isFreeCanvas());

        // Thin prices become surcharges over the 29.99 default: c8x10 itself is 0 and shows Free,
        // and c11x14 at 39.99 is 10 more and shows $10 with no cents.
        List<DepthOption> sizes = manager.convertSkuInfoToSizeItems(LineWeight.THIN);
        assertEquals("Free", sizes.get(0).getPrice());
        assertEquals("$10", sizes.get(1).getPrice());

        // The depth step prices the current size in each depth; a cheaper canvas is free too.
        manager.setCurrentSkuInfo(MyDealsProductFactory.getInstance().getSkuByKey("c8x10"));
        // For the 8×10 size, the 2cm c8x10 equals the default and the 4cm c8x10d at 24.99 is
        // cheaper, so both show Free instead of a negative amount.
        List<DepthOption> depths = manager.convertSkuInfoToDepthItems();
        assertEquals("2cm", depths.get(0).getProperty());
        assertEquals("Free", depths.get(0).getPrice());
        assertEquals("c8x10d", depths.get(1).getSkuInfo().getKey());
        assertEquals("Free", depths.get(1).getPrice());

        manager.setCurrentSkuInfo(MyDealsProductFactory.getInstance().getSkuByKey("c11x14"));
        // For 11×14, the deep c11x14d at 49.99 is 20 over the default and shows $20.
        assertEquals("$20", manager.convertSkuInfoToDepthItems().get(1).getPrice());
    }

    @Test
    public void depthStepOffersOnlyTheDepthsThatHaveTheCurrentSize() {
        // 11x14 comes in the thin group only
        manager.getAllSkuInfos("c8x10|c11x14;c8x10d");
        // After regrouping to c8x10|c11x14;c8x10d, only the thin group has 11×14. The depth step
        // therefore lists that one SKU at its full $39.99, since this test has no offer.
        manager.setCurrentSkuInfo(MyDealsProductFactory.getInstance().getSkuByKey("c11x14"));
        List<DepthOption> depths = manager.convertSkuInfoToDepthItems();
        assertEquals(1, depths.size());
        assertEquals("c11x14", depths.get(0).getSkuInfo().getKey());
        assertEquals("$39.99", depths.get(0).getPrice());
    }

    @Test
    public void sizeDialogListsTheCanvasSizes() {
        SizeOptionDialog dialog = new SizeOptionDialog();
        // Shown on a plain AppCompatActivity; the first size text is expected to match the first
        // size setUp's groups give, 8×10cm.
        dialog.show(Robolectric.buildActivity(AppCompatActivity.class).setup().get().getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("8\u00d710cm", ((TextView) dialog.getDialog().findViewById(R.id.TextView_size)).getText().toString());
    }
}
