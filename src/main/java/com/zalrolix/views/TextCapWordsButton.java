/*
 * Button that rewrites its text into title case or sentence case on every setText call while
 * textCapWords is true. The styled attribute sets that flag and defaults to true.
 */
package com.zalrolix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.alnoro.wrenda.commonlibrary.c.RegionUtils;
import com.alnoro.wrenda.commonlibrary.tools.support.StringUtils;
import com.zalrolix.resources.AppResources.Styleable;

/**
 *
 * <p> 首字母大写</p>
 */
public class TextCapWordsButton extends AppCompatButton {
    private boolean textCapWords;

    public TextCapWordsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The super constructor sets the XML text while textCapWords is still false, so the text
        // is set again here once the attribute is known.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, Styleable.CustomButton, 0, 0);
        textCapWords = a.getBoolean(Styleable.CustomButton_text_cap_words, true);
        if (textCapWords) {
            setText(this.getText());
        }
        a.recycle();
    }

    /**
     * Only later setText calls use the new value; the current text is not reformatted.
     */
    public void setTextCapWords(boolean textCapWords) {
        this.textCapWords = textCapWords;
        invalidate();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!textCapWords) {
            super.setText(text, type);
            return;
        }
        // Null or empty text is converted as an empty string.
        String textFormatted = "";

        if (needTitleCase()) {
            textFormatted = StringUtils.titleCaseConversion(!TextUtils.isEmpty(text) ? text.toString() : textFormatted);
        } else {
            textFormatted = StringUtils.sentenceCasingConversion(!TextUtils.isEmpty(text) ? text.toString() : textFormatted);
        }

        if (textFormatted == null) {
            textFormatted = text.toString();
        }

        super.setText(textFormatted, type);

    }

    /**
     * Title case is used when RegionUtils reports IE, UK or US; every other region gets sentence
     * case.
     */
    public boolean needTitleCase() {
        return RegionUtils.isIE()
                || RegionUtils.isUK()
                || RegionUtils.isUS();
    }
}
