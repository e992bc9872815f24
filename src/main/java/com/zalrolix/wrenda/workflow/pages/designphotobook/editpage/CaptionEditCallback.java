/*
 * Contract between a caption editing panel and its host: the getters supply the current font,
 * size, alignment and color so the panel can show them, and the onClick methods report each change
 * the user picks back to the host.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import com.zalrolix.wrenda.mode.FontInfo;
import com.zalrolix.wrenda.mode.WDCaption;

public interface CaptionEditCallback {
    void hideViewSoftKeyboard();
    FontInfo getCaptionFont();
    WDCaption.FontSize getCaptionSize();
    WDCaption.Alignment getCaptionAlgin();
    String getCaptionColor();

    void  onClickText();
    /**
     * Receives both the previous and the chosen font, so the host can compare them or restore the
     * old one.
     */
    void onClickTextName(FontInfo oldFont, FontInfo newFont);
    void onClickTextColor(String colorHex);
    void onClickTextSize(WDCaption.FontSize fontSize);
    void onClickTextAlign(WDCaption.Alignment align);
}
