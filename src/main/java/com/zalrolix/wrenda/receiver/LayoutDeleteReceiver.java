/*
 * Forwards a layout-deleted broadcast to the PageLayoutDeletedListener given at construction by
 * calling PhotoBookManager.haveDeletedLayout. It passes true when that listener is the design
 * activity and false otherwise. With only a one-argument constructor, it can't be created from the
 * manifest and has to be registered in code with its listener.
 */
package com.zalrolix.wrenda.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;

public class LayoutDeleteReceiver extends BroadcastReceiver {
	final static String TAG = "LayoutDeleteReceiver";
	
	private PhotoBook.PageLayoutDeletedListener observer;
	
	public LayoutDeleteReceiver(PhotoBook.PageLayoutDeletedListener observer) {
		super();
		this.observer = observer;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (this.observer == null) {
				Logger.debug(TAG, "onReceive: layout deleted, no observer found");
				return;
			}
			// The design activity ignores deletions while its tutorial is showing; any other
			// non-null listener is always notified.
			if (this.observer instanceof WDDesignPhotoBookActivity) {
				// skip while the tutorial is showing
				if (((WDDesignPhotoBookActivity) this.observer).isShowTutorial()) {
					Logger.debug(TAG, "onReceive: layout deleted, tutorial is showing");
					return;
				}
				PhotoBookManager.haveDeletedLayout(this.observer, true);
			} else {
				PhotoBookManager.haveDeletedLayout(this.observer, false);
			}

		} catch (Exception e) {
			// Any exception is printed and swallowed, so a failure in the handler doesn't
			// propagate out of onReceive.
			e.printStackTrace();
		}
	}
}
