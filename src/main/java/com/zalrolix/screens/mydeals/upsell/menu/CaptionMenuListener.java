/*
 * Declares the callbacks a caption menu uses to send alignment, color, size and font choices to
 * the caption's owner, to hide the soft keyboard, and to read back the caption's current settings.
 */
package com.zalrolix.screens.mydeals.upsell.menu;

import com.zalrolix.screens.mydeals.upsell.base.basetemplate.MDBaseCaption;
import com.zalrolix.screens.mydeals.upsell.base.basetemplate.fonts.FontStyle;

public interface CaptionMenuListener {

    void hideViewSoftKeyboard();
    
    void onClickText();

    void onClickTextAlign(MDBaseCaption.Alignment align);

    void onClickTextColor(String hexColor);

    void onClickTextSize(MDBaseCaption.FontSize size);

    /**
     * Takes the chosen style plus a regular style; only the first is shown in the menus.
     */
    void onClickTextName(FontStyle fontStyle, FontStyle fontStyleRegular);

    MDBaseCaption.FontSize getCaptionSize();

    FontStyle getCaptionFont();

    String getCaptionColor();

    MDBaseCaption.Alignment getCaptionAlign();
}
