/*
 * Supplies BasePhotoViewHolder with the same Universal Image Loader options as OnlinePhotoAdapter,
 * for a single cell. These reset the view before loading, use fixed drawables for empty or failed
 * loads, cache in memory and on disk, apply EXIF rotation and exact scaling, and decode as RGB_565
 * with a 100ms fade.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;

public class OnlinePhotoViewHolder extends BasePhotoViewHolder {

	public OnlinePhotoViewHolder(View itemView, SelectPhotoMainFragment fragment) {
		super(itemView, fragment);
	}

	@Override
	protected DisplayImageOptions createDiaplayImageOptions() {
		return new DisplayImageOptions.Builder().resetViewBeforeLoading(true)
				.showImageForEmptyUri(ResourceIds.Drawable.ic_empty)
				.showImageOnFail(ResourceIds.Drawable.ic_error)
				.cacheInMemory(true).cacheOnDisk(true)
				.postProcessor(null)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(100)).build();
	}

	@Override
	protected String getDisplayImage(Photo p) {
		// OnlinePhotoAdapter also returns thumbPath, so a cell and its adapter load the same file.
		return p.thumbPath;
	}

}
