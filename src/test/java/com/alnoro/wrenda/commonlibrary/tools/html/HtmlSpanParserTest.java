package com.alnoro.wrenda.commonlibrary.tools.html;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

import com.alnoro.wrenda.commonlibrary.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Styled HTML text: a colour the parser cannot read is left out, and the rest of the text and its
 * style still come through.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class HtmlSpanParserTest {

    @Test
    public void aColourItCannotReadIsSkipped() {
        Spanned text = new HtmlSpanParser().handlerHtmlContent(RuntimeEnvironment.getApplication(),
                "<p>Save <span style=\"color:rgb(255,0,0);font-size:14px\">20%</span> on <span style=\"background-color:orange\">mugs</span></p>");
        assertEquals("Save 20% on mugs", text.toString().trim());
        assertEquals(1, text.getSpans(0, text.length(), AbsoluteSizeSpan.class).length);
    }
}
