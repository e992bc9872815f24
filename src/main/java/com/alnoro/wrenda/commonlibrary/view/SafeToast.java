/*
 * Wraps a Toast built by ToastFactory and holds its context only weakly. show() skips display once
 * that context has been collected or its Activity is finishing, and it swallows a
 * BadTokenException raised while showing.
 */
package com.alnoro.wrenda.commonlibrary.view;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * A safe Toast to avoid the BadTokenException.
 */
public class SafeToast {
	private Toast toast;
	/**
	 * A weak reference, so the wrapper does not keep a destroyed Activity reachable.
	 */
	private WeakReference<Context> contextRef;

	public static SafeToast makeText(Context context, CharSequence text, int duration) {
		SafeToast safeToast = new SafeToast();
		safeToast.contextRef = new WeakReference<>(context);
		safeToast.toast = ToastFactory.makeText(context, text, duration);
		return safeToast;
	}

	public static SafeToast makeText(Context context, int resId, int duration) {
		SafeToast safeToast = new SafeToast();
		safeToast.contextRef = new WeakReference<>(context);
		safeToast.toast = ToastFactory.makeText(context, resId, duration);
		return safeToast;
	}

	public void show() {
		Context context = contextRef.get();
		if (toast != null && context != null) {
			boolean isActivity = context instanceof Activity;
			// Non-Activity contexts always pass this check; an Activity passes only while it is
			// not finishing.
			if (isActivity && !((Activity) context).isFinishing() || !isActivity) {
				try {
					toast.show();
				} catch (WindowManager.BadTokenException ignore) {
				}
			}
		}
	}
}
