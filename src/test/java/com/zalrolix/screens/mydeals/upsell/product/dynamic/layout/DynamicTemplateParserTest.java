/*
 * Feeds server JSON to DynamicTemplateParser's static FG and PB entry points and to the Layout2
 * constructor. The parsed templates are read back from DynamicConfigStore under the key passed in,
 * then by template id. The FG form gives pixel positions, which the parser turns into fractions of
 * the template size; the PB and layout forms already carry fractions. The store is a singleton, so
 * each test's result stays under its own key.
 */
package com.zalrolix.screens.mydeals.upsell.product.dynamic.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import com.zalrolix.screens.mydeals.upsell.product.mask.template.CaptionSlot;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Dynamic product templates as the designer reads them: the gift (FG) and photobook (PB) server
 * forms and the layout form, down to the slots the PCU view is built from.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicTemplateParserTest {

    /**
     * Tolerance for fractions that come out of float division.
     */
    private static final float EPS = 1e-5f;

    @Test
    public void giftTemplateIsNormalisedToThePortraitVariantSize() throws Exception {
        // The variant image is 4000x3000, but the subproduct is marked portrait, so the template
        // becomes 3000 wide and 4000 tall. All pixel values below are divided by those sizes.
        JSONObject json = new JSONObject("{'variants':[{'identifier':'v','image_width_px':4000,'image_height_px':3000}],"
                + "'subproducts':[{'subproduct_id':'t1','default_variant_identifier':'v','portrait':true,"
                + "'styles':[{'customize_url':'style.png','text_color':'#FF0000'}],'media_areas':["
                + "{'type':'image','id':'photo1','position_x':300,'position_y':400,'width':1500,'height':2000},"
                + "{'type':'text','id':'cap1','position_x':0,'position_y':1000,'width':3000,'height':100,'size':50,"
                + "'replacement_text':'Hello','alignment':2},"
                + "{'type':'text','id':'flex1','special':'flex'}]}]}");
        DynamicTemplateParser.parseFromFGTemplate(json, "fg", null);

        Template template = DynamicConfigStore.getInstance().getAllDynamicTemplates().get("fg").get("t1");
        assertEquals(3000, template.getWidth());
        assertEquals(4000, template.getHeight());
        // Z-order runs image area, then the subproduct's style layer under its own id t1, then
        // text; the flex text area is left out.
        assertEquals(Arrays.asList("photo1", "t1", "cap1"), template.getZOrder());

        Layout2 layout = template.getLayouts().get(0);
        PhotoSlot photo = layout.getPhotoSlots().get(0);
        assertEquals("photo1", photo.slotName);
        // 300/3000 = 0.1, 400/4000 = 0.1 and 1500/3000 = 0.5.
        assertEquals(0.1f, photo.x2, EPS);
        assertEquals(0.1f, photo.y2, EPS);
        assertEquals(0.5f, photo.width2, EPS);

        // the flex layer is dropped; the text box shrinks to 1.18 x font size, centred
        assertEquals(1, layout.getCaptionSlots().size());
        CaptionSlot caption = layout.getCaptionSlot("cap1");
        assertEquals("Hello", caption.defaultText);
        // Alignment 2 maps to "right", and text_color #FF0000 parses to Color.RED.
        assertEquals("right", caption.align);
        assertEquals(Color.RED, caption.color);
        // The box height becomes 1.18 × 50 = 59 px, or 59/4000 as a fraction. It is centred in the
        // original 100 px box, (100 − 59)/2 = 20.5 px below y 1000, so top is 1000/4000 +
        // 20.5/4000.
        assertEquals(59f / 4000, caption.height, EPS);
        assertEquals(0.25f + 20.5f / 4000, caption.top, EPS);

        // The style's customize_url becomes a PNG slot named after the subproduct.
        PngSlot png = layout.getPngSlots().get(0);
        assertEquals("t1", png.slotName);
        assertEquals("style.png", png.pngUrl);
    }

    @Test
    public void photobookTemplateKeepsItsSlotsByKey() throws Exception {
        // PB form: the template sits under its id, layouts under layout ids and slots under slot
        // names, all with fraction values. z_order is copied as given.
        JSONObject json = new JSONObject("{'tid':{'id':'tid','z_order':['p1','g1','c1'],'layouts':{'L1':{"
                + "'photoslots':{'p1':{'x':0.1,'y':0.2,'w':0.3,'h':0.4}},"
                + "'textslots':{'c1':{'x':0.1,'y':0.5,'w':0.8,'h':0.1,'str':'Name','face':'Serif','color':'#000000',"
                + "'max_area':{'x':0,'y':0.4,'w':1,'h':0.3}}},"
                + "'pngslots':{'g1':{'x':0,'y':0,'w':1,'h':1,'png':'g.png','candidates':{'a':{'name':'A','png':'a.png'}}}}}}}}");
        DynamicTemplateParser.parseFromPBTemplate(json, "pb");

        Template template = DynamicConfigStore.getInstance().getAllDynamicTemplates().get("pb").get("tid");
        assertEquals(Arrays.asList("p1", "g1", "c1"), template.getZOrder());
        Layout2 layout = template.getLayouts().get(0);
        assertEquals("L1", layout.getLayoutId());
        assertEquals(0.3f, layout.getPhotoSlot("p1").width2, EPS);

        CaptionSlot caption = layout.getCaptionSlot("c1");
        assertEquals("Name", caption.defaultText);
        assertEquals("Serif", caption.fontName);
        // max_area becomes the caption's offset box, here top 0.4 and height 0.3.
        assertEquals(0.4f, caption.offset.top, EPS);
        assertEquals(0.3f, caption.offset.height, EPS);
        // The candidates map becomes a list, each entry keeping its png URL.
        assertEquals("a.png", layout.getPngSlots().get(0).candidates.get(0).pngUrl);
    }

    @Test
    public void layoutReadsTextSlotsAndPicksBackgrounds() throws Exception {
        // The layout form lists slots and backgrounds as arrays of objects with name or id fields.
        Layout2 layout = new Layout2(new JSONObject("{'layout_id':'L','overlay':'o1',"
                + "'text_slot':[{'name':'main','x':0.1,'y':0.7,'w':0.8,'h':0.1,'face':'Serif','default_text_key':'Happy',"
                + "'text_scale_android':1.5,'max_area':{'x':0.05,'w':0.9}}],"
                + "'background_list':[{'background_id':'b1','foreground':'f1.png'},{'background_id':'b2','foreground':'f2.png'}]}"));

        CaptionSlot caption = layout.getCaptionSlot("main");
        assertEquals("Happy", caption.defaultText);
        assertEquals(0.7f, caption.top, EPS);
        // text_scale_android is read into slotScale; y goes straight into top.
        assertEquals(1.5f, caption.slotScale, EPS);
        // max_area gives only x and w here. The missing height reads back as 1, so the caption may
        // use the full height.
        assertEquals(0.05f, caption.offset.left, EPS);
        assertEquals(1f, caption.offset.height, EPS);
        // An unknown caption name returns null.
        assertNull(layout.getCaptionSlot("other"));

        assertEquals("f2.png", layout.getBackground("b2").foreground);
        // no background is flagged default, so the first one is
        assertEquals("b1", layout.getDefaultBackground().backgroundId);
    }
}
