/*
 * Edit text that remembers the text watcher most recently added, so a caller can fetch it with
 * getTextWatcher. The framework's own registration is left unchanged.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class SpineEditText extends AppCompatEditText {
    private TextWatcher textWatcher = null;

    public SpineEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        super.addTextChangedListener(watcher);
        // Only one reference is kept. Adding a second watcher replaces the stored one, but both
        // stay registered with the framework.
        textWatcher = watcher;
    }
    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        super.removeTextChangedListener(watcher);
        // The reference is cleared whichever watcher is removed, even if the removed one is not
        // the stored one.
        textWatcher = null;
    }

    public TextWatcher getTextWatcher() {
        return textWatcher;
    }
}
