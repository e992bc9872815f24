/*
 * Edit text that adjusts the editor info passed to the keyboard when an input connection is
 * created.
 */
package com.zalrolix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;

public class SpecialEditText extends AppCompatEditText {

	 public SpecialEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	 public SpecialEditText(Context context, AttributeSet attrs, int defStyle) {
		 super(context, attrs, defStyle);
	 }

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection ic = super.onCreateInputConnection(outAttrs);
		int imeActions = outAttrs.imeOptions&0xff;
		if (imeActions == EditorInfo.IME_ACTION_DONE) {
			outAttrs.imeOptions ^= imeActions;
			outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
		}
		// Multi-line fields carry IME_FLAG_NO_ENTER_ACTION, which makes the keyboard's Enter key
		// insert a newline. Clearing it lets Enter trigger the editor action instead.
		if ((outAttrs.imeOptions&EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
			outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		}
		return ic;
	}
}
