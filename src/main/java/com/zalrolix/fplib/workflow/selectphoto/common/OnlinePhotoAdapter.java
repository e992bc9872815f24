/*
 * Gives BasePhotoAdapter its Universal Image Loader settings and picks each photo's thumbnail path
 * as the image to show. The options clear the view before loading, use fixed drawables for an
 * empty URI or a failed load, cache in memory and on disk, apply EXIF rotation and scale exactly.
 * Images decode as RGB_565, two bytes per pixel instead of four, and fade in over 100ms.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;

public class OnlinePhotoAdapter extends BasePhotoAdapter {

	public OnlinePhotoAdapter(SelectPhotoMainFragment fragment) {
		super(fragment);
	}

	public OnlinePhotoAdapter(Context context) {
		super(context);
	}

	@Override
	protected DisplayImageOptions createDiaplayImageOptions() {
		return new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
				.showImageForEmptyUri(ResourceIds.Drawable.ic_empty)
				.showImageOnFail(ResourceIds.Drawable.ic_error)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.postProcessor(null)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(100)).build();
	}

	@Override
	protected String getDisplayImage(Photo p) {
		// Uses thumbPath rather than path or lowResPath, so list cells load the small image.
		return p.thumbPath;
	}

}
