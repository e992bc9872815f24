/*
 * Runs MugTextFitter on a MugCaptionSlot with an empty font name, in a fixed 200×40 box, with
 * native graphics so text is measured by real font metrics. The fit helper builds a fresh fitter
 * for a face and a text, and the tests compare the size, scale and kept text of its FitResult. The
 * last test checks MugItem's all-default check when one caption is edited.
 */
package com.zalrolix.screens.mydeals.upsell.product.mug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import com.alnoro.wrenda.commonlibrary.TestApp;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.model.ProductType;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugCaption;
import com.zalrolix.screens.mydeals.upsell.product.mug.model.MugItem;
import com.zalrolix.screens.mydeals.upsell.product.mug.slot.MugCaptionSlot;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Mug captions: the font is sized once from the slot height and the caption's font against the
 * template's, then the text is cut from the end until it fits the slot; what is cut is what the
 * text screen marks as too long.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MugTextFitterTest {

    /**
     * One slot style is shared by every fit call within a test; setUp empties its font name.
     */
    private final MugCaptionSlot slot = new MugCaptionSlot();

    @Before
    public void setUp() {
        AppConfig.init((BaseApplication) RuntimeEnvironment.getApplication(), ProductType.PhotoBooks);
        // no face: the template font is Hind and nothing is fetched
        slot.fontName = "";
    }

    /**
     * Gives each call a new fitter with the shared style, a caption holding only the face, slot
     * key top and 200×40 bounds, and returns the result of run.
     */
    private MugTextFitter.FitResult fit(String face, String text) throws Exception {
        MugTextFitter fitter = new MugTextFitter();
        fitter.style = slot;
        fitter.caption = new MugCaption(new JSONObject().put("face", face));
        fitter.text = text;
        fitter.slotKey = "top";
        fitter.bounds = new RectF(0, 0, 200, 40);
        return fitter.run();
    }

    @Test
    public void longTextIsCutAtAFixedFontSize() throws Exception {
        String text = "Best grandad in the whole wide world";
        MugTextFitter.FitResult cut = fit("Hind", text);
        // The same font size for the long text and a short word shows that the size comes from the
        // slot and the font, not the text; only the kept length differs.
        MugTextFitter.FitResult whole = fit("Hind", "Grandad");
        assertEquals("Grandad", whole.text);
        assertEquals(whole.fontSize, cut.fontSize, 0f);
        assertTrue(text.startsWith(cut.text));
        assertTrue(cut.text.length() < text.length());
        // one character more would not have fitted
        assertEquals(cut.text, fit("Hind", text.substring(0, cut.text.length() + 1)).text);
    }

    @Test
    public void captionFontIsScaledAgainstTheTemplateFont() throws Exception {
        // The expected size ratio is Niconne's x times y scale over Hind's, Hind being the
        // template font; the horizontal scale is the inverse of Niconne's x factor.
        int hind = MugCaption.Font.Hind.ordinal();
        int niconne = MugCaption.Font.Niconne.ordinal();
        MugTextFitter.FitResult template = fit("Hind", "Grandad");
        MugTextFitter.FitResult other = fit("Niconne", "Grandad");
        assertEquals(MugCaption.fontScaleX[niconne] * MugCaption.fontScaleY[niconne]
                / (MugCaption.fontScaleX[hind] * MugCaption.fontScaleY[hind]), other.fontSize / template.fontSize, 1e-4f);
        assertEquals(1 / MugCaption.fontScaleX[niconne], other.scale, 1e-6f);
    }

    @Test
    public void oneEditedCaptionMeansNotAllAreDefault() throws Exception {
        MugItem item = new MugItem("unknown");
        // One caption with is_local_edited set is enough to make the item not all-default,
        // although the other caption is untouched.
        item.addCaption(new MugCaption(new JSONObject().put("is_local_edited", true)));
        item.addCaption(new MugCaption(new JSONObject()));
        assertFalse(item.isAllDefaultCaption());
    }
}
