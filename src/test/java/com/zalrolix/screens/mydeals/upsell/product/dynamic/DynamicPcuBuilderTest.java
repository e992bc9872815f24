/*
 * Exercises the dynamic-product pieces built on DynamicProductConfig, DynamicConfigStore and
 * DynamicItemManager, singletons that each test fills by hand. Templates go into the store under a
 * PCU key, the config is pointed at that key, and items are added or loaded. The first test reads
 * the ViewParams map DynamicPcuBuilder returns for a fixed overlay. The others check config
 * parsing, the slot rectangles MDCart writes into the order JSON, and the photo's visibility
 * during a long-press drag in PhotoPageView. The rest cover DynamicItem with an unknown SKU, an
 * unknown template and a changed layout. Every test but the drag test calls AppConfig.init first;
 * the drag test runs under FplibTestApp.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.alnoro.wrenda.commonlibrary.TestApp;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.model.ProductType;
import com.zalrolix.common.MDCart;
import com.zalrolix.fplib.FplibTestApp;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.DynamicConfigStore;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.ImageInfo;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.PhotoSlot;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.layout.Template;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItem;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicItemManager;
import com.zalrolix.screens.mydeals.upsell.product.dynamic.model.DynamicPhoto;
import com.zalrolix.screens.mydeals.upsell.template.UpsellTemplate;
import com.zalrolix.views.pcuview.PCUPhotoView;
import com.zalrolix.views.pcuview.PCUView;
import com.zalrolix.views.pcuview.PCUView.ViewParams;
import com.zalrolix.views.pcuview.PhotoPageView;
import com.zalrolix.views.pcuview.WDImageTouchView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashMap;

/**
 * Where the designer puts each layer of a dynamic product: the overlay fitted into the view, the
 * sample/background layers on the overlay's crop box, and the photo slots on the sample; and the
 * slot rectangles the order sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class DynamicPcuBuilderTest {

    @Test
    public void layersAndSlotsAreFittedIntoTheView() throws Exception {
        AppConfig.init((BaseApplication) RuntimeEnvironment.getApplication(), ProductType.PhotoBooks);
        DynamicProductConfig config = DynamicProductConfig.getInstance();
        // Config entry k carries ppi 200, which comes out below as the photo slot's dpi.
        config.parseJSON(new JSONObject("{'k':{'template_type':'dynamic_v1','ppi':200}}"));
        HashMap<String, Template> templates = new HashMap<>();
        // Template t has one layout L with one photo slot p, whose x, y, w and h are fractions of
        // the sample and which is mirrored by slot q. It also has one default background entry
        // naming a background and a foreground image.
        templates.put("t", new Template(new JSONObject("{'default_layout_id':'L','layouts':[{'layout_id':'L',"
                + "'photo_slot':[{'name':'p','x':0.5,'y':0.25,'w':0.5,'h':0.5,'mirror_name':'q','mirror_editable':true}],"
                + "'background_list':[{'background_id':'b','background':'bg.png','foreground':'fg.png','is_default':true}]}]}")));
        // The store, the selected config key and the item manager all have to refer to template t
        // before getViewParamsMap is asked about t.
        DynamicConfigStore.getInstance().getAllDynamicTemplates().put("k", templates);
        config.setConfigPCUKey("k");
        DynamicItemManager.getInstance().addDynamicItem("t", new DynamicItem("t", "sku"));

        UpsellTemplate overlay = new UpsellTemplate();
        // The crop box spans 100 to 900 by 50 to 450, that is 800×400 inside the 1000×500 overlay;
        // the eight extras are the distort points, scaled with the overlay.
        overlay.widthValue = 1000;
        overlay.heightValue = 500;
        overlay.cropRect = new RectF(100, 50, 900, 450);
        overlay.extras = new int[] {1, 2, 3, 4, 5, 6, 7, 8};
        // The view is 2000×2000, so the scale is min(2000/1000, 2000/500) = 2 and the overlay
        // becomes 2000×1000, leaving (2000 − 1000) / 2 = 500 above it.
        HashMap<String, ViewParams> map = DynamicPcuBuilder.getInstance().getViewParamsMap("t", "overlay.png", 2000, 2000, overlay);

        // a 1000x500 overlay in a 2000x2000 view: scale 2, centred 500 px down
        ViewParams layout = map.get("overlay_layout");
        assertEquals(2000, layout.width);
        assertEquals(500, layout.top);
        // Each distort point is multiplied by the same scale, so 1..8 become 2..16.
        assertArrayEquals(new float[] {2, 4, 6, 8, 10, 12, 14, 16}, layout.distortPoints, 0f);
        assertEquals("overlay.png", map.get("overlay").imageUrl);

        // The sample is the crop box at scale 2: 800×400 becomes 1600×800, and its left edge is
        // 100 × 2 = 200. Background and foreground come from the default background entry.
        ViewParams sample = map.get("sample");
        assertEquals(1600, sample.width);
        assertEquals(800, sample.height);
        assertEquals(200, sample.left);
        assertEquals("bg.png", map.get("background").imageUrl);
        assertEquals("fg.png", map.get("foreground").imageUrl);

        // The slot is measured in the sample's frame, not the view's: w 0.5 × 1600 = 800, h 0.5 ×
        // 800 = 400, left 0.5 × 1600 = 800, top 0.25 × 800 = 200. mirror_name becomes linkedKey,
        // mirror_editable becomes freeEdit, and the config's ppi becomes dpi.
        ViewParams photo = map.get("p");
        assertEquals(800, photo.width);
        assertEquals(400, photo.height);
        assertEquals(800, photo.left);
        assertEquals(200, photo.top);
        assertEquals("p", photo.label);
        assertEquals("q", photo.linkedKey);
        assertTrue(photo.freeEdit);
        assertEquals(200, photo.dpi);
    }

    @Test
    public void aConfigWithAPlainUiValueAndAnOverlayWithoutCropBoxParses() throws Exception {
        AppConfig.init((BaseApplication) RuntimeEnvironment.getApplication(), ProductType.PhotoBooks);
        // The designer ui entry has a plain string value (layout: grid) beside its title object,
        // and overlay template o has no crop box; parsing must get through both.
        DynamicConfigStore.getInstance().parseJSON(new JSONObject("{'templates':{'o':{'portrait':{'url':'o.png','width':600,'height':800}}},"
                + "'dynamic_pcu':{'k':{'template_type':'dynamic_v1','overlay':'o',"
                + "'ui':{'designer':{'title':{'show':true,'text':'Design it'},'layout':'grid'}}}}}"));
        DynamicProductConfig.getInstance().setConfigPCUKey("k");

        assertEquals("Design it", DynamicProductConfig.getInstance().getUiCell("designer").titleStyle.text);
        // With no crop box, the overlay asked for at its own 600×800 keeps width 600, and both
        // left and bottom read 0.
        ImageInfo overlay = DynamicProductConfig.getInstance().getOverlay(600, 800);
        assertEquals(600, overlay.width, 0f);
        assertEquals(0, overlay.left, 0f);
        assertEquals(0, overlay.bottom, 0f);
    }

    @Test
    public void theOrderSendsEachSlotAtItsOwnPlace() throws Exception {
        AppConfig.init((BaseApplication) RuntimeEnvironment.getApplication(), ProductType.PhotoBooks);
        HashMap<String, Template> templates = new HashMap<>();
        // Layout L has no slots, so the slot in the order can only come from the item's saved
        // photo_slots.
        templates.put("t", new Template(new JSONObject("{'default_layout_id':'L','layouts':[{'layout_id':'L'}]}")));
        DynamicConfigStore.getInstance().getAllDynamicTemplates().put("k", templates);
        DynamicProductConfig.getInstance().setConfigPCUKey("k");
        // The cart holds photo1, so the item's photo entry refers to a cart item that exists.
        MDCart.MDCartItem photo = new MDCart.MDCartItem();
        photo.setItemID("photo1");
        MDCart.getInstance().addItem(photo);
        DynamicItem item = new DynamicItem();
        // The saved photo_slots put slot p at x 0.1, y 0.2, w 0.5, h 0.6. Filing the item among
        // the added order items under o puts it into the DYNAMIC cart JSON.
        item.load(new JSONObject("{'template':'t','sku_key':'sku','photos':[{'slot':'p','photo_id':'photo1'}],"
                + "'photo_slots':[{'pslotName':'p','xslot':0.1,'yslot':0.2,'wslot':0.5,'hslot':0.6}]}"));
        DynamicItemManager.getInstance().getAddedOrderItems().put("o", item);

        // The JSON is serialized and reparsed before the singletons are cleared, so a failing
        // assertion below still leaves the cart and the order items empty for later tests.
        JSONObject order = new JSONObject(MDCart.getInstance()
                .getMydealsCartJson(com.zalrolix.screens.mydeals.upsell.ProductType.DYNAMIC).toJSONString());
        DynamicItemManager.getInstance().clearAddedOrderItems();
        MDCart.getInstance().clear();
        // The slot sits under items[0].sizes.sku.layout_data.p, keyed by the item's sku_key and
        // then the slot name; x and w must equal the item's own 0.1 and 0.5.
        JSONObject slot = order.getJSONArray("items").getJSONObject(0).getJSONObject("sizes")
                .getJSONObject("sku").getJSONObject("layout_data").getJSONObject("p");
        assertEquals(0.1, slot.getDouble("x"), 1e-6);
        assertEquals(0.5, slot.getDouble("w"), 1e-6);
    }

    @Test
    @Config(application = FplibTestApp.class)
    public void aPhotoDraggedAfterALongPressShowsAgainWhenLiftedOrCancelled() throws Exception {
        // A 100×100 page holds one PCUPhotoView laid out over all of it, so touches at 50,50 and
        // 70,70 fall on its photo.
        FrameLayout page = new FrameLayout(RuntimeEnvironment.getApplication());
        ViewParams params = new ViewParams();
        params.width = 100;
        params.height = 100;
        PCUPhotoView slotView = new PCUPhotoView(page.getContext());
        slotView.init(page.getContext(), params, params, new PCUView.TemplateFlags(), null);
        page.addView(slotView);
        page.layout(0, 0, 100, 100);
        WDImageTouchView photo = (WDImageTouchView) slotView.getImageTouchView();
        photo.setPhoto(new DynamicPhoto());
        PhotoSlot slot = new PhotoSlot();
        slot.slotName = "p";
        // The controller knows a single slot p mapped to the photo view, and the drag is tried in
        // crop orientation mode.
        PhotoPageView controller = new PhotoPageView(page, Collections.singletonList(slot), new Size(100, 100));
        controller.addPhotoSlotView("p", photo);
        controller.init();
        controller.enterCropOrientationMode();

        // Runs the same drag twice, ending once with UP and once with CANCEL. After the long press
        // at 50,50 and moves to 70,70 the photo is hidden; either ending must show it again, and
        // the second pass checks that the first ending left room for another drag.
        for (int end : new int[] {MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL}) {
            controller.onLongPress_S(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
            controller.onEasyTouch(page, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, 50, 0));
            controller.onEasyTouch(page, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 70, 70, 0));
            assertEquals(View.INVISIBLE, photo.getVisibility());
            controller.onEasyTouch(page, MotionEvent.obtain(0, 0, end, 70, 70, 0));
            assertEquals(View.VISIBLE, photo.getVisibility());
        }
    }

    @Test
    public void anUnknownSkuKeyInTheAddAnotherWorkflowIsKept() throws Exception {
        AppConfig.init((BaseApplication) RuntimeEnvironment.getApplication(), ProductType.PhotoBooks);
        DynamicItem item = new DynamicItem();
        // DynamicProductConfig is a singleton, so the flag is reset in finally; a throwing
        // setSkuKey would otherwise leave add-another on for later tests.
        DynamicProductConfig.getInstance().setAddAnotherWorkflow(true);
        try {
            item.setSkuKey("unknown");
        } finally {
            DynamicProductConfig.getInstance().setAddAnotherWorkflow(false);
        }
        assertEquals("unknown", item.getSkuKey());
    }

    @Test
    public void anItemWhoseTemplateIsUnknownHasNotAllItsPhotos() throws Exception {
        AppConfig.init((BaseApplication) RuntimeEnvironment.getApplication(), ProductType.PhotoBooks);
        // No template named unknown is put into the store in this class, and such an item is
        // expected to report that not all photos are added.
        assertFalse(new DynamicItem("unknown", "sku").isAddedAllPhotos());
    }

    @Test
    public void anItemWhoseTemplateIsUnknownCountsNoAddedPhotos() throws Exception {
        AppConfig.init((BaseApplication) RuntimeEnvironment.getApplication(), ProductType.PhotoBooks);
        // With an unknown template the added-photo count is expected to be 0 rather than an
        // exception.
        assertEquals(0, new DynamicItem("unknown", "sku").getAddedPhotosNum());
    }

    @Test
    public void aCaptionKeptFromThePreviousLayoutHasNoDefaultText() throws Exception {
        AppConfig.init((BaseApplication) RuntimeEnvironment.getApplication(), ProductType.PhotoBooks);
        HashMap<String, Template> templates = new HashMap<>();
        // Layout L, the default, has text slot a; layout M has text slot b.
        templates.put("c", new Template(new JSONObject("{'default_layout_id':'L','layouts':["
                + "{'layout_id':'L','text_slot':[{'name':'a'}]},{'layout_id':'M','text_slot':[{'name':'b'}]}]}")));
        DynamicConfigStore.getInstance().getAllDynamicTemplates().put("k", templates);
        DynamicProductConfig.getInstance().setConfigPCUKey("k");
        DynamicItem item = new DynamicItem("c", "sku");
        // a landscape photo switches the item to the other layout; its caption stays on slot 'a'
        item.setLayoutId("M");
        // Caption 0 was kept from L's slot a after the switch to M, so it must not count as a
        // default caption of the new layout.
        assertFalse(item.isDefaultCaption(0));
    }
}
