/*
 * Parses server-style layout templates and reads their slots for each LayoutMode. The JSON layout
 * keys map to modes: normal_nocap to ModeDefault, normal_cap to ModeDefaultCP, bleed_nocap to
 * ModeEnlarge and bleed_cap to ModeEnlargeCP. A mode the template lacks may fall back to its
 * enlarge partner or return null. Slot positions and sizes are fractions of the page.
 */
package com.zalrolix.wrenda.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.mode.WDPage.LayoutMode;
import com.zalrolix.wrendait.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A layout template as the server sends it becomes the slots the designer places photos, captions,
 * lines and colour boxes in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurpleRainApp.class)
public class LayoutTemplateTest {

    /**
     * org.json's lenient parser accepts the single-quoted strings the tests use.
     */
    private static LayoutTemplate template(String json) throws Exception {
        return new LayoutTemplate(new JSONObject(json));
    }

    @Test
    public void photoSlotsAreSortedByNameAndCoverSlotsFitWithoutBleedMode() throws Exception {
        LayoutTemplate cover = template("{'id':'c1','ver':'2','type':'cover','photo_count':2,'layouts':{"
                + "'normal_nocap':{'photoslots':{'p2':{'x':0.5,'y':0.1,'w':0.4,'h':0.8},'p1':{'x':0.1,'y':0.1,'w':0.4,'h':0.8}}},"
                + "'bleed_nocap':{'photoslots':{'p1':{'x':0,'y':0,'w':1,'h':1}}}}}");

        // p2 comes first in the JSON but p1 is returned first, because the slots are sorted by
        // name.
        List<PhotoSlot> normal = cover.getLayoutTemplatePhotoSlots(LayoutMode.ModeDefault);
        assertEquals("p1", normal.get(0).name);
        assertEquals("p2", normal.get(1).name);
        // The JSON keys w and h become the slot's width and height.
        assertEquals(0.5f, normal.get(1).x, 0f);
        assertEquals(0.8f, normal.get(1).height, 0f);
        // the modes are read in order: the normal mode is parsed before the bleed one is known
        assertTrue(normal.get(0).isFitInit());
        // The bleed-mode slot of the same template is not fit-initialised.
        assertFalse(cover.getLayoutTemplatePhotoSlots(LayoutMode.ModeEnlarge).get(0).isFitInit());
        // The UID joins id and ver with a dot: "c1" and "2" give "c1.2".
        assertEquals("c1.2", cover.getTemplateUID());
        // A template of type "cover" reports layout type 1.
        assertEquals(1, cover.getLayoutType());
    }

    @Test
    public void captionSlotsCarryTheirStyleTypeAndPhotoReference() throws Exception {
        LayoutTemplate social = template("{'id':'s1','type':'inner','photo_count':1,'layouts':{'normal_cap':{"
                + "'photoslots':{'p1':{'x':0,'y':0,'w':1,'h':0.8}},"
                + "'textslots':{'t1':{'x':0.1,'y':0.85,'w':0.8,'h':0.1,'align':'RIGHT','verticalAlignment':'bottom',"
                + "'size':'l','type':'like','ref':'p1','overlap_slot_name':'p1'},"
                + "'t0':{'x':0.1,'y':0.9,'w':0.8,'h':0.1,'text_tracking':30}}}}}");

        List<PhotoSlotBase> captions = social.getLayoutTemplateCaptionSlots(LayoutMode.ModeDefaultCP);
        // Index 1 is t1, because t0 sorts before it even though it comes later in the JSON.
        PhotoSlotBase like = captions.get(1);
        assertEquals("t1", like.name);
        assertEquals("t1", like.slotName);
        // The upper-case "RIGHT" and the lower-case "bottom" both map to their enums, and size "l"
        // maps to FontSize.BIG.
        assertSame(WDCaption.Alignment.RIGHT, like.align);
        assertSame(WDCaption.VerticalAlign.BOTTOM, like.verticalAlign);
        assertSame(WDCaption.FontSize.BIG, like.captionStyle);
        // The lookup matches on mode, the caption's ref photo slot and its tag; type "like" gives
        // SlotTag.Like, and no slot has the Comments tag, so that lookup returns null.
        assertSame(like, social.getTypedCaptionSlot(LayoutMode.ModeDefaultCP, "p1", PhotoSlotBase.SlotTag.Like));
        assertNull(social.getTypedCaptionSlot(LayoutMode.ModeDefaultCP, "p1", PhotoSlotBase.SlotTag.Comments));
        // a caption without a type is a normal one; no tracking given means "not set"
        assertSame(PhotoSlotBase.SlotTag.Normal, captions.get(0).slotTag);
        // t1 gives no text_tracking and reads -10000, while t0's 30 is kept.
        assertEquals(-10000, like.tracking);
        assertEquals(30, captions.get(0).tracking);

        PhotoSlot p1 = social.getLayoutTemplatePhotoSlots(LayoutMode.ModeDefaultCP).get(0);
        // overlap_slot_name 'p1' marks p1 as overlapped in this mode; a new PhotoSlot matches no
        // overlap name and is not.
        assertTrue(social.isPhotoSlotOverlaped(p1, LayoutMode.ModeDefaultCP));
        assertTrue(social.hasOverlapCaptionSlot(LayoutMode.ModeDefaultCP));
        assertFalse(social.isPhotoSlotOverlaped(new PhotoSlot(), LayoutMode.ModeDefaultCP));
    }

    @Test
    public void aCaptionSlotsRotationIsTheOneItsCopiesAndTheTextAreaRead() throws Exception {
        LayoutTemplate turned = template("{'id':'r1','type':'inner','photo_count':1,'layouts':{'normal_cap':{"
                + "'photoslots':{'p1':{'x':0,'y':0,'w':1,'h':0.8}},"
                + "'textslots':{'t0':{'x':0.1,'y':0.85,'w':0.8,'h':0.1,'slot_rotate':15}}}}}");
        PhotoSlotBase caption = turned.getLayoutTemplateCaptionSlots(LayoutMode.ModeDefaultCP).get(0);
        // A PhotoSlotBase is a RasterArea, and slot_rotate 15 lands in the rotation field both
        // types share.
        RasterArea area = caption;
        assertEquals(15f, area.rotation, 0f);
        // The PhotoSlot copy constructor carries the rotation over.
        assertEquals(15f, new PhotoSlot(caption).rotation, 0f);
    }

    @Test
    public void linesRunAlongTheLongerSideOfTheirBoxAndRectsKeepTheirColour() throws Exception {
        LayoutTemplate lines = template("{'id':'l1','type':'inner','photo_count':1,'layouts':{'normal_nocap':{"
                + "'photoslots':{'p1':{'x':0,'y':0,'w':1,'h':0.5}},"
                + "'lineslots':{'a':{'x':0.1,'y':0.2,'w':0.5,'h':0.02,'thickness':1,'color':'#ff0000'},"
                + "'b':{'x':0.3,'y':0.4,'w':0.02,'h':0.3,'thickness':2}},"
                + "'rectslots':{'r1':{'x':0,'y':0.5,'w':1,'h':0.5,'color':'#00ff00'}}}}}");

        List<LineSlot> slots = lines.getLayoutTemplateLineSlots(LayoutMode.ModeDefault);
        LineSlot horizontal = slots.get(0);
        // Box a is x 0.1, y 0.2, w 0.5, h 0.02; being wider than tall, it runs horizontally from x
        // 0.1 to 0.1 + 0.5 = 0.6 along the middle y, 0.2 + 0.02/2 = 0.21.
        assertEquals(0.1f, horizontal.startX, 1e-6f);
        assertEquals(0.21f, horizontal.startY, 1e-6f);
        assertEquals(0.6f, horizontal.endX, 1e-6f);
        assertEquals(horizontal.startY, horizontal.endY, 0f);
        assertEquals("#ff0000", horizontal.color);
        LineSlot vertical = slots.get(1);
        // Box b is taller than wide, so it runs vertically at x 0.3 + 0.02/2 = 0.31, ending at y
        // 0.4 + 0.3 = 0.7.
        assertEquals(0.31f, vertical.startX, 1e-6f);
        assertEquals(vertical.startX, vertical.endX, 0f);
        assertEquals(0.7f, vertical.endY, 1e-6f);

        // Rect slots come back as PhotoSlotData, with the slot name in label and the colour in
        // data.
        PhotoSlotData rect = lines.getLayoutTemplateTextWrapSlots(LayoutMode.ModeDefault).get(0);
        assertEquals("r1", rect.label);
        assertEquals("#00ff00", rect.data);
    }

    @Test
    public void missingModesFallBackToTheirEnlargeOrShrinkPartner() throws Exception {
        LayoutTemplate bleedOnly = template("{'id':'b1','type':'inner','photo_count':1,'layouts':{"
                + "'bleed_nocap':{'photoslots':{'p1':{'x':0,'y':0,'w':1,'h':1}}}}}");
        // Only bleed_nocap is defined, yet ModeDefault returns its single slot through the enlarge
        // fallback.
        assertEquals(1, bleedOnly.getLayoutTemplatePhotoSlots(LayoutMode.ModeDefault).size());
        // bleed_cap is absent too, so the caption mode has nothing to fall back to and returns
        // null.
        assertNull(bleedOnly.getLayoutTemplatePhotoSlots(LayoutMode.ModeDefaultCP));
        assertEquals(LayoutMode.ModeEnlarge, bleedOnly.getDefaultLayoutMode());
        assertTrue(bleedOnly.isSupportEnlargeMode());
        // Without a normal layout there is no shrink mode.
        assertFalse(bleedOnly.isSupportShrinkMode());

        LayoutTemplate bleedCaptionOnly = template("{'id':'b2','type':'inner','photo_count':1,'layouts':{"
                + "'bleed_cap':{'photoslots':{'p1':{'x':0,'y':0,'w':1,'h':0.9}}}}}");
        // With only bleed_cap defined, the default mode is the enlarge caption mode.
        assertEquals(LayoutMode.ModeEnlargeCP, bleedCaptionOnly.getDefaultLayoutMode());
    }

    @Test
    public void aModeTheTemplateDoesNotDefineDoesNotMergeTextSlots() throws Exception {
        // Only the bleed layout is defined, so ModeDefault has no layout of its own to read a
        // merge flag from.
        LayoutTemplate bleedOnly = template("{'id':'b3','type':'inner','photo_count':1,'layouts':{"
                + "'bleed_nocap':{'photoslots':{'p1':{'x':0,'y':0,'w':1,'h':1}}}}}");
        // a default-mode page shows the bleed slots; asking for its merge flag must not crash
        assertFalse(bleedOnly.isNoTextslotMerge(LayoutMode.ModeDefault));
    }

    @Test
    public void defaultCaptionTextComesFromTheCoverTemplateOrTheSlotName() throws Exception {
        LayoutTemplate cover = template("{'id':'c2','type':'cover','photo_count':1,'layouts':{'normal_cap':{"
                + "'photoslots':{'p1':{'x':0,'y':0,'w':1,'h':0.8}},"
                + "'textslots':{'t0':{'x':0,'y':0.8,'w':1,'h':0.1,'str':'Our summer'},"
                + "'t1':{'x':0,'y':0.9,'w':1,'h':0.1}}}}}");
        // On a cover template, a slot's 'str' value is its default caption.
        assertEquals("Our summer", cover.getDefaultCaptionText("t0", LayoutMode.ModeDefaultCP));
        // Both expected texts are read from the app's resources, so the assertions follow whatever
        // locale the resources resolve to.
        String title = RuntimeEnvironment.getApplication().getString(R.string.TXT_DEFAULT_CAPTION);
        String other = RuntimeEnvironment.getApplication().getString(R.string.TXT_DEFAULT_CAPTION_OTHERS);
        // A cover slot without 'str' gets the "others" default caption.
        assertEquals(other, cover.getDefaultCaptionText("t1", LayoutMode.ModeDefaultCP));

        LayoutTemplate inner = template("{'id':'i1','type':'inner','photo_count':1,'layouts':{'normal_cap':{"
                + "'photoslots':{'p1':{'x':0,'y':0,'w':1,'h':0.8}},"
                + "'textslots':{'t0':{'x':0,'y':0.8,'w':1,'h':0.1,'str':'ignored'}}}}}");
        // An inner template ignores 'str' and gives the default caption title.
        assertEquals(title, inner.getDefaultCaptionText("t0", LayoutMode.ModeDefaultCP));
    }
}
