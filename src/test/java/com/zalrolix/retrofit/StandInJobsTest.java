package com.zalrolix.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alnoro.wrenda.commonlibrary.TestApp;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.model.Country;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.zalrolix.account.PreferenceManager;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.screens.mydeals.upsell.MyDealsProductFactory;
import com.zalrolix.screens.mydeals.upsell.ProductType;
import com.zalrolix.screens.mydeals.upsell.holidaycard.sync.PriceTable;
import com.zalrolix.screens.upload.PhotoUploadRequest;
import com.zalrolix.screens.upload.network.UploadHttpHelper;

import java.io.File;
import java.io.FileOutputStream;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StandInSetup;

/**
 * Jobs of the lower layers against the stand-in server, through the app's own API classes and the
 * CUSTOM server setting: MyDeals products (site.get_products), the holiday-card price table
 * (padesign.get_price_table), a new holiday-card cart (cart.create on the holiday server) and a
 * photo upload (prints.upload.local).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class StandInJobsTest {

    @Before
    public void setUp() throws Exception {
        AppConfig.init((BaseApplication) RuntimeEnvironment.getApplication(), com.alnoro.wrenda.commonlibrary.model.ProductType.PhotoBooks);
        AppConfig.setCountry(Country.COUNTRY_US);
        StandInSetup.startAndPointApp();
    }

    /** Runs the main looper until done holds (replies arrive on background threads). */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("no answer from the stand-in server");
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void productsComeFromTheServersCatalogue() throws Exception {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        PreferenceManager.getInstance().getProducts(new ApiObserver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject object) {
                answer.set(object);
            }

            @Override
            public void onFailure(String message) {
                answer.set(new JSONObject());
            }

            @Override
            public void onFinish() {
            }
        });
        await(() -> answer.get() != null);

        assertTrue(answer.get().optBoolean("result"));
        assertTrue(PreferenceManager.getInstance().isSKuMapReady());
        MyDealsProductFactory.Sku mug = MyDealsProductFactory.getInstance().getSkuByKey("mug_11oz");
        assertEquals(ProductType.MUG, mug.getType());
        assertEquals("Photo Mug", mug.getDisplayName());
        assertTrue(MyDealsProductFactory.getInstance().isPillowUpsellType("pillow_16x16"));
    }

    @Test
    public void holidayCardPricesAndCart() throws Exception {
        PriceTable.update(new JSONObject("{\"result\":false}"));
        assertFalse(PriceTable.isReady());
        PriceTable.update();
        await(PriceTable::isReady);
        PriceTable.PriceEntry[] entries = PriceTable.getPriceList("opt1", "0");
        assertEquals(10, entries[0].qty);
        assertEquals(14.9, entries[0].sale_price, 1e-9);   // 10 x 1.49 from the served table

        AtomicReference<JSONObject> cart = new AtomicReference<>();
        FreePrintsHolidayApi.getInstance().createCard(new FreePrintsHolidayApi.HolidayApiCallback() {
            @Override
            public void onFailed(JSONObject json) {
                cart.set(json);
            }

            @Override
            public void onSuccess(JSONObject json) {
                cart.set(json);
            }
        });
        await(() -> cart.get() != null);
        assertTrue(cart.get().optString("cart_id").startsWith("HC"));
        assertFalse(cart.get().optString("cart_cookie").isEmpty());
    }

    @Test
    public void photoUpload() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        }
        JSONObject answer = UploadHttpHelper.localUploadWithHttpUrlConnection(PhotoUploadRequest.RequestType.TYPE_NORMAL,
                "item1.jpg", "public.jpeg", "cart-7", "md5", 0L, photo, null, Source.Local);
        assertTrue(answer.optBoolean("result"));
        assertEquals(7, answer.optInt("fileSize"));
        assertEquals("item1.jpg", answer.optString("fileName"));
        assertFalse(answer.optString("guid").isEmpty());
    }
}
