/*
 * Both overloads hand straight to Toast.makeText and return the toast without showing it; calling
 * show is left to the caller.
 */
package com.alnoro.wrenda.commonlibrary.view;

import android.content.Context;
import android.widget.Toast;

/**
 * Makes the platform toasts that SafeToast shows.
 */
public class ToastFactory {

	public static Toast makeText(Context context, CharSequence text, int duration) {
		return Toast.makeText(context, text, duration);
	}

	public static Toast makeText(Context context, int resId, int duration) {
		return Toast.makeText(context, resId, duration);
	}
}
