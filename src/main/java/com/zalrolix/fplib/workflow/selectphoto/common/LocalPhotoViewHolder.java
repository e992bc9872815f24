/*
 * Configures image loading for grid cells that show a photo's path, overriding the display-options
 * and image-location hooks of the base view holder.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;

public class LocalPhotoViewHolder extends BasePhotoViewHolder {
    public LocalPhotoViewHolder(View view, SelectPhotoMainFragment selectPhotoFrag) {
       super(view, selectPhotoFrag);
    }

    @Override
    protected DisplayImageOptions createDiaplayImageOptions() {

        // Caches in memory only, honours EXIF data when decoding, and uses power-of-two
        // subsampling with RGB_565, which drops alpha, to cut bitmap memory.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(ResourceIds.Drawable.ic_empty )
        .showImageOnFail(ResourceIds.Drawable.ic_error )
        .cacheInMemory(true)
        .cacheOnDisk(false)
        .considerExifParams(true)
        .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();

        return options;
    }

    @Override
    protected String getDisplayImage(Photo photo) {
    	// The path becomes the load location, so a null or empty path shows the ic_empty drawable
    	// set above.
    	return photo.path;
    }
}
