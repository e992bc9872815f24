/*
 * Supplies grid cells for a Drive listing that mixes photos and folders. getView sends items whose
 * class name ends in "Photo" to a photo cell and all others, cast to Album, to a folder cell. Each
 * cell kind carries a string tag, so a recycled view of the other kind is inflated again. Photo
 * thumbnails load asynchronously through Universal Image Loader. When a load completes, the item's
 * stored size is filled in or corrected from the bitmap, and the selection border is restored from
 * the fragment. Width, height, display options and the image URI come from the inherited adapter.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.ResourceIds;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoMainFragment;
import com.zalrolix.fplib.workflow.selectphoto.common.GridView.TwoWayAbsListView;

public class DrivePhotoAdapter extends OnlinePhotoAdapter {

    public DrivePhotoAdapter(SelectPhotoMainFragment activity) {
        super(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Photo item = getItem(position);
        // Matching on the class-name suffix sends Photo, or any class ending in Photo, to a photo
        // cell; every other item must be an Album, or the cast in getAlbumView throws.
        if (item.getClass().getName().endsWith("Photo"))
            return getPhotoView(position, convertView, parent);
        else
            return getAlbumView(position, convertView, parent);
    }
    private View getPhotoView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when its tag equals "photo", ignoring case. The tag must
        // be a String, because it is cast before the comparison.
        if (convertView == null
                || (convertView != null && ((String)convertView.getTag()).compareToIgnoreCase("photo") != 0)) {
            LayoutInflater vi;
            vi = (LayoutInflater) this.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            convertView = vi.inflate(ResourceIds.Layout.fplib_layout_photo_cell, parent, false);
            // The cell is fixed to the adapter's width and height, using the list's own layout
            // params because the cell sits directly in that list.
            convertView.setLayoutParams(new TwoWayAbsListView.LayoutParams(width, height));
            convertView.setTag("photo");
        }

        ImageView vwImg = (ImageView) convertView.findViewById(ResourceIds.IdRes.photoThumb);
        final ProgressBar spinner = convertView.findViewById(ResourceIds.IdRes.loading);
        if (spinner != null) {
            spinner.setVisibility(View.VISIBLE);
        }
        if (vwImg != null) {
            vwImg.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            // The photo is set as the image's tag before loading, so the completion callback can
            // tell whether the view has since been bound to another photo. The view must be a
            // BorderImageView, because reset() is called on it.
            vwImg.setTag(getItem(position));
            ((BorderImageView) vwImg).reset();
            ImageLoader.getInstance().displayImage(getDisplayImage(getItem(position)), vwImg, options, new SimpleImageLoadingListener()  {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    if (spinner != null) {
                        spinner.setVisibility(View.VISIBLE);
                    }
                    ((ImageView) view).setImageBitmap(null);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (spinner != null) {
                        spinner.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    if (spinner != null) {
                        spinner.setVisibility(View.GONE);
                    }
                    Photo item = (Photo) view.getTag();
                    if (item != null) {
                        if (imageUri != null) {
                            // By the time the load finishes, the view may be tagged with a
                            // different photo. If the loaded URI no longer matches the tagged
                            // item's display image, the result is only logged and the item is not
                            // changed.
                            if (!imageUri.equalsIgnoreCase(getDisplayImage(item))) {
                                Logger.debug("PhotoAdapter", "need not show!");
                            }
                            else {
                                // isSquare is recomputed from the decoded bitmap each time a
                                // matching load completes.
                                item.isSquare = (loadedImage.getWidth() == loadedImage.getHeight());
                                // no usable size stored, take it from the bitmap
                                if (item.width < 1.5 || item.height < 1.5) {
                                    // The sizes are ints, so the 1.5 test treats 0, 1 or any
                                    // negative value as unknown, and both values are replaced with
                                    // the bitmap's.
                                    item.width = loadedImage.getWidth();
                                    item.height = loadedImage.getHeight();
                                }
                                else {
                                    // stored size looks rotated against the bitmap
                                    float factorWH = (float) item.width / (float) item.height;
                                    // bmpFactor is the bitmap's height divided by its width. For
                                    // example, a stored 300 x 400 gives 0.75, and a 400 x 300
                                    // bitmap gives 1 / (400 / 300) = 0.75. The difference is under
                                    // 0.05, so the stored size becomes 400 x 300. A square stored
                                    // size with a square bitmap also matches, and the swap leaves
                                    // it unchanged.
                                    float bmpFactor = 1.0f / ((float) loadedImage.getWidth() / (float) loadedImage.getHeight());
                                    if (Math.abs(factorWH - bmpFactor) < 0.05f) {
                                        // must swap the width and height.
                                        int temp = item.width;
                                        item.width = item.height;
                                        item.height = temp;
                                    }
                                }
                                BorderImageView _vwImg = (BorderImageView) view;
                                // The image's direct parent is cast to BasePhotoViewHolder, so the
                                // photo cell layout must place the BorderImageView straight inside
                                // that holder.
                                BasePhotoViewHolder _holder = (BasePhotoViewHolder) _vwImg.getParent();
                                _vwImg.setCanSelected(true);
                                //here need reset the selection mode.
                                BorderImageView.BORDER_IMAGE_STATUS status = parentActivity.isSelectedPhoto(item);
                                // The fragment's status goes to both the image border and its
                                // holder, which keeps the two in agreement after the cell is
                                // recycled.
                                _vwImg.setSelection(status, false, width);
                                _holder.setSelection(status);
                            }
                        }

                    }
                }
            });
        }

        return convertView;
    }
    private View getAlbumView(int position, View convertView, ViewGroup parent) {
        Album item = (Album)getItem(position);
        // Same reuse rule as for photo cells, keyed on the "album" tag.
        if (convertView == null
                || convertView != null && ((String)convertView.getTag()).compareToIgnoreCase("album") != 0) {
            LayoutInflater vi;
            vi = (LayoutInflater) this.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(ResourceIds.Layout.fplib_layout_album_cell, parent, false);
            convertView.setLayoutParams(new TwoWayAbsListView.LayoutParams(width, height));
            convertView.setTag("album");
        }
        ProgressBar progressBar = convertView.findViewById(ResourceIds.IdRes.loading);
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        View view =  convertView.findViewById(ResourceIds.IdRes.text_layout);
        if (view != null) {
            TextView albumTitle = (TextView) view.findViewById(ResourceIds.IdRes.albumTitle);
            TextView albumCount = (TextView) convertView.findViewById(ResourceIds.IdRes.albumCount);

            if (albumCount != null) {
                albumCount.setText(String.valueOf(item.count));
                // The count text is set but left invisible, so it still takes up layout space.
                albumCount.setVisibility(View.INVISIBLE);
            }
            if (albumTitle != null) {
                String name = item.name;
                if (name != null) {
                    // The title shows only the part after the last slash.
                    if (name.lastIndexOf("/") != -1) {
                        name = name.substring(name.lastIndexOf("/") + 1, name.length());
                    }
                }
                albumTitle.setText(name);
            }
        }

        ImageView vwImg = (ImageView) convertView.findViewById(ResourceIds.IdRes.albumCover);
        if (vwImg != null) {
            vwImg.setTag(item);
            vwImg.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            // Folder cells always show the fixed folder drawable as their cover; no image is
            // loaded.
            vwImg.setImageResource(ResourceIds.Drawable.folder);
        }
        return convertView;
    }
}
