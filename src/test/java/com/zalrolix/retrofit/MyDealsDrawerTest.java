package com.zalrolix.retrofit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnoro.wrenda.commonlibrary.TestApp;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.zalrolix.account.MyDealsService;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ProductType;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StandInSetup;

/**
 * The drawer's MyDeals against the stand-in server, through the app's own API classes: the
 * products (skus with their template names), then site.get_mydeals_drawer, read into the deals
 * the list shows, each with its skus, default sku and price.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class MyDealsDrawerTest {

    @Test
    public void drawerDealsResolveToTheCataloguesSkus() throws Exception {
        AppConfig.init((BaseApplication) RuntimeEnvironment.getApplication(), com.alnoro.wrenda.commonlibrary.model.ProductType.PhotoBooks);
        AppConfig.setCountry(Country.COUNTRY_US);
        StandInSetup.startAndPointApp();
        AtomicReference<String> done = new AtomicReference<>();
        PreferenceManager.getInstance().getProducts(new ApiObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject object) {
                MyDealsService.getInstance().getMyDealsListFromService(new ApiObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        done.set("ok");
                    }

                    @Override
                    public void onFailure(String message) {
                        done.set("drawer failed: " + message);
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            }

            @Override
            public void onFailure(String message) {
                done.set("products failed: " + message);
            }

            @Override
            public void onFinish() {
            }
        });
        StandInJobsTest.await(() -> done.get() != null);
        assertEquals("ok", done.get());

        MyDealsUpsellManager.getInstance().setMyDealsFromDrawer();
        ArrayList<MyDealsProductFactory.Product> deals = MyDealsUpsellManager.getInstance().getMyDeals();
        assertEquals(17, deals.size());
        MyDealsProductFactory.Product mug = deals.get(0);
        assertEquals(ProductType.MUG, mug.getType());
        assertEquals("$12.99", mug.getItemPrice());
        assertArrayEquals(new String[]{"mug_full", "mug_two"}, mug.getSkus().get(0).getTemplateNames());
        MyDealsProductFactory.Product tote = deals.get(3);
        assertEquals(ProductType.TOTE, tote.getType());
        assertEquals("tote_15x15", tote.getDefKey());
        assertTrue(PreferenceManager.getInstance().isSKuMapReady());
    }
}
